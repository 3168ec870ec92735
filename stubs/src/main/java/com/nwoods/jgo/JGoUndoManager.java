/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoUndoManager, a Swing UndoManager fed by a
 * document. Changes made between the document's startTransaction and endTransaction are kept as
 * one named edit; changes made while undoing or redoing are not recorded.
 */
package com.nwoods.jgo;

import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

public class JGoUndoManager extends UndoManager
{
    private transient Transaction myTransaction;
    private transient int myLevel;
    private transient boolean myReplaying;
    transient JGoDocument myDocument;

    public JGoUndoManager()
    {
    }

    /** The kept edits, oldest first. */
    public Vector getAllEdits()
    {
        return edits;
    }

    /** True while a transaction is open. */
    public boolean isInProgress()
    {
        return myTransaction != null;
    }

    int getTransactionLevel()
    {
        return myLevel;
    }

    void startTransaction()
    {
        if (myLevel++ == 0)
            myTransaction = new Transaction();
    }

    /** Closes one level; the outermost keeps (if keep and not empty) the transaction under name. */
    boolean endTransaction(String name, boolean keep)
    {
        if (myLevel == 0)
            return false;
        if (--myLevel > 0)
            return true;
        Transaction t = myTransaction;
        myTransaction = null;
        t.end();
        t.myChanged.clear();
        if (!keep || t.isEmpty())
            return false;
        t.myName = name == null ? "" : name;
        addEdit(t);
        return true;
    }

    void documentChanged(JGoDocumentEvent e)
    {
        if (myTransaction == null || myReplaying)
            return;
        int hint = e.getHint();
        boolean record = hint == JGoDocumentEvent.INSERTED || hint == JGoDocumentEvent.REMOVED
            || (hint == JGoDocumentEvent.CHANGED && e.getFlags() != 0) || hint >= 65536;
        if (!record)
            return;
        // one edit per object and property: it keeps the oldest value (the newest is taken when
        // it is undone) and moves to the place of the latest change
        if (hint == JGoDocumentEvent.CHANGED && e.getObject() != null) {
            java.util.Map byFlags = (java.util.Map) myTransaction.myChanged.get(e.getObject());
            if (byFlags == null)
                myTransaction.myChanged.put(e.getObject(), byFlags = new java.util.HashMap());
            Integer key = Integer.valueOf(e.getFlags());
            JGoDocumentChangedEdit earlier = (JGoDocumentChangedEdit) byFlags.get(key);
            if (earlier != null) {
                myTransaction.moveToEnd(earlier);
                return;
            }
            JGoDocumentChangedEdit edit = new JGoDocumentChangedEdit(e, myDocument);
            byFlags.put(key, edit);
            myTransaction.addEdit(edit);
            return;
        }
        myTransaction.addEdit(new JGoDocumentChangedEdit(e, myDocument));
    }

    public void undo()
    {
        myReplaying = true;
        try {
            super.undo();
        } finally {
            myReplaying = false;
        }
    }

    public void redo()
    {
        myReplaying = true;
        try {
            super.redo();
        } finally {
            myReplaying = false;
        }
    }

    private static class Transaction extends CompoundEdit
    {
        String myName = "";
        final java.util.IdentityHashMap myChanged = new java.util.IdentityHashMap();

        boolean isEmpty()
        {
            return edits.isEmpty();
        }

        void moveToEnd(JGoDocumentChangedEdit edit)
        {
            if (edits.remove(edit))
                edits.add(edit);
        }

        public String getPresentationName()
        {
            return myName;
        }

        public String getUndoPresentationName()
        {
            return named(UIManager.getString("AbstractUndoableEdit.undoText"));
        }

        public String getRedoPresentationName()
        {
            return named(UIManager.getString("AbstractUndoableEdit.redoText"));
        }

        private String named(String verb)
        {
            return myName.length() == 0 ? verb : verb + " " + myName;
        }
    }
}
