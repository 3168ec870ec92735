package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.types.Cell;
import us.hebi.matlab.mat.types.Matrix;

/**
 * The file types that the engine stand-in hands to served packages, run in batch through the
 * program's Read and Write Excel, SAS and Other File nodes: what is written reads back the same.
 */
public class ReadWriteFileTypesTest {

    /**
     * This covers a quoted value with a space, an empty x, and a negative number with decimals.
     * "-2000.25" reads back grouped as "-2,000.25".
     */
    private static final String CSV = "name,x\n\"a b\",1.5\nc,\nd,-2000.25\n";

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * A workbook with a text sheet and a data sheet (text, numbers, dates, an empty cell): its
     * data sheet is read and written as a new sheet of the same workbook, which reads back the
     * same; for .xlsx and .xls.
     */
    @Test
    public void excelSheetWrittenIntoTheWorkbookReadsBackTheSame() throws Exception {
        // Each format gets its own file name, so the .xlsx and .xls books never share a file.
        for (String type : new String[] {"EXCELX", "EXCEL"}) {
            boolean xlsx = type.equals("EXCELX");
            File book = new File(m_tmp.getRoot(), xlsx ? "book.xlsx" : "book.xls");
            Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
            // The data sheet is not first, so the reader must pick it by name and the writer must
            // keep the sheets already there.
            wb.createSheet("notes").createRow(0).createCell(0).setCellValue("see data");
            Sheet data = wb.createSheet("data");
            CellStyle dateStyle = wb.createCellStyle();
            // Without a date format the date cells would be plain numbers and read back as
            // numbers.
            dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("m/d/yyyy"));
            Object[][] rows = {{"name", "x", "day"},
                               {"a", Double.valueOf(1.5), LocalDateTime.of(2024, 1, 2, 0, 0)},
                               {"b", null, LocalDateTime.of(2023, 12, 31, 0, 0)},
                               {"c", Double.valueOf(-2), null}};
            for (int r = 0; r < rows.length; r++) {
                Row row = data.createRow(r);
                for (int c = 0; c < 3; c++) {
                    Object val = rows[r][c];
                    // A null leaves the cell uncreated, so the row has an empty cell there.
                    if (val instanceof String)
                        row.createCell(c).setCellValue((String) val);
                    else if (val instanceof Double)
                        row.createCell(c).setCellValue(((Double) val).doubleValue());
                    else if (val != null) {
                        row.createCell(c).setCellValue((LocalDateTime) val);
                        row.getCell(c).setCellStyle(dateStyle);
                    }
                }
            }
            // The book is fully written and closed before the nodes read and then write into it.
            OutputStream out = new FileOutputStream(book);
            wb.write(out);
            out.close();
            wb.close();

            XTProps read = fileProps(book, type);
            read.set("worksheet", "data");
            read.set("colNameRow", "-1");
            // The write goes into the same book under a new sheet name.
            XTProps write = fileProps(book, type);
            write.set("worksheet", "copy");
            run(ReadExcelFileEngineNode.class, read, WriteExcelFileEngineNode.class, write);

            InputStream in = new FileInputStream(book);
            wb = WorkbookFactory.create(in);
            in.close();
            // The sheets already there are kept in order, and the written sheet is added last.
            assertEquals(Arrays.asList("notes", "data", "copy"),
                         Arrays.asList(wb.getSheetName(0), wb.getSheetName(1), wb.getSheetName(2)));
            wb.close();

            // The copy is read back with the same read properties, changing only the sheet.
            read.set("worksheet", "copy");
            // Dates come back as month/day/year with a time, and an empty number comes back as an
            // empty field.
            assertEquals(Arrays.asList("\"name\",\"x\",\"day\"", "\"a\",1.5,01/02/2024 00:00:00", "\"b\",,12/31/2023 00:00:00",
                                       "\"c\",-2,"),
                         readToText(ReadExcelFileEngineNode.class, read));
        }
    }

    /** A small SAS data set (made once, kept under the test resources) reads with its types. */
    @Test
    public void sasDataSetReads() throws Exception {
        // The resource has to be on the test classpath; otherwise getResource returns null and the
        // test fails here.
        File sas = new File(getClass().getResource("/sas/small.sas7bdat").toURI());
        assertEquals(Arrays.asList("\"name\",\"x\",\"day\"", "\"ab\",1.5,01/02/2024 00:00:00", "\"c\",,",
                                   ",\"-2,000\",12/31/1960 00:00:00"),
                     readToText(ReadSASFileEngineNode.class, fileProps(sas, "SAS7")));
    }

    /** Text written by Write Other File as dBASE and as MATLAB (7) reads back the same. */
    @Test
    public void dbaseAndMatlabFilesReadBackTheSame() throws Exception {
        File csv = new File(m_tmp.getRoot(), "in.csv");
        Files.write(csv.toPath(), CSV.getBytes(StandardCharsets.US_ASCII));
        // Each entry is the type written, the file name, and the type read back with. MATLAB7 is
        // written and read as MATLAB.
        String[][] types = {{"DBASE", "t.dbf", "DBASE"}, {"MATLAB7", "t.mat", "MATLAB"}};
        for (String[] type : types) {
            File file = new File(m_tmp.getRoot(), type[1]);
            run(ReadTextFileEngineNode.class, ExpressionNetworkRunner.readTextProps(csv),
                WriteOtherFileEngineNode.class, fileProps(file, type[0]));
            // type[0] labels a failure with its format.
            assertEquals(type[0], Arrays.asList("\"name\",\"x\"", "\"a b\",1.5", "\"c\",", "\"d\",\"-2,000.25\""),
                         readToText(ReadOtherFileEngineNode.class, fileProps(file, type[2])));
        }
    }

    /** A MATLAB cell array's empty string, stored as a 0x0 char as MATLAB stores '', reads as NA. */
    @Test
    public void matlabEmptyStringReadsAsMissing() throws Exception {
        Cell name = Mat5.newCell(3, 1);
        name.set(0, Mat5.newString("ab"));
        // The empty string is a 0x0 char array, not newString(""), since that is how MATLAB stores
        // ''.
        name.set(1, Mat5.newChar(0, 0));
        name.set(2, Mat5.newString("cd"));
        Matrix x = Mat5.newMatrix(1, 3);
        for (int i = 0; i < 3; i++)
            x.setDouble(i, i + 1);
        File file = new File(m_tmp.getRoot(), "empty.mat");
        Mat5.writeToFile(Mat5.newMatFile().addArray("name", name).addArray("x", x), file);

        // The NA name is written as an empty field.
        assertEquals(Arrays.asList("\"name\",\"x\"", "\"ab\",1", ",2", "\"cd\",3"),
                     readToText(ReadOtherFileEngineNode.class, fileProps(file, "MATLAB")));
    }

    /** The properties of a file node as its dialog saves them: the file and its type. */
    private static XTProps fileProps(File file, String type) throws Exception {
        XTProps props = new XTProps();
        props.set("filePath", file.getAbsolutePath());
        props.set("fileType", type);
        return props;
    }

    /** Runs reader -> Write Text File and returns the lines written. */
    private List<String> readToText(Class reader, XTProps readProps) throws Exception {
        // Each call overwrites the same out.csv.
        File out = new File(m_tmp.getRoot(), "out.csv");
        run(reader, readProps, WriteTextFileEngineNode.class, ExpressionNetworkRunner.writeTextProps(out));
        return Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
    }

    /** Runs a worksheet of two linked nodes in batch; the run must have no errors. */
    private void run(Class first, XTProps firstProps, Class second, XTProps secondProps) throws Exception {
        ExpressionNetworkRunner.useEngineStandIn();
        boolean errors = ExpressionNetworkRunner.runPair(m_tmp.getRoot(), first.getName(), firstProps,
                                                         second.getName(), secondProps);
        assertFalse(BatchManager.getLastBatchOutput(), errors);
    }
}
