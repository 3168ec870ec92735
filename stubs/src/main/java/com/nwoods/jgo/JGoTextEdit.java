/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoTextEdit, the in-place editor of a JGoText.
 * It makes a Swing text component that the view places over the text; Enter or losing the focus
 * keeps the typed text, Escape drops it.
 */
package com.nwoods.jgo;

import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class JGoTextEdit extends JGoObject
{
    private final String myInitialText;
    private final boolean myMultiline;
    private final JGoText myTextObject;
    private transient JComponent myComponent;
    private transient JGoView myEditView;

    public JGoTextEdit(Rectangle rect, String initialString, boolean asMultiLine, JGoText textObject)
    {
        super(rect);
        myInitialText = initialString;
        myMultiline = asMultiLine;
        myTextObject = textObject;
    }

    public JGoText getTextObject() { return myTextObject; }

    public JGoView getView() { return myEditView; }

    /** The editing component, made on first use for the given view. */
    public JComponent getComponent(JGoView view)
    {
        if (myComponent == null) {
            myEditView = view;
            myComponent = createComponent(view);
        }
        return myComponent;
    }

    public JComponent createComponent(JGoView view)
    {
        final JTextComponent c = myMultiline ? (JTextComponent) new EditArea() : new EditField();
        c.setText(myInitialText);
        c.setFont(myTextObject.getFont());
        return c;
    }

    /** Gives the text object the edited text. */
    public void setText(String s)
    {
        myTextObject.setText(s);
    }

    public void doEndEdit()
    {
        myTextObject.doEndEdit();
    }

    private void keyOrFocus(JTextComponent c, AWTEvent e)
    {
        if (myComponent != c)
            return;
        if (e instanceof KeyEvent && e.getID() == KeyEvent.KEY_PRESSED) {
            int code = ((KeyEvent) e).getKeyCode();
            if (code == KeyEvent.VK_ENTER && !(myMultiline && ((KeyEvent) e).isShiftDown())) {
                myComponent = null;
                setText(c.getText());
                doEndEdit();
                ((KeyEvent) e).consume();
            } else if (code == KeyEvent.VK_ESCAPE) {
                myComponent = null;
                doEndEdit();
                ((KeyEvent) e).consume();
            }
        } else if (e.getID() == FocusEvent.FOCUS_LOST) {
            myComponent = null;
            setText(c.getText());
            doEndEdit();
        }
    }

    private class EditField extends JTextField
    {
        EditField() { enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK); }
        protected void processKeyEvent(KeyEvent e) { keyOrFocus(this, e); if (!e.isConsumed()) super.processKeyEvent(e); }
        protected void processFocusEvent(FocusEvent e) { keyOrFocus(this, e); super.processFocusEvent(e); }
    }

    private class EditArea extends JTextArea
    {
        EditArea() { enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK); }
        protected void processKeyEvent(KeyEvent e) { keyOrFocus(this, e); if (!e.isConsumed()) super.processKeyEvent(e); }
        protected void processFocusEvent(FocusEvent e) { keyOrFocus(this, e); super.processFocusEvent(e); }
    }
}
