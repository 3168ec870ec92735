/*
 * Shows and stores the settings of a fixed-format file write node in one shared dialog.
 * getInstance builds that dialog on first use. createActions builds the save-as browse action, and
 * createOptionsPanel builds the controls. restoreProperties copies the node model's filePath,
 * dictionaryFile, NAString and timeDateFormat props into the controls, and saveProperties checks
 * the target directory and then writes them back. onOk asks about overwriting only when the file
 * name has changed. The browse button is built from saveAsAction, so createActions must run before
 * createOptionsPanel, and both must run before restoreProperties or saveProperties, whose fields
 * exist only after createOptionsPanel runs.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class WriteFixedFormatFileDialog extends NodeDialog
{
	private JTextField fileNameTextField;
	
	/**
	 * Saved as "dictionaryFile". It can be typed, picked with the dictionary browse button, or
	 * filled by a successful CreateDictionaryDialog.
	 */
	private JTextField dictionaryTextField;
	
	private JTextField m_NAStringTextField;  // not shown in the options panel
	
	/**
	 * Supplies "timeDateFormat". When a node has no such prop, restoreProperties falls back to the
	 * worksheet manager's date format string.
	 */
	private NodeDialog.DateOutputFormatComboBox m_timeDateFormatComboBox;
	
	/**
	 * Every caller reuses the same dialog, so the controls hold the values of whichever node was
	 * restored most recently.
	 */
	public static WriteFixedFormatFileDialog getInstance()
	{
		if (instance == null)
		{
			instance = new WriteFixedFormatFileDialog();
		}
		
		return instance;
	}
	
	private WriteFixedFormatFileDialog()
	{
		setResizable(true);
		// 610 by 400 is both the opening size and the smallest size the resizable dialog can be
		// shrunk to.
		Dimension min = new Dimension(610, 400);
		
		setMinimumSize(min);
		setSize(min);
	}
	
	public void onOk()
	{
		// check for filename change
		if (WriteOtherFileDialog.hasFilenameChanged(fileNameTextField,
												   getNodeModel().getXTProps())
				&& !ReadOtherFileDialog.checkOverWriteFile(this, fileNameTextField.getText()))
		{
			// super.onOk is skipped only when the name has changed and checkOverWriteFile returns
			// false. An unchanged name never reaches the overwrite check.
			return;
		}
		super.onOk();
	}
	
	public void restoreProperties()
	{
		// The base class restores its own properties first, then this class fills its four file
		// settings.
		super.restoreProperties();
		XTProps props = getNodeModel().getXTProps();
		
		// Missing keys become "", so a new node opens with blank path, dictionary and
		// missing-value fields.
		fileNameTextField.setText(props.getValue("filePath", ""));
		dictionaryTextField.setText(props.getValue("dictionaryFile", ""));
		m_NAStringTextField.setText(props.getValue("NAString", ""));
		m_timeDateFormatComboBox.setText(
				props.getValue("timeDateFormat", MinerApp.getWorksheetPropertiesManager().getDateFormatString()));
		
	}
	
	public void saveProperties() throws DialogException
	{
		super.saveProperties();
		XTProps props = getNodeModel().getXTProps();

       // The directory check runs before any props.set call, so if directoryCreationCheck throws
       // DialogException, none of the four values is written.
       String path = fileNameTextField.getText();
		// check the target directory of the output file
		WriteOtherFileDialog.directoryCreationCheck(tabbedPane, path);
		
		props.set("filePath", path);
		props.set("dictionaryFile", dictionaryTextField.getText());
		props.set("NAString", m_NAStringTextField.getText());
		props.set("timeDateFormat", m_timeDateFormatComboBox.getText());
	}
	
	public void createActions()
	{
		super.createActions();
		
	    // The action is created here because browseButton in createOptionsPanel is constructed
	    // from this field; building the panel first would hand the button a null action.
	    saveAsAction = new AbstractAction(MinerApp.getText("WriteTextFileDialog_browse")) {
		    public void actionPerformed(ActionEvent e) {
				
		         // The two static lists are index-aligned: the i-th description goes with the i-th
		         // extension array, e.g. "Data File (*.dat)" with {".dat"}.
		         ReadOtherFileDialog.browseWriteFileName(instance, fileNameTextField,
		        		m_extensionList, m_typeDescriptionList, null);
		    }			  
	    };
	}
	
	public JPanel createOptionsPanel()
	{
		JPanel optionsPanel = new JPanel(new BorderLayout());
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		/****  Data option pane *****/
	    JPanel saveFilePanel = new JPanel(new GridBagLayout()); 

        // The file row uses a ten-column grid: the label spans columns 0–1, this field spans
        // columns 2–7, and the browse button spans columns 8–9.
        fileNameTextField = new JTextField(25);
	     fileNameTextField.setAction(fileNameTextFieldAction);
	    JLabel fileNameLabel = new JLabel(MinerApp.getText("WriteTextFileDialog_filename"));
	    fileNameLabel.setDisplayedMnemonic(KeyEvent.VK_F);
	    JButton browseButton = new JButton(saveAsAction);
	    browseButton.setMnemonic('b');
	    fileNameLabel.setLabelFor(browseButton);
	    
	    GridBagConstraints constraints = new GridBagConstraints();
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.fill = GridBagConstraints.NONE;
	    constraints.insets = new Insets(5,5,5,5);
	    constraints.gridwidth = 2;
	    constraints.weightx = 0.0;
	    saveFilePanel.add(fileNameLabel, constraints);

	    constraints.gridwidth = 6;
	    constraints.gridx = 2;
	    // Only the path field has horizontal weight, so widening the dialog stretches it while the
	    // label and button keep their preferred widths.
	    constraints.weightx = 1.0;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    saveFilePanel.add(fileNameTextField, constraints);
	    constraints.gridx = 8;
	    constraints.weightx = 0;
	    constraints.gridwidth = 2;
	    constraints.fill = GridBagConstraints.NONE;
        saveFilePanel.add(browseButton, constraints);
       
        // divider
        constraints.gridy = 2;
        // The separator sits on row 2, spans all ten columns, and has 15-pixel insets above and
        // below to set the file row apart from the options.
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridwidth = 10;
        constraints.insets = new Insets(15, 0, 15, 0);
        saveFilePanel.add(new JSeparator(JSeparator.HORIZONTAL), constraints); // divider
        
        /*** options panel  *****/
        JPanel moreOptionsPanel = new JPanel(new GridBagLayout());
        moreOptionsPanel.setBorder(BorderFactory.createCompoundBorder(
			       BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options")),
				    BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		    
       
	     JLabel dictionaryLabel = new JLabel(MinerApp.getText("ReadOtherFileDialog_dataDictionary"));
	     dictionaryLabel.setDisplayedMnemonic('d');
	     dictionaryTextField = new JTextField(25);
	     JButton dictionaryBrowseButton = new JButton(new AbstractAction(MinerApp.getText("ReadTextFileDialog_browse"))
	       {
		        public void actionPerformed(ActionEvent e)
		        {
			        ReadTextFileDialog.browseDictionaryFileName(instance, dictionaryTextField);
		        }			  
	       });
	
	     dictionaryBrowseButton.setMnemonic(KeyEvent.VK_R);
	     dictionaryLabel.setLabelFor(dictionaryBrowseButton);
	     
	       
	       JButton createdictionaryBrowseButton = new JButton(new AbstractAction(MinerApp.getText("ReadFixedFormatFileDialog_createEdit"))
		       {
			        public void actionPerformed(ActionEvent e)
			        {
				        // The create/edit dialog starts from the current dictionary path. The
				        // field changes only when dlg.success is true after show returns, so a
				        // cancelled edit keeps the old path.
				        CreateDictionaryDialog dlg = new CreateDictionaryDialog(WriteFixedFormatFileDialog.this, dictionaryTextField.getText());
				        dlg.show();
				        if (dlg.success)
				        	dictionaryTextField.setText(dlg.filename);
			        }			  
		       });
		
	       createdictionaryBrowseButton.setMnemonic(KeyEvent.VK_C);
	       // This call replaces the earlier setLabelFor, so the label's 'd' mnemonic moves focus
	       // to the create/edit button.
	       dictionaryLabel.setLabelFor(createdictionaryBrowseButton);
	       
		    
		   JLabel naLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_missingValString"));
		   // The field and naLabel are never added to a panel, yet the field still takes part in
		   // restoreProperties and saveProperties, so a node's existing NAString is written back
		   // unchanged.
		   m_NAStringTextField = new JTextField(15);
		   naLabel.setDisplayedMnemonic('v');
		   naLabel.setLabelFor(m_NAStringTextField);
		    
		
		   // (dateTime)
		   JLabel timeDateFormatLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_dateTimeFormat"));
		   m_timeDateFormatComboBox = new NodeDialog.DateOutputFormatComboBox();
		   timeDateFormatLabel.setDisplayedMnemonic('f');
		   timeDateFormatLabel.setLabelFor(m_timeDateFormatComboBox);
	    
	    // options panel
	    int gridy = 0;
	    GridBagConstraints optionsConstraints = new GridBagConstraints();
	    optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
	    // The post-increment puts the dictionary row at 0 and the date format row at 1.
	    optionsConstraints.gridy = gridy++;
	    optionsConstraints.gridx = 0;
	    optionsConstraints.weightx = 0.0;
	    moreOptionsPanel.add(dictionaryLabel, optionsConstraints);
	    optionsConstraints.gridx = 1;
	    optionsConstraints.weightx = 1.0;
	    // The 25-pixel left inset is reused on row 1, so the dictionary field and the format box
	    // start at the same x position.
	    optionsConstraints.insets = new Insets(0, 25, 0, 0);
	    optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
	    moreOptionsPanel.add(dictionaryTextField, optionsConstraints);
	    optionsConstraints.weightx = 0.0;
	    optionsConstraints.gridx = 2;
	    optionsConstraints.insets = new Insets(0, 10, 0, 10); // move browse button over
	    optionsConstraints.fill = GridBagConstraints.NONE;
	    moreOptionsPanel.add(dictionaryBrowseButton, optionsConstraints);
	    optionsConstraints.weightx = 0.0;
	    optionsConstraints.gridx = 3;
	    optionsConstraints.insets = new Insets(0, 10, 0, 10); // move browse button over
	    optionsConstraints.fill = GridBagConstraints.NONE;
	    moreOptionsPanel.add(createdictionaryBrowseButton, optionsConstraints);
	    
	    optionsConstraints.gridx = 0;
	    optionsConstraints.gridy = gridy++;
	    optionsConstraints.gridwidth = 1;
	    optionsConstraints.weightx = 0.0;
	    optionsConstraints.insets = new Insets(10, 0, 0, 0);
	    optionsConstraints.fill = GridBagConstraints.NONE;
	    moreOptionsPanel.add(timeDateFormatLabel, optionsConstraints);
	    optionsConstraints.gridx = 1;
	    // The box spans columns 1 to 3, the same width as the dictionary field plus its two
	    // buttons.
	    optionsConstraints.gridwidth = 3;
        // As the last row, it takes all spare height, and with the NORTHWEST anchor both rows stay
        // pinned to the top of the titled panel.
        optionsConstraints.weighty = 1;
	    optionsConstraints.insets = new Insets(10, 25, 0, 10);
	    optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
	    moreOptionsPanel.add(m_timeDateFormatComboBox, optionsConstraints);
	    
	
	    // NORTH keeps the file row at its preferred height, while CENTER gives the options panel
	    // the rest of the space.
	    optionsPanel.add(saveFilePanel, BorderLayout.NORTH);
	    optionsPanel.add(moreOptionsPanel, BorderLayout.CENTER);
	    
		return optionsPanel;
	}
	




	  private static String[] m_typeDescriptionList = { "Text File (*.txt)",
			  "Data File (*.dat)",  
			"ASCII File (*.asc)", "Print Format File (*.prn)" }; 
		
	   private static String[][] m_extensionList = { {".txt"},
		   {".dat"}, {".asc"}, {".prn"} };
	   
	   private AbstractAction fileNameTextFieldAction;
	   private AbstractAction typeComboBoxAction;
      private AbstractAction saveAsAction;
      /**
       * Static, so getInstance can share it and the anonymous actions can pass it as the parent of
       * their file choosers.
       */
      private static WriteFixedFormatFileDialog instance = null;
}
