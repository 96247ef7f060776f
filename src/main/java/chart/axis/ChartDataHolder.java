package chart.axis;

import java.util.Arrays;

import chart.style.Alignment;

/**
 * Holds the positions of a chart's points along its axis and the gap size derived from them.
 */
public final class ChartDataHolder {
	/**
	 * Double.MAX_VALUE means there is no gap size.
	 */
	private double _gapSize = Double.MAX_VALUE;

	/**
	 * The gap size becomes half the smallest distance between neighbouring positions, so a bar
	 * centred on each position fits without reaching the next. For example, noon of three days in
	 * a row gives 12 hours. Fewer than two positions give no gap size.
	 */
	public final void setPositions(double [] positions) {
		// Works on a copy so the caller's array keeps its order.
		double [] sorted = positions.clone();
		Arrays.sort(sorted);
		
		// Reset first so that the positions of an earlier call do not carry over. Two equal
		// positions give a gap size of 0.
		_gapSize = Double.MAX_VALUE;
		for (int i = 1; i < sorted.length; i++)
			_gapSize = Math.min(_gapSize, (sorted[i] - sorted[i - 1]) / 2);
	}
	
	public final double getGapSize() {
		return _gapSize;
	}
	
	/**
	 * The horizontal and vertical alignment of a label in its box.
	 */
	public static final class Anchor {
		public final Alignment horizontal;
		public final Alignment vertical;
		
		private Anchor(Alignment horizontal, Alignment vertical) {
			this.horizontal = horizontal;
			this.vertical = vertical;
		}
		
		public static Anchor of(Alignment horizontal, Alignment vertical) {
			return new Anchor(horizontal, vertical);
		}
	}
}
