package com.dorvilix.miner.graphdlg.controls;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JLabel;

/**
 * MinerControlMetrics contains global metrics information for this
 * viewer.  This class is a singleton, created once when the class is
 * loaded; the metrics are read through the static getters.
 *
 */
public class MinerControlMetrics
{
    /*-----------------------------------------------------------------------
     Attributes
    -----------------------------------------------------------------------*/
    static private MinerControlMetrics instance = new MinerControlMetrics();

   /*-----------------------------------------------------------------------
     Metric Attributes
    -----------------------------------------------------------------------*/
    private static Dimension labelDimension;
    /**
     * Both dimensions are shared objects; a caller that changes them changes them for every
     * control.
     */
    private static Dimension fullDimension;

    public  static final int WIDTH_SPACE=10;
    public  static final int HEIGHT_SPACE=5;
    public  static final int HGAP=5;
    /**
     * A fixed sample text sets the standard label width, so label size follows the default font,
     * not the real labels.
     */
    private static final String sizingString = "  Deg. of Freedom 1:  ";

    /*-----------------------------------------------------------------------
     Constructor (private)
    -----------------------------------------------------------------------*/
    private MinerControlMetrics()
    {
        //get the metrics of a standard label
        JLabel standardLabel = new JLabel(sizingString);
        FontMetrics labelMetrics =
           standardLabel.getFontMetrics(standardLabel.getFont());

        //compute the label width
        int labelWidth  = labelMetrics.stringWidth(sizingString) + 2*WIDTH_SPACE;
        // Height is ascent plus descent, four times the leading, and 5 pixels of padding above and
        // below.
        int labelHeight = labelMetrics.getMaxAscent()+
                          labelMetrics.getMaxDescent()+
                          4*labelMetrics.getLeading()+
                          2*HEIGHT_SPACE;
        // Height is at least a fifth of the width, e.g. a 150-pixel label is at least 30 tall.
        labelHeight=Math.max(labelHeight,labelWidth/5);
        labelDimension = new Dimension(labelWidth,labelHeight);

        //compute the dimensions of a full combination
        fullDimension = new Dimension(labelWidth*2+WIDTH_SPACE,
                                      labelHeight+HEIGHT_SPACE);

    }

    /*-----------------------------------------------------------------------
     Methods specific to this object
    -----------------------------------------------------------------------*/
    public final static Dimension getLabelDimension()
    {
       return labelDimension;
    }

    public final static Dimension getFullDimension()
    {
       return fullDimension;
    }

    public static boolean isLongLabel(JLabel label)
    {
        //measure the label text
        Font labelFont       = label.getFont();
        FontMetrics metrics  = label.getFontMetrics(labelFont);
        int labelWidth=metrics.stringWidth(label.getText());

        //return true if the label is longer than the space available
        return (labelWidth>labelDimension.width);
    }

}//end class
