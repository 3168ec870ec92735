package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InsStandardBoxPlotToolTipGeneratorTest {

    /**
     * The box plot tool tip lists the five summary values the quantile dataset holds for the item.
     */
    @Test
    public void listsTheFiveQuantilesOfTheItem() {
        // Two series of one item each; each item holds min, 25%, median, 75% and max in that
        // order.
        Double[][][] quantiles = {
            {{new Double(1), new Double(2), new Double(3), new Double(4), new Double(5)}},
            {{new Double(-1), new Double(0), new Double(0.5), new Double(7), new Double(9)}}};
        InsDefaultQuantileDataset data = new InsDefaultQuantileDataset(quantiles);

        // Series 1 is asked for, so its values have to be told apart from series 0's; category 0
        // is the only one.
        Object category = data.getCategories().get(0);
        assertEquals("Min: -1.0, Q25: 0.0, Median: 0.5, Q75: 7.0, Max: 9.0",
                new InsStandardBoxPlotToolTipGenerator().generateToolTip(data, 1, category));
    }

}
