/*
 * Shows each column of a data set's metadata in a sortable table. In the table the user can
 * include or exclude columns, give them new names, and override their roles and data types. The
 * choices are stored under the "columns" subproperties of an XTProps. restoreProperties fills the
 * table model from the metadata and saved settings, the actions built by createActions edit the
 * selected rows, and saveProperties checks the names and writes back only the settings that differ
 * from the defaults. Roles and types move between engine tag strings and icons through the
 * parallel engineStrings and iconStrings arrays. Per-row maximum string widths sit beside the
 * table in an array indexed by model row, so view rows from the sorter are mapped back by column
 * name.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBlobClassHandler;
import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.util.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.xml.sax.Attributes;

/**
 * Contains the elements that are <B>common</B> to all 
 * panels where individual columns can be set
 * to have various properties.
 */

public class ModifyColumnsPanel extends JPanel 
{	
	/**
	 * Attribute name under which each column's new name is written to XML dictionary entries and
	 * read back from them.
	 */
	public static String NEW_NAME_ATTRIBUTE_TAG = "new_name";

	/**
	 * Default constructor for the ModifyColumnsPanel.
	 */
	public ModifyColumnsPanel()
	{
		// The actions must exist before createLayout runs, because each button is built from its
		// action field; if the two calls were swapped, the buttons would get null actions.
		createActions();
		createLayout();
		
		setPreferredSize(new Dimension(500, 500));
	}		
	
	/**
	 * Loads the column information of the metadata and the "columns"
	 * subproperties into the table.
	 * When there are more than 20 column entries in the properties,
	 * every column is looked up in the properties.
	 *
	 * @param inputMD the input metadata
	 * @param props   the properties holding the column settings
	 */
	public void restoreProperties(XTMetaData inputMD, XTProps props)
	{				
		// Kept for updateColumnInfo, which maps dictionary column names to rows through it, so
		// loading a dictionary depends on an earlier call here.
		this.metaData = inputMD;

		// Stops editing in case the table was being edited.
		if (table.isEditing()) {
			// Commits any pending cell edit first, so the edited value reaches the model before
			// the rows are discarded.
			table.getCellEditor().stopCellEditing();
		}
		
		tableModel.clearTable();
		scrollingTable.setRowHeaderView(null);

		// With null metadata or null props the table stays empty and m_tableMaxStringValues keeps
		// its previous contents.
		if (inputMD != null && props != null) {	     
			 Vector names     = inputMD.getColumnNames();			 
			 Vector roles     = inputMD.getColumnRoles();
			 Vector datatypes = inputMD.getColumnTypes();

			// Names of the columns that already have saved settings; used below to decide which
			// rows read their values from props.
			Vector propNames = props.getSubProperties("columns");

			int propNamesLength = propNames.size();
			// Reused key path: slot 1 takes the column name and slot 2 the setting name, e.g.
			// {"columns", "x", "role"} for the role of column x.
			String[] path = {"columns", "", ""};

			int namesSize = names.size();
			// One slot per metadata column, indexed by model row; -1 means no maximum string size
			// is set for that row.
			m_tableMaxStringValues = new int [namesSize];

			//need to remove table model listeners so the following
			//addRow command will not face nulls and get confused
			TableModelListener[] listeners = tableModel.getTableModelListeners();
			for (int i = 0; i < listeners.length; i++) {
				tableModel.removeTableModelListener(listeners[i]);
			}	

			// Row i of the model is column i of the metadata, the same order updateColumnInfo
			// assumes when it writes to the row that nameToOrdinal returns.
			for (int i = 0; i < namesSize; i++) {
				path[1] = (String) names.get(i);
				String role = (String) roles.get(i);
				String datatype = (String) datatypes.get(i);

                // Empty role or type strings from the metadata fall back to the information role
                // and the continuous type, so every row shows a known tag.
                if (role.length() < 1) {
                    role = rolesDefaultString;
                }

                if (datatype.length() < 1) {
                    datatype = datatypesDefaultString;
                }

				String newName;
				String newRole;
				String newDataType;
				boolean newSelected;
				int newStringWidth;

				//See if column information exists in property file
				if ((propNamesLength > 20) || propNames.contains(path[1])) {
					path[2] = "isSelected";
					newSelected = props.getBoolean(path, true);

					path[2] = "newName";
					newName = props.getValue(path, "");

					path[2] = "role";
					newRole = props.getValue(path, "");

					path[2] = "datatype";
					newDataType = props.getValue(path, "");

					path[2] = "stringSize";
					newStringWidth = props.getInt(path, -1);

					// An original string column with a saved width but no saved new type is
					// treated as having the string type, because the width is kept below only when
					// the new type is string. For example, datatype string, newDataType "" and
					// stringSize 12 keep 12 and show the string icon in the new-types column.
					if (datatype.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) &&
						newDataType.equals("") && newStringWidth >= 0) {
							newDataType = XTMetaData.STRING_TYPE_ATTRIBUTE_TAG;
					}
				}
				//If not in property file, initialize to default values
				else {
					newSelected = true;
					newName = "";
					newRole = "";
					newDataType = "";
					newStringWidth = -1;
				}				

                Object typeObject = null;

                // Blob columns show a display class name as text instead of an icon; other types
                // are mapped to icons, or shown as their own text when they are not one of the
                // known tags.
                if (datatype.equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG)) {
                    typeObject = CNKBlobClassHandler.getDisplayClassName(inputMD.getBlobDataFieldClassName(i));
                } else {
                    typeObject = getIconForString(datatype);
                }

				//add it to the table as new icons
				 tableModel.addRow(new Object[] 
					{new Boolean(newSelected), path[1], newName,
					 getIconForString(role),
					 getIconForString(newRole),
					 typeObject,
					 getIconForString(newDataType)});

				//Specify current max string size
				m_tableMaxStringValues[i] = 
					(newDataType.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) ? 
					  newStringWidth : -1);
			}
			
			// Listeners are restored in their original order and notified once for the whole
			// reload.
			for (int i = 0; i < listeners.length; i++) {
				tableModel.addTableModelListener(listeners[i]);
			}
			tableModel.fireTableDataChanged();
			
			listeners = null;
			path = null;
		}		
	}
	
	/** 
	 * Calls getIcon from the ResourceManager to get the icon for a role/type.
	 */
	public static Object getIconForString(String text) {
		
		// Linear search of the parallel arrays: a tag at index k maps to the icon named
		// iconStrings[k], e.g. the string type tag at index 2 gives string_type.gif. Any other
		// text, including "", comes back unchanged as the cell value, which is why cells can hold
		// either icons or strings.
		for (int k = 0; k < engineStrings.length; k++) 
		{
			if (text.equals(engineStrings[k])) 
			{
				return MinerApp.getResourceManager().getIcon(iconStrings[k]);
            }
		}
		
		return text;
	}
	
	/** 
	 * A method to get the String from the Icon's description.
	 */
	public static String getStringForIcon(Object icon) {
		
		// Reverse of getIconForString: plain strings pass through unchanged, and an ImageIcon is
		// matched by its description against iconStrings. A null, an unmatched description or any
		// other object gives "".
		if (icon == null) return "";
		if (icon instanceof String) return (String) icon;
	
		String val = "";
		String description = "";
	
		if (icon instanceof ImageIcon) {
			description = ((ImageIcon) icon).getDescription();
        }
	
		for (int k = 0; k < iconStrings.length; k++) {
			if (description.equals(iconStrings[k])) {
				val = engineStrings[k];
				break;
			}
		}
		
		return val; 
	}
	
	/** 
	 * Saves the names, roles, and types in a table into and XTProps object.
	 *
	 * @param props The properties object to save the information in.
	 */
	public void saveProperties(XTProps props) throws NodeDialog.DialogException
	{		
		// Stops editing in case the table was being edited.
		if (table.isEditing()) {
			// Commits a pending edit so that the names checked below include what the user has
			// just typed.
			table.getCellEditor().stopCellEditing();
        }
		
		// This code makes sure there aren't any duplicate names in the table.
		int rowCount = table.getRowCount();
		// Keys are the names each column will end up with: the new name when one was typed,
		// otherwise the original name. The first repeat throws a DialogException before props are
		// touched; e.g. renaming column b to a while column a keeps its name fails on a.
		HashMap map = new HashMap (rowCount);
		
		for (int i = 0; i < rowCount; i++) {
			String colName = (String) table.getValueAt(i, newNamesColumn);
			
			if (colName.length() == 0) {
                colName = (String) table.getValueAt(i, namesColumn);
            }
				
			if (map.get(colName) != null) {
				throw new NodeDialog.DialogException(MinerApp.getText("ModifyColumnsPanel_duplicateColumnError")
                    + colName);
			}
			else {
                map.put ( colName, colName );
            }
		}
		
		// If we've gotten here without an error, we'll write this into props.	
		props.removeProperty(new String[]{"columns"});
		// Old settings are dropped before writing, so a column with no differing setting ends up
		// with no entry and restores to the defaults.
		String[] path = {"columns", "", ""};
		
		
		//walk through the table and save the information away.
		for (int i = 0; i < rowCount; i++) {
			// Rows are read in view order, but the settings are keyed by column name, so sorting
			// the table does not change what is saved.
			String columnName = (String)   table.getValueAt(i, namesColumn	); 
			boolean columnSelected = 
				((Boolean)  table.getValueAt(i, checkBoxColumn));
			
			String newName = (String)   table.getValueAt(i, newNamesColumn	);
			
			String newRoleString = 
						getStringForIcon(table.getValueAt(i, newRolesColumn	));
							
			String oldRoleString = 
						getStringForIcon(table.getValueAt(i, rolesColumn    ));
					
			String newTypeString = 
						getStringForIcon(table.getValueAt(i, newTypesColumn));
							
			String oldTypeString = 
						getStringForIcon(table.getValueAt(i, typesColumn    ));
				
			// A setting is written only when it differs from what restoreProperties assumes when
			// the setting is absent. isSelected is written only when false. A new name, role or
			// type is written only when it is non-empty and differs from the original.
			boolean boolNewName = (newName.length() > 0) && 
				!(newName.equals(columnName));			
							
			boolean newRole = 
				(newRoleString.length() > 0) && !newRoleString.equals(oldRoleString);
			
			boolean newType = 
				(newTypeString.length() > 0) && !newTypeString.equals(oldTypeString);		

			
			// m_tableMaxStringValues is indexed by model row, so view row i is mapped back through
			// modelRow; only positive widths are saved.
			boolean newMax  = (m_tableMaxStringValues[modelRow(i)] > 0);
			

			// The original column name keys every setting of this row, whatever new name it is
			// given.
			path[1] = columnName;
			
			//Save isSelected property
			if (! columnSelected) {
				path[2] = "isSelected";
				props.set(path, columnSelected);
			}
		
			//Save newName property
			if (boolNewName) {
				path[2] = "newName";
				props.set(path, newName);
			}
							
			//Save role property
			if (newRole) {
				path[2] = "role";
				props.set(path, newRoleString);
			}			
				
			//Save type property
			if (newType) {
				path[2] = "datatype";
				props.set(path, newTypeString);
			}
			
			//Save maximum string size if specified
			if (newMax) {
				path[2] = "stringSize";
				props.set(path, Integer.toString(m_tableMaxStringValues[modelRow(i)]));
			}
			
		}
	}
	
	/**
	 * Writes the name, new name, role and type of every column into props,
	 * as used for saving a dictionary.
	 */
	private void createFixedFormatProperties(XTProps props)
	{ 
		// Adds properties for each column.
		props.removeProperty(new String[]{"columns"});
		
		int rowCount = table.getRowCount();	
		
		// Stops editing in case the table was being edited.
		if (table.isEditing()) {
			// Commits any pending edit before cells are read, so a value still being typed is
			// included.
			table.getCellEditor().stopCellEditing();
        }
		
		// Unlike saveProperties, every row gets a newName, role and datatype, with role and type
		// falling back to the originals, so the dictionary describes all columns. No
		// duplicate-name check is made, and selection and string widths are not written.
		String[] path = {"columns", "", ""};

		for (int i = 0; i < rowCount; i++) {
			String columnName = (String)   table.getValueAt(i, namesColumn	);		
				
			String newColumnName = (String)   table.getValueAt(i, newNamesColumn	);
				
			String newRoleString = 
					getStringForIcon(table.getValueAt(i, newRolesColumn	));							
							
			String oldRoleString = 
					getStringForIcon(table.getValueAt(i, rolesColumn    ));					
					
			String newTypeString = 
					getStringForIcon(table.getValueAt(i, newTypesColumn));
						
			String oldTypeString = 
					getStringForIcon(table.getValueAt(i, typesColumn    ));

			boolean newRole = 
				(newRoleString.length() > 0) && !newRoleString.equals(oldRoleString);
			
			boolean newType = 
				(newTypeString.length() > 0) && !newTypeString.equals(oldTypeString);		
										
			
			path[1] = columnName;
		
			//Save newName property
			path[2] = "newName";
			props.set(path, newColumnName);

			//Save role property, falling back to the old role
			path[2] = "role";
			if (newRole) { 
				props.set(path, newRoleString);
			} else {
				props.set(path, oldRoleString);
			}
				
			//Save type property, falling back to the old type
			path[2] = "datatype";
			if (newType) { 
				props.set(path, newTypeString);
			} else {
				props.set(path, oldTypeString);
			}

			
		}
	}
	
	/** 
	 * Creates the actions needed for the panel.
	 */
	public void createActions() {
	
		// Selects every table row, which is the set the include, exclude, role and type buttons
		// act on; an empty table is left alone.
		selectAllAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_selectAll")) {
			public void actionPerformed(ActionEvent e) {
				if (table.getRowCount() > 0) {
					table.selectAll();
				}
			}
		};
		

		// Include and exclude set the check box of each selected row to true or false.
		includeAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_include")) {
			public void actionPerformed(ActionEvent e) {
				setSelectedColumns(true);
			}
		};
			
		excludeAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_exclude")) {
			public void actionPerformed(ActionEvent e) {
				setSelectedColumns(false);
			}
		};

	
		// In iconStrings, indexes 4 to 6 are the independent, dependent and no-role icons.
		independentAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_independent")) {
			public void actionPerformed(ActionEvent e) {
				setRowValue(MinerApp.getResourceManager().getIcon(iconStrings[4]), newRolesColumn);
			}
		};	
		
	
		dependentAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_dependent")) {
			public void actionPerformed(ActionEvent e) {
				setRowValue(MinerApp.getResourceManager().getIcon(iconStrings[5]),newRolesColumn);
			}
		};	
	
				
		noneAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_none")) {
			public void actionPerformed(ActionEvent e) {
				setRowValue(MinerApp.getResourceManager().getIcon(iconStrings[6]),newRolesColumn);
			}
		};	
				
 	
		// A null icon makes setRowValue store "", which getStringForIcon reads back as no new
		// role.
		clearRolesAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_clear")) {
			public void actionPerformed(ActionEvent e) {
				setRowValue(null, newRolesColumn); 
			}
		};	
		
	
		// Choosing a non-string type also drops any maximum string size from the selected rows.
		categoricalAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_categorical")) {
			public void actionPerformed(ActionEvent e) {
				setRowValue(MinerApp.getResourceManager().getIcon(iconStrings[categorical]),newTypesColumn);
				clearMaxStringSize();
			}
		};		

	
		continuousAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_continuous")) {
			public void actionPerformed(ActionEvent e) {
				setRowValue(MinerApp.getResourceManager().getIcon(iconStrings[continuous]),newTypesColumn);
				clearMaxStringSize();
			}
		};			


		// Leaves existing widths in place, so a width set earlier through stringSizeAction is
		// kept.
		stringAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_string")) {
			public void actionPerformed(ActionEvent e) {
				setRowValue(MinerApp.getResourceManager().getIcon(iconStrings[string]),newTypesColumn);	
			}
		};		
		
		// Asks for a width first and applies the string type only when setMaxStringSize reports
		// success; cancelling the prompt or having no selection changes nothing.
		stringSizeAction = new AbstractAction("[  ]") {
			public void actionPerformed(ActionEvent e) {
				if ( setMaxStringSize() ) {
					stringAction.actionPerformed(e);
				}
			}
		};		
		

		dateTimeAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_dateTime")) {
			public void actionPerformed(ActionEvent e) {
				setRowValue(MinerApp.getResourceManager().getIcon(iconStrings[dateTime]),newTypesColumn);
				clearMaxStringSize();
			}
		};			


		clearTypesAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_clear")) {
			public void actionPerformed(ActionEvent e) {
				setRowValue(null,newTypesColumn);
				clearMaxStringSize();
			}
		};	
	
		// The dictionary buttons load settings from a file into the table or write the whole table
		// to a file.
		loadDictionaryAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_loadDictionary")) {
			public void actionPerformed(ActionEvent e) {
				updateColumnInfo();
			}
		};	
	
		saveDictionaryAction = new AbstractAction(MinerApp.getText("ModifyColumnsPanel_saveDictionary")) {
			public void actionPerformed(ActionEvent e) {
				saveColumnInfo();
			}
		};	
	}
	
	/**
	 * Loads a dictionary file chosen by the user and copies each matching column's type, role and
	 * new name into the model; names the metadata does not know are skipped.
	 */
	private void updateColumnInfo() {
		
		// The browse dialog reports the chosen path by writing it into this text field; empty text
		// means no file was chosen.
		JTextField placeKeeper = new JTextField("");
		JDialog owner = (JDialog) SwingUtilities.getAncestorOfClass
									(JDialog.class, ModifyColumnsPanel.this);
									
		ReadFixedFormatFileDialog.browseDictionaryFileName(owner, placeKeeper);
		
		String file = placeKeeper.getText();
		
		if (file.length() > 0) {
			File ffdFile = new File(file);
			ModifyColumnsDictionary ffd
				= new ModifyColumnsDictionary(ffdFile);
			
			// An empty dictionary is reported to the user and the table is left unchanged.
			if (ffd == null || ffd.isEmpty()) {
				AcceleratorOptionPane.showOKDialog
                    ( this
                    , MinerApp.getText("ModifyColumnsPanel_msg_dictoryFormatNotRecognized")
					, MinerApp.getText("ModifyColumnsPanel_msg_invalidDirectoryFormat")
					, JOptionPane.ERROR_MESSAGE);
				return;
			}

			//need to remove table model listeners so the following
			//setValueAt calls do not notify them one by one
			TableModelListener[] listeners = tableModel.getTableModelListeners();
			for (int i = 0; i < listeners.length; i++) {
				tableModel.removeTableModelListener(listeners[i]);
			}

			int rowNum;
			List list = ffd.getNames();						
			int listLength = list.size();
			String colName;
			String type;
			String role;
			String newName;
			
			for (int i = 0; i < listLength; i++) {
				colName = (String) list.get(i);			
			
				// The ordinal is used directly as a model row, which relies on restoreProperties
				// adding rows in metadata order; a negative ordinal means the name is absent.
				rowNum = metaData.nameToOrdinal(colName);

					if ( rowNum >= 0 ) {
						type = ffd.getType(colName);
						// A type or role is written only when the dictionary has one for the
						// column, so a missing value keeps what the row already shows.
						if ( type != null ) {
							tableModel.setValueAt(getIconForString(type), rowNum, newTypesColumn );
						}
						
						role = ffd.getRole(colName);
						if ( role != null ) {
							tableModel.setValueAt(getIconForString(role), rowNum, newRolesColumn );
						}
						
						newName = ffd.getNewName(colName);
						if ( newName != null ) {
							tableModel.setValueAt(newName, rowNum, newNamesColumn );
						}
					}

			}
			
		
			for (int i = 0; i < listeners.length; i++) {
				tableModel.addTableModelListener(listeners[i]);
			}
		
			// MCTableModel.setValueAt sends no events, so this single notification is what
			// refreshes the table.
			tableModel.fireTableDataChanged();
		}

	}
	
	/**
	 * Writes every column to a CSV, text or XML dictionary. The chooser is shown again whenever
	 * the overwrite confirmation is declined, and the method ends after one write attempt or on
	 * cancel.
	 */
	private void saveColumnInfo() {
		
		JDialog owner = (JDialog) SwingUtilities.getAncestorOfClass
									(JDialog.class, ModifyColumnsPanel.this);
		
		WideFileChooser fc = new WideFileChooser(SplusSystem.getCwd().getAbsolutePath());
	
		CreateDictionaryDialog.TextFileFilter tff = new CreateDictionaryDialog.TextFileFilter();
		CreateDictionaryDialog.CSVFileFilter cff = new CreateDictionaryDialog.CSVFileFilter();
		CreateDictionaryDialog.XMLFileFilter xff = new CreateDictionaryDialog.XMLFileFilter();
				
		// CSV is the preselected filter, and only the three dictionary filters are offered.
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(cff);
		fc.addChoosableFileFilter(tff);
		fc.addChoosableFileFilter(xff);
		
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setFileFilter(cff);	
			
		while ( fc.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION) {
			
			File file = fc.getSelectedFile();
			
			String filename = file.getAbsolutePath();
			
			FileFilter currentFF = fc.getFileFilter();
			
			// Adds the extension of the chosen filter when none was given.
			if ((file.getName().indexOf(".") == -1) && ! file.exists()) {
				if (xff == currentFF)
					filename += ".xml";
				else if (cff == currentFF)
					filename += ".csv";	
				else
					filename += ".txt";									
				
				file = new File(filename);
			}
			
			if ( ! FileUtilities.confirmSaveAs(this, filename)) {
				continue;
			}
			
			// XML is written when the XML filter accepts the file, or when the XML filter is
			// active and the name fits the CSV or text filter; every other case is written in CSV
			// form, which also serves the text filter.
			boolean xml = xff.accept(file) || 
							(xff == currentFF && (cff.accept(file) || tff.accept(file)));													

			try {
				// Builds a fresh XTProps from the whole table and turns it into a dictionary,
				// leaving the panel's own saved properties untouched.
				XTProps props = new XTProps();
				createFixedFormatProperties(props);
				ModifyColumnsDictionary ffd = new ModifyColumnsDictionary(props);

				if (xml) { ffd.saveXML(new FileOutputStream(file)); }
				else     { ffd.saveCSV(new FileOutputStream(file)); }					
				return;
				
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}		
		} 	

	}
	
	
	/** 
	 * Selects or deselects the check boxes of the selected rows.
	 *
	 * @param isSelected	The state the check boxes are set to.
	 */
	private void setSelectedColumns(boolean isSelected) {
	
		// Acts only on the rows currently selected in the view; with none selected nothing
		// changes.
		int[] rows = table.getSelectedRows();
		
		for (int i = 0; i < rows.length; i++) {
                    table.setValueAt(new Boolean(isSelected), rows[i], checkBoxColumn);			
                }
	
		table.repaint();
		rows = null;
	}

	/** 
	 * Sets all new roles or types of selected rows for
	 * the current panel to the input icon value.
	 *
	 * @param icon		The icon to set values to, or null to clear them.
	 * @param column	The table column to set, the new roles or
	 *					the new types column.
	 */
	private void setRowValue(ImageIcon icon, int column) {
	
		// Writes through sortingModel with view row indexes. "" marks a cleared cell, since
		// getStringForIcon maps it back to no setting.
		int[] rows = table.getSelectedRows();
	
		for (int i = 0; i < rows.length; i++) {
			if (icon != null) {
				sortingModel.setValueAt(icon, rows[i], column);
			} else {
				sortingModel.setValueAt("", rows[i], column);
			}
		}
		table.repaint();
	}
	
	
    // returns "" if size<0; checks minimum value for numeric strings
	public static String stringSizeIntToUserString ( int size ) {
		
		// Stored sizes are one more than the number the user sees, with a floor of 4. Stored 11
		// shows as "10", stored 2 is raised to 4 and shows as "3", and -1 shows as "".
		if ( size < 0 ) return "";
		
		if (size < 4) {
			size = 4;
		}
		
		String userString = String.valueOf(size - 1);
				
		return userString;
 	}

	// returns -1 if error; checks minimum value for numeric strings
	public static int userStringToStringSizeInt ( Component comp, String text ) {
		
		int size = -1;
		
		try {
			// Inverse of stringSizeIntToUserString: text "10" becomes 11. Non-numeric text,
			// including "", gives -1, and a negative number is returned unchanged; both mean no
			// size.
			size = Integer.parseInt(text);
		} 
		catch (Exception ex) {
		}
		
		if ( size >= 0 ) {
			// Entries 0 to 2 become 1 to 3, which is below the floor, so the user is told and 4 is
			// stored.
			if ( ++size < 4 ) {
				AcceleratorOptionPane.showOKDialog
                    ( comp
                    , MinerApp.getText("ModifyColumnsPanel_msg_minimumString")
                    );
				size = 4;
			}
		}
		
		return size;
 	}
	
	/**
	 * Prompts for one width for all selected rows and stores it. Returns false when nothing is
	 * selected, the prompt is cancelled or an exception occurs, and true otherwise, including when
	 * the text cleared the size.
	 */
	private boolean setMaxStringSize() {
		try {
			int[] selectedRows = table.getSelectedRows();
			
			if ( selectedRows == null || selectedRows.length < 1 ) return false;
			
			int oneSize;
			int minSize = -1;
			int maxSize = -1; 
			
			// Finds the smallest and largest set widths in the selection so the prompt can show
			// them; e.g. stored 6 and 11 on two rows give "current sizes from 5 to 10".
			for (int i = 0; i < selectedRows.length; i++) {
				oneSize = m_tableMaxStringValues[modelRow(selectedRows[i])];
				if ( oneSize >= 0 ) {
					if (minSize < 0) {
						maxSize = oneSize;
						minSize = oneSize;
					}
					else if ( oneSize < minSize ) {
						minSize = oneSize;
					}
					else if ( oneSize > maxSize ) {
						maxSize = oneSize;
					}
				}
			}
            
            String msg = "Set maximum string size for";

			if ( selectedRows.length < 2) {
					msg += " selected row";
					if ( minSize >= 0 ) {
						msg += " (current size=" + stringSizeIntToUserString ( minSize ) + ")";
					}
			}
			else {
					msg += " " + selectedRows.length + " selected rows";
					if ( minSize >= 0 ) {
						if ( minSize == maxSize ) {
							msg += " (current size=" + stringSizeIntToUserString ( minSize ) + ")";
						}
						else {
							msg += " (current sizes from " + stringSizeIntToUserString ( minSize ) + 
								" to " + stringSizeIntToUserString ( maxSize ) + ")";
						}
					}					
			}
            
            String val = JOptionPane.showInputDialog(this
                , msg + ".\n" + MinerApp.getText("ModifyColumnsPanel_msg_leaveTextFieldEmpty"),
                MinerApp.getText("ModifyColumnsPanel_msg_setStringSize"),
                JOptionPane.QUESTION_MESSAGE
                );
            
            if (val == null) return false;
            
            // Every selected row gets the same size, -1 included, which removes any earlier width.
            int newSize = userStringToStringSizeInt ( this,  val);
            
            for (int i = 0; i < selectedRows.length; i++) {
                m_tableMaxStringValues[modelRow(selectedRows[i])] = newSize;	
            }

        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    // clear all max string sizes for selected rows
	private void clearMaxStringSize() {
		try {
            int[] selectedRows = table.getSelectedRows();

			if ( selectedRows == null ) return;

			for (int i = 0; i < selectedRows.length; i++) {
				// Selected view rows are mapped to model rows before each width is reset to -1.
				m_tableMaxStringValues[modelRow(selectedRows[i])] = -1;	
			}

        } catch (Exception ex) {
        }
    }

	// finds the model row holding the column name shown at the given view row
	private int modelRow(int viewRow) {
		// The first model row holding the same name as the view row is taken, using a linear scan
		// on each call; when no row matches, the view row itself is returned.
		Object name = table.getValueAt(viewRow, namesColumn);
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			if (name != null && name.equals(tableModel.getValueAt(r, namesColumn))) {
				return r;
			}
		}
		return viewRow;
	}
	

	/**
	 * Creates the layout for this panel.
	 */
	public void createLayout()
	{	
		// Initializes the layouts.		
		JPanel upperButtonPanel = new JPanel();
		JPanel lowerButtonPanel = new JPanel();
		
		// Implements the box layout for the upper button panel. 
		upperButtonPanel.setLayout(new BoxLayout(upperButtonPanel, BoxLayout.X_AXIS));
		upperButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));		

		JButton selectAllButton = new JButton(selectAllAction);
		selectAllButton.setPreferredSize(buttonSize);
		selectAllButton.setMnemonic('a');
		
		JButton loadDictionaryButton = new JButton(loadDictionaryAction);
		loadDictionaryButton.setPreferredSize(buttonSize);
		loadDictionaryButton.setMnemonic('l');

		JButton saveDictionaryButton = new JButton(saveDictionaryAction);
		saveDictionaryButton.setPreferredSize(buttonSize);
		saveDictionaryButton.setMnemonic('v');
		
		upperButtonPanel.add(loadDictionaryButton);
		upperButtonPanel.add(Box.createHorizontalStrut(5));
		upperButtonPanel.add(saveDictionaryButton);
		upperButtonPanel.add(Box.createGlue());
		upperButtonPanel.add(selectAllButton);

		
		// Initializes the table with a sorting model.	
		tableModel = new MCTableModel();
        
		// Seven headers in the order of the column index constants; a single space heads the check
		// box column.
		tableModel.setColumnIdentifiers(new Object[]
			{" ", MinerApp.getText("ModifyColumnsPanel_columns"), MinerApp.getText("ModifyColumnsPanel_newNames")
            , MinerApp.getText("ModifyColumnsPanel_roles"), MinerApp.getText("ModifyColumnsPanel_newRoles"), MinerApp.getText("ModifyColumnsPanel_types")
            , MinerApp.getText("ModifyColumnsPanel_newTypes")
            });

		// The sorter wraps the model, and clicks on the header sort through it, so the rows the
		// table shows can be in a different order from the model rows.
		sortingModel = new NodeDialog.TableSorter(tableModel);

		table = new NodeDialog.DialogTable(sortingModel);
		sortingModel.addMouseListenerToHeaderInTable(table);			
        
		// Column reordering is disabled because the code addresses the columns by fixed index.
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setRowHeight(rowHeight);
		
		int columnCount = tableModel.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			// Columns are looked up by header text, so the header names must be distinct.
			TableColumn column = table.getColumn(table.getColumnName(i));
			column.setPreferredWidth(iconWidth);
			column.setCellRenderer(new NodeDialog.GeneralRenderer());
		}
		// Only the original-names column gets the wider default; every other column starts at
		// iconWidth.
		table.getColumn(table.getColumnName(namesColumn))
			.setPreferredWidth(rowWidth);
		
		TableColumn checkBoxTableColumn =
			table.getColumn(table.getColumnName(checkBoxColumn));
	
		// The check box column gets its own editor and renderer, replacing the general renderer
		// set in the loop above.
		checkBoxTableColumn.setCellEditor(
			new DefaultCellEditor(new JCheckBox()));
		checkBoxTableColumn.setCellRenderer(new BooleanRenderer());
		checkBoxTableColumn.setPreferredWidth(15);

		table.setDefaultRenderer(String.class, new NodeDialog.LeftJustifiedStringRenderer());

		scrollingTable = new JScrollPane(table);
		scrollingTable.setPreferredSize(new Dimension (400, 150));


		// Creates the panel for selecting columns.
		JPanel selectColumnsPanel = new JPanel(new GridBagLayout());
		selectColumnsPanel.setBorder(BorderFactory.createCompoundBorder(
										BorderFactory.createTitledBorder(MinerApp.getText("ModifyColumnsPanel_selectColumns"))
										, BorderFactory.createEmptyBorder(10, 10, 10, 10)));

		JButton includeButton = new JButton(includeAction);
		includeButton.setMnemonic('i');
		includeButton.setMaximumSize(buttonSize);
		includeButton.setMinimumSize(buttonSize);
		
		JButton excludeButton = new JButton(excludeAction);
		excludeButton.setMaximumSize(buttonSize);
		excludeButton.setMinimumSize(buttonSize);
		excludeButton.setMnemonic('x');
		
		JButton clearSelectedColumnsButton = new JButton(clearSelectedColumnsAction);
		clearSelectedColumnsButton.setPreferredSize(buttonSize);
		
		GridBagConstraints selectConstraints = new GridBagConstraints();
		selectConstraints.fill = GridBagConstraints.BOTH;
		selectConstraints.weightx = 1.0;
		selectConstraints.insets = new Insets (5, 0, 5, 0);		
	
		selectColumnsPanel.add(includeButton, selectConstraints);
		selectConstraints.gridy = 1;
		selectColumnsPanel.add(excludeButton, selectConstraints);

		// Creates the panel for changing role of columns.
		JPanel setRolesPanel = new JPanel(new GridBagLayout());
		setRolesPanel.setBorder(BorderFactory.createCompoundBorder(
									BorderFactory.createTitledBorder(MinerApp.getText("ModifyColumnsPanel_setRoles"))
									, BorderFactory.createEmptyBorder(10, 10, 10, 10)));

		JButton independentButton = new JButton(independentAction);
		independentButton.setMnemonic('p');
		independentButton.setMaximumSize(buttonSize);
		independentButton.setMinimumSize(buttonSize);
		
		JButton dependentButton = new JButton(dependentAction);
		dependentButton.setMaximumSize(buttonSize);
		dependentButton.setMinimumSize(buttonSize);
		dependentButton.setMnemonic('d');
	
		JButton noneButton = new JButton(noneAction);
		noneButton.setMaximumSize(buttonSize);
		noneButton.setMinimumSize(buttonSize);
		noneButton.setMnemonic('n');
		
		JButton clearRolesButton = new JButton(clearRolesAction);
		clearRolesButton.setMaximumSize(buttonSize);
		clearRolesButton.setMinimumSize(buttonSize);
		clearRolesButton.setMnemonic('e');
		
		GridBagConstraints rolesConstraints = new GridBagConstraints();
		rolesConstraints.fill = GridBagConstraints.BOTH;
		rolesConstraints.weightx = 1.0;
		rolesConstraints.insets = new Insets (5, 0, 5, 0);		

		setRolesPanel.add(independentButton, rolesConstraints);
		rolesConstraints.gridy = 1;
		setRolesPanel.add(dependentButton, rolesConstraints);
		rolesConstraints.gridy = 2;
		setRolesPanel.add(noneButton, rolesConstraints);		
		rolesConstraints.gridy = 3;
		setRolesPanel.add(clearRolesButton, rolesConstraints);	
			
		// Creates the panel for changing data type of columns.
		JPanel setDatatypePanel = new JPanel(new GridBagLayout());
		setDatatypePanel.setBorder(BorderFactory.createCompoundBorder(
										BorderFactory.createTitledBorder(MinerApp.getText("ModifyColumnsPanel_setDatatype"))
										, BorderFactory.createEmptyBorder(10, 10, 10, 10)));

		JButton categoricalButton = new JButton(categoricalAction);
		categoricalButton.setMinimumSize(buttonSize);
		categoricalButton.setMaximumSize(buttonSize);
		categoricalButton.setMnemonic('g');
		
		JButton continuousButton = new JButton(continuousAction);
		continuousButton.setMinimumSize(buttonSize);
		continuousButton.setMaximumSize(buttonSize);
		continuousButton.setMnemonic('u');
		
		JButton stringButton = new JButton(stringAction);
		JButton stringSizeButton = new JButton(stringSizeAction);
		// The string button shares buttonSize, and the width button sits to its east in a panel of
		// their own.
		Dimension stringButtonSize = buttonSize; 
		stringButton.setMinimumSize(stringButtonSize);
		stringButton.setMaximumSize(stringButtonSize);	
		stringButton.setMnemonic('s');	
		JPanel stringButtonPanel = new JPanel(new BorderLayout());
		stringButtonPanel.add(stringButton, BorderLayout.CENTER);
		stringButtonPanel.add(stringSizeButton, BorderLayout.EAST);

		
		JButton dateTimeButton = new JButton(dateTimeAction);
		dateTimeButton.setMaximumSize(buttonSize);
		dateTimeButton.setMinimumSize(buttonSize);
		dateTimeButton.setMnemonic('t');
		
		JButton clearTypesButton = new JButton(clearTypesAction);
		clearTypesButton.setMaximumSize(buttonSize);
		clearTypesButton.setMinimumSize(buttonSize);
		clearTypesButton.setMnemonic('r');
		
		GridBagConstraints datatypeConstraints = new GridBagConstraints();
		datatypeConstraints.fill = GridBagConstraints.BOTH;
		datatypeConstraints.weightx = 1.0;
		datatypeConstraints.insets = new Insets (5, 0, 5, 0);		

		setDatatypePanel.add(categoricalButton, datatypeConstraints);
		datatypeConstraints.gridy = 1;
		setDatatypePanel.add(continuousButton, datatypeConstraints);
		datatypeConstraints.gridy = 2;
		setDatatypePanel.add(stringButtonPanel, datatypeConstraints);
		datatypeConstraints.gridy = 3;
		setDatatypePanel.add(dateTimeButton, datatypeConstraints);		
		datatypeConstraints.gridy = 4;
		setDatatypePanel.add(clearTypesButton, datatypeConstraints);
		
		// Implements the grid layout for the lower button panel. 
		lowerButtonPanel.setLayout(new GridLayout(1, 3));
		lowerButtonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0)); 	
		// One equal cell each for the selection, role and type groups.
		lowerButtonPanel.add(selectColumnsPanel);
		lowerButtonPanel.add(setRolesPanel);
		lowerButtonPanel.add(setDatatypePanel);


		// Adds all of the components.
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder
														  (MinerApp.getText("ModifyColumnsPanel_modifyColumns"))
														  , BorderFactory.createEmptyBorder
														  (5, 5, 5, 5)));			
		add(upperButtonPanel, BorderLayout.NORTH);
		add(scrollingTable, BorderLayout.CENTER);
		add(lowerButtonPanel, BorderLayout.SOUTH);	
	}
	
	/**
	 * Model whose setValueAt writes straight into the row vector without firing events, so callers
	 * refresh the view themselves with fireTableDataChanged or repaint.
	 */
	private class MCTableModel extends DefaultTableModel {
		public void setValueAt(Object aValue, int row, int column) {
			Vector rowVector = (Vector)dataVector.elementAt(row);
			rowVector.setElementAt(aValue, column);
		}
			

		public boolean isCellEditable(int row, int column) {
			boolean isEditable = super.isCellEditable(row, column);

			// Only the check box column and the new-names column stay editable; the original names
			// and every role and type column are changed through the buttons.
			if (   (column == 1)
				|| (column > 2)
			   )
			   {
				isEditable = false;
			   }
			return isEditable;
		}	
		/**
		 * Empties the rows and notifies listeners, leaving the column identifiers in place.
		 */
		public void clearTable() {
			dataVector.removeAllElements();
			fireTableDataChanged();		
		}
	
	}
	
	/**
	* Renders a checkbox in a table.
	*/
	private class BooleanRenderer implements TableCellRenderer, Serializable {
		/**
		 * One check box component is reused to paint every cell; a value that is not a Boolean
		 * gets a null component.
		 */
		private JCheckBox rend = new JCheckBox();
		
		public BooleanRenderer() {
		}
	
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
	
			if (value != null && value instanceof Boolean) {
				rend.setSelected(((Boolean)value).booleanValue());
				return rend;
			}
			return null;
		}
	}
		
	// Table
	private MCTableModel tableModel;
	private NodeDialog.DialogTable table;
	private NodeDialog.TableSorter sortingModel;
	
	/**
	 * Maximum string sizes indexed by model row, in the stored form that is one more than the
	 * number the user sees; -1 means none.
	 */
	private int [] m_tableMaxStringValues;
	
	// Scroll pane.
	private JScrollPane scrollingTable;
	
	private ListModel listModel;
	
	// Fields (for table).
	private int rowHeight = 25;
	private int rowWidth = 79;
	private int headerWidth = 90;	
	private int iconWidth = 75;
    /**
     * Used in place of empty role and type strings from the metadata.
     */
    private String rolesDefaultString = XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG;
    private String datatypesDefaultString = XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG;
		
	// The size for the buttons.
	private static final Dimension buttonSize = new Dimension(110, 25);
	
	/**
	 * Column indexes into the model, matching the identifier order set in createLayout.
	 */
	private static final int namesColumn = 1;
	private static final int checkBoxColumn = 0;
	private static final int newNamesColumn = 2;
	private static final int rolesColumn = 3;
	private static final int newRolesColumn = 4;
	private static final int typesColumn = 5;
	private static final int newTypesColumn = 6;
	
	// These are the strings associated with the icons.
	// Note that the order of these fields is very important.
	private static final int categorical = 0;
	private static final int continuous = 1;
	private static final int string = 2;
	private static final int dateTime = 3;
	private static final int independent = 4;
	private static final int dependent = 5;
	private static final int information = 6;
	
	// Arrays for getting icons for different strings.
	private static final String[] iconStrings = 
	{ 
		"categorical_type.gif", 
		"continuous_type.gif",
		"string_type.gif",
		"dateTime_type.gif",
		"independent_role.gif",
		"dependent_role.gif",
		"no_role.gif"
	};	
	
	private static final String[] engineStrings = 
	{ 
		XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG
        , XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG
        , XTMetaData.STRING_TYPE_ATTRIBUTE_TAG
        , XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG
		, XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG
		, XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG
		, XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG
	}; 

	
	// Actions for performing operations.
	private AbstractAction loadDictionaryAction;
	private AbstractAction saveDictionaryAction;

	private AbstractAction selectAllAction;
	private AbstractAction clearAllAction;
	
	private AbstractAction includeAction;
	private AbstractAction excludeAction;
	private AbstractAction clearSelectedColumnsAction;
	
	private AbstractAction independentAction;
	private AbstractAction dependentAction;
	private AbstractAction noneAction;
	private AbstractAction clearRolesAction;
	
	private AbstractAction categoricalAction;
	private AbstractAction continuousAction;
	private AbstractAction stringAction;
	private AbstractAction stringSizeAction;
	private AbstractAction dateTimeAction;
	private AbstractAction clearTypesAction;
	
	private XTMetaData metaData;
	
	/**
	 * Adds a new name to each entry of a FixedFormatDictionary. The names are kept in a lazily
	 * created map from column name to new name and carried through CSV and XML reading and
	 * writing.
	 */
	private class ModifyColumnsDictionary extends FixedFormatDictionary {
		private HashMap m_newNames;
		
		public ModifyColumnsDictionary(File file) {
			super(file);
		}
		
		/**
		 * Builds the entries from the "columns" subproperties written by
		 * createFixedFormatProperties; missing settings read as "".
		 */
		public ModifyColumnsDictionary(XTProps mcProps) {
			String[] path = new String[3];
			
			path[0] = "columns";
			Vector propNames = mcProps.getSubProperties(path[0]);
			
			for (int i = 0; i < propNames.size(); i++) {
				path[1] = (String) propNames.get(i);

				path[2] = "newName";
				String newName = mcProps.getValue(path, "");
				
				path[2] = "role";
				String newRole = mcProps.getValue(path, "");
				
				path[2] = "datatype";
				String newDataType = mcProps.getValue(path, "");
			
				addEntry(path[1], newName, newDataType, newRole);
			}
		}
		
		/**
		 * Created on first use, so the map also exists for dictionaries built from a file.
		 */
		public HashMap getNewNames() {
			if (m_newNames == null) {
				m_newNames = new HashMap();
			}
			return m_newNames;
		}
		
		/**
		 * Returns "" instead of null for unknown names, so the writers always have text to output.
		 */
		public String getNewName(String name) {
			String newName = (String) getNewNames().get(name);
			
			if (newName == null) {
				return "";
			}
			return newName;
		}
		
		public void setNewName(String name, String newName) {
			getNewNames().put(name, newName);
		}
		
		/**
		 * The six-argument overload in FixedFormatDictionary is passed null for its last three
		 * values, and the new name goes into the local map.
		 */
		public void addEntry(String name, String newName, String type, String role) {
			addEntry(name, type, role, null, null, null);
			getNewNames().put(name, newName);
		}
		
		protected void writeEntryInfoXML(String name, Entry entry, Writer writer)
			throws IOException
		{
			// The new_name attribute follows whatever the parent writes for the entry; e.g. a new
			// name a<b is written as new_name="a&lt;b".
			super.writeEntryInfoXML(name, entry, writer);
			
			// Escapes the attribute value so any column name yields valid XML.
			String newName = getNewName(name).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
			writer.write(NEW_NAME_ATTRIBUTE_TAG + "=\"" + newName + "\" ");
		}
		
		protected void writeEntryInfoCSV(String name, Entry entry, Writer writer)
			throws IOException
		{
			super.writeEntryInfoCSV(name, entry, writer);
			
			// The new name is appended after the parent's fields, and handleEntryFromCSV expects
			// it as the seventh field.
			String newName = getNewName(name);
			writer.write(", " + newName);
		}
		
		protected void handleEntryFromCSV(String str, Entry entry) {
			super.handleEntryFromCSV(str, entry);
			
			int count = 0;
			String token;
			// StringTokenizer treats consecutive commas as one delimiter, so an empty field is not
			// counted. Tokens are trimmed, and a line with fewer than seven tokens leaves the new
			// name unset.
			StringTokenizer tokenizer = new StringTokenizer(str, ",");
			
			// The new name is the seventh field of the line.
			while (tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken().trim();
				
				if (count++ == 6) {
					setNewName(entry.name, token);
					break;
				}
			}
		}
		
		protected void handleEntryFromXML(Attributes attributes, Entry entry) {
			super.handleEntryFromXML(attributes, entry);
			
			// Entries without the attribute keep no new name, which getNewName reports as "".
			String temp = attributes.getValue(NEW_NAME_ATTRIBUTE_TAG);
			if (temp != null) {
				setNewName(entry.name, temp);
			}
		}
		
	}
}
