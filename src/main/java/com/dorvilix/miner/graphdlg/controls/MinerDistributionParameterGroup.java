package com.dorvilix.miner.graphdlg.controls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * GroupPanel containing the distribution parameters needed to
 * construct one of the standard distributions.
 */
public class MinerDistributionParameterGroup extends MinerGroupPanel
{
    MinerDistributionComboBox distributionControl;
    /**
     * Holds one text field per prompt in prompt order; indices match prompts, mnemonics and
     * argNames.
     */
    ArrayList parameterControlList = new ArrayList();
    final static String[] distNames = {
        "beta", "binomial", "cauchy", "chisquare", "exponential",
        "f", "gamma", "geometric", "hypergeometric", "lognormal",
        "logistic", "negbinomial", "normal", "poisson", "t", "uniform", "weibull"
    };
    static HashMap enableMap = new HashMap();
    /**
     * Row i lists the parameter indices used by distNames[i]; e.g. "normal" is {2,3}, Mean and
     * Std. Deviation. The two arrays must stay the same length and order.
     */
    final static int[][] enableIndices = {
        {6,7}, {11,12}, {4,5}, {8}, {2},
        {8,9}, {6}, {11}, {12,13,14}, {2,3},
        {4,5}, {10,11}, {2,3}, {2}, {8},
        {0,1}, {5,6}
    };
    final static String[] prompts =
        {"Minimum", "Maximum", "Mean", "Std. Deviation", "Location",
        "Scale", "Shape 1", "Shape 2", "Deg of Freedom 1", "Deg of Freedom 2",
        "No. of Successes","Probability", "Sample Size", "Total Successes", "Total Failures"
    };
    final static char[] mnemonics = {
        'N', 'X', 'M', 'O', 'L', 'C', 'H', 'P', '1', '2',
        '.', 'B', 'S', 'T', 'F'
    };
    final static String[] argNames = {
        "min", "max", "mean", "sd", "location",
        "scale", "shape1", "shape2", "df1", "df2",
        "k", "prob", "size", "m", "nhyper"
    };

    /**
     * Initializes distribution parameter group by building all its internal arrays.
     * The controlling distribution combo box is set, so this group may be updated
     * as selections are made.
     */
    public MinerDistributionParameterGroup(MinerDistributionComboBox control)
    {
        super("Distribution Parameters");
        // The map is static and filled once by the first instance; later instances reuse it.
        if (enableMap.isEmpty())
        {
            for (int i=0; i < distNames.length; i++)
            {
                enableMap.put(distNames[i], enableIndices[i]);
            }
        }
        distributionControl = control;

        // add distribution dropdown change listener
        distributionControl.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                refreshEnabledStatus();
            }
        });

        for (int i=0; i < prompts.length; i++)
        {
            MinerTextField textField = new MinerTextField(prompts[i], mnemonics[i]);
            this.add(textField);
            parameterControlList.add(textField);
        }

        refreshEnabledStatus();
    }

    private void refreshEnabledStatus()
    {
        String dist = distributionControl.getValue();
        // The combo box is not editable, so the value is always a key in the map; a name missing
        // from distNames would give null and fail below.
        int[] inds = (int[]) enableMap.get(dist);
        for (int i=0; i < prompts.length; i++)
        {
            MinerTextField textField = (MinerTextField) parameterControlList.get(i);
            boolean status = false;
            for (int j=0; j < inds.length; j++)
            {
                // A field is enabled only when its index appears in the selected distribution's
                // row.
                status |= (inds[j] == i);
            }
            textField.setEnabled(status);
        }
    }

    /**
     * Adds the parameter controls to function info object.
     */
    public void registerControls(MinerFunctionInfo funcInfo)
    {
        // Starts at 0, so every field, including "min" at index 0, is added to the function info.
        for (int i=0; i < prompts.length; i++)
        {
            funcInfo.add((MinerTextField) parameterControlList.get(i), argNames[i]);
        }
    }

    /**
     * Gets the list of all distribution names that this panel supports.
     *
     * @return Array of all supported distribution names.
     */
    public static String[] getDistributionNames()
    {
        return distNames;
    }

    /**
     * Sets the values for distribution parameters.
     * The values array must correspond to the list of parameter prompts.
     *
     * @param values Values for setting distribution parameters.
     */
    public void setValues(String[] values)
    {
        int n = parameterControlList.size();
        // Values are applied only when the array length equals the number of fields; any other
        // length is ignored silently.
        if (n == values.length)
        {
            for (int i=0; i < n; i++)
                ((MinerTextField) parameterControlList.get(i)).setValue(values[i]);
        }
    }

    /**
     * Gets the values for distribution parameters.
     * The returned array corresponds to the list of parameter prompts.
     *
     * @return Array of the parameter values associated with any specific selected distribution.
     */
    public String[] getValues()
    {
        int n = parameterControlList.size();
        String[] values = new String[n];
        for (int i=0; i < n; i++)
            values[i] = ((MinerTextField) parameterControlList.get(i)).getValue();
        return values;
    }

    /**
     * Checks whether any of the distribution parameters required by the selected distribution
     * have been left empty.  It shows appropriate dialog warning about the empty field.
     */
    public boolean warnIfEmpty()
    {
        String dist = distributionControl.getValue();
        int[] inds = (int[]) enableMap.get(dist);
        boolean status = true;
        // Checks only the selected distribution's fields and stops at the first empty one, so at
        // most one warning is shown.
        for (int i=0; status && (i < inds.length); i++)
        {
            MinerTextField textField = (MinerTextField) parameterControlList.get(inds[i]);
            if (textField.getValue().equals(""))
            {
                JOptionPane.showMessageDialog(this, textField.getText() + " field requires a value.", "Required Field Empty", JOptionPane.WARNING_MESSAGE);
                status = false;
            }
        }
        return status;
    }
}
