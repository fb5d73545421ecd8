/*
 * Helpers set up state through AppPreferences and drive the UI through Robolectric. Each click and
 * launch then runs the main looper, so posted work has finished before the test asserts.
 */
package fr.gardevex.caller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the main screen after the walkthrough, its rows, waiting on threads. */
final class TestSupport {

    private TestSupport() {}

    static MainActivity launchMain() {
        // Without this flag MainActivity finishes at once and redirects to the walkthrough, as
        // OnboardingTest shows.
        new AppPreferences(RuntimeEnvironment.getApplication()).setOnboardingCompleted(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during startup so the list and any requests it starts are in place.
        idle();
        return activity;
    }

    static Recipient saveRecipient(String name, String phone, String pingType, String webhook) {
        Recipient r = new Recipient();
        r.setName(name);
        r.setPhoneNumber(phone);
        r.setPingType(pingType);
        r.setWebhookUrl(webhook);
        // Saved once here; callers that change fields afterwards must call addOrUpdateRecipient
        // again for the change to be stored.
        new AppPreferences(RuntimeEnvironment.getApplication()).addOrUpdateRecipient(r);
        return r;
    }

    static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_recipients);
        // A RecyclerView binds no rows until it is measured and laid out. The fixed 1080×4000 size
        // gives room for every row these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // findViewHolderForAdapterPosition is null for a row not bound in that space, which would
        // fail here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static void click(Activity activity, int id) {
        // The decor view covers the whole window, so any view id on the screen can be found.
        click(activity.getWindow().getDecorView(), id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s. Sleeping lets the other threads progress, and
        // idle delivers what they posted to the main thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Fails the test with this message if the time runs out.
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
