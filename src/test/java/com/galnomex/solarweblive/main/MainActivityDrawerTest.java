/*
 * Walks MainActivity's drawer after the app has loaded its systems. It covers rows that start
 * other activities, rows that swap in-app screens and go back, the portal row (its link fetched
 * over HTTP, and again after the service forgot its tokens), the link dialog, and settings over a
 * recreated activity. tapRow uses the activity's drawer fields directly and idles the main looper
 * after each step, so every check runs after the posted work.
 */
package com.galnomex.solarweblive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.state.AppState;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.fragment.MainFragment;
import com.galnomex.solarweblive.fragment.SettingsFragment;
import com.galnomex.solarweblive.testing.Host;
import com.galnomex.solarweblive.testing.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.service.ServiceStandIn;

/**
 * The drawer from the app's start: each row of MainActivity's drawer, the web portal against the
 * service stand-in, the link dialog and back from a secondary screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {

    @Rule public final StandInRule service = new StandInRule();

    /**
     * Opens the drawer, taps a row and runs the posted work; the drawer's closing animation does
     * not run without drawing here, so it is finished without animation.
     */
    private static void tapRow(MainActivity a, int position) {
        a.drawerLayout.openDrawer(a.drawerList, false);
        shadowOf(Looper.getMainLooper()).idle();
        a.drawerList.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        a.drawerLayout.closeDrawer(a.drawerList, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity startLoaded() {
        MainActivity a = Host.startApp();
        // Allows 15 s for the first systems load; every test starts here except the recreate test,
        // which builds its own controller.
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded(), 15000);
        return a;
    }

    @Test
    public void rowsOpenTheirScreensOrActivities() {
        MainActivity a = startLoaded();
        // Indexed by row number, so rows 0 to 2 stay null; rows 3, 4 and 5 must start activities
        // while the in-app screen stays MAIN.
        Class<?>[] activities = {null, null, null, SetupWizardActivity.class, DMMainPageActivity.class,
                OhmpilotFinderActivity.class};
        for (int row = 3; row <= 5; row++) {
            tapRow(a, row);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(activities[row].getName(), started.getComponent().getClassName());
            assertEquals(MainActivity.Screen.MAIN, a.currentScreen);
        }
        // Rows are paired by index with the screen they select and its title resource; for
        // example, row 6 gives SERVICE_MESSAGES titled service_messages, and row 0 is checked
        // last.
        int[] rows = {6, 8, 9, 0};
        MainActivity.Screen[] screens = {MainActivity.Screen.SERVICE_MESSAGES, MainActivity.Screen.FEEDBACK,
                MainActivity.Screen.SETTINGS, MainActivity.Screen.LOGIN};
        int[] titles = {R.string.service_messages, R.string.fb_caption, R.string.navdrawer_settings,
                R.string.preferences_caption};
        for (int i = 0; i < rows.length; i++) {
            tapRow(a, rows[i]);
            assertEquals(screens[i], a.currentScreen);
            assertEquals(a.getString(titles[i]), a.getSupportActionBar().getTitle().toString());
            // Every secondary screen locks the drawer closed.
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, a.drawerLayout.getDrawerLockMode(a.drawerList));
            // The messages screen is left once its replies are in: one that reaches it after
            // back finds no list to fill.
            Host.waitFor(() -> {
                SwipeRefreshLayout loading = a.findViewById(R.id.swipeLayout);
                return loading == null || !loading.isRefreshing();
            }, 10000);
            a.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(MainActivity.Screen.MAIN, a.currentScreen);
        }
    }

    @Test
    public void portalRowOpensTheSignInAddressTheServiceGave() throws Exception {
        MainActivity a = startLoaded();
        tapRow(a, 2);
        Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        // The address must be the service's base followed by the portal path and a ticket
        // parameter.
        assertTrue(url, url.startsWith(ServiceStandIn.BASE + "portal?ticket="));
        // The one-time address is the stand-in's own for the signed-in account.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Fetched for real over HTTP: the address must answer 200, and its body must contain the
        // expected account text.
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("viewer.sample"));
        }
    }

    @Test
    public void portalRowWithARefusedTokenShowsTheLogin() {
        MainActivity a = startLoaded();
        service.standIn().reset(); // forgets every token it issued
        tapRow(a, 2);
        // A refused token sends the activity to LOGIN instead of the browser and clears the stored
        // access token.
        Host.waitFor(() -> a.currentScreen == MainActivity.Screen.LOGIN, 10000);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(AppState.getInstance().getAccessToken());
    }

    @Test
    public void linkDialogYesOpensTheBrowserAndNoDoesNothing() {
        MainActivity a = startLoaded();
        // Row 11 asks before leaving the app; the negative button must start nothing.
        tapRow(a, 11);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());

        tapRow(a, 11);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button must open the link stored in twentyfour_hours_sun_link.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(a.getString(R.string.twentyfour_hours_sun_link), browser.getDataString());
    }

    @Test
    public void aRecreatedActivityOpensAndClosesSettingsOverItsMainScreen() {
        // The activity is recreated after the systems load, and settings must still open and close
        // over the recreated main screen, with the pager hidden in between.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded(), 15000);
        MainActivity a = controller.recreate().get();
        tapRow(a, 9);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.viewPager).getVisibility());
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewPager).getVisibility());
    }

    @Test
    public void backFromSettingsReturnsToTheMainScreen() {
        MainActivity a = startLoaded();
        tapRow(a, 9);
        View pager = a.findViewById(R.id.viewPager);
        // Settings hide the pager with INVISIBLE and take the content slot.
        assertEquals(View.INVISIBLE, pager.getVisibility());
        assertTrue(a.getFragmentManager().findFragmentById(R.id.content) instanceof SettingsFragment);

        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.Screen.MAIN, a.currentScreen);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertTrue(a.getFragmentManager().findFragmentById(R.id.content) instanceof MainFragment);
        // Back restores the main state: drawer unlocked, empty title, MainFragment in the content
        // slot, and the drawer's textView1 showing the login button label.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, a.drawerLayout.getDrawerLockMode(a.drawerList));
        assertEquals("", a.getSupportActionBar().getTitle().toString());
        assertEquals(a.getString(R.string.login_btn_label),
                ((TextView) a.drawerList.findViewById(R.id.textView1)).getText().toString());
    }
}
