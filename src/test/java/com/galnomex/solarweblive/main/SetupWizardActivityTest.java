/*
 * Drives SetupWizardActivity under Robolectric, with device discovery fed by local
 * DataLoggerStandIn devices and a LoggerAdminStandIn that checks sign-in credentials. setUp gives
 * every test an enabled Wi-Fi with a loopback DHCP lease, an enabled GPS provider and the
 * fine-location grant. Tests reach the wizard in one of three ways: through real discovery in
 * foundDialogStartsWizard, through devices packed into the start intent, or by calling the WebView
 * client's callbacks directly and then checking the title, the flags, the loaded URL and any
 * dialogs. The dialog helpers wait for ShadowAlertDialog's latest dialog to change, so their calls
 * must follow the order the screens appear in. tearDown destroys the discovery service and closes
 * every device.
 */
package com.galnomex.solarweblive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.DataLogger;
import com.galnomex.solarweblive.net.DeviceDiscoveryService;
import com.galnomex.solarweblive.testing.Host;
import com.galnomex.solarweblive.testing.StandInRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.devices.DataLoggerStandIn;
import stubs.devices.LoggerAdminStandIn;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {

    @Rule public final StandInRule service = new StandInRule();
    /**
     * Each AutoCloseable added here is closed in tearDown, in the order it was added. Tests add
     * their devices here so they are closed even when an assertion fails first.
     */
    private final List<AutoCloseable> devices = new ArrayList<>();
    private LoggerAdminStandIn admin;
    /**
     * Only foundDialogStartsWizard sets this, so it stays null in tests that never run discovery,
     * which is why tearDown checks it.
     */
    private ServiceController<DeviceDiscoveryService> discovery;

    @Before
    public void setUp() throws Exception {
        // The first argument is the text the login dialogs show as their title, as title() reads
        // it. The pair that follows is the only one the tests accept: any other password brings a
        // fresh login dialog and no wizard run.
        admin = new LoggerAdminStandIn("Logger Admin", "admin", "s3cret");
        devices.add(admin);
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on before the DHCP lease is set, so that code reading the Wi-Fi state
        // sees a connected network on the loopback address.
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1, netmask 255.0.0.0
        dhcp.netmask = 0xff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        if (discovery != null) {
            discovery.destroy();
        }
        for (AutoCloseable device : devices) {
            device.close();
        }
    }

    @Test
    public void drawerRowChoosesLoggerSignsInAndLoadsWizard() throws Exception {
        // This logger's ID is the same 240.117 that appears in the access point name passed below,
        // so discovery finds both the access point and the logger.
        devices.add(new DataLoggerStandIn("240.117", "3.14.1-2", 1));
        MainActivity main = Host.startApp();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // False turns off the animation, so the drawer is open at once and its rows can be clicked
        // without giving the looper any time.
        drawer.openDrawer(Gravity.START, false);
        ListView rows = main.findViewById(R.id.left_drawer);
        // Row 3 of the left drawer makes MainActivity start another activity, and the next line
        // polls until that start is recorded.
        rows.performItemClick(null, 3, 3);
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);

        // a logger's access point and the logger itself are found: the list offers both
        SetupWizardActivity wizard = foundDialogStartsWizard(shadowOf(main).getNextStartedActivity(), "ACME_240.117");
        // After foundDialogStartsWizard returns, the latest dialog is the list of found devices,
        // reached by accepting the wizard's first alert.
        Dialog list = ShadowDialog.getLatestDialog();
        ListView items = list.findViewById(R.id.list);
        // There are two rows, one for the scanned access point and one for the logger.
        assertEquals(2, items.getCount());
        // Position 1 is the logger row, so choosing it leads to the logger's login rather than to
        // joining the access point.
        items.performItemClick(null, 1, 1);
        AlertDialog login = waitForLogin();
        assertEquals("Logger Admin", title(login));
        signIn(login, "admin", "s3cret");
        // The wizard is done once the WebView has loaded the logger's wizard page on its loopback
        // address, with the wizard language appended as the lang parameter.
        Host.waitFor(() -> "http://127.0.0.1/wizard/?lang=en".equals(shadowOf(wizard.webView).getLastLoadedUrl()), 10000);
        assertEquals(1, admin.wizardRuns());
    }

    @Test
    public void wrongPasswordAsksAgainWithRealm() throws Exception {
        devices.add(new DataLoggerStandIn("240.117", "3.14.1-2", 1));
        devices.add(new DataLoggerStandIn("240.200", "3.14.1-2", 2));
        // The null access point makes the scan results empty, so only the two loggers can be
        // offered.
        SetupWizardActivity wizard = foundDialogStartsWizard(
                new Intent(RuntimeEnvironment.getApplication(), SetupWizardActivity.class), null);
        // loggers alone are offered as configured ones
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(2, items.getCount());
        items.performItemClick(null, 1, 1);
        // Row 1 maps to the second logger added, whose UniqueID is 240.200.
        assertEquals("240.200", wizard.selectedDevice.LoggerInfo.UniqueID);
        AlertDialog login = waitForLogin();
        signIn(login, "admin", "wrong");
        // After a refused password a new dialog object is shown, so waitForLogin has to see a
        // dialog different from the one just used.
        AlertDialog again = waitForLogin();
        assertTrue(again != login);
        assertEquals("Logger Admin", title(again));
        // A refused sign-in must not start a wizard run on the admin.
        assertEquals(0, admin.wizardRuns());
        signIn(again, "admin", "s3cret");
        // The second attempt in the new dialog succeeds, and the run count reaches one.
        Host.waitFor(() -> admin.wizardRuns() == 1, 10000);
    }

    @Test
    public void aFoundEntryWithNeitherAccessPointNorLoggerGetsABlankRow() {
        ArrayList<DataLogger> loggers = new ArrayList<>();
        // The null entry is a found logger with no data at all. Together with the single scan
        // result it gives row 0 for the access point and row 1 for the null entry.
        loggers.add(null);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SetupWizardActivity.class)
                .putParcelableArrayListExtra("DataLoggerList", loggers)
                .putParcelableArrayListExtra("WifiScanResultList", new ArrayList<>(Collections.singletonList(
                        ShadowScanResult.newInstance("ACME_240.117", "02:00:00:00:00:01", "", -40, 2412))));
        Robolectric.buildActivity(SetupWizardActivity.class, start).setup();
        // The first alert has to be accepted before the list dialog that is read below appears.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals("ACME_240.117", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.dmId)).getText().toString());
        // The null entry gets a row with empty text instead of causing a failure.
        assertEquals("", ((TextView) items.getAdapter().getView(1, null, items).findViewById(R.id.dmId)).getText().toString());
    }

    @Test
    public void webViewClientRulesForStepsLanguageAndDashboard() throws Exception {
        // Without intent extras, setup() runs the activity through create, start and resume, and
        // no devices are offered.
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        WebViewClient client = shadowOf(wizard.webView).getWebViewClient();
        // The callbacks are called by hand with asset and loopback URLs, so no page is actually
        // loaded.
        client.onPageFinished(wizard.webView, "file:///android_asset/configuration/index.html");
        assertEquals("Installation wizard 1/3", wizard.getSupportActionBar().getTitle().toString());
        assertTrue(wizard.indexPageLoaded);
        // When the index page finishes, the client loads a javascript: URL that passes the current
        // wizardLanguage, en, to setWizardLanguage.
        assertEquals("javascript:setWizardLanguage(\"en\")", shadowOf(wizard.webView).getLastLoadedUrl());
        client.onPageFinished(wizard.webView, "file:///android_asset/configuration/establishingConnection.html");
        // The connection page does not count as the dashboard, but network.html does.
        assertFalse(wizard.dashboardReached);
        client.onPageFinished(wizard.webView, "file:///android_asset/configuration/network.html");
        assertTrue(wizard.dashboardReached);

        String german = "file:///android_asset/configuration/index.html?lang=de";
        // True means the client handled the URL itself. It records the lang parameter as
        // wizardLanguage and loads the URL in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(wizard.webView, german));
        assertEquals("de", wizard.wizardLanguage);
        assertEquals(german, shadowOf(wizard.webView).getLastLoadedUrl());

        // A finished page under the logger's wizard path switches the title to step 2 and sets
        // wizardStarted.
        client.onPageFinished(wizard.webView, "http://127.0.0.1/wizard/?lang=de");
        assertEquals("Installation wizard 2/3", wizard.getSupportActionBar().getTitle().toString());
        assertTrue(wizard.wizardStarted);

        // the logger's main page at the end of its wizard: offered to the browser, then done
        wizard.selectedDevice = new DataLogger(InetAddress.getByName("127.0.0.1"), null);
        assertTrue(client.shouldOverrideUrlLoading(wizard.webView, "http://127.0.0.1/"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wizard.getString(R.string.installation_wizard_open_mainpage_dialog_message), message(dialog));
        // Accepting the dialog starts an ACTION_VIEW intent for the logger's main page and
        // finishes the wizard.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/", browser.getDataString());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void easySetupAndLinksAreOfferedToTheBrowser() {
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        WebViewClient client = shadowOf(wizard.webView).getWebViewClient();
        String youtube = "https://www.youtube.com/watch?v=1";
        // An outside link is intercepted and an open-in-browser dialog is shown instead of loading
        // it.
        assertTrue(client.shouldOverrideUrlLoading(wizard.webView, youtube));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wizard.getString(R.string.open_link_in_browser), message(dialog));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Declining the dialog leaves the link unloaded in the WebView.
        assertFalse(youtube.equals(shadowOf(wizard.webView).getLastLoadedUrl()));

        String easySetup = "http://127.0.0.1/openEasySetup.html";
        // False lets the WebView load the easy setup page itself. The page's start and finish
        // callbacks then set step 3 and store its URL.
        assertFalse(client.shouldOverrideUrlLoading(wizard.webView, easySetup));
        client.onPageStarted(wizard.webView, easySetup, null);
        client.onPageFinished(wizard.webView, easySetup);
        assertEquals("Installation wizard 3/3", wizard.getSupportActionBar().getTitle().toString());
        assertEquals(easySetup, wizard.easySetupUrl);

        // leaving easy setup: the portal goes to the browser or, declined, stays in the app
        String portal = "https://portal.example.org/start";
        assertTrue(client.shouldOverrideUrlLoading(wizard.webView, portal));
        // The URL the page is leaving for is saved in preferences before the dialog asks anything.
        assertEquals(portal, wizard.preferences.getString("easySetupStateURL", null));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wizard.getString(R.string.installation_wizard_open_solarweb_dialog_message), message(dialog));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // When the browser is declined, the portal is loaded in the app's own WebView.
        assertEquals(portal, shadowOf(wizard.webView).getLastLoadedUrl());
    }

    /** Real discovery finds the stand-ins; the found dialog's yes starts the wizard with them. */
    private SetupWizardActivity foundDialogStartsWizard(Intent start, String accessPoint) {
        // This remembers the current latest dialog, which may be null, so that the wait below ends
        // only when a newer alert appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        SetupWizardActivity first = Robolectric.buildActivity(SetupWizardActivity.class, start).setup().get();
        // The service is only created and never started. tearDown destroys it through this field.
        discovery = Robolectric.buildService(DeviceDiscoveryService.class).create();
        WifiManager wifi = (WifiManager) first.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With no access point the scan results are empty; otherwise a single strong 2.4 GHz
        // result named after the access point is returned.
        shadowOf(wifi).setScanResults(accessPoint == null ? Collections.emptyList()
                : Collections.singletonList(ShadowScanResult.newInstance(accessPoint, "02:00:00:00:00:01", "", -40, 2412)));
        // This broadcast makes the pending scan results be read, and that leads to the
        // found-devices alert.
        first.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Accepting the found alert makes the first activity start a new SetupWizardActivity whose
        // intent carries the found devices.
        Intent withDevices = shadowOf(first).getNextStartedActivity();
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, withDevices).setup().get();
        // The new wizard's first alert is accepted here, so callers find the device list as the
        // latest dialog.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        return wizard;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the work the click posted to the paused main looper, so its effects can be
        // seen as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog waitForLogin() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be both new and showing. A dialog that is only created is not enough to
        // sign in with.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void signIn(AlertDialog login, String user, String password) {
        List<EditText> fields = new ArrayList<>();
        collect(login.getWindow().getDecorView(), fields);
        // The user name is assumed to be the first EditText in depth-first order and the password
        // the second. Reordering the login layout would break this.
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        click(login, DialogInterface.BUTTON_POSITIVE);
    }

    private static void collect(View view, List<EditText> fields) {
        // This walks the tree depth-first, checking a view before its children, so fields come out
        // in layout order.
        if (view instanceof EditText) {
            fields.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
