package chart.style;

/**
 * Where a label sits inside the box it is laid out in, along one direction.
 */
public enum Alignment {
	/**
	 * This is the only constant. LabelStyle.layout centres the text whatever the anchor holds.
	 */
	Center
}
