/*
 * Backs a singleton Swing dialog where the user sorts input columns into an available list, a
 * group list, a key list and a single value column, and sets a prune-empty-columns checkbox.
 * getSelectColumnsPanel creates the four list models, so it has to run before restoreProperties or
 * saveProperties touch them. It also builds its buttons from the action fields, so createActions
 * has to run first or the buttons get no action. restoreProperties refills the lists from the
 * input metadata and stored properties, and saveProperties writes the list contents back into the
 * same property tags.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class UnstackDialog extends NodeDialog {

  private NodeDialog.SortingScrollPane availableScrollPane;
  private NodeDialog.DNDList availableList;
  private NodeDialog.DNDListModel availableListModel;

  /**
   * Holds the group columns: restore fills it from the group-columns tag, and save writes each
   * entry back under that tag.
   */
  private NodeDialog.SortingScrollPane stackScrollPane;
  private NodeDialog.DNDList stackList;
  private NodeDialog.DNDListModel stackListModel;

  /**
   * Holds the key columns, read from and saved to the key-columns tag.
   */
  private NodeDialog.DNDList replicateList;
  private NodeDialog.SortingScrollPane replicateScrollPane;
  private NodeDialog.DNDListModel replicateListModel;

  /**
   * Holds the value column. The add action only adds while this list is empty, and save writes
   * only its first element.
   */
  private NodeDialog.DNDList valueList;
  private JScrollPane valueScrollPane;
  private NodeDialog.DNDListModel valueListModel;

  /**
   * Maps to the prune-empty-columns tag, which restore defaults to selected when the tag is
   * absent.
   */
  private JCheckBox pruneColumnsCheckBox;
  // true when the column lists were filled from the input metadata on the last restore
  private boolean columnsRestored = false;
  
  /**
   * Created in createActions and attached to the buttons in getSelectColumnsPanel.
   */
  private AbstractAction addValueAction;
  private AbstractAction removeValueAction;
  private AbstractAction addStackAction;
  private AbstractAction removeStackAction;
  private AbstractAction addReplicateAction;
  private AbstractAction removeReplicateAction;

  /**
   * Creates the dialog on the first call and returns that same object on every later call.
   */
  public static UnstackDialog getInstance() {
    if (instance == null)
      instance = new UnstackDialog();
    return instance;
  }

  private UnstackDialog() {
    super();
    setResizable(true);
    // The dialog can be resized but not below 525 by 500 pixels.
    setMinimumSize(new Dimension(525, 500));
  }

  /**
   * Empties all four lists, then places each input column in exactly one list, based on the stored
   * group, key and value settings.
   */
  public void restoreProperties() {
    super.restoreProperties();
    // The models only exist after getSelectColumnsPanel has run; before that these calls would
    // fail with a null model.
    availableListModel.removeAllElements();
    stackListModel.removeAllElements();
    replicateListModel.removeAllElements();
    valueListModel.removeAllElements();

    XTProps props = (XTProps) getNodeModel().getXTProps();

    XTMetaData metaData = null;
    try {
      // If the input metadata cannot be read, the user is told. The lists stay empty, the stored
      // columns are kept on save, and the checkbox is still restored.
      metaData = (XTMetaData) getNodeModel().getInputMetaData(0);
    } catch (Exception e) {
      AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"),
          MinerApp.getText("NodeDialog_propertiesNotRestored"), 0);
      e.printStackTrace();
    }
    // Records whether the lists reflect real metadata, so that saveProperties knows whether it may
    // replace the stored column tags.
    columnsRestored = (metaData != null);
    Vector names = columnsRestored ? metaData.getColumnNames() : new Vector();
    Vector types = columnsRestored ? metaData.getColumnTypes() : new Vector();
    Vector roles = columnsRestored ? metaData.getColumnRoles() : new Vector();

    // Group and key names are read only when metadata exists. The loops below call
    // metaData.nameToOrdinal, and empty vectors keep them from running on a null metaData.
    Vector propGroup = columnsRestored ? props.getSubProperties(UnstackEngineNode.GROUP_COLUMNS_ATTRIBUTE_TAG) : new Vector();
    Vector propKey = columnsRestored ? props.getSubProperties(UnstackEngineNode.KEY_COLUMNS_ATTRIBUTE_TAG) : new Vector();
    String valueColumn = props.getValue(UnstackEngineNode.VALUE_COLUMN_ATTRIBUTE_TAG, "");
    
    // Flags are indexed by column ordinal. A stored name that nameToOrdinal reports as -1, for
    // example a column no longer in the input, is skipped.
    boolean[] isGroupCol = new boolean[names.size()];
    boolean[] isKeyCol = new boolean[isGroupCol.length];

    for (int i = 0; i < propGroup.size(); i++) {
      int colNum = metaData.nameToOrdinal((String) propGroup.get(i));
      if (colNum > -1)
        isGroupCol[colNum] = true;
    }
    for (int i = 0; i < propKey.size(); i++) {
      int colNum = metaData.nameToOrdinal((String) propKey.get(i));
      if (colNum > -1)
        isKeyCol[colNum] = true;
    }

    // Group wins over key, and key wins over value. A column stored as both group and key appears
    // only in the group list, and one named as the value column but also flagged as key goes to
    // the key list.
    for (int i = 0; i < names.size(); i++) {
      String name = (String) names.get(i);
      String role = (String) roles.get(i);
      
      String type = (String) types.get(i);

      NodeDialog.ColumnInformationObject info =
          new NodeDialog.ColumnInformationObject(name, type, role, false ,i);

      if (isGroupCol[i]) {
        stackListModel.addElement(info);
      } else if (isKeyCol[i]) {
        replicateListModel.addElement(info);
      } else if (!name.equals(valueColumn)){
        availableListModel.addElement(info);
      } else {
        valueListModel.addElement(info);
      }
    }

    pruneColumnsCheckBox.setSelected(props.getBoolean(UnstackEngineNode.PRUNE_EMPTY_COLUMNS_ATTRIBUTE_TAG, true));

  }

  /**
   * Writes the group, key and value lists and the checkbox into the node properties.
   */
  public void saveProperties() throws NodeDialog.DialogException {
    super.saveProperties();
    XTProps props = (XTProps) getNodeModel().getXTProps();
    // The old tags are cleared only when the lists came from metadata. Otherwise the lists are
    // empty, the loops below add nothing, and the stored settings stay as they were.
    if (columnsRestored) {
      props.removeProperty(new String[] {
        UnstackEngineNode.GROUP_COLUMNS_ATTRIBUTE_TAG
      });
      props.removeProperty(new String[] {
        UnstackEngineNode.KEY_COLUMNS_ATTRIBUTE_TAG
      });
      props.removeProperty(new String[] {
        UnstackEngineNode.VALUE_COLUMN_ATTRIBUTE_TAG
      });
    }

    NodeDialog.ColumnInformationObject object = null;
    // Each group column name is added as a sub-property of the group tag with an empty value.
    Enumeration stackColumns = stackListModel.elements();
    while (stackColumns.hasMoreElements()) {
      object = (NodeDialog.ColumnInformationObject) stackColumns.nextElement();
      props.set(UnstackEngineNode.GROUP_COLUMNS_ATTRIBUTE_TAG, object.getText(), "");
    }
    stackColumns = null;

    Enumeration replicateColumns = replicateListModel.elements();
    while (replicateColumns.hasMoreElements()) {
      object = (NodeDialog.ColumnInformationObject) replicateColumns.nextElement();
      String colName = object.getText();
      props.set(UnstackEngineNode.KEY_COLUMNS_ATTRIBUTE_TAG, colName,"");
    }
    replicateColumns = null;
    
    // If the value list is empty, no value tag is written, so after the removal above the node has
    // no value column.
    if (!valueListModel.isEmpty()) {
      object = (NodeDialog.ColumnInformationObject) valueListModel.get(0);
      props.set(UnstackEngineNode.VALUE_COLUMN_ATTRIBUTE_TAG, object.getText());
    }
    
    props.set(UnstackEngineNode.PRUNE_EMPTY_COLUMNS_ATTRIBUTE_TAG, pruneColumnsCheckBox.isSelected());

  }

  /**
   * Builds the six move actions. Each add moves entries from the available list into a target
   * list, and each remove moves them back.
   */
  public void createActions() {
    super.createActions();

    // Moves only categorical columns to the group list. Selected columns of other types stay in
    // the available list and lose their selection.
    addStackAction = new AbstractAction(">>") {
      public void actionPerformed(ActionEvent e) {
        if (!availableList.isSelectionEmpty()) {
          Object[] values = availableList.getSelectedValues();
          int[] indices = availableList.getSelectedIndices();
          availableList.getSelectionModel().clearSelection();
          // Listeners are detached around the bulk move and reattached before listContentsChanged,
          // so the change notification comes after the loop ends.
          stackListModel.removeListDataListeners();
          availableListModel.removeListDataListeners();
          // Counts removals so later selected indices can be shifted down. With indices [1,3,4],
          // where 3 is not categorical, index 1 is removed (dif 1), 3 is skipped, and 4-1=3
          // removes the original index 4.
          int dif = 0;
          for (int i = 0; i < values.length; i++) {
            String type = ((NodeDialog.ColumnInformationObject)values[i]).getType();
            if (type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)) {
              // This branch runs only for the first column added to an empty group list, when dif
              // is still 0. So indices[i - dif] and indices[i] - dif both give indices[i].
              if (stackListModel.isEmpty()) {
                stackListModel.addElement(values[i]);
                availableListModel.removeElementAt(indices[i - dif++]);
              } else {
                stackListModel.addElement(values[i]);
                availableListModel.removeElementAt(indices[i] - dif++);
              }
            }
          }
          stackListModel.undoRemoveListDataListeners();
          availableListModel.undoRemoveListDataListeners();
          // The group list is re-sorted after adding. Entries moved back by the remove actions are
          // appended to the end of the available list without sorting.
          stackScrollPane.sort();
          availableListModel.listContentsChanged();
          stackListModel.listContentsChanged();
          indices = null;
          values = null;
        }
      }
    };
    removeStackAction = new AbstractAction("<<") {
      public void actionPerformed(ActionEvent e) {
        if (!stackList.isSelectionEmpty()) {
          Object[] values = stackList.getSelectedValues();
          int[] indices = stackList.getSelectedIndices();
          stackList.getSelectionModel().clearSelection();
          stackListModel.removeListDataListeners();
          availableListModel.removeListDataListeners();
          for (int i = 0; i < values.length; i++) {
            // getSelectedIndices returns ascending indices, and each removal shifts later entries
            // down by one. With [0,2], the loop removes index 0 and then 2-1=1.
            stackListModel.removeElementAt(indices[i] - i);
            availableListModel.addElement(values[i]);
          }
          stackListModel.undoRemoveListDataListeners();
          availableListModel.undoRemoveListDataListeners();
          stackListModel.listContentsChanged();
          availableListModel.listContentsChanged();
          indices = null;
          values = null;
        }
      }
    };

    // Unlike the group action, this one moves every selected column to the key list, whatever its
    // type.
    addReplicateAction = new AbstractAction(">>") {
      public void actionPerformed(ActionEvent e) {
        if (!availableList.isSelectionEmpty()) {
          Object[] values = availableList.getSelectedValues();
          int[] indices = availableList.getSelectedIndices();
          availableList.getSelectionModel().clearSelection();
          availableListModel.removeListDataListeners();
          replicateListModel.removeListDataListeners();
          for (int i = 0; i < values.length; i++) {
            replicateListModel.addElement(values[i]);
            availableListModel.removeElementAt(indices[i] - i);
          }
          availableListModel.undoRemoveListDataListeners();
          replicateListModel.undoRemoveListDataListeners();
          replicateScrollPane.sort();
          availableListModel.listContentsChanged();
          replicateListModel.listContentsChanged();
          indices = null;
          values = null;
        }
      }
    };
    removeReplicateAction = new AbstractAction("<<") {
      public void actionPerformed(ActionEvent e) {
        if (!replicateList.isSelectionEmpty()) {
          Object[] values = replicateList.getSelectedValues();
          int[] indices = replicateList.getSelectedIndices();
          replicateList.getSelectionModel().clearSelection();
          availableListModel.removeListDataListeners();
          replicateListModel.removeListDataListeners();
          for (int i = 0; i < values.length; i++) {
            replicateListModel.removeElementAt(indices[i] - i);
            availableListModel.addElement(values[i]);
          }
          availableListModel.undoRemoveListDataListeners();
          replicateListModel.undoRemoveListDataListeners();
          availableListModel.listContentsChanged();
          replicateListModel.listContentsChanged();
          indices = null;
          values = null;
        }
      }
    };

    // Moves a column only while the value list is empty. With several rows selected,
    // getSelectedValue and getSelectedIndex both refer to the lowest selected index, so only that
    // column moves.
    addValueAction = new AbstractAction(">>") {
      public void actionPerformed(ActionEvent e) {
        if (!availableList.isSelectionEmpty() && valueListModel.isEmpty()) {
          Object obj = availableList.getSelectedValue();
          int index = availableList.getSelectedIndex();
          availableList.getSelectionModel().clearSelection();
          valueListModel.addElement(obj);
          availableListModel.removeElementAt(index);
        }
      }
    };
    // Returns the value column to the end of the available list, leaving the value list empty for
    // a new choice.
    removeValueAction = new AbstractAction("<<") {
      public void actionPerformed(ActionEvent e) {
        if (!valueList.isSelectionEmpty()) {
          Object obj = valueList.getSelectedValue();
          int index = valueList.getSelectedIndex();
          valueList.getSelectionModel().clearSelection();
          availableListModel.addElement(obj);
          valueListModel.removeElementAt(index);
        }
      }
    };


  }

  /**
   * Wraps the column-selection panel so it fills the options area.
   */
  public JPanel createOptionsPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getSelectColumnsPanel(), BorderLayout.CENTER);
    return panel;
  }

  /**
   * Lays out a GridBagLayout with three regions: the available list on the left spanning grid
   * columns 0 to 4, a button column at gridx 5, and value, group and key lists on the right
   * starting at gridx 6.
   */
  private JPanel getSelectColumnsPanel() {
    JPanel selectColumnsPanel = new JPanel(new GridBagLayout());
    selectColumnsPanel.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("StackDialog_selectColumns")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

    GridBagConstraints constraints = new GridBagConstraints();

    JLabel availableLabel = new JLabel(MinerApp.getText("StackDialog_availableColumns"));
    availableLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

    availableListModel = new NodeDialog.DNDListModel();
    availableList = new NodeDialog.DNDList(availableListModel);
    // A single renderer instance is shared by all four lists.
    NodeDialog.ColumnInformationRenderer renderer = new NodeDialog.ColumnInformationRenderer();
    availableList.setCellRenderer(renderer);
    availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    availableScrollPane = new NodeDialog.SortingScrollPane(availableList);
    availableScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

    // The available label takes row 0 and the list takes rows 1 to 14, both spanning grid columns
    // 0 to 4. The list gets all extra space through weight 1.0.
    constraints.gridheight = 1;
    constraints.gridwidth = 5;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.WEST;
    selectColumnsPanel.add(availableLabel, constraints);
    constraints.gridy = 1;
    constraints.gridheight = 14;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    selectColumnsPanel.add(availableScrollPane, constraints);

    JButton addValueButton = new JButton(addValueAction);
    JButton removeValueButton = new JButton(removeValueAction);
    JButton addStackButton = new JButton(addStackAction);
    JButton removeStackButton = new JButton(removeStackAction);
    JButton addReplicateButton = new JButton(addReplicateAction);
    JButton removeReplicateButton = new JButton(removeReplicateAction);
    
    // Each button pair sits in the same rows as its target list: value at rows 1 and 2, group at 5
    // and 6, key at 11 and 12.
    constraints.gridx = 5;
    constraints.gridy = 1;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(3, 10, 3, 10);
    constraints.fill = GridBagConstraints.NONE;
    selectColumnsPanel.add(addValueButton, constraints);
    constraints.gridy = 2;
    selectColumnsPanel.add(removeValueButton, constraints);
    
    constraints.gridy = 5;
    selectColumnsPanel.add(addStackButton, constraints);
    constraints.gridy = 6;
    selectColumnsPanel.add(removeStackButton, constraints);
    
    constraints.gridy = 11;
    selectColumnsPanel.add(addReplicateButton, constraints);
    constraints.gridy = 12;
    selectColumnsPanel.add(removeReplicateButton, constraints);
    
    JLabel stackLabel = new JLabel(MinerApp.getText("UnstackDialog_groupColumns"));
    stackLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

    stackListModel = new NodeDialog.DNDListModel();
    stackList = new NodeDialog.DNDList(stackListModel);
    stackList.setCellRenderer(renderer);
    stackScrollPane = new NodeDialog.SortingScrollPane(stackList);
    stackScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

    
    
    JLabel replicateLabel = new JLabel(MinerApp.getText("UnstackDialog_keyColumns"));
    replicateLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

    replicateListModel = new NodeDialog.DNDListModel();

    replicateList = new NodeDialog.DNDList(replicateListModel);
    replicateList.setCellRenderer(renderer);
    replicateScrollPane = new NodeDialog.SortingScrollPane(replicateList);
    replicateScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    
    JLabel valueLabel = new JLabel(MinerApp.getText("UnstackDialog_valueColumn"));
    valueLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

    valueListModel = new NodeDialog.DNDListModel();

    valueList = new NodeDialog.DNDList(valueListModel);
    valueList.setCellRenderer(renderer);
    valueScrollPane = new JScrollPane(valueList);
    valueScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    // The preferred size keeps the value list about one row high, matching the single column it is
    // allowed to hold.
    valueScrollPane.setPreferredSize(new Dimension(125, 25));

    pruneColumnsCheckBox = new JCheckBox(MinerApp.getText("UnstackDialog_pruneColumns"));
    
    // The right-hand labels and lists start at gridx 6 and span five columns. weighty alternates
    // between 0 for labels and 1 for the group and key lists, so only those lists grow vertically.
    constraints.gridx = 6;
    constraints.gridy = 0;
    constraints.gridheight = 1;
    constraints.gridwidth = 5;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    selectColumnsPanel.add(valueLabel, constraints);
    constraints.gridy = 1;
    constraints.gridheight = 1;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    selectColumnsPanel.add(valueScrollPane, constraints);
    
    // A blank label fills rows 2 and 3 as a spacer between the value list and the group label.
    constraints.gridy = 2;
    constraints.gridheight = 2;
    selectColumnsPanel.add(new JLabel(" "),constraints);
    
    constraints.gridy = 4;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    selectColumnsPanel.add(stackLabel, constraints);
    constraints.gridy = 5;
    constraints.gridheight = 4;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.BOTH;
    selectColumnsPanel.add(stackScrollPane, constraints);
    constraints.gridy = 10;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    selectColumnsPanel.add(replicateLabel, constraints);
    constraints.gridy = 11;
    constraints.gridheight = 4;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    selectColumnsPanel.add(replicateScrollPane, constraints);
    
    // The checkbox sits at row 15 below the available list. It keeps gridwidth 5, fill BOTH and
    // weightx 1.0 from the earlier settings, and adds an 8 pixel top gap.
    constraints.gridy = 15;
    constraints.gridx = 0;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(8,0,0,0);
    selectColumnsPanel.add(pruneColumnsCheckBox, constraints);
    

    return selectColumnsPanel;
  }


  /**
   * Holds the single dialog that getInstance creates.
   */
  private static UnstackDialog instance = null;


}
