package com.dorvilix.miner;

import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;

import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Diagram link between two node areas; it keeps the engine network and node model listeners in
 * step as it is added or removed.
 */
public class BaseLink extends JGoLabeledLink {
  public BaseLink() {
    super();
  }
  public BaseLink(JGoPort from, JGoPort to) {
    super(from, to);
  }
  
  
  // convenience accessor
  public WorksheetDocument getDoc() {
    return (WorksheetDocument) getDocument();
  }
  public BaseNodeArea getFromNode() {
    try {
      // Any failure, such as a missing port or parent, gives null, so callers must check.
      return (BaseNodeArea) super.getFromPort().getParent();
    } catch(Exception e) {
      return null;
    }
  }
  
  public BaseNodeArea getToNode() {
    try {
      return (BaseNodeArea) super.getToPort().getParent();
    } catch(Exception e){
      return null;
    }
  }
  
  public void setOrthogonal(boolean bOrtho) {
    if (bOrtho != isOrthogonal()) {
      // Old stroke points suit only the previous routing mode, so they are dropped when it
      // changes.
      removeAllPoints();
    }
    super.setOrthogonal(bOrtho);
  }

    /**
   * Figure out the stroke points of this line, based on where the
   * From and To ports are at the moment.  This method assumes that
   * all points connecting the two ports have already been added.
   *
   * Use JGoLink.getPoint to access the line points.
   */
  protected void calculateStroke() {
    if (isOrthogonal()) {
      super.calculateStroke();
    } else {
      JGoPort fromPort = getFromPort();
      JGoPort toPort = getToPort();
      if (fromPort == null) return;
      if (toPort == null) return;
      // -1 means the port has no fixed spot on that side.
      if (fromPort.getFromSpot() == -1  // all spots are "unused"
          && toPort.getToSpot() == -1)
      {
        // the defaults work in this situation,
        // and it would be useless work to recalculate the defaults
        super.calculateStroke();
        return;
      }
  
      Point fromPoint;  // the internal coordinates of the starting port
      if (fromPort.getFromSpot() != -1) {
        fromPoint = new Point();
        fromPoint = fromPort.getFromLinkPoint(fromPoint);
      } else {
        fromPoint = new Point(0,0);
      }
  
      Point toPoint;  // the internal coordinates of the ending port
      if (toPort.getToSpot() != -1) {
        toPoint = new Point();
        toPoint = toPort.getToLinkPoint(toPoint);
      } else {
        toPoint = new Point(0,0);
      }
  
      // if either port just has the default spot,
      // we need to consider the position of the other port
      if (fromPort.getFromSpot() == -1) {
        // A port without a fixed spot takes the point facing the other end, so the far end must be
        // known first.
        fromPoint = fromPort.getLinkPointFromPoint(toPoint.x, toPoint.y,
                                                   fromPoint);
      }
      if (toPort.getToSpot() == -1) {
        toPoint = toPort.getLinkPointFromPoint(fromPoint.x, fromPoint.y,
                                               toPoint);
      }
  
      int n = getNumPoints()-1;           // index of last stroke point
      // Point edits are grouped without single updates; update(110, ...) after the loop sends one
      // notification.
      foredate(110);                      // no need to update
      setSuspendUpdates(true);            // while changing points
      if (n <= 0) {                       // no stroke points
        removeAllPoints();                // make sure list is empty
        addPoint(fromPoint);              // set initial starting stroke point
        addPoint(toPoint);                // set initial last stroke point
      } else {                            // we already have stroke points
        Point oldFromPt = getPoint(0);
        int dFx = fromPoint.x - oldFromPt.x;
        int dFy = fromPoint.y - oldFromPt.y;
        Point oldToPt = getPoint(n);
        int dTx = toPoint.x - oldToPt.x;
        int dTy = toPoint.y - oldToPt.y;
        // Shifts every point by a blend of both end moves, weighted by how close it is to each
        // end; with n=2, point 1 moves half of each. The division is integer, so rint has no
        // effect.
        for (int i = 0; i <= n; i++) {
          Point pt = getPoint(i);
          setPoint(i, pt.x + (int)Math.rint(((n-i)*dFx + i*dTx)/n),
                   pt.y + (int)Math.rint(((n-i)*dFy + i*dTy)/n));
        }
      }
      setSuspendUpdates(false);
      update(110, 0, null);
    }
  }

  
  public int getFromPortIndex() {
    // Index within the from node's output ports; it is saved with the link and used again by
    // elementAt when loading.
    return getFromNode().getOutputPorts().indexOf(getFromPort());
  }
  
  public int getToPortIndex() {
    return getToNode().getInputPorts().indexOf(getToPort());
  }
  
  public XTNetwork.LinkInfo createLinkInfo(XTNetwork net) {
    XTNetwork.LinkInfo info = new XTNetwork.LinkInfo();
    
    info.setFromInfo(Integer.toString(getFromNode().getID()), getFromPortIndex());
    info.setToInfo(Integer.toString(getToNode().getID()), getToPortIndex());
    info.isOrthog = isOrthogonal();
    
    return info;
  }
  
  public Element createXMLElement(Document document) {
    Element flow = document.createElement(XTNetwork.LINK_NODE_TAG);

    flow.setAttribute(XTNetwork.FROM_NODE_ATTRIBUTE_TAG,
                      Integer.toString(getFromNode().getID()));
    flow.setAttribute(XTNetwork.FROM_PORT_ATTRIBUTE_TAG, 
                      Integer.toString(getFromPortIndex()));

    flow.setAttribute(XTNetwork.TO_NODE_ATTRIBUTE_TAG,
                      Integer.toString(getToNode().getID()));
    flow.setAttribute(XTNetwork.TO_PORT_ATTRIBUTE_TAG, 
                      Integer.toString(getToPortIndex()));
    return flow;
  }

  /**
   * Returns null when either node is missing or either side has no ports; an out-of-range port
   * index still throws.
   */
  public static BaseLink buildLinkFromInfo(XTNetwork.LinkInfo info,
                                           WorksheetDocument doc) 
  {
    BaseLink blink = null;
    int fromNode = Integer.parseInt(info.getFromNodeID());
    int fromPort = info.getFromOutputPort();
    int toNode   = Integer.parseInt(info.getToNodeID());
    int toPort   = info.getToInputPort();
    
    BaseNodeArea from = doc.findNodeByID(fromNode);
    BaseNodeArea to   = doc.findNodeByID(toNode);
    
    boolean nodesExist = false;
    if (from != null && to != null) nodesExist = true;
    
    boolean portsExist = false;
    
    if (nodesExist) {
      if (from.getOutputPorts() != null && to.getInputPorts() != null) {
        if (from.getOutputPorts().size() != 0 && to.getInputPorts().size() != 0)
          portsExist = true;
      }
    }
    
    // If we found both nodes, and they have a possibility to join
    if (nodesExist && portsExist) {
      blink = doc.newLink(
                (JGoPort) from.getOutputPorts().elementAt(fromPort),
                (JGoPort) to.getInputPorts().elementAt(toPort), 
                false);
      // Only this path restores orthogonal routing; the XML path keeps the default.
      blink.setOrthogonal(info.isOrthog);
    }
    
    return blink;
  }
  
  
  /**
   * Port indices are positions in the node's output and input port lists, as written by
   * createXMLElement.
   */
  public static BaseLink buildLinkFromXML(Element link,
                                          WorksheetDocument doc) 
  {
    BaseLink blink = null;
    int fromNode = Integer.parseInt(link.getAttribute(XTNetwork.FROM_NODE_ATTRIBUTE_TAG));
    int fromPort = Integer.parseInt(link.getAttribute(XTNetwork.FROM_PORT_ATTRIBUTE_TAG));
    int toNode   = Integer.parseInt(link.getAttribute(XTNetwork.TO_NODE_ATTRIBUTE_TAG));
    int toPort   = Integer.parseInt(link.getAttribute(XTNetwork.TO_PORT_ATTRIBUTE_TAG));
    
    BaseNodeArea from = doc.findNodeByID(fromNode);
    BaseNodeArea to   = doc.findNodeByID(toNode);
    
    boolean nodesExist = false;
    if (from != null && to != null) nodesExist = true;
    
    boolean portsExist = false;
    
    if (nodesExist) {
      if (from.getOutputPorts() != null && to.getInputPorts() != null) {
        if (from.getOutputPorts().size() != 0 && to.getInputPorts().size() != 0)
          portsExist = true;
      }
    }
    
    // If we found both nodes, and they have a possibility to join
    if (nodesExist && portsExist) 
      blink = doc.newLink(
                      (JGoPort) from.getOutputPorts().elementAt(fromPort),
                      (JGoPort) to.getInputPorts().elementAt(toPort), 
                      false);
    
    return blink;
  }
  
    
  public void ownerChange(Object oldOwner, Object newOwner) {
    ownerChange(oldOwner, newOwner, false);
  }

  public void ownerChange(Object oldOwner, Object newOwner,
                          boolean forceStateChange) 
  {
    // Removal from a document: the link between the two models is undone and the downstream node's
    // state is updated.
    if (oldOwner != null && newOwner == null) {
      BaseNodeArea outputArea = getToNode();
      BaseNodeArea inputArea = getFromNode();
      if (outputArea != null && inputArea != null) {
        WorksheetDocument doc = (WorksheetDocument) oldOwner;

        // Skip the network work while the document is collapsing
        if (doc.isCollapsing()) {
          super.ownerChange(oldOwner, newOwner);
          return;
        }
        
        doc.setEngineNetworkDirty();
        
        if (outputArea instanceof ActivityNodeArea && inputArea instanceof ActivityNodeArea) {
          ActivityNodeModel outputModel = ((ActivityNodeArea)outputArea).getNodeModel();
          ActivityNodeModel inputModel = ((ActivityNodeArea)inputArea).getNodeModel();
          inputModel.removeChangeListener(outputModel);
          outputModel.removeParentModel(inputModel);

          // Only change state when the doc copy of this node still exists
          if (forceStateChange || doc.findObject(outputArea) != null) {
            outputModel.getState().changeState(outputModel);
          }

          // A node whose getNumInputs() is -1 that is still marked computed drops back to
          // configured after its inputs change.
          if (outputModel.getNumInputs() == -1 && 
              outputModel.getState() == ActivityNodeComputed.instance()) 
          {          
            outputModel.setState(ActivityNodeConfigured.instance());
          }
        }
      }
    } 
    else if (oldOwner == null && newOwner != null) {  // "Change" from state where we don't have an owner
      BaseNodeArea outputArea = getToNode();
      BaseNodeArea inputArea = getFromNode();
      if (outputArea != null && inputArea != null) {
        WorksheetDocument doc = (WorksheetDocument) newOwner;

        // Skip the network work while the document is collapsing
        if (doc.isCollapsing()) {
          super.ownerChange(oldOwner, newOwner);
          return;
        }
        
        doc.setEngineNetworkDirty();

        if (outputArea instanceof ActivityNodeArea && inputArea instanceof ActivityNodeArea) {
          ActivityNodeModel outputModel = ((ActivityNodeArea)outputArea).getNodeModel();
          ActivityNodeModel inputModel = ((ActivityNodeArea)inputArea).getNodeModel();
          inputModel.addChangeListener(outputModel);
          outputModel.addParentModel(inputModel);
          
          // Update the state of the node at the end of the link
          outputModel.getState().changeState(outputModel);

          if (outputModel.getNumInputs() == -1 && outputModel.getState() == ActivityNodeComputed.instance()) {
            outputModel.setState(ActivityNodeConfigured.instance());
          }
        }
      }
    }
    
    // The base class is called last so both nodes are still reachable through the ports during the
    // model updates above.
    super.ownerChange(oldOwner, newOwner);
  }
    
    
  public JGoObject copyObject(JGoCopyEnvironment env) {
      BaseLink obj = (BaseLink) super.copyObject(env);
      // Get the ports from the set of copied objects
      JGoPort fromPort = (JGoPort) env.get(getFromPort());
      JGoPort toPort = (JGoPort) env.get(getToPort());

      // Ports are relinked only when both ends were copied too; otherwise the link stays in the
      // delayed list for JGo to finish.
      if (fromPort != null && toPort != null) {
        obj.setToPort(toPort);
        obj.setFromPort(fromPort);
        env.removeDelayed(this);
      }
      
      return obj;
  }  
  


  public void setToPort(JGoPort to) {
    super.setToPort(to);
  }
  
  public void setFromPort(JGoPort from) {
    super.setFromPort(from);
  }  

  /**
   * Get the index of the line segment closest to the given point.
   * This is a simple wrapper.
   *
   * @param pnt Point to test
   * @return Index of line segment. -1 if link doesn't contain the point.
   */ 

  public int getSegmentNearPoint( Point pnt ) {
    return getSegmentNearPoint( this, pnt );
  }  

  
  public static int getSegmentNearPoint( JGoLink link, Point pnt ) {
    Rectangle rect = link.getBoundingRect();
    int line_width = link.getPen() != null ? link.getPen().getWidth() : 1;
    
    // A point outside the bounding box, widened by the pen width, cannot be on any segment.
    if ( pnt.x < rect.x-line_width || pnt.x > rect.x+rect.width+line_width
         || pnt.y < rect.y-line_width || pnt.y > rect.y+rect.height+line_width) 
      {
        return -1;
      }
    
    if ( link.getNumPoints() <= 1 ) { return -1; }
    
    // Narrow links, which are almost vertical, get a much wider hit band so they are easier to
    // pick.
    if ( rect.width < 15 ) {
      line_width += 50;
    } else {
      line_width += 10;
    }
    
    for ( int i=0; i<link.getNumPoints()-1; i++ ) {
      Point start = link.getPoint(i);
      Point end   = link.getPoint(i+1);
      
      int xrange_high = Math.max( start.x, end.x ) + line_width;
      int xrange_low  = Math.min( start.x, end.x ) - line_width;
      
      if ( xrange_low <= pnt.x && pnt.x <= xrange_high ) {
        // Check to see if the pnt. is within line_width of the line.
        // For most cases, there will only be 2 points per line, but in some
        // cases we may have points forming a path.
        
        int guess_y;
        if ( start.x != end.x ) {
          // The sign-flipped slope and the negated x offset cancel, giving the line's y at pnt.x.
          double slope = -(double)(start.y-end.y)/(start.x-end.x);
          guess_y =(int)( slope*(-pnt.x+start.x) + start.y);
        }  else {
          // A vertical segment has no slope, so only the x test matters there.
          guess_y = pnt.y;
        }
        
        // Ok, we found the guessed point on the line
        int minY = guess_y - line_width;
        int maxY = guess_y + line_width;
        
        if (minY < pnt.y && pnt.y < maxY) 
          return i;
      }
    }
    
    return -1;
  }
  
  public String toString() {
    String physical = "Physical link (" + getFromNode().getID() + ", " + getToNode().getID() + ")\n";
    
    return physical;
  }
} // end of BaseLink class
