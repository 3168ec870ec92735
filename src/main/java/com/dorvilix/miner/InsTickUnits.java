package com.dorvilix.miner;

import com.jrefinery.chart.NumberTickUnit;
import com.jrefinery.chart.TickUnits;

import java.text.DecimalFormat;

/**
 * Tick unit sets for number axes: steps of 1, 2.5 and 5 times the powers of ten, and whole-number
 * steps of 1, 2 and 5 times the powers of ten.
 */
public class InsTickUnits {

    /**
     * Steps from 10^-10 to 5 x 10^12, with as many decimals as the step needs; steps of 10^9 and
     * up are written in scientific notation.
     */
    public static TickUnits createStandardTickUnits() {
        TickUnits units = new TickUnits();
        for (int i = -10; i <= 12; i++) {
            double val = Math.pow(10.0, i);
            // Each power gives three units. At i = -2 they are 0.01 ("0.00"), 0.025 ("0.000") and
            // 0.05 ("0.00"); at i = 0, 1, 2.5 ("0.0") and 5.
            units.add(new NumberTickUnit(new Double(val), createFormat(i)));
            // 2.5 needs one decimal more than the power it multiplies
            units.add(new NumberTickUnit(new Double(2.5 * val), createFormat(i - 1)));
            units.add(new NumberTickUnit(new Double(5 * val), createFormat(i)));
        }
        return units;
    }

    /**
     * Whole-number steps from 1 to 5 x 10^12, so axes of counts never show fractions.
     */
    public static TickUnits createIntegerTickUnits() {
        TickUnits units = new TickUnits();
        for (int i = 0; i <= 12; i++) {
            double val = Math.pow(10.0, i);
            // A single format serves all three steps of a power, since all of them are whole
            // numbers.
            DecimalFormat format = createFormat(i);
            units.add(new NumberTickUnit(new Double(val), format));
            units.add(new NumberTickUnit(new Double(2 * val), format));
            units.add(new NumberTickUnit(new Double(5 * val), format));
        }
        return units;
    }

    /**
     * The format for a step of 10^exponent: that many decimals below 1, thousands separators from
     * 1 up, and scientific notation from 10^9.
     */
    private static DecimalFormat createFormat(int exponent) {
        if (exponent >= 9) {
            // For example, 2500000000 is shown as 2.5E9.
            return new DecimalFormat("0.###E0");
        }
        if (exponent >= 0) {
            return new DecimalFormat("#,##0");
        }
        StringBuffer pattern = new StringBuffer("0.");
        // For example, exponent -3 gives the pattern "0.000".
        for (int i = 0; i < -exponent; i++) {
            pattern.append('0');
        }
        return new DecimalFormat(pattern.toString());
    }

}
