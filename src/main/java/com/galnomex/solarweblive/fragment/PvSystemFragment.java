/*
 * Shows one PV system as a page of a pager hosted by MainFragment: name, local time and date, live
 * generator power, a bar chart of daily energy, a sun arc from sunrise and sunset times, and
 * lifetime CO2, income and tree figures. onCreateView reads the system from AppState by the
 * "position" argument, fills the views and starts the first week request through refreshTime. The
 * same object is the Volley listener for that request, so onResponse fills the chart and
 * onErrorResponse switches to an error state. While resumed, a broadcast receiver on time ticks
 * and clock or zone changes calls refreshTime and refreshSunPosition. MainFragment calls back into
 * the public methods for power, blur, day/night tint and errors.
 */
package com.galnomex.solarweblive.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import shared.app.core.format.ValueFormatter;
import app.state.AppState;
import shared.chart.core.model.Bar;
import shared.chart.core.model.DataSeries;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.DataPacket;
import com.galnomex.solarweblive.data.PvSystem;
import com.galnomex.solarweblive.data.RTValue;
import com.galnomex.solarweblive.data.Week;
import com.galnomex.solarweblive.data.WeekChartDataParameter;
import com.galnomex.solarweblive.main.ErrorHandler;
import com.galnomex.solarweblive.net.SolarwebRequests;
import com.galnomex.solarweblive.ui.BarChart;
import com.galnomex.solarweblive.ui.ScrollableImageView;
import com.galnomex.solarweblive.ui.SunArc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PvSystemFragment extends Fragment implements Response.Listener<DataPacket>, Response.ErrorListener, View.OnClickListener {
    private MainFragment mainFragment;
    /**
     * Page index from the "position" argument; it selects the system from AppState and is compared
     * with mainFragment.getCurrentPage() to tell whether this page is the visible one.
     */
    private int viewIndex;
    private View rootView;
    private TextView currentTimeText;
    private TextView headerText;
    private TextView dateText;
    private TextView powerText;
    private TextView powerUnitText;
    private TextView dayEnergyText;
    private BarChart chart;
    private SunArc sunArc;
    private TextView totalCo2Text;
    private TextView totalIncomeText;
    private TextView totalTreesText;
    private ImageView locationProblemInfo;
    private ImageView networkErrorInfo;
    private LinearLayout pvSystemLayout;
    private RelativeLayout infoLayout;
    private RelativeLayout errorLayout;
    private ScrollableImageView topBlur;
    private ScrollableImageView bottomLeftBlur;
    private ScrollableImageView bottomRightBlur;
    private TextView errorText;
    private ImageView reloadIcon;

    private DateFormat timeFormat;
    private SimpleDateFormat dateFormat;

    private PvSystem pvSystem;
    /**
     * Number of daily bars requested for the week chart; derived from screen width in
     * onCreateView, so it must be set before the first refreshTime call.
     */
    private int barCount;

    /**
     * Whether the sun arc last reported the current time as out of range; refreshSunPosition
     * updates it and updateBlur passes it to the blur views.
     */
    private boolean isNight;

    private TextView energyYieldCaption;
    private TextView totalCaption;

    /**
     * isActive and isPaused are kept as opposites by applyDayState and applyNightState, so each of
     * those methods runs its body only once per switch.
     */
    private boolean isActive;
    private boolean isPaused;

    /**
     * Time of the last refreshTime call; the next call compares against it to decide whether to
     * reload the week data, and the sun arc uses it as "now".
     */
    private Calendar calendar;
    /**
     * The system's own zone, or the device zone when the system has none; null when no system is
     * shown.
     */
    private TimeZone timeZone;
    private IntentFilter timeChangeFilter;
    /**
     * String resource shown by the error dialog when the location or network icon is tapped; set
     * by showErrorMessage and showLocationError.
     */
    private int errorTextRes;

    /**
     * Does nothing until a system is bound. On the first call the previous calendar is null, so
     * sameDay is false and the week is always requested; later calls reload only on a day change
     * or after more than an hour, e.g. ticks at 10:00 and 10:01 skip the request.
     */
    private void refreshTime() {
        if (pvSystem != null) {
            Calendar old = calendar != null ? (Calendar) calendar.clone() : null;
            calendar = Calendar.getInstance();

            boolean sameDay = old != null && calendar != null && old.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && old.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && old.get(Calendar.DATE) == calendar.get(Calendar.DATE);
            // reload the week data when the day has changed
            // or when more than one hour has passed since the last refresh
            if (!sameDay || calendar.getTimeInMillis() - old.getTimeInMillis() > DateUtils.HOUR_IN_MILLIS) {
                // The request date is taken in the system's zone, and Calendar months are
                // zero-based, hence the +1; barCount sets how many days are asked for, and this
                // fragment receives both the success and error callbacks.
                Calendar timeZoneCal = Calendar.getInstance(timeZone);
                if(pvSystem != null) {
                    SolarwebRequests.requestWeek(pvSystem.PVSystemSID, "Energy", timeZoneCal.get(Calendar.YEAR), timeZoneCal.get(Calendar.MONTH) + 1, timeZoneCal.get(Calendar.DATE), barCount, this, this, false);
                }
            }

            // Both formats carry the system's zone from onCreateView, so the shown time is the
            // plant's local time, not the device's.
            currentTimeText.setText(timeFormat.format(calendar.getTime()));
            dateText.setText(dateFormat.format(calendar.getTime()));
        }
    }

    /**
     * The order of steps matters: mainFragment must be set before showErrorMessage, barCount and
     * the formats before refreshTime, and refreshTime must run before the sun calculation because
     * it assigns calendar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pv_system, container, false);

        viewIndex = getArguments().getInt("position", 0);
        mainFragment = AppState.getInstance().getMainFragment();

        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        dateFormat = new SimpleDateFormat();
        // Reduces the default date-time pattern to a date-only pattern; see initDateFormat.
        initDateFormat();

        chart = (BarChart) rootView.findViewById(R.id.chart);
        currentTimeText = (TextView) rootView.findViewById(R.id.currentTime);
        pvSystemLayout = (LinearLayout) rootView.findViewById(R.id.pvSystemLayout);
        infoLayout = (RelativeLayout) rootView.findViewById(R.id.infoLayout);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.errorLayout);
        errorText = (TextView) rootView.findViewById(R.id.errorText);
        reloadIcon = (ImageView) rootView.findViewById(R.id.reloadIcon);
        reloadIcon.setOnClickListener(this);
        headerText = (TextView) rootView.findViewById(R.id.headerText);
        headerText.setOnClickListener(this);
        dateText = (TextView) rootView.findViewById(R.id.date);
        powerText = (TextView) rootView.findViewById(R.id.power);
        powerUnitText = (TextView) rootView.findViewById(R.id.powerUnit);
        dayEnergyText = (TextView) rootView.findViewById(R.id.dayEnergy);
        energyYieldCaption = (TextView) rootView.findViewById(R.id.energyYieldCaption);
        totalCaption = (TextView) rootView.findViewById(R.id.totalCaption);
        totalCo2Text = (TextView) rootView.findViewById(R.id.totalCO2);
        totalIncomeText = (TextView) rootView.findViewById(R.id.totalIncome);
        totalTreesText = (TextView) rootView.findViewById(R.id.totalTrees);
        networkErrorInfo = (ImageView) rootView.findViewById(R.id.networkErrorInfo);
        networkErrorInfo.setOnClickListener(this);
        locationProblemInfo = (ImageView) rootView.findViewById(R.id.locationProblemInfo);
        locationProblemInfo.setOnClickListener(this);

        setPowerText(ValueFormatter.getInstance().getEmptyPower());
        dayEnergyText.setText(ValueFormatter.getInstance().getEmptyEnergy());

        // calculates number of bar in charts according to the assigned width in dp
        double chartWidth = getResources().getDisplayMetrics().widthPixels * 0.58;
        float density = getResources().getDisplayMetrics().density;
        // Bars are about 35 dp wide within 58% of the screen width; e.g. 1080 px at density 3
        // gives 1080 × 0.58 / 3 / 35 ≈ 5.97, truncated to 5 bars.
        barCount = (int) (chartWidth / density / 35);

        isNight = false;
        isPaused = false;
        isActive = true;
        // The info layout acts as the loading state; it is replaced below once a system is found.
        if (AppState.getInstance().isError()) {
            showErrorMessage(AppState.getInstance().getErrorResId());
        } else {
            showInfoLayout();
        }

        // ACTION_TIME_TICK arrives once a minute; the filter is registered and unregistered in
        // onResume and onPause.
        timeChangeFilter = new IntentFilter();
        timeChangeFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeFilter.addAction(Intent.ACTION_TIME_CHANGED);

        topBlur = (ScrollableImageView) rootView.findViewById(R.id.topBlur);
        bottomLeftBlur = (ScrollableImageView) rootView.findViewById(R.id.bottomLeftBlur);
        bottomRightBlur = (ScrollableImageView) rootView.findViewById(R.id.bottomRightBlur);
        // The blur radius scales with MainFragment's offset; the top blur starts at zero progress
        // until updateValues sets it from live power.
        int maxOffset = mainFragment.getOffset();
        topBlur.setMaxRadius(maxOffset);
        bottomLeftBlur.setMaxRadius(maxOffset);
        bottomRightBlur.setMaxRadius(maxOffset);
        topBlur.setProgress(0);

        // Three outcomes: a system exists for this index and is shown; systems are loaded but none
        // is at this index, so the error layout is shown; or loading is still in progress and the
        // info layout stays.
        pvSystem = AppState.getInstance().getPvSystem(viewIndex);
        if (pvSystem != null) {
            infoLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            pvSystemLayout.setVisibility(View.VISIBLE);
            headerText.setText(pvSystem.Name);

            // With no zone in the system properties the device zone is used, so timeZone is never
            // null past this point.
            timeZone = pvSystem.Properties.TimeZone;
            if(timeZone == null) {
                timeZone = Calendar.getInstance().getTimeZone();
            }
            timeFormat.setTimeZone(timeZone);
            dateFormat.setTimeZone(timeZone);

            // X-axis labels show only the day of month, in the system's zone so bars line up with
            // the plant's days.
            SimpleDateFormat xLabelFormat = new SimpleDateFormat("dd", Locale.getDefault());
            if(timeZone != null) {
                xLabelFormat.setTimeZone(timeZone);
            }
            chart.getXAxes().get(0).getLabels().setFormat(xLabelFormat);

            // refreshTime issues the week request and sets calendar; updateValues(true) shows live
            // power and tells MainFragment to update its indicator.
            refreshTime();
            updateValues(true);

            double lat = pvSystem.Properties.Latitude;
            double lng = pvSystem.Properties.Longitude;

            // A latitude or longitude of exactly 0 is treated as no location, so sunArc stays null
            // and every later sun update is skipped.
            if (lat != 0 && lng != 0) {
                sunArc = (SunArc) rootView.findViewById(R.id.sunarc);
                sunArc.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                Location location = new Location(lat, lng);
                // Official times give sunrise and sunset proper, civil times the twilight edges;
                // all are taken for the date in calendar and passed to the arc in that order.
                SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, timeZone);

                try {
                    Calendar sunEvent = calculator.getOfficialSunriseCalendarForDate(calendar);
                    long officialSunrise = sunEvent.getTimeInMillis();
                    sunEvent = calculator.getOfficialSunsetCalendarForDate(calendar);
                    long officialSunset = sunEvent.getTimeInMillis();

                    sunEvent = calculator.getCivilSunriseCalendarForDate(calendar);
                    long civilSunrise = sunEvent.getTimeInMillis();
                    sunEvent = calculator.getCivilSunsetCalendarForDate(calendar);
                    long civilSunset = sunEvent.getTimeInMillis();

                    sunArc.setAngle(lat);
                    sunArc.setTimes(civilSunrise, officialSunrise, civilSunset, officialSunset);
                    sunArc.setCurrentTime(calendar.getTimeInMillis());
                } catch (Exception e) {
                    // Any failure in the calculation shows the location icon instead of stopping
                    // the view creation.
                    e.printStackTrace();
                    showLocationError();
                }

                // Sets the arc's current time and, on the visible page, switches MainFragment to
                // day or night mode.
                refreshSunPosition();
            } else {
                showLocationError();
            }

            // EnergyTotal is divided by 1000 before applying Co2Factor; e.g. 5,000,000 with a
            // factor of 0.5 gives 2500. The tree figure is derived from the same CO2 value.
            double totalCo2 = pvSystem.Properties.EnergyTotal / 1000.0 * pvSystem.Properties.Co2Factor;
            totalCo2Text.setText(ValueFormatter.getInstance().formatCo2(totalCo2));
            // The currency symbol comes from the ISO code in the system properties.
            totalIncomeText.setText(ValueFormatter.getInstance().formatCurrency(pvSystem.Properties.IncomeTotal, Currency.getInstance(pvSystem.Properties.Currency).getSymbol()));
            totalTreesText.setText(ValueFormatter.getInstance().formatTrees(totalCo2));
        } else if(AppState.getInstance().isSystemsLoaded()) {
            infoLayout.setVisibility(View.GONE);
            pvSystemLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        } else{
            showInfoLayout();
        }

        return rootView;
    }

    /**
     * Cuts the pattern one character before the first hour letter, then turns each run of non-word
     * characters into "/". E.g. "dd.MM.yy HH:mm": H is at 9, so the cut is at 8, giving "dd.MM.yy"
     * and then "dd/MM/yy".
     */
    private void initDateFormat() {
        String format = dateFormat.toPattern();
        int endIndex = format.contains("h")? format.indexOf("h"): format.contains("H")? format.indexOf("H"): 0;
        endIndex--;
        format = format.substring(0, endIndex);
        dateFormat.applyPattern(format.replaceAll("\\W+", "/"));
    }

    /**
     * All three registered actions lead to the same refresh, so a manual clock or zone change
     * updates time, week data and sun position at once.
     */
    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED) || action.equals(Intent.ACTION_TIME_TICK)) {
                refreshTime();
                refreshSunPosition();
            }
        }
    };

    /**
     * With systems present, the page keeps its data and only shows the network icon, blanks the
     * power and drops the top blur to zero; with no systems, it shows the full-screen error on a
     * fully opaque background. Each view is touched only if it is set.
     */
    public void showErrorMessage(int errorTextId) {
        errorTextRes = errorTextId;
        if (!AppState.getInstance().getPvSystems().isEmpty()) {
            // if there are PV Systems in the app, show the indicator.
            // Otherwise show the full screen error message.
            if (locationProblemInfo != null && networkErrorInfo != null) {
                locationProblemInfo.setVisibility(View.GONE);
                networkErrorInfo.setVisibility(View.VISIBLE);
            }
            setPowerText(ValueFormatter.getInstance().getEmptyPower());

            // The power text is now empty, so MainFragment's indicator for the current page is
            // refreshed to match.
            mainFragment.updatePowerIndicator(mainFragment.getCurrentPage());

            if (topBlur != null) {
                topBlur.setProgress(0);
            }
        } else {
            if (errorText != null) {
                errorText.setText(errorTextId);
            }

            mainFragment.setBackgroundAlpha(true, 1);
            if (infoLayout != null && pvSystemLayout != null && errorLayout != null) {
                infoLayout.setVisibility(View.GONE);
                pvSystemLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the live value from AppState for this system. Power is shown only when the value is
     * online and AppState is initialized; otherwise the empty placeholder and zero blur are shown.
     * MainFragment's indicator is updated only for the current page once initialized.
     */
    public void updateValues(boolean isCurrentPage) {
        if (pvSystem == null) {
            return;
        }

        RTValue rtValue = AppState.getInstance().getRtValue(pvSystem.PVSystemSID);
        // The views exist only after onCreateView, and MainFragment may call this earlier.
        boolean viewsCreated = powerText != null && dayEnergyText != null;

        if(viewsCreated) {
            boolean initialized = AppState.getInstance().isInitialized();
            if (rtValue != null && rtValue.IsOnline) {
                float power = generatorPower(rtValue);
                if(initialized) {
                    setPowerText(ValueFormatter.getInstance().formatPower(power));

                    double powerRatio = normalizePower(power);
                    // The top blur strength follows the power share of peak, from 0 to 1.
                    topBlur.setProgress((float) powerRatio);
                } else {
                    setPowerText(ValueFormatter.getInstance().getEmptyPower());
                    topBlur.setProgress(0);
                }

            } else {
                setPowerText(ValueFormatter.getInstance().getEmptyPower());
                topBlur.setProgress(0);
            }

            if (isCurrentPage && initialized) {
                mainFragment.updatePowerIndicator(viewIndex);
            }
        }
    }

    /**
     * Handles the week reply from refreshTime. Unsuccessful packets go to ErrorHandler; replies
     * without day data are ignored and leave the chart as it was.
     */
    @Override
    public void onResponse(DataPacket response) {
        if (response == null) {
            return;
        }

        if (!response.Success) {
            ErrorHandler.getInstance().handleError(response);
            return;
        }

        if (response instanceof Week) {
            Week week = (Week) response;
            if (week.Data == null || week.Data.DayAggs == null) {
                return;
            }

            // get FromInverter and FromBatt, ToBatt data
            Map<Calendar, Double> dayEnergies = week.Data.DayAggs.FromInverter;
            Map<Calendar, Double> fromBatteryEnergies = week.Data.DayAggs.FromBatt;
            Map<Calendar, Double> toBatteryEnergies = week.Data.DayAggs.ToBatt;
            // for each day, PV Energy = FromInverter + ToBatt - FromBatt, if FromBatt and ToBatt are valid
            if (fromBatteryEnergies != null && toBatteryEnergies != null) {
                // Adds ToBatt and subtracts FromBatt into the FromInverter map itself; e.g. 4000
                // from the inverter, 1000 to the battery and 500 from it give 4500 for that day.
                mergeValues(dayEnergies, toBatteryEnergies, 1);
                mergeValues(dayEnergies, fromBatteryEnergies, -1);
            }

            // DaysBefore sets how many placeholder bars are drawn when no energy was recorded.
            WeekChartDataParameter params = week.Data.Parameter;
            String systemId = params.PVSystemSID;
            int bucketSize = params.DaysBefore;

            // The old points are removed so each reply replaces the chart rather than appending to
            // it.
            DataSeries points = chart.getSeriesList().get(0).getDataSeries();
            if (points.size() > 0) {
                points.clear();
            }
            // The system's time zone is used only if the answering system is known (the device's
            // zone when it has none set, as for the page); otherwise UTC is used, and that only
            // for the placeholder bars.
            PvSystem pvSystem = AppState.getInstance().findPvSystem(systemId);
            TimeZone tz;
            if (pvSystem != null) {
                tz = pvSystem.Properties.TimeZone != null ? pvSystem.Properties.TimeZone : TimeZone.getDefault();
            } else {
                tz = TimeZone.getTimeZone("UTC");
            }
            Calendar cal = Calendar.getInstance(tz);

            boolean hasValue = false;
            // hasValue turns true once the running sum of non-null values is positive; e.g. null,
            // 0, 300 gives true at the third value, while all zeros or nulls give false and only
            // placeholders are drawn.
            if (dayEnergies != null && !dayEnergies.isEmpty()) {
                Collection<Double> values = dayEnergies.values();
                if (values != null && !values.isEmpty()) {
                    // there is data once the running sum of the non-null values gets positive
                    double sum = 0;
                    for (Double aDouble : values) {
                        if (aDouble != null) {
                            sum += aDouble;
                            if (sum > 0) {
                                hasValue = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (hasValue) {
                for (Map.Entry<Calendar, Double> entry : dayEnergies.entrySet()) {
                    // The key calendar itself is moved to noon, so each point sits mid-day on the
                    // axis.
                    Calendar day = entry.getKey();
                    // add 12 hours to the day's date
                    day.add(Calendar.HOUR_OF_DAY, 12);
                    Double value = entry.getValue();
                    // Watt-hours become kilowatt-hours for the bars, and null or negative days
                    // become 0; e.g. 4500 becomes 4.5.
                    double barValue = value != null && value > 0 ? value / 1000 : 0;
                    points.addPoint(day, new double[]{barValue});
                }

                // The bar at barCount - 1 is taken as today, so this expects at least barCount
                // points; its kWh value is multiplied back to Wh for formatting, e.g. 4.5 becomes
                // 4500.
                double todayEnergy = points.get(barCount - 1).getValue(0);
                dayEnergyText.setText(ValueFormatter.getInstance().formatEnergy(todayEnergy * 1000));

                boolean isHighlightToday = false;
                // if lastImport is set (optional) and is the same day as the current day,
                // the last bar is highlighted
                if (this.pvSystem != null && this.pvSystem.Properties != null && this.pvSystem.Properties.LastImport != null) {
                    // Both calendars are read in the system's zone so that "same day" means the
                    // plant's local day.
                    Calendar now = Calendar.getInstance();
                    now.setTimeZone(timeZone);
                    Calendar lastImport = (Calendar) this.pvSystem.Properties.LastImport.clone();
                    lastImport.setTimeZone(timeZone);
                    isHighlightToday = lastImport.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                            && lastImport.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                            && lastImport.get(Calendar.DATE) == now.get(Calendar.DATE);
                }

                // Every counted bar is reset to semi grey, then the highest one is marked dark
                // grey unless it is the last bar; e.g. values 2, 5, 3 mark index 1. Equal values
                // keep the first, and all-zero days mark none.
                int maxIndex = 0;
                Bar maxBar = null;
                double max = 0;
                int i = 0;

                for (Bar bar : chart.getSeriesList().get(0).getBars()) {
                    if (i < barCount) {
                        bar.setColor(AppState.getInstance().getGreySemiColor());
                        double value = bar.getValue(0);
                        if (value > max) {
                            max = value;
                            maxIndex = i;
                            maxBar = bar;
                        }
                        i++;
                    }
                }

                if (maxIndex != barCount - 1 && maxBar != null) {
                    maxBar.setColor(AppState.getInstance().getGreyDarkColor());
                }

                // Today's bar turns blue only when the last import happened on the current local
                // day, and this overrides the dark grey.
                if (isHighlightToday) {
                    chart.getSeriesList().get(0).getBars().get(barCount - 1).setColor(AppState.getInstance().getBlueColor());
                }
            } else {
                // Placeholder bars at zero, starting today and stepping back one day each, giving
                // bucketSize bars in total.
                points.addPoint(cal, new double[]{0});

                for (int j = 1; j < bucketSize; j++) {
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    points.addPoint(cal, new double[]{0});
                }
            }
        }
    }

    /**
     * Runs only when a sun arc exists. The stored night flag is refreshed when it changes or when
     * this page is visible; only the visible page pushes night mode to MainFragment and resets the
     * blur and background.
     */
    private void refreshSunPosition() {
        if (sunArc != null) {
            sunArc.setCurrentTime(calendar.getTimeInMillis());
            boolean isActiveFragment = viewIndex == mainFragment.getCurrentPage();
            if (isNight != sunArc.isOutOfRange() || isActiveFragment) {
                isNight = sunArc.isOutOfRange();

                if (isActiveFragment) {
                    mainFragment.setNightMode(isNight);
                    mainFragment.updateFragmentStates(1, true);
                    updateBlur(0, 0, 1, true, 0);
                    mainFragment.setBackgroundAlpha(true, 1);
                }
            }
        }
    }

    private void showInfoLayout() {
        pvSystemLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Points the error dialog at the invalid-location text and swaps the network icon for the
     * location icon.
     */
    private void showLocationError() {
        errorTextRes = R.string.error_invalid_location;
        networkErrorInfo.setVisibility(View.GONE);
        locationProblemInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Returns power divided by PeakPower, clamped to 0..1; e.g. 2500 against 5000 gives 0.5, and
     * 6000 gives 1. Returns 0 when there is no peak power or AppState is not initialized.
     */
    private double normalizePower(double power) {
        double powerRatio = 0;
        if (pvSystem != null && pvSystem.Properties != null && AppState.getInstance().isInitialized()) {
            int peakPower = pvSystem.Properties.PeakPower;
            if (peakPower > 0) {
                powerRatio = power / peakPower;
                if (powerRatio > 1) {
                    powerRatio = 1;
                } else if (powerRatio < 0) {
                    powerRatio = 0;
                }
            }
        }
        return powerRatio;
    }

    /**
     * A missing or negative generator reading counts as 0.
     */
    private float generatorPower(RTValue rtValue) {
        Float power = rtValue.FromGenerator;
        return power == null || power < 0 ? 0 : rtValue.FromGenerator;
    }

    // 123 W => "123" & " W"
    private void setPowerText(String valueUnit) {
        // Expects the value and unit separated by a space, e.g. "1.2 kW" gives "1.2" and " kW";
        // the unit keeps a leading space in its own view.
        String[] split = valueUnit.split(" ");
        powerText.setText(split[0]);
        powerUnitText.setText(" " + split[1]);
    }

    /**
     * Updates dayEnergies in place: each day gets its current value plus sign × the added value,
     * nulls count as 0, and days absent from dayEnergies are added with just the signed value.
     */
    private void mergeValues(Map<Calendar, Double> dayEnergies, Map<Calendar, Double> addValues, int sign) {
        if (addValues == null) return;

        for (Map.Entry<Calendar, Double> entry : addValues.entrySet()) {
            Calendar key = entry.getKey();
            // null values count as 0
            Double addValue = entry.getValue();
            if (addValue == null) addValue = 0d;
            double mergedValue;

            if (dayEnergies.containsKey(key)) {
                double curValue = dayEnergies.get(key) == null ? 0 : dayEnergies.get(key);
                mergedValue = addValue * sign + curValue;
            } else {
                mergedValue = addValue * sign;
            }

            dayEnergies.put(key, mergedValue);
        }
    }

    /**
     * The power number is not recoloured here; only captions, times and totals follow the day or
     * night colour.
     */
    private void setTextColors(int color) {
        headerText.setTextColor(color);
        dateText.setTextColor(color);
        currentTimeText.setTextColor(color);
        powerUnitText.setTextColor(color);
        dayEnergyText.setTextColor(color);
        energyYieldCaption.setTextColor(color);
        totalCaption.setTextColor(color);
        totalCo2Text.setTextColor(color);
        totalIncomeText.setTextColor(color);
        totalTreesText.setTextColor(color);
    }

    /**
     * Pairs with onResume: the receiver is registered only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        // unregister receiver
        getActivity().unregisterReceiver(timeChangeReceiver);
    }

    /**
     * Refreshes right away, since ticks missed while paused are not delivered later.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(timeChangeReceiver, timeChangeFilter);
        refreshTime();
        refreshSunPosition();
    }

    /**
     * Like updateValues but without the online or initialized checks on the live value;
     * normalizePower still returns 0 when AppState is not initialized.
     */
    public double getPowerRatio() {
        if (pvSystem != null) {
            RTValue rtValue = AppState.getInstance().getRtValue(pvSystem.PVSystemSID);
            if (rtValue != null) {
                float power = generatorPower(rtValue);
                return normalizePower(power);
            }
        }
        return 0;
    }

    // hide the network error icon which shows up when a network request fails
    public void hideNetworkError() {
        if (networkErrorInfo != null)
            networkErrorInfo.setVisibility(View.GONE);
    }

    public boolean isNightMode() {
        return isNight;
    }

    /**
     * Both states only act on a change, so repeated calls do not re-tint the text or re-pause the
     * views: this one restores the day colours, applyNightState sets the night colours.
     */
    public void applyDayState() {
        if (isPaused) {
            if (sunArc != null) {
                sunArc.resetColorFilter();
            }
            if (chart != null) {
                chart.resetColorFilter();
            }

            setTextColors(AppState.getInstance().getActiveTextColor());
            isActive = true;
            isPaused = false;
        }
    }

    /**
     * Tints the arc, chart and text for the night state; the flag swap keeps a second call from
     * reapplying it.
     */
    public void applyNightState() {
        if (isActive) {
            if (sunArc != null) {
                sunArc.applyColorFilter();
            }
            if (chart != null) {
                chart.applyColorFilter();
            }
            setTextColors(AppState.getInstance().getPausedTextColor());
            isPaused = true;
            isActive = false;
        }
    }

    /**
     * All three blur views are assigned together in onCreateView, so checking topBlur covers them;
     * only the top blur receives the fade alpha difference, the bottom ones get 0.
     */
    public void updateBlur(int primaryOffset, int secondaryOffset, float fadeRatio, final boolean isMixed, float fadeAlphaDifference) {
        if (topBlur != null) {
            topBlur.updateScroll(primaryOffset, secondaryOffset, isNight, fadeRatio, isMixed, fadeAlphaDifference);
            bottomLeftBlur.updateScroll(primaryOffset, secondaryOffset, isNight, fadeRatio, isMixed, 0);
            bottomRightBlur.updateScroll(primaryOffset, secondaryOffset, isNight, fadeRatio, isMixed, 0);
        }
    }

    /**
     * Volley failures are mapped to a message resource, with "no data" for any error type not
     * listed.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        switch (ErrorHandler.getInstance().toErrorType(error)) {
            case ERROR_HOST_UNAVAILABLE:
                showErrorMessage(R.string.error_host_unavailable);
                break;
            case ERROR_NO_INTERNET_CONNECTION:
                showErrorMessage(R.string.error_no_internet_connection);
                break;
            default:
                showErrorMessage(R.string.error_no_data);
                break;
        }
    }

    /**
     * Both status icons open the same dialog with whichever message was stored last.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(locationProblemInfo) || v.equals(networkErrorInfo)) {
            mainFragment.showErrorDialog(errorTextRes);
        } else if (v.equals(headerText)) {
            // Clearing and setting the selected state again makes the header's selection take
            // effect anew on each tap.
            headerText.setSelected(false);
            headerText.setSelected(true);
        } else if (v.equals(reloadIcon)) {
            showInfoLayout();
            mainFragment.requestData();
        }

    }
}
