package chart.axis;

/**
 * One axis of a chart: its scale, its label formatter, its data holder and the direction it runs
 * in. The view that owns it is told through the layout listener when it has to lay out and draw
 * again.
 */
public final class Chart {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_TIME = 1;
	
	public static enum Orientation {
		Horizontal(true),
		Vertical(false);
		
		public final boolean horizontal;
		
		Orientation(boolean horizontal) {
			this.horizontal = horizontal;
		}
	}
	
	private final int _mode;
	private final Orientation _orientation;
	private final Runnable _layoutListener;
	
	/**
	 * These receive this before the constructor body runs, so _mode, _orientation and
	 * _layoutListener still read 0 or null while their constructors run.
	 */
	private final AxisScale _scale = new AxisScale(this);
	private final LabelFormatter _labels = new LabelFormatter(this);
	private final ChartDataHolder _dataHolder = new ChartDataHolder();
	
	public Chart(int mode, Orientation orientation, Runnable layoutListener) {
		_mode = mode;
		_orientation = orientation;
		_layoutListener = layoutListener;
	}
	
	public final int getMode() {
		return _mode;
	}
	
	public final Orientation getOrientation() {
		return _orientation;
	}
	
	public final AxisScale getScale() {
		return _scale;
	}
	
	public final LabelFormatter getLabels() {
		return _labels;
	}
	
	public final ChartDataHolder getDataHolder() {
		return _dataHolder;
	}
	
	public final boolean isInverted() {
		return _scale.isInverted();
	}
	
	/**
	 * A time axis carries bars centred on their days, so its ends are padded by the data holder's
	 * gap size instead of being rounded to the step.
	 */
	public final boolean hasFinancialGap() {
		return _mode == MODE_TIME;
	}
	
	/**
	 * Set the data holder's positions first: the scale reads its gap size here.
	 */
	public final void setRange(double min, double max) {
		_scale.setRange(min, max);
	}
	
	public final void invalidateLayout() {
		// Runs the listener directly on the calling thread. A null listener given at construction
		// throws here.
		_layoutListener.run();
	}
	
	/**
	 * The formatter caches the scale's step and unit, so it is refreshed on every scale change.
	 */
	final void onScaleChanged() {
		// Keeps the formatter's step and unit in step with the scale.
		_labels.refresh();
	}
	
	/**
	 * Something drawn on this axis changed its look; the flags name what, and any change asks for
	 * a new layout.
	 */
	final void markDirty(int flags) {
		invalidateLayout();
	}
}
