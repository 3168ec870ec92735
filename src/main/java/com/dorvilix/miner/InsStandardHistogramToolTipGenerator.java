/*
 * Formats the count of one histogram bar as tooltip text.
 */
package com.dorvilix.miner;

public class InsStandardHistogramToolTipGenerator implements InsHistogramToolTipGenerator {
    public String generateToolTip(InsHistogramDataset data, int item) {
        // Only items above the item count return empty text; all others are looked up.
        if (item > data.getItemCount()) {
            return "";
        }
        Number barcount = data.getCount(item);
        return "Count: " + barcount.toString();
    }
}
