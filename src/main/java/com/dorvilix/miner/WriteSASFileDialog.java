/*
 * Edits the output path and SAS file type of a write-SAS node through one shared dialog that is
 * created on first use and reused for every node. restoreProperties loads "filePath" and
 * "fileType" from the node's props into the text field and combo box. saveProperties writes them
 * back, storing the type as the code at the combo's selected index. The three static lists are
 * parallel by index, so the combo (built from the descriptions), the stored code and the extension
 * checks line up. createActions builds the actions that createOptionsPanel attaches to the field,
 * combo and browse button, so it has to run first.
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

public class WriteSASFileDialog extends NodeDialog {

  /**
   * Returns the single shared dialog, creating it on the first call; the browse action also passes
   * this instance as its parent window.
   */
  public static WriteSASFileDialog getInstance() {
    if (instance == null) {
      instance = new WriteSASFileDialog();
    }
    return instance;
  }

  private WriteSASFileDialog() {
    super();
    setResizable(true);
    // Opens at 450x400 and can be resized larger, but not below that size.
    setSize(450,400);
    setMinimumSize(new Dimension(450,400));
  }

  public void onOk() {
    // The overwrite prompt appears only when the typed path differs from the one already stored,
    // so confirming an unchanged node does not ask again; declining returns before super.onOk
    // runs.
    if (WriteOtherFileDialog.hasFilenameChanged(fileNameTextField, getNodeModel().getXTProps())) {
      boolean ok = ReadOtherFileDialog.checkOverWriteFile(this, fileNameTextField.getText());
      if (!ok) {
        return;
      }
    }
    super.onOk();
  }


  public void restoreProperties() {
    super.restoreProperties();
    XTProps props = getNodeModel().getXTProps();

    // With no stored type, the first code "SAS-WIN" is the default, which the combo shows as its
    // first description.
    String type = props.getValue("fileType",typeCodeList[0]); // do not change default string value
    ReadOtherFileDialog.setComboBoxFromTypeString(type, typeCodeList, typeComboBox);

    fileNameTextField.setText(props.getValue("filePath", ""));
  }

  public void saveProperties() throws DialogException {
    super.saveProperties();
    XTProps props = getNodeModel().getXTProps();

    String path = fileNameTextField.getText();

    // Check for the existence of the directory where we want to store the file
    WriteOtherFileDialog.directoryCreationCheck(tabbedPane, path);

    props.set("filePath", path);

    int sel = typeComboBox.getSelectedIndex();
    // An index of -1 means nothing is chosen and cannot index typeCodeList, so it is rejected; by
    // this point the new path has already been put into props.
    if (sel == -1) {
      throw new DialogException("Unrecognized file type.  Please select file type.");
    }
    props.set("fileType", typeCodeList[sel]);


  }

  public void createActions() {
    super.createActions();

    // Pressing Enter in the file name field runs the write-file name check with the extension
    // table and the type combo.
    fileNameTextFieldAction = new AbstractAction(){
        public void actionPerformed(ActionEvent ae) {
          ReadOtherFileDialog.checkWriteFileName(fileNameTextField, m_extensionList, typeComboBox);
        }    
    };

    // Changing the combo selection runs the combo-side check of the file name against the same
    // extension table.
    typeComboBoxAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          ReadOtherFileDialog.checkFileNameOnComboBoxAction(fileNameTextField, m_extensionList, typeComboBox);
        }
    };

    // The browse action gets the shared instance as parent, both the extension and the description
    // lists, and the combo.
    saveAsAction = new AbstractAction(MinerApp.getText("WriteTextFileDialog_browse")){
        public void actionPerformed(ActionEvent ae) {
          ReadOtherFileDialog.browseWriteFileName(instance, fileNameTextField, m_extensionList, m_typeDescriptionList, typeComboBox);
        }
    };
  }

  public JPanel createOptionsPanel() {
    JPanel optionsPanel = new JPanel(new BorderLayout());
    optionsPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    JPanel saveFilePanel = new JPanel(new GridBagLayout());

    fileNameTextField = new JTextField(25);
    fileNameTextField.setAction(fileNameTextFieldAction);
    fileNameTextField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        // Temporary focus loss, such as switching to another window, is ignored, and the name is
        // rechecked only when it differs from the stored path, so tabbing out of an unchanged
        // field does nothing.
        if (e.isTemporary()) {
          return;
        }
        if (WriteOtherFileDialog.hasFilenameChanged(fileNameTextField, getNodeModel().getXTProps())) {
          ReadOtherFileDialog.checkWriteFileName(fileNameTextField, m_extensionList, typeComboBox);
        }
      }
    });

    JLabel fileNameLabel = new JLabel(MinerApp.getText("WriteTextFileDialog_filename")); // do not change label string
    fileNameLabel.setDisplayedMnemonic('F');

    JButton browseButton = new JButton(saveAsAction);
    browseButton.setMnemonic('b');
    // The F mnemonic on this label moves focus to the browse button, not to the text field.
    fileNameLabel.setLabelFor(browseButton);

    // One row: the label spans grid columns 0-1, the text field spans columns 2-7 and takes all
    // extra width, and the browse button spans columns 8-9 at its natural size.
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
    saveFilePanel.add(fileNameTextField, constraints);
    constraints.gridx = 8;
    constraints.weightx = 0.0;
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.NONE;
    saveFilePanel.add(browseButton, constraints);

    JPanel moreOptionsPanel = new JPanel(new GridBagLayout());
    moreOptionsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options")), BorderFactory.createEmptyBorder(5,5,5,5)));

    JLabel typeLabel = new JLabel(MinerApp.getText("WriteOtherFileDialog_type"));
    typeLabel.setDisplayedMnemonic('T');
    // The combo entries are the descriptions, so its selected index maps straight into
    // typeCodeList and m_extensionList.
    typeComboBox = new JComboBox(m_typeDescriptionList);

    typeComboBox.setAction(typeComboBoxAction);
    typeLabel.setLabelFor(typeComboBox);

    GridBagConstraints optionsConstraints = new GridBagConstraints();
    optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
    moreOptionsPanel.add(typeLabel, optionsConstraints);
    optionsConstraints.gridx = 1;
    optionsConstraints.weightx = 1.0;
    optionsConstraints.weighty = 1.0;
    optionsConstraints.insets = new Insets(0,65,0,0);
    moreOptionsPanel.add(typeComboBox, optionsConstraints);

    optionsPanel.add(saveFilePanel, BorderLayout.NORTH);
    optionsPanel.add(moreOptionsPanel, BorderLayout.CENTER);

    return optionsPanel;
  }

  /**
   * Codes stored in the "fileType" property; entry i matches entry i of m_typeDescriptionList and
   * m_extensionList, e.g. index 4 is "SAS_TPT", shown as the transport description with extensions
   * .tpt and .xpt.
   */
  private static String[] typeCodeList = {
                                            "SAS-WIN",
                                            "SASV6",
                                            "SAS1",
                                            "SAS4",
                                            "SAS_TPT"
                                         };

  private static String[] m_typeDescriptionList = {
                                           "SAS Version 7/8/9 (*.sas7bdat)",
                                           "SAS - Windows/OS2 (*.sd2)",
                                           "SAS - HP IBM & SUN Unix (*.ssd01)",
                                           "SAS - Dec Unix (*.ssd04)",
                                           "SAS Transport File (*.tpt;*.xpt)"
                                          };


  /**
   * Accepted extensions per type; an entry can hold more than one, as the transport type does.
   */
  private static String[][] m_extensionList = {
                                                                { ".sas7bdat" },
                                                                { ".sd2" },
                                                                { ".ssd01" },
                                                                { ".ssd04" },
                                                                { ".tpt", ".xpt" },
                                               };


  private JComboBox typeComboBox;
  private JTextField fileNameTextField;

  private AbstractAction fileNameTextFieldAction;
  private AbstractAction typeComboBoxAction;
  private AbstractAction saveAsAction;

  /**
   * Shared dialog, set by the first getInstance call and never cleared here.
   */
  private static WriteSASFileDialog instance = null;
}
