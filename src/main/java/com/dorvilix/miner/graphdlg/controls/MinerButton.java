package com.dorvilix.miner.graphdlg.controls;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

/**
 * A JButton sized to the control metrics, with Enter bound to a click.
 */
public class MinerButton extends JButton
{
   /**
     * Constructor for an Miner Button. </p>
     *
     */
    public  MinerButton(String name, char mnemonic)
    {
      this(name);
      setMnemonic(mnemonic);
    }

    /**
     * Constructor for an Miner Button. </p>
     *
     */
    public  MinerButton(String name, int mnemonic)
    {
      this(name);
      setMnemonic(mnemonic);
    }

    /**
     * Constructor for a Miner Button. </p>
     *
     */
    public  MinerButton(String name)
    {
        super(name);

        //we'll keep the insets tight on the buttons
        setMargin(new Insets(2,2,2,2));

        //override the size so it fits in a control
        Dimension labelDimension = MinerControlMetrics.getLabelDimension();
        // Width comes from the shared label width and height from the button's own preferred
        // height, so every button lines up with label columns.
        Dimension buttonDimension = new Dimension(labelDimension.width,
                                                  getPreferredSize().height);
        setPreferredSize(buttonDimension);
        setMinimumSize(buttonDimension);
    }

    @Override
    protected void processKeyEvent(KeyEvent evt)
    {
        //to pick up enter key to trigger button
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // Clicks only on press; the release and typed events for Enter are still consumed so
            // they never reach the default handling.
            if (evt.getID() == KeyEvent.KEY_PRESSED)
            {
                // trigger
                doClick();
            }
            evt.consume();
        }
        else
        {
            // Every key other than Enter goes through normal button handling, so Space still
            // works.
            super.processKeyEvent(evt);
        }

    }

}//end class
