/*
 * Provides the dialog for reading Spotfire S+ data, where the source is either a .sdd data dump
 * file or a chapter directory, plus the name of a data frame to read from it. One shared instance
 * is created lazily by getReadSplusFileDialog. createOptionsPanel builds every widget, and it must
 * run before restoreSpecialFileProperties or saveSpecialFileProperties, because both read fields
 * that only it assigns. Those two methods copy widget values to and from XTProps under the keys
 * filePath, fileType and splusVarName. The variable-name browse button calls browseDataFrameNames,
 * which either reports why no names were found or offers a sorted list to choose from.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReadSplusFileDialog extends ReadOtherFileDialog {
  /**
   * Creates the dialog on the first call and returns that same instance on every later call.
   */
  public static ReadSplusFileDialog getReadSplusFileDialog() {
    if (m_ReadSplusFileDialog == null) {
      m_ReadSplusFileDialog = new ReadSplusFileDialog();
    }

    return m_ReadSplusFileDialog;
  }

  /**
   * Protected, so outside subclasses obtain the dialog through getReadSplusFileDialog; the minimum
   * and initial size are both 525 by 525.
   */
  protected ReadSplusFileDialog() {
    super();

    Dimension min = new Dimension(525, 525);
    setMinimumSize(min);
    setSize(min);


    // Other setup takes place during createOptionsPanel();
  }

  protected void restoreSpecialFileProperties(XTProps props) {
    // Missing keys fall back to the SDD file type and to empty path and variable name.
    String type =
        props.getValue("fileType", "splusSDDFile");
    setComboBoxFromTypeString(type, m_typeCodeList, m_typeComboBox);

    String currentPath = props.getValue("filePath", "");
    m_fileNameTextField.setText(currentPath);

    String varName = props.getValue("splusVarName", "");
    m_varNameTextField.setText(varName);
  }

  protected void saveSpecialFileProperties(XTProps props) {
    String filename = m_fileNameTextField.getText();
    // The type is stored as a code, not as display text: the selected combo index picks from
    // m_typeCodeList, so index 1 saves "splusChapterDirectory".
    props.set("filePath", filename);
    props.set("fileType",
        m_typeCodeList[m_typeComboBox.getSelectedIndex()]);
    props.set("splusVarName", m_varNameTextField.getText());
  }

  public JPanel createOptionsPanel() {
    JPanel optionsPanel = new JPanel(new BorderLayout());
    optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // The file name text field, label and browse button
    JPanel saveFilePanel = new JPanel(new GridBagLayout());
    m_fileNameTextField = new JTextField(25);
    // Pressing Enter checks the typed name against the extension list for the currently selected
    // type.
    m_fileNameTextField.setAction(new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        checkReadFileName(m_fileNameTextField, m_extensionList, m_typeComboBox);
      }
    });
    m_fileNameTextField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        // Temporary focus loss, such as switching windows, is ignored, so the check runs only when
        // focus really leaves the field.
        if (e.isTemporary()) {
          return;
        }
        checkReadFileName(m_fileNameTextField, m_extensionList, m_typeComboBox);
      }
    });

    JLabel fileNameLabel =
        WorksheetPropertiesPanel.createLabel(m_fileNameTextField,
            "ReadSplusFileDialog_fileLabel", "ReadSplusFileDialog_fileHotkey");
    JButton browseButton =
        WorksheetPropertiesPanel.createButton(
            "ReadSplusFileDialog_fileBrowseLabel",
            "ReadSplusFileDialog_fileBrowseHotkey", new AbstractAction() {
              public void actionPerformed(ActionEvent e) {
                // In SDD mode the file chooser offers only the .sdd filter; otherwise a directory
                // chooser is used, and a cancelled chooser (null) leaves the text unchanged.
                if (selectedSDDFile()) {
                  browseReadFileName(ReadSplusFileDialog.this,
                      m_fileNameTextField, m_SDDextensionList,
                      m_SDDtypeDescriptionList, null);
                } else {
                  // Chapter directory: browse for a directory instead of a file
                  String newPath =
                      WorksheetPropertiesPanel.browseForDirectory(
                          ReadSplusFileDialog.this, m_fileNameTextField
                              .getText());
                  if (newPath != null) {
                    m_fileNameTextField.setText(newPath);
                  }
                }
              }
            });
    // One constraints object is reused and changed between adds, so every setting below carries
    // over unless reset. The layout is label in columns 0-1, text field in columns 2-7 taking all
    // extra width (weightx 1), and button in columns 8-9.
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(5, 5, 5, 5);
    constraints.gridwidth = 2;
    constraints.weightx = 0.0;
    saveFilePanel.add(fileNameLabel, constraints);
    constraints.gridwidth = 6;
    constraints.gridx = 2;
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    saveFilePanel.add(m_fileNameTextField, constraints);
    constraints.gridx = 8;
    constraints.weightx = 0.0;
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.NONE;
    saveFilePanel.add(browseButton, constraints);

    JPanel moreOptionsPanel = new JPanel(new GridBagLayout());
    moreOptionsPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(MinerApp
            .getText("ReadTextFileDialog_options")), BorderFactory
            .createEmptyBorder(5, 5, 5, 5)));

    // Entries follow m_typeDescriptionList order, which must match m_typeCodeList and
    // m_extensionList, since the combo's index is used to look up all three.
    m_typeComboBox = new JComboBox(m_typeDescriptionList);

    JLabel typeLabel =
        WorksheetPropertiesPanel.createLabel(m_typeComboBox,
            "ReadSplusFileDialog_fileTypeLabel",
            "ReadSplusFileDialog_fileTypeHotkey");

    m_varNameTextField = new JTextField(25);
    JLabel varNameLabel =
        WorksheetPropertiesPanel.createLabel(m_varNameTextField,
            "ReadSplusFileDialog_varNameLabel",
            "ReadSplusFileDialog_varNameHotkey");
    JButton varNameBrowseButton =
        WorksheetPropertiesPanel.createButton(
            "ReadSplusFileDialog_varNameBrowseLabel",
            "ReadSplusFileDialog_varNameBrowseHotkey", new AbstractAction() {
              public void actionPerformed(ActionEvent e) {
                // Guards a click that arrives before the text field exists.
                if (m_varNameTextField == null) {
                  return;
                }
                String oldTable = m_varNameTextField.getText();
                String newTable =
                    browseDataFrameNames(ReadSplusFileDialog.this,
                        getCurrentFileProperties(), oldTable);
                // A null result, from cancelling or from a failed lookup, keeps the previous name.
                if (newTable != null) {
                  m_varNameTextField.setText(newTable);
                }
              }
            });

    // Labels and the browse button get no side padding; the combo and the text field get 10 pixels
    // on each side.
    Insets none = new Insets(2, 0, 2, 0);
    Insets frontback = new Insets(2, 10, 2, 10);
    int gridy = 0;

    // Row 0 holds the type label and the combo (columns 2-3); row 1 holds the variable label, the
    // text field (columns 2-3) and the browse button (column 4), leaving column 1 empty.
    WorksheetPropertiesPanel.addGB(moreOptionsPanel, typeLabel, constraints, 0,
        gridy, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.NONE, none);
    WorksheetPropertiesPanel.addGB(moreOptionsPanel, m_typeComboBox,
        constraints, 2, gridy, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, frontback);
    gridy++;
    WorksheetPropertiesPanel.addGB(moreOptionsPanel, varNameLabel, constraints,
        0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, none);
    WorksheetPropertiesPanel.addGB(moreOptionsPanel, m_varNameTextField,
        constraints, 2, gridy, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, frontback);
    WorksheetPropertiesPanel.addGB(moreOptionsPanel, varNameBrowseButton,
        constraints, 4, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
        GridBagConstraints.NONE, none);
    gridy++;


    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add(saveFilePanel, BorderLayout.NORTH);
    topPanel.add(moreOptionsPanel, BorderLayout.CENTER);

    optionsPanel.add(topPanel, BorderLayout.NORTH);
    optionsPanel.add(createPreviewPanel(), BorderLayout.CENTER);



    m_defaultStringColumnTypeComboBox = new JComboBox(new Object[] {
        XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
        XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG});

    return optionsPanel;
  }

  /**
   * Lets the user pick one of the data frame names found for the current
   * file properties.
   * 
   * @param dialog owner of the chooser, may be null
   * @param currentFileProps properties describing the file to inspect
   * @param currentTableName initially selected name
   * @return the selected name, or null if none was chosen or none was found
   */
  public static String browseDataFrameNames(NodeDialog dialog,
      XTProps currentFileProps, String currentTableName) {
    // The wait cursor is set inside the try, so the finally block restores the default cursor
    // after a normal return, an early return or an exception.
    try {
      // Show wait cursor while names are fetched
      if (dialog != null) {
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      // Fetch names with a 2000 ms timeout
      XTProps tableNameProps =
          ReadDatabaseDialog.getDataSourceTableNames(dialog,
              currentFileProps, 2000);
      Vector tableNames = null;
      String errorString = "";
      int numTableNames = 0;

      // A null lookup result leaves the count at 0, so it falls into the error branch below with a
      // generic message.
      if (tableNameProps == null) {
        tableNames = new Vector();
        errorString =
            MinerApp.getText("ReadSplusFileDialog_browseTablesUnknownError");
      } else {
        // Get the table names
        tableNames = tableNameProps.getSubPropertyValues("tableNames");
        errorString = tableNameProps.getValue("tableNameErrors", "");
        numTableNames =
         tableNameProps.getInt("tableNameCount", 0);
      }

      // Make sure we found names
      if (numTableNames < 1) {
        // If no tables found, tell the user why
        String fullErrorString =
            MinerApp.getText("ReadSplusFileDialog_browseTablesCantAccess")
                + "\n\n" + errorString;
        String errorTitle =
            MinerApp.getText("ReadSplusFileDialog_browseTablesErrorTitle");
        // The message is fixed text, a blank line, and whatever error text the lookup reported,
        // which may be empty.
        JOptionPane.showMessageDialog(dialog, fullErrorString, errorTitle,
            JOptionPane.ERROR_MESSAGE);
        return null;
      }

      // Sorts in place in natural order, so the names must be mutually comparable; a
      // ClassCastException here is caught below and ends in null.
      Collections.sort(tableNames);

      // The listed count is the vector size, while numTableNames is the reported count; with 50
      // listed out of 120 the message shows "[50/120 ...]", and with equal counts it shows "[50
      // ...]".
      int numTablesNamesToDisplay = tableNames.size();
      Object[] possibleValues = new Object[numTablesNamesToDisplay];
      for (int i = 0; i < numTablesNamesToDisplay; i++) {
        Object tableName = tableNames.get(i);
        possibleValues[i] = tableName;
      }

      // Got some names, so display them all
      String chooserTitle =
          MinerApp.getText("ReadSplusFileDialog_browseTablesTitle");
      String chooserMessage =
          MinerApp.getText("ReadSplusFileDialog_browseTablesChooseTableName")
              + " ["
              + numTablesNamesToDisplay
              + (numTablesNamesToDisplay != numTableNames ? "/"
                  + numTableNames : "") + " "
              + MinerApp.getText("ReadSplusFileDialog_browseTablesTablesListed")
              + "]";

      // Passing an array of choices makes the option pane show a selection list with
      // currentTableName preselected; cancelling returns null.
      Object selectedValue =
          JOptionPane.showInputDialog(dialog, chooserMessage, chooserTitle,
              JOptionPane.QUESTION_MESSAGE, null, possibleValues,
              currentTableName);

      // Convert selected value to String if we have one
      return (String) selectedValue;
    } catch (Exception ex) {
      // Any failure is printed and reported to the caller as null, the same as a cancel.
      ex.printStackTrace();
      return null;
    } finally {
      if (dialog != null) {
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    }

  }

  /**
   * Depends on index 0 of the type lists being the .sdd entry.
   */
  public boolean selectedSDDFile() {
    return (this.m_typeComboBox.getSelectedIndex() == 0);
  }

  /**
   * Parallel arrays indexed by the type combo's selection; the chapter directory entry has an
   * empty extension, since it names a directory.
   */
  public static String m_typeCodeList[] = {"splusSDDFile", "splusChapterDirectory"};
  public static String[][] m_extensionList =
      new String[][]{{".sdd"}, {""}};

  public static String m_typeDescriptionList[] =
      new String[] {"Spotfire S+ data.dump file (*.sdd)",
          "Spotfire S+ Chapter Directory"};

  /**
   * Single-entry filter lists used only when browsing for a .sdd file.
   */
  public static String[][] m_SDDextensionList = new String[][]{{".sdd"}};
  public static String[] m_SDDtypeDescriptionList =
      new String[] {"Spotfire S+ data.dump file (*.sdd)"};

  /**
   * Shared instance returned by getReadSplusFileDialog; null until the first call.
   */
  private static ReadSplusFileDialog m_ReadSplusFileDialog = null;
  /**
   * Holds the data frame name; it is created in createOptionsPanel and saved as splusVarName.
   */
  private JTextField m_varNameTextField;
}
