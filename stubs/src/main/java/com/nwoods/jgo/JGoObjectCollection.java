/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoObjectCollection, a collection that owns its
 * objects and can add and remove them (documents, layers, areas).
 */
package com.nwoods.jgo;

public interface JGoObjectCollection extends JGoObjectSimpleCollection
{
    JGoObject addObjectAtHead(JGoObject obj);

    JGoObject addObjectAtTail(JGoObject obj);

    void removeObject(JGoObject obj);

    JGoListPosition findObject(JGoObject obj);
}
