package chart.axis;

/**
 * A node built by an {@link XmlInflater} from one element of a chart's XML description.
 */
interface Element {
}
