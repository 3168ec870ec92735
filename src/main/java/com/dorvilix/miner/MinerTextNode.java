package com.dorvilix.miner;

import com.dorvilix.miner.dndtree.DragOverData;
import com.nwoods.jgo.JGo3DRect;
import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoBrush;
import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoDocumentChangedEdit;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoRectangle;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.w3c.dom.Element;

/** 
 * An annotation text node. This node has two children: The first is
 * a JGo3DRect instance (provided by this.myRect variable): The second 
 * child is a JGoText instance (provided by this.myLabel variable),
 * which represents the annotation text. 
 * 
 * This node also provides fields for setting and getting values of the
 * "current effect".
 **/
public class MinerTextNode extends JGoArea implements Transferable, 
                                                      DragOverData {
    /**
     * This is the help topic used by showHelp.
     */
    static final String HELP_TOPIC = "Annotation";

    /**
     *  Constant for the Change event indicating that the label
     *  (myLabel, or the label text object) has been changed
     *  in a Change event update.
     **/
    public static final int LabelChanged = 75556;
        
    /**
     *  
     *  Constant for the Change event indicating that the rectangle
     *  (myRect, or the surrounding rectangle object)
     *  has been changed in a Change event update.
     */
    public static final int RectChanged = 75557;

    /**
     * This value is declared but is not handled by copyNewValueForRedo or changeValue.
     */
    public static final int InPortChanged = 75558;

    public static final int OutPortChanged = 75559;
    
    /**
     *  
     *  Constant for the Change event indicating that the associated object 
     *  myObject changed
     */
    public static final int ObjectChanged = 75560;
        
    /**
            The default value of the text used to label this node. This
            value is {@value}.
     */
    public static final String DEFAULT_TEXT = "New Annotation";

    /**
     *  
     * Default constructor; creates a node without children.
     */
    public MinerTextNode() {
        // myRect and myLabel are left null, so most methods fail until initialize is called.
        super();
	}

    /**
     *  
     * Creates a node with the given label text.
     * @param label the initial text of the label
     */
    public MinerTextNode(String label) {
        super();
        initialize(label);
	}
   
    /**
     * 
     * Initializes the rectangle and label for this node. 
     * @param label the initial text of the label
     */
    public void initialize(String label) {
        // The rectangle goes to the head and the label to the tail, so the label is drawn on top
        // of the rectangle.
        setResizable(false);
        setGrabChildSelection(true);

        myRect = new JGo3DRect();
        
        myRect.setSelectable(false);
        myLabel = new BaseNodeLabel();
        
		myLabel.setMultiline(true);
        myLabel.setSelectable(false);
        myLabel.setResizable(false);
        myLabel.setDraggable(false);
        myLabel.setEditable(true);
        myLabel.setEditOnSingleClick(true);
        myLabel.setTransparent(true);
		myLabel.setText(MultiLineDocument.formatString(label,true));

		addObjectAtHead(myRect);
        addObjectAtTail(myLabel);
    }
	

	/**
     *  Creates a new copy of this object, sharing the associated object.
     *
     * @return a MinerTextNode instance which represents a
     *          copy of this object
     * @see JGoObject#copyObject(JGoCopyEnvironment)
     */	 
    public JGoObject copyObject(JGoCopyEnvironment env) {
        // The associated object is shared between the copies, not copied; the children are copied
        // in copyChildren.
        MinerTextNode newobj = (MinerTextNode)super.copyObject(env);	
        if (newobj != null) {
            newobj.myObject = myObject;
        }        
        return newobj;
    }
    
    /** 
     *  Called by the copyObject to handle the children and assign
     *  them to the copied object
     *  @param newarea the area (children) to be copied
     *  @param env the copy environment
     *  
     *  @see JGoArea#copyChildren(JGoArea, JGoCopyEnvironment) 
     */     
    public void copyChildren(JGoArea newarea, JGoCopyEnvironment env) {
        MinerTextNode newobj = (MinerTextNode)newarea;
        // A null child stays null in the copy. The head and tail order is kept so the label still
        // draws over the rectangle.
        if (myRect != null) {
            newobj.myRect = (JGoRectangle)(myRect.copyObject(env));
            newobj.addObjectAtHead(newobj.myRect);
        }
        if (myLabel != null) {
            newobj.myLabel =  (JGoText)(myLabel.copyObject(env));
            newobj.addObjectAtTail(newobj.myLabel);
        }
    }
    
    /**
    * Shows the MinerTextNode topic in the Miner help window.
    */
    public void showHelp() {        
        MinerApp.getHelpManager().showTopic(HELP_TOPIC);
    }

    public XTNetwork.TextNodeInfo createTextNodeInfo()
    {
        XTNetwork.TextNodeInfo info = new XTNetwork.TextNodeInfo();
        // The top left is used because getLocation and getBoundingRect can include an offset for
        // the selection.
        info.labelText = getText();
        // don't use getLocation() or getBoundingRect() because of offset for selection
        info.x = getTopLeft().x;
        info.y = getTopLeft().y;
        info.fontName = myLabel.getFaceName();
        info.fontSize = myLabel.getFontSize();
        info.italic = myLabel.isItalic();
        info.bold = myLabel.isBold();
        info.fontColor = getTextColor().getRGB();
        info.backgroundColor = getBackground().getRGB();
        // The container is saved here, but buildTextNodeFromInfo does not restore it.
        info.container = container;
        return info;
    }

    public static MinerTextNode buildTextNodeFromInfo(XTNetwork.TextNodeInfo info)
    {
        // The position is set before the font, so any resize caused by the new font keeps the
        // saved top left.
        MinerTextNode mtn = new MinerTextNode(info.labelText);
        mtn.setTopLeft(info.x, info.y);
        mtn.myLabel.setFaceName(info.fontName);
        mtn.myLabel.setFontSize(info.fontSize);
        mtn.myLabel.setItalic(info.italic);
        mtn.myLabel.setBold(info.bold);
        mtn.setTextColor(new Color(info.fontColor));
        mtn.setBackground(new Color(info.backgroundColor));
        return mtn;
    }
    
	/**
     *  Builds a text node from xml. 
     *  @param xml element describing the node
     *  
     */    
    public static MinerTextNode buildTextNodeFromXML(Element xml)
    {
        XTNetwork.TextNodeInfo info = new XTNetwork.TextNodeInfo();
        info.convertFromXML(xml);
        return buildTextNodeFromInfo(info);
    }

    public void setBackground(Color newBk)
    {
        // The pen and the brush both take the new color, so the border and the fill match. This
        // keeps getBackground, which reads the pen color, in line with the fill.
        JGoPen oldPen = myRect.getPen();
        JGoPen newPen = new JGoPen(oldPen.getStyle(),
                                   oldPen.getWidth(),
                                   newBk);
        myRect.setPen(newPen);
        JGoBrush oldBrush = myRect.getBrush();
        JGoBrush newBrush = new JGoBrush(oldBrush.getStyle(), newBk);
        myRect.setBrush(newBrush);
    }
    
    public void setTextColor(Color newFr)
    {
        myLabel.setTextColor(newFr);
    }

    public void setItalic(boolean i){
        myLabel.setItalic(i);
    }

    public void setBold(boolean b){
        myLabel.setBold(b);
    }

    public void setFont(Font f)
    {
        myLabel.setFaceName(f.getName());
        myLabel.setFontSize(f.getSize());
        myLabel.setItalic(f.isItalic());
        myLabel.setBold(f.isBold());
    }

    public Font getFont() {
        // The style is built from the bold and italic flags; for example, bold and italic together
        // give Font.BOLD | Font.ITALIC.
        int style = 0;
        if (isBold()) {
            style |= Font.BOLD;
        }
        if (isItalic()) {
            style |= Font.ITALIC;
        }
        return new Font(myLabel.getFaceName(),
                        style,
                        myLabel.getFontSize());
    }

    public Color getBackground()
    {
        return myRect.getPen().getColor();
    }
    
    public Color getTextColor()
    {
        return myLabel.getTextColor();
    }

    public boolean isItalic()
    {
        return myLabel.isItalic();
    }

    public boolean isBold()
    {
        return myLabel.isBold();
    }

    
    /**
     * Only a change to the label refits the rectangle, so a change to the rectangle alone does not
     * start another layout.
     */
    protected boolean geometryChangeChild(JGoObject child, Rectangle prevRect) {
        if (super.geometryChangeChild(child, prevRect)) {
            // Refit the rectangle around the label when the label changes.
            if (child == getLabel()) {
                layoutChildren();
            }
            return true;
        }
        return false;
    }

    protected void layoutChildren() {
       // position children within Area
      JGoText label = getLabel();
      if (label != null && getRect() != null)
      {
        // The rectangle has 2 pixels of margin on the left and right and 2 at the bottom. For
        // example, a 100x20 label at (10,10) gives a rectangle of 104x22 at (8,10).
        getRect().setBoundingRect(label.getLeft() - 2, label.getTop(),
                                  label.getWidth() + 4, label.getHeight() + 2);
      }
    } 


    public boolean doMouseClick(int modifiers, Point dc, Point vc, JGoView view) {
        JGoText lab = getLabel();
        // A single click starts editing only when the node is already selected, so the first click
        // selects it and the second one edits.
        if (lab != null && lab.isEditable() &&
            lab.isEditOnSingleClick() &&
            view.getSelection().isInSelection(this))
        {
          lab.doStartEdit(view, vc);
          return true;
        }
        return false;
    }

    //--- additional getters/setters    
    
    /**
     * 
     * Returns the JGoText instance which represents the label for this node.
     * @return the JGoText instance which represents this node's label
     */
    public JGoText getLabel() {
        return myLabel;
    }

    /**
     * 
     * Sets the value of the JGoText instance which represents the label for 
     * this node. The Area is updated if the parameter lab does not refer to 
     * the old, current value of the label text object.     
     * @param lab the new value of the label for this Node
     */
    public void setLabel(JGoText lab) {
        JGoText oldLabel = getLabel();
        // Nothing happens, and no undo record is made, when the same label is set again. A null
        // label is allowed, but then getText fails.
        if (oldLabel != lab) {
            if (oldLabel != null)
                removeObject( oldLabel );
            myLabel = lab;
            if (lab != null)
                addObjectAtTail(lab);
            // The old label is stored so that undo can restore it through changeValue.
            update(MinerTextNode.LabelChanged, 0, oldLabel);
        }
    }
    
    /**
     * 
     * Returns the value of the rectangle, an instance of 
     * {@link com.nwoods.jgo.JGoRectangle com.nwoods.jgo.JGoRectangle}, which 
     * represents the surrounding rectangle for this Area.
	 * @return the rectangle associated with this MinerTextNode instance
     */
	public JGoRectangle getRect() {
        return myRect;
    }
    /**
     *  
     * Sets the value of the rectangle, an instance of 
     * {@link com.nwoods.jgo.JGoRectangle com.nwoods.jgo.JGoRectangle}, which 
     * represents the surrounding rectangle for this Area.
     * @param rect, a JGoRectangle instance
     *  
     */
	public void setRect(JGoRectangle rect) {
        // This works like setLabel, except the rectangle goes to the head so it is drawn under the
        // label.
        JGoRectangle oldRect = getRect();
        if (oldRect != rect) {
            if (oldRect != null)
                removeObject( oldRect );
            myRect = rect;
            if (rect != null)
                addObjectAtHead(rect);
            update(MinerTextNode.RectChanged, 0, oldRect);
        }
    }
    
    /**
     *  
     * Returns the value of the object associated with
     * this instance of MinerTextNode.
     * @return the object associated with this node 
     */
    public Object getObject() {
        return myObject;
    }

    /**
     *  
     * Sets the object associated with
     * this instance of MinerTextNode.
     * The Area is updated if the 
     * parameter obj does not refer to the old, current object associated
     * with this node instance.
     * @param obj the object associated with this 
     *       MinerTextNode instance.
     */
    public void setObject(Object obj) {
        Object oldObject = getObject();
        if (oldObject != obj) {
            myObject = obj;
            update(MinerTextNode.ObjectChanged, 0, oldObject);
        }
    }
    
    /**
     * This fails with a NullPointerException if no label has been set.
     */
    public String getText()
    {
        return getLabel().getText();
    }

    public void setText(String s)
    {
        getLabel().setText(s);
    }
    
    /**
     *  
     * Called to copy the new values associated with a JGoDocumentChangedEdit 
     * instance to an object. 
     * @param jgde, an instance of 
     * {@link com.nwoods.jgo.JGoDocumentChangedEdit
     *   com.nwoods.jgo.JGoDocumentChangedEdit}, representing an undo/redo 
     * Change event 
     * @see JGoObject#copyNewValueForRedo(JGoDocumentChangedEdit)   
     * @see JGoObject#changeValue(JGoDocumentChangedEdit, boolean)
     */
    public void copyNewValueForRedo(JGoDocumentChangedEdit jgde) {
        // code for user-defined changes
        switch (jgde.getFlags()) {
            // The value recorded here becomes the redo value that changeValue applies later.
            case MinerTextNode.LabelChanged:  // Label
                jgde.setNewValue(getLabel());
                break;
            case MinerTextNode.RectChanged:  // Rect
                jgde.setNewValue(getRect());
                break;                
            case MinerTextNode.ObjectChanged:  // custom attribute
                jgde.setNewValue(getObject());
                break;
            default:
                super.copyNewValueForRedo(jgde);
                break;
        }
    }

    /**
     *  
     * Sets the new value associated with a JGoDocumentChangedEdit instance to 
     * this object. 
     * @param jgde, an instance of 
     * {@link com.nwoods.jgo.JGoDocumentChangedEdit
     *   com.nwoods.jgo.JGoDocumentChangedEdit}, representing an undo/redo 
     * Change event 
     * @param undo True to apply the old value, false to apply the new value.
     *  
     * @see JGoObject#copyNewValueForRedo(JGoDocumentChangedEdit)
     * @see JGoObject#changeValue(JGoDocumentChangedEdit, boolean)
     */
    public void changeValue(JGoDocumentChangedEdit jgde, boolean undo) {
        // code for user-defined changes
        switch (jgde.getFlags()) {
            // The setters are used again here; each one records a new change only when the value
            // actually differs.
            case MinerTextNode.LabelChanged:  // Label
                setLabel((JGoText)jgde.getValue(undo));
                break;
            case MinerTextNode.RectChanged:  // Rect
                setRect((JGoRectangle)jgde.getValue(undo));
                break;                
            case MinerTextNode.ObjectChanged:  // custom attribute
                setObject(jgde.getValue(undo));
                break;
            default:
                super.changeValue(jgde, undo);
                break;
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { nodeFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(nodeFlavor);
    }

    /**
     * The node itself is returned, not a serialized copy.
     */
    public Object getTransferData(DataFlavor flavor)
      throws UnsupportedFlavorException, IOException {
            if (flavor.equals(nodeFlavor))
                return this;
            else
                throw new UnsupportedFlavorException(flavor);
    }
        
    public void setCurrentEffect(int eff){
        m_currentEffect = eff;
    }
    
    public int getCurrentEffect(){
        return m_currentEffect;
    }
	
	public String container = null;
    private JGoText myLabel = null;
    private JGoRectangle myRect = null;
    /**
     * The default value is 0 until setCurrentEffect is called.
     */
    private int m_currentEffect;

    /**
     * DataFlavor associated with MinerTextNode instances
     */
    public static DataFlavor nodeFlavor = BaseNodeArea.nodeFlavor;

    private Object myObject = null;
}
