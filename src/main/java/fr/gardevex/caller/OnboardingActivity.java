/*
 * Walks the user through a four-page setup wizard: a welcome page, call and phone-state
 * permissions, exact alarms with notifications, and the battery-optimization exemption. The single
 * field currentStep drives the whole screen. Prev and Next change it and call updateStepUi, which
 * redraws the shared icon, title, description and action card for that page. updateStepUi also
 * runs again after any permission result and on every onResume, so a grant made in a system dialog
 * or settings screen shows as soon as the user comes back. Finishing or skipping records
 * completion in AppPreferences and hands over to MainActivity.
 */
package fr.gardevex.caller;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity extends AppCompatActivity {

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult does not branch on
     * them, so a result for either one only triggers a redraw.
     */
    private static final int REQ_CALL_PHONE   = 101;
    private static final int REQ_POST_NOTIF   = 102;

    private AppPreferences prefs;

    /**
     * 1-based page index, kept within 1..TOTAL_STEPS by the Prev and Next handlers. onCreate never
     * reads it back from savedInstanceState, so a recreated activity starts again at page 1.
     */
    private int currentStep = 1;
    private static final int TOTAL_STEPS = 4;

    private TextView tvStepIndicator;
    private TextView tvStepTitle;
    private TextView tvStepDesc;
    private ImageView ivStepIcon;
    
    /**
     * Pages 2 to 4 share one action card, so each case in updateStepUi has to set its own info
     * text, button label and enabled state, or the previous page's values would remain.
     */
    private LinearLayout cardActionContainer;
    private TextView tvActionInfo;
    private Button btnAction;
    
    private Button btnPrev;
    private Button btnNext;
    private Button btnSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        prefs = new AppPreferences(this);

        tvStepIndicator = findViewById(R.id.tv_step_indicator);
        tvStepTitle = findViewById(R.id.tv_step_title);
        tvStepDesc = findViewById(R.id.tv_step_desc);
        ivStepIcon = findViewById(R.id.iv_step_icon);
        cardActionContainer = findViewById(R.id.card_action_container);
        tvActionInfo = findViewById(R.id.tv_action_info);
        btnAction = findViewById(R.id.btn_action);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);
        btnSkip = findViewById(R.id.btn_skip);

        // Prev does nothing on page 1; updateStepUi also hides the button there.
        btnPrev.setOnClickListener(v -> {
            if (currentStep > 1) {
                currentStep--;
                updateStepUi();
            }
        });

        // On the last page Next finishes instead of advancing: on page 4 of 4 it calls
        // finishOnboarding.
        btnNext.setOnClickListener(v -> {
            if (currentStep < TOTAL_STEPS) {
                currentStep++;
                updateStepUi();
            } else {
                finishOnboarding();
            }
        });

        // Skip works from any page and still marks onboarding completed, whatever has been granted
        // so far.
        btnSkip.setOnClickListener(v -> {
            finishOnboarding();
        });

        updateStepUi();
    }

    /**
     * Redraws everything from currentStep alone. It re-reads live permission and power state on
     * each call, so calling it again after the user returns is enough to switch a page to its
     * already-granted state.
     */
    private void updateStepUi() {
        tvStepIndicator.setText("Étape " + currentStep + " sur " + TOTAL_STEPS);
        // INVISIBLE rather than GONE keeps the button's space, so the other buttons do not shift
        // on page 1.
        btnPrev.setVisibility(currentStep > 1 ? View.VISIBLE : View.INVISIBLE);
        btnNext.setText(currentStep == TOTAL_STEPS ? "Démarrer GardeVex" : "Suivant");

        switch (currentStep) {
            case 1:
                ivStepIcon.setImageResource(R.drawable.ic_phone);
                tvStepTitle.setText("Bienvenue sur GardeVex");
                tvStepDesc.setText("L'application d'émission autonome de pings GSM.\n\n" +
                        "Configurez vos numéros cibles, définissez des fréquences (simple ou Crontab avancé) et recevez des webhooks à chaque appel émis.");
                cardActionContainer.setVisibility(View.GONE);
                break;

            case 2:
                ivStepIcon.setImageResource(R.drawable.ic_phone);
                tvStepTitle.setText("Émission et Raccrochage d'appel");
                tvStepDesc.setText("GardeVex doit pouvoir passer les appels de contrôle et les raccrocher automatiquement au bout du délai imparti.");
                cardActionContainer.setVisibility(View.VISIBLE);

                boolean callGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
                // ANSWER_PHONE_CALLS exists only from Android P (API 28). Below that it counts as
                // granted so the combined check can still pass.
                boolean answerGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.P || ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED;
                boolean readPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

                // The page shows as done only when all three checks pass; otherwise the button is
                // re-enabled with a request listener.
                if (callGranted && answerGranted && readPhoneState) {
                    tvActionInfo.setText("✅ Autorisations d'appel et de raccrochage accordées !");
                    btnAction.setText("Déjà activé");
                    btnAction.setEnabled(false);
                } else {
                    tvActionInfo.setText("Cliquez pour autoriser l'émission et le raccrochage automatique des appels.");
                    btnAction.setText("Autoriser les appels");
                    btnAction.setEnabled(true);
                    // The dialog asks for call, phone-state and both SMS permissions, plus
                    // answer-calls on P and later. The SMS permissions are requested here but are
                    // not part of the granted check above.
                    btnAction.setOnClickListener(v -> {
                        List<String> perms = new ArrayList<>();
                        perms.add(Manifest.permission.CALL_PHONE);
                        perms.add(Manifest.permission.READ_PHONE_STATE);
                        perms.add(Manifest.permission.RECEIVE_SMS);
                        perms.add(Manifest.permission.SEND_SMS);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            perms.add(Manifest.permission.ANSWER_PHONE_CALLS);
                        }
                        ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), REQ_CALL_PHONE);
                    });
                }
                break;

            case 3:
                ivStepIcon.setImageResource(R.drawable.ic_clock);
                tvStepTitle.setText("Planification exacte");
                tvStepDesc.setText("Android exige des autorisations spécifiques pour réveiller le téléphone exactement aux heures programmées par vos Crontabs.");
                cardActionContainer.setVisibility(View.VISIBLE);
                // This page has no granted-state check, so the button is enabled every time the
                // page is shown.
                tvActionInfo.setText("Permet l'exécution exacte à la minute près et l'affichage de la notification de service persistant.");
                btnAction.setText("Activer les alertes exactes");
                btnAction.setEnabled(true);
                // On S (API 31) and later the click opens the exact-alarm settings screen for this
                // package. On TIRAMISU (API 33) and later it also requests the notification
                // permission, so both can appear from one click. Below S it does nothing.
                btnAction.setOnClickListener(v -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            // If no settings screen handles the intent, startActivity throws and
                            // the user gets a short notice instead.
                            Toast.makeText(this, "Paramètre non disponible sur ce téléphone", Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                REQ_POST_NOTIF);
                    }
                });
                break;

            case 4:
                ivStepIcon.setImageResource(R.drawable.ic_shield_check);
                tvStepTitle.setText("Exemption de batterie");
                tvStepDesc.setText("Pour éviter qu'Android n'endorme le service d'émission après quelques heures d'inactivité, désactivez l'optimisation batterie.");
                cardActionContainer.setVisibility(View.VISIBLE);

                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                // A missing PowerManager counts as not exempt, so the button stays offered.
                boolean isIgnoringOptimizations = powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName());

                if (isIgnoringOptimizations) {
                    tvActionInfo.setText("✅ Batterie configurée sans restriction !");
                    btnAction.setText("Déjà optimisé");
                    btnAction.setEnabled(false);
                } else {
                    tvActionInfo.setText("Désactiver les restrictions d'arrière-plan pour garantir le bon fonctionnement 24/7.");
                    btnAction.setText("Désactiver les restrictions");
                    btnAction.setEnabled(true);
                    // The system prompt opens outside this activity; onResume then re-checks the
                    // exemption and flips the page to its done state if it was granted.
                    btnAction.setOnClickListener(v -> {
                        try {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            // If the request screen cannot be opened, the longer notice points the
                            // user to the manual settings path.
                            Toast.makeText(this, "Veuillez désactiver l'optimisation dans Paramètres > Applications", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * The flag is saved before MainActivity starts, and finish() removes the wizard from the back
     * stack so Back does not return to it.
     */
    private void finishOnboarding() {
        prefs.setOnboardingCompleted(true);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not read here; updateStepUi re-queries checkSelfPermission for the
        // actual state.
        updateStepUi(); // Re-render UI immediately
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the first page is drawn twice at launch.
        super.onResume();
        updateStepUi(); // Update checks if user returned from system settings
    }
}
