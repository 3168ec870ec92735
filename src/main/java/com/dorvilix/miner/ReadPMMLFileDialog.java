package com.dorvilix.miner;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog box containing node properties for Read PMML File nodes. The
 * dialog contains a Browse button which lets the user specify the name of the
 * file.
 * @see ActivityNodeModel
 */
public class ReadPMMLFileDialog extends NodeDialog
{

  /**
   * Gets the singleton ReadPMMLFileDialog associated with the application.
   * @return a ReadPMMLFileDialog for this application.
   */
  public static ReadPMMLFileDialog getReadPMMLFileDialog()
  {
    // The dialog is created lazily on first call and the same instance is returned afterwards; the
    // check is not synchronized, so calls are expected on one thread.
    if (m_ReadPMMLFileDialog == null)
    {
      m_ReadPMMLFileDialog = new ReadPMMLFileDialog();
    }
    return m_ReadPMMLFileDialog;
  }

  /**
   * Creates a minimum sized ReadPMMLFileDialog.
   */
  protected ReadPMMLFileDialog()
  {
    // Set minimum dialog size to 450x450.
    Dimension min = new Dimension(450, 450);
    // Setting the size as well as the minimum makes the dialog open at 450x450 instead of its
    // packed size.
    this.setMinimumSize(min);
    this.setSize(min);
  }

  protected JTextField m_fileNameTextField;

  protected AbstractAction m_browseAction;

  public void restoreProperties()
  {
    super.restoreProperties();
    // The model panel exists only when the panel was built for writing; for reading it is null.
    if (m_modelPanel != null)
    {
      m_modelPanel.predictModelRestore(this.getNodeModel());
    }
    String filePath = this.getNodeModel().getXTProps().getValue("filePath");
    m_fileNameTextField.setText(filePath);
  }

  public void saveProperties() throws NodeDialog.DialogException
  {
    super.saveProperties();
    // Save some properties back into the node's XTProperties
    String filePath = m_fileNameTextField.getText();
    // An empty path is not saved, so clearing the field keeps the previously stored path.
    if (filePath.length() > 0)
    {
      this.getNodeModel().getXTProps().set("filePath", filePath);
    }
  }

  public void createActions()
  {
    super.createActions();
    m_browseAction = new AbstractAction(MinerApp
        .getText("ReadPMMLFileDialog_browse"))
    {
      public void actionPerformed(ActionEvent e)
      {
        // The browse action uses the shared singleton and its text field, so it assumes this
        // dialog is that singleton.
        ReadOtherFileDialog.browseReadFileName(m_ReadPMMLFileDialog,
            m_fileNameTextField, m_extensionList, m_typeDescriptionList, null);
      }
    };
  }

  // Text for the label to the left of the browse text field
  protected String getFilenameLabelText()
  {
    return MinerApp.getText("ReadPMMLFileDialog_filename");
  }

  // hotkey for the filename label
  protected char getFilenameLabelHotkey()
  {
    // This throws if the hotkey text is empty, because charAt(0) needs at least one character.
    return MinerApp.getText("ReadPMMLFileDialog_filenameHotkey").charAt(0);
  }

  public JPanel createOptionsPanel()
  {
    return createReadWriteOptionsPanel(false);
  }

  // Builds the options panel; for writing it also holds a model panel
  protected JPanel createReadWriteOptionsPanel(boolean write)
  {
    JLabel label = new JLabel(getFilenameLabelText());
    label.setDisplayedMnemonic(getFilenameLabelHotkey());
    m_fileNameTextField = new JTextField(10);
    label.setLabelFor(m_fileNameTextField);

    JButton browse = new JButton(m_browseAction);
    browse
        .setMnemonic(MinerApp.getText("ReadPMMLFileDialog_browseHotkey")
            .charAt(0));

    JPanel optionsPanel = new JPanel(new GridBagLayout());
    optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    // For reading, the single file row takes the vertical weight so the row sits at the top. For
    // writing, the model panel below takes the weight instead.
    gbc.weighty = write ? 0.0 : 1.0;
    optionsPanel.add(label, gbc);
    ++gbc.gridx;
    gbc.weightx = 1.0;
    optionsPanel.add(m_fileNameTextField, gbc);
    ++gbc.gridx;
    gbc.weightx = 0.0;
    optionsPanel.add(browse, gbc);
    if (write)
    {
      ++gbc.gridy;
      gbc.gridx = 0;
      gbc.weighty = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      // The model panel spans all three columns: the label, the text field and the browse button.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      m_modelPanel = new PredictionPanel.ModelPanel();
      optionsPanel.add(m_modelPanel, gbc);
    }
    else
    {
      // Clearing the model panel here stops restoreProperties from using a panel left over from an
      // earlier build.
      m_modelPanel = null;
    }
    return optionsPanel;
  }

  protected PredictionPanel.ModelPanel m_modelPanel;

  // Initialize types of files that this dialog deals with.
  protected static String[] m_typeDescriptionList =
  {
  ("XML files (*.xml)")
  };

  // File extension for each type of file initialized above
  protected static String[][] m_extensionList =
  {
  { ".xml" },
  };

  private static ReadPMMLFileDialog m_ReadPMMLFileDialog = null;
}
