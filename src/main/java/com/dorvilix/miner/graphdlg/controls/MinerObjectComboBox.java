package com.dorvilix.miner.graphdlg.controls;

import com.dorvilix.miner.MinerApp;
import com.dorvilix.splus.SplusDataResult;

/**
 * MinerObjectComboBox is a combo box of the objects of the statistics
 * engine; getObjectsOfClass asks the engine for the names of the objects
 * of a class.
 */
public class MinerObjectComboBox extends MinerComboBox
{
    /**
     * Returns the names of the engine's objects of class className, also
     * those of classes that inherit from it when inherits is true. No
     * names when the engine cannot answer.
     */
    public static String[] getObjectsOfClass(String className, boolean inherits)
    {
        // inherits() tests the whole class vector. Otherwise only the first class must equal
        // className, so objects of subclasses are left out.
        String test = inherits ? "inherits(get(x), \"" + className + "\")"
                               : "class(get(x))[1] == \"" + className + "\"";
        SplusDataResult result = MinerApp.eval(
            "unlist(lapply(objects(), function(x) if (" + test + ") x else NULL))");
        try
        {
            // An engine error, or any exception while reading the names, falls through to an empty
            // array.
            if (!result.hasError())
                return result.getStringData();
        }
        catch (Exception e)
        {
            //no names available
        }
        return new String[0];
    }
}//end class
