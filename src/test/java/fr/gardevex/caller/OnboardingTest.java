/*
 * Tests the first-launch walkthrough. While onboarding is not recorded as done, MainActivity
 * finishes itself and starts OnboardingActivity. Its four steps are checked: the phone permission
 * request (code 101), the exact-alarm settings screen with request code 102, and the
 * battery-optimisation screen. The completed flag is written only by Next on the last step or by
 * Skip, after which MainActivity stays open.
 */
package fr.gardevex.caller;

import static fr.gardevex.caller.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private OnboardingActivity firstLaunch() {
        // create() alone is enough: the redirect already happens in onCreate, before the activity
        // would become visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // Built from the very intent MainActivity sent, so the walkthrough starts as it would on a
        // device.
        return Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
    }

    private static String step(OnboardingActivity a) {
        return ((TextView) a.findViewById(R.id.tv_step_indicator)).getText().toString();
    }

    @Test
    public void walksTheFourStepsAndOpensTheMainScreen() {
        OnboardingActivity a = firstLaunch();
        assertEquals("Étape 1 sur 4", step(a));
        // Hidden rather than removed on the first step, since there is nothing to go back to.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_prev).getVisibility());
        click(a, R.id.btn_next);
        assertEquals("Étape 2 sur 4", step(a));
        click(a, R.id.btn_action);
        // Request code 101 identifies the phone permission request of step 2.
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CALL_PHONE));
        // Back to step 1, so reaching step 3 below takes two Next clicks.
        click(a, R.id.btn_prev);
        assertEquals("Étape 1 sur 4", step(a));

        click(a, R.id.btn_next);
        click(a, R.id.btn_next);
        assertEquals("Étape 3 sur 4", step(a));
        click(a, R.id.btn_action);
        // Step 3's action both opens the exact-alarm settings screen and issues permission request
        // 102.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);
        click(a, R.id.btn_next);
        assertEquals("Étape 4 sur 4", step(a));
        click(a, R.id.btn_action);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        // Reaching the last step and acting on it does not yet mark the walkthrough done.
        assertFalse(new AppPreferences(a).isOnboardingCompleted());

        click(a, R.id.btn_next);
        assertTrue(new AppPreferences(a).isOnboardingCompleted());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // A fresh MainActivity now stays open because the completed flag was persisted.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(again.isFinishing());
    }

    @Test
    public void skipRecordsTheWalkthroughAsDone() {
        OnboardingActivity a = firstLaunch();
        // Skip from step 1 is enough to record completion.
        click(a, R.id.btn_skip);
        assertTrue(new AppPreferences(RuntimeEnvironment.getApplication()).isOnboardingCompleted());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
