package fr.gardevex.caller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * Reçoit l'alarme planifiée via setExactAndAllowWhileIdle.
 *
 * Logique post-wake-up :
 * 1. Vérifie le master switch.
 * 2. Parcourt les destinataires actifs et prend le premier dont le prochain
 *    déclenchement est dû dans les 30 s (… y compris en retard si le
 *    device s'est endormi et l'alarme n'a pas été délivrée à l'heure).
 * 3. Exécute immédiatement l'appel via CallExecutor.
 * 4. À la fin de l'appel (callback de CallExecutor), replanifie la prochaine alarme globale.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /** Action spéciale posée sur l'alarme exacte. */
    public static final String ACTION_FIRE_ALARM = "fr.gardevex.caller.FIRE_ALARM";

    private static final int REQUEST_CODE = 3001;
    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences prefs = new AppPreferences(context);

        // When the master switch is off, the alarm is dropped and no next alarm is scheduled.
        if (!prefs.isMasterActive()) {
            Log.d(TAG, "Master switch OFF - alarm ignored");
            return;
        }

        // Détermine le premier destinataire dont le déclenchement est dû (même en retard)
        List<Recipient> all = prefs.getRecipients();
        Recipient toFire = null;
        long now = System.currentTimeMillis();

        for (Recipient r : all) {
            if (!r.isEnabled()) continue;
            // Temps "de référence" sur lequel calculer le prochain déclenchement
            // (soit le dernier appel, soit si jamais appelé = maintenant - 1 min pour rattraper un cron,
            // ou un intervalle plus tôt : scheduleNext l'a compté depuis son propre "maintenant")
            long ref = r.getLastCallTimestamp() > 0 ? r.getLastCallTimestamp()
                : (r.isUseAdvancedCron() ? now - 60_000 : now - r.getIntervalMinutes() * 60_000L);
            long nextTrigger = computeNextTriggerForRecipient(r, ref);
            // A trigger up to 30 s early still counts as due, so an alarm delivered slightly ahead
            // of time still fires.
            if (nextTrigger <= now + 30_000) {
                // Dû immédiatement (ou en retard)
                toFire = r;
                // Only one recipient fires per alarm. Any other recipient that is still due is
                // picked up by scheduleNext, which moves it to now + 10 s.
                break;
            }
        }

        if (toFire != null) {
            prefs.appendLog("⏰ Alarme programmée échue pour '" + toFire.getName() + "'");
            // The next alarm is scheduled only from this callback, whatever the call outcome.
            CallExecutor.executeCall(context, toFire, "cron", (success, msg) -> scheduleNext(context));
        } else {
            // Rien à déclencher immédiatement, replanifie simplement
            scheduleNext(context);
        }
    }

    /**
     * Calcule le prochain déclenchement d'un destinataire à partir d'une
     * date de référence, en respectant son mode (intervalle ou cron avancé).
     */
    public static long computeNextTriggerForRecipient(Recipient r, long referenceTimeMs) {
        if (r.isUseAdvancedCron()) {
            return CronEvaluator.getNextTriggerMillis(r.getCronExpression(), referenceTimeMs);
        } else {
            // An interval of 15 minutes gives 15 × 60 × 1000 = 900 000 ms after the reference.
            return referenceTimeMs + r.getIntervalMinutes() * 60 * 1000L;
        }
    }

    /**
     * Planifie la prochaine alarme exacte globale (au plus tôt parmi tous les
     * destinataires actifs). Utilise setExactAndAllowWhileIdle.
     */
    public static void scheduleNext(Context context) {
        AppPreferences prefs = new AppPreferences(context);
        if (!prefs.isMasterActive()) {
            cancel(context);
            return;
        }

        List<Recipient> all = prefs.getRecipients();
        long now = System.currentTimeMillis();
        long earliest = Long.MAX_VALUE;

        for (Recipient r : all) {
            if (!r.isEnabled()) continue;
            // Unlike onReceive, a never-called recipient counts from now here, so its first
            // trigger is one full interval away.
            long ref = r.getLastCallTimestamp() > 0 ? r.getLastCallTimestamp() : now;
            long nextTrigger = computeNextTriggerForRecipient(r, ref);
            // Si déjà passé, on planifie 10 s dans le futur pour rattraper
            if (nextTrigger <= now) nextTrigger = now + 10_000;
            if (nextTrigger < earliest) {
                earliest = nextTrigger;
            }
        }

        if (earliest == Long.MAX_VALUE) {
            Log.d(TAG, "Aucun destinataire actif à programmer");
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction(ACTION_FIRE_ALARM);
        // Uses the same component, action and request code as cancel(), so both resolve to one
        // PendingIntent. Each new schedule replaces the previous alarm.
        PendingIntent pi = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, earliest, pi);
            Log.d(TAG, "Prochain appel programmé dans "
                + ((earliest - now) / 1000) + "s");
        } catch (SecurityException e) {
            // Without exact-alarm permission nothing is scheduled, and the failure is only logged.
            Log.e(TAG, "SCHEDULE_EXACT_ALARM non accordé", e);
            prefs.appendLog("⚠️ Permission SCHEDULE_EXACT_ALARM requise pour les pings exacts");
        }
    }

    /** Annule l'alarme en cours. */
    public static void cancel(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction(ACTION_FIRE_ALARM);
        PendingIntent pi = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        am.cancel(pi);
        Log.d(TAG, "Alarmes annulées");
    }
}
