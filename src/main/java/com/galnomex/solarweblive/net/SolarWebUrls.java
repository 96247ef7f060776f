package com.galnomex.solarweblive.net;

import android.content.Context;

import com.galnomex.solarweblive.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.state.AppState;

/**
 * Addresses of the monitoring service. The base address is the string resource service_base_url;
 * requests for a signed-in account carry the access token, renewal carries the refresh token.
 * DeviceInfo values arrive URL-encoded by AppState; all other values are encoded here.
 */
public class SolarWebUrls {

    /**
     * Set by init. getInstance throws until init has run, and a later init replaces it.
     */
    private static SolarWebUrls instance;
    private final String base;

    private SolarWebUrls(String base) {
        this.base = base;
    }

    public static void init(Context ctx) {
        instance = new SolarWebUrls(ctx.getString(R.string.service_base_url));
    }

    public static SolarWebUrls getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Not initialized");
        }
        return instance;
    }

    public String getRefreshTokenUrl(String deviceId, String description, String appVersion, String osVersion) {
        // The token is read at each call. device() starts with "&", which joins it to
        // refreshToken.
        return base + "auth/renew?refreshToken=" + encode(AppState.getInstance().getRefreshToken())
                + device(deviceId, description, appVersion, osVersion);
    }

    /** User name and password are not part of it: SolarwebRequests posts them in the body. */
    public String getLoginUrl(String deviceId, String description, String appVersion, String osVersion) {
        // substring(1) drops the leading "&" of device(), so the query starts with "deviceId=".
        return base + "auth/signin?" + device(deviceId, description, appVersion, osVersion).substring(1);
    }

    public String getPvSystemsUrl() {
        return signed("pvsystems");
    }

    public String getRealtimeUrl() {
        return signed("live");
    }

    public String getDayAggsUrl(String pvid, String channel, int year, int month, int day, int daysBefore) {
        // For example, this gives
        // ...days?accessToken=T&system=P&channel=C&year=2024&month=5&day=1&daysBefore=6. The month
        // and day are passed as given.
        return signed("days") + "&system=" + encode(pvid) + "&channel=" + encode(channel)
                + "&year=" + year + "&month=" + month + "&day=" + day + "&daysBefore=" + daysBefore;
    }

    public String getMessagesUrl() {
        return signed("messages");
    }

    public String getSolarwebLoginUrl() {
        return signed("weblogin");
    }

    private String signed(String path) {
        // The token is read when the URL is built, so a URL built before a renewal keeps the old
        // token.
        return base + path + "?accessToken=" + encode(AppState.getInstance().getAccessToken());
    }

    private static String device(String deviceId, String description, String appVersion, String osVersion) {
        // These values are appended without encoding, since they must already arrive URL-encoded.
        return "&deviceId=" + deviceId + "&description=" + description + "&appVersion=" + appVersion
                + "&osVersion=" + osVersion;
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty parameter, such as "accessToken=". UTF-8 is always
            // supported by Java, so the catch never runs in practice.
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
