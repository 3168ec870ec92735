package com.dorvilix.cnkengine;

import java.io.File;
import java.util.List;
import java.util.Random;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.miner.EngineStringConverter;

/**
 * Stand-in for the native data engine's file types that served packages read and write, used by
 * FileProc: EXCEL and EXCELX (ExcelFile), SAS7 (SasFile, read only), DBASE (DbaseFile), MATLAB
 * and MATLAB7 (MatlabFile). Reading loads the whole file into a FileTable; the reader dialogs'
 * preview and metadata properties (input.column.*, preview.read.*, the Excel sheet list) are
 * served from it, and a run copies the selected columns and rows (start and end row, sampling)
 * into the output buffer, converted to its column types. Writing collects the selected input
 * columns into a FileTable for the type's writer.
 */
final class ServedFile {

    private final FileProc m_proc;
    private final List<Integer> m_selected;
    private FileTable m_table = null;
    private int m_previewRow = -1;

    ServedFile(FileProc proc, List<Integer> selected) {
        m_proc = proc;
        m_selected = selected;
    }

    /** Whether a served package reads (or writes) this file type. */
    static boolean handles(String type, boolean read) {
        if (type.equals("EXCEL") || type.equals("EXCELX") || type.equals("DBASE")
            || type.equals("MATLAB") || type.equals("MATLAB7"))
            return true;
        return read && type.equals("SAS7");
    }

    private String fileType() {
        return m_proc.storedString("file.type", "");
    }

    private String fileName() {
        return m_proc.storedString("file.name", "");
    }

    /** Loads the file for the reader dialogs; a failure is an error of the proc. */
    void openPreview() {
        m_table = load();
        m_previewRow = -1;
    }

    private FileTable load() {
        String type = fileType();
        EngineStringConverter conv = m_proc.converter();
        try {
            FileTable table;
            if (type.equals("EXCEL") || type.equals("EXCELX"))
                table = ExcelFile.read(m_proc);
            else if (type.equals("SAS7"))
                table = SasFile.read(new File(fileName()));
            else if (type.equals("DBASE"))
                table = DbaseFile.read(new File(fileName()));
            else
                table = MatlabFile.read(m_proc, new File(fileName()));
            table.cleanStrings(m_proc.storedBoolean("read.trim.string", true), m_proc.storedString("na.string", ""));
            table.typeColumnsFromCells(conv);
            return table;
        } catch (Exception ex) {
            String msg = ex.getMessage();
            m_proc.addError("can't read file " + fileName() + ": " + (msg == null ? ex.toString() : msg));
            return null;
        }
    }

    /** A property that this file type answers, else null. */
    Object get(String prop, Object a1) {
        if (m_table == null)
            return null;
        EngineStringConverter conv = m_proc.converter();
        if (prop.equals("input.column.count")) return Integer.valueOf(m_table.numColumns());
        if (prop.equals("input.column.name")) return m_table.m_names.get(EngineObject.intArg(a1));
        if (prop.equals("input.column.type")) return m_table.m_types.get(EngineObject.intArg(a1));
        if (prop.equals("input.column.print.width")) return Integer.valueOf(m_table.width(EngineObject.intArg(a1), conv));
        if (prop.equals("preview.read.row")) {
            if (m_previewRow < m_table.numRows())
                m_previewRow++;
            return Boolean.valueOf(m_previewRow < m_table.numRows());
        }
        if (prop.equals("preview.read.string")) return FileTable.text(previewCell(a1), conv);
        if (prop.equals("preview.read.double")) return Double.valueOf(FileTable.number(previewCell(a1), conv));
        if (prop.equals("preview.read.timeDate")) return Long.valueOf(FileTable.time(previewCell(a1), conv));
        if (prop.equals("get.num.excel.pages")) return Integer.valueOf(m_table.m_pages.size());
        if (prop.equals("get.excel.page.name")) {
            int i = EngineObject.intArg(a1);
            return i >= 0 && i < m_table.m_pages.size() ? m_table.m_pages.get(i) : CNKObj.getStringNA();
        }
        if (prop.equals("num.cases")) return Long.valueOf(m_table.numRows());
        return null;
    }

    private Object previewCell(Object col) {
        return m_table.cell(m_previewRow, EngineObject.intArg(col));
    }

    /** Reads the file into the output buffer, or writes the input buffer to the file. */
    void run() {
        if (m_proc.storedBoolean("read", true))
            readRun();
        else
            writeRun();
    }

    private void readRun() {
        Buffer out = m_proc.outbuf(0);
        if (out == null) {
            m_proc.addError("no output buffer");
            return;
        }
        m_table = load();
        if (m_table == null)
            return;
        out.ensureData();
        EngineStringConverter conv = m_proc.converter();
        int numCols = out.m_data.length;
        RowSampler sampler = new RowSampler(m_proc, new Random(m_proc.storedLong("seed", 0)));
        ColumnData[] staging = out.newStaging(1);
        long rows = 0;
        for (int k = 0; k < m_table.numRows(); k++) {
            int pick = sampler.pick(k);
            if (pick == RowSampler.STOP)
                break;
            if (pick == RowSampler.SKIP)
                continue;
            for (int col = 0; col < numCols; col++) {
                int fileCol = col < m_selected.size() ? m_selected.get(col).intValue() : col;
                FileTable.put(out, staging, col, 0, m_table.cell(k, fileCol), conv);
            }
            out.appendRows(staging, 1);
            rows++;
        }
        m_proc.m_rowsDone = rows;
    }

    private void writeRun() {
        Buffer in = m_proc.inbuf(0);
        if (in == null) {
            m_proc.addError("no input buffer");
            return;
        }
        FileTable table = FileTable.fromBuffer(in, m_selected);
        String type = fileType();
        File file = new File(fileName());
        try {
            if (type.equals("EXCEL") || type.equals("EXCELX"))
                ExcelFile.write(m_proc, table, type.equals("EXCELX"));
            else if (type.equals("DBASE"))
                DbaseFile.write(table, file);
            else
                MatlabFile.write(m_proc, table, file, type.equals("MATLAB7"));
        } catch (Exception ex) {
            String msg = ex.getMessage();
            m_proc.addError("can't write file " + file + ": " + (msg == null ? ex.toString() : msg));
        }
        m_proc.m_rowsDone = table.numRows();
    }
}
