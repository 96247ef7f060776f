package chart.axis;

import java.util.Calendar;

/**
 * Keeps track of the min/max values for the Axis and has methods
 * to calculate normalized values from axis values.
 * 
 */
public final class AxisScale {
	/**
	 * Must stay in ascending order: roundToNice returns the first entry not below the normalized
	 * value, and the final 10 matches anything in [1, 10).
	 */
	private final static double [] NICE_MULTIPLIERS = new double [] { 1.0, 2.0, 2.5, 5.0, 10.0};
	/**
	 * Milliseconds per unit, index-aligned with CALENDAR_FIELDS and ordered fine to coarse.
	 * decomposeStep scans it from the end and relies on that order. A month counts as 30 days and a
	 * year as 365.
	 */
	private final static double [] UNIT_MILLIS = new double [] { 1.0, 1000.0, 60 * 1000.0, 60 * 60 * 1000.0, 
		24 * 60 *60 * 1000.0, 30 * 24 * 60 * 60 * 1000.0, 365 * 24 * 60 * 60 * 1000.0 };
	private final static int [] CALENDAR_FIELDS = new int [] { 
		Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR, 
		Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR
	};

	private Double _minOverride = null;
	private Double _maxOverride = null;
	private Double _stepOverride = null;
	private IntervalUnit _intervalOverride = null;
	
	/**
	 * NaN means no span limit, so the view covers the whole range. Otherwise the view is at most
	 * this wide and starts at _rawViewMin, clamped into the range.
	 */
	private double _maxSpan = Double.NaN;
	private double _rawViewMin = Double.NaN;
	
	private double _min = 0;
	private double _max = 0;
	
	// bounds after applying overrides and the gap
	private double _rangeMin = 0;
	private double _rangeMax = 0;
	
	private double _viewMin = 0;
	private double _viewMax = 1;
	
	private double _step = 1;
	/**
	 * A Calendar field code in time mode, or -1 when the step is a plain number.
	 */
	private int _intervalUnit = 0;
	
	/**
	 * The desired number of steps on the Axis when no step size
	 * override is active.
	 */
	private int _tickCount = 4;
	
	/**
	 * The gap added at the ends of the Axis while a bound is not
	 * overridden. Positive values are added as they are, negative
	 * values round the bounds to the step, and -2 uses the gap size
	 * of the chart's data holder if the chart asks for it.
	 */
	private double _gapFactor = -2.0;
	
	private boolean _isInverted = false;
	
	// used to calculate normalized values
	private double _normalizeOffset = 0;
	private double _normalizeRange = 1;
	private double _normalizeFactor = 1;
	
	private final Chart _chart;
	
	public static enum IntervalUnit {
		Double(-1),
		Milliseconds(Calendar.MILLISECOND),
		Seconds(Calendar.SECOND),
		Minutes(Calendar.MINUTE),
		Hours(Calendar.HOUR),
		Days(Calendar.DAY_OF_MONTH),
		Month(Calendar.MONTH),
		Years(Calendar.YEAR);
		
		protected final int code;
		
		IntervalUnit(int code) {
			this.code = code;
		}
	}
	
	/**
	 * Converts the step to milliseconds in time mode; for example, step 15 with unit MINUTE gives
	 * 900000. Outside time mode, or for an unlisted unit, it returns the raw step.
	 */
	protected final double getStepMillis() {
        if (_chart.getMode() == Chart.MODE_TIME) {
            switch (_intervalUnit) {
                case Calendar.MILLISECOND: return 1.0 * _step;
                case Calendar.SECOND: return 1000.0 * _step;
                case Calendar.MINUTE: return 60000.0 * _step;
                case Calendar.HOUR: return 3600000.0 * _step;
                case Calendar.DAY_OF_MONTH: return 86400000.0 * _step;
                case Calendar.MONTH: return 2592000000.0 * _step;
                case Calendar.YEAR: return 31536000000.0 * _step;
            }
		}
		
		return _step;
	}
	
	protected AxisScale(Chart chart) {
		_chart = chart;
	}
	
	protected final void setRange(double min, double max) {
		_min = min;
		_max = max;
		
		recalculate();
		
		_chart.invalidateLayout();
	}
	
	/**
	 * Determines the interval type used by the chart internally.
	 * 
	 * <p>The interval type is only used in time-based mode together
	 * with a step size override. Otherwise this setting isn't used.</p> 
	 * 
	 * @param intervalUnit the interval that should be used
	 * 
	 * @see #setStepOverride(Double)
	 */
	public final void setIntervalUnit(IntervalUnit intervalUnit) {
		// Enum constants compare by identity; an unchanged unit skips the recalculation and
		// relayout.
		if (_intervalOverride != intervalUnit) {
			_intervalOverride = intervalUnit;
			recalculate();
			
			_chart.invalidateLayout();
		}
	}

	/**
	 * Sets the step size/interval. Sometimes it can be useful to
	 * override the automatically calculated step size to have more
	 * fine-grained control.
	 * 
	 * @param step the new step size or <code>null</code> to reset the
	 *  override
	 *  
	 * @see #setIntervalUnit(IntervalUnit)
	 */
	public final void setStepOverride(Double step) {
		_stepOverride = step;
		
		recalculate();
		
		_chart.invalidateLayout();
	}

	public final void setInverted(boolean inverted) {
		if (_isInverted != inverted) {
			_isInverted = inverted;
			recalculate();
			
			_chart.invalidateLayout();
		}
	}
	
	public final boolean contains(double value) {
		return value >= _viewMin && value <= _viewMax;
	}
	
	/**
	 * In time mode the step is truncated to int. CalendarTickIterator throws when _intervalUnit is
	 * -1.
	 */
	protected final TickIterator createIterator() {
		if (_chart.getMode() == Chart.MODE_TIME)
			return new CalendarTickIterator(_viewMin, _viewMax, (int)_step, _intervalUnit);
		
		return new LinearTickIterator(_viewMin, _viewMax, _step);
	}
	
	public final void setGapFactor(double distance) {
		if (_gapFactor != distance) {
			_gapFactor = distance;
			
			recalculate();
			
			_chart.invalidateLayout();
		}
	}
	
	/**
	 * Overrides the maximum range value covered by this Axis and
	 * not just the maximum visible value.
	 *  
	 * @param max the new maximum value of the axis range
	 */
	public final void setMaxOverride(Double max) {
		_maxOverride = max;
		
		recalculate();
		
		_chart.invalidateLayout();
	}
	
	public final double getMax() {
		return _rangeMax;
	}

	/**
	 * Maps _viewMin to 0 and _viewMax to 1, or the reverse when inverted. With view 10..20, value
	 * 12 gives 0.2, or 0.8 when inverted.
	 */
	public final double normalize(double value) {
		return (value - _normalizeOffset) * _normalizeFactor;
	}
	
	public final void setMinOverride(Double min) {
		_minOverride = min;
		
		recalculate();
		
		_chart.invalidateLayout();
	}
	
	public final double getMin() {
		return _rangeMin;
	}
	
	/**
	 * Width of the whole range after overrides and gap, not of the visible window.
	 */
	public final double getRange() {
		return _rangeMax - _rangeMin;
	}
	
	public final double getStep() {
		return _step;
	}
	
	/**
	 * -1 and any unlisted code map to Double.
	 */
	public final IntervalUnit getIntervalUnit() {
        switch (_intervalUnit) {
            case Calendar.MILLISECOND: return IntervalUnit.Milliseconds;
            case Calendar.SECOND: return IntervalUnit.Seconds;
            case Calendar.MINUTE: return IntervalUnit.Minutes;
            case Calendar.HOUR: return IntervalUnit.Hours;
            case Calendar.DAY_OF_MONTH: return IntervalUnit.Days;
            case Calendar.MONTH: return IntervalUnit.Month;
            case Calendar.YEAR: return IntervalUnit.Years;
            default: return IntervalUnit.Double;
        }
	}
	
	public final double getViewMax() {
		return _viewMax;
	}

	public final double getViewMin() {
		return _viewMin;
	}

	public final double getMaxSpan() {
		return _maxSpan;
	}
	
	/**
	 * True while at least one bound still comes from the data.
	 */
	protected final boolean hasAutoBound()
	{
		return _minOverride == null || _maxOverride == null;
	}
	
	public final boolean isInverted() {
		return _isInverted;
	}
	
	/**
	 * The order matters. The step is computed from the unpadded range first, because the gap
	 * rounding below uses it. The view window then comes from the padded bounds, and normalization
	 * from the view. Listeners are told only at the end.
	 */
	protected final void recalculate() {
		boolean calendarMode = _chart.getMode() == Chart.MODE_TIME;
		double calculatedMin = _minOverride == null ? _min : _minOverride;
		double calculatedMax = _maxOverride == null ? _max : _maxOverride;
		double totalRange = calculatedMax - calculatedMin;

		int [] stepUnit = new int[2];
		int stepIntervalUnit = -1;
        double stepValue;
        // For example, range 0..100 with 4 ticks gives 25, which roundToNice keeps as 25. An empty
        // range, such as a single point, gets a step of 1, or of a day in time mode.
        double step = totalRange == 0 ? (calendarMode ? UNIT_MILLIS[4] : 1) : totalRange / _tickCount;

		if (_stepOverride != null) {
			stepValue = _stepOverride;
            if (calendarMode) {
                if (_intervalOverride == null) {
                    // A time-mode step override without an interval unit counts in milliseconds.
                    stepIntervalUnit = Calendar.MILLISECOND;
                } else {
                    stepIntervalUnit = _intervalOverride.code;
                }
            }
		} else {
			// find a nice step size for the desired number of ticks
			if (calendarMode) {
				decomposeStep(step, stepUnit);
				stepValue = stepUnit[0];
				stepIntervalUnit = stepUnit[1];
			} else {
				stepValue = roundToNice(step);
			}
		}
		
		// apply gap size
		if (_gapFactor != 0 && (_minOverride == null || _maxOverride == null)) {
			ChartDataHolder dataHolder = _chart.getDataHolder();

			// -2 pads by the data holder's gap size when the chart has a financial gap. Any other
			// negative value, or -2 without such a gap, rounds the automatic bounds outward to the
			// step. For example, 3..97 with step 25 becomes 0..100.
			if (_gapFactor < 0) {
				if (_gapFactor == -2 && _chart.hasFinancialGap()) {
					double gapSize = dataHolder.getGapSize();
					
					// Double.MAX_VALUE means there is no gap size
					if (gapSize != Double.MAX_VALUE) {
						if (_minOverride == null)
							calculatedMin -= gapSize;
							
						if (_maxOverride == null)
							calculatedMax += gapSize;
					}
				} else {
					// In time mode the step is a count of units, so the bounds are rounded to it in
					// milliseconds.
					double roundStep = stepValue;
					for (int i = 0; calendarMode && i < CALENDAR_FIELDS.length; i++)
						if (CALENDAR_FIELDS[i] == stepIntervalUnit)
							roundStep = stepValue * UNIT_MILLIS[i];
					
					// round down to nearest step
					if (_minOverride == null)
						calculatedMin = MathUtils.floorTo(calculatedMin, roundStep);
						
					// round up to nearest step
					if (_maxOverride == null)
						calculatedMax = Math.ceil(calculatedMax / roundStep) * roundStep;
				}
			} else {
				// A positive factor is added in axis units.
				if (_minOverride == null)
					calculatedMin -= _gapFactor;
					
				if (_maxOverride == null)
					calculatedMax += _gapFactor;
			}
		}
		
		_rangeMin = calculatedMin;
		_rangeMax = calculatedMax;
		
		if (Double.isNaN(_maxSpan)) {
			_viewMin = calculatedMin;
			_viewMax = calculatedMax;
			
			_step = stepValue;
			_intervalUnit = stepIntervalUnit;
		}
		else {
			// The window width is capped at _maxSpan, and the start is clamped so the window stays
			// inside the range. For example, range 0..100, span 30 and start 90 give the view
			// 70..100.
			totalRange = Math.min(calculatedMax - calculatedMin, _maxSpan);
			
			double startValue = _rawViewMin;
			
			if (startValue < calculatedMin)
				startValue = calculatedMin;
				else if (startValue > calculatedMax - totalRange)
					startValue = calculatedMax - totalRange;
			
			// correct in case our range is now limited to valid values
			_viewMin = startValue;
			_viewMax = startValue + totalRange;
					
			// The step is recomputed from the window width, so ticks fit the visible part; a step
			// override has no effect on this path.
			if (calendarMode) {
				decomposeStep(totalRange / _tickCount, stepUnit);
				
				_step = stepUnit[0];
				_intervalUnit = stepUnit[1];
			}
			else _step = roundToNice(totalRange / _tickCount);
		}
		
		// When inverted, the range is negative, so normalize counts down from _viewMax.
		if (_isInverted) {
			_normalizeOffset = _viewMax;
			_normalizeRange = _viewMin - _viewMax;
		} else {
			_normalizeOffset = _viewMin;
			_normalizeRange = _viewMax - _viewMin;
		}
		
		// If _viewMin equals _viewMax, the factor is infinite.
		_normalizeFactor = 1 / _normalizeRange;
		
		_chart.onScaleChanged();
	}
	
	/**
	 * Picks the largest unit not above stepSize and stores a nice count of it. For example, 90000
	 * ms is 1.5 minutes, which gives (2, MINUTE). Below 1 ms, result is left unchanged.
	 */
	private static void decomposeStep(double stepSize, int [] result) {
		
		// pick the largest unit that is not larger than the step
		for (int i = UNIT_MILLIS.length - 1; i >= 0; i--) {
			if (stepSize >= UNIT_MILLIS[i]) {
				result[0] = (int)roundToNice(stepSize / UNIT_MILLIS[i]);
				result[1] = CALENDAR_FIELDS[i];
				return;
			}
		}
	}
	
	/**
	 * Expects a positive finite number. Examples: 37 gives 50, 0.3 gives 0.5, and 120 gives 200.
	 */
	private static double roundToNice(double number) {
		double correctMagnitude = Math.pow(10, Math.floor(Math.log10(number)));
		double normalized = number / correctMagnitude;
		
		for (int i = 0; i < NICE_MULTIPLIERS.length; i++) {
			if (normalized <= NICE_MULTIPLIERS[i])
				return NICE_MULTIPLIERS[i] * correctMagnitude;
		}
		
		// Reached only when no multiplier matches, such as for NaN.
		return number;
	}

	/**
	 * current() is valid before the first advance(); advance() steps forward and reports whether
	 * the new position is still within range.
	 */
	interface TickIterator {
		boolean advance();
		double current();
	}
	
	/**
	 * Ticks fall on whole multiples of the unit in the default time zone; the first tick is the
	 * start truncated to the unit, moved up one unit if it lies before start.
	 */
	static final class CalendarTickIterator implements TickIterator {
		private final Calendar current;
		private final Calendar end = Calendar.getInstance();
		private final int stepAmount;
		private final int field;
		
		public CalendarTickIterator(double start, double end, int step, int field) {
			Calendar startCal = Calendar.getInstance();
			Calendar dataCal = Calendar.getInstance();
			
			dataCal.setTimeInMillis((long)start);
			
			// Starting from a cleared calendar, at local midnight of 1 January 1970, keeps the fields
			// finer than the tick unit out of the first tick.
			startCal.clear();
			
			if (field == -1)
				throw new IllegalArgumentException("intervalType");
			
			// copy the given field and all coarser ones
			switch (field) {
				// Cases must stay ordered from finest to coarsest, since each falls through into
				// the next.
				case Calendar.MILLISECOND: startCal.set(Calendar.MILLISECOND, dataCal.get(Calendar.MILLISECOND));
				case Calendar.SECOND: startCal.set(Calendar.SECOND, dataCal.get(Calendar.SECOND));
				case Calendar.MINUTE: startCal.set(Calendar.MINUTE, dataCal.get(Calendar.MINUTE));
				case Calendar.HOUR: startCal.set(Calendar.HOUR_OF_DAY, dataCal.get(Calendar.HOUR_OF_DAY));
				case Calendar.DAY_OF_MONTH: 
					startCal.set(Calendar.DAY_OF_MONTH, dataCal.get(Calendar.DAY_OF_MONTH));
				case Calendar.MONTH: startCal.set(Calendar.MONTH, dataCal.get(Calendar.MONTH));
				case Calendar.YEAR: startCal.set(Calendar.YEAR, dataCal.get(Calendar.YEAR));
			}
			
			if (startCal.getTimeInMillis() < start)
				startCal.add(field, 1);
				
			this.current = startCal;
			this.end.setTimeInMillis((long)end);
			stepAmount = step;
			this.field = field;
		}
		
		@Override
		public final boolean advance() {
			current.add(field, stepAmount);
			
			// The comparison is strict, so a tick exactly at end is excluded, whereas
			// LinearTickIterator includes max.
			return current.before(end);
		}

		@Override
		public final double current() {
			return current.getTimeInMillis();
		}
	}
	
	static final class LinearTickIterator implements TickIterator {
		private double current;
		private final double max;
		private final double step;
		
		public LinearTickIterator(double min, double max, double step) {
			// The first tick is the smallest multiple of step not below min; min 3 with step 25
			// gives 25.
			this.current = Math.ceil(min / step) * step;
			this.max = max;
			this.step = step;
		}

		@Override
		public final boolean advance() {
			current += step;
			
			return current <= max;
		}

		@Override
		public final double current() {
			return current;
		}
	}
}
