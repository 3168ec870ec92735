package com.dorvilix.miner.graphdlg.controls;

import java.awt.Dimension;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

/**
 * MinerListBox is a label and JList pair. Several options may be
 * selected; the value is the selected options separated by commas.
 * The name and mnemonic are displayed to the left of the list.
 */
public class MinerListBox extends MinerLabelBox implements MinerControlMethods
{
    JList list;

    private String[] prependString = null;

    public MinerListBox(String text)
    {
        super(text);
        list = new JList();
        JScrollPane scrollPane = new JScrollPane(list);
        // One label cell wide and three label lines high, so about three options show before the
        // list scrolls.
        Dimension size = new Dimension(labelDimension.width, labelDimension.height * 3);
        scrollPane.setPreferredSize(size);
        scrollPane.setMinimumSize(size);
        setActionControl(scrollPane);
        setLabelFor(list);
    }

    public MinerListBox(String text, char mnemonic, String[] listData)
    {
        this(text);
        setMnemonic(mnemonic);
        setOptionList(listData);
    }

    /**
     * Returns the selected options, separated by commas.
     */
    public String getValue()
    {
        // JList gives the selected values in list order, not in the order they were picked. No
        // selection gives an empty string.
        Object[] selected = list.getSelectedValues();
        StringBuffer value = new StringBuffer();
        for (int i = 0; i < selected.length; i++)
        {
            // The ", " separator suits setValue, which splits on commas and trims, so getValue
            // output can be passed back unchanged. An option holding a comma is split there and
            // cannot be reselected this way.
            if (i > 0)
                value.append(", ");
            value.append(selected[i]);
        }
        return value.toString();
    }

    /**
     * Selects the options named in value, separated by commas.
     */
    public void setValue(String value)
    {
        // The old selection is dropped first, so value replaces it rather than adding to it. Names
        // that match no option are ignored. Value must not be null, as StringTokenizer throws on
        // null.
        list.clearSelection();
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        while (tokenizer.hasMoreTokens())
        {
            String option = tokenizer.nextToken().trim();
            String[] options = getOptionList();
            for (int i = 0; i < options.length; i++)
            {
                if (options[i].equals(option))
                    list.addSelectionInterval(i, i);
            }
        }
    }

    public String[] getOptionList()
    {
        String[] options = new String[list.getModel().getSize()];
        for (int i = 0; i < options.length; i++)
            options[i] = (String)list.getModel().getElementAt(i);
        return options;
    }

    /**
     * Sets the list of options to listData, preceded by any prepended
     * strings.
     */
    public void setOptionList(String[] listData)
    {
        // Prepended strings come first, then listData in its order. An entry already present,
        // prepended ones included, is skipped. A null listData leaves just the prepended strings.
        Vector listVector = new Vector();
        if (prependString != null)
        {
            for (int i = 0; i < prependString.length; i++)
                listVector.add(prependString[i]);
        }
        if (listData != null)
        {
            for (int i = 0; i < listData.length; i++)
            {
                if (!listVector.contains(listData[i]))
                    listVector.add(listData[i]);
            }
        }
        // This replaces the list model, which clears any selection.
        list.setListData(listVector);
    }

    /**
     * Sets fixed options that come before the option list.
     */
    public void setPrepend(String[] str)
    {
        prependString = str;
        // Rebuilt from the current options, so strings prepended earlier stay in the list. They
        // now follow the new ones, unless str holds them too.
        setOptionList(getOptionList());
    }

    public void addListSelectionListener(ListSelectionListener l)
    {
        list.addListSelectionListener(l);
    }

    public boolean isEnabled()
    {
        return list.isEnabled();
    }

    public void setEnabled(boolean b)
    {
        list.setEnabled(b);
        setLabelEnabled(b);
    }
}//end class
