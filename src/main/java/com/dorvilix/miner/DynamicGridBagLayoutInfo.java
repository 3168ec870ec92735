package com.dorvilix.miner;

import java.io.Serializable;

/**
 * Grid layout data: the grid size, the starting cell, and for each column and row the largest
 * minimum size and weight.
 */
class DynamicGridBagLayoutInfo implements Serializable  {
        int width, height; /* Dimensions of the grid */
        int startx, starty;  /* Starting point for layout */
        IntegerVector minWidth = new IntegerVector();  /* Largest minimum width in each column */
        IntegerVector minHeight = new IntegerVector(); /* Largest minimum height in each row */
        DoubleVector weightX = new DoubleVector();  /* Largest weight in each column */
        DoubleVector weightY = new DoubleVector();  /* Largest weight in each row */
}
