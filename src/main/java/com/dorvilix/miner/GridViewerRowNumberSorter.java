package com.dorvilix.miner;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Row number model whose labels follow the sorter's row order, through sorter.indexes.
 */
public class GridViewerRowNumberSorter extends GridViewerRowNumberModel implements TableModelListener {
	private GridViewerSorter sorter;
	
	public GridViewerRowNumberSorter ( int visibleRows, int visibleCols, Retrievable getDataFrom, GridViewerSorter sorter) throws NullPointerException {
		super (visibleRows, visibleCols, getDataFrom);
		
		this.sorter = sorter;
	}	
	
	/**
	 * Registers this model as a listener of the given model's table changes.
	 */
	public void setModel(GridViewerModel model) {
		// The model listens to the given model; tableChanged sends each event on to its listeners.
		model.addTableModelListener(this); //to listen to table changes
	}

	public int getRelativeColumnWidth(int column) {
		return super.getRelativeColumnWidth(column);
	}

	/**
	 * Row comparison is not used; all rows compare as equal.
	 */
	public int compare(int row1, int row2) {		
		return 0;
	} //end compare

	/**
	 * Forwards table change events to the listeners of this model.
	 */
	public void tableChanged(TableModelEvent e) {
		fireTableChanged(e);
	} // end tableChanged

	public int getRowCount() {
		return super.getRowCount();
	} // end getRowCount
	
	public int getColumnCount() {
		return super.getColumnCount();
	} 

	public String getColumnName(int aColumn) {
		return super.getColumnName(aColumn);
	} // end getColumnName

	public Class getColumnClass(int aColumn) {
		return super.getColumnClass(aColumn);
	} // end getColumnClass


	/**
	 * Do not allow changes
	 * @param row int
	 * @param column int
	 * @return boolean
	 */
	public boolean isCellEditable( int row, int column) {
		return super.isCellEditable(row, column);
	} // end isCellEditable

	/**
	 * Returns the label of the row that the sorter maps to this visible position.
	 * @param aRow int
	 * @param aColumn int
	 * @return Object
	 */	
	
	public Object getValueAt(int aRow, int aColumn) {
		
		// The visible row is turned into an absolute position, then mapped through the sorter to
		// the underlying row. This means indexes must cover every row up to absoluteRowPos plus
		// the window height.
		return dataSource.getRowLabel(sorter.indexes[aRow+(int)absoluteRowPos]);
	} // end getValueAt

	/**
	 * Passes the value on for the row that the sorter maps to aRow.
	 * @param aValue Object
	 * @param aRow int
	 * @param aColumn int
	 */
	public void setValueAt(Object aValue, int aRow, int aColumn) {
		// Unlike getValueAt, aRow is mapped without adding absoluteRowPos.
		super.setValueAt(aValue, sorter.indexes[aRow], aColumn);
	} // end setValueAt

}
