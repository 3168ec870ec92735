/*
 * Runs a saved worksheet through BatchManager.batchRunIMinerWorksheet and then checks the files it
 * writes and the static last-batch state it leaves behind. Each test passes its input and output
 * paths through the "parameters" system property, which the worksheet reads as %infile% and
 * %outfile%. The engine is set once for the whole class, and the property is cleared after every
 * test.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the saved worksheet examples/host-example.imw (Read Text File -> Filter Columns, dropping
 * "weight" -> Write Text File, file names given as the worksheet parameters %infile% and
 * %outfile%) in batch mode through the data engine stand-in, whose native shim is looked for in
 * cnk.library.dir (default target/native, built by stubs/native/build.sh).
 */
public class BatchManagerTest {
    /**
     * The relative path is resolved against the working directory, so the tests must run from the
     * project root.
     */
    private static final File WORKSHEET = new File("examples/host-example.imw");

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUpEngine() throws Exception {
        ExpressionNetworkRunner.useEngineStandIn();
    }

    @After
    public void clearParameters() {
        // Without this, the file names from one test would still be set when the next test runs.
        System.clearProperty("parameters");
    }

    @Test
    public void savedWorksheetWritesTheKeptColumnsAndLogs() throws Exception {
        File in = m_tmp.newFile("in.csv");
        // The input has three columns; the expected output below has only name and height, quotes
        // strings but not numbers, and has its line endings normalised to \n.
        Files.write(in.toPath(), "name,height,weight\nAnna,1.62,55\nBen,1.5,81\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(m_tmp.getRoot(), "out.csv");
        File log = new File(m_tmp.getRoot(), "batch.log");

        run(in, out, log);

        // The batch output is the assertion message, so a failed run shows what the batch
        // reported.
        assertFalse(BatchManager.getLastBatchOutput(), BatchManager.getLastBatchHasErrors());
        assertEquals("\"name\",\"height\"\n\"Anna\",1.62\n\"Ben\",1.5\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                   .contains("Finished executing worksheet: " + WORKSHEET.getAbsolutePath()));
    }

    @Test
    public void missingInputFileIsAnErrorNamingTheFile() throws Exception {
        // The file is never created, so reading it must fail.
        File in = new File(m_tmp.getRoot(), "missing.csv");

        // A null log path means no log file is requested.
        run(in, new File(m_tmp.getRoot(), "out.csv"), null);

        assertTrue(BatchManager.getLastBatchHasErrors());
        assertTrue(BatchManager.getLastBatchOutput(), BatchManager.getLastBatchOutput().contains("missing.csv"));
    }

    private void run(File in, File out, File log) throws Exception {
        // Parameters are written as name=value pairs separated by a comma and a space.
        System.setProperty("parameters", "infile=" + in.getAbsolutePath() + ", outfile=" + out.getAbsolutePath());
        // Each run gets a new "wsd" folder; newFolder fails if the name already exists, so run can
        // be called only once per test.
        BatchManager.batchRunIMinerWorksheet(WORKSHEET.getAbsolutePath(), m_tmp.newFolder("wsd").getAbsolutePath(),
                                             log == null ? null : log.getAbsolutePath(), false, "all", "all");
    }
}
