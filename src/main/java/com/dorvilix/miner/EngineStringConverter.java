package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKSplusDateFormat;

/**
 *
 * <p>Description: The String converter for the engine</p>
 *
 */
public class EngineStringConverter {

	//Date formatter/parser and the worksheet properties used for conversions
	private CNKSplusDateFormat m_dateFormatter = null;
	private CNKSplusDateFormat m_dateParser = null;
	private WorksheetPropertiesManager m_worksheetPropertiesManager = null;
	private String m_dateFormatterString = null;
	private String m_dateParserString = null;

	/**
	 * This string converter used by the engine works on a copy of the WorksheetPropertiesManager.
	 *  The given parser and formatter strings are used instead of the worksheet's
	 *  date strings when they are not null.
	 */
	public EngineStringConverter(WorksheetPropertiesManager wpm, String parserString, String formatterString) {
		// The converter works on a copy, so later changes to the worksheet properties do not
		// affect this converter.
		m_worksheetPropertiesManager = wpm.copy();
		m_dateParserString = parserString;
		m_dateFormatterString = formatterString;
	}

	public CNKSplusDateFormat getDateFormatter() {
		// Built lazily and cached. An explicit format string wins over the worksheet's own, and
		// the century cutoff always comes from the worksheet.
		if (m_dateFormatter == null) {
			//Try to use the dateFormatterString or the one from the worksheetManager
			String dateString = (m_dateFormatterString != null) ? m_dateFormatterString : m_worksheetPropertiesManager.getDateFormatString();
			m_dateFormatter = new CNKSplusDateFormat(dateString);
			m_dateFormatter.setCenturyCutoff(m_worksheetPropertiesManager.getCenturyCutoff());
		}
		return m_dateFormatter;
	}

	public CNKSplusDateFormat getDateParser() {
		if (m_dateParser == null) {
			//Try to use the dateParseString or the one from the worksheetManager
			String dateString = (m_dateParserString != null) ? m_dateParserString : m_worksheetPropertiesManager.getDateParseString();
			m_dateParser = new CNKSplusDateFormat(dateString);
			m_dateParser.setCenturyCutoff(m_worksheetPropertiesManager.getCenturyCutoff());
		}

		return m_dateParser;
	}

	/**
	 * Convert a double into a string using the worksheet properties.
	 */
	public String convertDoubleToString(double val) {
		String str = m_worksheetPropertiesManager.formatFreeDouble(val);
		return str;
	}

	/**
	 * Inverse of convertDoubleToString, converts a string value to a double value.
	 * Returns NA if the value cannot be parsed.
	 */
	public double convertStringToDouble(String val) {
		try {
			double d = m_worksheetPropertiesManager.parseFreeDouble(val);
			return d;
		} catch (Exception ex) {
		}

		// Any parse failure, including a null input, yields the NA double instead of an exception.
		return CNKObj.getDoubleNA();
	}

	/**
	 * convert the Date (long in CNK form) to a String.  The format used, is the DateFormatter.
	 */
	public String convertDateToString(long dt) {
		String val = getDateFormatter().convertTimeDateToString(dt);
		return val;
	}

	/**
	 * Converts the mined String value to a Date (long, or in CNK form).
	 * The DateParser is used by default.
	 */
	public long convertStringToDate(String val) {
		long dt = getDateParser().convertStringToTimeDate(val);
		return dt;
	}

	/**
	 * Converts a date in Julian (double) form into the long or CNK date form.
	 */
	public static long convertJulianToDate(double val) {
		// Scales days to milliseconds using 86,400,000 ms per day, so 1.5 becomes 129,600,000. The
		// cast truncates toward zero. No epoch offset is applied.
		long dt = (long) (val * (60.0 * 60.0 * 24.0 * 1000)); //Miliseconds in Day
		return dt;
	}

	/**
	 * Converts a date in CNK date or long form into a julian form.
	 */
	public static double convertDateToJulian(long val) {
		// Inverse of the above: 129,600,000 becomes 1.5. Floating division keeps the fractional
		// day.
		double jul = (val / (60.0 * 60.0 * 24.0 * 1000)); //Miliseconds in Day
		return jul;
	}
}
