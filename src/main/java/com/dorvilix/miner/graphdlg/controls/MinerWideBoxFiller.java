package com.dorvilix.miner.graphdlg.controls;

import java.awt.Dimension;

/**
 * MinerWideBoxFiller is a MinerBoxFiller for a page that is two groups
 * wide.
 */
public class MinerWideBoxFiller extends MinerBoxFiller
{
    public MinerWideBoxFiller()
    {
        super(defaultNumLines);
        Dimension pref = getPreferredSize();
        // All three sizes are two group widths wide. The first has height 0; the others keep the
        // height super gave for defaultNumLines.
        changeShape(new Dimension(groupWidth*2, 0),
                    new Dimension(groupWidth*2, pref.height),
                    new Dimension(groupWidth*2, pref.height));
    }
}//end class
