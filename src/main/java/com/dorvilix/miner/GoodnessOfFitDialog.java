package com.dorvilix.miner;

import javax.swing.JPanel;

/**
 *	Singleton dialog for goodness of fit nodes.
 */
public class GoodnessOfFitDialog extends NodeDialog
{
    /**
     *    Just return instance of singleton dialog for use.
     */
    public static GoodnessOfFitDialog getInstance()
    {
        // Created lazily and shared by all goodness of fit nodes; there is no synchronization, so
        // this assumes single-threaded use.
        if (instance == null)
            instance = new GoodnessOfFitDialog();
        return instance;
    }

    private GoodnessOfFitDialog()
    {
        super();
        // This fixes the initial size only; no minimum size is set.
        setSize(500,400);
    }

    public void restoreProperties()
    {
        super.restoreProperties();
    }

    public void saveProperties() throws DialogException
    {
        super.saveProperties();
    }

    public JPanel createOptionsPanel()
    {
        // The panel is empty because these nodes have no options of their own.
        return new JPanel();
    }

    //  Static instance of the singleton class.
    private static GoodnessOfFitDialog   instance = null;
}
