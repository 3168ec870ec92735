/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoListPosition, a place in one of the library's
 * object lists (document, layer, area, selection, links of a port). It names the object at that
 * place; the list finds the next or previous place from it.
 */
package com.nwoods.jgo;

import java.io.Serializable;

public final class JGoListPosition implements Serializable
{
    final Object myItem;

    JGoListPosition(Object item)
    {
        myItem = item;
    }

    static JGoListPosition of(Object item)
    {
        return item == null ? null : new JGoListPosition(item);
    }

    public boolean equals(Object o)
    {
        return o instanceof JGoListPosition && ((JGoListPosition) o).myItem == myItem;
    }

    public int hashCode()
    {
        return System.identityHashCode(myItem);
    }
}
