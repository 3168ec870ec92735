package com.dorvilix.cnkengine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFWriter;

/**
 * Stand-in for the native data engine's dBASE file type (file.type DBASE, .dbf), through
 * javadbf. Reading: numeric fields are numbers, date and timestamp fields dates (timeDate),
 * character, logical and memo fields strings. Writing: numbers as numeric fields with as many
 * decimals as the values need, strings as character fields (254 bytes at most), dates as date
 * fields (the day only); field names cut to 10 characters.
 */
final class DbaseFile {

    private static final int MAX_NUMERIC = 20;
    private static final int MAX_CHARACTER = 254;

    private DbaseFile() {
    }

    static FileTable read(File file) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        DBFReader rdr = null;
        try {
            rdr = new DBFReader(in, StandardCharsets.ISO_8859_1);
            FileTable table = new FileTable();
            int numFields = rdr.getFieldCount();
            boolean[] isDay = new boolean[numFields];
            for (int col = 0; col < numFields; col++) {
                DBFField field = rdr.getField(col);
                DBFDataType type = field.getType();
                String engineType = "string";
                if (type == DBFDataType.NUMERIC || type == DBFDataType.FLOATING_POINT || type == DBFDataType.DOUBLE
                    || type == DBFDataType.LONG || type == DBFDataType.AUTOINCREMENT || type == DBFDataType.CURRENCY)
                    engineType = "double";
                else if (type == DBFDataType.DATE || type == DBFDataType.TIMESTAMP || type == DBFDataType.TIMESTAMP_DBASE7)
                    engineType = "timeDate";
                isDay[col] = type == DBFDataType.DATE;
                table.addColumn(field.getName(), engineType);
            }
            Object[] vals;
            while ((vals = rdr.nextRecord()) != null) {
                Object[] cells = new Object[numFields];
                for (int col = 0; col < numFields && col < vals.length; col++) {
                    Object val = vals[col];
                    if (val instanceof Number)
                        cells[col] = Double.valueOf(((Number) val).doubleValue());
                    else if (val instanceof Date) {
                        Date date = (Date) val;
                        // a date field is a day, read in the local zone: kept as that day at 0:00 GMT
                        cells[col] = Long.valueOf(isDay[col]
                            ? date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                            : date.getTime());
                    }
                    else if (val instanceof Boolean)
                        cells[col] = ((Boolean) val).booleanValue() ? "T" : "F";
                    else if (val instanceof String)
                        cells[col] = val;
                }
                table.m_rows.add(cells);
            }
            return table;
        } finally {
            if (rdr != null)
                rdr.close();
            in.close();
        }
    }

    static void write(FileTable table, File file) throws IOException {
        int numCols = table.numColumns();
        DBFField[] fields = new DBFField[numCols];
        int[] decimals = new int[numCols];
        Set<String> used = new HashSet<String>();
        for (int col = 0; col < numCols; col++) {
            String name = fieldName(table.m_names.get(col), used);
            String type = table.m_types.get(col);
            if (type.equals("double")) {
                decimals[col] = numericDecimals(table, col);
                fields[col] = new DBFField(name, DBFDataType.NUMERIC, numericLength(table, col, decimals[col]), decimals[col]);
            }
            else if (type.equals("timeDate"))
                fields[col] = new DBFField(name, DBFDataType.DATE);
            else {
                int len = 1;
                for (int r = 0; r < table.numRows(); r++) {
                    Object val = table.cell(r, col);
                    if (val != null)
                        len = Math.max(len, val.toString().getBytes(StandardCharsets.ISO_8859_1).length);
                }
                fields[col] = new DBFField(name, DBFDataType.CHARACTER, Math.min(len, MAX_CHARACTER));
            }
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        DBFWriter wr = new DBFWriter(out, StandardCharsets.ISO_8859_1);
        try {
            wr.setFields(fields);
            for (int r = 0; r < table.numRows(); r++) {
                Object[] rec = new Object[numCols];
                for (int col = 0; col < numCols; col++) {
                    Object val = table.cell(r, col);
                    if (val instanceof Double)
                        rec[col] = BigDecimal.valueOf(((Double) val).doubleValue()).setScale(decimals[col], RoundingMode.HALF_UP);
                    else if (val instanceof Long)
                        rec[col] = Date.from(Instant.ofEpochMilli(((Long) val).longValue()).atZone(ZoneOffset.UTC).toLocalDate()
                                             .atStartOfDay(ZoneId.systemDefault()).toInstant());
                    else if (val != null) {
                        String text = val.toString();
                        rec[col] = text.length() > MAX_CHARACTER ? text.substring(0, MAX_CHARACTER) : text;
                    }
                }
                wr.addRecord(rec);
            }
        } finally {
            wr.close();
        }
    }

    /** A field name of at most 10 characters, unique among the names used. */
    private static String fieldName(String name, Set<String> used) {
        String base = name.replaceAll("[^A-Za-z0-9_]", "_");
        if (base.length() == 0)
            base = "V";
        if (base.length() > 10)
            base = base.substring(0, 10);
        String field = base;
        for (int i = 1; used.contains(field.toUpperCase()); i++) {
            String suffix = Integer.toString(i);
            field = base.substring(0, Math.min(base.length(), 10 - suffix.length())) + suffix;
        }
        used.add(field.toUpperCase());
        return field;
    }

    /** The decimals that the values need (15 at most, fewer when the numbers are long). */
    private static int numericDecimals(FileTable table, int col) {
        int decimals = 0;
        int intDigits = 1;
        for (int r = 0; r < table.numRows(); r++) {
            Object val = table.cell(r, col);
            if (!(val instanceof Double))
                continue;
            BigDecimal dec = BigDecimal.valueOf(((Double) val).doubleValue()).stripTrailingZeros();
            decimals = Math.max(decimals, Math.max(0, dec.scale()));
            intDigits = Math.max(intDigits, dec.precision() - dec.scale());
        }
        return Math.max(0, Math.min(Math.min(decimals, 15), MAX_NUMERIC - intDigits - 2));
    }

    private static int numericLength(FileTable table, int col, int decimals) {
        int len = 1;
        for (int r = 0; r < table.numRows(); r++) {
            Object val = table.cell(r, col);
            if (val instanceof Double)
                len = Math.max(len, BigDecimal.valueOf(((Double) val).doubleValue()).setScale(decimals, RoundingMode.HALF_UP).toPlainString().length());
        }
        if (len > MAX_NUMERIC)
            throw new IllegalArgumentException("a number of column " + table.m_names.get(col) + " is too long for a dBASE numeric field");
        return len;
    }
}
