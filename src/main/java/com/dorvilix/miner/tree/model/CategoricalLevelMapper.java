package com.dorvilix.miner.tree.model;

import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKObj;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Translates level codes of a buf column into level indexes of a model column, caching each result
 * per column so the string lookup runs once per distinct code.
 */
public class CategoricalLevelMapper
{
    private CNKBuf m_buf;
    private int m_numColumns;
    private Vector[] m_modelLevels; // vector of strings
    private Hashtable[] m_levelMap; // levelBufDouble -> levelModelDouble
    private Hashtable m_unknownLevelBehaviors; // Map from column name to unknown level behavior.

    // Unknown level error features.
    private String m_unknownLevelBadColumn; // Name of bad column.
    private String m_unknownLevelBadLevel; // Bad unknown level.

    /**
     * Constructor known CNKbuf.
     *
     * @param buf Buf with data to predict.
     */
    public CategoricalLevelMapper(CNKBuf buf)
    {
        m_buf = buf;
        // A null buf gives zero columns, so any later call with a column index fails on the empty
        // arrays.
        m_numColumns = (buf == null) ? 0 : buf.getNumColumns();
        m_modelLevels = new Vector[m_numColumns];
        m_levelMap = new Hashtable[m_numColumns];

        clearUnknownLevelError();
    }

    /**
     * Set levels for a column and allocate a hashtable for
     * mapping levels from the buf to levels in the model.
     *
     * @param col Column index.
     * @param levelNames Levels to map to.
     */
    public void setModelLevels(int col, Vector levelNames)
    {
        // Must be called for a column before mapBufLevelToModelLevel uses it, since the map and
        // level list start null.
        m_modelLevels[col] = levelNames;
        // A fresh table drops every cached mapping for the column, so replacing levels never
        // reuses stale indexes.
        m_levelMap[col] = new Hashtable();
    }

    /**
     * Set unknown level behaviors.
     *
     * @param unknownLevelBehaviors Hashtable of unknown level behaviors.
     *    Map key is column names.  Map value is the unknown level behavior.
     */
    public void setUnknownLevelBehaviors (Hashtable unknownLevelBehaviors)
    {
        m_unknownLevelBehaviors = unknownLevelBehaviors;
    }

    /**
     * Convert from the buf level (double encoding) to
     * the model level (double encoding).
     *
     * Also sets up unknown level errors.
     *
     * @param col Column index.
     * @param bufLevel Double encoded level to convert.
     * @return double encoded level in the model.
     */
    public double mapBufLevelToModelLevel(int col, double bufLevel)
    {
        // Handle missing values.
        if (CNKBuf.isDoubleNA(bufLevel))
            return bufLevel;

        // Look up.
        Double bufLevelDouble = new Double(bufLevel);
        // Unknown levels are cached too, except those that record an error, so a repeated
        // unknown code is reported again after clearUnknownLevelError.
        Double modelLevelDouble = (Double) m_levelMap[col].get(bufLevelDouble);
        if (modelLevelDouble != null)
            return modelLevelDouble.doubleValue();

        // Map to string.
        String bufLevelString = m_buf.mapDoubleToLevel(col, bufLevel);

        // Look up string in model.
        int modelIndex = m_modelLevels[col].indexOf(bufLevelString);
        // The model level is the position of the level name in the model's list, e.g. "b" in [a,
        // b, c] maps to 1.0.
        double modelLevel = (double) modelIndex;

        // Handle unknown level behaviors.
        if (modelIndex < 0)
        {
            String colName = m_buf.getColumnName(col);
            String unknownLevelBehavior = null;
            if (m_unknownLevelBehaviors != null)
                unknownLevelBehavior = (String) m_unknownLevelBehaviors.get(colName);

            // A null or NA behavior maps silently to NA; only an empty string behavior records the
            // error.
            if (unknownLevelBehavior == null || CNKObj.isStringNA(unknownLevelBehavior))
            {
                // No behavior given for the column; map to a missing level.
                modelLevel = CNKObj.getDoubleNA();
            }
            else if (unknownLevelBehavior.equals(""))
            {
                // Set a missing level and remember the first
                // column and level that caused the problem.
                if (!hasUnknownLevelError())
                {
                    // Only the first offending column and level are kept until
                    // clearUnknownLevelError is called.
                    m_unknownLevelBadColumn = colName;
                    m_unknownLevelBadLevel = bufLevelString;
                }
                modelLevel = CNKObj.getDoubleNA();
                return modelLevel;
            }
            else
            {
                // Any other behavior names a substitute level; if that name is not among the model
                // levels the result is NA as well.
                int subLevelIndex = m_modelLevels[col].indexOf(unknownLevelBehavior);
                if (subLevelIndex < 0)
                {
                    modelLevel = CNKObj.getDoubleNA();
                }
                else
                    modelLevel = (double) subLevelIndex;
            }
        }

        // Save in hash table.
        m_levelMap[col].put(bufLevelDouble, new Double(modelLevel));

        return modelLevel;
    }

    // Clear unknown level bad features.
    public void clearUnknownLevelError()
    {
        m_unknownLevelBadColumn = null;
        m_unknownLevelBadLevel = null;
    }

    // Does it have an unknown category error?
    public boolean hasUnknownLevelError()
    {
        // The error is flagged by the column name alone, so the level is only meaningful when this
        // returns true.
        return (m_unknownLevelBadColumn != null);
    }

    // Return the name of the bad column with an unknown level.
    public String getUnknownLevelBadColumn()
    {
        return m_unknownLevelBadColumn;
    }

    // Return the bad unknown level.
    public String getUnknownLevelBadLevel()
    {
        return m_unknownLevelBadLevel;
    }
}
