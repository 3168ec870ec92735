package com.dorvilix.miner.graphdlg.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;

public class MinerDoubleSpinner extends MinerLabelBox implements MinerControlMethods
{
    JTextField textField;
    JScrollBar scrollBar;
    JLabel label;
    double minValue;
    double maxValue;
    double incrementValue;
    int numSteps;
    /**
     * Tracks the previous scroll position so each adjustment moves the value by the difference in
     * steps, not an absolute amount.
     */
    int lastStepValue;
    static int SCROLL_WIDTH = 15;

    /**
     * Initializes a double spinner with a given text prompt.
     * The minimum, maximum and increment values are set to fixed defaults.
     *
     * @param prompt Text prompt.
     */
    public MinerDoubleSpinner(String prompt)
    {
        this(prompt, 0, 100, 1);
    }

    /**
     * Initializes a double spinner with a given text prompt and mnemonic.
     * The minimum, maximum and increment values are set to fixed defaults.
     *
     * @param prompt Text prompt.
     * @param mnemonic Character which represents keyboard shortcut.
     */
    public MinerDoubleSpinner(String prompt, char mnemonic)
    {
        this(prompt, 0, 100, 1);
        setMnemonic(mnemonic);
    }

    /**
     * Initializes a double spinner with a given text prompt and mnemonic.
     * The minimum, maximum and increment values are set to fixed defaults.
     *
     * @param prompt Text prompt.
     * @param mnemonic Integer key code used as a keyboard shortcut.
     */
    public MinerDoubleSpinner(String prompt, int mnemonic)
    {
        this(prompt, 0, 100, 1);
        setMnemonic(mnemonic);
    }

    /**
     * Initializes a double spinner with a given text prompt, mnemonic
     * and values for the minimum, maximum and increment values.
     *
     * @param prompt Text prompt.
     * @param mnemonic Character which represents keyboard shortcut.
     * @param minValue Minimum value.
     * @param maxValue Maximum value.
     * @param incrementValue Scrolling increment value.
     */
    public MinerDoubleSpinner(String prompt, char mnemonic, double minValue, double maxValue, double incrementValue)
    {
        this(prompt, minValue, maxValue, incrementValue);
        setMnemonic(mnemonic);
    }

    /**
     * Initializes a double spinner with a given text prompt, mnemonic
     * and values for the minimum, maximum and increment values.
     *
     * @param prompt Text prompt.
     * @param mnemonic Integer key code used as a keyboard shortcut.
     * @param minValue Minimum value.
     * @param maxValue Maximum value.
     * @param incrementValue Scrolling increment value.
     */
    public MinerDoubleSpinner(String prompt, int mnemonic, double minValue, double maxValue, double incrementValue)
    {
        this(prompt, minValue, maxValue, incrementValue);
        setMnemonic(mnemonic);
    }

    /**
     * Initializes a double spinner with a given text prompt
     * and values for the minimum, maximum and increment values.
     *
     * @param prompt Text prompt.
     * @param minValue Minimum value.
     * @param maxValue Maximum value.
     * @param incrementValue Scrolling increment value.
     */
    public MinerDoubleSpinner(String prompt, double minValue, double maxValue, double incrementValue)
    {
        super(prompt);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.incrementValue = incrementValue;
        // Steps are truncated; e.g. range 0 to 1 with increment 0.3 gives 3 steps. A zero
        // increment divides by zero and the cast yields Integer.MAX_VALUE.
        this.numSteps = (int) ((maxValue - minValue) / incrementValue);
        this.lastStepValue = numSteps;

        Dimension labelDimension = MinerControlMetrics.getLabelDimension();
        textField = new JTextField();
        textField.setPreferredSize(new Dimension(labelDimension.width - SCROLL_WIDTH, labelDimension.height));
        textField.setText(new Double(minValue).toString());

        // Starting at the maximum position with zero extent; because vertical scroll values grow
        // downward, moving up lowers the position and raises the value.
        scrollBar = new JScrollBar(JScrollBar.VERTICAL, lastStepValue, 0, 0, numSteps);
        scrollBar.setPreferredSize(new Dimension(SCROLL_WIDTH, labelDimension.height));
        scrollBar.addAdjustmentListener(new ScrollListener());

        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BorderLayout(0,0));
        textPanel.add(textField, BorderLayout.CENTER);
        textPanel.add(scrollBar, BorderLayout.EAST);
        textPanel.setPreferredSize(labelDimension);
        textPanel.setMinimumSize(labelDimension);

        setActionControl(textPanel);
        setLabelFor(textField);
    }

    /**
     * Simple scrolling listener to increment and decrement text field.
     */
    private class ScrollListener implements AdjustmentListener
    {
        public void adjustmentValueChanged(AdjustmentEvent e)
        {
            double numericValue;
            try
            {
                // Typed text that is not a number is treated as the minimum before stepping.
                numericValue =  Double.valueOf(textField.getText()).doubleValue();
            }
            catch (NumberFormatException nef)
            {
                numericValue = minValue;
            }
            // Each step up adds one increment: with increment 0.5, moving from position 10 to 8
            // adds 1.0.
            numericValue += (lastStepValue - e.getValue()) * incrementValue;
            // Clamped to the range, so scrolling past an end leaves the value at minValue or
            // maxValue.
            numericValue = Math.max(Math.min(numericValue, maxValue), minValue);
            textField.setText(new Double(numericValue).toString());
            lastStepValue = e.getValue();
        }
    }

    /**
     * Handles user text input in the same way as an action event on the control.
     */
    private class TextListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            setValue(textField.getText());
        }
    }

    /**
     * Gets the text value associated with this control.
     * Returns a String representing the current field value.
     *
     * @return Current control value.
     */
    public String getValue()
    {
        return textField.getText();
    }

    /**
     * Sets the text value associated with this control.
     * The supplied string should have the same format as that which would
     * be returned by getValue.
     *
     * @param value New control value.
     */
    public void setValue(String value)
    {
        textField.setText(value);
    }

    /**
     * Gets the list of option choices associated with this control.
     * Always returns null since a double spinner cannot have a list of
     * values like a combo box.
     *
     * @return List of possible values.
     */
    public String[] getOptionList()
    {
        return null;
    }

    /**
     * Sets the list of option choices associated with this control.
     * Does nothing since a double spinner cannot have a list of
     * values like a combo box.
     *
     * @param listData List of possible values.
     */
    public void setOptionList(String[] listData) {};

    public boolean isEnabled()
    {
        return textField.isEnabled();
    }

    public void setEnabled(boolean status)
    {
        textField.setEnabled(status);
        scrollBar.setEnabled(status);
        setLabelEnabled(status);
    }

    public void addActionListener(ActionListener listener)
    {
        // Listeners fire only on Enter in the text field; scroll changes do not notify them.
        textField.addActionListener(listener);
    }

}
