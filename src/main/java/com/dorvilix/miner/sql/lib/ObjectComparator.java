/*
 * Declares a comparison of two objects that returns an int ordering.
 */
package com.dorvilix.miner.sql.lib;

public interface ObjectComparator {
    public int compare(Object a, Object b);
}
