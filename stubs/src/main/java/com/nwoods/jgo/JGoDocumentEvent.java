/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoDocumentEvent, what a document tells its
 * listeners (and its undo manager) about a change.
 */
package com.nwoods.jgo;

import java.util.EventObject;

public class JGoDocumentEvent extends EventObject
{
    // hints given by the library; the project's own hints start at 65536
    static final int INSERTED = 2;
    static final int REMOVED = 3;
    static final int CHANGED = 4;
    static final int UPDATE_ALL = 5;
    static final int PAPER_COLOR_CHANGED = 6;

    private final int myHint;
    private final int myFlags;
    private final Object myObject;
    private final int myPrevInt;
    private final Object myPrevValue;

    JGoDocumentEvent(JGoDocument doc, int hint, int flags, Object object, int prevInt, Object prevValue)
    {
        super(doc);
        myHint = hint;
        myFlags = flags;
        myObject = object;
        myPrevInt = prevInt;
        myPrevValue = prevValue;
    }

    public int getHint() { return myHint; }

    int getFlags() { return myFlags; }

    Object getObject() { return myObject; }

    int getPreviousValueInt() { return myPrevInt; }

    Object getPreviousValue() { return myPrevValue; }
}
