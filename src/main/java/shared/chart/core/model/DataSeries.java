package shared.chart.core.model;

import java.util.Calendar;

import chart.axis.ObservableList;

/**
 * The points of one chart series, in the order they were added; the listener hears every change.
 */
public class DataSeries extends ObservableList<Bar> {

	public DataSeries(ChangeListener<Bar> listener) {
		super(listener);
	}

	/**
	 * Takes the time out of the Calendar, so the caller may move it on afterwards.
	 */
	public void addPoint(Calendar time, double[] values) {
		// The time is stored as epoch milliseconds.
		add(new Bar(time.getTimeInMillis(), values));
	}
}
