package com.dorvilix.cnkengine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.miner.EngineStringConverter;

/**
 * Stand-in for the native data engine's import tables: a file of a type that a served package
 * reads or writes (Excel, SAS, dBASE, MATLAB), held whole in memory. Each column has a name and
 * an engine type ("double", "string", "timeDate"; null until typed from its cells); each cell is
 * a Double, a String, a Long (a timeDate: milliseconds since 1970 GMT) or null for NA. An Excel
 * file also lists its worksheets.
 */
final class FileTable {

    final List<String> m_names = new ArrayList<String>();
    final List<String> m_types = new ArrayList<String>();
    final List<Object[]> m_rows = new ArrayList<Object[]>();
    final List<String> m_pages = new ArrayList<String>();

    void addColumn(String name, String type) {
        m_names.add(name);
        m_types.add(type);
    }

    int numColumns() {
        return m_names.size();
    }

    int numRows() {
        return m_rows.size();
    }

    /** The cell, or null (NA) outside the table. */
    Object cell(int row, int col) {
        if (row < 0 || row >= m_rows.size())
            return null;
        Object[] cells = m_rows.get(row);
        return col >= 0 && col < cells.length ? cells[col] : null;
    }

    /** The widest text of a column's cells. */
    int width(int col, EngineStringConverter conv) {
        int width = 0;
        for (int row = 0; row < m_rows.size(); row++) {
            Object val = cell(row, col);
            if (val != null)
                width = Math.max(width, text(val, conv).length());
        }
        return width;
    }

    /** Trims strings when asked; an empty string or the NA string becomes NA. */
    void cleanStrings(boolean trim, String na) {
        for (Object[] cells : m_rows)
            for (int col = 0; col < cells.length; col++)
                if (cells[col] instanceof String) {
                    String val = (String) cells[col];
                    if (trim)
                        val = val.trim();
                    cells[col] = val.length() == 0 || (na.length() > 0 && val.equals(na)) ? null : val;
                }
    }

    /**
     * Types each column that has no type from its cells: only numbers (or none) make a double
     * column, only dates a timeDate column, anything else a string column whose numbers and dates
     * become text.
     */
    void typeColumnsFromCells(EngineStringConverter conv) {
        for (int col = 0; col < m_names.size(); col++) {
            if (m_types.get(col) != null)
                continue;
            boolean numbers = false;
            boolean dates = false;
            boolean strings = false;
            for (int row = 0; row < m_rows.size(); row++) {
                Object val = cell(row, col);
                numbers |= val instanceof Double;
                dates |= val instanceof Long;
                strings |= val instanceof String;
            }
            String type = strings || (numbers && dates) ? "string" : dates ? "timeDate" : "double";
            m_types.set(col, type);
            if (type.equals("string"))
                for (Object[] cells : m_rows)
                    if (col < cells.length && cells[col] != null)
                        cells[col] = text(cells[col], conv);
        }
    }

    /** A number as plain text: 2000, 1.5, 1.0E-20 stays exact. */
    static String plainNumber(double val) {
        if (Double.isNaN(val) || Double.isInfinite(val))
            return Double.toString(val);
        return BigDecimal.valueOf(val).stripTrailingZeros().toPlainString();
    }

    static String text(Object val, EngineStringConverter conv) {
        if (val instanceof Double)
            return plainNumber(((Double) val).doubleValue());
        if (val instanceof Long) {
            long t = ((Long) val).longValue();
            return conv != null ? conv.convertDateToString(t) : Long.toString(t);
        }
        return val == null ? CNKObj.getStringNA() : val.toString();
    }

    static double number(Object val, EngineStringConverter conv) {
        if (val instanceof Double)
            return ((Double) val).doubleValue();
        if (val instanceof Long)
            return ((Long) val).doubleValue();
        if (val == null)
            return CNKObj.getDoubleNA();
        return conv != null ? conv.convertStringToDouble(val.toString()) : Buffer.parseDouble(val.toString());
    }

    static long time(Object val, EngineStringConverter conv) {
        if (val instanceof Long)
            return ((Long) val).longValue();
        if (val instanceof Double)
            return Double.isNaN(((Double) val).doubleValue()) ? CNKObj.getTimeDateNA() : ((Double) val).longValue();
        if (val == null || conv == null)
            return CNKObj.getTimeDateNA();
        try {
            return conv.convertStringToDate(val.toString());
        } catch (RuntimeException ex) {
            return CNKObj.getTimeDateNA();
        }
    }

    /** Puts a cell into a staging row of out, converted to the column's type. */
    static void put(Buffer out, ColumnData[] staging, int col, int row, Object val, EngineStringConverter conv) {
        ColumnData cd = staging[col];
        if (val == null)
            cd.setNA(row);
        else if (cd.type == ColumnData.DOUBLE)
            cd.d[row] = number(val, conv);
        else if (cd.type == ColumnData.TIMEDATE)
            cd.t[row] = time(val, conv);
        else
            out.putString(staging, col, row, text(val, conv));
    }

    /** The given columns of a buffer (all when none are given), as a table to write. */
    static FileTable fromBuffer(Buffer in, List<Integer> selected) {
        in.ensureData();
        List<Integer> cols = new ArrayList<Integer>(selected);
        if (cols.isEmpty())
            for (int col = 0; col < in.m_data.length; col++)
                cols.add(Integer.valueOf(col));
        FileTable table = new FileTable();
        for (Integer col : cols) {
            int type = in.m_data[col.intValue()].type;
            table.addColumn(in.m_columns.get(col.intValue()).name,
                            type == ColumnData.DOUBLE ? "double" : type == ColumnData.TIMEDATE ? "timeDate" : "string");
        }
        for (int row = 0; row < in.m_rowCount; row++) {
            Object[] cells = new Object[cols.size()];
            for (int k = 0; k < cells.length; k++) {
                int col = cols.get(k).intValue();
                ColumnData cd = in.m_data[col];
                if (cd.isNA(row) || cd.type == ColumnData.BLOB)
                    continue;
                if (cd.type == ColumnData.DOUBLE)
                    cells[k] = Double.valueOf(cd.d[row]);
                else if (cd.type == ColumnData.TIMEDATE)
                    cells[k] = Long.valueOf(cd.t[row]);
                else
                    cells[k] = in.getString(col, row);
            }
            table.m_rows.add(cells);
        }
        return table;
    }
}
