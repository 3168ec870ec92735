/*
 * Stand-in for com.jrefinery.chart.TickUnits of the old chart library com.jrefinery: the set of
 * tick steps an axis may choose from, kept in increasing size.
 */
package com.jrefinery.chart;

import java.util.ArrayList;
import java.util.List;

public class TickUnits {

    private List units = new ArrayList();

    public TickUnits() {
    }

    /**
     * Adds a step; the set stays sorted by size.
     */
    public void add(TickUnit unit) {
        int i = 0;
        while (i < units.size() && ((TickUnit) units.get(i)).compareTo(unit) < 0) {
            i++;
        }
        units.add(i, unit);
    }

    /**
     * Returns the smallest step at least as large as the given one (the largest step if none is).
     */
    public TickUnit getNearestTickUnit(TickUnit unit) {
        return getNearestTickUnit(unit.getValue());
    }

    /**
     * Returns the smallest step at least as large as the given size (the largest step if none is),
     * or null for an empty set.
     */
    public TickUnit getNearestTickUnit(Number size) {
        if (units.isEmpty()) {
            return null;
        }
        double s = size.doubleValue();
        for (int i = 0; i < units.size(); i++) {
            TickUnit unit = (TickUnit) units.get(i);
            if (unit.getValue().doubleValue() >= s) {
                return unit;
            }
        }
        return (TickUnit) units.get(units.size() - 1);
    }

    /** The next larger step, or null if the given one is the largest. */
    TickUnit getLargerTickUnit(TickUnit unit) {
        int i = units.indexOf(unit);
        if (i < 0 || i + 1 >= units.size()) {
            return null;
        }
        return (TickUnit) units.get(i + 1);
    }

    int size() {
        return units.size();
    }

}
