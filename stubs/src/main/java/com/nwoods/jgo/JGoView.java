/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoView, the Swing component that shows a
 * JGoDocument. It paints the document (scaled and scrolled) on its canvas with the selection
 * handles, and lets the mouse select objects, move them, resize them, draw a rubber band and draw
 * a new link from one port to another. It also edits text in place, copies and pastes through the
 * clipboard, accepts drops and prints itself.
 */
package com.nwoods.jgo;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public class JGoView extends JComponent implements Printable, JGoDocumentListener
{
    private static final int MODIFIER_KEYS = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK
        | InputEvent.META_MASK | InputEvent.ALT_MASK;
    private static final String[] EDIT_NAMES = { "", "Move Selection", "Copy Selection", "Resize",
        "New Link", "Relink", "Drop", "Text Edit", "Cut", "Copy", "Paste", "Delete Selection" };
    private static final int HANDLE = 6;

    // mouse states
    private static final int NONE = 0, MOVING = 1, LINKING = 2, RESIZING = 3, RUBBER = 4;

    private JGoDocument myDocument;
    private final JGoSelection mySelection = new JGoSelection(this);
    private final JGoViewCanvas myCanvas;
    private final JScrollBar myHBar = new JScrollBar(JScrollBar.HORIZONTAL);
    private final JScrollBar myVBar = new JScrollBar(JScrollBar.VERTICAL);
    private boolean myAdjustingBars;
    private double myScale = 1.0;
    private final Point myOrigin = new Point();
    private ArrayList myViewListeners;
    private JGoTextEdit myEditControl;
    private JComponent myEditComponent;
    private MouseEvent myCurrentMouseEvent;
    private boolean myMouseEnabled = true;
    private boolean myKeyEnabled = true;
    private DropTarget myDropTarget;

    private int myState = NONE;
    private boolean myDragged;
    private int myTransactionLevel;
    private Point myLastDoc;
    private JGoObject myPendingToggle;
    private JGoPort myLinkFrom;
    private Point myLinkEnd;
    private JGoObject myResizeObject;
    private int myResizeSpot;
    private Rectangle myResizeStart;
    private Rectangle myOutline;
    private Point myRubberStart;
    private Rectangle myRubber;

    public JGoView()
    {
        this(null);
    }

    public JGoView(JGoDocument doc)
    {
        myCanvas = new JGoViewCanvas();
        setLayout(new BorderLayout());
        add(myCanvas, BorderLayout.CENTER);
        add(myHBar, BorderLayout.SOUTH);
        add(myVBar, BorderLayout.EAST);
        setFocusable(true);
        setOpaque(true);
        AdjustmentListener scroll = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (!myAdjustingBars) {
                    myOrigin.setLocation(myHBar.getValue(), myVBar.getValue());
                    myCanvas.repaint();
                }
            }
        };
        myHBar.addAdjustmentListener(scroll);
        myVBar.addAdjustmentListener(scroll);
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (myKeyEnabled)
                    onKeyEvent(e);
            }
        });
        setDocument(doc != null ? doc : createDefaultModel());
    }

    /** The document a view makes for itself when none is given. */
    public JGoDocument createDefaultModel()
    {
        return new JGoDocument();
    }

    // ---- document ----

    public JGoDocument getDocument() { return myDocument; }

    public void setDocument(JGoDocument doc)
    {
        if (doc == myDocument)
            return;
        if (myDocument != null)
            myDocument.removeDocumentListener(this);
        mySelection.clearSelection();
        myDocument = doc;
        if (doc != null)
            doc.addDocumentListener(this);
        updateScrollbars();
        myCanvas.repaint();
    }

    /** Keeps the selection in step with removals and repaints. */
    public void documentChanged(JGoDocumentEvent e)
    {
        if (e.getHint() == JGoDocumentEvent.REMOVED && e.getObject() instanceof JGoObject) {
            JGoObject gone = (JGoObject) e.getObject();
            for (JGoListPosition pos = mySelection.getFirstObjectPos(); pos != null; ) {
                JGoObject o = mySelection.getObjectAtPos(pos);
                pos = mySelection.getNextObjectPos(pos);
                for (JGoObject x = o; x != null; x = x.getParent())
                    if (x == gone) {
                        mySelection.clearSelection(o);
                        break;
                    }
            }
        }
        myCanvas.repaint();
    }

    public JGoLayer getFirstLayer()
    {
        return myDocument == null ? null : myDocument.getFirstLayer();
    }

    public JGoLayer getNextLayer(JGoLayer layer)
    {
        return layer == null ? null : layer.getNextLayer();
    }

    public JGoSelection getSelection() { return mySelection; }

    public void selectObject(JGoObject obj)
    {
        mySelection.selectObject(obj);
    }

    public void selectAll()
    {
        mySelection.clearSelection();
        for (JGoListPosition pos = myDocument.getFirstObjectPos(); pos != null; pos = myDocument.getNextObjectPosAtTop(pos)) {
            JGoObject o = myDocument.getObjectAtPos(pos);
            if (o.isVisible())
                mySelection.extendSelection(o);
        }
    }

    /** Adds the top-level objects lying inside the rectangle to the selection. */
    public void selectInBox(Rectangle rect)
    {
        for (JGoListPosition pos = myDocument.getFirstObjectPos(); pos != null; pos = myDocument.getNextObjectPosAtTop(pos)) {
            JGoObject o = myDocument.getObjectAtPos(pos);
            if (o.isVisible() && rect.contains(o.getBoundingRect()) && (o.isSelectable() || o.isGrabChildSelection()))
                mySelection.extendSelection(o);
        }
    }

    private ArrayList selectedTopLevel()
    {
        ArrayList list = new ArrayList();
        for (JGoListPosition pos = mySelection.getFirstObjectPos(); pos != null; pos = mySelection.getNextObjectPos(pos)) {
            JGoObject o = mySelection.getObjectAtPos(pos).getTopLevelObject();
            if (!list.contains(o))
                list.add(o);
        }
        return list;
    }

    /** Removes the selected objects from the document, as one undoable step. */
    public void deleteSelection()
    {
        ArrayList list = selectedTopLevel();
        mySelection.clearSelection();
        myDocument.startTransaction();
        for (int i = 0; i < list.size(); i++) {
            JGoObject o = (JGoObject) list.get(i);
            JGoLayer l = o.getLayer();
            if (l != null && l.isModifiable())
                myDocument.removeObject(o);
        }
        myDocument.endTransaction(getEditPresentationName(11));
    }

    public String getEditPresentationName(int i)
    {
        return i >= 0 && i < EDIT_NAMES.length ? EDIT_NAMES[i] : "";
    }

    // ---- view events ----

    public void addViewListener(JGoViewListener l)
    {
        if (myViewListeners == null)
            myViewListeners = new ArrayList();
        if (!myViewListeners.contains(l))
            myViewListeners.add(l);
    }

    public void fireUpdate(int hint, int flags, JGoObject obj, Point vc, Point dc, int modifiers)
    {
        if (myViewListeners == null)
            return;
        // Only the view and the hint reach the listeners in this stub; the flags, object, points
        // and modifiers passed in are dropped, whereas JGo's view events carry them to
        // viewChanged.
        JGoViewEvent e = new JGoViewEvent(this, hint);
        Object[] ls = myViewListeners.toArray();
        for (int i = 0; i < ls.length; i++)
            ((JGoViewListener) ls[i]).viewChanged(e);
    }

    // ---- coordinates, scale and scrolling ----

    public double getScale() { return myScale; }

    public void setScale(double s)
    {
        if (s <= 0.01 || Double.isNaN(s) || Double.isInfinite(s))
            return;
        myScale = s;
        updateScrollbars();
        myCanvas.repaint();
    }

    public Point viewToDocCoords(Point vc)
    {
        return new Point((int) Math.floor(vc.x / myScale) + myOrigin.x,
                         (int) Math.floor(vc.y / myScale) + myOrigin.y);
    }

    Point docToViewCoords(Point dc)
    {
        return new Point((int) Math.rint((dc.x - myOrigin.x) * myScale),
                         (int) Math.rint((dc.y - myOrigin.y) * myScale));
    }

    /** The part of the document that is visible, in document coordinates. */
    public Rectangle getViewRect()
    {
        return new Rectangle(myOrigin.x, myOrigin.y, (int) Math.ceil(myCanvas.getWidth() / myScale),
                             (int) Math.ceil(myCanvas.getHeight() / myScale));
    }

    public Dimension getExtentSize()
    {
        Rectangle r = getViewRect();
        return new Dimension(r.width, r.height);
    }

    public void setViewPosition(int x, int y)
    {
        myOrigin.setLocation(x, y);
        updateScrollbars();
        myCanvas.repaint();
    }

    /** Scrolls so that the rectangle (document coordinates) is visible. */
    public void scrollRectToVisible(Rectangle r)
    {
        if (r == null)
            return;
        Rectangle v = getViewRect();
        int x = v.x, y = v.y;
        if (r.x + r.width > v.x + v.width)
            x = r.x + r.width - v.width;
        if (r.x < x)
            x = r.x;
        if (r.y + r.height > v.y + v.height)
            y = r.y + r.height - v.height;
        if (r.y < y)
            y = r.y;
        if (x != v.x || y != v.y)
            setViewPosition(x, y);
    }

    private Rectangle documentExtent()
    {
        Rectangle ext = new Rectangle(new Point(), myDocument == null ? new Dimension() : myDocument.getDocumentSize());
        if (myDocument != null)
            for (JGoListPosition pos = myDocument.getFirstObjectPos(); pos != null; pos = myDocument.getNextObjectPosAtTop(pos))
                ext.add(myDocument.getObjectAtPos(pos).getBoundingRect());
        return ext;
    }

    /** Sets the scroll bars from the document's extent and the visible part. */
    public void updateScrollbars()
    {
        Rectangle ext = documentExtent();
        Rectangle v = getViewRect();
        ext.add(v);
        myAdjustingBars = true;
        try {
            myHBar.setValues(v.x, Math.max(v.width, 1), ext.x, ext.x + Math.max(ext.width, 1));
            myVBar.setValues(v.y, Math.max(v.height, 1), ext.y, ext.y + Math.max(ext.height, 1));
            myHBar.setUnitIncrement(Math.max(1, (int) (16 / myScale)));
            myVBar.setUnitIncrement(Math.max(1, (int) (16 / myScale)));
            myHBar.setBlockIncrement(Math.max(1, v.width * 9 / 10));
            myVBar.setBlockIncrement(Math.max(1, v.height * 9 / 10));
        } finally {
            myAdjustingBars = false;
        }
    }

    /** Repaints the part of the view showing the rectangle (document coordinates). */
    public void updateView(Rectangle r)
    {
        // In this stub the rectangle is ignored and the whole canvas is repainted, while JGo
        // repaints just the area that shows it.
        myCanvas.repaint();
    }

    public JScrollBar getHorizontalScrollBar() { return myHBar; }

    public JScrollBar getVerticalScrollBar() { return myVBar; }

    public JGoViewCanvas getCanvas() { return myCanvas; }

    public Frame getFrame()
    {
        return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
    }

    public boolean isIncludingNegativeCoords()
    {
        // In this stub this is fixed at false, so print lays its pages out from the document
        // origin and anything at negative coordinates falls outside them; in JGo this is a view
        // property that can be switched on.
        return false;
    }

    // ---- picking ----

    /**
     * The object under the point (document coordinates), topmost first. With selectableOnly the
     * object a click would select is returned (an area that grabs its children's selection).
     */
    public JGoObject pickDocObject(Point dc, boolean selectableOnly)
    {
        if (myDocument == null)
            return null;
        ArrayList layers = new ArrayList();
        for (JGoLayer l = myDocument.getFirstLayer(); l != null; l = l.getNextLayer())
            layers.add(0, l);
        for (int li = 0; li < layers.size(); li++) {
            JGoLayer l = (JGoLayer) layers.get(li);
            if (!l.isVisible())
                continue;
            for (int i = l.myObjects.size() - 1; i >= 0; i--) {
                JGoObject o = (JGoObject) l.myObjects.get(i);
                if (!o.isVisible() || !o.isPointInObj(dc))
                    continue;
                JGoObject deep = o instanceof JGoArea ? ((JGoArea) o).pickChild(dc) : o;
                if (!selectableOnly)
                    return deep;
                for (JGoObject x = deep; x != null; x = x.getParent()) {
                    JGoArea p = x.getParent();
                    if (p != null && p.isGrabChildSelection())
                        continue;
                    if (x.isSelectable() || x.isGrabChildSelection())
                        return x;
                }
            }
        }
        return null;
    }

    /** The visible port under the point, if any. */
    JGoPort pickPort(Point dc)
    {
        if (myDocument == null)
            return null;
        for (JGoListPosition pos = myDocument.getLastObjectPos(); pos != null; pos = myDocument.getPrevObjectPos(pos)) {
            JGoPort p = findPort(myDocument.getObjectAtPos(pos), dc);
            if (p != null)
                return p;
        }
        return null;
    }

    private static JGoPort findPort(JGoObject o, Point dc)
    {
        if (!o.isVisible())
            return null;
        if (o instanceof JGoPort)
            return o.isPointInObj(dc) ? (JGoPort) o : null;
        if (o instanceof JGoArea) {
            ArrayList ch = ((JGoArea) o).myChildren;
            for (int i = ch.size() - 1; i >= 0; i--) {
                JGoPort p = findPort((JGoObject) ch.get(i), dc);
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    /** The selection handles of one selected object (document coordinates). */
    private ArrayList handlesFor(JGoObject o)
    {
        ArrayList hs = new ArrayList();
        int s = Math.max(2, (int) Math.ceil(HANDLE / myScale));
        if (o instanceof JGoLink) {
            JGoLink l = (JGoLink) o;
            for (int i = 0; i < l.getNumPoints(); i++) {
                Point p = l.getPoint(i);
                hs.add(new JGoHandle(new Rectangle(p.x - s / 2, p.y - s / 2, s, s), o, -1));
            }
            return hs;
        }
        boolean resize = o.isResizable();
        for (int spot = 1; spot <= 8; spot++) {
            if (resize && o.is4ResizeHandles() && spot % 2 == 0)
                continue;
            if (!resize && spot % 2 == 0)
                continue;
            Point p = o.getSpotLocation(spot);
            hs.add(new JGoHandle(new Rectangle(p.x - s / 2, p.y - s / 2, s, s), o, resize ? spot : -1));
        }
        return hs;
    }

    /** The handle of a selected object under the point, if any. */
    public JGoHandle pickHandle(Point dc)
    {
        for (JGoListPosition pos = mySelection.getFirstObjectPos(); pos != null; pos = mySelection.getNextObjectPos(pos)) {
            JGoObject o = mySelection.getObjectAtPos(pos);
            if (mySelection.handlesHidden(o))
                continue;
            ArrayList hs = handlesFor(o);
            for (int i = 0; i < hs.size(); i++) {
                JGoHandle h = (JGoHandle) hs.get(i);
                if (h.getBoundingRect().contains(dc))
                    return h;
            }
        }
        return null;
    }

    // ---- mouse ----

    public MouseEvent getCurrentMouseEvent() { return myCurrentMouseEvent; }

    public void setMouseEnabled(boolean b) { myMouseEnabled = b; }

    public void setKeyEnabled(boolean b) { myKeyEnabled = b; }

    /** Which mouse drags are allowed: copy and move (DnDConstants). */
    public int getInternalMouseActions()
    {
        // In this stub this is fixed at copy-or-move, with no setter, so Ctrl alone turns a drag
        // of the selection into a copy; JGo lets a view's internal mouse actions be set.
        return DnDConstants.ACTION_COPY_OR_MOVE;
    }

    /** The modifier keys that ask a mouse drag for the action (Ctrl copies). */
    public int convertActionToModifiers(int action)
    {
        return action == DnDConstants.ACTION_COPY ? InputEvent.CTRL_MASK : 0;
    }

    private boolean modifiable()
    {
        return myDocument != null && myDocument.isModifiable();
    }

    public boolean doMouseDown(int modifiers, Point dc, Point vc)
    {
        myState = NONE;
        myDragged = false;
        myLastDoc = dc;
        myPendingToggle = null;
        JGoHandle h = pickHandle(dc);
        if (h != null && h.mySpot >= 1 && modifiable()) {
            myResizeObject = (JGoObject) h.getHandleFor();
            myResizeSpot = h.mySpot;
            myResizeStart = myResizeObject.getBoundingRect();
            myState = RESIZING;
            return true;
        }
        JGoPort port = pickPort(dc);
        if (port != null && port.isValidSource() && modifiable()) {
            myLinkFrom = port;
            myLinkEnd = dc;
            myState = LINKING;
            return true;
        }
        JGoObject obj = pickDocObject(dc, true);
        if (obj != null) {
            if ((modifiers & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK)) != 0) {
                if (mySelection.isInSelection(obj))
                    myPendingToggle = obj;
                else
                    mySelection.extendSelection(obj);
            } else if (!mySelection.isInSelection(obj)) {
                mySelection.selectObject(obj);
            }
            if (obj.getTopLevelObject().isDraggable() && modifiable())
                myState = MOVING;
            return true;
        }
        if ((modifiers & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK)) == 0)
            mySelection.clearSelection();
        myRubberStart = dc;
        myRubber = new Rectangle(dc);
        myState = RUBBER;
        return true;
    }

    boolean doMouseDrag(int modifiers, Point dc, Point vc)
    {
        switch (myState) {
        case MOVING:
            if (!myDragged)
                myTransactionLevel = startGesture();
            doMoveSelection(modifiers, dc.x - myLastDoc.x, dc.y - myLastDoc.y, myDragged ? 2 : 1);
            myDragged = true;
            myLastDoc = dc;
            break;
        case LINKING:
            myDragged = true;
            myLinkEnd = dc;
            break;
        case RESIZING:
            if (!myDragged)
                myTransactionLevel = startGesture();
            myOutline = myResizeObject.handleResize(null, this, myResizeStart, dc, myResizeSpot,
                                                   myDragged ? 2 : 1, 1, 1);
            myDragged = true;
            break;
        case RUBBER:
            myDragged = true;
            myRubber = new Rectangle(myRubberStart);
            myRubber.add(dc);
            break;
        default:
            return false;
        }
        myCanvas.repaint();
        return true;
    }

    public boolean doMouseUp(int modifiers, Point dc, Point vc)
    {
        int state = myState;
        myState = NONE;
        try {
            switch (state) {
            case MOVING:
                if (myDragged) {
                    doMoveSelection(modifiers, dc.x - myLastDoc.x, dc.y - myLastDoc.y, 3);
                    endGesture(myTransactionLevel, getEditPresentationName(
                        modifiers == convertActionToModifiers(DnDConstants.ACTION_COPY) ? 2 : 1));
                } else if (myPendingToggle != null)
                    mySelection.clearSelection(myPendingToggle);
                return true;
            case LINKING:
                JGoPort to = pickPort(dc);
                if (to != null && to != myLinkFrom && myLinkFrom.validLink(to)) {
                    int level = startGesture();
                    newLink(myLinkFrom, to);
                    endGesture(level, getEditPresentationName(4));
                    fireUpdate(JGoViewEvent.LINK_CREATED, 0, null, vc, dc, modifiers);
                }
                return true;
            case RESIZING:
                if (myDragged) {
                    myResizeObject.handleResize(null, this, myResizeStart, dc, myResizeSpot, 3, 1, 1);
                    endGesture(myTransactionLevel, getEditPresentationName(3));
                }
                return true;
            case RUBBER:
                if (myDragged && myRubber != null)
                    selectInBox(myRubber);
                return true;
            default:
                return false;
            }
        } finally {
            myLinkFrom = null;
            myOutline = null;
            myRubber = null;
            myResizeObject = null;
            myCanvas.repaint();
        }
    }

    /** Opens the transaction of a mouse gesture; returns the depth before it. */
    private int startGesture()
    {
        JGoUndoManager um = myDocument.getUndoManager();
        int level = um == null ? 0 : um.getTransactionLevel();
        myDocument.startTransaction();
        return level;
    }

    /** Ends the gesture's transaction unless the code it called has ended it already. */
    private void endGesture(int level, String name)
    {
        JGoUndoManager um = myDocument.getUndoManager();
        if (um != null && um.getTransactionLevel() > level)
            myDocument.endTransaction(name);
    }

    public boolean doMouseClick(int modifiers, Point dc, Point vc)
    {
        JGoObject obj = pickDocObject(dc, false);
        if (obj == null)
            return false;
        fireUpdate(JGoViewEvent.CLICKED, 0, obj, vc, dc, modifiers);
        for (JGoObject o = obj; o != null; o = o.getParent())
            if (o.doMouseClick(modifiers, dc, vc, this))
                return true;
        return false;
    }

    public boolean doMouseDblClick(int modifiers, Point dc, Point vc)
    {
        JGoObject obj = pickDocObject(dc, false);
        if (obj == null)
            return false;
        fireUpdate(JGoViewEvent.DOUBLE_CLICKED, 0, obj, vc, dc, modifiers);
        for (JGoObject o = obj; o != null; o = o.getParent())
            if (o.doMouseDblClick(modifiers, dc, vc, this))
                return true;
        return false;
    }

    boolean doMouseMove(int modifiers, Point dc, Point vc)
    {
        for (JGoObject o = pickDocObject(dc, false); o != null; o = o.getParent())
            if (o.doUncapturedMouseMove(modifiers, dc, vc, this))
                return true;
        setCursor(Cursor.getDefaultCursor());
        return false;
    }

    /**
     * Moves the selected top-level objects by the offset (links follow their ports). event is 1
     * when a drag starts, 2 while it goes on and 3 at its end. A drag with the copy modifiers
     * first copies the selection and moves the copies.
     */
    public void doMoveSelection(int modifiers, int offsetx, int offsety, int event)
    {
        if (myDocument == null)
            return;
        int actions = getInternalMouseActions();
        boolean copy = (actions & DnDConstants.ACTION_COPY) != 0
            && (actions == DnDConstants.ACTION_COPY || modifiers == convertActionToModifiers(DnDConstants.ACTION_COPY));
        if (event == 1 && copy) {
            ArrayList originals = selectedTopLevel();
            JGoCopyEnvironment env = myDocument.copyFromCollection(mySelection, new Point(), null);
            mySelection.clearSelection();
            for (int i = 0; i < originals.size(); i++) {
                Object c = env.get(originals.get(i));
                if (c instanceof JGoObject)
                    mySelection.extendSelection((JGoObject) c);
            }
        }
        ArrayList list = selectedTopLevel();
        for (int i = 0; i < list.size(); i++) {
            JGoObject o = (JGoObject) list.get(i);
            if (o instanceof JGoLink || !o.isDraggable() || o.getDocument() != myDocument)
                continue;
            if (offsetx != 0 || offsety != 0)
                o.setTopLeft(o.getLeft() + offsetx, o.getTop() + offsety);
        }
        if (event == 3)
            fireUpdate(JGoViewEvent.SELECTION_MOVED, 0, null, null, null, modifiers);
    }

    /** Makes the link the user drew; the caller has a transaction open. */
    public void newLink(JGoPort from, JGoPort to)
    {
        addObjectToDoc(new JGoLink(from, to), myDocument, true);
    }

    protected void addObjectToDoc(JGoObject object, JGoDocument doc, boolean head)
    {
        if (head)
            doc.addObjectAtHead(object);
        else
            doc.addObjectAtTail(object);
    }

    // ---- keys ----

    public void onKeyEvent(KeyEvent e)
    {
        int code = e.getKeyCode();
        if (code == KeyEvent.VK_DELETE && modifiable())
            deleteSelection();
        else if (code == KeyEvent.VK_ESCAPE)
            mySelection.clearSelection();
    }

    // ---- tool tips ----

    public String getToolTipText(MouseEvent e)
    {
        if (myDocument == null)
            return null;
        Point dc = viewToDocCoords(e.getPoint());
        for (JGoObject o = pickDocObject(dc, false); o != null; o = o.getParent()) {
            String tip = o.getToolTipText();
            if (tip != null)
                return tip;
        }
        return null;
    }

    // ---- in-place text editing ----

    public JGoTextEdit getEditControl() { return myEditControl; }

    /** Shows the editor's component over the text it edits, or (null) removes the current one. */
    public void setEditControl(JGoTextEdit edit)
    {
        if (myEditComponent != null) {
            myCanvas.remove(myEditComponent);
            myEditComponent = null;
        }
        myEditControl = edit;
        if (edit != null) {
            JComponent c = edit.getComponent(this);
            if (c != null) {
                Rectangle r = edit.getBoundingRect();
                Point vp = docToViewCoords(r.getLocation());
                Dimension pref = c.getPreferredSize();
                c.setBounds(vp.x, vp.y, Math.max((int) (r.width * myScale), pref.width),
                            Math.max((int) (r.height * myScale), pref.height));
                myEditComponent = c;
                myCanvas.add(c);
                c.requestFocusInWindow();
            }
        }
        myCanvas.revalidate();
        myCanvas.repaint();
    }

    // ---- clipboard ----

    static DataFlavor localFlavor()
    {
        return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + JGoSelection.class.getName(),
                              "JGo Selection");
    }

    /** Puts copies of the selected objects on the system clipboard. */
    public void copy()
    {
        if (mySelection.isEmpty() || myDocument == null)
            return;
        JGoCopyEnvironment env = myDocument.createDefaultCopyEnvironment();
        JGoSelection copies = new JGoSelection();
        ArrayList list = selectedTopLevel();
        for (int i = 0; i < list.size(); i++) {
            JGoObject c = ((JGoObject) list.get(i)).copyObject(env);
            if (c != null)
                copies.extendSelection(c);
        }
        env.finishDelayeds(null);
        for (JGoListPosition pos = copies.getFirstObjectPos(); pos != null; ) {
            JGoObject o = copies.getObjectAtPos(pos);
            pos = copies.getNextObjectPos(pos);
            if (o instanceof JGoLink && (((JGoLink) o).getFromPort() == null || ((JGoLink) o).getToPort() == null))
                copies.clearSelection(o);
        }
        getToolkit().getSystemClipboard().setContents(new ClipContents(copies), null);
    }

    public void cut()
    {
        if (myDocument == null)
            return;
        myDocument.startTransaction();
        copy();
        deleteSelection();
        myDocument.endTransaction(getEditPresentationName(8));
    }

    private static class ClipContents implements Transferable, ClipboardOwner
    {
        private final JGoSelection mySel;

        ClipContents(JGoSelection sel) { mySel = sel; }

        public DataFlavor[] getTransferDataFlavors()
        {
            return new DataFlavor[] { localFlavor(), JGoDocument.getStandardDataFlavor() };
        }

        public boolean isDataFlavorSupported(DataFlavor f)
        {
            return localFlavor().equals(f) || JGoDocument.getStandardDataFlavor().equals(f);
        }

        public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException
        {
            if (!isDataFlavorSupported(f))
                throw new UnsupportedFlavorException(f);
            return mySel;
        }

        public void lostOwnership(Clipboard c, Transferable t)
        {
        }
    }

    // ---- drag and drop into the view ----

    public void setDragDropEnabled(boolean b)
    {
        if (b && myDropTarget == null)
            initializeDragDropHandling();
        if (myDropTarget != null)
            myDropTarget.setActive(b);
    }

    /** Makes the canvas a drop target (not possible without a display). */
    public void initializeDragDropHandling()
    {
        if (myDropTarget != null || GraphicsEnvironment.isHeadless())
            return;
        myDropTarget = new DropTarget(myCanvas, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
            public void dragEnter(DropTargetDragEvent e) { dragOver(e); }
            public void dragOver(DropTargetDragEvent e) {
                if (isDropFlavorAcceptable(e)) e.acceptDrag(DnDConstants.ACTION_COPY); else e.rejectDrag();
            }
            public void drop(DropTargetDropEvent e) {
                try {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    JGoView.this.drop(e);
                } catch (RuntimeException x) {
                    try { e.dropComplete(false); } catch (RuntimeException y) { }
                }
            }
        });
    }

    public boolean isDropFlavorAcceptable(DropTargetDragEvent e)
    {
        return e.isDataFlavorSupported(localFlavor()) || e.isDataFlavorSupported(JGoDocument.getStandardDataFlavor());
    }

    /** Copies the dropped objects into the document at the drop point. */
    public void drop(DropTargetDropEvent e)
    {
        Transferable t = e.getTransferable();
        DataFlavor f = t.isDataFlavorSupported(localFlavor()) ? localFlavor() : JGoDocument.getStandardDataFlavor();
        try {
            Object data = t.getTransferData(f);
            if (!(data instanceof JGoObjectSimpleCollection) || myDocument == null) {
                completeDrop(e, false);
                return;
            }
            JGoObjectSimpleCollection coll = (JGoObjectSimpleCollection) data;
            JGoListPosition first = coll.getFirstObjectPos();
            Point dc = viewToDocCoords(e.getLocation());
            Point offset = new Point();
            if (first != null) {
                Point tl = coll.getObjectAtPos(first).getTopLeft();
                offset.setLocation(dc.x - tl.x, dc.y - tl.y);
            }
            myDocument.startTransaction();
            myDocument.copyFromCollection(coll, offset, null);
            myDocument.endTransaction(getEditPresentationName(6));
            completeDrop(e, true);
        } catch (Exception x) {
            completeDrop(e, false);
        }
    }

    public void completeDrop(DropTargetDropEvent e, boolean success)
    {
        e.dropComplete(success);
    }

    // ---- painting ----

    /** Draws what lies behind the objects (the grid view draws its grid here). */
    void paintBackgroundDecoration(Graphics2D g, Rectangle docRect)
    {
    }

    /** Paints the document's visible objects in document coordinates. */
    void paintDocumentObjects(Graphics2D g, Rectangle docRect)
    {
        if (myDocument == null)
            return;
        for (JGoLayer l = myDocument.getFirstLayer(); l != null; l = l.getNextLayer()) {
            if (!l.isVisible())
                continue;
            for (int i = 0; i < l.myObjects.size(); i++) {
                JGoObject o = (JGoObject) l.myObjects.get(i);
                Rectangle b = o.getBoundingRect();
                b.grow(4, 4);
                if (o.isVisible() && (docRect == null || docRect.intersects(b)))
                    o.paint(g, this);
            }
        }
    }

    private void paintCanvas(Graphics2D g)
    {
        g.setColor(myDocument != null ? myDocument.getPaperColor() : Color.white);
        g.fillRect(0, 0, myCanvas.getWidth(), myCanvas.getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(myScale, myScale);
        g.translate(-myOrigin.x, -myOrigin.y);
        Rectangle docRect = getViewRect();
        paintBackgroundDecoration(g, docRect);
        paintDocumentObjects(g, docRect);
        for (JGoListPosition pos = mySelection.getFirstObjectPos(); pos != null; pos = mySelection.getNextObjectPos(pos)) {
            JGoObject o = mySelection.getObjectAtPos(pos);
            if (mySelection.handlesHidden(o) || o.getDocument() != myDocument)
                continue;
            ArrayList hs = handlesFor(o);
            for (int i = 0; i < hs.size(); i++)
                ((JGoHandle) hs.get(i)).paint(g, this);
        }
        g.setColor(Color.black);
        g.setStroke(new BasicStroke((float) (1 / myScale), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
                                    new float[] { (float) (3 / myScale) }, 0));
        if (myState == LINKING && myDragged && myLinkFrom != null) {
            Point p = myLinkFrom.getSpotLocation(myLinkFrom.getFromSpot() < 0 ? 0 : myLinkFrom.getFromSpot());
            g.draw(new Line2D.Double(p.x, p.y, myLinkEnd.x, myLinkEnd.y));
        }
        if (myRubber != null && myState == RUBBER)
            g.draw(myRubber);
        if (myOutline != null && myState == RESIZING)
            g.draw(myOutline);
    }

    // ---- printing ----

    /** Size of the document to print, from the origin to the far corner of its objects. */
    public Dimension getPrintDocumentSize()
    {
        Rectangle ext = documentExtent();
        return new Dimension(Math.max(1, ext.x + ext.width), Math.max(1, ext.y + ext.height));
    }

    public Rectangle2D.Double getPrintPageRect(Graphics2D g, PageFormat pf)
    {
        return new Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(), pf.getImageableWidth(),
                                      pf.getImageableHeight());
    }

    /** By default the document is shrunk to fit one page (never enlarged). */
    public double getPrintScale(Graphics2D g, PageFormat pf)
    {
        Rectangle2D.Double page = getPrintPageRect(g, pf);
        Dimension d = getPrintDocumentSize();
        return Math.min(1.0, Math.min(page.width / d.width, page.height / d.height));
    }

    /** Draws extra things on each printed page (pages are numbered from 1 across and down). */
    public void printDecoration(Graphics2D g, PageFormat pf, int hpnum, int vpnum)
    {
    }

    public int print(Graphics graphics, PageFormat pf, int pageIndex)
    {
        Graphics2D g = (Graphics2D) graphics;
        Rectangle2D.Double page = getPrintPageRect(g, pf);
        double scale = getPrintScale(g, pf);
        Dimension d = getPrintDocumentSize();
        int minx = 0, miny = 0;
        if (isIncludingNegativeCoords()) {
            Rectangle ext = documentExtent();
            minx = Math.min(0, ext.x);
            miny = Math.min(0, ext.y);
        }
        double pageDocW = page.width / scale, pageDocH = page.height / scale;
        int across = Math.max(1, (int) Math.ceil(d.width / pageDocW));
        int down = Math.max(1, (int) Math.ceil(d.height / pageDocH));
        if (pageIndex >= across * down)
            return NO_SUCH_PAGE;
        int h = pageIndex % across, v = pageIndex / across;
        Graphics2D pg = (Graphics2D) g.create();
        try {
            pg.clip(page);
            pg.translate(page.x, page.y);
            pg.scale(scale, scale);
            pg.translate(minx - h * pageDocW, miny - v * pageDocH);
            paintDocumentObjects(pg, null);
        } finally {
            pg.dispose();
        }
        printDecoration(g, pf, h + 1, v + 1);
        return PAGE_EXISTS;
    }

    /** The component inside the view that shows the document and takes the mouse. */
    public class JGoViewCanvas extends JComponent
    {
        JGoViewCanvas()
        {
            setLayout(null);
            setOpaque(true);
            setPreferredSize(new Dimension(400, 300));
            ToolTipManager.sharedInstance().registerComponent(this);
            MouseAdapter m = new MouseAdapter() {
                public void mousePressed(MouseEvent e) { mouse(e); }
                public void mouseReleased(MouseEvent e) { mouse(e); }
                public void mouseClicked(MouseEvent e) { mouse(e); }
                public void mouseDragged(MouseEvent e) { mouse(e); }
                public void mouseMoved(MouseEvent e) { mouse(e); }
            };
            addMouseListener(m);
            addMouseMotionListener(m);
        }

        private void mouse(MouseEvent e)
        {
            if (!myMouseEnabled || myDocument == null)
                return;
            myCurrentMouseEvent = e;
            Point vc = e.getPoint();
            Point dc = viewToDocCoords(vc);
            int mods = e.getModifiers() & MODIFIER_KEYS;
            switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                JGoView.this.requestFocusInWindow();
                doMouseDown(mods, dc, vc);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                doMouseDrag(mods, dc, vc);
                break;
            case MouseEvent.MOUSE_RELEASED:
                doMouseUp(mods, dc, vc);
                break;
            case MouseEvent.MOUSE_CLICKED:
                if (e.getClickCount() == 2)
                    doMouseDblClick(mods, dc, vc);
                else if (e.getClickCount() == 1)
                    doMouseClick(mods, dc, vc);
                break;
            case MouseEvent.MOUSE_MOVED:
                doMouseMove(mods, dc, vc);
                break;
            default:
                break;
            }
        }

        public String getToolTipText(MouseEvent e)
        {
            return JGoView.this.getToolTipText(e);
        }

        /** Scrolling is the view's business (its own scroll bars). */
        public void scrollRectToVisible(Rectangle r)
        {
        }

        protected void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                paintCanvas(g2);
            } finally {
                g2.dispose();
            }
        }

        public void setBounds(int x, int y, int w, int h)
        {
            super.setBounds(x, y, w, h);
            updateScrollbars();
        }
    }
}
