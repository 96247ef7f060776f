/*
 * Contract for arranging labels, an empty marker type, within given bounds.
 */
package chart.axis;

import android.graphics.Rect;

import java.util.List;

interface LabelLayout {

	interface Label {
	}
	
	void layoutLabels(List<? extends Label> labels, Rect bounds);
	
}
