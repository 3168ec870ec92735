package com.dorvilix.miner.graphdlg.controls;

import java.awt.Dimension;

/**
 * MinerWideComboBox is a MinerComboBox whose combo box takes the width
 * of a full control line.
 */
public class MinerWideComboBox extends MinerComboBox
{
    public MinerWideComboBox(String text, char mnemonic, String[] listData)
    {
        super(text, mnemonic, listData);
        // Full line width at one label's height, set only after super has created comboBox.
        Dimension wide = new Dimension(fullDimension.width, labelDimension.height);
        comboBox.setPreferredSize(wide);
        comboBox.setMinimumSize(wide);
    }
}//end class
