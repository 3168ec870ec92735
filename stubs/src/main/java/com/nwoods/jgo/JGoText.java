/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoText, a piece of text (one or more lines)
 * whose bounds follow the text and font, kept in place on the side its alignment names. It can be
 * edited in place in a view through a JGoTextEdit.
 */
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;

import javax.swing.JComponent;

public class JGoText extends JGoObject
{
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private String myText = "";
    private String myFaceName = getDefaultFontFaceName();
    private int myFontSize = 10;
    private boolean myBold;
    private boolean myItalic;
    private int myAlignment = 0;          // 0 left, 1 center, 2 right
    private boolean myMultiline;
    private Color myTextColor = Color.black;
    private Color myBkColor = Color.white;
    private boolean myTransparent;
    private boolean myEditable;
    private boolean myEditOnSingleClick;
    private transient Font myFont;
    private transient JGoTextEdit myEditor;

    public JGoText()
    {
        fitBounds();
    }

    public static String getDefaultFontFaceName()
    {
        return "SansSerif";
    }

    // ---- text and font ----

    public String getText() { return myText; }

    public void setText(String s)
    {
        if (s == null)
            s = "";
        String old = myText;
        if (!s.equals(old)) {
            myText = s;
            fitBounds();
            update(ChangedText, 0, old);
        }
    }

    public String getFaceName() { return myFaceName; }
    public void setFaceName(String s) { if (s != null) { myFaceName = s; fontChanged(); } }
    public int getFontSize() { return myFontSize; }
    public void setFontSize(int n) { myFontSize = n; fontChanged(); }
    public boolean isBold() { return myBold; }
    public void setBold(boolean b) { myBold = b; fontChanged(); }
    public boolean isItalic() { return myItalic; }
    public void setItalic(boolean b) { myItalic = b; fontChanged(); }

    private void fontChanged()
    {
        myFont = null;
        fitBounds();
        update();
    }

    public Font getFont()
    {
        if (myFont == null) {
            int style = (myBold ? Font.BOLD : 0) | (myItalic ? Font.ITALIC : 0);
            myFont = new Font(myFaceName, style, myFontSize);
        }
        return myFont;
    }

    public int getAlignment() { return myAlignment; }
    public void setAlignment(int a) { myAlignment = a; update(); }
    public boolean isMultiline() { return myMultiline; }
    public void setMultiline(boolean b) { myMultiline = b; fitBounds(); update(); }
    public Color getTextColor() { return myTextColor; }
    public void setTextColor(Color c) { myTextColor = c; update(); }
    public Color getBkColor() { return myBkColor; }
    public void setTransparent(boolean b) { myTransparent = b; update(); }
    public boolean isEditable() { return myEditable; }
    public void setEditable(boolean b) { myEditable = b; }
    public boolean isEditOnSingleClick() { return myEditOnSingleClick; }
    public void setEditOnSingleClick(boolean b) { myEditOnSingleClick = b; }

    private String[] lines()
    {
        return myMultiline ? myText.split("\n", -1) : new String[] { myText.replace('\n', ' ') };
    }

    private int lineHeight()
    {
        return (int) Math.ceil(getFont().getLineMetrics("Xg", FRC).getHeight());
    }

    /** Sizes the bounds to the text, keeping the left, center or right edge where it was. */
    private void fitBounds()
    {
        String[] ls = lines();
        Font f = getFont();
        int w = 0;
        for (int i = 0; i < ls.length; i++)
            w = Math.max(w, (int) Math.ceil(f.getStringBounds(ls[i], FRC).getWidth()));
        w += 4;
        int h = ls.length * lineHeight() + 2;
        Rectangle r = getBoundingRect();
        int x = r.x;
        if (myAlignment == 1)
            x = r.x + (r.width - w) / 2;
        else if (myAlignment == 2)
            x = r.x + r.width - w;
        setBoundingRect(x, r.y, w, h);
    }

    Object saveValue(int flags)
    {
        return flags == ChangedText ? myText : super.saveValue(flags);
    }

    public void changeValue(JGoDocumentChangedEdit e, boolean undo)
    {
        if (e.getFlags() == ChangedText)
            setText((String) e.getValue(undo));
        else
            super.changeValue(e, undo);
    }

    public JGoObject copyObject(JGoCopyEnvironment env)
    {
        JGoText o = (JGoText) super.copyObject(env);
        if (o != null) {
            o.myText = myText;
            o.myFaceName = myFaceName;
            o.myFontSize = myFontSize;
            o.myBold = myBold;
            o.myItalic = myItalic;
            o.myAlignment = myAlignment;
            o.myMultiline = myMultiline;
            o.myTextColor = myTextColor;
            o.myBkColor = myBkColor;
            o.myTransparent = myTransparent;
            o.myEditable = myEditable;
            o.myEditOnSingleClick = myEditOnSingleClick;
            o.myFont = null;
        }
        return o;
    }

    // ---- in-place editing ----

    /** Opens an editor over this text in the view, inside a document transaction. */
    public void doStartEdit(JGoView view, Point vc)
    {
        if (view == null)
            return;
        if (view.getDocument() != null)
            view.getDocument().startTransaction();
        view.getSelection().clearSelectionHandles(this);
        view.setEditControl(new JGoTextEdit(getBoundingRect(), getText(), isMultiline(), this));
        myEditor = view.getEditControl();
        if (myEditor != null) {
            JComponent c = myEditor.getComponent(view);
            if (c != null)
                c.requestFocusInWindow();
        }
    }

    /** Closes the editor (its text was already set) and ends the transaction. */
    public void doEndEdit()
    {
        JGoTextEdit edit = myEditor;
        myEditor = null;
        if (edit == null)
            return;
        JGoView view = edit.getView();
        if (view != null) {
            view.setEditControl(null);
            view.getSelection().restoreSelectionHandles(this);
            view.grabFocus();
            if (view.getDocument() != null)
                view.getDocument().endTransaction(view.getEditPresentationName(7));
        }
    }

    public void paint(Graphics2D g, JGoView view)
    {
        Rectangle r = getBoundingRect();
        if (!myTransparent && myBkColor != null) {
            g.setColor(myBkColor);
            g.fill(r);
        }
        Font f = getFont();
        g.setFont(f);
        g.setColor(myTextColor == null ? Color.black : myTextColor);
        String[] ls = lines();
        int lh = lineHeight();
        float ascent = f.getLineMetrics("Xg", FRC).getAscent();
        for (int i = 0; i < ls.length; i++) {
            int w = (int) Math.ceil(f.getStringBounds(ls[i], FRC).getWidth());
            int x = r.x + 2;
            if (myAlignment == 1)
                x = r.x + (r.width - w) / 2;
            else if (myAlignment == 2)
                x = r.x + r.width - 2 - w;
            g.drawString(ls[i], x, r.y + 1 + i * lh + ascent);
        }
    }
}
