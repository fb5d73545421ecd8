/*
 * Tests manual pings from the rows of the main screen. The test button acts on the recipient's
 * ping type: a call places an ACTION_CALL to a tel: URI and hangs up after the ring duration. Sms
 * sends a text and both does the two. The result is saved as status, timestamp and correlation id,
 * written to the logs and posted as JSON to the webhook. Each test starts a stub HTTP server on a
 * free port, and webhook() waits for the first body it collects.
 */
package fr.gardevex.caller;

import static fr.gardevex.caller.TestSupport.click;
import static fr.gardevex.caller.TestSupport.launchMain;
import static fr.gardevex.caller.TestSupport.row;
import static fr.gardevex.caller.TestSupport.saveRecipient;
import static fr.gardevex.caller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.UpdateAndWebhookServer;

@RunWith(RobolectricTestRunner.class)
public class PingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    /**
     * Started fresh for each test and stopped in stop().
     */
    private HttpServer server;
    private String hook;

    @Before
    public void startWebhookReceiver() throws Exception {
        // Port 0 lets the system pick a free port; these tests only read the webhook bodies this
        // server collects.
        server = UpdateAndWebhookServer.start(0, 30, "2.1.0", null);
        hook = "http://localhost:" + server.getAddress().getPort() + "/hook";
        // The received list is static and shared across servers and tests, so it is cleared to
        // keep earlier bodies out of webhook().
        UpdateAndWebhookServer.received().clear();
    }

    @After
    public void stop() {
        // A zero delay closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void grantAll() {
        // Grants the permissions for calls, hang-up and SMS;
        // missingCallPermissionFailsWithoutCalling deliberately skips this.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.SEND_SMS);
    }

    /** The next call started, past the permission requests of the main screen. */
    private Intent nextCall() {
        Intent intent;
        // Drops started activities that are not calls. It returns null once the queue is empty,
        // which lets tests assert that no call was made.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_CALL.equals(intent.getAction()));
        return intent;
    }

    private static ShadowSmsManager sms() {
        // The shadow records the parameters of the last text sent.
        return shadowOf(SmsManager.getDefault());
    }

    private JSONObject webhook() throws Exception {
        // The webhook is posted from another thread, so waitFor keeps polling until a body
        // arrives; the oldest is then parsed.
        waitFor(() -> !UpdateAndWebhookServer.received().isEmpty());
        return new JSONObject(UpdateAndWebhookServer.received().get(0));
    }

    @Test
    public void testCallRingsThenHangsUpAndReports() throws Exception {
        grantAll();
        Recipient r = saveRecipient("Alice", "+33600000001", "call", hook);
        // A 5 s ring. After 4 s the status is still "En attente", and one more second lets the
        // hang-up run.
        r.setRingDurationSeconds(5);
        prefs.addOrUpdateRecipient(r);
        MainActivity main = launchMain();
        click(row(main, 0), R.id.btn_test_call);

        assertEquals("tel:+33600000001", nextCall().getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("En attente", prefs.getRecipients().get(0).getLastCallStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Recipient saved = prefs.getRecipients().get(0);
        assertEquals("Appel émis, raccroché après 5 s", ShadowToast.getTextOfLatestToast());
        assertEquals("Appel émis, raccroché après 5 s", saved.getLastCallStatus());
        assertTrue(saved.getLastCallTimestamp() > 0);
        assertTrue(((TextView) row(main, 0).findViewById(R.id.tv_recipient_status)).getText().toString().startsWith("Appel émis"));
        // The same correlation id is in the log and, below, in the webhook body, tying the two
        // records to one ping.
        assertTrue(prefs.getLogs().contains(saved.getLastCorrelationId()));
        JSONObject json = webhook();
        assertEquals(saved.getLastCorrelationId(), json.getString("correlationId"));
        assertEquals("+33600000001", json.getString("phoneNumber"));
        // "manual" marks a ping from the test button rather than from an alarm.
        assertEquals("manual", json.getString("trigger"));
        assertTrue(json.getBoolean("success"));
    }

    @Test
    public void pingTypeDecidesBetweenSmsAndBoth() {
        grantAll();
        Recipient text = saveRecipient("Bob", "+33600000002", "sms", "");
        text.setSmsMessage("Coucou");
        prefs.addOrUpdateRecipient(text);
        saveRecipient("Carl", "+33600000003", "both", "");
        MainActivity main = launchMain();

        click(row(main, 0), R.id.btn_test_call);
        // Row 0 is Bob, saved first; the sms type sends the custom text and starts no call.
        assertEquals("+33600000002", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Coucou", sms().getLastSentTextMessageParams().getText());
        assertNull(nextCall());
        assertEquals("SMS envoyé", ShadowToast.getTextOfLatestToast());

        // Carl's "both" type sends an SMS and also places the call.
        click(row(main, 1), R.id.btn_test_call);
        assertEquals("+33600000003", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("tel:+33600000003", nextCall().getDataString());
    }

    @Test
    public void smsButtonSendsTheSmsAloneToTheGlobalWebhook() throws Exception {
        grantAll();
        // The recipient's own webhook is empty, so the report goes to the global URL.
        prefs.setGlobalWebhookUrl(hook);
        saveRecipient("Alice", "+33600000001", "call", "");
        click(row(launchMain(), 0), R.id.btn_test_sms);
        // No SMS text is set for Alice, so the default "PING" is sent; the SMS button places no
        // call even for a call-type recipient.
        assertEquals("PING", sms().getLastSentTextMessageParams().getText());
        assertNull(nextCall());
        assertEquals("manual_sms", webhook().getString("trigger"));
    }

    @Test
    public void missingCallPermissionFailsWithoutCalling() {
        saveRecipient("Alice", "+33600000001", "call", "");
        click(row(launchMain(), 0), R.id.btn_test_call);
        // With no permissions granted, the ping stops with a toast naming the missing permission,
        // places no call, and logs a ❌ entry.
        assertEquals("Échec : permission CALL_PHONE manquante", ShadowToast.getTextOfLatestToast());
        assertNull(nextCall());
        assertTrue(prefs.getLogs().contains("❌"));
    }
}
