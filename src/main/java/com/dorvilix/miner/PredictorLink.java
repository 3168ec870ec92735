package com.dorvilix.miner;

import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoPort;

import java.awt.Color;
import java.awt.Point;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Link Object drawn when model link ports are connected
 * on the worksheet palette.
 */
public class PredictorLink extends JGoLabeledLink {

  private static Color DYNAMIC_COLOR = Color.blue;
  private static Color STATIC_COLOR = Color.red;

  /**
   * Every link is drawn in the static color; the dynamic color is never chosen here.
   */
  private Color CURRENT_COLOR = STATIC_COLOR;

  /**
   *  Constructor - Creates a link with the appropriate paintables.
   */
  public PredictorLink() {
    super();
    setPen(JGoPen.make(JGoPen.SOLID, 2, CURRENT_COLOR));
  }

  /**
   *  Constructor - Creates a link with the appropriate properties and definitions
   */
  public PredictorLink(JGoPort from, JGoPort to) {
    super(from, to);
    setPen(JGoPen.make(JGoPen.SOLID, 2, CURRENT_COLOR));
  }

  public WorksheetDocument getDoc () {
    return ((WorksheetDocument)getDocument());
  }

  /**
   * @return Base Node Area that represents the from parent of this link
   */
  public BaseNodeArea getFromNode() {
    try {
      // Any failure, such as a missing port, returns null instead of throwing.
      return (BaseNodeArea) super.getFromPort().getParent();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * @return Base Node Area that represents the to parent of this link
   */
  public BaseNodeArea getToNode() {
    try {
      return (BaseNodeArea) super.getToPort().getParent();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Used when creating a duplicate link
   * Need to set the port of a duplicate node
   */
  public JGoObject copyObject ( JGoCopyEnvironment env ) {

    PredictorLink obj = (PredictorLink) super.copyObject(env);
    // Looks up the copies of both end nodes; the link is rewired only if both were copied along
    // with it.
    ActivityNodeArea outputArea = (ActivityNodeArea) env.get(getToNode());
    ActivityNodeArea inputArea = (ActivityNodeArea) env.get(getFromNode());

    JGoPort fromPort = (inputArea != null) ? inputArea.getModelLinkOutputPort() : null;
    JGoPort toPort = (outputArea != null) ? outputArea.getModelLinkInputPort() : null;

    if ( (fromPort != null) && (toPort != null) ) {

      obj.setToPort(toPort);
      obj.setFromPort(fromPort);
      // Once wired to the copied ports, the link no longer needs delayed port fixing.
      env.removeDelayed(this);
    }
    return obj;
  }

  /**
   * Creates a new prediction link given two nodeIDs.
   * @param fromID Node ID of the source node
   * @param toID Node ID of the destination node
   * @param doc Document containing the potential link
   */
  public static PredictorLink newPredictionLink(int fromID, int toID,
    WorksheetDocument doc) {

    BaseNodeArea toBNA = doc.findFlatNodeByID(toID);
    BaseNodeArea fromBNA = doc.findFlatNodeByID(fromID);

    if ( (fromBNA != null) && (toBNA != null) ) {

      // Assumes both nodes found are activity nodes; any other type throws a ClassCastException.
      PredictorPort from = ((ActivityNodeArea) fromBNA).getModelLinkOutputPort();
      PredictorPort to = ((ActivityNodeArea) toBNA).getModelLinkInputPort();
      PredictorLink pl = new PredictorLink( from, to );
      // Added at the head of the document, so it is drawn below the nodes.
      doc.addObjectAtHead(pl);
      return pl;
    }
    return null;
  }

  public XTNetwork.ModelLinkInfo createLinkInfo(XTNetwork net) 
  {
    XTNetwork.ModelLinkInfo info = new XTNetwork.ModelLinkInfo();
    // Model links always use port 0 at both ends.
    info.setFromInfo(Integer.toString(getFromNode().getID()), 0);
    info.setToInfo(Integer.toString(getToNode().getID()), 0);
    info.isOrthog = this.isOrthogonal();
    return info;
  }

  /**
   *  Used to create a document reflecting the current state of the link. This method
   *  creates the Element that is placed into the document.
   */
  public Element createXMLElement(Document document) {
    // link element
    Element flow = document.createElement(XTNetwork.MODEL_LINK_NODE_TAG);

    // link (from) node ID
    flow.setAttribute(XTNetwork.FROM_NODE_ATTRIBUTE_TAG, 
      Integer.toString(getFromNode().getID()));
    // one output port
    flow.setAttribute(XTNetwork.FROM_PORT_ATTRIBUTE_TAG, "0");
    // link (to) node ID
    flow.setAttribute(XTNetwork.TO_NODE_ATTRIBUTE_TAG, 
      Integer.toString(getToNode().getID()));
    // only one input port
    flow.setAttribute(XTNetwork.TO_PORT_ATTRIBUTE_TAG, "0");
    return flow;
  }

  /** 
   * Recreate the link from an XML element
   * @param link Description of the linked object encoded in an XML Element
   * @param doc Document to contain the predictor link
   * @return PredictorLink object contained in XML Element
   */
  public static PredictorLink buildLinkFromXML(Element link, 
    WorksheetDocument doc) {

    PredictorLink blink = null;

    int fromNode = Integer.parseInt(
      link.getAttribute(XTNetwork.FROM_NODE_ATTRIBUTE_TAG));
    int toNode = Integer.parseInt(
      link.getAttribute(XTNetwork.TO_NODE_ATTRIBUTE_TAG));

    ActivityNodeArea from = (ActivityNodeArea) doc.findFlatNodeByID(fromNode);
    ActivityNodeArea to = (ActivityNodeArea) doc.findFlatNodeByID(toNode);

    // A missing orthogonal attribute reads as empty and so counts as false.
    boolean isOrthog = link.getAttribute(
      XTNetwork.ORTHOGONAL_LINK_ATTRIBUTE_TAG).compareToIgnoreCase("true") == 0;

    boolean nodesExist = false;
    if (from != null && to != null) 
      nodesExist = true;
    
    // Short-circuits on nodesExist so that a null node is never dereferenced.
    boolean portsExist = nodesExist && ((from.getModelLinkOutputPort() != null)
      && (to.getModelLinkInputPort() != null));

    if ( nodesExist && portsExist ) {
      // newPredictionLink finds the same nodes again, so with both present it won't return null
      // here.
      blink = newPredictionLink(fromNode, toNode, doc);
      blink.setOrthogonal(isOrthog);
    }
    
    return blink;
  }

  public static PredictorLink buildLinkFromInfo(XTNetwork.ModelLinkInfo info,
                                                WorksheetDocument doc)
  {
    PredictorLink plink = null;

    int fromNode = Integer.parseInt(info.getFromNodeID());
    int toNode = Integer.parseInt(info.getToNodeID());

    ActivityNodeArea from = (ActivityNodeArea) doc.findFlatNodeByID(fromNode);
    ActivityNodeArea to = (ActivityNodeArea) doc.findFlatNodeByID(toNode);

    boolean nodesExist = false;
    if (from != null && to != null)
      nodesExist = true;

    boolean portsExist = nodesExist && (from.getModelLinkOutputPort() != null)
          && (to.getModelLinkInputPort() != null);

    if (nodesExist && portsExist) {
      plink = newPredictionLink(fromNode, toNode, doc);
      plink.setOrthogonal(info.isOrthog);
    }

    return plink;
  }

  public void ownerChange(Object oldOwner, Object newOwner) {
    ownerChange(oldOwner, newOwner, false);
  }

  /**
   * Handles the actions when a link is connected / disconnected from the
   * document. Handles the connection/disconnection of engine nodes
   * as well as scheduling re-builds of the engine network.
   */
  public void ownerChange(Object oldOwner, Object newOwner, boolean forceStateChange) {

    // Only adding to or removing from a document counts; a move between owners changes nothing
    // here.
    boolean create = (oldOwner == null) && (newOwner != null);
    boolean delete = (oldOwner != null) && (newOwner == null);

    if (create || delete) {
      BaseNodeArea outputArea = getToNode();
      BaseNodeArea inputArea = getFromNode();
      if ((outputArea != null) && (inputArea != null)) {
        // On delete the link's old document is the one to update.
        WorksheetDocument doc = (WorksheetDocument) ((delete) ? oldOwner : newOwner);
        // Pull the fitted models from the nodes and connect listeners for updating the output
        if ((outputArea instanceof ActivityNodeArea) && (inputArea instanceof ActivityNodeArea)) {
          // Assumes the target model imports PMML and the source exports it, as the port's source
          // and destination flags demand.
          PMMLImportable outputModel =
            (PMMLImportable) ((ActivityNodeArea) outputArea).getNodeModel();
          PMMLExportable inputModel =
            (PMMLExportable) ((ActivityNodeArea) inputArea).getNodeModel();

          ActivityNodeModel aOutputModel = (ActivityNodeModel)outputModel;
          ActivityNodeModel aInputModel = (ActivityNodeModel)inputModel;

          if (create) {
            // listen to model changes on input node fire props change on output node
            aInputModel.addModelChangeListener(outputModel);

            // while we're at it, keep track of what the parents of the output node are
            aOutputModel.addModelParentModel(inputModel);
          } else {
            aInputModel.removeModelChangeListener(outputModel);
            aOutputModel.removeModelParentModel(inputModel);
          }

          // While the document is collapsing, only the listener wiring is updated, and the node
          // state and engine network are left alone.
          if ( doc.isCollapsing() ) {
            super.ownerChange(oldOwner,newOwner);
            return;
          }

          XTNetwork.NodeInfo oo = aOutputModel.getNodeInfo();
          // A snapshot from before the change, used to tell whether the output node's info
          // actually changed.
          XTNetwork.NodeInfo oldNI = oo.copy();

          // on create, forward any relevant properties to the output node;
          // then copy the fitted model from input node to output node
          if (create) {
            outputModel.setPredictNodeProperties(inputModel, false);
          }
          // On delete the second argument is true, which is passed on when the fitted model is
          // set.
          outputModel.setPredictNodeModel(inputModel, (delete) ? true : false);

          // only react if the output node's info actually changed
          XTNetwork.NodeInfo ni = aOutputModel.getNodeInfo();
          if ( !oldNI.equals( ni ) ) {

            XMLTree oldFitM = ((oldNI.model==null)?null:oldNI.model.getXMLTree());
            XMLTree newFitM = inputModel.getFittedModel();
            boolean inputComputed =
              (((ActivityNodeModel)inputModel).getState() instanceof ActivityNodeComputed );

            // If inputNode is in computed state, and either the link is being
            // removed or it generates the same model as before:
            // then output node remains 'computed'
            if ( inputComputed && (!create ||
              XTMetaData.nullCognizantCompare(oldFitM, newFitM)) ) 
            {
              aOutputModel.firePortsChangedEvent();
            } else {  
              // output model must be 're-run'
              aOutputModel.getState().changeState(aOutputModel);
            }
            
            // Any actual change to the output node needs the engine network rebuilt.
            doc.setEngineNetworkDirty();
          }
        }
      }
    }
    // The base class is called on every owner change; the collapsing path above calls it before
    // returning.
    super.ownerChange(oldOwner,newOwner);
  }

  public int getSegmentNearPoint(java.awt.Point pnt) {
    return BaseLink.getSegmentNearPoint(this, pnt);
  }

  /**
   *  Standard calculation routine for building a new stroke definition
   */
  protected void calculateStroke() {
    super.calculateStroke();
    JGoPort fromPort = getFromPort();
    if ( fromPort == null )
      return;
    JGoPort toPort = getToPort();
    if ( toPort == null )
      return;

    boolean orth = isOrthogonal();

    // With no spots at either end, each end point aims at the center of the other port.
    if (fromPort != toPort && fromPort.getFromSpot() == -1
      && toPort.getToSpot() == -1) {
      // distinct ports without spots: straight link between the port centers
      foredate(110);
      setSuspendUpdates(true);
      this.removeAllPoints();
      Point p = new Point();
      p = fromPort.getLinkPointFromPoint(toPort.getLeft() + toPort.getWidth() / 2,
        toPort.getTop() + toPort.getHeight() / 2, p);
      this.addPoint(p);
      p = toPort.getLinkPointFromPoint(fromPort.getLeft() + fromPort.getWidth() / 2,
        fromPort.getTop() + fromPort.getHeight() / 2, p);
      this.addPoint(p);
      setSuspendUpdates(false);
      update(110, 0, null);
    } else {
      // normal link
      // get the position to use for the first point of the link
      Point fromPoint = new Point();
      int bx = 0, by = 0;
      double fromDir = -1;
      if ( fromPort.getFromSpot() != -1 ) {
        fromPoint = fromPort.getFromLinkPoint(fromPoint);
        int fromSeg = fromPort.getEndSegmentLength();
        fromDir = fromPort.getFromLinkDir();
        if ( fromPort == toPort ) {
          // looping back to the same port
          fromDir += 1.0;
        }
        if ( orth ) {
          // starts out orthogonal
          bx = (int)( fromSeg * Math.cos(fromDir) );
          by = (int)( fromSeg * Math.sin(fromDir) );
          if ( fromPort == toPort ) {
            // looping back to the same port: increase length of first segment
            bx *= 4;
            by *= 4;
          }
        }
      }

      // get the position to use for the last point of the link
      Point toPoint = new Point();
      int cx = 0, cy = 0;
      double toDir = -1;
      if ( toPort.getToSpot() != -1 ) {
        toPoint = toPort.getToLinkPoint(toPoint);
        int toSeg = toPort.getEndSegmentLength();
        toDir = toPort.getToLinkDir();
        if ( fromPort == toPort ) {
          // looping back to the same port
          toDir -= 1.0;
        }
        if ( orth ) {
          // ends out orthogonal
          cx = (int)( toSeg * Math.cos(toDir) );
          cy = (int)( toSeg * Math.sin(toDir) );
          if ( fromPort == toPort ) {
            // looping back to the same port: increase length of last segment
            cx *= 4;
            cy *= 4;
          }
        }
      }
      if ( fromPort.getFromSpot() == -1 ) {
        // Attaching an invalid point to a fully specified point,
        // or looping back to the same port:
        fromPoint = fromPort.getLinkPointFromPoint(toPoint.x+cx, toPoint.y+cy, fromPoint);
      }
      if ( toPort.getToSpot() == -1 ) {
        // Attaching an invalid point to a fully specified point,
        // or looping back to the same port:
        toPoint = toPort.getLinkPointFromPoint(fromPoint.x+bx, fromPoint.y+by, toPoint);
      }
      foredate(110);
      setSuspendUpdates(true);
      removeAllPoints();

      // add the start point, possibly the right angle points, and the end point
      addPoint(fromPoint);

      // Orthogonal links add the segment ends and right-angle points between the true end points.
      if (orth) {
        addPoint(fromPoint.x+bx, fromPoint.y+by);
        addOrthoPoints(fromPoint.x+bx, fromPoint.y+by, fromDir,
          toPoint.x+cx, toPoint.y+cy, toDir);
        addPoint(toPoint.x+cx, toPoint.y+cy);
      }

      addPoint(toPoint);

      setSuspendUpdates(false);
      update(110, 0, null);
    }
  }
}
