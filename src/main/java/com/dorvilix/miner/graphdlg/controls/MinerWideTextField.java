package com.dorvilix.miner.graphdlg.controls;

import java.awt.Dimension;

/**
 * MinerWideTextField is a MinerTextField whose text field takes the
 * width of a full control line.
 */
public class MinerWideTextField extends MinerTextField
{
    public MinerWideTextField(String text, char mnemonic)
    {
        super(text, mnemonic);
    }

    /**
     * Runs inside MinerTextField's constructor, so it may use only inherited fields.
     */
    Dimension getFieldDimension()
    {
        return new Dimension(fullDimension.width, labelDimension.height);
    }
}//end class
