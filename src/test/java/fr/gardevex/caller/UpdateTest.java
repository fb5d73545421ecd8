/*
 * Tests the update flow against the stub server on port 8787. With version code 31 announced,
 * launching the app shows a dialog. Accepting it downloads the APK to updates/update.apk in the
 * cache and starts the installer with a FileProvider content URI and a read grant. The settings
 * sheet's check button reports a newer version, up to date for code 30 (the installed 2.1.0), or
 * an error once the server is down.
 */
package fr.gardevex.caller;

import static fr.gardevex.caller.TestSupport.click;
import static fr.gardevex.caller.TestSupport.launchMain;
import static fr.gardevex.caller.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.UpdateAndWebhookServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /** The update server of UpdateChecker.UPDATE_URL, announcing the given version code. */
    private void serve(int versionCode, Path apk) throws Exception {
        // The port is fixed, so the old server must release it before a new one with other values
        // can bind.
        if (server != null) server.stop(0);
        server = UpdateAndWebhookServer.start(8787, versionCode, "2.2.0", apk);
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void launchOffersTheNewerVersionAndHandsItsApkToTheInstaller() throws Exception {
        // 200,000 bytes with one non-zero byte, so the byte comparison at the end catches a
        // truncated or blank copy.
        byte[] apk = new byte[200_000];
        apk[7] = 42;
        Path file = Files.createTempFile("update", ".apk");
        Files.write(file, apk);
        // Code 31 is above the installed one (30 shows as up to date below), so launch offers the
        // update.
        serve(31, file);
        launchMain();
        // The check runs off the main thread, so the dialog appears only after some polling.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mise à jour disponible · v2.2.0", shadowOf(prompt).getTitle().toString());
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("Version 2.2.0 du serveur de test"));

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-slot array, because the lambda can only capture effectively final variables yet
        // must keep the intent it found.
        Intent[] install = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Other activities may be started first; only the ACTION_VIEW one is the installer
            // hand-off.
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) install[0] = next;
            return install[0] != null;
        });
        assertEquals("content://fr.gardevex.caller.fileprovider/updates/update.apk", install[0].getDataString());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // Without the read grant the installer could not open the file behind the content URI.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "updates/update.apk").toPath()));
    }

    @Test
    public void settingsCheckTellsNewerUpToDateOrError() throws Exception {
        MainActivity main = launchMain();
        click(main, R.id.btn_open_settings);
        // The settings sheet is a dialog; its root view is reached from a view known to be in it.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.tv_update_status).getRootView();
        TextView status = sheet.findViewById(R.id.tv_update_status);
        // Before any check the status shows the installed version.
        assertEquals("Version 2.1.0", status.getText().toString());

        serve(31, null);
        click(sheet, R.id.btn_check_update);
        waitFor(() -> status.getText().toString().equals("Nouvelle version 2.2.0 disponible !"));
        // Code 30 equals the installed one, so this check reports up to date.
        serve(30, null);
        click(sheet, R.id.btn_check_update);
        waitFor(() -> status.getText().toString().equals("Application à jour (v2.1.0)"));
        // With the server stopped, the connection fails and the status starts with "Erreur : ".
        server.stop(0);
        click(sheet, R.id.btn_check_update);
        waitFor(() -> status.getText().toString().startsWith("Erreur : "));
        // The progress bar is hidden again after the failed check.
        assertEquals(View.GONE, sheet.findViewById(R.id.pb_update).getVisibility());
    }
}
