package com.dorvilix.miner;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import com.dorvilix.cnkjava.CNKObj;

/**
 * One row of a data cache file (.dcf).<p>
 *
 * A data cache file has no header: it holds numRows rows of getBytesPerRow() bytes each,
 * with the columns in meta-data order at fixed widths (big-endian):
 * <ul>
 * <li>continuous: 8-byte IEEE double, NA = NaN</li>
 * <li>date: 8-byte long (milliseconds), NA = Long.MAX_VALUE</li>
 * <li>categorical: 4-byte level index into the meta-data level list, NA = -1</li>
 * <li>string: field of the column's string width in bytes (UTF-8, 0-terminated, so at most
 *     width-1 bytes of text); a first byte of 0xFF is NA</li>
 * <li>blob: 8-byte offset and 8-byte length into the blob file (.dbf), NA = -1/-1</li>
 * </ul>
 * A blob file record is "BLB\0", the 8-byte offset of the record, the data, the 8-byte data
 * length and "ELB\0"; a row holds the offset of the record and the length of its data.<p>
 *
 * The row is either stored in its own byte array, or, for a buffer made without own storage,
 * is a view on a caller's array set with setData.
 */
public class DataCacheRowBuf {

    /**
     * These codes exist only in memory; the file holds no type information.
     */
    private static final int TYPE_DOUBLE = 0;
    private static final int TYPE_FACTOR = 1;
    private static final int TYPE_STRING = 2;
    private static final int TYPE_TIMEDATE = 3;
    private static final int TYPE_BLOB = 4;

    private static final int DOUBLE_BYTES = 8;
    private static final int TIMEDATE_BYTES = 8;
    private static final int FACTOR_BYTES = 4;
    private static final int BLOB_BYTES = 16;

    /**
     * The header is the 4-byte tag plus the 8-byte record offset, and the trailer is the 8-byte
     * length plus the 4-byte tag. A 100-byte blob therefore takes a 124-byte record.
     */
    private static final int BLOB_HEADER_BYTES = 12;
    private static final int BLOB_TRAILER_BYTES = 12;
    private static final byte[] BLOB_HEADER = new byte[] {(byte)'B', (byte)'L', (byte)'B', 0};
    private static final byte[] BLOB_TRAILER = new byte[] {(byte)'E', (byte)'L', (byte)'B', 0};

    /**
     * 0xFF never occurs in UTF-8, so this NA marker cannot collide with stored text.
     */
    private static final byte STRING_NA_BYTE = (byte)0xff;

    private XTMetaData m_md;
    private int[] m_types;
    private int[] m_widths;
    private int[] m_offsets;
    private int m_bytesPerRow;
    private boolean m_containsBlobs;

    /**
     * Stays null for a buffer made without own storage until setData or readRow supplies an array.
     */
    private byte[] m_data = null;
    private int m_dataOffset = 0;

    private Vector[] m_levels = null;

    private RandomAccessFile m_readBlobFile = null;
    private OutputStream m_writeBlobFile = null;
    private long m_writeBlobOffset = 0;

    public DataCacheRowBuf(XTMetaData md) {
        this(md, true);
    }

    public DataCacheRowBuf(XTMetaData md, boolean ownStorage) {
        m_md = md;
        int numColumns = md.getNumColumns();
        m_types = new int[numColumns];
        m_widths = new int[numColumns];
        m_offsets = new int[numColumns];
        // Offsets accumulate in column order. A continuous column, a categorical column and a
        // string of width 10 get offsets 0, 8 and 12, and 22 bytes per row.
        int offset = 0;
        for (int col = 0; col < numColumns; col++) {
            m_types[col] = getColumnTypeCode(md, col);
            m_widths[col] = getColumnBytes(md, col, m_types[col]);
            m_offsets[col] = offset;
            offset += m_widths[col];
            if (m_types[col] == TYPE_BLOB)
                m_containsBlobs = true;
        }
        m_bytesPerRow = offset;
        // A fresh row with its own storage starts with every column set to NA.
        if (ownStorage) {
            m_data = new byte[m_bytesPerRow];
            for (int col = 0; col < numColumns; col++)
                setNA(col);
        }
    }

    private static int getColumnTypeCode(XTMetaData md, int col) {
        String type = md.getColumnType(col);
        if (type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
            return TYPE_FACTOR;
        if (type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
            return TYPE_STRING;
        if (type.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
            return TYPE_TIMEDATE;
        if (type.equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG))
            return TYPE_BLOB;
        // Any type tag not listed here is stored as an 8-byte double.
        return TYPE_DOUBLE;
    }

    private static int getColumnBytes(XTMetaData md, int col, int type) {
        switch (type) {
        case TYPE_FACTOR:   return FACTOR_BYTES;
        case TYPE_TIMEDATE: return TIMEDATE_BYTES;
        case TYPE_BLOB:     return BLOB_BYTES;
        // The width is at least 1 so the NA byte always fits. A width of 1 holds only the empty
        // string.
        case TYPE_STRING:   return Math.max(1, md.getStringDataFieldWidth(col));
        default:            return DOUBLE_BYTES;
        }
    }

    /**
     * Bytes of one data cache file row for the meta-data.
     */
    public static int getDCFBytesPerRow(XTMetaData md) {
        int bytes = 0;
        for (int col = 0; col < md.getNumColumns(); col++)
            bytes += getColumnBytes(md, col, getColumnTypeCode(md, col));
        return bytes;
    }

    /**
     * Bytes of the given columns of one data cache file row.
     */
    public static int getDCFBytesPerRow(XTMetaData md, int[] colNums) {
        int bytes = 0;
        for (int i = 0; i < colNums.length; i++)
            bytes += getColumnBytes(md, colNums[i], getColumnTypeCode(md, colNums[i]));
        return bytes;
    }

    /**
     * Expected length of the data cache file of the meta-data (rows times bytes per row).
     */
    public static long getDCFFileBytes(XTMetaData md) {
        return md.getNumRows() * getDCFBytesPerRow(md);
    }

    // ------------------------------------------------------------------
    // layout
    // ------------------------------------------------------------------

    public int getBytesPerRow() {
        return m_bytesPerRow;
    }

    public int getNumColumns() {
        return m_types.length;
    }

    public int getColumnOffset(int col) {
        return m_offsets[col];
    }

    public byte[] getDataBytes() {
        return m_data;
    }

    public int getDataOffset() {
        return m_dataOffset;
    }

    public boolean containsBlobs() {
        return m_containsBlobs;
    }

    // ------------------------------------------------------------------
    // row I/O
    // ------------------------------------------------------------------

    /**
     * Makes this row a view on the given bytes (no copy).
     */
    public void setData(byte[] data, int byteOffset) {
        m_data = data;
        m_dataOffset = byteOffset;
    }

    /**
     * Reads one row into this row's storage. At the end of the input the row is left as it was
     * (callers such as Match and Unstack read one row past the last); any other I/O error is
     * thrown as an UncheckedIOException.
     */
    public void readRow(DataInput in) {
        // A buffer made without storage gets its own array on the first read.
        if (m_data == null) {
            m_data = new byte[m_bytesPerRow];
            m_dataOffset = 0;
        }
        try {
            readRowUnsafe(in);
        } catch (java.io.EOFException ex) {
            // end of input: keep the current row
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Copies one row from the given bytes into this row's storage.
     */
    public void readRow(byte[] data, int offset) {
        if (m_data == null) {
            m_data = new byte[m_bytesPerRow];
            m_dataOffset = 0;
        }
        System.arraycopy(data, offset, m_data, m_dataOffset, m_bytesPerRow);
    }

    /**
     * Reads one row into the current storage; the end of the input ends it with EOFException.
     */
    public void readRowUnsafe(DataInput in) throws IOException {
        // Unlike readRow, this does not allocate, so storage must already be set.
        in.readFully(m_data, m_dataOffset, m_bytesPerRow);
    }

    /**
     * Writes the row; an I/O error is thrown as an UncheckedIOException.
     */
    public void writeRow(DataOutput out) {
        try {
            out.write(m_data, m_dataOffset, m_bytesPerRow);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    // ------------------------------------------------------------------
    // type tests
    // ------------------------------------------------------------------

    public boolean isDouble(int col) {
        return m_types[col] == TYPE_DOUBLE;
    }

    public boolean isFactor(int col) {
        return m_types[col] == TYPE_FACTOR;
    }

    public boolean isString(int col) {
        return m_types[col] == TYPE_STRING;
    }

    public boolean isTimeDate(int col) {
        return m_types[col] == TYPE_TIMEDATE;
    }

    public boolean isBlob(int col) {
        return m_types[col] == TYPE_BLOB;
    }

    public boolean isNA(int col) {
        int pos = m_dataOffset + m_offsets[col];
        switch (m_types[col]) {
        case TYPE_FACTOR:   return CNKObj.isLevelNumNA(getInt(pos));
        case TYPE_STRING:   return m_data[pos] == STRING_NA_BYTE;
        case TYPE_TIMEDATE: return CNKObj.isTimeDateNA(getLong(pos));
        // A blob counts as NA if either its offset or its length is negative.
        case TYPE_BLOB:     return getLong(pos) < 0 || getLong(pos + 8) < 0;
        default:            return CNKObj.isDoubleNA(Double.longBitsToDouble(getLong(pos)));
        }
    }

    public void setNA(int col) {
        int pos = m_dataOffset + m_offsets[col];
        switch (m_types[col]) {
        case TYPE_FACTOR:
            putInt(pos, CNKObj.getLevelNumNA());
            break;
        case TYPE_STRING:
            // The whole field is zeroed so no old text remains after the NA marker.
            for (int i = 0; i < m_widths[col]; i++)
                m_data[pos + i] = 0;
            m_data[pos] = STRING_NA_BYTE;
            break;
        case TYPE_TIMEDATE:
            putLong(pos, CNKObj.getTimeDateNA());
            break;
        case TYPE_BLOB:
            putLong(pos, -1);
            putLong(pos + 8, -1);
            break;
        default:
            // Raw bits keep the exact NA NaN pattern; doubleToLongBits would collapse every NaN to
            // the canonical one.
            putLong(pos, Double.doubleToRawLongBits(CNKObj.getDoubleNA()));
        }
    }

    // ------------------------------------------------------------------
    // getters and setters
    // ------------------------------------------------------------------

    /**
     * The double value; on a categorical column the level number (NaN for NA), on a date
     * column the milliseconds.
     */
    public double getDouble(int col) {
        int pos = m_dataOffset + m_offsets[col];
        switch (m_types[col]) {
        case TYPE_FACTOR:
            return CNKObj.convertLevelNumToDouble(getInt(pos));
        case TYPE_TIMEDATE: {
            long td = getLong(pos);
            // NA dates become double NA, not Long.MAX_VALUE as a number.
            return CNKObj.isTimeDateNA(td) ? CNKObj.getDoubleNA() : (double) td;
        }
        case TYPE_STRING:
        case TYPE_BLOB:
            return CNKObj.getDoubleNA();
        default:
            return Double.longBitsToDouble(getLong(pos));
        }
    }

    public void setDouble(int col, double val) {
        int pos = m_dataOffset + m_offsets[col];
        switch (m_types[col]) {
        case TYPE_FACTOR:
            putInt(pos, CNKObj.convertDoubleToLevelNum(val));
            break;
        case TYPE_TIMEDATE:
            // The cast drops any fraction toward zero, so 1.9 stores 1 ms.
            putLong(pos, CNKObj.isDoubleNA(val) ? CNKObj.getTimeDateNA() : (long) val);
            break;
        case TYPE_STRING:
            // A double written to a string column is stored as text, so 2.5 becomes "2.5".
            setString(col, CNKObj.isDoubleNA(val) ? null : Double.toString(val));
            break;
        case TYPE_BLOB:
            setNA(col);
            break;
        default:
            putLong(pos, Double.doubleToRawLongBits(val));
        }
    }

    public int getLevelNum(int col) {
        if (m_types[col] != TYPE_FACTOR)
            return CNKObj.convertDoubleToLevelNum(getDouble(col));
        return getInt(m_dataOffset + m_offsets[col]);
    }

    public void setLevelNum(int col, int val) {
        if (m_types[col] != TYPE_FACTOR) {
            setDouble(col, CNKObj.convertLevelNumToDouble(val));
            return;
        }
        // Any value that counts as NA is stored as the single NA code.
        putInt(m_dataOffset + m_offsets[col], CNKObj.isLevelNumNA(val) ? CNKObj.getLevelNumNA() : val);
    }

    /**
     * The string value, or the string NA; on a categorical column the level name.
     */
    public String getString(int col) {
        int pos = m_dataOffset + m_offsets[col];
        switch (m_types[col]) {
        case TYPE_STRING: {
            if (m_data[pos] == STRING_NA_BYTE)
                return CNKObj.getStringNA();
            int len = 0;
            // Text ends at the first 0 byte or at the end of the field, whichever comes first.
            while (len < m_widths[col] && m_data[pos + len] != 0)
                len++;
            return new String(m_data, pos, len, StandardCharsets.UTF_8);
        }
        case TYPE_FACTOR: {
            int levelNum = getInt(pos);
            Vector levels = getLevels(col);
            if (CNKObj.isLevelNumNA(levelNum) || levelNum >= levels.size())
                return CNKObj.getStringNA();
            return (String) levels.get(levelNum);
        }
        default:
            return isNA(col) ? CNKObj.getStringNA() : String.valueOf(getDouble(col));
        }
    }

    /**
     * Sets a string value; it is cut to the column width less one byte. null or the string
     * NA set NA. On a categorical column the value is looked up as a level name.
     */
    public void setString(int col, String val) {
        if (CNKObj.isStringNA(val)) {
            setNA(col);
            return;
        }
        int pos = m_dataOffset + m_offsets[col];
        switch (m_types[col]) {
        case TYPE_STRING: {
            int width = m_widths[col];
            byte[] bytes = val.getBytes(StandardCharsets.UTF_8);
            // One byte is held back for the terminator, so a width of 8 stores at most 7 bytes of
            // text.
            int len = Math.min(bytes.length, width - 1);
            // never cut a multi-byte character in two
            while (len > 0 && len < bytes.length && (bytes[len] & 0xc0) == 0x80)
                len--;
            System.arraycopy(bytes, 0, m_data, pos, len);
            // Zero padding ends the text and clears any longer earlier value.
            for (int i = len; i < width; i++)
                m_data[pos + i] = 0;
            break;
        }
        case TYPE_FACTOR:
            // indexOf gives -1 for an unknown name, which is the categorical NA code, so unknown
            // level names are stored as NA.
            putInt(pos, getLevels(col).indexOf(val));
            break;
        default:
            // Text is not parsed into numbers, dates or blobs; those columns become NA.
            setNA(col);
        }
    }

    public long getTimeDate(int col) {
        if (m_types[col] != TYPE_TIMEDATE) {
            double val = getDouble(col);
            return CNKObj.isDoubleNA(val) ? CNKObj.getTimeDateNA() : (long) val;
        }
        return getLong(m_dataOffset + m_offsets[col]);
    }

    public void setTimeDate(int col, long val) {
        if (m_types[col] != TYPE_TIMEDATE) {
            setDouble(col, CNKObj.isTimeDateNA(val) ? CNKObj.getDoubleNA() : (double) val);
            return;
        }
        putLong(m_dataOffset + m_offsets[col], val);
    }

    public long getBlobOffset(int col) {
        if (m_types[col] != TYPE_BLOB)
            return -1;
        return getLong(m_dataOffset + m_offsets[col]);
    }

    public long getBlobLength(int col) {
        if (m_types[col] != TYPE_BLOB)
            return -1;
        return getLong(m_dataOffset + m_offsets[col] + 8);
    }

    public void setBlobOffsetLength(int col, long offset, long length) {
        // Has no effect on a column that is not a blob column.
        if (m_types[col] != TYPE_BLOB)
            return;
        int pos = m_dataOffset + m_offsets[col];
        putLong(pos, offset);
        putLong(pos + 8, length);
    }

    // ------------------------------------------------------------------
    // blob files
    // ------------------------------------------------------------------

    public void setReadBlobFile(RandomAccessFile file) {
        m_readBlobFile = file;
    }

    /**
     * Sets the blob file that copied blobs are appended to; the stream is taken to start at
     * offset 0 of the file.
     */
    public void setWriteBlobFile(OutputStream out) {
        m_writeBlobFile = out;
        m_writeBlobOffset = 0;
    }

    /**
     * Reads the data of the blob record at the given offset of a blob file.
     */
    static byte[] readBlobBytes(RandomAccessFile file, long offset, long length) throws IOException {
        // length is the data length, excluding the header and trailer.
        byte[] bytes = new byte[(int) length];
        // Skips the tag and the record offset to reach the data.
        file.seek(offset + BLOB_HEADER_BYTES);
        file.readFully(bytes);
        return bytes;
    }

    private long writeBlobRecord(byte[] bytes) throws IOException {
        long recordOffset = m_writeBlobOffset;
        // The record is built in memory and written in one call, so m_writeBlobOffset stays in
        // step with the stream.
        ByteArrayOutputStream rec = new ByteArrayOutputStream(bytes.length + BLOB_HEADER_BYTES + BLOB_TRAILER_BYTES);
        rec.write(BLOB_HEADER);
        writeLongBytes(rec, recordOffset);
        rec.write(bytes);
        writeLongBytes(rec, bytes.length);
        rec.write(BLOB_TRAILER);
        m_writeBlobFile.write(rec.toByteArray());
        // A record at offset 0 with 100 data bytes puts the next record at offset 124.
        m_writeBlobOffset += rec.size();
        return recordOffset;
    }

    private static void writeLongBytes(ByteArrayOutputStream out, long val) {
        for (int i = 7; i >= 0; i--)
            out.write((int) (val >>> (i * 8)) & 0xff);
    }

    // ------------------------------------------------------------------
    // copy and compare
    // ------------------------------------------------------------------

    /**
     * Copies a column of src into a column of this row. Both columns must have the same type;
     * a blob is copied into this row's write blob file when src has a read blob file.
     */
    public void copyColumn(int destCol, int srcCol, DataCacheRowBuf src) {
        if (src.isNA(srcCol)) {
            setNA(destCol);
            return;
        }
        switch (m_types[destCol]) {
        case TYPE_STRING:
            // Raw copy path: a source field that is no wider than the destination fits with its
            // terminator, and the rest is zero-padded. Otherwise the value is decoded and then cut
            // again by setString.
            if (src.m_types[srcCol] == TYPE_STRING && src.m_widths[srcCol] <= m_widths[destCol]) {
                int pos = m_dataOffset + m_offsets[destCol];
                System.arraycopy(src.m_data, src.m_dataOffset + src.m_offsets[srcCol], m_data, pos, src.m_widths[srcCol]);
                for (int i = src.m_widths[srcCol]; i < m_widths[destCol]; i++)
                    m_data[pos + i] = 0;
            }
            else
                setString(destCol, src.getString(srcCol));
            break;
        case TYPE_FACTOR:
            setLevelNum(destCol, src.getLevelNum(srcCol));
            break;
        case TYPE_TIMEDATE:
            setTimeDate(destCol, src.getTimeDate(srcCol));
            break;
        case TYPE_BLOB: {
            long offset = src.getBlobOffset(srcCol);
            long length = src.getBlobLength(srcCol);
            // Without both blob files, the source offset is kept and still refers to the source's
            // blob file.
            if (src.m_readBlobFile != null && m_writeBlobFile != null) {
                try {
                    // Only the offset changes; the data length stays the same.
                    offset = writeBlobRecord(readBlobBytes(src.m_readBlobFile, offset, length));
                } catch (IOException ex) {
                    // A blob that cannot be copied is stored as NA rather than left pointing at
                    // the source.
                    setNA(destCol);
                    return;
                }
            }
            setBlobOffsetLength(destCol, offset, length);
            break;
        }
        default:
            setDouble(destCol, src.getDouble(srcCol));
        }
    }

    public void copyAllColumns(DataCacheRowBuf src) {
        for (int col = 0; col < m_types.length; col++)
            copyColumn(col, col, src);
    }

    public DataCacheRowBuf copy() {
        return copy(true);
    }

    /**
     * A buffer with the same layout; with own storage it holds a copy of this row.
     */
    public DataCacheRowBuf copy(boolean ownStorage) {
        // Built without storage so that a copy does not fill the row with NA only to overwrite it.
        // With ownStorage false, the copy needs setData or readRow before use.
        DataCacheRowBuf buf = new DataCacheRowBuf(m_md, false);
        if (ownStorage) {
            buf.m_data = new byte[m_bytesPerRow];
            if (m_data != null)
                System.arraycopy(m_data, m_dataOffset, buf.m_data, 0, m_bytesPerRow);
        }
        // The level cache array is shared, so levels loaded through either buffer serve both.
        buf.m_levels = m_levels;
        return buf;
    }

    public boolean isSame(DataCacheRowBuf other, int col) {
        boolean na = isNA(col);
        boolean otherNA = other.isNA(col);
        // An NA value matches only another NA value.
        if (na || otherNA)
            return na && otherNA;
        return compareTo(other, col) == 0;
    }

    public boolean isSame(DataCacheRowBuf other, int[] cols) {
        for (int i = 0; i < cols.length; i++)
            if (!isSame(other, cols[i]))
                return false;
        return true;
    }

    /**
     * Compares the values of one column (not NA aware; callers test NA first).
     */
    public int compareTo(DataCacheRowBuf other, int col) {
        switch (m_types[col]) {
        case TYPE_STRING:
            // Strings compare by UTF-16 code units, not by locale.
            return getString(col).compareTo(other.getString(col));
        case TYPE_FACTOR:
            return Integer.compare(getLevelNum(col), other.getLevelNum(col));
        case TYPE_TIMEDATE:
            return Long.compare(getTimeDate(col), other.getTimeDate(col));
        case TYPE_BLOB:
            // Blobs always compare as equal.
            return 0;
        default:
            // Double.compare puts -0.0 before 0.0 and NaN after every number.
            return Double.compare(getDouble(col), other.getDouble(col));
        }
    }

    /**
     * Compares this row with another by several columns; a result of 0 or less means this
     * row sorts first. NA sorts first where naAtTop is set; alphaLevels (per sort column, may be
     * null) compares categorical columns by level name; absVal compares doubles by magnitude.
     */
    public int compareToRow(DataCacheRowBuf other, int[] cols, boolean[] ascending, boolean[] naAtTop,
                            String[][] alphaLevels, boolean absVal) {
        for (int i = 0; i < cols.length; i++) {
            int col = cols[i];
            boolean na = isNA(col);
            boolean otherNA = other.isNA(col);
            if (na && otherNA)
                continue;
            // Where NA goes depends only on naAtTop; ascending does not flip it.
            if (na)
                return naAtTop[i] ? -1 : 1;
            if (otherNA)
                return naAtTop[i] ? 1 : -1;
            int comp;
            // alphaLevels is indexed by sort position i, then by level number, and its entries
            // must cover every level number that occurs.
            if (alphaLevels != null && alphaLevels[i] != null && m_types[col] == TYPE_FACTOR)
                comp = alphaLevels[i][getLevelNum(col)].compareTo(alphaLevels[i][other.getLevelNum(col)]);
            else if (absVal && m_types[col] == TYPE_DOUBLE)
                comp = Double.compare(Math.abs(getDouble(col)), Math.abs(other.getDouble(col)));
            else
                comp = compareTo(other, col);
            if (comp != 0)
                return ascending[i] ? comp : -comp;
        }
        return 0;
    }

    // ------------------------------------------------------------------
    // internals
    // ------------------------------------------------------------------

    private Vector getLevels(int col) {
        if (m_levels == null)
            m_levels = new Vector[m_types.length];
        if (m_levels[col] == null)
            m_levels[col] = m_md.getCategoricalDataFieldLevels(m_md.ordinalToName(col));
        return m_levels[col];
    }

    /**
     * Reads big-endian, matching the file format.
     */
    private int getInt(int pos) {
        return ((m_data[pos] & 0xff) << 24) | ((m_data[pos + 1] & 0xff) << 16)
            | ((m_data[pos + 2] & 0xff) << 8) | (m_data[pos + 3] & 0xff);
    }

    private void putInt(int pos, int val) {
        m_data[pos] = (byte) (val >>> 24);
        m_data[pos + 1] = (byte) (val >>> 16);
        m_data[pos + 2] = (byte) (val >>> 8);
        m_data[pos + 3] = (byte) val;
    }

    private long getLong(int pos) {
        long val = 0;
        for (int i = 0; i < 8; i++)
            val = (val << 8) | (m_data[pos + i] & 0xff);
        return val;
    }

    private void putLong(int pos, long val) {
        for (int i = 7; i >= 0; i--) {
            m_data[pos + i] = (byte) val;
            val >>>= 8;
        }
    }
}
