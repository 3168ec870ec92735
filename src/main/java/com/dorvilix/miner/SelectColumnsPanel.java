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
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * A panel for selecting the columns for output of a node in a stream.
 */
public class SelectColumnsPanel extends JPanel {
  // keep track of the excluded columns (i.e. the ones with these types
  // will not be shown in the display
  private Vector excludedColumnTypes = new Vector();
  
  /**
   * Create a new panel for selecting columns.
   * @param okAction the action that is enabled when columns are added to the outgoing list
   */
  public SelectColumnsPanel(AbstractAction okAction) {
    // The action is stored before createActions runs, because the add action reads okAction when
    // it enables the ok button.
    this.okAction = okAction;
    // Actions must exist before createLayout, since the buttons are built from them and the key
    // listener calls removeAction.
    createActions();
    createLayout();
  }
  
  /**
   * Create a panel for selecting columns with headings for the two list boxes.
   * 
   * @param okAction the action to send to the ok button (determines
   * action in response to change of outputColumns list)
   * @param firstListTitle the title of the first list box
   * @param secondListTitle the title of the second list box
   */
  public SelectColumnsPanel(AbstractAction okAction, String firstListTitle,
      String secondListTitle) {
    this(okAction);
    // The labels exist only after createLayout has run inside this(okAction), so they can be
    // retitled here.
    incomingColumnsLabel.setText(firstListTitle);
    outgoingColumnsLabel.setText(secondListTitle);
    repaint();
  }
  
  /**
   * Create a panel for selecting columns.
   * 
   * @param okAction the action to send to the ok button (determines
   * action in response to change of outputColumns list)
   * @param firstListTitle the title of the first list box
   * @param secondListTitle the title of the second list box
   * @param newPropertyString the property to store the settings under (defaults to
   * <code>outgoingColumns</code>)
   */
  public SelectColumnsPanel(AbstractAction okAction, String firstListTitle,
        String secondListTitle, String newPropertyString) {
      this(okAction, firstListTitle, secondListTitle);
      // Set after the chained constructor, so the default property name is in place until this
      // line replaces it.
      propertyString = newPropertyString;
    }  

  /**
   * Create a panel for selecting columns.
   * 
   * @param okAction the action to send to the ok button (determines
   * action in response to change of outputColumns list)
   * @param newPropertyString the property to store the settings under (defaults to
   * <code>outgoingColumns</code>)
   */
  public SelectColumnsPanel(AbstractAction okAction, String newPropertyString) {
    this(okAction);
    propertyString = newPropertyString;
  }  
  
  /**
   * Set a column type that will not be displayed in the output or input portions
   * of this display.
   * @param type A column type
   */
  public void setExcludedColumnType(String type) {
    excludedColumnTypes.add(type);
  }
  
  /**
   * Populate the input and output lists from the information in the given node model.
   * 
   * @param model The model of the node being queried
   */
  public void restoreProperties(ActivityNodeModel model) {
    // clear the current values
    incomingListModel.removeAllElements();
    // Both lists are emptied first so that restoring twice does not duplicate entries.
    outgoingListModel.removeAllElements();
    
    // retrieve the properties
    XTProps props = model.getXTProps();
    
    // retrieve the meta data
    XTMetaData metaData = null;
    try {
      // Only the first input is read; if its metadata cannot be had, the user is told, both
      // lists stay empty and the stored columns are kept on save.
      metaData = model.getInputMetaData(0);
    } catch (Exception e) {
      AcceleratorOptionPane.showOKDialog(this, 
          MinerApp.getText("NodeDialog_cannotRestoreProperties"), MinerApp
          .getText("NodeDialog_propertiesNotRestored"), 0);
      e.printStackTrace();
    }
    columnsRestored = (metaData != null);
    
    // The three vectors are read by the same index, so they are assumed to have equal length and
    // column order.
    Vector names = columnsRestored ? metaData.getColumnNames() : new Vector();
    Vector types = columnsRestored ? metaData.getColumnTypes() : new Vector();
    Vector roles = columnsRestored ? metaData.getColumnRoles() : new Vector();
    
    // now get all the columns that are not currently outgoing columns to
    // populate incoming columns
    Vector propNames = columnsRestored ? props.getSubProperties(propertyString) : new Vector();
    // The second path element is overwritten per column, so a single array serves every property
    // lookup.
    String[] path = {propertyString, ""};
    
    // A column goes to the incoming list only if it is not an excluded type and has no stored
    // entry under the property.
    for (int i = 0; i < names.size(); i++) {
      // retrieve the column information
      String type = (String) types.get(i);

      // check if the column can be displayed
      if (!excludedColumnTypes.contains(type)) {
        // set the column name for the property path
        path[1] = (String) names.get(i);
        
        // check if the property already exists
        if (!props.isPathValid(path)) {
          // the column is not an outgoing column so add it to the incoming list
          String role = (String) roles.get(i);
        
          // The column's position in the input metadata is kept as the ordinal of the entry.
          incomingListModel.addElement(new NodeDialog.ColumnInformationObject(path[1], type, role,
              false, i));
        }
      }
    }
    // add the outgoing columns
    for (int i = 0; i < propNames.size(); i++) {
      // Stored names are taken in their stored order; names no longer present in the input are
      // silently dropped.
      String name = (String) propNames.get(i);
      
      // check if the column is still in the data cache
      int pos = metaData.nameToOrdinal(name);
      // A name that no longer maps to an input column gives -1 and is skipped, so stale settings
      // do not reappear.
      if (pos != -1) {
        // add the column to the list
        String type = metaData.getColumnType(name);
        
        // check if it is an excluded type
        if (!excludedColumnTypes.contains(type)) {
          // retrieve the role
          String role = metaData.getColumnRole(name);
          
          // The ordinal comes from the current metadata, not from the stored settings, so it
          // follows column reordering.
          outgoingListModel.addElement(new NodeDialog.ColumnInformationObject(name,
              type, role, false, pos));
        }
      }
    }
  }
  
  /**
   * Save the role settings in the given node model.
   * 
   * @param model the model of the node to save properties in
   */
  public void saveProperties(ActivityNodeModel model)  {
    // retrieve the properties
    XTProps props = model.getXTProps();
    
    // remove the current settings
    if (columnsRestored)
      props.removeProperty(new String[] {propertyString});

    // store the new information
    String path[] = {propertyString, "", ROLE_ATTRIBUTE_TAG};
    // The whole property subtree was removed above, so only the columns now in the outgoing list
    // survive a save.
    for (int i = 0, size = outgoingListModel.getSize(); i < size; i++) {
      // retrieve the column information object
      NodeDialog.ColumnInformationObject object = (NodeDialog.ColumnInformationObject) outgoingListModel
          .getElementAt(i);
      
      // store the data
      String name = object.getText();
      String type = object.getType();
      String role = object.getRole();
      // Each column is stored as a child of the property with its type as value, and its role
      // under a further child.
      props.set(propertyString, name, type);
      path[1] = name;
      // Reuses the path array; only the column name element changes from one iteration to the
      // next.
      props.set(path, role);
    }
  }
  
  /**
   * Return the array of information about the outgoing columns.
   * @return the array of column information objects for each outgoing column
   * in the list
   */
  public Object[] getOutputColumns() {
    return outgoingListModel.toArray();
  }
  
  /**
   * Return the array of information about the incoming columns.
   * @return the array of column information objects for each incoming column
   * in the list
   */
  public Object[] getInputColumns() {
    return incomingListModel.toArray();
  }
  
  /**
   * Return the array of names of the incoming columns.
   * @return the array of column names for the incoming column in the list
   */
  public String[] getInputColumnNames() {
    Object[] o = incomingListModel.toArray();
    String[] s = new String[o.length];
    for (int i = 0; i < o.length; i++) {
      // Every list element is taken to be a column information object; anything else would throw a
      // cast exception.
      s[i] = ((NodeDialog.ColumnInformationObject) o[i]).getText();
    }
    return s;
  }
  
  /**
   * Return the selected input columns.
   * @return the column information for the selected incoming columns in the list
   */
  public Object[] getSelectedInputColumns() {
    return incomingList.getSelectedValues();
  }
  
  /**
   * Return the selected input columns.
   * @return the names of the selected input columns in the list
   */
  public String[] getSelectedInputColumnNames() {
    Object[] o = incomingList.getSelectedValues();
    String[] s = new String[o.length];
    for (int i = 0; i < o.length; i++) {
      s[i] = ((NodeDialog.ColumnInformationObject)o[i]).getText();
    }
    return s;
  }
  
  /**
   * Add a list selection listener to the incoming column list.
   * 
   * @param listener the list selection listener
   */
  public void addListSelectionListenerToInputColumns(ListSelectionListener listener) {
    incomingList.addListSelectionListener(listener);
  }
  
  /**
   * Add a list selection listener to the outgoing column list.
   * 
   * @param listener the list selection listener
   */
  public void addListSelectionListenerToOutputColumns(ListSelectionListener listener) {
    outgoingList.addListSelectionListener(listener);
  }
  
  // initialise the actions for the panel
  public void createActions() {
    // create the actions
    addAction = new AbstractAction(MinerApp.getText(addString)) {
      public void actionPerformed(ActionEvent e) {
        if (!incomingListModel.isEmpty()) {
          // add the element to the outgoing model and remove it from the incoming
          // model
          Object[] values = incomingList.getSelectedValues();
          // Indices are taken before the selection is cleared, because clearing would leave
          // nothing to read.
          int[] indices = incomingList.getSelectedIndices();
          incomingList.getSelectionModel().clearSelection();
          outgoingListModel.addElements(values);
          // Indices refer to the incoming model, so they are removed from it after the values have
          // been copied out.
          incomingListModel.removeElementsAt(indices);
          // The outgoing list is re-sorted after every add, so the order of selection is not kept.
          outgoingScrollPane.sort();
          values = null;
          indices = null;
          
          // enable the ok button if required
          if (!outgoingListModel.isEmpty() && !okAction.isEnabled()) {
            // The ok button is enabled here and by add-all; the remove actions leave it as it is.
            okAction.setEnabled(true);
          }
          
          repaint();
          // Hook for subclasses to update button states after each list change.
          updateLists();
        }
      }
   };
   
   removeAction = new AbstractAction(MinerApp.getText(removeString)) {
      public void actionPerformed(ActionEvent e) {
        if (!outgoingListModel.isEmpty()) {
          // add the element to the incoming model and remove it from the outgoing
          // model
          Object[] values = outgoingList.getSelectedValues();
          int[] indices = outgoingList.getSelectedIndices();
          outgoingList.getSelectionModel().clearSelection();
          // Removing by index before adding back is safe because the values array was copied out
          // first.
          outgoingListModel.removeElementsAt(indices);
          incomingListModel.addElements(values);
          incomingScrollPane.sort();
          values = null;
          indices = null;
          
          repaint();
          updateLists();
          
          // the ok button is not disabled here, even if the outgoing list is now empty
        }
      }
   };
   
   addAllAction = new AbstractAction(MinerApp.getText(addAllString)) {
      public void actionPerformed(ActionEvent e) {
        // An empty incoming list does nothing, so updateLists is not called in that case.
        if (!incomingListModel.isEmpty()) {
          // add all the elements from the incoming list model to the outgoing
          // list model
          Object[] values = incomingListModel.toArray();
          // Like addAction, this enables the ok button, but it does not apply the column
          // type exclusions.
          outgoingListModel.addElements(values);
          incomingListModel.removeAllElements();
          outgoingScrollPane.sort();
          values = null;

          // enable the ok button if required
          if (!outgoingListModel.isEmpty() && !okAction.isEnabled()) {
            okAction.setEnabled(true);
          }

          updateLists();
        }
      }
   };
   
   removeAllAction = new AbstractAction(MinerApp.getText(removeAllString)) {
      public void actionPerformed(ActionEvent e) {
        if (!outgoingListModel.isEmpty()) {
          // move all the elements from the outgoing list model back to the incoming
          // list model
          Object[] objects = outgoingListModel.toArray();
          incomingListModel.addElements(objects);
          outgoingListModel.removeAllElements();
          incomingScrollPane.sort();
          objects = null;
          
          repaint();
          updateLists();
          
          // the ok button is not disabled here; that is left to the caller
        }
      }
   };
  }
  
  // create the layout of the panel
  private void createLayout() {
    setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    
    // set the border
    setBorder(BorderFactory.createCompoundBorder(BorderFactory
        .createTitledBorder(MinerApp.getText(selectColumnsString)),
        BorderFactory.createEmptyBorder(5, 5, 5 ,5)));
    
    // components of the panel
    Dimension listDim = new Dimension(100, 200);
    incomingColumnsLabel = new JLabel(MinerApp.getText(availableColumnsString) + ":");
    incomingListModel = new NodeDialog.DNDListModel();
    incomingList = new NodeDialog.DNDList(incomingListModel);
    NodeDialog.ColumnInformationRenderer renderer = new NodeDialog.ColumnInformationRenderer();
    incomingList.setCellRenderer(renderer);
    incomingList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    incomingScrollPane = new NodeDialog.SortingScrollPane(incomingList);
    incomingScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    incomingScrollPane.setPreferredSize(listDim);
    
    // layout the components
    constraints.anchor = GridBagConstraints.NORTHWEST;
    add(incomingColumnsLabel, constraints);
    constraints.gridy = 1;
    constraints.weighty = 1.0;
    constraints.weightx = 0.5;
    constraints.fill = GridBagConstraints.BOTH;
    // A gridheight of 0 is GridBagConstraints.RELATIVE, so the list spans down to the row next to
    // the last.
    constraints.gridheight = 0;
    add(incomingScrollPane, constraints);
    
    // create the buttons
    Dimension buttonSize = new Dimension(125, 25);
    
    JButton addButton = new JButton(addAction);
    addButton.setMnemonic(KeyEvent.VK_A);
    addButton.setPreferredSize(buttonSize);
    JButton removeButton = new JButton(removeAction);
    removeButton.setMnemonic(KeyEvent.VK_R);
    removeButton.setPreferredSize(buttonSize);
    JButton addAllButton = new JButton(addAllAction);
    addAllButton.setMnemonic(KeyEvent.VK_D);
    addAllButton.setPreferredSize(buttonSize);
    JButton removeAllButton = new JButton(removeAllAction);
    removeAllButton.setMnemonic(KeyEvent.VK_M);
    removeAllButton.setPreferredSize(buttonSize);
    
    // layout the buttons
    constraints.gridy = 1;
    constraints.gridx = 1;
    // Buttons occupy rows 1 to 4 of the middle column, one row each.
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    // The insets set here hold for every button until they are reset before the outgoing label.
    constraints.insets = new Insets(5, 10, 5, 10);
    add(addButton, constraints);
    constraints.gridy = 2;
    add(addAllButton, constraints);
    constraints.gridy = 3;
    add(removeButton, constraints);
    constraints.gridy = 4;
    add(removeAllButton, constraints);
    
    // add the outgoing components to the layout
     
    outgoingColumnsLabel = new JLabel(MinerApp.getText(selectedColumnsString) + ":");
    outgoingListModel = new NodeDialog.DNDListModel();
    outgoingList = new NodeDialog.DNDList(outgoingListModel);
    outgoingList.setCellRenderer(renderer);
    outgoingList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    outgoingScrollPane = new NodeDialog.SortingScrollPane(outgoingList);
    
    // add the listener for the list so that deletion actions can be performed
    outgoingList.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Backspace in the outgoing list behaves like pressing the remove button, but only while
        // that action is enabled.
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
          if (removeAction.isEnabled()) {
            removeAction.actionPerformed(new ActionEvent(SelectColumnsPanel.this,
                0, "Remove"));
          }
        }
      }
    });

    outgoingScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    outgoingScrollPane.setPreferredSize(listDim);
    // The outgoing label sits in row 0 of the third column, level with the incoming label.
    constraints.gridy = 0;
    constraints.gridx = 2;
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.fill = GridBagConstraints.NONE;
    add(outgoingColumnsLabel, constraints);
    constraints.gridy = 1;
    constraints.weightx = 0.5;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridheight = 0;
    add(outgoingScrollPane, constraints);
  }
  
  /**
   * Update the list selections during a list change.  This should be used to update
   * the enable/disable states of the buttons, for example.
   */
  public void updateLists() {
  }
  
  // keys for the text resources
  private static final String addString = "SelectColumnsPanel_add";
  private static final String addAllString = "SelectColumnsPanel_addAll";
  private static final String removeString = "SelectColumnsPanel_remove";
  private static final String removeAllString = "SelectColumnsPanel_removeAll";
  private static final String availableColumnsString = "SelectColumnsPanel_availableColumns";
  private static final String selectedColumnsString = "SelectColumnsPanel_selectedColumns";
  private static final String addHotkeyString = "SelectColumnsPanel_addHotkey";
  private static final String addAllHotkeyString = "SelectColumnsPanel_addAllHotkey";
  private static final String removeHotkeyString = "SelectColumnsPanel_removeHotkey";
  private static final String removeAllHotkeyString = "SelectColumnsPanel_removeAllHotkey";
  private static final String selectColumnsString = "SelectColumnsPanel_selectColumns";
  
  // default key for storing all the role related settings
  public static final String ROLE_ATTRIBUTE_TAG = "role";
  
  // default property for storing the selected columns
  public static final String OUTGOING_COLUMNS_ATTRIBUTE_TAG = "outgoingColumns";
  
  // hold the string used for storing all of the outgoing properties
  private String propertyString = OUTGOING_COLUMNS_ATTRIBUTE_TAG;
  
  // true when the lists were filled from the input metadata on the last restore
  private boolean columnsRestored = false;
  
  // holds the scroll panes
  protected NodeDialog.SortingScrollPane incomingScrollPane;
  protected NodeDialog.SortingScrollPane outgoingScrollPane;
  
  // columns available for selection
  protected NodeDialog.DNDListModel incomingListModel;
  protected NodeDialog.DNDList incomingList;
   
  protected NodeDialog.DNDListModel outgoingListModel;
  protected NodeDialog.DNDList outgoingList;
  
  private JLabel incomingColumnsLabel;
  private JLabel outgoingColumnsLabel;
  
  // define the actions for the panel
  private AbstractAction addAction;
  private AbstractAction removeAction;
  private AbstractAction addAllAction;
  private AbstractAction removeAllAction;
  
  // action to perform when a change occurs to the outgoing list
  private AbstractAction okAction;
}
