/*
 * Main screen showing a pager of per-PV-system pages over blended day and night backgrounds, with
 * a power glow. onCreateView shows a spinner, creates a latch for two loads and starts the
 * DataLoadTask and InitTask. setupBackgrounds, the PV-systems response and request errors each
 * count the latch down while it is above zero, and once it has reached zero they call initPager
 * themselves. After the pager exists, refreshRunnable requests real-time values every 15 s, and
 * onResponse feeds them to every page. Scrolling blends power, backgrounds and day/night states
 * across the visible pages. The AppState singleton, nightMode and errorResId are shared between
 * all these paths.
 */
package com.galnomex.solarweblive.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.Authentication;
import com.galnomex.solarweblive.data.DataPacket;
import com.galnomex.solarweblive.data.DeviceInfo;
import com.galnomex.solarweblive.data.PvSystemsInfo;
import com.galnomex.solarweblive.data.RealTimeValues;
import com.galnomex.solarweblive.main.ErrorHandler;
import com.galnomex.solarweblive.main.MainActivity;
import com.galnomex.solarweblive.net.SolarwebRequests;
import com.galnomex.solarweblive.ui.PowerIndicator;
import com.viewpagerindicator.CirclePageIndicator;

import app.common.core.adapter.PvSystemPagerAdapter;
import app.state.AppState;
import app.common.core.util.DataLoadTask;
import app.common.core.util.InitTask;
import app.common.core.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class MainFragment extends Fragment implements ViewPager.OnPageChangeListener, Response.ErrorListener,
        Response.Listener<DataPacket>, View.OnClickListener {

    private ViewPager viewPager;
    private PvSystemPagerAdapter pagerAdapter;
    private androidx.fragment.app.FragmentManager fragmentManager;
    private CirclePageIndicator pageIndicator;
    private boolean nightMode = false;
    private PowerIndicator powerIndicator;
    private ImageView dayBackground;
    private ImageView nightBackground;

    private int screenWidth;
    private int pageWidth;

    /**
     * Rebuilt on every scroll frame, holding only the pages that overlap the viewport.
     */
    private HashMap<Integer, PvSystemFragment> fragmentMap;
    private ImageView wizardButton;
    private ImageView websiteButton;

    private ProgressBar loadingIndicator;
    private Animation rotateAnimation;

    /**
     * Together with firstNetworkEvent, this lets broadcasts that repeat the previous state be
     * ignored.
     */
    private NetworkInfo.DetailedState lastNetworkState = NetworkInfo.DetailedState.CONNECTED;
    /**
     * Registering for CONNECTIVITY_ACTION delivers the current sticky state right away; that first
     * event is only recorded.
     */
    private boolean firstNetworkEvent = true;
    /**
     * Power ratio of the selected page, as last passed to the glow.
     */
    private float currentPower = 0;
    private View rootView;
    /**
     * Counts the loads still outstanding before the pager is built; startLoaders replaces it.
     */
    private CountDownLatch loadLatch;
    private DataLoadTask loaderTask;
    /**
     * 0 means no error; otherwise the message is shown on the current page when the adapter is set
     * up.
     */
    private int errorResId;
    /**
     * Set to null in onDestroy, which stops the runnables from reposting themselves.
     */
    private Handler handler;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = (conMgr != null) ? conMgr.getActiveNetworkInfo() : null;

            if (netInfo != null && netInfo.getDetailedState() != null) {
                // The first event, or an unchanged state (for example CONNECTED after CONNECTED),
                // only records the state and returns.
                if (lastNetworkState == netInfo.getDetailedState() || firstNetworkEvent) {
                    firstNetworkEvent = false;
                    lastNetworkState = netInfo.getDetailedState();
                    return;
                }
                lastNetworkState = netInfo.getDetailedState();
            } else {
                // A missing network always goes on to the offline handling below, even when the
                // previous state was already DISCONNECTED.
                lastNetworkState = NetworkInfo.DetailedState.DISCONNECTED;
            }

            boolean networkConnected = netInfo != null && netInfo.isConnected();
            AppState.getInstance().setInitialized(networkConnected);

            if (!networkConnected) {
                AppState.getInstance().setError(true, R.string.error_no_internet_connection);
                // Passes false so that every page shows the offline message instead of having its
                // errors cleared.
                updateFragments(false);
            } else {
                errorResId = 0;
                AppState.getInstance().setError(false, R.string.error_no_internet_connection);

                // With systems already loaded, only the refresh loop restarts; otherwise the full
                // login or system request runs again.
                if (!AppState.getInstance().getPvSystems().isEmpty()) {
                    startUpdates();
                } else {
                    requestData();
                }
            }
        }
    };

    public int getCurrentPage() {
        // Returns 0 before initPager has created the pager.
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Absolute scroll position in pixels; page i starts at i * pageWidth.
        final int scrollX = viewPager.getScrollX();
        PvSystemFragment pvSystemFragment = (PvSystemFragment) pagerAdapter.getFragment(position);
        if (pvSystemFragment != null) {
            // Night mode follows the page at position, which is the left page of the current
            // scroll.
            setNightMode(pvSystemFragment.isNightMode());
        }
        // Example: pageWidth 1000, positionOffsetPixels 250 gives factor 0.75.
        final float factor = (float)(pageWidth - positionOffsetPixels) / pageWidth;

        // Looks at the current page and its two neighbours; any neighbour the adapter returns as
        // null is skipped.
        int leftPage = position - 1;
        int rightPage = position + 1;
        // Holds only the pages overlapping the viewport for this frame, at most position-1 to position+1.
        fragmentMap.clear();

        boolean mixed = false;
        boolean firstPageNight = false;
        int count = 0;
        double totalPower = 0;
        double currentPagePower = 0;
        // fill Hashmap with visible fragments, calculate total power
        for (int index = leftPage; index <= rightPage; index++) {
            PvSystemFragment viewFragment = (PvSystemFragment) pagerAdapter.getFragment(index);

            if (viewFragment != null) {
                int pageStart = index * pageWidth;
                int pageStartFirst = pageStart - pageWidth;
                int pageStartLast = pageStart + pageWidth;

                // A page counts as visible while scrollX lies strictly within one page width of
                // its start. Example: with pageWidth 1000 and scrollX 1250, page 1 (range 0 to
                // 2000) and page 2 (range 1000 to 3000) are visible, and page 0 (range -1000 to
                // 1000) is not.
                boolean pageVisible = scrollX > pageStartFirst && scrollX < pageStartLast;

                // skip if absolutely not visible
                if (pageVisible) {
                    fragmentMap.put(index, viewFragment);

                    // The current page is subtracted so that totalPower becomes the difference to
                    // its neighbours. Example: current 0.2 and next 0.6 give a totalPower of 0.4.
                    // With factor 0.75 the corrected power is 0.25 * 0.4 + 0.2 = 0.3, moving
                    // linearly from 0.2 to 0.6 as the next page slides in.
                    if (index == position) {
                        currentPagePower = viewFragment.getPowerRatio();
                        totalPower -= currentPagePower; // subtract current, delta in percent to next
                    } else {
                        totalPower += viewFragment.getPowerRatio();
                    }

                    // mixed becomes true as soon as one visible page differs from the first one in
                    // night mode.
                    if (count == 0) {
                        firstPageNight = viewFragment.isNightMode();
                    } else {
                        mixed |= (firstPageNight != viewFragment.isNightMode());
                    }

                    count++;
                }
            }
        }

        // calculate corrected power value depending on offset percentage
        final float correctedPower = (float) ((1.0f - factor) * totalPower + currentPagePower);

        for (Map.Entry<Integer, PvSystemFragment> entry : fragmentMap.entrySet()) {

            // Each call covers every fragment the adapter holds, not just this entry.
            updateFragmentStates(factor, mixed);

            PvSystemFragment viewFragment = entry.getValue();
            int index = entry.getKey();
            // Converts the page index to its start pixel; for example, page 2 with width 1000
            // gives 2000.
            index *= pageWidth;

            viewFragment.updateBlur(index, scrollX, factor, mixed, correctedPower);
        }

        // adjust to orientation
        final int offset = getOffset();

        // update glow and shader parameters
        boolean isNight = (nightMode && !mixed);

        // The glow uses night style only when the current page is at night and no visible page
        // differs from it.
        powerIndicator.updateGlow(correctedPower, offset, isNight);

        // change alpha values
        setBackgroundAlpha(mixed, factor);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Snaps the glow to the selected page's own values once scrolling settles on it.
        updatePowerIndicator(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        rootView = inflater.inflate(R.layout.fragment_content, container,
                false);

        handler = new Handler();
        // The cast requires the host to be a MainActivity, which becomes the AppState listener.
        AppState.getInstance().setListener((MainActivity) getActivity());
        // Capacity 3 matches the largest number of pages onPageScrolled keeps per frame.
        fragmentMap = new HashMap<>(3);

        wizardButton = rootView.findViewById(R.id.startWizardButton);
        wizardButton.setOnClickListener(this);
        websiteButton = rootView.findViewById(R.id.goTo24HoursOfSunWebsiteButton);
        websiteButton.setOnClickListener(this);

        loadingIndicator = rootView.findViewById(R.id.loadingIndicator);
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_rotation);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        if (handler != null) {
            // Posting defers the spinner to a later pass of the main loop.
            handler.post(showLoadingRunnable);
        }
        // Latch of two: setupBackgrounds, the PV-systems response and onErrorResponse each count
        // it down while it is above zero.
        startLoaders(2);

        screenWidth = Utils.getScreenWidth(getActivity());
        // onPageScrolled divides by pageWidth, so it must not be zero.
        pageWidth = Utils.getPageWidth(getActivity());

        new InitTask(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register broadcast receiver for changes in network connectivity
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with the unregisterReceiver call in onPause.
        getActivity().registerReceiver(networkReceiver, intentFilter);

        updateWizardButton();
        updateWebsiteButton();
        // Every resume requests the data again, starting with authentication if there is no token.
        requestData();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A timeout maps to the timeout message, NoConnectionError or NetworkError map to no
        // internet, and any other error maps to host unavailable.
        errorResId = (error instanceof TimeoutError) ? R.string.error_connection_timeout :
                (error instanceof com.android.volley.NoConnectionError || error instanceof com.android.volley.NetworkError) ?
                        R.string.error_no_internet_connection : R.string.error_host_unavailable;

        AppState.getInstance().setError(true, errorResId);

        // During startup an error only counts the latch down. Later it rebuilds the pager with
        // updating false, which stops the refresh loop.
        if (loadLatch.getCount() >= 1) {
            loadLatch.countDown();
        } else if (getActivity() != null) {
            initPager(false);
        }
    }

    // switch fragment states depending on scroll factor and day/night mix
    public void updateFragmentStates(float factor, boolean mixed) {
        if (pagerAdapter == null) return;

        // Iterates over a copy, so changes to the adapter's array during the state switches cannot
        // shift the keys being walked.
        SparseArray fragments = pagerAdapter.getFragments().clone();
        for (int index = 0; index < fragments.size(); index++) {
            int key = fragments.keyAt(index);
            PvSystemFragment visibleFragment = (PvSystemFragment) fragments.get(key);

            if (visibleFragment != null) {
                // Example: factor 0.8 keeps each mode's own state, factor 0.2 gives the opposite
                // one, and 0.5 gives day either way.
                if (mixed) {
                    // With mixed pages, switching is hysteretic: starting from night, day applies
                    // below 0.65; starting from day, at 0.35 or above.
                    if (nightMode ? (factor < 0.65f) : !(factor < 0.35f)) {
                        visibleFragment.applyDayState();
                    } else {
                        visibleFragment.applyNightState();
                    }
                } else if (nightMode) {
                    visibleFragment.applyNightState();
                }
            }
        }
    }

    // blend day and night background
    public void setBackgroundAlpha(boolean mixed, float factor) {
        if (dayBackground != null && nightBackground != null) {
            // Alphas change only while scrolling between day and night pages; otherwise they stay
            // as they are.
            if (mixed) { // day or night scrolling
                if (nightMode) {
                    // The current page's background gets weight factor. Example: at night with
                    // factor 0.75, night alpha is 0.75 and day alpha is 0.25.
                    float nightAlpha = factor;
                    float dayAlpha = 1.0f - nightAlpha;

                    dayBackground.setAlpha(dayAlpha);
                    nightBackground.setAlpha(nightAlpha);

                } else {
                    float dayAlpha = factor;
                    float nightAlpha = 1.0f - dayAlpha;

                    dayBackground.setAlpha(dayAlpha);
                    nightBackground.setAlpha(nightAlpha);
                }
            }
        }
    }

    // update glow for the selected page
    public void updatePowerIndicator(final int index) {
        // Ignores any index other than the pager's current item, and does nothing before the pager
        // exists.
        if (viewPager == null || pagerAdapter == null || index != viewPager.getCurrentItem()) return;
        final PvSystemFragment pvSystemFragment = (PvSystemFragment) pagerAdapter.getFragment(index);

        if (pvSystemFragment != null && powerIndicator != null) {
            setNightMode(pvSystemFragment.isNightMode());
            currentPower = (float) pvSystemFragment.getPowerRatio();
            // Uses the nightMode that was set just above.
            powerIndicator.updateGlow(currentPower, getOffset(), nightMode);
        }
    }

    private void updateFragments(boolean cleanup) {
        if (pagerAdapter == null) return;
        // With cleanup true the global error is cleared and each page hides its network error;
        // with false each page shows the offline message.
        if (cleanup) AppState.getInstance().setError(false, 0);

        final SparseArray fragments = pagerAdapter.getFragments().clone();
        final int focusedPage = viewPager.getCurrentItem();

        for (int index = 0; index < fragments.size(); index++) {
            int key = fragments.keyAt(index);
            PvSystemFragment pvSystemFragment = (PvSystemFragment) fragments.get(key);

            if (pvSystemFragment != null) {
                // Each page learns whether it is the focused one.
                pvSystemFragment.updateValues(key == focusedPage);

                if (cleanup) {
                    pvSystemFragment.hideNetworkError();
                } else {
                    pvSystemFragment.showErrorMessage(R.string.error_no_internet_connection);
                }
            }
        }
    }

    private boolean isNetworkConnected(final Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void startLoaders(int numLoadTasks) {
        // A new latch replaces the old one, and the new DataLoadTask receives it on the thread
        // pool.
        loadLatch = new CountDownLatch(numLoadTasks);
        loaderTask = new DataLoadTask(this);
        loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadLatch);
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        // Mirrors the mode into AppState.
        AppState.getInstance().setNightMode(nightMode);
    }

    @Override
    public void onResponse(DataPacket response) {
        // Null responses are ignored.
        if (response == null) return;

        if (!response.Success) {
            // A failed packet goes only to ErrorHandler; none of the state below changes.
            ErrorHandler.getInstance().handleError(response);
        } else {
            AppState.getInstance().setInitialized(true);

            if (response instanceof Authentication) {
                Authentication auth = (Authentication) response;

                if (auth.Success) {
                    // Stores the credentials first so that the PV-systems request that follows can
                    // use them.
                    AppState.getInstance().saveAuthentication(auth.Data, false);
                    SolarwebRequests.requestPvSystems(this, this, false);
                } else {
                    ErrorHandler.getInstance().handleError(auth);
                }

            } else if (response instanceof PvSystemsInfo) {
                PvSystemsInfo info = (PvSystemsInfo) response;
                // The list is stored even when it is empty; errorResId then makes setupAdapter
                // show the no-systems message on the placeholder page.
                AppState.getInstance().setPvSystems(info.Data.PVSystems);

                if (info.Data.PVSystems.isEmpty()) {
                    errorResId = R.string.error_no_pv_systems;
                }

                // During startup this counts as one load; later it rebuilds the pager directly and
                // starts updates.
                if (loadLatch.getCount() >= 1) {
                    loadLatch.countDown();
                } else {
                    initPager(true);
                }

            } else if (response instanceof RealTimeValues) {
                RealTimeValues rtValues = (RealTimeValues) response;
                AppState.getInstance().updateRtValues(rtValues.Data.RealtimeValues);

                // true clears global and page errors after fresh real-time values arrive.
                updateFragments(true);
            }
        }
    }

    public void updateWizardButton() {
        // Shown only for the demo user.
        wizardButton.setVisibility(isDemoUser() ? View.VISIBLE : View.GONE);
    }

    private void updateWebsiteButton() {
        // Needs both a real account and the sun-visible flag, which onClick clears.
        boolean visible = !isDemoUser() && AppState.getInstance().isSunVisible();
        websiteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isDemoUser() {
        final String user = AppState.getInstance().getLoggedInUser();
        // No logged-in user, or the literal demo name, counts as the demo user.
        return user == null || user.equals("Demo User");
    }

    // backgrounds have to be bound after bitmap is loaded
    public void setupBackgrounds() {
        dayBackground = rootView.findViewById(R.id.bg_day);
        dayBackground.setImageBitmap(AppState.getInstance().getBannerBitmap());

        nightBackground = rootView.findViewById(R.id.bg_night);
        nightBackground.setImageBitmap(AppState.getInstance().getSplashBitmap());

        // The glow view is bound here too, together with the backgrounds.
        powerIndicator = rootView.findViewById(R.id.powerIndicator);

        // One of the startup loads counted by the latch.
        if (loadLatch.getCount() >= 1) {
            loadLatch.countDown();
        } else {
            initPager(true);
        }
    }

    public void showErrorDialog(int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only the OK button, handled by DismissListener, closes it.
        builder.setMessage(messageResId).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DismissListener(this));
        Dialog dialog = builder.create();
        // Requested before show, because window features must be set before the dialog content is
        // created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Requires initPager to have run, because setupAdapter uses the pager and the indicator. A
     * latch of one means the next load event counts down and the one after it rebuilds the pager.
     */
    public void reset() {
        nightMode = false;
        startLoaders(1);
        // With nightMode false and factor 1, the day background becomes fully opaque and the night
        // background transparent.
        setBackgroundAlpha(true, 1.0f);
        currentPower = 0;
        if (powerIndicator != null) {
            powerIndicator.updateGlow(currentPower, getOffset(), nightMode);
        }
        // One placeholder page stays until the systems response arrives.
        setupAdapter(1);
        requestData();
    }

    public void hidePager() {
        if (viewPager != null) {
            // INVISIBLE keeps the pager's layout space, unlike GONE.
            viewPager.setVisibility(View.INVISIBLE);
        }
        if (pageIndicator != null) {
            pageIndicator.setVisibility(View.INVISIBLE);
        }
    }

    public void showPager() {
        if (viewPager != null) {
            viewPager.setVisibility(View.VISIBLE);
        }
        if (pageIndicator != null) {
            // Dots are shown only when there is more than one page.
            if (pagerAdapter != null && pagerAdapter.getCount() > 1) {
                pageIndicator.setVisibility(View.VISIBLE);
            }
        }
        updateWizardButton();
        updateWebsiteButton();
    }

    // adjust glow size depending on orientation
    public int getOffset() {
        // Half of the smaller width. Examples: screen 1080 and page 1080 give 540; screen 1920 and
        // page 1000 give 500.
        return (screenWidth > pageWidth) ? pageWidth / 2 : screenWidth / 2;
    }

    public void initPager(boolean updating) {
        if (handler != null) {
            // Hides the spinner that onCreateView showed.
            handler.post(hideLoadingRunnable);
        }
        viewPager = rootView.findViewById(R.id.viewPager);
        // Keeps one page alive on each side, matching the three-page window onPageScrolled reads.
        viewPager.setOffscreenPageLimit(1);

        fragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();

        // Converts 5 dp to pixels; at density 2.0 the radius is 10.5.
        float radius = 5 * getResources().getDisplayMetrics().density + 0.5f;
        pageIndicator = rootView.findViewById(R.id.indicator);
        // The indicator forwards the pager's scroll and selection events to this fragment.
        pageIndicator.setOnPageChangeListener(this);
        pageIndicator.setSnap(true);
        pageIndicator.setRadius(radius);
        pageIndicator.setFillColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.blue));
        pageIndicator.setPageColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.white));
        pageIndicator.setStrokeWidth(0.0f);

        setupAdapter(AppState.getInstance().getPvSystems().size());

        // With updating false, as on the error path, any running refresh loop is stopped.
        if (updating) {
            startUpdates();
        } else {
            stopUpdates();
        }
    }

    private void setupAdapter(int size) {
        // Indicator dots are hidden for zero or one system.
        pageIndicator.setVisibility(size <= 1 ? View.GONE : View.VISIBLE);

        if (pagerAdapter != null) {
            // The old adapter's fragments are cleared before it is replaced.
            pagerAdapter.clearFragments();
            pagerAdapter = null;
        }

        // Always at least one page, so an empty system list still has a page that can show the
        // error.
        pagerAdapter = new PvSystemPagerAdapter(fragmentManager, (size < 1 ? 1 : size));
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager, 0);
        pageIndicator.setCurrentItem(0);

        // A pending error, such as no systems or a failed request, is shown on the current page.
        if (errorResId != 0) {
            final PvSystemFragment fragment = (PvSystemFragment) pagerAdapter.getFragment(
                    viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.showErrorMessage(errorResId);
            }
        }
    }

    public void requestData() {
        // reset errors and request
        AppState.getInstance().setError(false, 0);

        // Without a token, the app authenticates with a fixed account plus device details; the
        // Authentication response then triggers the systems request.
        if (AppState.getInstance().getAccessToken() == null) {
            final DeviceInfo device = AppState.getInstance().getDeviceInfo();
            SolarwebRequests.requestAuthenticationExtended("viewer.sample",
                    "DEMO_PASSWORD", device.DeviceId, device.Description,
                    device.AppVersion, device.OSVersion, this, this);
        } else {
            SolarwebRequests.requestPvSystems(this, this,  true);
        }
    }

    public void startUpdates() {
        if (handler != null) {
            // Removing first keeps two refresh loops from running in parallel.
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
    }

    public void stopUpdates() {
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Requests real-time values only with an attached activity, a token and a live
            // connection, but reschedules itself every time while the handler exists.
            final Activity activity = getActivity();

            // refresh rt values
            if (activity != null && AppState.getInstance().getAccessToken() != null) {
                // skip requests while offline
                if (isNetworkConnected(activity)) {
                    SolarwebRequests.requestRealTimeValues(MainFragment.this, MainFragment.this);
                }
            }

            if (handler != null) {
                // Repeats every 15 * 1000 = 15000 ms.
                handler.postDelayed(this, 15 * 1000);
            }
        }
    };

    private final Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
                // Attaches the rotation, which loops without end because its repeat count is
                // INFINITE.
                loadingIndicator.setAnimation(rotateAnimation);
            }
        }
    };

    private final Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingIndicator != null) {
                // The animation is cleared before the view is hidden.
                loadingIndicator.setAnimation(null);
                loadingIndicator.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(final View buttonView) {
        if (buttonView.equals(wizardButton)) {
            if (!AppState.getInstance().isWizardButtonHalved()) {
                // halve the button size
                ViewGroup.LayoutParams params = wizardButton.getLayoutParams();
                // Halving runs only once, guarded by the flag set right after.
                params.height = params.height / 2;
                // Integer division: a width of 97 pixels becomes 48.
                params.width = params.width / 2;
                AppState.getInstance().setWizardButtonHalved(true);
            }
            ((MainActivity) getActivity()).openSetupWizard();

        } else if (buttonView.equals(websiteButton)) {
            // Clearing the flag keeps the button hidden until AppState sets it again.
            AppState.getInstance().setSunVisible(false);
            websiteButton.setVisibility(View.GONE);
            ((MainActivity) getActivity()).showOpenLinkDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With a null handler, refreshRunnable stops reposting and later start or stop calls do
        // nothing.
        handler = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; the loader task is also cancelled and the
        // refresh loop stopped while paused.
        getActivity().unregisterReceiver(networkReceiver);
        if (loaderTask != null) {
            loaderTask.cancel(true);
        }

        stopUpdates();
    }
}
