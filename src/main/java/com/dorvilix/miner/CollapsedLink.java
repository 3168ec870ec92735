package com.dorvilix.miner;

import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A single drawn link standing for one or more underlying links between flat nodes.
 */
public class CollapsedLink extends BaseLink {
	
	/**
	 * These three vectors run in parallel. Entry i in each describes represented link i, so they
	 * must always be added to and cleared together.
	 */
	protected Vector fromPortsRepresented;
	protected Vector toPortsRepresented;
	protected Vector orthogRepresented;
	
	public CollapsedLink() {
		fromPortsRepresented = new Vector();
		toPortsRepresented = new Vector();
		orthogRepresented = new Vector();
	}
	
	public CollapsedLink(JGoPort from, JGoPort to) {
		super(from, to);
		fromPortsRepresented = new Vector();
		toPortsRepresented = new Vector();
		orthogRepresented = new Vector();
	}
	
	/** 
	  * Adds a link to the set of links represented by this link, unless
	  * the same pair of ports is already represented.
	  */
	public void addRepresentedLink(JGoPort from, JGoPort to, boolean orthog) {
		// Duplicates are detected by the identity of the port pair, not by equals. The orthogonal
		// flag plays no part in the match.
		for (int i = fromPortsRepresented.size() - 1; i >= 0; i--) {
			if (from == (JGoPort) fromPortsRepresented.get(i) &&
				to == (JGoPort) toPortsRepresented.get(i)) {
				// already present
				return;
			}
		}
		
		fromPortsRepresented.add(from);
		toPortsRepresented.add(to);
		orthogRepresented.add(new Boolean(orthog));
	}
	
	/**
	  * Represents all links of 'link' with respect to 'this'.
	  */
	public void addRepresentedLink(CollapsedLink link) {
		JGoPort from, to;
		boolean orthog;
		for (int i = link.getNumLinksRepresented() - 1; i >= 0; i--) {
			from = link.getOriginalFromPortAt(i);
			to = link.getOriginalToPortAt(i);
			orthog = ((Boolean) link.orthogRepresented.get(i)).booleanValue();
			addRepresentedLink(from, to, orthog);
		}
	}
	
	@Override
	public void setOrthogonal(boolean b) {
		// Overrides the stored flag of every represented link, not only this link's own.
		super.setOrthogonal(b);
		Boolean newOrth = new Boolean(b);
		for (int i = 0; i < orthogRepresented.size(); i++) {
			orthogRepresented.set(i, newOrth);
		}
	}
	
	/****
	  * EXTERNAL FILE WRITE UTILITIES
	  */
	
	/**
	  * Builds this link's ExternalLinkInfo. Each link represented by this
	  * link is added to the info and to the given XTNetwork as a flat link.
	  */	
	public XTNetwork.ExternalLinkInfo createExternalLinkInfo(XTNetwork net) {
		XTNetwork.ExternalLinkInfo info = new XTNetwork.ExternalLinkInfo();
		info.fromNodeID = Integer.toString( getFromNode().getID() );
		info.fromPort = getFromPortIndex();
		info.toNodeID = Integer.toString( getToNode().getID() );
		info.toPort = getToPortIndex();
		info.isOrthog = isOrthogonal();
		XTNetwork.LinkInfo link = null;
		
		// Each represented link is also registered with the network as a flat link, marked as
		// belonging to an external link.
		for (int i = fromPortsRepresented.size() - 1; i >= 0; i--) {
			link = new XTNetwork.LinkInfo();
			link.setFromInfo( Integer.toString( getOriginalFromNodeAt(i).getID() ), getOriginalFromPortIndexAt(i) );
			link.setToInfo( Integer.toString( getOriginalToNodeAt(i).getID() ), getOriginalToPortIndexAt(i) );
			link.inExternal = true;
			link.isOrthog = getOrthogonalAt(i);
			info.links.add(link);
			net.addFlatLink(link);
 		}
		
		return info;
	}
	
	/**
	 * Writes this link, with one history element per represented link, to
	 * the given DOM document.
 	 */
	@Override
	public Element createXMLElement(Document document) {
		Element link = document.createElement(
				XTNetwork.LINK_NODE_TAG);
		link.setAttribute(
				XTNetwork.FROM_NODE_ATTRIBUTE_TAG, 
				Integer.toString(getFromNode().getID()) );
		link.setAttribute(
				XTNetwork.FROM_PORT_ATTRIBUTE_TAG, 
				Integer.toString(getFromPortIndex()) );
		link.setAttribute(
				XTNetwork.TO_NODE_ATTRIBUTE_TAG, 
				Integer.toString(getToNode().getID()) );
		link.setAttribute(
				XTNetwork.TO_PORT_ATTRIBUTE_TAG, 
				Integer.toString( getToPortIndex() ) );
				
		Element linkHistory = null;
		for (int i = fromPortsRepresented.size() - 1; i >= 0; i--) {
			linkHistory = document.createElement(
				XTNetwork.LINK_HISTORY_NODE_TAG);
			linkHistory.setAttribute(
				XTNetwork.FROM_NODE_ATTRIBUTE_TAG,
				Integer.toString(getOriginalFromNodeAt(i).getID()) );
			linkHistory.setAttribute(
				XTNetwork.FROM_PORT_ATTRIBUTE_TAG, 
				Integer.toString( getOriginalFromPortIndexAt(i) ) );
			linkHistory.setAttribute(
				XTNetwork.TO_NODE_ATTRIBUTE_TAG, 
				Integer.toString(getOriginalToNodeAt(i).getID()) );
			linkHistory.setAttribute(
				XTNetwork.TO_PORT_ATTRIBUTE_TAG,
				Integer.toString( getOriginalToPortIndexAt(i) ) );
			link.appendChild(linkHistory);
		}
		
		return link;
	}
	
	
	/****
	  * EXTERNAL FILE READ UTILITIES
	  */
	
	/** 
	  * Returns a CollapsedLink link based on the given ExternalLinkInfo.
	  * The links it represents are recreated between the flat nodes and
	  * stored for removal.
	  */
	public static BaseLink buildLinkFromInfo(XTNetwork.ExternalLinkInfo info, WorksheetDocument doc) {
		BaseLink blink = null;
		boolean canCreate = false;
		
		// Node IDs are stored as strings and are parsed here. A non-numeric ID throws
		// NumberFormatException.
		int fromNodeID = Integer.parseInt(info.fromNodeID);
		int fromPortID = info.fromPort;
		int toNodeID = Integer.parseInt(info.toNodeID);
		int toPortID = info.toPort;
		
		BaseNodeArea from = doc.findNodeByID(fromNodeID);
		BaseNodeArea to = doc.findNodeByID(toNodeID);
		
		// then check flat nodes
		if ( from == null && to == null ) {
			to = doc.findFlatNodeByID(toNodeID);
			from = doc.findFlatNodeByID(fromNodeID);
		}
		
		// Both ends need at least one port on the matching side. The port index itself is not
		// range-checked, so elementAt can still throw.
		canCreate = (from != null) && (to != null) && 
			(from.getOutputPorts() != null) && (to.getInputPorts() != null) &&
			(from.getOutputPorts().size() != 0) && 
			(to.getInputPorts().size() != 0);
		
		if (!canCreate) {
			return null;
		}
			
		JGoPort fromPort = (JGoPort) from.getOutputPorts().elementAt(fromPortID);
		JGoPort toPort = (JGoPort) to.getInputPorts().elementAt(toPortID);
		
		blink = doc.newCollapsedLink( new CollapsedLink(fromPort, toPort) );
		blink.setOrthogonal(info.isOrthog);
		
		XTNetwork.LinkInfo link = null;
		for (int i = info.links.size() - 1; i >= 0; i--) {
			link = (XTNetwork.LinkInfo) info.links.get(i);
			fromNodeID = Integer.parseInt(link.getFromNodeID());
			fromPortID = link.getFromOutputPort();
			toNodeID = Integer.parseInt(link.getToNodeID());
			toPortID = link.getToInputPort();
			
			// check to see that these are non-external nodes
			to = doc.findFlatNodeByID(toNodeID);
			from = doc.findFlatNodeByID(fromNodeID);
			
			if (to == null || from == null) {
				continue;
			}
			
			fromPort = (JGoPort) from.getOutputPorts().elementAt(fromPortID);
			toPort = (JGoPort) to.getInputPorts().elementAt(toPortID);
			
			( (CollapsedLink) blink).addRepresentedLink(fromPort, toPort, link.isOrthog);
			// Each inner link is created and then queued for removal, so only the collapsed link
			// stays visible.
			BaseLink innerLink = doc.newLink(fromPort, toPort, true);
			innerLink.setOrthogonal(link.isOrthog);
			WorksheetDocument.storeForRemoval(innerLink);
		}
		
		return blink;
	}
	
	/**
	  * Returns a CollapsedLink link based on information from a given XML
	  * element. Attaches the flat links which this link represents.
	  */
	public static BaseLink buildLinkFromXML(Element link, WorksheetDocument doc) {
		BaseLink blink = null;
		boolean canCreate = false;
		
		int fromNodeID = Integer.parseInt(link.getAttribute(XTNetwork.FROM_NODE_ATTRIBUTE_TAG));
		int fromPortID = Integer.parseInt(link.getAttribute(XTNetwork.FROM_PORT_ATTRIBUTE_TAG));
		int toNodeID = Integer.parseInt(link.getAttribute(XTNetwork.TO_NODE_ATTRIBUTE_TAG));
		int toPortID = Integer.parseInt(link.getAttribute(XTNetwork.TO_PORT_ATTRIBUTE_TAG));
		
		BaseNodeArea from = doc.findNodeByID(fromNodeID);
		BaseNodeArea to = doc.findNodeByID(toNodeID);
		
		// then check flat nodes
		if ( from == null && to == null ) {
			to = doc.findFlatNodeByID(toNodeID);
			from = doc.findFlatNodeByID(fromNodeID);
		}
	
		canCreate = (from != null) && (to != null) && 
			(from.getOutputPorts() != null) && (to.getInputPorts() != null) &&
			(from.getOutputPorts().size() != 0) && 
			(to.getInputPorts().size() != 0);
		
		
		if (!canCreate) {
			return null;
		}
	
		JGoPort fromPort = (JGoPort) from.getOutputPorts().elementAt(fromPortID);
		JGoPort toPort = (JGoPort) to.getInputPorts().elementAt(toPortID);
		
		blink = doc.newCollapsedLink( new CollapsedLink(fromPort, toPort) );
		
		// attach inner flat links
		Element linkHistory = null;
		NodeList linkHistoryList = link.getChildNodes();
		// Every child node is cast to Element, so whitespace text between history elements would
		// cause a ClassCastException.
		for (int i = linkHistoryList.getLength() - 1; i >= 0; i--) {
			linkHistory = (Element) linkHistoryList.item(i);
			fromNodeID = Integer.parseInt(linkHistory.getAttribute(XTNetwork.FROM_NODE_ATTRIBUTE_TAG));
			fromPortID = Integer.parseInt(linkHistory.getAttribute(XTNetwork.FROM_PORT_ATTRIBUTE_TAG));
			toNodeID = Integer.parseInt(linkHistory.getAttribute(XTNetwork.TO_NODE_ATTRIBUTE_TAG));
			toPortID = Integer.parseInt(linkHistory.getAttribute(XTNetwork.TO_PORT_ATTRIBUTE_TAG));
			
			// check to see that these are non-external nodes
			to = doc.findFlatNodeByID(toNodeID);
			from = doc.findFlatNodeByID(fromNodeID);
			
			if (to == null || from == null) {
				continue;
			}
			
			fromPort = (JGoPort) from.getOutputPorts().elementAt(fromPortID);
			toPort = (JGoPort) to.getInputPorts().elementAt(toPortID);
			
			((CollapsedLink) blink).addRepresentedLink(fromPort, toPort, doc.isOrthogonalFlows());
			WorksheetDocument.storeForRemoval(doc.newLink(fromPort, toPort, true));
		}
		
		return blink;
	}
	
	
	/****
	  * Returns whether the given CollapsedLink 'test' connects the same
	  * ports as 'this', in which case its links should be represented by
	  * 'this' rather than by a CollapsedLink of its own.
	  */
	public boolean shouldLinksBeCombined(CollapsedLink test) {
		int fromID = super.getFromNode().getID();
		int toID = super.getToNode().getID();
		int testFromID = test.getFromNode().getID();
		int testToID = test.getToNode().getID();
		
		// first check if explicit references to the selected DataFlow 
		// nodes match
		if (fromID == testFromID && toID == testToID) {
			// The node-ID test cannot change the outcome, because the final return compares the
			// same ports anyway. The result is true only when both ports are identical.
			if (getFromPort() != test.getFromPort() || 
				getToPort() != test.getToPort()) {
				return false;
			}
		}
		
		return (getFromPort() == test.getFromPort()) && 
			(getToPort() == test.getToPort());
		
	}
	
	
	/***
	  * Queries the number of links represented by this CollapsedLink
	  */
	public int getNumLinksRepresented() {
		return fromPortsRepresented.size();
	}

	/**
	  * Retrieves the from-port at the given position.
	  */
	public JGoPort getOriginalFromPortAt(int position) {
		// Only an upper bound is checked. A negative position still throws from Vector.get.
		if (position >= fromPortsRepresented.size()) {
			return null;
		}
		
		return (JGoPort) fromPortsRepresented.get(position);
	}
	
	/**
	  * Returns the index of the from port as an output port.
	  */
	public int getOriginalFromPortIndexAt(int position) {
		if (position >= fromPortsRepresented.size()) {
			return -1;
		}
		
		// Returns -1 when the port is no longer among its node's output ports.
		return getOriginalFromNodeAt(position).
			getOutputPorts().indexOf(
				getOriginalFromPortAt(position)
			);
	}
	
	/**
	  * Retrieves the from-node at the given position.
	  */
	public BaseNodeArea getOriginalFromNodeAt(int position) {
		if (position >= fromPortsRepresented.size()) {
			return null;
		}
		
		return (BaseNodeArea) ( (JGoPort) fromPortsRepresented.get(position) ).
			getParent();
	}
	
	/**
	  * Retrieves the to-port at the given position.
	  */
	public JGoPort getOriginalToPortAt(int position) {
		if (position >= toPortsRepresented.size()) {
			return null;
		}
		
		return (JGoPort) toPortsRepresented.get(position);
	}
	
	/**
	  * Returns the index of the to port as an input port.
	  */
	public int getOriginalToPortIndexAt(int position) {
		if (position >= toPortsRepresented.size()) {
			return -1;
		}
		
		return getOriginalToNodeAt(position).
			getInputPorts().indexOf(
				getOriginalToPortAt(position)
			);
	}
	
	/**
	  * Retrieves the to-node at the given position.
	  */
	public BaseNodeArea getOriginalToNodeAt(int position) {
		if (position >= toPortsRepresented.size()) {
			return null;
		}
		
		return (BaseNodeArea) ( (JGoPort) toPortsRepresented.get(position) ).
			getParent();
	}
	
	/**
	  * Retrieves the orthogonal flag at the given position.
	  */
	public boolean getOrthogonalAt(int position) {
		if (position >= orthogRepresented.size()) {
			return false;
		}
		
		return ((Boolean) orthogRepresented.get(position)).booleanValue();
	}
	
	/**
	  * Updates the model connectivity of the represented links when this
	  * link is added to or removed from a document.
	  */	
	@Override
	public void ownerChange(Object oldOwner, Object newOwner) {
		ActivityNodeModel fromModel = null;
		ActivityNodeModel toModel = null;
		
		// When the link is removed from a document, its represented links are detached. When it is
		// added, they are attached. A change between two owners does neither.
		if ((oldOwner != null) && (newOwner == null)) {
			WorksheetDocument doc = (WorksheetDocument) oldOwner;
			// While collapsing, the flat links are being swapped rather than deleted, so model
			// connectivity is left untouched.
			if (doc.isCollapsing()) {
				// do not adjust model connectivity if the DataFlow is 
				// removing to be collapsed
				super.ownerChange(oldOwner, newOwner);
				return;
			}
			doc.setEngineNetworkDirty();
			for (int i = fromPortsRepresented.size() - 1; i >= 0; i--) {
				toModel = ((ActivityNodeArea) getOriginalToNodeAt(i)).getNodeModel();
				fromModel = ((ActivityNodeArea) getOriginalFromNodeAt(i)).getNodeModel();
				
				fromModel.removeChangeListener(toModel);
				toModel.removeParentModel(fromModel);
				toModel.getState().changeState(toModel);
				
				// reset the state to configured if there are no inputs
				if (toModel.getNumInputs() == -1 &&
					toModel.getState() == ActivityNodeComputed.instance()) {
					toModel.setState(ActivityNodeConfigured.instance());
				}
			}
		}
		else if ((oldOwner == null) && (newOwner != null)) {
			WorksheetDocument doc = (WorksheetDocument) newOwner;
			if (doc.isCollapsing()) {
				// do not adjust model connectivity if the DataFlow is 
				// removing to be collapsed
				super.ownerChange(oldOwner, newOwner);
				return;
			}
			doc.setEngineNetworkDirty();
			for (int i = fromPortsRepresented.size() - 1; i >= 0; i--) {
				toModel = ((ActivityNodeArea) getOriginalToNodeAt(i)).getNodeModel();
				fromModel = ((ActivityNodeArea) getOriginalFromNodeAt(i)).getNodeModel();
				
				fromModel.addChangeListener(toModel);
				toModel.addParentModel(fromModel);
				toModel.getState().changeState(toModel);
			}
		}
		super.ownerChange (oldOwner, newOwner);
	}
	
  @Override
  public JGoObject copyObject(JGoCopyEnvironment env) {
  	CollapsedLink obj = (CollapsedLink) super.copyObject(env);
  	// The copy starts with empty lists, and each represented link is re-added with ports mapped
  	// through the copy environment.
  	obj.fromPortsRepresented.removeAllElements();
  	obj.toPortsRepresented.removeAllElements();
  	obj.orthogRepresented.removeAllElements();
  	
  	// now set the model node connectivity
  	BaseNodeArea toArea, fromArea;
  	JGoPort fromPort, toPort;
  	ActivityNodeModel fromModel, toModel;
  	for (int i = fromPortsRepresented.size() - 1; i >= 0; i--) {
  		fromArea = (BaseNodeArea) env.get(getOriginalFromNodeAt(i));
  		toArea = (BaseNodeArea) env.get(getOriginalToNodeAt(i));
  		fromPort = (JGoPort) env.get(getOriginalFromPortAt(i));
  		toPort = (JGoPort) env.get(getOriginalToPortAt(i));
  		obj.addRepresentedLink(fromPort, toPort, getOrthogonalAt(i));
  		
  		toModel = ((ActivityNodeArea) toArea).getNodeModel();
			fromModel = ((ActivityNodeArea) fromArea).getNodeModel();
			
			// Copying wires up model connectivity directly, in addition to any wiring done later
			// through ownerChange.
			fromModel.addChangeListener(toModel);
			toModel.addParentModel(fromModel);
			toModel.getState().changeState(toModel);
  	}
  	
  	return obj;
  }
  
  
  @Override
  public String toString() {
  	String physical = "Physical link (" + getFromNode().getID() + ", " + getToNode().getID() + ")\n";
  	String represented = "Represented links ";
  	for (int i = getNumLinksRepresented() - 1; i >= 0; i--) {
  		represented += "(" + getOriginalFromNodeAt(i).getID() + ", " + getOriginalToNodeAt(i).getID() + ") ";
  	}
  	return physical + represented;
  }
}
