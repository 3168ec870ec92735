/*
 * Shows a window that plots cumulative gain, lift or ROC curves for one or more results, each
 * against a reference line, and lets the user switch between those three chart types. The
 * constructor reads the colors, then jbInit builds the menus and a layout with radio buttons
 * beside an InsLiftChartPanel holding the first chart. Selecting a radio button reaches
 * actionPerformed, which calls switchChart; that builds a new JFreeChart through createChart from
 * datasets the LiftChartBuilder supplies and puts it into the same panel. currentChartType is
 * assigned inside createChart and read by actionPerformed to skip rebuilding the chart already
 * shown. A cost matrix panel of four text fields, with getCostValues to parse them, is also
 * defined here.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.tree.gui.ColorBroker;
import com.jrefinery.chart.AxisNotCompatibleException;
import com.jrefinery.chart.ChartFactory;
import com.jrefinery.chart.HorizontalNumberAxis;
import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.NumberTickUnit;
import com.jrefinery.chart.PlotNotCompatibleException;
import com.jrefinery.chart.TextTitle;
import com.jrefinery.chart.TickUnits;
import com.jrefinery.chart.VerticalNumberAxis;
import com.jrefinery.chart.combination.CombinedChart;
import com.jrefinery.chart.combination.CombinedPlot;
import com.jrefinery.data.CombinedDataset;
import com.jrefinery.data.DefaultXYDataset;
import com.jrefinery.data.SubSeriesDataset;
import com.jrefinery.data.XYDataset;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class LiftChartFrame extends ModifiableViewerFrame implements ActionListener {

    private ColorBroker colorBroker = null;
    /**
     * Colors are looked up by key in the constructor, before jbInit runs, because every panel and
     * label built there takes its background or foreground from these fields.
     */
    private Color frameBackgroundColor;
    private Color chartBackgroundColor;
    private Color chartBorderColor;
    private Color liftChartMenuColor;
    private Color frameLabelColor;
    private Color liftChartUpdateColor;

    private LiftChartBuilder liftChartBuilder;
    /**
     * The four cost cells, named by row then column and laid out row-major in createCostMatrix: YY
     * and YN on the top row, NY and NN on the bottom row.
     */
    private JTextField costMatrixYYTextField;
    private JTextField costMatrixYNTextField;
    private JTextField costMatrixNYTextField;
    private JTextField costMatrixNNTextField;
    private JButton applyButton;

    public static final int LIFT_CHART_WIDTH = 300;
    public static final int LIFT_CHART_HEIGHT = 300;

    /**
     * Chart type codes; their decimal strings are also the radio buttons' action commands, which
     * actionPerformed parses back into these ints.
     */
    public static final int CUM_GAIN_TYPE = 0;
    public static final int LIFT_TYPE = 1;
    public static final int ROC_TYPE = 2;

    /**
     * The type of the chart now on screen; createChart overwrites it on every build, so it always
     * matches the last chart requested.
     */
    private int currentChartType = CUM_GAIN_TYPE;

    private InsLiftChartPanel liftChartPanel;
    private ButtonGroup bg;
    private JRadioButton cumGainRadButton;
    private JRadioButton liftRadButton;
    private JRadioButton rocRadButton;

    private JMenuBar menuBar = new JMenuBar();
    private JMenu fileMenu = new JMenu();
    private JMenuItem fileMenuExit = new JMenuItem();
    private JMenuItem fileMenuPrint = new JMenuItem();
    private JMenuItem fileMenuPrintPreview = new JMenuItem();
    private JMenuItem fileMenuSave = new JMenuItem();
    private JMenu helpMenu = new JMenu();
    private JMenuItem helpMenuUserGuide = new JMenuItem();
    private JMenuItem helpMenuAbout = new JMenuItem();

    /**
     * Shared by the radio panel title and the cost matrix title; tinyFont marks the smaller axis
     * captions of the matrix.
     */
    public static Font labelFont = MinerApp.getFont(Font.BOLD, 12);
    public static Font tinyFont = MinerApp.getFont(Font.BOLD, 9);

    public LiftChartFrame(LiftChartBuilder lcb) {
        // Colors must be read before jbInit, because jbInit and the helpers it calls apply them to
        // the components as they are created.
        frameBackgroundColor = ColorBroker.getColor("liftChartLabelBackgroundColor");
        chartBackgroundColor = ColorBroker.getColor("liftChartBackgroundColor");
        chartBorderColor = ColorBroker.getColor("liftChartBorderColor");
        liftChartMenuColor = ColorBroker.getColor("liftChartMenuColor");
        frameLabelColor = ColorBroker.getColor("liftChartLabelForegroundColor");
        liftChartUpdateColor = ColorBroker.getColor("liftChartUpdateColor");

        liftChartBuilder = lcb;

        this.setTitle(LiftChartBuilder.getText("liftChartFrame_frame_title"));
        this.setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));
        try {
            // An exception here is printed and construction goes on, so the frame can still be
            // sized and shown with whatever parts were built.
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        this.setSize(600, 500);

        // add ESCAPE key to dispose
        ActionListener canceller = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        // This must follow jbInit, since jbInit is what installs the menu bar the keystroke is
        // registered on; ESCAPE disposes the frame, whereas File > Exit only hides it.
        this.getJMenuBar().registerKeyboardAction(canceller, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

    }

    /**
     * Builds the menu bar, then a GridBag background panel with the radio button panel in column 0
     * and the chart panel in column 1; only the chart takes extra width, so resizing the frame
     * grows the chart.
     */
    private void jbInit() throws Exception {

        //*** top menu ***

        // file menu
        String filemenu = LiftChartBuilder.getText("liftChartFrame_filemenu");
        fileMenu.setText(filemenu);
        fileMenu.setMnemonic(KeyEvent.VK_F);
        String fileexit = LiftChartBuilder.getText("liftChartFrame_fileexit");
        fileMenuExit.setText(fileexit);
        fileMenuExit.setMnemonic(KeyEvent.VK_E);
        fileMenuExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        String fileprint = LiftChartBuilder.getText("liftChartFrame_fileprint");
        fileMenuPrint.setText(fileprint);
        fileMenuPrint.setMnemonic(KeyEvent.VK_P);
        fileMenuPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
        fileMenuPrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Print and save are handed to the chart panel as action commands; the
                // liftChartPanel field is read at click time, so it may be assigned later in this
                // method.
                liftChartPanel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "PRINT"));
            }
        });

        String fileprintpreview = LiftChartBuilder.getText("liftChartFrame_fileprintpreview");
        fileMenuPrintPreview.setText(fileprintpreview);
        fileMenuPrintPreview.setMnemonic(KeyEvent.VK_R);
        fileMenuPrintPreview.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
        fileMenuPrintPreview.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                liftChartPanel.printPreview();
            }
        });

        String filesave = LiftChartBuilder.getText("liftChartFrame_filesave");
        fileMenuSave.setText(filesave);
        fileMenuSave.setMnemonic(KeyEvent.VK_S);
        fileMenuSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        fileMenuSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                liftChartPanel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "SAVE"));
            }
        });

        // help menu
        String help = LiftChartBuilder.getText("liftChartFrame_help");
        helpMenu.setText(help);
        helpMenu.setMnemonic(KeyEvent.VK_H);
        String helpsystem = LiftChartBuilder.getText("liftChartFrame_helpsystem");
        helpMenuUserGuide.setText(helpsystem);
		helpMenuUserGuide.setMnemonic(KeyEvent.VK_L);
        helpMenuUserGuide.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        helpMenuUserGuide.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleHelp();
            }
        });
		String helpabout = LiftChartBuilder.getText("liftChartFrame_helpabout");
        helpMenuAbout.setText(helpabout);
		helpMenuAbout.setMnemonic(KeyEvent.VK_A);
        helpMenuAbout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleAboutBox();
            }
        });

        fileMenu.add(fileMenuSave);
        fileMenu.add(fileMenuPrint);
        fileMenu.add(fileMenuPrintPreview);
        fileMenu.add(fileMenuExit);
        fileMenu.setBackground(liftChartMenuColor);

        helpMenu.add(helpMenuUserGuide);
        helpMenu.add(helpMenuAbout);
        helpMenu.setBackground(liftChartMenuColor);

        menuBar.add(fileMenu);
        menuBar.add(helpMenu);
        menuBar.setBackground(liftChartMenuColor);

        this.setJMenuBar(menuBar);

        // background panel
        JPanel backgroundPanel = new JPanel();
        // Each cell keeps a 5 pixel inset on every side, giving a small gap between the controls
        // and the chart.
        backgroundPanel.setBackground(frameBackgroundColor);
        backgroundPanel.setRequestFocusEnabled(true);
        backgroundPanel.setLayout(new GridBagLayout());
        GridBagConstraints bc = new GridBagConstraints();
        bc.insets = new Insets(5, 5, 5, 5);

        // configure panel
        JPanel configurePanel = new JPanel();
        configurePanel.setBackground(frameBackgroundColor);
        configurePanel.setLayout(new GridBagLayout());
        configurePanel.setRequestFocusEnabled(true);
        GridBagConstraints cc = new GridBagConstraints();

        JPanel radButtonPanel = createRadioButtonPanel();
        cc.insets = new Insets(10, 10, 10, 10);
        cc.anchor = GridBagConstraints.NORTH;
        cc.fill = GridBagConstraints.BOTH;
        cc.gridx = 0;
        cc.gridy = 0;
        cc.gridheight = 1;
        cc.gridwidth = 1;
        cc.weightx = 0.0;
        cc.weighty = 0.0;
        configurePanel.add(radButtonPanel, cc);

        // The configure column has zero horizontal weight and no fill, so it stays at its
        // preferred width while the chart beside it stretches.
        bc.fill = GridBagConstraints.NONE;
        bc.anchor = GridBagConstraints.NORTH;
        bc.gridx = 0;
        bc.gridy = 0;
        bc.gridheight = 1;
        bc.gridwidth = 1;
        bc.weightx = 0.0;
        bc.weighty = 1.0;
        backgroundPanel.add(configurePanel, bc);

        // chart
        liftChartPanel = createLiftChartPanel(CUM_GAIN_TYPE);
        bc.fill = GridBagConstraints.BOTH;
        cc.insets = new Insets(2, 2, 2, 2);
        bc.gridx = 1;
        bc.gridy = 0;
        bc.gridheight = 1;
        // Spanning three columns with weightx 1.0 gives the chart all of the horizontal space left
        // over by the configure column.
        bc.gridwidth = 3;
        bc.weightx = 1.0;
        bc.weighty = 1.0;
        backgroundPanel.add(liftChartPanel, bc);

        this.getContentPane().add(backgroundPanel, BorderLayout.CENTER);
    }

    /**
     * Centers the modal about box on this frame. For a 600 by 500 frame at (100, 50) and a 300 by
     * 200 box, the box goes to ((600 - 300) / 2 + 100, (500 - 200) / 2 + 50) = (250, 200).
     */
    protected void handleAboutBox() {
        LiftChartFrame_AboutBox lcfab = new LiftChartFrame_AboutBox();
        Dimension lcfabSize = lcfab.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();
        lcfab.setLocation((frmSize.width - lcfabSize.width) / 2 + loc.x, (frmSize.height - lcfabSize.height) / 2 + loc.y);
        lcfab.setModal(true);
        lcfab.show();
    }

    protected void handleHelp() {
    }

    /**
     * Builds a four-row column: a title label, then the cumulative gain, lift and ROC buttons.
     * Each button sends its type code as its action command to this frame's actionPerformed, and
     * the ButtonGroup keeps exactly one button selected.
     */
    private JPanel createRadioButtonPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(frameBackgroundColor);
        panel.setRequestFocusEnabled(true);
        GridLayout rbgl = new GridLayout(4, 1);
        panel.setLayout(rbgl);
        rbgl.setHgap(2);

        JLabel buttonTitle = new JLabel(LiftChartBuilder.getText("liftChartFrame_rad_button_title"));
        buttonTitle.setBackground(frameBackgroundColor);
        buttonTitle.setForeground(frameLabelColor);
        buttonTitle.setFont(labelFont);

        cumGainRadButton = new JRadioButton();
        cumGainRadButton.setActionCommand(Integer.toString(CUM_GAIN_TYPE));
        cumGainRadButton.addActionListener(this);
        cumGainRadButton.setText(LiftChartBuilder.getText("liftChartFrame_cum_gain"));
        cumGainRadButton.setBackground(frameBackgroundColor);
        // Selected at start so the group's selection agrees with the cumulative gain chart that
        // jbInit builds first.
        cumGainRadButton.setSelected(true);
        cumGainRadButton.setRequestFocusEnabled(true);

        liftRadButton = new JRadioButton();
        liftRadButton.setActionCommand(Integer.toString(LIFT_TYPE));
        liftRadButton.addActionListener(this);
        liftRadButton.setText(LiftChartBuilder.getText("liftChartFrame_lift"));
        liftRadButton.setBackground(frameBackgroundColor);
        liftRadButton.setRequestFocusEnabled(true);

        rocRadButton = new JRadioButton();
        rocRadButton.setActionCommand(Integer.toString(ROC_TYPE));
        rocRadButton.addActionListener(this);
        rocRadButton.setText(LiftChartBuilder.getText("liftChartFrame_roc"));
        rocRadButton.setBackground(frameBackgroundColor);
        rocRadButton.setRequestFocusEnabled(true);

        bg = new ButtonGroup();
        bg.add(cumGainRadButton);
        bg.add(liftRadButton);
        bg.add(rocRadButton);

        panel.add(buttonTitle, null);
        panel.add(cumGainRadButton, null);
        panel.add(liftRadButton, null);
        panel.add(rocRadButton, null);

        return panel;
    }

    /**
     * Lays out a confusion-matrix editor in one column: a title, a right-aligned "predicted"
     * caption, a bordered grid and a left-aligned "actual" caption. Inside the grid, an empty
     * corner cell, yes and no column headers and yes and no row headers surround the 2 by 2 cost
     * fields, which span columns 1 to 2 and rows 1 to 2.
     */
    private JPanel createCostMatrixPanel() {
        JPanel outerpanel = new JPanel();
        outerpanel.setBackground(frameBackgroundColor);
        outerpanel.setLayout(new GridBagLayout());
        GridBagConstraints oc = new GridBagConstraints();
        oc.insets = new Insets(5, 0, 5, 0);


        JLabel conMatLabel = new JLabel(LiftChartBuilder.getText("liftChartFrame_confusion_matrix_title"));
        conMatLabel.setBackground(frameBackgroundColor);
        conMatLabel.setForeground(frameLabelColor);
        conMatLabel.setFont(labelFont);
        oc.anchor = GridBagConstraints.EAST;
        oc.fill = GridBagConstraints.BOTH;
        oc.gridx = 0;
        oc.gridy = 0;
        oc.gridheight = 1;
        oc.gridwidth = 1;
        oc.weightx = 1.0;
        oc.weighty = 0.0;
        outerpanel.add(conMatLabel, oc);

        JLabel predictedLabel = new JLabel(LiftChartBuilder.getText("liftChartFrame_confusion_matrix_pred"));
        predictedLabel.setBackground(frameBackgroundColor);
        predictedLabel.setForeground(frameLabelColor);
        predictedLabel.setFont(tinyFont);
        oc.insets = new Insets(0, 0, 0, 0);
        oc.anchor = GridBagConstraints.EAST;
        oc.fill = GridBagConstraints.NONE;
        oc.gridx = 0;
        oc.gridy = 1;
        oc.gridheight = 1;
        oc.gridwidth = 1;
        oc.weightx = 1.0;
        oc.weighty = 0.0;
        outerpanel.add(predictedLabel, oc);

        JPanel panel = new JPanel();
        panel.setBackground(frameBackgroundColor);
        panel.setBorder(BorderFactory.createLineBorder(frameLabelColor));
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);

        JPanel cornerPanel = new JPanel();
        cornerPanel.setBackground(frameBackgroundColor);
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        panel.add(cornerPanel, c);


        JLabel topYesLabel = new JLabel(LiftChartBuilder.getText("liftChartFrame_yes"));
        c.fill = GridBagConstraints.NONE;
        c.gridx = 1;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = 1.0;
        panel.add(topYesLabel, c);

        JLabel topNoLabel = new JLabel(LiftChartBuilder.getText("liftChartFrame_no"));
        c.insets = new Insets(2, 2, 2, 5);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 2;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = 1.0;
        panel.add(topNoLabel, c);


        JLabel sideYesLabel = new JLabel(LiftChartBuilder.getText("liftChartFrame_yes"));
        c.insets = new Insets(2, 0, 2, 0);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 1;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = 1.0;
        panel.add(sideYesLabel, c);

        JLabel sideNoLabel = new JLabel(LiftChartBuilder.getText("liftChartFrame_no"));
        c.insets = new Insets(2, 0, 5, 0);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 2;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = 1.0;
        panel.add(sideNoLabel, c);

        // createCostMatrix also assigns the four cost text field members, so this panel must be
        // built before getCostValues or the apply handling reads them.
        JPanel costMatrixPanel = createCostMatrix();
        costMatrixPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(2, 2, 5, 5);
        c.gridx = 1;
        c.gridy = 1;
        c.gridheight = 2;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.weighty = 1.0;
        panel.add(costMatrixPanel, c);

        oc.fill = GridBagConstraints.BOTH;
        oc.gridx = 0;
        oc.gridy = 2;
        oc.gridheight = 1;
        oc.gridwidth = 1;
        oc.weightx = 0.0;
        oc.weighty = 0.0;
        outerpanel.add(panel, oc);

        JLabel actualLabel = new JLabel(LiftChartBuilder.getText("liftChartFrame_confusion_matrix_act"));
        actualLabel.setBackground(frameBackgroundColor);
        actualLabel.setForeground(frameLabelColor);
        actualLabel.setFont(tinyFont);
        oc.insets = new Insets(0, 0, 0, 0);
        oc.anchor = GridBagConstraints.WEST;
        oc.fill = GridBagConstraints.NONE;
        oc.gridx = 0;
        oc.gridy = 3;
        oc.gridheight = 1;
        oc.gridwidth = 1;
        oc.weightx = 1.0;
        oc.weighty = 0.0;
        outerpanel.add(actualLabel, oc);


        return outerpanel;
    }

    /**
     * Handles the radio buttons and the "apply" command. Any other command, such as the "yyfield"
     * events sent by the cost field key listeners, matches neither branch and does nothing. The
     * chart type to build always comes from the group's current selection, not from the event.
     */
    public void actionPerformed(ActionEvent e) {

        ButtonModel bm = bg.getSelection();
        // Apply rebuilds the current selection's chart, disables the apply button and turns the
        // four cost fields back to white, undoing the update color a key press gave them.
        if(e.getActionCommand().equals("apply")) {
            switchChart(Integer.parseInt(bm.getActionCommand()));
            applyButton.setEnabled(false);
            costMatrixYYTextField.setBackground(Color.white);
            costMatrixYNTextField.setBackground(Color.white);
            costMatrixNYTextField.setBackground(Color.white);
            costMatrixNNTextField.setBackground(Color.white);
            this.repaint();
        }
        else if(e.getActionCommand().equals(Integer.toString(CUM_GAIN_TYPE)) ||
                e.getActionCommand().equals(Integer.toString(LIFT_TYPE)) ||
                e.getActionCommand().equals(Integer.toString(ROC_TYPE))){
            // Clicking the button of the chart already shown would only rebuild the same chart, so
            // the event is ignored.
            if(e.getActionCommand().equals(Integer.toString(currentChartType))) {
                return;
            }
            else {
                switchChart(Integer.parseInt(bm.getActionCommand()));
                this.repaint();
            }
        }

    }

    /**
     * Builds the 2 by 2 grid of cost fields with defaults 1.0, 0.0, 0.0, 1.0, so the default
     * matrix has 1.0 on the diagonal and 0.0 elsewhere. A key typed in a field paints it with the
     * update color, sends a field-specific command to actionPerformed and enables the apply
     * button, marking values that differ from the last applied chart.
     */
    public JPanel createCostMatrix() {
        JPanel panel = new JPanel();
        panel.setLayout(new java.awt.GridLayout(2, 2));

        costMatrixYYTextField = new JTextField("1.0");
        costMatrixYNTextField = new JTextField("0.0");
        costMatrixNYTextField = new JTextField("0.0");
        costMatrixNNTextField = new JTextField("1.0");

        // The fields start non-editable, so the key listeners below have effect only if editing is
        // turned on elsewhere.
        costMatrixYYTextField.setEditable(false);
        costMatrixYNTextField.setEditable(false);
        costMatrixNYTextField.setEditable(false);
        costMatrixNNTextField.setEditable(false);

        costMatrixYYTextField.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
            }
            public void keyReleased(KeyEvent e) {
            }
            public void keyTyped(KeyEvent e) {
                ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "yyfield");
                costMatrixYYTextField.setBackground(liftChartUpdateColor);
                actionPerformed(ae);
                applyButton.setEnabled(true);
            }
        });
        costMatrixYNTextField.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
            }
            public void keyReleased(KeyEvent e) {
            }
            public void keyTyped(KeyEvent e) {
                ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ynfield");
                costMatrixYNTextField.setBackground(liftChartUpdateColor);
                actionPerformed(ae);
                applyButton.setEnabled(true);
            }
        });
        costMatrixNYTextField.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
            }
            public void keyReleased(KeyEvent e) {
            }
            public void keyTyped(KeyEvent e) {
                ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "nyfield");
                costMatrixNYTextField.setBackground(liftChartUpdateColor);
                actionPerformed(ae);
                applyButton.setEnabled(true);
            }
        });
        costMatrixNNTextField.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
            }
            public void keyReleased(KeyEvent e) {
            }
            public void keyTyped(KeyEvent e) {
                ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "nnfield");
                costMatrixNNTextField.setBackground(liftChartUpdateColor);
                actionPerformed(ae);
                applyButton.setEnabled(true);
            }
        });

        panel.add(costMatrixYYTextField);
        panel.add(costMatrixYNTextField);
        panel.add(costMatrixNYTextField);
        panel.add(costMatrixNNTextField);

        return panel;
    }

    /**
     * Returns the four costs in the order YY, YN, NY, NN. A field that does not parse as a double
     * is reset to "1.0" and the whole read is repeated. For example, with "abc" in the YN field
     * and defaults elsewhere, the first pass resets YN, and the second pass returns {1.0, 1.0,
     * 0.0, 1.0}.
     */
    public double[] getCostValues() {
        double[] array = new double[4];

        boolean numsOK = true;

        try {
            array[0] = Double.parseDouble(costMatrixYYTextField.getText());
        }
        catch(NumberFormatException nfe) {
            costMatrixYYTextField.setText("1.0");
            numsOK = false;
        }

        try {
            array[1] = Double.parseDouble(costMatrixYNTextField.getText());
        }
        catch(NumberFormatException nfe) {
            costMatrixYNTextField.setText("1.0");
            numsOK = false;
        }

        try {
            array[2] = Double.parseDouble(costMatrixNYTextField.getText());
        }
        catch(NumberFormatException nfe) {
            costMatrixNYTextField.setText("1.0");
            numsOK = false;

        }

        try {
            array[3] = Double.parseDouble(costMatrixNNTextField.getText());
        }
        catch(NumberFormatException nfe) {
            costMatrixNNTextField.setText("1.0");
            numsOK = false;
        }

        costMatrixYYTextField.requestFocus();

        // The repeated call finds every field parseable, since each failing field now holds "1.0",
        // so the recursion is at most one level deep.
        if(!numsOK)
            return getCostValues();
        //need to re-do if we had to fix
        else
            return array;

    }

    /**
     * Wraps a new chart in the panel. The preferred and minimum size of 300 by 300 keep the
     * GridBag layout from shrinking the chart below that size when the frame is small.
     */
    private InsLiftChartPanel createLiftChartPanel(int chartType) {

        JFreeChart chart = createChart(chartType);
        InsLiftChartPanel panel = new InsLiftChartPanel(this,
                                                        chart,
                                                        LIFT_CHART_WIDTH,
                                                        LIFT_CHART_HEIGHT,
                                                        LIFT_CHART_WIDTH,
                                                        LIFT_CHART_HEIGHT,
                                                        true, true, true, true, true, true);
        panel.setPreferredSize(new Dimension(LIFT_CHART_WIDTH, LIFT_CHART_HEIGHT));
        panel.setMinimumSize(new Dimension(LIFT_CHART_WIDTH, LIFT_CHART_HEIGHT));
        panel.setBackground(chartBackgroundColor);
        panel.setBorder(BorderFactory.createLineBorder(chartBorderColor));
        return panel;
    }

    /**
     * Builds the chart for one type. Combined subseries 0 is the reference line and subseries 1 to
     * n are the builder's datasets in order. One combinable XY chart is created per subseries on
     * shared axes and overlaid in one plot. Each dataset must be a DefaultXYDataset, because the
     * series names are set through that cast.
     */
    private JFreeChart createChart(int chartType) {

        // Recorded first, so currentChartType names the requested type even if building the chart
        // fails afterwards.
        currentChartType = chartType;

        // get the labels
        String[] labels = getChartLabels(chartType);
        String xAxisLabel = labels[0];
        String yAxisLabel = labels[1];
        String title = labels[2];

        // get the dataset(s)
        XYDataset[] datasets = liftChartBuilder.createDatasets(chartType);
        int numGraphs = datasets.length;

        // stuff the graphs into a combined dataset
        CombinedDataset data = new CombinedDataset();

        // create reference line dataset
        XYDataset refLineDataset = liftChartBuilder.buildRefDataset(chartType);

        // manually set the name of the series
        ((DefaultXYDataset)refLineDataset).setSeriesNames(new String[] {"Reference Line"});
        // Only series 0 of each dataset enters the combined data, so the reference line always
        // takes index 0 and the paint at index 0 in getChartColors.
        data.add(new SubSeriesDataset(refLineDataset, 0));

        // add each of the data result dataset graphs to the combined dataset
        for(int i = 0; i < numGraphs; i++) {
            XYDataset dataset = datasets[i];

            // manually set the name of the series
            ((DefaultXYDataset)dataset).setSeriesNames(getDatasetName(i));
            data.add(new SubSeriesDataset(dataset, 0));
        }


        // create chart
        JFreeChart chart = null;
        double verticalMin = 0;
        // For example, a maximum lift of 1.6 gives a lift axis from 0.5 to 1.6, while a maximum of
        // 3.2 gives 0 to 3.2. The value only matters for the lift chart.
        if(liftChartBuilder.getMaxLiftChartVal() < 2)
            verticalMin = 0.5;
        try {
            // about the axes
            HorizontalNumberAxis xAxis = new HorizontalNumberAxis(xAxisLabel);
            VerticalNumberAxis yAxis = new VerticalNumberAxis(yAxisLabel);

            if(chartType == CUM_GAIN_TYPE) {
                // Cumulative gain uses percentages on both axes, with integer tick candidates of
                // 1, 10 and 100.
                yAxis.setAxisRange(0.01, 100.0);
                xAxis.setAxisRange(0.01, 100.0);

                xAxis.setStandardTickUnits(createCumGainTickUnits());
                yAxis.setStandardTickUnits(createCumGainTickUnits());
            }
            else if(chartType == LIFT_TYPE) {
                // The lift y range runs from verticalMin (0 or 0.5) to the larger of 1.0 and the
                // builder's maximum lift value.
                yAxis.setAxisRange(verticalMin, Math.max(1.0, liftChartBuilder.getMaxLiftChartVal()));
                xAxis.setAxisRange(0.0, 100.0);
                xAxis.setStandardTickUnits(createCumGainTickUnits());
                yAxis.setStandardTickUnits(createLiftTickUnits());
            }
            else if(chartType == ROC_TYPE) {
                // ROC also spans 0 to 100 on both axes, but it uses its own tick candidates.
                yAxis.setAxisRange(0.0, 100.0);
                xAxis.setAxisRange(0.0, 100.0);
                xAxis.setStandardTickUnits(createROCTickUnits());
                yAxis.setStandardTickUnits(createROCTickUnits());
            }
            xAxis.setGridPaint(ColorBroker.getColor("chartBorderColor"));
            yAxis.setGridPaint(ColorBroker.getColor("chartBorderColor"));
			yAxis.setLabelInsets(new Insets(0, 0, 0, 10));

            // about the plots
            CombinedPlot overlaidPlot = new CombinedPlot(xAxis, yAxis);

			overlaidPlot.setInsets(new Insets(2, 2, 5, 15));

            CombinedChart cc;
            // The loop runs numGraphs + 1 times because the reference line occupies one extra
            // subseries ahead of the result datasets.
            for(int i = 0; i < numGraphs+1; i++) {
                cc = ChartFactory.createCombinableXYChart(xAxis, yAxis, new SubSeriesDataset(data, i));
                overlaidPlot.add(cc);
            }

            overlaidPlot.adjustPlots();

            // Paint order follows subseries order: the reference line color first, then series
            // colors for the results.
            overlaidPlot.setSeriesPaint(getChartColors());

            // create the chart
            chart = new JFreeChart(data, overlaidPlot, title, JFreeChart.DEFAULT_TITLE_FONT, true);

        }
        catch(AxisNotCompatibleException e) { System.err.println("axis not compatible."); }
        catch(PlotNotCompatibleException e) { System.err.println("axis not compatible."); }


        // Every chart type gets this same subtitle under its title.
        TextTitle subtitle = new TextTitle("Overlaid Charts", new Font("SansSerif", Font.BOLD, 12));
        chart.addTitle(subtitle);
        chart.setBackgroundPaint(chartBackgroundColor);

        return chart;
    }

    /**
     * Wrapped in a one-element array because setSeriesNames takes one name per series and each
     * result dataset contributes only series 0.
     */
    private String[] getDatasetName(int i) {
        String[] s = new String[1];
        s[0] = liftChartBuilder.getInputName(i);
        return s;
    }

    /**
     * Returns eleven paints: the reference line color at index 0, then ColorBroker series colors 0
     * to 9 at indexes 1 to 10, so result i is drawn in series color i.
     */
    private Paint[] getChartColors() {
        Paint[] paints = new Paint[11];
        paints[0] = ColorBroker.getColor("liftChartReferenceLineColor");
        for(int i=1; i<paints.length; i++) {
            paints[i] = ColorBroker.getSeriesColor(i-1);
        }
        return paints;
    }

    /**
     * Returns {x-axis label, y-axis label, title} as localized texts for the type; an unknown type
     * gives three empty strings.
     */
    private String[] getChartLabels(int chartType) {
        String[] s = new String[3];
        switch(chartType) {
            case(CUM_GAIN_TYPE):
                s[0] = LiftChartBuilder.getText("liftChartFrame_cum_gain_xlabel");
                s[1] = LiftChartBuilder.getText("liftChartFrame_cum_gain_ylabel");
                s[2] = LiftChartBuilder.getText("liftChartFrame_cum_gain");
                break;
            case(LIFT_TYPE):
                s[0] = LiftChartBuilder.getText("liftChartFrame_lift_xlabel");
                s[1] = LiftChartBuilder.getText("liftChartFrame_lift_ylabel");
                s[2] = LiftChartBuilder.getText("liftChartFrame_lift");
                break;
            case(ROC_TYPE):
                s[0] = LiftChartBuilder.getText("liftChartFrame_roc_xlabel");
                s[1] = LiftChartBuilder.getText("liftChartFrame_roc_ylabel");
                s[2] = LiftChartBuilder.getText("liftChartFrame_roc");
                break;
            default:
                s[0] = "";
                s[1] = "";
                s[2] = "";
                break;
        }
        return s;
    }

    /**
     * Puts a new chart into the existing panel instead of making a new panel, so the frame's
     * layout and the panel's menu handlers stay as they are. createChart also updates
     * currentChartType.
     */
    private void switchChart(int chartType) {
        JFreeChart chart = createChart(chartType);
        liftChartPanel.setChart(chart);
        liftChartPanel.repaint();
    }

	/**
	 * Candidate tick sizes the ROC axes choose from, labelled with one decimal place.
	 */
	private TickUnits createROCTickUnits() {
		TickUnits units = new TickUnits();
		units.add(new NumberTickUnit(new Double(0.1), new DecimalFormat("0.0")));
		units.add(new NumberTickUnit(new Long(1), new DecimalFormat("0.0")));
		return units;
	}

	/**
	 * Whole-number tick sizes of 1, 10 and 100 for the percentage axes, labelled without decimals.
	 */
	private TickUnits createCumGainTickUnits() {
		TickUnits units = new TickUnits();
		units.add(new NumberTickUnit(new Long(1), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(10), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(100), new DecimalFormat("0")));
		return units;
	}

	/**
	 * Lift values can be small fractions or large ratios, so candidates run from 0.1 to 1000, with
	 * one decimal place only for the sub-unit sizes.
	 */
	private TickUnits createLiftTickUnits() {
		TickUnits units = new TickUnits();
		units.add(new NumberTickUnit(new Double(0.1), new DecimalFormat("0.0")));
		units.add(new NumberTickUnit(new Double(0.5), new DecimalFormat("0.0")));
		units.add(new NumberTickUnit(new Long(1), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(10), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(100), new DecimalFormat("0")));
		units.add(new NumberTickUnit(new Long(1000), new DecimalFormat("0")));
		return units;
	}




}
