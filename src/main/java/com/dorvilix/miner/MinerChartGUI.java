package com.dorvilix.miner;

import java.util.Vector;

/**
 * ChartGUI implementation to override some virtual Methods
 * in SPlus chart GUI to add functionality that is relevant to Miner
 *
 */
public class MinerChartGUI extends ClusterFrame {

	/**
	 * This is a GUI that allows the user to see multiple charts that break
	 * down on variable as a grouping variable.
	 *
	 * @param cBuilder
	 *            ChartBuilder that builds the barcharts to display.
	 *
	 * @throws java.lang.OutOfMemoryError
	 *             If there is not enough memory to draw all the charts
	 *             allowed by the ChartOptions for this ChartGUI.
	 */
	public MinerChartGUI(ChartBuilder cBuilder, Vector groupedByCols,
		Vector displayCols, int catChartType, int contChartType, boolean showPercents) throws OutOfMemoryError
	{
		// All chart setup is done by ClusterFrame. This subclass only replaces the About and Help
		// handlers.
		super(cBuilder, groupedByCols, displayCols, catChartType, contChartType, showPercents);
	}


    /**
     * Display about box for Miner specific functionality
     */
    protected void handleAboutBox() {
        // The About box is owned by this chart window rather than the main frame.
        new MinerAboutBox().show(this);
    }


    /**
     * Display help functionality in a Miner specific way
     */
    protected void handleHelp() {
        // The help contents are opened first, then the topic for this visualizer is selected.
        MinerApp.getHelpManager().showContents();
        MinerApp.getHelpManager().showTopic("Chart_Visualizer"); 
    }
    

}
