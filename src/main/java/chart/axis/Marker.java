/*
 * Draws a marker along an axis showing which part of the scale's full range is in view. measure
 * reports the space needed across the axis, layout turns the view window into pixel bounds, and
 * draw paints the optional background, then the marker. The marker drawable is created when the
 * marker first becomes visible, and all three methods need it.
 */
package chart.axis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class Marker {
	
	private final Chart _chart;

	private boolean _visible;
	
	private final Rect _padding = new Rect();
	private Drawable _backgroundDrawable;
	
	private Drawable _defaultDrawable;

	Marker(Chart chart) {
		_chart = chart;
	}
	
    /**
     * Thickness across the axis is the intrinsic width on a vertical axis, or the height
     * otherwise, plus the padding on both sides.
     */
    final float measure(boolean verticalAxis) {
        return verticalAxis?
                _defaultDrawable.getIntrinsicWidth() + _padding.right + _padding.left:
                _defaultDrawable.getIntrinsicHeight() + _padding.top + _padding.bottom;
    } 

    final void layout(float left, float top, float right, float bottom, boolean vertical) {
        double min = _chart.getScale().getMin();
        double range = _chart.getScale().getRange();
        // These fractions place the view window within the full range; for example, min 0, range
        // 100 and view 25..75 give 0.25 and 0.75.
        double normalizedMin = (_chart.getScale().getViewMin() - min) / range;
        double normalizedMax = (_chart.getScale().getViewMax() - min) / range;
        
        // The background takes the whole box, and the marker is then placed inside it, shrunk by
        // the padding.
        if (_backgroundDrawable != null) {
            _backgroundDrawable.setBounds((int)left, (int)top, (int)right, (int)bottom);
            
            left += _padding.left;
            top += _padding.top;
            right -= _padding.right;
            bottom -= _padding.bottom;
        }
        
        if (vertical) {
            double dLeft = left;
            double length = (bottom - top);
            // Values grow upward, so the view minimum maps to the larger y; bottom 200, length 200
            // and 0.25..0.75 give newTop 150 and newBottom 50.
            int newTop = (int)(bottom - normalizedMin * length);
            int newBottom = (int)(bottom - normalizedMax * length);
            int height = _defaultDrawable.getMinimumHeight();
            
            // A window thinner than the drawable's minimum is widened around its centre, so 100
            // and 102 with height 5 become 98 and 103.
            if (height > Math.abs(newBottom - newTop)) {
                newBottom = (newBottom + newTop - height) / 2;
                newTop = newBottom + height;
            }
            
            _defaultDrawable.setBounds((int)dLeft, newBottom, (int)right, newTop);
        }
        else {
            double dLeft = left;
            double length = (right - left);
            int newLeft = (int)(dLeft + normalizedMin * length);
            int newRight = (int)(dLeft + normalizedMax * length);
            int width = _defaultDrawable.getMinimumWidth();
            
            if (width > Math.abs(newLeft - newRight)) {
                newLeft = (newLeft + newRight - width) / 2;
                newRight = newLeft + width;
            }
            
            _defaultDrawable.setBounds(newLeft, (int)top, newRight, (int)bottom);
        }
    }
	
	final void draw(Canvas c) {
		if (_backgroundDrawable != null)
			_backgroundDrawable.draw(c);
		
		_defaultDrawable.draw(c);
	}

	public boolean isVisible() {
		return _visible;
	}

	public void setVisible(boolean visible) {
		if (_visible != visible) {
			_visible = visible;
			
			// The marker is a 5 by 5 white square with corner radii of 2.
			if (_visible && _defaultDrawable == null) {
				ShapeDrawable icon;
				float [] r = new float [] {
						2,2,2,2,2,2,2,2
				};
					
				icon = new ShapeDrawable();
				icon.setShape(new RoundRectShape(r, null, null));
				icon.setIntrinsicWidth(5);
				icon.setIntrinsicHeight(5);
				icon.getPaint().setColor(Color.WHITE);
					
				_defaultDrawable = icon;
			}
			
			_chart.markDirty(1);
		}
	}
}
