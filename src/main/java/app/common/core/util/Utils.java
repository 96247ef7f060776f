package app.common.core.util;

import android.app.Activity;
import android.net.DhcpInfo;
import android.view.View;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The app's own helpers for the WiFi network (addresses from its DHCP info, data logger access
 * points) and for the main screen (widths in pixels).
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The broadcast address of the WiFi network: own address with all host bits set.
     */
    public static InetAddress getBroadcastAddress(DhcpInfo dhcpInfo) throws UnknownHostException {
        return address((dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask);
    }

    /**
     * This device's address on the WiFi network (0.0.0.0 while it has none).
     */
    public static InetAddress getLocalAddress(DhcpInfo dhcpInfo) throws UnknownHostException {
        return address(dhcpInfo.ipAddress);
    }

    /**
     * True if the SSID is a data logger's own access point: "ACME_" followed by its id.
     */
    public static boolean isDataLoggerAccessPoint(String ssid, boolean ignoreCase) {
        // Requires at least one character after the prefix, so "ACME_" alone is false. With
        // ignoreCase, "acme_1" also matches.
        return ssid != null && ssid.length() > 5 && ssid.regionMatches(ignoreCase, 0, "ACME_", 0, 5);
    }

    /**
     * The width of the screen in pixels.
     */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The width of a main screen page in pixels: the pager fills the content area, which is the
     * screen width until it has been laid out.
     */
    public static int getPageWidth(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        // The content view reports width 0 until its first layout, so the screen width stands in
        // until then.
        return (content != null && content.getWidth() > 0) ? content.getWidth() : getScreenWidth(activity);
    }

    // DhcpInfo holds an IPv4 address with its first byte in the lowest bits.
    private static InetAddress address(int value) throws UnknownHostException {
        byte[] bytes = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Takes the lowest byte first. For example, 0x0101A8C0 gives 192.168.1.1.
            bytes[k] = (byte) (value >> (k * 8));
        }
        // With exactly four bytes, getByAddress does no name lookup and does not throw.
        return InetAddress.getByAddress(bytes);
    }
}
