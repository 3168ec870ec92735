/*
 * Serves a single column of 1-based row numbers for the window of rows that starts at
 * absoluteRowPos, shown beside the main grid. changeGridViewerModel rebuilds those numbers when
 * the row position or count changes, and getValueAt returns a data-source row label ahead of the
 * stored number.
 */
package com.dorvilix.miner;

public class GridViewerRowNumberModel extends GridViewerModel {
	
	/**
	 * The implicit no-argument parent constructor runs first, so no grid cells are loaded here,
	 * only the numbers 1 to visibleRows.
	 */
	public GridViewerRowNumberModel ( int visibleRows, int visibleCols, Retrievable getDataFrom) throws NullPointerException {
		if ( getDataFrom == null) {
			throw new NullPointerException("Data Source was not provided.");
		}// end if()
		dataSource = getDataFrom;
		totalNumRows = getDataFrom.getTotalRows();
		totalNumCols = getDataFrom.getTotalColumns();
		accessibleNumRows = visibleRows;
		accessibleNumCols = 1;
		
		
		accessibleData = new Object[accessibleNumRows][accessibleNumCols];
		
		for (int i=0; i<accessibleNumRows; i++){
			accessibleData[i][0] = new Long( i+1);
		}
	    }
	public void changeGridViewerModel(int actualDataLocX, long actualDataLocY, int visibleRows, int visibleCols){
		
		// Column position and count are ignored, so horizontal scrolling never rebuilds this
		// column.
		if((absoluteRowPos == actualDataLocY) && (accessibleNumRows == visibleRows)){
			return;
		}// end if()
		absoluteRowPos=actualDataLocY;
		

		
		
		if( visibleRows < 0) { //making sure the sizes are never negative
			visibleRows = 0;
		}// end if ( visibleRows < 0)
		
		if( visibleCols < 0){
			visibleCols = 0;
		}
			
		accessibleNumRows = visibleRows;
		accessibleData = new Object[accessibleNumRows][1];	
		
        for (int i=0; i<accessibleNumRows; i++){
        	// Rows past the data's end stay null; with absoluteRowPos 95, 10 rows and 100 total,
        	// rows show 96 to 100 and five nulls.
        	if (absoluteRowPos+i<totalNumRows) {
        		accessibleData[i][0] = new Long(absoluteRowPos+i+1);
        	}
        }
        if((accessibleNumRows !=0) ) {
        	this.fireTableStructureChanged();
        }
	}// end changeGridViewerModel

	
	public long getTotalRowCount(){
		return this.totalNumRows;
	}
	
	public int getTotalColCount(){
		return 1;
	}

	
	public int getColumnWidth(int numCol) {
		return dataSource.getRowLabelWidth();
	}
	

	public String getColumnName(int numCol) {
		return "";
	}
	
	
	public int getColumnCount(){
		return 1;
	}
	public Object getValueAt(int rowIndex, int columnIndex){
		// rowIndex is relative to the window, so it is shifted by absoluteRowPos.
		String label = dataSource.getRowLabel((int) (absoluteRowPos + rowIndex));
		if (label != null)
			return label;
		if( rowIndex < accessibleNumRows) {
			return accessibleData[rowIndex][0];
		} else {
			return( new Object());
		}// end if statement :   else return accessibleData[][]
	}

	
}
