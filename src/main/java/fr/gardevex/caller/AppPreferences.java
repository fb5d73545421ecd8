/*
 * Keeps the app's settings in one private SharedPreferences file: a master on/off flag, a global
 * webhook URL, an onboarding flag, the recipient list stored as one JSON array string, and a text
 * log. Recipient edits read the whole array, change the list in memory and write it back, and log
 * appends prepend to the stored text. These read-modify-write methods are synchronized, which
 * serializes them only on the same instance. Every write uses apply, so it returns before the disk
 * write finishes.
 */
package fr.gardevex.caller;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class AppPreferences {

    private static final String PREF_NAME = "gardevex_caller_prefs";
    
    private static final String KEY_MASTER_ACTIVE = "master_active";
    private static final String KEY_GLOBAL_WEBHOOK = "global_webhook_url";
    private static final String KEY_RECIPIENTS_JSON = "recipients_json";
    private static final String KEY_LOGS = "app_logs";
    private static final String KEY_ONBOARDING_COMPLETED = "onboarding_completed";

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        // The application context is used, so this object never keeps the caller's own context.
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // MASTER SWITCH
    public boolean isMasterActive() {
        return prefs.getBoolean(KEY_MASTER_ACTIVE, false);
    }

    public void setMasterActive(boolean active) {
        prefs.edit().putBoolean(KEY_MASTER_ACTIVE, active).apply();
    }

    // GLOBAL WEBHOOK
    public String getGlobalWebhookUrl() {
        return prefs.getString(KEY_GLOBAL_WEBHOOK, "");
    }

    public void setGlobalWebhookUrl(String url) {
        // Null is stored as the empty string, which is also what the getter returns when nothing
        // was ever saved.
        prefs.edit().putString(KEY_GLOBAL_WEBHOOK, url != null ? url.trim() : "").apply();
    }

    // ONBOARDING / ÉCRAN BIENVENUE
    public boolean isOnboardingCompleted() {
        return prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false);
    }

    public void setOnboardingCompleted(boolean done) {
        prefs.edit().putBoolean(KEY_ONBOARDING_COMPLETED, done).apply();
    }

    // RECIPIENTS (JSON array)
    public synchronized List<Recipient> getRecipients() {
        List<Recipient> recipients = new ArrayList<>();
        String json = prefs.getString(KEY_RECIPIENTS_JSON, "");
        // No key yet means no recipients; an empty list is returned rather than null.
        if (json.isEmpty()) return recipients;
        // If parsing fails at some element, the entries read before it are kept and the rest
        // dropped: a failure at index 2 returns entries 0 and 1.
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                recipients.add(Recipient.fromJson(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
            // En cas de corruption, on garde ce qui a pu être lu
        }
        return recipients;
    }

    public synchronized void saveRecipients(List<Recipient> recipients) {
        JSONArray arr = new JSONArray();
        if (recipients != null) {
            for (Recipient r : recipients) {
                arr.put(r.toJson());
            }
        }
        // A null list is saved as an empty array, which reads back as an empty list.
        prefs.edit().putString(KEY_RECIPIENTS_JSON, arr.toString()).apply();
    }

    public synchronized void addOrUpdateRecipient(Recipient recipient) {
        List<Recipient> list = getRecipients();
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            // Only the first entry with a matching id is replaced; an unknown id is appended at
            // the end.
            if (list.get(i).getId().equals(recipient.getId())) {
                list.set(i, recipient);
                found = true;
                break;
            }
        }
        if (!found) {
            list.add(recipient);
        }
        saveRecipients(list);
    }

    public synchronized void removeRecipient(String id) {
        List<Recipient> list = getRecipients();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(id)) {
                list.remove(i);
                break;
            }
        }
        saveRecipients(list);
    }

    // LOGGING
    public String getLogs() {
        return prefs.getString(KEY_LOGS, "");
    }

    public synchronized void appendLog(String message) {
        String timeStr = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        String newLine = "[" + timeStr + "] " + message;
        String current = getLogs();
        // Les plus récents en tête, journal limité à 6000 caractères
        String updated = newLine + "\n" + current;
        // Trimming cuts the oldest text, possibly mid-line: 5990 stored chars plus a 20-char line
        // and newline give 6011, so 11 chars are lost.
        if (updated.length() > 6000) {
            updated = updated.substring(0, 6000);
        }
        prefs.edit().putString(KEY_LOGS, updated).apply();
    }

    public void clearLogs() {
        prefs.edit().putString(KEY_LOGS, "").apply();
    }
}
