package chart.axis;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Releases the burden to format axis labels from the Axis
 * class and has methods to change the format.
 */
public final class LabelFormatter {
	// time formatters used internally
    private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Shared by all instances; DateFormat and NumberFormat are not synchronized.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    
    // number formatter
    private static final NumberFormat numberFormat = NumberFormat.getInstance();
    
    private static final FieldPosition fieldPosition = new FieldPosition(0);
    
	private final Chart _chart;
    
	private boolean _isTime = false;
    private boolean _isSubDayUnit = false;
    private double _step;
    
    // these values are used when a custom format is specified
    private DateFormat _dateFormat = null;
    private NumberFormat _numberFormat = null;
    private MessageFormat _messageFormat = null;
    private Format _customFormat;

    // arrays used to avoid constant reallocations
    private final Date dateStorage = new Date();
    private final Object[] messageFormattingArray = new Object[1];
    private final StringBuffer formattingBuffer = new StringBuffer();
    
    public LabelFormatter(Chart chart) {
    	_chart = chart;
    }
    
	/**
	 * Recalculates whether the chart contains time based values and
	 * what date/time formatter should be used.
	 */
	public final void refresh() {
		// Caches step and unit from the scale, so this must run again after the scale changes.
		_isTime = (_chart.getMode() == Chart.MODE_TIME);
		_step = _chart.getScale().getStep();
		
		// Calendar codes above DAY_OF_MONTH's are hours and finer; these units get the time
		// format, while the others get the date format.
		_isSubDayUnit = _chart.getScale().getIntervalUnit().code > AxisScale.IntervalUnit.Days.code;
	}
	
	/**
	 * Formats the value specified using the formatter specified
	 * by {@link #setFormat(Format)} or if no format has been set
	 * it uses the automatically selected ones.
	 * 
	 * @param value the double-value to format to a String
	 * @return a String describing value
	 */
    public final String format(double value) {
    	// The buffer is reused across calls; only the returned String leaves this method.
    	formattingBuffer.setLength(0);
    	
    	if (_isTime) {
    		dateStorage.setTime((long)value);

    		if (_dateFormat != null)
    			_dateFormat.format(dateStorage, formattingBuffer, fieldPosition);
    		else if (_messageFormat != null) {
	    			messageFormattingArray[0] = dateStorage;
	    			_messageFormat.format(messageFormattingArray, 
	    				formattingBuffer, fieldPosition);
    		}
    		else if (_customFormat != null)
    			_customFormat.format(dateStorage, formattingBuffer, fieldPosition);
    		else if (_isSubDayUnit)
    			timeFormat.format(dateStorage, formattingBuffer, fieldPosition);
    		else
    			dateFormat.format(dateStorage, formattingBuffer, fieldPosition);
    	} 
    	else {
	    	if (_numberFormat != null)
	    		_numberFormat.format(value, formattingBuffer, fieldPosition);
	    	else if (_messageFormat != null) {
		    	messageFormattingArray[0] = value;
			    _messageFormat.format(messageFormattingArray, 
			    		formattingBuffer, fieldPosition);
	    	}
	    	else if (_customFormat != null) {
	    		_customFormat.format(value, formattingBuffer, fieldPosition);
	    	}
	    	else {
	    		// Rounds to a precision derived from the step. Step 25 gives 3 decimals, so
	    		// 37.12345 becomes 37.123. Zero skips the rounding.
	    		double rounded = 0;
	    		
	    		if (value != 0) {
		    		double stepPrecision = Math.abs(Math.ceil(Math.log10(Math.abs(_step)))) + 1;
		    		double magnitude = Math.pow(10, stepPrecision);
		    		rounded = Math.floor(value * magnitude + 0.5) / magnitude;
	    		}
	    		
	    		numberFormat.format(rounded, formattingBuffer, fieldPosition);
	    	}
    	}
    	
        return formattingBuffer.toString();
    }
    
	/**
	 * Sets the format to use for value labels, e.g. a {@link DateFormat},
	 * {@link NumberFormat} or {@link MessageFormat}.
	 * 
	 * @param format the Format object to use to display axis values
	 */
	public final void setFormat(Format format) {
		// Typed slots win in format(), followed by _customFormat. A null format clears everything
		// and restores the automatic choice.
		_dateFormat = null;
		_numberFormat = null;
		_messageFormat = null;
		
		if (format instanceof DateFormat)
			_dateFormat = (DateFormat)format;
		else if (format instanceof NumberFormat)
			_numberFormat = (NumberFormat)format;
		else if (format instanceof MessageFormat)
			_messageFormat = (MessageFormat)format;
		
		_customFormat = format;
	}
}
