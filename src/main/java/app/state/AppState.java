/*
 * Keeps the app's shared session state in one lazily created instance: stored tokens, a device
 * identity, the loaded PV systems with their real-time values, service messages, maintenance
 * windows, UI flags, decoded bitmaps and resolved colours. init must run before most other
 * methods, because it creates the preferences handle, the shared editor and the collections those
 * methods touch. Values that outlive the process (tokens, maintenance windows, sun visibility,
 * device UUID, logged-in user) go to the default SharedPreferences through that editor. Real-time
 * values are checked against the loaded systems' ids, and a mismatch drops the systems and asks
 * the listener to refresh.
 */
package app.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.galnomex.solarweblive.common.DisplayEnums;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.AuthenticationRD;
import com.galnomex.solarweblive.data.DataObservable;
import com.galnomex.solarweblive.data.DeviceInfo;
import com.galnomex.solarweblive.data.MaintenanceWindow;
import com.galnomex.solarweblive.data.Message;
import com.galnomex.solarweblive.data.PvSystem;
import com.galnomex.solarweblive.data.RTValue;
import com.galnomex.solarweblive.fragment.MainFragment;
import com.galnomex.solarweblive.main.RefreshListener;
import com.galnomex.solarweblive.net.SolarwebRequests;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

//######################################################################################################################
//# AppState
public class AppState extends DataObservable {
    /**
     * Preference keys. Being private, they are read and written only by this class.
     */
    private static final String MAINTENANCE = "maintenanceMessages";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String REFRESH_TOKEN = "refreshToken";
    private static final String SUN_VISIBLE = "is24HofSunVisible";
    private static final String UUID_KEY = "UUID";
    private static final String LOGGED_IN_USER = "loggedInUser";

    /**
     * Created on the first getInstance call and held statically from then on.
     */
    private static AppState instance;
    private SharedPreferences prefs;
    /**
     * One editor created in init and shared by every method here that writes preferences.
     */
    private SharedPreferences.Editor editor;
    /**
     * Real-time values keyed by PVSystemSID. updateRtValues rebuilds the whole map.
     */
    private HashMap<String, RTValue> rtValues;
    private ArrayList<PvSystem> pvSystems;
    /**
     * Ids of pvSystems, kept in step by setPvSystems and reset so that updateRtValues can compare
     * key sets.
     */
    private Set<String> pvSystemIds;
    private ArrayList<Message> messages;
    private String accessToken;
    private String refreshToken;
    private DeviceInfo deviceInfo;
    private boolean loading;
    private boolean errorState;
    /**
     * String resource id of the error to show. It starts as host unavailable after init.
     */
    private int errorResId;
    private boolean nightMode;
    private boolean wizardButtonHalved;
    private boolean systemsLoaded;
    private MainFragment mainFragment;
    private Bitmap bannerBitmap;
    private Bitmap splashBitmap;
    private Bitmap logoBitmap;
    private Bitmap sunBitmap;
    private Bitmap haloBitmap;
    private Bitmap iconBitmap;
    private Bitmap dialBitmap;
    private boolean initialized;
    private ArrayList<MaintenanceWindow> maintenanceWindows;
    private boolean sunVisible;
    private RefreshListener listener;
    private int whiteColor;
    private int blackColor;
    private int greySemiColor;
    private int greyDarkColor;
    private int blueColor;


    //######################################################################################################################
    //# Public
    public void saveMaintenanceWindows() {
        // Each window is stored as its toString text and parsed back by the
        // MaintenanceWindow(String) constructor in init. Because it is a set, identical strings
        // collapse and order is not kept.
        HashSet<String> set = new HashSet<String>(maintenanceWindows.size());

        for (MaintenanceWindow wnd : maintenanceWindows) {
            set.add(wnd.toString());
        }
        // Any exception while writing is ignored.
        try {
            editor.putStringSet(MAINTENANCE, set);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    public void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        // A missing or empty stored set leaves the list empty, so after init the field is a list
        // rather than null.
        Set<String> set = prefs.getStringSet(MAINTENANCE, null);
        maintenanceWindows = new ArrayList<MaintenanceWindow>();
        if (set != null && !set.isEmpty()) {
            for (String s : set) {
                maintenanceWindows.add(new MaintenanceWindow(s));
            }
        }
        accessToken = prefs.getString(ACCESS_TOKEN, null);
        refreshToken = prefs.getString(REFRESH_TOKEN, null);
        // Sun visibility defaults to true when it has never been stored.
        sunVisible = prefs.getBoolean(SUN_VISIBLE, true);
        deviceInfo = new DeviceInfo();
        String uuid = prefs.getString(UUID_KEY, null);

        // The UUID is generated once and persisted, so the device id stays the same across
        // launches until the preferences are cleared.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            editor.putString(UUID_KEY, uuid);
            editor.apply();
        }
        // The identity fields are URL-encoded as UTF-8. They are filled in order, so a failure
        // such as a failed package lookup leaves the later fields unset.
        try {
            deviceInfo.DeviceId = URLEncoder.encode(uuid, "UTF-8");
            deviceInfo.Description = URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8");
            deviceInfo.AppVersion = URLEncoder.encode(context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName, "UTF-8");
            deviceInfo.OSVersion = URLEncoder.encode("Android " + Build.VERSION.RELEASE, "UTF-8");
        } catch (Exception e) {
        }
        rtValues = new HashMap<String, RTValue>();
        pvSystems = new ArrayList<PvSystem>();
        pvSystemIds = new HashSet<String>();
        messages = new ArrayList<Message>();
        loading = false;
        nightMode = false;
        wizardButtonHalved = false;
        errorState = false;
        // This is the default error message until setError replaces it.
        errorResId = R.string.error_host_unavailable;
        systemsLoaded = false;
        initialized = true;

        // Colours are resolved once here so that their getters need no Context.
        whiteColor = ContextCompat.getColor(context, R.color.white);
        blackColor = ContextCompat.getColor(context, R.color.black);
        greySemiColor = ContextCompat.getColor(context, R.color.grey_semi);
        greyDarkColor = ContextCompat.getColor(context, R.color.grey_dark);
        blueColor = ContextCompat.getColor(context, R.color.blue);
    }

    /**
     * A login first resets the previous session's data, while a token refresh (login false) keeps
     * it. Both tokens are then stored in memory and in preferences.
     */
    public synchronized void saveAuthentication(AuthenticationRD auth, boolean login) {
        if (login) {
            reset();
        }
        accessToken = auth.AccessToken;
        editor.putString(ACCESS_TOKEN, accessToken);
        editor.apply();
        refreshToken = auth.RefreshToken;
        editor.putString(REFRESH_TOKEN, refreshToken);
        editor.apply();
    }

    /**
     * Creation is lazy, and the returned instance still needs init before use.
     */
    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * The system is chosen from the default locale's country: US, LR and MM give imperial and any
     * other code gives metric. For example, en_GB gives metric.
     */
    public DisplayEnums.UnitSystem getUnitSystem() {
        String country = Locale.getDefault().getCountry();

        if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) {
            return DisplayEnums.UnitSystem.IMPERIAL;
        }
        return DisplayEnums.UnitSystem.METRIC;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public boolean isSunVisible() {
        return sunVisible;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isWizardButtonHalved() {
        return wizardButtonHalved;
    }

    public boolean isSystemsLoaded() {
        return systemsLoaded;
    }

    public boolean isError() {
        return errorState;
    }

    /**
     * Returns null when no systems are loaded. Otherwise position must lie in 0..size-1, or
     * ArrayList throws IndexOutOfBoundsException.
     */
    public synchronized PvSystem getPvSystem(int position) {
        if (pvSystems == null || pvSystems.isEmpty()) {
            return null;
        }
        return pvSystems.get(position);
    }

    /**
     * A linear search that returns the first system whose PVSystemSID equals id, or null when none
     * does, including for a null id.
     */
    public PvSystem findPvSystem(String id) {
        for (PvSystem pvSys : pvSystems) {
            if (pvSys.PVSystemSID.equals(id)) {
                return pvSys;
            }
        }
        return null;
    }

    public void startLoading() {
        loading = true;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public void setMainFragment(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    /**
     * A null list is replaced with an empty one, so getMessages hands out a list rather than null.
     * Observers are then told that the service messages changed.
     */
    public synchronized void setMessages(ArrayList<Message> messages) {
        this.messages = messages != null ? messages : new ArrayList<Message>();
        notifyDataChange(DisplayEnums.DataChangeType.SERVICE_MESSAGES);
    }

    /**
     * Replaces the contents of the existing list rather than the list itself, so a list obtained
     * earlier from getPvSystems sees the new systems. The id set is rebuilt to match, and
     * duplicate ids collapse in it.
     */
    public synchronized void setPvSystems(List<PvSystem> systems) {
        pvSystems.clear();
        pvSystems.addAll(systems);
        pvSystemIds.clear();
        for (PvSystem pvSys : pvSystems) {
            pvSystemIds.add(pvSys.PVSystemSID);
        }
        systemsLoaded = true;
    }

    public void setSunVisible(boolean sunVisible) {
        this.sunVisible = sunVisible;
        editor.putBoolean(SUN_VISIBLE, sunVisible);
        editor.apply();
    }

    public void setError(boolean errorState, int errorResId) {
        this.errorState = errorState;
        this.errorResId = errorResId;
    }

    public synchronized RTValue getRtValue(String pvSystemId) {
        return rtValues.get(pvSystemId);
    }

    /**
     * Under the lock, the request queue is stopped, its cache cleared and the session data
     * emptied, and the queue is restarted last. Tokens are left alone; clearTokens removes them.
     */
    public void reset() {
        synchronized (this) {
            SolarwebRequests.getQueue().stop();
            SolarwebRequests.getQueue().getCache().clear();
            maintenanceWindows.clear();
            editor.remove(MAINTENANCE);
            rtValues.clear();
            pvSystems.clear();
            pvSystemIds.clear();
            messages.clear();
            systemsLoaded = false;
            SolarwebRequests.getQueue().start();
        }
    }

    public void setLogoBitmap(Bitmap logoBitmap) {
        this.logoBitmap = logoBitmap;
    }

    /**
     * Example: systems A and B are loaded and values arrive for A only. Keys {A} differ from {A,
     * B}, so the systems are dropped, systemsLoaded becomes false and the listener reloads them.
     * Set equality ignores order. setListener must have been called first, because listener is
     * used without a check.
     */
    public synchronized void updateRtValues(List<RTValue> values) {
        rtValues.clear();
        for (RTValue value : values) {
            rtValues.put(value.PVSystemSID, value);
        }
        if (!rtValues.keySet().equals(pvSystemIds)) {
            pvSystems.clear();
            systemsLoaded = false;
            listener.refresh();
        }
    }

    public synchronized void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Each bitmap that exists and is not yet recycled is recycled and its field set to null, so
     * its getter then returns null. A bitmap already recycled elsewhere keeps its reference.
     */
    public void recycleBitmaps() {
        if (bannerBitmap != null && !bannerBitmap.isRecycled()) {
            bannerBitmap.recycle();
            bannerBitmap = null;
        }
        if (splashBitmap != null && !splashBitmap.isRecycled()) {
            splashBitmap.recycle();
            splashBitmap = null;
        }
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            iconBitmap.recycle();
            iconBitmap = null;
        }
        if (logoBitmap != null && !logoBitmap.isRecycled()) {
            logoBitmap.recycle();
            logoBitmap = null;
        }
        if (sunBitmap != null && !sunBitmap.isRecycled()) {
            sunBitmap.recycle();
            sunBitmap = null;
        }
        if (haloBitmap != null && !haloBitmap.isRecycled()) {
            haloBitmap.recycle();
            haloBitmap = null;
        }
        if (dialBitmap != null && !dialBitmap.isRecycled()) {
            dialBitmap.recycle();
            dialBitmap = null;
        }
    }

    public void setBannerBitmap(Bitmap bannerBitmap) {
        this.bannerBitmap = bannerBitmap;
    }

    /**
     * The user is stored only in preferences, and getLoggedInUser reads it back on each call.
     */
    public void setLoggedInUser(String user) {
        editor.putString(LOGGED_IN_USER, user);
        editor.apply();
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void clearLoggedInUser() {
        editor.remove(LOGGED_IN_USER);
        editor.apply();
    }

    public void setDialBitmap(Bitmap dialBitmap) {
        this.dialBitmap = dialBitmap;
    }

    public void onUserChanged(String user) {
    }

    public void setWizardButtonHalved(boolean wizardButtonHalved) {
        this.wizardButtonHalved = wizardButtonHalved;
    }

    /**
     * Clears both tokens in memory and in preferences.
     */
    public synchronized void clearTokens() {
        accessToken = null;
        refreshToken = null;
        editor.remove(ACCESS_TOKEN);
        editor.remove(REFRESH_TOKEN);
        editor.apply();
    }

    public void setSplashBitmap(Bitmap splashBitmap) {
        this.splashBitmap = splashBitmap;
    }

    public void onTokenChanged(String token) {
    }

    public void stopLoading() {
        loading = false;
    }

    public void setSunBitmap(Bitmap sunBitmap) {
        this.sunBitmap = sunBitmap;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setHaloBitmap(Bitmap haloBitmap) {
        this.haloBitmap = haloBitmap;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public Bitmap getLogoBitmap() {
        return logoBitmap;
    }

    public int getBlueColor() {
        return blueColor;
    }

    public int getGreySemiColor() {
        return greySemiColor;
    }

    public Bitmap getBannerBitmap() {
        return bannerBitmap;
    }

    public int getBlackColor() {
        return blackColor;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public int getErrorResId() {
        return errorResId;
    }

    public String getLoggedInUser() {
        return prefs.getString(LOGGED_IN_USER, null);
    }

    public MainFragment getMainFragment() {
        return mainFragment;
    }

    public int getGreyDarkColor() {
        return greyDarkColor;
    }

    public Bitmap getDialBitmap() {
        return dialBitmap;
    }

    public Bitmap getSplashBitmap() {
        return splashBitmap;
    }

    public int getWhiteColor() {
        return whiteColor;
    }

    // Text on the day background.
    public int getActiveTextColor() {
        return blackColor;
    }

    // Text on the night background.
    public int getPausedTextColor() {
        return whiteColor;
    }

    /**
     * Returns the live list, not a copy, so callers see later changes from setPvSystems, reset and
     * updateRtValues.
     */
    public synchronized ArrayList<PvSystem> getPvSystems() {
        return pvSystems != null ? pvSystems : new ArrayList<PvSystem>();
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public Bitmap getSunBitmap() {
        return sunBitmap;
    }

    public Bitmap getHaloBitmap() {
        return haloBitmap;
    }
}
