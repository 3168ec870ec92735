package com.dorvilix.miner;

import com.jrefinery.data.AbstractSeriesDataset;
import com.jrefinery.data.CategoryDataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Each data[series][category] holds five Doubles in order: min, 25%, 50%, 75%, max.
 */
public class InsDefaultQuantileDataset extends AbstractSeriesDataset
                                          implements CategoryDataset, InsQuantileDataset {

    /** Storage for the quantile data. */
    protected Number[][][] data;

    /** The series names. */
    protected String[] seriesNames;

    /** The category labels. */
    protected Object[] categories;

    /**
     * Creates a new data set with generated series and category names.
     *
     * @param data  the data (<code>null</code> permitted).
     */
    public InsDefaultQuantileDataset(Number[][][] data) {
        this(null, null, data);
    }

    /**
     * Creates a new data set with series names but no category names.
     *
     * @param data  the data (<code>null</code> permitted).
     */
    public InsDefaultQuantileDataset(String[] series_names, Number[][][] data) {
        this(series_names, null, data);
    }

    /**
     * Constructs a new dataset.  To construct an empty dataset, you can use
     * <code>null</code> for the data argument.
     *
     * @param data  the data.
     */
    public InsDefaultQuantileDataset(String[] series_names,
                                        Object[] categories,
                                        Number[][][] data) {

        this.data = data;
        if (data != null) {
            // The bundle is loaded only for non-null data. A missing bundle or key throws
            // MissingResourceException.
            String baseName = "com.jrefinery.data.resources.DataPackageResources";
            ResourceBundle resources = ResourceBundle.getBundle(baseName);
    
            int series_count = data.length;
            if (series_count > 0) {
                if (series_names != null) {
                    if (series_names.length != series_count) {
                        throw new IllegalArgumentException("InsDefaultQuantileDataset: the "
                                        + "number of series names does not match the number of "
                                        + "series in the data.");
                    }
                    seriesNames = series_names;
                } else {
                    String prefix = resources.getString("series.default-prefix") + " ";
                    seriesNames = generateNames(series_count, prefix);
                }
                // The category count comes from the first series only, so every series must have
                // the same number of categories.
                int category_count = data[0].length;
                if (categories != null) {
                    if (categories.length != category_count) {
                        throw new IllegalArgumentException("InsDefaultQuantileDataset: the "
                        + "number of categories does not match the number of categories in the data.");
                    }
                    this.categories = categories;
                } else {
                    // handle categories
                    String prefix = resources.getString("categories.default-prefix") + " ";
                    // Generated names are numbered from 1. With prefix "P " and three categories:
                    // "P 1", "P 2", "P 3".
                    this.categories = generateNames(category_count, prefix);
                }
            } else {
                // Empty data leaves both names and categories null, so getCategories returns an
                // empty list.
                seriesNames = null;
                this.categories = null;
            }
        }

    }

    /**
     * Rejects a series index outside 0 to getSeriesCount() - 1, a null category, and a category
     * not in the list, in that order.
     */
    private int checkArgsAndGetCatIndex(int series, Object category)
    	    throws IllegalArgumentException {
        int categoryIndex = -1;
    	if (series < 0 ||
    			series >= getSeriesCount()) {
    		throw new IllegalArgumentException("InsDefaultQuantileDataset.getValue(...): series index out of range.");
    	}
    	else {
    	    if (category == null) {
    	        throw new IllegalArgumentException("InsDefaultQuantileDataset.getValue(...): null category not allowed.");
    	    }
    	    categoryIndex = getCategoryIndex(category);
    	    if (categoryIndex < 0) {
    	        throw new IllegalArgumentException("InsDefaultQuantileDataset.getValue(...): unknown category.");
    	    }
    	    return categoryIndex;
    	}
    }
    
    public Number getValue(int series, Object category) {
        int categoryIndex = checkArgsAndGetCatIndex(series, category);
        // Index 4 (MAX_VALUE_INDEX) is the value returned for the generic getValue. The stored
        // Number must be a Double or the cast fails.
        return (Double)(data[series][categoryIndex][4]);  // return max value for the default getValue() method
    }
    
    public Number getMaxValue(int series, Object category) {
        int categoryIndex = checkArgsAndGetCatIndex(series, category);
        return (Double)(data[series][categoryIndex][4]);
    }
    
    public Number getMinValue(int series, Object category) {
        int categoryIndex = checkArgsAndGetCatIndex(series, category);
        return (Double)(data[series][categoryIndex][0]);
    }
    
    public Number get25PercentValue(int series, Object category) {
        int categoryIndex = checkArgsAndGetCatIndex(series, category);
        return (Double)(data[series][categoryIndex][1]);
    }
    
    public Number get75PercentValue(int series, Object category) {
        int categoryIndex = checkArgsAndGetCatIndex(series, category);
        return (Double)(data[series][categoryIndex][3]);
    }
    
    public Number get50PercentValue(int series, Object category) {
        int categoryIndex = checkArgsAndGetCatIndex(series, category);
        // Reads index 2, the middle of the five stored values.
        return (Double)(data[series][categoryIndex][2]);
    }
    
    /**
     * Positions inside each five-element entry of data[series][category].
     */
    public static final int MIN_VALUE_INDEX = 0;
    public static final int LOWER_QUANTILE_VALUE_INDEX = 1;
    public static final int MEAN_VALUE_INDEX = 2;
    public static final int UPPER_QUANTILE_VALUE_INDEX = 3;
    public static final int MAX_VALUE_INDEX = 4;

    /**
     * Returns the number of series in the data set.
     *
     * @return The series count.
     *
     * @see com.jrefinery.data.SeriesDataset#getSeriesCount()
     */
    public int getSeriesCount() {
        int result = 0;
        if (data != null) {
            result = data.length;
        }
        return result;
    }

    /**
     * Returns the name of a series.
     *
     * @param series  The series index (zero-based).
     *
     * @return The name of the series.
     *
     * @see com.jrefinery.data.SeriesDataset#getSeriesName(int)
     */
    public String getSeriesName(int series) {
        if (series >= getSeriesCount() || series < 0) {
            throw new IllegalArgumentException("InsDefaultQuantileDataset.getSeriesName(int): no such series.");
        }
        return seriesNames[series];
    }

    /**
     * Sets the series names.
     *
     * @param seriesNames  the new series names (must have the same length as
     *                     the number of series).
     *
     * @see com.jrefinery.data.SeriesDataset#getSeriesName(int)
     */
    public void setSeriesNames(String[] seriesNames) {

        if (seriesNames == null) {
            throw new IllegalArgumentException("InsDefaultQuantileDataset.setSeriesNames(): null not permitted.");
        }
        if (seriesNames.length != getSeriesCount()) {
            throw new IllegalArgumentException("InsDefaultQuantileDataset.setSeriesNames(): "
                + "the number of series names does not match the data.");
        }
        this.seriesNames = seriesNames;
        fireDatasetChanged();
    }

    /**
     * Returns the number of categories in the data set.
     *
     * @return The category count.
     *
     * @see com.jrefinery.data.CategoryDataset#getCategoryCount()
     */
    public int getCategoryCount() {

        int result = 0;
        // Counted from the first series; zero when there is no data or no series.
        if (data != null && getSeriesCount() > 0) {
            result = data[0].length;
        }
        return result;
    }

    /**
     * Returns the list of categories.
     *
     * @return The categories.
     *
     * @see com.jrefinery.data.CategoryDataset#getCategories()
     */
    public List getCategories() {
        if (categories == null) {
            return new java.util.ArrayList();    // can't return null
        }
        else {
            // Read-only view backed by the categories array, not a copy.
            return Collections.unmodifiableList(Arrays.asList(categories));
        }
    }

    /**
     * Sets the categories.  All categories must be non-null.
     *
     * @param categories  the new categories.
     *
     * @see com.jrefinery.data.CategoryDataset#getCategories()
     */
    public void setCategories(Object[] categories) {

        // check argument...
        if (categories == null) {
            throw new IllegalArgumentException("InsDefaultQuantileDataset.setCategories(...): null not permitted.");
        }
        // Length is checked against the first series' category count.
        if (categories.length != data[0].length) {
            throw new IllegalArgumentException("InsDefaultQuantileDataset.setCategories(...): "
                + "the number of categories does not match the data.");
        }
        // Every element is checked before anything is stored, so a rejected array leaves the old
        // categories in place.
        for (int i = 0; i < categories.length; i++) {
            if (categories[i] == null) {
                throw new IllegalArgumentException("InsDefaultQuantileDataset.setCategories(...): null category not permitted.");
            }
        }

        // make the change...
        this.categories = categories;
        fireDatasetChanged();

    }

    /**
     * Returns the index of the specified category.
     *
     * @param category  the category.
     *
     * @return The index.
     */
    private int getCategoryIndex(Object category) {
        // Linear search by equals; with duplicate categories the first match wins. Returns -1 when
        // none matches.
        int result = -1;
        for (int i = 0; i < categories.length; i++) {
            if (category.equals(categories[i])) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Makes up some names if none are supplied.
     *
     * @param count  the number of names.
     * @param prefix  the prefix.
     *
     * @return An array of names.
     */
    private String[] generateNames(int count, String prefix) {
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            String name = prefix + (i + 1);
            result[i] = name;
        }
        return result;
    }

}
