/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoDocumentChangedEdit, one recorded document
 * change that can be undone and redone. The new value is taken from the object just before the
 * first undo (copyNewValueForRedo), the old value came with the change.
 */
package com.nwoods.jgo;

import javax.swing.undo.AbstractUndoableEdit;

public class JGoDocumentChangedEdit extends AbstractUndoableEdit
{
    private final JGoDocument myDocument;
    private final int myHint;
    private final int myFlags;
    private final Object myObject;
    private final int myOldInt;
    private final Object myOldValue;
    private int myNewInt;
    private Object myNewValue;
    private boolean myNewValueCopied;

    JGoDocumentChangedEdit(JGoDocumentEvent e, JGoDocument doc)
    {
        myDocument = doc;
        myHint = e.getHint();
        myFlags = e.getFlags();
        myObject = e.getObject();
        myOldInt = e.getPreviousValueInt();
        myOldValue = e.getPreviousValue();
    }

    public int getHint() { return myHint; }

    public int getFlags() { return myFlags; }

    public Object getObject() { return myObject; }

    /** The value before the change (undo) or after it (redo). */
    public Object getValue(boolean undo)
    {
        return undo ? myOldValue : myNewValue;
    }

    int getValueInt(boolean undo)
    {
        return undo ? myOldInt : myNewInt;
    }

    public void setNewValue(Object value)
    {
        myNewValue = value;
    }

    void setNewValueInt(int value)
    {
        myNewInt = value;
    }

    public void undo()
    {
        super.undo();
        if (!myNewValueCopied) {
            myDocument.copyNewValueForRedo(this);
            myNewValueCopied = true;
        }
        myDocument.changeValue(this, true);
    }

    public void redo()
    {
        super.redo();
        myDocument.changeValue(this, false);
    }
}
