package chart.axis;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The text, paint and anchor of one label. It is measured first, then laid out into a box, then
 * drawn where the layout put it.
 */
public final class LabelStyle {
	public Paint paint;
	public ChartDataHolder.Anchor alignment;
	public CharSequence text;
	
	private final Rect _bounds = new Rect();
	private float _x;
	private float _y;
	
	/**
	 * Measures the text's bounds with the paint, relative to its baseline origin; they are also
	 * copied to out when given.
	 */
	public final void measure(Rect out) {
		// text and paint must be set first, and layout relies on the bounds measured here.
		paint.getTextBounds(text.toString(), 0, text.length(), _bounds);
		
		if (out != null)
			out.set(_bounds);
	}
	
	/**
	 * Places the measured text in the box. Alignment has only Center, so the text is centred both
	 * ways. The placed bounds are copied to out when given.
	 */
	public final void layout(int left, int top, int right, int bottom, Rect out) {
		// Centres the ink, not the origin. For example, a box from 0 to 100 with bounds width 40
		// and left 2 gives x = 30 - 2 = 28, so the ink spans 30 to 70.
		_x = (left + right - _bounds.width()) / 2f - _bounds.left;
		// _bounds.top lies above the baseline and is negative, so subtracting it moves the
		// baseline down into the box.
		_y = (top + bottom - _bounds.height()) / 2f - _bounds.top;
		
		if (out != null)
			out.set((int)_x + _bounds.left, (int)_y + _bounds.top, (int)_x + _bounds.right, (int)_y + _bounds.bottom);
	}
	
	/**
	 * Draws the text where the last layout put it, with the given paint instead of the style's
	 * own when one is given.
	 */
	public final void draw(Canvas c, Paint paintOverride) {
		c.drawText(text, 0, text.length(), _x, _y, paintOverride != null ? paintOverride : paint);
	}
}
