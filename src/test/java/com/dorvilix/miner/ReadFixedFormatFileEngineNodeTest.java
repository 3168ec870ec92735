package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A worksheet Read Fixed Format File -> Write Text File, run in batch: the data dictionary's
 * starts and widths cut each line into columns, and the first line is data, not a header.
 */
public class ReadFixedFormatFileEngineNodeTest {

    @Test
    public void dictionaryCutsEveryLineIntoColumns() throws Exception {
        File dir = Files.createTempDirectory("fixed").toFile();
        // The first line looks like a header but must come out as a data row.
        XTProps readProps = fixedFileProps(dir, "name     2.50 A1\nalpha   11.25 B2\n");
        // Columns 4 and 5 are start and width. "val" takes chars 9-13 (" 2.50", " 11.25" has no
        // leading space) and "code" takes 15-16 ("A1"). The last column, 2 for "val", matches the
        // two decimals that Write Fixed Format File gives it.
        readProps.set("dictionaryFile", write(dir, "dict.csv",
                      "name,string,,1,8,\nval,continuous,,9,5,2\ncode,categorical,,15,2,\n").getAbsolutePath());

        // The header comes from the dictionary's names, and "2.50" reads back as the number 2.5.
        assertEquals(Arrays.asList("\"name\",\"val\",\"code\"", "\"name\",2.5,\"A1\"", "\"alpha\",11.25,\"B2\""),
                     readToText(dir, readProps));
    }

    /** Write Fixed Format File: a column with no width in the dictionary ends where the next starts. */
    @Test
    public void writtenColumnWithoutWidthEndsWhereTheNextStarts() throws Exception {
        ExpressionNetworkRunner.useEngineStandIn();
        File dir = Files.createTempDirectory("fixed").toFile();
        File csv = write(dir, "in.csv", "name,val\nab,2.5\n");
        // "name" has a start but no width, so it fills chars 1-8. "ab" is padded to 8 chars, then
        // "val" (width 5, 2 decimals) adds " 2.50", giving "ab" followed by 7 spaces and "2.50".
        File dict = write(dir, "dict.csv", "name,string,,1,,\nval,continuous,,9,5,2\n");
        File out = new File(dir, "out.txt");

        XTProps writeProps = new XTProps();
        writeProps.set("filePath", out.getAbsolutePath());
        writeProps.set("dictionaryFile", dict.getAbsolutePath());
        boolean errors = ExpressionNetworkRunner.runPair(dir, ReadTextFileEngineNode.class.getName(),
                                                         ExpressionNetworkRunner.readTextProps(csv),
                                                         WriteFixedFormatFileEngineNode.class.getName(), writeProps);
        assertFalse(BatchManager.getLastBatchOutput(), errors);
        assertEquals(Arrays.asList("ab       2.50"), Files.readAllLines(out.toPath(), StandardCharsets.US_ASCII));
    }

    /** Read Fixed Format File: a column with no width in the dictionary ends where the next starts. */
    @Test
    public void missingWidthEndsWhereTheNextColumnStarts() throws Exception {
        File dir = Files.createTempDirectory("fixed").toFile();
        XTProps readProps = fixedFileProps(dir, "alpha   11.25\n");
        // "name" has no width, so it ends at char 8, just before "val" starts at 9. That takes
        // "alpha   " and yields "alpha".
        readProps.set("dictionaryFile",
                      write(dir, "dict.csv", "name,string,,1,,\nval,continuous,,9,5,2\n").getAbsolutePath());

        assertEquals(Arrays.asList("\"name\",\"val\"", "\"alpha\",11.25"), readToText(dir, readProps));
    }

    /** A format string without separators, with a skipped field, gives one column per kept field. */
    @Test
    public void formatStringCutsEveryLineIntoColumns() throws Exception {
        File dir = Files.createTempDirectory("fixed").toFile();
        XTProps readProps = fixedFileProps(dir, "ab  xx 2.5\ncd  yy11.2\n");
        // The decimal point is set here, not left to any default, so "2.5" and "11.2" parse as
        // numbers.
        readProps.set(ReadOtherFileEngineNode.DECIMAL_POINT_TAG, ".");
        // %4s takes "ab  ", %*2s skips "xx", and %4f takes " 2.5" ("11.2" on the second line).
        // With no names given, the columns come out as var1 and var2.
        readProps.set("format", "%4s%*2s%4f");

        assertEquals(Arrays.asList("\"var1\",\"var2\"", "\"ab\",2.5", "\"cd\",11.2"), readToText(dir, readProps));
    }

    /** Writes the data as dir/fixed.txt and returns reader properties that name it. */
    private static XTProps fixedFileProps(File dir, String data) throws Exception {
        XTProps readProps = new XTProps();
        readProps.set("filePath", write(dir, "fixed.txt", data).getAbsolutePath());
        return readProps;
    }

    /** Runs Read Fixed Format File with readProps -> Write Text File and returns the lines written. */
    private static List<String> readToText(File dir, XTProps readProps) throws Exception {
        ExpressionNetworkRunner.useEngineStandIn();
        File out = new File(dir, "out.csv");
        boolean errors = ExpressionNetworkRunner.runPair(dir, ReadFixedFormatFileEngineNode.class.getName(), readProps,
                                                         WriteTextFileEngineNode.class.getName(),
                                                         ExpressionNetworkRunner.writeTextProps(out));
        // On failure, the batch output is shown as the message.
        assertFalse(BatchManager.getLastBatchOutput(), errors);
        return Files.readAllLines(out.toPath(), StandardCharsets.US_ASCII);
    }

    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return f;
    }
}
