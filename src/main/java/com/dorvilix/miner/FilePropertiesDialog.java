/*
 * Shows and edits the properties of one worksheet document in a single shared dialog. The dialog
 * has a read-only file information tab with editable author and version fields, an advanced
 * worksheet properties panel and a parameters tab. showFileProperties stores the document and
 * opens the dialog without a node model. restoreProperties then fills the fields from the
 * document, the file on disk and the engine. saveProperties writes changes back, marking the
 * document modified and its engine network dirty. The create methods build the panels and fields,
 * which must exist before restore or save runs.
 */
package com.dorvilix.miner;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;


public class FilePropertiesDialog
	extends NodeDialog
{
	/**
	 * Created on the first getInstance call and then reused for every document shown.
	 */
	private static FilePropertiesDialog		m_instance 						= null;
	
	/**
	 * Set by showFileProperties before the dialog opens; restoreProperties, saveProperties and
	 * onComments all read it.
	 */
	private WorksheetDocument				m_document;
	
	private WorksheetPropertiesPanel 		m_worksheetPropertyPanel;
	
	private SplusScriptDialog.NameValuePanel 		m_worksheetParameterPanel;
	
	private JTextField						m_author;
	private JTextField						m_version;
	private JTextField						m_name;
	private JTextField						m_path;
	private JTextField						m_size;
	private JTextField						m_cacheSize;
	private JTextField						m_created;
	private JTextField						m_modified;
	
	/**
	 * Accesses the proper instance of the dialog.
	 * 
	 * @return		The instance of this dialog.
	 */
	public static FilePropertiesDialog getInstance()
	{
		if (m_instance == null)
		{
			m_instance = new FilePropertiesDialog();
		}
		
		return m_instance;
	}
	
	
	public void showFileProperties(WorksheetDocument doc)
	{
		m_document = doc;
		
		// A null node model is passed because this dialog works on m_document, so the document has
		// to be assigned before this call.
		show(null);
	}
	
	
	/**
	 * Empty constructor for the FilePropertiesDialog class.
	 */
	protected FilePropertiesDialog()
	{
		super();
		
		setTitle(MinerApp.getText("FilePropertiesDialog_title"));
		
		
		getApplyButton().setVisible(false);
		getAddButton().setVisible(false);
		
		Dimension min = new Dimension(600, 580);
		setMinimumSize(min);
		setSize(min);
		setLocationRelativeTo(MinerApp.getMainFrame());
	}
	
	
	
	public JPanel createAdvancedPanel()
	{
		m_worksheetPropertyPanel = new WorksheetPropertiesPanel(false);
		
		return m_worksheetPropertyPanel;
	}
	
	
	/**
	 * Provides a vector of other tabs.  This dialog adds a tab for
	 * editing the worksheet parameters.
	 */
	public Vector createOtherTabs()
	{
		Vector	otherTabs	= new Vector();
		
		m_worksheetParameterPanel = new SplusScriptDialog.NameValuePanel(true);
		m_worksheetParameterPanel.setName(MinerApp.getText("FilePropertiesDialog_parameters"));
		
		otherTabs.add(m_worksheetParameterPanel);
		
		return otherTabs;
	}
	
	
	
	/**
	 * Creates the main tab showing the file information of the worksheet
	 * and its author, version and comments.
	 * 
	 * @return	The JPanel associated with the "Options" tab.
	 */
	public JPanel createOptionsPanel()
	{
		// These six fields only display values that restoreProperties writes; the user cannot edit
		// them.
		m_name = new JTextField						(35);
		m_path = new JTextField						(35);
		m_size = new JTextField						(35);
		m_cacheSize = new JTextField						(35);
		m_created = new JTextField						(35);
		m_modified = new JTextField						(35);
		
		JPanel					generalPanel			= new JPanel();	
		JLabel					nameLabel   			= new JLabel(MinerApp.getText("FilePropertiesDialog_fileNameLabel"));
		JLabel					pathLabel   			= new JLabel(MinerApp.getText("FilePropertiesDialog_pathLabel"));
		JLabel					sizeLabel   			= new JLabel(MinerApp.getText("FilePropertiesDialog_sizeLabel"));
		JLabel					cacheSizeLabel   		= new JLabel(MinerApp.getText("FilePropertiesDialog_cacheSizeLabel"));
		JLabel					createdLabel   		= new JLabel(MinerApp.getText("FilePropertiesDialog_createdLabel"));
		JLabel					modifiedLabel  			= new JLabel(MinerApp.getText("FilePropertiesDialog_modifiedLabel"));
		// The button calls onComments, which edits the comments on the document at once rather
		// than waiting for saveProperties.
		JButton					commentsButton 			= WorksheetPropertiesPanel.createButton( "FilePropertiesDialog_commentsButtonLabel"
													, "FilePropertiesDialog_commentsButtonHotkey"
													, new AbstractAction()
													  {
														  public void actionPerformed(ActionEvent e)
														  {
															  onComments();
														  }
													  }
													);
														  
		JLabel					authorLabel    			= null;
		JLabel					versionLabel   			= null;
		
		
		m_author = WorksheetPropertiesPanel.createTextField(35, null);
		authorLabel = WorksheetPropertiesPanel.createLabel(m_author, "FilePropertiesDialog_authorLabel", "FilePropertiesDialog_authorHotkey");
		
		m_version = WorksheetPropertiesPanel.createTextField(35, null);
		versionLabel = WorksheetPropertiesPanel.createLabel(m_version, "FilePropertiesDialog_versionLabel", "FilePropertiesDialog_versionHotkey");
		
		
		// Non-opaque, non-editable fields read like labels but still let the user select and copy
		// the text.
		m_name	.setOpaque(false);
		m_name	.setEditable(false);
		m_path	.setOpaque(false);
		m_path	.setEditable(false);
		m_size	.setOpaque(false);
		m_size	.setEditable(false);
		m_created	.setOpaque(false);
		m_created	.setEditable(false);
		m_modified	.setOpaque(false);
		m_modified	.setEditable(false);
		m_cacheSize	.setOpaque(false);
		m_cacheSize	.setEditable(false);
		
		
		generalPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("FilePropertiesDialog_borderTitle")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		generalPanel.setLayout(new GridBagLayout());
		
		
		// Each addGBLabelText call puts one label and field pair on row gridy, so the eight pairs
		// fill rows 0 to 7 and the comments button goes on row 8.
		int	gridy	= 0;
		
		Insets separatorIndent = new Insets(10,10,10,10);
		
		GridBagConstraints	constraints =
								new GridBagConstraints();
		
		
		WorksheetPropertiesPanel.addGBLabelText(generalPanel, nameLabel, m_name, gridy, constraints);
		gridy++;
		WorksheetPropertiesPanel.addGBLabelText(generalPanel, pathLabel, m_path, gridy, constraints);
		gridy++;
		WorksheetPropertiesPanel.addGBLabelText(generalPanel, sizeLabel, m_size, gridy, constraints);
		gridy++;
		WorksheetPropertiesPanel.addGBLabelText(generalPanel, createdLabel, m_created, gridy, constraints);
		gridy++;
		WorksheetPropertiesPanel.addGBLabelText(generalPanel, modifiedLabel, m_modified, gridy, constraints);
		gridy++;
		WorksheetPropertiesPanel.addGBLabelText(generalPanel, cacheSizeLabel, m_cacheSize, gridy, constraints);
		gridy++;
		WorksheetPropertiesPanel.addGBLabelText(generalPanel, authorLabel, m_author, gridy, constraints);
		gridy++;
		WorksheetPropertiesPanel.addGBLabelText(generalPanel, versionLabel, m_version, gridy, constraints);
		gridy++;
		// The button sits in column 0, keeps its own size with no fill, anchors to the top left
		// and gets 10-pixel insets on every side.
		WorksheetPropertiesPanel.addGB(generalPanel, commentsButton, constraints, 0, gridy, 0, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, separatorIndent);
		gridy++;
				
		return generalPanel;
	}
		
	
	public void restoreProperties()
	{
		// If the advanced panel cannot be restored, the error is printed and the remaining fields
		// are still filled.
		try
		{
			m_worksheetPropertyPanel.restoreProperties(m_document.getWorksheetProperties());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		m_worksheetParameterPanel.restoreProperties(m_document.getWorksheetParameters(), new String[0]);
		
		m_author.setText(m_document.getAuthor());
		m_version.setText(m_document.getVersion());
		
		String	filePath 	= m_document.getLocation();
		// A null location becomes "" only so that a File can be built. fileExists is false for
		// null, empty or missing paths, and then name, path, size and dates stay blank.
		File	file 		= new File(filePath == null ? "" : filePath);
        boolean	fileExists 	= (filePath != null) && !filePath.equals("") && file.exists();
        
        m_name.setText(!fileExists ? "" : file.getName());
        m_path.setText(!fileExists ? "" : file.getAbsolutePath());
        {
            String      fileSize 	= "";
            String      fileModified 	= "";
            String      fileCreated 	= "";
            if (fileExists)
            {
                long    fileLength   = file.length();
                
                // Lengths of 1024 bytes or less are shown as bytes, for example "800 bytes". At
                // 5000 bytes, 5000/1024.0 is 4.88, which rounds to 5, giving "5.0KB (5000 bytes)".
                if (fileLength > 1024)
                {
                    fileSize = new Double(Math.round(fileLength / 1024.0)).toString() + "KB (" +
                    		new Long(fileLength).toString() + " bytes)";
                }
                else
                {
                    fileSize = new Long((int)fileLength).toString() + " bytes";
                }
                
                // The modified date comes from the file system, while the created date comes from
                // the document itself.
                fileModified = new java.util.Date(file.lastModified()).toString();
                
                long	temp = m_document.getCreatedDate();
                
                // A stored created date of 0 is treated as unknown and leaves the field blank.
                if (temp != 0)
                {
                	fileCreated = new java.util.Date(temp).toString();
                }
            }
            
            m_size.setText(fileSize);
            m_modified.setText(fileModified);
            m_created.setText(fileCreated);
        }       
        
        {
	        // Filled even when the file does not exist, because the value comes from the engine
	        // rather than the disk.
	        String  cacheSize = askEngineForCacheSize();        	
	        
	        m_cacheSize.setText(cacheSize);
        }
	}        
        
	
	
	/**
	 * Returns "" when the document has no worksheet ID or uses a dummy engine connection. It also
	 * returns "" when the engine's reply is not a String; otherwise it returns the engine's text
	 * as is.
	 */
	private String askEngineForCacheSize()
	{
		String	id = m_document.getWorksheetID();
		
		if ((id == null)				||
			id.equals("")				||
			m_document.isDummyEngineConnection())
		{
			return "";
		}
		
		Object	obj = GuiMessageHandler.sendMessageToEngine(id, null, "getTotalCacheSizeString", null);
		
		if ((obj != null) && (obj instanceof String))
		{
			return (String)obj;
		}
			
		return "";
	}
	
	
	
	public void saveProperties()
		throws DialogException
	{
		// Becomes true when either the worksheet properties or the author or version differ from
		// the document's values.
		boolean		isDirty = false;
	            
		XTProps		oldProps = m_document.getWorksheetProperties();
		XTProps		newProps = null;
		
		try
		{
			// newProps is built from the panel alone, not copied from oldProps; blank entries are
			// filled later from the global options.
			newProps = new XTProps();
			
			m_worksheetPropertyPanel.saveProperties(newProps);
		
	    	// now set worksheet parameters
			XTProps		oldWorksheetParameters = m_document.getWorksheetParameters();
			XTProps		worksheetParameters = new XTProps();
	        m_worksheetParameterPanel.saveProperties(worksheetParameters, new String[0]);
	        // Parameters are stored and the engine network is marked dirty as soon as they differ.
	        // This happens before the directory check below can throw, so it stays in effect even
	        // if the save then fails.
	        if (!XTMetaData.nullCognizantCompare(oldWorksheetParameters, worksheetParameters))
	        {
	        	m_document.setWorksheetParameters(worksheetParameters);
	        	
	        	m_document.setEngineNetworkDirty();
	        }			   
		}
		catch (Exception ex)
		{
			// If building newProps fails, the exception is printed and the save stops here, so no
			// partial properties are compared or stored.
			ex.printStackTrace();
			throw new DialogException("Can't save worksheet properties: " + ex);
		}
       
    	// The worksheet directory is compared before and after the edit; changing it is refused
    	// while the application is running.
    	String	oldWSD = WorksheetPropertiesManager.getWSDDirectoryFromProps(oldProps);
    	String	newWSD = WorksheetPropertiesManager.getWSDDirectoryFromProps(newProps);
    	
    	if (!oldWSD.equals(newWSD) && MinerApp.isRunning()) 
    	{
    		throw new DialogException("Can't change worksheet directory while executing the worksheet");
    	}
    		
    	// Blank entries are completed from the global options before the comparison, so equals
    	// compares the completed properties with the stored ones.
    	WorksheetPropertiesManager.copyBlankWorksheetPropsFromGlobalProps(newProps, MinerApp.getGlobalOptions());
              
		if (!newProps.equals(oldProps))
		{
			m_document.setWorksheetProperties(newProps);
			
			isDirty = true;
		}
		
		String	newAuthor = m_author.getText();
		String	newVersion = m_version.getText();
		
		// Author and version are always written back, but only a real difference marks the
		// document dirty.
		if (!newAuthor.equals(m_document.getAuthor()) || !newVersion.equals(m_document.getVersion()))
		{
			isDirty = true;
		}
		
		m_document.setAuthor(newAuthor);
		m_document.setVersion(newVersion);
		
		// One change is enough to mark the document modified and force the engine network to be
		// rebuilt.
		if (isDirty)
		{
			m_document.setEngineNetworkDirty();
			m_document.setModified(true);
		}
    		
		// Runs on every save, whether or not anything changed.
		MinerApp.updateWorksheetPropertiesManager();

 		// The directory move happens only after the new properties have been stored on the
 		// document.
 		if (!oldWSD.equals(newWSD))
 		{
 			MinerApp.changeDocWorksheetDir(m_document, true);
 		}
	}
		
	
	
	/**
	 * Opens the comments editor with the document's current comments and name and stores the
	 * result at once; any failure is printed and leaves the comments unchanged.
	 */
	protected void onComments()
	{
		try
		{
			Element		newComments = CommentUtilities.editComments(m_document.getComments(), m_document.getName());
			
			m_document.setComments(newComments);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
