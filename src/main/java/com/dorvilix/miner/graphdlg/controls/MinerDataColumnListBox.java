package com.dorvilix.miner.graphdlg.controls;

/**
 * MinerDataColumnListBox is a list box showing a list of the
 * columns in a MinerDataColumnListProvider object. A data colum listbox
 * is linked to a data set controller which lets the column names update
 * automatically.
 *
 */
public class MinerDataColumnListBox extends MinerListBox
{
    /*-----------------------------------------------------------------------
     Attributes
    -----------------------------------------------------------------------*/
    MinerDataColumnListProvider dataSetControl;

    /*-----------------------------------------------------------------------
     Constructors with a standard name for the outer type
    -----------------------------------------------------------------------*/
    public MinerDataColumnListBox(MinerDataColumnListProvider control)
    {
        this("Variables:",control);
        setMnemonic('V');
    }

    /*-----------------------------------------------------------------------
     General Constructors
    -----------------------------------------------------------------------*/
    public MinerDataColumnListBox(String                    name,
                                  char                       mnemonic,
                                  MinerDataColumnListProvider control)
    {
        this(name,control);
        setMnemonic(mnemonic);
    }

    public MinerDataColumnListBox(String                    name,
                                  int                        mnemonic,
                                  MinerDataColumnListProvider control)
    {
        this(name,control);
        setMnemonic(mnemonic);
    }

    public MinerDataColumnListBox(String                     name,
                                 MinerDataColumnListProvider   control)
    {
        super(name);

        dataSetControl=control;
        // The provider must not be null; its current columns are loaded before registering for
        // later updates.
        setOptionList(dataSetControl.getColumnList());

        // The provider keeps this list box from now on and replaces its options on each data set
        // change.
        dataSetControl.registerColumnControl(this);
    }

}//end class
