/*
 * Singleton Swing dialog that edits a regression node's settings, with a linear and a logistic
 * layout. show(model, type) records the type, sets which column type the dependent role accepts,
 * and inserts or removes a model-fitting tab. restoreProperties fills the widgets from the node's
 * XTProps and input metadata, and saveProperties writes them back. The columnsRestored flag links
 * the two: when metadata could not be read, the weight and category boxes hold nothing real, so
 * their stored values are kept on save. In logistic mode a dependent-role change in the roles
 * panel refills the category box with that column's levels.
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
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * createActions must run before createOptionsPanel, and createOtherTabs before any restore or
 * save, because each later step uses fields the earlier one sets.
 */
public class RegressionDialog extends NodeDialog {
    
    /**
     * Lazily creates the one shared dialog; later calls return the same object, so fields such as
     * regressionType and columnsRestored carry over from the previous node.
     */
    public static RegressionDialog getInstance() {
        if( instance == null ) {
            instance = new RegressionDialog();
        }
        return instance;
    }
    
    /**
     * The minimum width is 35 pixels below the starting width, so the dialog can be narrowed a
     * little but never made shorter than 500.
     */
    private RegressionDialog() {
        
        setSize(510, 500);
        setMinimumSize(new Dimension(475, 500));
        setResizable(true);
    }
    
    /**
     * Does nothing when newModel is null. The type is stored before show(newModel) so anything in
     * that call reading regressionType sees the new value; linear wants a continuous dependent
     * column, every other type a categorical one.
     */
    public void show(ActivityNodeModel newModel, int regressionType) {
        if (newModel != null) {
            this.regressionType = regressionType;
            if (regressionType == LINEAR_REGRESSION)
                setRolesPanel.changeDependentType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
            else
                setRolesPanel.changeDependentType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
            show(newModel);
            
            // More than three tabs is taken to mean an earlier logistic show left the
            // fitting-options tab in, so linear mode removes it at optionsTab; other types insert
            // it at that index.
            if (regressionType == LINEAR_REGRESSION) {
                if (tabbedPane.getTabCount() > 3)
                    tabbedPane.removeTabAt(optionsTab);
            }
            else
                tabbedPane.add(optimizationPanel, optionsTab);
        }
    }
    
    /**
     * The prediction panel gets 1 for logistic and 0 for any other type.
     */
    public void restoreProperties() {
        super.restoreProperties();
        setRolesPanel.restoreProperties(getNodeModel());
        predictionPanel.restoreProperties(getNodeModel(),
                        (regressionType==LOGISTIC_REGRESSION)? 1 : 0);
        
        XTProps props = getNodeModel().getXTProps();
        XTMetaData metaData = null;
        // Without input metadata, neither the weight list nor the category levels can be built.
        // The user is told, the stored weight and category are kept on save, and the remaining
        // fields are restored.
        try {
            metaData = getNodeModel().getInputMetaData(0);
        } catch (Exception e) {
            AcceleratorOptionPane.showOKDialog(this,
                    MinerApp.getText("NodeDialog_cannotRestoreProperties"),
                    MinerApp.getText("NodeDialog_propertiesNotRestored"),
                    0);
            e.printStackTrace();
        }
        // Read by saveProperties to decide whether the weight and category boxes may overwrite
        // stored values.
        columnsRestored = (metaData != null);
        
        //retrieve whether intercept is to be included
        includeInterceptCheckBox.setSelected(props.getBoolean("includeIntercept", true));
        
        //retrieve the column to act as weight
        weightsComboBox.removeAllItems();
        // The blank first entry stands for no weight column and becomes the selection by default.
        weightsComboBox.addItem("");
        // With no metadata the list is empty, so the loop never touches the null metaData.
        Vector columnNames = columnsRestored ? metaData.getColumnNames() : new Vector();
        int cnSize = columnNames.size();
        for (int i=0; i < cnSize; i++) {
            String cName = (String)columnNames.get(i);
            if (metaData.isContinuousColumn(cName))
                weightsComboBox.addItem(cName);
        }
        // This box is not editable, so setSelectedItem ignores a name that is not listed; a stored
        // column that is gone or no longer continuous leaves the blank entry selected.
        String weight = props.getValue("weightedColumn", "");
        weightsComboBox.setSelectedItem(weight);
        
        if (regressionType == LOGISTIC_REGRESSION) {
            //retrieve model fitting options
            maxIterationsTextField.setText(props.getValue("maxIterations", maxIterationsDefault));
            convergenceToleranceTextField.setText(props.getValue("convergenceTolerance", convergenceToleranceDefault));
            // Defaults to lastCategory. doClick fires the button's action, which enables or
            // disables the category box to match; a stored value matching neither string leaves
            // the buttons unchanged.
            String positiveResponseString = props.getValue("probabilityFor", positiveResponseStrings[0]);
            for (int i=0; i<positiveResponseStrings.length; i++) {
                if(positiveResponseStrings[i].equals(positiveResponseString)) {
                    positiveResponseButtons[i].setSelected(true);
                    positiveResponseButtons[i].doClick();
                    break;
                }
            }
            
            //retrieve the dependent variable
            String dependentString = null;
            // Names and roles are index-aligned lists. There is no break, so if several columns
            // carry the dependent role the last wins; with none, dependentString stays null and
            // dependentChanged falls back to the first dependent field in the metadata.
            Vector propNames = props.getSubProperties("columnRoles");
            Vector propRoles = props.getSubPropertyValues("columnRoles");
            for (int i=0; i<propRoles.size(); i++) {
                if ( ((String)propRoles.get(i)).equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG) )
                    dependentString = (String)propNames.get(i);
            }
            
            // The metadata already loaded is passed in so dependentChanged does not fetch it a
            // second time. Without metadata there are no levels, so the box is only emptied.
            if (columnsRestored)
                dependentChanged(dependentString, metaData);
            else
                specifiedCategoryComboBox.removeAllItems();
            
            //if the last category is the positive response, then we are done
            int length = specifiedCategoryComboBox.getItemCount();
            // With last category chosen, the last level is selected, the stored specifiedCategory
            // is not read, and the box is disabled; for levels no and yes, index 1, yes, is
            // selected.
            if (positiveResponseButtons[0].isSelected()) {
                if(length>0)
                    specifiedCategoryComboBox.setSelectedIndex(length-1);
                specifiedCategoryComboBox.disable();
                return;
            }
            
            //else, try selecting a specified category
            String specifiedCategoryString = props.getValue("specifiedCategory", "");
            boolean addNewEntry = true;
            for(int i=0; i<length; i++) {
                if(specifiedCategoryString.equals(specifiedCategoryComboBox.getItemAt(i))) {
                    specifiedCategoryComboBox.setSelectedIndex(i);
                    addNewEntry = false;
                    break;
                }
            }
            //the new category gets added as last item
            if(addNewEntry) {
                // The box is editable, so a stored value that is not a level, such as maybe
                // against no and yes, is appended at index 2 and found by the scan over length + 1
                // items. Without metadata length is 0 and the stored value becomes the only item.
                specifiedCategoryComboBox.addItem(specifiedCategoryString);
                for(int i=0; i<length+1; i++) {
                    if(specifiedCategoryString.equals(specifiedCategoryComboBox.getItemAt(i))) {
                        specifiedCategoryComboBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
            
        }
    }
    
    public void saveProperties() throws DialogException {
        super.saveProperties();
        setRolesPanel.saveProperties(getNodeModel());
        predictionPanel.saveProperties(getNodeModel(),
                        (regressionType==LOGISTIC_REGRESSION)? 1 : 0);
        
        // When columnsRestored is false, weightedColumn and specifiedCategory are not written, so
        // the values already stored survive.
        XTProps props = getNodeModel().getXTProps();
        
        //save whether intercept is to be included
        props.set("includeIntercept", includeInterceptCheckBox.isSelected());
        
        //save the column to act as weight
        if (columnsRestored)
            props.set("weightedColumn", (String)weightsComboBox.getSelectedItem());
        
        if (regressionType == LOGISTIC_REGRESSION) {
            //save model fitting options
            props.set("maxIterations", maxIterationsTextField.getText());
            props.set("convergenceTolerance", convergenceToleranceTextField.getText());

            // Takes the stored string of the selected button, index-aligned with
            // positiveResponseStrings; empty only if no button is selected.
            String positiveResponseString = "";
            for (int i=0; i<positiveResponseButtons.length; i++) {
                if(positiveResponseButtons[i].isSelected()) {
                    positiveResponseString = positiveResponseStrings[i];
                    break;
                }
            }
            props.set("probabilityFor", positiveResponseString);
            if (columnsRestored)
                props.set("specifiedCategory", (String)specifiedCategoryComboBox.getSelectedItem());
        }
    }
    
    private void dependentChanged(String newDependent) {
        dependentChanged(newDependent, null);
    }
    
    /**
     * A non-null md is used as is; otherwise the metadata is fetched, and on failure the user is
     * told and the box keeps its items. A null newDependent means the first field with the
     * dependent role. An empty level list yields one blank entry, so after a successful call the
     * box is never empty.
     */
    private void dependentChanged(String newDependent, XTMetaData md) {
        XTMetaData metaData = md;
        if(metaData == null) {
            try {
                metaData = getNodeModel().getInputMetaData(0);
            } catch (Exception e) {
                AcceleratorOptionPane.showOKDialog(this,
                        MinerApp.getText("NodeDialog_cannotRestoreProperties"),
                        MinerApp.getText("NodeDialog_propertiesNotRestored"),
                        0);
                e.printStackTrace();
                e.printStackTrace();
                return;
            }
        }
        Vector levels = new Vector();
        specifiedCategoryComboBox.removeAllItems();
        if (newDependent != null)
            levels = metaData.getCategoricalDataFieldLevels(newDependent);
        else {
            Vector dependents = metaData.getDataFieldsWithRole(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
            if (!dependents.isEmpty())
                levels = metaData.getCategoricalDataFieldLevels((String)dependents.get(0));
        }
        if (levels.isEmpty())
            specifiedCategoryComboBox.addItem("");
        else
            for (int i=0; i<levels.size(); i++)
                specifiedCategoryComboBox.addItem((String)levels.get(i));
    }
    
    /**
     * Both actions only toggle whether the category box can be used. They drive the radio buttons,
     * so clicking one, or doClick in restoreProperties, applies the change.
     */
    public void createActions() {
        super.createActions();
        lastCategoryAction = new AbstractAction(MinerApp.getText("RegressionDialog_forLastCategory")) {
            public void actionPerformed( ActionEvent e ) {
                specifiedCategoryComboBox.setEnabled(false);
            }
        };
        specifiedCategoryAction = new AbstractAction(MinerApp.getText("RegressionDialog_forSpecifiedCategory")) {
            public void actionPerformed( ActionEvent e ) {
                specifiedCategoryComboBox.setEnabled(true);
            }
        };
    }
    
    public JPanel createOptionsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        
        setRolesPanel = new SetRolesPanel(okAction);
        setRolesPanel.setExcludedColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
        // Only logistic mode reacts, since the category box and prediction panel depend on the
        // dependent column's levels; the event's new value is that column's name.
        setRolesPanel.addPropertyChangeListener("dependentChange",
                new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (regressionType == LOGISTIC_REGRESSION) {
                    predictionPanel.dependentChanged((String)e.getNewValue());
                    dependentChanged((String)e.getNewValue());
                }
            }
        });
        
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new GridBagLayout());
        optionsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(MinerApp.getText("RegressionDialog_options")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        
        includeInterceptCheckBox = new JCheckBox(MinerApp.getText("RegressionDialog_includeIntercept"));
        includeInterceptCheckBox.setMnemonic('n');
        
        JLabel contrastTypeLabel = new JLabel(MinerApp.getText("RegressionDialog_weights"));
        weightsComboBox = new JComboBox();
        contrastTypeLabel.setDisplayedMnemonic('w');
        contrastTypeLabel.setLabelFor(weightsComboBox);
        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = 0;
        constraints.weightx = 1;
        optionsPanel.add(includeInterceptCheckBox, constraints);
        constraints.gridx = 2;
        optionsPanel.add(contrastTypeLabel, constraints);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(0, 72, 0, 0);
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.gridwidth = 2;
        // gridx is still 2, so the box shares the label's column and spans two; the 72-pixel left
        // inset offsets it from the label's start.
        optionsPanel.add(weightsComboBox, constraints);
        
        // Built even in linear mode so show(model, type) can insert it as a tab later.
        optimizationPanel = createOptimizationPanel();
        
        panel.add(setRolesPanel, BorderLayout.CENTER);
        panel.add(optionsPanel, BorderLayout.SOUTH);
        return panel;
    }
    
    protected JPanel createOptimizationPanel() {
        optimizationPanel = new JPanel(new GridBagLayout());
        // JTabbedPane.add(component, index) titles the tab with the component's name, so this sets
        // the tab label.
        optimizationPanel.setName(MinerApp.getText("RegressionDialog_options"));
        optimizationPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(MinerApp.getText("RegressionDialog_fittingOptions")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        
        JLabel maxIterationsLabel = new JLabel(MinerApp.getText("RegressionDialog_maximumIterations"));
        maxIterationsTextField = new JTextField(10);
        maxIterationsTextField.setDocument(new InputIntegerDoc());
        maxIterationsLabel.setDisplayedMnemonic('m');
        maxIterationsLabel.setLabelFor(maxIterationsTextField);
        
        JLabel convergenceToleranceLabel = new JLabel(MinerApp.getText("RegressionDialog_convergenceTolerance"));
        convergenceToleranceTextField = new JTextField(10);
        convergenceToleranceTextField.setDocument(new InputDoubleDoc());
        convergenceToleranceLabel.setDisplayedMnemonic('t');
        convergenceToleranceLabel.setLabelFor(convergenceToleranceTextField);
        
        JLabel positiveResponseLabel = new JLabel(MinerApp.getText("RegressionDialog_positiveResponseIs"));
        ButtonGroup positiveResponseGroup = new ButtonGroup();
        // Index 0 is last category and 1 specified category, matching positiveResponseStrings. The
        // group allows one selection and starts on last category, which is why the category box
        // starts disabled.
        positiveResponseButtons = new JRadioButton[2];
        lastCategoryRadioButton = new JRadioButton(lastCategoryAction);
        lastCategoryRadioButton.setMnemonic('f');
        lastCategoryRadioButton.setSelected(true);
        positiveResponseGroup.add(lastCategoryRadioButton);
        positiveResponseButtons[0] = lastCategoryRadioButton;
        specifiedCategoryRadioButton = new JRadioButton(specifiedCategoryAction);
        specifiedCategoryRadioButton.setMnemonic('p');
        positiveResponseGroup.add(specifiedCategoryRadioButton);
        positiveResponseButtons[1] = specifiedCategoryRadioButton;
        specifiedCategoryComboBox = new JComboBox();
        // Copies the tolerance field's preferred size so the box lines up with the text fields
        // above.
        specifiedCategoryComboBox.setPreferredSize(convergenceToleranceTextField.getPreferredSize());
        specifiedCategoryComboBox.setEditable( true );
        specifiedCategoryComboBox.setEnabled(false);
        
        // Rows 0 to 4 put labels and radio buttons in column 0 and inputs in column 1 with a
        // 15-pixel gap; insets and weightx are reset each row because one constraints object is
        // reused.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        optimizationPanel.add(maxIterationsLabel, constraints);
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 15, 0, 0);
        constraints.weightx = 1;
        optimizationPanel.add(maxIterationsTextField, constraints);
        
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.weightx = 0;
        optimizationPanel.add(convergenceToleranceLabel, constraints);
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 15, 0, 0);
        constraints.weightx = 1;
        optimizationPanel.add(convergenceToleranceTextField, constraints);
        
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.weightx = 0;
        optimizationPanel.add(positiveResponseLabel, constraints);
        constraints.gridy = 3;
        constraints.insets = new Insets(0, 15, 0, 0);
        optimizationPanel.add(lastCategoryRadioButton, constraints);
        constraints.gridy = 4;
        optimizationPanel.add(specifiedCategoryRadioButton, constraints);
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 15, 0, 0);
        constraints.weightx = 1;
        // The last cell takes all spare height, keeping the rows packed at the top.
        constraints.weighty = 1;
        optimizationPanel.add(specifiedCategoryComboBox, constraints);
        
        return optimizationPanel;
    }
    
    /**
     * restoreProperties and saveProperties use predictionPanel, so this must run before them.
     */
    public Vector createOtherTabs() {
        Vector panels = new Vector();
        predictionPanel = new PredictionPanel();
        panels.add(predictionPanel);
        return panels;
    }
    
    /**
     * Tab index where show(model, type) inserts or removes the fitting-options tab.
     */
    private int optionsTab = 1;
    private JPanel optimizationPanel;
    private JCheckBox includeInterceptCheckBox;
    private JComboBox weightsComboBox;
    // true when the weight and category boxes were filled from the input metadata
    private boolean columnsRestored = false;
    private JTextField maxIterationsTextField;
    private JTextField convergenceToleranceTextField;
    private String maxIterationsDefault = "10";
    private String convergenceToleranceDefault = "0.0001";
    private JRadioButton[] positiveResponseButtons;
    private JRadioButton lastCategoryRadioButton;
    private JRadioButton specifiedCategoryRadioButton;
    private JComboBox specifiedCategoryComboBox;
    /**
     * Values stored under probabilityFor.
     */
    private String[] positiveResponseStrings = { "lastCategory", "specifiedCategory" };
    /**
     * Set by show(model, type); before the first call it is 0, the logistic value.
     */
    private int regressionType;
    
    /**
     * REGRESSION and LOGISTIC_REGRESSION share 0, so either one takes the logistic paths.
     */
    public final static int REGRESSION = 0;
    public final static int LOGISTIC_REGRESSION = 0;
    public final static int LINEAR_REGRESSION = 1;
    private AbstractAction lastCategoryAction;
    private AbstractAction specifiedCategoryAction;
    private SetRolesPanel setRolesPanel;
    private PredictionPanel predictionPanel;
    
    private static RegressionDialog instance = null;
    
}
