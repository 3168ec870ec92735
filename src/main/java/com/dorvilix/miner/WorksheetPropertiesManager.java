/*
 * Resolves the display and parsing settings of a worksheet by layering two property sets: a
 * non-blank worksheet value wins, otherwise the global value is used, otherwise a built-in
 * default. The resolved settings are turned into lazily built, cached DecimalFormat and
 * date-format objects, which formatDouble, parseDouble and their free-precision variants use to
 * convert between doubles and text. Both property setters replace their set and clear every cache,
 * so the next getter call rebuilds from the new values. Static helpers fill, copy or blank the
 * same eleven worksheet keys in an XTProps outside any instance.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKSplusDateFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class WorksheetPropertiesManager {
    
    /**
     * Per-worksheet overrides; a key with an empty value here counts as unset and defers to
     * m_globalProperties.
     */
    private XTProps m_worksheetProperties;
    /**
     * Fallback for any key the worksheet leaves blank.
     */
    private XTProps m_globalProperties;
    
    /**
     * Lazily built caches, each null until its getter first runs and reset to null by
     * clearFormatObjects.
     */
    private DecimalFormat m_decimalFormat = null;
    private DecimalFormat m_scientificFormat = null;
    private DecimalFormat m_freeDecimalFormat = null;
    private DecimalFormat m_freeScientificDecimalFormat = null;
    private DecimalFormatSymbols m_decimalFormatSymbols = null;
    private CNKSplusDateFormat m_dateFormatter = null;
    private CNKSplusDateFormat m_dateParser = null;
    /**
     * Cached text of zero under the viewer rounding pattern, e.g. "0.00" for two digits;
     * formatDouble compares against it.
     */
    private String m_zeroFormat = null;
    
    public static final String MAX_STRING_SIZE_PROPERTY = "maxStringSize";
    public static final String MAX_CATEGORICAL_LEVELS_PROPERTY = "maxCategoricalLevels";
    public static final String NUM_DIGITS_PROPERTY = "numDigits";
    public static final String STRING_LEFT_ALIGN_PROPERTY = "stringLeftAlign";
    public static final String DATE_PARSE_STRING_PROPERTY = "dateParseString";
    public static final String DATE_FORMAT_STRING_PROPERTY = "dateFormatString";
    public static final String CENTURY_CUTOFF_PROPERTY = "dateCenturyCutoff";
    public static final String OLD_DECIMAL_SEPARATOR_PROPERTY = "decimalSeparator";
    public static final String OLD_THOUSANDS_SEPARATOR_PROPERTY = "thousandsSeparator";
    public static final String DECIMAL_SYMBOLS_PROPERTY = "decimalSymbols";
    public static final String DEFAULT_FILE_DIR_PROPERTY = "defaultFileDir";
    public static final String WSD_DIR_PROPERTY = "wsdDir";
    public static final String MAX_BUFFER_MB_PROPERTY = "maxBufferMB";
    public static final String SPLUS_WORKING_CHAPTER_PROPERTY = "splusWorkingChapter";
    
    /**
     * Kept in step with DEFAULT_NUM_DIGITS_STRING, which holds the same value as text.
     */
    public static final int DEFAULT_NUM_DIGITS_INT = 2;
    public static final boolean DEFAULT_STRING_LEFT_ALIGN = false;
    public static final String DEFAULT_NUM_DIGITS_STRING = "2";
    public static final String DEFAULT_DECIMAL_SEPARATOR = ".";
    public static final String DEFAULT_THOUSANDS_SEPARATOR = ",";
    /**
     * Evaluates to ".,": the first character is the decimal separator, the second the thousands
     * separator.
     */
    public static final String DEFAULT_DECIMAL_SYMBOLS = DEFAULT_DECIMAL_SEPARATOR + DEFAULT_THOUSANDS_SEPARATOR;

    protected WorksheetPropertiesManager() {
        try {
            this.m_worksheetProperties = new XTProps();
            this.m_globalProperties = new XTProps();
        }
        catch (Exception ex) {
            ex.printStackTrace(); // Should never happen.
        }
    }
    
    /**
     * Builds a manager whose worksheet layer holds only the decimal symbols and digit count; every
     * other setting resolves through the empty global layer to built-in defaults. A null
     * decimalSymbols becomes ".,"; with decimalPlaces 3, formatDouble(1234.5) gives "1,234.500".
     */
    public static WorksheetPropertiesManager createWPMForDecimalFormat(String decimalSymbols, int decimalPlaces) {
        WorksheetPropertiesManager wpm = new WorksheetPropertiesManager();
        XTProps newProps = null;
        try {
            newProps = new XTProps();
        }
        catch (Exception ex) { // Should never happen.
        }
        if (decimalSymbols == null) decimalSymbols = WorksheetPropertiesManager.DEFAULT_DECIMAL_SYMBOLS;
        newProps.set(WorksheetPropertiesManager.DECIMAL_SYMBOLS_PROPERTY, decimalSymbols);
        newProps.set(WorksheetPropertiesManager.NUM_DIGITS_PROPERTY, decimalPlaces);
        wpm.setWorksheetProperties(newProps);
        return wpm;
    }

    /**
     * The new manager receives both property sets through the setters, so its format caches start
     * empty and are rebuilt on demand.
     */
    protected WorksheetPropertiesManager copy() {
        WorksheetPropertiesManager wpm = new WorksheetPropertiesManager();
        wpm.setWorksheetProperties(this.m_worksheetProperties);
        wpm.setGlobalProperties(this.m_globalProperties);
        return wpm;
    }

    /**
     * Returns early on null or on a set equal to the current one, which leaves the caches intact;
     * otherwise it stores a new XTProps built from newProps and drops all cached formatters.
     * Exceptions are printed and swallowed.
     */
    protected void setWorksheetProperties(XTProps newProps) {
        try {
            if (newProps == null || newProps.equals(m_worksheetProperties)) return;
            m_worksheetProperties = new XTProps(newProps);
            clearFormatObjects();
        }
        catch (Exception ex) {
            ex.printStackTrace(); // Should never happen.
        }
    }

    /**
     * Same contract as setWorksheetProperties, applied to the global layer.
     */
    protected void setGlobalProperties(XTProps newProps) {
        try {
            if (newProps == null || newProps.equals(m_globalProperties)) return;
            m_globalProperties = new XTProps(newProps);
            clearFormatObjects();
        }
        catch (Exception ex) {
            ex.printStackTrace(); // Should never happen.
        }
    }

    /**
     * The global value, or defaultVal, is resolved first and then passed as the fallback when
     * reading the worksheet value. A blank worksheet entry returns the global value directly.
     */
    private int getDefaultInt(String propName, int defaultVal) {
        int globalVal = this.m_globalProperties.getInt(propName, defaultVal);
        if (this.m_worksheetProperties.getValue(propName, "").equals("")) {
            return globalVal;
        }
        int localVal = this.m_worksheetProperties.getInt(propName, globalVal);
        return localVal;
    }
    
    /**
     * Unlike the int and boolean forms, the global layer is read only when the worksheet value is
     * blank.
     */
    private String getDefaultString(String propName, String defaultVal) {
        String localVal = this.m_worksheetProperties.getValue(propName, "");
        if (localVal.equals("")) {
            String globalVal = this.m_globalProperties.getValue(propName, defaultVal);
            return globalVal;
        }
        return localVal;
    }
    
    /**
     * Boolean counterpart of getDefaultInt, with the same blank-means-unset rule.
     */
    private boolean getDefaultBoolean(String propName, boolean defaultVal) {
        boolean globalVal = this.m_globalProperties.getBoolean(propName, defaultVal);
        if (this.m_worksheetProperties.getValue(propName, "").equals("")) {
            return globalVal;
        }
        boolean localVal = this.m_worksheetProperties.getBoolean(propName, globalVal);
        return localVal;
    }

    /**
     * Resolved value is raised to at least 4; e.g. a stored 2 yields 4, and an unset key yields
     * 33.
     */
    public int getDefaultStringSize() {
        int val = getDefaultInt(MAX_STRING_SIZE_PROPERTY, 33);
        if (val < 4)
            val = 4;
        return val;
    }
    
    /**
     * Clamped to 500..65534: a stored 100 yields 500, and 70000 yields 65534.
     */
    public int getMaxCategoricalLevels() {
        int val = getDefaultInt(MAX_CATEGORICAL_LEVELS_PROPERTY, 500);
        if (val < 500)
            val = 500;
        else if (val > 65534)
            val = 65534;
        return val;
    }
    
    /**
     * No clamping; a negative count selects the unbounded patterns in the init methods below.
     */
    public int getNumDigitsInViewers() {
        int val = getDefaultInt(NUM_DIGITS_PROPERTY, DEFAULT_NUM_DIGITS_INT);
        return val;
    }
    
    public boolean getStringLeftAlignment() {
        boolean val = getDefaultBoolean(STRING_LEFT_ALIGN_PROPERTY, DEFAULT_STRING_LEFT_ALIGN);
        return val;
    }

    // User settable date parsing pattern; optional parts are in brackets.
    public String getDateParseString() {
        String val = getDefaultString(DATE_PARSE_STRING_PROPERTY, "%m[/][.]%d[/][,]%y [%H[:%M[:%S[.%N]]]] [%p]");
        return val;
    }

    public String getDateFormatString() {
        String val = getDefaultString(DATE_FORMAT_STRING_PROPERTY, "%02m/%02d/%Y %02H:%02M:%02S");
        return val;
    }

    /**
     * Applied to both the date formatter and the date parser when they are built.
     */
    public int getCenturyCutoff() {
        int val = getDefaultInt(CENTURY_CUTOFF_PROPERTY, 1950);
        return val;
    }
    
    /**
     * A non-empty decimalSymbols value is returned as is. Otherwise only the first character of
     * each old-style separator is kept: decimal "," and thousands "." give ",.", while an empty
     * thousands value gives just ",", which turns grouping off.
     */
    private static String getGlobalDecimalSymbols(XTProps props) {
        String globalVal = props.getValue(DECIMAL_SYMBOLS_PROPERTY, "");
        if (globalVal.equals("")) { // Fall back to the old-style separator properties. New way is a 2-character string.
            String decimal = props.getValue(OLD_DECIMAL_SEPARATOR_PROPERTY, DEFAULT_DECIMAL_SEPARATOR);
            String comma = props.getValue(OLD_THOUSANDS_SEPARATOR_PROPERTY, DEFAULT_THOUSANDS_SEPARATOR);
            if (decimal.equals("")) decimal = DEFAULT_DECIMAL_SEPARATOR;
            globalVal = decimal.substring(0,1) + (comma.equals("") ? "" : comma.substring(0,1));
        }
        return globalVal;
    }

    /**
     * The result always has at least one character: a non-blank worksheet value, a non-empty
     * global value, or the one-character decimal separator from the fallback path.
     */
    public String getDecimalSymbols() {
        String localVal = this.m_worksheetProperties.getValue(DECIMAL_SYMBOLS_PROPERTY, "");
        if (localVal.equals("")) {
            String globalVal = getGlobalDecimalSymbols(this.m_globalProperties);
            return globalVal;
        }
        return localVal;
    }

    public char getDecimalSeparator() {
        String symbols = getDecimalSymbols();
        return symbols.charAt(0);
    }

    public char getThousandsSeparator() {
        String symbols = getDecimalSymbols();
        // A one-character symbol string means no thousands separator, reported as char 0.
        return (symbols.length() < 2) ? (char)0 : symbols.charAt(1);
    }

    public boolean getUseThousandsSeparator() {
        return getThousandsSeparator() != 0;
    }
    
    /**
     * Clamped to 1..2147; an unset key gives 10.
     */
    public int getMaxMBPerBlock() {
        int val = getDefaultInt(MAX_BUFFER_MB_PROPERTY, 10);
        if (val < 1) {
            val = 1;
        } else if (val > 2147) {
            val = 2147;
        }
        return val;
    }
    
    public int getMaxRowsPerBlock() {
        // This key has no named constant; the same literal is used by the static copy and blank
        // helpers below.
        int val = getDefaultInt("rowsToChunk", 10000);
        return val;
    }
    
    /**
     * Worksheet "yes" or "no" decides outright. Any other value, including the "global" default
     * for an absent key, defers to the global layer, where only "no" disables the cache.
     */
    public boolean getUseCache() {
        String localVal = this.m_worksheetProperties.getValue("useCache", "global");
        if (localVal.equals("yes")) {
            return true;
        }
        else if (localVal.equals("no")) {
            return false;
        }
        String globalVal = this.m_globalProperties.getValue("useCache", "yes");
        if (globalVal.equals("no")) {
            return false;
        }
        return true;
    }
    
    /**
     * Reads only the worksheet layer; true only when the value is exactly "enterSeed".
     */
    public boolean getFixRandomSeed() {
        String localVal = this.m_worksheetProperties.getValue("randomSeed", "newSeedEveryTime");
        boolean fixSeed = localVal.equals("enterSeed");
        return fixSeed;
    }
    
    /**
     * Worksheet layer only, with no global fallback; an unset key returns an empty string.
     */
    public String getDefaultFileDirectory() {
        String val = m_worksheetProperties.getValue(DEFAULT_FILE_DIR_PROPERTY, "");
        return val;
    }

    public String getWSDDirectory() {
        String val = getWSDDirectoryFromProps(m_worksheetProperties);
        return val;
    }
    
    /**
     * Static so a caller can read the directory from any XTProps without building a manager.
     */
    protected static String getWSDDirectoryFromProps(XTProps props) {
        String val = props.getValue(WSD_DIR_PROPERTY, "");
        return val;
    }

    public String getSplusWorkingChapter() {
        String val = getSplusWorkingChapterFromProps(m_worksheetProperties);
        return val;
    }
    
    protected static String getSplusWorkingChapterFromProps(XTProps props) {
        String val = props.getValue(SPLUS_WORKING_CHAPTER_PROPERTY, "");
        return val;
    }
    
    // properties may have changed, so objects need to get reinitialized
    // not totally safe, since other objects might still have stale pointers!
    protected void clearFormatObjects() {
        m_decimalFormat = null;
        m_scientificFormat = null;
        m_freeDecimalFormat = null;
        m_freeScientificDecimalFormat = null;
        m_decimalFormatSymbols = null;
        m_dateFormatter = null;
        m_dateParser = null;
        m_zeroFormat = null;
    }
    
    /**
     * The pattern and century cutoff are captured once when the formatter is built. Later property
     * changes take effect only after clearFormatObjects, which both setters call.
     */
    public CNKSplusDateFormat getDateFormatter() {
        if (this.m_dateFormatter == null) {
            String dateString = getDateFormatString();
            this.m_dateFormatter = new CNKSplusDateFormat(dateString);
            this.m_dateFormatter.setCenturyCutoff(getCenturyCutoff());
        }
        return this.m_dateFormatter;
    }
    
    /**
     * Built from the parse pattern, not the display pattern, and cached separately from the
     * formatter.
     */
    public CNKSplusDateFormat getDateParser() {
        if (this.m_dateParser == null) {
            String dateString = getDateParseString();
            this.m_dateParser = new CNKSplusDateFormat(dateString);
            this.m_dateParser.setCenturyCutoff(getCenturyCutoff());
        }
        return this.m_dateParser;
    }
    
    public String getViewerRoundingPattern() {
        return getViewerRoundingObject().toPattern();
    }
    
    public String getViewerScientificRoundingPattern() {
        return getViewerScientificRoundingObject().toPattern();
    }
    
    /**
     * Starts from the default-locale symbols and overrides the decimal separator. The grouping
     * separator is replaced only when one is configured; otherwise grouping is switched off in the
     * formats that use these symbols.
     */
    public DecimalFormatSymbols getDecimalFormatSymbols() {
        if (m_decimalFormatSymbols == null) {
            m_decimalFormatSymbols = new DecimalFormatSymbols();
            m_decimalFormatSymbols.setDecimalSeparator(getDecimalSeparator());
            if (getUseThousandsSeparator()) m_decimalFormatSymbols.setGroupingSeparator(getThousandsSeparator());
        }
        return m_decimalFormatSymbols;
    }
    
    /**
     * Built once with the resolved digit count; formatDouble and parseDouble both go through this
     * instance.
     */
    public DecimalFormat getViewerRoundingObject() {
        if (this.m_decimalFormat == null) {
            this.m_decimalFormat = new DecimalFormat();
            initViewerRoundingObject(this.m_decimalFormat);
        }
        return this.m_decimalFormat;
    }
    
    protected void initViewerRoundingObject(DecimalFormat rounder) {
        initViewerRoundingObject(rounder, getNumDigitsInViewers());
    }
    
    /**
     * A non-negative count builds a fixed pattern: 2 digits with grouping gives "#,##0.00",
     * without grouping "#0.00", and 0 digits gives "#,##0" with no decimal point. A negative count
     * applies an empty pattern, groups by 3 when a separator is set, and allows up to 16 fraction
     * digits.
     */
    protected void initViewerRoundingObject(DecimalFormat rounder, int decimalPlaces) {
        // The symbols are set before the pattern is applied, so the pattern is read with the
        // configured separators.
        rounder.setDecimalFormatSymbols(getDecimalFormatSymbols());
        if (decimalPlaces < 0) {
            rounder.applyPattern("");
            rounder.setGroupingSize(3);
            rounder.setGroupingUsed(getUseThousandsSeparator());
            rounder.setMaximumFractionDigits(16);
        }
        else {
            StringBuffer pattern = new StringBuffer("#");
            if (getUseThousandsSeparator())
                pattern.append(",##0");
            else
                pattern.append("0");
            if (decimalPlaces > 0)
                pattern.append(".");
            for (int i = 0 ; i < decimalPlaces ; ++i)
                pattern.append("0");
            rounder.applyPattern(pattern.toString());
        }
    }
    
    public DecimalFormat getViewerScientificRoundingObject() {
        if (this.m_scientificFormat == null) {
            this.m_scientificFormat = new DecimalFormat();
            initViewerScientificRoundingObject(this.m_scientificFormat);
        }
        return this.m_scientificFormat;
    }
    
    protected void initViewerScientificRoundingObject(DecimalFormat rounder) {
        initViewerScientificRoundingObject(rounder, getNumDigitsInViewers());
    }
    
    /**
     * 0 digits gives "0E0", 3 digits gives "0.000E0", so 12345 formats as "1.235E4". A negative
     * count uses an empty pattern with up to 16 fraction digits.
     */
    protected void initViewerScientificRoundingObject(DecimalFormat rounder, int decimalPlaces) {
        rounder.setDecimalFormatSymbols(getDecimalFormatSymbols());
        if (decimalPlaces < 0) {
            rounder.applyPattern("");
            rounder.setMaximumFractionDigits(16);
        } else if (decimalPlaces == 0)
            rounder.applyPattern("0E0");
        else {
            StringBuffer pattern = null;
            pattern = new StringBuffer("0.");
            for (int i = 0 ; i < decimalPlaces ; ++i)
                pattern.append("0");
            pattern.append("E0");
            rounder.applyPattern(pattern.toString());
        }
    }

    // Allows for more variable decimal point.  Mainly used if incoming data
    // points can have different precision
    public DecimalFormat getFreeRoundingObject() {
        if (this.m_freeDecimalFormat == null)
        {
            this.m_freeDecimalFormat = new DecimalFormat();
            initFreeRoundingObject(this.m_freeDecimalFormat);
        }
        return this.m_freeDecimalFormat;
    }
    
    /**
     * No fixed digit count: up to 16 fraction digits, and at least one integer digit, so 0.5
     * prints as "0.5" rather than ".5".
     */
    protected void initFreeRoundingObject(DecimalFormat rounder) {
        rounder.setDecimalFormatSymbols(getDecimalFormatSymbols());
        rounder.applyPattern("");
        rounder.setMaximumFractionDigits(16);
        rounder.setMinimumIntegerDigits(1);
        rounder.setGroupingSize(3);
        rounder.setGroupingUsed(getUseThousandsSeparator());
    }
    
    public DecimalFormat getFreeScientificRoundingObject() {
        if (this.m_freeScientificDecimalFormat == null)
        {
            this.m_freeScientificDecimalFormat = new DecimalFormat();
            initFreeScientificRoundingObject(this.m_freeScientificDecimalFormat);
        }
        return this.m_freeScientificDecimalFormat;
    }
    
    /**
     * Up to 16 fraction digits after a single integer digit, with trailing zeros dropped; e.g.
     * 2.5e7 gives "2.5E7".
     */
    protected void initFreeScientificRoundingObject(DecimalFormat rounder) {
        rounder.setDecimalFormatSymbols(getDecimalFormatSymbols());
        rounder.applyPattern("0.########E0");
        rounder.setMaximumFractionDigits(16);
    }
    
    /**
     * Null, the NA string and "" all map to the NA double, while text that fails to parse gives
     * Double.NaN. Exponent text is normalized first, so "1.5e+3" reaches the parser as "1.5E3".
     */
    public double parseDouble(String val) {
        if (val == null || CNKObj.isStringNA(val) || val.equals("")) return CNKObj.getDoubleNA();
        try {
            String val2 = getCanonicalDoubleExponent(val);
            Number newVal = getViewerRoundingObject().parse(val2);
            return newVal.doubleValue();
        } catch (Exception e) {
            return Double.NaN;
        }
    }
    
    /**
     * The zero text is cached on first use and reset with the other format caches, so it always
     * matches the current pattern.
     */
    public String formatDouble(double val) {
        if (CNKObj.isDoubleNA(val)) return CNKObj.getStringNA();

        // A nonzero value that rounds to the zero string is shown in scientific notation instead.
        String newVal = getViewerRoundingObject().format(val);
        if (m_zeroFormat == null)
            m_zeroFormat = getViewerRoundingObject().format(0L);
        // Example with 2 digits: 0.001 formats as "0.00", which equals the zero text, so the
        // scientific object returns "1.00E-3"; an exact 0 still returns "0.00".
        if (newVal.equals(m_zeroFormat) && (val != 0))
            return getViewerScientificRoundingObject().format(val);
        return newVal;
    }

    /**
     * Values above 1e6 in magnitude, or nonzero below 1e-6, use scientific form; exactly 1e6 stays
     * plain, e.g. "1,000,000" when grouping is on.
     */
    public String formatFreeDouble(double val) {
        if (CNKObj.isDoubleNA(val)) return CNKObj.getStringNA();
        double absVal = Math.abs(val);
        if ((absVal > 1e6) || ((absVal > 0) && (absVal < 1e-6)))
            return getFreeScientificRoundingObject().format(val);
        return getFreeRoundingObject().format(val);
    }

    /**
     * Same NA and NaN rules as parseDouble, but parsed with the free-precision format.
     */
    public double parseFreeDouble(String val) {
        if (val == null || CNKObj.isStringNA(val) || val.equals("")) return CNKObj.getDoubleNA();
        try {
            String val2 = getCanonicalDoubleExponent(val);
            return getFreeRoundingObject().parse(val2).doubleValue();
        }
        catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * Text with no lowercase 'e' and no '+' is returned unchanged. Otherwise it is uppercased, the
     * first "E+" becomes "E", and a leading "+" is dropped unless followed by "-": "+2.5e+3"
     * becomes "2.5E3".
     */
    private String getCanonicalDoubleExponent(String val) {
        if ((val.indexOf('e') < 0) && (val.indexOf('+') < 0)) return val;
        val = val.toUpperCase();
        int eplusIndex = val.indexOf("E+"); // The Number parsers do not handle the E+ string.
        if (eplusIndex >= 0)
            val = val.substring(0,eplusIndex) + 'E' + val.substring(eplusIndex+2);
        if (val.startsWith("+") && !val.startsWith("+-"))
            val = val.substring(1);
        return val;
    }

    /**
     * Fills only blank entries, using the same defaults the getters fall back to, so a filled set
     * resolves exactly as an empty one would.
     */
    protected static void copyBlankWorksheetPropsFromFactoryDefaults(XTProps props) {
        copyBlankWorksheetPropsFromFactoryDefaults( props, MAX_STRING_SIZE_PROPERTY, Integer.toString( 33 ) );
        copyBlankWorksheetPropsFromFactoryDefaults( props, MAX_CATEGORICAL_LEVELS_PROPERTY, Integer.toString( 500 ) );
        copyBlankWorksheetPropsFromFactoryDefaults( props, NUM_DIGITS_PROPERTY, Integer.toString( DEFAULT_NUM_DIGITS_INT ) );
        copyBlankWorksheetPropsFromFactoryDefaults( props, STRING_LEFT_ALIGN_PROPERTY, Boolean.toString( DEFAULT_STRING_LEFT_ALIGN ) );
        copyBlankWorksheetPropsFromFactoryDefaults( props, DATE_PARSE_STRING_PROPERTY, "%m[/][.]%d[/][,]%y [%H[:%M[:%S[.%N]]]] [%p]" );
        copyBlankWorksheetPropsFromFactoryDefaults( props, DATE_FORMAT_STRING_PROPERTY, "%02m/%02d/%Y %02H:%02M:%02S" );
        copyBlankWorksheetPropsFromFactoryDefaults( props, CENTURY_CUTOFF_PROPERTY, Integer.toString( 1950 ) );
        copyBlankWorksheetPropsFromFactoryDefaults( props, DECIMAL_SYMBOLS_PROPERTY, DEFAULT_DECIMAL_SYMBOLS );
        copyBlankWorksheetPropsFromFactoryDefaults( props, MAX_BUFFER_MB_PROPERTY, Integer.toString( 10 ) );
        copyBlankWorksheetPropsFromFactoryDefaults( props, "rowsToChunk", "10000" );
        copyBlankWorksheetPropsFromFactoryDefaults( props, "useCache", "yes" );
    }
    
    /**
     * A non-blank existing value is never overwritten.
     */
    protected static void copyBlankWorksheetPropsFromFactoryDefaults(XTProps props, String propName, String newVal)
    {
        String oldVal = props.getValue(propName, "");
        if (oldVal == null || oldVal.equals(""))
            props.set( propName, newVal);
    }
    
    /**
     * Copies the same eleven keys as the factory-default helper, but takes the values from
     * globalProps.
     */
    protected static void copyBlankWorksheetPropsFromGlobalProps(XTProps props, XTProps globalProps) {
        copyBlankWorksheetPropsFromGlobalProps( props, globalProps, MAX_STRING_SIZE_PROPERTY );
        copyBlankWorksheetPropsFromGlobalProps( props, globalProps, MAX_CATEGORICAL_LEVELS_PROPERTY );
        copyBlankWorksheetPropsFromGlobalProps( props, globalProps, NUM_DIGITS_PROPERTY );
        copyBlankWorksheetPropsFromGlobalProps( props, globalProps, STRING_LEFT_ALIGN_PROPERTY );
        copyBlankWorksheetPropsFromGlobalProps( props, globalProps, DATE_PARSE_STRING_PROPERTY );
        copyBlankWorksheetPropsFromGlobalProps( props, globalProps, DATE_FORMAT_STRING_PROPERTY );
        copyBlankWorksheetPropsFromGlobalProps( props, globalProps, CENTURY_CUTOFF_PROPERTY );
        copyBlankWorksheetPropsFromGlobalProps( props, globalProps, DECIMAL_SYMBOLS_PROPERTY );
        copyBlankWorksheetPropsFromGlobalProps( props, globalProps, MAX_BUFFER_MB_PROPERTY );
        copyBlankWorksheetPropsFromGlobalProps( props, globalProps, "rowsToChunk" );
        copyBlankWorksheetPropsFromGlobalProps( props, globalProps, "useCache" );
    }
    
    /**
     * When the global value is also blank, the key is set to "" and stays unset.
     */
    protected static void copyBlankWorksheetPropsFromGlobalProps(XTProps props, XTProps globalProps, String propName)
    {
        String oldVal = props.getValue(propName, "");
        if (oldVal == null || oldVal.equals("")) {
            String newVal = globalProps.getValue(propName, "");
            props.set( propName, newVal);
        }
    }

    /**
     * Blanks the same eleven keys, so every worksheet getter that reads them falls back to the
     * global layer.
     */
    protected static void setWorksheetPropsToBlank(XTProps props)
    {
        props.set( MAX_STRING_SIZE_PROPERTY, "");
        props.set( MAX_CATEGORICAL_LEVELS_PROPERTY, "");
        props.set( NUM_DIGITS_PROPERTY, "");
        props.set( STRING_LEFT_ALIGN_PROPERTY, "");
        props.set( DATE_PARSE_STRING_PROPERTY, "");
        props.set( DATE_FORMAT_STRING_PROPERTY, "");
        props.set( CENTURY_CUTOFF_PROPERTY, "");
        props.set( DECIMAL_SYMBOLS_PROPERTY, "");
        props.set( MAX_BUFFER_MB_PROPERTY, "");
        props.set( "rowsToChunk", "");
        props.set( "useCache", "");
    }
    
    /**
     * Used to indicate if Miner is running interactively.
     *
     * @return            true if Miner is running interactively
     */
    public static boolean isInteractive() { return MinerApp.isInteractive(); }

    /**
     * Used to indicate if MINER is running on solaris os.
     *
     * @return            true if os is solaris
     */
    public static boolean isSolarisOS() { return MinerApp.isSolarisOS();  }

    /**
     * Used to indicate if MINER is running on windows os.
     *
     * @return            true if os is windows
     */
    public static boolean isWindowsOS() { return MinerApp.isWindowsOS(); }

    /**
     * Used to indicate the directory associated with the current user
     *
     * @return            the directory associated with the current user
     */
    public static String getUserHome() { return MinerApp.getUserHome(); }

    /**
     * Used to indicate the name of the current user
     *
     * @return            the name of the current user
     */
    public static String getUserName() { return MinerApp.getUserName(); }

    /**
     * Used to indicate the installation directory for the 
     * current Miner installation.
     *
     * @return            the installation directory for current Miner
     */
    public static String getMinerHome() { return MinerApp.getSprimeHome(); }

    /**
     * Used to indicate the current default working directory.
     * 
     * @return            the default working directory for Miner
     */
    public static String getWorkDir() { return MinerApp.getWorkDir(); }

    /**
     * Used to indicate the current settings directory for 
     * the current Miner session.
     *
     * @return            the current session's settings directory.
     */
    public static String getSettingsDir() { return MinerApp.getSettingsDir(); }

    /**
     * Used to indicate the current temporary directory.
     *
     * @return            the current temp directory.
     */
    public static String getTempDir() { return MinerApp.getTempDir(); }
}
