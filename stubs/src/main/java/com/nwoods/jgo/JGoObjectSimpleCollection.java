/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoObjectSimpleCollection, anything whose
 * objects can be walked by position (documents, layers, areas, selections).
 */
package com.nwoods.jgo;

public interface JGoObjectSimpleCollection
{
    JGoListPosition getFirstObjectPos();

    /** The next position in depth-first order (children of an area follow the area). */
    JGoListPosition getNextObjectPos(JGoListPosition pos);

    /** The next position that skips the children of the object at pos. */
    JGoListPosition getNextObjectPosAtTop(JGoListPosition pos);

    JGoObject getObjectAtPos(JGoListPosition pos);
}
