package shared.chart.core.model;

/**
 * One point of a DataSeries, drawn as a bar: its time, its values and its colour. A colour of 0
 * leaves the chart's default colour.
 */
public class Bar {
	private final double time;
	/**
	 * The array is kept as given. getValue throws for an index outside it.
	 */
	private final double[] values;
	/**
	 * 0 until set, which means no colour of its own.
	 */
	private int color;

	public Bar(double time, double[] values) {
		this.time = time;
		this.values = values;
	}

	public double getTime() {
		return time;
	}

	public double getValue(int index) {
		return values[index];
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
