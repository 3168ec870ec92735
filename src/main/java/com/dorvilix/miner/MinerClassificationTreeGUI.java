package com.dorvilix.miner;

import com.dorvilix.miner.tree.gui.ClassificationTreeGUI;
import com.dorvilix.miner.tree.model.TreeCollection;

/**
 * 
 * This implimentation of ClassificationTreeGUI will override some of the methods in order
 * to provide functionality specific to the Miner application
 *
 */
public class MinerClassificationTreeGUI extends ClassificationTreeGUI {


    /**
     * Creates a new visualization panel for the given model.
     *
     * @param treeColl
     * The <code>TreeCollection</code> containing all the trees for this model.
     *
     * @param htmlTitle
     * <code>String</code> containing html title for the <code>InfoPanel</code>
     * that embodies the Title Border of the Tree Gui.
     */
	public MinerClassificationTreeGUI(TreeCollection treeColl, String htmlTitle){
    	// Construction is left to ClassificationTreeGUI. Only the About and Help handlers differ.
    	super(treeColl,htmlTitle);
    }
    
    /**
     * The About box is owned by this tree window.
     */
    protected void handleAboutBox() {
    	(new MinerAboutBox()).show(this);
    }
    

    /**
     * Launch help dialog for the tree visualizer.
     */
    protected void handleHelp() {
        // The help contents are shown first, then the tree visualizer topic.
        MinerApp.getHelpManager().showContents();
        MinerApp.getHelpManager().showTopic("Tree_Visualizer"); 
    }   
   

}
