package com.dorvilix.miner;

/**
 * An interface implemented by data model classes that abstract data records
 * in a network. The intent is to separate data providing by columnar storage
 * models from data viewing by predominately grid-like presentation classes.
 *
 * It might be possible to implement this interface with a normal 2D array for
 * small data sets. The getData method takes a long row index to permit
 * implementations where the row count is larger than what can be packed
 * in 32 bits.
 */
public interface Retrievable {
	// retrieve data values
	public Object getData(long row, int column);

	// "scroll" the data window to a new origin
	public void updateWindowPosition(long row, int column, 
							   int visibleRowCount, int visibleColumnCount);

	// set/get rounding status
	public void setRounding(boolean rounding, int roundingPlaces);
	/**
	 * Turns rounding on or off without changing the number of places.
	 */
	public void setRounding(boolean rounding);
	public boolean isRounding();

	// retrieve row labels
	public String getRowLabel(long row);
	/**
	 * Width of the row label column, in the same units as getColumnWidth.
	 */
	public int getRowLabelWidth();

	// table size
	public long getTotalRows();
	/**
	 * Columns use int while rows use long, so only the row count may exceed 32 bits.
	 */
	public int getTotalColumns();

	// column info of model
	public String getColumnType(int column);
	public String getColumnName(int column);  // column label
	public String getColumnDisplayType(int column);
	public int getColumnWidth(int column);

	// whether the model's data can be sorted
	public boolean isSortable();

}
