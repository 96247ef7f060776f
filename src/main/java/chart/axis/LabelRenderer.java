package chart.axis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;

import chart.style.Alignment;

/**
 * Provides additional labels or markings within the plot area.
 * The labels span the plot area across the axis and support
 * background drawables.
 * 
 * <p>Note: this renderer is supported for time-based and normal
 * charts.</p>
 */
public final class LabelRenderer {
	/**
	 * NaN bounds follow the scale's view. An infinite span makes one band cover min..max. A step
	 * of 0 draws a single band.
	 */
	private double _minValue = Double.NaN;
	private double _maxValue = Double.NaN;
	private double _span = Double.POSITIVE_INFINITY;
	private double _stepSize = 0;

	private final static Drawable defaultDrawable;
	static {
		// Shared by every renderer that keeps the default; its bounds are reset before each draw.
		ShapeDrawable d = new ShapeDrawable();
		d.getPaint().setColor(Color.argb(100, 255, 255, 255));
		
		defaultDrawable = d;
	}
	
	private Drawable _drawable = defaultDrawable;
	
	private final LabelStyle _labelStyle = new LabelStyle();
	
	/**
	 * Creates a new LabelRenderer which is used to draw labels positioned
	 * directly within the plot area.
	 */
	public LabelRenderer() {
		_labelStyle.paint = new Paint();
		Alignment alignment = Alignment.Center;
		_labelStyle.alignment = ChartDataHolder.Anchor.of(alignment, alignment);
	}
	
	/**
	 * Draws the defined labels and optionally their backgrounds.
	 * 
	 * @param c the {@link Canvas} to draw on
	 * @param plotArea the bounds of the plot area in pixels
	 * @param chart the chart whose scale positions the labels
	 */
	protected final void draw(Canvas c, Rect plotArea, Chart chart) {
		// When horizontal, the bands are placed along the plot height.
		boolean horizontal = chart.getOrientation().horizontal;
		AxisScale scale = chart.getScale();
		Rect padding = new Rect();
		double bandSpan;
		double maxValue;
		double minValue;
		double bandStart;
		// Labels are drawn only for non-empty text.
		boolean hasLabel = !TextUtils.isEmpty(_labelStyle.text);
		
		minValue = Double.isNaN(_minValue)? scale.getViewMin() : _minValue;
		maxValue = Double.isNaN(_maxValue)? scale.getViewMax() : _maxValue;
		bandSpan = Double.isInfinite(_span)? maxValue - minValue : _span;
		
		if (hasLabel) {
			_labelStyle.measure(null);
		}
		
		if (_drawable != null)
			_drawable.getPadding(padding);
		
		int left = plotArea.left;
		int top = plotArea.top;
		int right = plotArea.right;
		int bottom = plotArea.bottom;

		// Bands start at min, min+step and so on while the start is below max, so the last band
		// may extend past max.
		for (bandStart = minValue; bandStart < maxValue; bandStart += _stepSize) {
			double normalMinValue = scale.normalize(bandStart);
			double normalMaxValue = scale.normalize(bandStart + bandSpan);
			
			if (horizontal) {
				if (chart.isInverted()) {
					top = (int)(plotArea.top + normalMinValue * plotArea.height());
					bottom = (int)(plotArea.top + normalMaxValue * plotArea.height());
				}
				else {
					// Pixel y grows downward, so the larger value gives the smaller top.
					top = (int)(plotArea.bottom - normalMaxValue * plotArea.height());
					bottom = (int)(plotArea.bottom - normalMinValue * plotArea.height());
				}
			}
			else {
				if (chart.isInverted()) {
					right = (int)(plotArea.right - normalMinValue * plotArea.width());
					left = (int)(plotArea.right - normalMaxValue * plotArea.width());
				}
				else {
					left = (int)(plotArea.left + normalMinValue * plotArea.width());
					right = (int)(plotArea.left + normalMaxValue * plotArea.width());
				}
			}
			
			if (_drawable != null) {
				_drawable.setBounds(left, top, right, bottom);
				_drawable.draw(c);
			}

			if (hasLabel) {
				// The label is inset by the background drawable's padding.
				_labelStyle.layout(left + padding.left, top + padding.top, 
						right - padding.right, bottom - padding.bottom, null);
				
				_labelStyle.draw(c, null);
			}
			
			if (_stepSize == 0)
				break;
		}
	}
}
