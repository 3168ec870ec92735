/*
 * Provides the Swing dialog that configures an Aggregate node: the user picks grouping columns and
 * summary rows, each row naming an input column, an aggregate function and an output column name.
 * createActions builds the add and remove actions and createOptionsPanel builds the widgets and
 * wires those actions into buttons, so the actions must exist before the panel is made.
 * restoreProperties fills the summary table from the node's XTProps and installs per-column cell
 * editors. saveProperties checks the rows, then deletes and rewrites the whole summary subtree. A
 * single shared instance is handed out by getInstance.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Used for configuring the Aggregate node.
 */
public class AggregateDialog extends com.dorvilix.miner.NodeDialog
{

	/**
	 * Rows of this table are the summary entries: column 0 input column, column 1 function, column
	 * 2 output column name.
	 */
	private JTable table;
	private AggregateTableModel tableModel;
	/**
	 * Holds the input column list and the grouping ("aggregate by") list; its selection drives
	 * which functions the combo box offers.
	 */
	private SelectColumnsPanel selectColumnsPanel;
	private JButton addColumnButton;
	private JButton removeColumnButton;
	/**
	 * Its model is swapped between categoricalModel and continuousModel by the input list's
	 * selection listener.
	 */
	private JComboBox aggregateFunctionComboBox;
	private JCheckBox sortCheckBox;
	private DefaultComboBoxModel categoricalModel;
	private DefaultComboBoxModel continuousModel;
	
	//the "...Column" methods in this dialog are really referring to rows of the summary table

	/**
	 * @return com.dorvilix.miner.AggregateDialog
	 */
	public static AggregateDialog getInstance() {
		// Lazily creates the one shared dialog; later calls return the same object, so its widgets
		// and table keep state between uses.
		if (instance == null)
			instance = new AggregateDialog();

		return instance;
	}
private AggregateDialog() 
{
	// Size is set before pack(), which may then resize the window to its components' preferred
	// sizes.
	setSize(500, 600);
	setMinimumSize(new Dimension(450,600));
	setResizable(true);
	
	pack();
}
	
	/** 
	 * Restore values off the model
	 */
	public void restoreProperties()
	{

		super.restoreProperties();


		// An open cell editor would otherwise keep its value and write it into a row after the
		// table is cleared.
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		
		//have to set the metadata in the table

		tableModel.clearTable();
		// Restored first because the column 0 editor below takes its choices from this panel's
		// input columns.
		selectColumnsPanel.restoreProperties(getNodeModel());


		XTProps props = getNodeModel().getXTProps();

		String[] propertyString = new String[] {AggregateEngineNode.SUMMARY_COLUMNS_ATTRIBUTE_TAG, "", ""};
		String inputName;
		String selectedFunction;
		// Each sub-property name under the summary tag is an output column name, and under it sit
		// the method and input name entries.
		Vector columnNames = props.getSubProperties(AggregateEngineNode.SUMMARY_COLUMNS_ATTRIBUTE_TAG);
		for (int i = 0; i < columnNames.size(); i++)
		{
			// The same three-part path is reused: the middle part is the output name and the last
			// part switches between the method and input name keys.
			propertyString[1] = (String)columnNames.get(i);
			propertyString[2] = AggregateEngineNode.SUMMARY_METHOD_ATTRIBUTE_TAG;
			selectedFunction = props.getValue(propertyString);
			propertyString[2] = AggregateEngineNode.INPUT_NAME_ATTRIBUTE_TAG;
			inputName = props.getValue(propertyString);
			//use internal names here
			tableModel.addRow(new Object[] {inputName, selectedFunction, propertyString[1]});
		}


		// Editors are rebuilt on every restore because the input columns and metadata may have
		// changed since the last one.
		int columnCount = tableModel.getColumnCount();
		
		try
		{
			// Metadata of input port 0 lets the function editor tell continuous from categorical
			// input columns.
			XTMetaData inputMetaData = getNodeModel().getInputMetaData(0);
			for (int i = 0; i < columnCount; i++)
			{
				TableColumn column = table.getColumn(table.getColumnName(i));
				column.setCellRenderer(new NodeDialog.GeneralRenderer());

				if (i == 0)
				{
					//the first column needs a combobox of input columns
					String[] inputs = selectColumnsPanel.getInputColumnNames();
					JComboBox inputCB = new JComboBox(inputs);
					column.setCellEditor(new DefaultCellEditor(inputCB));
					inputs = null;
				}
				else if (i == 1)
				{
					//AGGREGATE FUNCTION
					column.setCellEditor(new AggregateComboBoxEditor(inputMetaData));
				}
				else 
				{
					//for any other column allow user to type in
					column.setCellEditor(new DefaultCellEditor(new JTextField()));
				}

			}

		}
		catch (Exception e) //should not happen
		{
			// If metadata or editor setup fails, the rows already loaded stay in the table but
			// some columns may lack editors.
			AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"),
											   MinerApp.getText("NodeDialog_propertiesNotRestored"),
											   JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}

		// Only enables the button; if the table is empty it keeps whatever state it already had.
		if (tableModel.getRowCount() > 0)
			removeColumnButton.setEnabled(true);

		// Defaults to sorting when the property has never been saved.
		sortCheckBox.setSelected(props.getBoolean(AggregateEngineNode.SORT_ATTRIBUTE_TAG, true));

		//cleanup
		propertyString = null;
	}
	/** 
	 * Save values to the model
	 */
	public void saveProperties() throws DialogException
	{
		super.saveProperties();
		selectColumnsPanel.saveProperties(getNodeModel());

		// Without this, a value still being typed in a cell would not reach getValueAt and would
		// be lost.
		if (table.isEditing()) //have to force a stop - by clicks ok too quickly
			table.getCellEditor().stopCellEditing();

		//if the output columns are repeated then don't save
		Vector inputNames = new Vector();
		String name;
		int inputNameSize;
		int rowCount = table.getRowCount();
		for (int i = 0; i < rowCount; i++)
		{
			// Checks each output name against all earlier ones, so with rows named a.x, b.x, a.x
			// the third row throws and nothing is saved.
			name = (String)table.getValueAt(i, 2);
			inputNameSize = inputNames.size();
			for (int j = 0; j < inputNameSize; j++)
			{
				if (inputNames.get(j).equals(name))
					throw new DialogException(MinerApp.getText("AggregateDialog_errorMessage"));
			}
			inputNames.add(name);
		}

		Object[] outputColumns = selectColumnsPanel.getOutputColumns();
		String compareName;
		for (int i = 0; i < rowCount; i++)
		{
			// An input column that also appears in the grouping list is rejected, checked by
			// comparing display text.
			name = (String)table.getValueAt(i, 0);
			for (int j = 0; j < outputColumns.length; j++)
			{
				ColumnInformationObject columnInfo = (ColumnInformationObject)outputColumns[j];
				compareName = columnInfo.getText();
				if (compareName.equals(name))
					throw new DialogException(MinerApp.getText("AggregateDialog_sameNameError"));
			}
		}

		// Saving only happens once both checks above pass, so a rejected save leaves the stored
		// properties untouched.
		XTProps props = getNodeModel().getXTProps();
		//remove all the summary properties and re-enter all of them as a list of sub properties
		//if this isn't done then there might be extra columns that were deleted

		props.removeProperty(new String[] {AggregateEngineNode.SUMMARY_COLUMNS_ATTRIBUTE_TAG});

		String[] propertyString = new String[] {AggregateEngineNode.SUMMARY_COLUMNS_ATTRIBUTE_TAG, "", ""};
		//add all the columns in the table as sub properties
		int numRows = table.getRowCount();
		String inputName;
		String function;
		String columnName;
		for (int i = 0; i < numRows; i++)
		{
			inputName = (String)table.getValueAt(i, 0); //need the correct number of pieces to pass into set
			function = (String)table.getValueAt(i, 1);
			columnName = (String)table.getValueAt(i, 2);
			// For a row with input age and output age.x this writes [summary, age.x, method] =
			// function and [summary, age.x, input name] = age.
			propertyString[1] = columnName;
			propertyString[2] = AggregateEngineNode.SUMMARY_METHOD_ATTRIBUTE_TAG; //property name is now the method
			props.set(propertyString, function);

			propertyString[2] = AggregateEngineNode.INPUT_NAME_ATTRIBUTE_TAG; //property name is now the input name
			props.set(propertyString, inputName);
		}
		// Stored as a boolean; restoreProperties reads it back with a default of true.
		props.set(AggregateEngineNode.SORT_ATTRIBUTE_TAG, sortCheckBox.isSelected());

		inputName = null;
		function = null;
		columnName = null;
		propertyString = null;
	}

	/**
	 * Creates the add and remove actions for the summary table.
	 */
	public void createActions() 
	{
		super.createActions();
		
		// Adds one row per selected input column, all using the function shown in the combo box
		// when clicked.
		addColumnAction = new AbstractAction(MinerApp.getText("AggregateDialog_addColumn"))
		{
			public void actionPerformed(ActionEvent e)
			{
				//get the selected Input Columns
				Object[] columns = selectColumnsPanel.getSelectedInputColumns();

				ColumnInformationObject columnInfo;
				String columnName;
				String selectedFunction;
				String outputColumnName;
				for (int i = 0; i < columns.length; i++)
				{
					columnInfo = (ColumnInformationObject)columns[i];
					columnName = columnInfo.getText();
					selectedFunction = (String)aggregateFunctionComboBox.getSelectedItem();
					// Builds the default output name, e.g. column income with function f gives
					// income.f; it can be edited in column 2 later.
					outputColumnName = columnName + "." + selectedFunction;
					// Duplicate output names are not refused here; saveProperties rejects them.
					tableModel.addRow(new Object[] {columnName, selectedFunction, outputColumnName});			
				}

				if (tableModel.getRowCount() > 0)
					removeColumnButton.setEnabled(true);
				columns = null;

			}
		};

		removeColumnAction = new AbstractAction(MinerApp.getText("AggregateDialog_removeColumn"))
		{
			public void actionPerformed(ActionEvent e)
			{
				// Stopping the edit first keeps a pending value from being written to a row index
				// that is about to shift.
				if (table.isEditing())
					table.getCellEditor().stopCellEditing();

				int[] rows = table.getSelectedRows();

				//remove rows from the table
				for (int i = rows.length - 1; i >= 0; i--)
				{
					tableModel.removeRow(rows[i]);
				}

				if (table.getRowCount() < 1)
					removeColumnButton.setEnabled(false);

				rows = null;
			}
		};

	}
	/**
	 * Creates the dialog GUI.
	 * @return javax.swing.JPanel Window of this plugin
	 */
	public JPanel createNodePanel()
	{
		// Holds only the sort option; the summary table and column lists come from
		// createOptionsPanel.
		JPanel globalPanel = new JPanel(new BorderLayout());
		
		globalPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("NodeDialog_sortOptions")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		sortCheckBox = new JCheckBox(MinerApp.getText("NodeDialog_sortRequired"));
		globalPanel.add(sortCheckBox, BorderLayout.WEST);


		return globalPanel;
	
	}
	/**
	 * Generates the configuration panel and adds it into two panels.
	 * @return javax.swing.JPanel Options panel including table for specifying summary information
	 */
	public JPanel createOptionsPanel() 
	{
		// okAction comes from the base dialog and is passed into the column panel.
		selectColumnsPanel = new SelectColumnsPanel(okAction, MinerApp.getText("AggregateDialog_inputColumns"),
												    MinerApp.getText("AggregateDialog_aggregateBy"),
													AggregateEngineNode.AGGREGATE_COLUMNS_ATTRIBUTE_TAG);

		//blob columns are not offered
		String excludeElement = XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG;
		selectColumnsPanel.setExcludedColumnType(excludeElement);
		// Runs on every change of the input list selection, enabling Add only when something is
		// selected.
		selectColumnsPanel.addListSelectionListenerToInputColumns(new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
						JList list = (JList)e.getSource();
						Object[] selected = list.getSelectedValues();
						ColumnInformationObject columnInfo;
						addColumnButton.setEnabled((selected.length != 0));
					
						//if any is categorical use categorical functions, otherwise continuous
						for (int i = 0; i < selected.length; i++)
						{
							columnInfo = (ColumnInformationObject)selected[i];
							// One categorical column among those selected is enough to limit the
							// choices to functions that work on categorical data.
							if (columnInfo.getType().equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
							{
								aggregateFunctionComboBox.setModel(categoricalModel);
								return;
							}
						}
						aggregateFunctionComboBox.setModel(continuousModel);

					}
				});

		JPanel aggregateTablePanel = new JPanel(new GridBagLayout());

		aggregateTablePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""), BorderFactory.createEmptyBorder(5, 5, 5, 5)));


		GridBagConstraints constraints = new GridBagConstraints();
		Dimension buttonSize = new Dimension(130, 25);

		// addColumnAction must already be set by createActions, or the button gets no action.
		addColumnButton = new JButton(addColumnAction);
		addColumnButton.setPreferredSize(buttonSize);
		addColumnButton.setEnabled(false);
		// charAt(0) requires the hotkey text to be non-empty, otherwise it throws.
		addColumnButton.setMnemonic(MinerApp.getText("AggregateDialog_addColumnHotkey").charAt(0));

		String aggregateFunctionString = MinerApp.getText("AggregateDialog_aggregateFunction");

		JLabel aggregateFunctionLabel = new JLabel(aggregateFunctionString);
		// The categorical array only seeds the box; its model is replaced by continuousModel a few
		// lines below.
		aggregateFunctionComboBox = new JComboBox(categoricalFunctions);
		aggregateFunctionLabel.setLabelFor(aggregateFunctionComboBox);
		aggregateFunctionLabel.setDisplayedMnemonic(MinerApp.getText("AggregateDialog_aggregateFunctionHotkey").charAt(0));



		aggregateFunctionComboBox.setPreferredSize(buttonSize);


		//don't know if anything has been selected, so start out with continuous
		//since the expected should be mostly continuous
		categoricalModel = new DefaultComboBoxModel(categoricalFunctions);
		continuousModel = new DefaultComboBoxModel(continuousFunctions);
		aggregateFunctionComboBox.setModel(continuousModel);
												   
		constraints.anchor = GridBagConstraints.WEST; 
		aggregateTablePanel.add(addColumnButton, constraints);


		// Label and combo box sit at columns 8 and 9 so they line up at the right edge of the
		// ten-column table below.
		constraints.gridx = 8;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.anchor = GridBagConstraints.EAST;
		aggregateTablePanel.add(aggregateFunctionLabel, constraints);

		constraints.gridx = 9;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets(0, 5, 0, 0);
		aggregateTablePanel.add(aggregateFunctionComboBox, constraints);

		//the table
		tableModel = new AggregateTableModel();

		tableModel.setColumnIdentifiers(new Object[] {MinerApp.getText("AggregateDialog_inputColumn"), 
												      MinerApp.getText("AggregateDialog_aggregateOperation"), 
													  MinerApp.getText("AggregateDialog_outputColumn")});

		table = new JTable(tableModel);
		NodeDialog.addKeyboardNavigation(table);
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowSelectionAllowed(true);
		
		int rowHeight = 25;
		table.setRowHeight(rowHeight);



		JScrollPane scrollingTable = new JScrollPane(table);
		scrollingTable.setPreferredSize(new Dimension(400, 200));
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 1;
		constraints.weighty = 1;
		// The table spans a 10 by 10 cell block starting at row 1 and fills it both ways, so it
		// takes the extra space when the dialog is resized.
		constraints.gridheight = 10;
		constraints.gridwidth = 10;
		constraints.insets = new Insets(10, 0, 10, 0);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		aggregateTablePanel.add(scrollingTable, constraints);

		//remove option button
		removeColumnButton = new JButton(removeColumnAction);
		removeColumnButton.setPreferredSize(buttonSize);
		removeColumnButton.setMnemonic(KeyEvent.VK_L);
		removeColumnButton.setEnabled(false);


		constraints.gridx = 0;
		// Placed at row 11, just below the table's block of rows 1 through 10.
		constraints.gridy = 11;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		aggregateTablePanel.add(removeColumnButton, constraints);

		//return the panel not in a dialog
		JPanel optionsPanel = new JPanel(new BorderLayout());
		optionsPanel.add(selectColumnsPanel, BorderLayout.CENTER);
	    optionsPanel.add(aggregateTablePanel, BorderLayout.SOUTH);

		return optionsPanel;
	}
	/**
	 * Adds only a bulk clear to DefaultTableModel.
	 */
	private class AggregateTableModel extends DefaultTableModel
	{
		public AggregateTableModel()
		{
			super();
		}
		public void clearTable()
		{
			// Empties the row vector directly, so one fireTableDataChanged event replaces a
			// removal event per row.
			dataVector.removeAllElements();
			fireTableDataChanged();
		}
	}
	/**
	 * Editor for the function column that offers the continuous or categorical function list
	 * depending on the row's input column.
	 */
	public static class AggregateComboBoxEditor extends DefaultCellEditor
	{
		/**
		 * These combo boxes and delegates are static, so all editor instances share them and each
		 * new editor replaces them.
		 */
		private static CBDelegate categoricalD = null;
		private static JComboBox categoricalCB = null;
		private static JComboBox continuousCB = null;
		private static CBDelegate continuousD = null;

		private XTMetaData metaData = null;

		public AggregateComboBoxEditor(XTMetaData md)
		{
			// The combo box passed to super is replaced per edit by one of the two static combo
			// boxes.
			super(new JComboBox());
			categoricalCB = new JComboBox(categoricalFunctions);
			categoricalD = new CBDelegate(categoricalCB);
			// Registering the delegate as listener makes picking an item end the edit through the
			// enclosing editor.
			categoricalCB.addActionListener(categoricalD);

			continuousCB = new JComboBox(continuousFunctions);
			continuousD = new CBDelegate(continuousCB);
			continuousCB.addActionListener(continuousD);
			metaData = md;
		}
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			// Column 0 holds the input column name that decides which function list applies.
			String columnName = (String)table.getValueAt(row, 0);
			// Any column the metadata does not report as continuous, including unknown names, gets
			// the categorical list.
			if (metaData.isContinuousColumn(columnName))
			{
				continuousCB.setSelectedItem(value);
				editorComponent = continuousCB;
				// Swapping both editorComponent and delegate makes DefaultCellEditor's value and
				// stop calls go to the combo box just shown.
				delegate = continuousD;
				return continuousCB;
			}
			else
			{
				categoricalCB.setSelectedItem(value);
				editorComponent = categoricalCB;
				delegate = categoricalD;
				return categoricalCB;
			}
		}

		/**
		 * Connects one of the static combo boxes to DefaultCellEditor's value and event handling.
		 */
		private class CBDelegate extends DefaultCellEditor.EditorDelegate
		{
			private JComboBox comboBox = null;
			
			public CBDelegate(JComboBox cb)
			{
				super();
				comboBox = cb;
			}
			/**
			 * A value not in the combo box's list leaves the current selection in place for a
			 * non-editable box.
			 */
			public void setValue(Object value)
			{
				comboBox.setSelectedItem(value);
			}
			public Object getCellEditorValue()
			{
				return comboBox.getSelectedItem();
			}
			/**
			 * Returns false only for mouse drags, so dragging over the cell does not change the
			 * table selection; all other events select it.
			 */
			public boolean shouldSelectCell(EventObject anEvent)
			{
				if (anEvent instanceof MouseEvent)
				{
					MouseEvent e = (MouseEvent)anEvent;
					return e.getID() != MouseEvent.MOUSE_DRAGGED;
				}
				return true;
			}
			public boolean stopCellEditing()
			{
				// For an editable combo box, typed text is committed into the selection before the
				// edit ends, so getCellEditorValue returns it.
				if (comboBox.isEditable())
				{
					// Commit edited value.
					comboBox.actionPerformed(new ActionEvent(AggregateComboBoxEditor.this, 0, ""));
				}
				return super.stopCellEditing();
			}
		}

	}
	//names of the aggregate functions offered in the combo boxes
	//the output column names are columnName.x where x depends on the function
	private static final String[] categoricalFunctions = { AggregateEngineNode.FIRST_METHOD_ATTRIBUTE_TAG,
														   AggregateEngineNode.LAST_METHOD_ATTRIBUTE_TAG,
														   AggregateEngineNode.COUNT_METHOD_ATTRIBUTE_TAG};

	/**
	 * Holds ten functions: the three categorical ones plus seven that need numeric input.
	 */
	private static final String[] continuousFunctions = { AggregateEngineNode.FIRST_METHOD_ATTRIBUTE_TAG,
														  AggregateEngineNode.LAST_METHOD_ATTRIBUTE_TAG,
														  AggregateEngineNode.COUNT_METHOD_ATTRIBUTE_TAG,
														  AggregateEngineNode.SUM_METHOD_ATTRIBUTE_TAG,
														  AggregateEngineNode.MEAN_METHOD_ATTRIBUTE_TAG,
														  AggregateEngineNode.MIN_METHOD_ATTRIBUTE_TAG,
														  AggregateEngineNode.MAX_METHOD_ATTRIBUTE_TAG,
														  AggregateEngineNode.STD_DEV_METHOD_ATTRIBUTE_TAG,
														  AggregateEngineNode.VAR_METHOD_ATTRIBUTE_TAG,
														  AggregateEngineNode.RANGE_METHOD_ATTRIBUTE_TAG};
	private AbstractAction addColumnAction;
	private AbstractAction removeColumnAction;

	/**
	 * Set only by getInstance.
	 */
	private static AggregateDialog instance = null;
}
