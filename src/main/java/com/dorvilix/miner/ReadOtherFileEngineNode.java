/*
 * Configures an engine file-reading procedure (CNKProcFile) from a node's property map, and probes
 * the data source ahead of time to cache its column metadata, a row preview and any error or
 * warning text. Properties flow through procSetProperties into the procedure: path, type, column
 * selection, row range, sampling, filter and worksheet options. updateDataSourceInfo opens a
 * short-lived reader, builds metadata and preview, and caches them with the properties used, so
 * later getters reuse them until the properties change. A shared in-progress flag makes nested
 * probes return at once. Two column-selection schemes exist, and hasBDLProps picks between them by
 * whether the decimal-point property is present.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Reads a data file or database table as a pipeline node; subclasses can extend it through
 * modifyMetaData and updateDataSourceInfoWarnings, and a ReadTextFileEngineNode instance gets
 * extra name handling while probing.
 */
public class ReadOtherFileEngineNode extends EngineNode {

    /**
     * Resolved through the network manager's getAbsolutePath before any use, so a relative path
     * works both when probing and when running.
     */
    public static final String FILEPATH_TAG = "filePath";

    /**
     * Engine type code; worksheet types, the ACCESS-prefixed names, ACCDB, SAS_TPT and CPORT each
     * get extra handling in procSetProperties.
     */
    public static final String FILETYPE_TAG = "fileType";

    public static final String WORKSHEET_TAG = "worksheet";

    public static final String DICTIONARY_TAG = "dictionaryFile";

    public static final String DELIMITER_TAG = "delimiter";

    public static final String USER_DELIMITER_TAG = "userDelimiter";

    public static final String USE_COLUMN_NAMES_TAG = "useColumnNames";

    public static final String COLUMNS_TAG = "columns";

    public static final String IS_SELECTED_TAG = "isSelected";

    public static final String NEW_NAME_TAG = "newName";

    public static final String ROLE_TAG = "role";

    public static final String DATATYPE_TAG = "datatype";

    public static final String STRING_WIDTH_TAG = "stringSize";

    /**
     * Number of preview rows; updateDataSourceInfo uses 10 when the property is absent.
     */
    public static final String ROWS_TO_PREVIEW_TAG = "rowsToPreview";

    public static final String PREVIEW_DATA_TAG = "previewRows";

    /**
     * A value of zero or below means no column limit for the preview.
     */
    public static final String MAX_COLUMNS_TO_PREVIEW_TAG = "maxColumnsToPreview";

    /**
     * A non-empty value under this key makes procCreate throw instead of building the procedure.
     */
    public static final String DATA_SOURCE_INFO_ERROR_TAG = "error";

    /**
     * Newline-separated text; procCreate prints each line as its own warning.
     */
    public static final String DATA_SOURCE_INFO_WARNING_TAG = "warning";

    public static final String DATA_SOURCE_INFO_ESTIMATED_ROWS_TAG = "estimatedRows";

    /**
     * Row bounds are 1-based in properties; setFileRange turns them into 0-based engine values,
     * with -1 meaning no bound.
     */
    public static final String START_ROW_TAG = "startRow";

    public static final String END_ROW_TAG = "endRow";

    /**
     * Column bounds are 1-based; they apply to worksheet types in procSetProperties and to the BDL
     * column range in getBDLReadOutputToInputColumnArray.
     */
    public static final String START_COLUMN_TAG = "startCol";

    public static final String END_COLUMN_TAG = "endCol";

    public static final String NA_STRING_TAG = "NAString";

    public static final String MAX_LINE_WIDTH_TAG = "maxLineWidth";

    public static final String LOOK_MAX_LINES_TAG = "lookMaxLines";

    public static final String TIME_DATE_FORMAT_TAG = "timeDateFormat";

    public static final String TIME_DATE_CENTURY_CUTOFF_TAG = "timeDateCenturyCutoff";

    public static final String TIME_DATE_ZONE_TAG = "timeDateZone";

    public static final String DEFAULT_STRING_COLUMN_TYPE_TAG = "defaultStringColumnType";

    /**
     * Gates sampleFraction; when this flag is false the engine receives -1 whatever fraction is
     * stored.
     */
    public static final String IS_SAMPLE_FRACTION_TAG = "isSampleFraction";

    public static final String IS_SAMPLE_EACH_N_TAG = "isSampleEachN";

    public static final String SAMPLE_FRACTION_TAG = "sampleFraction";

    public static final String SAMPLE_EACH_N_TAG = "sampleEachN";

    public static final String DB_USER_TAG = "dbUser";

    public static final String DB_PASSWORD_TAG = "dbPassword";

    public static final String DB_DATABASE_TAG = "dbDatabase";

    public static final String DB_SERVER_TAG = "dbServer";

    public static final String DB_CONNECTION_TAG = "dbConnection";

    public static final String DB_TABLE_TAG = "dbTable";

    public static final String DB_SQL_TAG = "dbSql";

    public static final String DB_APPEND_TAG = "dbAppend";

    public static final String DB_WRITE_OPTION_TAG = "dbWriteOption";

    public static final String DB_WRITE_OPTION_CREATE = "create";

    public static final String DB_WRITE_OPTION_OVERWRITE = "overwrite";

    public static final String DB_WRITE_OPTION_APPEND = "append";

    /**
     * Node cache keys that updateDataSourceInfo writes as a group and invalidateNodeState clears
     * as a group.
     */
    public static final String DATA_SOURCE_META_DATA_CACHE_NAME = "datasourceMD";

    public static final String DATA_SOURCE_PROPS_CACHE_NAME = "datasourceProps";

    public static final String DATA_SOURCE_PREVIEW_CACHE_NAME = "datasourcePreview";

    public static final String DATA_SOURCE_INFO_CACHE_NAME = "datasourceInfo";

    /**
     * getAllTableNames first stores the engine's raw count here, then replaces it with the number
     * of distinct names actually kept.
     */
    public static final String TABLE_NAMES_COUNT_TAG = "tableNameCount";

    public static final String TABLE_NAMES_ERROR_TAG = "tableNameErrors";

    public static final String TABLE_NAMES_LIST_TAG = "tableNames";
    
    public static final String TEXT_ENCODING_TAG = "textEncoding";
    
    public static final String DEFAULT_TEXT_ENCODING = "ASCII";

    
    // BDL Engine Node properties
    
    public static final String KEEP_DROP_TAG = "keepDrop";
    
    /**
     * Boolean child of keepDrop; true, the default, keeps the listed columns and false drops them.
     */
    public static final String KEEP_DROP_KEEP_TAG = "keep";
    
    /**
     * Same text as COLUMNS_TAG but read as a child of keepDrop; entries are 1-based column numbers
     * or column names.
     */
    public static final String KEEP_DROP_COLUMNS_TAG = "columns";
    
    /**
     * Applied after the lower-casing of getBDLOutputMetaData, so upper case wins when both apply.
     */
    public static final String COL_NAMES_UPPER_CASE_TAG = "colNamesUpperCase";
    
    public static final String COL_NAMES_TAG = "colNames";
    
    public static final String COL_TYPES_TAG = "colTypes";
    
    public static final String COL_STRING_WIDTHS_TAG = "colStringWidths";
    
    public static final String FORMAT_TAG = "format";
    
    public static final String FILTER_TAG = "filter";
    
    public static final String PAGE_NUMBER_TAG = "pageNumber";
    
    public static final String VALUE_LABEL_AS_NUMBER_TAG = "valueLabelAsNumber";
    
    public static final String SAS_FORMAT_FILE_TAG = "sasFormatFile";
            
    public static final String ODBC_CONNECTION_TAG = "odbcConnection";
    
    /**
     * Sent to setVnames directly for BDL properties; for other properties only when useColumnNames
     * is absent.
     */
    public static final String COL_NAME_ROW_TAG = "colNameRow";
    
    public static final String CENTURY_CUTOFF_TAG = "centuryCutoff";

    public static final String SEPARATE_DELIMITERS_TAG = "separateDelimiters";
    
    /**
     * Its presence alone marks a property map as BDL; its first character also becomes the decimal
     * separator in setTextFormats.
     */
    public static final String DECIMAL_POINT_TAG = "decimal.point";
    
    public static final String THOUSANDS_SEPARATOR_TAG = "thousands.separator";
    
    public static final String WRITE_QUOTE_TAG = "writeQuote";
    
    public static final String ASCII_START_ROW_TAG = "asciiStartRow";

    public static final String ASCII_END_ROW_TAG = "asciiEndRow";

    /**
     * Both read flags default to true when setFileRange finds no value.
     */
    public static final String READ_TRIM_STRING_TAG = "readTrimString";

    public static final String READ_STRING_NA = "readStringNA";
    
    /**
     * Checks the cached probe result before building the procedure: any error text aborts with an
     * exception carrying the errors plus any warnings, while warnings alone are printed one per
     * line with the node name in front. getDataSourceInfo may run a fresh probe if the properties
     * changed since the last one. The returned procedure is empty until procSetProperties fills
     * it.
     */
    public CNKProc procCreate() throws Exception {

        // check data source info for problems such as files that cannot be read
        XTProps info = getDataSourceInfo();
        // Info is null when no probe result is cached, for instance when a probe was already
        // running and the cache had been cleared; the checks are then skipped.
        if (info != null) {
            String errors = info.getValue(DATA_SOURCE_INFO_ERROR_TAG, "");
            String warnings = info.getValue(DATA_SOURCE_INFO_WARNING_TAG, "");
            if (!errors.equals("")) {
                if (!warnings.equals(""))
                    errors = errors + "\n" + warnings;
                throw new Exception(errors);
            }
            if (!warnings.equals("")) {
                // Splits on newlines by hand: "a\nb" prints "a" then "b"; a trailing newline as in
                // "a\n" ends the loop with no empty entry, but "a\n\nb" prints an empty middle
                // warning.
                int idx = 0;
                while (idx < warnings.length()) {
                    String oneWarning;
                    int j = warnings.indexOf("\n", idx);
                    if (j < 0) {
                        oneWarning = warnings.substring(idx);
                        idx = warnings.length();
                    } else {
                        oneWarning = warnings.substring(idx, j);
                        idx = j+1;
                    }
                    printlnWarning(getNodeName() + ": " + oneWarning);
                }
            }
        }

        CNKProcFile proc = new CNKProcFile();
        return proc;
    }

    /**
     * Uses the node's own properties; the two-argument form is also called with other maps while
     * probing and listing pages or tables.
     */
    public void procSetProperties(CNKProc proc) throws Exception {
        XTProps props = getNodeProperties();
        procSetProperties(proc, props);
    }

    /**
     * Copies properties onto the procedure in a fixed order: read mode, resolved path, type,
     * database table, then column selection, row range with sampling and filter, worksheet
     * options, and last the Access mapping, which may overwrite the file type set earlier. The
     * cast throws if proc is not a CNKProcFile.
     */
    public void procSetProperties(CNKProc proc, XTProps props) throws Exception {
        CNKProcFile fProc = (CNKProcFile) proc;
        String fileType = props.getValue(FILETYPE_TAG, "");

        fProc.setRead (true);
        fProc.setFileName (getNetworkManager().getAbsolutePath (props.getValue(FILEPATH_TAG, "")));
        fProc.setFileType (fileType);
        fProc.setDBTable (props.getValue(DB_TABLE_TAG, ""));

        // setFileProcColumns reads cached metadata; during a probe that cache has just been
        // cleared, so the column choice is left to the engine.
        setFileProcColumns(fProc, props);

        setFileRange(fProc, props);

        // Page name and number apply to worksheet types and to SAS_TPT and CPORT; the number is
        // 1-based in properties, so page 2 becomes index 1, page 0 is sent as -1, and the default
        // -1 sends nothing.
        if (isWorksheetFileType(fileType)
                || fileType.equals("SAS_TPT") || fileType.equals("CPORT")) {
            String worksheetName = props.getValue(WORKSHEET_TAG, "");
            if (worksheetName.length() > 0)
                fProc.setExcelPageName (worksheetName);
            int worksheetNum = props.getInt(PAGE_NUMBER_TAG, -1);
            if (worksheetNum >= 0)
                fProc.setExcelPageNum (worksheetNum-1);
        }
        setAccessFileType(fProc, fileType);

        // The column window is sent only when a bound exceeds 1: startCol 3 with no endCol sends
        // start 2 and end -1, while startCol 1 with endCol 1 sends nothing and leaves the engine's
        // own defaults.
        if (isWorksheetFileType(fileType)) {
            int startCol = props.getInt(START_COLUMN_TAG, 1);
            int endCol = props.getInt(END_COLUMN_TAG, -1);

            if (startCol > 1 || endCol > 1) {
                fProc.setStartColumn (startCol < 1? -1 : startCol-1);
                fProc.setEndColumn (endCol < 1? -1 : endCol-1);
            }
            // Sets the NA string only for worksheet types here; setTextFormats sets it for text
            // formats.
            fProc.setNAString (props.getValue(NA_STRING_TAG, ""));
        }
    }

    /** If the fileType is an ACCESS version, map it to the engine file type and Access version. */
    public static void setAccessFileType(CNKProcFile fProc, String fileType) throws Exception {
        // Types starting with ACCESS, and ACCDB, are mapped to the engine type and a version; other
        // Access-prefixed names are left unchanged.
        if (fileType.startsWith("ACCESS") || fileType.equals("ACCDB")) {
            // The platform check comes before any name matching, so even unrecognised
            // ACCESS-prefixed names throw on systems other than Windows.
            if (!MinerApp.isWindowsOS())
                throw new Exception("Cannot execute node on this platform.  " +
                    "Microsoft Access is only available on Windows.");
            else if (fileType.equals("ACCESS97") || fileType.equals("ACCESS")) {
                fProc.setFileType("ACCESS");
                fProc.setAccessVersion(1997);
            }
            else if (fileType.equals("ACCESS2K")) {
                // Driver support is probed once per process and then served from the static fields
                // below.
                if (!isAccess2KSupported(fProc)) {
                    throw new Exception(
                        "Access 2000 not available on this machine: " +
                            "install Jet 4.x drivers and MDAC 2.5 or higher " +
                            "(see www.microsoft.com/data)");
                }
                else {
                    fProc.setFileType("ACCESS");
                    fProc.setAccessVersion(2000);
                }
            }
            else if (fileType.equals("ACCDB")) {
                fProc.setFileType("ACCDB");
                fProc.setAccessVersion(2007);
            }
        }
    }

    /**
     * Logs after a run: the file name when one is set, otherwise the database and table when a
     * database name is set, and in every CNKProcFile case the count of rows done. Other procedure
     * types log nothing.
     */
    public void procExtractResults(CNKProc proc) throws Exception {

        if (proc instanceof CNKProcFile) {
            CNKProcFile procFile = (CNKProcFile)proc;
            if (procFile.getFileName() != null) {
                printlnInformation(MinerApp.getText(
                    "ReadOtherFileEngineNode_msg_fileName") + procFile.getFileName());
            }
            else if (procFile.getDBDatabase() != null) {
                printlnInformation(MinerApp.getText(
                    "ReadOtherFileEngineNode_msg_dbDataBase") + procFile.getDBDatabase());
                printlnInformation(MinerApp.getText(
                    "ReadOtherFileEngineNode_msg_dbTable") + procFile.getDBTable());
            }
            printlnInformation(MinerApp.getText(
                 "ReadOtherFileEngineNode_msg_numberOfRowsHandled")
                    + procFile.getRowsDone());
        }
    }

    /**
     * Static, so one probe result is shared by every node in the process; a non-null
     * m_jetVersionString marks that the probe already ran.
     */
    private static String m_jetVersionString = null;
    private static boolean m_hasAccess2KDrivers = false;

    /**
     * Parses the major version before the first dot: "4.0" gives 4 and true, while null becomes
     * "0.0" and false. A string with no dot makes substring throw after the string was stored, so
     * the false result sticks. If getJetVersion itself throws, nothing is stored and the next call
     * with a non-null fProc probes again. With a null fProc and no earlier probe the result is
     * false.
     */
    public static boolean isAccess2KSupported(CNKProcFile fProc) {
        if (m_jetVersionString == null && fProc != null) {
            try {
                String ver = fProc.getJetVersion();
                if (ver == null) ver = "0.0";
                m_jetVersionString = ver;
                int verNum = Integer.parseInt(ver.substring(0, ver.indexOf(".")));
                m_hasAccess2KDrivers = (verNum >= 4);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.out.println("jet version string=" + m_jetVersionString + ", has Access2K=" + m_hasAccess2KDrivers);
        }
        return m_hasAccess2KDrivers;
    }

    /**
     * Turns the output-to-input column map into the engine's selected-column list, in output
     * order. Selection is cleared first so a reused procedure keeps no columns from a previous
     * call. Negative map entries are skipped with a debug note.
     */
    protected void setFileProcColumns(CNKProcFile proc, XTProps props) {
        proc.clearSelectedColumns();

        XTMetaData fileMD = getDataSourceMetaData();
        if (fileMD == null)
            return;  // engine will get column names from file

        int[] outputColumnToInputColumnMap;
        // BDL properties select columns by column range and keep/drop list; other properties
        // follow the ModifyColumnsEngineNode scheme.
        if (hasBDLProps(props))
            outputColumnToInputColumnMap = getBDLReadOutputToInputColumnArray(props, fileMD);
        else
            outputColumnToInputColumnMap = ModifyColumnsEngineNode.getOutputColumnToInputColumnArray(props, fileMD);

        for (int outCol=0; outCol < outputColumnToInputColumnMap.length; outCol++) {
            int inCol = outputColumnToInputColumnMap[outCol];
            if (inCol >= 0)
                proc.addSelectedColumn(inCol);
            else
                printlnDebug("setFileProcColumns: bad column map outCol=" + outCol + ", inCol=" + inCol);
        }
        
        // if BDL, set select all if no keep/drop columns are specified
        // if non-BDL, we have specified all columns to keep anyway...
        proc.setReadSelectAll(hasBDLProps(props) && !hasKeepDropColumns(props));
    }

    /**
     * Sends 1-based row bounds as 0-based values: startRow 5 becomes 4, while an absent,
     * unparsable, negative or zero value becomes -1. Then sets seed, sampling, value-label and
     * format-file options, the filter, the column-name row and the read flags.
     */
    protected void setFileRange(CNKProcFile proc, XTProps props) {

        long startRow = getPropAsLong(props, START_ROW_TAG, -1);
        long endRow = getPropAsLong(props, END_ROW_TAG, -1);

        proc.setStartRow((startRow < 0) ? -1:startRow-1);
        proc.setEndRow((endRow < 0) ? -1:endRow-1);

        // Keeps the low 16 bits, so a seed of 70000 becomes 4464; setFilter, called below, sets
        // the seed again from the same properties without the mask.
        int randomSeed = (int)(getRandomSeedFromProps(props) & 0xffff);
        proc.setSeed(randomSeed);

        double sampleFraction = (props.getDouble(SAMPLE_FRACTION_TAG, -1.0));
        int sampleEachN = props.getInt(SAMPLE_EACH_N_TAG, -1);
        // Each sampling value is sent only when its flag is true, otherwise -1; a fraction below 0
        // or an each-N below 2 means no sampling in the preview code.
        if (!props.getBoolean(IS_SAMPLE_FRACTION_TAG)) sampleFraction = -1;
        if (!props.getBoolean(IS_SAMPLE_EACH_N_TAG)) sampleEachN = -1;
        proc.setSampleFraction(sampleFraction);
        proc.setSampleEachN(sampleEachN);

        proc.setValueLabelAsNumber(props.getBoolean(VALUE_LABEL_AS_NUMBER_TAG, false));
        proc.setSASFormatFile(props.getValue(SAS_FORMAT_FILE_TAG, ""));

        setFilter (proc, props);
        
        if (hasBDLProps(props))
            proc.setVnames(props.getInt(COL_NAME_ROW_TAG, -1));
        else {
            // Non-BDL maps: a present useColumnNames gives 1 for true and 0 for false; otherwise
            // the column-name row is passed, -1 by default.
            int vnames = -1;
            
            if (props.getValue(USE_COLUMN_NAMES_TAG, null) != null)
                vnames = props.getBoolean(USE_COLUMN_NAMES_TAG, true) ? 1 : 0;
            else
                vnames = props.getInt(COL_NAME_ROW_TAG, -1);
            
            proc.setVnames(vnames);
        }

        // BDL read flags
        proc.setReadTrimString(props.getBoolean(READ_TRIM_STRING_TAG, true));
        proc.setReadStringNA(props.getBoolean(READ_STRING_NA, true));
    }

    /**
     * Any failure gives the default: a missing value (parseLong throws on null), non-numeric text
     * or a number too large for a long.
     */
    private long getPropAsLong(XTProps props, String tag, long defaultValue) {
        try {
            String val = props.getValue(tag, null);
            return Long.parseLong(val);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    /**
     * The estimate is whatever getNumCases reports on the procedure.
     */
    public long procGetEstimatedNumRows(CNKProc proc) {
        CNKProcFile fProc = (CNKProcFile)proc;
        return fProc.getNumCases();
    }

    /**
     * Drops all four probe caches, so the next getter runs a full probe.
     */
    public void invalidateNodeState() {
        setNodeCache(DATA_SOURCE_META_DATA_CACHE_NAME, null);
        setNodeCache(DATA_SOURCE_PROPS_CACHE_NAME, null);
        setNodeCache(DATA_SOURCE_PREVIEW_CACHE_NAME, null);
        setNodeCache(DATA_SOURCE_INFO_CACHE_NAME, null);
    }

    /**
     * The no-argument getters probe with the node's current properties.
     */
    public XTProps getDataSourceInfo() {
        return getDataSourceInfo(getNodeProperties());
    }

    public XTProps getDataSourcePreview() {
        return getDataSourcePreview(getNodeProperties());
    }

    public XTMetaData getDataSourceMetaData() {
        return getDataSourceMetaData(getNodeProperties());
    }

    /**
     * Each getter runs updateDataSourceInfo first and then reads its cache entry, which is null if
     * the probe failed or was skipped because another was in progress.
     */
    public XTProps getDataSourceInfo(XTProps props) {
        updateDataSourceInfo(props, false);
        XTProps info = getNodeCacheXTProps(DATA_SOURCE_INFO_CACHE_NAME);
        return info;
    }

    /**
     * Passing true forces a full reread even when the properties match the cached ones, since the
     * preview is cached only on preview requests.
     */
    public XTProps getDataSourcePreview(XTProps props) {
        updateDataSourceInfo(props, true);
        XTProps preview = getNodeCacheXTProps(DATA_SOURCE_PREVIEW_CACHE_NAME);
        return preview;
    }

    public XTMetaData getDataSourceMetaData(XTProps props) {
        updateDataSourceInfo(props, false);
        XTMetaData md = getNodeCacheXTMetaData(DATA_SOURCE_META_DATA_CACHE_NAME);
        return md;
    }

    private boolean hasPreviewCache() {
        return getNodeCacheNames().contains(DATA_SOURCE_PREVIEW_CACHE_NAME);
    }
    
    /**
     * A missing property counts as categorical, so string columns become categorical unless the
     * property names another type.
     */
    private boolean getDefaultStringColumnTypeIsCategorical(XTProps props) {
        String defaultStringColumnType = props.getValue(DEFAULT_STRING_COLUMN_TYPE_TAG,
                XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
        return defaultStringColumnType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
    }
    
    /**
     * Guards against nested probing: procSetProperties, called inside a probe, reaches
     * getDataSourceMetaData and so updateDataSourceInfo again on the same thread, which the
     * reentrant lock does not stop; the flag makes that inner call return at once.
     * getAllTableNames sets and clears the same flag.
     */
    private boolean m_dataSourceInProgress = false;

    /**
     * Called after metadata is built and before the preview is read, so an override can adjust
     * fields; empty here.
     */
    protected void modifyMetaData(XTMetaData md, XTProps props) {
    }

    /**
     * Gets the DataSource info (meta-data, preview and info) needed for the
     * specified props (modifies the parameter).
     *
     * <p> Checks to see if the current node state is up-to-date with the
     * specified properties, and if not updates the datasource cached meta-data,
     * props, and errors from the file.  It is a synchronized and reentrant method
     * which returns quickly (the state becomes available in the cache later)
     * if another thread is in-progress.
     *
     * @param currentProps the properties to check against the cached properties.
     * @param getPreview true if preview data should be retrieved
     */
    public synchronized void updateDataSourceInfo(
            XTProps currentProps, boolean getPreview) {
        // Also catches the same-thread nested call described at the field; that caller then reads
        // whatever the cache holds, which during a probe is null.
        if (m_dataSourceInProgress)
            return;
        m_dataSourceInProgress = true;
        try {

            // substitute any parameters into props
            XTProps params = getNetworkManager().getWorksheetParameters();
            if (params != null) {
                // Substitution changes the caller's map in place, so the comparison below and the
                // cached copy both see substituted values.
                currentProps.paramaterize(params.getSubProperties(new String[] {}), 
                        params.getSubPropertyValues(new String[] {})); 
            }

            // don't get data if the current cached props are the same,
            // except for a preview request (currentProps is modified
            // above to take parameters into account)
            XTProps mdProps = getNodeCacheXTProps(DATA_SOURCE_PROPS_CACHE_NAME);
            if (mdProps == null || !mdProps.equals(currentProps) || getPreview) {
                // Clearing all four entries first makes nested calls see no metadata, so
                // procSetProperties lets the engine pick columns; it also leaves nothing stale if
                // the probe throws.
                setNodeCache(DATA_SOURCE_META_DATA_CACHE_NAME, null);
                setNodeCache(DATA_SOURCE_PREVIEW_CACHE_NAME, null);
                setNodeCache(DATA_SOURCE_INFO_CACHE_NAME, null);
                setNodeCache(DATA_SOURCE_PROPS_CACHE_NAME, null);

                XTProps info = new XTProps();
                XTMetaData md = new XTMetaData();
                XTProps preview = null;

                // get any file errors here so that they can be displayed
                // when the node is being configured
                String errorString = "";
                // File checks run only for a non-empty path, so database sources skip them. The
                // checks are ordered, so only the first failing one is reported, followed by the
                // resolved path.
                String filepath = currentProps.getValue(FILEPATH_TAG, "");
                if (filepath != null && !filepath.equals("")) {
                    filepath = getNetworkManager().getAbsolutePath(filepath);
                    File fl = new File(filepath);
                    if (!fl.exists())
                        errorString = MinerApp.getText("ReadOtherFileEngineNode_msg_fileDoesNotExist");
                    else if (fl.isDirectory())
                        errorString = MinerApp.getText("ReadOtherFileEngineNode_msg_fileIsDirectory");
                    else if (!fl.canRead())
                        errorString = MinerApp.getText("ReadOtherFileEngineNode_msg_fileCannotBeRead");
                    else if (fl.length() == 0)
                        errorString = MinerApp.getText("ReadOtherFileEngineNode_msg_fileIsEmpty");
                }
                if (!errorString.equals(""))
                    errorString += " " + filepath;

                // use filetype, or text file encoding
                String filetype = currentProps.getValue(FILETYPE_TAG, "");
                // Falls back to the text encoding when no type is set; filetype is used only in
                // the debug messages.
                if (filetype.length() <= 0)
                    filetype = currentProps.getValue(TEXT_ENCODING_TAG, "");

                // try to open the datasource to get meta data
                CNKProcFile rdr = null;
                int numColumns = -1;
                Vector asciiColumnNames = null;
                boolean isAsciiReader = (this instanceof ReadTextFileEngineNode);
                // Text readers with non-BDL properties get a pre-pass when a start or end row is
                // set and useColumnNames is present and true: a first reader reads row 0 as data
                // so its cells can serve as column names. Any failure leaves the list null or
                // partly filled, and the reader is destroyed and the column count reset before the
                // main probe.
                if (isAsciiReader && !hasBDLProps(currentProps)) {
                    boolean hasStartOrEndRow = (currentProps.getInt(START_ROW_TAG, -1) >= 0) || (currentProps.getInt(END_ROW_TAG, -1) >= 0);
                    boolean usingImportDataNames = hasStartOrEndRow && (currentProps.getValue(USE_COLUMN_NAMES_TAG, null) != null);
                    if (usingImportDataNames  && currentProps.getBoolean(USE_COLUMN_NAMES_TAG, true)) {
                      try {
                        printlnDebug("opening data source to find ascii column names: " +
                                filepath + ", type: " + filetype);
                        rdr = new CNKProcFile();
                        rdr.createCheck();
                        rdr.setNumRows(1);
                        procSetProperties(rdr, currentProps);
                        rdr.setAsciiStartRow(0);
                        rdr.setAsciiEndRow(0);  // first data row
                        rdr.setVnames(0);  // to get keys
                        rdr.setRead(true);
                        rdr.setPreviewFlag(true);
                        rdr.init();  // creates internal import structures
                        numColumns = rdr.getNumInputColumns();
                        rdr.getPreviewReadRow();
                        asciiColumnNames = new Vector();
                        for (int col=0; col < numColumns; col++) {
                            String val = rdr.getPreviewReadString(col);
                            if (CNKObj.isStringNA(val))
                                val = null;
                            asciiColumnNames.add(val);
                        }
                      } catch (Exception ex) {
                      }
                      printlnDebug("found " + (asciiColumnNames == null ? 0 : asciiColumnNames.size()) +
                              " ascii column names");
                      try { if (rdr != null) rdr.destroyCNKObj(); } catch (Exception ex) { }
                      rdr = null;
                      numColumns = -1;
                    }
                }
                
                // The main probe opens a reader limited to one row in preview mode, and gathers
                // every severity 4 message and any exception text into errorString.
                if (errorString.equals("")) {
                    try {
                        String myInfo = "[currentProps] " + currentProps.writeToString();
                        printlnDebug(myInfo);
                        printlnDebug("opening data source to get meta-data: " +
                            filepath + ", type: " + filetype);
                        rdr = new CNKProcFile();
                        rdr.createCheck();
                        rdr.setNumRows(1);
                        procSetProperties(rdr, currentProps);
                        rdr.setRead(true);
                        rdr.setPreviewFlag(true);
                        rdr.init();  // creates internal import structures
                        numColumns = rdr.getNumInputColumns();
                        printlnDebug("data source has " + numColumns + " columns");
                        int numMessages = rdr.getNumMessages();
                        for (int i = 0; i < numMessages; i++) {
                            String msg = rdr.getMessage(i);
                            int severity = rdr.getMessageSeverity(i);
                            printlnDebug("rdr msg " + i + ": (" + severity + ") " + msg);
                            // severity 4 is an error
                            if (severity == 4) {
                                if (!errorString.equals(""))
                                    errorString = errorString + "\n";
                                errorString = errorString + msg;
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        if (!errorString.equals(""))
                            errorString = errorString + "\n";
                        errorString = errorString + ex.getMessage();
                    }
                }

                // Stored even when empty, so an empty value tells procCreate that no error was
                // found.
                info.set(DATA_SOURCE_INFO_ERROR_TAG, errorString);

                // Metadata and preview are built only when there is no error and the reader
                // reported its column count.
                if (errorString.equals("") && numColumns >= 0) {
                    boolean[] isDoubleType = new boolean[numColumns];
                    boolean[] isTimeDateType = new boolean[numColumns];
                    
                    boolean defaultStringColumnTypeIsCategorical = getDefaultStringColumnTypeIsCategorical(currentProps);
                    Set knownColumns = new HashSet();
                    int minStringWidth = getWorksheetPropertiesManager().getDefaultStringSize();
                    for (int col=0; col < numColumns; col++) {
                        String name = rdr.getInputColumnName(col);
                        // A non-empty name from the pre-pass replaces the engine's name for the
                        // same position.
                        if (asciiColumnNames != null && col < asciiColumnNames.size()) {
                            String asciiName = (String)(asciiColumnNames.get(col));
                            if (asciiName != null && asciiName.length() > 0)
                                name = asciiName;
                        }
                        printlnDebug("col=" + col + "/" + numColumns + " name=" + name);

                        // Duplicates get the first unused numeric suffix: "x","x","x" become
                        // "x","x1","x2", while "x","x","x1" become "x","x1","x11" because "x1" is
                        // already taken.
                        if (knownColumns.contains(name)) {
                            for (int suffixNum=1; ; suffixNum++) {
                                if (!knownColumns.contains(name + suffixNum)) {
                                    name += suffixNum;
                                    break;
                                }
                            }
                        }
                        knownColumns.add(name);

                        // Engine types map as factor to categorical, string to categorical or
                        // string by the default-type setting, timeDate to date-time, and anything
                        // else to continuous; the flags record which typed preview read each
                        // column needs.
                        String rdrType = rdr.getInputColumnType(col);
                        printlnDebug("rdrType=" + rdrType);

                        isDoubleType[col] = false;
                        isTimeDateType[col] = false;
                        if("factor".equals(rdrType)) {
                            md.appendCategoricalDataField(name, new String[] {});
                        } else if("string".equals(rdrType)) {
                            if (defaultStringColumnTypeIsCategorical) {
                                md.appendCategoricalDataField(name, new String[] {});
                            }
                            else {
                                // Width is the print width plus one, raised to the worksheet's
                                // default string size: a print width of 5 with a default of 32
                                // gives 32.
                                int stringWidth = rdr.getInputColumnPrintWidth(col) + 1;
                                if (stringWidth < minStringWidth)
                                    stringWidth = minStringWidth;
                                md.appendStringDataField(name, stringWidth);
                            }
                        } else if("timeDate".equals(rdrType)) {
                            md.appendDateTimeDataField(name);
                            isTimeDateType[col] = true;
                        } else {
                            md.appendContinousDataField(name);
                            isDoubleType[col] = true;
                        }
                    }
                    
                    modifyMetaData(md, currentProps);

                    if (getPreview) {
                        preview = new XTProps();

                        // get the number of rows to get for the preview
                        int numRowsToPreview = currentProps.getInt(ROWS_TO_PREVIEW_TAG, 10);
                        int maxColumns = currentProps.getInt(MAX_COLUMNS_TO_PREVIEW_TAG, -1);
                        int numColumnsToPreview = numColumns;
                        if (maxColumns > 0 && numColumns > maxColumns)
                            numColumnsToPreview = maxColumns;

                        // skip rows before startRow and stop after endRow
                        int startRow = currentProps.getInt(START_ROW_TAG, -1);
                        int endRow = currentProps.getInt(END_ROW_TAG, -1);
                        // An endRow below startRow means no end bound; worksheet and text readers
                        // then ignore the window entirely.
                        if (endRow < startRow)
                            endRow = -1;
                        if (isWorksheetFileType(currentProps.getValue(FILETYPE_TAG, "")))
                        {
                            endRow = -1;
                            startRow = -1;
                        }
                        // these routines don't yet support skipping ahead in the file
                        if (isAsciiReader) {
                            endRow = -1;
                            startRow = -1;
                        }
                        
                        // startRow 5 and endRow 8 skip 4 rows and read 4 more, giving rows 5 to 8;
                        // with startRow unset and endRow 8, none are skipped and 8 are read.
                        int skipRows = (startRow < 1) ? 0:startRow-1;
                        int numRowsToRead = (endRow < 0) ? -1 :
                            (endRow - skipRows);
                        for (int skip=0; skip < skipRows; skip++) {
                            boolean ok = rdr.getPreviewReadRow();
                            // A failed skip read sets the row budget to 0, so the preview stays
                            // empty.
                            if (!ok) {
                                printlnDebug("preview read failed w skipRow=" + skip + "/" + skipRows);
                                numRowsToRead = 0;
                                break;
                            }
                        }

                        int rowsRead = 0;
                        int rowsSaved = 0;

                        // a negative ratio does no sampling
                        double sampleFraction = rdr.getSampleFraction();
                        boolean useSampleFraction = (sampleFraction >= 0);
                        // a value less than 2 does no sampling
                        int sampleEachN = rdr.getSampleEachN();
                        // Each-N keeps rows 1, N+1, 2N+1 and so on by count of rows read: with N
                        // 3, rows 1, 4 and 7 are kept.
                        boolean useSampleEachN = (sampleEachN > 1);

                        // Elements 1 and 2 are overwritten with the saved-row index and column
                        // index before each set, so values land at previewRows/<row>/<col>.
                        String[] path = {PREVIEW_DATA_TAG, "row", "col"};
                        // Stops when enough rows are saved, the window is used up, or a read
                        // fails; rowsRead counts every row read, including those sampled out.
                        while (rowsSaved < numRowsToPreview && (numRowsToRead < 0 || rowsRead < numRowsToRead)) {

                            boolean ok = rdr.getPreviewReadRow();
                            ++rowsRead;
                            if (!ok)
                                break;

                            // possibly sample preview data
                            if (useSampleFraction) {
                                // A row is kept when the random draw is at most the fraction, so a
                                // fraction of 1 keeps every row.
                                if (rdr.getNextRandom() > sampleFraction) {
                                    continue;
                                }
                            } else if (useSampleEachN) {
                                // sample first, Nth+1, 2N+1, etc. rows
                                if ((rowsRead-1)%sampleEachN != 0)
                                    continue;
                            }

                            path[1] = Integer.toString(rowsSaved++);
                            for(int col = 0; col < numColumnsToPreview; col++) {
                                path[2] = Integer.toString(col);
                                String val = "";
                                // Numbers and dates are formatted with the worksheet settings, and
                                // NA values of any type become empty strings.
                                if (isDoubleType[col]) {
                                    double dVal = rdr.getPreviewReadDouble(col);
                                    if (!CNKObj.isDoubleNA(dVal))
                                        val = getNetworkManager().getWorksheetPropertiesManager().formatFreeDouble(dVal);
                                } else if (isTimeDateType[col]) {
                                    long td = rdr.getPreviewReadTimeDate(col);
                                    if (!CNKObj.isTimeDateNA(td))
                                        val = getNetworkManager().getWorksheetPropertiesManager().getDateFormatter()
                                                .convertTimeDateToString(td);
                                } else {
                                    val = rdr.getPreviewReadString(col);
                                }
                                if (CNKObj.isStringNA(val))
                                    val = "";
                                preview.set(path, val);
                            }
                        }
                    }
                }

                if (rdr != null)
                    rdr.destroyCNKObj();

                // Called with the info map before it is cached, so an override can add warning
                // text that procCreate will print.
                updateDataSourceInfoWarnings(currentProps, info);

                // The stored properties are what the next call compares against; the preview is
                // stored as null when it was not requested.
                setNodeCache(DATA_SOURCE_PROPS_CACHE_NAME, currentProps);
                setNodeCache(DATA_SOURCE_META_DATA_CACHE_NAME, md);
                setNodeCache(DATA_SOURCE_INFO_CACHE_NAME, info);
                setNodeCache(DATA_SOURCE_PREVIEW_CACHE_NAME, preview);
            }
        } catch (Exception ex) {
            // Only the properties entry is reset, so the next call sees a mismatch and probes
            // again.
            ex.printStackTrace();
            setNodeCache(DATA_SOURCE_PROPS_CACHE_NAME, null);
        }
        m_dataSourceInProgress = false;
    }
    
    /**
     * Exact, case-sensitive match on four spreadsheet type codes; null gives false.
     */
    private boolean isWorksheetFileType(String fileType) {
        return fileType != null
                && (fileType.equals("EXCEL")
                || fileType.equals("EXCELX")
                || fileType.equals("LOTUS")
                || fileType.equals("QUATTRO"));
    }

    public void updateDataSourceInfoWarnings(XTProps currentProps, XTProps info) {
    }
    
    /**
     * Opens a reader in table-name mode. Returns null when a probe is running or anything throws;
     * otherwise a map with the count and either the error text (when no tables are found) or up to
     * maxTableNames distinct names under tableNames/<index>.
     */
    public XTProps getAllTableNames (XTProps currentProps, int maxTableNames) {

        XTProps tnprops = null;  // return value
        CNKProcFile rdr = null;

        if (m_dataSourceInProgress)
            return null;
        m_dataSourceInProgress = true;

        try {
            tnprops = new XTProps();

            printlnDebug("opening data source to get table names");
            rdr = new CNKProcFile();
            rdr.setNumRows(1);
            procSetProperties(rdr, currentProps);
            rdr.setRead(true);
            rdr.setDBTable("tndummy");  // hack: need for filetype getTableNames
            rdr.setDBSql("");
            rdr.setTableNameFlag(true);
            rdr.init();  // creates internal import structures
            int numTables = rdr.getTableNameCount();
            printlnDebug("data source has " + numTables + " table names");
            tnprops.set(TABLE_NAMES_COUNT_TAG, numTables);

            String errorString = "";
            if (numTables < 1) {
                int numMessages = rdr.getNumMessages();
                for (int i = 0; i < numMessages; i++) {
                    String msg = rdr.getMessage(i);
                    int severity = rdr.getMessageSeverity(i);
                    printlnDebug("rdr msg " + i + ": (" + severity + ") " + msg);
                    // severity 4 is an error
                    if (severity == 4) {
                        if (!errorString.equals(""))
                            errorString = errorString + "\n";
                        errorString = errorString + msg;
                    }
                }
                tnprops.set(TABLE_NAMES_ERROR_TAG, errorString);
            } else {
                // save up to maxTableNames distinct table names
                Set tableNameSet = new HashSet();
                int propsIndex = 0;
                // Names keep first-seen order and duplicates use no slots: names a, b, a, c with a
                // limit of 2 keep a and b.
                for (int i=0; i<numTables && propsIndex < maxTableNames; ++i) {
                    String tableName = rdr.getTableNameString(i);
                    if (!tableNameSet.contains(tableName)) {
                        tnprops.set(TABLE_NAMES_LIST_TAG, Integer.toString(propsIndex++), tableName);
                        tableNameSet.add(tableName);
                    }
                }
                tnprops.set(TABLE_NAMES_COUNT_TAG, propsIndex);
                printlnDebug("retrieved " + propsIndex + " distinct table names");
            }

        } catch (Exception ex) {
            m_dataSourceInProgress = false;
            return null;
        }

        if (rdr != null)
            rdr.destroyCNKObj();

        m_dataSourceInProgress = false;
        return tnprops;
    }

    /**
     * Opens the file in preview mode to list worksheet names, and stores the error text as the
     * node's info cache entry, replacing any probe result. Returns an empty array when there is an
     * error or an exception.
     */
    public String[] getExcelPageList(XTProps props) {
        CNKProcFile rdr = null;

        String errorString = "";
        try {
            String filepath = getNetworkManager().getAbsolutePath(props.getValue(FILEPATH_TAG, ""));
            printlnDebug("opening data source to get excel page list: " + filepath);
            rdr = new CNKProcFile();
            rdr.createCheck();
            rdr.setNumRows(1);
            procSetProperties(rdr, props);
            rdr.setPreviewFlag(true);
            rdr.init();  // creates internal import structures

            int numMessages = rdr.getNumMessages();
            for (int i = 0; i < numMessages; i++) {
                String msg = rdr.getMessage(i);
                int severity = rdr.getMessageSeverity(i);
                printlnDebug("rdr msg " + i + ": (" + severity + ") " + msg);
                // severity 4 is an error
                if (severity == 4) {
                    if (!errorString.equals(""))
                        errorString = errorString + "\n";
                    errorString = errorString + msg;
                }
            }

            XTProps info = new XTProps();
            info.set(DATA_SOURCE_INFO_ERROR_TAG, errorString);
            setNodeCache(DATA_SOURCE_INFO_CACHE_NAME, info);

            if (errorString.length() == 0) {
                int num = rdr.getNumExcelPages();
                String[] pageList = new String[num];
                for (int i=0; i<num; ++i)
                    pageList[i] = rdr.getExcelPageName(i);
                return pageList;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            if (!errorString.equals(""))
                errorString = errorString + "\n";
            errorString = errorString + ex.getMessage();
        } finally {
            // Runs on every path, including the early return of the page list.
            try { if (rdr != null) rdr.destroyCNKObj(); } catch (Exception ex) { }
        }

        return new String[] { };
    }
    
    /**
     * Output columns derive from the probed file metadata, through the BDL rules or the
     * ModifyColumnsEngineNode rules as hasBDLProps chooses.
     */
    public XTMetaData calculateOutputMetaData(int outputNum)
    {
        XTProps props = getNodeProperties();
        XTMetaData inputMD = getDataSourceMetaData();

        XTMetaData md = null;
        if (hasBDLProps(props))
            md = getBDLOutputMetaData(props, inputMD);
        else
            md = ModifyColumnsEngineNode.calculateOutputMetaData(props,
                    inputMD, getWorksheetPropertiesManager().getDefaultStringSize());
        
        return md;
    }
    
    public boolean hasBDLProps(XTProps props)
    {
        // Only the key's presence counts, so even an empty decimal-point value marks the map as
        // BDL.
        return (props.getValue(DECIMAL_POINT_TAG, null) != null);
    }
    
    /**
     * Matched case-insensitively against the file type; column names from these types are
     * lower-cased.
     */
    private static final String[] m_fileTypesToLowerCaseColNames = {
        "sasv6", "sas1", "sas4", "sas_tpt", "spssp", "spss_por" };

    /**
     * Builds one output field per selected input column, with name, type and string width each
     * taken from the file unless the positional colNames, colTypes or colStringWidths lists
     * override them. Any exception ends the loop and returns the fields added so far.
     */
    public XTMetaData getBDLOutputMetaData(XTProps props, XTMetaData fileMD)
    {
        XTMetaData md = null;
        try {
            md = new XTMetaData();
            String fileType = props.getValue(FILETYPE_TAG, "");
            boolean lowerCaseColNames = false;
            for(int i = 0; i < m_fileTypesToLowerCaseColNames.length; i++)
            {
                if(fileType.equalsIgnoreCase(m_fileTypesToLowerCaseColNames[i]))
                {
                    lowerCaseColNames = true;
                    break;
                }
            }

            int[] outputColumnToInputColumns = getBDLReadOutputToInputColumnArray(props, fileMD);

            boolean colNamesUpperCase = props.getBoolean(COL_NAMES_UPPER_CASE_TAG, false);
            Vector newColumnNames = props.getSubPropertyValues(COL_NAMES_TAG);
            Vector newColumnTypes = props.getSubPropertyValues(COL_TYPES_TAG);
            Vector newColumnStringWidths = props.getSubPropertyValues(COL_STRING_WIDTHS_TAG);
            int minStringWidth = getWorksheetPropertiesManager().getDefaultStringSize();
            // A wrong-length colNames list only warns; extra entries are ignored and missing ones
            // keep the file's names.
            if(newColumnNames.size() > 0 && newColumnNames.size() != outputColumnToInputColumns.length)
            {
                printlnWarning("importData colNames argument is the wrong length, is " +
                        newColumnNames.size() + ", should be " + outputColumnToInputColumns.length);    
            }
            
            for(int i = 0; i < outputColumnToInputColumns.length; i++)
            {
                int inputCol = outputColumnToInputColumns[i];
                String outputName = fileMD.ordinalToName(inputCol);
                if(i < newColumnNames.size()) {
                    String newOutputName = (String)(newColumnNames.get(i));
                    if (newOutputName != null && newOutputName.length() > 0)
                        outputName = newOutputName;
                }
                if(lowerCaseColNames)
                    outputName = outputName.toLowerCase();
                if(colNamesUpperCase)
                    outputName = outputName.toUpperCase();
                
                // Overrides accept the short names numeric, factor, character and timeDate or the
                // metadata type tags; any other text keeps the file's type.
                String outputType = fileMD.getColumnType(inputCol);
                if(i < newColumnTypes.size()) {
                    String newOutputType = (String)(newColumnTypes.get(i));
                    if (newOutputType != null) {
                        if(newOutputType.equals("numeric") || newOutputType.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG))
                            outputType = XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG;
                        else if(newOutputType.equals("factor") || newOutputType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
                            outputType = XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG;  // re-defines label values!
                        else if(newOutputType.equals("character") || newOutputType.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
                            outputType = XTMetaData.STRING_TYPE_ATTRIBUTE_TAG;
                        else if(newOutputType.equals("timeDate") || newOutputType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
                            outputType = XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG;
                    }
                }
                
                // Width starts at the default and rises to a wider string width from the file; an
                // explicit width replaces both: "10" gives 11, "1" gives the floor of 4, and
                // unparsable text keeps the earlier width.
                int stringWidth = minStringWidth;
                if (fileMD.isStringColumn(inputCol)) {
                    int mdStringWidth = fileMD.getStringDataFieldWidth(inputCol);
                    if (stringWidth < mdStringWidth)
                        stringWidth = mdStringWidth;
                }
                if (i < newColumnStringWidths.size()) {
                    try {
                        String newColumnStringWidth = (String)(newColumnStringWidths.get(i));
                        stringWidth = (Integer.parseInt(newColumnStringWidth) + 1);
                        if (stringWidth < 4)
                            stringWidth = 4;
                    } catch (Exception ex) { }                    
                }
                
                md.appendCopyDataField(fileMD, inputCol, outputName, null, outputType, stringWidth);
            }
        } catch(Exception ex) { }
        
        return md;
    }

    /**
     * Selects within the 1-based column range, clamped to the input. With 6 inputs, startCol 2 and
     * endCol 5, indices 1 to 4 are in range: dropping "3" gives [1,3,4], while keeping "3" and "6"
     * gives [2] since index 5 is out of range. Output is in ascending input order whatever the
     * list order.
     */
    public int[] getBDLReadOutputToInputColumnArray(XTProps props, XTMetaData fileMD)
    {
        int inputColumns = fileMD.getNumColumns();
        int startCol = props.getInt(START_COLUMN_TAG, 1);
        int endCol = props.getInt(END_COLUMN_TAG, -1);
        startCol = (startCol < 1) ? 1 : startCol;
        endCol = (endCol < 1) ? inputColumns : ((endCol > inputColumns) ? inputColumns : endCol);
        int startIdx = startCol - 1;
        int endIdx = endCol - 1;
        boolean keep = props.getBoolean(new String[] { KEEP_DROP_TAG, KEEP_DROP_KEEP_TAG }, true);
        Vector columns = props.getSubPropertyValues(new String[] { KEEP_DROP_TAG, KEEP_DROP_COLUMNS_TAG }); // strings
        boolean[] selectedColumns = new boolean[inputColumns];
        // With no list, or in drop mode, the whole range starts selected; in keep mode with a
        // list, only listed columns get selected.
        if(columns.size() < 1 || !keep) {
            for(int i = startIdx; i < inputColumns && i <= endIdx; i++)
                selectedColumns[i] = true;
        }
        for(int i = 0; i < columns.size(); i++) {
            int colIndex = getColIndexFromKeepDropSpec((String)(columns.get(i)), fileMD);
            if(colIndex >= startIdx && colIndex <= endIdx)
                selectedColumns[colIndex] = keep;
        }
        return getSelectedColumnIndices(selectedColumns);
    }

    /**
     * Write-side counterpart of the read column setup: selects input columns from input port 0's
     * metadata, then sets the masked seed and the filter, which sets the seed again unmasked.
     */
    protected void setFileProcWriteCommon(
            CNKProcFile proc, XTProps props) {

        proc.clearSelectedColumns();
        
        XTMetaData inMD = getInputMetaData(0);
        int[] outputColumnToInputColumnMap = getBDLWriteOutputToInputColumnArray(props, inMD);
        for(int outCol=0; outCol < outputColumnToInputColumnMap.length; outCol++) {
            int inCol = outputColumnToInputColumnMap[outCol];
            if (inCol >= 0)
                proc.addSelectedColumn(inCol);
            else
                printlnDebug("setFileProcWriteCommon: bad column map outCol=" + outCol + ", inCol=" + inCol);
        }

        int randomSeed = (int)(getRandomSeedFromProps(props) & 0xffff);
        proc.setSeed (randomSeed);

        setFilter (proc, props);
    }

    /**
     * Keep mode with a list returns listed columns in list order, skipping out-of-range ones and
     * keeping duplicates ("2","2" gives [1,1]); otherwise returns every column except the listed
     * ones, in ascending order. No column range applies on write.
     */
    public int[] getBDLWriteOutputToInputColumnArray(XTProps props, XTMetaData inMD)
    {
        int inputColumns = inMD.getNumColumns();
        boolean keep = props.getBoolean(new String[] { KEEP_DROP_TAG, KEEP_DROP_KEEP_TAG }, true);
        Vector columns = props.getSubPropertyValues(new String[] { KEEP_DROP_TAG, KEEP_DROP_COLUMNS_TAG }); // strings
        if(columns.size() >= 1 && keep) {
            Vector colIndexVec = new Vector();
            for(int i = 0; i < columns.size(); i++) {
                // return column index, 0-based
                int colIndex = getColIndexFromKeepDropSpec((String)(columns.get(i)), inMD);
                if(colIndex >= 0 && colIndex < inputColumns)
                    colIndexVec.add(new Integer(colIndex));
            }
            return getSelectedColumnIndices(colIndexVec);
        } 
        else {
            boolean[] selectedColumns = new boolean[inputColumns];
            for(int i = 0; i < inputColumns; i++)
                selectedColumns[i] = true;
            if(columns.size() > 0) {
                for(int i = 0; i < columns.size(); i++) {
                    // return column index, 0-based
                    int colIndex = getColIndexFromKeepDropSpec((String)(columns.get(i)), inMD);
                    if(colIndex >= 0 && colIndex < inputColumns)
                        selectedColumns[colIndex] = false;
                }
            }
            return getSelectedColumnIndices(selectedColumns);
        }
    }
    
    private boolean hasKeepDropColumns(XTProps props) {
        Vector columns = props.getSubPropertyValues(new String[] { KEEP_DROP_TAG, KEEP_DROP_COLUMNS_TAG }); // strings
        return (columns.size() > 0);
    }
    
    /**
     * Numeric specs are 1-based: "3" gives 2. Specs that are not numbers, or that parse to below 1
     * such as "0", are looked up as column names instead.
     */
    private int getColIndexFromKeepDropSpec(String keepDropSpec, XTMetaData md)
    {
        int colIndex = -1;
        try {
            colIndex = Integer.parseInt(keepDropSpec) - 1;
        } catch (Exception ex) { }
        if(colIndex < 0) {
            // look up column name
            colIndex = md.nameToOrdinal(keepDropSpec); 
        }
        return colIndex;
    }
    
    /**
     * Returns the indices of true entries in ascending order; all false gives an empty array.
     */
    private int[] getSelectedColumnIndices(boolean[] selectedColumns)
    {
        int outputColumns = 0;
        for(int i = 0; i < selectedColumns.length; i++) {
            if(selectedColumns[i])
                outputColumns++;
        }
        int[] ret = new int[outputColumns];
        int retIndex = 0;
        for(int i = 0; i < selectedColumns.length; i++) {
            if(selectedColumns[i])
                ret[retIndex++] = i;
        }
        return ret;
    }
    
    /**
     * Keeps the vector's order and duplicates as they are.
     */
    private int[] getSelectedColumnIndices(Vector selectedColumns)
    {
        int outputColumns = selectedColumns.size();
        int[] ret = new int[outputColumns];
        for(int i = 0; i < outputColumns; i++)
            ret[i] = ((Integer)(selectedColumns.get(i))).intValue();
        return ret;
    }
    
    /**
     * Searches an upper-cased copy so the match ignores case, and replaces the dot (character 4
     * after the start of the match) in the original text, keeping the rest of its case:
     * "samp.rand(.5)" becomes "samp_rand(.5)". Each match changes one character, so positions in
     * both strings stay aligned.
     */
    public void setFilter (CNKProcFile fProc, XTProps props) {

        String origFilter = props.getValue(FILTER_TAG, "");

        // a filter such as SAMP.RAND(.50) is passed to the engine
        // with the period replaced by an underscore
        StringBuffer buf = new StringBuffer(origFilter);
        String ucFilter = origFilter.toUpperCase();
        String[] sampfns = {"SAMP.RAND", "SAMP.FIXED", "SAMP.SYST"};
        for (int i=0; i < sampfns.length; ++i) {
            String sampfn = sampfns[i];
            // change "SAMP.fn" to "SAMP_fn"
            int index = 0;
            while ((index = ucFilter.indexOf(sampfn, index)) >= 0) {
                buf.setCharAt(index+4, '_');
                ++index;
            }
        }
        String filter = buf.toString();

        fProc.setFilter (filter);
        fProc.setSeed ((int)getRandomSeedFromProps(props));
    }

    
    /**
     * Sets NA string, date format, century cutoff, string converter and number separators; an
     * empty date format falls back to the worksheet parse string when reading and its format
     * string when writing.
     */
    public void setTextFormats(CNKProcFile fProc, XTProps props, boolean read)
    {
        fProc.setNAString(props.getValue(NA_STRING_TAG, ""));
        // TODO: use timeDateZone setting
        String dateString = props.getValue(TIME_DATE_FORMAT_TAG, "");
        if (dateString.trim().length() < 1) {
            if (read)
                dateString = getWorksheetPropertiesManager().getDateParseString();
            else
                dateString = getWorksheetPropertiesManager().getDateFormatString();
        }
        fProc.setTimeDateFormat(dateString);
        String centuryCutoffString = props.getValue(CENTURY_CUTOFF_TAG, null);
        // A present property wins, even when unparsable, in which case -1 is sent; only an absent
        // one uses the worksheet cutoff.
        fProc.setTimeDateCenturyCutoff((centuryCutoffString != null) ?
                props.getInt(CENTURY_CUTOFF_TAG, -1) :
                getWorksheetPropertiesManager().getCenturyCutoff());
        // The date string goes to the parse slot when reading and the format slot when writing,
        // with null in the other.
        fProc.setConverter(
                getNetworkManager().getEngineStringConverter(read ? dateString : null, read ? null : dateString));

        String decimalString = props.getValue(DECIMAL_POINT_TAG, null);
        // Only the first character counts, sent as its character code; an absent or empty value
        // uses the worksheet's separator instead.
        int decimalInt = (decimalString == null || decimalString.length() < 1) ? -1 : (int)decimalString.charAt(0);
        fProc.setDecimalSeparator((decimalInt >= 0) ? decimalInt :
            (int)getNetworkManager().getWorksheetPropertiesManager().getDecimalSeparator());
        
        String groupingString = props.getValue(THOUSANDS_SEPARATOR_TAG, null);
        int groupingInt = (groupingString == null || groupingString.length() < 1) ? -1 : (int)groupingString.charAt(0);
        fProc.setGroupingSeparator((groupingInt >= 0) ? groupingInt :
            (int)getNetworkManager().getWorksheetPropertiesManager().getThousandsSeparator());
    }
}
