package com.dorvilix.miner.graphdlg.controls;

import java.awt.Dimension;

import javax.swing.Box;

/**
 * MinerBoxFiller creates a filler for a Box.  This is a simpler way
 * of adding Box.Filler objects to a MinerBox. </p>
 *
 */
public class MinerBoxFiller extends Box.Filler
{
    /*-----------------------------------------------------------------------
     Default Attributes
    -----------------------------------------------------------------------*/
    static int defaultNumLines=20;  //default number of lines of height

    /*-----------------------------------------------------------------------
     Attributes shared among objects
    -----------------------------------------------------------------------*/
    static Dimension fullDimension=MinerControlMetrics.getFullDimension();
    /**
     * Read once at class load, so every filler shares the metrics computed when
     * MinerControlMetrics was first loaded.
     */
    static int       groupWidth=fullDimension.width;
    static int       lineHeight=fullDimension.height;


    /*-----------------------------------------------------------------------
    Constructor.
    -----------------------------------------------------------------------*/
    public MinerBoxFiller ()
    {
       // Defaults to defaultNumLines, which is 20 unless changed before construction.
       this(defaultNumLines);
    }

    public MinerBoxFiller(int numLines)
    {
        // Minimum height is zero so the filler can collapse; preferred and maximum are numLines
        // line heights, e.g. 20 lines of height 30 give 600 pixels.
        super(new Dimension(groupWidth,0),
              new Dimension(groupWidth,lineHeight*numLines),
              new Dimension(groupWidth,lineHeight*numLines));

    }

}//end class
