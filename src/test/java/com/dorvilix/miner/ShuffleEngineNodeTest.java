/*
 * Builds a one-column CSV holding 1 to 40 and runs it through a shuffle node set to an entered
 * seed, once each with seeds 42, 42 and 43. The test checks that the output is a rearrangement of
 * the input, that it is not in input order, that the same seed repeats the order and that another
 * seed changes it.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A worksheet Read -> Shuffle -> Write, run in batch: the seed entered in the shuffle node's
 * properties fixes the row order.
 */
public class ShuffleEngineNodeTest {

    /**
     * Index 0 of the returned rows is the header "x", so collecting starts at 1 and keeps the 40
     * values as text.
     */
    private static List<String> shuffledColumn(long seed) throws Exception {
        StringBuilder csv = new StringBuilder("x\n");
        for (int i = 1; i <= 40; i++)
            csv.append(i).append('\n');

        XTProps props = new XTProps();
        // "enterSeed" picks the fixed-seed mode, whose value is set on the next line.
        props.set("randomSeed", "enterSeed");
        props.set("randomSeedValue", Long.toString(seed));

        // Each call gets its own directory, so the three runs do not read one another's files.
        File dir = Files.createTempDirectory("shuffle").toFile();
        List<String[]> rows = new ExpressionNetworkRunner(dir).run(csv.toString(),
                ShuffleEngineNode.class.getName(), props);
        List<String> x = new ArrayList<String>();
        for (int i = 1; i < rows.size(); i++)
            x.add(rows.get(i)[0]);
        return x;
    }

    @Test
    public void sameSeedSameOrderOtherSeedOtherOrder() throws Exception {
        List<String> first = shuffledColumn(42L);
        List<String> again = shuffledColumn(42L);
        List<String> other = shuffledColumn(43L);

        double[] values = new double[first.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = Double.parseDouble(first.get(i));
        // If the sorted copy equals 1 to 40, no row was lost or duplicated. For example, a dropped
        // 7 or a doubled 12 would make the comparison fail.
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        double[] input = new double[40];
        for (int i = 0; i < 40; i++)
            input[i] = i + 1;

        assertArrayEquals("the rows are not those read", input, sorted, 0.0);
        assertFalse("rows were not shuffled", Arrays.equals(input, values));
        assertEquals(first, again);
        assertFalse("another seed gave the same order", first.equals(other));
    }
}
