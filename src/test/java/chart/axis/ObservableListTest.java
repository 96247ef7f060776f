package chart.axis;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import shared.chart.core.model.Bar;
import shared.chart.core.model.DataSeries;

/**
 * ObservableList's change events, through DataSeries, whose listener is the bar chart.
 */
public class ObservableListTest {
	private final List<String> events = new ArrayList<>();
	private DataSeries series;

	/** Records "+time@index" or "-time@index", with the list's size when the event comes. */
	private void record(Bar added, Bar removed, int index) {
		Bar bar = added != null ? added : removed;
		// The size is read inside the listener, which shows whether the event comes before or
		// after the change.
		events.add((added != null ? "+" : "-") + (int) bar.getTime() + "@" + index + " of " + series.size());
	}

	@Test
	public void eventsNameTheChangedItemsAtTheirPositions() {
		series = new DataSeries(this::record);
		Bar[] bars = new Bar[3];
		for (int i = 0; i < 3; i++)
			series.add(bars[i] = new Bar(i, new double[] { 0 }));
		assertEquals(Arrays.asList("+0@0 of 1", "+1@1 of 2", "+2@2 of 3"), events);

		events.clear();
		// The bar with time 9 is not in the list and gives no event. Both events come after the
		// list has shrunk to 1, with indexes from before the removal, in list order rather than
		// argument order.
		series.removeAll(Arrays.asList(bars[2], new Bar(9, new double[] { 0 }), bars[0]));
		assertEquals(Arrays.asList("-0@0 of 1", "-2@2 of 1"), events);
	}
}
