package com.dorvilix.miner.graphdlg.controls;

/**
 * Combo box for selecting the distribution in distribution-based dialogs.
 */
public class MinerDistributionComboBox extends MinerComboBox
{
    public MinerDistributionComboBox()
    {
        // The choices are the shared name list of the parameter group, so combo entries and
        // enable-map keys always match.
        super("Distribution:", 'I', MinerDistributionParameterGroup.getDistributionNames());
        // Starts on "normal", so the parameter group enables Mean and Std. Deviation at first.
        this.setValue("normal");
        this.setEditable(false);
    }
}
