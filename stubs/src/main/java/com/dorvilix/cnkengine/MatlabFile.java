package com.dorvilix.cnkengine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;

import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.format.Mat5File;
import us.hebi.matlab.mat.types.Array;
import us.hebi.matlab.mat.types.Cell;
import us.hebi.matlab.mat.types.Char;
import us.hebi.matlab.mat.types.MatFile;
import us.hebi.matlab.mat.types.Matrix;
import us.hebi.matlab.mat.types.Sink;
import us.hebi.matlab.mat.types.Sinks;

/**
 * Stand-in for the native data engine's MATLAB file types (file.type MATLAB and MATLAB7, .mat
 * level 5; MATLAB7 writes compressed), through mfl-core. Reading: each variable gives columns in
 * file order: a numeric or logical vector one number column (NaN is NA), a matrix one column per
 * matrix column (name.1, name.2, ...), a char matrix one string column (a row each), a cell array
 * one column typed from its elements; shorter columns are filled with NA. Writing: one variable
 * per column, a column vector of doubles for numbers, a cell array of strings for strings, and
 * MATLAB date numbers (days from year 0) for dates.
 */
final class MatlabFile {

    /** MATLAB's date number of 1970-01-01. */
    private static final double DATENUM_1970 = 719529.0;

    private MatlabFile() {
    }

    static FileTable read(EngineObject proc, File file) throws IOException {
        Mat5File mat = Mat5.readFromFile(file);
        try {
            List<String> names = new ArrayList<String>();
            List<Object[]> columns = new ArrayList<Object[]>();
            for (MatFile.Entry entry : mat.getEntries()) {
                Array val = entry.getValue();
                String name = entry.getName();
                if (val instanceof Matrix) {
                    Matrix m = (Matrix) val;
                    int rows = m.getNumRows();
                    int cols = m.getNumCols();
                    if (rows == 1 && cols > 1) {
                        rows = cols;
                        cols = 1;
                    }
                    for (int j = 0; j < cols; j++) {
                        Object[] cells = new Object[rows];
                        for (int i = 0; i < rows; i++)
                            cells[i] = number(m.getDouble(cols == 1 ? i : i + j * rows));
                        names.add(cols == 1 ? name : name + "." + (j + 1));
                        columns.add(cells);
                    }
                }
                else if (val instanceof Char) {
                    Char c = (Char) val;
                    Object[] cells = new Object[c.getNumRows()];
                    for (int i = 0; i < cells.length; i++)
                        cells[i] = c.getRow(i);
                    names.add(name);
                    columns.add(cells);
                }
                else if (val instanceof Cell) {
                    Cell c = (Cell) val;
                    Object[] cells = new Object[c.getNumElements()];
                    for (int i = 0; i < cells.length; i++) {
                        Array elem = c.get(i);
                        if (elem instanceof Char)
                            cells[i] = string((Char) elem);
                        else if (elem instanceof Matrix && elem.getNumElements() == 1)
                            cells[i] = number(((Matrix) elem).getDouble(0));
                    }
                    names.add(name);
                    columns.add(cells);
                }
                else
                    proc.addMessage("warning", "variable " + name + " (" + val.getType() + ") is not read");
            }
            FileTable table = new FileTable();
            int numRows = 0;
            for (int k = 0; k < names.size(); k++) {
                table.addColumn(names.get(k), null);
                numRows = Math.max(numRows, columns.get(k).length);
            }
            for (int i = 0; i < numRows; i++) {
                Object[] cells = new Object[names.size()];
                for (int k = 0; k < cells.length; k++)
                    cells[k] = i < columns.get(k).length ? columns.get(k)[i] : null;
                table.m_rows.add(cells);
            }
            return table;
        } finally {
            mat.close();
        }
    }

    /** A char array's text; MATLAB stores '' as a 0x0 char, whose empty text becomes NA. */
    private static String string(Char c) {
        return c.getNumElements() == 0 ? "" : c.getString();
    }

    private static Object number(double val) {
        return Double.isNaN(val) ? null : Double.valueOf(val);
    }

    static void write(EngineObject proc, FileTable table, File file, boolean compressed) throws IOException {
        int numRows = table.numRows();
        Mat5File mat = Mat5.newMatFile();
        Set<String> used = new HashSet<String>();
        for (int col = 0; col < table.numColumns(); col++) {
            String name = variableName(table.m_names.get(col), used);
            String type = table.m_types.get(col);
            if (type.equals("string")) {
                Cell cell = Mat5.newCell(numRows, 1);
                for (int r = 0; r < numRows; r++) {
                    Object val = table.cell(r, col);
                    cell.set(r, Mat5.newString(val == null ? "" : val.toString()));
                }
                mat.addArray(name, cell);
            }
            else {
                Matrix m = Mat5.newMatrix(numRows, 1);
                for (int r = 0; r < numRows; r++) {
                    Object val = table.cell(r, col);
                    double d = Double.NaN;
                    if (val instanceof Long)
                        d = ((Long) val).longValue() / 86400000.0 + DATENUM_1970;
                    else if (val instanceof Double)
                        d = ((Double) val).doubleValue();
                    m.setDouble(r, d);
                }
                mat.addArray(name, m);
            }
        }
        Sink sink = Sinks.newStreamingFile(file);
        try {
            Mat5.newWriter(sink).setDeflateLevel(compressed ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION).writeMat(mat);
        } finally {
            sink.close();
            mat.close();
        }
    }

    /** A MATLAB variable name: a letter, then letters, digits or underscores, 63 at most, unique. */
    private static String variableName(String name, Set<String> used) {
        String base = name.replaceAll("[^A-Za-z0-9_]", "_");
        if (base.length() == 0 || !Character.isLetter(base.charAt(0)))
            base = "x" + base;
        if (base.length() > 63)
            base = base.substring(0, 63);
        String var = base;
        for (int i = 1; used.contains(var); i++) {
            String suffix = "_" + i;
            var = base.substring(0, Math.min(base.length(), 63 - suffix.length())) + suffix;
        }
        used.add(var);
        return var;
    }
}
