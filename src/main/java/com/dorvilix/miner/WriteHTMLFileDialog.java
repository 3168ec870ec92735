/*
 * Presents the properties dialog for the HTML model writer. It lets the user choose an output
 * file, an output format from the engine node's description list, and, on a second tab, either the
 * default stylesheet or a chosen XSL file. restoreProperties loads the controls from the node
 * properties, and saveProperties writes them back. Both use the same REPORT_TYPE, SPECIFY_TAG and
 * XSL_FILENAME_TAG keys that WriteHTMLFileEngineNode reads when it runs. createActions must set
 * m_browseAction before createReadWriteOptionsPanel builds the browse button from it. The radio
 * buttons call enableXSLControls, so the stylesheet field and its browse button can be used only
 * while "specify" is selected.
 */
package com.dorvilix.miner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The dialog to select an output filename and type for the Write HTML File
 * Node.
 */
public class WriteHTMLFileDialog extends WritePMMLFileDialog
{
  /**
   * Returns an instance of WriteHTMLFileDialog.  Use of this method ensures
   * only one dialog per session is instantiated.
   * @return The instance of the WriteHTMLFileDialog.
   */
  public static WriteHTMLFileDialog getWriteHTMLFileDialog ()
  {
    // The instance is created on the first call, and every later call returns that same object.
    // Control state therefore carries over from one node to the next until restoreProperties
    // reloads it.
    if (m_WriteHTMLFileDialog == null)
      m_WriteHTMLFileDialog = new WriteHTMLFileDialog();
    return m_WriteHTMLFileDialog;
  }

  /**
   * The label of the filename field;
   * @return The Label
   */
  protected String getFilenameLabelText ()
  {
    return MinerApp.getText("WriteHTMLFileDialog_filename");
  }

  /**
   * The hotkey character for the filename field;
   * @return The character.
   */
  protected char getFilenameLabelHotkey ()
  {
    // The first character of the localized string becomes the mnemonic, so an empty string would
    // throw StringIndexOutOfBoundsException.
    return MinerApp.getText("WriteHTMLFileDialog_filenameHotkey").charAt(0);
  }

  public void createActions ()
  {
    // The superclass actions are created first. The browse action then filters by this node's
    // HTML/PDF/PS/RTF extension and description lists and passes the format combo box along.
    super.createActions();
    // Browse button
    m_browseAction =
              new AbstractAction(MinerApp.getText("ReadPMMLFileDialog_browse")) {
      public void actionPerformed (ActionEvent event)
      {
        // The shared singleton is the parent window for the file chooser, and the chosen name goes
        // into m_fileNameTextField.
        ReadOtherFileDialog.browseReadFileName(
                  m_WriteHTMLFileDialog, m_fileNameTextField,
                  m_extensionList, m_typeDescriptionList, m_formatComboBox);
      }
    };
  }

  /**
   * Restores the dialog controls from the node properties.
   */
  public void restoreProperties ()
  {
    super.restoreProperties();
    XTProps props = getNodeModel().getXTProps();
    // When no type was saved, the first description ("HTML files (*.htm*)") is selected.
    m_formatComboBox.setSelectedItem(props.getValue(
              WriteHTMLFileEngineNode.REPORT_TYPE,
              m_typeDescriptionList[0]));
    // Index 1 is the "specify a stylesheet" button, and it stays off unless the saved flag is
    // true.
    m_xslTransformRadioButtons[1].setSelected(props.getBoolean(
              WriteHTMLFileEngineNode.SPECIFY_TAG, false));
    m_xslTransformFilename.setText(props.getValue(
              WriteHTMLFileEngineNode.XSL_FILENAME_TAG));
    // doClick is used instead of plain setSelected because it fires the button's ActionListener,
    // so enableXSLControls runs. It also selects index 0 explicitly when the flag is false, since
    // deselecting index 1 alone would leave neither button chosen.
    if (m_xslTransformRadioButtons[1].isSelected())
      m_xslTransformRadioButtons[1].doClick();
    else
      m_xslTransformRadioButtons[0].doClick();
  }

  public void saveProperties () throws NodeDialog.DialogException
  {
    // The superclass saves its own properties before the HTML-specific keys are added.
    super.saveProperties();
    XTProps props = getNodeModel().getXTProps();
    // The description string itself is stored, for example "PDF files (*.pdf)". The engine passes
    // this string unchanged as the report type.
    props.set(WriteHTMLFileEngineNode.REPORT_TYPE,
              m_formatComboBox.getSelectedItem().toString());
    props.set(WriteHTMLFileEngineNode.SPECIFY_TAG,
              m_xslTransformRadioButtons[1].isSelected());
    // The filename is saved even when the default stylesheet is chosen. The engine ignores it
    // unless SPECIFY_TAG is true.
    props.set(WriteHTMLFileEngineNode.XSL_FILENAME_TAG,
              m_xslTransformFilename.getText());
  }

  /**
   * Responds to the user's manipulation of the radio buttons.
   */
  private void enableXSLControls ()
  {
    // The filename field and its browse button are usable only when the "specify" button (index 1)
    // is selected.
    boolean enabled = m_xslTransformRadioButtons[1].isSelected();
    m_xslTransformFilename.setEditable(enabled);
    m_xslTransformFilename.setEnabled(enabled);
    m_browseButton.setEnabled(enabled);
  }

  // create panel for entry of read and write filenames
  protected
  JPanel createReadWriteOptionsPanel (boolean write)
  {
    // create components
    // filename
    JLabel label = new JLabel(getFilenameLabelText());
    label.setDisplayedMnemonic(getFilenameLabelHotkey());
    m_fileNameTextField = new JTextField(10);
    label.setLabelFor(m_fileNameTextField);
    JButton browse = new JButton(m_browseAction);
    browse.setMnemonic(MinerApp.getText(
              "ReadPMMLFileDialog_browseHotkey").charAt(0));
    // panel
    JPanel optionsPanel = new JPanel(new GridBagLayout());
    optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // layout components
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    // The first row takes the spare height only when reading. When writing, the model panel row
    // added below takes it instead.
    gbc.weighty = write ? 0 : 1;
    optionsPanel.add(label, gbc);
    gbc.gridx++; gbc.weightx = 1;
    optionsPanel.add(m_fileNameTextField, gbc);
    gbc.gridx++; gbc.weightx = 0;
    optionsPanel.add(browse, gbc);
    JLabel formatLabel = new JLabel(MinerApp.getText(
              "WriteHTMLFileDialog_format"));
    formatLabel.setDisplayedMnemonic(MinerApp.getText(
              "WriteHTMLFileDialog_formatHotkey").charAt(0));
    // The combo is filled from the engine node's list, so every saved REPORT_TYPE matches a string
    // the engine knows.
    m_formatComboBox = new JComboBox(m_typeDescriptionList);
    formatLabel.setLabelFor(m_formatComboBox);
    gbc.gridy++; gbc.gridx = 0; gbc.weightx = 0;
    gbc.weighty = 0;
    optionsPanel.add(formatLabel, gbc);
    gbc.gridx++; gbc.weightx = 0;
    // With NONE, the format combo keeps its preferred width instead of stretching across the cell.
    gbc.fill = GridBagConstraints.NONE;
    optionsPanel.add(m_formatComboBox, gbc);
    if (write)
    {
      gbc.gridy++;
      gbc.gridx = 0;
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      // REMAINDER lets the model panel span all three columns: label, text field and browse.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      m_modelPanel = new PredictionPanel.ModelPanel();
      optionsPanel.add(m_modelPanel, gbc);
    }
    else
      m_modelPanel = null;
    return optionsPanel;
  }

  /**
   * Returns a one-element Vector holding the stylesheet panel, whose name is set from the
   * "transform" text.
   */
  public Vector createOtherTabs ()
  {
    JPanel xsltPanel = createXSLTPanel();
    xsltPanel.setName(MinerApp.getText(
              "WriteHTMLFileDialog_transform"));
    Vector ret = new Vector();
    ret.add(xsltPanel);
    return ret;
  }

  /**
   * Creates the panel that chooses an XSLT stylesheet file
   * @return The panel to choose the stylesheet.
   */
  private JPanel createXSLTPanel ()
  {
    // radiobuttons and actions
    m_xslTransformRadioButtons = new JRadioButton[2];
    m_xslTransformRadioButtons[0] = new JRadioButton(MinerApp.getText(
              "WriteHTMLFileDialog_useDefault"));
    // Either button calls enableXSLControls, so the filename controls follow whichever choice is
    // now selected.
    m_xslTransformRadioButtons[0].addActionListener(new ActionListener() {
        public void actionPerformed (ActionEvent e)
        {
          enableXSLControls();
        }
      });
    m_xslTransformRadioButtons[0].setMnemonic(MinerApp.getText(
              "WriteHTMLFileDialog_useDefaultHotkey").charAt(0));
    m_xslTransformRadioButtons[1] = new JRadioButton(MinerApp.getText(
              "WriteHTMLFileDialog_specify"));
    m_xslTransformRadioButtons[1].addActionListener(new ActionListener() {
        public void actionPerformed (ActionEvent e)
        {
          enableXSLControls();
        }
      });
    m_xslTransformRadioButtons[1].setMnemonic(MinerApp.getText(
              "WriteHTMLFileDialog_specifyHotkey").charAt(0));
    // The ButtonGroup keeps the two choices mutually exclusive.
    ButtonGroup bg = new ButtonGroup();
    bg.add(m_xslTransformRadioButtons[0]);
    bg.add(m_xslTransformRadioButtons[1]);
    // components for custom XSLT
    JLabel filenameLabel = new JLabel(MinerApp.getText(
              "WriteHTMLFileDialog_xslFilename"));
    m_xslTransformFilename = new JTextField(10);
    filenameLabel.setLabelFor(m_xslTransformFilename);
    // This browse button uses the XSL-only filter lists. It passes null for the combo box because
    // there is no format to pick.
    m_browseButton = new JButton(new AppAction(
            MinerApp.getText("ReadPMMLFileDialog_browse")) {
      public void actionPerformed (ActionEvent event)
      {
        ReadOtherFileDialog.browseReadFileName(
                m_WriteHTMLFileDialog, m_xslTransformFilename,
                m_xslExtensionList, m_xslTypeDescriptionList, null);
      }
    });
    // This mnemonic uses the second character of the shared browse hotkey string, so that string
    // needs at least two characters.
    m_browseButton.setMnemonic((MinerApp.getText(
            "ReadPMMLFileDialog_browseHotkey").charAt(1)));
    // The radio buttons are indented 10 pixels and the file row 20 pixels, which places the file
    // row under the "specify" button.
    Insets minor = new Insets(0, 10, 0, 0 );
    Insets major = new Insets(0, 20, 0, 0 );
    // create panel
    JPanel xslPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weighty = 0;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = minor;
    xslPanel.add(m_xslTransformRadioButtons[0], gbc);
    gbc.gridy++; gbc.weightx = 0;
    gbc.insets = minor;
    xslPanel.add(m_xslTransformRadioButtons[1], gbc);
    // panel to hold custom components
    JPanel filePanel = new JPanel();
    filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.X_AXIS));
    filePanel.add(filenameLabel);
    filePanel.add(Box.createHorizontalStrut(5));
    filePanel.add(m_xslTransformFilename);
    filePanel.add(Box.createHorizontalStrut(5));
    filePanel.add(m_browseButton);
    // The last row takes all spare width and height, and together with the NORTHWEST anchor this
    // keeps the content packed at the top left.
    gbc.weighty = 1;
    gbc.weightx = 1;
    gbc.gridy++;
    gbc.insets = major;
    xslPanel.add(filePanel, gbc);
    return xslPanel;
  }

  /**
   * The single description here pairs by index with the single extension array in
   * m_xslExtensionList.
   */
  private static String[] m_xslTypeDescriptionList =
  {
    "XSL files (*.xsl*)",
  };

  private static String[][] m_xslExtensionList =
  {
    {".xslt", ".xsl"}
  };

  /**
   * These refer to the engine node's arrays, so the dialog and the engine share one set of format
   * strings.
   */
  protected static String[] m_typeDescriptionList =
            WriteHTMLFileEngineNode.m_typeDescriptionList;

  protected static String[][] m_extensionList =
            WriteHTMLFileEngineNode.m_extensionList;

  /**
   * This field holds the singleton, which also serves as the parent window for both browse
   * dialogs.
   */
  private static WriteHTMLFileDialog m_WriteHTMLFileDialog = null;

  // The choice of output format.
  private JComboBox m_formatComboBox;

  /**
   * Radio buttons to specify using a default stylesheet or providing an
   * alternative.
   */
  private JRadioButton [] m_xslTransformRadioButtons;

  /**
   * The stylesheet path field is editable only while "specify" is selected.
   */
  private JTextField m_xslTransformFilename;

  /** The browse button for the stylesheet file. */
  private JButton m_browseButton;
}
