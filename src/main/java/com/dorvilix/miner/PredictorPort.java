package com.dorvilix.miner;

import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoBrush;
import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoView;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;

/**
 *  Port object that handles all displayable and actions for 
 * Predictive Modeling Links.
 * Semantics refer to a PMML in/out link. 
 */
public class PredictorPort extends JGoPort {

  private static Rectangle DEFAULT_RECTANGLE =
  new Rectangle(0, 0, 6, 6);

  private Cursor portCursor = new Cursor(Cursor.HAND_CURSOR);

  private Rectangle myHitTestRect = new Rectangle();

  private boolean m_singleLink;

  /**
   * Default constructor.
   */
  public PredictorPort() {
    // Each port accepts only a single incoming link unless this flag is cleared.
    m_singleLink = true;
  }

  /**
   * Constructor - Creates a simple port with some customized aspects
   * @param parent Node to which this port attaches
   * @param model  Node Model to which this port represents
   */
  public PredictorPort(JGoArea parent, ActivityNodeModel model) {
    super(DEFAULT_RECTANGLE);
    m_singleLink = true;

    setSelectable(false);
    setDraggable(false);
    setResizable(false);

    boolean importable = (model instanceof PMMLImportable);
    boolean exportable = (model instanceof PMMLExportable);

    // port is visible only if the model can import or export
    boolean visible = exportable || importable;
    // A model that can neither import nor export PMML gets a hidden port.
    setVisible(visible);

    // Export makes a port a link source and import a destination, so a model that does both gets a
    // port that is both.
    setValidSource(exportable);
    setValidDestination(importable);
      
    setStyle(2);
    setPen( JGoPen.darkGray);
    setBrush( JGoBrush.lightGray );
    // add port to the parent node
    parent.addObjectAtHead(this);
  }

  /**
   * Tests to see if the two ports are already linked
   * @param dst Port to perform this check
   * @return true if ports are already linked, false otherwise
   */
  public boolean alreadyLinked(JGoPort dst) {

    for (JGoListPosition pos = getFirstLinkPos(); pos != null;
         pos = getNextLinkPos(pos)) {
      JGoLink link = getLinkAtPos(pos);

      // Checks only links whose destination is dst, so a link coming in from dst is not counted.
      if (link.getToPort() == dst)
        return true;
    }
    return false;
  }

  void setValidLink(boolean valid) {

    // Sets or clears bit 0x8000 of the flags, leaving the other bits as they are.
    if (valid)
      setFlags( getFlags()|0x8000 );
    else
      setFlags( getFlags()&~0x8000 );
  }

  /**
   * Underlying Link logic. Handles all appropriate links between
   * two points, assuming that both ports are of type the same class.
   * @param to PredictorPort to attempt to link
   */
  public boolean validLink(JGoPort to) {

    if (to instanceof PredictorPort) {
      PredictorPort that = (PredictorPort) to;
      PredictorPort this_one = this;

      // Assumes both ports sit on BaseNodeArea parents.
      BaseNodeArea thatArea = (BaseNodeArea) that.getParent();
      BaseNodeArea thisArea = (BaseNodeArea) this_one.getParent();

      // exclude links from a node to itself
      if ( thisArea == thatArea )
        return false;

      JGoListPosition pos = that.getFirstLinkPos();
      
      // no links, can have link to 'that'
      //  or, 'that' has a link to an 'un-evaluable endpoint'
      boolean noLinksCurrently = (pos == null);
      if (!noLinksCurrently) {
        JGoPort outPort = (that.getLinkAtPos(pos)).getFromPort();
        noLinksCurrently = ( outPort.getParent() == null );
      }
      
      // A single-link destination takes a new link only when free, and this port must be a source.
      boolean thatIsInputValidLink = that.isValidDestination()
          && ( !that.m_singleLink || noLinksCurrently )
          && this.isValidSource();

      if (!thatIsInputValidLink)
        return false;

      // prevent more than a single link going between the same two ports
      if (alreadyLinked(that)) {
        return false;
      }

      // Only after these checks does the base class get its say.
      return super.validLink(to);
    }

    return false;
  }

  public String getToolTipText() {
    String toolTip = ((BaseNodeArea)this.getParent()).getLabel().getText() + ": ";
    // Destination ports are labelled as input, all others as output.
    String end = ((this.isValidDestination()) ? "Input " : "Output ") + "PMML";
    return toolTip + end;
  }


  /**
   * Captures the rollover over mouse over a port.  Must override this
   * to set cursor while keeping tool tip
   */
  public boolean doUncapturedMouseMove(int modifiers, Point dc, Point vc, JGoView view) {
    view.setCursor(portCursor);
    return true;
  }

  public void setBoundingRect(int x, int y, int width, int height) {
    super.setBoundingRect(x, y, width, height);
    // hit-test rect is twice the port size, vertically centered on the port;
    // for input ports it is shifted left by one width
    myHitTestRect = new Rectangle(x,y-height/2, 2*width, 2*height);  
    // Input ports sit on the node's left edge, so their larger hit area reaches outward to the
    // left.
    if ( isValidDestination() )
      myHitTestRect.x -= width;
  }  
    
  public boolean isPointInObj(Point pnt) {

    // Hit testing uses the enlarged rectangle, not the drawn 6x6 bounds.
    return (myHitTestRect.contains(pnt.x, pnt.y));
  }

  /**
   * Used to duplicate a port when copying another node.
   */
  public JGoObject copyObject(JGoCopyEnvironment env) {
    PredictorPort newobj = (PredictorPort) super.copyObject(env);
    // The single-link flag is set by hand on the copy.
    newobj.m_singleLink = m_singleLink;
    return newobj;
  }
}
