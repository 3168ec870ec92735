package com.dorvilix.miner.graphdlg.controls;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.ListModel;

/**
 * MinerComboBox is a label and JComboBox pair.  If the user clicks
 * the combo box, a drop-down list appears, and clicking further
 * allows one of the options to be selected.  The name and mnemonic
 * are displayed to the left of the combo box.
 */
public class MinerComboBox extends MinerLabelBox implements MinerControlMethods
{
    /*-----------------------------------------------------------------------
     Attributes
    -----------------------------------------------------------------------*/
    JComboBox comboBox;

   /**
    * Our own model so the whole option list can be swapped without rebuilding the combo.
    */
   private InnerComboBoxModel dataModel;

   //service to prepend and append strings to list options
   private String[] prependString = null;
   private String[] appendString  = null;

    /*-----------------------------------------------------------------------
     Constructor
    -----------------------------------------------------------------------*/
    public MinerComboBox()
    {
        this("",
             new String[]{""});
    }

    public MinerComboBox(String text)
    {
        this(text,
             new String[]{""});
    }

    public MinerComboBox(String text,
                         char   mnemonic)
    {
        this(text,
             new String[]{""});
        setMnemonic(mnemonic);
    }

    public MinerComboBox(String text,
                         int    mnemonic)
    {
        this(text,
             new String[]{""});
        setMnemonic(mnemonic);
    }

    public MinerComboBox(String   text,
                         char     mnemonic,
                         String[] listData)
    {
        this(text,
             listData);
        setMnemonic(mnemonic);
    }

    public MinerComboBox(String   text,
                         int      mnemonic,
                         String[] listData)
    {
        this(text,
             listData);
        setMnemonic(mnemonic);
    }

    /**
     * All other constructors end here; the combo is sized to one label cell and starts editable.
     */
    public MinerComboBox(String   text,
                         String[] listData)
    {
       super(text);
       dataModel=new InnerComboBoxModel(listData);

       comboBox=new JComboBox(dataModel);
       comboBox.setPreferredSize(labelDimension);
       comboBox.setMinimumSize(labelDimension);

       // set up for typed input, editable by default
       comboBox.setEditable(true);
       // The drop-down shows at most 7 rows before scrolling.
       comboBox.setMaximumRowCount(7);

       // to control focus keyboard navigation
       setActionControl(comboBox);
    }//end constructor

    //-----------------------------------------------------------------------
    // MinerControlMethods
    //-----------------------------------------------------------------------
    /**
     * Returns the String currently shown in the text area of the combo box.
     */
    public synchronized String getValue()
    {
        String value = "";
        // In editable mode this is the typed text, which need not be in the list.
        Object currentItem = comboBox.getSelectedItem();
        if (currentItem != null)
            value = currentItem.toString();
        // drop a single trailing backslash
        if (value.endsWith("\\") && !value.endsWith("\\\\"))
            value = value.substring(0, value.length()-1);
        return value;
    }

    /**
     * setValue() selects value as the current item of the combo box.
     */
    public synchronized void setValue(String value)
    {
        // The model accepts values not in the list, so the selection can hold arbitrary text.
        comboBox.setSelectedItem(value);
    }

    /**
     * Returns the index in the list of the current selected item.
     */
    public synchronized int getSelectedIndex()
    {
        return comboBox.getSelectedIndex();
    }

    /**
     * Sets the current selected index to anIndex.  Fires an action event.
     */
    public synchronized void setSelectedIndex(int anIndex)
    {
        comboBox.setSelectedIndex(anIndex);
    }

    /**
     * getOptionList() returns an array of Strings, which make up the list
     * of options for this combo box. The index of the array represents the
     * index of the current option.
     */
    public synchronized String[] getOptionList()
    {
        ListModel listModel=comboBox.getModel();
        int listSize=listModel.getSize();
        String[] stringArray=new String[listSize];
        for (int i=0;i<listSize;i++)
        {
            // Assumes every element is a String; any other type throws ClassCastException.
            stringArray[i]=(String)listModel.getElementAt(i);
        }
        return stringArray;
    }

    /**
     * setOptionList() sets the list of options to listData, preceded by
     * any prepended strings and followed by any appended strings.
     */
    public synchronized void setOptionList(String[] listData)
    {
        //assemble the vector input from the prepend, append and listData
        Vector listVector = new Vector();
        // Builds prepend, then listData, then append; null arrays are skipped.
        if (prependString!=null)
        {
            for (int i=0;i<prependString.length;i++)
            {
                listVector.add(prependString[i]);
            }//end for
        }//end if prependString

        if (listData!=null)
        {
            for (int i=0;i<listData.length;i++)
            {
               listVector.add(listData[i]);
            }//end for
        }//end if listData!=null

        if (appendString!=null)
        {
            for (int i=0;i<appendString.length;i++)
            {
                listVector.add(appendString[i]);
            }//end for
        }//end if appendString!=null

        dataModel.setListData(listVector);
    }

    /**
     * Returns true if the combo box is enabled, false otherwise.
     */
    public boolean isEnabled()
    {
        return comboBox.isEnabled();
    }

    /**
     * Enables or disables the cell.
     */
    public void setEnabled(boolean b)
    {
        comboBox.setEnabled(b);
        // The label is enabled together with the combo so the two stay in step.
        setLabelEnabled(b);
    }

    /**
     * Adds an ActionListener which responds when the user clicks on the
     * combo box.
     *
     * @param l an ActionListener to be added
     */
    public void addActionListener (ActionListener l)
    {
        comboBox.addActionListener(l);
    }

    /**
     * Adds an ItemListener.
     *
     * @param l an ItemListener to be added
     */
    public void addItemListener (ItemListener l)
    {
        comboBox.addItemListener(l);
    }

    /**
     * Returns the action command for this combo box.
     */
    public String getActionCommand()
    {
        return comboBox.getActionCommand();
    }

    /**
     * Sets the action command for this combo box. The action command is the
     * command which is passed to action listeners.
     */
    public void setActionCommand(String aCommand)
    {
        comboBox.setActionCommand(aCommand);
    }

    /**
     * Sets automagical prepending to value list.
     */
    public void setPrepend(String[] str)
    {
        String[] listData = getListData();
        prependString = str;
        // Rebuilds from the current list without the previous prepend and append entries.
        setOptionList(listData);
    }

    /**
     * Returns the option list without the prepended and appended entries.
     */
    private String[] getListData()
    {
        String[] all = getOptionList();
        int start = (prependString == null) ? 0 : prependString.length;
        int end = all.length - ((appendString == null) ? 0 : appendString.length);
        String[] data = new String[end - start];
        System.arraycopy(all, start, data, 0, data.length);
        return data;
    }

    /**
     * Returns any automagical prepended list.
     */
    public String[] getPrepend()
    {
        return prependString;
    }

    /**
     * Sets automagical appending to value list.
     */
    public void setAppend(String[] str)
    {
        String[] listData = getListData();
        appendString = str;
        setOptionList(listData);
    }

    /**
     * Returns any automagical appended list.
     */
    public String[] getAppend()
    {
        return appendString;
    }

    /**
     * Returns true if cell is editable. If cell is editable, text can be
     * typed in, otherwise only items from the dropdown list can be selected.
     */
    public boolean isEditable()
    {
        return comboBox.isEditable();
    }

    /**
     * Sets if cell is editable.If cell is editable, text can be
     * typed in, otherwise only items from the dropdown list can be selected.
     * @param aFlag a boolean where true means the combo box is editable.
     */
    public void setEditable(boolean aFlag)
    {
        comboBox.setEditable(aFlag);
    }

    //ComboBoxModel whose list data can be replaced
    private class InnerComboBoxModel extends AbstractListModel implements ComboBoxModel
    {
        /*-----------------------------------------------------------------------
         Attributes specific to this object
        -----------------------------------------------------------------------*/
        private Vector objects;
        private Object selectedObject;

        /*-----------------------------------------------------------------------
         Constructors
        -----------------------------------------------------------------------*/
        InnerComboBoxModel()
        {
            objects=new Vector();
        }

        InnerComboBoxModel(Object[] items)
        {
            objects=new Vector();
            objects.ensureCapacity(items.length);

            int c = items.length;
            for (int i = 0; i < c; i++)
                objects.addElement(items[i]);

            if ( getSize() > 0 )
                selectedObject = getElementAt( 0 );
        }

        InnerComboBoxModel(Vector v)
        {
            objects = v;
            if ( getSize() > 0 )
                selectedObject = getElementAt( 0 );
        }

        /*-----------------------------------------------------------------------
         Basic ComboBoxModel methods
        -----------------------------------------------------------------------*/
        public void setSelectedItem( Object anObject )
        {
            // Fires a change only when the selection actually differs, with null handled on both
            // sides.
            if ((selectedObject != null && !selectedObject.equals( anObject )) ||
                selectedObject == null && anObject != null)
            {
                selectedObject = anObject;
                // The -1, -1 range is the combo model signal that the selected item changed.
                fireContentsChanged(this, -1, -1);
            }
        }

        public Object getSelectedItem()
        {
            return selectedObject;
        }

        public int getSize()
        {
            return objects.size();
        }

        public Object getElementAt(int index)
        {
            // Out-of-range indexes give null instead of throwing.
            if ( index >= 0 && index < objects.size() )
                return objects.elementAt(index);
            else
                return null;
        }

        /*-----------------------------------------------------------------------
         Expanded ComboBoxModel methods
        -----------------------------------------------------------------------*/
        public void setListData(Vector v)
        {
            // Takes the caller's Vector as is, without copying.
            objects = v;

            // A selection no longer in the new list is cleared, so typed text that matches no
            // option is lost.
            if (!objects.contains(selectedObject))
            {
                selectedObject = null;
            }

            fireContentsChanged(this, -1, -1);
        }


    }//end InnerComboBoxModel

}//end class
