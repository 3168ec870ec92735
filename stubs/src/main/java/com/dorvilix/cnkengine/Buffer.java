/*
 * Keeps a buffer's column model in m_columns and its rows in one ColumnData per column, built
 * lazily by ensureData. Setting num.columns or a column type clears m_data, which drops the stored
 * rows on the next access. get and set answer the engine's property names and fall back to
 * EngineObject for the rest. init runs once: a backing buffer with a file name either reads
 * backing.file.total.rows rows from that file or, when it has writers, opens the file for writing,
 * after which each appended row is also written there. updateEOF marks end of file once every
 * writer is done without error, which closes the file and writes the blob store whole. The typed
 * get and put methods convert between column types, using the CNKObj NA markers and the engine's
 * string converter when one is present.
 */
package com.dorvilix.cnkengine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.miner.DataCacheRowBuf;
import com.dorvilix.miner.EngineStringConverter;
import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the native data engine's buffers (peers of CNKMemoryBuf/CNKBuf and
 * CNKBackingFileBuf): the column model (types, factor levels grown as values come, string widths,
 * blob classes, overflow counts) and all rows the writers release, kept in memory. A
 * backing-file buffer reads its data cache file at init (backing.file.total.rows > 0) or writes
 * the released rows to it, in DataCacheRowBuf's row format; its blob file is read or written
 * whole.
 */
class Buffer extends EngineObject {

    static final int DEFAULT_MAX_LEVELS = 65534;

    /** Column description. */
    static final class Column {
        String name = "";
        String type = "double";
        final List<String> levels = new ArrayList<String>();
        final Map<String, Integer> levelIndex = new HashMap<String, Integer>();
        int maxAutoLevels = -1;
        String overflowLevel = null;
        int stringBytes = 32;
        String blobClassName = null;
        long overflowCount = 0;
        int overflowStringBytes = 0;

        void setNumLevels(int n) {
            while (levels.size() > n)
                levelIndex.remove(levels.remove(levels.size() - 1));
            while (levels.size() < n)
                levels.add("");
        }

        void setLevel(int i, String name) {
            if (i >= levels.size())
                setNumLevels(i + 1);
            levels.set(i, name);
            levelIndex.clear();
            for (int k = levels.size() - 1; k >= 0; k--)
                levelIndex.put(levels.get(k), Integer.valueOf(k));
        }
    }

    final boolean m_backing;
    final List<Column> m_columns = new ArrayList<Column>();
    ColumnData[] m_data = null;
    int m_rowCount = 0;
    private int m_numRows = 1000;
    private int m_defaultMaxAutoLevels = DEFAULT_MAX_LEVELS;
    boolean m_eof = false;
    private boolean m_initialized = false;
    final List<Proc> m_writers = new ArrayList<Proc>();
    final List<Proc> m_readers = new ArrayList<Proc>();
    final BlobStore m_blobs = new BlobStore();

    private String m_fileName = null;
    private String m_blobFileName = null;
    private long m_backingTotalRows = 0;
    private DataOutputStream m_out = null;
    private DataCacheRowBuf m_rowBuf = null;

    Buffer(boolean backing) {
        m_backing = backing;
    }

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("num.rows")) return Integer.valueOf(m_numRows);
        if (prop.equals("num.columns")) return Integer.valueOf(m_columns.size());
        if (prop.equals("eof")) return Boolean.valueOf(m_eof);
        if (prop.equals("total.num.rows") || prop.equals("output.rows.released")) return Long.valueOf(m_rowCount);
        if (prop.equals("min.rows.to.avoid.deadlock")) return Integer.valueOf(Math.max(1, m_numRows));
        if (prop.equals("is.deadlock.possible")) return Boolean.FALSE;
        if (prop.equals("num.writers")) return Integer.valueOf(m_writers.size());
        if (prop.equals("num.readers")) return Integer.valueOf(m_readers.size());
        if (prop.equals("writer.proc")) return proxyAt(m_writers, intArg(a1));
        if (prop.equals("reader.proc")) return proxyAt(m_readers, intArg(a1));
        if (prop.equals("default.max.auto.levels")) return Integer.valueOf(m_defaultMaxAutoLevels);
        if (prop.equals("calc.bytes.per.row") || prop.equals("backing.file.row.bytes")) return Integer.valueOf(bytesPerRow());
        if (prop.equals("any.overflow.counts")) {
            for (Column c : m_columns)
                if (c.overflowCount > 0)
                    return Boolean.TRUE;
            return Boolean.FALSE;
        }
        if (prop.equals("backing.file.name")) return m_fileName;
        if (prop.equals("blob.file.name")) return m_blobFileName;
        if (prop.equals("backing.file.total.rows")) return Long.valueOf(m_backingTotalRows);
        if (prop.equals("map.double.to.level"))
            return levelName(intArg(a1), CNKObj.convertDoubleToLevelNum(((Number)a2).doubleValue()));
        if (prop.startsWith("column.") || prop.startsWith("overflow.") || prop.startsWith("backing.file.column.")) {
            int col = intArg(a1);
            if (col < 0 || col >= m_columns.size())
                return Engine.UNKNOWN_PROPERTY;
            Column c = m_columns.get(col);
            if (prop.equals("column.name")) return c.name;
            if (prop.equals("column.type")) return c.type;
            if (prop.equals("column.num.levels")) return Integer.valueOf(c.levels.size());
            if (prop.equals("column.level.name")) {
                int i = intArg(a2);
                return i >= 0 && i < c.levels.size() ? c.levels.get(i) : null;
            }
            if (prop.equals("column.max.auto.levels")) return Integer.valueOf(c.maxAutoLevels);
            if (prop.equals("column.overflow.level")) return c.overflowLevel;
            if (prop.equals("column.string.bytes")) return Integer.valueOf(c.stringBytes);
            if (prop.equals("column.blob.class.name")) return c.blobClassName;
            if (prop.equals("overflow.count")) return Long.valueOf(c.overflowCount);
            if (prop.equals("overflow.string.bytes")) return Integer.valueOf(c.overflowStringBytes);
            if (prop.equals("backing.file.column.width.bytes")) return Integer.valueOf(columnBytes(c));
            if (prop.equals("backing.file.column.offset.bytes")) {
                int off = 0;
                for (int i = 0; i < col; i++)
                    off += columnBytes(m_columns.get(i));
                return Integer.valueOf(off);
            }
        }
        return super.get(prop, a1, a2, a3);
    }

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("num.rows")) m_numRows = intArg(a1);
        else if (prop.equals("num.columns")) {
            int n = Math.max(0, intArg(a1));
            while (m_columns.size() > n)
                m_columns.remove(m_columns.size() - 1);
            while (m_columns.size() < n) {
                Column c = new Column();
                c.name = "V" + (m_columns.size() + 1);
                m_columns.add(c);
            }
            m_data = null;
        }
        else if (prop.equals("default.max.auto.levels")) m_defaultMaxAutoLevels = intArg(a1);
        else if (prop.equals("init.overflow.counts")) {
            for (Column c : m_columns) {
                c.overflowCount = 0;
                c.overflowStringBytes = 0;
            }
        }
        else if (prop.equals("backing.file.name")) m_fileName = a1 == null ? null : a1.toString();
        else if (prop.equals("blob.file.name")) m_blobFileName = a1 == null ? null : a1.toString();
        else if (prop.equals("backing.file.total.rows")) m_backingTotalRows = longArg(a1);
        else if (prop.equals("close.backing.file") || prop.equals("close.blob.file")) closeFile();
        else if (prop.startsWith("column.") || prop.equals("overflow.count") || prop.equals("overflow.string.bytes")) {
            int col = intArg(a1);
            if (col < 0 || col >= m_columns.size())
                return Engine.UNKNOWN_PROPERTY;
            Column c = m_columns.get(col);
            if (prop.equals("column.name")) c.name = String.valueOf(a2);
            else if (prop.equals("column.type")) {
                c.type = String.valueOf(a2);
                m_data = null;
            }
            else if (prop.equals("column.num.levels")) c.setNumLevels(intArg(a2));
            else if (prop.equals("column.level.name")) c.setLevel(intArg(a2), String.valueOf(a3));
            else if (prop.equals("column.max.auto.levels")) c.maxAutoLevels = intArg(a2);
            else if (prop.equals("column.overflow.level")) c.overflowLevel = a2 == null ? null : a2.toString();
            else if (prop.equals("column.string.bytes")) c.stringBytes = intArg(a2);
            else if (prop.equals("column.blob.class.name")) c.blobClassName = a2 == null ? null : a2.toString();
            else if (prop.equals("overflow.count")) c.overflowCount = longArg(a2);
            else if (prop.equals("overflow.string.bytes")) c.overflowStringBytes = intArg(a2);
            else return super.set(prop, a1, a2, a3);
        }
        else
            return super.set(prop, a1, a2, a3);
        return null;
    }

    private static Object proxyAt(List<Proc> procs, int i) {
        return i >= 0 && i < procs.size() ? procs.get(i).m_proxy : null;
    }

    static int columnBytes(Column c) {
        switch (ColumnData.typeCode(c.type)) {
        case ColumnData.FACTOR:   return 4;
        case ColumnData.STRING:   return Math.max(1, c.stringBytes);
        case ColumnData.BLOB:     return 16;
        default:                  return 8;
        }
    }

    int bytesPerRow() {
        int bytes = 0;
        for (Column c : m_columns)
            bytes += columnBytes(c);
        return bytes;
    }

    int type(int col) {
        return m_data[col].type;
    }

    /** Storage for the current column model; rows are dropped when the model changed. */
    void ensureData() {
        if (m_data != null && m_data.length == m_columns.size())
            return;
        m_data = new ColumnData[m_columns.size()];
        for (int i = 0; i < m_data.length; i++)
            m_data[i] = new ColumnData(ColumnData.typeCode(m_columns.get(i).type), 16);
        m_rowCount = 0;
    }

    /** Staging rows with this buffer's column types. */
    ColumnData[] newStaging(int rows) {
        ensureData();
        ColumnData[] staging = new ColumnData[m_columns.size()];
        for (int i = 0; i < staging.length; i++) {
            staging[i] = new ColumnData(m_data[i].type, rows);
            for (int r = 0; r < rows; r++)
                staging[i].setNA(r);
        }
        return staging;
    }

    /** Drops all rows and restarts the file (dynamic outputs reset). */
    void reset() {
        m_data = null;
        ensureData();
        m_blobs.clear();
        if (m_out != null)
            openForWrite();
    }

    // ------------------------------------------------------------------
    // init, end of file, file
    // ------------------------------------------------------------------

    @Override
    void init() {
        if (m_initialized)
            return;
        m_initialized = true;
        ensureData();
        try {
            if (m_backing && m_fileName != null && m_fileName.length() > 0) {
                if (m_backingTotalRows > 0)
                    readFile();
                else if (!m_writers.isEmpty())
                    openForWrite();
            }
        } catch (Exception ex) {
            addError("backing file " + m_fileName + ": " + ex.getMessage());
        }
        updateEOF();
    }

    /** EOF once every writer is done without error (at once when there is none). */
    void updateEOF() {
        if (m_eof || !m_initialized)
            return;
        for (Proc w : m_writers)
            if (!w.m_done || w.hasError())
                return;
        m_eof = true;
        closeFile();
    }

    private XTMetaData layoutMetaData() throws Exception {
        XTMetaData md = new XTMetaData();
        for (int i = 0; i < m_columns.size(); i++) {
            Column c = m_columns.get(i);
            String name = "c" + i;
            switch (ColumnData.typeCode(c.type)) {
            case ColumnData.FACTOR:   md.appendCategoricalDataField(name, c.levels.toArray(new String[0])); break;
            case ColumnData.STRING:   md.appendStringDataField(name, Math.max(1, c.stringBytes)); break;
            case ColumnData.TIMEDATE: md.appendDateTimeDataField(name); break;
            case ColumnData.BLOB:     md.appendBlobDataField(name, c.blobClassName); break;
            default:                  md.appendContinousDataField(name);
            }
        }
        return md;
    }

    private void readFile() throws Exception {
        DataCacheRowBuf rowBuf = new DataCacheRowBuf(layoutMetaData());
        if (m_blobFileName != null && hasBlobColumns() && new File(m_blobFileName).exists())
            m_blobs.load(Files.readAllBytes(new File(m_blobFileName).toPath()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(m_fileName), 65536));
        try {
            for (long r = 0; r < m_backingTotalRows; r++) {
                rowBuf.readRowUnsafe(in);
                int row = newRow();
                for (int col = 0; col < m_data.length; col++) {
                    ColumnData cd = m_data[col];
                    switch (cd.type) {
                    case ColumnData.FACTOR:
                        int lev = rowBuf.getLevelNum(col);
                        cd.f[row] = lev >= 0 && lev < m_columns.get(col).levels.size() ? lev : CNKObj.getLevelNumNA();
                        break;
                    case ColumnData.STRING:   cd.s[row] = rowBuf.isNA(col) ? null : rowBuf.getString(col); break;
                    case ColumnData.TIMEDATE: cd.t[row] = rowBuf.getTimeDate(col); break;
                    case ColumnData.BLOB:     cd.bo[row] = rowBuf.getBlobOffset(col); cd.bl[row] = rowBuf.getBlobLength(col); break;
                    default:                  cd.d[row] = rowBuf.getDouble(col);
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    private void openForWrite() {
        try {
            if (m_out != null)
                m_out.close();
            m_rowBuf = new DataCacheRowBuf(layoutMetaData());
            m_out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_fileName, false), 65536));
        } catch (Exception ex) {
            m_out = null;
            addError("can't write backing file " + m_fileName + ": " + ex.getMessage());
        }
    }

    private void writeRowToFile(int row) {
        if (m_out == null)
            return;
        for (int col = 0; col < m_data.length; col++) {
            ColumnData cd = m_data[col];
            if (cd.isNA(row)) {
                m_rowBuf.setNA(col);
                continue;
            }
            switch (cd.type) {
            case ColumnData.FACTOR:   m_rowBuf.setLevelNum(col, cd.f[row]); break;
            case ColumnData.STRING:   m_rowBuf.setString(col, cd.s[row]); break;
            case ColumnData.TIMEDATE: m_rowBuf.setTimeDate(col, cd.t[row]); break;
            case ColumnData.BLOB:     m_rowBuf.setBlobOffsetLength(col, cd.bo[row], cd.bl[row]); break;
            default:                  m_rowBuf.setDouble(col, cd.d[row]);
            }
        }
        try {
            m_rowBuf.writeRow(m_out);
        } catch (java.io.UncheckedIOException ex) {
            addError("error writing backing file " + m_fileName + ": " + ex.getMessage());
            closeQuietly();
        }
    }

    private void closeFile() {
        if (m_out == null)
            return;
        try {
            m_out.close();
            if (m_blobFileName != null && m_blobFileName.length() > 0 && hasBlobColumns()) {
                FileOutputStream bout = new FileOutputStream(m_blobFileName, false);
                try {
                    m_blobs.writeTo(bout);
                } finally {
                    bout.close();
                }
            }
        } catch (IOException ex) {
            addError("error closing backing file " + m_fileName + ": " + ex.getMessage());
        }
        m_out = null;
    }

    private void closeQuietly() {
        try {
            m_out.close();
        } catch (IOException ex) {
        }
        m_out = null;
    }

    private boolean hasBlobColumns() {
        for (Column c : m_columns)
            if (ColumnData.typeCode(c.type) == ColumnData.BLOB)
                return true;
        return false;
    }

    @Override
    void destroy() {
        closeFile();
        for (Proc p : new ArrayList<Proc>(m_writers))
            p.forget(this);
        for (Proc p : new ArrayList<Proc>(m_readers))
            p.forget(this);
    }

    // ------------------------------------------------------------------
    // rows
    // ------------------------------------------------------------------

    /** Adds a row of NAs and returns its index. */
    int newRow() {
        ensureData();
        int row = m_rowCount++;
        for (ColumnData cd : m_data) {
            cd.ensure(m_rowCount);
            cd.setNA(row);
        }
        return row;
    }

    /** Appends the first n staging rows (written for this buffer's columns). */
    void appendRows(ColumnData[] staging, int n) {
        for (int r = 0; r < n; r++) {
            int row = newRow();
            for (int col = 0; col < m_data.length && col < staging.length; col++) {
                ColumnData src = staging[col];
                ColumnData dst = m_data[col];
                if (src.isNA(r))
                    continue;
                switch (dst.type) {
                case ColumnData.FACTOR:   dst.f[row] = src.f[r] < m_columns.get(col).levels.size() ? src.f[r] : CNKObj.getLevelNumNA(); break;
                case ColumnData.STRING:   dst.s[row] = fitString(col, src.s[r]); break;
                case ColumnData.TIMEDATE: dst.t[row] = src.t[r]; break;
                case ColumnData.BLOB:     dst.bo[row] = src.bo[r]; dst.bl[row] = src.bl[r]; break;
                default:                  dst.d[row] = src.d[r];
                }
            }
            writeRowToFile(row);
        }
    }

    /** Appends one row given as an array of values of this buffer's column types. */
    void rowWritten(int row) {
        writeRowToFile(row);
    }

    /** A string cut to the column width less one byte; a cut is counted as an overflow. */
    String fitString(int col, String val) {
        if (val == null)
            return null;
        Column c = m_columns.get(col);
        int max = Math.max(0, c.stringBytes - 1);
        if (val.length() * 3 <= max)
            return val;
        byte[] bytes = val.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= max)
            return val;
        c.overflowCount++;
        c.overflowStringBytes = Math.max(c.overflowStringBytes, bytes.length + 1);
        int len = max;
        while (len > 0 && (bytes[len] & 0xc0) == 0x80)
            len--;
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }

    /** The level number of a level name, added when there is room; else NA and an overflow. */
    int levelFor(int col, String name) {
        if (CNKObj.isStringNA(name))
            return CNKObj.getLevelNumNA();
        Column c = m_columns.get(col);
        Integer idx = c.levelIndex.get(name);
        if (idx != null)
            return idx.intValue();
        int max = c.maxAutoLevels < 0 ? m_defaultMaxAutoLevels : c.maxAutoLevels;
        if (max < 0 || max > DEFAULT_MAX_LEVELS)
            max = DEFAULT_MAX_LEVELS;
        if (c.levels.size() >= max) {
            c.overflowCount++;
            if (c.overflowLevel != null) {
                Integer ov = c.levelIndex.get(c.overflowLevel);
                if (ov != null)
                    return ov.intValue();
            }
            return CNKObj.getLevelNumNA();
        }
        c.levels.add(name);
        c.levelIndex.put(name, Integer.valueOf(c.levels.size() - 1));
        return c.levels.size() - 1;
    }

    String levelName(int col, int lev) {
        List<String> levels = m_columns.get(col).levels;
        return lev >= 0 && lev < levels.size() ? levels.get(lev) : null;
    }

    // ------------------------------------------------------------------
    // typed reads of stored rows
    // ------------------------------------------------------------------

    double getDouble(int col, int row) {
        ColumnData cd = m_data[col];
        switch (cd.type) {
        case ColumnData.FACTOR:   return CNKObj.convertLevelNumToDouble(cd.f[row]);
        case ColumnData.TIMEDATE: return CNKObj.isTimeDateNA(cd.t[row]) ? Double.NaN : cd.t[row];
        case ColumnData.STRING: {
            EngineStringConverter conv = converter();
            if (cd.s[row] == null)
                return Double.NaN;
            return conv != null ? conv.convertStringToDouble(cd.s[row]) : parseDouble(cd.s[row]);
        }
        case ColumnData.BLOB:     return Double.NaN;
        default:                  return cd.d[row];
        }
    }

    int getLevel(int col, int row) {
        ColumnData cd = m_data[col];
        if (cd.type == ColumnData.FACTOR)
            return cd.f[row];
        return CNKObj.convertDoubleToLevelNum(getDouble(col, row));
    }

    long getTime(int col, int row) {
        ColumnData cd = m_data[col];
        if (cd.type == ColumnData.TIMEDATE)
            return cd.t[row];
        if (cd.type == ColumnData.STRING) {
            EngineStringConverter conv = converter();
            return cd.s[row] == null || conv == null ? CNKObj.getTimeDateNA() : conv.convertStringToDate(cd.s[row]);
        }
        double val = getDouble(col, row);
        return Double.isNaN(val) ? CNKObj.getTimeDateNA() : (long) val;
    }

    String getString(int col, int row) {
        ColumnData cd = m_data[col];
        if (cd.isNA(row))
            return CNKObj.getStringNA();
        EngineStringConverter conv = converter();
        switch (cd.type) {
        case ColumnData.STRING:   return cd.s[row];
        case ColumnData.FACTOR: {
            String name = levelName(col, cd.f[row]);
            return name == null ? CNKObj.getStringNA() : name;
        }
        case ColumnData.TIMEDATE: return conv != null ? conv.convertDateToString(cd.t[row]) : Long.toString(cd.t[row]);
        case ColumnData.BLOB:     return CNKObj.getStringNA();
        default:                  return conv != null ? conv.convertDoubleToString(cd.d[row]) : Double.toString(cd.d[row]);
        }
    }

    static double parseDouble(String val) {
        try {
            return Double.parseDouble(val.trim());
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    // ------------------------------------------------------------------
    // typed writes into this buffer's rows or into staging rows for it
    // ------------------------------------------------------------------

    void putDouble(ColumnData[] area, int col, int row, double val) {
        ColumnData cd = area[col];
        switch (cd.type) {
        case ColumnData.FACTOR:   cd.f[row] = CNKObj.convertDoubleToLevelNum(val); break;
        case ColumnData.TIMEDATE: cd.t[row] = Double.isNaN(val) ? CNKObj.getTimeDateNA() : (long) val; break;
        case ColumnData.STRING: {
            EngineStringConverter conv = converter();
            cd.s[row] = Double.isNaN(val) ? null : conv != null ? conv.convertDoubleToString(val) : Double.toString(val);
            break;
        }
        case ColumnData.BLOB:     cd.setNA(row); break;
        default:                  cd.d[row] = val;
        }
    }

    void putLevel(ColumnData[] area, int col, int row, int lev) {
        ColumnData cd = area[col];
        switch (cd.type) {
        case ColumnData.FACTOR:   cd.f[row] = CNKObj.isLevelNumNA(lev) ? CNKObj.getLevelNumNA() : lev; break;
        case ColumnData.STRING:   cd.s[row] = levelName(col, lev); break;
        default:                  putDouble(area, col, row, CNKObj.convertLevelNumToDouble(lev));
        }
    }

    void putTime(ColumnData[] area, int col, int row, long val) {
        ColumnData cd = area[col];
        switch (cd.type) {
        case ColumnData.TIMEDATE: cd.t[row] = val; break;
        case ColumnData.STRING: {
            EngineStringConverter conv = converter();
            cd.s[row] = CNKObj.isTimeDateNA(val) ? null : conv != null ? conv.convertDateToString(val) : Long.toString(val);
            break;
        }
        default:                  putDouble(area, col, row, CNKObj.isTimeDateNA(val) ? Double.NaN : (double) val);
        }
    }

    void putString(ColumnData[] area, int col, int row, String val) {
        ColumnData cd = area[col];
        if (CNKObj.isStringNA(val)) {
            cd.setNA(row);
            return;
        }
        EngineStringConverter conv = converter();
        switch (cd.type) {
        case ColumnData.STRING:   cd.s[row] = val; break;
        case ColumnData.FACTOR:   cd.f[row] = levelFor(col, val); break;
        case ColumnData.TIMEDATE: cd.t[row] = conv != null ? conv.convertStringToDate(val) : CNKObj.getTimeDateNA(); break;
        case ColumnData.BLOB:     cd.setNA(row); break;
        default:                  cd.d[row] = conv != null ? conv.convertStringToDouble(val) : parseDouble(val);
        }
    }

    /** Copies a stored cell of src into area (rows for this buffer); factors match by level name. */
    void copyCell(Buffer src, int srcCol, int srcRow, ColumnData[] area, int col, int row) {
        ColumnData s = src.m_data[srcCol];
        if (s.isNA(srcRow)) {
            area[col].setNA(row);
            return;
        }
        switch (area[col].type) {
        case ColumnData.FACTOR:
            if (s.type == ColumnData.FACTOR)
                area[col].f[row] = levelFor(col, src.levelName(srcCol, s.f[srcRow]));
            else
                // a number or date becomes the level named by its text, as a string does
                area[col].f[row] = levelFor(col, src.getString(srcCol, srcRow));
            break;
        case ColumnData.STRING:
            area[col].s[row] = src.getString(srcCol, srcRow);
            break;
        case ColumnData.TIMEDATE:
            area[col].t[row] = src.getTime(srcCol, srcRow);
            break;
        case ColumnData.BLOB:
            if (s.type == ColumnData.BLOB) {
                byte[] data = src.m_blobs.read(s.bo[srcRow], s.bl[srcRow]);
                area[col].bo[row] = m_blobs.appendRecord(data);
                area[col].bl[row] = data.length;
            }
            else
                area[col].setNA(row);
            break;
        default:
            area[col].d[row] = src.getDouble(srcCol, srcRow);
        }
    }

    /**
     * The blob file contents in memory: records "BLB\0", 8-byte offset, data, 8-byte length,
     * "ELB\0", as DataCacheRowBuf and CNKProcJavaTransform write them.
     */
    static final class BlobStore {
        private byte[] m_bytes = new byte[0];
        private int m_size = 0;

        void clear() {
            m_size = 0;
        }

        void load(byte[] bytes) {
            m_bytes = bytes;
            m_size = bytes.length;
        }

        long size() {
            return m_size;
        }

        void appendRaw(byte[] b, int off, int len) {
            if (m_size + len > m_bytes.length)
                m_bytes = Arrays.copyOf(m_bytes, Math.max(m_size + len, m_bytes.length * 2 + 1024));
            System.arraycopy(b, off, m_bytes, m_size, len);
            m_size += len;
        }

        long appendRecord(byte[] data) {
            long offset = m_size;
            byte[] rec = new byte[data.length + 24];
            rec[0] = 'B'; rec[1] = 'L'; rec[2] = 'B';
            putLong(rec, 4, offset);
            System.arraycopy(data, 0, rec, 12, data.length);
            putLong(rec, 12 + data.length, data.length);
            rec[20 + data.length] = 'E'; rec[21 + data.length] = 'L'; rec[22 + data.length] = 'B';
            appendRaw(rec, 0, rec.length);
            return offset;
        }

        byte[] read(long offset, long length) {
            byte[] data = new byte[(int) length];
            System.arraycopy(m_bytes, (int) offset + 12, data, 0, (int) length);
            return data;
        }

        void writeTo(java.io.OutputStream out) throws IOException {
            out.write(m_bytes, 0, m_size);
        }

        private static void putLong(byte[] b, int pos, long val) {
            for (int i = 7; i >= 0; i--) {
                b[pos + i] = (byte) val;
                val >>>= 8;
            }
        }
    }
}
