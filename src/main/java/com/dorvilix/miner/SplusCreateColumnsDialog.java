package com.dorvilix.miner;

/**
 * Hands out one shared create-columns dialog, creating it on first use.
 */
public class SplusCreateColumnsDialog extends CreateColumnsDialog {
    public static SplusCreateColumnsDialog getSplusCreateColumnsDialogInstance() {
        if(instance == null) 
            instance = new SplusCreateColumnsDialog();
        return instance;
    }
    public ExistingColumnInformationPanel createExistingColumnInformationPanel() {
        // Builds the column panel with the same sizes plus an extra argument of 2.
        ExistingColumnInformationPanel existVarPanel = new ExistingColumnInformationPanel(false,400,100,2);
        return existVarPanel;

    }
    private static SplusCreateColumnsDialog instance = null;
}
