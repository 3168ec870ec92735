package com.dorvilix.miner;

import com.dorvilix.splus.SplusSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

/**
 * A dialog for the ReadOtherFile node. Dialog includes tabs for reading <br>
 * properties, setting out column properties, and data preview
 */

public class ReadOtherFileDialog extends NodeDialog

{

	/**

	 * Call this method instead of using the constructor.

	 */

	public static ReadOtherFileDialog getReadOtherFileDialog()

	{

		// Lazily creates the single shared instance. It is not synchronised, so it must be called
		// on one thread.
		if (m_ReadOtherFileDialog == null)

		{

			m_ReadOtherFileDialog = new ReadOtherFileDialog(); // Call protected constructor

		}

		return m_ReadOtherFileDialog;

	}

	protected ReadOtherFileDialog()

	{

		// As the sub classes for this dialog are not initally the same size it is

		// confusing to change between them without specifying a min size and leaving

		// it resizable.

		Dimension min = new Dimension(525, 525);

		setMinimumSize(min);

		setSize(min);

		setResizable(true);

		// Refreshes the modify columns tab each time it becomes the selected tab, so it reflects
		// the current file settings. The glass pane is shown with a wait cursor to block input
		// during the engine round trip. The old cursor is put back afterwards.
		tabbedPane.addChangeListener(new javax.swing.event.ChangeListener()

		{
			@Override
			public void stateChanged(javax.swing.event.ChangeEvent e)

			{
				java.awt.Component comp = ReadOtherFileDialog.this.getGlassPane();

				java.awt.Cursor oldCursor = comp.getCursor();

				comp.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

				comp.setVisible(true);

				try

				{

					// Only the modify columns tab is refreshed. Switching to other tabs costs no
					// engine call.
					if (isShowingModifyColumnsTab())

					{

						updateModifyColumnsTab();

					}

				}

				catch (Exception ex)

				{

					ex.printStackTrace();

				}

				// The cursor restore runs after the catch, so it also happens when the update
				// throws an Exception.
				comp.setCursor(oldCursor);

				comp.setVisible(false);

			}

		});

	} // end of null constructor

	// Determines whether the modify columns tab is currently showing

	private boolean isShowingModifyColumnsTab()

	{

		java.awt.Component comp = tabbedPane.getSelectedComponent();

		return comp == m_modifyColumnsPanel;

	}

	// Reset the preview table to an empty model and enable the fetch button

	protected void initPreview()

	{

		// An empty, read-only model clears any earlier preview. The fetch button is disabled while
		// the application reports it is running.
		m_previewTable.setModel(new DefaultTableModel()

		{

			@Override
			public boolean isCellEditable(int row, int column)

			{

				return false;

			}

		});

		m_fetchPreviewButton.setEnabled(!MinerApp.isRunning());

	} // end of initPreview

	protected DecimalFormat m_decimalFormat = new DecimalFormat();

	protected int m_decimalPlaces = -1;

	// update the preview for the preview tab

	protected void updatePreview()

	{

		XTProps currentFileProps;

		XTProps previewProps;

		XTMetaData metaData;

		XTProps previewInfo;

		try

		{

			// Set the wait cursor while the following happens.

			m_previewPanel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

			// Read the field in the dialog for the number of rows to return.

			int fieldNumRows = -1;

			// Non-numeric or empty input leaves fieldNumRows at -1, and the field is then
			// rewritten to "0".
			try

			{

				fieldNumRows = Integer.parseInt(m_rowsToPreviewTextField.getText());

			}

			catch (Exception ex)

			{

			} // nothing

			if (fieldNumRows < 1) // Update the field to say 0 rows if the number read above was less than 1

			{

				m_rowsToPreviewTextField.setText("0");

			}

			// User can set the rounding of values. Read from field in dialog.

			int decimalPlaces = m_roundingComboBox.getSelectedIndex();

			// The shared formatter is reconfigured only when the place count changes, so repeated
			// previews at the same rounding reuse it.
			if (decimalPlaces > 0 && decimalPlaces != m_decimalPlaces)

			{

				MinerApp.getWorksheetPropertiesManager().initViewerRoundingObject(m_decimalFormat, decimalPlaces);

				m_decimalPlaces = decimalPlaces;

			}

			// Get the current fileProperties from the dialog textbox

			currentFileProps = null;

			// The properties are built from the dialog's current fields, not from the node, so an
			// unsaved edit is previewed as typed.
			currentFileProps = getCurrentFileProperties();

			// Save the text fields of the sample panel to the properties

			saveSampleProperties(currentFileProps);

			// Save the seed panel values to the properties

			seedPanel.saveProperties(currentFileProps);

			// Get the preview data from the engine

			previewProps = getDataSourcePreview(currentFileProps);

			// Get the MetaData from the engine

			metaData = getDataSourceMetaData(currentFileProps);

			// Get the text data from the engine. Warnings and Errors

			previewInfo = getDataSourceInfo(currentFileProps);

			// Check if the engine returned an error

			boolean previewHasError = previewInfo != null && !previewInfo.getValue("error", "").equals("");

			// Check if the engine returned a warning

			boolean previewHasWarning = previewInfo != null && !previewInfo.getValue("warning", "").equals("");

			// The error is shown, then an empty Exception jumps to the catch, which clears the
			// preview again.
			if (previewHasError)

			{

				initPreview();

				checkForErrorInDataSourceProps(previewInfo, "", false);

				throw new Exception();

			}

			// A warning is shown but the table is still built. Because of the else, the null
			// checks on the engine results are skipped when a warning exists.
			if (previewHasWarning) // the warning does not keep the preview from being shown

			{

				// show the user the warning

				checkForErrorInDataSourceProps(previewInfo, "", false);

			}

			else if (previewProps == null || metaData == null || previewInfo == null)

			{

				// There is an unknown problem so do the init

				initPreview();

				checkForErrorInDataSourceProps(null, "", false);

				throw new Exception();

			}

			// Each preview row is read as the value list stored under "previewRows" and that row's
			// name.
			Vector columnNames = metaData.getColumnNames();

			int numColumns = metaData.getNumColumns();

			boolean[] isDouble = new boolean[numColumns];

			for (int i = 0; i < numColumns; i++)

			{

				isDouble[i] = metaData.isContinuousColumn(i);

			}

			Vector rowNumberStrings = previewProps.getSubProperties("previewRows");

			int numRows = rowNumberStrings.size();

			Vector data = new Vector();

			// The path array is reused for every row; only its second element changes per
			// iteration.
			String[] path = new String[] { "previewRows", "dummyRowName" };

			for (int row = 0; row < numRows; row++)

			{

				path[1] = (String) rowNumberStrings.get(row);

				Vector columnVals = previewProps.getSubPropertyValues(path);

				if (decimalPlaces > 0)

				{

					// The loop is bounded by both the meta data column count and the row length,
					// so a short row is not indexed past its end.
					for (int colNum = 0; colNum < numColumns && colNum < columnVals.size(); colNum++)

					{

						if (isDouble[colNum])

						{

							String oldVal = (String) columnVals.get(colNum);

							try

							{

								// Continuous columns are re-formatted with the configured decimal
								// places. A value that does not parse, such as a blank cell, is
								// kept as the engine sent it.
								double full = Double.parseDouble(oldVal);

								String newVal = m_decimalFormat.format(full);

								columnVals.set(colNum, newVal);

							}

							catch (Exception ex)

							{

							} // value missing?

						}

					}

				} // end if

				data.add(columnVals);

			}

			// The engine's rows and column names become a read-only model, so preview cells cannot
			// be edited.
			m_previewTable.setModel(new DefaultTableModel(data, columnNames)

			{

				@Override
				public boolean isCellEditable(int row, int column)

				{

					return false;

				}

			});

		} // end of try

		catch (Exception e)

		{

			initPreview();

		}

		// Return the standard cursor

		m_previewPanel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));

	} // end of updatePreview

	/**
	 * Pushes the GUI network to the engine first so the engine sees current node settings. A dummy
	 * engine connection returns empty meta data, and other failures are printed and yield null.
	 */
	public XTMetaData getDataSourceMetaData(XTProps props) throws Exception

	{

		XTMetaData md = null;

		try

		{

			getNodeModel().saveGuiNetworkToEngine();

			if (getNodeModel().getDocument().isDummyEngineConnection())

			{

				return new XTMetaData(); // return empty meta data

			}

			md = (XTMetaData) getNodeModel().sendMessageToEngine("getDataSourceMetaData", new Object[] { props });

		}

		catch (Exception ex)

		{

			ex.printStackTrace();

		}

		return md;

	} // end of getDataSourceMetaData

	/**
	 * Same pattern as getDataSourceMetaData: sync to the engine, return empty props for a dummy
	 * connection, and null on failure.
	 */
	public XTProps getDataSourcePreview(XTProps props) throws Exception

	{

		XTProps previewProps = null;

		try

		{

			getNodeModel().saveGuiNetworkToEngine();

			if (getNodeModel().getDocument().isDummyEngineConnection())

			{

				return new XTProps(); // return empty properties

			}

			previewProps = (XTProps) getNodeModel().sendMessageToEngine("getDataSourcePreview", new Object[] { props });

		}

		catch (Exception ex)

		{

			ex.printStackTrace();

		}

		return previewProps;

	} // end of getDataSourcePreview

	// Get the properties for this file from the engine

	public XTProps getDataSourceInfo(XTProps props) throws Exception

	{

		XTProps info = null;

		try

		{

			getNodeModel().saveGuiNetworkToEngine();

			if (getNodeModel().getDocument().isDummyEngineConnection())

			{

				return new XTProps(); // return empty properties

			}

			info = (XTProps) getNodeModel().sendMessageToEngine("getDataSourceInfo", new Object[] { props });

		}

		catch (Exception ex)

		{

			ex.printStackTrace();

		}

		return info;

	} // end of getDataSourceInfo

	// Repopulate the modify columns tab from the current file's meta data. If that

	// fails the tab is cleared.

	private void updateModifyColumnsTab()

	{

		try

		{

			XTProps modifyProps;

			if (m_modifyColumnsActive)

			{

				modifyProps = new XTProps();

				m_modifyColumnsPanel.saveProperties(modifyProps); // this query looks at the user changes that have been made on the modify columns tab so that it can apply those changes

			}

			else

			{

				modifyProps = new XTProps(getNodeModel().getXTProps()); // Get the properties from the node

			}

			XTProps currentFileProps = getCurrentFileProperties(); // properties from this dialog

			XTMetaData metaData = getDataSourceMetaData(currentFileProps); // get the data from engines

			m_modifyColumnsPanel.restoreProperties(metaData, modifyProps); // Populate the modify columns tab

			// From here on, saveProperties writes the tab's settings back into the node.
			m_modifyColumnsActive = true; // Save that this was a successful update

		}

		catch (Exception e)

		{

			m_modifyColumnsPanel.restoreProperties(null, null); // Initialize the modify columns tab

		}

	} // end of updateModifyColumnsTab

	@Override
	public void onOk()

	{

		try

		{

			XTProps errorProps;

			int val;

			XTProps currentFileProps = getCurrentFileProperties();

			errorProps = getDataSourceInfo(currentFileProps);

			// Return value 0 means there was nothing to report or the user answered the first
			// option. Only then does the dialog save and close.
			val = checkForErrorInDataSourceProps(errorProps, "\n\nSave properties and close dialog?", true);

			if (val == 0)

			// The user agreed to close the dialog after seeing that errors or warnings exist

			{

				super.onOk();

			}

		}

		catch (Exception ex)

		{

			ex.printStackTrace();

		}

	} // end of onOk

	// A general method for message after calling getDataSourceInfo()

	protected int checkForErrorInDataSourceProps(XTProps errorProps, String yesNoCancelOption, boolean noAndCancelOptionsPresent)

	{

		return checkForErrorInDataSourceProps(this, errorProps, yesNoCancelOption, noAndCancelOptionsPresent);

	} // end of checkForErrorInDataSourceProps

	/**
	 * Shows any error and warning text from the engine. It returns 0 when there is nothing to
	 * show, and otherwise returns the option chosen in the message box. Null props are reported as
	 * an unknown error.
	 */
	protected static int checkForErrorInDataSourceProps(NodeDialog dialog, XTProps errorProps, String yesNoCancelOption,

			boolean noAndCancelOptionsPresent)

	{

		int val;

		// Both branches start from 0, so "nothing to report" reads the same as choosing the first
		// option.
		if (noAndCancelOptionsPresent)

		{

			val = 0;

		}

		else

		{

			val = 0;

		}

		boolean hasError = false;

		boolean hasWarning = false;

		String error = "";

		// Get the error string from the errorProps.

		if (errorProps == null)

		{

			error = MinerApp.getText("ReadOtherFileDialog_msg_unknownError");

			hasError = true;

		}

		else

		{

			error = errorProps.getValue("error", "");

			String warnings = errorProps.getValue("warning", "");

			hasError = !error.equals("");

			hasWarning = !warnings.equals("");

			// If warnings exist append them to error so both are displayed below

			if (hasWarning)

			{

				// When both are present they are joined with a blank line, so the error comes
				// first and the warnings follow.
				if (hasError)

				{

					error = error + "\n\n"; // Just space out the message so it is easy to read

				}

				error = error + warnings;

			}

		}

		// If there was not error or warning then just return

		if (!hasError && !hasWarning)

		{

			return val;

		}

		// Create the dialog message with the appropriate prefix.

		String msg = error + yesNoCancelOption;

		// The error prefix and the "can't open" title are used only when there is an error. A
		// warning alone gets the warning title with no prefix.
		if (hasError)

		{

			msg = MinerApp.getText("ReadOtherFileDialog_msg_error") + " " + msg;

		}

		String dialogTitle = hasError ? MinerApp.getText("ReadOtherFileDialog_msg_cantOpenDataSource") : MinerApp.getText("ReadOtherFileDialog_msg_warningTitle");

		// Show the dialog box and return the value that the user chose

		if (noAndCancelOptionsPresent)

		{

			val = AcceleratorOptionPane.showYesNoCancelDialog(dialog, msg, dialogTitle, JOptionPane.WARNING_MESSAGE);

		}

		else

		{

			val = AcceleratorOptionPane.showOKDialog(dialog, msg, dialogTitle, JOptionPane.WARNING_MESSAGE);

		}

		return val;

	} // end of checkForErrorInDataSourceProps

	@Override
	public boolean displaySeedPanel()

	{

		return true;

	}

	@Override
	public void restoreProperties()

	{

		super.restoreProperties(); // Call super

		XTProps props = getNodeModel().getXTProps();

		// Restore the fields on the optionPanel

		restoreFileProperties(props);

		// Restore the fields on the SamplePanel

		restoreSampleProperties(props);

		// Reset so that the next refresh of the modify columns tab starts from the node's
		// properties rather than stale tab edits.
		m_modifyColumnsActive = false; // Let the ModifyColumns tab know when m_modifyColumnsPanel.restoreProperties() is called it is a good update from the

		// engines

	} // end of restoreProperties

	// Set the fields in the optionsPanel

	protected void restoreFileProperties(XTProps props)

	{

		// Restore the file type, path and table fields

		restoreSpecialFileProperties(props);

		// Restore the fields that are common to all read dialogs

		restoreCommonFileProperties(props);

	} // end of restoreFileProperties

	private void setAccessLabelEnabled()

	{

		int selectedIndex = m_typeComboBox.getSelectedIndex();

		// The table field is enabled only for the Access types, recognised by the ".mdb" or
		// ".accdb" extension. The bounds check covers an index of -1 when nothing is selected.
		boolean isMDB = selectedIndex >= 0 && selectedIndex < m_extensionList.length && (m_extensionList[selectedIndex][0].equals(".mdb") || m_extensionList[selectedIndex][0].equals(".accdb"));

		m_accessTableTextField.setEnabled(isMDB);

		accessLabel.setEnabled(isMDB);

	}

	// Set the fields in the optionsPanel

	protected void restoreSpecialFileProperties(XTProps props)

	{

		// A missing type defaults to "ACCESS2K", and the old codes "ACCESS" and "ACCESS97", which
		// the list no longer has, are read the same way.
		// setComboBoxFromTypeString leaves the combo box unchanged when the code matches no entry.
		String type = props.getValue("fileType", "ACCESS2K");

		if (type.equals("ACCESS") || type.equals("ACCESS97")) // The old Access types are treated as ACCESS2K

		{

			type = "ACCESS2K";

		}

		// Set the value of type comboBox

		setComboBoxFromTypeString(type, m_typeCodeList, m_typeComboBox);

		// Enable/disable the access label based on the type property

		setAccessLabelEnabled();

		// Set the fileName text field

		String currentPath = props.getValue("filePath", "");

		m_fileNameTextField.setText(currentPath);

		// Set the access Table name from the properties

		m_accessTableTextField.setText(props.getValue("dbTable", ""));

	} // end of restoreSpecialFileProperties

	// Set the fields in the optionsPanel that are common to all edit sources.

	protected void restoreCommonFileProperties(XTProps props)

	{

		// Reset the preview

		initPreview();

		// Set the rows to preview, default is 10

		if (m_rowsToPreviewTextField != null)

		{

			m_rowsToPreviewTextField.setText(props.getValue("rowsToPreview", "10"));

		}

		// Set the start row, default is ""

		if (m_startRowTextField != null)

		{

			m_startRowTextField.setText(props.getValue("startRow", ""));

		}

		// Set the End row, default is ""

		if (m_endRowTextField != null)

		{

			m_endRowTextField.setText(props.getValue("endRow", ""));

		}

		// The default string column type combobox is used only for example in the

		// ReadTextFileDialog, not excel

		if (m_defaultStringColumnTypeComboBox != null)

		{

			String defaultStringColumnType = props.getValue("defaultStringColumnType", "categorical");

			m_defaultStringColumnTypeComboBox.setSelectedItem(defaultStringColumnType);

		}

		// Assuming that colNameRowComboBox and colNameRowLable are both not null

		if (m_colNameRowComboBox != null)

		{

			// The stored value "-1" stands for automatic detection and is shown as the localised
			// Auto keyword.
			String defaultValue = props.getValue("colNameRow", "-1");

			if ("-1".equals(defaultValue))

			{

				defaultValue = MinerApp.getText("keyword_Auto");

			}

			m_colNameRowComboBox.setSelectedItem(defaultValue);

		}

	} // end of restoreCommonFileProperties

	@Override
	public void saveProperties() throws DialogException

	{

		super.saveProperties();

		// Save the properties

		XTProps props = getNodeModel().getXTProps();

		// Validation runs before anything is written into the node, so a DialogException leaves
		// the node's properties unchanged.
		checkSampleValues();

		saveSampleProperties(props);

		saveFileProperties(props);

		// Column changes are saved only after the tab has been filled successfully at least once
		// since the last restore.
		if (m_modifyColumnsActive)

		{

			m_modifyColumnsPanel.saveProperties(getNodeModel().getXTProps());

		}

	} // end of saveProperties

	protected XTProps getCurrentFileProperties()

	{

		XTProps props = null;

		try

		{

			props = new XTProps(); // Create XTProps that will be passed to the engine

		}

		catch (Exception ex)

		{

			ex.printStackTrace();

			return null;

		}

		saveFileProperties(props);

		return props;

	} // end of getCurrentFileProperties

	// Set the props object with clean strings parsed from the dialog text fields

	protected void saveFileProperties(XTProps props)

	{

		saveSpecialFileProperties(props);

		saveCommonFileProperties(props);

	} // end of saveFileProperties

	// Read from the text and combo boxes and put them in the props that will get

	// sent to the engine

	protected void saveSpecialFileProperties(XTProps props)

	{

		String filename = m_fileNameTextField.getText();

		props.set("filePath", filename);

		// Assumes a type is selected. A -1 index would throw here.
		props.set("fileType", m_typeCodeList[m_typeComboBox.getSelectedIndex()]);

		props.set("dbTable", m_accessTableTextField.getText());

	} // saveSpecialFileProperties

	// Read from the text and combo boxes and put them in the props that will get

	// sent to the engine

	protected void saveCommonFileProperties(XTProps props)

	{

		// Put the rowsToPreview value in the props from the text field in the dialog

		if (m_rowsToPreviewTextField != null)

		{

			props.set("rowsToPreview", m_rowsToPreviewTextField.getText());

		}

		// Put the start and end row values in the props from the text fields in the dialog

		if (m_startRowTextField != null)

		{

			props.set("startRow", m_startRowTextField.getText());

			props.set("endRow", m_endRowTextField.getText());

		}

		if (m_defaultStringColumnTypeComboBox != null)

		{

			Object obj = m_defaultStringColumnTypeComboBox.getSelectedItem();

			String defaultStringColumnType = "string";

			if (obj != null && obj instanceof String)

			{

				defaultStringColumnType = (String) obj;

			}

			props.set("defaultStringColumnType", defaultStringColumnType);

		}

		if (m_colNameRowComboBox != null)

		{

			Object obj = m_colNameRowComboBox.getSelectedItem();

			String defaultValue = "-1";

			if (obj != null && obj instanceof String)

			{

				defaultValue = (String) obj;

				// The Auto keyword is compared ignoring case and stored as "-1", the inverse of
				// restoreCommonFileProperties.
				if (defaultValue.compareToIgnoreCase(MinerApp.getText("keyword_Auto")) == 0)

				{

					defaultValue = "-1";

				}

			}

			props.set("colNameRow", defaultValue);

		} // end if

	} // end of saveCommonFileProperties

	@Override
	public JPanel createOptionsPanel()

	{

		JPanel optionsPanel = new JPanel(new BorderLayout());

		optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// File name row with the browse button

		JPanel saveFilePanel = new JPanel(new GridBagLayout());

		m_fileNameTextField = new JTextField(30);

		m_fileNameTextField.setAction(new AbstractAction()

		{

			@Override
			public void actionPerformed(ActionEvent e)

			{

				// The extension check runs both on Enter and when focus leaves permanently.
				// Temporary focus loss, such as switching windows, is ignored.
				ReadOtherFileDialog.checkReadFileName(m_fileNameTextField, m_extensionList, m_typeComboBox);

			}

		});

		m_fileNameTextField.addFocusListener(new java.awt.event.FocusAdapter()

		{

			@Override
			public void focusLost(FocusEvent e)

			{

				if (!e.isTemporary())

				{

					ReadOtherFileDialog.checkReadFileName(m_fileNameTextField, m_extensionList, m_typeComboBox);

				}

			}

		});

		JLabel fileNameLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_filename"));

		fileNameLabel.setDisplayedMnemonic(KeyEvent.VK_F); // Set Keyboard shortcut

		JButton browseButton = new JButton(new AbstractAction(MinerApp.getText("ReadTextFileDialog_browse"))

		{

			@Override
			public void actionPerformed(ActionEvent e)

			{

				// Passes the singleton as owner so the chooser opens over this dialog.
				ReadOtherFileDialog.browseReadFileName(m_ReadOtherFileDialog, m_fileNameTextField, m_extensionList, m_typeDescriptionList, m_typeComboBox);

			}

		});

		browseButton.setMnemonic(KeyEvent.VK_B); // Set Keyboard shortcut

		fileNameLabel.setLabelFor(browseButton); // focus changes to the browse button

		// the constraint weightx is the important one here, since this is what the

		// button and label pane will look like, anchor west and horizontal fill

		// constants support that.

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

		constraints.weightx = 0;

		constraints.gridwidth = 2;

		constraints.fill = GridBagConstraints.NONE;

		saveFilePanel.add(browseButton, constraints);

		// This panel will have subtypes depending on type of file

		JPanel moreOptionsPanel = new JPanel(new GridBagLayout());

		moreOptionsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options")),

				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		JLabel typeLabel = new JLabel(MinerApp.getText("ReadOtherFileDialog_type"));

		typeLabel.setDisplayedMnemonic(KeyEvent.VK_Y); // Set Keyboard shortcut

		// The combo box indices match m_typeCodeList and m_extensionList because all three lists
		// share one order.
		m_typeComboBox = new JComboBox(m_typeDescriptionList);

		// Through setAction, changing the type rewrites a known extension in the file name. The
		// listener added below also updates the Access field state.
		m_typeComboBox.setAction(new AbstractAction()

		{

			@Override
			public void actionPerformed(ActionEvent e)

			{

				ReadOtherFileDialog.checkFileNameOnComboBoxAction(m_fileNameTextField, m_extensionList, m_typeComboBox);

			}

		});

		m_typeComboBox.addActionListener(new java.awt.event.ActionListener()

		{

			@Override
			public void actionPerformed(ActionEvent e)

			{

				setAccessLabelEnabled();

			}

		});

		typeLabel.setLabelFor(m_typeComboBox);

		accessLabel = new JLabel(MinerApp.getText("ReadOtherFileDialog_accessTable"));

		m_accessTableTextField = new JTextField(25);

		accessLabel.setDisplayedMnemonic('a');

		accessLabel.setLabelFor(m_accessTableTextField);

		JLabel defaultStringTypeLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_columnType"));

		defaultStringTypeLabel.setDisplayedMnemonic('t');

		m_defaultStringColumnTypeComboBox = new JComboBox(new Object[] { XTMetaData.STRING_TYPE_ATTRIBUTE_TAG, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG });

		defaultStringTypeLabel.setLabelFor(m_defaultStringColumnTypeComboBox);

		final Insets noIndent = new Insets(0, 0, 0, 8);

		final Insets indent = new Insets(0, 5, 0, 8);

		int gridy = 1;

		GridBagConstraints optionsConstraints = new GridBagConstraints();

		optionsConstraints.anchor = GridBagConstraints.NORTHWEST;

		optionsConstraints.fill = GridBagConstraints.NONE;

		moreOptionsPanel.add(typeLabel, optionsConstraints);

		optionsConstraints.gridx = 1;

		optionsConstraints.weightx = 1.0;

		optionsConstraints.insets = indent;

		optionsConstraints.fill = GridBagConstraints.HORIZONTAL;

		moreOptionsPanel.add(m_typeComboBox, optionsConstraints);

		optionsConstraints.gridx = 0;

		optionsConstraints.gridy = gridy++;

		optionsConstraints.weightx = 0.0;

		optionsConstraints.gridwidth = 1;

		optionsConstraints.insets = noIndent;

		optionsConstraints.fill = GridBagConstraints.NONE;

		moreOptionsPanel.add(accessLabel, optionsConstraints);

		optionsConstraints.gridx = 1;

		optionsConstraints.weightx = 1.0;

		optionsConstraints.weighty = 1.;

		optionsConstraints.insets = indent;

		optionsConstraints.fill = GridBagConstraints.HORIZONTAL;

		moreOptionsPanel.add(m_accessTableTextField, optionsConstraints);

		optionsConstraints.gridx = 0;

		optionsConstraints.gridy = gridy++;

		optionsConstraints.weightx = 0.0;

		optionsConstraints.insets = noIndent;

		optionsConstraints.fill = GridBagConstraints.NONE;

		moreOptionsPanel.add(defaultStringTypeLabel, optionsConstraints);

		optionsConstraints.gridx = 1;

		optionsConstraints.weightx = 1.0;

		optionsConstraints.insets = indent;

		optionsConstraints.fill = GridBagConstraints.HORIZONTAL;

		moreOptionsPanel.add(m_defaultStringColumnTypeComboBox, optionsConstraints);

		JPanel topPanel = new JPanel(new BorderLayout());

		topPanel.add(saveFilePanel, BorderLayout.NORTH);

		topPanel.add(moreOptionsPanel, BorderLayout.CENTER);

		topPanel.add(createSamplePanel(true), BorderLayout.SOUTH);

		optionsPanel.add(topPanel, BorderLayout.NORTH);

		optionsPanel.add(createPreviewPanel(), BorderLayout.CENTER);

		return optionsPanel;

	} // end of createOptionsPanel

	protected JRadioButton[] m_sampleRadioButtons; // used as an array of radio buttons

	protected JTextField m_sampleProbabilityTextField;

	protected JTextField m_sampleNthRowTextField;

	// Creates the sample panle and returns

	protected JPanel createSamplePanel(boolean bordered)

	{

		// Each of the 3 radio buttons are part of a button group so we

		// need them in a list

		m_sampleRadioButtons = new JRadioButton[3];

		ButtonGroup bg = new ButtonGroup();

		m_sampleRadioButtons[0] = new JRadioButton(MinerApp.getText("ReadOtherFileDialog_noSample"));

		m_sampleRadioButtons[0].addActionListener(new java.awt.event.ActionListener()

		{

			@Override
			public void actionPerformed(ActionEvent e)

			{

				m_sampleProbabilityTextField.setEnabled(false);

				m_sampleNthRowTextField.setEnabled(false);

			}

		});

		m_sampleRadioButtons[0].setMnemonic('n');

		m_sampleRadioButtons[1] = new JRadioButton(MinerApp.getText("ReadOtherFileDialog_randomSample"));

		m_sampleRadioButtons[1].addActionListener(new java.awt.event.ActionListener()

		{

			@Override
			public void actionPerformed(ActionEvent e)

			{

				m_sampleProbabilityTextField.setEnabled(true);

				m_sampleNthRowTextField.setEnabled(false);

			}

		});

		m_sampleRadioButtons[1].setMnemonic('m');

		m_sampleRadioButtons[2] = new JRadioButton(MinerApp.getText("ReadOtherFileDialog_sampleNthRow"));

		m_sampleRadioButtons[2].addActionListener(new java.awt.event.ActionListener()

		{

			@Override
			public void actionPerformed(ActionEvent e)

			{

				m_sampleProbabilityTextField.setEnabled(false);

				m_sampleNthRowTextField.setEnabled(true);

			}

		});

		m_sampleRadioButtons[2].setMnemonic('v');

		for (JRadioButton radioButtonItem : m_sampleRadioButtons)

		{

			bg.add(radioButtonItem);

		}

		m_sampleProbabilityTextField = new JTextField(15);

		// The percentage field takes integers, and saveSampleProperties divides it by 100. For
		// example, 25 is stored as sampleFraction "0.25".
		m_sampleProbabilityTextField.setDocument(new InputIntegerDoc());

		m_sampleNthRowTextField = new JTextField(15);

		m_sampleNthRowTextField.setDocument(new InputPositiveIntegerDoc());

		final Insets none = new Insets(0, 0, 0, 0);

		final Insets indent = new Insets(0, 35, 0, 0);

		final Insets topIndent = new Insets(5, 0, 0, 0);

		JPanel samplePanel = new JPanel(new GridBagLayout());

		if (bordered)

		{

			samplePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("ReadOtherFileDialog_sample")),

					BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		}

		JLabel startLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_startRow"));

		m_startRowTextField = new JTextField(15);

		m_startRowTextField.setDocument(new InputIntegerDoc());

		startLabel.setDisplayedMnemonic('s');

		startLabel.setLabelFor(m_startRowTextField);

		JLabel endLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_endRow"));

		m_endRowTextField = new JTextField(15);

		m_endRowTextField.setDocument(new InputIntegerDocWithDefault()); // the default is inserted only if the field does not have a value

		endLabel.setDisplayedMnemonic('e');

		endLabel.setLabelFor(m_endRowTextField); // put the label and textbox together in a panel

		JPanel rangePanel = new JPanel();

		rangePanel.setLayout(new BoxLayout(rangePanel, BoxLayout.X_AXIS));

		rangePanel.add(startLabel);

		rangePanel.add(Box.createHorizontalStrut(5));

		rangePanel.add(m_startRowTextField);

		// Next, we add a little space, then add the next label with its text box.

		rangePanel.add(Box.createHorizontalStrut(10));

		rangePanel.add(endLabel);

		rangePanel.add(Box.createHorizontalStrut(5));

		rangePanel.add(m_endRowTextField);

		GridBagConstraints sConstraints = new GridBagConstraints();

		sConstraints.anchor = GridBagConstraints.NORTHWEST;

		sConstraints.gridy = 0;

		sConstraints.gridx = 0;

		sConstraints.fill = GridBagConstraints.HORIZONTAL;

		sConstraints.gridwidth = GridBagConstraints.REMAINDER;

		samplePanel.add(rangePanel, sConstraints);

		// [heading] m_colNameRowLabel and m_colNameRowComboBox

		// Add these items only if they haven't been removed

		if (m_colNameRowComboBox != null && m_colNameRowLabel != null)

		{

			JPanel colNameRowPanel = new JPanel();

			colNameRowPanel.setLayout(new BoxLayout(colNameRowPanel, BoxLayout.X_AXIS));

			colNameRowPanel.add(m_colNameRowLabel);

			colNameRowPanel.add(Box.createHorizontalStrut(5));

			colNameRowPanel.add(m_colNameRowComboBox);

			sConstraints.anchor = GridBagConstraints.NORTHWEST;

			sConstraints.gridy++;

			sConstraints.gridx = 0;

			sConstraints.fill = GridBagConstraints.HORIZONTAL;

			sConstraints.gridwidth = GridBagConstraints.REMAINDER;

			sConstraints.insets = topIndent;

			samplePanel.add(colNameRowPanel, sConstraints);

		} // end if

		sConstraints.gridy++;

		sConstraints.gridx = 0;

		sConstraints.gridwidth = 1;

		sConstraints.fill = GridBagConstraints.NONE;

		samplePanel.add(m_sampleRadioButtons[0], sConstraints);

		sConstraints.gridy++;

		sConstraints.weightx = 0.0;

		sConstraints.insets = none;

		samplePanel.add(m_sampleRadioButtons[1], sConstraints);

		sConstraints.gridx = 1;

		sConstraints.weightx = 1.0;

		sConstraints.insets = indent;

		sConstraints.fill = GridBagConstraints.HORIZONTAL;

		sConstraints.gridwidth = GridBagConstraints.REMAINDER;

		samplePanel.add(m_sampleProbabilityTextField, sConstraints);

		sConstraints.gridy++;

		sConstraints.gridx = 0;

		sConstraints.weightx = 0.0;

		sConstraints.insets = none;

		sConstraints.fill = GridBagConstraints.NONE;

		samplePanel.add(m_sampleRadioButtons[2], sConstraints);

		sConstraints.gridx = 1;

		sConstraints.weightx = 1.0;

		sConstraints.insets = indent;

		sConstraints.fill = GridBagConstraints.HORIZONTAL;

		sConstraints.gridwidth = GridBagConstraints.REMAINDER;

		samplePanel.add(m_sampleNthRowTextField, sConstraints);

		return samplePanel;

	} // end of createSamplePanel

	// Assuming nthRow ( N ) is active check if the user input is greater than 0

	protected void checkSampleValues() throws DialogException

	{

		if (m_sampleNthRowTextField == null)

		{

			return;

		}

		// Both fields are parsed even when their radio button is off. An empty field counts as 0,
		// so it stops the save with the message below only when its option is chosen.
		int nthRow = m_sampleNthRowTextField.getText().length() == 0 ? 0 : Integer.parseInt(m_sampleNthRowTextField.getText());

		boolean nthSample = m_sampleRadioButtons[2].isSelected();

		int prob = m_sampleProbabilityTextField.getText().length() == 0 ? 0 : Integer.parseInt(m_sampleProbabilityTextField.getText());

		boolean probSample = m_sampleRadioButtons[1].isSelected();

		if (nthSample)

		{

			// Every-Nth sampling needs N of at least 1. Random sampling needs a percentage from 1
			// to 100.
			if (nthRow < 1)

			{

				throw new DialogException("Value for N must be greater than 1");

			}

		}

		if (probSample)

		{

			if (prob <= 0)

			{

				throw new DialogException("Value for Random Sampling must be greater than 0");

			}

			else if (prob > 100)

			{

				throw new DialogException("Value for Random Sampling must be no greater than 100");

			}

		}

	} // end of checkSampleValues

	// Put the sample values in the props so they can ve sent to the engine

	protected void saveSampleProperties(XTProps props)

	{

		if (m_sampleNthRowTextField == null)

		{

			return;

		}

		// An empty field is stored as 0, as checkSampleValues counts it.
		int nthRow = m_sampleNthRowTextField.getText().length() == 0 ? 0 : Integer.parseInt(m_sampleNthRowTextField.getText());

		boolean nthSample = m_sampleRadioButtons[2].isSelected();

		double prob = m_sampleProbabilityTextField.getText().length() == 0 ? 0 : Double.parseDouble(m_sampleProbabilityTextField.getText());

		boolean probSample = m_sampleRadioButtons[1].isSelected();

		props.set("isSampleFraction", probSample);

		props.set("isSampleEachN", nthSample);

		// The percentage is stored as a fraction. For example, 50 becomes "0.5".
		props.set("sampleFraction", Double.toString(prob / 100));

		props.set("sampleEachN", nthRow);

	} // end of saveSampleProperties

	// Fetch the value stored in the props from the engine and populate the

	// fields on the sample panel

	protected void restoreSampleProperties(XTProps props)

	{

		if (m_sampleNthRowTextField == null)

		{

			return;

		}

		// The fraction is shown as a whole percent, rounded. For example, 0.29 is shown as 29,
		// and the default 0.50 as 50.
		double val = Double.parseDouble(props.getValue("sampleFraction", "0.50"));

		m_sampleProbabilityTextField.setText(Integer.toString((int) Math.round(val * 100)));

		m_sampleNthRowTextField.setText(props.getValue("sampleEachN", "2"));

		boolean fraction = props.getBoolean("isSampleFraction", false);

		boolean nth = props.getBoolean("isSampleEachN", false);

		// No sampling is selected by default

		m_sampleRadioButtons[0].setSelected(true);

		m_sampleRadioButtons[1].setSelected(fraction);

		m_sampleRadioButtons[2].setSelected(nth);

		// Make them look like they are selected

		if (fraction)

		{

			m_sampleRadioButtons[1].doClick();

		}

		else if (nth)

		{

			m_sampleRadioButtons[2].doClick();

		}

		else

		{

			m_sampleRadioButtons[0].doClick();

		}

	} // end of restoreSampleProperties

	protected JTextField m_rowsToPreviewTextField;

	protected JComboBox m_roundingComboBox;

	// Creates the preview panel

	protected JPanel createPreviewPanel()

	{

		// The button to update the preview

		m_fetchPreviewButton = new JButton(new AbstractAction(MinerApp.getText("ReadOtherFileDialog_updatePreview"))

		{

			@Override
			public void actionPerformed(ActionEvent e)

			{

				updatePreview();

			}

		});

		m_fetchPreviewButton.setMnemonic('p');

		// The text field for the number of rows to preview

		JLabel rowsToPreviewLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_rowsToPreview"));

		rowsToPreviewLabel.setDisplayedMnemonic(KeyEvent.VK_R); // Set Keyboard shortcut

		m_rowsToPreviewTextField = new JTextField(5);

		rowsToPreviewLabel.setLabelFor(m_rowsToPreviewTextField); // focus changes to the rows to preview field

		m_rowsToPreviewTextField.setDocument(new InputIntegerDoc());

		// The default value for rows is a static const at the top of the class its 10

		m_rowsToPreviewTextField.setText(m_defaultRowValue);

		JLabel roundingLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_rounding"));

		roundingLabel.setDisplayedMnemonic('g');

		m_roundingComboBox = new JComboBox(new String[] { MinerApp.getText("ReadTextFileDialog_roundingNone"), Integer.toString(1), Integer.toString(2), Integer.toString(3), Integer

				.toString(4), Integer.toString(5) });

		roundingLabel.setLabelFor(m_roundingComboBox);

		m_roundingComboBox.setEditable(false);

		// Index 2 selects two decimal places as the initial rounding.
		m_roundingComboBox.setSelectedIndex(2);

		Dimension comboBoxSize = m_roundingComboBox.getPreferredSize();

		m_rowsToPreviewTextField.setPreferredSize(comboBoxSize);

		m_fetchPreviewButton.setPreferredSize(comboBoxSize);

		// This second call replaces the size set just above, keeping only the combo box height
		// with a 150 pixel width.
		m_fetchPreviewButton.setPreferredSize(new Dimension(150, (int) comboBoxSize.getHeight()));

		JPanel columnSelectionPanel = new JPanel(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.anchor = GridBagConstraints.WEST;

		constraints.weighty = 1.0;

		constraints.insets = new Insets(5, 0, 5, 0);

		columnSelectionPanel.add(m_fetchPreviewButton, constraints);

		constraints.gridx = 1;

		constraints.insets = new Insets(5, 15, 5, 0);

		columnSelectionPanel.add(rowsToPreviewLabel, constraints);

		constraints.gridx = 2;

		constraints.weightx = 1.0;

		columnSelectionPanel.add(m_rowsToPreviewTextField, constraints);

		constraints.gridx = 3;

		constraints.weightx = 0.0;

		columnSelectionPanel.add(roundingLabel, constraints);

		constraints.gridx = 4;

		columnSelectionPanel.add(m_roundingComboBox, constraints);

		// End of row 1

		//

		// Start of row 2, the one with the Table

		m_previewTable = new DialogTable();

		// This is so to properly handle the end and home keys

		m_previewTable.addKeyListener(new KeyAdapter()

		{

			@Override
			public void keyPressed(KeyEvent e)

			{

				if (e.getKeyCode() == KeyEvent.VK_END)

				{

					int lastRow = m_previewTable.getRowCount() - 1;

					// A table with one row, lastRow 0, leaves End to the table's default handling.
					if (lastRow > 0)

					{

						m_previewTable.setRowSelectionInterval(lastRow, lastRow); // select last row only

						int colSel = m_previewTable.getSelectedColumn();

						if (e.isControlDown())

						{

							colSel = m_previewTable.getColumnCount() - 1;

							m_previewTable.setColumnSelectionInterval(colSel, colSel); // select last column only

						}

						m_previewTable.scrollRectToVisible(m_previewTable.getCellRect(lastRow, colSel, true));

						e.consume();

					}

				}

				else if (e.getKeyCode() == KeyEvent.VK_HOME)

				{

					// Home with an empty table would throw here, since row 0 does not exist.
					m_previewTable.setRowSelectionInterval(0, 0); // select first row only

					int colSel = m_previewTable.getSelectedColumn();

					if (e.isControlDown())

					{

						colSel = 0;

						m_previewTable.setColumnSelectionInterval(0, 0); // select first column only

					}

					m_previewTable.scrollRectToVisible(m_previewTable.getCellRect(0, colSel, true));

					e.consume();

				}

			}

		});

		// Column reordering is turned off so that view columns stay in the model order used for
		// rounding.
		m_previewTable.getTableHeader().setReorderingAllowed(false); // Turn off drag/drop columns

		m_previewTable.setRowSelectionAllowed(false); // Don't allow highlight of entire row

		m_previewTable.setColumnSelectionAllowed(false); // Don't allow highlight of entire column

		m_previewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// Allow the view to scroll the table

		JScrollPane scrollableTable = new JScrollPane(m_previewTable);

		scrollableTable.setPreferredSize(new Dimension(500, 175));

		JPanel createPreviewPanel = new JPanel(new BorderLayout());

		createPreviewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("ReadOtherFileDialog_preview")),

				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		createPreviewPanel.add(columnSelectionPanel, BorderLayout.NORTH);

		createPreviewPanel.add(scrollableTable, BorderLayout.CENTER);

		m_previewPanel = createPreviewPanel;

		return createPreviewPanel;

	} // end of createPreviewPanel

	// Adds the modify columns tab

	@Override
	public Vector createOtherTabs()

	{

		Vector panels = new Vector();

		m_modifyColumnsPanel = new ModifyColumnsPanel();

		m_modifyColumnsPanel.setName(MinerApp.getText("ReadOtherFileDialog_modifyColumns"));

		panels.add(m_modifyColumnsPanel);

		return panels;

	} // end of createOtherTabs

	/**
	 * Write variant: it does not ask the engine whether an extensionless name already exists.
	 */
	public static void checkWriteFileName(JTextField fileNameTextField, String[][] extensionList, JComboBox typeComboBox)

	{

		checkFileName(fileNameTextField, extensionList, typeComboBox, true);

	} // end of checkWriteFileName

	public static void checkReadFileName(JTextField fileNameTextField, String[][] extensionList, JComboBox typeComboBox)

	{

		checkFileName(fileNameTextField, extensionList, typeComboBox, false);

	} // end of checkReadFileName

	/**
	 * Normalises the file name in the text field and, when it has no recognised extension and no
	 * dot in its last part, appends the first extension of the selected type. When it does carry a
	 * known extension, the type combo box is moved to match it. Several cases return early so the
	 * engine is left to judge paths that cannot be checked on this machine.
	 */
	private static void checkFileName(JTextField fileNameTextField, String[][] extensionList, JComboBox typeComboBox, boolean writeFile)

	{

		String fileName = fileNameTextField.getText().trim();

		File filePtr = new File(fileName);

		fileNameTextField.setText(fileName);

		// check this, for Windows, if file is on server(only UNC path will work, need

		// to know whether its on UNC PATH or not, if it is then for server folder will

		// always return true), we should let the engine to figure out the case to avoid

		// exception for checking non-existed on local

		// check this, a file path with no name for Windows and ends with "\" with no

		// file name, we should let the engine to figure out the case to avoid exception

		// for checking non-existed on local

		if (fileName.equals("") || filePtr.exists() || fileName.endsWith(File.separator))

		{

			return;

		}

		else if (MinerApp.isWindowsOS() && "\\\\".equals(filePtr.getParent()))

		{

			return;

		}

		// check if script call,also check this

		else if (fileName.startsWith(XTNetwork.PARAMETER_DELIMITER) && fileName.endsWith(XTNetwork.PARAMETER_DELIMITER))

		{

			return;

		}

		// If the user does not have a valid extension find the index for the type it

		// seems more user friendly if we fill in the extension here for them

		int typeIndex = getFileNameTypeIndex(fileName, extensionList);

		// The dot is searched for in the last name part only, so a dot in a directory name does
		// not count as an extension. For example, "dir.v2/data" still gets an extension.
		int dotIndex = filePtr.getName().indexOf(".");

		// The extension is appended only when the name matches no known extension and has no dot
		// at all. "data.xyz" is kept as typed.
		if (typeIndex < 0 && dotIndex == -1)

		{

			// Only if the file does not already exist then...

			if (!writeFile) // means that we are trying to read

			{

				// When reading, a name that exists on the engine side is accepted without an
				// extension even though it is missing locally.
				if (MinerApp.doesEngineFileExist(MinerApp.getAbsolutePath(fileName)))

				{

					return; // The user can read this file without changing it ok

				}

				// Continue because you did not find it on the engine and therefore it does not exist

			}

			// Set typeIndex to the default or selected value of the combo box

			typeIndex = (typeComboBox != null) ? typeComboBox.getSelectedIndex() : 0;

			// Add the default or selected extension to the filename

			fileName = fileName + extensionList[typeIndex][0];

			// put the extension back in the text field so the user can see the full path

			fileNameTextField.setText(fileName);

		}

		else if (typeComboBox != null && typeIndex >= 0)

		{

			int currentIndex = typeComboBox.getSelectedIndex();

			// The combo box is moved only when its current type disagrees with the name. Types
			// that share an extension, such as the two ".dat" Gauss types, keep the user's choice.
			// getFileNameTypeIndex would always pick the first of them.
			if (currentIndex < 0 || currentIndex >= extensionList.length || !fileNameMatchesExtension(fileName, extensionList[currentIndex]))

			{

				typeComboBox.setSelectedIndex(typeIndex);

			}

		}

		// end of if (typeIndex < 0)

	} // end of checkFileName

	/**
	 * Case-insensitive suffix test of the name against the extensions of one type. The extensions
	 * themselves must be lower case.
	 */
	public static boolean fileNameMatchesExtension(String fileName, String[] extensionList)

	{

		String lowerCaseFileName = fileName.toLowerCase();

		for (int j = 0; j < extensionList.length; j++)

		{

			if (lowerCaseFileName.endsWith(extensionList[j]))

			{

				return true;

			}

		}

		return false;

	}

	/**
	 * Returns the index of the first type whose extensions end the lower-cased name, or -1. The
	 * extension entries are compared as given, so they must be lower case to match. Earlier rows
	 * win when extensions repeat.
	 */
	public static int getFileNameTypeIndex(String fileName, String[][] extensionList)

	{

		String lowerCaseFileName = fileName.toLowerCase();

		for (int i = 0; i < extensionList.length; i++)

		{

			for (int j = 0; j < extensionList[i].length; j++)

			{

				if (lowerCaseFileName.endsWith(extensionList[i][j]))

				{

					return i;

				}

			}

		}

		return -1;

	}

	// Replace a known extension of the file path with the one of the type selected

	// in the combo box

	public static void checkFileNameOnComboBoxAction(JTextField fileNameTextField, String[][] extensionList, JComboBox typeComboBox)

	{

		String fileName = fileNameTextField.getText().trim();

		fileNameTextField.setText(fileName);

		if (fileName.equals(""))

		{

			return;

		}

		// Find the index of the type extension fileName ends with

		int typeIndex = getFileNameTypeIndex(fileName, extensionList);

		// Find the index selected in the type Combo box

		int selectedType = (typeComboBox == null) ? 0 : typeComboBox.getSelectedIndex();

		// Check if the type of the file ends with and selected do not agree

		if (typeIndex >= 0 && typeIndex != selectedType)

		{

			// remove old type form the name before adding the new type

			int lastPeriod = fileName.lastIndexOf(".");

			fileName = fileName.substring(0, lastPeriod); // remove the old extension

			// add the new extension to the file name

			fileName = fileName + extensionList[selectedType][0];

			// put the new file path in the text box

			fileNameTextField.setText(fileName);

		}

	} // end of checkFileNameOnComboBoxAction

	public static void browseDictionaryFileName(JTextField dictionaryTextField)

	{

		browseDictionaryFileName(null, dictionaryTextField);

	}

	/**
	 * The chooser starts at the typed path or at the current directory. The filter matching the
	 * existing file is preselected. A new file with no extension gets the extension of the chosen
	 * filter, with ".txt" for any filter other than the XML and CSV ones.
	 */
	public static void browseDictionaryFileName(JDialog owner, JTextField dictionaryTextField)

	{

		String fileName = dictionaryTextField.getText().trim();

		dictionaryTextField.setText(fileName);

		String filePath = fileName;

		// If no path is given use the current directory

		String defaultPath = filePath.equals("") ? SplusSystem.getCwd().getAbsolutePath() : MinerApp.getAbsolutePath(filePath);

		WideFileChooser chooser = new WideFileChooser(defaultPath);

		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		CreateDictionaryDialog.CSVFileFilter cff = new CreateDictionaryDialog.CSVFileFilter();

		CreateDictionaryDialog.TextFileFilter tff = new CreateDictionaryDialog.TextFileFilter();

		CreateDictionaryDialog.XMLFileFilter xff = new CreateDictionaryDialog.XMLFileFilter();

		chooser.addChoosableFileFilter(cff);

		chooser.addChoosableFileFilter(tff);

		chooser.addChoosableFileFilter(xff);

		chooser.setFileFilter(cff);

		// The following is the text in case that user goes to hit the edit/browse..

		// button again, then the previous selected path will be shown and the

		// corresponding filter is shown also

		if (!filePath.equals(""))

		{

			File file = new File(filePath);

			if (!file.isDirectory())

			{

				if (xff.accept(file))

				{

					chooser.setFileFilter(xff);

				}

				else if (tff.accept(file))

				{

					chooser.setFileFilter(tff);

				}

				else if (cff.accept(file))

				{

					chooser.setFileFilter(cff);

				}

				chooser.setSelectedFile(file);

			}

		}

		int returnVal;

		if (owner != null)

		{

			returnVal = chooser.showOpenDialog(owner, 600);

		}

		else

		{

			returnVal = chooser.showOpenDialog(dictionaryTextField, 600);

		}

		if (returnVal != JFileChooser.APPROVE_OPTION)

		{

			return;

		}

		File selectedFile = chooser.getSelectedFile();

		String selectedFilePath = selectedFile.getAbsolutePath();

		// Add the extension of the selected filter to a new file without one

		if (selectedFile.getName().indexOf(".") == -1 && !selectedFile.exists())

		{

			if (chooser.getFileFilter() == xff)

			{

				selectedFilePath = selectedFilePath + ".xml";

			}

			else if (chooser.getFileFilter() == cff)

			{

				selectedFilePath = selectedFilePath + ".csv";

			}

			else

			{

				selectedFilePath = selectedFilePath + ".txt";

			}

		}

		dictionaryTextField.setText(selectedFilePath);

		// The chooser's final directory becomes the current directory for later browsing.
		SplusSystem.setCwd(chooser.getCurrentDirectory());

	} // end of browseDictionaryFileName

	public static void browseWriteFileName(JTextField fileNameTextField, String[][] extensionList, String[] typeDescriptionList, JComboBox typeComboBox)

	{

		browseFileName(fileNameTextField, extensionList, typeDescriptionList, typeComboBox, true);

	}

	// Opens a jFileChooser dialog and populate the appropriate text boxes of the

	// dialog when the ok button is pressed

	public static void browseReadFileName(JTextField fileNameTextField, String[][] extensionList, String[] typeDescriptionList, JComboBox typeComboBox)

	{

		browseFileName(fileNameTextField, extensionList, typeDescriptionList, typeComboBox, false);

	}

	// The following two methods show the file chooser over the given owner dialog

	public static void browseWriteFileName(JDialog owner, JTextField fileNameTextField, String[][] extensionList, String[] typeDescriptionList, JComboBox typeComboBox)

	{

		browseFileName(owner, fileNameTextField, extensionList, typeDescriptionList, typeComboBox, true);

	}

	public static void browseReadFileName(JDialog owner, JTextField fileNameTextField, String[][] extensionList, String[] typeDescriptionList, JComboBox typeComboBox)

	{

		browseFileName(owner, fileNameTextField, extensionList, typeDescriptionList, typeComboBox, false);

	}

	// Browse for a directory

	public static void browseWriteDirectory(JDialog owner, JTextField tf)

	{

		browseFileName(owner, tf, (String[][]) null, null, null, true, true);

	}

	private static void browseFileName(JTextField fileNameTextField, String[][] extensionList, String[] typeDescriptionList, JComboBox typeComboBox, boolean writeFile)

	{

		browseFileName(null, fileNameTextField, extensionList, typeDescriptionList, typeComboBox, writeFile);

	}

	// Both write and read have the same functionality, just the writeFile flag is different

	private static void browseFileName(JDialog owner, JTextField fileNameTextField, String[][] extensionList, String[] typeDescriptionList, JComboBox typeComboBox, boolean writeFile)

	{

		browseFileName(owner, fileNameTextField, extensionList, typeDescriptionList, typeComboBox, writeFile, false);

	}

	// Both write and read have the same functionality, just the writeFile flag is different, getDir is for browsing a directory

	private static void browseFileName(JDialog owner, JTextField fileNameTextField, String[][] extensionList, String[] typeDescriptionList, JComboBox typeComboBox, boolean writeFile,

			boolean getDir)

	{

		// Find point in path where file exists so that the browse dialog will show

		// current directory.

		String fileName = fileNameTextField.getText().trim();

		fileNameTextField.setText(fileName);

		// At this point we only care about the current filePath where the file already

		// exists

		String filePath = fileName;

		File file = new File(filePath);

		// Walks up the parent chain until an existing directory is found, so the chooser opens as
		// close as possible to the typed path. The loop stops with an empty path when there is no
		// parent or the parent repeats itself.
		while (!file.exists())

		{

			String tempFilePath = file.getParent();

			if (tempFilePath == null || filePath.equals(tempFilePath))

			{

				filePath = "";

				break;

			}

			filePath = tempFilePath;

			file = new File(filePath);

		}

		// The filePath now contains / directory or the first one it found that exists

		// If the guessed path does not exist use the current directory

		String defaultPath = filePath.equals("") ? SplusSystem.getCwd().getAbsolutePath() : MinerApp.getAbsolutePath(filePath);

		WideFileChooser chooser = new WideFileChooser(defaultPath);

		// If the typeComboBox is null give the chooser the AcceptAllFilter

		int curTypeIndex = (typeComboBox == null) ? 0 : typeComboBox.getSelectedIndex();

		FileFilter filter = null;

		FileFilter initFilter = chooser.getAcceptAllFileFilter();

		// Directories only, or one filter per file type

		if (getDir)

		{

			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		}

		else

		{

			// extensionList and typeDescriptionList must have the same length and order. A shorter
			// description list throws here.
			for (int i = 0; i < extensionList.length; i++)

			{

				filter = new MinerExtensionFileFilter(extensionList[i], typeDescriptionList[i]);

				chooser.addChoosableFileFilter(filter);

				if (i == curTypeIndex)

				{

					initFilter = filter;

				}

			} // end of for

			chooser.setFileFilter(initFilter);

		}

		int returnVal;

		if (owner != null)

		{

			returnVal = chooser.showOpenDialog(owner, 550);

		}

		else

		{

			returnVal = chooser.showOpenDialog(fileNameTextField, 550);

		}

		if (returnVal != JFileChooser.APPROVE_OPTION)

		{

			return;

		}

		File selectedFile = chooser.getSelectedFile();

		if (selectedFile == null)

		{

			return;

		}

		String selectedFilePath = selectedFile.getAbsolutePath();

		fileNameTextField.setText(selectedFilePath);

		SplusSystem.setCwd(chooser.getCurrentDirectory());

		// Something was selected so the selected filter is not null

		// check if the filter is the default accept all filter

		// if it is not, find the corresponding combo box selection

		// and update the combo box. It is only important that the filter

		// is set if the selected file name has no extension.

		filter = chooser.getFileFilter();

		// Maps the chosen filter back to a type through its description text, so descriptions must
		// be unique within the list.
		if (filter != chooser.getAcceptAllFileFilter())

		{

			String type = filter.getDescription();

			for (int i = 0; i < typeDescriptionList.length; i++)

			{

				if (type.equals(typeDescriptionList[i]))

				{

					// Update the typeComboBox

					if (typeComboBox != null)

					{

						typeComboBox.setSelectedIndex(i);

						break;

					}

					if (selectedFile.getName().indexOf(".") == -1)

					{

						selectedFilePath = selectedFilePath + extensionList[i][0];

						fileNameTextField.setText(selectedFilePath);

						break;

					} // the missing extension is the problem

				} // The description matches the one in the list

			} // end of for loop

		} // end of if

		// The final checkFileName pass both fixes up extensions and syncs the combo box against
		// the chosen name. It is skipped for directory browsing, where extensionList is null.
		if (!getDir)

		{

			checkFileName(fileNameTextField, extensionList, typeComboBox, writeFile);

		}

	} // end of browseFileName

	/**
	 * Returns true to proceed when the name is empty, the file is absent on the engine, the user
	 * picks the first option, or an Exception occurs. It returns false only when the user
	 * declines.
	 */
	public static boolean checkOverWriteFile(Component comp, String fileName)

	{

		try

		{

			fileName = fileName.trim();

			if (fileName.equals(""))

			{

				return true;

			}

			// get the absolute path

			fileName = MinerApp.getAbsolutePath(fileName);

			if (!MinerApp.doesEngineFileExist(fileName))

			{

				return true;

			}

			String msg = MinerApp.getText("ReadOtherFileDialog_msg_fileAlreadyExists") + "\n" + fileName + "\n\n" + MinerApp.getText("ReadOtherFileDialog_msg_saveProperties");

			int val = AcceleratorOptionPane.showYesNoCancelDialog(comp, msg, MinerApp.getText("ReadOtherFileDialog_msg_replaceFile"), JOptionPane.WARNING_MESSAGE);

			if (val == JOptionPane.YES_OPTION)

			{

				return true;

			}

			else

			{

				return false;

			}

		}

		catch (Exception ex)

		{

			ex.printStackTrace();

		}

		return true;

	} // end of checkOverWriteFile

	/**
	 * Selects the entry whose code equals typeString. The combo box is left unchanged when no code
	 * matches.
	 */
	public static void setComboBoxFromTypeString(String typeString, String[] typeCodeList, JComboBox typeComboBox)

	{

		for (int i = 0; i < typeCodeList.length; i++)

		{

			if (typeString.equals(typeCodeList[i]))

			{

				typeComboBox.setSelectedIndex(i);

				break;

			}

		} // end of for loop

	} // end of setComboBoxFromTypeString

	private static ReadOtherFileDialog m_ReadOtherFileDialog = null;

	// Default number of rows to preview

	private static final String m_defaultRowValue = "10";

	protected JComboBox m_typeComboBox;

	// used in common methods for viewing and updating preview

	protected JTextField m_fileNameTextField;

	private ModifyColumnsPanel m_modifyColumnsPanel;

	// keeps track of whether modify columns panel has been modified or not

	private boolean m_modifyColumnsActive = false;

	// Once the JPanel m_previewPanel has been initialized with

	// createPreviewPanel use the variable to

	// gain access to the panel from other methods.

	protected JPanel m_previewPanel;

	// Once the JButton m_fetchPreviewButton has been initialized with

	// createPreviewPanel use the variable to

	// gain access to the button from other methods.

	private JButton m_fetchPreviewButton;

	// Once the table m_previewTable has been created use the variable to

	// gain access to the preview table where results from the engine are shown.

	protected DialogTable m_previewTable;

	protected JTextField m_startRowTextField;

	protected JTextField m_endRowTextField;

	private JTextField m_accessTableTextField;

	private JLabel accessLabel;

	// default column type for string columns

	protected JComboBox m_defaultStringColumnTypeComboBox;

	// Label and combo for column header row selection (Automatic, first row,

	// second...)

	protected JLabel m_colNameRowLabel;

	protected JComboBox m_colNameRowComboBox;

	/**
	 * Parallel to m_typeDescriptionList and m_extensionList. Index i in each list describes the
	 * same file type.
	 */
	private static String[] m_typeCodeList = { "DBASE", "GAUSS", "GAUSS96", "LOTUS", "MATLAB", "ACCESS2K", "ACCDB", "MINITAB", "QUATTRO", "SPSS", "SPSSP", "STATA", "SYSTAT" };

	// Descriptions for the type combo box and the file chooser filters, in the

	// same order as m_typeCodeList

	private static String[] m_typeDescriptionList = { "dBASE File (*.dbf)", "Gauss Data File (*.dat)", "Gauss Data File - Unix (*.dat)",

	"Lotus 1-2-3 (*.wks;*.wk1;*.wk3;*.wk4;*.wrk)", "Matlab Matrix (*.mat)",

	"Microsoft Access 2000 (*.mdb)", "Microsoft Access 2007 (*.accdb)", "Mintab Workbook (*.mtw)",

	"Quattro Pro Worksheet (*.wq1;*.wb2;*.wb3)", "SPSS Data File (*.sav)",

	"SPSS Portable Data File (*.por)", "Stata Data File (*.dta)",

	"Systat File (*.syd, *.sys)" };

	// File extensions for each type, in the same order as m_typeCodeList

	private static String[][] m_extensionList = { { ".dbf" }, { ".dat" }, { ".dat" },

	{ ".wks", ".wk1", ".wk3", ".wk4", ".wrk" }, { ".mat" },

	{ ".mdb" }, { ".accdb" }, { ".mtw" }, { ".wq1", ".wb2", ".wb3" }, { ".sav" }, { ".por" }, { ".dta" },

	{ ".syd", ".sys" } };

} // end of ReadOtherFileDialog
