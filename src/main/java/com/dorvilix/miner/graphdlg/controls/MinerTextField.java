package com.dorvilix.miner.graphdlg.controls;

import javax.swing.JTextField;

/**
 * MinerTextField is a label and JTextField pair. The name and mnemonic
 * are displayed to the left of the text field.
 */
public class MinerTextField extends MinerLabelBox implements MinerControlMethods
{
    JTextField textField;

    public MinerTextField(String text, char mnemonic)
    {
        super(text, mnemonic);
        textField = new JTextField();
        // getFieldDimension is overridden (MinerWideTextField) and runs here, before subclass
        // fields are set, so overrides may use only inherited fields.
        textField.setPreferredSize(getFieldDimension());
        textField.setMinimumSize(getFieldDimension());
        setActionControl(textField);
    }

    /**
     * The size of the text field: one label cell.
     */
    java.awt.Dimension getFieldDimension()
    {
        return labelDimension;
    }

    public String getValue()
    {
        return textField.getText();
    }

    public void setValue(String value)
    {
        textField.setText(value);
    }

    /**
     * A new empty array on each call, never null.
     */
    public String[] getOptionList()
    {
        //a text field has no list of options
        return new String[] {};
    }

    public void setOptionList(String[] listData)
    {
        //a text field has no list of options
        return;
    }

    public boolean isEnabled()
    {
        return textField.isEnabled();
    }

    /**
     * The label is enabled or greyed together with the field.
     */
    public void setEnabled(boolean b)
    {
        textField.setEnabled(b);
        setLabelEnabled(b);
    }
}//end class
