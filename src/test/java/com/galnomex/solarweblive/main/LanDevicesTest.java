/*
 * Checks the two LAN discovery screens opened from the drawer. The activity a row starts is built
 * by hand from its intent, the service that activity asked for is started the same way, and the
 * test then waits for the device list to fill. setUp makes the app see a connected WiFi on
 * loopback, with GPS on and fine location granted; single tests switch WiFi off, deny the
 * permission or rename the network before opening a row. The controllers and device servers are
 * kept in fields so tearDown can close them.
 */
package com.galnomex.solarweblive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.DeviceResponse;
import com.galnomex.solarweblive.data.Response;
import com.galnomex.solarweblive.net.DeviceDiscoveryService;
import com.galnomex.solarweblive.net.OhmpilotFinderService;
import com.galnomex.solarweblive.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.Closeable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.devices.DataLoggerStandIn;
import stubs.devices.DeviceFinderStandIn;

/**
 * System monitoring and the Ohmpilot finder, from MainActivity's drawer rows, against stand-in
 * devices on loopback. WiFi: this machine at 127.0.0.1/8, so the app broadcasts to 127.255.255.255.
 */
@RunWith(RobolectricTestRunner.class)
public class LanDevicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Device servers answering on loopback; each one is closed in tearDown.
     */
    private final List<Closeable> devices = new ArrayList<>();
    /**
     * Set by openRow; paused, stopped and destroyed after the test.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Set by runStartedService; destroyed before the activity in tearDown.
     */
    private ServiceController<? extends Service> discovery;

    @Before
    public void setUp() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;   // 127.0.0.1, first byte lowest
        dhcp.netmask = 0x000000FF;     // 255.0.0.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        connectTo("HomeNet");
        // One scan result whose name matches the connected network.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2]", -50, 2412)));
        // GPS enabled and fine location granted, so no test is held up by either unless it changes
        // them itself.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed first, then the activity goes through pause, stop and destroy,
        // then the device servers close; either controller is null when the test never created it.
        if (discovery != null) {
            discovery.destroy();
        }
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (Closeable device : devices) {
            device.close();
        }
    }

    private void connectTo(String ssid) {
        // A COMPLETED supplicant state with this SSID makes the app see an established connection
        // to that network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Taps a drawer row of the started app and starts the screen it launches. */
    private Activity openRow(int position, Class<? extends Activity> expected) {
        MainActivity main = Host.startApp();
        main.drawerLayout.openDrawer(main.drawerList, false);
        main.drawerList.performItemClick(null, position, position);
        // The row starts its activity through posted work, so the test waits for the started
        // intent before checking its target class.
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Robolectric records the start but does not launch the activity, so it is built from the
        // same intent and taken through setup.
        screen = Robolectric.buildActivity(expected, intent).setup();
        return screen.get();
    }

    /** Runs the service the screen started, as the system would. */
    private void runStartedService(Class<? extends Service> expected) {
        // Reads the next recorded service start; the WiFi-off and permission tests assert that
        // this is null.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Calls create, then onStartCommand with flags 0 and start id 1, the way the system
        // delivers a first start.
        discovery = Robolectric.buildService(expected, intent).create().startCommand(0, 1);
    }

    private static String waitForRow(Activity activity, int count) {
        ListView list = activity.findViewById(R.id.list);
        // Waits up to 15 s for exactly count rows; each row view is itself a TextView, and the
        // text of row 0 is returned.
        Host.waitFor(() -> list.getAdapter().getCount() == count, 15000);
        return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
    }

    private static String tapFirstRow(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        // The click must start a VIEW intent; its data string is the address that is opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void systemMonitoringListsLoggersButThoseMidWizardAndOpensOne() throws Exception {
        devices.add(new DataLoggerStandIn("240.10731", "3.14.1-2", 0));
        // Both loggers answer on loopback, but only the first is expected in the list, under the
        // name ACME_ plus its serial.
        devices.add(new DataLoggerStandIn("240.20917", "3.14.1-2", 3));
        Activity dm = openRow(4, DMMainPageActivity.class);
        runStartedService(DeviceDiscoveryService.class);

        assertEquals("ACME_240.10731", waitForRow(dm, 1));
        // reduce keeps the last matching broadcast, so the check sees the final logger list.
        Intent found = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.galnomex.solarweblive.net.DeviceDiscovery".equals(i.getAction()))
                .reduce((first, last) -> last).get();
        assertEquals(2, found.getParcelableArrayListExtra("dataLoggerList").size());  // both answered
        // Opening the listed logger means plain http to the loopback address it answered from.
        assertEquals("http://127.0.0.1", tapFirstRow(dm));
    }

    @Test
    public void wifiOffShowsItsDialogWhoseYesOpensTheSettings() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Activity dm = openRow(4, DMMainPageActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.turn_on_wifi_dialog_message), shadowOf(dialog).getMessage());
        // No discovery service may start while the WiFi dialog is up.
        assertNull(shadowOf(app).getNextStartedService());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> shadowOf(dm).peekNextStartedActivity() != null, 2000);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(dm).getNextStartedActivity().getAction());
    }

    @Test
    public void refusedPermissionStartsNoSearch() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity dm = openRow(4, DMMainPageActivity.class);

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                     shadowOf(dm).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is fed straight into the activity's result callback; afterwards no service
        // start may be recorded.
        dm.onRequestPermissionsResult(12345, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                      new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ohmpilotFinderListsTheDeviceFoundAndOpensIt() throws Exception {
        // One Ohmpilot answers; the list is expected to show it as type, underscore and id.
        devices.add(new DeviceFinderStandIn("Ohmpilot", "4711", "Boiler"));
        Activity finder = openRow(5, OhmpilotFinderActivity.class);
        runStartedService(OhmpilotFinderService.class);

        assertEquals("Ohmpilot_4711", waitForRow(finder, 1));
        assertEquals("http://127.0.0.1", tapFirstRow(finder));

        // the device found, parcelled with an IPv6 address or with none, reads back whole
        Response found = ((DeviceResponse) ((ListView) finder.findViewById(R.id.list)).getAdapter().getItem(0)).Response;
        // The round trip covers an IPv6 address and a null address; setDataPosition(0) rewinds the
        // parcel before reading, and the id and services must survive too.
        for (InetAddress address : new InetAddress[] {InetAddress.getByName("::1"), null}) {
            found.IpAddress = address;
            Parcel parcel = Parcel.obtain();
            found.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Response back = Response.CREATOR.createFromParcel(parcel);
            assertEquals(address, back.IpAddress);
            assertEquals("4711", back.Id);
            assertEquals(found.Services, back.Services);
        }
    }

    @Test
    public void onAnOhmpilotsOwnAccessPointThatDeviceIsListed() {
        // No device server runs in this test, so the connected network name alone yields the one
        // row, whose label equals that name.
        connectTo("Ohmpilot_42");
        Activity finder = openRow(5, OhmpilotFinderActivity.class);
        runStartedService(OhmpilotFinderService.class);

        assertEquals("Ohmpilot_42", waitForRow(finder, 1));
    }
}
