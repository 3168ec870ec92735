/*
 * Provides the interactive worksheet canvas: a snapping grid view that accepts explorer drops,
 * handles keyboard and mouse editing, and chooses context menus based on the selection. It manages
 * clipboard copy and paste, collapses and expands node groups, and prints and zooms the diagram.
 * Most editing methods wrap their changes in document transactions, so a group of changes is
 * recorded as one named edit. After changes that move or add nodes, updateViewForNodeChanges
 * recomputes the document size and viewport so the scrollable area always encloses every node and
 * text node. The popup menus are static fields, so every view shares them, and the popup location
 * they record is later read back by mouseDrivenPaste.
 */
package com.dorvilix.miner;

import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoCopyMap;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoDocumentEvent;
import com.nwoods.jgo.JGoGlobal;
import com.nwoods.jgo.JGoGridView;
import com.nwoods.jgo.JGoHandle;
import com.nwoods.jgo.JGoLayer;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoObjectCollection;
import com.nwoods.jgo.JGoObjectSimpleCollection;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoView;
import com.nwoods.jgo.JGoViewEvent;
import com.nwoods.jgo.JGoViewListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

/**
 * A grid view with snapping to grid.
 *
 */
public class WorksheetView extends JGoGridView
				   implements JGoViewListener {

  /**
   * Both constructors switch on drag-and-drop, so explorer items can be dropped onto any view
   * however it was created.
   */
  public WorksheetView() {
    super();
    setDragDropEnabled(true);
  }

  public WorksheetView(JGoDocument doc) {
    super(doc);
    setDragDropEnabled(true);
  }

  /**
   * Test whether specified DataFlavor can be dragged into the view.
   */
  public boolean isDropFlavorAcceptable(DropTargetDragEvent e) {
    // Acceptance depends only on the flavors offered by the drag source, not on where the pointer
    // is.
    DataFlavor[] df = e.getCurrentDataFlavors();
    return isIMinerDnDFlavor(df);
  }

  /**
   * Returns true if any DataFlavor is one this application can
   * drop; false if not or if df is an empty array.
   */
  public static boolean isIMinerDnDFlavor(DataFlavor[] df) {
    // Checks each flavor in turn and stops at the first match, so one supported flavor anywhere in
    // the array is enough to accept.
    for (int i = 0; i < df.length; i++) {
      if (df[i].equals(DragAndDropTree.InvisibleNode.nodeFlavor) // node explorer drags
          || df[i].equals(WorksheetDocument.getStandardDataFlavor()) // text node explorer drags
          // Node and text node copy operation drags
          || df[i].equals(WorksheetDocument.getLocalJVMDataFlavor())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only return tool tip text when the application window has a
   * focus owner.
   */
  public String getToolTipText(MouseEvent evt) {
    // The main frame has no focus owner when the application is not the active window, so tips
    // stay hidden while another program is in front.
    if(MinerApp.getMainFrame().getFocusOwner() == null)
      return null; // disable tool tips
    else
      return super.getToolTipText(evt);
  }

  public void initialize(MinerApp app, JInternalFrame frame) {
    // The app and frame must be set before updateTitle runs, because updateTitle writes to this
    // frame.
    myApp = app;
    myInternalFrame = frame;
    // Registering the view as its own listener routes view events into viewChanged below.
    addViewListener(this);
    setGridWidth(10);
    setGridHeight(10);
    // The grid cell is 10 by 10, which is also the step the arrow keys use in onKeyEvent.
    setSnapMove(1);
    updateTitle();
    addMouseWheelListener(new MouseWheelListener() {
        // The scroll bar is looked up on the first wheel event and then kept for later events.
        private  JScrollBar m_vSB = null;

        public void mouseWheelMoved(MouseWheelEvent e) {
          if (m_vSB == null)
            m_vSB = getVerticalScrollBar();
          // Scrolls by the wheel's unit count times the bar's unit increment; for example, 3 units
          // with an increment of 10 moves the view 30 pixels, and a negative count moves it up.
          m_vSB.setValue(m_vSB.getValue()
                         + e.getUnitsToScroll() * m_vSB.getUnitIncrement());
        }
      });
  }

  public JGoDocument createDefaultModel() {
    // A view built without a document gets a fresh WorksheetDocument as its model.
    return new WorksheetDocument(true);
  }

  public void setDocument(JGoDocument doc) {
    // suppress repaints while the document is swapped
    JGoViewCanvas canvas = getCanvas();
    // Repaints stay off until the extents have been recomputed for the new document, so the old
    // extents are never drawn against the new content.
    canvas.setIgnoreRepaint(true);
    
    super.setDocument(doc);
    // Resizes the document and viewport to enclose the nodes of the newly attached document.
    updateViewForNodeChanges();

    canvas.setIgnoreRepaint(false);
    canvas.repaint();
  }

  public WorksheetDocument getDoc() {
    // The cast throws ClassCastException if the attached document is not a WorksheetDocument.
    return (WorksheetDocument)getDocument();
  }

  MinerApp getApp() {
    return myApp;
  }

  public JInternalFrame getInternalFrame() {
    return myInternalFrame;
  }

  /**
   * Disables mouse interaction with link handles.
   * @see JGoHandle
   */
  public JGoHandle pickHandle(Point point) {
    // Handles that belong to links are hidden from picking, so a link cannot be reshaped by
    // dragging; handles of every other object pass through.
    JGoHandle handle = super.pickHandle(point);
    if (handle == null) {
      return null;
    } else {
      Object obj = handle.getHandleFor();
      if (obj instanceof JGoLink) {
        return null;
      }
      return handle;
    }
  }

  /**
   * Add an object to the top-level of the document layout in this view.
   */
  protected void addObjectToDoc(JGoObject object,
                                JGoDocument doc,
                                boolean head) {
    // Places the object at the head or the tail of the document list, as the caller chooses.
    if (head) {
      doc.addObjectAtHead(object);
    } else {
      doc.addObjectAtTail(object);
    }

    // A collapsed node is set up only after it has joined the document, because
    // hiddenExpandForState receives that document; the visual cue is then added on top.
    if ((object instanceof CollapsedNodeArea)
        && (doc instanceof WorksheetDocument)) {
      ((CollapsedNodeArea)object)
        .hiddenExpandForState((WorksheetDocument)doc);
      ((CollapsedNodeArea)object).addStateVisualCue();
    }
  }

  public void onKeyEvent(KeyEvent evt) {
    int keyCode = evt.getKeyCode();
    // Delete runs inside a transaction, so the deletion and the extent update that follows are
    // undone together.
    if (keyCode == KeyEvent.VK_DELETE) {
      if (getDoc().isModifiable()) {
	getDoc().startTransaction();
	deleteSelection();
	updateViewForNodeChanges();
	getDoc().endTransaction(getEditPresentationName(11));
      }
    } else if (keyCode == KeyEvent.VK_HOME) {
      // Home scrolls to the document origin and changes no content.
      setViewPosition(0,0);
    } else if (keyCode == KeyEvent.VK_RIGHT) {
      if (getDoc().isModifiable()) {
	// Each arrow key moves the selection by one grid cell as a single finished move, passing event
	// 3, and only when the document is modifiable.
	doMoveSelection(0,getGridWidth(),0,3);
      }
    } else if (keyCode == KeyEvent.VK_LEFT) {
      if (getDoc().isModifiable()) {
	doMoveSelection(0,-getGridWidth(),0,3);
      }
    } else if (keyCode == KeyEvent.VK_DOWN) {
      if (getDoc().isModifiable()) {
	doMoveSelection(0,0,getGridHeight(),3);
      }
    } else if (keyCode == KeyEvent.VK_UP) {
      if (getDoc().isModifiable()) {
	doMoveSelection(0,0,-getGridHeight(),3);
      }
    } else if (keyCode == KeyEvent.VK_ESCAPE) {
    	
      // Escape clears the selection and leaves the document unchanged; keys not handled here fall
      // through to the base view.
      getSelection().clearSelection();
    }
    else
      super.onKeyEvent(evt);
  }

  /** Move the current selection by some amount. Calls
   * updateViewForNodeChanges() afterwards in order to reset the
   * document and view extents.
   */
  public void doMoveSelection(int modifiers, int offsetx, int offsety, int event) {
    // Within a drag, event 1 opens a transaction and event 3 closes it, and any event in between
    // only moves the objects.
    WorksheetDocument doc = getDoc();
    
    if (doc != null && doc.isModifiable()) {
      // If we've missed a begin/end of drag pairing, we need to fix
      // things up.
      if (event == 1) {
        // If a transaction is still open when a new drag starts, up to two levels are ended
        // without keeping them, so the new drag starts at a clean level.
        if (doc.getUndoManager().isInProgress()) {
          doc.endTransaction(false);
          doc.endTransaction(false);
        }
        doc.startTransaction();
      }
      
      // Do the regular drag tasks
      super.doMoveSelection(modifiers, offsetx, offsety, event);

      // Control counts as held only when the modifiers equal exactly the modifiers mapped to
      // action 1, so extra modifier keys stop the drag from counting as a control-drag.
      boolean control = (modifiers==convertActionToModifiers(1));
      int action = getInternalMouseActions();
      // For example, with internal actions 3, bit 1 is set, so copying happens only with control
      // held; with actions exactly 1, every drag copies.
      boolean copyallowed = (action & 1)!=0;
      boolean copyrequired = (action == 1);
      boolean copying = copyrequired | (copyallowed & control);
      // Jittering copied nodes happens only on the final event, after the copies have reached
      // their last position.
      boolean needJitter = copying && (event == 3);
      boolean adjustScrollBars = false;
      Rectangle rect = getViewRect();
      JGoSelection sel = getSelection();
      for (JGoListPosition pos = sel.getFirstObjectPos(); 
           pos != null;
           pos = sel.getNextObjectPos(pos)) {
        // Works on top-level objects, so a selected port or label makes its whole node be tested.
        JGoObject obj = sel.getObjectAtPos(pos).getTopLevelObject();
        if ((obj instanceof BaseNodeArea)
            || (obj instanceof MinerTextNode)) {
          if (needJitter)
            jitterObject(obj);
          // Once one moved node is found outside the viewport, the bounds of the rest are not
          // checked.
          if (!adjustScrollBars) {
            Rectangle objRect = obj.getBoundingRect();
            boolean contained = rect.contains(objRect);
            adjustScrollBars = !contained;
          }
        }
      }
      if (adjustScrollBars) {
        // If an item was moved outside the viewport, scroll the
        // viewport by the move offset.
        getVerticalScrollBar().setValue(getVerticalScrollBar().getValue() + offsety);
        getHorizontalScrollBar().setValue(getHorizontalScrollBar().getValue() + offsetx);
      }
      updateViewForNodeChanges();
      // The edit is named with index 2 for a copy and index 1 for a plain move.
      if (event == 3) {
        if (copying)
          doc.endTransaction(getEditPresentationName(2));
        else
          doc.endTransaction(getEditPresentationName(1));
      }
    } else super.doMoveSelection(modifiers, offsetx, offsety, event);
  }

  /**
   * Select all of the top level objects inside the specified
   * rectangle. Objects that are children of others are excluded.
   */
  public void selectInBox(Rectangle rect) {
    // Only visible layers are scanned, and within each layer only top-level positions are visited.
    for (JGoLayer layer = getFirstLayer(); layer != null; layer = getNextLayer(layer)) {
      if (layer.isVisible()) {
        JGoListPosition pos = layer.getFirstObjectPos();
        while (pos != null) {
          JGoObject obj = layer.getObjectAtPos(pos);
          pos = layer.getNextObjectPosAtTop(pos);
          JGoObject testObject = obj;
          // For a BaseNodeArea, containment is tested on its icon rather than the whole area, so a
          // wide label sticking past the box does not block the selection.
          if (obj instanceof BaseNodeArea)
            testObject = ((BaseNodeArea)obj).getIcon();
          boolean isVis = obj.isVisible();
          boolean isCont = usableContainsRect(rect, testObject.getBoundingRect());
          boolean isSele = obj.isSelectable();
          boolean isChildColl = (obj.isGrabChildSelection() && ((Object)obj instanceof JGoObjectCollection));
          // Because isRedirSel is always true, every visible object whose test rectangle lies
          // inside the box is selected, whatever the other two flags say.
          boolean isRedirSel = true;
          if (isVis && isCont && (isSele || isChildColl || isRedirSel))
            getSelection().extendSelection(obj);
        }
      }
    }
  }

  /**
   * Modified for finer resolution of what constitutes bounding-box
   * containment in the current selection process.
   */
  public boolean usableContainsRect(Rectangle rect, Rectangle obj) {
    // Containment is inclusive on all four edges; for example, the box (0,0,100,100) contains the
    // object (10,10,90,90) because 10+90 equals 100.
    int width = rect.width;
    int height = rect.height;
    int W = obj.width;
    int H = obj.height;
    // check for empty rect
    if (width <= 0 || height <= 0 || W < 0 || H < 0)
      return false;
    int x = rect.x;
    int y = rect.y;
    int X = obj.x;
    int Y = obj.y;
    return X >= x && Y >= y && X + W <= x + width && Y + H <= y + height;
  }

  public void updateViewForNodeChanges () {
    // Recomputes the extents without moving any object unless some node lies at a negative
    // coordinate.
    updateViewForNodeChanges(false);
  }

  /**
   * Auto-adjust the size of the viewport and document by computing
   * and resizing to enclose all objects in the document.
   */
  public void updateViewForNodeChanges (boolean clipWorksheet) {
    // First pass: finds the top-left corner and the far corners of all nodes and text nodes, with
    // a 20-unit margin on the right and bottom of each.
    int startX = 0, startY = 0, width = 0, height = 0;
    boolean first = true;
    for (JGoListPosition pos = getDoc().getFirstObjectPos(); pos != null; pos = getDoc().getNextObjectPos(pos)) {
      JGoObject obj = getDoc().getObjectAtPos(pos);
      if ((obj instanceof BaseNodeArea)
          || (obj instanceof MinerTextNode)) {
        Rectangle rect = obj.getBoundingRect();
        // For example, a single node at (30,40) sized 50x20 gives r_X 100 and r_Y 80, and the
        // extra 20 added after the loop makes the size 120x100.
        int r_X = rect.x + rect.width + 20;
        int r_Y = rect.y + rect.height + 20;
        if (first) {
          width = r_X;
          height = r_Y;
          startX = rect.x;
          startY = rect.y;
          first = false;
        } else {
          if (r_X > width) width = r_X;
          if (r_Y > height) height = r_Y;
          if (rect.x < startX) startX = rect.x;
          if (rect.y < startY) startY = rect.y;
        }
      }
    }
    // If there are no nodes, the size ends up 20x20 at the origin.
    width += 20;
    height += 20;

    // clip the worksheet to recover lots of X space and some Y space
    if (clipWorksheet || startX < 0 || startY < 0) {
      int buffer = 5;
      for (JGoListPosition pos = getDoc().getFirstObjectPos();
           pos != null; pos = getDoc().getNextObjectPos(pos)) {
        JGoObject obj = getDoc().getObjectAtPos(pos);
        boolean isNode = obj instanceof BaseNodeArea
          || obj instanceof MinerTextNode;
        if (isNode || obj instanceof JGoLink) {
          Rectangle rect = obj.getBoundingRect();
          // For example, with startX -15 and no clipping, a node at x 10 moves to 10+15+5 = 30.
          int x = ((startX >= 0) && !clipWorksheet)
            ? rect.x : rect.x - startX+buffer;
          int y = ((startY >= 0) && !clipWorksheet)
            ? rect.y : rect.y - startY+buffer;
          obj.setBoundingRect(x, y, rect.width, rect.height);
          // Nodes that sit in a view are then jittered and snapped to the grid.
          if (isNode && (obj.getView() != null)) { // remove overlaps on nodes
            jitterObject(obj);
            snapObject(obj);
          }
        }
      }
      // The width grows by the shift (for startX -15 it grows by 15), and after the shift the
      // extents start at the origin.
      if (clipWorksheet || startX < 0) width  -= startX;
      if (clipWorksheet || startY < 0) height -= startY;
      startX = 0; startY = 0;
    }

    // reset viewport extent to correspond to analysis space
    updateView(new Rectangle(startX,startY,width,height));
    getDoc().setDocumentSize(width, height);
    updateScrollbars();
  }

  public JGoObjectSimpleCollection getSelectionFromClipboard(Clipboard clipboard) {
    // Only the local JVM flavor is read, so clipboard content from other applications gives null.
    Transferable contents = clipboard.getContents(this);
    DataFlavor jgoflavor = WorksheetDocument.getLocalJVMDataFlavor();
    if (contents != null && contents.isDataFlavorSupported(jgoflavor)) {
      try {
        JGoDocument doc = getDocument();
        if (doc == null)
          return null;
        // Any failure while reading the data is printed and null is returned.
        return (JGoObjectSimpleCollection)contents.getTransferData(jgoflavor);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Places the current selection on the clipboard and resets the
   * paste offset.
   */
  public void copy() {
    super.copy();
    // Resets the offset so that the first paste after a copy lands 25 units right and down of the
    // originals.
    myCopyOffset.setLocation(25, 25);
  }

  /**
   * This routine completely handles paste operations from
   * clipboards. It is used by the function paste() and new code that
   * must paste temporary selections (selections not on the
   * clipboard).
   */
  public JGoCopyEnvironment pasteFromClipboard(Clipboard clipboard,
                                               Point offset) {
    // Returns the copy environment, or null when the clipboard has no local JVM flavor, there is
    // no document, the layer cannot be changed, or an exception is thrown.
    Transferable contents = clipboard.getContents(this);
    DataFlavor jgoflavor = WorksheetDocument.getLocalJVMDataFlavor();
    
    if (contents != null && contents.isDataFlavorSupported(jgoflavor))  {
      try {
        JGoDocument doc = getDocument();
        if (doc == null)
          return null;
        // The transaction covers the copy, the selection change and the snapping, so undo removes
        // all of them in one step.
        doc.startTransaction();
        JGoObjectSimpleCollection sel = (JGoObjectSimpleCollection)
          contents.getTransferData(jgoflavor);
        // An unmodifiable default layer ends the transaction started above without keeping it and
        // returns null.
        if (!doc.getDefaultLayer().isModifiable()) {
          doc.endTransaction(false);
          return null;
        }
        JGoCopyEnvironment env =
          doc.copyFromCollection(sel, offset, null);
        JGoSelection selection = getSelection();
        // The new selection holds only the pasted objects, as top-level objects.
        selection.clearSelection();
        Rectangle selectionRect = null;
        for (Iterator keys = env.keySet().iterator();
             keys.hasNext(); ) {
          JGoObject obj = ((JGoObject)(env.get(keys.next())))
            .getTopLevelObject();
          selection.extendSelection(obj);
          Rectangle testRect = obj.getBoundingRect();
          if (selectionRect == null)
            selectionRect = new Rectangle(testRect);
          else {
            int testWidth = testRect.x + testRect.width;
            int testHeight = testRect.y + testRect.height;
            if (selectionRect.x > testRect.x)
              selectionRect.x = testRect.x;
            if (selectionRect.y > testRect.y)
              selectionRect.y = testRect.y;
            if (selectionRect.width > testWidth)
              selectionRect.width = testWidth;
            if (selectionRect.height > testHeight)
              selectionRect.height = testHeight;
          }
          // Pasted nodes and text nodes are jittered and snapped onto the grid; links are left
          // where the copy put them.
          if ((obj instanceof BaseNodeArea)
              || (obj instanceof MinerTextNode)) {
            jitterObject(obj);
            snapObject(obj);
          } else if (obj instanceof JGoLink) {
          }
        }
        // Scrolls to the rectangle built from the pasted objects.
        scrollRectToVisible(selectionRect);
        doc.endTransaction(getEditPresentationName(10));
        return env;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  void jitterObject(JGoObject obj) {
    // Moves the object by (1,1) and then by (-1,-1), so it ends where it started but still goes
    // through two location changes.
    obj.setLocationOffset(obj.getLocation(), new Point(1,1));
    obj.setLocationOffset(obj.getLocation(), new Point(-1,-1));
  }

  public void mouseDrivenPaste () {
    JGoCopyEnvironment env = null;
    // Falls back to the library's shared toolkit when the component has none.
    Toolkit toolkit = getToolkit();
    if (toolkit == null) {
      toolkit = JGoGlobal.getToolkit();
    }
    // The clipboard is read here only to find positions; the actual paste reads it again in
    // pasteFromClipboard.
    JGoObjectSimpleCollection sel = getSelectionFromClipboard(toolkit.getSystemClipboard());
    if (sel == null)
      return;
    JGoListPosition pos = sel.getFirstObjectPos();
    Point offset = new Point(0, 0);
    Point topLeft = new Point(-1, -1), temp = null;
    // Finds the top-left corner of the node with the smallest x; its y comes from that same node,
    // not from the smallest y.
    while (pos != null) {
      JGoObject obj = sel.getObjectAtPos(pos).getTopLevelObject();
      if ((obj instanceof BaseNodeArea)
          || (obj instanceof MinerTextNode)) {
        temp = obj.getTopLeft();
        if ((topLeft.x == -1) || (topLeft.x > temp.x)) {
          topLeft.x = temp.x; topLeft.y = temp.y;
        }
      }
      pos = sel.getNextObjectPos(pos);
    }
    // For example, with the leftmost node at (120,80) and the popup opened at (300,200), the
    // offset is (180,120), so that node lands where the menu was opened; with no nodes, topLeft
    // stays (-1,-1).
    offset.setLocation(m_popupLocation.x - topLeft.x, m_popupLocation.y - topLeft.y);
    JGoDocument doc = getDocument();
    if (doc != null)
      doc.startTransaction();
    env = pasteFromClipboard(toolkit.getSystemClipboard(), offset);
    if (doc != null)
      doc.endTransaction(getEditPresentationName(10));
    updateViewForNodeChanges();
    // After pasting, every node in the document is jittered and snapped, not only the new ones.
    for (pos = getDoc().getFirstObjectPos(); pos != null; pos = getDoc().getNextObjectPos(pos)) {
      JGoObject obj = getDoc().getObjectAtPos(pos);
      boolean isNode = obj instanceof BaseNodeArea
        || obj instanceof MinerTextNode;
      if (isNode) {
        jitterObject(obj);
        snapObject(obj);
      }
    }
  }

  public void paste() {
    JGoCopyEnvironment env = null;
    JGoDocument doc = getDocument();
    if (doc != null)
      doc.startTransaction();
    Toolkit toolkit = getToolkit();
    if (toolkit == null)
      toolkit = JGoGlobal.getToolkit();
    env = pasteFromClipboard(toolkit.getSystemClipboard(), myCopyOffset);
    // Each paste after the first moves 25 units further, so the copies line up diagonally: 25, 50,
    // 75 and so on.
    myCopyOffset.setLocation(myCopyOffset.x + 25, myCopyOffset.y + 25);
    if (doc != null)
      doc.endTransaction(getEditPresentationName(10));
  }

  public boolean doMouseClick(int modifiers, Point dc, Point vc) {
    // Text nodes get their own click handling; a click on anything else goes to the base view.
    JGoObject obj = pickDocObject(dc, true);
    if (obj instanceof MinerTextNode) {
      if (obj != null)
        fireUpdate(10, 0, obj, vc, dc, modifiers);
      JGoSelection sel = new JGoSelection();
      // Offers the click to the text node and then to each of its parents in turn, and stops at
      // the first one that handles it.
      for (JGoObject modObj = sel.extendSelection(obj); modObj != null; modObj = modObj.getParent())
      {
        if (modObj.doMouseClick(modifiers, dc, vc, this))
        {
          return true;
        }
      }
      // If nothing handled the click, the text node becomes the only selected object and false is
      // returned.
      getSelection().selectObject(obj);
      return false;
    } else return super.doMouseClick(modifiers,dc,vc);
  }


  public boolean doMouseDblClick(int modifiers, Point dc, Point vc) {
    return super.doMouseDblClick(modifiers, dc, vc);
  }

  public boolean doMouseDown(int modifiers, Point dc, Point vc) {
    JGoSelection sel = getSelection();
    JGoObject obj = pickDocObject(dc, true);
    // The popup trigger is checked on both press and release, because the platform decides which
    // mouse event carries it.
    if (getCurrentMouseEvent() != null &&
        getCurrentMouseEvent().isPopupTrigger()) {
      // A right-click replaces the selection only when fewer than two objects are selected, so a
      // menu opened over a multi-selection keeps all of it.
      if (((sel.getNumObjects() < 2) && (obj != null))) {
        selectObject(obj);
      }
      return doPopupMenu(modifiers, dc, vc);
    }
    else if ((pickDocObject(dc,true) == null) && ((modifiers&InputEvent.CTRL_MASK)==InputEvent.CTRL_MASK)) {
      return true;
    } else {
      return super.doMouseDown(modifiers,dc,vc);
    }
  }

  public boolean doMouseUp(int modifiers, Point dc, Point vc) {
    JGoSelection sel = getSelection();
    if (getCurrentMouseEvent() != null &&
        getCurrentMouseEvent().isPopupTrigger()) {
      JGoObject obj = pickDocObject(dc, true);
      // Uses the same rule as doMouseDown, so the selection matches whichever event carried the
      // popup trigger.
      if ((obj != null) && (sel.getNumObjects() < 2)) {
        selectObject(obj);
      }
      return doPopupMenu(modifiers, dc, vc);
    }
    return super.doMouseUp(modifiers, dc, vc);
  }

  public boolean doPopupMenu(int modifiers, Point dc, Point vc) {
    JPopupMenu popup = null;
    JGoSelection selection = getSelection();
    // Scans the top-level selected objects: onlyText stays true only if all are text nodes,
    // onlyLinks only if all are links, and diagonal only if no selected link is orthogonal.
    boolean onlyText = true, onlyLinks = true, diagonal = true;
    JGoListPosition pos = selection.getFirstObjectPos();
    while (pos != null) {
      JGoObject obj = selection.getObjectAtPos(pos);
      pos = selection.getNextObjectPos(pos);
      if (obj.isTopLevel()) {
	boolean isMTN = obj instanceof MinerTextNode;
	if (onlyText)
	  onlyText = isMTN;
	if (obj instanceof JGoLink) {
	  if (diagonal)
	    diagonal = !((JGoLink)obj).isOrthogonal();
	} else
	  onlyLinks = false;
      }
    }
    // The count includes objects that are not top level, so the single-object case looks at the
    // first selected object, whatever kind it is.
    switch (selection.getNumObjects()) {
    case 0: // nothing is selected
      popup = getEmptySelectionMenu();
      break;
    case 1: // one object is selected
      Object obj = selection.getObjectAtPos(selection.getFirstObjectPos());
      if (obj instanceof ActivityNodeArea) {
	popup = getActivityNodeSelectionMenu();
      } else if (obj instanceof CollapsedNodeArea) {
	// Repopulate the inner node properties submenu for this node.
	popup = getCollapsedNodeSelectionMenu();
        // The collapsed-node menu is shared, so any earlier "Inner Node Properties" entry is
        // removed before a fresh submenu for this node is inserted at position 3.
        for (int i = popup.getComponentCount()-1; i >= 0; i--) {
          Component comp = popup.getComponent(i);
          if (comp instanceof JMenuItem)
            if (((JMenuItem)comp).getText()
                .equals("Inner Node Properties"))
              popup.remove(comp);
        }
        JMenu collapsedMenuItem = ((CollapsedNodeArea)obj)
          .getPropertiesMenu("Inner Node Properties");
        popup.insert(collapsedMenuItem, 3);
      } else if (obj instanceof MinerTextNode) {
	popup = getTextNodeSelectionMenu();
      } else if (obj instanceof JGoLink) {
	popup = getLinkSelectionMenu();
      }
      break;
    default: // several objects are selected
      if (onlyText)
	popup = getTextNodeSelectionMenu();
      else if (onlyLinks)
	popup = getLinkSelectionMenu();
      else
	popup = getMultiSelectionMenu();
      break;
    }
    if (popup != null) {
      // Update the check mark
      if (onlyLinks) {
	for (int i = popup.getComponentCount()-1; i >= 0; i--) {
	  Component comp = popup.getComponent(i);
	  if (comp instanceof JCheckBoxMenuItem)
	    if (((JCheckBoxMenuItem)comp).getAction()
                == MinerApp.getOrthoAction())
	      ((JCheckBoxMenuItem)comp).setSelected(diagonal);
	}
      }
      // Stores the click in document coordinates so mouseDrivenPaste can paste at the spot where
      // the menu was opened.
      m_popupLocation.setLocation(dc.x, dc.y);
      popup.show(this, vc.x, vc.y);
    }
    // Returns true even when no menu matched, so the mouse event counts as handled.
    return true;
  }

  public static JPopupMenu getEmptySelectionMenu() {
    // These menus are static, so a menu filled for one view is the same object in every view.
    return m_emptySelectionMenu;
  }

  public static JPopupMenu getMultiSelectionMenu() {
    return m_multiSelectionMenu;
  }

  public static JPopupMenu getActivityNodeSelectionMenu() {
    return m_activityNodeSelectionMenu;
  }

  public static JPopupMenu getCollapsedNodeSelectionMenu() {
    return m_collapsedNodeSelectionMenu;
  }

  public static JPopupMenu getTextNodeSelectionMenu() {
    return m_textNodeSelectionMenu;
  }

  public static JPopupMenu getLinkSelectionMenu() {
    return m_linkSelectionMenu;
  }

  /**
   * Update the view
   */
  public void viewChanged(JGoViewEvent e) {
    // View hints 1, 5, 6 and 8 refresh the application's actions; other hints are ignored.
    switch (e.getHint()) {
    case 1:
    case 5:
    case 6:
    case 8:
      AppAction.updateAllActions(); // Update the toolbar and menu items
      break;
    }
  }

  public void documentChanged(JGoDocumentEvent evt) {
    int hint = evt.getHint();
    // Document hints 65536 and 8 refresh the frame title; every hint is then passed on to the base
    // view.
    if (hint == 65536
	|| hint == 8) {
      updateTitle();
    }

    super.documentChanged(evt);
  }

  public void updateTitle() {
    // Does nothing when initialize has not yet given the view a frame.
    JInternalFrame iFrame = getInternalFrame();
    if (iFrame != null) {
      WorksheetDocument doc = getDoc();
      String name = doc.getName();
      // ".imw" is removed only when the name ends with it at its first occurrence: "Report.imw"
      // becomes "Report", but "x.imw.imw" is left as it is.
      int location = name.indexOf(".imw");
      if (location >= 0 && location == (name.length() - ".imw".length())) {
	name = name.substring(0, location);
      }
      String title = " " + name;
      // A temporary document gets " [Read-Only]" added, for example " Report [Read-Only]".
      if (doc.getIsTemp()) {
	title = title + " [Read-Only]";
      }
      iFrame.setTitle(title);
      iFrame.repaint();
    }
  }

  public void newCollapsedLink(CollapsedLink clink) {
    // must be called within an open transaction, which is ended here
    getDoc().newCollapsedLink(clink);
    getDoc().endTransaction("Add Link");
  }

  public void newLink(JGoPort from, JGoPort to, boolean completelySpecified) {
    // Ends a transaction it never opened, so a transaction must already be open on entry.
    boolean fromPredictor = (from instanceof PredictorPort);
    boolean toPredictor   = (to   instanceof PredictorPort);
    // Two predictor ports get a PredictorLink added at the head of the document.
    if (fromPredictor && toPredictor) {
      PredictorLink pl = new PredictorLink(from, to);
      addObjectToDoc(pl, getDoc(), true);
    } else if (fromPredictor != toPredictor) {
      // A link between a predictor port and a non-predictor port is refused, and the open
      // transaction is ended without being kept.
      getDoc().endTransaction(false);
      return;
    } else
      getDoc().newLink(from, to, completelySpecified);
    getDoc().endTransaction("Add Link");
  }

  public void newLink(JGoPort from, JGoPort to) {
    newLink(from, to, false);
  }

  public Point getDefaultLocation() {
    // Moves the stored point 10 units down-right before returning it, so starting from (10,10) the
    // first call returns (20,20); callers get the field itself, not a copy.
    if (myDefaultLocation != null) {
      myDefaultLocation.x += 10;
      myDefaultLocation.y += 10;
    }
    return myDefaultLocation;
  }

  public void setDefaultLocation(Point loc) {
    myDefaultLocation = loc;
  }

  /**
   * Adds a node dropped from the explorer at the drop location,
   * snapped to the grid.
   */
  public void drop(DropTargetDropEvent dsde) {
    Transferable transferable = dsde.getTransferable();
    // The transaction is ended on both the accept and the reject branch.
    getDoc().startTransaction();

    // check that we are allowed to drop
    BaseNodeArea area = DragAndDropTree.convertTransferableToArea(transferable);

    if (area != null) {
      // determine the new location of the object in document coords
      // adjusted for mouse grabbing point
      Point selLoc = area.getLocation();
      // The offset moves the area's location to the drop point, converted from view coordinates to
      // document coordinates.
      Point viewCoord = dsde.getLocation(); // in view coordinates
      Point docCoord = viewToDocCoords(viewCoord);
      Point offset = new Point(docCoord.x - selLoc.x, docCoord.y - selLoc.y);
      JGoDocument doc = getDocument();
      if (doc != null) {
        doc.copyFromCollection(area, offset, new JGoCopyMap());
      }
      // The drop is completed before the extents are recomputed and the top-left is snapped to the
      // nearest grid point.
      completeDrop(dsde, true);
      updateViewForNodeChanges();
      Point areaTL=new Point(); 
      findNearestGridPoint(area.getTopLeft().x,area.getTopLeft().y,areaTL);
      area.setTopLeft(areaTL);
      grabFocus();
      getDoc().endTransaction("Add Node");
    } else {
      // An unreadable transfer is rejected, but the transaction is still closed under the "Add
      // Node" name.
      dsde.rejectDrop();
      getDoc().endTransaction("Add Node");
    }
  }

  public void copyFromExplorerPane(JGoArea area) {
    copyFromExplorerPane(area, null);
  }

  /**
   * Adds an area from the explorer pane at the first free location
   * found from the given point (or the default location).
   */
  public void copyFromExplorerPane(JGoArea area, Point initialPoint) {
    // The search starts from the given point or the default location, and the new point is a copy,
    // so the default location itself is not moved by the search.
    Point setPoint = new Point((initialPoint == null) ?
                               myDefaultLocation : initialPoint);
    WorksheetDocument doc = (WorksheetDocument)getDocument();

    // get the bounding box for the area (to be created)
    // and try to find a free area to place it in
    int areaHeight = area.getHeight();
    int areaWidth = area.getWidth();
    int xOffset = 100; // try next space to the right
    int midY = areaHeight/2;
    int midX = areaWidth/2;
    boolean again;
    // Tests five points of the new area against every top-level object: the centre and the four
    // corners. On any hit it moves 100 units right and scans all objects again.
    while (true) {
      again = false;
      JGoListPosition pos = doc.getFirstObjectPos();
      while (pos != null) {
        JGoObject obj = doc.getObjectAtPos(pos);
        obj = obj.getTopLevelObject();
        Point testPoint = new Point(setPoint); // default
        // For example, a 60x40 area at (10,10) tests the centre (40,30) and then the corners
        // (10,10), (70,10), (70,50) and (10,50).
        Point midPoint = new Point(testPoint.x + midX, testPoint.y + midY);
        if (obj.isPointInObj(midPoint)) {
          again = true; // try again if there's anything already here
          break;
        }
        if (obj.isPointInObj(testPoint)) {
          again = true;
          break;
        }
        testPoint.x += areaWidth;
        if (obj.isPointInObj(testPoint)) {
          again = true;
          break;
        }
        testPoint.y += areaHeight;
        if (obj.isPointInObj(testPoint)) {
          again = true;
          break;
        }
        testPoint.x -= areaWidth;
        if (obj.isPointInObj(testPoint)) {
          again = true;
          break;
        }
        pos = doc.getNextObjectPos(pos);
      }
      if (!again)
        break;
      setPoint.x += xOffset;
    }

    area.setTopLeft(setPoint);

    // The placement search happens before the transaction opens, so only the add, the select and
    // the scroll are recorded.
    doc.startTransaction();
    addObjectToDoc(area, doc, false);
    getSelection().clearSelection();
    getSelection().extendSelection(area);
    Rectangle areaBoundingBox = area.getBoundingRect();
    scrollRectToVisible(areaBoundingBox);
    // A new text node starts in label-editing mode at its placement point.
    if (area instanceof MinerTextNode)
      ((MinerTextNode)area).getLabel().doStartEdit(this, setPoint);
    doc.endTransaction("Add Node");
  }

  /**
   * Match up all of the inputs and outputs for each node into
   * collapsed ports. Assumes a very explicit structure of links.
   */
  void collapseNodeArea() {
    // Saves the collapse flag so it can be put back when the work is done, even if a collapse was
    // already under way.
    boolean isCollapsing = getDoc().isCollapsing();
    getDoc().startTransaction();
    getDoc().setCollapseTransaction(true);
    JGoSelection selection = getSelection();
    CollapsedNodeArea cn = new CollapsedNodeArea();
    cn.initialize();
    // The order matters: links are added to the selection first, then ports are built from the
    // nodes, and then the crossing links are collected in each direction before the node is added.
    cn.includeLinksInSelection(getDoc(), selection); // extend selection to include links
    Vector inputPorts = new Vector(), outputPorts = new Vector();
    cn.collectNodes(selection, inputPorts, outputPorts);
    cn.createPorts(inputPorts, outputPorts);
    Vector collapsedLinkList = new Vector();
    cn.collectCollapsedLinks(selection, collapsedLinkList, true);
    cn.collectCollapsedLinks(selection, collapsedLinkList, false);
    cn.collectModelLinks(selection, true);
    cn.collectModelLinks(selection, false);
    addObjectToDoc(cn, getDoc(), false);
    Point center = cn.getCenterPoint();
    cn.setTopLeft(center);
    // Each collapsed link opens its own transaction, which newCollapsedLink ends, so each link is
    // a nested edit inside the outer one.
    for (int i = collapsedLinkList.size()-1; i>=0; i--) {
      final CollapsedLink clink = (CollapsedLink)collapsedLinkList.get(i);
      getDoc().startTransaction();
      newCollapsedLink(clink);
    }
    // The original selection is deleted after the links are built, so the collected links still
    // have their endpoints while they are created.
    deleteSelection();
    selection.extendSelection(cn);
    getDoc().setCollapseTransaction(isCollapsing);
    getDoc().endTransaction("Creating Collapsed Nodes");
  }

  public void expandAllCollapsedNodes() {
    WorksheetDocument doc = getDoc();
    Vector expandList = new Vector();
    boolean runAgain = true;
    JGoListPosition pos = null;
    JGoObject object = null;
    doc.startTransaction();
    // Runs repeated passes because expanding a node can bring out nested collapsed nodes; the loop
    // stops after a pass that finds none.
    while (runAgain) {
      runAgain = false;
      pos = doc.getFirstObjectPos();
      while (pos != null) {
        object = doc.getObjectAtPos(pos);
        pos = doc.getNextObjectPos(pos);
        if (object instanceof CollapsedNodeArea) {
          expandList.add(object);
        }
      }
      for (int i = expandList.size()-1; i >= 0; i--) {
        // Each collapsed node is made the only selection before it is expanded, so
        // expandCollapsedNodes works on that one node.
        selectObject((CollapsedNodeArea)expandList.get(i));
        expandCollapsedNodes();
        runAgain = true;
      }
      expandList.removeAllElements(); 
    }
    // Finishes by selecting everything in the document.
    selectAll();
    doc.endTransaction("Expanding All Collapsed Nodes");
  }    
  
  /**
   * Expand the selected CollapsedNodeArea objects. Other objects are
   * removed from the selection, and the selection is then extended
   * to include all of the inner nodes.
   */
  public void expandCollapsedNodes() {
    JGoSelection finalSelection = new JGoSelection();
    JGoSelection tempSelection = new JGoSelection();
    JGoSelection currentSelection = getSelection();
    JGoListPosition pos;
    if (currentSelection.isEmpty())
      return;
    getDocument().startTransaction();
    // Saves the collapse flag, sets it for the duration of the expansion, and restores it before
    // ending the transaction.
    boolean isCollapsing = getDoc().isCollapsing();
    getDoc().setCollapseTransaction(true);
    pos = currentSelection.getFirstObjectPos();
    while (pos != null) {
      JGoObject obj  = currentSelection.getObjectAtPos(pos);
      pos = currentSelection.getNextObjectPos(pos);
      if (!obj.isTopLevel())
        continue;
      if (obj instanceof CollapsedNodeArea) {
        // collect all of the current inner objects
        tempSelection = ((CollapsedNodeArea)obj).expand(getDoc());
        JGoListPosition pos2 = tempSelection.getFirstObjectPos();
        while (pos2 != null) {
          JGoObject obj2 = tempSelection.getObjectAtPos(pos2);
          pos2 = tempSelection.getNextObjectPos(pos2);
          finalSelection.extendSelection(obj2);
        }
      } else {
        // do not select the current object
        currentSelection.clearSelection(obj); 
      }
    }
    // delete the selection
    deleteSelection();
    // After the deletion, the inner objects become the new selection.
    pos = finalSelection.getFirstObjectPos();
    while (pos != null) {
      JGoObject obj  = finalSelection.getObjectAtPos(pos);
      pos = finalSelection.getNextObjectPos(pos);
      currentSelection.extendSelection(obj);
    }
    getDoc().setCollapseTransaction(isCollapsing);
    getDocument().endTransaction("Expanding Collapsed Nodes");
  }

  public void editObjectProperties() {
    JGoSelection sel = getSelection();
    // With nothing selected, the worksheet's own properties are edited instead.
    if (sel.isEmpty()) {
      MinerApp.editWorksheetProperties();
      return;
    }
    JGoListPosition pos = sel.getFirstObjectPos();
    Vector mtns = new Vector();
    while (pos != null) {
      JGoObject obj = sel.getObjectAtPos(pos);
      pos = sel.getNextObjectPos(pos);
      if (!obj.isTopLevel())
        continue;
      // Each activity, collapsed node and link is edited on its own, but text nodes are gathered
      // so that one dialog edits all of them.
      if (obj instanceof ActivityNodeArea) {
        editActivity((ActivityNodeArea)obj);
      } else if (obj instanceof CollapsedNodeArea) {
        editCollapsed((CollapsedNodeArea)obj);
      } else if (obj instanceof MinerTextNode) {
	mtns.add(obj);
      } else if (obj instanceof JGoLink) {
        editFlow((JGoLink)obj);
      }
    }
    if (mtns.size() > 0) {
      MinerTextNode[] mtnsArray = new MinerTextNode[mtns.size()];
      for (int i = 0; i < mtnsArray.length; i++) {
	mtnsArray[i] = (MinerTextNode)mtns.get(i);
      }
      editText(mtnsArray);
    }
  }

  public void showObjectViewer () {
    JGoSelection sel = getSelection();
    if (sel.isEmpty()) {
      return;
    }
    JGoListPosition pos = sel.getFirstObjectPos();
    while (pos != null) {
      JGoObject obj = sel.getObjectAtPos(pos);
      // Only top-level objects are shown; an activity node opens its state's view and any other
      // Viewable opens data viewer 0.
      if (!obj.isTopLevel()) {
        pos = sel.getNextObjectPos(pos);
        continue;
      }
      if (obj instanceof ActivityNodeArea) {
	ActivityNodeModel model = ((ActivityNodeArea)obj).getNodeModel();
	model.getState().showView(model);
      } else if (obj instanceof Viewable) {
      	((Viewable)obj).showDataViewer(0);
      }	
      pos = sel.getNextObjectPos(pos);
    }
  }

  public void showDataViewer() {
    JGoSelection sel = getSelection();
    if (sel.isEmpty()) {
      return;
    }
    JGoListPosition pos = sel.getFirstObjectPos();
    while (pos != null) {
      Object obj = sel.getObjectAtPos(pos);
      int initialPortNum = 0;
      if (!((JGoObject)obj).isTopLevel()) {
        pos = sel.getNextObjectPos(pos);
        continue;
      }
      // If we are selecting a link, try using the source node's
      // DataViewers
      if (obj instanceof BaseLink) {
      	initialPortNum = ((BaseLink)obj).getFromPortIndex();
      	obj = ((BaseLink)obj).getFromNode();
      }
      
      if (obj instanceof ActivityNodeArea) {
        // An activity area is replaced by its model before the Viewable test.
        obj = ((ActivityNodeArea)obj).getNodeModel();
      }
      if (obj instanceof Viewable) {
        ((Viewable)obj).showDataViewer(initialPortNum);
      }
      
      pos = sel.getNextObjectPos(pos);
    }
  }

  void editActivity(ActivityNodeArea snode) {
    ActivityNodeModel model = snode.getNodeModel();
    model.getState().showDialog(model);
  }

  void editText(MinerTextNode[] snode) {
    // The dialog starts from the first node's font and colours; on OK, the chosen values go to
    // every node passed in.
    if (snode.length == 0)
      return;
    JGoSelection sel = getSelection();
    Font initFont = null;
    Color txt = null, bkg = null;

    // Set initial colors
    initFont = snode[0].getFont();
    txt = snode[0].getTextColor();
    bkg = snode[0].getBackground();

    MinerTextNodeDialog dlg = new MinerTextNodeDialog(initFont, txt, bkg);
    dlg.show();
    if (dlg.ok()) {
      Color bk = dlg.getBackground();
      Color fr = dlg.getForeground();
      Font font = dlg.getFont();
      for (int i = 0; i < snode.length; i++) {
	snode[i].setBackground(bk);
	snode[i].setTextColor(fr);
	snode[i].setFont(font);
	// reselect to refresh the selection handles
	sel.clearSelection(snode[i]);
	sel.extendSelection(snode[i]);
      }
    }
  }

  void editCollapsed(CollapsedNodeArea cnode) {
    // Does not open a second dialog for a node that is already being viewed.
    if (CollapsedNodeDialog.alreadyViewing(cnode))
      return;
    CollapsedNodeDialog dialog = new CollapsedNodeDialog(cnode);
    dialog.show();
  }

  void editFlow(JGoLink link) {}

  public void showGrid() {
    int style = getGridStyle();
    // Switches between grid style 0 and style 1; the black pen is set when switching away from
    // style 0.
    if (style == 0) {
      style = 1;
      setGridPen(JGoPen.black);
    } else {
      style = 0;
    }
    setGridStyle(style);
  }

  /**
   * Toggles diagonal or orthogonal routing on each selected
   * link. Toggles the whole document only if no link is selected.
   */
  public void toggleOrthogonalFlows() {
    WorksheetDocument doc = getDoc();
    doc.startTransaction();
    boolean modifiedSome = false;

    JGoSelection sel = getSelection();
    JGoListPosition pos = sel.getFirstObjectPos();
    while (pos != null) {
      JGoObject obj = sel.getObjectAtPos(pos);
      pos = sel.getNextObjectPos(pos);
      // Each selected link is flipped on its own, so a selection of mixed links stays mixed.
      if (obj instanceof JGoLink) {
        final JGoLink bl = (JGoLink)obj;
        bl.setOrthogonal(!bl.isOrthogonal());
        modifiedSome = true;
      }
    }

    if (!modifiedSome)
      doc.toggleOrthogonalFlows();

    doc.endTransaction("Diagonal Links");
  }

  public Rectangle2D.Double getPrintPageRect(Graphics2D g2, PageFormat pf)
  {
    // include room for page number: extra space at bottom
    return new Rectangle2D.Double(pf.getImageableX(),
				  pf.getImageableY(),
				  pf.getImageableWidth(),
				  pf.getImageableHeight() - 20);
  }

  /**
   * When printing over multiple pages, print some decoration, like
   * page number: hpnum,vpnum.
   */
  public void printDecoration(Graphics2D g2,
				 PageFormat pf,
				 int hpnum, int vpnum)
  {
    super.printDecoration(g2, pf, hpnum, vpnum);

    // For example, the page at column 2 and row 1 is labelled "2, 1".
    String msg = Integer.toString(hpnum);
    msg += ", ";
    msg += Integer.toString(vpnum);

    Paint oldpaint = g2.getPaint();
    g2.setPaint(Color.black);

    Font oldfont = g2.getFont();
    g2.setFont(new Font(JGoText.getDefaultFontFaceName(), Font.PLAIN, 10));

    // The text starts at the page's horizontal centre, 10 units above the bottom of the printable
    // area, inside the reserved strip.
    g2.drawString(msg,
		  (int)(pf.getImageableX() + pf.getImageableWidth()/2),
		  (int)(pf.getImageableY() + pf.getImageableHeight() - 10));

    // The caller's paint and font are put back so later drawing is not affected.
    g2.setPaint(oldpaint);
    g2.setFont(oldfont);
  }

  /**
   * Scale to the current zoom setting, without attempting to fit the
   * document onto one page.
   */
  public double getPrintScale(Graphics2D g2, PageFormat pf) {
    // Prints at the current zoom level.
    return getScale();
  }

  public void zoomIn() {
    double newscale = getScale();
    // For example, a scale of 1.0 divided by 0.9f is about 1.1111, which rounds to 1.11.
    newscale /= (double)0.9f;
    // Round to 2 decimal places (to avoid accumulating error)
    newscale = Math.rint(newscale * 100) / 100;
    setScale(newscale);
  }

  public void zoomOut() {
    double newscale = getScale();
    // For example, 1.0 times 0.9f is about 0.89999998, which rounds to 0.9.
    newscale *= (double)0.9f;
    // Round to 2 decimal places (to avoid accumulating error)
    newscale = Math.rint(newscale * 100) / 100;
    setScale(newscale);
  }

  public void zoomNormal() {
    setScale(1.0);
  }

  public void zoomToFit() {
    double newscale = 1;
    // Takes the smaller of the width and height ratios; for example, an extent of 800x600 and
    // content of 1600x900 gives min(0.5, 0.667) = 0.5, which is then multiplied by the current
    // scale.
    if (!getDocument().isEmpty()) {
      double extentWidth = getExtentSize().width;
      double printWidth = getPrintDocumentSize().width;
      double extentHeight = getExtentSize().height;
      double printHeight = getPrintDocumentSize().height;
      newscale = Math.min(extentWidth/printWidth, extentHeight/printHeight);
    }
    newscale *= getScale();
    setScale(newscale);
    setViewPosition(0, 0);
  }

  public boolean matchesNodeLabel(ActivityNodeArea node, char cu) {
    // Compares only the first letter, ignoring case; a null node or an empty label never matches.
    if (node == null)
      return false;
    String name = node.getNodeModel().getLabelText();
    return name.length() > 0 && Character.toUpperCase(name.charAt(0)) == cu;
  }

  public boolean selectNextNode(char c) {
    // Searches in a cycle: first from just after the selected activity node to the end, then from
    // the start back to that node.
    char cu = Character.toUpperCase(c);

    // try searching first after selectedNode,
    // and second search from beginning to selected node
    JGoDocument doc = getDocument();
    JGoListPosition startpos = null, pos = null;
    ActivityNodeArea startnode = null;
    JGoObject obj = getSelection().getPrimarySelection();
    // Without a selected activity node, startpos stays null, so the first loop is skipped and the
    // second one scans the whole document.
    if (obj != null && (obj instanceof ActivityNodeArea)) {
      startnode = (ActivityNodeArea)obj;
    }
    if (startnode != null) {
      startpos = doc.findObject(startnode);
    }
    pos = startpos;
    if (pos != null) {
      pos = doc.getNextObjectPosAtTop(pos);
    }
    while (pos != null) {
      obj = doc.getObjectAtPos(pos);
      pos = doc.getNextObjectPosAtTop(pos);

      if (obj instanceof ActivityNodeArea) {
        ActivityNodeArea pn = (ActivityNodeArea)obj;
        // For example, with Alpha, Beta and Apple in that order and Alpha selected, pressing 'a'
        // selects Apple, and pressing it again wraps around to Alpha.
        if (matchesNodeLabel(pn, cu)) {
          selectObject(pn);
          scrollRectToVisible(pn.getBoundingRect());
          return true;
        }
      }
    }

    pos = doc.getFirstObjectPos();
    while (pos != null && pos != startpos) {
      obj = doc.getObjectAtPos(pos);
      pos = doc.getNextObjectPosAtTop(pos);

      if (obj instanceof ActivityNodeArea) {
        ActivityNodeArea pn = (ActivityNodeArea)obj;
        if (matchesNodeLabel(pn, cu)) {
          selectObject(pn);
          scrollRectToVisible(pn.getBoundingRect());
          return true;
        }
      }
    }
    return false;
  }

  public void print() {
    // Printing runs on its own thread because the print dialog blocks until the user answers.
    PrintThread thrd = new PrintThread(this);
    thrd.start();
  }

  protected class PrintThread extends Thread {

    private WorksheetView m_view;
    
    public PrintThread(WorksheetView view) {
      m_view = view;
    }
    
    public void run() {
      PrinterJob pj = PrinterJob.getPrinterJob();
      // If the user cancels the dialog, nothing is printed, but focus still goes back to the view.
      if (pj.printDialog(MinerApp.getPrintAttributeSet())) {
        PageFormat pf = pj.validatePage(MinerApp.getDefaultPageFormat());
        pj.setPrintable(m_view, pf);
        boolean wasDblBuff = isDoubleBuffered();
        // Double buffering is off only while the print job thread is being started, and the
        // earlier value is then put back.
        setDoubleBuffered(false);
	new MinerApp.GenericPrintThread(pj).start();
        setDoubleBuffered(wasDblBuff);
      }
      m_view.requestFocusInWindow();
    }
  }

  public Dimension getPrintDocumentSize() {
    JGoDocument doc = getDocument();
    // The smallest size returned is 1x1, for example when there is no document.
    Dimension maxDim = new Dimension(1,1);
    if (doc == null)
      return maxDim;
    JGoObject obj;
    int minx = 0;
    int miny = 0;
    // Only top-level objects are measured, and minx and miny start at 0, so only negative
    // coordinates can lower them.
    for (JGoListPosition pos = doc.getFirstObjectPos();
         pos != null;
         pos = doc.getNextObjectPosAtTop(pos)) {
      obj = doc.getObjectAtPos(pos);
      Rectangle r = obj.getBoundingRect();
      if (r.x < minx)
        minx = r.x;
      if (r.y < miny)
        miny = r.y;
      if (r.x + r.width > maxDim.width)
        maxDim.width = r.x + r.width;
      if (r.y + r.height > maxDim.height)
        maxDim.height = r.y + r.height;
    }
    // When negative coordinates are included, their span is added; for example, content from x -50
    // to 200 measures 250 wide instead of 200.
    if (isIncludingNegativeCoords()) {
      if (minx < 0) maxDim.width -= minx;
      if (miny < 0) maxDim.height -= miny;
    }
    return maxDim;
  }


  /**
   * The offset used by the next paste, reset by copy and increased by 25 after each paste.
   */
  protected Point myCopyOffset = new Point(25, 25);
  /**
   * Starting point for default placement, moved 10 units down-right by each getDefaultLocation
   * call.
   */
  protected Point myDefaultLocation = new Point(10,10);
  protected MinerApp myApp = null;
  protected JInternalFrame myInternalFrame = null;
  /**
   * The document point where the last popup was opened, read by mouseDrivenPaste.
   */
  protected Point m_popupLocation = new Point(0,0);
  /**
   * Static, so every view shares these menus and their contents.
   */
  protected  static JPopupMenu m_emptySelectionMenu = new MinerPopupMenu();
  protected  static JPopupMenu m_multiSelectionMenu = new MinerPopupMenu();
  protected  static JPopupMenu m_activityNodeSelectionMenu
    = new MinerPopupMenu();
  protected  static JPopupMenu m_collapsedNodeSelectionMenu
    = new MinerPopupMenu();
  protected  static JPopupMenu m_textNodeSelectionMenu = new MinerPopupMenu();
  protected  static JPopupMenu m_linkSelectionMenu = new MinerPopupMenu();
}
