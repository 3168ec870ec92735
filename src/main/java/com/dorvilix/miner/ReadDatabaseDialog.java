/*
 * Builds and runs the dialog for reading a table through ODBC: a form for user, password, data
 * source, table and SQL, a default column type choice, and the sample and preview panels from the
 * parent dialog. Field contents move to and from the node's XTProps under the keys dbUser,
 * dbPassword, dbDatabase, dbTable, dbSql and dbServer. The table browse button saves the GUI
 * network to the engine, asks it for up to 2000 table names and offers them, sorted, in a chooser.
 * The name picked there replaces the table field text. getReadDatabaseDialog hands out one shared
 * dialog instance.
 */
package com.dorvilix.miner;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class
ReadDatabaseDialog
extends ReadOtherFileDialog
{
	/**
	 * These fields stay null until createOptionsPanel builds them, so every property transfer
	 * below checks for null first.
	 */
	protected javax.swing.JTextField    m_dbUserTextField;
	protected javax.swing.JPasswordField m_dbPasswordTextField;
	protected javax.swing.JTextField    m_dbDatabaseTextField;
	protected javax.swing.JTextField    m_dbTableTextField;
	protected javax.swing.JTextArea     m_dbSqlTextArea;
	/**
	 * createOptionsPanel builds no field for this one, so it stays null and its dbServer transfers
	 * are skipped.
	 */
	protected javax.swing.JTextField    m_dbServerTextField;

	/**
	 * Creates the dialog on the first call and returns that same instance after that.
	 */
	public static ReadDatabaseDialog
	getReadDatabaseDialog()
	{
		if (m_ReadDatabaseDialog == null)
		{
			m_ReadDatabaseDialog = new ReadDatabaseDialog();
		}
		return m_ReadDatabaseDialog;
	}

	protected
	ReadDatabaseDialog()
	{
		// 525 by 600 is both the starting size and the smallest size.
		Dimension dim = new Dimension(525,600);
		this.setMinimumSize(dim);
		this.setSize( dim);
	}

	@Override
	protected void
	restoreSpecialFileProperties(XTProps props)
	{
		// A key that is missing fills its field with empty text.
		if (m_dbUserTextField != null)
		{
			m_dbUserTextField.setText( props.getValue("dbUser", "") );
		}
		if (m_dbPasswordTextField != null)
		{
			m_dbPasswordTextField.setText( props.getValue("dbPassword", "") );
		}
		if (m_dbDatabaseTextField != null)
		{
			m_dbDatabaseTextField.setText( props.getValue("dbDatabase", "") );
		}
		if (m_dbTableTextField != null)
		{
			m_dbTableTextField.setText( props.getValue("dbTable", "") );
		}
		if (m_dbSqlTextArea != null)
		{
			m_dbSqlTextArea.setText( props.getValue("dbSql", "") );
		}
		if (m_dbServerTextField != null)
		{
			m_dbServerTextField.setText( props.getValue("dbServer", "") );
		}
	}

	@Override
	protected void
	saveSpecialFileProperties(XTProps props)
	{
		if (m_dbUserTextField != null)
		{
			props.set("dbUser", m_dbUserTextField.getText());
		}
		if (m_dbPasswordTextField != null)
		{
			// The password's char array is turned into a String before it is stored.
			props.set("dbPassword", String.valueOf(m_dbPasswordTextField.getPassword()));
		}
		if (m_dbDatabaseTextField != null)
		{
			props.set("dbDatabase", m_dbDatabaseTextField.getText());
		}
		if (m_dbTableTextField != null)
		{
			props.set("dbTable", m_dbTableTextField.getText());
		}
		if (m_dbSqlTextArea != null)
		{
			props.set("dbSql", m_dbSqlTextArea.getText());
		}
		if (m_dbServerTextField != null)
		{
			props.set("dbServer", m_dbServerTextField.getText());
		}
	}


	/**
	 * Places a label on row gridy over grid columns 0 and 1, and a text field starting at the next
	 * free column, six columns wide; only the field takes extra width. When isPasswordTextField is
	 * true the returned object is a JPasswordField, which the caller casts back. Because of
	 * setLabelFor, the label's mnemonic moves focus to the field.
	 */
	protected javax.swing.JTextField
	addDBField(GridBagConstraints gc, JPanel panel, int gridy, String textTag, char mnemonic, boolean isPasswordTextField)
	{
		javax.swing.JTextField textField;
		if (isPasswordTextField)
		{
			textField = new javax.swing.JPasswordField();
		}
		else
		{
			textField = new javax.swing.JTextField();
		}
		JLabel label = new JLabel( MinerApp.getText(textTag));
		label.setLabelFor( textField );
		label.setDisplayedMnemonic(mnemonic);

		// layout
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.insets = new Insets( 0, 5, 0, 5 );
		// Every constraint used here is set again on each call, because one GridBagConstraints
		// object is shared by all the rows.
		gc.gridx = 0;
		gc.gridy = gridy;
		gc.gridheight = 1;
		gc.gridwidth = 2;
		gc.weightx = 0.0;
		gc.weighty = 0.0;
		panel.add( label, gc );
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.insets = new Insets( 0, 5, 0, 5 );
		gc.gridx = GridBagConstraints.RELATIVE;
		gc.gridy = gridy;
		gc.gridheight = 1;
		gc.gridwidth = 6;
		gc.weightx = 1.0;
		gc.weighty = 0.0;
		panel.add( textField, gc );
		return textField;
	}

	protected javax.swing.JTextField
	addDBTableNameField(GridBagConstraints gc, JPanel panel, int gridy, String textTag, char mnemonic)
	{
		// The row holds the label in columns 0 and 1, the field in columns 2 and 3 with all the
		// extra width, and the browse button in columns 4 and 5.
		javax.swing.JTextField textField = new javax.swing.JTextField();
		JLabel label = new JLabel( MinerApp.getText(textTag));
		label.setLabelFor( textField );
		label.setDisplayedMnemonic(mnemonic);

		String buttonLabel = MinerApp.getText("ReadDatabaseDialog_browseTablesButtonLabel");

		javax.swing.AbstractAction buttonAction =
		new javax.swing.AbstractAction( buttonLabel )
		{
			public void actionPerformed(ActionEvent e)
			{
				// Reads m_dbTableTextField rather than the local field; after createOptionsPanel
				// stores this method's return value they are the same object. A null result from
				// browseTableNames, whether from cancel or error, leaves the text as it was.
				if (m_dbTableTextField == null)
				{
					return;
				}
				String oldTable = m_dbTableTextField.getText();
				String newTable = browseTableNames(ReadDatabaseDialog.this, getCurrentFileProperties(), oldTable);
				if (newTable != null)
				{
					m_dbTableTextField.setText( newTable );
				}
			}
		};

		JButton browseButton = new JButton(buttonAction);
		String buttonHotkey = MinerApp.getText("ReadDatabaseDialog_browseTablesButtonHotkey");
		// The hotkey is the first character of the localized text, and none is set when that text
		// is missing or empty.
		if (buttonHotkey != null && buttonHotkey.length() > 0)
		{
			browseButton.setMnemonic(buttonHotkey.charAt(0));
		}


		// layout
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.insets = new Insets( 0, 5, 0, 5 );
		gc.gridx = 0;
		gc.gridy = gridy;
		gc.gridheight = 1;
		gc.gridwidth = 2;
		gc.weightx = 0.0;
		gc.weighty = 0.0;
		panel.add( label, gc );

		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.insets = new Insets( 0, 5, 0, 5 );
		gc.gridx = 2;
		gc.gridy = gridy;
		gc.gridheight = 1;
		gc.gridwidth = 2;
		gc.weightx = 1.0;
		gc.weighty = 0.0;
		panel.add( textField, gc );

		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.insets = new Insets( 0, 5, 0, 5 );
		gc.gridx = 4;
		gc.gridy = gridy;
		gc.gridheight = 1;
		gc.gridwidth = 2;
		gc.weightx = 0.0;
		gc.weighty = 0.0;
		panel.add( browseButton, gc );
		return textField;
	}

	protected javax.swing.JTextArea
	addDBSqlField( GridBagConstraints gc, JPanel panel, int gridy, String labelTag, char labelMnemonic )
	{
		// The three-row text area sits in a scroll pane whose viewport takes the area's own
		// preferred size, so the pane starts three rows tall.
		javax.swing.JTextArea sqlTextArea = new javax.swing.JTextArea();
		sqlTextArea.setRows(3);
		JScrollPane scrollPane = new JScrollPane(sqlTextArea);
		scrollPane.getViewport().setPreferredSize( sqlTextArea.getPreferredSize() );

		JLabel sqlLabel = new JLabel(MinerApp.getText(labelTag));
		sqlLabel.setDisplayedMnemonic(labelMnemonic);
		sqlLabel.setLabelFor(sqlTextArea);

		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.insets = new Insets( 0, 5, 0, 5 );
		gc.gridx = 0;
		gc.gridy = gridy;
		gc.weightx = 0.0;
		gc.weighty = 0.0;
		gc.gridheight = 1;
		gc.gridwidth = 2;
		panel.add( sqlLabel, gc);

		gc.fill = GridBagConstraints.BOTH;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.insets = new Insets( 0, 5, 0, 5 );
		gc.gridx = GridBagConstraints.RELATIVE;
		gc.gridy = gridy;
		// With REMAINDER in both directions and weights of 1, the scroll pane takes the rest of
		// its row and every row below, plus the panel's extra space, so this field has to be added
		// last.
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.gridheight= GridBagConstraints.REMAINDER;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		panel.add( scrollPane, gc);
		return sqlTextArea;
	}

	//----------------------------------------------------
	protected JPanel
	createMoreOptionsPanel()
	{
		// Default Unparsable
		JPanel moreOptionsPanel = new JPanel( new GridBagLayout() );
		moreOptionsPanel.setBorder(
			javax.swing.BorderFactory.createCompoundBorder(
			javax.swing.BorderFactory.createTitledBorder( MinerApp.getText("ReadTextFileDialog_options") ),
			javax.swing.BorderFactory.createEmptyBorder(5,5,5,5)));


		// Default type for columns that cannot be parsed: the combo box offers the string and
		// categorical tags. The label sits at column 0 and the box stretches over the rest of row
		// 0.
		javax.swing.JLabel defaultStringTypeLabel = new javax.swing.JLabel( MinerApp.getText("ReadTextFileDialog_columnType") );
		defaultStringTypeLabel.setDisplayedMnemonic( 'd' );

		//-----------------------------
		// Default unparsable type.
		//-----------------------------
		m_defaultStringColumnTypeComboBox = new javax.swing.JComboBox(new String[]
		{
			XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
			XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG});

		defaultStringTypeLabel.setLabelFor( m_defaultStringColumnTypeComboBox );
		java.awt.GridBagConstraints optionsConstraints = new java.awt.GridBagConstraints();
		optionsConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;

		optionsConstraints.gridx = 0;
		optionsConstraints.gridy = 0;
		optionsConstraints.weightx = 0.0;
		moreOptionsPanel.add( defaultStringTypeLabel, optionsConstraints );

		optionsConstraints.gridx = 1;
		optionsConstraints.weightx = 1.0;
		optionsConstraints.weighty = 1.0;
		optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
		optionsConstraints.gridwidth = GridBagConstraints.REMAINDER;
		moreOptionsPanel.add( m_defaultStringColumnTypeComboBox, optionsConstraints );
		return moreOptionsPanel;
 	}

	//----------------------------------------------------
	@Override
	public JPanel
	createOptionsPanel()
	{
		JPanel optionsPanel = new JPanel( new GridBagLayout() );
		optionsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5,5,5,5));

		JPanel panel = new javax.swing.JPanel();
		panel.setLayout( new GridBagLayout() );
		panel.setBorder( new TitledBorder(new EtchedBorder(), MinerApp.getText("ReadDatabaseDialog_odbc")));
		GridBagConstraints gc = new GridBagConstraints();

		// Rows 0 to 4 fix the order of the fields, and the SQL area comes last because it claims
		// all remaining rows. The password field is cast back from the JTextField that addDBField
		// returns.
		m_dbUserTextField = addDBField(      gc, panel, 0, "ReadDatabaseDialog_dbUser",           'u', false);
		m_dbPasswordTextField = (JPasswordField) addDBField( gc, panel, 1, "ReadDatabaseDialog_dbPassword",       'w', true);
		m_dbDatabaseTextField = addDBField(   gc, panel, 2, "ReadDatabaseDialog_dbDataSourceName", 'd', false);
		m_dbTableTextField = addDBTableNameField( gc, panel, 3, "ReadDatabaseDialog_dbTable",                't');
		m_dbSqlTextArea = addDBSqlField(     gc, panel, 4, "ReadDatabaseDialog_dbSql",            'q');

		JPanel topPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// The database panel sits at the top of topPanel and takes all of its extra height. The
		// more-options and sample panels below it keep their natural height.
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.anchor  = GridBagConstraints.NORTHWEST;
		gbc.gridx   = 0;
		gbc.gridy   = 0;
		gbc.fill    = GridBagConstraints.BOTH;
		topPanel.add(panel, gbc);

		gbc.fill    = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0.0;
		gbc.gridy++;
		topPanel.add(createMoreOptionsPanel(), gbc);

		gbc.gridy++;
		topPanel.add(createSamplePanel(true), gbc);

		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.gridx   = 0;
		gbc.gridy   = 0;
		gbc.fill    = GridBagConstraints.BOTH;
		optionsPanel.add(topPanel, gbc);

		{
			// gbc still has weighty 1 and fill BOTH here, so topPanel and the preview panel share
			// the extra height of optionsPanel equally.
			gbc.gridy++;
			JPanel previewPanel = createPreviewPanel();
			optionsPanel.add(previewPanel, gbc);
		}

		optionsPanel.setSize(optionsPanel.getPreferredSize());

		return optionsPanel;
	}

	//----------------------------------------------------
	public static String
	browseTableNames(NodeDialog dialog, XTProps currentFileProps, String currentTableName)
	{
		// Shows a wait cursor while the engine is asked for table names, then shows a chooser. It
		// returns the chosen name, or null when the user cancels, when no names come back, or when
		// anything throws. The finally block puts back the default cursor on every exit.
		try
		{
			if (dialog != null)
			{
				dialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
			}

			final int MAX_TABLE_NAMES_TO_LOAD = 2000;

			XTProps tableNameProps = getDataSourceTableNames(dialog, currentFileProps, MAX_TABLE_NAMES_TO_LOAD);

			Vector tableNames = null;
			String errorString = "";
			int numTableNames = 0;
			if (tableNameProps == null)
			{
				// A null reply is treated as an empty list with a generic error text, so it falls
				// into the error dialog below.
				tableNames = new Vector();
				errorString = MinerApp.getText("ReadDatabaseDialog_browseTablesUnknownError");
			}
			else
			{
				tableNames = tableNameProps.getSubPropertyValues("tableNames");
				errorString = tableNameProps.getValue("tableNameErrors", "");
				numTableNames = tableNameProps.getInt("tableNameCount", 0);
			}

			//error!
			if (numTableNames < 1)
			{
				// Any count below 1 is treated as an error, even if names were listed, and the
				// message adds whatever error text the engine sent.
				String fullErrorString =
					MinerApp.getText("ReadDatabaseDialog_browseTablesCantAccess") + "\n\n" + errorString;

				String errorTitle =
					MinerApp.getText("ReadDatabaseDialog_browseTablesErrorTitle");

				JOptionPane.showMessageDialog(dialog, fullErrorString, errorTitle, JOptionPane.ERROR_MESSAGE);
				return null;
			}

			// Sorted so that the chooser lists the names in their natural order.
			java.util.Collections.sort(tableNames);
			int numTablesNamesToDisplay = tableNames.size();
			Object[] possibleValues = new Object[numTablesNamesToDisplay];
			for (int i = 0; i < numTablesNamesToDisplay; ++i)
			{
				possibleValues[i] = tableNames.get(i);
			}

			String chooserTitle =
				MinerApp.getText("ReadDatabaseDialog_browseTablesTitle");

			// The bracket shows how many names are listed, plus /total when tableNameCount
			// differs: 2000 listed against a count of 3500 reads [2000/3500 ...], while 120 of 120
			// reads [120 ...].
			String chooserMessage =
				MinerApp.getText("ReadDatabaseDialog_browseTablesChooseTableName") +
				" [" +
				numTablesNamesToDisplay +
				(numTablesNamesToDisplay != numTableNames ? "/" + numTableNames : "") +
				" " +
				MinerApp.getText("ReadDatabaseDialog_browseTablesTablesListed") +
				"]";

			// currentTableName is preselected, and the chooser returns null when it is dismissed.
			Object selectedValue = JOptionPane.showInputDialog(
				dialog,
				chooserMessage,
				chooserTitle,
				JOptionPane.QUESTION_MESSAGE,
				null, // use default icon
				possibleValues,
				currentTableName);

			return (String) selectedValue;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			if (dialog != null)
			{
				dialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
			}
		}
	}

	//----------------------------------------------------
	public static XTProps
	getDataSourceTableNames(NodeDialog dialog, XTProps props, int maxTableNames)
	throws Exception
	{
		XTProps tableNameProps = null;

		try
		{
			// The GUI network is saved to the engine first, then the getAllTableNames message is
			// sent with the file properties and the name limit, and the reply is cast to XTProps.
			// Any exception, including one from a null dialog, is printed and gives a null return,
			// so nothing is thrown despite the throws clause.
			dialog.getNodeModel().saveGuiNetworkToEngine();
			tableNameProps = (XTProps) dialog.getNodeModel().sendMessageToEngine
			(
				"getAllTableNames",
				new Object[] { props, new Integer(maxTableNames) }
			);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return tableNameProps;
	}

	/**
	 * The shared instance behind getReadDatabaseDialog.
	 */
	private static ReadDatabaseDialog m_ReadDatabaseDialog = null;
}
