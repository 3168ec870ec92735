/*
 * Lets the user move columns of the node's input out of a shared available list and into four
 * single-slot survival lists (id, time1, time2, event) and an independent list, and move them back
 * again. restoreProperties rebuilds the four lists from the saved columnRoles entries and their
 * roleSpecials sub-entries. saveProperties writes the first item of each non-empty list back as a
 * pair: a general role plus a special role. The add and remove actions built in createActions are
 * attached to buttons and Backspace handlers in createLayout, so createActions must have run
 * before the layout is built. The list models created in createLayout must exist before any action
 * or restore runs.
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Class SetSurvivalRolesPanel lets the user assign the id, time and event
 * roles of a survival model, as well as the independent columns.
 */
@SuppressWarnings("serial")
public class SetSurvivalRolesPanel extends SetRolesPanelBase {
  /**
   * Constructs a SetSurvivalRolesPanel and builds its layout.
   */
  public SetSurvivalRolesPanel() {
    // The base class receives true before this class builds anything; createLayout then creates
    // the four survival list models that every other method here reads.
    super(true);

    createLayout();
  }

  //---------- Properties management methods.

  /**
   * Sets components to reflect properties of specified Node.
   */
  public void restoreProperties(ActivityNodeModel model) {
    super.restoreProperties(model);

    // The four survival lists are emptied first so that restoring twice does not stack duplicates;
    // they are then refilled only from saved roles.
    idListModel.removeAllElements();
    time1ListModel.removeAllElements();
    time2ListModel.removeAllElements();
    eventListModel.removeAllElements();

    XTProps props = model.getXTProps();
    XTMetaData meta = null;

    // Get column information from interface MetaData object. Allow for a missing
    // or incorrect table reference.

    try {
      // Input 0 supplies the column names, types and roles; if reading it throws, a dialog is
      // shown and the method returns with the four survival lists left empty.
      meta = model.getInputMetaData(0);
    } catch (Exception ex) {
      AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"),
          MinerApp.getText("NodeDialog_propertiesNotRestored"), 0);

      ex.printStackTrace();

      return;
    }

    // Set up vector for column names, vector for column types, and
    // vector for column roles.

    Vector colNames = meta.getColumnNames();
    // The three metadata vectors are read by the same index i, so position i in each describes the
    // same column.
    Vector colTypes = meta.getColumnTypes();
    Vector colRoles = meta.getColumnRoles();

    // These two vectors are parallel: a column's saved role is found by looking up its name in the
    // first and reading the same index in the second.
    Vector rolePropsNames = props.getSubProperties("columnRoles");
    Vector rolePropsRoles = props.getSubPropertyValues("columnRoles");


    // For each column, put it into the list matching its saved role.

    int count = colNames.size();

    // For example, with columns a and b, saved names [b], saved roles [dependent] and
    // roleSpecials/b set to time1, column a is skipped because it has no saved role, while b goes
    // into the time1 list and is then taken out of the available list.
    for (int i = 0; i < count; i++) {
      String columnType = (String) colTypes.get(i);

      // Skip model term if it has an excluded data type.

      if (!excludedColumnTypes.contains(columnType)) {
        String columnName = (String) colNames.get(i);

        // A column with no saved role gives -1 and is neither listed nor removed from the
        // available list.
        int index = rolePropsNames.indexOf(columnName);

        if (index != -1) {
          String columnRole = (String) rolePropsRoles.get(index);

          // Make correct list based on role.

          if (columnRole.equals(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG)) {
            // If this is the model id, add to the id list.
            String role = props.getValue(new String[] { "columnRoles",
                ROLE_SPECIALS_ATTRIBUTE_TAG, columnName });

            // An information column without the id special role is neither listed nor removed from
            // the available list. It skips the removal loop below, so it stays available.
            if (role.equals(ID_ROLE_ATTRIBUTE_TAG)) {
              // The ModelTerm keeps the column's position i in the input metadata along with its
              // name, type and metadata role.
              idListModel.addElement(new NodeDialog.ModelTerm(columnName, columnType, (String) colRoles.get(i), i));
            } else {
              continue;
            }
          } else if (columnRole.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
            // If this is a dependent, add to the time1, time2 or event list
            // according to its special role.
            String role = props.getValue(new String[] { "columnRoles",
                ROLE_SPECIALS_ATTRIBUTE_TAG, columnName });

            // A dependent column whose special role is none of time1, time2 or event reaches
            // continue, so it stays in the available list like an unlisted information column.
            if (role.equals(TIME1_ROLE_ATTRIBUTE_TAG)) {
              time1ListModel.addElement(new NodeDialog.ModelTerm(columnName, columnType, (String) colRoles.get(i), i));
            } else if (role.equals(TIME2_ROLE_ATTRIBUTE_TAG)) {
              time2ListModel.addElement(new NodeDialog.ModelTerm(columnName, columnType, (String) colRoles.get(i), i));
            } else if (role.equals(EVENT_ROLE_ATTRIBUTE_TAG)) {
              eventListModel.addElement(new NodeDialog.ModelTerm(columnName, columnType, (String) colRoles.get(i), i));
            } else {
              continue;
            }
          } else {
            // Columns with any other saved role are not touched by this loop.
            continue;
          }

          // Now that the column has been handled, remove it from the
          // available list.

          int size = availableListModel.size();

          // Matching is by display text and only the first match is removed; the break also stops
          // the loop before it could read past the end of the now shorter list.
          for (int j = 0; j < size; j++) {
            NodeDialog.ModelTerm modelTerm = (NodeDialog.ModelTerm) availableListModel.get(j);

            if (modelTerm.getText().equals(columnName)) {
              availableListModel.removeElementAt(j);

              break;
            }
          }
        }
      }
    }
  }

  /**
   * Sets properties of specified cell object to reflect current contents of
   * components in panel.
   */
  public void saveProperties(ActivityNodeModel cell) {
    // The base class writes its own properties first, and the four survival lists then add their
    // role pairs on top.
    super.saveProperties(cell);

    XTProps props = cell.getXTProps();

    NodeDialog.ColumnInformationObject colObj = null;
    
    // Model id.

    if (!idListModel.isEmpty()) {
      // Each survival list holds at most one item because its add action refuses to add to a
      // non-empty list, so only the first element is saved; an empty list writes nothing for its
      // role.
      colObj = (NodeDialog.ColumnInformationObject) idListModel.firstElement();

      // Two entries are written per column, the general role under columnRoles/name and the
      // special role under columnRoles/roleSpecials/name, which is the same pair restoreProperties
      // reads back.
      props.set("columnRoles", colObj.getText(), XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG);
      props.set(new String[] { "columnRoles", ROLE_SPECIALS_ATTRIBUTE_TAG, colObj.getText() }, ID_ROLE_ATTRIBUTE_TAG);
    }
    // Time1 variable.
    if (!time1ListModel.isEmpty()) {
      colObj = (NodeDialog.ColumnInformationObject) time1ListModel.firstElement();

      // time1, time2 and event columns are all stored with the dependent role and are told apart
      // only by their roleSpecials value.
      props.set("columnRoles", colObj.getText(), XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
      props.set(new String[] { "columnRoles", ROLE_SPECIALS_ATTRIBUTE_TAG, colObj.getText() }, TIME1_ROLE_ATTRIBUTE_TAG);
    }

    // Time2 variable.
    if (!time2ListModel.isEmpty()) {
      colObj = (NodeDialog.ColumnInformationObject) time2ListModel.firstElement();

      props.set("columnRoles", colObj.getText(), XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
      props.set(new String[] { "columnRoles", ROLE_SPECIALS_ATTRIBUTE_TAG, colObj.getText() }, TIME2_ROLE_ATTRIBUTE_TAG);
    }

    // Event variable.
    if (!eventListModel.isEmpty()) {
      colObj = (NodeDialog.ColumnInformationObject) eventListModel.firstElement();

      props.set("columnRoles", colObj.getText(), XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
      props.set(new String[] { "columnRoles", ROLE_SPECIALS_ATTRIBUTE_TAG, colObj.getText() }, EVENT_ROLE_ATTRIBUTE_TAG);
    }

  }

  /**
   * Notifies listeners that the event variable has changed.
   */
  private void fireEventVariableChange(String newValue) {
    // Because the old value is always null, the standard property change equality check never
    // suppresses the event, so a removal reported with a null new value is still delivered.
    firePropertyChange(EVENT_VARIABLE_CHANGE, null, newValue);
  }

  /**
   * These special-role values are stored under columnRoles/roleSpecials and compared with equals
   * in restoreProperties, so changing one makes properties saved earlier stop matching.
   */
  static public String ID_ROLE_ATTRIBUTE_TAG = "id";
  static public String  TIME1_ROLE_ATTRIBUTE_TAG = "time1";
  static public String TIME2_ROLE_ATTRIBUTE_TAG = "time2";
  static public String EVENT_ROLE_ATTRIBUTE_TAG = "event";

  private JList idList;
  /**
   * Each survival list model is created in createLayout and shared by its JList, its add and
   * remove actions, and the save and restore methods.
   */
  private NodeDialog.DNDListModel idListModel;

  // Structures and components for dependent columns.
  private JList time1List;
  private NodeDialog.DNDListModel time1ListModel;

  private JList time2List;
  private NodeDialog.DNDListModel time2ListModel;

  private JList eventList;
  private NodeDialog.DNDListModel eventListModel;

  /**
   * Name of the property change fired when the event variable changes. The
   * new value is the name of the selected variable, or null when it was removed.
   */
  public static final String EVENT_VARIABLE_CHANGE = "eventVariableChange";

  // XTProps schema tags --
  // -------------------------------------------------------------------------------
  public static final String ROLE_SPECIALS_ATTRIBUTE_TAG = "roleSpecials";


  // Actions ---
  // -------------------------------------------------------------------------------

  private AbstractAction addIDAction;
  /**
   * Each add and remove pair moves one column between the available list and one survival list;
   * the remove actions are also called directly from the Backspace handlers.
   */
  private AbstractAction removeIDAction;
  private AbstractAction addTime1Action;
  private AbstractAction removeTime1Action;
  private AbstractAction addTime2Action;
  private AbstractAction removeTime2Action;
  private AbstractAction addEventAction;
  private AbstractAction removeEventAction;

  //---------- Action object creation methods.

  /**
   * Specify actions for Add, Remove, and Auto buttons. The actions are
   * invoked when their corresponding buttons are clicked.
   */
  public void createActions() {
    // The base class sets up its own actions first; autoFillAction, assigned at the end, then
    // overwrites the inherited field.
    super.createActions();
    // Specify action (Add ModelTerm to ID list).
    
    addIDAction = new AbstractAction(">>") {
      public void actionPerformed(ActionEvent evt) {
        // The size check keeps the id list to one column; when a column is already there, a click
        // does nothing and shows no error.
        if (idListModel.getSize() < 1) {
          int index = availableList.getSelectedIndex();

          if (index >= 0) {
            availableList.getSelectionModel().clearSelection();

            // Only categorical, string and continuous columns may be the id; any other type stays
            // in the available list and an error dialog is shown, with the selection already
            // cleared either way.
            NodeDialog.ColumnInformationObject colObj = (NodeDialog.ColumnInformationObject) availableListModel.getElementAt(index);

            if (colObj.getType().equals("categorical") || (colObj.getType().equals("string")) 
            || (colObj.getType().equals("continuous"))) {
              availableListModel.removeElementAt(index);

              idListModel.addElement(colObj);
            }
            else {
                MinerApp.displayError(MinerApp.getText("SetRolesPanel_actionNotSuccesful"), "Identification variable cannot be this datatype");           
            }

           repaint();
          }
        }
      }
    };

    // Specify action (Remove ModelTerm from ID list).
    removeIDAction = new AbstractAction("<<") {
      public void actionPerformed(ActionEvent evt) {
        if (idListModel.getSize() > 0) {
          int index = idList.getSelectedIndex();

          // Removal needs a selected row; the column goes back to the available list, which is
          // then re-sorted so the column appears in order rather than at the end.
          if (index >= 0) {
            idList.getSelectionModel().clearSelection();

            NodeDialog.ColumnInformationObject colObj = (NodeDialog.ColumnInformationObject) idListModel.getElementAt(index);

            idListModel.removeElementAt(index);

            availableListModel.addElement(colObj);
            availableScrollPane.sort();

            repaint();
          }
        }
      }
    };

    // Specify action (Add ModelTerm to time1 list).
    addTime1Action = new AbstractAction(">>") {
      public void actionPerformed(ActionEvent evt) {
        if (time1ListModel.getSize() < 1) {
          int index = availableList.getSelectedIndex();

          if (index >= 0) {
            availableList.getSelectionModel().clearSelection();

            NodeDialog.ColumnInformationObject colObj = (NodeDialog.ColumnInformationObject) availableListModel.getElementAt(index);
           
            // Both time lists accept only timeDate and continuous columns; any other type is
            // refused with an error and left in the available list.
            if (colObj.getType().equals("timeDate") || (colObj.getType().equals("continuous"))){ 
              availableListModel.removeElementAt(index);

              time1ListModel.addElement(colObj);
            }
            else {
                MinerApp.displayError(MinerApp.getText("SetRolesPanel_actionNotSuccesful"), "Time1 variable cannot be this datatype");           
            }
            repaint();
          }
        }
      }
    };

    // Specify action (Remove ModelTerm from time1 list).
    removeTime1Action = new AbstractAction("<<") {
      public void actionPerformed(ActionEvent evt) {
        if (time1ListModel.getSize() > 0) {
          int index = time1List.getSelectedIndex();

          if (index >= 0) {
            time1List.getSelectionModel().clearSelection();

            NodeDialog.ColumnInformationObject colObj = (NodeDialog.ColumnInformationObject) time1ListModel.getElementAt(index);

            time1ListModel.removeElementAt(index);

            availableListModel.addElement(colObj);
            availableScrollPane.sort();

            repaint();
          }
        }
      }
    };
    
    
    // Specify action (Add ModelTerm to time2 list).
    addTime2Action = new AbstractAction(">>") {
      public void actionPerformed(ActionEvent evt) {
        if (time2ListModel.getSize() < 1) {
          int index = availableList.getSelectedIndex();

          if (index >= 0) {
            availableList.getSelectionModel().clearSelection();

            NodeDialog.ColumnInformationObject colObj = (NodeDialog.ColumnInformationObject) availableListModel.getElementAt(index);

            if (colObj.getType().equals("timeDate") || (colObj.getType().equals("continuous"))){ 
              availableListModel.removeElementAt(index);

              time2ListModel.addElement(colObj);
            }
            else {
                MinerApp.displayError(MinerApp.getText("SetRolesPanel_actionNotSuccesful"), "Time2 variable cannot be this datatype");           
            }
          repaint();
          }
        }
      }
    };

    // Specify action (Remove ModelTerm from time2 list).
    removeTime2Action = new AbstractAction("<<") {
      public void actionPerformed(ActionEvent evt) {
        if (time2ListModel.getSize() > 0) {
          int index = time2List.getSelectedIndex();

          if (index >= 0) {
            time2List.getSelectionModel().clearSelection();

            NodeDialog.ColumnInformationObject colObj = (NodeDialog.ColumnInformationObject) time2ListModel.getElementAt(index);

            time2ListModel.removeElementAt(index);

            availableListModel.addElement(colObj);
            availableScrollPane.sort();

            repaint();
          }
        }
      }
    };
    
    // Specify action (Add ModelTerm to event list).
    addEventAction = new AbstractAction(">>") {
      public void actionPerformed(ActionEvent evt) {
        if (eventListModel.getSize() < 1) {
          int index = availableList.getSelectedIndex();

          if (index >= 0) {
            availableList.getSelectionModel().clearSelection();

            NodeDialog.ColumnInformationObject colObj = (NodeDialog.ColumnInformationObject) availableListModel.getElementAt(index);

            // The event list accepts categorical and continuous columns only.
            if (colObj.getType().equals("categorical") || (colObj.getType().equals("continuous"))){  
              availableListModel.removeElementAt(index);

              eventListModel.addElement(colObj);
            }
            else {
                MinerApp.displayError(MinerApp.getText("SetRolesPanel_actionNotSuccesful"), "Event variable cannot be this datatype");           
            }
            // Notify listeners of the selected event variable.
            fireEventVariableChange(colObj.getText());
          
            repaint();
          }
        }
      }
    };

    // Specify action (Remove ModelTerm from event list).
    removeEventAction = new AbstractAction("<<") {
      public void actionPerformed(ActionEvent evt) {
        if (eventListModel.getSize() > 0) {
          int index = eventList.getSelectedIndex();

          if (index >= 0) {
            eventList.getSelectionModel().clearSelection();

            NodeDialog.ColumnInformationObject colObj = (NodeDialog.ColumnInformationObject) eventListModel.getElementAt(index);

            eventListModel.removeElementAt(index);

            availableListModel.addElement(colObj);
            availableScrollPane.sort();
            // The null new value tells listeners that no event variable is selected any more.
            fireEventVariableChange(null);
            repaint();
          }
        }
      }
    };

    // Specify action (Automatically move independent columns into the
    // independent list).
    autoFillAction = new AbstractAction("Auto >>") {
      public void actionPerformed(ActionEvent evt) {
        // The available items are copied to an array before the model is emptied; each is then put
        // back into the independent list if its role is independent, or otherwise into the
        // available list, keeping the original order.
        Object[] colObjs = availableListModel.toArray();

        availableListModel.removeAllElements();

        // Temporarily remove listeners so that listContentsChanged is not
        // fired.

        availableListModel.removeListDataListeners();
        // Listeners on both models are detached during the rebuild and restored afterwards, so
        // they are not notified once per moved item.
        independentListModel.removeListDataListeners();

        for (int i = 0; i < colObjs.length; i++) {
          NodeDialog.ColumnInformationObject colObj = (NodeDialog.ColumnInformationObject) colObjs[i];
          String role = colObj.getRole();

          boolean isAvailable = true;

          // Place in list corresponding to role.

          if (role.equals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG)) {
            isAvailable = false;
            independentListModel.addElement(colObj);
          }

          // The check runs after each item, so the interactions button is enabled as soon as the
          // independent list holds two or more columns; nothing here disables it.
          if (independentListModel.getSize() > 1) {
            interactionsButton.setEnabled(true);
          }

          if (isAvailable) {
            availableListModel.addElement(colObj);
          }
        }

        // Turn back interior contents changed events

        availableListModel.undoRemoveListDataListeners();
        independentListModel.undoRemoveListDataListeners();

        // Force all listeners to see correct contents
        availableListModel.listContentsChanged();
        // listContentsChanged is called only after the listeners are restored, so they see the
        // final contents of both lists in one notification each.
        independentListModel.listContentsChanged();
      }
    };

  }


  //---------- Routines to build panel.

  /**
   * Creates panel layout.
   */
  private void createLayout() {
    // The outer grid has three blocks: available columns on the left spanning 5 columns and 8
    // rows, the survival lists at column 10 row 0, and the independent columns at column 10 row 1.
    setLayout(new GridBagLayout());

    NodeDialog.ColumnInformationRenderer renderer = new NodeDialog.ColumnInformationRenderer();

    // Add available column list inside panel.

    JPanel availablePanel = new JPanel(new GridBagLayout());

    availablePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("SetRolesPanel_available")),
        BorderFactory.createEmptyBorder(0, 0, 0, 0)));

    addAvailableScrollPane(availablePanel, renderer, 0, 0);

    GridBagConstraints constraints = new GridBagConstraints();

    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.gridwidth = 5;
    constraints.gridheight = 8;
    constraints.anchor = GridBagConstraints.NORTH;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new Insets(0, 5, 0, 5);

    add(availablePanel, constraints);


    // Add response column lists inside panel.

    JPanel responsePanel = new JPanel(new GridBagLayout());

    responsePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("SurvivalDialog_dependent_columns")),
        BorderFactory.createEmptyBorder(0, 0, 0, 0)));

    // Add buttons to switch between lists.

    constraints.gridwidth = 1;
    // Inside the response panel, each of rows 0 to 3 holds one role: its << remove button in
    // column 0, its >> add button in column 2, its label in column 4 and its one-row list in
    // column 5.
    constraints.gridheight = 1;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.CENTER;

    // gridx and gridy still hold 0 from the available panel placement, so the first remove button
    // lands at row 0, column 0.
    responsePanel.add(new JButton(removeIDAction), constraints);

    constraints.gridx = 2;

    responsePanel.add(new JButton(addIDAction), constraints);

    constraints.gridx = 0;
    constraints.gridy = 1;

    responsePanel.add(new JButton(removeTime1Action), constraints);

    constraints.gridx = 2;

    responsePanel.add(new JButton(addTime1Action), constraints);

    constraints.gridx = 0;
    constraints.gridy = 2;

    responsePanel.add(new JButton(removeTime2Action), constraints);

    constraints.gridx = 2;

    responsePanel.add(new JButton(addTime2Action), constraints);

    constraints.gridx = 0;
    constraints.gridy = 3;

    responsePanel.add(new JButton(removeEventAction), constraints);
  

    constraints.gridx = 2;

    responsePanel.add(new JButton(addEventAction), constraints);

    JLabel label = new JLabel(MinerApp.getText("SurvivalDialog_id_text"));

    label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

    idListModel = new NodeDialog.DNDListModel();
    idList = new NodeDialog.DNDList(idListModel);
    idList.setCellRenderer(renderer);
    idList.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
        if ((evt.getKeyCode() == KeyEvent.VK_BACK_SPACE) && (removeIDAction.isEnabled())) {
          // Backspace calls the remove action directly, with this panel as the source, instead of
          // going through the button; the isEnabled check stops a disabled action from running.
          removeIDAction.actionPerformed(new ActionEvent(SetSurvivalRolesPanel.this, 0, "Remove"));
        }

      }
    });

    JScrollPane scrollPane = new JScrollPane(idList);

    // The list is sized to show a single row with no scroll bars, which matches the one-item limit
    // of its add action.
    scrollPane.setPreferredSize(new Dimension(125, 20));
    scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

    constraints.gridx = 4;
    constraints.gridy = 0;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.NORTH;
    // gridheight is still 1 and weighty still 0 from the button section, so each label and list
    // takes one row that does not grow vertically.
    constraints.insets = new Insets(0, 1, 0, 1);
    constraints.fill = GridBagConstraints.BOTH;

    responsePanel.add(label, constraints);

    constraints.gridx = 5;
    // Only the list column gets horizontal weight, so extra width goes to the lists and not to the
    // labels; weightx is reset to 0 before each following label.
    constraints.weightx = 1;

    responsePanel.add(scrollPane, constraints);

    label = new JLabel(MinerApp.getText("SurvivalDialog_stop_text"));

    label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

    time1ListModel = new NodeDialog.DNDListModel();

    time1List = new NodeDialog.DNDList(time1ListModel);
    time1List.setCellRenderer(renderer);
    time1List.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
        if ((evt.getKeyCode() == KeyEvent.VK_BACK_SPACE) && (removeTime1Action.isEnabled())) {
          removeTime1Action.actionPerformed(new ActionEvent(SetSurvivalRolesPanel.this, 0, "Remove"));
        }

      }
    });

    scrollPane = new JScrollPane(time1List);
    scrollPane.setPreferredSize(new Dimension(125, 20));
    scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

    constraints.gridy = 1;
    constraints.gridx = 4;
    constraints.weightx = 0;

    responsePanel.add(label, constraints);

    constraints.gridx = 5;
    constraints.weightx = 1;

    responsePanel.add(scrollPane, constraints);
    
    
    label = new JLabel(MinerApp.getText("SurvivalDialog_start_text"));
    label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

    time2ListModel = new NodeDialog.DNDListModel();

    time2List = new NodeDialog.DNDList(time2ListModel);
    time2List.setCellRenderer(renderer);
    time2List.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
        if ((evt.getKeyCode() == KeyEvent.VK_BACK_SPACE) && (removeTime2Action.isEnabled())) {
          removeTime2Action.actionPerformed(new ActionEvent(SetSurvivalRolesPanel.this, 0, "Remove"));
        }

      }
    });

    scrollPane = new JScrollPane(time2List);
    scrollPane.setPreferredSize(new Dimension(125, 20));
    scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

    constraints.gridy = 2;
    constraints.gridx = 4;
    constraints.weightx = 0;

    responsePanel.add(label, constraints);

    constraints.gridx = 5;
    constraints.weightx = 1;

    responsePanel.add(scrollPane, constraints);
    
    
    
    label = new JLabel(MinerApp.getText("SurvivalDialog_event_text"));

    label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

    eventListModel = new NodeDialog.DNDListModel();

    eventList = new NodeDialog.DNDList(eventListModel);
    eventList.setCellRenderer(renderer);
    eventList.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
        if ((evt.getKeyCode() == KeyEvent.VK_BACK_SPACE) && (removeEventAction.isEnabled())) {
          removeEventAction.actionPerformed(new ActionEvent(SetSurvivalRolesPanel.this, 0, "Remove"));
        }

      }
    });

    scrollPane = new JScrollPane(eventList);
    scrollPane.setPreferredSize(new Dimension(125, 20));
    scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

    constraints.gridy = 3;
    constraints.gridx = 4;
    constraints.weightx = 0;

    responsePanel.add(label, constraints);

    constraints.gridx = 5;
    constraints.weightx = 1;

    responsePanel.add(scrollPane, constraints);

    // Column 10 is free in the outer grid because the available panel covers columns 0 to 4, so
    // the response panel sits to its right.
    constraints.gridx = 10;
    constraints.gridy = 0;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.NORTH;
    constraints.fill = GridBagConstraints.BOTH;

    add(responsePanel, constraints);


    // Add independent column list inside panel.

    JPanel independentPanel = new JPanel(new GridBagLayout());

    independentPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("SetRolesPanel_independent")),
        BorderFactory.createEmptyBorder(0, 0, 0, 0)));

    addIndependentScrollPane(independentPanel, renderer, 0, 0);

    // gridx is still 10, so the independent panel goes below the survival lists; its weighty of 1
    // lets it take spare height, while the response panel above was added with weighty 0.
    constraints.gridy = 1;
    constraints.weighty = 1;
    constraints.gridwidth = 1;
    constraints.gridheight = 5;

    add(independentPanel, constraints);

   }


}
