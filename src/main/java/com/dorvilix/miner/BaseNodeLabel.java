package com.dorvilix.miner;

import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoTextEdit;
import com.nwoods.jgo.JGoView;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class BaseNodeLabel extends JGoText
{
    /**
     * This constructor is used by the JGoCloner when copying this object, and should not be used otherwise -- the
     * cloner will initialize the actual contents.
     */
    public BaseNodeLabel()
    {
        super();
    }

    public BaseNodeLabel( String text, JGoArea parent )
    {
        initialize( text, parent );
        // The text is set after initialize so formatting sees multiline mode already on.
        setText(MultiLineDocument.formatString(text, this.isMultiline()));
    }

    public void initialize( String text, JGoArea parent )
    {
        setSelectable( false );
        setDraggable( false ); // dragging the label will move the node
        setResizable( false );
        setVisible( true );
        setEditable( true );
        setEditOnSingleClick( true );
        setTransparent( false ); // if opaque, any overlapping shape obscures its
        // label

        setAlignment( 1 );
        setTopLeft( parent.getLeft(), parent.getTop() ); // set the position of the label
        // The label joins the parent immediately, so BaseNodeArea only needs to keep the
        // reference.
        parent.addObjectAtTail( this ); // add this label into the box node
        setMultiline( true );
    }

    /**
     * Override superclass method to start an in-place edit of this label.
     */
    public void doStartEdit( JGoView view, Point vc )
    {
        if ( view == null )
            return;
        // The edit opens a transaction that doEndEdit closes; both check for a document so they
        // stay paired.
        if ( view.getDocument() != null )
            view.getDocument().startTransaction();

        // Hide any selection handles: the handles will move with the text control
        view.getSelection().clearSelectionHandles( this );

        Rectangle rect = new Rectangle( getBoundingRect() );

        String str = getText();

        int numLines = 0;
        int endingIndex = 0;
        int startingIndex = 0;

        // count the lines of the text
        while ( endingIndex > -1 )
        {

            // Counts newline characters; text with no newline counts as one line, so the division
            // below never divides by zero.
            endingIndex = str.indexOf( 10, startingIndex );

            startingIndex = endingIndex + 1;
            numLines++;
        }

        if ( isMultiline() )
            rect.height += getHeight() / numLines;

        view.setEditControl( new MinerTextEdit( rect, getText(), isMultiline(), this ) );
        editor = view.getEditControl();
        if ( editor != null )
        {
            JComponent comp = editor.getComponent( view );
            if ( comp instanceof JTextComponent )
            {
                JTextComponent jtext = (JTextComponent) comp;
                jtext.selectAll();
                jtext.grabFocus();
                // The label hides only when a text component is in place, otherwise it stays
                // visible to avoid losing it.
                setVisible( false );
            }
        }
    }

    /**
     * Override superclass method to handle done editing
     */
    public void doEndEdit()
    {
        JGoView view = null;
        if ( editor != null )
        {
            view = editor.getView();
            if ( view != null )
            {
                // Make this label visible again
                setVisible( true );

                // Remove the edit control component from the view
                view.setEditControl( null );
            }
            // Cleared before the transaction ends so a repeat call does nothing but update the
            // parent.
            editor = null;

            if ( view != null )
            {
                // Restore any hidden selection handles: the handles moved with the JTextEditor
                view.getSelection().restoreSelectionHandles( this );
                // move the focus back to the view
                view.grabFocus();

                if ( view.getDocument() != null )
                    view.getDocument().endTransaction( view.getEditPresentationName( 7 ) );
            }
        }

        // Update the parent node
        JGoObject obj = getParent();
        if ( obj instanceof BaseNodeArea )
        {
            BaseNodeArea boxArea = (BaseNodeArea) obj;
            // Pushes the edited text through the node so subclasses overriding setText see the
            // change.
            boxArea.setText( getText() );
        }

        obj = getTopLevelObject();
        if ( view != null )
        {
            JGoSelection sel = view.getSelection();
            // Clearing then extending reselects the whole node rather than the label.
            sel.clearSelection( obj );
            sel.extendSelection( obj );
        }
    }

    protected JGoTextEdit editor = null; // the node title edit control if active
}
