package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
import com.dorvilix.miner.graphdlg.controls.MinerColorControl;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnListBox;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerSymbolStyleControl;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/******************************************************************************
This class defines the dialog for the dot plot node in Insightful Miner.  You
can specify the numeric and grouping variables for the plot plus the labels for
each item.
******************************************************************************/
public class DotPlotDialog extends SplusGraphNodeDialog {

  MinerDataColumnComboBox xColumn;
  MinerDataColumnComboBox labelColumn;
  MinerDataColumnListBox conditionColumnList;
  MinerCheckBox tabulate;
  MinerSymbolStyleControl symbolStyle;
  MinerColorControl plotColor;
  MinerTextField symbolSize;

  /**
   * Shared by every caller of getInstance(), so controls built by createOtherTabs() persist across
   * uses of the dialog.
   */
  private static DotPlotDialog instance = null;

  /** Locks down the constructor to prevent outside instantiation. */
  protected DotPlotDialog() {}

  /** Method to get a handle to a DotPlotDialog object. */
  static public DotPlotDialog getInstance() {
    // Lazy creation without synchronization; only one instance is made when calls come from a
    // single thread, such as the Swing event thread.
    if (instance == null) {
      instance = new DotPlotDialog();
    }

    return (instance);
  }

  /**
   * Overrides SplusGraphNodeDialog.createOtherTabs() to create the specific
   * controls for the dot plot node, and add it to a vector to be used when
   * creating the complete set of property tabs.
   */
  public Vector createOtherTabs() {
    Vector tabVec = new Vector();
    // The function name is set before any control is registered, so the controls added below are
    // recorded against "menuDotplot".
    getFunctionInfo().setFunctionName("menuDotplot");

    //******************************************************************************
    // This is the Dotplot data page containing the variables and condition list
    //******************************************************************************
    JPanel modelPage = new JPanel();
    modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
    tabVec.add(modelPage);

    Box modelBottomPanel = new Box(BoxLayout.X_AXIS);
    modelPage.setLayout(new BoxLayout(modelPage, BoxLayout.Y_AXIS));
    modelPage.add(modelBottomPanel);

    MinerGroupPanel variablesGroup = new MinerGroupPanel(
        ChartBuilder.getText("graph_dialog_columns_text"));
    modelBottomPanel.add(variablesGroup);

    Box varTopPanel = new Box(BoxLayout.X_AXIS);
    Box varTopLeftColumn = new Box(BoxLayout.Y_AXIS);
    Box varTopRightColumn = new Box(BoxLayout.Y_AXIS);
    variablesGroup.add(varTopPanel);
    varTopPanel.add(varTopLeftColumn);
    varTopPanel.add(varTopRightColumn);

    xColumn = new MinerDataColumnComboBox
      (ChartBuilder.getText("graph_dialog_value_text"), 'V',
       getColumnListProvider());
    // Starts with no value column chosen; isComplete() warns until one is picked.
    xColumn.setValue("");
    varTopLeftColumn.add(xColumn);
    getFunctionInfo().add(xColumn, "xColumn", true);

    tabulate = new MinerCheckBox(ChartBuilder.getText("graph_dialog_tabulate_values"), 'T');
    // Tabulation starts on, which is why the label column is created disabled below.
    tabulate.setValue("T");
    varTopLeftColumn.add(tabulate);
    getFunctionInfo().add(tabulate, "tabulate");

    varTopLeftColumn.add(new MinerBoxFiller(2));

    conditionColumnList = new MinerDataColumnListBox
      (ChartBuilder.getText("graph_dialog_conditioning"), 'C',
       getColumnListProvider());
    // The "<NONE>" entry is prepended to the column names and selected by default, so the
    // conditioning list starts with no real column chosen.
    conditionColumnList.setPrepend( new String[] { "<NONE>" } );
    conditionColumnList.setValue( "<NONE>" );
    varTopRightColumn.add(conditionColumnList);
    getFunctionInfo().add(conditionColumnList, "condColumnList", true, true);

    modelPage.add(getSampleGroup());

    modelPage.add(new MinerWideBoxFiller());

    //******************************************************************************
    // This is the dotplot plot options page containing the label and symbol controls
    //******************************************************************************
    JPanel optionsPage = new JPanel();
    optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
    tabVec.add(optionsPage);

    Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
    Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);
    optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
    optionsPage.add(optionsLeftColumn);
    optionsPage.add(optionsRightColumn);

    MinerGroupPanel labelGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_labels_text"));
    optionsLeftColumn.add(labelGroup);

    labelColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_labels_column"), 'C',
                                              getColumnListProvider());
    labelColumn.setValue("");
    // Matches the tabulate default of "T"; the listener enables labels only when tabulate reads
    // "F".
    labelColumn.setEnabled(false);
    labelGroup.add(labelColumn);
    getFunctionInfo().add(labelColumn, "labelColumn", true);

    ActionListener tabulateListener = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Labels apply only to untabulated values, so the label column is enabled only while
        // tabulate is "F".
        labelColumn.setEnabled(tabulate.getValue().equals("F"));
      }
    };
    tabulate.addActionListener(tabulateListener);
    // Also registered with the function info so the enabled state follows tabulate when values are
    // set there, not only when the box is clicked.
    getFunctionInfo().addActionListener(tabulateListener);

    optionsLeftColumn.add(new MinerBoxFiller());

    MinerGroupPanel symbolGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_symbol_text"));
    optionsRightColumn.add(symbolGroup);

    plotColor = new MinerColorControl();
    plotColor.setText(ChartBuilder.getText("graph_dialog_symbol_color"));
    // The color and style controls take string codes; "2" and "16" are the starting selections.
    plotColor.setValue("2");
    symbolGroup.add(plotColor);
    getFunctionInfo().add(plotColor, "symbolColor");

    symbolStyle = new MinerSymbolStyleControl();
    symbolStyle.setValue("16");
    symbolStyle.setText(ChartBuilder.getText("graph_dialog_symbol_style"));
    symbolGroup.add(symbolStyle);
    getFunctionInfo().add(symbolStyle, "symbolStyle");

    symbolSize = new MinerTextField(ChartBuilder.getText("graph_dialog_symbol_size"), 'Z');
    // The symbol size is free text, so any value typed here is passed along as entered.
    symbolSize.setValue("0.85");
    symbolGroup.add(symbolSize);
    getFunctionInfo().add(symbolSize, "symbolSize");

    optionsRightColumn.add(new MinerBoxFiller());

    //******************************************************************************
    // Add the rest of the standard dialog property pages to the tabbed pane
    //******************************************************************************
    tabVec.add(new TitlesPage( getFunctionInfo() ) );
    tabVec.add(new AxesPage( getFunctionInfo() ) );
    tabVec.add(new MultipanelPage( getFunctionInfo() ) );
    tabVec.add(new FilePage( getFunctionInfo() ) );

    return( tabVec );
  }


  /**
   * This method is called to see if the information entered is complete
   * or not; if not, warnings are popped up about the problem so the user
   * can fix it.
   */
  public boolean isComplete() {
    // Only the value column is required; labels and conditioning may stay empty.
    return (warnIfEmpty( xColumn ) );
  }

}
