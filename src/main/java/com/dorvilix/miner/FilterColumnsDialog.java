package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBlobClassHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;


/**
 * Node dialog that lists the input columns with a checkbox each. Unchecked columns are stored as
 * "excludeColumns" sub-properties.
 */
public class FilterColumnsDialog
	extends NodeDialog
{

	
	/**
	 * Accesses the currently activated instance of <code>FilterColumnsDialog</code>, or
	 * creates a new instance if required.
	 * 
	 * @return		The currently active instance of this dialog.
	 */
	public static FilterColumnsDialog getInstance()
	{
		// One shared instance is created lazily and reused for every filter-columns node.
		if (instance == null)
		{
			instance = new FilterColumnsDialog();
		}
		
		return instance;
	}
	
	
	/**
	 * Constructor for the dialog; sets its default size.
	 */
	private FilterColumnsDialog()
	{
		super();
		Dimension min = new Dimension(475, 400);
		setMinimumSize(min);
		setSize(min);
	}


	
	
	/**
	 * Calls <code>super.restoreProperties()</code>, then attempts to retrieve
	 * the incoming metadata and populate the table.  
	 */
	public void restoreProperties()
	{
		// call super to make sure the fields are correctly cleared out
		super.restoreProperties();
		
		// clear out the tableModel before inserting anything
		tableModel.clearTable();
		XTProps props = getNodeModel().getXTProps();
		Object[]				rowData		= null;
		XTMetaData metaData = null;
		
		try
		{
			// Without input metadata the table stays empty, an OK dialog explains that
			// properties were not restored, and the stored exclusions are kept on save.
			metaData = getNodeModel().getInputMetaData(0);
		}
		catch (Exception e)
		{
			AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"), MinerApp.getText("NodeDialog_propertiesNotRestored"), JOptionPane.OK_OPTION);
			e.printStackTrace();
		}
		columnsRestored = (metaData != null);
		
		
		// add each original column name to the Vector of other strings, and 
		// the column type and role to the vector of vectors that will be
		// re-arranged as the columns are sorted
		
		Vector					names 		= null;
		Vector					types		= null;
		Vector					roles		= null;
		Vector					propNames 	= null;
		
		
		names = columnsRestored ? metaData.getColumnNames() : new Vector();
		types = columnsRestored ? metaData.getColumnTypes() : new Vector();
		roles = columnsRestored ? metaData.getColumnRoles() : new Vector();
		propNames = props.getSubProperties("excludeColumns");
		
		// The same rowData array is reused for every row. DefaultTableModel.addRow copies the
		// values into a new Vector, so later rows do not overwrite earlier ones.
		rowData = new Object[NUM_COL];
		
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String)names.get(i);
			
			// A column is checked unless its name is listed under excludeColumns, so columns new
			// to the input start out included.
			rowData[INCLUDE_COL] = new Boolean(!propNames.contains(name));
			
			String	typeString = (String)types.get(i);
			
			// For blob columns the type icon is looked up from the display name of the blob class,
			// not from the generic blob tag.
			if (typeString.equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG))
			{
				typeString = CNKBlobClassHandler.getDisplayClassName(metaData.getBlobDataFieldClassName(i));
			}
			
			rowData[TYPE_COL] = ModifyColumnsPanel.getIconForString(typeString);
			rowData[ROLE_COL] = ModifyColumnsPanel.getIconForString((String)roles.get(i));
			rowData[NAME_COL] = name;
			
			tableModel.addRow(rowData);
		}
	}
	
	
	
	/**
	 * Checks the validity of the current parameters and raises
	 * a <code>DialogException</code> if any invalid parameters
	 * are found.  
	 * 
	 * @throws DialogException	Thrown when invalid parameters are found.
	 */
	public void saveProperties()
		throws DialogException
	{
		super.saveProperties();
		
		XTProps			props		= getNodeModel().getXTProps();
		int			size	= 0;
		
		// All old exclusions are cleared first, so only the current unchecked rows are stored.
		// Names no longer in the input are dropped.
		if (columnsRestored)
			props.removeProperty(new String[] {"excludeColumns"});
		
		size = tableModel.getRowCount();
		
		for (int i = 0; i < size; i++)
		{
			// Values are read through the table, which goes through the sorting model, so row i
			// and its name come from the same sorted row.
			Boolean	B	= (Boolean)table.getValueAt(i, INCLUDE_COL);
			
			if (B == false)
			{
				String	name = (String) table.getValueAt(i, NAME_COL);
				
				props.set("excludeColumns", name, true);
			}
		}
	}
	
	
	private class FCTableModel
		extends DefaultTableModel
	{
		/**
		 * Writes straight into the row vector and fires no change event. Callers such as
		 * setSelectedColumns repaint the table themselves.
		 */
		public void setValueAt(Object aValue, int row, int column)
	    {
	        // set the value
	        Vector rowVector = (Vector) dataVector.elementAt(row);
	        rowVector.setElementAt(aValue, column);
	    }
		
		
		public boolean isCellEditable(int row, 
				int column)
		{
			// Only the include checkbox can be edited; the type, role and name cells are display
			// only.
			return (column == INCLUDE_COL);
		}
		
		public void clearTable()
		{
			dataVector.removeAllElements();
			fireTableDataChanged();
		}
	}
	  
	
	// the code from here to the end of the class refers to the JPanel components
	// that get displayed within the class
	
	/**
	 * Creates the actions for the select all, include and exclude buttons.
	 */
	public void createActions()
	{
		super.createActions();
		           
        // *** The different actions that are used for all the buttons on the
        // *** various panels
        
		selectAllAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_selectAll"))
							{
								public void actionPerformed(ActionEvent e)
	                            {
	                                // selectAll is called only when the table has rows.
	                                if (table.getRowCount() > 0)
	                                {
	                                    table.selectAll();
	                                }
	                            }
							};

		includeAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_include"))
							{
								public void actionPerformed(ActionEvent e)
								{
									setSelectedColumns(true);
								}
							};

		excludeAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_exclude"))
							{
								public void actionPerformed(ActionEvent e)
								{
									setSelectedColumns(false);
								}
							};		
	}
	
	
	/**
     * Given a boolean value (representing include or exclude), sets the Boolean values for all
     * selected rows to that value.
     * 
     * @param isSelected			The new value for all selected columns.
     */
    private void setSelectedColumns(boolean isSelected)
    {
        Boolean newVal = new Boolean(isSelected);
        int []  rows = table.getSelectedRows();
        for (int i = 0; i < rows.length; i++)
        {
            // Column 0 is INCLUDE_COL. Rows are view rows of the sorted table.
            table.setValueAt(newVal, rows[i], 0);
        }
        table.repaint();
        rows = null;
    }
	
	
	/** 
	 * Creates the JPanel for the "Options" tab of the panel.
	 */
	public JPanel createOptionsPanel()
	{
		tableModel = new FCTableModel();
		
		tableModel.setColumnIdentifiers(new Object[]
		{
			" ", 
			MinerApp.getText("ModifyColumnsPanel_types"),  
			MinerApp.getText("ModifyColumnsPanel_roles"),
			MinerApp.getText("ModifyColumnsPanel_columns")
		});
		
		// The TableSorter wraps the model so that clicking a header sorts rows without changing
		// the underlying order.
		TableSorter				sortingModel = new TableSorter(tableModel);
		
		table = new DialogTable(sortingModel);
		
		sortingModel.addMouseListenerToHeaderInTable(table);
		
		table.getTableHeader().setReorderingAllowed(false);  
        table.setRowSelectionAllowed(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setRowHeight(25);
        
        {
            TableColumnModel	cm     = table.getColumnModel();
            TableColumn			column = cm.getColumn(INCLUDE_COL);
                    
            column.setPreferredWidth(30);
            column.setCellEditor(new DefaultCellEditor(new JCheckBox()));
                    
            column.setCellRenderer(new BooleanRenderer());
            
            // The columns that display the type, role and name have their
            // properties set by the next for loop.
            
            for (int i = TYPE_COL; i < NUM_COL; ++i)
            {
                column = cm.getColumn(i);
                
                if (i == NAME_COL)
                {
                	column.setPreferredWidth(220);
                }
                else
                {
                	column.setPreferredWidth(iconWidth);
                }
                
                column.setCellRenderer(new GeneralRenderer());
            }
        }
        
        JScrollPane			scrollingTable = new JScrollPane(table);
        
        scrollingTable.setPreferredSize(new Dimension(400, 150));
        
        // create the buttons that go along the top of the table:
        // [ Select All ]
        
        JButton selectAll = new JButton(selectAllAction);
		selectAll.setMnemonic('a');
		JButton  includeButton = new JButton(includeAction);
		includeButton.setMnemonic('i');
		JButton  excludeButton = new JButton(excludeAction);
		excludeButton.setMnemonic('x');
		
		JPanel	selectAllPanel = new JPanel();
		selectAllPanel.setLayout(new BoxLayout(selectAllPanel, BoxLayout.X_AXIS));
		selectAllPanel.add(Box.createHorizontalGlue());
		selectAllPanel.add(selectAll);
		
		JPanel inclExclPanel = new JPanel(new GridBagLayout());
		
		GridBagConstraints		gbc = new GridBagConstraints();
		
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 0.5;
		gbc.weighty = 1;
		gbc.insets = new Insets(0,0,0,5);
		
		inclExclPanel.add(includeButton, gbc);
        
		gbc.gridx++;
		gbc.insets = new Insets(0,5,0,0);
		
		inclExclPanel.add(excludeButton, gbc);
        
        JPanel		        optionsPanel	= new JPanel(new GridBagLayout());

        optionsPanel.setBorder(BorderFactory.createCompoundBorder(
        		BorderFactory.createTitledBorder(MinerApp.getText("ModifyColumnsPanel_selectColumns")),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        
        gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.ipadx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(0,0,0,0);
		
		optionsPanel.add(selectAllPanel, gbc);
		
		gbc.gridy++;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5,0,5,0);
		
		optionsPanel.add(scrollingTable, gbc);
		
		gbc.gridy++;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		optionsPanel.add(inclExclPanel, gbc);

		// all the components have been added to the main panel
		return optionsPanel;
	}

	
	private class BooleanRenderer implements TableCellRenderer
	{
		private JCheckBox	rend;

		public BooleanRenderer()
		{
			rend = new JCheckBox();
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			if (value != null)
			{
				if (value instanceof Boolean)
				{
					rend.setSelected(((Boolean) value).booleanValue());

					return rend;
				}
			}

			// A non-Boolean or null value returns null, so such a cell has no renderer component.
			return null;
		}
	}
	
		
	/**
	 * Column order of the table model. INCLUDE_COL must stay 0, since setSelectedColumns writes
	 * column 0 directly.
	 */
	private static int	iconWidth				= 75;
	private static int	INCLUDE_COL				= 0;
	private static int	TYPE_COL				= 1;
	private static int	ROLE_COL				= 2;
	private static int	NAME_COL				= 3;
	private static int	NUM_COL					= 4;	
	
	private FCTableModel	tableModel;
	private DialogTable			table;
	// true when the table was filled from the input metadata on the last restore
	private boolean				columnsRestored	= false;

	private AbstractAction		selectAllAction;
	private AbstractAction		includeAction;
	private AbstractAction		excludeAction;
	
	private static FilterColumnsDialog		instance	= null;
}
