/*
 * Settings dialog for a survival model node, built once and shared through getInstance. It shows a
 * main tab with a role panel and a row of strata and weights column pickers, an optimization tab
 * with iteration, tolerance, event-code and check-box fields, and a prediction tab.
 * restoreProperties fills every widget from the node model's XTProps and from the column metadata
 * of input port 0, and saveProperties writes them back under the same keys. The build methods
 * depend on order: the baseline-survival action has to exist before createOptimizationPanel wraps
 * it in a check box, and createOtherTabs reads setRolesPanel, which createOptionsPanel creates.
 * The columnsRestored flag links restore to save so that column choices are written only when the
 * combo boxes were really filled.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SurvivalDialog extends NodeDialog {
    public static final int COX_REGRESSION = 1;
    private SetSurvivalRolesPanel setRolesPanel;
    private PredictionPanel predictionPanel;
    private JPanel optimizationPanel;

    private JComboBox weightsComboBox;
    private JComboBox strataComboBox;
    private JTextField maxIterationsTextField;
    private JTextField convergenceToleranceTextField;
    private JTextField failureCodeTextField;
    private JTextField censorCodeTextField;
    private JCheckBox timeDependentCovariatesCheckBox;
    private JCheckBox computeBaselineSurvivalCheckBox;
    // true when the combo boxes were filled from the input metadata on the last restore
    private boolean columnsRestored = false;
    /**
     * Action behind the compute-baseline-survival check box; it is created in createActions and
     * handed to the check box's constructor, which also takes its label from it.
     */
    private AbstractAction computeBaselineSurvivalAction;

    /**
     * Creates the single shared dialog on the first call and returns that same object afterwards,
     * so widgets and the columnsRestored flag carry over from one use to the next and
     * restoreProperties must refill them each time.
     */
    public static SurvivalDialog getInstance() {
        if (instance == null) instance = new SurvivalDialog();
        return instance;
    }
    /**
     * Private so that getInstance is the only way to get the dialog; it starts at 510 by 500 with
     * a 475 by 500 minimum and can be resized.
     */
    private SurvivalDialog() {
        super();
        setSize(510, 500);
        setMinimumSize(new Dimension(475, 500));
        this.setResizable(true);
    }

    /**
     * Opens the dialog for the given model through show(ActivityNodeModel); survModelType is not
     * passed on, so every model type gets the same dialog.
     */
    public void show(ActivityNodeModel newModel, int survModelType) {
        show(newModel);
    }
    /**
     * The role and prediction panels restore themselves first, with the prediction panel given the
     * same argument 4 that saveProperties passes. The combo boxes are then rebuilt from the input
     * columns, and the other fields are read from XTProps with the class defaults as fallbacks.
     */
    public void restoreProperties() {
        super.restoreProperties();
        setRolesPanel.restoreProperties(getNodeModel());
        predictionPanel.restoreProperties(getNodeModel(), 4);
        XTProps props = getNodeModel().getXTProps();
        XTMetaData metaData = null;
        try {
        	// Column metadata comes from input port 0; if it cannot be read the combo boxes are
        	// left empty, their stored columns are kept on save, and the options below are restored.
        	metaData = getNodeModel().getInputMetaData(0);
        } catch (Exception e) {
            AcceleratorOptionPane.showOKDialog(this,
                    MinerApp.getText("NodeDialog_cannotRestoreProperties"),
                    MinerApp.getText("NodeDialog_propertiesNotRestored"), 
                    JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
        // Kept for saveProperties: when false, the combo boxes hold only the blank entry, and
        // writing them back would replace the stored column names with empty strings.
        columnsRestored = (metaData != null);

        // Load comboboxes:
        // Just continuous vars for weights; continuous and categorical for Strata.
   		weightsComboBox.removeAllItems();
   		// The blank first entry stands for no column; addItem on an empty combo box also selects
   		// it, which matters for the restore below.
   		weightsComboBox.addItem("");
   		strataComboBox.removeAllItems();
   		strataComboBox.addItem("");
   		// With no metadata an empty list is used, so the loop never calls metaData, which is null
   		// in that case.
   		Vector columnNames = columnsRestored ? metaData.getColumnNames() : new Vector();
   		int cnSize = columnNames.size();
   		for (int i = 0; i < cnSize; i++) {
   			String cName = (String) columnNames.get(i);
   			// A continuous column can be both weight and stratum, a categorical one only a
   			// stratum, and columns of any other type go into neither box. Example: age
   			// (continuous), sex (categorical) and a third column of neither type give strata ["",
   			// age, sex] and weights ["", age].
   			if (metaData.isContinuousColumn(cName)) {
   				strataComboBox.addItem(cName);
   				weightsComboBox.addItem(cName);
   			} else if (metaData.isCategoricalColumn(cName)) {
   				strataComboBox.addItem(cName);
	   		}
		}
   		
   		// Restore weights field selection
   		String val = props.getValue("weightedColumn", "");
   		// If the stored name is not among the items, the non-editable combo box keeps its current
   		// selection, which is the blank entry added first.
   		weightsComboBox.setSelectedItem(val);
   		// Restore stratified selection
   		val = props.getValue("strataColumn", "");
   		strataComboBox.setSelectedItem(val);

        failureCodeTextField.setText(props.getValue(FAILURE_CODE_ATTRIBUTE_TAG,
                failureCodeDefault));
        censorCodeTextField.setText(props.getValue(RIGHT_CENSOR_CODE_ATTRIBUTE_TAG,
                rightCensorCodeDefault));
        maxIterationsTextField.setText(props.getValue("maxIterations",
                maxIterationsDefault));
        convergenceToleranceTextField.setText(props.getValue("convergenceTolerance",
                convergenceToleranceDefault));
        timeDependentCovariatesCheckBox.setSelected(props.getBoolean(
            "timeDependentCovariates", timeDependentCovariatesDefault));
        computeBaselineSurvivalCheckBox.setSelected(props.getBoolean(
            "computeSurvival", computeBaselineSurvivalDefault));
    }
    /**
     * Writes the widgets back in the same order restoreProperties reads them. Text fields are
     * stored as typed, with no parsing or range check here.
     */
    public void saveProperties() throws NodeDialog.DialogException {
        super.saveProperties();
        setRolesPanel.saveProperties(getNodeModel());
        predictionPanel.saveProperties(getNodeModel(),
                4);
        XTProps props = getNodeModel().getXTProps();

        // A blank selection is saved as the empty string, which restoreProperties maps back to the
        // blank entry on the next restore.
        if (columnsRestored) {
            props.set("weightedColumn", (String) weightsComboBox.getSelectedItem());
            props.set("strataColumn", (String) strataComboBox.getSelectedItem());
        }
        props.set(FAILURE_CODE_ATTRIBUTE_TAG, failureCodeTextField.getText());
        props.set(RIGHT_CENSOR_CODE_ATTRIBUTE_TAG, censorCodeTextField.getText());
        props.set("maxIterations", maxIterationsTextField.getText());
        props.set("convergenceTolerance", convergenceToleranceTextField.getText());
        props.set("timeDependentCovariates", 
            timeDependentCovariatesCheckBox.isSelected());
        props.set("computeSurvival", 
            computeBaselineSurvivalCheckBox.isSelected());
    }
    /**
     * Extends createActions to add computeBaselineSurvivalAction
     */
    public void createActions() {
        super.createActions();
        // When clicked, the action reads the check box's new state and switches survival output on
        // the prediction panel to match. It needs predictionPanel, created in createOtherTabs, to
        // exist by the time the user clicks.
        computeBaselineSurvivalAction = new AbstractAction(
            MinerApp.getText("SurvivalDialog_compute_baseline_survival")) {
            public void actionPerformed (ActionEvent e) {
                predictionPanel.setEnabledSurvival(computeBaselineSurvivalCheckBox.isSelected());
            }
        };
    }
    /**
     * Builds the main tab with the role panel in the centre and a titled options row below it. The
     * role panel is given the string column type through setExcludedColumnType. The options row
     * holds the strata and weights combo boxes, which restoreProperties fills later.
     */
    public JPanel createOptionsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        setRolesPanel = new SetSurvivalRolesPanel();
        setRolesPanel.setExcludedColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new GridBagLayout());
        optionsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("RegressionDialog_options")),
            BorderFactory.createEmptyBorder(5,5,5,5)));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        // All four components go in row 0 with gridx RELATIVE, so each is placed right after the
        // previous one: strata label, strata box (5 cells), weights label, weights box (5 cells).
        constraints.gridy = 0;

		JLabel label1 = new JLabel(MinerApp.getText("SurvivalDialog_Strata_text"));
		strataComboBox = new JComboBox();
		label1.setDisplayedMnemonic('s');
		label1.setLabelFor(strataComboBox);
		optionsPanel.add(label1, constraints);

		constraints.insets = new Insets(0,5,0,0);
		
		// Only the combo boxes get weightx 1.0, so spare width is split between them and the
		// labels keep their preferred size.
		constraints.weightx = 1.0;
		constraints.gridwidth = 5;        
		constraints.gridx = GridBagConstraints.RELATIVE;
		optionsPanel.add(strataComboBox, constraints);

		JLabel label2 = new JLabel(MinerApp.getText("RegressionDialog_weights"));
		weightsComboBox = new JComboBox();
		label2.setDisplayedMnemonic('w');
		label2.setLabelFor(weightsComboBox);
		// The wider 20-pixel left inset separates the weights pair from the strata pair.
		constraints.insets = new Insets(0, 20, 0, 0);
		constraints.weightx = 0.0;
		constraints.gridwidth = 1;
		optionsPanel.add(label2, constraints);

		constraints.insets = new Insets(0,5,0,0);
		constraints.weightx = 1.0;
		constraints.gridwidth = 5;        
		optionsPanel.add(weightsComboBox, constraints);
		
       panel.add(setRolesPanel, BorderLayout.CENTER);
        panel.add(optionsPanel, BorderLayout.SOUTH);
        return panel;
    }
    /**
     * Hook called with the new value whenever the role panel fires an eventVariableChange property
     * change; in this class it does nothing.
     */
    public void eventVariableChanged(String name) { }
    /**
     * returns a Vector of extra panels
     */
    public Vector createOtherTabs() {
        // Returns the optimization tab first, then the prediction tab; setRolesPanel must already
        // exist from createOptionsPanel, or the listener registration below fails.
        Vector panels = new Vector();
        optimizationPanel = createOptimizationPanel();
        setRolesPanel.addPropertyChangeListener("eventVariableChange",
            new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                eventVariableChanged((String) e.getNewValue());
            }
        });
        panels.add(optimizationPanel);
        predictionPanel = new PredictionPanel();
        panels.add(predictionPanel);
        return panels;
    }
    /**
     * Two-column grid: labels in column 0 and fields in column 1. Rows 0 to 4 hold iterations,
     * tolerance, an event-codes heading, failure code and censor code, and rows 5 and 6 hold the
     * two check boxes. The last row absorbs the spare height, which keeps the earlier rows at the
     * top.
     */
    protected JPanel createOptimizationPanel() {
        optimizationPanel = new JPanel(new GridBagLayout());
        optimizationPanel.setName(MinerApp.getText("RegressionDialog_options"));
        optimizationPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(
            MinerApp.getText("RegressionDialog_fittingOptions")),
            BorderFactory.createEmptyBorder(5,5,5,5)));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        JLabel label = new JLabel(MinerApp.getText(
            "RegressionDialog_maximumIterations"));
        maxIterationsTextField = new JTextField(10);
        // Iterations, failure code and censor code use InputIntegerDoc, and the tolerance field
        // uses InputDoubleDoc.
        maxIterationsTextField.setDocument(new InputIntegerDoc());
        label.setDisplayedMnemonic('m');
        label.setLabelFor(maxIterationsTextField);
        optimizationPanel.add(label, constraints);

        constraints.gridx = 1;
        constraints.insets = new Insets(0,15,0,0);
        constraints.weightx = 1.0;
        optimizationPanel.add(maxIterationsTextField, constraints);

        label = new JLabel(MinerApp.getText(
            "RegressionDialog_convergenceTolerance"));
        convergenceToleranceTextField = new JTextField(10);
        convergenceToleranceTextField.setDocument(new InputDoubleDoc());
        label.setDisplayedMnemonic('t');
        label.setLabelFor(convergenceToleranceTextField);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.insets = new Insets(0,0,0,0);
        constraints.weightx = 0.0;
        optimizationPanel.add(label, constraints);

        constraints.gridx = 1;
        constraints.insets = new Insets(0,15,0,0);
        constraints.weightx = 1.0;
        optimizationPanel.add(convergenceToleranceTextField, constraints);

		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.insets = new Insets(5,0,0,0);
		constraints.weightx = 0.0;
		optimizationPanel.add(new JLabel(MinerApp.getText("SurvivalDialog_event_codes")), constraints);
	
        label = new JLabel(MinerApp.getText("SurvivalDialog_failure_death"));
        failureCodeTextField = new JTextField(10);
		failureCodeTextField.setDocument(new InputIntegerDoc());
        label.setDisplayedMnemonic('f');
        label.setLabelFor(failureCodeTextField);
        constraints.gridx = 0;
        constraints.gridy = 3;
        // The failure and censor labels are indented 10 pixels so they sit under the event-codes
        // heading in row 2.
        constraints.insets = new Insets(0,10,0,0);
        constraints.weightx = 0.0;
        optimizationPanel.add(label, constraints);

        constraints.gridx = 1;
        constraints.insets = new Insets(0,15,0,0);
        constraints.weightx = 1.0;
        optimizationPanel.add(failureCodeTextField, constraints);

        label = new JLabel(MinerApp.getText("SurvivalDialog_censored"));
        censorCodeTextField = new JTextField(10);
		censorCodeTextField.setDocument(new InputIntegerDoc());
        label.setDisplayedMnemonic('c');
        label.setLabelFor(censorCodeTextField);
        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.insets = new Insets(0,10,0,0);
        constraints.weightx = 0.0;
        optimizationPanel.add(label, constraints);

        constraints.gridx = 1;
        constraints.insets = new Insets(0,15,0,0);
        constraints.weightx = 1.0;
        optimizationPanel.add(censorCodeTextField, constraints);

		timeDependentCovariatesCheckBox = new JCheckBox(
		    MinerApp.getText("SurvivalDialog_time_dependent_covariate"));
	    timeDependentCovariatesCheckBox.setMnemonic('t');
	    constraints.gridx = 0;
	    constraints.gridy = 5;
	    constraints.insets = new Insets(0,0,0,0);
	    constraints.weightx = 0.0;
	    optimizationPanel.add(timeDependentCovariatesCheckBox, constraints);

		// Built from computeBaselineSurvivalAction, so its text comes from the action and a click
		// runs that action's actionPerformed; the action must already exist when this line runs.
		computeBaselineSurvivalCheckBox = new JCheckBox(computeBaselineSurvivalAction);
	    computeBaselineSurvivalCheckBox.setMnemonic('s');
	    constraints.gridx = 0;
	    constraints.gridy = 6;
	    constraints.insets = new Insets(0,0,175,0); // bottom padding
	    constraints.weightx = 0.0;
	    constraints.weighty = 1.0; // grab space
	    optimizationPanel.add(computeBaselineSurvivalCheckBox, constraints);

        return optimizationPanel;
    }
    /**
     * The text defaults are strings because they are passed to props.getValue in place of stored
     * text values.
     */
    public static String maxIterationsDefault = "10";
    public static String convergenceToleranceDefault = "0.0001";
    public static String failureCodeDefault = "1";
    public static String rightCensorCodeDefault = "0";
    /**
     * Check-box defaults: time-dependent covariates off, baseline survival on.
     */
    private boolean timeDependentCovariatesDefault = false;
    private boolean computeBaselineSurvivalDefault = true;
    /**
     * Property keys for the two event codes, used by both restoreProperties and saveProperties;
     * the other keys are written inline as literals.
     */
    public static String FAILURE_CODE_ATTRIBUTE_TAG = "failureCode";
    public static String RIGHT_CENSOR_CODE_ATTRIBUTE_TAG = "rightCensorCode";
    private static SurvivalDialog instance = null;
}
