/*
 * A Swing properties dialog for the sort node, shown as a lazily created singleton, lets the user
 * move input columns between a list of available columns and a table of sort keys. Each key row
 * holds a column name, an order label and a missing-value label. restoreProperties fills the table
 * from the stored "columnsToSort" sub-properties in their stored order and puts every other input
 * column in the list. saveProperties writes each row back as ascending and nAn booleans under its
 * column name, plus the alphabetical flag. createActions must run before createOptionsPanel, which
 * builds the buttons from its actions, and both must run before restoreProperties, which uses the
 * table, list model and label arrays they create.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * 
 * Implements a node property dialog.
 * 
 */

public class SortDialog extends NodeDialog {
	private JTable table;
	private SortTableModel tableModel;
	private SortingScrollPane scrollingList;
	private DNDList list;
	private DNDListModel listModel;
	/**
	 * Maps each input column's getText() to its ColumnInformationObject, covering every input
	 * column, including those already in the table; it is rebuilt on each restore, and
	 * removeAction uses it to return removed rows to the list.
	 */
	private HashMap columnObjects;
	/**
	 * Index 0 is the ascending label and index 1 the descending label; the combo box shows these
	 * strings, and saveProperties turns a cell into true only when it equals index 0.
	 */
	private String[] columnOrderStringArray;
	/**
	 * Index 0 ("Missing on Top") is saved as nAn true and index 1 as false, so the label order
	 * must not change.
	 */
	private String[] naOrderStringArray;
	private JCheckBox alphaCheckBox;
	// true when the column lists were filled from the input metadata on the last restore
	private boolean columnsRestored = false;

	private AbstractAction addAction;
	private AbstractAction removeAction;
	
	// DataFlavor for the rows being dragged
	public static final DataFlavor rowFlavor = new DataFlavor(Vector.class, null);
	
	/**
	 * Created on the first getInstance call and then reused, so its components and fields carry
	 * over between showings; restoreProperties clears the list and table each time.
	 */
	private static SortDialog instance = null;
	
	/**
	 * Static accessor method for the single instance of this dialog.
	 * 
	 * @return the single instance of this dialog
	 */
	public static SortDialog getInstance() {
		if (instance == null) instance = new SortDialog();
		return instance;
	}

	/**
	 * Private constructor to ensure outside classes do not instantiate this class.
	 */
	private SortDialog() {
		setResizable(true);
		setMinimumSize(new Dimension(600, 400));
	}
	
	/**
	 * Restore all the properties set by a previous invocation of this dialog,
	 * if any. For a field, if there is a property for it, check that it's
	 * value is legitimate. If not, then use the default value.
	 */
	public void restoreProperties() {
		super.restoreProperties();
		// Ends any open cell edit before the model is cleared, so the editor is not left on a row
		// that no longer exists.
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		listModel.removeAllElements();
		tableModel.clearTable();
		XTProps props = getNodeModel().getXTProps();
		
		XTMetaData metaData = null;
		// If the metadata cannot be read, an error dialog is shown and metaData stays null.
		try {
			metaData = getNodeModel().getInputMetaData(0);
		} catch (Exception e) {
			AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"), 
					MinerApp.getText("NodeDialog_propertiesNotRestored"), JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		// Without metadata the lists stay empty, the stored sort columns are kept on save, and the
		// check box is still restored.
		columnsRestored = (metaData != null);
		
		// With no metadata, all three vectors and propNames are empty, so neither loop runs and
		// metaData is never dereferenced below.
		Vector names = columnsRestored ? metaData.getColumnNames() : new Vector();
		Vector types = columnsRestored ? metaData.getColumnTypes() : new Vector();
		Vector roles = columnsRestored ? metaData.getColumnRoles() : new Vector();
		
		Vector propNames; 
		
		propNames = columnsRestored ? props.getSubProperties(SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG) : new Vector();
		// Slot 0 stays fixed; slots 1 and 2 are overwritten with the column name and the attribute
		// for each lookup.
		String[] searchPath = new String[]{SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG, "", "" };
		
		columnObjects = new HashMap();
		// Indexed by input column ordinal; it marks columns that already appear as sort keys so
		// they are left out of the available list.
		boolean[] isProp = new boolean[names.size()];
		// Stored names become table rows in stored order, and names missing from the input
		// (ordinal -1) are dropped; with stored keys [b, a] and input [a, b, c], the table gets b
		// then a and the list gets only c.
		for (int i = 0; i < propNames.size(); i++) {
			String name = (String)propNames.get(i);
			int loc = metaData.nameToOrdinal(name);
			if (loc != -1) {
				isProp[loc] = true;
		
				searchPath[1] = name;
		
				String order = null;
				searchPath[2] = SortEngineNode.ASCENDING_ATTRIBUTE_TAG;
				// A missing ascending attribute defaults to true, which selects the ascending
				// label.
				if(props.getBoolean(searchPath,true)) {
					order = columnOrderStringArray[0];
				} else {
					order = columnOrderStringArray[1];
				}
						
				String na = null;
				searchPath[2] = SortEngineNode.NAN_ATTRIBUTE_TAG;
				// A missing nAn attribute defaults to true, which selects "Missing on Top".
				if(props.getBoolean(searchPath,true)) {
					na  = naOrderStringArray[0];
				} else {
					na = naOrderStringArray[1];
				}
				
				tableModel.addRow(new Object[]{name, order, na});
			}
		}
	
		for (int i = 0; i < names.size(); i++) {
			String name = (String)names.get(i);
			String type = (String)types.get(i);
			String role = (String)roles.get(i);
			ColumnInformationObject object = new ColumnInformationObject(name, type, role, false, i);
			// Every column gets an object in columnObjects, but only columns that are not sort
			// keys go into the visible list.
			if (!isProp[i]) listModel.addElement(object);
			columnObjects.put(object.getText(), object);
		}
	
		alphaCheckBox.setSelected(props.getBoolean(SortEngineNode.ALPHABETICAL_ATTRIBUTE_TAG, true));
	}

	/**
	 * Extract all the properties of this dialog and save them for later use.
	 */
	public void saveProperties() throws DialogException {
		super.saveProperties();
		XTProps props = getNodeModel().getXTProps();
		String[] searchPath = new String[]{SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG, "", "" };
		
		// Without restored metadata the table is empty, so the stored sort columns are kept rather
		// than erased by an empty save.
		if (columnsRestored)
			props.removeProperty(new String[]{SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG});
		props.removeProperty(new String[]{SortEngineNode.ALPHABETICAL_ATTRIBUTE_TAG});
		
		// Commits a pending combo-box choice into the model so the loop below reads the value the
		// user just picked.
		if (table.isEditing()) table.getCellEditor().stopCellEditing();

		int rowCount = table.getRowCount();	
		for(int i = 0; i < rowCount; i++) {
			String name = (String)table.getValueAt(i, 0);
			searchPath[1] = name;

			String sel = (String)table.getValueAt(i, 1);
			// Any text other than the ascending label, including the descending label, saves as
			// false.
			boolean ascending = sel.equals(columnOrderStringArray[0]);
			searchPath[2] = SortEngineNode.ASCENDING_ATTRIBUTE_TAG;
			props.set(searchPath, ascending);	
			
			sel = (String)table.getValueAt(i, 2);
			boolean nAn = sel.equals(naOrderStringArray[0]);	
			searchPath[2] = SortEngineNode.NAN_ATTRIBUTE_TAG;
			props.set(searchPath, nAn);	
		}
		
		props.set(SortEngineNode.ALPHABETICAL_ATTRIBUTE_TAG, alphaCheckBox.isSelected());		
	}
	
	/**
	 * Creates all the actions for this dialog.
	 */
	public void createActions() {
		super.createActions();
		// Moves the selected list entries to the end of the table, each with the ascending and
		// "Missing on Top" defaults.
		addAction = new AbstractAction(">>") {
			public void actionPerformed(ActionEvent e) {
				if(table.isEditing()) 
					table.getCellEditor().stopCellEditing();

				Object[] objects = list.getSelectedValues();
				int[] indices = list.getSelectedIndices();
				list.getSelectionModel().clearSelection();
				// List-data listeners are detached while entries are removed and reattached
				// afterwards, followed by a single contents-changed notification.
				listModel.removeListDataListeners();
				for (int i = 0; i < objects.length; i++) {
					ColumnInformationObject object = (ColumnInformationObject)objects[i];
					// Each earlier removal shifts later entries down by one; with ascending
					// indices 2 and 5, the second removal uses 5 - 1 = 4.
					listModel.removeElementAt(indices[i] - i);
					tableModel.addRow(new Object[]{object.getText(), columnOrderStringArray[0], naOrderStringArray[0]});
				}
				listModel.undoRemoveListDataListeners();
				listModel.listContentsChanged();
				objects = null;
				indices = null;
			}
		};

		// Moves the selected table rows back into the available list and then re-sorts the list.
		removeAction = new AbstractAction("<<") {
			public void actionPerformed(ActionEvent e) {
				if(table.isEditing()) 
					table.getCellEditor().stopCellEditing();

				int[] rows = table.getSelectedRows();
				table.getSelectionModel().clearSelection();
				// Table listeners are detached so the per-row removals fire no events; they are
				// reattached and notified once by fireTableDataChanged.
				TableModelListener[] listeners = tableModel.getTableModelListeners();
				for (int i = 0; i < listeners.length; i++)
					tableModel.removeTableModelListener(listeners[i]);
				
				// Walking the ascending selected rows from last to first keeps the lower indices
				// valid; removing rows 1 and 3 removes 3 first, then 1.
				for (int i = rows.length - 1; i >= 0; i--) {
					int row = rows[i];
					if (row != -1) {
						// The name is read before the row is removed; a name with no entry in
						// columnObjects is dropped rather than added to the list.
						String name = (String)table.getValueAt(row, 0);
						tableModel.removeRow(row);
						Object obj = columnObjects.get(name);
						if (obj != null)
							listModel.addElement(obj);
					}
				}
				scrollingList.sort();
				for (int ii = 0; ii < listeners.length; ii++)
					tableModel.addTableModelListener(listeners[ii]);
				tableModel.fireTableDataChanged();
				listeners = null;
				rows = null;
			}
		};
	}

	/**
	 * Creates the panel containing all the options for this dialog.
	 * 
	 * @return a panel containing all the fields for this dialog
	 */
	public JPanel createOptionsPanel() {
		// Lays out the list at grid column 0 across rows 1 to 5, the add and remove buttons at
		// column 2 in rows 1 and 2, and the table from column 3 across rows 1 to 5.
		JPanel selectColumnsPanel = new JPanel(new GridBagLayout());
		selectColumnsPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(MinerApp.getText("SortDialog_selectColumns")),
			BorderFactory.createEmptyBorder(10,10,10,10)));

		// These label arrays are built here, so restoreProperties and saveProperties depend on
		// this method having run first.
		columnOrderStringArray = new String[2];
		columnOrderStringArray[0] = MinerApp.getText("SortDialog_ascending");
		columnOrderStringArray[1] = MinerApp.getText("SortDialog_descending");

		naOrderStringArray = new String[2];
		naOrderStringArray[0] = "Missing on Top";
		naOrderStringArray[1] = "Missing on Bottom";

		JLabel listLabel = new JLabel(MinerApp.getText("SortDialog_availableColumns"));
		listModel = new DNDListModel();
		list = new DNDList(listModel);	
		ColumnInformationRenderer renderer = new ColumnInformationRenderer();
		list.setCellRenderer(renderer);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		scrollingList = new SortingScrollPane(list);
		scrollingList.setBorder(BorderFactory.createLoweredBevelBorder());

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridheight = 1;
		constraints.gridwidth = 2;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		selectColumnsPanel.add(listLabel, constraints);

		constraints.gridy = 1;
		constraints.gridheight = 5;
		constraints.weightx = 0.4;
		constraints.weighty = 0.25;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.BOTH;
		selectColumnsPanel.add(scrollingList, constraints);
		
		JButton addButton = new JButton(addAction);
		JButton removeButton = new JButton(removeAction);
		constraints.gridx = 2;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets(0,10,10,10);
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		selectColumnsPanel.add(addButton, constraints);

		constraints.gridy = 2;
		selectColumnsPanel.add(removeButton, constraints);
		
		JLabel tableLabel = new JLabel(MinerApp.getText("SortDialog_sortKeys"));
		tableModel = new SortTableModel();
		tableModel.setColumnIdentifiers(new Object[]{MinerApp.getText("SortDialog_columnNames"),
			MinerApp.getText("SortDialog_columnOrder"),MinerApp.getText("SortDialog_missing")});	
		table = new JTable(tableModel);
		addKeyboardNavigation(table);
		table.setRowHeight(25);
		// With auto-resize off, each column keeps its 120-pixel preferred width and the scroll
		// pane scrolls horizontally.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Column reordering is disabled because saveProperties and removeAction read cells by view
		// column index 0, 1 and 2.
		table.getTableHeader().setReorderingAllowed(false);
		TableColumnModel tcm = table.getColumnModel();
		// One combo box per column serves every row of that column through its DefaultCellEditor.
		JComboBox orderCB = new JComboBox(columnOrderStringArray);
		JComboBox naCB = new JComboBox(naOrderStringArray);
		
		for (int i = 0; i < table.getColumnCount(); i++) {
			TableColumn column = tcm.getColumn(i);
			if (i == 1) {
				column.setCellEditor(new DefaultCellEditor(orderCB));
				column.setCellRenderer(new LeftJustifiedStringRenderer());
			} else if (i == 2) {
				column.setCellEditor(new DefaultCellEditor(naCB));
				column.setCellRenderer(new LeftJustifiedStringRenderer());
			}
			column.setPreferredWidth(120);
		}

		JScrollPane scrollingTable = new JScrollPane(table);
				
		constraints.gridx = 3;
		constraints.gridy = 0;
		constraints.gridheight = 1;
		constraints.gridwidth = 5;
		constraints.insets = new Insets(0,0,0,0);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		selectColumnsPanel.add(tableLabel, constraints);

		constraints.gridy = 1;
		constraints.gridheight = 5;
		constraints.weightx = 0.6;
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.BOTH;
		selectColumnsPanel.add(scrollingTable, constraints);
		
		JPanel optionsPanel = new JPanel(new GridBagLayout());
		optionsPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(MinerApp.getText("SortDialog_options")),
			BorderFactory.createEmptyBorder(5,5,5,5)));
		alphaCheckBox = new JCheckBox(MinerApp.getText("SortDialog_alphaSort"));
		alphaCheckBox.setMnemonic('a');
		GridBagConstraints optionsConstraints = new GridBagConstraints();
		optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
		optionsConstraints.weightx = 1.0;
		optionsConstraints.weighty = 1.0;
		optionsPanel.add(alphaCheckBox, optionsConstraints);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(selectColumnsPanel, BorderLayout.CENTER);
		panel.add(optionsPanel, BorderLayout.SOUTH);

		return panel;
	}
	
	/**
	 * Class acting as a <code>Transferable</code> when dragging a Jdragtable row.
	 */
	public class DraggableRow implements Transferable {
		private Vector row;
		private final DataFlavor[] flavors = {rowFlavor};
		
		public DraggableRow(Vector rowVector) {
			this.row = rowVector;
		}
		
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
IOException {
			if(flavor.equals(rowFlavor))
				return row;
			else
				throw new UnsupportedFlavorException(flavor);
		}
		
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			if(flavor.equals(rowFlavor))
				return true;
			else
				return false;
		}
		
		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}
	}
	
	/**
	 * Class that adds DnD to a JTable.
	 *
	 */
	private class DraggableJTable extends JTable implements DropTargetListener,
DragSourceListener, DragGestureListener {
		private DropTarget dropTarget = new DropTarget(this,this);
		private DragSource dragSource = DragSource.getDefaultDragSource();
		private int rowDragged;
		private Vector draggableRowVector;
		
		DraggableJTable(TableModel model) {
			super(model);
			dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
		}
		
		public void dragGestureRecognized(DragGestureEvent dragGestureEvent) {
			
			// No drag starts while a cell is being edited.
			if(isEditing())
				return;
			
			rowDragged = rowAtPoint(dragGestureEvent.getDragOrigin());
			
			if(rowDragged != -1) {
				draggableRowVector = new Vector();
				draggableRowVector.add(tableModel.getValueAt(rowDragged, 0));
				draggableRowVector.add(tableModel.getValueAt(rowDragged, 1));
				draggableRowVector.add(tableModel.getValueAt(rowDragged, 2));
				// The row leaves the model before the drag starts; rowDragged and
				// draggableRowVector keep what dragDropEnd needs to restore it.
				tableModel.removeRow(rowDragged);
				DraggableRow transferable = new DraggableRow(draggableRowVector);
				dragGestureEvent.startDrag(DragSource.DefaultMoveDrop,transferable,this);
			}
		}
		
		public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent) {
			// On an unsuccessful drop the saved values go back at the row index they came from.
			if(!dragSourceDropEvent.getDropSuccess())
				tableModel.insertRow(rowDragged, draggableRowVector);
		}

   		public synchronized void drop(DropTargetDropEvent dropTargetDropEvent) {
      			try {
        			java.awt.datatransfer.Transferable tr = dropTargetDropEvent.getTransferable();
        			// Only rowFlavor data is accepted; any other transfer is rejected.
        			if(tr.isDataFlavorSupported(rowFlavor)) {
          				dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_MOVE);									
	  				
	  				Vector rowVector = (Vector)(tr.getTransferData(rowFlavor));
            				int row = table.rowAtPoint(dropTargetDropEvent.getLocation());
	  				tableModel.insertRow(row, rowVector);
						
          				dropTargetDropEvent.getDropTargetContext().dropComplete(true);
        			}   
        			else {
          				dropTargetDropEvent.rejectDrop();
        			}
      			}
      			catch (java.io.IOException io) {
        			io.printStackTrace();
        			dropTargetDropEvent.rejectDrop();
      			}
      			catch (java.awt.datatransfer.UnsupportedFlavorException ufe) {
        			ufe.printStackTrace();
        			dropTargetDropEvent.rejectDrop();
      			} 
    		}			

		public void dragEnter(DragSourceDragEvent event){}
		public void dragExit(DragSourceEvent event){}
		public void dragOver(DragSourceDragEvent event){}
		public void dropActionChanged(DragSourceDragEvent event){}
		/**
		 * Accepts copy or move drags on entry, whatever their data flavor.
		 */
		public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
			dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		}
		public void dragExit(DropTargetEvent dropTargetEvent) {}
		public void dragOver(DropTargetDragEvent dropTargetDragEvent) {}
		public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {}		
	}

	/**
	 * Class acting as a model for our table.
	 */	
	private class SortTableModel extends DefaultTableModel {
		public void clearTable() {
			// Clears the row vector directly and fires one data-changed event, instead of one
			// removal event per row.
			dataVector.removeAllElements();
			fireTableDataChanged();
		}	
	}
}
