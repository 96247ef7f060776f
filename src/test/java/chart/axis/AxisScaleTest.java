/*
 * Tests AxisScale's step size, bounds, time units, normalization and tick placement. Each check
 * goes through a Chart, which works out the scale from the range passed to setRange. The scale
 * helper builds a fresh Chart every time, so assertions share no scale state. The only state
 * shared between tests is the JVM's default TimeZone, which the last test changes and then
 * restores.
 */
package chart.axis;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * AxisScale's own rules, through the Chart that owns it.
 */
public class AxisScaleTest {
	/**
	 * Time-mode ranges are in milliseconds, so HOUR is 3,600,000 and DAY is 86,400,000, both held
	 * as doubles.
	 */
	private static final double HOUR = 60 * 60 * 1000.0;
	private static final double DAY = 24 * HOUR;

	/**
	 * The Chart gets an empty change listener; the returned scale belongs to that Chart and
	 * reflects only this one range.
	 */
	private static AxisScale scale(int mode, double min, double max) {
		Chart chart = new Chart(mode, Chart.Orientation.Vertical, () -> { });
		chart.setRange(min, max);
		return chart.getScale();
	}

	@Test
	public void stepIsRoundedUpToTheNextNiceMultiple() {
		// a quarter of each range: 37 -> 50, 5.1 -> 10 (past 5), 0.3 -> 0.5, 2.2 -> 2.5
		assertEquals(50, scale(Chart.MODE_NORMAL, 0, 148).getStep(), 1e-9);
		assertEquals(10, scale(Chart.MODE_NORMAL, 0, 20.4).getStep(), 1e-9);
		assertEquals(0.5, scale(Chart.MODE_NORMAL, 0, 1.2).getStep(), 1e-9);
		assertEquals(2.5, scale(Chart.MODE_NORMAL, 0, 8.8).getStep(), 1e-9);
	}

	@Test
	public void automaticBoundsAreRoundedOutToTheStep() {
		// 94 / 4 = 23.5, which rounds up to 25. The bounds then widen outward to multiples of 25,
		// giving 0 and 100, and the view bounds follow them.
		AxisScale s = scale(Chart.MODE_NORMAL, 3, 97);
		assertEquals(25, s.getStep(), 1e-9);
		assertEquals(0, s.getMin(), 1e-9);
		assertEquals(100, s.getMax(), 1e-9);
		assertEquals(0, s.getViewMin(), 1e-9);
		assertEquals(100, s.getViewMax(), 1e-9);

		// 20 / 4 = 5. Then -7 rounds down to -10 and 13 rounds up to 15.
		s = scale(Chart.MODE_NORMAL, -7, 13);
		assertEquals(5, s.getStep(), 1e-9);
		assertEquals(-10, s.getMin(), 1e-9);
		assertEquals(15, s.getMax(), 1e-9);
	}

	@Test
	public void timeModeStepsUseTheLargestUnitNotAboveTheStep() {
		AxisScale days = scale(Chart.MODE_TIME, 0, 4 * DAY);
		assertEquals(1, days.getStep(), 0);
		assertEquals(AxisScale.IntervalUnit.Days, days.getIntervalUnit());

		// Six minutes divided by 4 is 90 s, which rounds up to 2 minutes. getStep counts units,
		// while getStepMillis gives 2 × 60,000 ms.
		AxisScale minutes = scale(Chart.MODE_TIME, 0, 4 * 90000.0);
		assertEquals(2, minutes.getStep(), 0);
		assertEquals(AxisScale.IntervalUnit.Minutes, minutes.getIntervalUnit());
		assertEquals(120000.0, minutes.getStepMillis(), 0);

		// 180 days / 4 = 45 days, which becomes 2 months. The unit's code is the matching Calendar
		// field constant.
		AxisScale months = scale(Chart.MODE_TIME, 0, 4 * 45 * DAY);
		assertEquals(2, months.getStep(), 0);
		assertEquals(Calendar.MONTH, months.getIntervalUnit().code);
	}

	@Test
	public void normalizeCountsDownFromTheTopWhenInverted() {
		AxisScale s = scale(Chart.MODE_NORMAL, 10, 20);
		// With the gap factor at 0, normalize gives plain (v − min) / (max − min). For example,
		// (12 − 10) / 10 = 0.2.
		s.setGapFactor(0);
		assertEquals(0.2, s.normalize(12), 1e-9);
		assertEquals(1.0, s.normalize(20), 1e-9);

		// Inverted, the result is 1 minus the plain fraction: 12 gives 0.8, 20 gives 0 and 10
		// gives 1.
		s.setInverted(true);
		assertEquals(0.8, s.normalize(12), 1e-9);
		assertEquals(0.0, s.normalize(20), 1e-9);
		assertEquals(1.0, s.normalize(10), 1e-9);
	}

	@Test
	public void aStepOfAYearUsesTheYearUnit() {
		// 1460 days / 4 = 365 days, which is one Years step of 365 × DAY milliseconds.
		AxisScale years = scale(Chart.MODE_TIME, 0, 4 * 365 * DAY);
		assertEquals(AxisScale.IntervalUnit.Years, years.getIntervalUnit());
		assertEquals(1, years.getStep(), 0);
		assertEquals(365 * DAY, years.getStepMillis(), 0);
	}

	@Test
	public void aSinglePointStillGetsAStep() {
		// A zero-width range still gets step 1, and its bounds stay at the point instead of
		// widening.
		AxisScale n = scale(Chart.MODE_NORMAL, 5, 5);
		assertEquals(1, n.getStep(), 0);
		assertEquals(5, n.getMin(), 0);
		assertEquals(5, n.getMax(), 0);

		AxisScale t = scale(Chart.MODE_TIME, 1.6e12, 1.6e12);
		assertEquals(1, t.getStep(), 0);
		assertEquals(AxisScale.IntervalUnit.Days, t.getIntervalUnit());
	}

	@Test
	public void calendarTicksFallOnLocalUnitBoundaries() {
		// The default zone is JVM-wide, so it is saved here and restored in finally to keep it
		// from leaking into later tests.
		TimeZone zone = TimeZone.getDefault();
		try {
			// A half-hour offset makes epoch-based multiples of DAY or HOUR fall off local
			// midnight and off local full hours.
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			Calendar c = Calendar.getInstance();
			// clear() zeroes every field, so the date set next is at local midnight.
			c.clear();
			c.set(2021, Calendar.MARCH, 1);
			double midnight = c.getTimeInMillis();
			// day ticks from local midnight, not from the epoch's local 05:30
			assertEquals(midnight, scale(Chart.MODE_TIME, midnight, midnight + 4 * DAY).createIterator().current(), 0);
			// hourly ticks over 15:15..19:15 start at 16:00, not in the morning
			double start = midnight + 15.25 * HOUR;
			assertEquals(midnight + 16 * HOUR, scale(Chart.MODE_TIME, start, start + 4 * HOUR).createIterator().current(), 0);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
