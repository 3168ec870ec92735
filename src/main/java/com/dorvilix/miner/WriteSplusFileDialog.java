/*
 * Edits where a write node stores its data in S-PLUS form: a target path, a file type and a
 * variable name, saved as "filePath", "fileType" and "splusVarName". One shared instance is reused
 * for every node. The type combo decides what the path means: index 0 is an SDD file chosen with a
 * file browser, and any other index is a directory chosen with a directory chooser, where the
 * variable-name browser can list existing names. The type, description and extension lists are the
 * same arrays ReadSplusFileDialog uses. saveFileProperties writes the fields into any props
 * object, which lets getCurrentFileProperties read values that are not yet saved.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WriteSplusFileDialog extends NodeDialog {

  /**
   * Returns the shared dialog, creating it on the first call.
   */
  public static WriteSplusFileDialog getWriteSplusFileDialog() {
    if (m_WriteSplusFileDialog == null) {
      m_WriteSplusFileDialog = new WriteSplusFileDialog();
    }
    return m_WriteSplusFileDialog;
  }

  protected WriteSplusFileDialog() {
    super();
    // Opens at 525x525, which is also the smallest size allowed.
    Dimension min = new Dimension(525,525);
    setMinimumSize(min);
    setSize(min);
  }


  public void restoreProperties() {
    super.restoreProperties();
    XTProps props = getNodeModel().getXTProps();

    // Without a stored type, the combo is set from the "splusSDDFile" code.
    String type = props.getValue("fileType","splusSDDFile"); // do not change default string value
    ReadOtherFileDialog.setComboBoxFromTypeString(type, m_typeCodeList, m_typeComboBox);

    String currentPath = props.getValue("filePath", ""); // do not change default string value

    m_fileNameTextField.setText(currentPath);

    String varName = props.getValue("splusVarName", "");
    m_varNameTextField.setText(varName);


  }

  /**
   * This calls saveProperties on the superclass before writing the file settings.
   */
  public void saveProperties() throws DialogException {
    super.saveProperties();

    XTProps props = getNodeModel().getXTProps();
    saveFileProperties(props);
  }

  /**
   * Copies the current field values into the given props, storing the type as the code at the
   * combo's selected index; it does no checking, and both saveProperties and
   * getCurrentFileProperties rely on it.
   */
  public void saveFileProperties(XTProps props) {
    String filename = m_fileNameTextField.getText();

    props.set("filePath", filename);
    props.set("fileType", m_typeCodeList[m_typeComboBox.getSelectedIndex()]);
    props.set("splusVarName", m_varNameTextField.getText());
  }

  /**
   * Returns file props based on the the currently typed in values of the dialog,
   * or null if some sort of error occured.
   */
  public XTProps getCurrentFileProperties() {
    XTProps props = null;
    try {
      // If the empty props cannot be created, the trace is printed and null is returned instead of
      // partial props.
      props = new XTProps();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }

    saveFileProperties(props);

    return props;
  }

  public JPanel createOptionsPanel() {
    JPanel optionsPanel = new JPanel(new BorderLayout());
    optionsPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    JPanel saveFilePanel = new JPanel(new GridBagLayout());

    m_fileNameTextField = new JTextField(25);
    // Pressing Enter in the path field and losing focus both run the read-side name check against
    // the extension table and type combo; temporary focus loss is ignored.
    m_fileNameTextField.setAction(new AbstractAction(){
        public void actionPerformed(ActionEvent ae) {
          ReadOtherFileDialog.checkReadFileName(m_fileNameTextField, m_extensionList, m_typeComboBox);
        }    
    });

    m_fileNameTextField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        if (e.isTemporary()) {
          return;
        }
        ReadOtherFileDialog.checkReadFileName(m_fileNameTextField, m_extensionList, m_typeComboBox);
      }
    });

    JLabel fileNameLabel = WorksheetPropertiesPanel.createLabel(m_fileNameTextField, "WriteSplusFileDialog_fileLabel", "WriteSplusFileDialog_fileHotkey");

                     
    JButton browseButton = WorksheetPropertiesPanel.createButton("WriteSplusFileDialog_fileBrowseLabel", "WriteSplusFileDialog_fileBrowseHotkey",
          new AbstractAction(){
        public void actionPerformed(ActionEvent ae) {
          // For an SDD file the browser filters by the SDD extensions and gets no combo; for any
          // other type the path is a directory.
          if (selectedSDDFile()) {
            ReadOtherFileDialog.browseReadFileName(WriteSplusFileDialog.this, m_fileNameTextField, m_SDDextensionList, m_SDDtypeDescriptionList, null);
          }
          else {
            // If this is a directory, then put in the complete name of the directory.
            String newPath = WorksheetPropertiesPanel.browseForDirectory(WriteSplusFileDialog.this, m_fileNameTextField.getText());
            if (newPath != null) m_fileNameTextField.setText(newPath);
          }
        }
    });
    
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(5,5,5,5);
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
    moreOptionsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options")), BorderFactory.createEmptyBorder(5,5,5,5)));

    m_typeComboBox = new JComboBox(m_typeDescriptionList);
    JLabel typeLabel = WorksheetPropertiesPanel.createLabel(m_typeComboBox, "WriteSplusFileDialog_fileTypeLabel", "WriteSplusFileDialog_fileTypeHotkey");

    m_varNameTextField = new JTextField(25);
    JLabel varNameLabel = WorksheetPropertiesPanel.createLabel(m_varNameTextField, "WriteSplusFileDialog_varNameLabel", "WriteSplusFileDialog_varNameHotkey");
                    
    JButton varNameBrowseButton = WorksheetPropertiesPanel.createButton("WriteSplusFileDialog_varNameBrowseLabel", "WriteSplusFileDialog_varNameBrowseHotkey",
      new AbstractAction(){
        public void actionPerformed(ActionEvent ae) {
          // Variable names are browsed only for directory targets; the SDD type returns at once.
          if (selectedSDDFile()) {
            return;
          }
          
          if (m_varNameTextField == null) {
            return;
          }
          
          String oldTable = m_varNameTextField.getText();
          // The browser gets props built from what is typed now, so it sees the path and type in
          // the dialog before they are saved; a null result leaves the field unchanged.
          String newTable = ReadSplusFileDialog.browseDataFrameNames(WriteSplusFileDialog.this, getCurrentFileProperties(), oldTable);
        
          if ( newTable != null ) {
            m_varNameTextField.setText(newTable);
          }
        }
    });

    // The options grid has two rows: the type label and combo on row 0, and the variable label,
    // field and browse button on row 1; label cells get no side insets, and the wide cells get 10
    // pixels on each side.
    Insets none = new Insets(2,0,2,0);
    Insets frontback = new Insets(2,10,2,10);
    int gridy = 0;
    WorksheetPropertiesPanel.addGB(moreOptionsPanel, typeLabel, constraints, 0, gridy, 1,1, 0,0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, none);
    WorksheetPropertiesPanel.addGB(moreOptionsPanel, m_typeComboBox, constraints, 2, gridy, 2, 1, 1,0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, frontback);
    gridy ++;
    WorksheetPropertiesPanel.addGB(moreOptionsPanel, varNameLabel, constraints, 0, gridy, 1, 1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, none);
    WorksheetPropertiesPanel.addGB(moreOptionsPanel, m_varNameTextField, constraints, 2, gridy, 2, 1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, frontback);
    WorksheetPropertiesPanel.addGB(moreOptionsPanel, varNameBrowseButton, constraints, 4, gridy, 1, 1, 0,0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, none);
    
    gridy ++;

    // Both panels go into topPanel, which is placed at NORTH, so they keep their preferred height
    // and extra dialog space stays empty below them.
    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add(saveFilePanel, BorderLayout.NORTH);
    topPanel.add(moreOptionsPanel, BorderLayout.CENTER);
    
    optionsPanel.add(topPanel, BorderLayout.NORTH);

    return optionsPanel;
  }
  
  /**
   * True when the first type is selected, which both browse actions treat as an SDD file.
   */
  public boolean selectedSDDFile() {
          return (m_typeComboBox.getSelectedIndex() == 0);
  }


  
  /**
   * These fields refer to the same arrays as ReadSplusFileDialog, so index i means the same type
   * in both dialogs.
   */
  public static String[] m_typeCodeList = ReadSplusFileDialog.m_typeCodeList;


  private static String[][] m_extensionList = ReadSplusFileDialog.m_extensionList;

  private static String[] m_typeDescriptionList = ReadSplusFileDialog.m_typeDescriptionList;

  /**
   * Extensions and descriptions used only by the file browser when the SDD type is selected.
   */
  private static String[][] m_SDDextensionList = ReadSplusFileDialog.m_SDDextensionList;

  private static String[] m_SDDtypeDescriptionList = ReadSplusFileDialog.m_SDDtypeDescriptionList;


  private JComboBox m_typeComboBox;
  private JTextField m_fileNameTextField;
  private JTextField m_varNameTextField;
  
  /**
   * Shared dialog, created by the first getWriteSplusFileDialog call.
   */
  private static WriteSplusFileDialog m_WriteSplusFileDialog = null;


}
