package com.dorvilix.miner;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Prediction Dialog - concrete version of prediction node dialog
 */
public class PredictionDialog extends NodeDialog {
    private static PredictionDialog instance = null;
    private PredictionPanel predictionPanel;
    private int modelType;

    /**
     * @return singleton instance of this dialog 
     */
    public static PredictionDialog getInstance() 
    {
        // Lazily created singleton; not guarded against concurrent first calls.
        if (instance == null)
            instance = new PredictionDialog();

        return instance;
    }

    /**
     * Constructor
     */
    private PredictionDialog() {
        Dimension min = new Dimension(450, 525);
        setMinimumSize(min);
        setSize(min);
    }    

    /** 
     * Restore properties from node model and back into dlg controls.
     */
    public void restoreProperties() {

        super.restoreProperties();
        // Base properties are restored first, then the panel's model-specific ones.
        predictionPanel.restoreProperties(getNodeModel(), modelType);
    }

    /**
     * Save the properties in the dialog back to the Node Model
     */
    public void saveProperties() throws NodeDialog.DialogException {

        super.saveProperties();
        predictionPanel.saveProperties(getNodeModel(), modelType);
    }

    /** 
     * Make sure that the change in model type is visible to the panel
     */
    public void show(ActivityNodeModel newModel, int modelType) 
    {
        // modelType must be set before show, since restoreProperties reads it while the dialog
        // opens.
        this.modelType = modelType;
        this.show(newModel);
    }

    /**
     * create the options panel
     */
    public JPanel createOptionsPanel()
    {
        // The panel is made here, so restore and save need this method to have run before them.
        predictionPanel = new PredictionPanel(true);

        return predictionPanel;
    }         
}
