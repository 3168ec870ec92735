/*
 * A grid viewer whose table lets column types be edited; it reports which columns now have a type
 * different from the model's.
 */
package com.dorvilix.miner;

import java.util.Vector;

public class ModifiableTypeGridViewerComposite extends GridViewerComposite  {
    public ModifiableTypeGridViewerComposite(Retrievable dataSource, int width, int height) {
        super(dataSource, width, height);
    }

    @Override
    protected GridViewerTable createGridViewerTable(GridViewerModel model) {
        return new ModifiableTypeGridViewerTable(model);
    }

    /**
     * Returns the new types of the changed columns. It compares in the same order as
     * getChangedColumns, so the k-th entries of both results refer to the same column. Example:
     * table types {A, B} against model types {A, C} gives {B}.
     */
    public Vector getChangedTypes()    {
        String[] newTypes = ((ModifiableTypeGridViewerTable) gridViewerTable).m_currentTypes;
        int numColumns = newTypes.length;
        Vector ret = new Vector();

        for (int i = 0; i < numColumns; i++)    {
            if (!newTypes[i].equals(gridViewerModel.getAbsoluteColumnType(i)))   {
                ret.add(newTypes[i]);
            }
        }
        
        return ret;
    }

    /**
     * Returns the names of the columns whose edited type differs from the model's.
     */
    public Vector getChangedColumns()    {
        String[] newTypes = ((ModifiableTypeGridViewerTable) gridViewerTable).m_currentTypes;
        int numColumns = newTypes.length;
        Vector ret = new Vector();

        for (int i = 0; i < numColumns; i++)    {
            if (!newTypes[i].equals(gridViewerModel.getAbsoluteColumnType(i)))   {
                ret.add(gridViewerModel.getAbsoluteColumnName(i));
            }
        }
        
        return ret;
    }
}
