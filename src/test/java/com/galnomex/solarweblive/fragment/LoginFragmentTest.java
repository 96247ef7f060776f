/*
 * Robolectric tests of the login form opened from MainActivity's drawer header. They cover form
 * checks, the privacy dialog that stands before every filled-in submit, a refused password, a
 * successful login and a logout. The helpers chain together: startAtMainScreen waits for the first
 * system load, openLogin shows the form, and submit fills it and returns whichever dialog came up.
 * The login test checks that logging in swaps the one-system account for the two-system one and
 * back.
 */
package com.galnomex.solarweblive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Login and logout from MainActivity's drawer header against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    @Rule public final StandInRule service = new StandInRule();

    private MainActivity activity;

    /**
     * Drawer position 0 opens login. The wait checks for null first because the button does not
     * exist until the fragment's view is attached.
     */
    private void openLogin() {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 0, 0);
        Host.waitFor(() -> activity.findViewById(R.id.loginButton) != null
                && activity.findViewById(R.id.loginButton).isShown(), 5000);
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /** Types the credentials and presses the login button; returns the dialog it shows. */
    private AlertDialog submit(String user, String password) {
        field(R.id.username).setText(user);
        field(R.id.password).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Waits for the first system load before touching the form, so later waits on isSystemsLoaded
     * see the load that the login caused.
     */
    private void startAtMainScreen() {
        activity = Host.startApp();
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded(), 20000);
        openLogin();
    }

    @Test
    public void formChecksDeclineAndRefusedPassword() {
        // Each empty-field case has its own message and leaves the username field enabled.
        startAtMainScreen();
        assertEquals(activity.getString(R.string.error_username_password_missing),
                message(submit("", "")));
        assertEquals(activity.getString(R.string.error_username_missing),
                message(submit("", "sunshine1")));
        assertEquals(activity.getString(R.string.error_password_missing),
                message(submit("jane.roe", "")));
        assertTrue(field(R.id.username).isEnabled());

        // With both fields filled, the privacy policy dialog comes first, and the fields stay
        // disabled while it shows.
        AlertDialog privacy = submit("jane.roe", "wrong");
        assertEquals(activity.getString(R.string.privacy_policy_text), message(privacy));
        assertFalse(field(R.id.username).isEnabled());
        // Declining closes the dialog once the looper idles and enables both fields again.
        privacy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(privacy.isShowing());
        assertTrue(field(R.id.username).isEnabled() && field(R.id.password).isEnabled());

        // Accepting sends the wrong password. After the service refuses it, no token or user is
        // kept, the password field is emptied and the username field is enabled again.
        submit("jane.roe", "wrong").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> activity.getString(R.string.error_authentication_failed)
                .equals(message((AlertDialog) ShadowAlertDialog.getLatestDialog())), 10000);
        assertNull(AppState.getInstance().getAccessToken());
        assertNull(AppState.getInstance().getLoggedInUser());
        assertEquals("", field(R.id.password).getText().toString());
        assertTrue(field(R.id.username).isEnabled());
    }

    @Test
    public void signsInThenLogsOutToTheDemoAccount() {
        startAtMainScreen();
        // Waits first for the user to be set and then for the systems to reload, since the
        // account's one system arrives after login.
        submit("jane.roe", "sunshine1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "jane.roe".equals(AppState.getInstance().getLoggedInUser()), 10000);
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded()
                && AppState.getInstance().getPvSystems().size() == 1, 20000);
        assertEquals("Garden Roof", AppState.getInstance().getPvSystems().get(0).Name);
        // The drawer header shows the logged-in user name.
        TextView header = activity.findViewById(R.id.textView1);
        assertEquals("jane.roe", header.getText().toString());

        // Opened again while logged in, the form turns its button into logout and hides the
        // password field.
        openLogin();
        Button logout = activity.findViewById(R.id.loginButton);
        assertEquals(activity.getString(R.string.logout_btn_label), logout.getText().toString());
        assertFalse(field(R.id.password).isShown());
        // Logging out reloads the two-system list and clears the user but keeps an access token,
        // and the header falls back to the login label.
        logout.performClick();
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded()
                && AppState.getInstance().getPvSystems().size() == 2, 20000);
        assertNull(AppState.getInstance().getLoggedInUser());
        assertNotNull(AppState.getInstance().getAccessToken());
        assertEquals(activity.getString(R.string.login_btn_label), header.getText().toString());
    }
}
