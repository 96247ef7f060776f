/*
 * Robolectric tests of MainActivity's pager of PV system pages against the service set up by
 * StandInRule. Shown texts are compared with ValueFormatter output computed from AppState's data.
 * Other tests cover live refresh across network changes, list reload when a new system appears,
 * error pages, and the effects of a swipe on the indicator, backgrounds, text colour and glow. A
 * further test checks SunArc redrawing. The helpers read fragments from the support
 * FragmentManager, so only pages whose views already exist can be found.
 */
package com.galnomex.solarweblive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.PvSystem;
import com.galnomex.solarweblive.data.RTValue;
import com.galnomex.solarweblive.main.MainActivity;
import com.galnomex.solarweblive.testing.Host;
import com.galnomex.solarweblive.testing.StandInRule;
import com.galnomex.solarweblive.ui.BarChart;
import com.galnomex.solarweblive.ui.SunArc;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import app.common.core.adapter.PvSystemPagerAdapter;
import app.state.AppState;
import shared.app.core.format.ValueFormatter;
import shared.chart.core.model.DataSeries;

/** The main screen from MainActivity against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * System ids known to the service. By default the account holds ALPINE and COASTAL, whose
     * pages are named Alpine Barn and Coastal Depot; GARDEN is added only by the reload test.
     */
    private static final String ALPINE = "a1f0c7e2-0001";
    private static final String COASTAL = "b2e1d8f3-0002";
    private static final String GARDEN = "c3d2e9a4-0003";

    @Rule public final StandInRule service = new StandInRule();

    private MainActivity activity;

    /** Draws the arc at 07:00 of a day from 04:00 to 20:00 (sunset 19:00) with the given noon. */
    private static Bitmap sunArc(SunArc arc, int noon) {
        long h = 3600000L;
        arc.setTimes(4 * h, noon * h, 20 * h, 19 * h);
        arc.setCurrentTime(7 * h);
        // An ARGB_8888 bitmap of fixed size lets sameAs compare two drawings pixel by pixel.
        Bitmap drawn = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        arc.draw(new Canvas(drawn));
        return drawn;
    }

    /**
     * Native graphics mode makes drawing write real pixels, so different arcs give different
     * bitmaps.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSunArcFollowsNewTimes() {
        activity = Host.startApp();
        // The sun bitmap must be in AppState before the arcs are drawn.
        Host.waitFor(() -> AppState.getInstance().getSunBitmap() != null, 10000);
        SunArc arc = new SunArc(activity);
        Bitmap before = sunArc(arc, 12);
        // Redrawing the same arc with noon at 9 must change the pixels and match a fresh arc drawn
        // with noon at 9, so nothing from the first drawing carries over.
        Bitmap after = sunArc(arc, 9);
        assertFalse(after.sameAs(before));
        assertTrue(after.sameAs(sunArc(new SunArc(activity), 9)));
    }

    @Test
    public void twoSystemsGiveTwoPagesWithNamesPowerTodaysEnergyAndTotals() {
        activity = Host.startApp();
        // The dayEnergy texts start with "---" until data arrives, so the test waits until both
        // pages have real values.
        Host.waitFor(() -> pages().size() == 2 && AppState.getInstance().getRtValue(COASTAL) != null
                && !text(pages().get("Alpine Barn"), R.id.dayEnergy).startsWith("---")
                && !text(pages().get("Coastal Depot"), R.id.dayEnergy).startsWith("---"), 20000);

        assertEquals(2, pager().getAdapter().getCount());
        ValueFormatter f = ValueFormatter.getInstance();
        for (String id : new String[]{ALPINE, COASTAL}) {
            PvSystem system = AppState.getInstance().findPvSystem(id);
            View page = pages().get(system.Name);
            RTValue live = AppState.getInstance().getRtValue(id);
            assertEquals(f.formatPower(live.FromGenerator), power(page));
            // The last bar's first value times 1000 is the day energy in Wh. For example, 12.5
            // gives 12,500 Wh, which formats as 12.50 kWh.
            DataSeries bars = ((BarChart) page.findViewById(R.id.chart)).getSeriesList().get(0).getDataSeries();
            assertEquals(f.formatEnergy(bars.get(bars.size() - 1).getValue(0) * 1000), text(page, R.id.dayEnergy));
            // CO2 is EnergyTotal / 1000 × Co2Factor. For example, 5,000,000 × 0.5 / 1000 = 2500
            // kg, which shows as 2.50 t in metric units and as floor(2500 / 22) = 113 trees.
            double co2 = system.Properties.EnergyTotal / 1000.0 * system.Properties.Co2Factor;
            assertEquals(f.formatCo2(co2), text(page, R.id.totalCO2));
            // The income symbol comes from java.util.Currency for the system's currency code.
            assertEquals(f.formatCurrency(system.Properties.IncomeTotal,
                    Currency.getInstance(system.Properties.Currency).getSymbol()), text(page, R.id.totalIncome));
            assertEquals(f.formatTrees(co2), text(page, R.id.totalTrees));
        }
    }

    @Test
    public void liveRefreshChangesTheShownPower() {
        activity = Host.startApp();
        Host.waitFor(() -> pages().size() == 2 && AppState.getInstance().getRtValue(ALPINE) != null, 20000);
        View page = pages().get("Alpine Barn");
        // The current network info is kept so the test can go back online with it later.
        NetworkInfo online = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network(online); // the first event only records the state

        // Offline the page shows no power; back online the next live refresh shows it again.
        network(null);
        // Offline, the page shows the empty power text.
        assertEquals(ValueFormatter.getInstance().getEmptyPower(), power(page));
        // The live hit count is read before reconnecting, so the wait can only pass on a request
        // made after the network returns.
        int refreshes = service.standIn().hits("live");
        network(online);
        Host.waitFor(() -> service.standIn().hits("live") > refreshes && !power(page).startsWith("---"), 20000);

        assertEquals(ValueFormatter.getInstance().formatPower(AppState.getInstance().getRtValue(ALPINE).FromGenerator), power(page));
    }

    @Test
    public void liveReplyForUnknownSystemReloadsTheList() {
        activity = Host.startApp();
        Host.waitFor(() -> pages().size() == 2 && AppState.getInstance().getRtValue(ALPINE) != null, 20000);

        // The account gains GARDEN while the app runs. Advancing the main looper clock by 15 s
        // lets scheduled live refreshes run, and their reply names a system the app does not yet
        // have.
        service.standIn().setSystems("viewer.sample", ALPINE, COASTAL, GARDEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.waitFor(() -> pager().getAdapter().getCount() == 3 && AppState.getInstance().isSystemsLoaded(), 20000);
        // The third page is built when the pager comes near it.
        pager().setCurrentItem(2, false);
        Host.waitFor(() -> pages().containsKey("Garden Roof"), 20000);

        assertEquals(3, AppState.getInstance().getPvSystems().size());
    }

    @Test
    public void serviceDownShowsTheErrorPage() {
        // The service is made unavailable before start, so the very first load fails.
        service.standIn().setUnavailable(true);
        activity = Host.startApp();
        Host.waitFor(() -> errorPage() != null, 20000);

        assertEquals(activity.getString(R.string.error_host_unavailable), errorPage());
    }

    @Test
    public void emptySystemListShowsNoPvSystems() {
        // An account with no systems still leaves the pager one page, which shows the error.
        service.standIn().setSystems("viewer.sample");
        activity = Host.startApp();
        Host.waitFor(() -> errorPage() != null, 20000);

        assertEquals(activity.getString(R.string.error_no_pv_systems), errorPage());
        assertEquals(1, pager().getAdapter().getCount());
    }

    @Test
    public void swipeToPageTwoMovesIndicatorBackgroundsTextColourAndGlow() {
        activity = Host.startApp();
        Host.waitFor(() -> pages().size() == 2 && AppState.getInstance().getRtValue(COASTAL) != null, 20000);
        shownPageMatches(0);

        // A swipe: the pager scrolls in steps (each reaches MainFragment through the indicator), then settles.
        ViewPager pager = pager();
        pager.beginFakeDrag();
        // Eleven steps of a tenth of the width each drag 1.1 widths to the left. endFakeDrag and
        // idle then let the pager settle on page 1.
        for (int step = 0; step <= 10; step++) {
            pager.fakeDragBy(-pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pager.getCurrentItem());
        shownPageMatches(1);
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.viewPager);
    }

    // Pages whose views exist, by the system name in their header.
    private Map<String, View> pages() {
        // Pages are keyed by their header text, so two systems with the same name would leave only
        // one entry.
        Map<String, View> pages = new HashMap<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PvSystemFragment && f.getView() != null) {
                pages.put(text(f.getView(), R.id.headerText), f.getView());
            }
        }
        return pages;
    }

    // The error text of the first page while its error layout shows, else null.
    private String errorPage() {
        // Returns the first page whose error layout is visible with non-empty text; pages without
        // views are skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            if (f instanceof PvSystemFragment && v != null && v.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE
                    && text(v, R.id.errorText).length() > 0) {
                return text(v, R.id.errorText);
            }
        }
        return null;
    }

    // The shown page's own night mode and power ratio decide backgrounds, text colour and glow.
    private void shownPageMatches(int index) {
        PvSystemFragment page = (PvSystemFragment) ((PvSystemPagerAdapter) pager().getAdapter()).getFragment(index);
        boolean night = page.isNightMode();
        // The indicator's private currentPage field is read by reflection.
        assertEquals(index, (int) ReflectionHelpers.<Integer>getField(activity.findViewById(R.id.indicator), "currentPage"));
        // On a night page the night background is more opaque than the day one, and by day the
        // reverse.
        assertEquals(night, activity.findViewById(R.id.bg_night).getAlpha() > activity.findViewById(R.id.bg_day).getAlpha());
        AppState state = AppState.getInstance();
        assertEquals(night ? state.getPausedTextColor() : state.getActiveTextColor(),
                ((TextView) page.getView().findViewById(R.id.headerText)).getCurrentTextColor());
        // The glow's private powerRatio must equal the shown page's ratio, compared as floats
        // within 1e-6.
        assertEquals((float) page.getPowerRatio(),
                ReflectionHelpers.<Float>getField(activity.findViewById(R.id.powerIndicator), "powerRatio"), 1e-6f);
    }

    private void network(NetworkInfo info) {
        // A null info means offline. The broadcast goes out and the looper idles, so connectivity
        // receivers have run before this returns.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shown power is the number view's text followed by the unit view's text.
     */
    private static String power(View page) {
        return text(page, R.id.power) + text(page, R.id.powerUnit);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
