/*
 * Robolectric tests that open feedback from MainActivity's drawer and press send. The e-mail then
 * offered through a chooser is checked for its recipients and body text. sendFeedback first waits
 * until the loaded system list has the expected size, because each test expects different
 * recipients for accounts with one or with several systems.
 */
package com.galnomex.solarweblive.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.state.AppState;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.main.MainActivity;
import com.galnomex.solarweblive.testing.Host;
import com.galnomex.solarweblive.testing.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feedback from MainActivity's drawer and send action against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {
    /**
     * The rule gives each test its own service. A test sets it up through standIn() before calling
     * Host.startApp.
     */
    @Rule public final StandInRule service = new StandInRule();

    /** Opens feedback on a started app, presses send and returns the e-mail the chooser offers. */
    private MainActivity activity;

    /**
     * Waits up to 20 s until systems are loaded and their count equals systems, so feedback opens
     * only once that list is final.
     */
    private Intent sendFeedback(int systems) {
        activity = Host.startApp();
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded()
                && AppState.getInstance().getPvSystems().size() == systems, 20000);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Drawer position and id 8 open feedback, and idle runs the queued main-looper work so the
        // fragment is in place before its menu is used.
        drawer.performItemClick(null, 8, 8);
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem returns true only if the send item was found and handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_send));
        // The started intent is a chooser that wraps the send intent, titled with fb_caption.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.fb_caption),
                chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The first recipient has to equal the address shown on the feedback screen.
        assertEquals(((TextView) activity.findViewById(R.id.feedbackAddress)).getText().toString(),
                email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        return email;
    }

    @Test
    public void oneSystemAccountWritesToItsCountry() {
        // The account is set to one system before the app starts, so the first load already
        // returns a single system.
        service.standIn().setSystems("viewer.sample", "c3d2e9a4-0003");
        Intent email = sendFeedback(1);
        // One country-specific support recipient is expected first, then the general feedback
        // recipient.
        assertArrayEquals(new String[] {"support.gb@example.com", "feedback@example.com"},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must start with the login name, the app name and version, the Android release
        // and the device manufacturer; the full text is the failure message.
        assertTrue(text, text.startsWith("Login: Demo User\n\nSoftware:\n- "
                + activity.getString(R.string.app_name) + " 1.0\n- Android "
                + Build.VERSION.RELEASE + "\n\nHardware:\n- " + Build.MANUFACTURER));
    }

    @Test
    public void severalSystemsWithoutSimCountryWriteToDefault() {
        // With no setSystems call the service returns two systems, and the device has no SIM
        // country, so the default support recipient comes first.
        Intent email = sendFeedback(2);
        assertArrayEquals(new String[] {"support@example.com", "feedback@example.com"},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
