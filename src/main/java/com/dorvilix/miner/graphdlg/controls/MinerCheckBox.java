package com.dorvilix.miner.graphdlg.controls;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * MinerCheckBox wraps a JCheckBox in a component sized to the Miner
 * control metrics. The checkbox can be either selected or unselected.
 * The text and mnemonic are those of the wrapped JCheckBox.
 *
 */
public class MinerCheckBox extends JComponent implements MinerControlMethods
{
    /*-----------------------------------------------------------------------
     Attributes
    -----------------------------------------------------------------------*/
    JCheckBox checkBox;

    /*-----------------------------------------------------------------------
     Constructors
    -----------------------------------------------------------------------*/
    public MinerCheckBox (String text, char mnemonic)
    {
        this(text);
        setMnemonic(mnemonic);
    }

    public MinerCheckBox (String text, int mnemonic)
    {
        this(text);
        setMnemonic(mnemonic);
    }

    public MinerCheckBox (String text)
    {
        // All state lives in the wrapped JCheckBox; this component only sizes it and forwards
        // calls.
        checkBox=new JCheckBox(text);
        checkBox.setSelected(false);

        // impose metrics
        Dimension labelDimension = MinerControlMetrics.getLabelDimension();
        Dimension  fullDimension = MinerControlMetrics.getFullDimension();
        // The checkbox spans the full control width but only one label height, so its text is not
        // clipped next to labelled controls.
        checkBox.setPreferredSize(new Dimension(fullDimension.width,
                                                labelDimension.height));

        // set up
        add(checkBox);
        // Left-aligned with no vertical gap, so the checkbox sits flush with the top of the
        // full-height cell.
        setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
        setPreferredSize(fullDimension);
        setMinimumSize(fullDimension);
    }//end constructor

    //-----------------------------------------------------------------------
    // MinerControlMethods
    //-----------------------------------------------------------------------
    /**
     * Returns a string value of "T" if the checkbox is checked, and "F" for
     * unchecked.
     */
    public String getValue()
    {
       // The value is always exactly "T" or "F", never empty.
       if (checkBox.isSelected())
       {
           return "T";
       }
       else
       {
           return "F";
       }
    }

    /**
     * Sets the checkbox checked for "T" or "TRUE" (in any case) and
     * unchecked for anything else.
     */
    public void setValue(String value)
    {
       // A null value throws here; any string other than T or TRUE, in any case, clears the box.
       value = value.toUpperCase();
       if (value.equals("T") || value.equals("TRUE"))
       {
           checkBox.setSelected(true);
       }
       else
       {
           checkBox.setSelected(false);
       }
    }

    /**
     * Always returns null, because a checkbox doesn't have an option list.
     */
    public String[] getOptionList()
    {
        // Callers of getOptionList must handle null from this control.
        return null;
    }

    /**
     * Dummy method, since a checkbox doesn't have an option list.
     */
    public void setOptionList(String[] listData)
    {
    }

    /**
     * Returns the name or text of the checkbox
     */
    public String getText()
    {
        return checkBox.getText();
    }

    /**
     * Sets the name or text of the checkbox
     */
    public void setText(String text)
    {
        checkBox.setText(text);
    }

    /**
     * Returns the character which is the mnemonic for this checkbox
     */
    public int getMnemonic()
    {
        return checkBox.getMnemonic();
    }

    /**
     * Sets the mnemonic for this checkbox based on a character.  Mnemonics
     * are case insensitive.
     */
    public void setMnemonic(char aChar)
    {
        checkBox.setMnemonic(aChar);
    }

    /**
     * Sets the mnemonic for this checkbox based on an int key code.
     *
     * @param key an integer representing the key code of the mnemonic
     */
    public void setMnemonic(int key)
    {
        checkBox.setMnemonic(key);
    }

    /**
     * True if the checkbox is enabled, and false if disabled
     */
    public boolean isEnabled()
    {
        // Reports and sets the inner checkbox state, not this wrapper's own enabled flag.
        return checkBox.isEnabled();
    }

    /**
     * Makes the checkbox enabled if set to true and disabled if set
     * to false.
     */
    public void setEnabled(boolean b)
    {
        checkBox.setEnabled(b);
    }

    /**
     * Adds an ActionListener which responds to a change in the checkbox.
     *
     * @param l an ActionListener to be added
     */
    public void addActionListener (ActionListener l)
    {
        checkBox.addActionListener(l);
    }

    /**
     * Adds a ChangeListener to the button.
     *
     * @param l a ChangeListener to be added
     */
    public void addChangeListener (ChangeListener l)
    {
        checkBox.addChangeListener(l);
    }

    /**
     * Adds an ItemListener.
     *
     * @param l an ItemListener to be added
     */
    public void addItemListener (ItemListener l)
    {
        checkBox.addItemListener(l);
    }

    /**
     * Returns the action command for this checkbox. If the action command
     * is null, the text is returned instead.
     */
    public String getActionCommand()
    {
        return checkBox.getActionCommand();
    }

    /**
     * Sets the action command for this checkbox. The action command is the
     * command which is passed to action listeners. It is ordinarily the
     * same as the text, but may be different if desired.
     */
    public void setActionCommand(String aCommand)
    {
        checkBox.setActionCommand(aCommand);
    }

    /**
     * Returns true if this checkbox is selected.
     */
    public boolean isSelected()
    {
        return checkBox.isSelected();
    }

}//end
