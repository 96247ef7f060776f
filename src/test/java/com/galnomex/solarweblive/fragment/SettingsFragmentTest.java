/*
 * Drives the settings screen reached from the drawer. One test clears the cache through its
 * confirmation dialog and checks that leaving settings reloads the same systems; the other checks
 * that the login entry replaces settings with the login screen. tap and openSettings act on the
 * live views and idle the main looper, so their effects are visible when they return.
 */
package com.galnomex.solarweblive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.state.AppState;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.PvSystem;
import com.galnomex.solarweblive.main.MainActivity;
import com.galnomex.solarweblive.testing.Host;
import com.galnomex.solarweblive.testing.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Settings from MainActivity's drawer against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule public final StandInRule service = new StandInRule();

    /** Taps the entry with this key in the settings list, as a user does. */
    private static void tap(SettingsFragment settings, String key) {
        // Matches adapter items by identity, so the click goes to the row showing this exact
        // Preference; if no row holds it, nothing is clicked.
        Preference preference = settings.findPreference(key);
        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsFragment openSettings(MainActivity activity) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Row 9 is clicked without opening the drawer; idling runs the resulting fragment
        // transaction before the content slot is read.
        drawer.performItemClick(null, 9, 9);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    private static List<String> systemIds() {
        List<String> ids = new ArrayList<>();
        // Collects the ids in AppState's order, so comparing two such lists also compares their
        // order.
        for (PvSystem system : AppState.getInstance().getPvSystems()) {
            ids.add(system.PVSystemSID);
        }
        return ids;
    }

    @Test
    public void clearsTheCacheAndRebuildsTheMainScreen() {
        MainActivity activity = Host.startApp();
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded(), 20000);
        List<String> accountSystems = systemIds();
        // The account has two systems; the reload wait below expects these same ids in the same
        // order.
        assertEquals(2, accountSystems.size());
        SettingsFragment settings = openSettings(activity);
        assertEquals("Demo User", settings.findPreference("loginPref").getSummary());
        assertEquals("1.0", settings.findPreference("versionPref").getSummary());

        tap(settings, "clearCachePref");
        // The confirmation is the last dialog shown and must carry the clear-cache text; the cache
        // is cleared only through its positive button.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.clear_cache_dialog_text),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming empties AppState's system list by the time the looper is idle and reports it
        // with a toast.
        assertTrue(AppState.getInstance().getPvSystems().isEmpty());
        assertEquals(activity.getString(R.string.clear_cache_finished),
                ShadowToast.getTextOfLatestToast());

        // The count is taken before leaving settings, so the final check proves at least one new
        // systems request; the exact number is not fixed.
        int loads = service.standIn().hits("pvsystems");
        activity.onBackPressed();
        // A live reply that comes before the list drops it and asks again (AppState.updateRtValues),
        // so how many requests the reload takes depends on the order of the replies.
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded()
                && systemIds().equals(accountSystems), 20000);
        assertTrue(service.standIn().hits("pvsystems") > loads);
    }

    @Test
    public void loginEntryOpensTheLoginScreen() {
        MainActivity activity = Host.startApp();
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded(), 20000);
        SettingsFragment settings = openSettings(activity);
        tap(settings, "loginPref");
        assertTrue(activity.findViewById(R.id.loginButton).isShown());
        // Once the login button shows, the settings fragment is no longer added.
        assertFalse(settings.isAdded());
    }
}
