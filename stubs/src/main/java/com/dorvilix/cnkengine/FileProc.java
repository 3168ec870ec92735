package com.dorvilix.cnkengine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.miner.EngineStringConverter;

/**
 * Stand-in for the native data engine's file proc (peer of com.dorvilix.cnkjava.CNKProcFile),
 * for delimited text (file.type "ASCII") and fixed-width text ("FASCII", columns from
 * add.fixed.column.info and fixed.column.position) only. Reading: the preview and metadata mode of the
 * reader dialogs (column names, types guessed from the first lines, row-by-row preview values)
 * and the run mode (header, delimiters, quotes, NA string, selected columns, row ranges,
 * sampling; values converted through the converter into the output buffer's column types).
 * Writing: header, delimiter, quotes, NA string, values formatted through the converter. Excel,
 * SAS, dBASE and MATLAB files go to ServedFile; any other file type reports that it is not
 * available in this engine.
 */
class FileProc extends Proc {

    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d[\\d,' ]*([.,]\\d*)?|[.,]\\d+)([eE][+-]?\\d+)?");

    private final List<Integer> m_selected = new ArrayList<Integer>();

    // fixed-width columns (FASCII): name, type, and start (0-based), width, decimals
    private final List<String[]> m_fixedInfo = new ArrayList<String[]>();
    private final List<int[]> m_fixedPos = new ArrayList<int[]>();

    // preview state
    private String[] m_names = new String[0];
    private String[] m_types = new String[0];
    private int[] m_widths = new int[0];
    private BufferedReader m_previewReader = null;
    private long m_previewDataRow = 0;
    private String[] m_previewFields = null;
    private Random m_random = null;
    private long m_numCases = -1;
    private ServedFile m_served = null; // a file type that a served package reads or writes

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        Object served = m_served != null ? m_served.get(prop, a1) : null;
        if (served != null) return served;
        if (prop.equals("input.column.count")) return Integer.valueOf(m_names.length);
        if (prop.equals("input.column.name")) return m_names[intArg(a1)];
        if (prop.equals("input.column.type")) return m_types[intArg(a1)];
        if (prop.equals("input.column.print.width")) return Integer.valueOf(m_widths[intArg(a1)]);
        if (prop.equals("preview.read.row")) return Boolean.valueOf(previewReadRow());
        if (prop.equals("preview.read.string")) {
            String field = previewField(intArg(a1));
            return field == null ? CNKObj.getStringNA() : field;
        }
        if (prop.equals("preview.read.double")) return Double.valueOf(toDouble(previewField(intArg(a1))));
        if (prop.equals("preview.read.timeDate")) return Long.valueOf(toTimeDate(previewField(intArg(a1))));
        if (prop.equals("next.random")) return Double.valueOf(random().nextDouble());
        if (prop.equals("num.cases")) return Long.valueOf(m_numCases);
        return super.get(prop, a1, a2, a3);
    }

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("clear.selected.columns")) m_selected.clear();
        else if (prop.equals("add.selected.column")) m_selected.add(Integer.valueOf(intArg(a1)));
        else if (prop.equals("clear.fixed.column.info")) {
            m_fixedInfo.clear();
            m_fixedPos.clear();
        }
        else if (prop.equals("add.fixed.column.info")) {
            m_fixedInfo.add(new String[] {String.valueOf(a1), String.valueOf(a2)});
            m_fixedPos.add(new int[3]);
        }
        else if (prop.equals("fixed.column.position") && !m_fixedPos.isEmpty())
            m_fixedPos.set(m_fixedPos.size() - 1, new int[] {intArg(a1), intArg(a2), intArg(a3)});
        else return super.set(prop, a1, a2, a3);
        return null;
    }

    private boolean isRead() {
        return storedBoolean("read", true);
    }

    private String fileType() {
        return storedString("file.type", "ASCII");
    }

    private boolean typeAvailable() {
        String type = fileType();
        return type.equals("ASCII") || type.length() == 0 || isFixed() || ServedFile.handles(type, isRead());
    }

    private boolean isFixed() {
        return fileType().equals("FASCII");
    }

    /** The fields of a fixed-width line, one per fixed column. */
    private String[] sliceFixed(String line) {
        String[] val = new String[m_fixedPos.size()];
        for (int i = 0; i < val.length; i++) {
            int start = Math.min(m_fixedPos.get(i)[0], line.length());
            int end = Math.min(start + m_fixedPos.get(i)[1], line.length());
            val[i] = line.substring(start, end).trim();
        }
        return val;
    }

    private String notAvailableMessage() {
        return "file type " + fileType() + " is not available in this engine";
    }

    private Random random() {
        if (m_random == null)
            m_random = new Random(storedLong("seed", 0));
        return m_random;
    }

    @Override
    void init() {
        super.init();
        if (!isRead() || !storedBoolean("preview.flag", false))
            return;
        if (!typeAvailable()) {
            addError(notAvailableMessage());
            return;
        }
        if (ServedFile.handles(fileType(), true)) {
            m_served = new ServedFile(this, m_selected);
            m_served.openPreview();
            return;
        }
        try {
            openPreview();
        } catch (IOException ex) {
            addError("can't read file " + storedString("file.name", "") + ": " + ex.getMessage());
        }
    }

    @Override
    void destroy() {
        closePreview();
        super.destroy();
    }

    // ------------------------------------------------------------------
    // text records
    // ------------------------------------------------------------------

    private Charset charset() {
        String enc = storedString("external.encoding", "");
        if (enc.length() == 0 || enc.equalsIgnoreCase("ASCII"))
            return StandardCharsets.UTF_8;
        try {
            return Charset.forName(enc);
        } catch (Exception ex) {
            return StandardCharsets.UTF_8;
        }
    }

    private BufferedReader openReader() throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(storedString("file.name", "")), charset()));
    }

    private String delimiters() {
        String delim = storedString("delimiter", ",");
        return delim.length() == 0 ? "," : delim;
    }

    /** 0-based line of the column names, or -1 when there is none. */
    private long headerLine() {
        if (isFixed())
            return -1; // a fixed-width file has no header line
        long vnames = storedLong("vnames", 1);
        if (vnames < 0)
            vnames = 1;
        return vnames - 1;
    }

    /** Splits a line at delimiters outside double quotes; quotes are removed ("" is a quote). */
    private String[] split(String line) {
        if (isFixed())
            return sliceFixed(line);
        String delims = delimiters();
        boolean separate = storedBoolean("separate.delimiters", true);
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        boolean lastWasDelim = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (inQuotes) {
                if (ch == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    }
                    else
                        inQuotes = false;
                }
                else
                    field.append(ch);
            }
            else if (ch == '"') {
                inQuotes = true;
                lastWasDelim = false;
            }
            else if (delims.indexOf(ch) >= 0) {
                if (separate || !lastWasDelim) {
                    fields.add(field.toString());
                    field.setLength(0);
                }
                lastWasDelim = true;
            }
            else {
                field.append(ch);
                lastWasDelim = false;
            }
        }
        if (separate || !lastWasDelim || fields.isEmpty())
            fields.add(field.toString());
        boolean trim = storedBoolean("read.trim.string", true);
        String[] val = fields.toArray(new String[0]);
        if (trim)
            for (int i = 0; i < val.length; i++)
                val[i] = val[i].trim();
        return val;
    }

    /** Reads the header (if any) and returns the reader positioned at the first data line. */
    private BufferedReader openAtData(String[][] header) throws IOException {
        BufferedReader rdr = openReader();
        long headerLine = headerLine();
        for (long line = 0; line <= headerLine; line++) {
            String text = rdr.readLine();
            if (text == null)
                break;
            if (line == headerLine && header != null)
                header[0] = split(stripBOM(text));
        }
        return rdr;
    }

    private static String stripBOM(String text) {
        return text.length() > 0 && text.charAt(0) == '\ufeff' ? text.substring(1) : text;
    }

    private boolean isNA(String field) {
        if (field == null)
            return true;
        String na = storedString("na.string", "");
        return field.length() == 0 || (na.length() > 0 && field.equals(na));
    }

    private double toDouble(String field) {
        if (isNA(field))
            return CNKObj.getDoubleNA();
        EngineStringConverter conv = converter();
        return conv != null ? conv.convertStringToDouble(field) : Buffer.parseDouble(field);
    }

    private long toTimeDate(String field) {
        if (isNA(field))
            return CNKObj.getTimeDateNA();
        EngineStringConverter conv = converter();
        try {
            return conv != null ? conv.convertStringToDate(field) : CNKObj.getTimeDateNA();
        } catch (RuntimeException ex) {
            return CNKObj.getTimeDateNA();
        }
    }

    private boolean inAsciiRange(long dataRow) {
        long start = storedLong("ascii.start.row", -1);
        long end = storedLong("ascii.end.row", -1);
        return (start < 0 || dataRow >= start) && (end < 0 || dataRow <= end);
    }

    private boolean pastAsciiRange(long dataRow) {
        long end = storedLong("ascii.end.row", -1);
        return end >= 0 && dataRow > end;
    }

    // ------------------------------------------------------------------
    // preview and metadata
    // ------------------------------------------------------------------

    private void openPreview() throws IOException {
        String[][] header = new String[1][];
        BufferedReader rdr = openAtData(header);
        int lookLines = (int) storedLong("txt.look.max.lines", 32);
        if (lookLines <= 0)
            lookLines = 32;
        List<String[]> look = new ArrayList<String[]>();
        long dataRow = 0;
        String text;
        while (look.size() < lookLines && (text = rdr.readLine()) != null) {
            if (pastAsciiRange(dataRow))
                break;
            if (inAsciiRange(dataRow) && text.length() > 0)
                look.add(split(text));
            dataRow++;
        }
        rdr.close();

        int numCols = header[0] != null ? header[0].length : 0;
        for (String[] fields : look)
            numCols = Math.max(numCols, fields.length);
        m_names = new String[numCols];
        m_types = new String[numCols];
        m_widths = new int[numCols];
        for (int col = 0; col < numCols; col++) {
            String name = header[0] != null && col < header[0].length ? header[0][col] : "";
            m_names[col] = name.length() > 0 ? name : "V" + (col + 1);
            boolean allDouble = true;
            boolean allDate = true;
            boolean any = false;
            int width = 0;
            for (String[] fields : look) {
                String field = col < fields.length ? fields[col] : null;
                if (isNA(field))
                    continue;
                any = true;
                width = Math.max(width, field.length());
                if (allDouble && !(NUMBER.matcher(field).matches() && !Double.isNaN(toDouble(field))))
                    allDouble = false;
                if (!allDouble && allDate && CNKObj.isTimeDateNA(toTimeDate(field)))
                    allDate = false;
            }
            m_types[col] = !any || allDouble ? "double" : allDate ? "timeDate" : "string";
            m_widths[col] = width;
            if (isFixed() && col < m_fixedInfo.size()) {
                m_names[col] = m_fixedInfo.get(col)[0];
                m_types[col] = m_fixedInfo.get(col)[1];
                m_widths[col] = m_fixedPos.get(col)[1];
            }
        }
        m_previewReader = openAtData(null);
        m_previewDataRow = 0;
    }

    private boolean previewReadRow() {
        m_previewFields = null;
        if (m_previewReader == null)
            return false;
        try {
            String text;
            while ((text = m_previewReader.readLine()) != null) {
                long dataRow = m_previewDataRow++;
                if (pastAsciiRange(dataRow))
                    break;
                if (inAsciiRange(dataRow) && text.length() > 0) {
                    m_previewFields = split(text);
                    return true;
                }
            }
        } catch (IOException ex) {
            addError("error reading file " + storedString("file.name", "") + ": " + ex.getMessage());
        }
        closePreview();
        return false;
    }

    private String previewField(int col) {
        return m_previewFields != null && col >= 0 && col < m_previewFields.length ? m_previewFields[col] : null;
    }

    private void closePreview() {
        if (m_previewReader != null) {
            try {
                m_previewReader.close();
            } catch (IOException ex) {
            }
            m_previewReader = null;
        }
    }

    // ------------------------------------------------------------------
    // run
    // ------------------------------------------------------------------

    @Override
    void step() {
        if (!typeAvailable())
            addError(notAvailableMessage());
        else if (ServedFile.handles(fileType(), isRead())) {
            m_served = new ServedFile(this, m_selected);
            m_served.run();
        }
        else if (isRead())
            readFile();
        else
            writeFile();
        m_done = true;
    }

    private void readFile() {
        Buffer out = outbuf(0);
        if (out == null) {
            addError("no output buffer");
            return;
        }
        out.ensureData();
        int numCols = out.m_data.length;
        RowSampler sampler = new RowSampler(this, random());
        ColumnData[] staging = out.newStaging(1);
        long rows = 0;
        try {
            BufferedReader rdr = openAtData(null);
            try {
                String text;
                long dataRow = 0;
                long rangeRow = 0;
                while ((text = rdr.readLine()) != null) {
                    long row = dataRow++;
                    if (pastAsciiRange(row))
                        break;
                    if (!inAsciiRange(row) || text.length() == 0)
                        continue;
                    int pick = sampler.pick(rangeRow++);
                    if (pick == RowSampler.STOP)
                        break;
                    if (pick == RowSampler.SKIP)
                        continue;
                    String[] fields = split(text);
                    for (int col = 0; col < numCols; col++) {
                        int fileCol = col < m_selected.size() ? m_selected.get(col).intValue() : col;
                        String field = fileCol >= 0 && fileCol < fields.length ? fields[fileCol] : null;
                        if (isNA(field))
                            staging[col].setNA(0);
                        else if (staging[col].type == ColumnData.DOUBLE)
                            staging[col].d[0] = toDouble(field);
                        else if (staging[col].type == ColumnData.TIMEDATE)
                            staging[col].t[0] = toTimeDate(field);
                        else
                            out.putString(staging, col, 0, field);
                    }
                    out.appendRows(staging, 1);
                    rows++;
                }
            } finally {
                rdr.close();
            }
        } catch (IOException ex) {
            addError("can't read file " + storedString("file.name", "") + ": " + ex.getMessage());
        }
        m_rowsDone = rows;
        m_numCases = rows;
    }

    private void writeFile() {
        Buffer in = inbuf(0);
        if (in == null) {
            addError("no input buffer");
            return;
        }
        in.ensureData();
        if (isFixed()) {
            writeFixedFile(in);
            return;
        }
        List<Integer> cols = new ArrayList<Integer>(m_selected);
        if (cols.isEmpty())
            for (int col = 0; col < in.m_data.length; col++)
                cols.add(Integer.valueOf(col));
        char delim = delimiters().charAt(0);
        boolean quote = storedBoolean("write.quote", true);
        String na = storedString("na.string", "");
        EngineStringConverter conv = converter();
        String eol = System.getProperty("line.separator");
        try {
            Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(storedString("file.name", "")), charset()));
            try {
                if (storedLong("vnames", 1) > 0) {
                    for (int k = 0; k < cols.size(); k++) {
                        if (k > 0)
                            w.write(delim);
                        w.write(quoted(in.m_columns.get(cols.get(k).intValue()).name, quote));
                    }
                    w.write(eol);
                }
                for (int row = 0; row < in.m_rowCount; row++) {
                    for (int k = 0; k < cols.size(); k++) {
                        int col = cols.get(k).intValue();
                        if (k > 0)
                            w.write(delim);
                        ColumnData cd = in.m_data[col];
                        if (cd.isNA(row)) {
                            w.write(na);
                            continue;
                        }
                        switch (cd.type) {
                        case ColumnData.DOUBLE:
                            w.write(separated(conv != null ? conv.convertDoubleToString(cd.d[row]) : Double.toString(cd.d[row]), delim));
                            break;
                        case ColumnData.TIMEDATE:
                            w.write(separated(conv != null ? conv.convertDateToString(cd.t[row]) : Long.toString(cd.t[row]), delim));
                            break;
                        case ColumnData.BLOB:
                            w.write(na);
                            break;
                        default:
                            w.write(quoted(in.getString(col, row), quote));
                        }
                    }
                    w.write(eol);
                }
            } finally {
                w.close();
            }
        } catch (IOException ex) {
            addError("can't write file " + storedString("file.name", "") + ": " + ex.getMessage());
        }
        m_rowsDone = in.m_rowCount;
    }

    /** Writes each row as fixed-width fields: numbers right-aligned, others left-aligned. */
    private void writeFixedFile(Buffer in) {
        EngineStringConverter conv = converter();
        int[] cols = new int[m_fixedInfo.size()];
        for (int k = 0; k < cols.length; k++) {
            cols[k] = -1;
            for (int col = 0; col < in.m_columns.size(); col++)
                if (in.m_columns.get(col).name.equals(m_fixedInfo.get(k)[0]))
                    cols[k] = col;
        }
        try {
            Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(storedString("file.name", "")), charset()));
            try {
                for (int row = 0; row < in.m_rowCount; row++) {
                    StringBuilder line = new StringBuilder();
                    for (int k = 0; k < cols.length; k++) {
                        int[] pos = m_fixedPos.get(k);
                        while (line.length() < pos[0])
                            line.append(' ');
                        String val = "";
                        boolean right = false;
                        ColumnData cd = cols[k] >= 0 ? in.m_data[cols[k]] : null;
                        if (cd != null && !cd.isNA(row)) {
                            if (cd.type == ColumnData.DOUBLE) {
                                val = pos[2] > 0 ? String.format(java.util.Locale.US, "%." + pos[2] + "f", cd.d[row])
                                    : conv != null ? conv.convertDoubleToString(cd.d[row]) : Double.toString(cd.d[row]);
                                right = true;
                            }
                            else if (cd.type == ColumnData.TIMEDATE)
                                val = conv != null ? conv.convertDateToString(cd.t[row]) : Long.toString(cd.t[row]);
                            else if (cd.type != ColumnData.BLOB)
                                val = in.getString(cols[k], row);
                        }
                        if (val.length() > pos[1])
                            val = val.substring(0, pos[1]);
                        StringBuilder pad = new StringBuilder();
                        while (pad.length() + val.length() < pos[1])
                            pad.append(' ');
                        line.append(right ? pad + val : val + pad);
                    }
                    w.write(line.toString());
                    w.write(System.getProperty("line.separator"));
                }
            } finally {
                w.close();
            }
        } catch (IOException ex) {
            addError("can't write file " + storedString("file.name", "") + ": " + ex.getMessage());
        }
        m_rowsDone = in.m_rowCount;
    }

    /** A number or date whose text holds the delimiter (a thousands separator) is quoted. */
    private static String separated(String val, char delim) {
        return quoted(val, val.indexOf(delim) >= 0);
    }

    private static String quoted(String val, boolean quote) {
        if (!quote)
            return val;
        return "\"" + val.replace("\"", "\"\"") + "\"";
    }
}
