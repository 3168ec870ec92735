package com.dorvilix.miner;

import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table model that holds only a window of the data source in memory: accessibleNumRows by
 * accessibleNumCols cells starting at absoluteRowPos, absoluteColPos. Cell indexes given to
 * getValueAt are relative to that window.
 */
public class GridViewerModel extends AbstractTableModel {
	protected Retrievable dataSource = null; //regular table

	protected int[] columnWidths = null;
	protected Object[][] accessibleData= null; //used to centralize Object[][] for Rows and Columns Tables
	protected int accessibleNumRows; //what can be accessed in accessibleData
	protected int accessibleNumCols;
	protected long absoluteRowPos; //if we have a scrollbar somewhere
	protected int absoluteColPos;
	protected long totalNumRows;
	protected int totalNumCols;
	
	
	protected int deltaRowPos; //deltaRowPos = absoluteRow - absoluteRowPos;
	protected int deltaColPos; //we have it here cause we can recalculate it easier once position changes
	
	public DefaultTableCellRenderer m_cellRenderer = null;
	public DefaultTableCellRenderer m_stringRenderer = null;
	protected boolean adjustingNow;
	
	public GridViewerModel(){
		adjustingNow=false;
	}
	/**
	 * 
	 * @param visibleRows number of rows loaded initially
	 * @param visibleCols number of columns loaded initially
	 * @param getDataFrom the data source
	 */
	public GridViewerModel(int visibleRows, int visibleCols, Retrievable getDataFrom){
		dataSource = getDataFrom;
		totalNumRows = getDataFrom.getTotalRows();
		totalNumCols = getDataFrom.getTotalColumns();
		accessibleNumRows = visibleRows;
		accessibleNumCols = visibleCols;
		
		deltaRowPos = 0;
		deltaColPos = 0;
		
		//storage of the information regarding width's of columns
		columnWidths = new int[totalNumCols];
		for (int i=0; i<totalNumCols;i++){
			// Minus one marks a width not yet fetched. The width getters fetch it from the data
			// source on first use and keep it here, indexed by absolute column.
			columnWidths[i] = -1; // default value, these need to be intialized when required
		}
		
		// The first window always starts at row 0 and column 0, so relative and absolute indexes
		// match here.
		accessibleData = new Object[accessibleNumRows][accessibleNumCols];
		
		
		for (int i=0; i<accessibleNumRows; i++){
			for (int j=0; j<accessibleNumCols; j++){
				accessibleData[i][j] = dataSource.getData(i,j);
			}
		}
	}
	
	/**
	 * numColumn is relative to the current window; it is shifted by absoluteColPos before the
	 * lookup, so it must stay below totalNumCols minus absoluteColPos.
	 */
	protected int getRelativeColumnWidth(int numColumn) {
		int absoluteColNum =absoluteColPos + numColumn; 
		if (columnWidths[absoluteColNum]==-1){// then it wasn't initialized yet, intialize it
			
			columnWidths[absoluteColNum] = dataSource.getColumnWidth(absoluteColNum); 		
		}// end if( columnWidths[absoluteColNum])
		return columnWidths[absoluteColNum];
	}// end getRelativeColumnWidth(int)
	
	protected int getAbsoluteColumnWidth(int numColumn) {
		if (columnWidths[numColumn]==-1){// then it wasn't initialized yet, intialize it
			
			columnWidths[numColumn] = dataSource.getColumnWidth(numColumn); 		
		}// end if( columnWidths[numColumn])
		return columnWidths[numColumn];
	}// end getAbsoluteColumnWidth(int)
	
	/**
	 * Stores how far the requested origin lies from the window now held. For example, a window at
	 * row 100 with a request for row 103 gives deltaRowPos 3, so new row i is old row i plus 3.
	 */
	protected void positionChangeNotification(long actualDataLocY, int actualDataLocX){
		deltaColPos = actualDataLocX - absoluteColPos;
		// The row offset is cast to int, so a row jump larger than the int range would wrap
		// around.
		deltaRowPos = (int)(actualDataLocY-absoluteRowPos);
		
	}// end positionChangeNotification
	
	/**
	 * The Y and X coordinates are absolute. Both must lie inside the held window for a cached cell
	 * to be reused.
	 */
	protected boolean isDataInMemoryNow(long absoluteCoordinateY, int absoluteCoordinateX){
		boolean inRange;
		inRange = isColumnInMemoryNow(absoluteCoordinateY, absoluteCoordinateX);
		inRange = inRange && isRowInMemoryNow(absoluteCoordinateY, absoluteCoordinateX);
		return inRange;
	}
	protected boolean isColumnInMemoryNow(long absoluteCoordinateY, int absoluteCoordinateX){
		boolean inRange;
		
		inRange = (absoluteCoordinateX >= absoluteColPos) && (absoluteCoordinateX < absoluteColPos + accessibleNumCols);
		return( inRange);
		
	}// isColumnInMemoryNow()
	
	protected boolean isRowInMemoryNow(long absoluteCoordinateY, int absoluteCoordinateX) {
		boolean inRange;
		inRange = (absoluteCoordinateY >= absoluteRowPos) && (absoluteCoordinateY < absoluteRowPos + accessibleNumRows);
		return( inRange);
		
	}// end isRowInMemoryNow()
	
	
	
	/**
	 * @param gridViewerTable PRIMARY table that is already initialized, made by gridviewercomposite
	 * @param gridViewerRowNumberModel table model that is already intialized, made by gridviewercomposite
	 * 			gridViewerRowNumberModel and gridViewerTable share the SAME Retrievable
	 * @param gridViewerRowNumberTable table that is already intialized, made by gridviewercomposite and needs to be
	 * 			visible on the scrollPane
	 * @param horizontalScrollBar -- gridViewerComposite's
	 * @param verticalScrollBar -- gridViewerComposite's
	 * @param actualDataLocX the column number ( beginning with 0) where we center
	 * @param actualDataLocY the row number ( beginning with 0) where we center
	 */

	public void gridViewerAdjustment(GridViewerTable gridViewerTable, GridViewerRowNumberModel gridViewerRowNumberModel, JTable gridViewerRowNumberTable, LongScrollBar horizontalScrollBar, LongScrollBar verticalScrollBar, int actualDataLocX, long actualDataLocY){

		// verify if any of the parameters are empty, if they are - return
		if ((gridViewerTable == null) || (gridViewerRowNumberModel == null) || (gridViewerRowNumberTable == null) || (verticalScrollBar == null) || (horizontalScrollBar == null)){
			return;
		}// end if ?
	
	
		// The scroll bar updates below can call back into this method, and this flag stops that
		// recursion. It is only reset at the end, so an exception thrown between here and there
		// would leave every later call ignored.
		if(adjustingNow){//someone else is already in this method - so we are done
			return;
		}
		adjustingNow=true;
		
		int visibleRows;
		int visibleCols;
		int boundaryX;
		long boundaryY;
		
		// The delta must be updated before the width lookups below, because they index
		// existingColumnWidths through deltaColPos.
		positionChangeNotification(actualDataLocY, actualDataLocX);

		
		int currentNumColumns = gridViewerTable.getColumnCount();
		int[] existingColumnWidths = new int[currentNumColumns];
				
		for (int i=0; i<currentNumColumns; i++){
			existingColumnWidths[i] = gridViewerTable.getColumnModel().getColumn(i).getPreferredWidth(); //old structure;
		}// end for( i)
		
		// User resized widths are saved back under their absolute columns before the window moves,
		// so they survive scrolling away and back.
		this.storeCurrentColumnWidths( existingColumnWidths, existingColumnWidths.length);
	
		Rectangle rect = gridViewerTable.getBounds();
        int width = (int)rect.getWidth();
        // Only whole rows are counted. A 205 pixel high table with 20 pixel cells gives 10 rows.
        visibleRows = (int)(rect.getHeight()/GridViewerComposite.CELL_HEIGHT);
        
        /* 
         * First we trying to get the largest possible visible range of columns, without breaking rows in the middle.
         * */		
        visibleCols = findVisibleColumnRange(actualDataLocX, actualDataLocY, width, existingColumnWidths);
        boundaryX = this.getTotalColCount();
        boundaryY = this.getTotalRowCount();

        /* 
         * Check for overflow over the bounds for X		
         * */		        
        if (actualDataLocX + visibleCols>boundaryX) {
        	if (boundaryX - visibleCols>0) {
        		actualDataLocX = boundaryX - visibleCols;
        	} else {
        		actualDataLocX=0;
        	}// end if()
        	horizontalScrollBar.setLongValue(actualDataLocX);
        	// The origin moved, so the delta is recomputed against the same held window.
        	positionChangeNotification(actualDataLocY, actualDataLocX);
        } //end if( actualDataLocX + visibleCols > boundaryX)

        /* 
         * Check for overflow over the bounds for Y		
         * */		        
        if (actualDataLocY + visibleRows>boundaryY) {
        	if (boundaryY - visibleRows>0) {
        		actualDataLocY = boundaryY - visibleRows;
        	} else {
        		actualDataLocY=0;
        	}// end if()
        	verticalScrollBar.setLongValue(actualDataLocY);
        	positionChangeNotification(actualDataLocY, actualDataLocX);
        }// end if( actualDataLocY + visibleRows > boundaryY).
        

        /* 
         * clamp the visible range to the available data
         * */
        if (visibleCols > boundaryX){
        	visibleCols = boundaryX;
        }// end if
        // The cast to int is safe here because visibleRows is already an int and is at least
        // boundaryY.
        if (visibleRows > boundaryY){
        	visibleRows = (int)boundaryY;
        }// end if
        // The main model and the row number model are moved to the same origin and size so that
        // their rows stay aligned.
        this.changeGridViewerModel(gridViewerTable, actualDataLocX, actualDataLocY, visibleRows, visibleCols);
        gridViewerRowNumberModel.changeGridViewerModel(actualDataLocX, actualDataLocY, visibleRows, visibleCols);

        // The row numbers are drawn with the header renderer, so they look like headers.
        gridViewerRowNumberTable.getColumnModel().getColumn(0).setCellRenderer(gridViewerTable.getPrimaryTableHeader().getDefaultRenderer());

        
		//	resetting cell renderers for active table;
		setTableCellRenderer(gridViewerTable);
		
		
        verticalScrollBar.initialize(this.getTotalRowCount());
        verticalScrollBar.setLongMaximum(this.getTotalRowCount());
        verticalScrollBar.setUnitIncrement(1);
        verticalScrollBar.setMinimum(0);
        verticalScrollBar.setBlockIncrement(visibleRows);
        verticalScrollBar.getModel().setExtent(visibleRows);
        // Each scroll bar is shown only when the data is larger than what fits on screen.
        verticalScrollBar.setVisible(totalNumRows>visibleRows);
                
        horizontalScrollBar.initialize(this.getTotalColCount());
        horizontalScrollBar.setLongMaximum(this.getTotalColCount());
        horizontalScrollBar.setUnitIncrement(1);
        horizontalScrollBar.setMinimum(0);
        horizontalScrollBar.setBlockIncrement(visibleCols);
        horizontalScrollBar.getModel().setExtent(visibleCols);
        horizontalScrollBar.setVisible(totalNumCols>visibleCols);
        // The flag is cleared only on this path; the early null return above happens before it is
        // set.
        adjustingNow=false;
		return;		
	}// end gridViewerAdjustment()
	
	/**
	 * on updating the cells' format
	 * @param table
	 * @param leftAlignment
	 */
	public void setStringLeftAlignment (JTable table, boolean leftAlignment) {
		
		if (m_stringRenderer != null){
			m_stringRenderer.setHorizontalAlignment(leftAlignment ? SwingConstants.LEFT : SwingConstants.RIGHT);		
			// Calling updateUI forces a repaint, so the changed alignment shows in cells that were
			// already drawn.
			table.updateUI();			// table will be redrawn;
		}// if ()
		
	}// end setStringLeftAlignment


	/**
	 * Both renderers are created once and reused. Columns with categorical or string types get the
	 * string renderer, so setStringLeftAlignment affects only those columns.
	 */
	public void setTableCellRenderer(JTable table){
		
		if (m_cellRenderer == null) {
			m_cellRenderer = new DefaultTableCellRenderer();
			m_cellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
			m_stringRenderer = new DefaultTableCellRenderer();
			m_stringRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		} //end if

			
		String type;
		for (int i=table.getColumnCount()-1; i>=0; i--) {
			type = this.getColumnType(i);
			if (type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG) || type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) ) {
				table.getColumnModel().getColumn(i).setCellRenderer(m_stringRenderer);
			} else {
				table.getColumnModel().getColumn(i).setCellRenderer(m_cellRenderer);				
			}// end if/else type matching
			
		}// for i
		
	}// end setTableCellRenderer
	
	protected int[] getAppropriateColumnWidths(int actualDataLocY, int actualDataLocX, int visibleColumns, int[] existingColumnWidths){
		int[] newColumnWidths;
		newColumnWidths = new int[visibleColumns];
		for (int i=0; i<visibleColumns; i++){
			if (isColumnInMemoryNow(actualDataLocY, actualDataLocX+i)) {
				// The existing widths are indexed from the old window origin, which is why the
				// offset is shifted by deltaColPos.
				newColumnWidths[i] = existingColumnWidths[i + deltaColPos]; // old structure  
			}else { // column is not in memory now
				newColumnWidths[i] = getAbsoluteColumnWidth(actualDataLocX+i);
			}// end if()		
		}//end for (i)

		return newColumnWidths;
	}// end getAppropriateColumnWidth

	/**
	 * currentWidths is relative to the current window and is written at absoluteColPos plus i.
	 * numColumns must not exceed totalNumCols minus absoluteColPos.
	 */
	public void storeCurrentColumnWidths(int[] currentWidths, int numColumns) {
			for (int i=0; i<numColumns; i++){
				columnWidths[absoluteColPos+i] = currentWidths[i]; 
			}
		
	}

	/**
         * a way to figure how many columns can be visible without breaking rows.
         * @param actualDataLocX -- absolute position starting from 0 ( so it is 0 based, not 1 based)
         * @param actualDataLocY -- same as above
         * @param availableWidth
         * @param currentWidths widths of the columns currently shown
         * @return number of columns that can be watched WITHOUT breaking it along the line
         */
	public int findVisibleColumnRange(int actualDataLocX,long actualDataLocY, int availableWidth, int[] currentWidths){
        int actualVisibleCols = 0;
        int accruedWidth = 0;
        // The loop stops on exact equality with totalNumCols, so actualDataLocX must not be
        // greater than totalNumCols.
        for (int i=0; actualDataLocX+i != totalNumCols;) {
        	if( isColumnInMemoryNow(actualDataLocY, actualDataLocX + i)){
        		// The i++ inside the index moves to the next column after this width has been
        		// read.
        		accruedWidth += currentWidths[deltaColPos+i++];
        	}else{
        		accruedWidth += this.getAbsoluteColumnWidth(actualDataLocX+i++);
        	}// end if()
        	if(accruedWidth < availableWidth) {
        		actualVisibleCols = actualVisibleCols + 1;
        	} else if (accruedWidth >= availableWidth) { // we clipped the maximum off
        		return(actualVisibleCols+1);
        	} else {
        		
        		if (actualVisibleCols == 0) { // too large column
        				return( 2); // to show at least 1 full column
        		}// end if ()
        	}// end if() else if() else () 
        }//end for (i)
        return actualVisibleCols;
	}// end findVisibleColumnRange(int, long, int, int[])
	
	protected void changeGridViewerModel(GridViewerTable table, int actualDataLocX, long actualDataLocY, int visibleRows, int visibleCols){
		
		// Nothing changes when both the origin and the size are unchanged, which also avoids a
		// structure change event.
		if((absoluteRowPos == actualDataLocY) && (absoluteColPos == actualDataLocX) && (accessibleNumRows == visibleRows) && (accessibleNumCols == visibleCols)){
			return;
		}// end if()
		// The data source is told about the new window before cells are requested from it.
		dataSource.updateWindowPosition(actualDataLocY, visibleRows, actualDataLocX, visibleCols);
	
		
		
		if( visibleRows < 0) { //making sure the sizes are never negative
			visibleRows = 0;
		}// end if ( visibleRows < 0)
		
		if( visibleCols < 0){
			visibleCols = 0;
		}
			
		
		Object[][] oldData = accessibleData; //data that was retrieved earlier;
		accessibleData = new Object[visibleRows][visibleCols];
		
        for (int i=0; i<visibleRows; i++){
			for(int j=0; j<visibleCols; j++){
				// isDataInMemoryNow still checks against the old origin and size, because those
				// fields are updated only after this loop; deltaRowPos and deltaColPos map new
				// cells onto oldData.
				if(this.isDataInMemoryNow(actualDataLocY+i, actualDataLocX+j)) { //if element is still in memory
					accessibleData[i][j] = oldData[i+ deltaRowPos][j+deltaColPos]; //reuse the value from oldData for new location
				} else { // if not - request it from the data source
					accessibleData[i][j]= dataSource.getData(actualDataLocY+i, actualDataLocX+j);
				}// end if(?) : else { } - something changed
			}// for(j) .. columns
		}// end for(i)						


		accessibleNumRows = visibleRows;
		accessibleNumCols = visibleCols;
		absoluteRowPos = actualDataLocY;
		absoluteColPos = actualDataLocX;
		// An empty window fires no event, so the table keeps its previous structure.
		if ((accessibleNumRows ==0) || (accessibleNumCols == 0) ) {
			return;
		}// end if() 

		boolean previousBoolean = false;
		// A structure change would otherwise reset the selection, so resetting is turned off for
		// this event and the previous setting is restored afterwards.
		previousBoolean = table.setResetSelectionAllowed(false);
		this.fireTableStructureChanged();
		table.setResetSelectionAllowed(previousBoolean);
	
	}// end changeGridViewerModel
	
	
	protected long getTotalRowCount(){
		return this.totalNumRows;
	}// end getTotalRowCount()
	
	public int getTotalColCount(){
		return this.totalNumCols;
	}// end getTotalColCount(())
	
	
	
	protected long getAbsoluteRowPos() {
		return absoluteRowPos;
	}// end getAbsoluteRowPos()
	
	protected int getAbsoluteColPos() {
		return absoluteColPos;
	}// end getAbsoluteColPos()
	
	protected String getColumnType( int numCol){
		return dataSource.getColumnType(absoluteColPos+numCol);
	}// end getColumnType(int)
	
	
	protected String getColumnDisplayType( int numCol){
		return dataSource.getColumnDisplayType(absoluteColPos+numCol);
	}// end getColumnDisplayType
	
	protected int getAbsoluteColumnNumber( int relativeColumn) {
		return( absoluteColPos + relativeColumn);
	}// end getAbsoluteColumnNumber()
	
	protected String getAbsoluteColumnName( int numCol){
		return dataSource.getColumnName(numCol);
	}// end getAbsoluteColumnName

	protected String getAbsoluteColumnType(int numCol) {
		return dataSource.getColumnType(numCol);
	}// end getAbsoluteColumnType

	
	/**
	 * Reads a value by its absolute position in the retrievable.
	 * @param absRowIndex in terms of absolute row of retrievable
	 * @param absColumnIndex in terms of absolute column of retrievable
	 * @return the value, or a placeholder object when out of range
	 */
	public Object getAbsoluteValueAt( long absRowIndex, int absColumnIndex) {

		// Only the upper bounds are checked; a negative index goes to the data source as it is.
		if (( absRowIndex < this.getTotalRowCount()) && (absColumnIndex < this.getTotalColCount())) {
			
			return( dataSource.getData( absRowIndex, absColumnIndex));
		} else{
			// A new plain Object is returned when out of range, so callers get a non null value.
			return(new Object());
		}
        
	}// end getAbsoluteValueAt
	
	public String getColumnName(int numCol) {
		return dataSource.getColumnName(absoluteColPos+numCol);		
	}// end getColumnName() 
	
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
    	return false;
    }


    public int getColumnCount(){
    	return accessibleNumCols;
    }
	public int getRowCount(){
		return accessibleNumRows;
	}
	public Object getValueAt(int rowIndex, int columnIndex){
		// Only the upper bounds are checked, as in getAbsoluteValueAt.
		if( ( rowIndex < accessibleNumRows) && (columnIndex < accessibleNumCols)) {
		return accessibleData[rowIndex][columnIndex];
		} else {
			return( new Object());
		}// end if statement :   else return accessibleData[][]
	}


}

//end class GridViewerModel()
