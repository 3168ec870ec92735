/*
 * Edits where, and in which of fifteen non-text formats, a node writes its data, keeping filePath,
 * fileType and dbTable in the node's XTProps. restoreProperties copies those values into the
 * controls and saveProperties writes them back. onOk calls ReadOtherFileDialog.checkOverWriteFile
 * for a changed target and stops if it returns false. Three static tables are parallel by index,
 * so the combo selection picks type code, description and extensions together. createActions has
 * to assign the action fields before createOptionsPanel attaches them to the controls.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog for writing data to other native file formats.
 */
public class WriteOtherFileDialog extends NodeDialog {

  /**
   * Lazy singleton; WriteOtherFileNodeModel opens this instance, and the browse action uses it as
   * its parent.
   */
  public static WriteOtherFileDialog getInstance() {
    if(instance == null) {
      instance = new WriteOtherFileDialog();
    }
    return instance;
  }

  protected WriteOtherFileDialog()
  {
    super();
    setResizable(true);
    // Opens at 440 by 400 and can grow, but cannot be resized below that size.
    setSize(440, 400);
    setMinimumSize(new Dimension(440, 400));
  }

  /**
   * Subclasses can override onOk to make additional actions.
   */
  public void onOk() {
    // If file has changed, check if it is ok to overwrite
    if(hasFilenameChanged(fileNameTextField, getNodeModel().getXTProps()) &&
       !ReadOtherFileDialog.checkOverWriteFile(this,
                                               fileNameTextField.getText())) {
      // Returns without calling super.onOk when checkOverWriteFile rejects a changed name. An
      // unchanged name never triggers the check.
      return;
    }

    super.onOk();
  }

  public void restoreProperties() {
    super.restoreProperties();

    XTProps props = getNodeModel().getXTProps();
    restoreWriteProperties(props);
  }

  /**
   * Fills the type, file name and Access table controls from props, using empty strings for a
   * missing filePath or dbTable.
   */
  void restoreWriteProperties(XTProps props) {
    // Defaults to ACCESS2K. The legacy values ACCESS and ACCESS97, which typeCodeList no longer
    // has, are mapped to ACCESS2K as well.
    String type = props.getValue("fileType", "ACCESS2K");
    if (type.equals("ACCESS") || type.equals("ACCESS97")) {
      type = "ACCESS2K";
    }

    // Chooses the combo entry through typeCodeList, the same table saveWriteProperties indexes
    // when it stores fileType.
    ReadOtherFileDialog.setComboBoxFromTypeString(type, typeCodeList, typeComboBox);
    // Runs after the combo is set, so the Access table field's enabled state follows the restored
    // type rather than the previous selection.
    setAccessLabelEnabled();

    fileNameTextField.setText(props.getValue("filePath", ""));

    m_accessTableTextField.setText(props.getValue("dbTable", ""));
  }

  /**
   * Enables the Access table field and label only when the selected entry's first extension is
   * .mdb or .accdb. That holds for index 6 (ACCESS2K) and index 7 (ACCDB). The bounds check makes
   * an empty selection, index -1, disable both.
   */
  private void setAccessLabelEnabled() {
    // AccessTable is enabled if the type is MDB
    int selectedIndex = typeComboBox.getSelectedIndex();
    boolean isMDB =
        selectedIndex>=0 && selectedIndex < m_extensionList.length &&
        (m_extensionList[selectedIndex][0].equals(".mdb") || m_extensionList[selectedIndex][0].equals(".accdb"));
    m_accessTableTextField.setEnabled(isMDB);
    accessLabel.setEnabled(isMDB);
  }


  public void saveProperties() throws NodeDialog.DialogException {
    super.saveProperties();
    XTProps props = getNodeModel().getXTProps();
    saveWriteProperties(props);
  }

  void saveWriteProperties(XTProps props) throws DialogException {
    String path = fileNameTextField.getText();

    // Only check for valid directory, if the filename is different
    if (hasFilenameChanged(fileNameTextField, getNodeModel().getXTProps())) {
      // May offer to create the missing folder. A Cancel answer or a failed creation throws and
      // aborts the save before any property is written.
      directoryCreationCheck(tabbedPane, path);
    }


    int sel = typeComboBox.getSelectedIndex();
    // An index of -1 means no entry is selected, and throwing here keeps typeCodeList from being
    // indexed with it.
    if (sel < 0) {
      throw new NodeDialog.DialogException("Unrecognized file type.  Please select file type.");
    }

    props.set("filePath", path);
    props.set("fileType",
              typeCodeList[sel]);

    // Saved for every type, even while the field is disabled. WriteOtherFileEngineNode passes it
    // to the procedure and, for Access types, replaces an empty value with the file's base name.
    props.set("dbTable", m_accessTableTextField.getText());
  }


  /**
   * Builds the three actions that createOptionsPanel later attaches to the file name field, the
   * type combo and the browse button.
   */
  public void createActions() {
    super.createActions();

    // Fires when Enter is pressed in the file name field, handing the name, the extension table
    // and the combo to checkWriteFileName.
    fileNameTextFieldAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        ReadOtherFileDialog.checkWriteFileName(fileNameTextField, m_extensionList,
                        typeComboBox);
      }
    };

    // Fires on each combo selection, so the file name is checked against the newly chosen type's
    // extensions.
    typeComboBoxAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        ReadOtherFileDialog.checkFileNameOnComboBoxAction(fileNameTextField, m_extensionList,
                                                  typeComboBox);
      }
    };

    saveAsAction = new AbstractAction(MinerApp.getText(
        "WriteTextFileDialog_browse")) {
      public void actionPerformed(ActionEvent e) {
        // Passes the static instance as parent; for this singleton dialog that is the same object
        // as this.
        ReadOtherFileDialog.browseWriteFileName(instance, fileNameTextField,
                                        m_extensionList, m_typeDescriptionList,
                                        typeComboBox);
      }
    };

  }


  public JPanel createOptionsPanel() {
    JPanel optionsPanel;

    optionsPanel = new JPanel(new BorderLayout());
    optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    JPanel saveFilePanel = new JPanel(new GridBagLayout());

    // file name menu
    fileNameTextField = new JTextField(30);
    fileNameTextField.setAction(fileNameTextFieldAction);
    // Rechecks the name only on a permanent focus loss and only when it differs from the saved
    // filePath. Switching windows or leaving an untouched name does not call checkWriteFileName.
    fileNameTextField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        if(!e.isTemporary() && hasFilenameChanged(fileNameTextField, getNodeModel().getXTProps())) {
          ReadOtherFileDialog.checkWriteFileName(fileNameTextField, m_extensionList,
                            typeComboBox);
        }
      }
    });

    JLabel fileNameLabel = new JLabel(MinerApp.getText(
        "WriteTextFileDialog_filename"));
    fileNameLabel.setDisplayedMnemonic(KeyEvent.VK_F);
    JButton browseButton = new JButton(saveAsAction);
    browseButton.setMnemonic('b');
    // The F mnemonic on the file name label moves focus to the browse button, not to the text
    // field.
    fileNameLabel.setLabelFor(browseButton);

    // Ten-column row: the label spans columns 0-1, the text field spans columns 2-7 and takes all
    // extra width, and the browse button spans columns 8-9.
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
    saveFilePanel.add(fileNameTextField, constraints);

    constraints.gridx = 8;
    constraints.weightx = 0.0;
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.NONE;
    saveFilePanel.add(browseButton, constraints);


    // Additional options panel.
    JPanel moreOptionsPanel = new JPanel(new GridBagLayout());
    moreOptionsPanel.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText(
        "ReadTextFileDialog_options")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

    JLabel typeLabel = new JLabel(MinerApp.getText("WriteOtherFileDialog_type"));
    typeLabel.setDisplayedMnemonic(KeyEvent.VK_T);
    typeComboBox = new JComboBox<String>(m_typeDescriptionList);
    typeComboBox.setAction(typeComboBoxAction);
    // Runs alongside the combo's Action on each selection change and keeps the Access table
    // controls' enabled state in step.
    typeComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setAccessLabelEnabled();
      }
    });

    typeLabel.setLabelFor(typeComboBox);


    // Access table name '.mdb'
    accessLabel = new JLabel(MinerApp.getText("ReadOtherFileDialog_accessTable"));
    m_accessTableTextField = new JTextField(25);
    // Gives the combo the text field's preferred size so the two controls in the right-hand column
    // line up.
    typeComboBox.setPreferredSize(m_accessTableTextField.getPreferredSize());

    accessLabel.setDisplayedMnemonic('a');
    accessLabel.setLabelFor(m_accessTableTextField);


    GridBagConstraints optionsConstraints = new GridBagConstraints();
    optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
    moreOptionsPanel.add(typeLabel, optionsConstraints);
    optionsConstraints.gridx = 1;
    optionsConstraints.weightx = 1.0;
    optionsConstraints.insets = new Insets(0,15, 0, 0);
    moreOptionsPanel.add(typeComboBox, optionsConstraints);

    // Access stuff
    optionsConstraints.gridy = 2;
    optionsConstraints.gridx = 0;
    optionsConstraints.weightx = 0.0;
    optionsConstraints.insets = new Insets(0, 0, 0, 0);
    moreOptionsPanel.add(accessLabel, optionsConstraints);

    optionsConstraints.gridx = 1;
    optionsConstraints.weightx = 1.0;
    // weighty 1.0 on the last row takes all spare height. With NORTHWEST anchoring, this keeps
    // both rows at the top of the titled panel.
    optionsConstraints.weighty = 1.0;
    optionsConstraints.insets = new Insets(0,15, 0, 0);
    moreOptionsPanel.add(m_accessTableTextField, optionsConstraints);

    // Add everything and return the panel.
    optionsPanel.add(saveFilePanel, BorderLayout.NORTH);
    optionsPanel.add(moreOptionsPanel, BorderLayout.CENTER);

    return optionsPanel;
  }

  /**
   * Exact, case-sensitive comparison of the field text with the stored filePath, where a missing
   * value counts as empty. A blank field on a new node is unchanged, while "out.sav" against a
   * stored "out.sav " counts as changed.
   */
  public static boolean hasFilenameChanged(JTextField tf, XTProps props) {
    String current = tf.getText();
    String original = props.getValue("filePath", "");
    return !current.equals(original);
  }

  /**
   * Returns at once for a bare file name with no directory part. Otherwise it cuts the name off
   * the end, so "out/data.sav" gives "out/". If that directory is missing, it asks whether to
   * create it. Yes creates it with all parents and throws if that fails. Cancel throws with an
   * empty message. No returns and lets the save continue without the folder.
   */
  public static void directoryCreationCheck(JComponent comp, String fullPath) throws DialogException {
    File file =  new File(fullPath);
    String fileName = file.getName();
    if(fullPath.equals(fileName)) {
      return;
    }
    String onlyPath = fullPath.substring(0, fullPath.length() -
                                            fileName.length());
    // Check if the directory exists.
    File path = new File(onlyPath);
    if(!path.exists()) {
      // Directory doesn't exist - ask user if he wants to create it.
      String msg = MinerApp.getText("WriteOtherFileDialog_msg_directory") +
          " (" + onlyPath + ") " +
          MinerApp.getText("WriteOtherFileDialog_msg_doesnotExist") + "\n" +
          MinerApp.getText("WriteOtherFileDialog_msg_doYouWantCreateDir");
      int result = AcceleratorOptionPane.showYesNoCancelDialog(comp,
                      msg,
                      MinerApp.getText("WriteOtherFileDialog_msg_createDirectory"),
                      JOptionPane.QUESTION_MESSAGE);
      if(result == JOptionPane.YES_OPTION) {
        if(!path.mkdirs()) {
          String str = MinerApp.getText("WriteOtherFileDialog_msg_couldnotCreateDir") +
                       " (" + onlyPath + ").";
          throw new NodeDialog.DialogException(str);
        }
      }
      else if(result == JOptionPane.CANCEL_OPTION) {
        throw new NodeDialog.DialogException("");
      }
    }
  }

  /**
   * Codes stored as fileType, one per combo entry; the marker comments give 1-based positions.
   * Index i here, in m_typeDescriptionList and in m_extensionList names the same format, so all
   * three need the same length and order.
   */
  private static String[] typeCodeList = {
/*1*/ "DBASE",
/*2*/ "GAUSS", "GAUSS96",
/*4*/ "LOTUS",
/*5*/ "MATLAB", "MATLAB7",
/*7*/ "ACCESS2K", "ACCDB",
/*9*/ "MINITAB",
/*10*/ "QUATTRO",
/*11*/ "SPSS", "SPSSP", "STATA", "STATASE",
/*15*/ "SYSTAT"
};


  /**
   * Combo labels, also passed to the browse dialog as type descriptions; parallel to typeCodeList.
   */
  private static String[] m_typeDescriptionList = new String[] {
      "dBASE File (*.dbf)",
      "Gauss Data File (*.dat)", "Gauss Data File - Unix (*.dat)",
      "Lotus 1-2-3 (*.wks;*.wk1;*.wk3;*.wk4;*.wrk)",
      "Matlab Matrix (*.mat)", "Matlab 7 File (*.mat)",
      "Microsoft Access 2000 (*.mdb)", "Microsoft Access 2007 (*.accdb)",
      "Mintab Workbook (*.mtw)",
      "Quattro Pro Worksheet (*.wq1;*.wb2;*.wb3)",
      "SPSS Data File (*.sav)",
      "SPSS Portable Data File (*.por)",
      "Stata Data File (*.dta)", "Stata/SE Data File (*.dta)",
      "Systat File (*.syd, *.sys)"
  };


  private AbstractAction fileNameTextFieldAction;
  private AbstractAction typeComboBoxAction;
  private AbstractAction saveAsAction;

  private static WriteOtherFileDialog instance = null;


  protected JTextField fileNameTextField;
  /**
   * Built from m_typeDescriptionList; its selected index is the key into all three static tables.
   */
  protected JComboBox typeComboBox;
  private JTextField m_accessTableTextField;

  private JLabel accessLabel;

  /**
   * Extensions per type, parallel to typeCodeList. Element 0 of each row is what
   * setAccessLabelEnabled tests, and whole rows go to the file name checks and the browse dialog.
   */
  private static String[][] m_extensionList = new String[][] {
      {".dbf"},
      {".dat"}, {".dat"},
      {".wks", ".wk1", ".wk3", ".wk4", ".wrk"},
      {".mat"}, {".mat"},
      {".mdb"}, {".accdb"},
      {".mtw"},
      {".wq1", ".wb2", ".wb3"},
      {".sav"},
      {".por"},
      {".dta"}, {".dta"},
      {".syd", ".sys"}
  };


}
