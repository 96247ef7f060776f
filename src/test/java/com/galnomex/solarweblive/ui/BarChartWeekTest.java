/*
 * Checks the BarChart on PvSystemFragment pages, which the app fills from the Week reply of the
 * service run by StandInRule. page() starts the app and polls the fragments until the named
 * system's header and its bars appear. draw() lays the chart out at 400 x 150 px and records the
 * drawing calls through ShadowCanvas in LEGACY graphics mode. The first test requests the same
 * Week again and checks, bar by bar, the values, times, labels, drawn heights, axis span and
 * colours. The second test passes a hand-built all-zero Week to onResponse and checks the flat
 * placeholder bars, counted back from now.
 */
package com.galnomex.solarweblive.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.BarChartValues;
import com.galnomex.solarweblive.data.PvSystem;
import com.galnomex.solarweblive.data.Week;
import com.galnomex.solarweblive.data.WeekChartDataParameter;
import com.galnomex.solarweblive.data.WeekRD;
import com.galnomex.solarweblive.fragment.PvSystemFragment;
import com.galnomex.solarweblive.main.MainActivity;
import com.galnomex.solarweblive.net.SolarwebRequests;
import com.galnomex.solarweblive.testing.Host;
import com.galnomex.solarweblive.testing.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.state.AppState;
import chart.axis.AxisScale;
import shared.chart.core.model.Bar;

/**
 * The week chart of a PV system page, from the Week reply of the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BarChartWeekTest {
    /**
     * Half a day is 43,200,000 ms. Each bar sits at midday of its day, and the time axis extends
     * this far past the first and last bars.
     */
    private static final double HALF_DAY = 12 * 3600 * 1000.0;

    @Rule public final StandInRule service = new StandInRule();

    /** Starts the app and waits until the page of the named system shows its bars. */
    private static PvSystemFragment page(String name) {
        MainActivity activity = Host.startApp();
        // A one-element array is used so the lambda can pass the fragment it found back out.
        PvSystemFragment[] found = new PvSystemFragment[1];
        Host.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // A page counts only once its header shows the name and its first series holds
                // data. If several pages match, the last one wins.
                if (f instanceof PvSystemFragment && f.getView() != null
                        && name.equals(((TextView) f.getView().findViewById(R.id.headerText)).getText().toString())
                        && !chart(f).getSeriesList().get(0).getDataSeries().isEmpty()) {
                    found[0] = (PvSystemFragment) f;
                }
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    private static BarChart chart(Fragment page) {
        return (BarChart) page.getView().findViewById(R.id.chart);
    }

    /** Lays the chart out 400 x 150 px and draws it on a canvas that records what is drawn. */
    private static ShadowCanvas draw(BarChart chart) {
        // Measuring and laying out at exact sizes gives the chart its 400 x 150 px size before it
        // is drawn.
        chart.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 150);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 150, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        return Shadow.extract(canvas);
    }

    @Test
    public void barsHoldTheDaysKwhWithBatteryFlowsMergedTallestDarkTodayBlue() {
        BarChart chart = chart(page("Coastal Depot"));
        List<Bar> bars = chart.getSeriesList().get(0).getBars();
        // Index 1 is assumed to be the Coastal Depot system the page shows.
        PvSystem system = AppState.getInstance().getPvSystems().get(1);

        // the same reply, asked for again through the app's own request
        Week[] reply = new Week[1];
        Calendar today = Calendar.getInstance(system.Properties.TimeZone);
        // Calendar.MONTH counts from 0, so 1 is added. Asking for bars.size() days makes the reply
        // cover the same days as the chart.
        SolarwebRequests.requestWeek(system.PVSystemSID, "Energy", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DATE), bars.size(), r -> reply[0] = (Week) r, e -> fail(e.toString()), true);
        Host.waitFor(() -> reply[0] != null, 10000);
        BarChartValues aggs = reply[0].Data.DayAggs;
        assertEquals(bars.size(), aggs.FromInverter.size());

        SimpleDateFormat dayOfMonth = new SimpleDateFormat("dd");
        dayOfMonth.setTimeZone(system.Properties.TimeZone);
        int i = 0;
        int tallest = 0;
        boolean batteryMatters = false;
        for (Map.Entry<Calendar, Double> day : aggs.FromInverter.entrySet()) {
            // The bar value is inverter energy plus the flow into the battery minus the flow out
            // of it, divided by 1000. For example, 5000 + 1000 - 500 gives 5.5.
            double kWh = (day.getValue() + aggs.ToBatt.get(day.getKey()) - aggs.FromBatt.get(day.getKey())) / 1000;
            Bar bar = bars.get(i);
            // today's energy grows between the page's request and this one
            assertEquals(kWh, bar.getValue(0), i == bars.size() - 1 ? 0.05 : 1e-9);
            // Each bar's time is its day key plus half a day, that is, midday.
            assertEquals(day.getKey().getTimeInMillis() + HALF_DAY, bar.getTime(), 0);
            // the time axis labels each bar with its day of month, in the system's zone
            assertEquals(dayOfMonth.format(new Date(day.getKey().getTimeInMillis())),
                    chart.getXAxes().get(0).getLabels().format(bar.getTime()));
            // This becomes true if the battery flows change at least one day's value, so the
            // merging is really exercised.
            batteryMatters |= Math.abs(day.getValue() / 1000 - kWh) > 1e-9;
            // A strict comparison keeps the first bar on ties, which matches the single dark bar
            // expected below.
            tallest = bar.getValue(0) > bars.get(tallest).getValue(0) ? i : tallest;
            i++;
        }
        assertTrue(batteryMatters);

        // drawn heights follow the values, from a value axis that starts at 0
        ShadowCanvas drawn = draw(chart);
        // Exactly one rectangle is drawn per bar.
        assertEquals(bars.size(), drawn.getRectPaintHistoryCount());
        float tallestHeight = drawn.getDrawnRect(tallest).bottom - drawn.getDrawnRect(tallest).top;
        for (int j = 0; j < bars.size(); j++) {
            float height = drawn.getDrawnRect(j).bottom - drawn.getDrawnRect(j).top;
            // Because the value axis starts at 0, each bar's height relative to the tallest equals
            // its value relative to the tallest, within 2 %.
            assertEquals(bars.get(j).getValue(0) / bars.get(tallest).getValue(0), height / tallestHeight, 0.02);
        }

        // the time axis spans the days, half a day beyond the first and the last bar
        AxisScale x = chart.getXAxes().get(0).getScale();
        assertEquals(bars.get(0).getTime() - HALF_DAY, x.getViewMin(), 1);
        assertEquals(bars.get(bars.size() - 1).getTime() + HALF_DAY, x.getViewMax(), 1);

        AppState app = AppState.getInstance();
        int last = bars.size() - 1;
        Calendar imported = (Calendar) system.Properties.LastImport.clone();
        imported.setTimeZone(system.Properties.TimeZone);
        // Only the day of the year is compared, in the system's zone, to decide whether the import
        // happened today.
        boolean importedToday = imported.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
        for (int j = 0; j < last; j++) {
            // The tallest of the earlier bars is dark grey and the others are semi grey. The last
            // bar is checked separately.
            assertEquals("bar " + j, j == tallest ? app.getGreyDarkColor() : app.getGreySemiColor(), bars.get(j).getColor());
        }
        // Today's bar is blue only when the last import was today.
        assertEquals(importedToday ? app.getBlueColor() : app.getGreySemiColor(), bars.get(last).getColor());
    }

    @Test
    public void allZeroDaysGiveFlatPlaceholderBarsBackFromToday() {
        PvSystemFragment page = page("Alpine Barn");
        BarChart chart = chart(page);
        PvSystem system = AppState.getInstance().getPvSystems().get(0);

        Week week = new Week();
        week.Success = true;
        week.Data = new WeekRD();
        week.Data.DayAggs = new BarChartValues();
        week.Data.DayAggs.FromInverter = new LinkedHashMap<>();
        week.Data.Parameter = new WeekChartDataParameter();
        week.Data.Parameter.PVSystemSID = system.PVSystemSID;
        week.Data.Parameter.DaysBefore = 4;
        // The four day keys run from three days ago up to now in the system's zone, each with 0.0.
        // ToBatt and FromBatt are left unset.
        for (int d = 3; d >= 0; d--) {
            Calendar day = Calendar.getInstance(system.Properties.TimeZone);
            day.add(Calendar.DATE, -d);
            week.Data.DayAggs.FromInverter.put(day, 0.0);
        }
        // The current time is taken before onResponse so the expected times can be counted back
        // from it.
        long before = System.currentTimeMillis();
        page.onResponse(week);

        List<Bar> bars = new ArrayList<>(chart.getSeriesList().get(0).getBars());
        assertEquals(4, bars.size());
        for (int j = 0; j < bars.size(); j++) {
            assertEquals(0, bars.get(j).getValue(0), 0);
            // The bars run from today backwards. Bar j lies about j days before now, within three
            // hours, so bar 2 is close to before minus 2 days.
            assertEquals(before - j * 2 * HALF_DAY, bars.get(j).getTime(), 3 * 3600 * 1000.0);
        }
        // the old bars are gone and the time axis spans the placeholder days
        AxisScale x = chart.getXAxes().get(0).getScale();
        // Because the order is reversed, the oldest bar, index 3, sets the axis minimum and bar 0
        // sets the maximum.
        assertEquals(bars.get(3).getTime() - HALF_DAY, x.getViewMin(), 1);
        assertEquals(bars.get(0).getTime() + HALF_DAY, x.getViewMax(), 1);

        // flat bars, one dp high, centred where the time axis puts their days, each labelled
        ShadowCanvas drawn = draw(chart);
        float dp = chart.getResources().getDisplayMetrics().density;
        assertEquals(4, drawn.getRectPaintHistoryCount());
        assertEquals(4, drawn.getTextHistoryCount());
        for (int j = 0; j < 4; j++) {
            ShadowCanvas.RectPaintHistoryEvent r = drawn.getDrawnRect(j);
            // A zero value is still drawn one dp high.
            assertEquals(dp, r.bottom - r.top, 0.01);
            // The axis's normalised position of the bar time, multiplied by the 400 px width,
            // gives the x of the bar's centre.
            assertEquals(x.normalize(bars.get(j).getTime()) * 400, (r.left + r.right) / 2, 0.5);
            // One label is drawn per bar, in the same order as the bars.
            assertEquals(chart.getXAxes().get(0).getLabels().format(bars.get(j).getTime()), drawn.getDrawnTextEvent(j).text);
        }

        // a system whose time zone is not set: its days are counted in the device's zone
        system.Properties.TimeZone = null;
        // With the zone set to null, onResponse still builds all four bars.
        page.onResponse(week);
        assertEquals(4, chart.getSeriesList().get(0).getBars().size());
    }
}
