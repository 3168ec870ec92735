/*
 * Plain text document that, when wrapping is on, keeps its text hard-wrapped at m_lineWidth
 * characters by inserting newlines and prefers to break after the last space. Each insert or
 * remove strips the newlines, rewraps the whole text with formatString and, if the text changed,
 * replaces the document contents and moves the caret after the edited text. A key listener records
 * whether Delete or Backspace was the last key pressed, so remove can step over a wrap newline.
 * After each edit the component is resized to the preferred size of a scratch text component
 * holding the same text.
 */
package com.dorvilix.miner;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * A Document class for the TextWidget. It allows to wrap long lines on whitespaces,
 * at a fixed width defined as m_lineWidth.
 * To use, add the following on the text component:
 * textc.setDocument(new MultiLineDocument(textc))
 */
public class MultiLineDocument extends PlainDocument {
  public static final int m_lineWidth=20;
  protected boolean m_useWidth = false;
  protected JTextComponent m_textc;
  protected boolean m_lock;
  /**
   * Set by the key listener; remove reads these flags to tell a forward delete from a backspace.
   */
  protected boolean m_deletePressed=false;
  protected boolean m_backspacePressed=false;

  public MultiLineDocument(JTextComponent component) {
    this(component, false);
  }

  public MultiLineDocument(JTextComponent component, boolean useLimit) {
    m_useWidth = useLimit;
    m_textc = component;
    m_lock=false;
    m_textc.addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            m_deletePressed = e.getKeyCode() == KeyEvent.VK_DELETE;
            m_backspacePressed = e.getKeyCode() == KeyEvent.VK_BACK_SPACE;
        }
      }
      );
  }

  public void insertString(int offset,String text,AttributeSet attrs) throws BadLocationException {
    // A typed newline is dropped, so only formatString adds line breaks.
    if (text.equals("\n")) return;
    String pre=getText(0,offset);
    String post=getText(offset,getLength()-offset);
    String full=pre+text+post;
    String formatted=formatString(full, m_useWidth);
    if (!formatted.equals(full)) {
      // pre plus post is the whole old text, so this clears the document before inserting the
      // rewrapped version.
      super.remove(0,pre.length()+post.length());
      super.insertString(0,formatted,attrs);
    } else super.insertString(offset,text,attrs);
    // m_lock is true inside replace, so a replace resizes once at the end and not after each of
    // its steps.
    if (!m_lock) resizeComponent();
    // Newlines are stripped because the rewrapped text may place them differently; moveCaret
    // matches characters only.
    moveCaret(formatted,pre.replaceAll("\n",""),text.replaceAll("\n",""));
  }

  public void remove(int offset,int length) throws BadLocationException {
    int start=0;
    int caretPos=m_textc.getCaretPosition()-1;
    //if delete is pressed, move forward one char
    if (m_deletePressed) caretPos++;
    String rem=getText(offset,length);
    // A lone newline is a wrap break that formatString would restore, so the delete shifts onto
    // the next character or, for Backspace, the previous one. For example, Delete at offset 2 of
    // "ab\ncd" moves offset to 3 and removes 'c'.
    if (rem.equals("\n")) {
      if (m_deletePressed) {
        offset++;    //simulate forward by one char
      } else if (m_backspacePressed) {
        caretPos--;
        offset--;  //simulate backward by one char
      }
    }
    String pre=getText(start,offset);
    start+=offset+length;
    String post=getText(start,getLength()-start);
    String full=pre+post;
    String  formatted=formatString(full, m_useWidth);
    if (!formatted.equals(full)) {
      // The three lengths add up to the old document length, so the whole text is replaced.
      super.remove(0,pre.length()+post.length()+rem.length());
      super.insertString(0,formatted,null);
      moveCaret(formatted,pre.replaceAll("\n",""),"");
    } else super.remove(offset,length);
    if (!m_lock) resizeComponent();
  }

  public void replace(int offset,int length, String text,AttributeSet attrs) throws BadLocationException {
    m_lock=true;
    super.replace(offset,length,text,attrs);
    resizeComponent();
    m_lock=false;
  }

  /**
   * The size comes from a new JTextArea or JTextField with the same font and text, so a component
   * that is not a JTextArea is measured as a single-line field.
   */
  public void resizeComponent() {
    JTextComponent jtc=m_textc;
    if (jtc!=null) {
      Dimension oldSize=jtc.getSize();
      Dimension newSize=null;
      if (jtc instanceof JTextArea) {
        JTextArea area=new JTextArea();
        area.setFont(jtc.getFont());
        area.setText(jtc.getText());
        newSize=area.getPreferredSize();
      } else {
        JTextField area=new JTextField();
        area.setFont(jtc.getFont());
        area.setText(jtc.getText());
        newSize=area.getPreferredSize();
      }
      if (newSize.width!=oldSize.width || newSize.height!=oldSize.height)
        jtc.setSize(newSize);
    }
  }

  /**
   * Walks formatted and advances through pre and then text only on matching characters, skipping
   * the inserted newlines. The caret is placed just after the last matched character.
   */
  private void moveCaret(String formatted,String pre,String text) {
    int pLength=pre.length();
    int tLength=text.length();
    int f=0;
    int p=0;
    while (p<pLength) {
      if (formatted.charAt(f++)==pre.charAt(p)) p++;
    }
    int t=0;
    while (t<tLength) {
      if (formatted.charAt(f++)==text.charAt(t)) t++;
    }
    m_textc.setCaretPosition(f);
  }

  public static String formatString(String text, boolean useWidth) {
    // Shorter texts without a line break are returned unchanged; one with a wrap newline is
    // joined again below.
    if (!useWidth || text.indexOf('\n')<0 && text.length()<m_lineWidth) return text;
    // Existing newlines are removed so the whole text is rewrapped from the start.
    String full=text.replaceAll("\n","");
    StringBuffer buff=new StringBuffer();
    int iStart=0;
    int iSpace=-1;
    int iChar;
    for (int i=0,lngth=0;i<full.length();i++,lngth++) {
      iChar=full.charAt(i);
      if (iChar==' ') iSpace=i;
      // lngth counts the characters since iStart. With 25 non-space characters the text breaks at
      // i=20 into 20 characters, a newline and 5 characters. With a space at index 15 the break
      // follows the space, keeping 16 characters on the first line and carrying lngth=4 forward.
      if (lngth!=0 && lngth%m_lineWidth==0) {
        if (iSpace>-1) {
          buff.append(full.substring(iStart,iSpace+1)+"\n");
          iStart=iSpace+1;
          lngth=i-iStart; //reset the substring length when the space is found
          iSpace=-1;
        } else {
          buff.append(full.substring(iStart,i)+"\n");
          iStart=i;
          lngth=0; //reset the substring length at the current char
        }
      }
    }
    if (iStart<full.length()) {
      buff.append(full.substring(iStart));
    }
    return buff.toString();
  }
}
