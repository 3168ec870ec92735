/*
 * Builds a scatter plot matrix dialog that exists once per program and adds six tabs to it: Data,
 * Plot and Fit are built here, and Titles, MultiPanel and File are separate pages. Every control
 * is registered with the dialog's shared function info under an argument name, and menuSplom is
 * set as the function name. Listeners on the group column and smooth type combos enable only the
 * controls that apply to the current choice. For smoothing, this uses a static table that links
 * each smooth type label to a row of enable flags. The table is built on the first createOtherTabs
 * call and read by refreshSmoothEnabledStatus.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
import com.dorvilix.miner.graphdlg.controls.MinerColorControl;
import com.dorvilix.miner.graphdlg.controls.MinerComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnListBox;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerLineStyleControl;
import com.dorvilix.miner.graphdlg.controls.MinerSymbolStyleControl;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/** Displays a scatter plot matrix.
 */
public class MatrixPlotDialog extends SplusGraphNodeDialog {
    /**
     * The controls are kept as fields so that the listeners and refreshSmoothEnabledStatus can
     * read and toggle them after createOtherTabs has built them. They stay null until that method
     * has run.
     */
    MinerDataColumnComboBox groupVar;
    MinerDataColumnListBox xColumnList;
    MinerDataColumnListBox conditionColumnList;
    MinerComboBox plotType;
    MinerComboBox sortType;
    MinerComboBox regressionType;
    MinerComboBox smoothType;
    MinerComboBox smoothLoessDegree;
    MinerComboBox smoothLoessFamily;
    MinerComboBox smoothSplineDf;
    MinerComboBox smoothKernelType;
    MinerTextField smoothLoessSpan;
    MinerTextField smoothNumPts;
    MinerTextField smoothSuperSpan;
    MinerTextField smoothKernelBandwidth;
    MinerTextField smoothFunctionName;
    MinerTextField smoothOtherArguments;
    MinerCheckBox varySymbolStyle;
    MinerCheckBox varyLineStyle;
    MinerCheckBox varyColor;
    MinerCheckBox includeLegend;
    MinerLineStyleControl lineStyle;
    MinerSymbolStyleControl symbolStyle;
    MinerColorControl plotColor;
    MinerTextField symbolSize;
    MinerTextField lineWidth;

    /**
     * Links each smooth type label to its row of smoothEnableArray. Because it is static, it is
     * filled by the first createOtherTabs call and then shared by every instance.
     */
    static HashMap smoothEnableMap = new HashMap();

    /**
     * These labels are offered by the smooth type combo box. Their order must match the rows of
     * smoothEnableArray, because the map is filled by pairing entries at the same index.
     */
    static final String[] smoothTypeList = new String[] {"None", "Kernel",
             "Loess", "Smoothing Spline", "Supersmoother", "User"}; 
    /**
     * Has one row per smooth type and one column per smoothing control, in the order of the legend
     * below; column k of the legend is read as status[k-1]. For example, the Kernel row enables
     * columns 1, 7, 8 and 10 (points, bandwidth, kernel type, other arguments), and the User row
     * enables only columns 9 and 10.
     */
    static final boolean[][] smoothEnableArray = { 
            {false,  false, false, false, false, false, false, false, false, false},
            {true,   false, false, false, false, false, true,  true,  false, true},
            {true,   true,  true,  true,  false, false, false, false, false, true},
            {true,   false, false, false, false, true,  false, false, false, true},
            {true,   false, false, false, true,  false, false, false, false, true},
            {false,  false, false, false, false, false, false, false, true,  true}
                                                  };

    //  1: smoothNumPts
    //  2: smoothLoessSpan
    //  3: smoothLoessDegree
    //  4: smoothLoessFamily
    //  5: smoothSuperSpan
    //  6: smoothSplineDf
    //  7: smoothKernelBandwidth
    //  8: smoothKernelType
    //  9: smoothFunctionName
    // 10: smoothOtherArguments

    private static MatrixPlotDialog instance = null;

    /**
     * The constructor is protected so that callers outside the package and its subclasses obtain
     * the dialog through getInstance.
     */
    protected MatrixPlotDialog() {
    }

    /**
     * Creates the dialog on the first call and returns that same object on every later call.
     */
    public static MatrixPlotDialog getInstance() {
        if (instance == null) {
            instance = new MatrixPlotDialog();
        }
        return instance;
    }

    @Override
    public Vector createOtherTabs() {
        Vector tabVec = new Vector();

        // Set the function name.
        getFunctionInfo().setFunctionName("menuSplom");

        // Create the Model tab.
        JPanel modelPage = new JPanel();
        modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
        tabVec.add(modelPage);
        Box modelBottomPanel = new Box(BoxLayout.X_AXIS);
        modelPage.setLayout(new BoxLayout(modelPage, BoxLayout.Y_AXIS));
        modelPage.add(modelBottomPanel);

        /* Panel with column lists */
        MinerGroupPanel variablesGroup = new MinerGroupPanel(ChartBuilder.
                                           getText("graph_dialog_columns_text"));
        modelBottomPanel.add(variablesGroup);
        Box varTopPanel = new Box(BoxLayout.X_AXIS);
        Box varTopLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box varTopRightColumn = new Box(BoxLayout.Y_AXIS);
        variablesGroup.add(varTopPanel);
        varTopPanel.add(varTopLeftColumn);
        varTopPanel.add(varTopRightColumn);
        
        xColumnList = new MinerDataColumnListBox(ChartBuilder.getText(
                "graph_dialog_value_text"), 'V', getColumnListProvider());
        // The extra choice <ALL> is prepended and selected, so a new dialog already has a value
        // for xColumnList before the user picks any column.
        xColumnList.setPrepend(new String[] {"<ALL>"});
        xColumnList.setValue("<ALL>");
        varTopLeftColumn.add(xColumnList);
        getFunctionInfo().add(xColumnList, "xColumnList", true, true);
        
        conditionColumnList = new MinerDataColumnListBox(ChartBuilder.
                getText("graph_dialog_conditioning"), 'C', getColumnListProvider());
        // Likewise, <NONE> is prepended and selected as the starting conditioning choice.
        conditionColumnList.setPrepend(new String[] {"<NONE>"});
        conditionColumnList.setValue("<NONE>");
        varTopRightColumn.add(conditionColumnList);
        getFunctionInfo().add(conditionColumnList, "condColumnList", true, true);
        
        // The sample group is supplied by the parent dialog. The wide filler after it takes up the
        // leftover height of the Data page.
        modelPage.add(getSampleGroup());
        modelPage.add(new MinerWideBoxFiller());
            
        /* Create the Plot tab. */
        JPanel optionsPage = new JPanel();
        optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
        tabVec.add(optionsPage);
        Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);
        optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
        optionsPage.add(optionsLeftColumn);
        optionsPage.add(optionsRightColumn);
                
        /* Panel with plot type */
        MinerGroupPanel plotTypeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_plot_type"));
        optionsLeftColumn.add(plotTypeGroup);
        plotType = new MinerComboBox(ChartBuilder.getText("graph_dialog_type_text"),
                    'T', new String[] {"Points", "Lines", "Both Points & Lines", 
                    "Overlaid Points & Lines", "Stairstep Lines", "Vertical Lines"});     
        plotType.setValue("Points");
        // Editing is turned off, so only the six listed plot types can be chosen.
        plotType.setEditable(false);
        plotTypeGroup.add(plotType);
        getFunctionInfo().add(plotType, "type", true);

        sortType = new MinerComboBox(ChartBuilder.getText(
                   "graph_dialog_presort_data"), 'P', new String[] 
                   {"None", "Sort on X", "Sort on Y"});
        sortType.setValue("None");
        sortType.setEditable(false);
        plotTypeGroup.add(sortType);
        getFunctionInfo().add(sortType, "sortType", true);
        
        MinerGroupPanel varyStyleGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_vary_style_by_group"));
        optionsLeftColumn.add(varyStyleGroup);
        groupVar = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_group_column"), 'G', getColumnListProvider());
        // An empty entry is prepended and selected to mean no group column. For this reason the
        // four check boxes below start disabled.
        groupVar.setPrepend(new String[] {""});
        groupVar.setValue("");
        varyStyleGroup.add(groupVar);
        getFunctionInfo().add(groupVar, "groups", true);

        varyColor = new MinerCheckBox(ChartBuilder.getText("graph_dialog_vary_color"), 'V');
        // Vary color starts checked but stays disabled until a group column is chosen.
        varyColor.setValue("T");
        varyColor.setEnabled(false);
        varyStyleGroup.add(varyColor);
        getFunctionInfo().add(varyColor, "varyColor");
        
        varySymbolStyle = new MinerCheckBox(ChartBuilder.getText("graph_dialog_vary_symbol_style"), 'A');
        varySymbolStyle.setEnabled(false);
        varyStyleGroup.add(varySymbolStyle);
        getFunctionInfo().add(varySymbolStyle, "varySymbolStyle");

        varyLineStyle = new MinerCheckBox(ChartBuilder.getText("graph_dialog_vary_line_style"), 'R');
        varyLineStyle.setEnabled(false);
        varyStyleGroup.add(varyLineStyle);
        getFunctionInfo().add(varyLineStyle, "varyLineStyle");

        includeLegend = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_legend"), 'I');
        includeLegend.setEnabled(false);
        varyStyleGroup.add(includeLegend);
        getFunctionInfo().add(includeLegend, "legend");
        
        // Enables the four vary-by-group check boxes only when the trimmed group value is
        // non-empty. For example, a value of "" or "  " disables all four, and any column name
        // enables them.
        ActionListener groupListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                boolean status = !groupVar.getValue().trim().equals("");
                varySymbolStyle.setEnabled(status);
                varyLineStyle.setEnabled(status);
                varyColor.setEnabled(status);
                includeLegend.setEnabled(status);
            }
        };
        groupVar.addActionListener(groupListener);
        // The listener is also registered with the function info, so it can be triggered from
        // there as well as from the group combo box.
        getFunctionInfo().addActionListener(groupListener);

        optionsLeftColumn.add(new MinerBoxFiller());

        MinerGroupPanel colorGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_symbol_line_color"));
        optionsRightColumn.add(colorGroup);
        plotColor = new MinerColorControl();
        // The color, symbol style and line style controls take their defaults as strings, passed
        // in unchanged.
        plotColor.setValue("2");
        plotColor.setText(ChartBuilder.getText("graph_dialog_color_text"));
        colorGroup.add(plotColor);
        getFunctionInfo().add(plotColor, "plotColor");
        
        MinerGroupPanel symbolGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_symbol_text"));
        optionsRightColumn.add(symbolGroup);
        symbolStyle = new MinerSymbolStyleControl();
        symbolStyle.setValue("1");
        symbolStyle.setText(ChartBuilder.getText("graph_dialog_symbol_style"));
        symbolGroup.add(symbolStyle);
        getFunctionInfo().add(symbolStyle, "symbolStyle");
        
        symbolSize = new MinerTextField(ChartBuilder.getText("graph_dialog_symbol_size"), 'Z');
        // The symbol size and line width are text fields holding numbers as strings, 0.8 and 1 by
        // default.
        symbolSize.setValue("0.8");
        symbolGroup.add(symbolSize);
        getFunctionInfo().add(symbolSize, "symbolSize");
        
        MinerGroupPanel lineGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_line_text"));
        optionsRightColumn.add(lineGroup);

        lineStyle = new MinerLineStyleControl();
        lineStyle.setValue("1");
        lineStyle.setText(ChartBuilder.getText("graph_dialog_line_style"));
        lineGroup.add(lineStyle);
        getFunctionInfo().add(lineStyle, "lineStyle");
        
        lineWidth = new MinerTextField(ChartBuilder.getText("graph_dialog_line_width"), 'W');
        lineWidth.setValue("1");
        lineGroup.add(lineWidth);
        getFunctionInfo().add(lineWidth, "lineWidth");
        
        optionsRightColumn.add(new MinerBoxFiller());

        /* Create the Fit tab. */
        JPanel smoothPage = new JPanel();
        smoothPage.setName(ChartBuilder.getText("graph_dialog_fit_text"));
        tabVec.add(smoothPage);
        Box smoothLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box smoothRightColumn = new Box(BoxLayout.Y_AXIS);
        smoothPage.setLayout(new BoxLayout(smoothPage, BoxLayout.X_AXIS));
        smoothPage.add(smoothLeftColumn);
        smoothPage.add(smoothRightColumn);

        MinerGroupPanel regressionTypeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_regression_text"));
        smoothLeftColumn.add(regressionTypeGroup);
        regressionType = new MinerComboBox(ChartBuilder.getText("graph_dialog_regression_type"),
                'R', new String[] {"None", "Least Squares", "Robust"});
        regressionType.setValue("None");
        regressionType.setEditable(false);
        regressionTypeGroup.add(regressionType);
        getFunctionInfo().add(regressionType, "regressionType", true);

        MinerGroupPanel smoothTypeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_smooth_text"));
        smoothLeftColumn.add(smoothTypeGroup);
        smoothType = new MinerComboBox(ChartBuilder.getText("graph_dialog_smooth_type"),
                   'S', smoothTypeList);
        // The default None matches row 0 of smoothEnableArray, which is all false. That is why
        // every smoothing control below is created disabled, so the starting state agrees with the
        // table.
        smoothType.setValue("None");
        smoothType.setEditable(false);
        smoothTypeGroup.add(smoothType);
        getFunctionInfo().add(smoothType, "smoothType", true);

        smoothNumPts = new MinerTextField(ChartBuilder.getText("graph_dialog_num_output_points"), 'P');
        smoothNumPts.setEnabled(false);
        smoothTypeGroup.add(smoothNumPts);
        getFunctionInfo().add(smoothNumPts, "smoothNumPts", true);

        MinerGroupPanel kernelGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_kernel_specs"));
        smoothLeftColumn.add(kernelGroup);

        smoothKernelBandwidth = new MinerTextField(ChartBuilder.getText("graph_dialog_kernel_bandwidth"), 'B');
        smoothKernelBandwidth.setEnabled(false);
        kernelGroup.add(smoothKernelBandwidth);
        getFunctionInfo().add(smoothKernelBandwidth, "smoothKernelBandwidth");

        smoothKernelType = new MinerComboBox(ChartBuilder.getText("graph_dialog_kernel_type"), 'K',
            new String[] {"Box", "Triangle", "Parzen", "Normal"}); 
        // The kernel type defaults to Normal but only becomes usable once the Kernel smooth type
        // is chosen.
        smoothKernelType.setValue("Normal");
        smoothKernelType.setEditable(false);
        smoothKernelType.setEnabled(false);
        kernelGroup.add(smoothKernelType);
        getFunctionInfo().add(smoothKernelType, "smoothKernelType", true);
        
        MinerGroupPanel loessGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_loess_specs"));
        smoothLeftColumn.add(loessGroup);

        smoothLoessSpan = new MinerTextField(ChartBuilder.getText("graph_dialog_span_text"), 'S');
        // The loess span starts at 0.75, the degree at One and the family at Symmetric. These
        // values stay disabled unless Loess is chosen.
        smoothLoessSpan.setValue("0.75");
        smoothLoessSpan.setEnabled(false);
        loessGroup.add(smoothLoessSpan);
        getFunctionInfo().add(smoothLoessSpan, "smoothLoessSpan");

        smoothLoessDegree = new MinerComboBox(ChartBuilder.getText("graph_dialog_degree_text"),
                        'D', new String[] {"One", "Two"});
        smoothLoessDegree.setValue("One");
        smoothLoessDegree.setEditable(false);
        smoothLoessDegree.setEnabled(false);
        loessGroup.add(smoothLoessDegree);
        getFunctionInfo().add(smoothLoessDegree, "smoothLoessDegree", true);

        smoothLoessFamily = new MinerComboBox(ChartBuilder.getText("graph_dialog_family_text"), 'F',
                        new String[] {"Gaussian", "Symmetric"});
        smoothLoessFamily.setValue("Symmetric");
        smoothLoessFamily.setEditable(false);
        smoothLoessFamily.setEnabled(false);
        loessGroup.add(smoothLoessFamily);
        getFunctionInfo().add(smoothLoessFamily, "smoothLoessFamily", true);

        smoothLeftColumn.add(new MinerBoxFiller());
        
        MinerGroupPanel splineGroup = new MinerGroupPanel(ChartBuilder.
                                      getText("graph_dialog_smooth_spline_specs"));
        smoothRightColumn.add(splineGroup);

        smoothSplineDf = new MinerComboBox(ChartBuilder.getText(
                    "graph_dialog_degree_freedom"), 'D', new String[] {
                        "Crossvalidate", "2", "3", "4", "6", "10"});
        // The spline degrees of freedom default to 3. The list also offers Crossvalidate in place
        // of a number.
        smoothSplineDf.setValue("3");
        smoothSplineDf.setEnabled(false);
        splineGroup.add(smoothSplineDf);
        getFunctionInfo().add(smoothSplineDf, "smoothSplineDf", true);

        MinerGroupPanel superGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_supersmoother_specs"));
        smoothRightColumn.add(superGroup);
        smoothSuperSpan = new MinerTextField(ChartBuilder.getText("graph_dialog_span_text"), 'S');
        smoothSuperSpan.setEnabled(false);
        superGroup.add(smoothSuperSpan);
        getFunctionInfo().add(smoothSuperSpan, "smoothSuperSpan");

        MinerGroupPanel userSmoothGroup = new MinerGroupPanel(ChartBuilder.
                                          getText("graph_dialog_userdefined_smooth"));
        smoothRightColumn.add(userSmoothGroup);
        smoothFunctionName = new MinerTextField(ChartBuilder.getText("graph_dialog_function_name"), 'F');
        smoothFunctionName.setEnabled(false);
        userSmoothGroup.add(smoothFunctionName);
        getFunctionInfo().add(smoothFunctionName, "smoothFunctionName", true);

        MinerGroupPanel smoothOtherGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_other_text"));
        smoothRightColumn.add(smoothOtherGroup);
        smoothOtherArguments = new MinerTextField(ChartBuilder.getText("graph_dialog_other_args"), 'O');
        smoothOtherArguments.setEnabled(false);
        smoothOtherGroup.add(smoothOtherArguments);
        // Other arguments is the one smoothing field enabled for every smooth type except None, as
        // column 10 of the table shows.
        getFunctionInfo().add(smoothOtherArguments, "smoothOtherArguments", false, true);
        
        // The map is filled only when it is empty, so later calls do not repeat the puts. The
        // values are the table's own row arrays, stored by reference.
        if (smoothEnableMap.isEmpty()) {
            for (int i = 0; i < smoothTypeList.length; i++) {
                smoothEnableMap.put(smoothTypeList[i], smoothEnableArray[i]);
            }
        }
        
        // Reapplies the enable row for the chosen smooth type whenever the combo box changes or
        // the function info fires its listeners.
        ActionListener smoothActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                refreshSmoothEnabledStatus();
            }            
        };
        smoothType.addActionListener(smoothActionListener);
        getFunctionInfo().addActionListener(smoothActionListener);
        
        smoothRightColumn.add(new MinerBoxFiller());

        /* Create the Titles, MultiPanel and File tabs. */
        tabVec.add(new TitlesPage(getFunctionInfo()));
        tabVec.add(new MultipanelPage(getFunctionInfo()));
        tabVec.add(new FilePage(getFunctionInfo()));

        return tabVec;
    }

    /**
     * Applies the row stored for the current smooth type to the ten smoothing controls, with index
     * k matching column k+1 of the legend. A value that is not a key leaves every control as it
     * was. For example, Smoothing Spline looks up row 3, which enables only smoothNumPts,
     * smoothSplineDf and smoothOtherArguments and disables the other seven.
     */
    private void refreshSmoothEnabledStatus() {
        String typeValue = smoothType.getValue();
        if (smoothEnableMap.containsKey(typeValue)) {
            boolean[] status = (boolean[]) smoothEnableMap.get(typeValue);
            smoothNumPts.setEnabled(status[0]);
            smoothLoessSpan.setEnabled(status[1]);
            smoothLoessDegree.setEnabled(status[2]);
            smoothLoessFamily.setEnabled(status[3]);
            smoothSuperSpan.setEnabled(status[4]);
            smoothSplineDf.setEnabled(status[5]);
            smoothKernelBandwidth.setEnabled(status[6]);
            smoothKernelType.setEnabled(status[7]);
            smoothFunctionName.setEnabled(status[8]);
            smoothOtherArguments.setEnabled(status[9]);
        }
    }

}
