package com.dorvilix.cnkengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stand-in for the native data engine's Excel file type (file.type EXCEL for .xls, EXCELX for
 * .xlsx), through Apache POI. Reading: the sheet named by excel.page.name, else number
 * excel.page.num, else the first; the header row from vnames (-1 Auto: the first used row when
 * all its cells are text, 0 none, n sheet row n); columns start.column to end.column (0-based);
 * numbers, text, dates (as timeDate), booleans as text, formulas by their cached result.
 * Writing: a header row and the rows into the sheet named by excel.page.name (Sheet1 by
 * default), replacing a sheet of that name in an existing workbook or adding it there.
 */
final class ExcelFile {

    private static final int XLS_MAX_ROWS = 65536;

    private ExcelFile() {
    }

    static FileTable read(EngineObject proc) throws IOException {
        Workbook wb;
        InputStream in = new FileInputStream(proc.storedString("file.name", ""));
        try {
            wb = WorkbookFactory.create(in);
        } finally {
            in.close();
        }
        try {
            FileTable table = new FileTable();
            for (int i = 0; i < wb.getNumberOfSheets(); i++)
                table.m_pages.add(wb.getSheetName(i));
            if (wb.getNumberOfSheets() == 0)
                return table;
            String pageName = proc.storedString("excel.page.name", "");
            long pageNum = proc.storedLong("excel.page.num", -1);
            Sheet sheet;
            if (pageName.length() > 0) {
                sheet = wb.getSheet(pageName);
                if (sheet == null)
                    throw new IOException("the workbook has no worksheet " + pageName);
            }
            else if (pageNum >= 0) {
                if (pageNum >= wb.getNumberOfSheets())
                    throw new IOException("the workbook has no worksheet number " + (pageNum + 1));
                sheet = wb.getSheetAt((int) pageNum);
            }
            else
                sheet = wb.getSheetAt(0);
            readSheet(proc, sheet, table);
            return table;
        } finally {
            wb.close();
        }
    }

    private static void readSheet(EngineObject proc, Sheet sheet, FileTable table) {
        int firstRow = sheet.getFirstRowNum();
        int lastRow = sheet.getLastRowNum();
        if (firstRow < 0 || sheet.getPhysicalNumberOfRows() == 0)
            return;
        int startCol = (int) proc.storedLong("start.column", -1);
        int endCol = (int) proc.storedLong("end.column", -1);
        if (startCol < 0 || endCol < 0) {
            int minCol = Integer.MAX_VALUE;
            int maxCol = -1;
            for (int r = firstRow; r <= lastRow; r++) {
                Row row = sheet.getRow(r);
                if (row == null || row.getFirstCellNum() < 0)
                    continue;
                minCol = Math.min(minCol, row.getFirstCellNum());
                maxCol = Math.max(maxCol, row.getLastCellNum() - 1);
            }
            if (maxCol < 0)
                return;
            if (startCol < 0)
                startCol = minCol;
            if (endCol < 0)
                endCol = maxCol;
        }
        int numCols = Math.max(0, endCol - startCol + 1);

        // the first row with a value in the columns
        int usedRow = -1;
        for (int r = firstRow; r <= lastRow && usedRow < 0; r++)
            if (!isEmpty(cells(sheet.getRow(r), startCol, numCols)))
                usedRow = r;
        if (usedRow < 0)
            return;
        long vnames = proc.storedLong("vnames", -1);
        int headerRow = -1;
        if (vnames > 0)
            headerRow = (int) vnames - 1;
        else if (vnames < 0 && allText(cells(sheet.getRow(usedRow), startCol, numCols)))
            headerRow = usedRow;
        Object[] header = headerRow >= 0 ? cells(sheet.getRow(headerRow), startCol, numCols) : new Object[numCols];
        for (int col = 0; col < numCols; col++) {
            String name = header[col] == null ? "" : FileTable.text(header[col], null).trim();
            table.addColumn(name.length() > 0 ? name : "V" + (col + 1), null);
        }
        for (int r = headerRow >= 0 ? headerRow + 1 : usedRow; r <= lastRow; r++) {
            Object[] cells = cells(sheet.getRow(r), startCol, numCols);
            if (!isEmpty(cells))
                table.m_rows.add(cells);
        }
    }

    private static Object[] cells(Row row, int startCol, int numCols) {
        Object[] cells = new Object[numCols];
        if (row != null)
            for (int col = 0; col < numCols; col++)
                cells[col] = value(row.getCell(startCol + col));
        return cells;
    }

    private static boolean isEmpty(Object[] cells) {
        for (Object val : cells)
            if (val != null && !(val instanceof String && ((String) val).trim().length() == 0))
                return false;
        return true;
    }

    private static boolean allText(Object[] cells) {
        for (Object val : cells)
            if (val != null && !(val instanceof String))
                return false;
        return true;
    }

    /** A cell's value: Double, Long (a date as timeDate), String, or null when blank or an error. */
    private static Object value(Cell cell) {
        if (cell == null)
            return null;
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA)
            type = cell.getCachedFormulaResultType();
        switch (type) {
        case NUMERIC:
            if (DateUtil.isCellDateFormatted(cell)) {
                LocalDateTime date = cell.getLocalDateTimeCellValue();
                return date == null ? null : Long.valueOf(date.toInstant(ZoneOffset.UTC).toEpochMilli());
            }
            return Double.valueOf(cell.getNumericCellValue());
        case STRING:
            return cell.getStringCellValue();
        case BOOLEAN:
            return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
        default:
            return null;
        }
    }

    static void write(EngineObject proc, FileTable table, boolean xlsx) throws IOException {
        File file = new File(proc.storedString("file.name", ""));
        if (!xlsx && table.numRows() + 1 > XLS_MAX_ROWS)
            throw new IOException("an .xls worksheet holds at most " + (XLS_MAX_ROWS - 1) + " rows under its header");
        Workbook wb = null;
        if (file.isFile() && file.length() > 0) {
            InputStream in = new FileInputStream(file);
            try {
                wb = WorkbookFactory.create(in);
            } catch (Exception ex) {
                wb = null; // not a workbook: it is replaced
            } finally {
                in.close();
            }
            if (wb != null && (wb instanceof XSSFWorkbook) != xlsx) {
                wb.close();
                wb = null;
            }
        }
        if (wb == null)
            wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        try {
            String name = proc.storedString("excel.page.name", "");
            name = WorkbookUtil.createSafeSheetName(name.length() > 0 ? name : "Sheet1");
            int index = wb.getSheetIndex(name);
            if (index >= 0)
                wb.removeSheetAt(index);
            Sheet sheet = wb.createSheet(name);
            if (index >= 0)
                wb.setSheetOrder(name, index);
            fillSheet(wb, sheet, table);
            OutputStream out = new FileOutputStream(file);
            try {
                wb.write(out);
            } finally {
                out.close();
            }
        } finally {
            wb.close();
        }
    }

    private static void fillSheet(Workbook wb, Sheet sheet, FileTable table) {
        int numCols = table.numColumns();
        CellStyle[] styles = new CellStyle[numCols];
        for (int col = 0; col < numCols; col++) {
            if (!"timeDate".equals(table.m_types.get(col)))
                continue;
            boolean timeOfDay = false;
            for (int r = 0; r < table.numRows(); r++) {
                Object val = table.cell(r, col);
                timeOfDay |= val instanceof Long && Math.floorMod(((Long) val).longValue(), 86400000L) != 0;
            }
            styles[col] = wb.createCellStyle();
            styles[col].setDataFormat(wb.getCreationHelper().createDataFormat()
                                      .getFormat(timeOfDay ? "yyyy-mm-dd hh:mm:ss" : "yyyy-mm-dd"));
        }
        Row header = sheet.createRow(0);
        for (int col = 0; col < numCols; col++)
            header.createCell(col).setCellValue(table.m_names.get(col));
        for (int r = 0; r < table.numRows(); r++) {
            Row row = sheet.createRow(r + 1);
            for (int col = 0; col < numCols; col++) {
                Object val = table.cell(r, col);
                if (val == null)
                    continue;
                Cell cell = row.createCell(col);
                if (val instanceof Double)
                    cell.setCellValue(((Double) val).doubleValue());
                else if (val instanceof Long) {
                    cell.setCellValue(LocalDateTime.ofInstant(Instant.ofEpochMilli(((Long) val).longValue()), ZoneOffset.UTC));
                    cell.setCellStyle(styles[col]);
                }
                else {
                    String text = val.toString();
                    cell.setCellValue(text.length() > 32767 ? text.substring(0, 32767) : text);
                }
            }
        }
    }
}
