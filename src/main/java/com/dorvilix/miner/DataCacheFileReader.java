/*
 * Gives random access to single cells of a data cache file and its blob file. The constructor
 * sizes the file in rows and opens the blob file only when it is needed. Each cell getter calls
 * moveTo, which seeks to the row and reads it into the shared row buffer, so the getters all read
 * from whichever row was loaded last. A row index out of range, or a failed read, gives the NA of
 * the asked type instead of an exception. close releases both files.
 */
package com.dorvilix.miner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import com.dorvilix.cnkjava.CNKBlobClassHandler;
import com.dorvilix.cnkjava.CNKObj;

/**
 * Random access to the cells of a data cache file (.dcf) and its blob file (.dbf), for the
 * data viewers. The row format is that of DataCacheRowBuf.
 */
public class DataCacheFileReader {

    private XTMetaData m_md;
    private RandomAccessFile m_file;
    private RandomAccessFile m_blobFile = null;
    private DataCacheRowBuf m_rowBuf;
    private long m_numRows;
    /**
     * -1 means no row is loaded, so the first moveTo always reads; after that, a read happens only
     * when the asked row differs from this one.
     */
    private long m_currentRow = -1;
    /**
     * Level lists for each column, fetched from the meta-data on the first categorical lookup and
     * then reused.
     */
    private Vector[] m_levels;

    public DataCacheFileReader(String dcfFile, String dbfFile, XTMetaData md, WorksheetPropertiesManager wpm)
            throws IOException {
        m_md = md;
        m_rowBuf = new DataCacheRowBuf(md, true);
        m_file = new RandomAccessFile(dcfFile, "r");
        int bytesPerRow = m_rowBuf.getBytesPerRow();
        // Row count comes from the file length: a 1000-byte file at 20 bytes per row gives 50
        // rows. A zero-width row would divide by zero, so the meta-data row count is used then.
        m_numRows = bytesPerRow > 0 ? m_file.length() / bytesPerRow : md.getNumRows();
        // Without a readable blob file, m_blobFile stays null and getBlobColumn returns only
        // nulls.
        if (m_rowBuf.containsBlobs() && dbfFile != null && new File(dbfFile).exists()) {
            m_blobFile = new RandomAccessFile(dbfFile, "r");
            m_rowBuf.setReadBlobFile(m_blobFile);
        }
        m_levels = new Vector[md.getNumColumns()];
    }

    public long getNumRows() {
        return m_numRows;
    }

    public int getNumColumns() {
        return m_md.getNumColumns();
    }

    public String[] getColumnNames() {
        Vector names = m_md.getColumnNames();
        String[] val = new String[names.size()];
        names.copyInto(val);
        return val;
    }

    public DataCacheRowBuf getRowBuf() {
        return m_rowBuf;
    }

    public void close() throws IOException {
        m_file.close();
        if (m_blobFile != null)
            m_blobFile.close();
    }

    private boolean moveTo(long row) {
        if (row < 0 || row >= m_numRows)
            return false;
        if (row != m_currentRow) {
            // The seek position is row times row width, because the file has no header.
            try {
                m_file.seek(row * m_rowBuf.getBytesPerRow());
                m_rowBuf.readRowUnsafe(m_file);
                m_currentRow = row;
            } catch (IOException ex) {
                // A failed read may leave the buffer partly overwritten, so the cached index is
                // dropped and the next call reads the row again.
                m_currentRow = -1;
                return false;
            }
        }
        return true;
    }

    public double getDouble(long row, int col) {
        return moveTo(row) ? m_rowBuf.getDouble(col) : CNKObj.getDoubleNA();
    }

    /**
     * The level name of a categorical cell, or the string NA.
     */
    public String getCategoricalString(long row, int col) {
        if (!moveTo(row))
            return CNKObj.getStringNA();
        int levelNum = m_rowBuf.getLevelNum(col);
        if (m_levels[col] == null)
            m_levels[col] = m_md.getCategoricalDataFieldLevels(m_md.ordinalToName(col));
        // A level number past the end of the level list is treated as NA instead of throwing.
        if (CNKObj.isLevelNumNA(levelNum) || levelNum >= m_levels[col].size())
            return CNKObj.getStringNA();
        return (String) m_levels[col].get(levelNum);
    }

    public String getString(long row, int col) {
        return moveTo(row) ? m_rowBuf.getString(col) : CNKObj.getStringNA();
    }

    public long getDateTime(long row, int col) {
        return moveTo(row) ? m_rowBuf.getTimeDate(col) : CNKObj.getTimeDateNA();
    }

    public long getBlobOffset(long row, int col) {
        return moveTo(row) ? m_rowBuf.getBlobOffset(col) : -1;
    }

    public long getBlobLength(long row, int col) {
        return moveTo(row) ? m_rowBuf.getBlobLength(col) : -1;
    }

    /**
     * The blobs at the given offsets and lengths, read with the column's blob class handler;
     * NA or unreadable blobs are null.
     */
    public Object getBlobColumn(int col, long[] offsets, long[] lengths) {
        Object[] val = new Object[offsets.length];
        if (m_blobFile == null)
            return val;
        CNKBlobClassHandler handler = CNKBlobClassHandler.getClassHandler(m_md.getBlobDataFieldClassName(col));
        for (int i = 0; i < offsets.length; i++) {
            // A negative offset or length marks an NA blob, which stays null.
            if (offsets[i] < 0 || lengths[i] < 0)
                continue;
            try {
                byte[] bytes = DataCacheRowBuf.readBlobBytes(m_blobFile, offsets[i], lengths[i]);
                val[i] = handler.readBlobObject(new ByteArrayInputStream(bytes));
            } catch (Exception ex) {
                val[i] = null;
            }
        }
        return val;
    }
}
