/*
 * Builds the settings dialog for a transpose node from one shared instance. It holds a roles
 * panel, where input columns are sorted into an available list, a transpose-columns (independent)
 * list and a column-names (dependent) list, plus a maximum-rows text field. restoreProperties
 * fills the lists from the node's input metadata and its stored "columnRoles" sub-properties, then
 * loads max rows; saveProperties writes the roles and max rows back to the node's properties.
 * Buttons, Backspace and the Auto action move entries between the lists, and every path into the
 * dependent list admits only string or categorical columns. restoreProperties and saveProperties
 * dereference fields that are only assigned in createOptionsPanel, so that method must have run
 * first.
 */
package com.dorvilix.miner;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The constructor is private, so the only way to get this dialog is getInstance, and every caller
 * shares one object together with the lists and text field built for it.
 */
public class TransposeDialog extends NodeDialog {
    
    /**
     * Assigned in createOptionsPanel; null until then.
     */
    private TransposeSetRolesPanel setRolesPanel;
    /**
     * Holds the max-rows value as free text; saveProperties stores it without parsing.
     */
    private JTextField maxRowsTextField;    

	/**
	 * Creates the instance lazily on the first call and returns the same object on every later
	 * call.
	 */
	public static TransposeDialog getInstance() {
		if (instance == null)
			instance = new TransposeDialog();
		
		return instance;
	}

    /**
     * Roles panel with three lists: the available list and independent list come from
     * SetRolesPanelBase, and the dependent list, which names the column whose values become the
     * new column names, is built here in createLayout.
     */
    private class TransposeSetRolesPanel extends SetRolesPanelBase {
    
        /**
         * Only its first element is written back by saveProperties, so any extra entries are not
         * stored.
         */
        private DNDListModel dependentListModel;
        private JList dependentList;
        /**
         * These two actions become the arrow buttons in createLayout and must be set before that
         * method runs, or the buttons are built without them.
         */
        protected AbstractAction addDependentAction, removeDependentAction;
    
        /**
         * Resource keys passed to MinerApp.getText for the independent list title and the
         * dependent list label.
         */
        private static final String 
            tIndependentString = "TransposeDialog_transposeColumns",
            dependentString = "TransposeDialog_columnNames";
        /**
         * Button captions; ">>" is also the caption of addIndependentAction.
         */
        private static final String
            addDependentString = ">>",
            removeDependentString = "<<";
        
        
        public TransposeSetRolesPanel(AbstractAction okAction) {
            super(false);
            // createLayout builds the dependent list and model that restoreProperties and
            // saveProperties use, so it runs in the constructor.
            createLayout();
        }

        /**
         * Rebuilds all three lists from scratch: each input column goes to the list its stored
         * role asks for if that role is allowed, and to the available list otherwise.
         */
        public void restoreProperties(ActivityNodeModel model) {
            // Clearing first means a repeated restore does not duplicate entries.
            independentListModel.removeAllElements();
            dependentListModel.removeAllElements();
            availableListModel.removeAllElements();
            
            XTProps props = model.getXTProps();
            XTMetaData metaData = null;

            // get input meta data
            try {
                // Reads the metadata of input 0, the only input this dialog looks at.
                metaData = model.getInputMetaData(0);
            } catch (Exception e) {
                AcceleratorOptionPane.showOKDialog
                        (this, 
                        MinerApp.getText("NodeDialog_cannotRestoreProperties"), 
                        MinerApp.getText("NodeDialog_propertiesNotRestored"), 
                        JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
                // If the input metadata cannot be read, the lists stay empty after the error
                // dialog, and the stored roles are kept on save.
            }
            // When the metadata is missing, the empty vectors below make the loop run zero times.
            columnsRestored = (metaData != null);

            // fetch available data
            Vector names = columnsRestored ? metaData.getColumnNames() : new Vector();
            Vector types = columnsRestored ? metaData.getColumnTypes() : new Vector();
            Vector roles = columnsRestored ? metaData.getColumnRoles() : new Vector();
            
            // fetch properties
            Vector propNames = props.getSubProperties("columnRoles");
            // propNames and propRoles are parallel, so the index found for a column name in
            // propNames selects its stored role in propRoles.
            Vector propRoles = props.getSubPropertyValues("columnRoles");
                        
            int size = names.size();
            String propRole;
            // names, types and roles are read by the same index i, which is also passed to the
            // ModelTerm as the column position.
            for (int i = 0; i < size; i++) {
                String type = (String)types.get(i);
                String name = (String)names.get(i);
                
                ModelTerm term = 
                    new ModelTerm(name, type, (String)roles.get(i), i);
                    
                // A column with no stored role is simply available.
                int index = propNames.indexOf(name);
                if (index == -1) {
                    availableListModel.addElement(term);
                } else {    // role found, get it
                    propRole = (String)propRoles.get(index);
                    // determine appropriate target for each propRole
                    if (propRole.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
                        // Only the first stored dependent that is a string or categorical column
                        // is accepted; for example, with string columns A and B both stored as
                        // dependent, A becomes the column-names column and B goes to available.
                        if (dependentListModel.isEmpty()) {  // check if kosher
                            if ( type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) ||
                                 type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG) )
                            {
                                dependentListModel.addElement(term);
                            } else {
                                availableListModel.addElement(term);
                            }
                        // not empty, put in available
                        } else {
                            availableListModel.addElement(term);
                        }
                    // independent
                    } else if ( propRole.equals
                        (XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG) ) 
                    {
                        // Independent roles are accepted with no type check here, unlike the add
                        // button, which keeps the list to one type.
                        independentListModel.addElement(term);
                    } else {
                        availableListModel.addElement(term);
                    }
                }
            }
        }
        
        
        /**
         * Empties the available list before delegating to the base save, then records the
         * column-names role; after this call the available list stays empty until
         * restoreProperties refills it.
         */
        public void saveProperties(ActivityNodeModel model) {
            
            availableListModel.removeAllElements();
            super.saveProperties(model);
            
            XTProps props = model.getXTProps();

            ColumnInformationObject object = null;
            // Only the first dependent entry is stored, keyed by its getText value under
            // "columnRoles".
            if (!dependentListModel.isEmpty()) {               // dependents
                object = (ColumnInformationObject)dependentListModel.firstElement();
                props.set
                   ("columnRoles", 
                    object.getText(),
                    XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
            }
        }
        
        
        /**
         * Create the actions that will be associated with the user controls.
         */
        public void createActions() {
            
            // hook up actions to enable appropriate buttons/menu items
            addIndependentAction = new AbstractAction (addDependentString) {
                // Moves the selected available columns into the independent list, but only those
                // whose type matches the list's existing type.
                public void actionPerformed(ActionEvent e) {
                    
                    // With nothing selected the action does nothing.
                    if (!availableList.isSelectionEmpty()) {
                        
                        // Listeners are detached for the bulk move and reattached afterwards, and
                        // the listContentsChanged calls then send one update for each model.
                        availableListModel.removeListDataListeners();
                        independentListModel.removeListDataListeners();
                        Object[] vals = availableList.getSelectedValues();
                        int[] ind = availableList.getSelectedIndices();
                        availableList.getSelectionModel().clearSelection();
                        
                        // The required type comes from the first entry already in the independent
                        // list, or from the first selected column when the list is empty; for
                        // example, with the list holding continuous columns, a selected string
                        // column is left behind.
                        String acceptableType = ((ColumnInformationObject)vals[0]).getType();
                        if (!independentListModel.isEmpty())
                            acceptableType = ((ColumnInformationObject)independentListModel.get(0)).getType();
                            
                        // A rejected column has its index set to -1 so the removal loop below
                        // leaves it in the available list.
                        for (int i=0; i< vals.length; i++) {
                            ColumnInformationObject obj = (ColumnInformationObject)vals[i];
                            if (obj.getType().equals(acceptableType))
                                independentListModel.addElement(obj);
                            else
                                ind[i] = -1;
                        }
                        vals = null;
                        // Removing from the highest index down keeps the lower indices valid: with
                        // ind = {1, -1, 4}, element 4 is removed first and then element 1.
                        for (int i = ind.length - 1; i >= 0; i--) {
                            if (ind[i] > -1)
                                availableListModel.removeElementAt(ind[i]);
                        }
                        ind = null;
                        availableListModel.undoRemoveListDataListeners();
                        independentListModel.undoRemoveListDataListeners();
                        TransposeSetRolesPanel.this.repaint();
                        
                        // make sure we update...
                        availableListModel.listContentsChanged();
                        independentListModel.listContentsChanged();
                        
                    } 
                }
            };
            
            // Moves all selected independent columns back to the available list, whatever their
            // type.
            removeIndependentAction = new AbstractAction (removeDependentString) {
                public void actionPerformed(ActionEvent e) {
                    
                    if (!independentList.isSelectionEmpty()) {
                        Object[] values = independentList.getSelectedValues();
                        int[] indices = independentList.getSelectedIndices();
                        
                        independentList.getSelectionModel().clearSelection();
                        
                        independentListModel.removeListDataListeners();
                        availableListModel.removeListDataListeners();
                        
                        for (int i=0; i<values.length; i++) {
                            // Selected indices come in ascending order and each removal shifts the
                            // later elements up by one, so subtracting i corrects them: for
                            // indices {2, 5}, element 2 is removed and then element 5 - 1 = 4.
                            independentListModel.removeElementAt(indices[i] - i);
                            availableListModel.addElement(values[i]);
                        }
                        
                        independentListModel.undoRemoveListDataListeners();
                        availableListModel.undoRemoveListDataListeners();
                        
                        // Sorting restores the available list's order after the returned columns
                        // were appended at its end.
                        availableScrollPane.sort();
                        TransposeSetRolesPanel.this.repaint();
                        
                        // make sure we update...
                        independentListModel.listContentsChanged();
                        availableListModel.listContentsChanged();
                        
                        indices = null;
                        values = null;
                    }
                }
            };
        
            // Moves just one selected column, the first string or categorical one in selection
            // order, into the dependent list; the others stay selected-and-cleared in available.
            addDependentAction = new AbstractAction (addDependentString) {
                public void actionPerformed(ActionEvent e) {
                    
                    if (!availableList.isSelectionEmpty()) {
                        Object[] vals = availableList.getSelectedValues();
                        int[] ind = availableList.getSelectedIndices();
                        availableList.getSelectionModel().clearSelection();
                
                        for (int i=0; i< vals.length; i++) {
                            ColumnInformationObject obj = (ColumnInformationObject)vals[i];
                            String type = obj.getType();
                            if (type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) ||
                                type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
                            {
                                dependentListModel.addElement(obj);
                                // ind[i] is still valid because the loop stops after this single
                                // removal.
                                availableListModel.removeElementAt(ind[i]);
                                break;
                            }
                        }
                
                        TransposeSetRolesPanel.this.repaint();
                        // make sure we update...
                        availableListModel.listContentsChanged();
                        dependentListModel.listContentsChanged();
                    } 
                }
            };
            
            // Returns the selected column-names entry to the available list; it does nothing when
            // the list is empty or nothing is selected.
            removeDependentAction = new AbstractAction (removeDependentString) {
                public void actionPerformed(ActionEvent e) {
                    if (dependentListModel.getSize() > 0) {
                        int selectedIndex = dependentList.getSelectedIndex();
                        if (selectedIndex >= 0) {
                            dependentList.getSelectionModel().clearSelection();
                            ColumnInformationObject selectedObject = 
                                (ColumnInformationObject)dependentListModel.getElementAt(selectedIndex);
                            
                            dependentListModel.removeElementAt(selectedIndex);
                            availableListModel.addElement(selectedObject);
                            
                            // Keeps the available list ordered after the returned column was
                            // appended.
                            availableScrollPane.sort();
                            TransposeSetRolesPanel.this.repaint();
                        }
                    }
    
               
                }
            };
            
            // Distributes every available column at once, first by the role recorded in its
            // metadata and, if that moves nothing, by its type.
            autoFillAction = new AbstractAction ("Auto >>") {
                public void actionPerformed(ActionEvent e) {
                    // Takes a snapshot of the entries before clearing, so the loop works on the
                    // copy while the model is refilled.
                    Object[] values = availableListModel.toArray();
                    
                    // The clear happens before the listeners are detached, so they are notified of
                    // it.
                    availableListModel.removeAllElements();
                    
                    availableListModel.removeListDataListeners();
                    independentListModel.removeListDataListeners();
                    // Set when any column goes to the dependent or independent list; it decides
                    // whether the type-based fallback runs.
                    boolean anyMoved = false;
                    for (int i=0; i<values.length; i++) {
                        ColumnInformationObject object = (ColumnInformationObject)values[i];
                        String role = object.getRole();
                        String type = object.getType();
                        // A dependent role only counts when the dependent list is still empty and
                        // the column is string or categorical; otherwise the column stays
                        // available.
                        if (role.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
                            // make sure we have a suitable dependent
                            if (dependentListModel.getSize() == 0 && 
                               (type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG) ||
                                type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) ) ) 
                            {
                                anyMoved = true;
                                dependentListModel.addElement(object);
                            // not empty, put in available
                            } else {
                                availableListModel.addElement(object);
                            }
                        } else if (role.equals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG)) {
                            anyMoved = true;
                            independentListModel.addElement(object);
                        } else {
                            availableListModel.addElement(object);
                        }
                    }
                    
                    // if no roles specified for the variables, then
                    // we want autofill to work anyway:
                    if (!anyMoved) {
                        
                        // first, put everything back in available list
                        // keep track of fields, available non-set fields
                        availableListModel.removeAllElements();
                        
                        // then move things to appropriate lists
                        for (int i=0; i<values.length; i++) {
                            // Fallback by type: the first string or categorical column becomes the
                            // column-names column, continuous columns become transpose columns,
                            // and everything else stays available; for example, columns (string S,
                            // continuous X, string T) give dependent S, independent X, available
                            // T.
                            ColumnInformationObject object = (ColumnInformationObject)values[i];
                            String type = object.getType();
                            // put first ordered, nominal into dependent
                            if ( type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG) || 
                                 type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
                            {
                                if (dependentListModel.getSize() == 0) {
                                    dependentListModel.addElement(object);
                                } else {
                                    availableListModel.addElement(object);
                                }
                            // put doubles into independent
                            } else if (type.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {
                                independentListModel.addElement(object);
                            // dump rest into available
                            } else {
                                availableListModel.addElement(object);
                            }  
                        }
                    }
                    // Reattaches the listeners removed before the loops and then forces one
                    // refresh for each of the two models.
                    availableListModel.undoRemoveListDataListeners();
                    independentListModel.undoRemoveListDataListeners();
                
                    // make sure we update...
                    availableListModel.listContentsChanged();
                    independentListModel.listContentsChanged();
                }
            };
        }
        
        /**
         * Grid layout: the available list occupies column 0, the arrow buttons sit in columns 6
         * and 8 of row 1, the dependent label and list sit in column 10, and the independent list
         * sits at column 6, row 2.
         */
        private void createLayout() {
            setLayout(new GridBagLayout());
            
            setBorder(BorderFactory.createCompoundBorder
                (BorderFactory.createTitledBorder
                    (MinerApp.getText("SetRolesPanel_variables")), 
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
            
            ColumnInformationRenderer renderer = 
                new ColumnInformationRenderer();
        
            // variables/scroll pane
            addAvailableScrollPane
                (this, renderer, 0, 0);
        
            // buttons
            GridBagConstraints constraints = new GridBagConstraints();
        
            // These constraints are reused: the first button is added at gridx 6, and only gridx
            // changes before the second is added at gridx 8.
            constraints.gridx = 6;
            constraints.gridy = 1;
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = new Insets(0, 5, 0, 5);
            
            // removing button
            add(new JButton(removeDependentAction), constraints);
            
            // adding button
            constraints.gridx = 8; 
            add(new JButton(addDependentAction), constraints);
        
            // dependents/scroll pane
            JLabel dependentLabel = new JLabel
                (MinerApp.getText(dependentString) + ":");
            dependentLabel.setBorder(BorderFactory.createEmptyBorder
                (0, 0, 5, 0));
        
            // The model and list are created here rather than as field initialisers, so they exist
            // only after createLayout has run.
            dependentListModel = new DNDListModel();
            dependentList = new DNDList(dependentListModel);
            dependentList.setCellRenderer(renderer);
            // Backspace in the dependent list triggers the same removal as the "<<" button, but
            // only while that action is enabled.
            dependentList.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                        if (removeDependentAction.isEnabled()) {
                            removeDependentAction.actionPerformed
                                (new ActionEvent
                                    (TransposeSetRolesPanel.this, 
                                     0, "Remove"));
                        }
                    }
                }
            }
            );
            
            JScrollPane dependentScrollPane = new JScrollPane(dependentList);
            // With a height of 20 and both scroll bars turned off, the pane shows roughly one row,
            // which suits a single column-names entry.
            dependentScrollPane.setPreferredSize(new Dimension(125, 20));
            dependentScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
            dependentScrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
            dependentScrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_NEVER );
                    
            // The label goes in row 0 and the list in row 1, both spanning five columns from gridx
            // 10; fill BOTH lets the list stretch.
            constraints.gridx = 10;
            constraints.gridy = 0;
            constraints.gridwidth = 5;
            constraints.anchor = GridBagConstraints.NORTH;
            constraints.insets = new Insets(0, 0, 0, 0);
            constraints.fill = GridBagConstraints.BOTH;
            add(dependentLabel, constraints);
            constraints.gridy = 1;
            add(dependentScrollPane, constraints);
            
            // The independent list is placed at column 6, row 2, below the arrow buttons.
            addIndependentScrollPane
                (this, renderer, 6, 2, MinerApp.getText(tIndependentString));
         }
    } 
    
    /**
    * Overrides superclass behavior to restore properties
    */
	public void restoreProperties() {
        // The base restore runs first, then the roles panel reloads its lists from the same node
        // model.
        super.restoreProperties();
        
        setRolesPanel.restoreProperties(getNodeModel());
        
        // Falls back to the node's default when no max-rows value is stored.
        int mrows = getNodeModel().getXTProps().getInt(
            TransposeEngineNode.MAX_ROWS_ATTRIBUTE_TAG,
            TransposeEngineNode.DEFAULT_MAX_ROWS);
        maxRowsTextField.setText(Integer.toString(mrows));
        
	}

    
	/** 
	 * Overrides superclass behavior to save properties
	 */
	public void saveProperties() throws NodeDialog.DialogException {
        // Order: base properties first, then column roles, then max rows.
        super.saveProperties();
		setRolesPanel.saveProperties(getNodeModel());
        String str = maxRowsTextField.getText();
        // Empty text leaves any stored value unchanged; non-empty text is stored exactly as typed.
        if (str.length()>0) {
            getNodeModel().getXTProps().set(
                TransposeEngineNode.MAX_ROWS_ATTRIBUTE_TAG, 
                str);
        }
	}

	/**
	 * Creates the roles panel and the max-rows field that restoreProperties and saveProperties
	 * later use, and lays them out in two rows.
	 */
	public JPanel createOptionsPanel() {
		JPanel panel;
		
		panel = new JPanel(new GridBagLayout());

		setRolesPanel = new TransposeSetRolesPanel(okAction);
        maxRowsTextField = new JTextField(10);
        JLabel maxRowsLabel = new JLabel(MinerApp.getText
            ("TransposeDialog_maxRows"));
        // The mnemonic is the first character of the localized hotkey text, and setLabelFor makes
        // it focus the text field.
        maxRowsLabel.setDisplayedMnemonic(MinerApp.getText(
            "TransposeDialog_maxRowsHotkey").charAt(0));
        maxRowsLabel.setLabelFor(maxRowsTextField);
    
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setBorder(
          BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(
                MinerApp.getText("TransposeDialog_overflow")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
                
        // One constraints object is reused for both panels, so anchor, fill, weights and grid
        // position are set again before the second group of adds.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        gbc.weighty = 1.0;
        gbc.gridy = 0;
        gbc.gridx = 0;
        optionsPanel.add(maxRowsLabel, gbc);
        gbc.gridx++;
        gbc.weightx = 1.0;
        // weightx 1.0 lets the text field take the row's spare width while the label keeps its
        // preferred size.
        optionsPanel.add(maxRowsTextField, gbc);
        
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridy = 0;
        gbc.gridx = 0;
        // weighty 1.0 gives the roles panel all extra height, while the options panel below gets
        // weighty 0 and keeps its preferred height.
        panel.add(setRolesPanel, gbc);

        gbc.weighty = 0.0;
        gbc.gridy++;
        panel.add(optionsPanel, gbc);

		return panel;
	}
	
	/**
	 * Private so that only getInstance creates the dialog; it opens at 510 by 500, cannot be
	 * shrunk below that and can be resized larger.
	 */
	private TransposeDialog() {
		super();
		
		Dimension dim = new Dimension(510, 500);

		setMinimumSize(dim);
		setSize(dim);
		setResizable(true);
	}

	/**
	 * Shared instance; it stays null until the first getInstance call.
	 */
	static private TransposeDialog instance = null;
}
