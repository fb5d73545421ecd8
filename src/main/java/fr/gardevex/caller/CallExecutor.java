package fr.gardevex.caller;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Places one ping to a recipient, following its ping type: a GSM call hung up after the ring
 * duration, an SMS, or both. Each ping is saved on the recipient, logged, reported to the webhook
 * and broadcast to the main screen, then answered on the main thread.
 */
public class CallExecutor {

    public static final String ACTION_STATUS_UPDATED = "fr.gardevex.caller.STATUS_UPDATED";
    private static final String TAG = "CallExecutor";

    public interface ResultCallback {
        void onResult(boolean success, String message);
    }

    public static void executeCall(Context context, Recipient recipient, ResultCallback callback) {
        executeCall(context, recipient, "manual", callback);
    }

    public static void executeCall(Context context, Recipient recipient, String trigger, ResultCallback callback) {
        Context app = context.getApplicationContext();
        String type = recipient.getPingType();
        if ("sms".equalsIgnoreCase(type)) {
            executeSmsPing(app, recipient, trigger, callback);
            return;
        }
        long time = System.currentTimeMillis();
        String smsPart = "";
        if ("both".equalsIgnoreCase(type)) {
            String smsError = sendSms(app, recipient);
            if (smsError != null) {
                finish(app, recipient, trigger, time, false, smsError, callback);
                return;
            }
            smsPart = "SMS envoyé + ";
        }
        if (!granted(app, Manifest.permission.CALL_PHONE)) {
            finish(app, recipient, trigger, time, false, smsPart + "Échec : permission CALL_PHONE manquante", callback);
            return;
        }
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + recipient.getPhoneNumber()));
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            app.startActivity(call);
        } catch (Exception e) {
            finish(app, recipient, trigger, time, false, smsPart + "Échec de l'appel : " + e.getMessage(), callback);
            return;
        }
        int seconds = recipient.getRingDurationSeconds();
        String done = smsPart + "Appel émis, raccroché après " + seconds + " s";
        new Handler(Looper.getMainLooper()).postDelayed(() ->
                finish(app, recipient, trigger, time, true, hangUp(app) ? done : done + " (raccrochage impossible : permission ANSWER_PHONE_CALLS)", callback),
                seconds * 1000L);
    }

    public static void executeSmsPing(Context context, Recipient recipient, String trigger, ResultCallback callback) {
        Context app = context.getApplicationContext();
        String error = sendSms(app, recipient);
        finish(app, recipient, trigger, System.currentTimeMillis(), error == null, error == null ? "SMS envoyé" : error, callback);
    }

    /** Null once sent, else the failure. */
    private static String sendSms(Context context, Recipient recipient) {
        if (!granted(context, Manifest.permission.SEND_SMS)) {
            return "Échec : permission SEND_SMS manquante";
        }
        try {
            SmsManager.getDefault().sendTextMessage(recipient.getPhoneNumber(), null, recipient.getSmsMessage(), null, null);
            return null;
        } catch (Exception e) {
            return "Échec de l'envoi SMS : " + e.getMessage();
        }
    }

    /** Ends the ongoing call, which needs ANSWER_PHONE_CALLS; false when it can't be asked. */
    private static boolean hangUp(Context context) {
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecom == null || !granted(context, Manifest.permission.ANSWER_PHONE_CALLS)) return false;
        try {
            // False only means that no call was still going on.
            telecom.endCall();
            return true;
        } catch (SecurityException e) {
            Log.e(TAG, "endCall refusé", e);
            return false;
        }
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static void finish(Context context, Recipient recipient, String trigger, long time,
                               boolean success, String message, ResultCallback callback) {
        String correlationId = UUID.randomUUID().toString();
        recipient.setLastCallTimestamp(time);
        recipient.setLastCallStatus(message);
        recipient.setLastCorrelationId(correlationId);
        AppPreferences prefs = new AppPreferences(context);
        prefs.addOrUpdateRecipient(recipient);
        prefs.appendLog((success ? "📞 " : "❌ ") + recipient.getName() + " (" + recipient.getPhoneNumber() + ", "
                + recipient.getPingType() + ", " + trigger + ") : " + message + " [" + correlationId + "]");

        String webhook = recipient.getWebhookUrl().trim();
        if (webhook.isEmpty()) webhook = prefs.getGlobalWebhookUrl();
        if (!webhook.isEmpty()) {
            JSONObject json = new JSONObject();
            try {
                json.put("recipient", recipient.getName());
                json.put("recipientId", recipient.getId());
                json.put("phoneNumber", recipient.getPhoneNumber());
                json.put("pingType", recipient.getPingType());
                json.put("trigger", trigger);
                json.put("success", success);
                json.put("message", message);
                json.put("timestamp", time);
                json.put("correlationId", correlationId);
            } catch (Exception ignored) {}
            String url = webhook;
            new Thread(() -> postJson(url, json.toString())).start();
        }

        context.sendBroadcast(new Intent(ACTION_STATUS_UPDATED).setPackage(context.getPackageName()));
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(success, message));
    }

    private static void postJson(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            Log.d(TAG, "Webhook " + url + " : HTTP " + conn.getResponseCode());
            conn.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Webhook en échec : " + url, e);
        }
    }
}
