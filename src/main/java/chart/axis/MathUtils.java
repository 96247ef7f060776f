package chart.axis;

public final class MathUtils {
	
	/**
	 * Rounds the value <em>value</em> to the nearest value that is
	 * a multiple of <em>divider</em> and is not larger than 
	 * <em>value</em>.
	 * 
	 * @param value the value to round
	 * @param divider the divider value/interval used to round
	 * @return the value floored to a multiple of divider
	 */
	public static double floorTo(double value, double divider) {
		// For example, floorTo(-3, 2) gives -4. A zero divider yields an infinite or NaN result.
		return Math.floor(value / divider) * divider;
	}
	
	/**
	 * Clamps the value <code>value</code> to the specified range.
	 * 
	 * @param value the value to clamp 
	 * @param min the minimum allowed value
	 * @param max the maximum allowed value
	 * @return value in range min <= value <= max
	 */
	public static int clamp(int value, int min, int max) {
		// Assumes min <= max.
		if (value < min)
			return min;
		else if (value > max)
			return max;
		return value;
	}
	
	/**
	 * Two nulls count as equal.
	 */
	static boolean equalsNullSafe(Object a, Object b) {
		if (a == null)
			return b == null;
		return a.equals(b);
	}
}
