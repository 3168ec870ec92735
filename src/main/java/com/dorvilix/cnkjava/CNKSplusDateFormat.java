/*
 * Converts between text and time-date longs (epoch milliseconds) using one %-spec format string,
 * which serves both for parsing and for output. Parsing walks the format recursively, treats each
 * [ ] clause as optional, and gathers the parsed values in pooled CalendarFields objects. Only a
 * clause that succeeds has its values merged into its parent. The values are then applied to a
 * non-lenient calendar that starts at CNKObj.getDoubleDateEpoch(). Formatting loads the same
 * calendar from the millisecond value and appends each spec through output_one into a reused
 * buffer. Each instance mutates its calendar, date and buffer, so the static default helpers
 * synchronize on the shared instance around every call.
 */
package com.dorvilix.cnkjava;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Stack;
import java.util.TimeZone;

/**
 * This class handles the string translation details for converting strings
 * into time date values as well as converting timedate values into strings.
 */
public class CNKSplusDateFormat
{
  /**
   * Holds values indexed by Calendar field constants, a set flag per field and an optional zone id
   * read from the input. Instances are pooled in a static stack so the recursive parse does not
   * allocate one per optional clause.
   */
  private static class CalendarFields
  {
    /**
     * Shared by every formatter instance and guarded by synchronizing on itself; borrow pops or
     * creates, return pushes.
     */
    private static Stack m_cache = new Stack();
    public static CalendarFields borrowCalendarFields()
    {
      CalendarFields val = null;
      synchronized(m_cache) {
        if (m_cache.empty()) {
          val = new CalendarFields();
        } else {
          val = (CalendarFields)m_cache.pop();
        }    
      }
      // Cleared on every borrow so a reused instance never carries set fields or a zone from an
      // earlier parse.
      val.clear();
      return val;
    }
    /**
     * A null argument is ignored. The caller must not touch the object after returning it, because
     * the next borrow may hand it to another parse.
     */
    public static void returnCalendarFields(CalendarFields cal)
    {
      if (cal != null) {
        synchronized (m_cache) {
          m_cache.push(cal);
        }
      }
    }
    
    /**
     * Only entries whose m_fieldSet flag is true carry meaning; clear() resets the flags but
     * leaves stale values here.
     */
    private int[] m_fieldVals = new int[Calendar.FIELD_COUNT];
    private boolean[] m_fieldSet = new boolean[Calendar.FIELD_COUNT];
    private String m_zone = null;
    public CalendarFields()
    {
      clear();
    }
    /**
     * Merges the result of a successful optional clause into the parent. Unset fields and a null
     * zone leave the parent's existing values in place, so a later clause overrides an earlier one
     * only for what it actually read.
     */
    public void copySetFieldsFromOther(CalendarFields other)
    {
      for (int i = 0; i < m_fieldSet.length; ++i) {
        if (other.m_fieldSet[i]) {
          m_fieldVals[i] = other.m_fieldVals[i];
          m_fieldSet[i] = true;
        }
      }
      if (other.m_zone != null) {
        m_zone = other.m_zone;
      }
    }
    public String getZone()
    {
      return m_zone;
    }
    public void setZone(String val)
    {
      m_zone = val;
    }
    /**
     * Records the value and marks the field as present, so copySetFieldsFromOther and
     * setCalendarFromFields will carry it.
     */
    public void set(int index, int val)
    {
      m_fieldVals[index] = val;
      m_fieldSet[index] = true;
    }
    public int get(int index)
    {
      return m_fieldVals[index];
    }
    /**
     * Values are not zeroed; once the flags are false they are never read.
     */
    public void clear()
    {
      for (int i = 0; i < m_fieldSet.length; ++i) {
        m_fieldSet[i] = false;
      }
      m_zone = null;
    }
    /**
     * This clears the AM_PM flag as a side effect, so it is meant to run once per parse. Example:
     * hour 3 with PM becomes 15, and hour 12 with AM becomes 0. Hour 13 with PM stays 13, because
     * only hours below 12 are shifted. An AM_PM value read without an hour is dropped.
     */
    public void setCalendarFromFields(Calendar cal)
    {
      // special adjustment, the hour of day depends on both hour and am/pm
      if (m_fieldSet[Calendar.AM_PM]) {
        if (m_fieldSet[Calendar.HOUR_OF_DAY]) {
          int am_pm = m_fieldVals[Calendar.AM_PM];
          int hour = m_fieldVals[Calendar.HOUR_OF_DAY];
          if (am_pm == Calendar.PM && hour < 12) {
            hour += 12;
          } else if (am_pm == Calendar.AM && hour == 12) {
            hour = 0;
          }
          m_fieldVals[Calendar.HOUR_OF_DAY] = hour;
        }
        // Clearing the flag keeps the loop below from passing AM_PM to the calendar; the hour of
        // day already carries it.
        m_fieldSet[Calendar.AM_PM] = false;
      }
      // a zone read from the input is the zone the fields are in
      if (m_zone != null) {
        cal.setTimeZone(TimeZone.getTimeZone(m_zone));
      }
      // set calendar from fields
      for (int i = 0; i < m_fieldSet.length; ++i) {
        if (m_fieldSet[i]) {
          cal.set(i, m_fieldVals[i]);
        }
      }
    }
  } 
  
  /**
   * The parse default: month, then an optional '/' or '.', then day, then an optional '/' or ',',
   * then a year expanded by the century cutoff. An optional time hour[:minute[:second[.fraction]]]
   * and an optional am/pm marker follow.
   */
  public static final String DEFAULT_DATE_PARSE_STRING = "%m[/][.]%d[/][,]%y [%H[:%M[:%S[.%N]]]] [%p]";
  public static final String DEFAULT_DATE_FORMAT_STRING = "%02m/%02d/%Y %02H:%02M:%02S";
  /**
   * A two-digit year below 50 maps into the 2000s and anything else into the 1900s: 49 gives 2049
   * and 50 gives 1950.
   */
  public static final int DEFAULT_CENTURY_CUTOFF = 1950;
  
  private static final String[] m_defaultAmPmStrings = {"AM", "PM"};
  private static final String[] m_defaultMonthStrings =
      {"January", "February", "March", "April", "May", "June", "July", "August",
    "September", "October", "November", "December"};
  private static final String[] m_defaultMonthAbbStrings =
      {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
    "Nov", "Dec"};
  private static final String[] m_defaultWeekdayStrings =
      {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
  private static final String[] m_defaultWeekdayAbbStrings =
      {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
  
  /**
   * Shared instances created in the static block below; the static default conversion methods
   * delegate to them.
   */
  private static CNKSplusDateFormat m_defaultParser = null;
  private static CNKSplusDateFormat m_defaultFormatter = null;
  
  public static CNKSplusDateFormat getDefaultParser()
  {
    return m_defaultParser;
  }
  /**
   * Passing null makes defaultConvertStringToTimeDate return the NA time-date until another parser
   * is set.
   */
  public static void setDefaultParser(CNKSplusDateFormat val)
  {
    m_defaultParser = val;
  }
  public static CNKSplusDateFormat getDefaultFormatter()
  {
    return m_defaultFormatter;
  }
  public static void setDefaultFormatter(CNKSplusDateFormat val)
  {
    m_defaultFormatter = val;
  }
  /**
   * Returns the NA time-date when no default parser exists or parsing throws. It locks the parser
   * because convertStringToTimeDate mutates the instance's calendar.
   */
  public static long defaultConvertStringToTimeDate(String str)
  {
    if (m_defaultParser == null) {
      return CNKObj.getTimeDateNA();
    }
    long td;
    CNKSplusDateFormat parser = m_defaultParser;
    try {
      synchronized (parser) {
        td = parser.convertStringToTimeDate(str);
      }
      return td;
    } catch (Exception ex) {
      return CNKObj.getTimeDateNA();
    }
  }
  /**
   * The static field is read once into a local, so the null check and the call use the same
   * instance even if another thread replaces the default.
   */
  public static String defaultConvertTimeDateToString(long td)
  {
    CNKSplusDateFormat formatter = m_defaultFormatter;
    if (formatter == null) {
      return CNKObj.getStringNA();
    }
    String str;
    synchronized (formatter) {
      str = formatter.convertTimeDateToString(td);
    }
    return str;
  }
  /**
   * The same locking and NA rules as defaultConvertTimeDateToString, applied to a day-count input.
   */
  public static String defaultConvertJulianDateToString(double jul)
  {
    CNKSplusDateFormat formatter = m_defaultFormatter;
    if (formatter == null) {
      return CNKObj.getStringNA();
    }
    String str;
    synchronized (formatter) {
      str = formatter.convertJulianDateToString(jul);
    }
    return str;
  }
  
  /**
   * The int-array pool has no initializer on its declaration, so it is created here; any parse
   * before this would fail on a null lock.
   */
  static
  {
    m_defaultParser = new CNKSplusDateFormat();
    m_defaultParser.setFormat(DEFAULT_DATE_PARSE_STRING);
    m_defaultFormatter = new CNKSplusDateFormat();
    m_defaultFormatter.setFormat(DEFAULT_DATE_FORMAT_STRING);
    m_oneIntArrayCache = new Stack();
  }
  
  //________________test______________________________________________________
  
  public static void main(String[] args)
  {			
    // A sample harness: it parses each string and prints either "parse error" or a reference
    // rendering next to this class's output with every output spec.
    String[] dateStrings = {
        "1/1/1900 00:00:00", "1/1/1900 03:03:03", "1/1/1900 15:15:15", "1/15/1900 00:00:00",
        "1/15/1900 03:03:03", "1/15/1900 15:15:15", "8/15/1900 00:00:00", "8/15/1900 03:03:03",
        "8/15/1900 15:15:15",
        "1/1/1935 00:00:00", "1/1/1935 03:03:03", "1/1/1935 15:15:15", "1/15/1935 00:00:00",
        "1/15/1935 03:03:03", "1/15/1935 15:15:15", "8/15/1935 00:00:00", "8/15/1935 03:03:03",
        "8/15/1935 15:15:15",
        "1/1/1995 00:00:00", "1/1/1995 03:03:03", "1/1/1995 15:15:15", "1/15/1995 00:00:00",
        "1/15/1995 03:03:03", "1/15/1995 15:15:15", "8/15/1995 00:00:00", "8/15/1995 03:03:03",
        "8/15/1995 15:15:15",
        "1/2/1923 3:45 pm", "1/2/1923 3:45pm", "1/2/1923 3:45pm ", "  1/2/1923 3:45:34.234    am ",
        "Jan 3 2003 13:54", "Jan 3 2003 13:54 pm", "Jan 3 2003 13:54 am", 
        "Jan 3 2003 12 am", "Jan 3 2003 12 pm",
        "ja.3,65 1:23:45", "fe 3,65 1:23:45", "fe 30,65 1:23:45",
        "marchx 34", "march 3 23",
        "5/23/02 4:50pm", "5/24/02 4:50pm", "5/25/02 4:50pm","5/26/02 4:50pm",
        "1/1/02","3/31/02","4/1/02","7/1/02","12/31/02",  "5/23/02 12:30am",
        "5/23/02 1:30am", "5/23/02 12:30pm", "2/29/2007", "11/65/2007",
        "5/23/02 1:30pm", "" 
    };
    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    cal.setLenient(false);
    dateFormat.setCalendar(cal);
    CNKSplusDateFormat fm = new CNKSplusDateFormat();
    // Wrapping the whole pattern in brackets makes every element optional, so partial inputs such
    // as "march 3 23" can still match.
    fm.setFormat("[%m[/][.]%d[/][,]%y [%H[:%M[:%S[.%N]]]] [%p]]");
    CNKSplusDateFormat outfm = new CNKSplusDateFormat();
    // Splits into a standard-time name "SZ" for %Z and %z and a DST name "DZ" that %z uses when
    // the calendar reports a DST offset.
    outfm.setZoneString("SZ/DZ");
    outfm.setFormat("%02m/%02d/%Y %02H:%02M:%02S.%03N || a=%a,A=%A,b=%b,B=%B,C=%C,d=%d,D=%D,"
        +"H=%H,I=%I,m=%m,M=%M,N=%N,p=%p,q=%q,Q=%Q,S=%S,y=%y,Y=%Y,z=%z,Z=%Z,%%,%4A,%1d");
  	for (int i = 0; i < dateStrings.length; ++i) {
  		long dt = fm.convertStringToTimeDate(dateStrings[i]);
  		boolean ok = !CNKObj.isTimeDateNA(dt);
  		System.out.print(dateStrings[i] + " -> ");
  		if (!ok) {
  			System.out.println("parse error");
  		} else {
  		  // A SimpleDateFormat on a non-lenient GMT calendar serves as an independent reference
  		  // for the parsed millisecond value.
  		  String outStr = dateFormat.format(new Date(dt));
  		  String cOut = outfm.convertTimeDateToString(dt);
        System.out.println(outStr + " -> " + (CNKObj.isStringNA(cOut) ? "err" : cOut));
  		}
  	}
  }
  //___________________________________________________________________________
  
  private Calendar m_calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
  /**
   * Reused by convertTimeDateToString, like m_buf below; together with m_calendar this makes an
   * instance unsafe to share without external locking.
   */
  private Date m_date = new Date();
  private StringBuffer m_buf = new StringBuffer();
  private String m_format = DEFAULT_DATE_PARSE_STRING;
  /**
   * Used both when parsing %y (two-digit expansion) and when formatting %y (choosing between two
   * and four digits).
   */
  private int m_centuryCutoff = DEFAULT_CENTURY_CUTOFF;
  private String[] m_amPmStrings = m_defaultAmPmStrings;
  private String[] m_monthStrings = m_defaultMonthStrings;
  private String[] m_monthAbbStrings = m_defaultMonthAbbStrings;
  private String[] m_weekdayStrings = m_defaultWeekdayStrings;
  private String[] m_weekdayAbbStrings = m_defaultWeekdayAbbStrings;
  /**
   * Set only through setZoneString and read only by the %z and %Z output specs; parsing never
   * touches these.
   */
  private String m_zoneString = null;
  private String m_zoneDSTString = null;
  
  /**
   * Non-lenient mode makes out-of-range fields, such as day 65 in "11/65/2007", throw when the
   * time is computed, so the parse returns NA instead of rolling over.
   */
  public CNKSplusDateFormat()
  {
    m_calendar.setLenient(false);
  }
  public CNKSplusDateFormat(String format)
  {
    m_calendar.setLenient(false);
    m_format = format;
  }
  public Calendar getCalendar()
  {
    return m_calendar;
  }  
  /**
   * The supplied calendar's zone becomes the base zone for parsing and output, and the calendar is
   * switched to non-lenient.
   */
  public void setCalendar(Calendar val)
  {
    m_calendar = val;
    m_calendar.setLenient(false);
  }
  public String getFormat()
  {
    return m_format;
  }
  /**
   * The same string drives both parse_input and mdyt_format, but the accepted specs differ (for
   * example %p and %y exist in both, while %q and %a exist only in output).
   */
  public void setFormat(String val)
  {
    m_format = val;
  }
  public int getCenturyCutoff()
  {
    return m_centuryCutoff;
  }
  public void setCenturyCutoff(int val)
  {
    m_centuryCutoff = val;
  }
  public void setAmPmStrings(String[] val)
  {
    m_amPmStrings = val;
  }
  public void setMonthStrings(String[] val)
  {
    m_monthStrings = val;
  }
  public void setMonthAbbStrings(String[] val)
  {
    m_monthAbbStrings = val;
  }
  public void setWeekdayStrings(String[] val)
  {
    m_weekdayStrings = val;
  }
  public void setWeekdayAbbStrings(String[] val)
  {
    m_weekdayAbbStrings = val;
  }
  /**
   * "EST/EDT" gives standard "EST" and DST "EDT"; without a slash, both names get the whole
   * string. A null argument throws on indexOf.
   */
  public void setZoneString(String str)
  {
    int slash_pos = str.indexOf('/');
    if (slash_pos < 0) {
      m_zoneString = str;
      m_zoneDSTString = str;
    } else {
      m_zoneDSTString = str.substring(slash_pos + 1);
      m_zoneString = str.substring(0, slash_pos);
    }
  }
  /**
   * Trims the input and parses it against the whole format from position 0 with stop char 0, which
   * requires both strings to be fully consumed. On success it applies the fields to the calendar.
   * Pooled objects are returned before the result is handed back.
   */
  public long convertStringToTimeDate(String str)
  {
    if (str == null || CNKObj.isStringNA(str)) {
      return CNKObj.getTimeDateNA();
    }
    CalendarFields cf = CalendarFields.borrowCalendarFields();
    int[] recurseInposArray = borrowOneIntArray();  
    int[] recurseFormposArray = borrowOneIntArray();
    recurseInposArray[0] = 0;
    recurseFormposArray[0] = 0;
    boolean ok = parse_input(str.trim(), recurseInposArray, m_format, recurseFormposArray, (char)0, cf);
    long dt;
    if (ok) {
      // The zone is saved first because setCalendarFromFields switches the calendar to any zone
      // parsed with %Z.
      TimeZone zone = m_calendar.getTimeZone();
      // clear() removes fields left over from a previous parse or format so they cannot leak into
      // this result.
      m_calendar.clear();
      try {
        m_calendar.setTimeInMillis(CNKObj.getDoubleDateEpoch()); // fields missing from the input keep the epoch's values
        cf.setCalendarFromFields(m_calendar);
        dt = m_calendar.getTimeInMillis();
      } catch (Exception ex) {
        dt = CNKObj.getTimeDateNA();
      }
      m_calendar.setTimeZone(zone); // a zone read from the input holds for that input only
    } else {
      dt = CNKObj.getTimeDateNA();
    }
    CalendarFields.returnCalendarFields(cf);
    returnOneIntArray(recurseInposArray);  
    returnOneIntArray(recurseFormposArray);    
    return dt;
  }
  /**
   * setTime recomputes every calendar field from the millisecond value in the calendar's zone;
   * mdyt_format then reads them through output_one.
   */
  public String convertTimeDateToString(long td)
  {
    if (CNKObj.isTimeDateNA(td)) {
      return CNKObj.getStringNA();
    }
    m_date.setTime(td);
    m_calendar.setTime(m_date); // this clears and sets fields
    // The buffer is reused across calls, so it must be emptied before each format.
    m_buf.setLength(0);
    boolean ok = mdyt_format(m_buf);
    if (ok) {
      return m_buf.toString();
    } else {
      return CNKObj.getStringNA();
    }
  }
  /**
   * The value is taken as days and multiplied by 86,400,000 ms per day, then truncated toward zero
   * by the cast. For example, 1.5 gives 129,600,000 ms, i.e. 36 hours after the millisecond epoch.
   */
  public String convertJulianDateToString(double jul)
  {
    if (CNKObj.isDoubleNA(jul)) {
      return CNKObj.getStringNA();
    }
    long td = (long)(jul*(24*60*60*1000));
    String str = convertTimeDateToString(td);
    return str;
  }
  
  //#####################  start of parsing code #########################
  
  private static Stack m_oneIntArrayCache;
  /**
   * These one-element arrays serve as in/out position arguments, so a recursive call can report
   * how far it consumed the input and the format.
   */
  private static int[] borrowOneIntArray()
  {
    synchronized (m_oneIntArrayCache) {
      if (m_oneIntArrayCache.empty()) {
        return new int[1];
      } else {
        return (int[])m_oneIntArrayCache.pop();
      }
    }
  }
  private static void returnOneIntArray(int[] val)
  {
    if (val != null) {
      synchronized (m_oneIntArrayCache) {
        m_oneIntArrayCache.push(val);
      }
    }
  }
  
  /**
   * Walks m_format from formposArray[0] and the input from inposArray[0] until the format ends or
   * stopchar is met (']' inside an optional clause). It writes both positions back and returns
   * whether this level matched.
   */
  private boolean parse_input(String input_string, int[] inposArray, String format_string,
      int[] formposArray, char stopchar, CalendarFields cal)
  {
    if (input_string == null || m_format == null || cal == null) {
      return false;
    }
    int formpos = formposArray[0];
    int inpos = inposArray[0];
    
    // loop thru the format string and parse the input string
    while (formpos < m_format.length() && m_format.charAt(formpos) != stopchar) {
      // handle [] optional elements
      if (m_format.charAt(formpos) == '[') {
        // Uses a fresh field set so that values parsed by a clause that later fails never reach
        // cal; they are merged only after success.
        CalendarFields newCal = CalendarFields.borrowCalendarFields();
        ++formpos;
        // recurse thru the optional clause
        int[] recurseInposArray = borrowOneIntArray();  
        int[] recurseFormposArray = borrowOneIntArray();
        recurseInposArray[0] = inpos;
        recurseFormposArray[0] = formpos;
        if (parse_input(input_string, recurseInposArray, m_format, recurseFormposArray, ']', newCal)) {
          // the recursion succeeded
          inpos = recurseInposArray[0];
          formpos = recurseFormposArray[0];
          // set them all in the cal 
          cal.copySetFieldsFromOther(newCal);
          CalendarFields.returnCalendarFields(newCal);
          returnOneIntArray(recurseInposArray);  
          returnOneIntArray(recurseFormposArray);
          continue;
        }
        CalendarFields.returnCalendarFields(newCal);
        returnOneIntArray(recurseInposArray);  
        returnOneIntArray(recurseFormposArray);
        // the recursion failed so eat the optional code
        int depth = 1;
        int nextlbr = m_format.indexOf('[', formpos);
        int nextrbr = m_format.indexOf(']', formpos);
        while (depth > 0) {
          if (nextrbr < 0) {
            return false;
          } else if (nextlbr >= 0 && nextlbr < nextrbr) {
            ++depth;
            nextlbr = m_format.indexOf('[', nextlbr+1);
          } else {
            --depth;
            if (depth > 0) {
              nextrbr = m_format.indexOf(']', nextrbr+1);
            }
          }
        }
        if (nextrbr >= 0) {
          formpos = nextrbr + 1;
        } else {
          return false; 
        }
        // handle spaces
      } else if (Character.isSpaceChar(m_format.charAt(formpos))) {
        ++formpos;
      } else {
        while (inpos < input_string.length() && Character.isSpaceChar(input_string.charAt(inpos))) {
          ++inpos;
        }
        // handle the % sign
        if (m_format.charAt(formpos) == '%') {
          int width = -1;
          char delim = 0;
          ++formpos;
          // exception for the %%,%[,%] sequences
          if (m_format.charAt(formpos) == '%' || m_format.charAt(formpos) == '[' || m_format.charAt(formpos) == ']') {
            if (input_string.charAt(inpos) != m_format.charAt(formpos)) {
              return false;
            }
            ++inpos;
            ++formpos; 
            continue;
          }
          // input string width spec
          if (m_format.charAt(formpos) == ':') {
            width = -2;
            delim = m_format.charAt(formpos+1);
            formpos += 2;
          } else if (m_format.charAt(formpos) == '$') {
            width = -3;
            formpos++;
            // width specification (fixed width)
          } else {
            int endpos = formpos;
            while (Character.isDigit(m_format.charAt(endpos))) {
              ++endpos;
            }
            if (endpos > formpos) {
              String widthStr = m_format.substring(formpos, endpos);
              try {
                width = Integer.parseInt(widthStr);
                formpos = endpos;
              } catch (Exception ex) {
                return false;
              }
            }
          }
          char specChar = m_format.charAt(formpos++); // get the spec
          // A separate array, so input_one's advance is adopted only after it succeeds.
          int[] specInposArray = new int[1];
          specInposArray[0] = inpos;
          if (!input_one(input_string, specInposArray, specChar, width, delim, cal)) {
            return false;
          }
          inpos = specInposArray[0];
        } else {
          // Literal format characters must match the input exactly and case-sensitively.
          if (inpos >= input_string.length() || input_string.charAt(inpos) != m_format.charAt(formpos)) {
            return false;
          }
          ++inpos;
          ++formpos;
          continue;
        }
      }
    }
    inposArray[0] = inpos;
    formposArray[0] = formpos;
    
    // At the top level, success needs both strings used up, so trailing input such as an unmatched
    // word makes the whole parse fail.
    if (stopchar == 0 && formpos >= m_format.length() && inpos >= input_string.length()) {
      return true;
    } else if (formpos < m_format.length() && m_format.charAt(formpos) == stopchar) {
      ++formpos;
      formposArray[0] = formpos;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Reads one field at inposArray[0], finds its end from the width mode or the spec's character
   * class, and converts and stores it in cal. On success it advances inposArray[0] to the field's
   * end. A width of 0 is rejected.
   */
  private boolean input_one(String input_string, int[] inposArray, char spec_char, int width, char delim, CalendarFields cal) {
    int tmplng = 0;
    // check parameters for errors
    if (input_string == null || inposArray == null || cal == null || width == 0) {
      return false;
    }
    // skip spaces in the input string
    int inpos = inposArray[0];
    while (inpos < input_string.length() && Character.isSpaceChar(input_string.charAt(inpos))) {
      ++inpos;
    }
    // handle text
    if (spec_char == 'w') {
      while (inpos < input_string.length() && !Character.isSpaceChar(input_string.charAt(inpos))) {
        ++inpos;
      }
      inposArray[0] = inpos;
      return true;
    }
    // input string width
    int endpos;
    // -1 means the type is not yet known, 0 means text and 1 means digits; the switch below
    // resolves -1 for the explicit-width modes.
    int isnum = -1;
    if (width == -2) {
      // When delim is absent, indexOf gives -1 and the empty-field check below rejects the field.
      endpos = input_string.indexOf(delim, inpos);
    } else if (width == -3) {
      endpos = input_string.length();
    } else if (width > 0) {
      endpos = inpos + width;
      // variable width
    } else {
      // Variable width stops where the character class changes: in "3:45pm", %M reads "45" and
      // stops at 'p', then %p reads "pm". %m takes a digit run or a letter run depending on its
      // first character.
      switch(spec_char) {
        case 'c':
          isnum = 0;
          endpos = inpos+1;
          break;
        case 'm':
          endpos = inpos;
          isnum = (endpos < input_string.length() && Character.isDigit(input_string.charAt(endpos))) ? 1 : 0;
          if (isnum != 0) {
            while (endpos < input_string.length() && Character.isDigit(input_string.charAt(endpos))) { 
              ++endpos;
            }
            isnum = 1;
          } else {
            while (endpos < input_string.length() && Character.isLetter(input_string.charAt(endpos))) { 
              ++endpos;
            }
          }
          break;
        case 'd':
        case 'y':
        case 'Y':
        case 'n':
        case 'H':
        case 'M':
        case 'S':
        case 'N':
          isnum = 1;
          endpos = inpos;
          while (endpos < input_string.length() && Character.isDigit(input_string.charAt(endpos))) {
            ++endpos;
          }
          break;
        case 'p':
        case 'Z':
          isnum = 0;
          endpos = inpos;
          while (endpos < input_string.length() && !Character.isSpaceChar(input_string.charAt(endpos))) {
            ++endpos;
          }
          break;
        default:
          return false;
      }
    }
    // check input field type
    if (isnum == -1) {
      switch(spec_char) {
        case 'Y':
        case 'd': 
        case 'y':
        case 'n':
        case 'H':
        case 'M':
        case 'S':
        case 'N':
          isnum = 1;
          break;
        case 'c':
        case 'Z':
        case 'p':
          isnum = 0;
          break;
        case 'm':
          isnum = (Character.isDigit(input_string.charAt(inpos)) ? 1 : 0);
          if (isnum != 0) {
            isnum = 1;
          }
          break;
        default:
          return false;
      }
    }
    // An empty field fails, for example %d positioned at a letter.
    if (endpos <= inpos) {
      return false;
    }
    // width now holds the actual field length, which %N uses below to scale fractions.
    width = endpos - inpos;
    // A fixed width longer than the remaining input fails rather than reading past the end.
    if ((input_string.length() - inpos) < width) {
      return false;
    }
    // Every character must be a digit, so signs and embedded spaces are rejected. Integer.parseInt
    // also rejects digit runs beyond int range.
    if (isnum != 0) {
      for (int pos = inpos; pos < endpos; ++pos) {
        if (!Character.isDigit(input_string.charAt(pos))) {
          return false;
        }
      }
      String numStr = input_string.substring(inpos, endpos);
      try {
        tmplng = Integer.parseInt(numStr);
      } catch(Exception ex) {
        return false;
      }
    }
    // set the correct member
    switch(spec_char) {
      case 'Y': cal.set(Calendar.YEAR, tmplng); break;
      case 'm':
        if (isnum != 0) { // check for valid month
          if (tmplng < 1 || tmplng > 12) {
            return false; 
          } else {
            cal.set(Calendar.MONTH, tmplng-1);
          }
        } else {
          // Month names are matched as case-insensitive prefixes of the full names, so "fe" gives
          // February. "ma" fits both March and May and fails as ambiguous, and "marchx" is longer
          // than "March" and fails.
          int monthNum = match_index(input_string.substring(inpos, endpos), m_monthStrings);
          if (monthNum >= 1) {
            cal.set(Calendar.MONTH, monthNum-1);
          } else {
            return false;
          }
        }
        break;
      case 'd': cal.set(Calendar.DAY_OF_MONTH, tmplng); break;
      case 'c': break;
      // With cutoff 1950, 65 becomes 1965 and 2 becomes 2002; values of 100 or more, such as 1923,
      // are used as full years.
      case 'y':
        if (tmplng < 100) {
          if (tmplng < (m_centuryCutoff%100)) {
            tmplng += 100 + (m_centuryCutoff/100)*100;
          } else {
            tmplng += (m_centuryCutoff/100)*100;
          }      
        }
        cal.set(Calendar.YEAR, tmplng);
        break;
      case 'n': cal.set(Calendar.MILLISECOND, tmplng); break;
      case 'H': cal.set(Calendar.HOUR_OF_DAY, tmplng); break;
      case 'M': cal.set(Calendar.MINUTE, tmplng); break;
      // Fractional seconds are scaled by digit count: "2" gives 200 ms, "23" gives 230 ms and
      // "234" stays 234; three or more digits are used unscaled.
      case 'N': {
        int ms = tmplng;
        if (width == 1) { 
          ms *= 100; 
        } else if (width == 2) {
          ms *= 10; 
        }
        cal.set(Calendar.MILLISECOND, ms);
      } break;
      case 'S': cal.set(Calendar.SECOND, tmplng); break;
      // match_index returns 1 for the first string and 2 for the second; the position is advanced
      // here because these branches return before the shared advance at the end.
      case 'p': {
        int len = match_index(input_string.substring(inpos, endpos), m_amPmStrings);
        if (len == 1) {
          cal.set(Calendar.AM_PM, Calendar.AM);
          inposArray[0] = endpos;
          return true;
        }
        if (len == 2) {
          cal.set(Calendar.AM_PM, Calendar.PM);
          inposArray[0] = endpos;
          return true;
        }
        return false;
      }
      // The zone text is stored as-is and later resolved with TimeZone.getTimeZone, which falls
      // back to GMT for an unknown id.
      case 'Z': {
        String zone = input_string.substring(inpos, endpos);
        cal.setZone(zone);
      } break;
      default:
        return false;
    }
    inposArray[0] = endpos;
    return true;
  }

  /**
   * Returns the 1-based index of the only entry that the input is a case-insensitive prefix of, or
   * 0 if no entry or more than one entry fits. this_matched is the last matching index, so every
   * full-prefix candidate scores our_len-1. A one-character input scores 0, which equals the
   * starting most_matched, so it never counts as unique.
   */
  private int match_index(String match_str, String[] str_array)
  {
    if (str_array == null || match_str == null) return 0;
    int which_matched = -1;
    int most_matched = 0;
    int unique = 0;
    int our_len = match_str.length();
    int array_len = str_array.length;
    
    for (int i = 0; i < array_len; ++i) {
      if (str_array[i] == null) {
        continue;
      }
      int j;
      int this_len = str_array[i].length();
      int this_matched = 0;
      for (j = 0; j < this_len; ++j) {
        if (j >= our_len) {
          break;
        }
        if (Character.toLowerCase(match_str.charAt(j)) != Character.toLowerCase(str_array[i].charAt(j))) {
          break;
        }
        this_matched = j;
      }
      // The input must be wholly consumed as a prefix; a longer input or a mismatch skips the
      // entry.
      if (j < our_len) {
        continue;
      }
      // A second candidate with the same score clears uniqueness, which makes "ma" against March
      // and May return 0.
      if (this_matched == most_matched) {
        unique = 0;
      } else if (this_matched > most_matched) {
        unique = 1;
        most_matched = this_matched;
        which_matched = i;
      }
    }
    if (unique == 0) {
      return 0;
    }
    return which_matched + 1;
  }
  
  //#####################  start of formatting code #########################

  boolean mdyt_format(StringBuffer buf)
  {
    // Copies literal characters, turns %% into '%', and hands each %[width]spec to output_one,
    // failing as soon as any spec fails. For example "%02m" in March gives "03".
    if (m_format == null) {
      return false;
    }

    int inpos = 0;
    
    while (inpos < m_format.length()) {
      if (m_format.charAt(inpos++) != '%') {
        buf.append(m_format.charAt(inpos-1));
        continue;
      }
      if (m_format.charAt(inpos) == '%') {
        buf.append('%');
        ++inpos;
        continue;
      }

      int width = -1;
      // A leading '0' both requests zero padding and belongs to the digits parsed as the width, so
      // "%02H" means width 2 with zero fill.
      boolean zeropad = (m_format.charAt(inpos) == '0');

      // width specification
      int endpos = inpos;
      while (endpos < m_format.length() && Character.isDigit(m_format.charAt(endpos))) {
        ++endpos;
      }
      if (endpos > inpos) {
        String widthStr = m_format.substring(inpos, endpos);
        try {
          width = Integer.parseInt(widthStr);
          inpos = endpos;
        } catch (Exception ex) {
          return false;
        }
      }

      // the output is truncated, blank filled or 0 filled depending on the
      // actual output string width and the requested width output
      if (!output_one(buf, m_format.charAt(inpos++), width, zeropad)) {
        return false;
      }

    }
    return true;
  }
  
  /**
   * Each spec sets either a number (print_val) or text (print_str) from m_calendar, which must
   * already hold the value to print. The shared tail then pads or truncates that result to
   * field_width.
   */
  private boolean output_one(StringBuffer buf, char spec_char, int field_width,
      boolean zero_pad)
  {
    String print_str = null;
    int print_val = 0;

    if (buf == null) {
      return false;
    }
    if (field_width == 0) {
      return false;
    }
    // Zero padding requires a positive width; "%0m" parses to width 0 and fails at the check
    // above.
    if (zero_pad && field_width < 1) {
      return false;
    }
    
    switch (spec_char) {
      
      case 'm':
        print_val = m_calendar.get(Calendar.MONTH)+1;
        break;
        
      case 'd':
        print_val = m_calendar.get(Calendar.DATE);
        break;
        
      case 'C':
        // Two-digit year without cutoff logic: 2003 prints as 3, or "03" with %02C.
        print_val = m_calendar.get(Calendar.YEAR)%100;
        break;
        
      case 'D':
        print_val = m_calendar.get(Calendar.DAY_OF_YEAR);
        break;
        
      // Mirrors %y parsing with cutoff 1950: years 1950 to 2049 print as two digits (1995 gives
      // 95), while 1923 or 2050 print in full so they can be read back unchanged.
      case 'y':
        {
          int yr = m_calendar.get(Calendar.YEAR);
          if (yr < m_centuryCutoff || yr >= (m_centuryCutoff+100)) {
            print_val = yr;
          } else {
            print_val = yr%100;            
          }
        }
        break;
        
      case 'Y':
        print_val = m_calendar.get(Calendar.YEAR);
        break;
        
      // MONTH is 0-based, so August (7) gives 7/3+1 = 3.
      case 'q':
        print_val = ((m_calendar.get(Calendar.MONTH))/3)+1;
        break;
        
      case 'Q':
        switch(1 + (m_calendar.get(Calendar.MONTH))/3) {
          case 1:
            print_str = "I";
            break;
          case 2:
            print_str = "II";
            break;
          case 3:
            print_str = "III";
            break;
          case 4:
            print_str = "IV";
            break;
          default:
            return false;
        }
        break;
        
      // The width chooses the precision: 234 ms prints as "2" with %1N, "23" with %2N and "234"
      // otherwise.
      case 'N':
        if (field_width == 1) {
          print_val = m_calendar.get(Calendar.MILLISECOND)/100;
        } else if (field_width == 2) {
          print_val = m_calendar.get(Calendar.MILLISECOND)/10;
        } else {
          print_val  = m_calendar.get(Calendar.MILLISECOND);
        }
        break;
        
      case 'H':
        print_val = m_calendar.get(Calendar.HOUR_OF_DAY);
        break;
        
      // Calendar.HOUR runs 0 to 11, so midnight and noon print as 12.
      case 'I':
        print_val = m_calendar.get(Calendar.HOUR);
        if (print_val < 1) { // hour goes between 0-11
          print_val = 12;
        }
        break;
        
      case 'M':
        print_val = m_calendar.get(Calendar.MINUTE);
        break;
        
      case 'S':
        print_val = m_calendar.get(Calendar.SECOND);
        break;
        
      case 'p':
        if (m_amPmStrings == null || m_amPmStrings.length < 2) {
          return false;
        }
        if (m_calendar.get(Calendar.AM_PM) == Calendar.AM) {
          print_str = m_amPmStrings[0];
        } else {
          print_str = m_amPmStrings[1];
        }
        break;
        
      // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes the Sunday-first name arrays.
      case 'a':
        int weekday = m_calendar.get(Calendar.DAY_OF_WEEK)-1;
        if (m_weekdayAbbStrings != null && weekday >= 0 && weekday < m_weekdayAbbStrings.length) {
          print_str = m_weekdayAbbStrings[weekday];
        } else {
          return false;
        }
        break;
        
      case 'A':
        weekday = m_calendar.get(Calendar.DAY_OF_WEEK)-1;
        if (m_weekdayStrings != null && weekday >= 0 && weekday < m_weekdayStrings.length) {
          print_str = m_weekdayStrings[weekday];
        } else {
          return false;
        }
        break;
        
      case 'b':
        int month = m_calendar.get(Calendar.MONTH);
        if (m_monthAbbStrings != null && month >= 0 && month < m_monthAbbStrings.length) {
          print_str = m_monthAbbStrings[month];
        } else {
          return false;
        }
        break;
        
      case 'B':
        month = m_calendar.get(Calendar.MONTH);
        if (m_monthStrings != null && month >= 0 && month < m_monthStrings.length) {
          print_str = m_monthStrings[month];
        } else {
          return false;
        }
        break;
        
      // Chooses the DST name whenever the calendar reports a nonzero DST offset for this instant;
      // on the default GMT calendar that offset is 0, so the standard name is used. Without zone
      // names it prints nothing.
      case 'z':
        if (m_zoneString == null || m_zoneDSTString == null) {
          print_str = "";
        } else {
          if (m_calendar.get(Calendar.DST_OFFSET) != 0) {
            print_str = m_zoneDSTString;
          } else {
            print_str = m_zoneString;
          }
        }
        break;
        
      case 'Z':
        if (m_zoneString != null) {
          print_str = m_zoneString;
        } else {
          print_str = "";
        }
        break;
        
      default:
        return false;
    } // end of switch

    int num_chars;
    
    // Text is cut to the width or right-justified with spaces; zero_pad has no effect here, so
    // "%4A" on a Monday gives "Mond".
    if (print_str != null) {
      num_chars = print_str.length();
      if (field_width > 0) {
        if (field_width < num_chars) {
          for (int i = 0; i < field_width; ++i) {
            buf.append(print_str.charAt(i));
          }
        } else {
          for (int i = num_chars; i < field_width; ++i) {
            buf.append(' ');
          }
          buf.append(print_str);
        }
      } else {
        buf.append(print_str);
      }
    } else {
      // A number wider than the field prints as asterisks instead of being cut, so "%1d" on the
      // 15th gives "*". Otherwise it is left-padded with '0' or ' ', so "%3d" on the 5th gives "
      // 5".
      print_str = Integer.toString(print_val);
      num_chars = print_str.length();
      if (field_width > 0) {
        if (num_chars > field_width) {
          for (int i = 0; i < field_width; ++i) {
            buf.append('*');
          }
        } else {
          for (int i = num_chars; i < field_width; ++i) {
            buf.append(zero_pad ? '0' : ' ');
          }
          buf.append(print_str);
        }
      } else {
        buf.append(print_str);
      }
    }
    return true;
  }
    
}
