/*
 * Draws a feed-forward neural network in a Swing panel: input nodes, one or more hidden layers of
 * equal size (laid out for up to three), output nodes and bias nodes, joined by lines whose colors
 * depend on the weights, with a color legend above. Callers first describe the network with
 * setInputs, setHiddenLayer and setOutputs, then supply weights through setWeights or
 * updateDisplay. Every paint recomputes the layout from the parent's scroll pane size through
 * setNetworkLocation and computeNodePosition, then draws the legend, labels, lines and nodes in
 * that order. The weights are kept both as the full array and as a collapsed array with one weight
 * per input variable; isExpanded picks which one colors the lines, while maxval, the largest
 * absolute weight, scales the colors and labels the legend. print scales the panel to the page
 * width and splits its height over as many pages as needed, keeping its state in the myPrint
 * fields between calls.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.tree.gui.ColorBroker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Node arrays hold the top-left corners of 10-pixel node shapes, so lines are drawn from those
 * corners plus half the node size to meet the node centres.
 */
public class NeuralNetPanel
    extends JPanel
{

    /**
     * Counts start at -1, meaning not yet set; paintLines returns at once while any count is
     * negative. numInputs is the number of drawn input nodes, while totalNumInputs is how many
     * weights each first-layer hidden unit receives from the inputs, bias not counted, in the full
     * weight array.
     */
    private int numInputs = -1;
    private int totalNumInputs = -1;

    /**
     * Every hidden layer has numHiddenUnits nodes; numHiddenLayers decides which columns, bias
     * nodes and blocks of lines are laid out and drawn.
     */
    private int numHiddenUnits = -1;
    private int numHiddenLayers = -1;

    private int numOutputs = -1;

    /**
     * Preferred size of a one-character label; its width is used as an estimate of the width of
     * each character of a name, and its height as the text line height.
     */
    private Dimension m_textDim = new JLabel("G").getPreferredSize();

    /**
     * Filled with fresh Points by setNetworkLocation on every paint; hiddenArray2 and hiddenArray3
     * are only allocated when there are at least two or three hidden layers.
     */
    private Point[] inputArray = null;
    private Point[] hiddenArray1 = null;
    private Point[] hiddenArray2 = null;
    private Point[] hiddenArray3 = null;
    private Point[] outputArray = null;

    /**
     * Vectors of String names, kept as the caller's own objects; paintText casts each element to
     * String.
     */
    private Vector inputNames = null;
    private Vector outputNames = null;

    /**
     * Largest absolute value in currentWeights; the legend shows it as -maxval and +maxval, and
     * line colors are scaled by it.
     */
    private double maxval = 0;

    private double[] weightArray = null;

    /**
     * X positions of the node columns, recomputed on every paint; the HIDDEN2 and HIDDEN3 values
     * keep whatever they last held when there are fewer layers.
     */
    private int INPUT_UNITS_XCOORD = 0;
    private int HIDDEN1_UNITS_XCOORD = 0;
    private int HIDDEN2_UNITS_XCOORD = 0;
    private int HIDDEN3_UNITS_XCOORD = 0;
    private int OUTPUT_UNITS_XCOORD = 0;

    /**
     * Vertical band the nodes are centred in: from 15% of the panel height down to 10% above the
     * bottom.
     */
    private int NETWORK_TOP_YCOORD = 0;
    private int NETWORK_BOTTOM_YCOORD = 0;

    private int panelWidth = 0;
    private int panelHeight = 0;

    /**
     * Each bias node sits midway between the column it feeds and the column before it, and every
     * bias node shares the y of the first one.
     */
    private int HIDDEN1_BIAS_UNIT_XCOORD = 0;
    private int HIDDEN1_BIAS_UNIT_YCOORD = 0;

    private int HIDDEN2_BIAS_UNIT_XCOORD = 0;
    private int HIDDEN2_BIAS_UNIT_YCOORD = 0;

    private int HIDDEN3_BIAS_UNIT_XCOORD = 0;
    private int HIDDEN3_BIAS_UNIT_YCOORD = 0;

    private int OUTPUT_BIAS_UNIT_XCOORD = 0;
    private int OUTPUT_BIAS_UNIT_YCOORD = 0;

    /**
     * Smallest vertical gap between nodes; it is also the height allowed per node when sizing the
     * panel, and bias nodes sit half of it below the midpoint of the last nodes.
     */
    private int DEFAULT_NODE_SPACING = 20;

    // extra vertical room added to the panel height beyond the space the nodes need,
    //  for the heading and legend above the network and the margin below it
    private int NETWORK_SPACING_BUFFER = 80;

    /**
     * Top of the legend boxes; the legend labels and the input heading are drawn relative to it.
     */
    private int LEGEND_Y_LOCATION = 20;

    /**
     * Used only to centre the legend; paintColorLegend draws 5 + 1 + 5 = 11 boxes, so a change to
     * that count needs this value changed too.
     */
    private int NUM_LEGEND_BOXES = 11;

    private boolean panelChanged = true;
    /**
     * setNetworkLocation calls setSize only while this is false, i.e. on its first run.
     */
    private boolean sizeInitialized = false;
    /**
     * True shows currentWeights on the lines; false shows collapsedWeights, which have one weight
     * per input variable.
     */
    private boolean isExpanded = false;

    /**
     * Full weight array as given: for each first-layer hidden unit, totalNumInputs input weights
     * followed by its bias weight, then the weights of the later layers.
     */
    private double[] currentWeights = null;
    private double[] collapsedWeights = null;  // the weights when collapsed

    /**
     * Integer count of levels for each input variable, in input order; walking it consumes one
     * weight per level from each hidden unit's block.
     */
    private Vector numInputsPerVariable = null;

    /**
     * Print state carried across calls to print for one job; myPrintBegun false means the next
     * call starts a new job and recomputes the rest.
     */
    boolean myPrintBegun = false;
    Dimension myPrintDocSize = null;
    Point myPrintDocTopLeft = null;
    Rectangle2D.Double myPrintPageRect = null;
    int myPrintNumPagesAcross = 1;
    int myPrintNumPagesDown = 1;
    double myPrintHorizScale = 1;
    double myPrintVertScale = 1;

    private ColorBroker colorBroker = null;
    /**
     * Supplies the scroll pane whose size drives the layout.
     */
    private NeuralNetViewer parent = null;

    /**
     * No layout happens here; the counts stay -1 until the setters run.
     */
    public NeuralNetPanel(NeuralNetViewer parent)
    {
        this.parent = parent;
        colorBroker = ColorBroker.getInstance();
    }

    /**
     * Returns the stored array itself, so changes made through it are seen by this panel.
     */
    public double[] getCurrentWeights()
    {
        return currentWeights;
    }

    /**
     * Empties the name and level Vectors in place, which also empties the Vectors the caller
     * passed to setInputs and setOutputs; those setters must have run first, and they and
     * setWeights must run again before the panel is painted.
     */
    public void releaseMemory()
    {
        inputArray = null;
        hiddenArray1 = null;
        hiddenArray2 = null;
        hiddenArray3 = null;
        outputArray = null;
        inputNames.removeAllElements();
        inputNames = null;
        outputNames.removeAllElements();
        outputNames = null;
        weightArray = null;
        currentWeights = null;
        collapsedWeights = null;
        numInputsPerVariable.removeAllElements();
        numInputsPerVariable = null;

    }

    /**
     * The collapsed copy is built before setMaxVals runs. A non-null array needs setInputs and
     * setHiddenLayer to have run, since the collapse reads the level counts and numHiddenUnits; a
     * null array leaves both arrays null, so lines turn gray and maxval keeps its old value.
     */
    public void setWeights(double[] array)
    {
        currentWeights = array;
        collapsedWeights = getCurrentWeightsByInputVar(currentWeights);
        setMaxVals();

    }


    /**
     * Expects a double[] under CURRENT_WEIGHTS_TAG; a missing entry gives null and therefore gray
     * lines. repaint only schedules a new paint.
     */
    public void updateDisplay(Hashtable h)
    {
        setWeights( (double[]) h.get(NeuralNetworkExecViewer.CURRENT_WEIGHTS_TAG));
        repaint();
    }

    /**
     * Builds the collapsed weights: the first-layer block is reduced to one weight per input
     * variable plus the bias for each hidden unit, and all later weights are copied unchanged
     * after it.
     */
    private double[] getCurrentWeightsByInputVar(double[] weights)
    {
        if (weights == null)
        {
            return null;
        }
        // One slot per input variable plus one for the bias, for each hidden unit; with 3
        // variables and 4 hidden units that is 16 slots.
        double[] newInputWeights = new double[ (numInputsPerVariable.size() + 1) * numHiddenUnits];
        double maxVal = 0;
        // offset walks the full array without resetting between hidden units, so each hidden
        // unit's block must be all its levels followed by one bias weight.
        int offset = 0, levs = 0;
        for (int h = 0; h < numHiddenUnits; h++)
        {
            for (int i = 0; i < numInputsPerVariable.size(); i++)
            {
                levs = ( (Integer) numInputsPerVariable.elementAt(i)).intValue();
                maxVal = 0;
                for (int level = 0; level < levs; level++)
                {
                    // Keeps the level weight with the largest magnitude, sign included; ties keep
                    // the earlier level and all-zero levels give 0. Levels 0.3, -0.8 and 0.5 give
                    // -0.8.
                    if (Math.abs(maxVal) <
                        Math.abs(weights[offset + level]))
                    {
                        maxVal = weights[offset + level];
                    }
                }
                offset += levs;
                newInputWeights[h * (numInputsPerVariable.size() + 1) + i] = maxVal;
            }
            // The hidden unit's bias goes in the last slot of its group, and offset++ steps past
            // it in the full array.
            newInputWeights[(numInputsPerVariable.size() + 1) * h +
                numInputsPerVariable.size()] = weights[offset];
            offset++;
        }
        // inps counts the first-layer weights in the full array. With totalNumInputs 7 and 4
        // hidden units inps is 32, so a 42-weight array with 3 variables collapses to 42 - 32 + 16
        // = 26 weights.
        int inps = (totalNumInputs + 1) * numHiddenUnits;
        double[] newWeights = new double[weights.length - inps +
            newInputWeights.length];
        for (int i = 0; i < newInputWeights.length; i++)
        {
            newWeights[i] = newInputWeights[i];
        }
        for (int i = 0; i < weights.length - inps; i++)
        {
            newWeights[newInputWeights.length + i] = weights[inps + i];
        }
        return newWeights;
    }

    /**
     * numInputs becomes the number of names, which is the number of input nodes drawn and the
     * number of input lines per hidden unit.
     */
    public void setInputs(Vector names, Vector numLevelsPerVar,
                          int totalNumInps, boolean isExpanded)
    {
        this.numInputs = names.size();
        this.inputNames = names;
        this.numInputsPerVariable = numLevelsPerVar;
        this.totalNumInputs = totalNumInps;
        this.isExpanded = isExpanded;
    }

    /**
     * Every hidden layer gets numNodes units.
     */
    public void setHiddenLayer(int numLayers, int numNodes)
    {
        this.numHiddenLayers = numLayers;
        this.numHiddenUnits = numNodes;

    }

    /**
     * When there is more than one output, the last one is drawn hollow and gets no lines.
     */
    public void setOutputs(Vector names)
    {
        this.numOutputs = names.size();
        this.outputNames = names;
    }

    /**
     * Runs at the start of every paint. The counts must be set and at least 1 for inputs, hidden
     * units and outputs, since computeNodePosition divides by them and the bias position reads the
     * last input and hidden node.
     */
    public void setNetworkLocation()
    {

        // The panel height is based on whichever is larger, the number of inputs
        //   or the number of hidden units.

        int layercount=2+this.numHiddenLayers;
        // Five pixels narrower than the scroll pane so the panel fits inside it.
        panelWidth = parent.getNetworkScrollPane().getWidth() - 5 ;
        // Ten inputs and five hidden units give 10 * 20 + 80 = 280 pixels.
        panelHeight = Math.max(numHiddenUnits, numInputs) * DEFAULT_NODE_SPACING + 
            NETWORK_SPACING_BUFFER;
        
        // A short network is stretched to the pane height less 10 pixels; a taller one keeps its
        // height and scrolls.
        if (panelHeight < parent.getNetworkScrollPane().getHeight())
        {
        panelHeight = parent.getNetworkScrollPane().getHeight() - 10;
        }

        // Layers plus two margin columns share the width; a 600-pixel panel with one hidden layer
        // gives 600 / 5 = 120, so inputs sit at x = 180, hidden units at 300 and outputs at 420.
        int xincrement=panelWidth/(layercount+2);
        setPreferredSize(new Dimension(panelWidth,panelHeight));
        // The preferred size is refreshed every time, but the actual size is set only on the first
        // run so the panel has a size before any layout pass.
        if (!sizeInitialized)
        {
            setSize(new Dimension(panelWidth,panelHeight));
            sizeInitialized = true;
        }
        this.NETWORK_TOP_YCOORD = ( (int) (panelHeight * .15));
        this.NETWORK_BOTTOM_YCOORD = panelHeight -
            ( (int) (panelHeight * .10));

        this.INPUT_UNITS_XCOORD = xincrement+xincrement/2;
        this.HIDDEN1_UNITS_XCOORD = this.INPUT_UNITS_XCOORD+xincrement;
        // Any count other than 1 or 2 is laid out as three hidden layers.
        if (this.numHiddenLayers==1)
        {
        this.OUTPUT_UNITS_XCOORD=this.HIDDEN1_UNITS_XCOORD+xincrement;
        }
        else if (this.numHiddenLayers==2)
        {
        this.HIDDEN2_UNITS_XCOORD=HIDDEN1_UNITS_XCOORD+xincrement;
        this.OUTPUT_UNITS_XCOORD=this.HIDDEN2_UNITS_XCOORD+xincrement;
        }
        else
        {
        this.HIDDEN2_UNITS_XCOORD=HIDDEN1_UNITS_XCOORD+xincrement;
        this.HIDDEN3_UNITS_XCOORD=this.HIDDEN2_UNITS_XCOORD+xincrement;
        this.OUTPUT_UNITS_XCOORD=this.HIDDEN3_UNITS_XCOORD+xincrement;
        }

        // New arrays on every call, so computeNodePosition always fills them fresh.
        this.inputArray = new Point[numInputs];
        this.hiddenArray1 = new Point[numHiddenUnits];
        if (this.numHiddenLayers>1)
        {
            this.hiddenArray2 = new Point[numHiddenUnits];
        }
        if (this.numHiddenLayers>2)
        {
            this.hiddenArray3 = new Point[numHiddenUnits];
        }
        this.outputArray = new Point[numOutputs];
        this.computeNodePosition();
        // Half the node spacing, used to drop the bias nodes just below the lowest nodes.
        int biasYOffset = this.DEFAULT_NODE_SPACING/2;
        // find average y-coordinate between inputs and first hidden layer
        this.HIDDEN1_BIAS_UNIT_XCOORD = (this.HIDDEN1_UNITS_XCOORD +  this.INPUT_UNITS_XCOORD)/2;
        // Midway between the lowest input and the lowest first-layer hidden node, plus 10 pixels;
        // with those at y 150 and 130 the bias node is at y 150.
        this.HIDDEN1_BIAS_UNIT_YCOORD = (this.inputArray[this.inputArray.length-1].y +
                                    this.hiddenArray1[this.hiddenArray1.length-1].y) / 2 +
                                    biasYOffset;

        //positions of biasnodes in 1st hidden layer, 2nd hidden layer and output layer

        if (this.numHiddenLayers==2)
        {
            this.HIDDEN2_BIAS_UNIT_XCOORD = (this.HIDDEN2_UNITS_XCOORD +  this.HIDDEN1_UNITS_XCOORD)/2;
            this.HIDDEN2_BIAS_UNIT_YCOORD = this.HIDDEN1_BIAS_UNIT_YCOORD;

            this.OUTPUT_BIAS_UNIT_XCOORD= (this.HIDDEN2_UNITS_XCOORD+this.OUTPUT_UNITS_XCOORD)/2;
            this.OUTPUT_BIAS_UNIT_YCOORD= this.HIDDEN1_BIAS_UNIT_YCOORD;
        }
        else if (this.numHiddenLayers>2)
        {
            this.HIDDEN2_BIAS_UNIT_XCOORD = (this.HIDDEN2_UNITS_XCOORD +  this.HIDDEN1_UNITS_XCOORD)/2;
            this.HIDDEN2_BIAS_UNIT_YCOORD = this.HIDDEN1_BIAS_UNIT_YCOORD;

            this.HIDDEN3_BIAS_UNIT_XCOORD = (this.HIDDEN3_UNITS_XCOORD +  this.HIDDEN2_UNITS_XCOORD)/2;
            this.HIDDEN3_BIAS_UNIT_YCOORD = this.HIDDEN1_BIAS_UNIT_YCOORD;

            this.OUTPUT_BIAS_UNIT_XCOORD= (this.HIDDEN3_UNITS_XCOORD+this.OUTPUT_UNITS_XCOORD)/2;
            this.OUTPUT_BIAS_UNIT_YCOORD= this.HIDDEN1_BIAS_UNIT_YCOORD;
        }
        else
        {
            this.OUTPUT_BIAS_UNIT_XCOORD= (this.HIDDEN1_UNITS_XCOORD+this.OUTPUT_UNITS_XCOORD)/2;
            this.OUTPUT_BIAS_UNIT_YCOORD= this.HIDDEN1_BIAS_UNIT_YCOORD;
        }
    }

    /**
     * Sets the input, hidden and output node positions within the GUI's coordinate system.
     */
    private void computeNodePosition()
    {
        // Space between the top and bottom lines of the band the nodes are centred in.
        int networkHeight = this.NETWORK_BOTTOM_YCOORD - this.NETWORK_TOP_YCOORD;

        // calculate vertical pixel position of each point
        int ycoord = this.NETWORK_TOP_YCOORD;

        // account for situation where spacing becomes too small and lines overlap nodes
        int inputSpacing = networkHeight / this.numInputs < this.DEFAULT_NODE_SPACING ?
            this.DEFAULT_NODE_SPACING : networkHeight / this.numInputs;
         // Inputs, hidden units and outputs each get a spacing of at least 20, and the smallest of
         // the three is used for every column.
         int hiddenSpacing = (networkHeight / this.numHiddenUnits < this.DEFAULT_NODE_SPACING ?
            this.DEFAULT_NODE_SPACING : networkHeight / this.numHiddenUnits);
         int outputSpacing = networkHeight / this.numOutputs < this.DEFAULT_NODE_SPACING ?
            this.DEFAULT_NODE_SPACING : networkHeight / this.numOutputs;
         // With a 200-pixel band, 4 inputs give 50, 8 hidden units 25 and 2 outputs 100, so
         // spacing is 25 everywhere.
         int spacing = Math.min(Math.min(inputSpacing, hiddenSpacing), outputSpacing);

        int offset = 0;
        // Centres the column in the band: 4 inputs at spacing 25 give (200 - 100) / 2 = 50, so
        // they sit 50, 75, 100 and 125 pixels below the top. A column taller than the band gets a
        // negative offset and starts above it.
        offset = (networkHeight - (this.numInputs * spacing))/2;

        for (int i = 0; i < this.numInputs; i++) 
        {
            this.inputArray[i] = new Point(this.INPUT_UNITS_XCOORD, offset + ycoord);
            ycoord += spacing;
        }

        ycoord = this.NETWORK_TOP_YCOORD;

        // All hidden layers have the same node count, so the second and third layers reuse this
        // offset.
        offset = (networkHeight - (this.numHiddenUnits * spacing))/2;

        for (int i = 0; i < this.numHiddenUnits; i++) 
        {
            this.hiddenArray1[i] = new Point(this.HIDDEN1_UNITS_XCOORD, offset + ycoord);
            ycoord += spacing;
        }

        if (this.numHiddenLayers>1)
        {
            ycoord = this.NETWORK_TOP_YCOORD;
            for (int i = 0; i < this.numHiddenUnits; i++) 
            {
                this.hiddenArray2[i] = new Point(this.HIDDEN2_UNITS_XCOORD, offset + ycoord);
                ycoord += spacing;
            }
            if (this.numHiddenLayers>2)
            {
                ycoord = this.NETWORK_TOP_YCOORD;
                for (int i = 0; i < this.numHiddenUnits; i++) 
                {
                    this.hiddenArray3[i] = new Point(this.HIDDEN3_UNITS_XCOORD, offset + ycoord);
                    ycoord += spacing;
                }
            }
        }
        // The output column is centred on its own offset, like the input column.
        ycoord = this.NETWORK_TOP_YCOORD;
        offset = (networkHeight - (this.numOutputs * spacing))/2;

        for (int i = 0; i < this.numOutputs; i++) 
        {
            this.outputArray[i] = new Point(this.OUTPUT_UNITS_XCOORD, offset + ycoord);
            ycoord += spacing;
        }
    }


    /** The main paint method for the class.  Paints the background, and inputs, outputs and
    *   weights while preserving appropriate spacing.
    */
    public void paint(Graphics g)
    {
        // Clears the background before anything is drawn over it.
        super.paint(g);
        // The layout follows the current scroll pane size on every paint, so a resize takes effect
        // on the next repaint.
        this.setNetworkLocation();

        int nodeSize = 10;
        int sizeOffset = nodeSize/2;

        // The order matters: paintText may blank a white strip to the right of long input labels,
        // so lines and nodes must come after it, and nodes come last so they cover the line ends.
        this.paintColorLegend(nodeSize, g);
        this.paintText(g);
        this.paintLines(sizeOffset, g);
        this.paintNodes(sizeOffset, nodeSize, g);
    }

    /**
     * Paints a scale or legend that has colors corresponding to the weight colors.
     */
    private void paintColorLegend(int nodeSize, Graphics g)
    {

        // legend should be placed 2/3 of the way across the panel
        int legendLocation = (int)(this.panelWidth * .66) - ( ( (NUM_LEGEND_BOXES) *
            nodeSize) / 2);

        // 9 is a fixed guess at the text height, used to place the labels beside the 10-pixel
        // boxes.
        int boxPosition = 0;
        int textHeight = 9;

        g.setColor(colorBroker.getColor("neuralNetworkTextColor"));

        // The left label is the negative of maxval, right-aligned at the legend start by guessing
        // 6 pixels per character.
        String maxweight = MinerApp.formatDouble(this.maxval * -1);

        g.drawString(maxweight, legendLocation -
                     (maxweight.length() * 6), this.LEGEND_Y_LOCATION + textHeight);

        g.setColor(Color.black);

        // Five boxes for the negative side, then one middle box and five for the positive side,
        // each 10 pixels wide with a black outline.
        for (int i = 0; i < 5; i++)
        {
            g.setColor(colorBroker.getNeuralNetLegendColor(i, 5, true));
            g.fillRect(legendLocation + boxPosition, this.LEGEND_Y_LOCATION, nodeSize,
                nodeSize);
            g.setColor(Color.black);
            g.drawRect(legendLocation + boxPosition, this.LEGEND_Y_LOCATION, nodeSize,
                nodeSize);
            boxPosition += nodeSize;
        }

        g.setColor(colorBroker.getNeuralNetLegendMiddleColor());
        g.fillRect(legendLocation + boxPosition, this.LEGEND_Y_LOCATION, nodeSize,
            nodeSize);
        g.setColor(Color.black);
        g.drawRect(legendLocation + boxPosition, this.LEGEND_Y_LOCATION, nodeSize,
            nodeSize);
        boxPosition += nodeSize;

        for (int i = 0; i < 5; i++)
        {
            g.setColor(colorBroker.getNeuralNetLegendColor(i, 5, false));
            g.fillRect(legendLocation + boxPosition, this.LEGEND_Y_LOCATION, nodeSize,
                nodeSize);
            g.setColor(Color.black);
            g.drawRect(legendLocation + boxPosition, this.LEGEND_Y_LOCATION, nodeSize,
                nodeSize);
            boxPosition += nodeSize;
        }

        g.setColor(colorBroker.getColor("neuralNetworkTextColor"));

        // The right label is +maxval, 4 pixels past the last box.
        maxweight = MinerApp.formatDouble(this.maxval);

        g.drawString(maxweight, legendLocation + boxPosition + 4,
                     this.LEGEND_Y_LOCATION + textHeight);
    }

    /**
     * Paints the input and output labels.  If the labels fit between the panel border and
     * the input nodes, they end just left of the nodes; otherwise they start at the panel
     * border and the part reaching the nodes is blanked out.
     */
    private void paintText(Graphics g)
    {

        boolean longNameExists = true;
        g.setColor(colorBroker.getColor("neuralNetworkTextColor"));
        int i;
        String s = "";
        int maxNameLength = 0;

        // Finds the longest input name to estimate how wide the label column must be.
        for (i = 0; i < this.numInputs; i++)
        {
            s = (String) this.inputNames.elementAt(i);
            if (maxNameLength < s.length())
            {
                maxNameLength = s.length();
            }
        }

        // Character count times the width of one character; ten characters of 7 pixels need 70
        // pixels.
        int maxLabelWidth = maxNameLength * this.m_textDim.width;

        int textXPosition = 5;

        // If the labels fit left of the input nodes, they start where the longest one ends at the
        // node x; otherwise they start 5 pixels from the edge and overlap the network.
        if (maxLabelWidth < this.inputArray[0].x)
        {
            textXPosition = this.inputArray[0].x - maxLabelWidth;
            longNameExists = false;
        }
        int textHeight = this.m_textDim.height;
        String heading = "";
        if (isExpanded)
        {
            heading = NeuralNetViewer.getText("nnvis_inputHeadingExpanded");
        }
        else
        {
            heading = NeuralNetViewer.getText("nnvis_inputHeading");
        }
        // The heading text depends on whether the expanded or collapsed weights are shown, and it
        // is underlined from the label start to the input column.
        g.drawString(heading, textXPosition, this.LEGEND_Y_LOCATION + textHeight);
        g.drawLine(textXPosition, this.LEGEND_Y_LOCATION + textHeight + 2,
                   this.inputArray[0].x, this.LEGEND_Y_LOCATION + textHeight + 2);
        for (i = 0; i < this.numInputs; i++)
        {
            s = (String) this.inputNames.elementAt(i);
            g.drawString(s, textXPosition, this.inputArray[i].y + textHeight);
            g.setColor(Color.white);
            // For labels that run past the input column, each label row is painted white from 10
            // pixels left of the node to the panel's right edge, hiding the overlapping text
            // before lines and nodes are drawn.
            if (longNameExists)
            {
                g.fillRect(this.inputArray[i].x - 10, this.inputArray[i].y - 2,
                           this.panelWidth - (this.inputArray[i].x - 10),
                           textHeight + this.DEFAULT_NODE_SPACING / 2);
            }
            g.setColor(colorBroker.getColor("neuralNetworkTextColor"));
        }

        for (i = 0; i < this.numOutputs; i++)
        {
            s = (String) this.outputNames.elementAt(i);
            // Output labels start 20 pixels right of their nodes.
            g.drawString(s, this.outputArray[i].x + 20, this.outputArray[i].y + textHeight);
        }

    }


    /**
     * Paints the lines of the network.  The line colors are based upon the weights.
     * All input and output nodes should have lines connected, including bias nodes
     * if applicable.
     */
    private void paintLines(int sizeOffset, Graphics g)
    {

        // If the number of inputs ore output are invalid simply return
        if (! (this.numInputs >= 0 && this.numOutputs >= 0 &&
               this.numHiddenLayers >= 0 && this.numHiddenUnits >= 0))
        {
            return;
        }

        // Calculate the number of outputs that get lines;
        //  the last of several outputs gets none
        int numOutputsWithLines = 0;
        // With several outputs the last one gets no lines, so 3 outputs give 2 with lines; a
        // single output keeps its lines.
        if (this.numOutputs != 1)
        {
            numOutputsWithLines = this.numOutputs - 1;
        }
        else
        {
            numOutputsWithLines = this.numOutputs;
        }

        // One index runs through every block in the order drawn, so the drawing order must match
        // the weight array order: for each target node, one line per source node and then the bias
        // line.
        int weightIndex = 0;

        if (this.inputArray != null && this.hiddenArray1 != null)
        {

            //draw the connections between the inputs(each on) and the 1st hidden layer and the biases
            //also draw the connections between the 1st hidden layer and its bias
            for (int i = 0; i < this.numHiddenUnits; i++)
            {
                // Each input line is followed by the next weight; after all inputs of a hidden
                // unit comes its bias line.
                for (int j = 0; j < this.numInputs; j++)
                {
                    g.setColor(this.getLineColor(weightIndex));
                    g.drawLine(this.inputArray[j].x + sizeOffset, this.inputArray[j].y + sizeOffset,
                               this.hiddenArray1[i].x + sizeOffset, this.hiddenArray1[i].y + sizeOffset);
                    weightIndex++;
                }
                g.setColor(this.getLineColor(weightIndex));
                g.drawLine(HIDDEN1_BIAS_UNIT_XCOORD + sizeOffset,
                           HIDDEN1_BIAS_UNIT_YCOORD + sizeOffset,
                           this.hiddenArray1[i].x + sizeOffset, this.hiddenArray1[i].y + sizeOffset);
                weightIndex++;
            }
        }

        if (this.numHiddenLayers == 1)
        {
            if (this.hiddenArray1 != null && this.outputArray != null)
            {
                //draw the connections between the  1st hidden layer(each one)
                //and the outputs and the biases
                for (int i = 0; i < numOutputsWithLines; i++)
                {
                    for (int j = 0; j < this.numHiddenUnits; j++)
                    {
                        g.setColor(this.getLineColor(weightIndex));
                        g.drawLine(this.hiddenArray1[j].x + sizeOffset, this.hiddenArray1[j].y + sizeOffset,
                                   this.outputArray[i].x + sizeOffset, this.outputArray[i].y + sizeOffset);
                        weightIndex++;
                    }
                    g.setColor(this.getLineColor(weightIndex));
                    g.drawLine(OUTPUT_BIAS_UNIT_XCOORD + sizeOffset,
                               OUTPUT_BIAS_UNIT_YCOORD + sizeOffset,
                               this.outputArray[i].x + sizeOffset, this.outputArray[i].y + sizeOffset);
                    weightIndex++;
                }
            }
        }
        else
        {                  //more than one hidden layer
            // Any count other than 1 draws the first-to-second hidden layer block, provided
            // hiddenArray2 exists.
            if (this.hiddenArray1 != null && this.hiddenArray2 != null)
            {
                for (int i = 0; i < this.numHiddenUnits; i++)
                {
                    for (int j = 0; j < this.numHiddenUnits; j++)
                    {
                        g.setColor(this.getLineColor(weightIndex));
                        g.drawLine(this.hiddenArray1[j].x + sizeOffset, this.hiddenArray1[j].y + sizeOffset,
                                   this.hiddenArray2[i].x + sizeOffset, this.hiddenArray2[i].y + sizeOffset);
                        weightIndex++;
                    }
                    g.setColor(this.getLineColor(weightIndex));
                    g.drawLine(HIDDEN2_BIAS_UNIT_XCOORD + sizeOffset,
                               HIDDEN2_BIAS_UNIT_YCOORD + sizeOffset,
                               this.hiddenArray2[i].x + sizeOffset, this.hiddenArray2[i].y + sizeOffset);
                    weightIndex++;
                }
            }

            // The output block after two hidden layers starts where the hidden-to-hidden weights
            // end.
            if (this.numHiddenLayers == 2)
            {                //calculate lines for 2 hidden layer case

                //draw the connections between each one in the 2nd hidden layer and the
                // outputs and the output bias
                if (this.hiddenArray2 != null && this.outputArray != null)
                {
                    for (int i = 0; i < numOutputsWithLines; i++)
                    {
                        for (int j = 0; j < this.numHiddenUnits; j++)
                        {
                            g.setColor(this.getLineColor(weightIndex));

                            g.drawLine(this.hiddenArray2[j].x + sizeOffset,
                                       this.hiddenArray2[j].y + sizeOffset,
                                       this.outputArray[i].x + sizeOffset,
                                       this.outputArray[i].y + sizeOffset);
                            weightIndex++;
                        }

                        g.setColor(this.getLineColor(weightIndex));
                        g.drawLine(OUTPUT_BIAS_UNIT_XCOORD + sizeOffset,
                                   OUTPUT_BIAS_UNIT_YCOORD + sizeOffset,
                                   this.outputArray[i].x + sizeOffset, this.outputArray[i].y + sizeOffset);
                        weightIndex++;

                    }
                }

            }
            else if (this.numHiddenLayers == 3)
            {                //calculate for 3 hidden layer case

                //draw the connections between hiddenarray 2 and 3.

                if (this.hiddenArray2 != null && this.hiddenArray3 != null)
                {
                    for (int i = 0; i < this.numHiddenUnits; i++)
                    {
                        for (int j = 0; j < this.numHiddenUnits; j++)
                        {
                            g.setColor(this.getLineColor(weightIndex));
                            g.drawLine(this.hiddenArray2[j].x + sizeOffset, this.hiddenArray2[j].y + sizeOffset,
                                       this.hiddenArray3[i].x + sizeOffset, this.hiddenArray3[i].y + sizeOffset);
                            weightIndex++;
                        }
                        g.setColor(this.getLineColor(weightIndex));
                        g.drawLine(HIDDEN3_BIAS_UNIT_XCOORD + sizeOffset,
                                   HIDDEN3_BIAS_UNIT_YCOORD + sizeOffset,
                                   this.hiddenArray3[i].x + sizeOffset, this.hiddenArray3[i].y + sizeOffset);
                        weightIndex++;
                    }
                }

                //draw the connections between the output and 3rd hidden layer and the output bias

                if (this.hiddenArray3 != null && this.outputArray != null)
                {
                    for (int i = 0; i < numOutputsWithLines; i++)
                    {
                        for (int j = 0; j < this.numHiddenUnits; j++)
                        {
                            g.setColor(this.getLineColor(weightIndex));
                            g.drawLine(this.hiddenArray3[j].x + sizeOffset, this.hiddenArray3[j].y + sizeOffset,
                                       this.outputArray[i].x + sizeOffset, this.outputArray[i].y + sizeOffset);
                            weightIndex++;
                        }
                        g.setColor(this.getLineColor(weightIndex));
                        g.drawLine(OUTPUT_BIAS_UNIT_XCOORD + sizeOffset,
                                   OUTPUT_BIAS_UNIT_YCOORD + sizeOffset,
                                   this.outputArray[i].x + sizeOffset, this.outputArray[i].y + sizeOffset);
                        weightIndex++;
                    }
                }
            }
        }
    }

    /**
     * Paints the nodes of the network.
     */
    private void paintNodes(int sizeOffset, int nodeSize, Graphics g)
    {

        // Inputs are drawn as squares, hidden and output units as circles.
        g.setColor(colorBroker.getColor("neuralNetworkRepresentationColor"));

        for (int i = 0; i < this.numInputs; i++)
        {
            if (this.inputArray != null)
            {
                g.fillRect(this.inputArray[i].x, this.inputArray[i].y, nodeSize,
                           nodeSize);
            }
        }

        for (int i = 0; i < this.numHiddenUnits; i++)
        {
            if (this.hiddenArray1 != null)
            {
                g.fillArc(this.hiddenArray1[i].x, this.hiddenArray1[i].y, nodeSize, nodeSize,
                          0, 360);
            }
        }
        if (this.numHiddenLayers > 1)
        {
            for (int i = 0; i < this.numHiddenUnits; i++)
            {
                if (this.hiddenArray2 != null)
                {
                    g.fillArc(this.hiddenArray2[i].x, this.hiddenArray2[i].y, nodeSize, nodeSize,
                              0, 360);
                }
            }
            if (this.numHiddenLayers == 3)
            {
                for (int i = 0; i < this.numHiddenUnits; i++)
                {
                    if (this.hiddenArray3 != null)
                    {
                        g.fillArc(this.hiddenArray3[i].x, this.hiddenArray3[i].y, nodeSize, nodeSize,
                                  0, 360);
                    }
                }
            }
        }

        for (int i = 0; i < this.numOutputs; i++)
        {
            if (this.outputArray != null)
            {
                //the last of several outputs is drawn hollow
                if (this.numOutputs > 1 && i == (this.numOutputs - 1))
                {
                    g.drawArc(this.outputArray[i].x, this.outputArray[i].y, nodeSize, nodeSize,
                              0, 360);
                }
                else
                {
                    g.fillArc(this.outputArray[i].x, this.outputArray[i].y, nodeSize, nodeSize,
                              0, 360);
                }
            }
        }

        // Bias nodes are filled in their own color and then outlined in black so they stand apart
        // from the other nodes.
        g.setColor(colorBroker.getColor("neuralNetworkRepresentationBiasNodeColor"));

        g.fillArc(this.HIDDEN1_BIAS_UNIT_XCOORD, HIDDEN1_BIAS_UNIT_YCOORD, nodeSize, nodeSize,
                  0, 360);
        if (this.numHiddenLayers > 1)
        {
            g.fillArc(this.HIDDEN2_BIAS_UNIT_XCOORD, HIDDEN2_BIAS_UNIT_YCOORD, nodeSize, nodeSize,
                      0, 360);
            if (this.numHiddenLayers == 3)
            {
                g.fillArc(this.HIDDEN3_BIAS_UNIT_XCOORD, HIDDEN3_BIAS_UNIT_YCOORD, nodeSize,
                          nodeSize, 0, 360);
            }
        }
        g.fillArc(this.OUTPUT_BIAS_UNIT_XCOORD, OUTPUT_BIAS_UNIT_YCOORD, nodeSize, nodeSize,
                  0, 360);

        g.setColor(Color.black); //draw border
        g.drawArc(this.HIDDEN1_BIAS_UNIT_XCOORD, HIDDEN1_BIAS_UNIT_YCOORD, nodeSize, nodeSize,
                  0, 360);
        if (this.numHiddenLayers > 1)
        {
            g.drawArc(this.HIDDEN2_BIAS_UNIT_XCOORD, HIDDEN2_BIAS_UNIT_YCOORD, nodeSize, nodeSize,
                      0, 360);
            if (this.numHiddenLayers == 3)
            {
                g.drawArc(this.HIDDEN3_BIAS_UNIT_XCOORD, HIDDEN3_BIAS_UNIT_YCOORD, nodeSize,
                          nodeSize, 0, 360);
            }
        }
        g.drawArc(this.OUTPUT_BIAS_UNIT_XCOORD, OUTPUT_BIAS_UNIT_YCOORD, nodeSize, nodeSize,
                  0, 360);


    }

    /**
     * Picks the weight array by isExpanded and maps weight weightIndex to a color scaled by
     * maxval. Collapsed weights are copies of entries of currentWeights, so their magnitudes never
     * exceed maxval.
     */
    private Color getLineColor(int weightIndex)
    {

        double[] weights = null;
        if (this.isExpanded)
        {
            weights = this.currentWeights;
        }
        else
        {
            weights = this.collapsedWeights;
        }
        // No weights yet, so every line is gray.
        if (weights == null)
        {
            return Color.gray;
        }

        // An index past the end of the chosen array is logged and drawn gray instead of throwing.
        if (weightIndex >= weights.length ||
            weightIndex < 0)
        {
            System.out.println("over limit: " + weightIndex + ", " +
                               weights.length);
            return Color.gray;
        }
        double weight = weights[weightIndex];

        return colorBroker.getNeuralNetLineColor(weight, this.maxval);
    }

    /**
     * maxval is taken from the full array only, and stays 0 when every weight is 0 or the array is
     * empty.
     */
    public void setMaxVals()
    {

        if (currentWeights == null)
        {
            return;
        }

        this.maxval = 0;
        for (int i = 0; i < currentWeights.length; i++)
        {
            if (Math.abs(currentWeights[i]) > this.maxval)
            {
                this.maxval = Math.abs(currentWeights[i]);
            }
        }

        // Builds the collapsed weights only when they were never computed; setWeights has normally
        // built them already.
        if (collapsedWeights == null)
        {
            collapsedWeights = getCurrentWeightsByInputVar(currentWeights);
        }
    }

    // This method prints one page of the view.
    public int print(Graphics2D g2, PageFormat pf, int pnum,
                     Rectangle2D.Double rect)
    {

        // Holds the panel point that maps to the top-left of this page.
        Point myOrigin = new Point();

        // The first call of a print job fixes the document size, page rectangle, scale and page
        // count for every later page of that job.
        if (!myPrintBegun)
        {

            myPrintBegun = true;

            // The alignment values are cast to int and taken as the document's top-left.
            myPrintDocTopLeft =
                new Point( (int) getAlignmentX(), (int) getAlignmentY());

            myPrintDocSize = this.getSize();

            int docWidth = myPrintDocSize.width;
            int docHeight = myPrintDocSize.height;

            myPrintPageRect = rect;

            double pageWidth = myPrintPageRect.width;
            double pageHeight = myPrintPageRect.height;

            // The panel is scaled to fit the page width, and the same scale is used vertically to
            // keep its proportions.
            myPrintHorizScale = myPrintPageRect.width / myPrintDocSize.width;
            myPrintVertScale = myPrintHorizScale;

            // A panel of 600 x 1200 on a 450 x 600 page gives scale 0.75, one page across and
            // ceil(900 / 600) = 2 pages down.
            myPrintNumPagesAcross =
                (int) Math.ceil( (docWidth * myPrintHorizScale) / pageWidth);
            myPrintNumPagesDown =
                (int) Math.ceil( (docHeight * myPrintVertScale) / pageHeight);

        }

        double pageX = myPrintPageRect.x;
        double pageY = myPrintPageRect.y;
        double pageWidth = myPrintPageRect.width;
        double pageHeight = myPrintPageRect.height;

        // A page number past the last page ends the job and resets myPrintBegun, so the next job
        // measures again.
        if (pnum >= myPrintNumPagesAcross * myPrintNumPagesDown)
        {
            myPrintBegun = false;
            return Printable.NO_SUCH_PAGE;
        }

        // Column and row of the page within the document
        int hpnum = pnum % myPrintNumPagesAcross;
        // Pages are numbered across first, then down.
        int vpnum = pnum / myPrintNumPagesAcross;

        try
        {

            // Converts the page offset back to panel pixels; with scale 0.75 the second page down
            // starts at 600 / 0.75 = 800.
            myOrigin = new Point(
                (int) ( (myPrintDocTopLeft.x + hpnum * pageWidth) /
                       myPrintHorizScale),
                (int) ( (myPrintDocTopLeft.y + vpnum * pageHeight) /
                       myPrintVertScale));

            g2.clip(myPrintPageRect);
            Rectangle clipRect = new Rectangle();
            g2.getClipBounds(clipRect);
            clipRect.x -= (int) pageX;
            clipRect.y -= (int) pageY;
            clipRect.x = (int) (clipRect.x / myPrintHorizScale) + myOrigin.x;
            clipRect.y = (int) (clipRect.y / myPrintVertScale) + myOrigin.y;
            clipRect.width = (int) Math.ceil(clipRect.width / myPrintHorizScale);
            clipRect.height = (int) Math.ceil(clipRect.height / myPrintVertScale);

            // Translate and scale the displayed image onto the page
            g2.translate(pageX, pageY);
            // Page origin first, then scale, then shift by the panel origin, so panel point (0,
            // 800) lands at the page's top-left corner.
            g2.scale(myPrintHorizScale, myPrintVertScale);
            g2.translate( -myOrigin.x, -myOrigin.y);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                                RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

            // Paints the whole panel; the clip set above limits what reaches this page.
            paint(g2); // call the painting method

        }
        catch (Throwable e)
        {
            throw e;
        }

        return Printable.PAGE_EXISTS;
    }

}
