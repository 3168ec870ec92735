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
        ExpressionNetworkRunner.useEngineStandIn();
        File dir = Files.createTempDirectory("fixed").toFile();
        File data = new File(dir, "fixed.txt");
        File dict = new File(dir, "dict.csv");
        File out = new File(dir, "out.csv");
        Files.write(data.toPath(), "name     2.50 A1\nalpha   11.25 B2\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(dict.toPath(), "name,string,,1,8,\nval,continuous,,9,5,2\ncode,categorical,,15,2,\n"
                    .getBytes(StandardCharsets.US_ASCII));

        XTProps readProps = new XTProps();
        readProps.set("filePath", data.getAbsolutePath());
        readProps.set("dictionaryFile", dict.getAbsolutePath());
        XTProps writeProps = ExpressionNetworkRunner.writeTextProps(out);
        boolean errors = ExpressionNetworkRunner.runPair(dir, ReadFixedFormatFileEngineNode.class.getName(), readProps,
                                                         WriteTextFileEngineNode.class.getName(), writeProps);
        assertFalse(BatchManager.getLastBatchOutput(), errors);
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.US_ASCII);
        assertEquals(Arrays.asList("\"name\",\"val\",\"code\"", "\"name\",2.5,\"A1\"", "\"alpha\",11.25,\"B2\""),
                     lines);
    }

    /** Write Fixed Format File: a column with no width in the dictionary ends where the next starts. */
    @Test
    public void writtenColumnWithoutWidthEndsWhereTheNextStarts() throws Exception {
        ExpressionNetworkRunner.useEngineStandIn();
        File dir = Files.createTempDirectory("fixed").toFile();
        File csv = new File(dir, "in.csv");
        File dict = new File(dir, "dict.csv");
        File out = new File(dir, "out.txt");
        Files.write(csv.toPath(), "name,val\nab,2.5\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(dict.toPath(), "name,string,,1,,\nval,continuous,,9,5,2\n".getBytes(StandardCharsets.US_ASCII));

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
        ExpressionNetworkRunner.useEngineStandIn();
        File dir = Files.createTempDirectory("fixed").toFile();
        File data = new File(dir, "fixed.txt");
        File dict = new File(dir, "dict.csv");
        File out = new File(dir, "out.csv");
        Files.write(data.toPath(), "alpha   11.25\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(dict.toPath(), "name,string,,1,,\nval,continuous,,9,5,2\n".getBytes(StandardCharsets.US_ASCII));

        XTProps readProps = new XTProps();
        readProps.set("filePath", data.getAbsolutePath());
        readProps.set("dictionaryFile", dict.getAbsolutePath());
        XTProps writeProps = ExpressionNetworkRunner.writeTextProps(out);
        boolean errors = ExpressionNetworkRunner.runPair(dir, ReadFixedFormatFileEngineNode.class.getName(), readProps,
                                                         WriteTextFileEngineNode.class.getName(), writeProps);
        assertFalse(BatchManager.getLastBatchOutput(), errors);
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.US_ASCII);
        assertEquals(Arrays.asList("\"name\",\"val\"", "\"alpha\",11.25"), lines);
    }

    /** A format string without separators, with a skipped field, gives one column per kept field. */
    @Test
    public void formatStringCutsEveryLineIntoColumns() throws Exception {
        ExpressionNetworkRunner.useEngineStandIn();
        File dir = Files.createTempDirectory("fixed").toFile();
        File data = new File(dir, "fixed.txt");
        File out = new File(dir, "out.csv");
        Files.write(data.toPath(), "ab  xx 2.5\ncd  yy11.2\n".getBytes(StandardCharsets.US_ASCII));

        XTProps readProps = new XTProps();
        readProps.set("filePath", data.getAbsolutePath());
        readProps.set(ReadOtherFileEngineNode.DECIMAL_POINT_TAG, ".");
        readProps.set("format", "%4s%*2s%4f");
        XTProps writeProps = ExpressionNetworkRunner.writeTextProps(out);
        boolean errors = ExpressionNetworkRunner.runPair(dir, ReadFixedFormatFileEngineNode.class.getName(), readProps,
                                                         WriteTextFileEngineNode.class.getName(), writeProps);
        assertFalse(BatchManager.getLastBatchOutput(), errors);
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.US_ASCII);
        assertEquals(Arrays.asList("\"var1\",\"var2\"", "\"ab\",2.5", "\"cd\",11.2"), lines);
    }
}
