/*
 * Binds one Filter Rows node's properties to a Swing dialog and lets the user test the qualifier
 * expression against the engine before saving. restoreProperties copies the stored include flag,
 * expression and input column information into the widgets, and saveProperties writes the flag and
 * text back. createActions must run before createOptionsPanel, because the radio buttons take
 * their labels and click behaviour from those actions. The rowsQualifier field is shared state:
 * the actions set it on clicks, restore sets it directly, and save reads it. The Parse Qualifier
 * button sends the text currently typed, not the saved one, to the engine and shows the result in
 * a message box.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class represents the properties dialog for the NodeModel class S-PLUS Filter Rows.
 */
public class SplusFilterRowsDialog extends NodeDialog
{
	/**
	 * Get the singleton instance of this class.
	 * @return The instance of this class.
	 */
	public static SplusFilterRowsDialog getInstance()
	{
		// The dialog is built on the first call and reused after that, so all Filter Rows nodes
		// share one instance, whose widgets hold whichever node's values were restored last.
		if (instance == null)
		{
			instance = new SplusFilterRowsDialog();
		}
		return instance;
	}


	/**
	 * Shuffle the properties in the node model to the GUI visual components.
	 */
	public void restoreProperties()
	{
		super.restoreProperties();

		XTProps props = getNodeModel().getXTProps();

		// A missing property defaults to true, so a new node starts in select mode. setSelected
		// does not fire the button's action, so rowsQualifier is assigned here directly to stay in
		// step with the selected button.
		rowsQualifier = props.getBoolean("includeRows", true);
        if (rowsQualifier)
		{
			selectRowsRadioButton.setSelected(true);
		}
        else
		{
			excludeRowsRadioButton.setSelected(true);
		}

		// A missing expression shows as an empty text area.
		qualifierTextArea.setText(props.getValue("testExpression",""));

		// Any exception from the column panel, such as one raised while fetching input metadata,
		// is swallowed, so the parse button state below is still set.
		try {
			existVarPanel.restoreProperties(getNodeModel().getInputMetaData(0));
		} catch (Exception e) {
		}	

        // Disable the parse button while running or if not licensed.
        parseButton.setEnabled(MinerApp.isSplusLicensed() && !MinerApp.isRunning());
	}


	/**
	 * Shuffle the properties in the GUI visual components to the node model.
	 */
	public void saveProperties() throws DialogException
	{
		super.saveProperties();

		XTProps props = getNodeModel().getXTProps();

	    // The flag comes from rowsQualifier rather than from the buttons; the two actions keep it
	    // current on every click.
	    props.set("includeRows", rowsQualifier);
		props.set("testExpression", qualifierTextArea.getText());
	}


	/**
	 * Create the actions used on this dialog.
	 */
	public void createActions()
	{
		super.createActions();

		// Each action sets rowsQualifier when its radio button is clicked. Both actions must exist
		// before createOptionsPanel calls setAction.
		selectRowsQualifierAction = new AbstractAction(MinerApp.getText("SplusFilterRowsDialog_selectRowsQualifier"))
		{
			public void actionPerformed(ActionEvent e)
			{
				rowsQualifier = true;
			}
		};

		excludeRowsQualifierAction = new AbstractAction(MinerApp.getText("SplusFilterRowsDialog_excludeRowsQualifier"))
		{
			public void actionPerformed(ActionEvent e)
			{
				rowsQualifier = false;
			}
		};
	}


	/**
	 * Create the panel for the Options tab.
	 * @return The options panel.
	 */
	public JPanel createOptionsPanel()
	{
		JPanel optionsPanel = new JPanel(new BorderLayout());

		// restoreProperties uses this panel, so the options panel must be built before any
		// restore.
		existVarPanel = new ExistingColumnInformationPanel(false, 400, 100, 2);
		

		// Two rows: the select button on top and the exclude button below it.
		JPanel upperPanel = new JPanel(new GridLayout(2, 1));
		upperPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(MinerApp.getText("SplusFilterRowsDialog_selectExclude")),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// The group makes the two buttons mutually exclusive.
		ButtonGroup selectExcludeGroup = new ButtonGroup();
		selectRowsRadioButton = new JRadioButton();
		selectRowsRadioButton.setMnemonic(MinerApp.getText("SplusFilterRowsDialog_selectRowsHotkey").charAt(0));
		selectRowsRadioButton.setAction(selectRowsQualifierAction);
		selectExcludeGroup.add(selectRowsRadioButton);
		excludeRowsRadioButton = new JRadioButton();
		excludeRowsRadioButton.setMnemonic(MinerApp.getText("SplusFilterRowsDialog_excludeRowsHotkey").charAt(0));
		excludeRowsRadioButton.setAction(excludeRowsQualifierAction);
		selectExcludeGroup.add(excludeRowsRadioButton);
		upperPanel.add(selectRowsRadioButton);
		upperPanel.add(excludeRowsRadioButton);

		parseButton = new JButton(
		new AbstractAction("Parse Qualifier")
		{
			public void actionPerformed(ActionEvent e)
			{
				tryParsingExpression();
			}
		}
		);
        parseButton.setMnemonic('P');

		// Grid layout: the label and the text area share the first row, the right-aligned parse
		// button is in row 2, and the column information panel fills row 3.
		JPanel centerPanel = new JPanel(new GridBagLayout());
		centerPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.NORTHWEST;

		JLabel qualifierLabel = new JLabel(MinerApp.getText("SplusFilterRowsDialog_qualifier"));
		centerPanel.add(qualifierLabel, constraints);

		// The text area starts at column 2 and takes the rest of the row. Fill BOTH with weight 1
		// lets it grow with the dialog.
		constraints.gridx = 2;
		constraints.gridheight = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;

		qualifierTextArea = new JTextArea(3, 30);
		qualifierLabel.setDisplayedMnemonic(MinerApp.getText("SplusFilterRowsDialog_qualifierHotkey").charAt(0));
		qualifierLabel.setLabelFor(qualifierTextArea);
		qualifierTextArea.setBorder(BorderFactory.createLoweredBevelBorder());

		JScrollPane scrollPane = new JScrollPane(qualifierTextArea);
		// The viewport is sized to the area's 3-row by 30-column preferred size, so the scroll
		// pane starts at that size.
		scrollPane.getViewport().setPreferredSize(qualifierTextArea.getPreferredSize());
		centerPanel.add(scrollPane, constraints);

        JPanel middle = new JPanel();
        middle.setLayout(new BoxLayout(middle, BoxLayout.X_AXIS));
        middle.add(Box.createGlue());
        middle.add(parseButton);

		// gridx is still 2, so the button row sits under the text area, and the glue pushes the
		// button to the right. weighty 0 keeps this row from stretching.
		constraints.gridy = 2;
		constraints.weighty = 0.0;
		constraints.weightx = 1.0;
		constraints.gridheight = 1;
		constraints.insets = new Insets(5,0,5,0);
        constraints.fill = GridBagConstraints.BOTH;
		centerPanel.add(middle, constraints);

		// gridx is reset to 0 so the column information panel spans the full width.
		constraints.gridy = 3;
		constraints.gridx = 0;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(10,0,5,0);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		centerPanel.add(existVarPanel, constraints);

		optionsPanel.add(upperPanel, BorderLayout.NORTH);
		optionsPanel.add(centerPanel, BorderLayout.CENTER);

		return optionsPanel;
	}

	/**
	 * Runs when Parse Qualifier is clicked and shows the engine's parse errors, or a success
	 * message, in a modal dialog.
	 */
	private void tryParsingExpression()
	{
		String parseErrors = "";
		
		try
		{
			// The clone carries the unsaved text, so the test leaves the node's stored properties
			// unchanged. The network is pushed to the engine before the message is sent.
			XTProps props = (XTProps)getNodeModel().getXTProps().clone();
			props.set("testExpression", qualifierTextArea.getText());
			getNodeModel().saveGuiNetworkToEngine();
			parseErrors = (String)getNodeModel().sendMessageToEngine("getParseErrors", new Object[] {props});
		}
		catch (Exception e)
		{
			// The exception text is shown in place of parse errors.
			parseErrors = e.toString();
		}

		// Any failure while contacting the engine puts its exception text in parseErrors, so it is
		// not reported as a clean parse.
		if (parseErrors == null || parseErrors.equals(""))
		{
			parseErrors = "No parsing errors found.";
		}

		// The text area is read-only and scrolls, so long error text can be read but not edited.
		JTextArea errorText = new JTextArea(8, 30);
        errorText.setText(parseErrors);
		errorText.setEditable(false);
        errorText.setBorder(BorderFactory.createLoweredBevelBorder());

        JScrollPane errorScrollPane = new JScrollPane(errorText);
        errorScrollPane.getViewport().setPreferredSize(errorText.getPreferredSize());

		AcceleratorOptionPane.showOKDialog(
			tabbedPane,
			errorScrollPane,
			MinerApp.getText("SplusFilterRowsDialog_message_parsingErrors"),
			JOptionPane.INFORMATION_MESSAGE
		);
	}


	/**
     * Construct a dialog
     */
	private SplusFilterRowsDialog()
	{
		super();
		setMinimumSize(new Dimension(450, 500));
	}


	private AbstractAction selectRowsQualifierAction;
	private AbstractAction excludeRowsQualifierAction;

	/**
	 * true means rows matching the expression are kept; false means they are dropped.
	 */
	private boolean rowsQualifier;
	private JRadioButton selectRowsRadioButton;
	private JRadioButton excludeRowsRadioButton;
	private JTextArea qualifierTextArea;
	private JButton parseButton;
	private ExistingColumnInformationPanel existVarPanel;
	private static SplusFilterRowsDialog instance = null;
}
