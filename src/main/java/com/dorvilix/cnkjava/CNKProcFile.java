/*
 * Wraps a file or database transfer procedure as a set of string-keyed properties. Each getter
 * reads one key through a typed getXxxProp call, and each setter writes one key with setProp,
 * boxing primitives into Integer, Long, Double or Boolean. The "read" flag picks the direction:
 * the constructor sets it to true, and the two factory methods set it to true or false. The
 * input-column getters check that flag and answer 0 or null for a writer without reading their
 * keys. Some keys name a step rather than hold a value, such as the clear and add column calls.
 * Indexed keys take the column or item number as the second argument.
 */
package com.dorvilix.cnkjava;

/**
 * <p>Title: CNKProcFile</p>
 * <p>Description: This class encapsulates the site compute kernel CNKProcFile
 * class.</p>
 */
public class CNKProcFile
    extends CNKProc {
  /**
   * Registers the peer under the "cnkio" library with the class chain CNKProcFile, CNKProc,
   * CNKObj, most specific first.
   */
  public void createPeerObject() {
    this.createCNKObject("cnkio", new String[] {"CNKProcFile", "CNKProc", "CNKObj"});
  }

  /**
   * Starts every instance in read mode with a random seed. Math.random() is in [0, 1), so the
   * product stays below Integer.MAX_VALUE and the int cast truncates it to a value from 0 to
   * 2147483646.
   */
  public CNKProcFile() {
    setProp("read", new Boolean(true));
    //2^31-1 = 2147483647
    setSeed( (int) (Math.random() * Integer.MAX_VALUE));
  }

  /**
   * The null second argument means the "read" key is not indexed; the same holds for every getter
   * here that passes null.
   */
  public boolean getRead() {
    boolean val = getBooleanProp("read", null);
    return val;
  }

  public void setRead(boolean val) {
    setProp("read", new Boolean(val));
  }

  /**
   * Builds a reader that has only an output buffer set. The read flag is set explicitly, so this
   * method does not depend on the constructor default.
   */
  public static CNKProcFile createFileReader(CNKBuf outbuf, int numRows, String
                                             fileName, String fileType) {
    CNKProcFile proc = new CNKProcFile();
    proc.setRead(true);
    proc.setOutbuf(outbuf);
    proc.setNumRows(numRows);
    proc.setFileName(fileName);
    proc.setFileType(fileType);
    return proc;
  }

  /**
   * Builds a writer with read set to false and only an input buffer. Because of that flag, the
   * input-column getters below return 0 or null on the result.
   */
  public static CNKProcFile createFileWriter(CNKBuf inbuf, int numRows, String
                                             filename, String fileType) {
    CNKProcFile proc = new CNKProcFile();
    proc.setRead(false);
    proc.setInbuf(inbuf);
    proc.setNumRows(numRows);
    proc.setFileName(filename);
    proc.setFileType(fileType);
    return proc;
  }

  /**
   * A writer gets 0 here without querying "input.column.count", so callers can loop from 0 to this
   * count in either mode and do nothing for a writer.
   */
  public int getNumInputColumns() {
    int val = getRead() ? getIntProp("input.column.count", null) : 0;
    return val;
  }

  /**
   * The column index goes to the property lookup as an Integer. A writer gets null for any index,
   * so callers must handle null before using the name.
   */
  public String getInputColumnName(int i) {
    String val = getRead() ? getStringProp("input.column.name",
                                           new Integer(i)) : null;
    return val;
  }

  public String getInputColumnType(int i) {
    String val = getRead() ? getStringProp("input.column.type",
                                           new Integer(i)) : null;
    return val;
  }

  /**
   * As with the count, a writer gets 0 rather than a stored width.
   */
  public int getInputColumnPrintWidth(int i) {
    int val = getRead() ? getIntProp("input.column.print.width",
                                     new Integer(i)) : 0;
    return val;
  }

  public String getFileName() {
    String val = getStringProp("file.name", null);
    return val;
  }

  public void setFileName(String val) {
    setProp("file.name", val);
  }

  public String getFileType() {
    String val = getStringProp("file.type", null);
    return val;
  }

  public void setFileType(String val) {
    setProp("file.type", val);
  }

  public String getFilter() {
    String val = getStringProp("filter", null);
    return val;
  }

  public void setFilter(String val) {
    setProp("filter", val);
  }

  public String getFormat() {
    String val = getStringProp("format", null);
    return val;
  }

  public void setFormat(String val) {
    setProp("format", val);
  }

  public String getDelimiter() {
    String val = getStringProp("delimiter", null);
    return val;
  }

  public void setDelimiter(String val) {
    setProp("delimiter", val);
  }

  public String getDBServer() {
    String val = getStringProp("db.server", null);
    return val;
  }

  public void setDBServer(String val) {
    setProp("db.server", val);
  }

  public String getDBWriteOption() {
    String val = getStringProp("db.write.option", null);
    return val;
  }

  public void setDBWriteOption(String val) {
    setProp("db.write.option", val);
  }

  public String getDBDatabase() {
    String val = getStringProp("db.database", null);
    return val;
  }

  public void setDBDatabase(String val) {
    setProp("db.database", val);
  }

  public String getDBUser() {
    String val = getStringProp("db.user", null);
    return val;
  }

  public void setDBUser(String val) {
    setProp("db.user", val);
  }

  public String getDBPassword() {
    String val = getStringProp("db.password", null);
    return val;
  }

  public void setDBPassword(String val) {
    setProp("db.password", val);
  }

  public String getDBTable() {
    String val = getStringProp("db.table", null);
    return val;
  }

  /**
   * Stores the table name upper-cased, so "sales" is kept as "SALES". A null name is stored as the
   * empty string rather than null.
   */
  public void setDBTable(String val) {
    setProp("db.table", (val == null ? "" : val.toUpperCase()));
  }

  /**
   * Writes the same "db.table" key as setDBTable but keeps the case as given; null still becomes
   * the empty string.
   */
  public void setDBTablePreservingCase(String val) {
    setProp("db.table", (val == null ? "" : val));
  }

  public String getDBSql() {
    String val = getStringProp("db.sql", null);
    return val;
  }

  public void setDBSql(String val) {
    setProp("db.sql", val);
  }

  public String getDBConnection() {
    String val = getStringProp("db.connection", null);
    return val;
  }

  public void setDBConnection(String val) {
    setProp("db.connection", val);
  }

  public int getMaxRows() {
    int val = getIntProp("max.rows", null);
    return val;
  }

  public void setMaxRows(int val) {
    setProp("max.rows", new Integer(val));
  }

  /**
   * Reads back the seed drawn in the constructor unless setSeed has replaced it.
   */
  public int getSeed() {
    return getIntProp("seed", null);
  }

  public void setSeed(int val) {
    setProp("seed", new Integer(val));
  }

  public double getSampleFraction() {
    return getDoubleProp("sample.fraction", null);
  }

  public void setSampleFraction(double val) {
    setProp("sample.fraction", new Double(val));
  }

  public int getSampleEachN() {
    return getIntProp("sample.each.n", null);
  }

  public void setSampleEachN(int val) {
    setProp("sample.each.n", new Integer(val));
  }

  /**
   * This getter has no setter in this class, so the value under "next.random" is only ever read
   * here.
   */
  public double getNextRandom() {
    return getDoubleProp("next.random", null);
  }

  public int getAccessVersion() {
    return getIntProp("access.version", null);
  }

  public void setAccessVersion(int val) {
    setProp("access.version", new Integer(val));
  }

  /**
   * Read-only like getNextRandom: no setter for "jet.version" exists in this class.
   */
  public String getJetVersion() {
    return getStringProp("jet.version", null);
  }

  /**
   * The case count is read as a long, unlike the int row limits, so it can exceed the int range.
   */
  public long getNumCases() {
    long val = getLongProp("num.cases", null);
    return val;
  }

  /**
   * Passes null as the value, so the key alone names the step; the same pattern appears in
   * clearFixedColumnInfo.
   */
  public void clearSelectedColumns() {
    setProp("clear.selected.columns", null);
  }

  /**
   * Each call writes one file column number under the same key, so selecting several columns takes
   * one call per column.
   */
  public void addSelectedColumn(int fileColNum) {
    setProp("add.selected.column", new Integer(fileColNum));
  }

  public int getVnames() {
    return getIntProp("vnames", null);
  }

  public void setVnames(int val) {
    setProp("vnames", new Integer(val));
  }

  public int getTxtMaxCols() {
    return getIntProp("txt.max.cols", null);
  }

  public void setTxtMaxCols(int val) {
    setProp("txt.max.cols", new Integer(val));
  }

  public int getTxtMaxLineWidth() {
    return getIntProp("txt.max.line.width", null);
  }

  public void setTxtMaxLineWidth(int val) {
    setProp("txt.max.line.width", new Integer(val));
  }

  public int getTxtLookMaxLines() {
    return getIntProp("txt.look.max.lines", null);
  }

  public void setTxtLookMaxLines(int val) {
    setProp("txt.look.max.lines", new Integer(val));
  }

  /**
   * Returns the boolean for a row read. The column preview getters below take the column number as
   * their index and each read a different typed key for the same column.
   */
  public boolean getPreviewReadRow() {
    return getBooleanProp("preview.read.row", null);
  }

  public String getPreviewReadString(int colNum) {
    return getStringProp("preview.read.string", new Integer(colNum));
  }

  public double getPreviewReadDouble(int colNum) {
    return getDoubleProp("preview.read.double", new Integer(colNum));
  }

  /**
   * Time-date preview values come back as a long, not a double or a string.
   */
  public long getPreviewReadTimeDate(int colNum) {
    return getLongProp("preview.read.timeDate", new Integer(colNum));
  }

  public boolean getPreviewFlag() {
    return getBooleanProp("preview.flag", null);
  }

  public void setPreviewFlag(boolean val) {
    setProp("preview.flag", new Boolean(val));
  }

  public long getStartRow() {
    return getLongProp("start.row", null);
  }

  public void setStartRow(long val) {
    setProp("start.row", new Long(val));
  }

  public long getEndRow() {
    return getLongProp("end.row", null);
  }

  public void setEndRow(long val) {
    setProp("end.row", new Long(val));
  }

  /**
   * The ascii start and end rows use keys separate from start.row and end.row, so setting one pair
   * does not change the other through this class.
   */
  public long getAsciiStartRow() {
    return getLongProp("ascii.start.row", null);
  }

  public void setAsciiStartRow(long val) {
    setProp("ascii.start.row", new Long(val));
  }

  public long getAsciiEndRow() {
    return getLongProp("ascii.end.row", null);
  }

  public void setAsciiEndRow(long val) {
    setProp("ascii.end.row", new Long(val));
  }

  public int getStartColumn() {
    return getIntProp("start.column", null);
  }

  public void setStartColumn(int val) {
    setProp("start.column", new Integer(val));
  }

  public int getEndColumn() {
    return getIntProp("end.column", null);
  }

  public void setEndColumn(int val) {
    setProp("end.column", new Integer(val));
  }

  public String getNAString() {
    return getStringProp("na.string", null);
  }

  /**
   * Null is replaced with the empty string before storing, so the "na.string" key is never given
   * null from here. setTimeDateFormat and setSASFormatFile follow the same rule.
   */
  public void setNAString(String val) {
    if (val == null) {
      val = "";
    }
    setProp("na.string", val);
  }

  public String getTimeDateFormat() {
    return getStringProp("time.date.format", null);
  }

  public void setTimeDateFormat(String val) {
    if (val == null) {
      val = "";
    }
    setProp("time.date.format", val);
  }

  public int getTimeDateCenturyCutoff() {
    return getIntProp("time.date.century.cutoff", null);
  }

  public void setTimeDateCenturyCutoff(int val) {
    setProp("time.date.century.cutoff", new Integer(val));
  }

  public int getTimeDateZoneOffset() {
    return getIntProp("time.date.zone.offset", null);
  }

  public void setTimeDateZoneOffset(int val) {
    setProp("time.date.zone.offset", new Integer(val));
  }

  /**
   * The value is null, as in clearSelectedColumns; the add and position calls below send their
   * arguments as Object arrays.
   */
  public void clearFixedColumnInfo() {
    setProp("clear.fixed.column.info",null);
  }

  /**
   * Packs name and type into a two-element array, name first, under one key, so each call
   * describes one fixed column.
   */
  public void addFixedColumnInfo(String name, String type) {
    setProp("add.fixed.column.info",
            new Object[] {name,type});
  }

  /**
   * Sends a three-element array in the order start column, width, decimals. For example, (10, 8,
   * 2) becomes {10, 8, 2} as Integers.
   */
  public void setFixedColumnPosition(int startCol, int width, int ndec) {
    setProp("fixed.column.position",
            new Object[] {new Integer(startCol), new Integer(width),
            new Integer(ndec)});
  }

  public void setDecimalSeparator(int val) {
    setProp("decimal.separator", new Integer(val));
  }

  public int getDecimalSeparator() {
    return getIntProp("decimal.separator", null);
  }

  public void setGroupingSeparator(int val) {
    setProp("grouping.separator", new Integer(val));
  }

  public int getGroupingSeparator() {
    return getIntProp("grouping.separator", null);
  }

  /**
   * This getter and getExcelPageName use keys prefixed "get.", while setExcelPageName writes
   * "excel.page.name". They are therefore not a matching getter and setter pair.
   */
  public int getNumExcelPages() {
    return getIntProp("get.num.excel.pages", null);
  }

  /**
   * The page number is sent as the index argument of the lookup.
   */
  public String getExcelPageName(int num) {
    return getStringProp("get.excel.page.name",
                         new Integer(num));
  }

  public void setExcelPageName(String name) {
    setProp("excel.page.name", name);
  }

  public int getExcelPageNum() {
    return getIntProp("excel.page.num", null);
  }

  public void setExcelPageNum(int num) {
    setProp("excel.page.num", new Integer(num));
  }

  public boolean getValueLabelAsNumber() {
    return getBooleanProp("value.label.as.number", null);
  }

  public void setValueLabelAsNumber(boolean val) {
    setProp("value.label.as.number", new Boolean(val));
  }

  public String getSASFormatFile() {
    return getStringProp("sas.format.file", null);
  }

  public void setSASFormatFile(String val) {
    if (val == null) {
      val = "";
    }
    setProp("sas.format.file", val);
  }

  public boolean getSeparateDelimiters() {
    return getBooleanProp("separate.delimiters", null);
  }

  public void setSeparateDelimiters(boolean val) {
    setProp("separate.delimiters", new Boolean(val));
  }

  public boolean getWriteQuote() {
    return getBooleanProp("write.quote", null);
  }

  public void setWriteQuote(boolean val) {
    setProp("write.quote", new Boolean(val));
  }

  public boolean getTableNameFlag() {
    return getBooleanProp("table.name.flag", null);
  }

  public void setTableNameFlag(boolean val) {
    setProp("table.name.flag", new Boolean(val));
  }

  /**
   * The count and the indexed getTableNameString are read separately; indexes from 0 to count - 1
   * are the natural loop range, though this class does not enforce it.
   */
  public int getTableNameCount() {
    return getIntProp("table.name.count", null);
  }

  public String getTableNameString(int idx) {
    return getStringProp("table.name.string", new Integer(idx));
  }

  public String getExternalEncoding() {
    return getStringProp("external.encoding", null);
  }

  /**
   * Unlike setNAString, a null encoding is passed through unchanged.
   */
  public void setExternalEncoding(String val) {
    setProp("external.encoding", val);
  }

  public boolean getReadTrimString() {
    return getBooleanProp("read.trim.string", null);
  }

  public void setReadTrimString(boolean val) {
    setProp("read.trim.string", new Boolean(val));
  }

  public boolean getReadStringNA() {
    return getBooleanProp("read.string.na", null);
  }

  public void setReadStringNA(boolean val) {
    setProp("read.string.na", new Boolean(val));
  }

  public boolean getReadSelectAll() {
    return getBooleanProp("read.select.all", null);
  }

  public void setReadSelectAll(boolean val) {
    setProp("read.select.all", new Boolean(val));
  }

}
