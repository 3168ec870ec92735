/*
 * Builds a reusable titles tab that registers a main title, a subtitle and axis-label controls
 * with the caller's function info under main, sub, xlab, ylab and, for 3D plots, zlab. The label
 * combos offer <AUTO> and <NONE> and start at <AUTO>.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.graphdlg.controls.MinerFunctionInfo;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerWideComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerWideTextField;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class TitlesPage extends JPanel
{
    MinerWideTextField mainTitle;
    MinerWideTextField subTitle;

    MinerWideComboBox xLabel;
    MinerWideComboBox yLabel;
    MinerWideComboBox zLabel;

    /**
     * This one static array is passed to every label combo box on every page.
     */
    static String[] labelOptions = {"<AUTO>", "<NONE>"};

    public TitlesPage(MinerFunctionInfo funcInfo)
    {
        // Delegates with is3d false, so no z-axis label is created.
        this(funcInfo, false);
    }

    public TitlesPage(MinerFunctionInfo funcInfo, boolean is3d)
    {
        setName(ChartBuilder.getText("graph_dialog_titles_text"));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        MinerGroupPanel titleGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_titles_text"));
        add(titleGroup);

        mainTitle = new MinerWideTextField(ChartBuilder.getText("graph_dialog_main_title"), 'M');
        titleGroup.add(mainTitle);
        funcInfo.add(mainTitle, "main", true);

        subTitle = new MinerWideTextField(ChartBuilder.getText("graph_dialog_sub_title"), 'S');
        titleGroup.add(subTitle);
        funcInfo.add(subTitle, "sub", true);

        MinerGroupPanel labelGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_labels_text"));
        add(labelGroup);

        xLabel = new MinerWideComboBox(ChartBuilder.getText("graph_dialog_xaxis_label"), 'X', labelOptions);
        xLabel.setValue("<AUTO>");
        labelGroup.add(xLabel);
        funcInfo.add(xLabel, "xlab", true);

        yLabel = new MinerWideComboBox(ChartBuilder.getText("graph_dialog_yaxis_label"), 'Y', labelOptions);
        yLabel.setValue("<AUTO>");
        labelGroup.add(yLabel);
        funcInfo.add(yLabel, "ylab", true);

        // Only 3D pages build and register the z label; otherwise zLabel stays null and this page
        // adds no zlab entry to the function info.
        if (is3d)
        {
            zLabel = new MinerWideComboBox(ChartBuilder.getText("graph_dialog_zaxis_label"), 'Z', labelOptions);
            zLabel.setValue("<AUTO>");
            labelGroup.add(zLabel);
            funcInfo.add(zLabel, "zlab", true);
        }

        add(new MinerWideBoxFiller());
    }
}
