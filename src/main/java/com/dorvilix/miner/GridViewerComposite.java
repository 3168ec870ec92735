/*
 * Shows a Retrievable data source as a windowed Swing grid made of a data table with two header
 * rows, a row-number table on its left and two LongScrollBar instances. The panel has no layout
 * manager, so resize places every child by hand. Scroll bar values decide which slice is shown.
 * The wheel and key handlers only change those values, and the bar listener passes both values to
 * gridViewerScrollableAdjustment, which hands the tables, the row-number model and the bars to the
 * model's gridViewerAdjustment. Sortable sources also get a sorter model, a button-style header
 * renderer and a header mouse listener that sorts when a header is pressed.
 */
package com.dorvilix.miner;

import com.jrefinery.ui.BevelArrowIcon;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Manages scrolling and layout for the grid viewer: a data table with a
 * primary and a secondary header row, a row number table and a horizontal
 * and a vertical scroll bar.
 */

public class GridViewerComposite extends JPanel {
	// cell height
	public static int CELL_HEIGHT = (int)(new JLabel("1").getPreferredSize().height*1.25);

	/**
	 * Shared sort-direction icons for the header renderer: upIcon marks the sorted column when
	 * ascending, downIcon when descending.
	 */
	public static BevelArrowIcon downIcon = new BevelArrowIcon(1, false, true);
	public static BevelArrowIcon upIcon = new BevelArrowIcon(0, false, true);
	/**
	 * Row-number model and table, drawn left of the data table; in the sortable case the model is
	 * a GridViewerRowNumberSorter tied to the data sorter.
	 */
	protected GridViewerRowNumberModel gridViewerRowNumberModel = null;
	protected JTable gridViewerRowNumberTable = null;
    
	/**
	 * Either a GridViewerSorter or a plain GridViewerModel; it also holds the absolute position of
	 * the visible window, which the header code adds to view column indices.
	 */
	protected GridViewerModel gridViewerModel = null;
	protected GridViewerTable gridViewerTable = null;
    /**
     * The vertical bar also takes long values through setLongValue, which the scroll-to-cell
     * action uses for the row.
     */
    protected LongScrollBar horizontalScrollBar = null;
    protected LongScrollBar verticalScrollBar = null;
    /**
     * Layout switches read by resize; changing them through showRowNumbers or showSecondHeader
     * lays the panel out again at once.
     */
    protected boolean showRowNumbers = true;
    protected boolean showSecondHeader = true;
    /**
     * Total row count of the source, captured once at construction.
     */
    protected long m_totalRows = 0;
    /**
     * Width in pixels of the row-number column, taken from the source's row label width; it stays
     * -1 until the constructor sets it.
     */
    private int rowHeaderWidth = -1;
	
    
	/**
	 * The constructor
	 * @param dataSource the data to display
	 * @param width the initial width
	 * @param height the initial height
	 */
	
	public GridViewerComposite(Retrievable dataSource, 
			int width, int height) throws NullPointerException{
		super();
        // A null source fails here with a message, before any component is built.
        if(dataSource == null){
            throw new NullPointerException("Data Source was not provided.");
        }
        // With no layout manager, resize is the only code placing children; its null checks let it
        // run before the bars and tables below exist.
        this.setLayout(null);
        this.setSize(width,height);
		this.verticalScrollBar = new LongScrollBar(JScrollBar.VERTICAL);
		this.horizontalScrollBar = new LongScrollBar(JScrollBar.HORIZONTAL);
		this.verticalScrollBar.addAdjustmentListener(new ScrollBarAdjustmentListener());
		this.horizontalScrollBar.addAdjustmentListener(new ScrollBarAdjustmentListener());
		// Moves the vertical bar by the wheel's unit count times the bar's unit increment, so 3
		// units with an increment of 1 move the value by 3 and negative units scroll up; the bar's
		// listener then updates the view.
		this.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				int curVal = verticalScrollBar.getValue();
				int inc = e.getUnitsToScroll();
				int unit = verticalScrollBar.getUnitIncrement();
				verticalScrollBar.setValue(curVal + inc * unit);
			}
		});
        
        // First estimate of the visible window, assuming 50-pixel columns: for a 517 by 400 panel
        // and a CELL_HEIGHT of 20, tableWidth is 500 and tableHeight is 379, giving 10 columns and
        // 18 rows, each then capped by the source's totals.
        int tableWidth = width - 17; // leave room for the vertical scrollbar
        int tableHeight = height - (CELL_HEIGHT+1); // one header row

        int visibleRows =  tableHeight / CELL_HEIGHT;
        int visibleCols = tableWidth / 50;
        visibleCols = Math.min(visibleCols, dataSource.getTotalColumns());
        visibleRows = (int)Math.min(visibleRows, dataSource.getTotalRows());
        m_totalRows = dataSource.getTotalRows();
        // The sortable branch sizes both models with the full row and column totals, while the
        // other branch sizes them with only the visible window.
        if(dataSource.isSortable()){
            this.gridViewerModel = new GridViewerSorter((int)dataSource.getTotalRows(), 
                    dataSource.getTotalColumns(), dataSource);
            this.gridViewerTable = new GridViewerTable(this.gridViewerModel);
            
            // One renderer instance is shared by the header and its listener, so the pressed
            // column and sort direction it draws are the ones the listener set.
            ButtonHeaderRenderer renderer = new ButtonHeaderRenderer();
            this.gridViewerTable.getTableHeader().setDefaultRenderer(renderer);
            JTableHeader header = this.gridViewerTable.getTableHeader();
            header.addMouseListener(new HeaderListener(header, renderer, 
                   (GridViewerSorter)this.gridViewerModel));
            
            this.gridViewerRowNumberModel = new GridViewerRowNumberSorter((int)dataSource.getTotalRows(),
                    dataSource.getTotalColumns(), dataSource, (GridViewerSorter)this.gridViewerModel);
            // Registering the row-number sorter as a listener of the data model makes it receive
            // that model's change events, such as those from a sort.
            this.gridViewerModel.addTableModelListener((GridViewerRowNumberSorter)this.gridViewerRowNumberModel);
        }else{
            this.gridViewerModel = new GridViewerModel(visibleRows, visibleCols, dataSource);
            // Goes through the overridable factory so subclasses can supply their own table; the
            // sortable branch builds GridViewerTable directly.
            this.gridViewerTable = createGridViewerTable(this.gridViewerModel);
        	this.gridViewerRowNumberModel = new GridViewerRowNumberModel(visibleRows, 
        			visibleCols, dataSource);
        }
        
        // Both tables use the same row height so row numbers line up with data rows.
        this.gridViewerTable.setRowHeight(CELL_HEIGHT);
        this.gridViewerRowNumberTable = new JTable(this.gridViewerRowNumberModel);
    	this.gridViewerRowNumberTable.getColumnModel().getColumn(0).setCellRenderer(new RowNumberRenderer());
        this.gridViewerRowNumberTable.setRowHeight(this.gridViewerTable.getRowHeight());
        this.rowHeaderWidth = dataSource.getRowLabelWidth();
        this.gridViewerTable.addKeyListener(new GridViewerKeyAdapter());
        this.gridViewerModel.setTableCellRenderer(this.gridViewerTable);
        this.gridViewerTable.getActionMap().getParent().remove("cancel"); // no escape key
        this.gridViewerRowNumberTable.getActionMap().getParent().remove("cancel"); // no escape key
        // The two header rows are added as separate children because the table is not inside a
        // scroll pane that would place them.
        this.add(this.verticalScrollBar);
        this.add(this.horizontalScrollBar);
        this.add(this.gridViewerTable.getPrimaryTableHeader());
        this.add(this.gridViewerTable.getSecondaryTableHeader());
        this.add(this.gridViewerTable);
        this.add(this.gridViewerRowNumberTable);
        
        // Lays everything out again now that every child exists.
        this.resize(width,height);
	}
    
    /**
     * Factory hook for the non-sortable table; a subclass can override it to return its own
     * GridViewerTable subclass.
     */
    protected GridViewerTable createGridViewerTable(GridViewerModel model){
        return new GridViewerTable(model);
    }

	/**
	 * Force redraw of the headers and renumber the values in the row number column
	 */
	public void forceRefresh(){
		// Calls the model with all-zero arguments, then replays the current scroll values so the
		// table and row numbers are refilled at the same position.
		this.gridViewerModel.changeGridViewerModel(this.gridViewerTable, 0, 0, 0, 0);
        gridViewerScrollableAdjustment(this.horizontalScrollBar.getValue(), 
        		this.verticalScrollBar.getValue());
	}
	
	/**
	 * Stores the flag and lays out again at the current size; hidden row numbers give their width
	 * to the data table.
	 */
	public void showRowNumbers(boolean flag){
		this.showRowNumbers = flag;
		this.resize(this.getWidth(), this.getHeight());
		this.doLayout();
	}
	
	/**
	 * Stores the flag and lays out again; hiding the second header moves the table up by one
	 * header height and adds that height to it.
	 */
	public void showSecondHeader(boolean flag){
		this.showSecondHeader = flag;
		this.resize(this.getWidth(), this.getHeight());
		this.doLayout();
	}
    
    // does layout for the JPanel, the newer resize
    public void setBounds(int x, int y, int width, int height){
		// Every bounds change sizes the panel first, then resize places the children against the
		// new width and height.
		super.setBounds(x,y,width,height);
		this.resize(width,height);
        super.doLayout();
    }

	/**
	 * repositions all elements of the viewer to fill the space available
	 * @param width the total width for all elements
	 * @param height the total height for all elements
	 */
	public void resize(int width, int height){
        // Worked layout, for CELL_HEIGHT 20, rowHeaderWidth 60, a 600 by 400 panel and both bars
        // visible: headerHeight is 21, tableWidth is 600-(60+17)=523, tableHeight is
        // 400-(42+17)=341, extra is 341%20=1, so the table gets 340 pixels (17 rows) from y=42 and
        // the horizontal bar sits at y=382.
        int rowNumWidth = this.rowHeaderWidth;
		int headerHeight = this.CELL_HEIGHT+1;
		int cellHeight = this.CELL_HEIGHT;
		int verticalScrollbarWidth = 17;
		int horizontalScrollbarHeight = 17;
        
        // Visibility is recorded before the adjustment below, which may show or hide the bars; the
        // end of the method compares against these values.
        boolean hSBVisible = false;
        boolean vSBVisible = false;
        
        if(this.horizontalScrollBar != null && this.horizontalScrollBar.isVisible()){
            hSBVisible = true;
        }
        
        if(this.verticalScrollBar != null && this.verticalScrollBar.isVisible()){
            vSBVisible = true;
        }
        
        // A hidden bar reserves no space in the layout.
        if(this.horizontalScrollBar != null && !this.horizontalScrollBar.isVisible()){
            horizontalScrollbarHeight = 0;
        }
        
        if(this.verticalScrollBar != null && !this.verticalScrollBar.isVisible()){
            verticalScrollbarWidth = 0;
        }
        
		int tableWidth = width-(rowNumWidth + verticalScrollbarWidth);
		int tableHeight = height-(2*headerHeight + horizontalScrollbarHeight);
        
        int tableStartY = 2*headerHeight;
        
        if(!this.showRowNumbers){
            tableWidth += rowNumWidth;
            rowNumWidth = 0;
        }
        
        if(!this.showSecondHeader){
            tableStartY -= headerHeight;
            tableHeight += headerHeight;
        }

        // Trims the table to whole rows; the leftover pixels are also taken off the horizontal
        // bar's y so it sits right under the last full row.
        int extra = tableHeight%cellHeight;
        tableHeight -= extra;
        
        
		if(this.horizontalScrollBar != null){
			this.horizontalScrollBar.setBounds(rowNumWidth, height-horizontalScrollbarHeight - extra, 
                    tableWidth, 
                    horizontalScrollbarHeight);
		}
		if(this.verticalScrollBar != null){
			this.verticalScrollBar.setBounds(width-verticalScrollbarWidth, tableStartY, verticalScrollbarWidth, tableHeight);
		}
		
        if(this.gridViewerTable != null){
            this.gridViewerTable.getPrimaryTableHeader().setBounds(rowNumWidth, 0, tableWidth, headerHeight);
            if(this.showSecondHeader){
                this.gridViewerTable.getSecondaryTableHeader().setVisible(true);
                this.gridViewerTable.getSecondaryTableHeader().setBounds(rowNumWidth, headerHeight, tableWidth, headerHeight);
            }else{
                this.gridViewerTable.getSecondaryTableHeader().setVisible(false);
            }
            
            // Caps the table at the rows that exist: with 5 rows and CELL_HEIGHT 20 it is 100
            // pixels high even in a taller panel. The row-number table below uses this capped
            // height, while the scroll bars above keep the uncapped one.
            tableHeight = (int)Math.min(this.gridViewerModel.getTotalRowCount()*cellHeight, 
                                        tableHeight); // get the upper limit
            this.gridViewerTable.setBounds(rowNumWidth, tableStartY, tableWidth, tableHeight);
        }
        
        if(this.gridViewerRowNumberTable != null){
            if(this.showRowNumbers){
                this.gridViewerRowNumberTable.setVisible(true);
                this.gridViewerRowNumberTable.setBounds(0, tableStartY, rowNumWidth, tableHeight);
            }else{
                this.gridViewerRowNumberTable.setVisible(false);
            }
        }
        
        // Replays the current scroll values so the model refits the tables and bars to the new
        // bounds.
        if(this.horizontalScrollBar != null && this.verticalScrollBar != null){
            this.gridViewerScrollableAdjustment(this.horizontalScrollBar.getValue(), 
                                                this.verticalScrollBar.getValue());
        }
        
        // If the adjustment changed either bar's visibility, the space reserved for that bar no
        // longer matches, so the layout runs again with the same size.
        if(hSBVisible != (this.horizontalScrollBar != null && 
                          this.horizontalScrollBar.isVisible()) ||
           vSBVisible != (this.verticalScrollBar != null && 
                          this.verticalScrollBar.isVisible())){
            this.resize(width, height);
        }
	}
    
    /**
     * Builds an action that selects every cell through the table's own selection model class,
     * which the cast requires, then calls updateUI on the table so the selection is redrawn.
     */
    public AppAction getSelectAllAction(){
        AppAction selAll = new AppAction(MinerApp.getText("MinerApp_menu_item_selectall")){
            public void actionPerformed(ActionEvent e){
                GridViewerTable.GridViewerListSelectionModel selModel = (GridViewerTable.GridViewerListSelectionModel)gridViewerTable.getSelectionModel();
                selModel.selectAll();
                gridViewerTable.updateUI();
            }
        };
        return selAll;
    }
    
    public AppAction getCopyAction(){
        AppAction copy = new AppAction(MinerApp.getText("NodeViewer_copy_selection")){
            // copies the selection to the system clipboard and, where supported, the system selection
            public void actionPerformed(ActionEvent e){
                TransferHandler th = gridViewerTable.getTransferHandler();
                Clipboard clipboard = gridViewerTable.getToolkit().getSystemClipboard();
                if(clipboard != null){
                    th.exportToClipboard(gridViewerTable, clipboard, TransferHandler.COPY);
                }
                // getSystemSelection returns null on platforms without a selection clipboard, so
                // the second export is skipped there.
                clipboard = gridViewerTable.getToolkit().getSystemSelection();
                if(clipboard != null){
                    th.exportToClipboard(gridViewerTable, clipboard, TransferHandler.COPY);
                }
            }
        };
        return copy;
    }

    /**
     * Builds an action that asks for a row and a column in a modal dialog, scrolls both bars so
     * that cell comes into the window, then selects it. Column names are gathered from every
     * absolute column, not only the visible ones.
     */
    public AppAction getScrollToCellAction(JFrame frame){
        AppAction scrollTo = new AppAction(MinerApp.getText("ScrollToCellDialog_scrollToCell")){
            public void actionPerformed(ActionEvent e){
                Vector columnNames = new Vector();
                for(int i = 0; i < gridViewerModel.getTotalColCount(); i++){
                    columnNames.add(gridViewerModel.getAbsoluteColumnName(i));
                }
                long totalRows = gridViewerModel.getTotalRowCount();
                ScrollToCellDialog scrollToCell = new ScrollToCellDialog(frame, columnNames, totalRows);
                scrollToCell.setLocationRelativeTo(frame);
                // show blocks until the modal dialog is disposed, so its result fields are already
                // set when the next line reads them.
                scrollToCell.show();
                if(scrollToCell.success){
                    int desColPos = scrollToCell.colNum;
                    // Rows are entered from 1 but bar values start at 0; the column's combo index
                    // is used directly as the horizontal value.
                    long desRowPos = scrollToCell.rowNum - 1;
                    horizontalScrollBar.setValue(desColPos);
                    verticalScrollBar.setLongValue(desRowPos);
                    // select the requested cell relative to the scrolled position
                    int absColPos = gridViewerModel.getAbsoluteColPos();
                    long absRowPos = gridViewerModel.getAbsoluteRowPos();
                    // After scrolling, the model's absolute positions give the window's top-left
                    // corner, so view indices are offsets from it: row 1000 (value 999) with the
                    // window starting at row 990 selects view row 9, and column 7 with the window
                    // at column 5 selects view column 2.
                    int actRowPos = (int)(desRowPos - absRowPos);
                    gridViewerTable.getSelectionModel().setAnchorSelectionIndex(actRowPos);
                    gridViewerTable.setRowSelectionInterval(actRowPos, actRowPos);
                    gridViewerTable.setColumnSelectionInterval(desColPos - absColPos, desColPos - absColPos);
                }
            }
        };
        return scrollTo;
    }
  
    // the scroll to cell dialog
  	public class ScrollToCellDialog extends JDialog {

    	/**
    	 * Results the caller reads after the dialog closes: the 1-based row, the combo index of
    	 * the column, and whether OK passed validation.
    	 */
    	public long rowNum = 0;
    	public int colNum = 0;
    	public boolean success = false;
    	/**
    	 * Largest valid row, the total row count passed in.
    	 */
    	private long maxVal = -1;
    	private JTextField rowNumberTF = null;
    	private JComboBox columnNamesCB = null;
    
    	public ScrollToCellDialog(JFrame frame, Vector columnNames, long maxRowValue) { 
    		// The third argument makes the dialog modal; the row label shows the valid range, such
    		// as "(1-500)".
    		super(frame,MinerApp.getText("ScrollToCellDialog_scrollToCell"),true);   		
	    	maxVal = maxRowValue;
	    	JLabel columnNamesL = new JLabel(MinerApp.getText("ScrollToCellDialog_desiredColumn"));
	    	JLabel rowNumberL = new JLabel(MinerApp.getText("ScrollToCellDialog_desiredRow") + " (1-" + maxRowValue + "):");
	    	columnNamesCB = new JComboBox(columnNames); 
	    	columnNamesL.setLabelFor(columnNamesCB);
	    	rowNumberTF = new JTextField(15);
	    	rowNumberL.setLabelFor(rowNumberTF);
	    	rowNumberTF.setDocument(new NodeDialog.InputIntegerDoc());
	    	JButton ok = new JButton(new AppAction(MinerApp.getText("NodeDialog_ok")) { 
		    	public void actionPerformed(ActionEvent e) {   
		    		try {
		    			rowNum = Long.parseLong(rowNumberTF.getText());
		    		} catch (NumberFormatException ex) {
		    			rowNum = 0; // empty or unparsable input counts as an invalid row
		    		}
		    		colNum = columnNamesCB.getSelectedIndex();
		    		// Rejects rows outside 1 to maxVal with an error box and keeps the dialog
		    		// open; with maxVal 500, entries of 0 or 501 and an empty field all end here.
		    		if(rowNum < 1 || rowNum > maxVal){
		    			String msg = MinerApp.getText("GridViewerComposite_msg_rowMustbeBetween") + " " + Long.toString(maxVal);
		    			AcceleratorOptionPane.showOKDialog(ScrollToCellDialog.this, msg, MinerApp.getText("GridViewerComposite_msg_invalidRow"), JOptionPane.ERROR_MESSAGE);
		    			return;
		    		}
		    		 // getSelectedIndex gives -1 when nothing is selected, for example when the
		    		 // column list is empty.
		    		 if(colNum < 0){
		    			String msg = MinerApp.getText("GridViewerComposite_msg_columnMustbeValid");
		    			AcceleratorOptionPane.showOKDialog(ScrollToCellDialog.this, msg, MinerApp.getText("GridViewerComposite_invalidColumn"), JOptionPane.ERROR_MESSAGE);
		    			return;
		    		 }
		    		 // Only this path sets success; closing through cancel or the window leaves it
		    		 // false.
		    		 success = true;
		    		 dispose(); 
		    	}
	    	}
	    	);
	    	// Both buttons take the preferred size of a 12-column text field so they match.
	    	ok.setPreferredSize(new JTextField(12).getPreferredSize());
	  	    ok.setMnemonic(MinerApp.getText("NodeDialog_okHotkey").charAt(0));
	    	JButton cancel = new JButton(new AppAction(MinerApp.getText("NodeDialog_cancel")) { 
		    	public void actionPerformed(ActionEvent e) {   
					dispose();
		    	}
	    	});
	    	cancel.setPreferredSize(new JTextField(12).getPreferredSize());
		  	cancel.setMnemonic(MinerApp.getText("NodeDialog_cancelHotkey").charAt(0));
		  	
	    	Container centerPanel = getContentPane();
	    	// Grid bag rows are the row label and field, then the column label and combo, then the
	    	// buttons spanning both columns. Labels keep weight 0 while the inputs take weight 1
	    	// with horizontal fill, so extra width goes to the inputs.
	    	centerPanel.setLayout(new GridBagLayout());  
	    	GridBagConstraints constraints = new GridBagConstraints(); 
	    	Insets labels = new Insets(3, 0, 0, 0);  
	    	Insets enters = new Insets(0, 8, 0, 20);  
	    	constraints.anchor = GridBagConstraints.NORTHWEST;  
	    	//row number
	    	constraints.weightx = 0; 
	    	constraints.gridy = 0;
	    	constraints.gridx = 0;  
	    	constraints.insets = labels;  
	    	constraints.fill = GridBagConstraints.NONE;  
	    	centerPanel.add(rowNumberL, constraints);  
	    	constraints.weightx = 1;  
	    	constraints.gridx = 1;  
	    	constraints.insets = enters;  
	    	constraints.fill = GridBagConstraints.HORIZONTAL;  
	    	centerPanel.add(rowNumberTF, constraints);
	    	//column name  
	    	constraints.weightx = 0; 
	    	constraints.gridy = 1;
	    	constraints.gridx = 0;  
	    	constraints.insets = labels;  
	    	constraints.fill = GridBagConstraints.NONE;  
	    	centerPanel.add(columnNamesL, constraints);  
	    	constraints.weightx = 1;  
	    	constraints.gridx = 1;  
	    	constraints.insets = enters;  
	    	constraints.fill = GridBagConstraints.HORIZONTAL;  
	    	centerPanel.add(columnNamesCB,constraints); 
	    	JPanel buttonsPanel = new JPanel();  
	    	buttonsPanel.add(ok);  
	    	buttonsPanel.add(cancel);  
	    	constraints.gridy = 2;  
	    	constraints.gridx = 0;  
	    	constraints.gridwidth = 2;  
	    	constraints.insets = new Insets(10, 0, 5, 0);  
	    	centerPanel.add(buttonsPanel, constraints);   
	    	pack();

    	}
  	}
  	
  	/**
  	 * resize, forceRefresh and the bar listener all reach the model through this method, passing
  	 * the horizontal value first.
  	 */
  	protected void gridViewerScrollableAdjustment(int actualDataLocX, int actualDataLocY){
        this.gridViewerModel.gridViewerAdjustment(
        		this.gridViewerTable, 
        		this.gridViewerRowNumberModel, 
        		this.gridViewerRowNumberTable, 
    			this.horizontalScrollBar, 
    			this.verticalScrollBar, 
    			actualDataLocX, 
    			actualDataLocY);
  	}
    
    // listens to the scroll bars and updates the model
	protected class ScrollBarAdjustmentListener implements AdjustmentListener {

		// the scroll bar has been changed
		public void adjustmentValueChanged(AdjustmentEvent e) {	
			// Reads both bars, whichever one fired, so the model always gets the current pair.
			gridViewerScrollableAdjustment(horizontalScrollBar.getValue(), verticalScrollBar.getValue());
		}		
	}
    
    /**
     * Draws each row number as a button with no margin; a null value shows as empty text.
     */
    class RowNumberRenderer extends JButton implements TableCellRenderer {
        public RowNumberRenderer() {
            setMargin(new Insets(0,0,0,0));
        }
        /* Implementation of TableCellRenderer */
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setText((value == null) ? "" : value.toString());
            return this;
        }
    }
  
    /*
    Listens for mouse presses on the column headers, marks the
    pressed column and sorts the data by it.
    */
    class HeaderListener extends MouseAdapter {
        private JTableHeader header;
        private ButtonHeaderRenderer renderer;
        private GridViewerSorter sorter;
        
        HeaderListener(JTableHeader header, 
                ButtonHeaderRenderer renderer,
                GridViewerSorter sorter) {
            this.header = header;
            this.renderer = renderer;
            this.sorter = sorter;
        }
        
        public void mousePressed(MouseEvent e) {
            int col = header.columnAtPoint(e.getPoint());
            // A press that starts a column resize does not count as a sort click.
            if(header.getResizingColumn() != null){
                return;
            }
            // The table holds a window of columns, so the view index plus the model's
            // absoluteColPos gives the column in the whole source: view column 2 with
            // absoluteColPos 10 is column 12.
            int absoluteCol = col+((GridViewerModel)header.getTable().getModel()).absoluteColPos;
            renderer.setPressedColumn(absoluteCol);    // selected column
            header.repaint();
            
            // The sorter is given the model index within the window, while the renderer tracks the
            // absolute column.
            int column = header.getTable().convertColumnIndexToModel(col);
            // -1 when no column was hit
            if (column != -1) {
                // Toggled before sorting so that getAscending already holds the new direction.
                renderer.toggleAscending(absoluteCol);
                this.sorter.sortByColumn(column, renderer.getAscending());
            }
        }
        
        public void mouseReleased(MouseEvent e) {
            // Clears the pressed look when the mouse button is released.
            renderer.setPressedColumn(-1);                // clear
            header.repaint();
        }
    }
    
    /*
    This is a renderer for table headers. It draws the
    header as a button, shows the sort direction with an
    arrow icon and shows the pressed state.
    */
    class ButtonHeaderRenderer extends JButton implements TableCellRenderer {
        /**
         * ascendingColumn is the sorted absolute column, or -1 before any sort; pushedColumn is
         * the pressed column, or -1 when none is pressed.
         */
        private boolean ascending;
        private int ascendingColumn;
        private int pushedColumn;
        public ButtonHeaderRenderer() {
            ascendingColumn = -1;
            pushedColumn = -1;
            setMargin(new Insets(0,0,0,0));
            ascending = true;
        }
        
        /**
         * A column pressed for the first time starts with ascending false, and pressing it again
         * flips the flag. Pressing column 4 gives false (downIcon), pressing it again gives true
         * (upIcon), and then pressing column 5 gives false.
         */
        public void toggleAscending(int column){
            if(column == this.ascendingColumn){
                this.ascending = !this.ascending;
            }else{
                this.ascendingColumn = column;
                this.ascending = false;
            }
        }
        
        public boolean getAscending(){
            return this.ascending;
        }
        
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
                // The one button instance draws every header cell, so each call sets the text,
                // pressed, armed and icon state again instead of keeping the previous cell's
                // values.
                setHorizontalAlignment(SwingConstants.RIGHT);
                String valueStr = (value == null) ? "" : value.toString();
                setText(valueStr);
        // don't do fancy treatment if the row number table
        if(table.getModel() instanceof GridViewerRowNumberSorter){
            ButtonModel model = getModel();
            model.setPressed(false);
            model.setArmed(false);
            this.setIcon(null);
            return this;
        }
        boolean isPressed = (column == pushedColumn);
        getModel().setPressed(isPressed);
        getModel().setArmed(isPressed);
        // The arrow goes on the cell whose absolute column is the sorted one, so it follows that
        // column as the window scrolls horizontally.
        int absoluteCol = column+((GridViewerModel)table.getModel()).absoluteColPos;
        if(this.ascendingColumn == absoluteCol){
            if(this.ascending){
                this.setIcon(upIcon);
            }else{
                this.setIcon(downIcon);
            }
        }else{
            this.setIcon(null);
        }
        return this;
      }
      public void setPressedColumn(int col) {
        pushedColumn = col;
      }
    }
    
    /*
    The Key Listener which enables scrolling by keyboard interaction.
    */
    protected class GridViewerKeyAdapter extends KeyAdapter{
        /**
         * Cached on the first key press from the table's selection model.
         */
        private ListSelectionModel selModel = null;
        
        public void keyPressed(KeyEvent e){
            if(this.selModel == null){
                this.selModel = gridViewerTable.getSelectionModel();
            }
            
            // No selection gives -1, which is clamped so it counts as row 0; the column is handled
            // the same way.
            int previousRow = Math.max(this.selModel.
                                      getLeadSelectionIndex(),0);
            int previousCol = Math.max(gridViewerTable.
                                      getSelectedColumn(),0);
            
            // Last row and column indices of the table's current window, not of the whole source.
            int bottomRow = gridViewerTable.getRowCount()-1;
            int rightmostCol = gridViewerTable.getColumnCount()-1;
            
            int keyCode = e.getKeyCode();
            int newLoc = 0;
            int up = previousRow;
            int down = previousRow;
            // Keys mostly move the scroll bars and keep the selection at a row index within the
            // window. With Shift only the lead moves, so the range grows; otherwise that row
            // becomes the only selection and the new anchor.
            switch(keyCode){
                case KeyEvent.VK_PAGE_UP:
                    // Scrolls one block up, passing the direction argument that the JScrollBar API
                    // takes; the selection keeps its row position in the window.
                    newLoc = verticalScrollBar.getValue()-verticalScrollBar.
                                                getBlockIncrement(1);
                    verticalScrollBar.setValue(newLoc);
                    if(e.isShiftDown()){
                        this.selModel.setLeadSelectionIndex(previousRow);
                    }else{
                        this.selModel.setAnchorSelectionIndex(previousRow);
                        this.selModel.setSelectionInterval(previousRow, previousRow);
                    }
                    break;
                case KeyEvent.VK_PAGE_DOWN:
                    newLoc = verticalScrollBar.getValue()+verticalScrollBar.
                                                getBlockIncrement(1);
                    verticalScrollBar.setValue(newLoc);
                    if(e.isShiftDown()){
                        this.selModel.setLeadSelectionIndex(previousRow);
                    }else{
                        this.selModel.setAnchorSelectionIndex(previousRow);
                        this.selModel.setSelectionInterval(previousRow, previousRow);
                    }
                    break;
                case KeyEvent.VK_END:
                    // Ctrl+End also jumps to the last column; the selection moves to the bottom
                    // row of the window.
                    if(e.isControlDown()){
                        newLoc = horizontalScrollBar.getMaximum();
                        horizontalScrollBar.setValue(newLoc);
                    }
                    newLoc = verticalScrollBar.getMaximum();
                    verticalScrollBar.setValue(newLoc);
                    if(e.isShiftDown()){
                        this.selModel.setLeadSelectionIndex(bottomRow);
                    }else{
                        this.selModel.setAnchorSelectionIndex(bottomRow);
                        this.selModel.setSelectionInterval(bottomRow, bottomRow);
                    }
                    break;
                case KeyEvent.VK_HOME:
                    if(e.isControlDown()){
                        horizontalScrollBar.setValue(0);
                    }
                    verticalScrollBar.setValue(0);
                    if(e.isShiftDown()){
                        this.selModel.setLeadSelectionIndex(0);
                    }else{
                        this.selModel.setAnchorSelectionIndex(0);
                        this.selModel.setSelectionInterval(0, 0);
                    }
                    break;
                case KeyEvent.VK_LEFT:
                    // Scrolls only when the selection is in the first visible column; in any other
                    // column this handler does nothing.
                    if(previousCol != 0){
                        break;
                    }
                    newLoc = horizontalScrollBar.getValue()-horizontalScrollBar.
                                                getUnitIncrement(0);
                    horizontalScrollBar.setValue(newLoc);
                    gridViewerTable.addColumnSelectionInterval(0,1);
                    break;
                case KeyEvent.VK_UP:
                    up = previousRow;
                    // Scrolls only from the top row of the window; up stays 0, so the selection
                    // remains on the first row while the data moves under it.
                    if(previousRow == 0){
                        newLoc = verticalScrollBar.getValue()-verticalScrollBar.
                                                getUnitIncrement(1);
                        verticalScrollBar.setValue(newLoc);
                        up = 0;
                    }
                    if(e.isShiftDown()){
                        this.selModel.setLeadSelectionIndex(up);
                    }else{
                        this.selModel.setAnchorSelectionIndex(up);
                        this.selModel.setSelectionInterval(up, up);
                    }
                    break;
                case KeyEvent.VK_RIGHT:
                    // Scrolls only when the selection is in the rightmost column. The column count
                    // is read again after scrolling because the window may then hold a different
                    // number of columns.
                    if(previousCol != rightmostCol){
                        break;
                    }
                    newLoc = horizontalScrollBar.getValue()+horizontalScrollBar.
                                                getUnitIncrement(0);
                    horizontalScrollBar.setValue(newLoc);
                    rightmostCol = gridViewerTable.getColumnCount()-1;
                    gridViewerTable.addColumnSelectionInterval(rightmostCol-1,rightmostCol);
                    break;
                case KeyEvent.VK_DOWN:
                    down = previousRow;
                    // Scrolls only from the bottom row; the selection stays on the last row of the
                    // window.
                    if(previousRow == bottomRow){
                        newLoc = verticalScrollBar.getValue()+verticalScrollBar.
                                                getUnitIncrement(1);
                        verticalScrollBar.setValue(newLoc);
                        down = bottomRow;
                    }
                    if(e.isShiftDown()){
                        this.selModel.setLeadSelectionIndex(down);
                    }else{
                        this.selModel.setAnchorSelectionIndex(down);
                        this.selModel.setSelectionInterval(down, down);
                    }
                    break;
            }
        }
    }

	
}
