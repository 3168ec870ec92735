/*
 * Builds and runs one shared Swing dialog for reading a fixed-width text file whose columns are
 * described by a separate data dictionary. createOptionsPanel lays out a file row, an options box
 * holding the dictionary path, date-time parse format and default string column type, and then the
 * sample and preview panels. The save and restore methods copy the file path, dictionary path,
 * missing-value string and date format between the fields and an XTProps under fixed keys. Both
 * need createOptionsPanel to have run first.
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
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

//	an implementation of ReadOtherFileDialog that allows the user to
//		choose a file to read in and a data dictionary file.
public class ReadFixedFormatFileDialog extends ReadOtherFileDialog
{
  /**
   * Missing-value string; created in createOptionsPanel and saved under the NAString key.
   */
  private JTextField m_NAStringTextField;
  private DateParseFormatComboBox m_timeDateFormatComboBox;
  /**
   * Path of the data dictionary describing the fixed columns, kept under dictionaryFile; filled by
   * typing, browsing or the create/edit dialog.
   */
  private JTextField m_dictionaryTextField;
  
  /**
   * Creates the dialog on the first call only and returns that one instance afterwards, so every
   * fixed-format read node shares the same dialog and its fields.
   */
  public static ReadFixedFormatFileDialog getReadFixedFormatFileDialog()
  {
    if(m_ReadFixedFormatFileDialog == null)  
      m_ReadFixedFormatFileDialog = new ReadFixedFormatFileDialog();
      
    return m_ReadFixedFormatFileDialog;
  }
  protected ReadFixedFormatFileDialog()
  {
    super();
    Dimension min= new Dimension(550, 525);
    setMinimumSize(min);
    setSize(min);
  }
  /**
   * Absent keys leave the text fields empty, while the date-time format falls back to the
   * worksheet-wide date parse string, so a new node starts with the global default.
   */
  protected void restoreSpecialFileProperties(XTProps props)
  {
  	m_fileNameTextField.setText(props.getValue("filePath",""));
  	m_dictionaryTextField.setText(props.getValue("dictionaryFile",""));
  	m_NAStringTextField.setText(props.getValue("NAString",""));
  	m_timeDateFormatComboBox.setText(props.getValue("timeDateFormat", MinerApp.getWorksheetPropertiesManager().getDateParseString()));

  	return;
  }
  /**
   * Writes each field's current text, empty or not, under the same four keys
   * restoreSpecialFileProperties reads, so restoring right after saving gives back the same field
   * contents.
   */
  protected void saveSpecialFileProperties(XTProps props)
  {
  	String	filename;
  	
  	filename = m_fileNameTextField.getText();
  	props.set("filePath", filename);
  	filename = m_dictionaryTextField.getText();
  	props.set("dictionaryFile", filename);
  	props.set("NAString", m_NAStringTextField.getText());
  	props.set("timeDateFormat", m_timeDateFormatComboBox.getText());

  	return;
  }
  
  /**
   * Must run before save or restore, because it creates the text fields and combo boxes those
   * methods use; calling it again replaces them with new components.
   */
  public JPanel createOptionsPanel()
  {
    JPanel optionsPanel = new JPanel(new BorderLayout());
	optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));


    JPanel saveFilePanel = new JPanel(new GridBagLayout());
    m_timeDateFormatComboBox=new DateParseFormatComboBox();
    // Pinning the minimum to the preferred size keeps GridBagLayout from collapsing the combo box
    // when the options box is narrow.
    Dimension d = m_timeDateFormatComboBox.getPreferredSize();
	m_timeDateFormatComboBox.setMinimumSize(d);
  	
    m_fileNameTextField = new JTextField(25);
    // Pressing Enter in the file field checks the typed name against the allowed extensions.
    m_fileNameTextField.setAction(new AbstractAction() {
    	public void actionPerformed(ActionEvent e) {
           checkReadFileName(m_fileNameTextField, m_extensionList, null);
    	}
    });
    m_fileNameTextField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        // Temporary focus loss, such as switching to another window, is skipped, so the check runs
        // only when focus moves to another component.
        if(!e.isTemporary())
        {
          checkReadFileName(m_fileNameTextField, m_extensionList, null);
        }
      }
    });
    JLabel fileNameLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_filename"));
    fileNameLabel.setDisplayedMnemonic(KeyEvent.VK_F);
    JButton browseButton = new JButton(new AbstractAction(MinerApp.getText("ReadTextFileDialog_browse")) {
      public void actionPerformed(ActionEvent e) {
    	  // The shared instance is the parent of the file chooser, and the description and
    	  // extension arrays go in together so that index i of one matches index i of the other.
    	  browseReadFileName(m_ReadFixedFormatFileDialog, m_fileNameTextField, m_extensionList, m_typeDescriptionList, null);
      }
    });
    browseButton.setMnemonic(KeyEvent.VK_B);
    fileNameLabel.setLabelFor(browseButton);
  
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = (new Insets(5, 5, 5, 5));
    
    // The file row spans ten grid columns: the label takes 0–1, the text field takes 2–7 and all
    // extra width, and the browse button takes 8–9.
    constraints.gridwidth = 2; 
    constraints.weightx = 0;
    saveFilePanel.add(fileNameLabel, constraints);
    constraints.gridwidth = 6;
    constraints.gridx = 2;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    saveFilePanel.add(m_fileNameTextField, constraints);
    constraints.gridx = 8;
    constraints.weightx = 0;
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.NONE;
    saveFilePanel.add(browseButton, constraints);

    JPanel moreOptionsPanel = new JPanel(new GridBagLayout());
    moreOptionsPanel.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options")),
      BorderFactory.createEmptyBorder(5, 5, 5, 5)
    ));
  
    JLabel naLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_missingValString"));
	m_NAStringTextField=new JTextField(15);
    naLabel.setDisplayedMnemonic('v');
    naLabel.setLabelFor(m_NAStringTextField);
  
    JLabel timeDateFormatLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_dateTimeFormat"));
    timeDateFormatLabel.setDisplayedMnemonic('f');
    timeDateFormatLabel.setLabelFor(m_timeDateFormatComboBox);
  
    JLabel defaultStringTypeLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_columnType"));
    defaultStringTypeLabel.setDisplayedMnemonic('d');
    // Only string and categorical are offered, so string columns default to being read either as
    // free text or as categories.
    m_defaultStringColumnTypeComboBox = 
    	new JComboBox(new Object[]{XTMetaData.STRING_TYPE_ATTRIBUTE_TAG, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG});
    defaultStringTypeLabel.setLabelFor(m_defaultStringColumnTypeComboBox);

	JLabel dictionaryLabel = new JLabel(MinerApp.getText("ReadOtherFileDialog_dataDictionary"));
    dictionaryLabel.setDisplayedMnemonic('a');
   
    m_dictionaryTextField = new JTextField(15);
	JButton dictionaryBrowseButton = new JButton(new AbstractAction(MinerApp.getText("ReadTextFileDialog_browse")) {
	  public void actionPerformed(ActionEvent e) {
		    browseDictionaryFileName(m_ReadFixedFormatFileDialog, m_dictionaryTextField);
		}
	  });
	dictionaryBrowseButton.setMnemonic(KeyEvent.VK_W);
    dictionaryLabel.setLabelFor(dictionaryBrowseButton);
   	
	JButton createdictionaryBrowseButton = new JButton(new AbstractAction(MinerApp.getText("ReadFixedFormatFileDialog_createEdit")) {
	  public void actionPerformed(ActionEvent e) {
		  // Starts from whatever path is already typed, so an existing dictionary can be opened
		  // for editing.
		  CreateDictionaryDialog dlg = new CreateDictionaryDialog(ReadFixedFormatFileDialog.this,m_dictionaryTextField.getText());
		  dlg.show();
		  // The field changes only when the dialog reports success; otherwise the old path is
		  // kept.
		  if(dlg.success)m_dictionaryTextField.setText(dlg.filename);
		}  
	  });
	  
    createdictionaryBrowseButton.setMnemonic(KeyEvent.VK_C);
    // This replaces the earlier setLabelFor, so Alt+A focuses the create/edit button rather than
    // the browse button.
    dictionaryLabel.setLabelFor(createdictionaryBrowseButton);
    
    // Row counter: 0 for the dictionary row, 1 for the date-time format, 2 for the default string
    // type.
    int gridy=0;
    GridBagConstraints optionsConstraints = new GridBagConstraints();
    optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
    optionsConstraints.gridy = gridy++;
    optionsConstraints.weightx = 0;
    optionsConstraints.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add(dictionaryLabel, optionsConstraints);
    optionsConstraints.gridx = 1;
    optionsConstraints.weightx = 1;
    optionsConstraints.insets=new Insets(0, 25, 0, 0);
    optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
    moreOptionsPanel.add(m_dictionaryTextField, optionsConstraints);
    optionsConstraints.weightx = 0;
    optionsConstraints.gridx = 2;
    optionsConstraints.insets=new Insets(0, 10, 0, 10);
    optionsConstraints.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add(dictionaryBrowseButton, optionsConstraints);
    optionsConstraints.weightx = 0;
    optionsConstraints.gridx = 3;
    optionsConstraints.insets=new Insets(0, 0, 0, 10);
    optionsConstraints.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add(createdictionaryBrowseButton, optionsConstraints);
    
    
    optionsConstraints.gridx=0;
    optionsConstraints.gridy = gridy++;
    optionsConstraints.gridwidth=3;
    optionsConstraints.weightx = 0;
    optionsConstraints.insets=new Insets(0, 0, 0, 0);
    optionsConstraints.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add(timeDateFormatLabel, optionsConstraints);
    optionsConstraints.gridx = 1;
    optionsConstraints.weightx = 1;
    optionsConstraints.insets=new Insets(0, 25, 0, 0);
    optionsConstraints.gridwidth=3;
    optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
    moreOptionsPanel.add(m_timeDateFormatComboBox, optionsConstraints);

    
    optionsConstraints.gridx=0;
    optionsConstraints.gridy = gridy++;
    optionsConstraints.weightx = 0;
    optionsConstraints.insets=new Insets(0, 0, 0, 0);
    optionsConstraints.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add(defaultStringTypeLabel, optionsConstraints);
    optionsConstraints.gridx = 1;
    optionsConstraints.weightx = 1;
    // Only the last row gets vertical weight, so all extra height falls below it and, with the
    // NORTHWEST anchor, the three rows stay packed at the top.
    optionsConstraints.weighty = 1;
    optionsConstraints.insets = new Insets(0, 25, 0, 0);
    optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
    moreOptionsPanel.add(m_defaultStringColumnTypeComboBox, optionsConstraints);

    // The file row, options box and sample panel stack at the top at their preferred heights, and
    // the preview panel in the center takes the remaining space.
    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add( saveFilePanel, BorderLayout.NORTH);
    topPanel.add( moreOptionsPanel, BorderLayout.CENTER);
    topPanel.add( createSamplePanel(true), BorderLayout.SOUTH);
    
    optionsPanel.add(topPanel, BorderLayout.NORTH);
    optionsPanel.add(createPreviewPanel(), BorderLayout.CENTER);

	return optionsPanel;
  }
  private static final String typeStrings[] =
  {
    XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG,
    XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
    XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
    XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG,
  };	
  private static final String roleStrings[] =  { 
    XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG, 
    XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG,
    XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
  };
  /**
   * File-type descriptions for the chooser; each entry pairs by index with the extension group in
   * m_extensionList, e.g. entry 1 goes with .dat.
   */
  private static String[]  m_typeDescriptionList = new String[] { 
                                                               
                                                                 "Text File (*.txt)", "Data File (*.dat)", "ASCII File (*.asc)","Print Format File (*.prn)" 
                                                            };
  private static String[][] m_extensionList = new String[][ ] {
                                                                  {".txt"}, {".dat"}, {".asc"}, {".prn"}
                                                             };
  /**
   * Created lazily by getReadFixedFormatFileDialog and also used by the action listeners as the
   * chooser parent.
   */
  private static ReadFixedFormatFileDialog m_ReadFixedFormatFileDialog = null;
}
