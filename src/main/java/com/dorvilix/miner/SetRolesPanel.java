/*
 * Lets a user give one input column the dependent role by moving it between the available list and
 * a single-entry dependent list. The available and independent lists come from the base panel.
 * restoreProperties rebuilds the dependent list from the saved "columnRoles" sub-properties, and
 * saveProperties writes the first dependent column back. The add, remove and auto-fill actions
 * move column objects between the list models and fire DEPENDENT_CHANGE whenever the dependent
 * column changes. dependentType limits which column type may become dependent; an empty string
 * lets any type through.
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
import javax.swing.JScrollPane;

/**
 * The SetRolesPanel component is meant to be used in conjunction with a
 * NodeDialog object.  Using the action classes which the component provides, a
 * user can then drag columns from one list to another in order to assign them
 * the desired role in the node's operation.
 *
 */

public class SetRolesPanel extends SetRolesPanelBase {


  /**
   * Creates the panel; an empty dependent type accepts a dependent column of
   * any type.
   */

  public SetRolesPanel(AbstractAction okAction) {
    // By default any column type can be dependent and interactions are allowed.
    this(okAction, "", true);
  }

  public SetRolesPanel(AbstractAction okAction, boolean allowInteractions) {
    this(okAction, "", allowInteractions);
  }

  public SetRolesPanel(AbstractAction okAction, String dependentType) {
    this(okAction, dependentType, true);
  }

  public SetRolesPanel(AbstractAction okAction, String dependentType, boolean allowInteractions) {
    super(allowInteractions);
    // Field initializers run once super() returns, so the field already holds "" here and is then
    // overwritten with the argument.
    this.dependentType = dependentType;
    createLayout();
  }

  /**
   * Change type requirement for dependent variable on the fly.
   */
  public void changeDependentType(String type) {
    // Only later adds and auto-fills check the new type; a column already in the dependent list is
    // not checked again.
    dependentType = type;
  }


  /**
   * This method is called when a dialog is opened.  The columns in the input
   * meta data are examined and placed in the available list.  Then, the columns
   * which were already assigned roles based on previous properties are moved to
   * the appropriate lists.
   */
  public void restoreProperties(ActivityNodeModel node) {
	    // The dependent list is cleared first so that reopening the dialog does not add the saved
	    // dependent column a second time.
	    dependentListModel.removeAllElements();
    	// The loop below removes restored columns from availableListModel, so that list must
    	// already be filled once this call returns.
    	super.restoreProperties(node);
    	XTProps props = node.getXTProps();
    	int count;
    	String name;
    	XTMetaData md = null;
    	try {
    		// If the metadata for input 0 cannot be read, an error is shown and the method returns
    		// with the dependent list left empty.
    		md = node.getInputMetaData(0);
    	}
    	catch (Exception e) {
    		AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"), MinerApp.getText("NodeDialog_propertiesNotRestored"), JOptionPane.ERROR_MESSAGE);
    		e.printStackTrace();
    		return;
    	}
    	Vector columnNames, columnTypes, columnRoles;
    	columnNames = md.getColumnNames();
    	columnTypes = md.getColumnTypes();
    	columnRoles = md.getColumnRoles();
    	Vector colNames = null, colRoles = null;
    	// colNames and colRoles are parallel vectors, so an index found in colNames picks the
    	// matching saved role in colRoles.
    	colNames = props.getSubProperties("columnRoles");
    	colRoles = props.getSubPropertyValues("columnRoles");
    	int colMDSize = columnNames.size();
    	String colType, colRole;
    	for(count = 0; count < colMDSize; count++) {
    		colType = (String) columnTypes.get(count);
    		if(this.excludedColumnTypes.contains(colType)) {
    			continue;
    		}
    		name = (String) columnNames.get(count);
    		// A result of -1 means the column has no saved role and is left where it is.
    		int index = colNames.indexOf(name);
    		if(index != -1) {
    			colRole = (String) colRoles.get(index);
      			if(colRole.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
      				// The term takes its type and role from the current metadata, not from the
      				// saved value, together with its metadata position. Each column whose saved
      				// role is dependent is added.
      				dependentListModel.addElement(new NodeDialog.ModelTerm(name,colType, (String) columnRoles.get(count), count));
      				boolean finished = false;
      				int i, size = availableListModel.size();
      				// Scans the available list for the first entry with the same text, removes it
      				// and stops. If no entry matches, nothing is removed.
      				for(i=0; ((i< size) && (!finished));i++) {
      					if(((NodeDialog.ModelTerm) availableListModel.get(i)).getText().equals(name)) {
      						availableListModel.removeElementAt(i);
      						finished = true;
      					}
      				}
      			}
    		}
    	}
    }


  /**
   * Saves properties for the SetRolesPanel component in an XTProps object.
   */
  public void saveProperties(ActivityNodeModel node) {
	    super.saveProperties(node);
	    NodeDialog.ColumnInformationObject ciObject = null;
	    XTProps props = node.getXTProps();
	    // Only the first dependent entry is written. If the list is empty, no dependent role is
	    // stored here.
	    if(!dependentListModel.isEmpty()) {
	      ciObject = (NodeDialog.ColumnInformationObject) dependentListModel.firstElement();
	      props.set("columnRoles", ciObject.getText(), XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
	    }
  }

  private void fireDependentChange(String name) {
    // The old value is always null. A removal passes null as the new value too, and the event
    // still fires because PropertyChangeSupport skips only equal non-null values.
    firePropertyChange(DEPENDENT_CHANGE, null, name);
  }

  /**
   * Initializes this set of actions used by the panel.
   */
  public void createActions() {
    super.createActions();
    addDependentAction = new AbstractAction(addDependentString) {
      public void actionPerformed(ActionEvent e) {
    	// Adding does nothing while a dependent column is already present, which keeps at most
    	// one.
    	if(dependentListModel.getSize() < 1) {
    		int index = availableList.getSelectedIndex();
            if(index >= 0) {
              // The selection is cleared before the entry moves, so no stale index stays selected
              // after the removal.
              availableList.getSelectionModel().clearSelection();
              NodeDialog.ColumnInformationObject o = (NodeDialog.ColumnInformationObject) availableListModel.getElementAt(index);
              // The column is moved only if its type equals dependentType or dependentType is
              // empty. For example, with dependentType "A", a column of type "B" stays available
              // and an error is shown.
              if(o.getType().equals(dependentType) || dependentType.equals("")) {
            	  availableListModel.removeElementAt(index);
            	  dependentListModel.addElement(o);
            	  fireDependentChange(o.getText());
              }
              else {
            	  MinerApp.displayError(MinerApp.getText("SetRolesPanel_actionNotSuccesful"), MinerApp.getText(SetRolesPanel.dependentVariableErrorString));
              }
              repaint();
            }
    	}
      }
    };
    removeDependentAction = new AbstractAction(removeDependentString) {
      public void actionPerformed(ActionEvent e) {
    	if(dependentListModel.getSize() > 0) {
	          int index = dependentList.getSelectedIndex();
   	          if(index >= 0) {
       	        dependentList.getSelectionModel().clearSelection();
	            NodeDialog.ColumnInformationObject o =
	              (NodeDialog.ColumnInformationObject) dependentListModel.getElementAt(index);
	            dependentListModel.removeElementAt(index);
	            availableListModel.addElement(o);
	            // Sorting puts the returned column back in order instead of leaving it at the end
	            // of the list.
	            availableScrollPane.sort();
	            fireDependentChange(null);
	            repaint();
	          }
    	}
      }
    };
    autoFillAction = new AbstractAction("Auto >>") {
      public void actionPerformed(ActionEvent e) {
        // The contents are copied to an array and the list is cleared, so every column can be
        // re-added or moved in its original order.
        Object[] temp = availableListModel.toArray();
        availableListModel.removeAllElements();
        // Listeners on both lists are detached while the lists are rebuilt, so no event fires for
        // each element. The dependent list keeps its listeners.
        availableListModel.removeListDataListeners();
        independentListModel.removeListDataListeners();
        for(int i=0; i<temp.length; i++) {
          NodeDialog.ColumnInformationObject o = (NodeDialog.ColumnInformationObject) temp[i];
          String role = o.getRole();
          boolean removeFromAvailable = true;
          // Only the first column with the dependent role and a matching type is moved, and only
          // if the dependent list is still empty. Any other such column stays available.
          if(role.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
        	if(dependentListModel.getSize() < 1) {
        		if(o.getType().equals(dependentType) || dependentType.equals("")) {
        			removeFromAvailable = false;
        			dependentListModel.addElement(o);
        			fireDependentChange(o.getText());
        		}
        	}
          }
          // Each column with the independent role is moved. Columns already in the independent
          // list are kept.
          if(role.equals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG)) {
            removeFromAvailable = false;
            independentListModel.addElement(o);
          }
          // The interactions button is enabled once the independent list holds two or more
          // columns, and only when interactions are allowed.
          if(independentListModel.getSize() > 1 && allowInteractions) {
                interactionsButton.setEnabled(true);
          }
          if (removeFromAvailable) {
            availableListModel.addElement(o);
          }
        }
        // Listeners are attached again, and one contents-changed notice per list replaces the
        // events that were skipped.
        availableListModel.undoRemoveListDataListeners();
        independentListModel.undoRemoveListDataListeners();
        availableListModel.listContentsChanged();
        independentListModel.listContentsChanged();
      }
    };
  }

    /**
     * Called in the constructor, this method places the components in the desired
     * locations in the panel.
     */
    private void createLayout() {
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(MinerApp.getText("SetRolesPanel_variables")), BorderFactory.createEmptyBorder(10, 10, 10, 10)));

      NodeDialog.ColumnInformationRenderer listRenderer = new NodeDialog.ColumnInformationRenderer();

      // The available list sits at grid cell (0,0). The other parts are placed in columns to its
      // right.
      addAvailableScrollPane(this, listRenderer, 0, 0);

      // Add the Dependent Variable components (choose column for the response panel)
      GridBagConstraints gbc = new GridBagConstraints();
      // Both move buttons share row 1: "<<" at column 6 and ">>" at column 8.
      gbc.gridx = 6;
      gbc.gridy = 1;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets = new Insets(0, 5, 0, 5);

      // Add the << button
      JButton button = null;
      button = new JButton(removeDependentAction);
      add(button, gbc);

      gbc.gridx = 8;
      button = new JButton(addDependentAction);
      add(button, gbc);

      JLabel label = new JLabel(MinerApp.getText("SetRolesPanel_dependent") + ":");
      label.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));
      dependentListModel = new NodeDialog.DNDListModel();
      dependentList = new NodeDialog.DNDList(dependentListModel);
      dependentList.setCellRenderer(listRenderer);
      dependentList.addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          // Backspace runs the remove action only while it is enabled. The event built here is
          // ignored by that action.
          if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE &&
                 removeDependentAction.isEnabled()) {
        	removeDependentAction.actionPerformed(new ActionEvent(SetRolesPanel.this,
        			0, "Remove"));
          }
        }
      });

      JScrollPane pane = new JScrollPane(dependentList);
      // Scrollbars are off and the height is small because the list holds at most one column.
      pane.setPreferredSize(new Dimension(125, 20));
      pane.setBorder(BorderFactory.createLoweredBevelBorder());
      pane.setHorizontalScrollBarPolicy(
          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

      pane.setVerticalScrollBarPolicy(
          JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            // The label goes at row 0 and the list pane directly below it at row 1. Both start at
            // column 10 and span 5 columns.
            gbc.gridx = 10;
      gbc.gridy = 0;
      gbc.gridwidth = 5;
      gbc.anchor = GridBagConstraints.NORTH;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.fill = GridBagConstraints.BOTH;
      add(label, gbc);
      gbc.gridy = 1;
      add(pane, gbc);

      // The independent list is placed at column 6, row 2, below the move buttons.
      addIndependentScrollPane(this, listRenderer, 6, 2);
    }

  /**
   * An empty string means no type restriction.
   */
  private String dependentType = "";


  /************************** String Constants **********************************/
  private static final String dependentVariableErrorString = "SetRolesPanel_dependentVariableError";
  private static final String dependentString = "SetRolesPanel_dependent";
  private static final String addDependentString = ">>";
  private static final String removeDependentString = "<<";

  /**************************** Listeners **************************************/
  /* Property change fired when a column is moved into or out of the dependent
   * list.
   */
  public static final String DEPENDENT_CHANGE = "dependentChange";

  /*****************************************************************************/

  private JList dependentList;

  private NodeDialog.DNDListModel dependentListModel;
  private AbstractAction addDependentAction, removeDependentAction;

}
