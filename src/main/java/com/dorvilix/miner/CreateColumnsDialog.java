package com.dorvilix.miner;

import java.awt.BorderLayout;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class CreateColumnsDialog extends NodeDialog {

    // instance field for table.
    private DialogTable table;

    private CCTableModel tableModel;

    private JButton createColumnButton;

    private JButton removeColumnButton;

    // combo box for selecting type of new columns
    private JComboBox globalTypeComboBox;

    // text field for size of new strings.
    private JTextField stringSizeTextField;

    private ExistingColumnInformationPanel existVarPanel;

    // types for combo box
    private final static String[] dataTypes = {
    		 XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
             XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG, 
             XTMetaData.STRING_TYPE_ATTRIBUTE_TAG, 
             XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG
             };

    // column index of variable names.
    private final static int nameColumn = 0;

    // column index of variable types.
    private final static int typeColumn = 1;

    // column index of column creation expressions.
    private final static int expressionColumn = 2;

    private AbstractAction createColumnAction;

    private AbstractAction removeColumnAction;

    private static CreateColumnsDialog instance = null;

    /**
     * Lazily created single shared dialog; it is not synchronized, so it is meant to be called on
     * one thread such as the Swing event thread.
     */
    public static CreateColumnsDialog getInstance() {
        if (instance == null)
            instance = new CreateColumnsDialog();
        return instance;
    }

    protected CreateColumnsDialog() {
        super();
       
        // default mindimum and size of dialog
        Dimension min = new Dimension(525, 600);
        this.setMinimumSize(min);
        this.setSize(min);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorvilix.miner.NodeDialog#displaySeedPanel()
     */
    public boolean displaySeedPanel() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorvilix.miner.NodeDialog#restoreProperties()
     */
    public void restoreProperties()  {
        super.restoreProperties();

        // If any cell editing is going on, make sure it stops, so
        // that the changes are picked up in the following code
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }

        // The model is emptied before the rows are rebuilt from properties; without this,
        // reopening the dialog would add the saved columns again.
        tableModel.clearTable();		
        XTProps props = getNodeModel().getXTProps();
				// Property keys have three parts: the new-columns tag, the column name, then the
				// type or expression tag.
				String [] propertyString = new String []
				{ CreateColumnsEngineNode.NEW_COLUMNS_ATTRIBUTE_TAG,"",""};

        // get the names of columns currently selected.
        Vector names = props
                .getSubProperties(CreateColumnsEngineNode.NEW_COLUMNS_ATTRIBUTE_TAG);
        // Rows are restored in the order getSubProperties returns the saved column names.
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
						propertyString[1] = name;
						propertyString[2]= CreateColumnsEngineNode.TYPE_ATTRIBUTE_TAG;
						String type = props.getValue(propertyString ); 
						propertyString[2] = CreateColumnsEngineNode.EXPRESSION_ATTRIBUTE_TAG;
						String expression = props.getValue(propertyString ); 

            tableModel.addRow(new Object[] { name, type, expression });
        }
        // The remove button is only enabled here and never disabled, so it keeps its state when no
        // rows are restored.
        if (tableModel.getRowCount() > 0) {
            removeColumnButton.setEnabled(true);
        }

        // get the string size field.
        int size = props.getInt(
                CreateColumnsEngineNode.STRING_SIZE_ATTRIBUTE_TAG, -1);
        stringSizeTextField.setText(ModifyColumnsPanel
                .stringSizeIntToUserString(size));

				propertyString = null;
        // update the column info.
        try {
            // Failures reading input metadata, such as an unconnected input, are ignored so the
            // rest of the dialog still restores.
            existVarPanel.restoreProperties(getNodeModel().getInputMetaData(0));
        } catch (Exception ex) {
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorvilix.miner.NodeDialog#saveProperties()
     */
    public void saveProperties() throws DialogException {
        // If any cell editing is going on, make sure it stops, so
        // that the changes are picked up in the following code
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }

        // Editing is stopped before the base class saves, so a value still in an open cell editor
        // is committed to the model first.
        super.saveProperties();

        Vector inputNames = new Vector();
        int rowCount = table.getRowCount();
        // Validation runs over every row before any property is written, so a failing row throws
        // DialogException and leaves the stored properties as they were.
        for (int i = 0; i < rowCount; i++) {

            String name = (String) table.getValueAt(i, nameColumn);
						String expression = (String) table.getValueAt(i, expressionColumn);

            // if name field is empty.
            if (null == name || name.equals("")) {
                throw new DialogException(MinerApp
                        .getText("CreateColumnsDialog_nameFieldError"));
            }
			  // if expression field is empty
						if( null == expression || expression.equals("") )
						{
                throw new DialogException(MinerApp
                        .getText("CreateColumnsDialog_columnExpressionFieldError"));
						}

						
            // if new column names are not unique.
            int inputNameSize = inputNames.size();
            // Names are compared exactly with equals, so names differing only in case count as
            // distinct; an O(n squared) scan is fine for a hand-edited table.
            for (int j = 0; j < inputNameSize; j++) {
                if ((inputNames.get(j)).equals(name)) {
                    throw new DialogException(MinerApp
                            .getText("CreateColumnsDialog_uniqueNameError"));
                }
            }
            inputNames.add(name);
        }

        XTProps props = getNodeModel().getXTProps();
				updatePropertiesFromTable(props);
    }

		private void updatePropertiesFromTable(XTProps props )
		{
        // Every stored new column is dropped first, so rows deleted from the table do not survive
        // as stale sub-properties when the remaining rows are written back.
        props
                .removeProperty(new String[] { CreateColumnsEngineNode.NEW_COLUMNS_ATTRIBUTE_TAG });

				// If any cell editing is going on, make sure it stops, so
				//  that the changes are picked up in the following code
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }

				String [] propertyString = new String []
				{ CreateColumnsEngineNode.NEW_COLUMNS_ATTRIBUTE_TAG,"",""};
        for (int i = 0; i < table.getRowCount(); i++) {
            String name = (String) table.getValueAt(i, nameColumn);
            String type = (String) table.getValueAt(i, typeColumn);
						String expression = (String) table.getValueAt(i, expressionColumn);


						// One key array is reused for every row: the middle entry names the column
						// and the last entry picks its type or expression.
						propertyString[1] = name;
						propertyString[2] = CreateColumnsEngineNode.TYPE_ATTRIBUTE_TAG;
            props.set(propertyString, type );

						propertyString[2] = CreateColumnsEngineNode.EXPRESSION_ATTRIBUTE_TAG;
            props.set(propertyString, expression );

        }

        // get the string size for the new strings.
        String sizeString = stringSizeTextField.getText();
        int sizeInt = ModifyColumnsPanel.userStringToStringSizeInt(this,
                sizeString);
        // A negative size from the user string is stored as an empty value instead of a number;
        // restoreProperties reads a missing size back as -1.
        props.set(CreateColumnsEngineNode.STRING_SIZE_ATTRIBUTE_TAG,
                (sizeInt < 0) ? "" : Integer.toString(sizeInt));
				propertyString = null;
		}

		private void tryParsingExpressions()
		{
			String parseErrors = "";
			try {
				// Works on a clone of the node's properties so that checking the expressions never
				// changes the saved settings; only Save writes the table into the real properties.
				XTProps props = (XTProps) getNodeModel().getXTProps().clone();
				updatePropertiesFromTable(props);

				// The GUI network is pushed to the engine before the parse request so the engine
				// sees the current node state; the cloned properties carry the edited table.
				getNodeModel().saveGuiNetworkToEngine();
				parseErrors = (String )
					getNodeModel().sendMessageToEngine("getParseErrors",new Object[]{props});			
			} catch (Exception ex) {
				parseErrors = ex.toString();

			}	

			// An empty or null reply from the engine is shown as the no-errors message; when the
			// engine call throws, the exception text is shown instead.
			if( null == parseErrors || parseErrors.equals("") )
			{
				parseErrors = "No parsing errors found.";
			}

			// show the parse errors in a scrollable, read-only text area
			JTextArea errorText= new JTextArea(8,30);
			errorText.setText(parseErrors);
			errorText.setEditable(false);
			errorText.setBorder(BorderFactory.createLoweredBevelBorder());


			JScrollPane  errorScrollPane = new JScrollPane(errorText);
		  errorScrollPane.getViewport().setPreferredSize(errorText.getPreferredSize());

			AcceleratorOptionPane.showOKDialog(tabbedPane,
				errorScrollPane,
				MinerApp.getText("CreateColumnsDialog_message_parsingErrors"),
    		JOptionPane.INFORMATION_MESSAGE);		
		}

    /*
     * (non-Javadoc)
     * 
     * @see com.dorvilix.miner.NodeDialog#createActions()
     */
    public void createActions() {
        super.createActions();

        createColumnAction = new AbstractAction(MinerApp
                .getText("CreateColumnsDialog_add")) {
            public void actionPerformed(ActionEvent e) {

                // If any cell editing is going on, make sure it stops, so
                // that the changes are picked up in the following code
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }

                // A new row starts with an empty name and expression and takes its type from the
                // global type combo box; saving refuses it until both are filled.
                tableModel.addRow(new Object[] { "", //$NON-NLS-1$
                        globalTypeComboBox.getSelectedItem(), "" }); //$NON-NLS-1$

                if (tableModel.getRowCount() > 0) {
                    removeColumnButton.setEnabled(true);
                }
            }
        };

        removeColumnAction = new AbstractAction(MinerApp
                .getText("CreateColumnsDialog_remove")) {
            public void actionPerformed(ActionEvent e) {

                // If any cell editing is going on, make sure it stops, so
                // that the changes are picked up in the following code
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }

                // remove all the selected rows.
                int[] rows = table.getSelectedRows();
                // Rows are removed from the highest selected index down, so each removal leaves
                // the indices still to be removed unchanged; going upward would shift later rows
                // and delete the wrong ones.
                for (int i = rows.length - 1; i >= 0; i--) {
                    tableModel.removeRow(rows[i]);
                }

                // check if we should disable the remove button.
                if (table.getRowCount() < 1) {
                    removeColumnButton.setEnabled(false);
                }

                rows = null;
            }
        };

    }

    public ExistingColumnInformationPanel createExistingColumnInformationPanel() {
        ExistingColumnInformationPanel panel = new ExistingColumnInformationPanel(
                false, 400, 100);

        return panel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorvilix.miner.NodeDialog#createOptionsPanel()
     */
    public JPanel createOptionsPanel() {
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(MinerApp
                        .getText("CreateColumnsDialog_createNewColumns")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // Menu to create new columns
        Dimension buttonSize = new Dimension(100, 21);
        createColumnButton = new JButton(createColumnAction);
        createColumnButton.setMnemonic(MinerApp.getText(
        		"CreateColumnsDialog_createColumnHotkey").charAt(0)); //$NON-NLS-1$
        createColumnButton.setPreferredSize(buttonSize);
        createColumnButton.setMinimumSize(buttonSize);

				// combo box for selecting the type of new columns.
        String typeString = MinerApp
                .getText("CreateColumnsDialog_selectType"); //$NON-NLS-1$
        JLabel typeLabel = new JLabel(typeString);
        globalTypeComboBox = new JComboBox(dataTypes);
        globalTypeComboBox.setMinimumSize(buttonSize);
        globalTypeComboBox.setPreferredSize(buttonSize);
        typeLabel.setLabelFor(globalTypeComboBox);
        typeLabel.setDisplayedMnemonic(MinerApp.getText(
        		"CreateColumnsDialog_typeHotkey").charAt(0));

        // The table
        tableModel = new CCTableModel();
        tableModel
                .setColumnIdentifiers(new Object[] {
                        MinerApp.getText("NodeDialog_name"),
                        MinerApp.getText("NodeDialog_type"),
												MinerApp.getText("CreateColumnsDialog_columnCreationExpression")

                });
        table = new DialogTable(tableModel);
        table.getTableHeader().setReorderingAllowed(false);
        table.setRowSelectionAllowed(true);
        table.setRowHeight(25);
        // With auto-resize off the preferred widths below apply, 100 + 100 + 285 = 485 pixels, and
        // the scroll pane scrolls horizontally when narrower.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // plain text field editor for string cells
        table.setDefaultEditor(String.class, new DefaultCellEditor(
                new JTextField()));

        // A single combo box is shared as the type column's editor, offering the same four types
        // as the global selector.
        JComboBox typeComboBox = new JComboBox(dataTypes);
        int columnCount = tableModel.getColumnCount();
        // Columns are looked up by header text, which assumes the three localized header names are
        // distinct.
        for (int i = 0; i < columnCount; i++) {
            TableColumn column = table.getColumn(table.getColumnName(i));
            column.setCellRenderer(new LeftJustifiedStringRenderer());
            if (i == nameColumn) {
                column.setPreferredWidth(100);
            } else if (i == typeColumn) {
                column.setCellEditor(new DefaultCellEditor(typeComboBox));
                column.setPreferredWidth(100);
            } else {
								column.setPreferredWidth(285);
            }
        }

        JScrollPane scrollingTable = new JScrollPane(table);
        scrollingTable.setPreferredSize(new Dimension(400, 150));

        // panel to show column information.
        existVarPanel = createExistingColumnInformationPanel();

        // panel to show remove button and set string size
        removeColumnButton = new JButton(removeColumnAction);
        removeColumnButton.setPreferredSize(buttonSize);
        removeColumnButton.setMinimumSize(buttonSize);
        removeColumnButton.setMnemonic(MinerApp.getText(
        		"CreateColumnsDialog_removeColumnHotkey").charAt(0)); //$NON-NLS-1$
        removeColumnButton.setEnabled(false);
        // create set string size field
        JLabel stringSizeLabel = new JLabel(MinerApp
                .getText("CreateColumnsDialog_stringSize")); //$NON-NLS-1$
        stringSizeTextField = new JTextField(8);
        // InputIntegerDoc restricts what can be typed into the string size field.
        stringSizeTextField.setDocument(new InputIntegerDoc());
        stringSizeLabel.setDisplayedMnemonic(MinerApp.getText(
        		"CreateColumnsDialog_stringSizeHotkey").charAt(0));
        stringSizeLabel.setLabelFor(stringSizeTextField);


				JButton parseButton = new JButton( new AbstractAction("Parse Expressions")
					{
						public void actionPerformed(ActionEvent e)
						{
							tryParsingExpressions();
						}	
					}
				);

				parseButton.setMnemonic('P');



        // Laying out the GUI
        GridBagConstraints constraints = new GridBagConstraints();
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.add(createColumnButton);
        topPanel.add(Box.createGlue());
        topPanel.add(typeLabel);
        topPanel.add(Box.createHorizontalStrut(5));
        topPanel.add(globalTypeComboBox);
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        optionsPanel.add(topPanel, constraints);

        // Row 0 holds the buttons and type selector; the table, the remove/parse/size row and the
        // column information panel follow in rows 1 to 3.
        int gridy = 1;
        constraints.gridy = gridy++;
        constraints.weightx = 1;
        constraints.weighty = 0.5;
        constraints.insets = new Insets(10, 0, 10, 0);
        constraints.fill = GridBagConstraints.BOTH;
        optionsPanel.add(scrollingTable, constraints);

        JPanel midPanel = new JPanel();
        midPanel.setLayout(new BorderLayout());
        midPanel.add(removeColumnButton, BorderLayout.WEST);
				JPanel middle = new JPanel();
				middle.setLayout(new BoxLayout(middle,BoxLayout.X_AXIS));
				middle.add(Box.createGlue());
				middle.add(parseButton);
				middle.add(Box.createGlue());
				middle.add(stringSizeLabel);
				middle.add(Box.createHorizontalStrut(5));
        midPanel.add(middle,BorderLayout.CENTER);
        midPanel.add(stringSizeTextField, BorderLayout.EAST);
        constraints.gridy = gridy++;
        constraints.insets = new Insets(5, 0, 15, 0);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        optionsPanel.add(midPanel, constraints);

        constraints.gridy = gridy++;
        constraints.weightx = 1;
        // The column information panel gets weight 2 against the table's 0.5, so extra height goes
        // mostly to it.
        constraints.weighty = 2;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridheight = GridBagConstraints.REMAINDER;
        optionsPanel.add(existVarPanel, constraints);

        return optionsPanel;
    }

    private class CCTableModel extends DefaultTableModel {

        // Be sure to clear when restoring properties.
        public void clearTable() {
            // Clears dataVector directly and then fires one data-changed event so the table
            // redraws once instead of per row.
            dataVector.removeAllElements();
            fireTableDataChanged();
        }

    }

}
