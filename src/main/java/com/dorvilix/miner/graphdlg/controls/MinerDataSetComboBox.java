package com.dorvilix.miner.graphdlg.controls;

import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.splus.SplusSystem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * MinerDataSetComboBox is a combination box listing the data frames
 * found in the search path.
 *
 * A data set combo box controls other column selectors.
 *
 */
public class MinerDataSetComboBox extends MinerComboBox implements MinerDataColumnListProvider
{
    /*-----------------------------------------------------------------------
     Attributes
    -----------------------------------------------------------------------*/
    static String[] dataSetList=null;

    /**
     * Controls are held for the life of this combo; none are ever removed.
     */
    Vector registeredColumnControls=new Vector();
    String[] columnList={""};

    /*-----------------------------------------------------------------------
     Constructors with a standard name for the outer type
    -----------------------------------------------------------------------*/
    public MinerDataSetComboBox()
    {
        this("Data Set:");
        setMnemonic('D');
    }

    /*-----------------------------------------------------------------------
     General Constructors
    -----------------------------------------------------------------------*/
    public MinerDataSetComboBox(String  name,
                                char    mnemonic)
    {
        this(name);
        setMnemonic(mnemonic);
    }

    public MinerDataSetComboBox(String  name,
                                int     mnemonic)
    {
        this(name);
        setMnemonic(mnemonic);
    }

    public MinerDataSetComboBox(String  name)
    {
        super(name);

        // The data set list is cached statically and shared, so new data frames appear only after
        // updateDataSetList runs.
        if (dataSetList==null)
        {
            updateDataSetList();
        }
        setOptionList(dataSetList);
        // Starts from the empty string, so the column list below begins as a single blank entry.
        setValue(getCurrentDataSet());

        updateColumnList();

        // need to manage connection with other controls
        addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
                // The column list is refreshed first so registered controls get the new columns.
                updateColumnList();
                updateRegisteredColumnControls();
            }
         });
    }//end constructor

    /*-----------------------------------------------------------------------
     Static Methods
    -----------------------------------------------------------------------*/
    public final static String getCurrentDataSet()
    {
        return "";
    }

    public final static String[] getDataSetList()
    {
        if (dataSetList==null)
        {
            updateDataSetList();
        }
        return dataSetList;
    }

    public final static void updateDataSetList()
    {
        //pick up all data frames
        dataSetList = MinerObjectComboBox.getObjectsOfClass("data.frame",
                                                            true);
    }

    /*-----------------------------------------------------------------------
     MinerDataColumnListProvider methods
    -----------------------------------------------------------------------*/
    public String[] getColumnList()
    {
        return columnList;
    }

    private void updateColumnList()
    {
        String currentValue = getValue();
        // With no data set, columns become one blank entry, never an empty array.
        if (currentValue == null || currentValue.equals("")) {
            columnList = new String[] {""};
        } else {
            // pass the name as a quoted string so it can't alter the expression
            String quotedName = "\"" +
                currentValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            String expression =
                "if (exists(" + quotedName + ") && inherits(get(" +
                quotedName + "),\"data.frame\")){ " +
                "names(get(" + quotedName + "))} else { \"\"}";

        try {
            SplusDataResult answer = 
                SplusSystem.getEngineQueryHandler().
                              processDataQuery(expression);
            // If the query throws, the previous column list is kept silently.
            columnList = answer.getStringData();
        } catch (Exception e) {}        
        } 
    }//end updateColumnList

    /**
     * registerColumnControl() registers list controls that need to be updated
     * when the list changes.  The controls shall be informed when the source
     * list changes.
     *
     * @param control a list box (or combo box) that needs to be update
     * when the source data set controlled by MinerDataColumnListProvider
     * changes its names.
     */
    public void registerColumnControl(MinerControlMethods control)
    {
        registeredColumnControls.add(control);
    }//end registerColumnControl

    /*-----------------------------------------------------------------------
     Utility functions
    -----------------------------------------------------------------------*/
    private void updateRegisteredColumnControls()
    {
        for (int i=0;i<registeredColumnControls.size();i++)
        {
            MinerControlMethods control=(MinerControlMethods)
                                        registeredColumnControls.elementAt(i);
            control.setOptionList(columnList);
            // Each dependent control is cleared after its list changes, so an old column name is
            // never left selected.
            control.setValue("");
        }
    }//end updateRegisteredColumnControls

}//end class
