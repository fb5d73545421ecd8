package fr.gardevex.caller;

import static fr.gardevex.caller.TestSupport.click;
import static fr.gardevex.caller.TestSupport.launchMain;
import static fr.gardevex.caller.TestSupport.row;
import static fr.gardevex.caller.TestSupport.saveRecipient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    @Test
    public void showsEmptyStateThenARowPerRecipient() {
        MainActivity empty = launchMain();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.container_empty_state).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.rv_recipients).getVisibility());

        Recipient interval = saveRecipient("Alice", "+33600000001", "call", "");
        interval.setIntervalMinutes(20);
        prefs.addOrUpdateRecipient(interval);
        Recipient cron = saveRecipient("Bob", "+33600000002", "sms", "");
        cron.setUseAdvancedCron(true);
        cron.setCronExpression("*/15 8-20 * * 1-5");
        prefs.addOrUpdateRecipient(cron);

        MainActivity main = launchMain();
        assertEquals(View.GONE, main.findViewById(R.id.container_empty_state).getVisibility());
        View first = row(main, 0);
        assertEquals("Alice", text(first, R.id.tv_recipient_name));
        assertEquals("+33600000001", text(first, R.id.tv_recipient_phone));
        assertEquals("En attente", text(first, R.id.tv_recipient_status));
        assertEquals("Appel", text(first, R.id.tv_badge_mode));
        assertEquals("Toutes les 20 min", text(first, R.id.tv_badge_frequency));
        assertEquals("Sonnerie 10 s", text(first, R.id.tv_badge_duration));
        View second = row(main, 1);
        assertEquals("Bob", text(second, R.id.tv_recipient_name));
        assertEquals("SMS", text(second, R.id.tv_badge_mode));
        assertEquals(CronEvaluator.describe("*/15 8-20 * * 1-5"), text(second, R.id.tv_badge_frequency));
    }

    @Test
    public void addsThenEditsARecipientThroughTheSheet() {
        MainActivity main = launchMain();
        click(main.findViewById(R.id.container_empty_state), R.id.btn_add_recipient_empty);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title).getRootView();
        assertEquals("Nouveau destinataire", text(sheet, R.id.tv_dialog_title));
        type(sheet, R.id.et_recipient_name, "Alice");
        type(sheet, R.id.et_recipient_phone, "+33600000001");
        click(sheet, R.id.rb_ping_sms);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.container_sms_ping_msg).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.container_ring_duration).getVisibility());
        type(sheet, R.id.et_sms_ping_message, "Coucou");
        click(sheet, R.id.switch_use_cron);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.container_cron_freq).getVisibility());
        type(sheet, R.id.et_cron_expression, "*/15 8-20 * * 1-5");
        assertTrue(text(sheet, R.id.tv_cron_preview).startsWith("\u2705"));
        click(sheet, R.id.btn_dialog_save);

        List<Recipient> saved = prefs.getRecipients();
        assertEquals(1, saved.size());
        Recipient r = saved.get(0);
        assertEquals("sms", r.getPingType());
        assertEquals("Coucou", r.getSmsMessage());
        assertEquals("*/15 8-20 * * 1-5", r.getCronExpression());
        assertEquals("Alice", text(row(main, 0), R.id.tv_recipient_name));

        click(row(main, 0), R.id.btn_edit_recipient);
        sheet = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title).getRootView();
        assertEquals("Modifier le destinataire", text(sheet, R.id.tv_dialog_title));
        assertEquals("+33600000001", text(sheet, R.id.et_recipient_phone));
        click(sheet, R.id.rb_ping_call);
        assertEquals(View.GONE, sheet.findViewById(R.id.container_sms_ping_msg).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.container_ring_duration).getVisibility());
        click(sheet, R.id.switch_use_cron);
        type(sheet, R.id.et_interval_minutes, "20");
        click(sheet, R.id.btn_dialog_save);

        saved = prefs.getRecipients();
        assertEquals(1, saved.size());
        assertEquals(r.getId(), saved.get(0).getId());
        assertEquals("call", saved.get(0).getPingType());
        assertFalse(saved.get(0).isUseAdvancedCron());
        assertEquals("Toutes les 20 min", text(row(main, 0), R.id.tv_badge_frequency));
    }

    @Test
    public void sheetRefusesAMissingNumberAndABadCron() {
        MainActivity main = launchMain();
        click(main, R.id.btn_add_recipient);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View sheet = dialog.findViewById(R.id.tv_dialog_title).getRootView();
        click(sheet, R.id.btn_dialog_save);
        assertEquals("Numéro obligatoire", ((EditText) sheet.findViewById(R.id.et_recipient_phone)).getError().toString());

        type(sheet, R.id.et_recipient_phone, "+33600000001");
        click(sheet, R.id.switch_use_cron);
        type(sheet, R.id.et_cron_expression, "61 * * * *");
        assertTrue(text(sheet, R.id.tv_cron_preview).startsWith("\u26a0"));
        click(sheet, R.id.btn_dialog_save);
        assertEquals("Syntaxe Crontab invalide", ((EditText) sheet.findViewById(R.id.et_cron_expression)).getError().toString());
        assertTrue(prefs.getRecipients().isEmpty());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void deletesARecipientOnceConfirmed() {
        saveRecipient("Alice", "+33600000001", "call", "");
        MainActivity main = launchMain();
        click(row(main, 0), R.id.btn_delete_recipient);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, prefs.getRecipients().size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(prefs.getRecipients().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.container_empty_state).getVisibility());
    }

    @Test
    public void rowSwitchDisablesTheRecipientAndReschedules() {
        prefs.setMasterActive(true);
        Recipient soon = saveRecipient("Alice", "+33600000001", "call", "");
        soon.setIntervalMinutes(5);
        prefs.addOrUpdateRecipient(soon);
        saveRecipient("Bob", "+33600000002", "call", "");
        MainActivity main = launchMain();
        AlarmReceiver.scheduleNext(main);
        AlarmManager am = main.getSystemService(AlarmManager.class);
        long before = shadowOf(am).peekNextScheduledAlarm().triggerAtTime;

        click(row(main, 0), R.id.switch_recipient_enabled);
        assertFalse(prefs.getRecipients().get(0).isEnabled());
        assertTrue(prefs.getRecipients().get(1).isEnabled());
        long after = shadowOf(am).peekNextScheduledAlarm().triggerAtTime;
        assertEquals(25 * 60_000L, after - before, 5_000);
    }

    @Test
    public void settingsSaveTheWebhookAndShowAndClearLogs() {
        MainActivity main = launchMain();
        click(main, R.id.btn_open_settings);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.et_global_webhook).getRootView();
        assertEquals("Aucun journal pour le moment", text(sheet, R.id.tv_logs_display));
        assertEquals(View.GONE, sheet.findViewById(R.id.pb_update).getVisibility());
        type(sheet, R.id.et_global_webhook, "  http://localhost:9/hook ");
        click(sheet, R.id.btn_save_webhook);
        assertEquals("http://localhost:9/hook", prefs.getGlobalWebhookUrl());
        click(sheet, R.id.btn_close_settings);

        prefs.appendLog("premier");
        click(main, R.id.btn_open_settings);
        sheet = ShadowDialog.getLatestDialog().findViewById(R.id.et_global_webhook).getRootView();
        assertEquals("http://localhost:9/hook", text(sheet, R.id.et_global_webhook));
        assertTrue(text(sheet, R.id.tv_logs_display).contains("premier"));
        click(sheet, R.id.btn_clear_logs);
        assertEquals("", prefs.getLogs());
    }

    @Test
    public void statusBroadcastRefreshesTheListWhileInFront() {
        Recipient r = saveRecipient("Alice", "+33600000001", "call", "");
        MainActivity main = launchMain();
        r.setLastCallStatus("Appel émis");
        prefs.addOrUpdateRecipient(r);
        app.sendBroadcast(new Intent("fr.gardevex.caller.STATUS_UPDATED").setPackage(app.getPackageName()));
        TestSupport.idle();
        assertTrue(text(row(main, 0), R.id.tv_recipient_status).startsWith("Appel émis"));
    }

    @Test
    public void missingPermissionsAreRequestedOnceNotOnEveryResume() {
        prefs.setOnboardingCompleted(true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        assertEquals(2001, shadowOf(main).getLastRequestedPermission().requestCode);
        Object refused = shadowOf(main).getLastRequestedPermission();
        screen.pause().resume();
        assertSame(refused, shadowOf(main).getLastRequestedPermission());
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
