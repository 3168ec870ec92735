/*
 * In-place editor for a JGoText label. It builds a Swing text field or, for multiline labels, a
 * text area, styled with the font and background color that the constructor captures from the
 * label. Each editor component keeps a reference to its owning edit and ends the edit on Enter,
 * Escape or focus loss. Enter and focus loss first copy the component's text back to the edit,
 * while Escape ends the edit without copying. The reference is cleared once the edit ends, so
 * later events cannot end it again.
 */
package com.dorvilix.miner;

import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoTextEdit;
import com.nwoods.jgo.JGoView;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.text.JTextComponent;

public class MinerTextEdit extends JGoTextEdit {

  /**
   * Captures the label's text, font and background here so that the components built later in
   * createComponent can style themselves from these fields.
   */
  public MinerTextEdit(Rectangle rect, String initialString,
            boolean asMultiLine, JGoText textObject) {
    super(rect, initialString, asMultiLine, textObject);
    m_multiline = asMultiLine;
    m_origText = initialString;
    m_origFont = textObject.getFont();
    m_origBackground = textObject.getBkColor();
  }

  public JComponent createComponent(JGoView view) {
    if (m_multiline) {
        m_textc = new MinerJTextArea(m_origText, this);
    } else {
        m_textc = new MinerJTextField(m_origText, this);
    }
    return m_textc;
  }

  /**
   * Keeps the base rectangle's position but takes its size from the Swing component, so the
   * editor's bounds follow the component as resizeComponent resizes it. m_textc is set only by
   * createComponent, so that call must come first.
   */
  public Rectangle getBoundingRect() {
    Rectangle rect = super.getBoundingRect();
    Dimension dim = m_textc.getSize();
    rect.width = dim.width;
    rect.height = dim.height;
    return rect;
  }

  class MinerJTextField extends JTextField {
    MinerJTextField(String s, JGoTextEdit obj) {
        setFont(((MinerTextEdit)obj).m_origFont);
        setBackground(((MinerTextEdit)obj).m_origBackground);
        MultiLineDocument doc = new MultiLineDocument(this, 
          /* multiline */ false);
        setDocument(doc);
        setText(MultiLineDocument.formatString(s, /* multiline */ false ));
        // Resizes only after the document and the text are both in place, so the size is computed
        // from the final text.
        doc.resizeComponent();
        myTextEdit = obj;
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
        // map the JGoText alignment (0 left, 1 center, 2 right)
        switch (obj.getTextObject().getAlignment()) {
        // Any alignment value other than 0, 1 or 2 keeps the field's default alignment.
        case 0:
          setHorizontalAlignment(LEFT);
          break;
        case 1:
          setHorizontalAlignment(CENTER);
          break;
        case 2:
          setHorizontalAlignment(RIGHT);
          break;
        }
    }

    protected void processKeyEvent(KeyEvent e) {
        // Once myTextEdit is null, Enter and Escape fall through to the normal key handling.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && myTextEdit != null) {
            myTextEdit.setText(getText());
            myTextEdit.doEndEdit();
            myTextEdit = null;
        }
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && myTextEdit != null) {
            JGoTextEdit tmp = myTextEdit;
            // Cleared before ending the edit, so any focus-lost event that follows finds no edit
            // and does not copy the discarded text back.
            myTextEdit = null;
            tmp.doEndEdit();
        }
        else {
            super.processKeyEvent(e);
        }
    }

    protected void processFocusEvent(FocusEvent e) {
        if (e.getID() == FocusEvent.FOCUS_LOST && myTextEdit != null) {
            myTextEdit.setText(getText());
            myTextEdit.doEndEdit();
            myTextEdit = null;
        }
        super.processFocusEvent(e);
    }

    /**
     * Left empty so that caret moves never ask an enclosing scroll pane to scroll.
     */
    public void scrollRectToVisible(Rectangle v) { }

    JGoTextEdit myTextEdit;
  }

  /**
   * Same edit-ending rules as the single-line field, but with no alignment mapping and with a
   * lowered etched and bevel border.
   */
  class MinerJTextArea extends JTextArea {
    MinerJTextArea(String s, JGoTextEdit obj) {
        setFont(((MinerTextEdit)obj).m_origFont);
        setBackground(((MinerTextEdit)obj).m_origBackground);
        MultiLineDocument doc = new MultiLineDocument(this, 
          /* multiline */ true);
        setDocument(doc);
        setText(MultiLineDocument.formatString(s, /* multiline */ true));
        doc.resizeComponent();
        myTextEdit = obj;
        setBorder(new CompoundBorder(
                        new EtchedBorder(EtchedBorder.LOWERED),
                        new BevelBorder(BevelBorder.LOWERED)
                        )
                  );
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
    }

    protected void processKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER && myTextEdit != null) {
            myTextEdit.setText(getText());
            myTextEdit.doEndEdit();
            myTextEdit = null;
        }
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && myTextEdit != null) {
            JGoTextEdit tmp = myTextEdit;
            myTextEdit = null;
            tmp.doEndEdit();
        }
        else {
            super.processKeyEvent(e);
        }
    }

    protected void processFocusEvent(FocusEvent e) {
        if (e.getID() == FocusEvent.FOCUS_LOST && myTextEdit != null) {
            myTextEdit.setText(getText());
            myTextEdit.doEndEdit();
            myTextEdit = null;
        }
        super.processFocusEvent(e);
    }

    public void scrollRectToVisible(Rectangle v) { }

    JGoTextEdit myTextEdit;
  }

  private JTextComponent m_textc;
  private boolean m_multiline;
  private String m_origText;
  private Font m_origFont;
  private Color m_origBackground;
}
