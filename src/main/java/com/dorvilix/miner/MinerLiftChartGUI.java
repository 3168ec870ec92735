package com.dorvilix.miner;

/**
 * The Miner subclass for the Miner lift chart visualizer.
 * Supplies the Miner about box and Miner help.
 */
public class MinerLiftChartGUI extends LiftChartFrame {

    public MinerLiftChartGUI(LiftChartBuilder lcb)
    {
        super(lcb);
    }

    protected void handleAboutBox() {
        MinerAboutBox aboutBox = new MinerAboutBox();
        aboutBox.show(this);
    }

    protected void handleHelp() {
        MinerApp.getHelpManager().showContents();
        // The contents view is opened first, then the lift chart topic is selected in it.
        MinerApp.getHelpManager().showTopic("Lift_Chart_Visualizer");
    }
    
}
