package com.dorvilix.miner;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Grid viewer model that shows the rows of its data source in a sorted order. indexes maps each
 * visible (absolute) row position to the row of the data source that is shown there.
 */
public class GridViewerSorter extends GridViewerModel {
	public int[] indexes;

	public GridViewerSorter(int visibleRows, int visibleCols, Retrievable getDataFrom) {
		super(visibleRows, visibleCols, getDataFrom);
		// Rows start in identity order. The total row count is cast to int, so it must stay below
		// 2^31.
		indexes = new int[(int)getDataFrom.getTotalRows()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = i;
		}
	}

	/**
	 * Sorts the rows by a column of the current window. Numbers, and texts that are whole numbers
	 * as the viewers format them, compare by value, other values by their text; empty and missing
	 * values go last. Rows with equal values keep their order.
	 */
	public void sortByColumn(int column, final boolean ascending) {
		final int absoluteColumn = getAbsoluteColumnNumber(column);
		// Rows are boxed so that Arrays.sort takes a comparator and uses its stable object sort,
		// which keeps rows with equal values in order.
		Integer[] rows = new Integer[indexes.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = Integer.valueOf(i);
		}
		Arrays.sort(rows, new Comparator<Integer>() {
			public int compare(Integer row1, Integer row2) {
				// Rows are compared by their data source row number, so each sort starts from the
				// source order and replaces any earlier sort.
				return compareValues(dataSource.getData(row1.intValue(), absoluteColumn),
						dataSource.getData(row2.intValue(), absoluteColumn), ascending);
			}
		});
		for (int i = 0; i < rows.length; i++) {
			indexes[i] = rows[i].intValue();
		}
		fireTableDataChanged();
	}

	private static int compareValues(Object a, Object b, boolean ascending) {
		boolean aMissing = isMissing(a);
		boolean bMissing = isMissing(b);
		if (aMissing || bMissing) {
			// This check runs before the ascending flip, so missing values go last in both
			// directions.
			return aMissing == bMissing ? 0 : (aMissing ? 1 : -1);
		}
		int result;
		Number x = toNumber(a);
		Number y = toNumber(b);
		if (x != null && y != null) {
			result = Double.compare(x.doubleValue(), y.doubleValue());
		} else if (a instanceof Comparable && a.getClass().equals(b.getClass())) {
			result = ((Comparable)a).compareTo(b);
		} else {
			// Values that are not both numbers and not of one comparable class compare by their
			// text.
			result = a.toString().compareTo(b.toString());
		}
		return ascending ? result : -result;
	}

	private static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number)value;
		}
		String text = value.toString().trim();
		ParsePosition position = new ParsePosition(0);
		// The text must be parsed completely in the default locale. In an English locale "12" and
		// "1,200" are numbers, but "12abc" is not.
		Number number = NumberFormat.getInstance().parse(text, position);
		return position.getIndex() == text.length() ? number : null;
	}

	private static boolean isMissing(Object value) {
		return value == null || (value instanceof Number && Double.isNaN(((Number)value).doubleValue()))
				|| value.toString().length() == 0;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if ((rowIndex < accessibleNumRows) && (columnIndex < accessibleNumCols)) {
			// rowIndex is counted within the window; indexes maps the absolute position to the
			// data source row.
			return dataSource.getData(indexes[rowIndex + (int)absoluteRowPos], absoluteColPos + columnIndex);
		}
		// Outside the accessible window, a new empty object is returned instead of null.
		return new Object();
	}
}
