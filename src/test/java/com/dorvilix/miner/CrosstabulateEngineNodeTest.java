/*
 * Runs a two-node batch worksheet, a text reader feeding a Crosstabulate node, over nine rows of
 * region and gender, then opens the counts cache the crosstab node writes and checks each pair's
 * count. Gender is the first key level and region the second, and a region left empty in the input
 * is keyed as NaN.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Crosstabulate on the batch path (Read Text File -> Crosstabulate, its properties as its dialog
 * saves region then gender): the counts cache holds the count of every gender and region pair,
 * keyed as the crosstab viewer reads it (gender level index under Bins, region by name).
 */
public class CrosstabulateEngineNodeTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void countsEveryPairOfLevels() throws Exception {
        ExpressionNetworkRunner.useEngineStandIn();
        StringBuilder csv = new StringBuilder("region,gender\n");
        // Counts by pair: F has north 1, south 2 and east 1; M has north 2, south 1 and east 1;
        // the row with no region adds one M under the missing region.
        String[] rows = {"north,F", "south,F", "east,F", "north,M", "south,M", "east,M", ",M", "north,M", "south,F"};
        for (int i = 0; i < rows.length; i++)
            csv.append(rows[i]).append('\n');
        File in = m_tmp.newFile("in.csv");
        Files.write(in.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
        XTProps props = new XTProps();
        props.set(new String[] {AggregateEngineNode.AGGREGATE_COLUMNS_ATTRIBUTE_TAG, "gender"}, "categorical");
        props.set(new String[] {AggregateEngineNode.AGGREGATE_COLUMNS_ATTRIBUTE_TAG, "region"}, "categorical");
        // One summary column named Count counts the gender values of each cell, and the cache
        // stores that count under Count.
        props.set(new String[] {AggregateEngineNode.SUMMARY_COLUMNS_ATTRIBUTE_TAG, "Count", AggregateEngineNode.SUMMARY_METHOD_ATTRIBUTE_TAG}, "count");
        props.set(new String[] {AggregateEngineNode.SUMMARY_COLUMNS_ATTRIBUTE_TAG, "Count", AggregateEngineNode.INPUT_NAME_ATTRIBUTE_TAG}, "gender");

        File wsd = m_tmp.newFolder("wsd");
        boolean errors = ExpressionNetworkRunner.runPair(wsd, ReadTextFileEngineNode.class.getName(),
                                                         ExpressionNetworkRunner.readTextProps(in),
                                                         CrosstabulateEngineNode.class.getName(), props);

        // The batch output is the failure message, so a failed run shows the engine's messages.
        assertFalse(BatchManager.getLastBatchOutput(), errors);
        // runPair gives the crosstab node the ID 2, which prefixes its cache file name.
        XTProps counts = XTProps.readXTPropsFromFile(new File(wsd, "2-counts_cache.ncf").getAbsolutePath());
        // Each entry is region, gender level index and expected count; the counts show index 0 is
        // F and index 1 is M here.
        String[][] expected = {{"north", "0", "1"}, {"south", "0", "2"}, {"east", "0", "1"},
                               {"north", "1", "2"}, {"south", "1", "1"}, {"east", "1", "1"}, {"NaN", "1", "1"}};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i][0] + "/" + expected[i][1], Double.parseDouble(expected[i][2]),
                         counts.getDouble(new String[] {"gender", "region", expected[i][0], "Stats", "Bins", expected[i][1], "Count"}, 0), 0);
        // No F row has an empty region, so that cell must read 0.
        assertEquals(0, counts.getDouble(new String[] {"gender", "region", "NaN", "Stats", "Bins", "0", "Count"}, 0), 0);
    }
}
