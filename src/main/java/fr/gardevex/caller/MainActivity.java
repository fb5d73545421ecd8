/*
 * Runs the app's main screen, sending the user to onboarding first until that step is marked
 * completed. The stored preferences are the single source of state: the master switch, each
 * recipient edit, toggle and delete, and the settings sheet all write to them. After any change to
 * recipients the code asks AlarmReceiver to reschedule and then reloads the list from storage, so
 * the screen always redraws from stored data. A broadcast receiver, live only between resume and
 * pause, triggers the same reload when status changes elsewhere. App updates are checked silently
 * at launch and on demand from the settings sheet, and both paths end in the same download prompt.
 */
package fr.gardevex.caller;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's listener, so every row action (toggle, test call, test SMS, edit, delete)
 * arrives here and is handled against the stored recipients.
 */
public class MainActivity extends AppCompatActivity implements RecipientAdapter.Listener {

    private static final String TAG = "GardeVexMainActivity";
    /**
     * Created before the onboarding check because that check reads it; every handler below reads
     * and writes through this one instance.
     */
    private AppPreferences prefs;
    private RecipientAdapter adapter;

    // UI Elements
    private SwitchMaterial switchMaster;
    private TextView tvMasterStatus;
    private TextView tvMasterDesc;
    private RecyclerView rvRecipients;
    private LinearLayout containerEmptyState;
    private Button btnAddRecipient;
    private Button btnAddRecipientEmpty;
    private ImageButton btnOpenSettings;
    /**
     * Plain instance field, so it starts false in each new activity instance; it is set the first
     * time the permission prompt is shown so later resumes skip it.
     */
    private boolean permissionsRequested;

    // Broadcast receiver to refresh UI on status updates
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads from storage rather than reading anything from the intent, so the broadcast
            // carries no payload this code needs.
            refreshRecipients();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPreferences(this);

        // Check onboarding
        if (!prefs.isOnboardingCompleted()) {
            startActivity(new Intent(this, OnboardingActivity.class));
            // Finishing and returning here skips layout inflation and view binding, which the rest
            // of this method depends on.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // Bind views
        switchMaster = findViewById(R.id.switch_master);
        tvMasterStatus = findViewById(R.id.tv_master_status);
        tvMasterDesc = findViewById(R.id.tv_master_desc);
        rvRecipients = findViewById(R.id.rv_recipients);
        containerEmptyState = findViewById(R.id.container_empty_state);
        btnAddRecipient = findViewById(R.id.btn_add_recipient);
        btnAddRecipientEmpty = findViewById(R.id.btn_add_recipient_empty);
        btnOpenSettings = findViewById(R.id.btn_open_settings);

        // Setup Recycler View
        rvRecipients.setLayoutManager(new LinearLayoutManager(this));
        // The activity passes itself so the adapter's row callbacks reach the Listener methods
        // below.
        adapter = new RecipientAdapter(this);
        rvRecipients.setAdapter(adapter);

        // Handle master switch
        switchMaster.setChecked(prefs.isMasterActive());
        updateMasterStatusUi(prefs.isMasterActive());

        switchMaster.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setMasterActive(isChecked);
            updateMasterStatusUi(isChecked);

            // Ensure service runs if active, stops if inactive
            Intent serviceIntent = new Intent(this, CallerService.class);
            if (isChecked) {
                serviceIntent.setAction("fr.gardevex.caller.START");
                // Enabling starts it as a foreground service, while disabling sends the STOP
                // action through startService rather than calling stopService.
                startForegroundService(serviceIntent);
                prefs.appendLog("🟢 Surveillance générale ACTIVÉE");
            } else {
                serviceIntent.setAction("fr.gardevex.caller.STOP");
                startService(serviceIntent);
                prefs.appendLog("🔴 Surveillance générale ARRÊTÉE");
            }
        });

        // Add Recipient
        View.OnClickListener addListener = v -> showEditRecipientDialog(null);
        btnAddRecipient.setOnClickListener(addListener);
        btnAddRecipientEmpty.setOnClickListener(addListener);

        // Open Settings (Logs & Global Webhook)
        btnOpenSettings.setOnClickListener(v -> showSettingsDialog());

        // Initial recipient list load
        refreshRecipients();

        // Check for an update on app launch
        checkUpdateSilently();
    }

    /**
     * Only updates the two text views and the status colour; persistence is done by the caller.
     */
    private void updateMasterStatusUi(boolean active) {
        if (active) {
            tvMasterStatus.setText("Surveillance ACTIVE");
            tvMasterStatus.setTextColor(getColor(R.color.success));
            tvMasterDesc.setText("Pings GSM en cours d'émission selon les programmations.");
        } else {
            tvMasterStatus.setText("Arrêtée (Tout coupé)");
            tvMasterStatus.setTextColor(getColor(R.color.text_primary));
            tvMasterDesc.setText("Aucun appel GSM ne sera passé.");
        }
    }

    /**
     * Always reads a fresh list from storage, then shows exactly one of the two views: the
     * empty-state container when the list has no items, the recycler otherwise.
     */
    private void refreshRecipients() {
        List<Recipient> list = prefs.getRecipients();
        adapter.setItems(list);

        if (list.isEmpty()) {
            containerEmptyState.setVisibility(View.VISIBLE);
            rvRecipients.setVisibility(View.GONE);
        } else {
            containerEmptyState.setVisibility(View.GONE);
            rvRecipients.setVisibility(View.VISIBLE);
        }
    }

    // --- Adapter Listener Callbacks ---
    @Override
    public void onToggleEnabled(Recipient recipient, boolean isEnabled) {
        // The adapter's own object is changed and then saved. Saving before rescheduling lets the
        // scheduler see the new flag, and the list is then reloaded from storage.
        recipient.setEnabled(isEnabled);
        prefs.addOrUpdateRecipient(recipient);
        // Schedule/cancel alarm dynamically
        AlarmReceiver.scheduleNext(this);
        refreshRecipients();
    }

    @Override
    public void onTestCall(Recipient recipient) {
        // The ping type is upper-cased for display, so a stored "call" shows as "CALL".
        Toast.makeText(this, "Lancement test (" + recipient.getPingType().toUpperCase() + ") vers " + recipient.getName() + "...", Toast.LENGTH_SHORT).show();
        // The result callback shows the returned message and reloads the list, so any stored
        // change made during the test appears.
        CallExecutor.executeCall(this, recipient, (success, message) -> {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            refreshRecipients();
        });
    }

    @Override
    public void onTestSms(Recipient recipient) {
        Toast.makeText(this, "Lancement test SMS vers " + recipient.getName() + "...", Toast.LENGTH_SHORT).show();
        // Sends with the "manual_sms" label, which keeps test pings apart from the label used by
        // scheduled sends.
        CallExecutor.executeSmsPing(this, recipient, "manual_sms", (success, message) -> {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            refreshRecipients();
        });
    }

    @Override
    public void onEdit(Recipient recipient) {
        showEditRecipientDialog(recipient);
    }

    @Override
    public void onDelete(Recipient recipient) {
        // Deletion happens only on the positive button; the negative button has no handler and
        // just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Supprimer le destinataire")
                .setMessage("Voulez-vous vraiment supprimer '" + recipient.getName() + "' ?")
                .setPositiveButton("Supprimer", (d, w) -> {
                    // Removes by id, then reschedules and refreshes in the same order used by the
                    // toggle and save paths.
                    prefs.removeRecipient(recipient.getId());
                    AlarmReceiver.scheduleNext(this);
                    refreshRecipients();
                    Toast.makeText(this, "Destinataire supprimé", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    // --- Add/Edit Dialog ---
    private void showEditRecipientDialog(Recipient existing) {
        // When existing is null a fresh Recipient is filled in and added; otherwise the given
        // object is changed in place and saved back.
        boolean isEdit = existing != null;
        Recipient target = isEdit ? existing : new Recipient();

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        // Inflated without a parent because the bottom sheet becomes the container through
        // setContentView.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_recipient, null);
        dialog.setContentView(view);

        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        EditText etName = view.findViewById(R.id.et_recipient_name);
        EditText etPhone = view.findViewById(R.id.et_recipient_phone);
        RadioGroup rgPingType = view.findViewById(R.id.rg_ping_type);
        RadioButton rbCall = view.findViewById(R.id.rb_ping_call);
        RadioButton rbSms = view.findViewById(R.id.rb_ping_sms);
        RadioButton rbBoth = view.findViewById(R.id.rb_ping_both);
        LinearLayout containerSmsPingMsg = view.findViewById(R.id.container_sms_ping_msg);
        EditText etSmsPingMsg = view.findViewById(R.id.et_sms_ping_message);
        SwitchMaterial switchUseCron = view.findViewById(R.id.switch_use_cron);
        LinearLayout containerSimpleFreq = view.findViewById(R.id.container_simple_freq);
        LinearLayout containerCronFreq = view.findViewById(R.id.container_cron_freq);
        EditText etInterval = view.findViewById(R.id.et_interval_minutes);
        EditText etCron = view.findViewById(R.id.et_cron_expression);
        TextView tvCronPreview = view.findViewById(R.id.tv_cron_preview);
        LinearLayout containerRingDuration = view.findViewById(R.id.container_ring_duration);
        EditText etRingDuration = view.findViewById(R.id.et_ring_duration);
        EditText etWebhook = view.findViewById(R.id.et_webhook_url);
        Button btnCancel = view.findViewById(R.id.btn_dialog_cancel);
        Button btnSave = view.findViewById(R.id.btn_dialog_save);

        tvTitle.setText(isEdit ? "Modifier le destinataire" : "Nouveau destinataire");
        etName.setText(target.getName());
        etPhone.setText(target.getPhoneNumber());

        // Auto-select ping type radios
        String pingType = target.getPingType();
        // Because the constant is on the left, a null ping type does not throw; it matches neither
        // branch and falls to the call default.
        if ("sms".equalsIgnoreCase(pingType)) {
            rbSms.setChecked(true);
            containerSmsPingMsg.setVisibility(View.VISIBLE);
            // Each branch checks the ring-duration container for null before changing its
            // visibility.
            if (containerRingDuration != null) {
                containerRingDuration.setVisibility(View.GONE);
            }
        } else if ("both".equalsIgnoreCase(pingType)) {
            rbBoth.setChecked(true);
            containerSmsPingMsg.setVisibility(View.VISIBLE);
            if (containerRingDuration != null) {
                containerRingDuration.setVisibility(View.VISIBLE);
            }
        } else {
            rbCall.setChecked(true);
            containerSmsPingMsg.setVisibility(View.GONE);
            if (containerRingDuration != null) {
                containerRingDuration.setVisibility(View.VISIBLE);
            }
        }
        etSmsPingMsg.setText(target.getSmsMessage());

        // Setup radio listener to show/hide relevant sections
        rgPingType.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_ping_sms) {
                containerSmsPingMsg.setVisibility(View.VISIBLE);
                if (containerRingDuration != null) {
                    containerRingDuration.setVisibility(View.GONE);
                }
            } else if (checkedId == R.id.rb_ping_both) {
                containerSmsPingMsg.setVisibility(View.VISIBLE);
                if (containerRingDuration != null) {
                    containerRingDuration.setVisibility(View.VISIBLE);
                }
            } else {
                containerSmsPingMsg.setVisibility(View.GONE);
                if (containerRingDuration != null) {
                    containerRingDuration.setVisibility(View.VISIBLE);
                }
            }
        });

        switchUseCron.setChecked(target.isUseAdvancedCron());
        // Exactly one of the two frequency sections is visible: the cron section when advanced
        // cron is on, the simple interval section otherwise.
        containerSimpleFreq.setVisibility(target.isUseAdvancedCron() ? View.GONE : View.VISIBLE);
        containerCronFreq.setVisibility(target.isUseAdvancedCron() ? View.VISIBLE : View.GONE);

        etInterval.setText(String.valueOf(target.getIntervalMinutes()));
        etCron.setText(target.getCronExpression());
        // The first preview has no icon or colour and is not validity-checked, because the watcher
        // below is attached after the field is filled and does not fire for that text.
        tvCronPreview.setText(CronEvaluator.describe(target.getCronExpression()));
        etRingDuration.setText(String.valueOf(target.getRingDurationSeconds()));
        etWebhook.setText(target.getWebhookUrl());

        // Toggle fields on Cron switch
        switchUseCron.setOnCheckedChangeListener((buttonView, isChecked) -> {
            containerSimpleFreq.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            containerCronFreq.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        // Realtime cron expression preview text
        etCron.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String expr = s.toString().trim();
                if (CronEvaluator.isValid(expr)) {
                    tvCronPreview.setText("\u2705 " + CronEvaluator.describe(expr));
                    tvCronPreview.setTextColor(getColor(R.color.primary));
                } else {
                    tvCronPreview.setText("\u26a0\ufe0f Format invalide (ex: */15 8-20 * * *)");
                    tvCronPreview.setTextColor(getColor(R.color.error));
                }
            }
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        // Validation runs in order and each failure returns early, leaving the dialog open with an
        // error on the field. Only a save that passes every check closes it.
        btnSave.setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();

            // The phone number is the only mandatory field; an empty name is accepted.
            if (phone.isEmpty()) {
                etPhone.setError("Numéro obligatoire");
                return;
            }

            boolean advancedCron = switchUseCron.isChecked();
            String cronStr = etCron.getText().toString().trim();

            // The cron text is checked only while the switch is on; with the switch off an invalid
            // expression is neither rejected nor saved.
            if (advancedCron && !CronEvaluator.isValid(cronStr)) {
                etCron.setError("Syntaxe Crontab invalide");
                return;
            }

            // Falls back to 30 when the text is not an integer, for example empty, "abc" or a
            // value too large for int; "45" gives 45.
            int intervalMin = 30;
            try {
                intervalMin = Integer.parseInt(etInterval.getText().toString().trim());
            } catch (Exception ignored) {}

            // Same fallback rule as the interval, with a default of 10 seconds.
            int durationSec = 10;
            try {
                durationSec = Integer.parseInt(etRingDuration.getText().toString().trim());
            } catch (Exception ignored) {}

            // Selected ping type
            String selectedPingType = "call";
            if (rbSms.isChecked()) {
                selectedPingType = "sms";
            } else if (rbBoth.isChecked()) {
                selectedPingType = "both";
            }

            target.setName(name);
            target.setPhoneNumber(phone);
            target.setPingType(selectedPingType);
            // A blank message after trimming is stored as "PING".
            target.setSmsMessage(etSmsPingMsg.getText().toString().trim().isEmpty() ? "PING" : etSmsPingMsg.getText().toString().trim());
            target.setUseAdvancedCron(advancedCron);
            // Only the active mode's value is written. Turning cron on leaves the stored interval
            // as it was, and turning it off leaves the old cron expression.
            if (advancedCron) {
                target.setCronExpression(cronStr);
            } else {
                target.setIntervalMinutes(intervalMin);
            }
            target.setRingDurationSeconds(durationSec);
            target.setWebhookUrl(etWebhook.getText().toString().trim());

            // Persist, reschedule, reload and then dismiss, in the same order used by the toggle
            // and delete handlers.
            prefs.addOrUpdateRecipient(target);
            AlarmReceiver.scheduleNext(this);
            refreshRecipients();
            dialog.dismiss();
            Toast.makeText(this, isEdit ? "Destinataire mis à jour" : "Destinataire ajouté", Toast.LENGTH_SHORT).show();
        });

        dialog.show();
    }

    // --- Settings & Logs Dialog ---
    private void showSettingsDialog() {
        // Opens a sheet holding the global webhook, the update check and the log viewer; each
        // button acts on its own and nothing is saved when the sheet closes.
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_settings, null);
        dialog.setContentView(view);

        EditText etGlobalWebhook = view.findViewById(R.id.et_global_webhook);
        Button btnSaveWebhook = view.findViewById(R.id.btn_save_webhook);
        Button btnCheckUpdate = view.findViewById(R.id.btn_check_update);
        ProgressBar pbUpdate = view.findViewById(R.id.pb_update);
        TextView tvUpdateStatus = view.findViewById(R.id.tv_update_status);
        TextView tvLogs = view.findViewById(R.id.tv_logs_display);
        Button btnClearLogs = view.findViewById(R.id.btn_clear_logs);
        Button btnCloseSettings = view.findViewById(R.id.btn_close_settings);

        // Load values
        etGlobalWebhook.setText(prefs.getGlobalWebhookUrl());
        String currentLogs = prefs.getLogs();
        // An empty log string is replaced by a placeholder message.
        tvLogs.setText(currentLogs.isEmpty() ? "Aucun journal pour le moment" : currentLogs);
        // The displayed version is BuildConfig's version name, not read from the installed package.
        tvUpdateStatus.setText("Version " + BuildConfig.VERSION_NAME);

        btnSaveWebhook.setOnClickListener(v -> {
            // The trimmed URL is stored only when this button is pressed; closing the sheet
            // without pressing it discards any edit.
            prefs.setGlobalWebhookUrl(etGlobalWebhook.getText().toString().trim());
            Toast.makeText(this, "Webhook global enregistré", Toast.LENGTH_SHORT).show();
        });

        btnClearLogs.setOnClickListener(v -> {
            prefs.clearLogs();
            // The display gets a confirmation text instead of being re-read from storage.
            tvLogs.setText("Journal effacé.");
        });

        btnCheckUpdate.setOnClickListener(v -> {
            // The progress bar is shown here and hidden in each of the three callbacks, so it
            // disappears whatever the outcome.
            pbUpdate.setVisibility(View.VISIBLE);
            tvUpdateStatus.setText("Vérification en cours...");
            UpdateChecker.checkForUpdate(this, new UpdateChecker.CheckCallback() {
                @Override
                public void onUpdateAvailable(String version, int code, String downloadUrl, String releaseNotes) {
                    pbUpdate.setVisibility(View.GONE);
                    tvUpdateStatus.setText("Nouvelle version " + version + " disponible !");
                    // Besides updating the status line, it opens the same download prompt used by
                    // the launch-time check.
                    promptUpdate(version, downloadUrl, releaseNotes);
                }

                @Override
                public void onUpToDate() {
                    pbUpdate.setVisibility(View.GONE);
                    tvUpdateStatus.setText("Application à jour (v" + BuildConfig.VERSION_NAME + ")");
                    Toast.makeText(MainActivity.this, "Votre version est à jour (v" + BuildConfig.VERSION_NAME + ")", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String error) {
                    pbUpdate.setVisibility(View.GONE);
                    tvUpdateStatus.setText("Erreur : " + error);
                }
            });
        });

        btnCloseSettings.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    // --- Silent update check ---
    private void checkUpdateSilently() {
        // Only an available update produces anything visible; the up-to-date and error cases are
        // ignored so a launch shows no message.
        UpdateChecker.checkForUpdate(this, new UpdateChecker.CheckCallback() {
            @Override
            public void onUpdateAvailable(String version, int code, String downloadUrl, String releaseNotes) {
                promptUpdate(version, downloadUrl, releaseNotes);
            }

            @Override
            public void onUpToDate() {
                // nothing to do
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * When release notes are present they are shown first, followed by a blank line; with null or
     * empty notes only the question is shown.
     */
    private void promptUpdate(String version, String downloadUrl, String releaseNotes) {
        new AlertDialog.Builder(this)
                .setTitle("Mise à jour disponible · v" + version)
                .setMessage((releaseNotes != null && !releaseNotes.isEmpty() ? releaseNotes + "\n\n" : "") + "Voulez-vous télécharger et installer la mise à jour maintenant ?")
                .setPositiveButton("Mettre à jour", (d, w) -> {
                    // Not cancellable and scaled 0 to 100, so onProgress must report percentages;
                    // it closes only on the downloaded or error callback.
                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setTitle("Téléchargement de GardeVex v" + version);
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progress.setMax(100);
                    progress.setCancelable(false);
                    progress.show();

                    UpdateChecker.downloadAndInstall(this, downloadUrl, new UpdateChecker.DownloadCallback() {
                        @Override
                        public void onProgress(int percent) {
                            progress.setProgress(percent);
                        }

                        @Override
                        public void onDownloaded(File file) {
                            // Dismisses the progress dialog; the install step itself is left to
                            // downloadAndInstall.
                            progress.dismiss();
                            Toast.makeText(MainActivity.this, "Téléchargement terminé, installation...", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(String error) {
                            progress.dismiss();
                            Toast.makeText(MainActivity.this, "Erreur téléchargement: " + error, Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Plus tard", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register listener for status events
        IntentFilter filter = new IntentFilter("fr.gardevex.caller.STATUS_UPDATED");
        // From Android 13 a receiver flag is required, and RECEIVER_NOT_EXPORTED keeps other apps
        // from delivering this broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
        // Reloads here as well, since broadcasts sent while the activity was paused were not
        // received.
        refreshRecipients();
        checkHangupPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Wrapped because unregistering a receiver that is not registered throws.
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {}
    }

    /**
     * Runs on every resume and requests only the permissions still missing, once per screen: a
     * refusal pauses and resumes the activity, and must not bring the prompt back. Nothing is
     * requested once all are granted.
     */
    private void checkHangupPermissions() {
        // Collects every permission not yet granted, so one request covers them all.
        List<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CALL_PHONE);
        }
        // ANSWER_PHONE_CALLS is only checked on Android 9 and later, where that permission exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.ANSWER_PHONE_CALLS);
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECEIVE_SMS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.SEND_SMS);
        }

        if (!missing.isEmpty() && !permissionsRequested) {
            permissionsRequested = true;
            // All missing permissions go out in one request with code 2001, and the flag is set
            // first so later resumes do not ask again.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 2001);
        }
    }
}
