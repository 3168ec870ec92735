package com.dorvilix.miner.graphdlg.controls;

/**
 * MinerDataColumnComboBox is a combination box shows a list of the
 * columns in a MinerDataColumnListProvider object. A data colum comboBox
 * is linked to a data set controller which lets the column names update
 * automatically.
 *
 */
public class MinerDataColumnComboBox extends MinerComboBox
{
    /*-----------------------------------------------------------------------
     Attributes
    -----------------------------------------------------------------------*/
    MinerDataColumnListProvider dataSetControl;
    /**
     * Shared by all instances; only controls built after a change pick it up.
     */
    private static boolean g_editableByDefault=true;

    /*-----------------------------------------------------------------------
     Constructors with a standard name for the outer type
    -----------------------------------------------------------------------*/
    public MinerDataColumnComboBox(MinerDataColumnListProvider control)
    {
        this("Variable:",control);
        setMnemonic('V');
    }

    /*-----------------------------------------------------------------------
     General Constructors
    -----------------------------------------------------------------------*/
    public MinerDataColumnComboBox(String                    name,
                                  char                       mnemonic,
                                  MinerDataColumnListProvider control)
    {
        this(name,control);
        setMnemonic(mnemonic);
    }

    public MinerDataColumnComboBox(String                    name,
                                  int                        mnemonic,
                                  MinerDataColumnListProvider control)
    {
        this(name,control);
        setMnemonic(mnemonic);
    }

    public MinerDataColumnComboBox(String                     name,
                                 MinerDataColumnListProvider   control)
    {
        super(name);

        dataSetControl=control;
        // The provider must not be null; the initial list is fetched once, before registering for
        // later updates.
        setOptionList(dataSetControl.getColumnList());
        setEditable(getEditableByDefault());

        // Registration comes last, so updates reach a control that is fully set up.
        dataSetControl.registerColumnControl(this);
    }

    public static boolean getEditableByDefault()
    {
        return g_editableByDefault;
    }

    public static void setEditableByDefault(boolean editable)
    {
        g_editableByDefault=editable;
    }

}//end class
