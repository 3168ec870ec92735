/*
 * Singleton Swing dialog that edits the settings of a regression node in either its linear or
 * logistic form. show(model, type) sets the dependent attribute type and the title for that form
 * and passes the model to the inherited show. restoreProperties fills the controls from the node's
 * XTProps and the metadata of its first input, and saveProperties writes the same keys back, so
 * the two must agree on key names and default strings. The create methods build the panels and
 * controls that these two methods read and write. createActions must run before createNodePanel,
 * because the radio buttons take their actions from it.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Dialog class for the Regression node.
 */

public class AdaptiveRegressionDialog extends NodeDialog 
{
	/**
	 * Builds the dialog on the first call only, so every later call gets the same object, and
	 * regressionType and the controls carry over from one use to the next.
	 */
	public static AdaptiveRegressionDialog getInstance() 
	{
		if( instance == null ) {
			instance = new AdaptiveRegressionDialog();
		}
		return instance;
	}
	
	/**
	 * Private so that getInstance is the only way to create the dialog.
	 */
	private AdaptiveRegressionDialog()
	{
		setSize(475,500);
		setResizable(true);
	}
	
	public void show( ActivityNodeModel newModel, int regressionType )
	{
		// A null model is ignored: the type, the roles panel and the title all stay as they were.
		if( newModel != null ) {
			this.regressionType = regressionType;
			// The type is stored and the dependent type is set before delegating, so the roles
			// panel already allows only continuous dependents for linear regression (1) and
			// categorical ones for any other value when the base show runs.
			if( regressionType == LINEAR_REGRESSION ) {
				setRolesPanel.changeDependentType( XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG );
			}
			else {
				setRolesPanel.changeDependentType( XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG );
			}
			show( newModel );
			if( regressionType == LINEAR_REGRESSION ) {
				setTitle(MinerApp.getText("RegressionDialog_linearRegression"));
			}
			else {
				setTitle(MinerApp.getText("RegressionDialog_logisticRegression"));
			}
		}
	}
	
	/**
	 * Restore the properties for the node.
	 */
	public void restoreProperties() 
	{
		super.restoreProperties();
		setRolesPanel.restoreProperties( getNodeModel() );
		predictionPanel.restoreProperties( getNodeModel(),
											( regressionType == REGRESSION ) 
											 ? LINEAR_REGRESSION
											 : REGRESSION );
		XTProps props = getNodeModel().getXTProps();
		// The intercept defaults to included when the node has no saved value.
		includeInterceptCheckBox.setSelected( props.getBoolean("includeIntercept",true) );
		XTMetaData metaData = null;
		// If the input metadata cannot be read, the stack trace is printed and restoring stops
		// here, leaving the weight, fitting and category controls as they were.
		try {
			metaData = getNodeModel().getInputMetaData(0);
		}
		catch( Exception ex ) {
			ex.printStackTrace();
			return;
		}
		// Clearing first keeps column names from an earlier model from piling up in the list.
		weightsComboBox.removeAllItems();
		Vector columnNames = metaData.getColumnNames();
		if( ! columnNames.isEmpty() )
		{
			// An empty string is inserted before the first column name, which becomes the blank choice
			// and the default weight.
			columnNames.add( 0, "" );
			int size = columnNames.size();
			for( int i = 0; i < size; ++i ) {
				weightsComboBox.addItem( columnNames.get(i) );
			}
			// The loop selects the entry equal to the saved column; if that column is no longer
			// among the names, no index is set and the first entry stays selected.
			String weight = props.getValue("weightedColumn",(String)columnNames.get(0));
			for( int i = 0; i < size; ++i ) {
				if( weight.equals( columnNames.get(i) ) ) {
					weightsComboBox.setSelectedIndex(i);
				}
			}
		}
		// Missing keys fall back to the field defaults "10" and "0.0001".
		maxIterationsTextField.setText( props.getValue("maxIterations",maxIterationsDefault) );
		convergenceToleranceTextField.setText( props.getValue("convergenceTolerance",convergenceToleranceDefault) );
      String positiveResponseString = props.getValue("probabilityFor","lastCategory");
      // The saved string selects the button at the same index, and the ButtonGroup clears the
      // other one; an unknown string leaves the current choice untouched.
      for( int i = 0; i < positiveResponseStrings.length; ++i ) {
      	if( positiveResponseStrings[i].equals( positiveResponseString ) ) {
      		positiveResponseButtons[i].setSelected(true);
      	}
      }
      // Levels are taken from the first field with the dependent role only; with no dependent the
      // list stays empty.
      Vector dependents = metaData.getDataFieldsWithRole( XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG );
      Vector levels = new Vector();
      if( ! dependents.isEmpty() ) {
      	levels = metaData.getCategoricalDataFieldLevels( (String)dependents.get(0) );
      }
      specifiedCategoryComboBox.removeAllItems();
      String specifiedCategoryString = props.getValue("specifiedCategory","");
      // For example, with levels "a", "b" and "c" and a saved value of "b", all three are listed
      // and index 1 is selected; with no levels, the saved text is added alone so that the
      // editable box still shows it.
      if( ! levels.isEmpty() ) {
      	for( int i = 0; i < levels.size(); ++i ) {
      		String level = (String)levels.get(i);
      		specifiedCategoryComboBox.addItem( level );
      		if( specifiedCategoryString.equals( level ) ) {
      			specifiedCategoryComboBox.setSelectedIndex(i);
      		}
      	}
      }
      else {
      	specifiedCategoryComboBox.addItem( specifiedCategoryString );
      }
	}
	
	/**
	 * Save the properties for the node.
	 */
	public void saveProperties() 
		throws NodeDialog.DialogException
   {
		super.saveProperties();
		// Writes the same keys that restoreProperties reads, so a save followed by a restore gives
		// back the same choices.
		setRolesPanel.saveProperties( getNodeModel() );
		predictionPanel.saveProperties( getNodeModel(),
											     ( regressionType == REGRESSION )
											 		? LINEAR_REGRESSION
											 		: REGRESSION );
		XTProps props = getNodeModel().getXTProps();
		props.set("includeIntercept",includeInterceptCheckBox.isSelected());
		props.set("weightedColumn",(String)weightsComboBox.getSelectedItem());
		props.writeToString();
		props.set("maxIterations",maxIterationsTextField.getText());
		props.set("convergenceTolerance",convergenceToleranceTextField.getText());
		// Because positiveResponseStrings and positiveResponseButtons share indexes, selecting the
		// second button stores "specifiedCategory".
		String positiveResponseString = "";
		for( int i = 0; i < positiveResponseButtons.length; ++i ) {
			if( positiveResponseButtons[i].isSelected() ) {
				positiveResponseString = positiveResponseStrings[i];
			}
		}
		props.set("probabilityFor",positiveResponseString);
		// The box is editable, so the stored value may be typed text that is not one of the listed
		// levels.
		props.set("specifiedCategory",(String)specifiedCategoryComboBox.getSelectedItem());
   }
	
	/**
	 * <code>createActions()</code> creates the <code>Action</code> objects
	 * used for the dialog.
	 */
	public void createActions()
	{
		super.createActions();
		// The combo box is only needed when a specific category is chosen, so the last-category
		// action disables it and the specified-category action enables it.
		lastCategoryAction = new AbstractAction(
			MinerApp.getText("RegressionDialog_forLastCategory") )
		{
			public void actionPerformed( ActionEvent e ) {
				specifiedCategoryComboBox.setEnabled(false);
			}
		};
		specifiedCategoryAction = new AbstractAction(
			MinerApp.getText("RegressionDialog_forSpecifiedCategory") )
		{
			public void actionPerformed( ActionEvent e ) {
				specifiedCategoryComboBox.setEnabled(true);
			}
		};
	}
	
	/**
	 * <code>createOptionsPanel()</code> creates the <code>JPanel</code> for
	 * the options section of the dialog's main panel.
	 *
	 * @return Options panel <code>JPanel</code>
	 */
	public JPanel createOptionsPanel() 
	{
		
		JPanel panel = new JPanel( new BorderLayout() );
		// The roles panel is created here, and restoreProperties, saveProperties and show all use
		// it, so this method must run before any of them.
		setRolesPanel = new SetRolesPanel(okAction);
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel,BoxLayout.X_AXIS));
		optionsPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(
				MinerApp.getText("RegressionDialog_options")),
			BorderFactory.createEmptyBorder(5,5,5,5)));

		includeInterceptCheckBox =	new JCheckBox(
												MinerApp.getText("RegressionDialog_includeIntercept") );
		JLabel weightsLabel = new JLabel(
												MinerApp.getText("RegressionDialog_weights") );
		weightsComboBox = new JComboBox();
		optionsPanel.add(Box.createHorizontalStrut(5));
		optionsPanel.add(includeInterceptCheckBox);
		optionsPanel.add(Box.createGlue());
		optionsPanel.add(weightsLabel);
		optionsPanel.add(Box.createHorizontalStrut(4));
		optionsPanel.add(weightsComboBox);
		optionsPanel.add(Box.createHorizontalStrut(3));
		panel.add(setRolesPanel,BorderLayout.NORTH);
		panel.add(optionsPanel,BorderLayout.CENTER);
		return panel;
	}

	/**
	 * <code>createNodePanel</code> creates the <code>JPanel</code> contained by
	 * the "Node" tab.
	 *
	 * @return Node tab <code>JPanel</code>
	 */
	public JPanel createNodePanel()
	{
		// Two-column grid: labels sit in column 0 with a 35-pixel right gap, and their inputs sit
		// in column 1.
		JPanel optimizationPanel = new JPanel( new GridBagLayout() );
		optimizationPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(
				MinerApp.getText("RegressionDialog_fittingOptions")),
			BorderFactory.createEmptyBorder(5,5,5,5)));
		// Maximum Iterations.
		JLabel maxIterationsLabel = new JLabel(
			MinerApp.getText("RegressionDialog_maximumIterations") );
		maxIterationsTextField = new JTextField(10);
		maxIterationsTextField.setDocument( new NodeDialog.InputIntegerDoc() );
		// Convergence tolerance.
		JLabel convergenceToleranceLabel = new JLabel(
			MinerApp.getText("RegressionDialog_convergenceTolerance") );
		convergenceToleranceTextField = new JTextField(10);
		convergenceToleranceTextField.setDocument( new NodeDialog.InputDoubleDoc() );
		// Positive response category.
		JLabel positiveResponseLabel = new JLabel(
			MinerApp.getText("RegressionDialog_positiveResponseIs") );
		ButtonGroup positiveResponseGroup = new ButtonGroup();
		// Index 0 is the last-category button and index 1 the specified-category button, matching
		// the order of positiveResponseStrings.
		positiveResponseButtons = new JRadioButton[2];
		lastCategoryRadioButton = new JRadioButton( lastCategoryAction );
		// Selected by default, so the group always starts with one button chosen.
		lastCategoryRadioButton.setSelected(true);
		positiveResponseGroup.add(lastCategoryRadioButton);
		positiveResponseButtons[0] = lastCategoryRadioButton;
		specifiedCategoryRadioButton = new JRadioButton( specifiedCategoryAction );
		positiveResponseGroup.add(specifiedCategoryRadioButton);
		positiveResponseButtons[1] = specifiedCategoryRadioButton;
		specifiedCategoryComboBox = new JComboBox();
		// Matching the tolerance field's size keeps the second column lined up.
		specifiedCategoryComboBox.setPreferredSize(convergenceToleranceTextField.getPreferredSize());
		specifiedCategoryComboBox.setEditable(true);
		// Starts disabled to match the default last-category selection.
		specifiedCategoryComboBox.setEnabled(false);
		// Layout
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(0,0,0,35);
		optimizationPanel.add( maxIterationsLabel, constraints );
		constraints.gridx = 1;
		constraints.insets = new Insets(0,0,0,0);
		optimizationPanel.add( maxIterationsTextField, constraints );
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.insets = new Insets(0,0,0,35);
		optimizationPanel.add( convergenceToleranceLabel, constraints );
		constraints.gridx = 1;
		constraints.insets = new Insets(0,0,0,0);
		optimizationPanel.add( convergenceToleranceTextField, constraints );
		constraints.gridx = 0;
		constraints.gridy = 2;
		// The 10-pixel top gap sets the positive-response group apart from the fitting fields.
		constraints.insets = new Insets(10,0,0,0);
		optimizationPanel.add( positiveResponseLabel, constraints );
		constraints.gridy = 3;
		constraints.insets = new Insets(0,10,0,0);
		optimizationPanel.add( lastCategoryRadioButton, constraints );
		constraints.gridy = 4;
		constraints.insets = new Insets(0,10,0,10);
		optimizationPanel.add( specifiedCategoryRadioButton, constraints );
		constraints.gridx = 1;
		constraints.insets = new Insets(0,0,0,0);
		optimizationPanel.add(specifiedCategoryComboBox, constraints);
		
		return optimizationPanel;
	}
	
	public Vector createOtherTabs() {
		Vector panels = new Vector();
		// The prediction panel is created here, and restoreProperties and saveProperties use it.
		predictionPanel = new PredictionPanel();
		panels.add(predictionPanel);
		return panels;
	}
	
	private SetRolesPanel		setRolesPanel;
	private PredictionPanel		predictionPanel;
	private JCheckBox 			includeInterceptCheckBox;
	private JComboBox	 			weightsComboBox;
	private JTextField 			maxIterationsTextField;
	/**
	 * Written into the text field when the node has no saved maxIterations.
	 */
	private String					maxIterationsDefault = "10";
	private JTextField 			convergenceToleranceTextField;
	/**
	 * Written into the text field when the node has no saved convergenceTolerance.
	 */
	private String					convergenceToleranceDefault = "0.0001";
	private JRadioButton[]		positiveResponseButtons;
	private JRadioButton			lastCategoryRadioButton;
	private JRadioButton			specifiedCategoryRadioButton;
	private JComboBox				specifiedCategoryComboBox;
	/**
	 * Values stored under "probabilityFor", in the same order as positiveResponseButtons.
	 */
	private String[]				positiveResponseStrings = {"lastCategory","specifiedCategory"};
	/**
	 * Set by show(model, type): 1 selects linear behaviour and any other value selects logistic.
	 */
	private int						regressionType;
	/**
	 * REGRESSION and LOGISTIC_REGRESSION share the value 0, so tests against either constant are
	 * the same test.
	 */
	public static final int REGRESSION = 0;
	public static final int LOGISTIC_REGRESSION = 0;
	public static final int LINEAR_REGRESSION = 1;
	private AbstractAction  lastCategoryAction;
	private AbstractAction  specifiedCategoryAction;
	/**
	 * The one shared instance, created lazily by getInstance.
	 */
	private static AdaptiveRegressionDialog instance = null;
}
