/*
 * Singleton properties dialog for predictable S-PLUS script nodes; it adds a Predict tab after the
 * inherited script tabs. The tab holds a predict script editor and a fixed choice of model output
 * type. restoreProperties copies the predictScript and modelOutputType properties into these
 * controls, and saveProperties writes them back. Both rely on the fields that getPredictTab
 * assigns, so createOtherTabs must have built the tab first.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class SplusPredictableDialog extends SplusScriptDialog
{
	  public static SplusScriptDialog getInstance()
	  {
	      // The dialog is created on the first call and reused after that, so one instance serves
	      // every node and restoreProperties must refill it for each node shown.
	      if (instance == null)
	      {
	          instance = new SplusPredictableDialog();
	      }
	      
	      return instance;
	  }

	  
    private SplusPredictableDialog()
    {
    		
    }
    
    /**
     * Sets Input fields from Node Model to corresponding locations in GUI
     */
    
    public void restoreProperties()
    {
        super.restoreProperties();
        XTProps props = getNodeModel().getXTProps();
        predictTextArea.setText(props.getValue("predictScript"));
        // The caret is reset so that a long script is shown from its first line.
        predictTextArea.setCaretPosition(0);

        // gather data from props and set in comboboxes
        
        modelOutputTypeComboBox.setSelectedItem(props.getValue("modelOutputType"));
    }
    
    /**
     * Saves Input Values from the GUI to the Node Model
     */
    
    public void saveProperties()
    throws NodeDialog.DialogException
    {
        super.saveProperties();
        XTProps props = getNodeModel().getXTProps();
        props.set("predictScript", predictTextArea.getText());

        // The combo box is not editable and is built from five fixed types, so it starts with the
        // first type selected and ignores unknown saved values. A selection is therefore always
        // present to save.
        props.set("modelOutputType", modelOutputTypeComboBox.getSelectedItem().toString());
    }
    
    /**
     * Adds the predict script tab to the inherited tabs
     */
    
    public Vector createOtherTabs()
    {
    	    // Appending after the inherited tabs makes Predict the last tab.
    	    Vector vec = super.createOtherTabs();
    	    vec.add(getPredictTab());
    	    return vec;
    }
    
    /**
     * Creates the Predict Tab with the predict script and model output type
     */
    
    private JPanel getPredictTab()
    {
        

        predictTextArea = new JTextArea();
        JPanel predictScriptTab = getScriptPanel(predictTextArea);
        predictScriptTab.setName(MinerApp.getText("SplusPredictableDialog_predictTabLabel"));
        
        JPanel modelOutputTypePanel = new JPanel(new GridBagLayout());
        modelOutputTypePanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(MinerApp.getText("SplusPredictableDialog_modelOutputTypePanel")),
                       BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        JLabel modelOutputTypeLabel = new JLabel(MinerApp.getText("SplusPredictableDialog_modelOutputType"));
        modelOutputTypeComboBox = new JComboBox(MODEL_OUTPUT_TYPES); 
        modelOutputTypeComboBox.setEditable(false);
        
        //Assemble the components into panels
        Insets indent = new Insets(0,15,0,0);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 0.0;
        
        modelOutputTypePanel.add(modelOutputTypeLabel, constraints);
        // The combo box goes in the second column, takes all of the extra width, and is indented
        // 15 pixels from its label.
        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.insets = indent;
        modelOutputTypePanel.add(modelOutputTypeComboBox, constraints);
        
        // The output type panel sits below the script editor, in the south region of the tab.
        predictScriptTab.add(modelOutputTypePanel, BorderLayout.SOUTH);

        return predictScriptTab;
    }
    
    private static SplusPredictableDialog instance = null;

    private JTextArea predictTextArea;
    private JComboBox modelOutputTypeComboBox;
    /**
     * These are the values stored under modelOutputType. SplusPredictableNodeModel falls back to
     * "regression" when none has been saved.
     */
    private static final String[] MODEL_OUTPUT_TYPES = {"regression", "classification", "cluster", "dimensionReduction", "survival"};
}
