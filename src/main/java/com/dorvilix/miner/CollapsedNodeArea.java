/*
 * Groups activity nodes, nested collapsed nodes, text nodes, internal links and model links into
 * one worksheet node, and shows chosen ports of those members as its own CollapsedNodePort
 * wrappers. A group is formed by collectNodes, createPorts and the collect*Links helpers, and
 * expand puts the members back into the document. copyChildren, createCollapsedNodeInfo and the
 * two static build methods copy, save and rebuild a group. The portInfo map, keyed by the
 * innermost represented port, holds each port's visibility, tooltip, owning node ID and port
 * number, and it decides which ports count as viewable and how a port index maps to a contained
 * model. State changes of contained models come in through stateChanged and go out to containing
 * nodes as the group's minimum state.
 */
package com.dorvilix.miner;

import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoImage;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoView;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A CollapsedNodeArea is a node on the WorksheetView that groups other
 * nodes, text nodes and links.
 * <p>
 * A CollapsedNodeArea is also a viewable object: its visible ports
 * represent ports of the nodes inside it.
 */
public class CollapsedNodeArea extends BaseNodeArea 
                               implements Viewable, ChangeListener{
    /**
     * Direct members, each either an ActivityNodeArea or a nested CollapsedNodeArea; most
     * traversals branch on exactly these two types and recurse into the nested ones.
     */
    protected Vector nodes = null;
    /**
     * MinerTextNode members; they move with the group and are put back into the document by
     * expand.
     */
    protected Vector textNodes = null;
    /**
     * Internal links between members, BaseLink or CollapsedLink instances; toggleLinksOrthogonal
     * casts every entry to BaseLink, so nothing else may be stored here.
     */
    protected Vector links = null;
    /**
     * PredictorLink model links, kept apart from links because expand recreates them from node IDs
     * instead of re-adding them.
     */
    protected Vector modelLinks = null;
    /**
     * Custom help file; null or empty makes showHelp open HELP_TOPIC instead.
     */
    protected String helpFile = null;
    /**
     * Custom icon names; null makes getSmallIconName and getLargeIconName return the defaults.
     */
    protected String smallIcon = null;
    protected String largeIcon = null;
    //Stored port information which allows representation.
    //Maps from the represented BaseNodePort to PortInfo.
    protected HashMap portInfo = null;
    /**
     * Average location of the members, set by setCenterPointAndSize; a new node starts at (10,
     * 10).
     */
    protected Point centerpoint = null;
    private static final String CROSSHAIRS_IMAGE_NAME = "crosshairs.gif";
    /**
     * Image that expands the group when double-clicked; it is not selectable, so a click on it
     * picks it without selecting it on its own.
     */
    private JGoImage myCrosshairsImage = null;
    
    /**
     * Default icon names and help topic, used when nothing custom is set.
     */
    static final String SMALL_ICON_NAME = "collapsed_node_small.gif";
    static final String LARGE_ICON_NAME = "collapsed_node_large.gif";
    static final String HELP_TOPIC = "Collection";
    
    /** Undo description for expanding collapsed nodes */
    public static final String EXPANDING_COLLAPSED_NODE_UNDO_TAG =
        "Expanding Collapsed Nodes";
    /** Undo description for expanding all collapsed nodes */
    public static final String EXPANDING_ALL_COLLAPSED_NODE_UNDO_TAG =
        "Expanding All Collapsed Nodes";
    /** Undo description for creating collapsed nodes */
    public static final String CREATING_COLLAPSED_NODE_UNDO_TAG =
        "Creating Collapsed Nodes";

    /**
     * Node ID, -1 until ownerChange or a build method assigns one; createCollapsedNodeInfo writes
     * it out as a string.
     */
    private int m_id = -1;
    /**
     * Comments held as an XMLTree; it stays null if setComments has never succeeded, and
     * getComments then returns null.
     */
    private XMLTree m_comments = null;
    /**
     * Change listeners, normally containing collapsed nodes, told about this group's minimum
     * state; addChangeListener refuses duplicates.
     */
    private Vector m_containers = null;
    
    /**
     * Each collection starts empty, so the size-based loops elsewhere work before any member is
     * added.
     */
    public CollapsedNodeArea () {
        super();
        nodes = new Vector();
        textNodes = new Vector();
        links = new Vector();
        modelLinks = new Vector();
        portInfo = new HashMap();
        centerpoint = new Point(10, 10);
        m_containers = new Vector();
        
        // Fresh comments are built from the user name and today's date; if building the XML fails,
        // the node is still made, only without comments.
        try {
            // create the document builder
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document xmlDoc = builder.newDocument();

            // create the initial comments
            Date now = new Date(System.currentTimeMillis());
            // Renders the date as the full month name, a two-digit day and a four-digit year.
            SimpleDateFormat df = new SimpleDateFormat("MMMMMMMMM dd, yyyy");
            setComments(CommentUtilities.createNewComments(xmlDoc,
                                                           MinerApp.getUserName(),
                                                           df.format(now)));
        } catch (Exception ex){
        }
    }

    /**
     * The initialize method is necessary to specify the initial
     * parameters for the type of object created (similar to a
     * constructor).  The default help topic and large icon
     * are provided.
     */
    public void initialize() {
        // Passes HELP_TOPIC and the default large icon name to the base initialization.
        super.initialize("Collection", "collapsed_node_large.gif", 0, 0);
        
        // The crosshairs start at the default point and size and are shrunk to 8 by 8; they are
        // added as the last child so layoutChildren can place them next to the icon.
        myCrosshairsImage = new JGoImage(DEFAULT_POINT, DEFAULT_SIZE);
        myCrosshairsImage.loadImage(MinerApp.getResourceManager().getImage(CROSSHAIRS_IMAGE_NAME),
                                    false);
        if (myCrosshairsImage != null) {
            myCrosshairsImage.setSelectable(false);
            myCrosshairsImage.setSize(8,8);
            addObjectAtTail(myCrosshairsImage);
        }
        
        // A large icon set before initialize replaces the default one.
        if (largeIcon != null) {
            loadIconImage(largeIcon, false);
        }
        
        // Runs last so the crosshairs are placed against whichever icon was just loaded.
        layoutChildren();
    }
    
    /**
     * Sets both internal links and model links to the same orthogonal flag.
     */
    public void setLinksOrthogonal(boolean b) {
        // No undo implemented
        int i;
        for (i = 0; i < links.size(); i++) {
            BaseLink bl = (BaseLink)links.get(i);
            bl.setOrthogonal(b);
        }
        for (i = 0; i < modelLinks.size(); i++) {
            JGoLink bl = (JGoLink)modelLinks.get(i);
            bl.setOrthogonal(b);
        }
    }
    
    /**
     * Flips each link on its own, so links that differ keep differing; for example one orthogonal
     * and one straight link swap styles.
     */
    public void toggleLinksOrthogonal() {
        int i;
        for (i = 0; i < links.size(); i++) {
            BaseLink bl = (BaseLink)links.get(i);
            bl.setOrthogonal(!bl.isOrthogonal());
        }
        for (i = 0; i < modelLinks.size(); i++) {
            JGoLink bl = (JGoLink)modelLinks.get(i);
            bl.setOrthogonal(!bl.isOrthogonal());
        }
    }

    /**
     * Double-clicking the crosshairs expands the collapsed node; otherwise
     * the DataViewer is shown or the collapsed node is edited.
     */
    public boolean doMouseDblClick(int modifiers,
                                   Point dc, Point vc, JGoView view) {
        // The crosshairs are checked first, so double-clicking them always expands the group,
        // whatever its state or the viewer option.
        JGoObject obj = view.pickDocObject(dc, false);
        if (obj == getCrosshairs()) {
            ((WorksheetView)view).expandCollapsedNodes();
            
            return (true);
        }

        // Only view data if the collapsed node is computed and the
        // option to show the viewer on double-click is set.
        ActivityNodeState state = getMinimumState();
        
        // The viewer-on-double-click option counts as off when it is not set.
        boolean showViewerOnDblClick = MinerApp.getGlobalOptions().getBoolean("dblClickShowViewer", false);
    
        // The minimum state is computed only when every member is computed, and an empty group
        // also counts as computed; the viewer then opens on port index 0, otherwise the group's
        // edit dialog opens.
        if (state instanceof ActivityNodeComputed && showViewerOnDblClick) {
            this.showDataViewer(0);
        } else {
            // Otherwise, edit the collapsed node.
            ((WorksheetView)view).editCollapsed(this);
        }
        
        return (true);
    }
    
    /**
     * Reacts only to events whose source is a node state, as fireStateChangedEvent sends them; it
     * refreshes this node's cue and then passes the news upward, so changes climb through every
     * level of nesting.
     */
    public void stateChanged(ChangeEvent e) {
        if(e.getSource() instanceof ActivityNodeState) {
            addStateVisualCue();
            fireStateChangedEvent();
        }
    }

    /**
     * Called by the containing group when it takes this node in; a listener that is already
     * present is not added twice.
     */
    void addChangeListener(ChangeListener l) {
        if(!m_containers.contains(l)) {
            m_containers.add(l);
        }
    }

    /**
     * Returns whether the listener was registered.
     */
    boolean removeChangeListener(ChangeListener l) {
        return(m_containers.remove(l));
    }

    /**
     * Notifies the listeners of the minimum state of the contained nodes.
     */
    void fireStateChangedEvent() {
        // Each listener gets a new event whose source is the current minimum state, which is what
        // a containing group's stateChanged tests for; null entries are skipped.
        for(int i = 0; i < m_containers.size(); i++) {
            ChangeListener listener = (ChangeListener) m_containers.elementAt(i);
            if(listener != null) {
                listener.
                    stateChanged(new ChangeEvent(getMinimumState()));
            }
        }
    }
    
    /**
     * Only delegates; the Vector overload below builds the wrapper ports.
     */
    protected void createPorts(int numInputs, boolean ascending) {
        super.createPorts(numInputs, ascending);
    }
    
    /**
     * Keys are the represented, unwrapped BaseNodePorts, never the CollapsedNodePort wrappers.
     */
    public Iterator getPortInfoKeys() {
      return(portInfo.keySet().iterator());
    }
    
    /**
     * When the port's owning node sits inside a nested group, that group's entry is returned
     * instead, recursively, so the innermost entry wins; for example, with node 7 inside nested B
     * inside this A, A's entry names "7", findContainerOfNodeByID(7) returns B, and B's entry is
     * used.
     */
    public XTNetwork.PortInfo getPortInfo(Object key) {
      XTNetwork.PortInfo information = (XTNetwork.PortInfo)portInfo.get(key);
      CollapsedNodeArea cNode = findContainerOfNodeByID(Integer.parseInt(information.nodeID));
      if (cNode != null && cNode != this) {
        return(cNode.getPortInfo(key));
      } else {
        return(information);
      }
    }
    
    /**
     * Reads this level's entry only; null means no override, so CollapsedNodePort falls back to
     * the represented port's own tooltip.
     */
    public String getPortToolTipText(BaseNodePort port) {
      XTNetwork.PortInfo information = (XTNetwork.PortInfo)portInfo.get(port);
      if(null != information) {
        return(information.toolTip);
      } else {
        return(null);
      }
    }
    
    /**
     * A port with no stored entry counts as not visible here, though isPortVisible treats it as
     * visible.
     */
    public boolean getPortInfoVisibility(Object key) {
      XTNetwork.PortInfo information = (XTNetwork.PortInfo)portInfo.get(key);
      if (null != information) {
        return(information.visible);
      } else {
        return(false);
      }
    }
    
    /**
     * Keys with no entry are ignored; otherwise visibility and tooltip are overwritten together,
     * and a null tooltip clears the override.
     */
    public void setPortInfoVisibleFeatures(Object key, boolean visible, String newToolTip) {
      XTNetwork.PortInfo information = (XTNetwork.PortInfo)portInfo.get(key);
      if (null == information) {
        return;
      } else {
        information.visible = visible;
        information.toolTip = newToolTip;
      }
    }
    
    /**
     * Records the port information for a represented port.
     */
    public void addCollapsedPort(BaseNodePort representedPort,
                                 boolean input,
                                 boolean visible,
                                 String nodeID,
                                 String tooltip,
                                 int portNum) {
       // A new PortInfo replaces any earlier entry for the same port.
       XTNetwork.PortInfo pi = new XTNetwork.PortInfo();
       pi.nodeID = nodeID;
       pi.visible = visible;
       pi.input = input;
       pi.portNum = portNum;
       pi.toolTip = tooltip;
       
       // Wrappers are unwrapped so the key is always the real port, matching the lookups in
       // isPortVisible, the port loops and CollapsedNodePort's own unwrapping.
       BaseNodePort key = representedPort instanceof CollapsedNodePort
                          ? ((CollapsedNodePort) representedPort).getRepresentedPort() : representedPort;
       portInfo.put(key, pi);
    }
    
    /**
     * Ports that are not wrappers, and wrappers with no stored entry, count as visible.
     */
    protected boolean isPortVisible(JGoPort port) {
      if(port instanceof CollapsedNodePort) {
        BaseNodePort key = ((CollapsedNodePort) port).getRepresentedPort();
        XTNetwork.PortInfo information = (XTNetwork.PortInfo)portInfo.get(key);
        if (null != information) {
          return(information.visible);
        } else {
          return(true);
        }
      }
      
      return(true);
    }

    /**
     * A null title marks a nested call: the submenu is labelled with the group's text without
     * newlines and gets no icon; only the top-level menu uses the title and the plain icon.
     */
    public JMenu getPropertiesMenu(String title) {
      String label = (title == null ? getText().replaceAll("\n", "") : title);
      JMenu menu = new JMenu(label);
      if (title != null) {
        menu.setIcon(MinerApp.getResourceManager().getIcon("plain_gray.gif"));
        menu.setHorizontalTextPosition(SwingConstants.TRAILING);
        menu.setHorizontalAlignment(SwingConstants.LEADING);
      }
      
      // Each activity member adds one properties item, and each nested group adds a submenu built
      // the same way, so the menu mirrors the nesting.
      for (int i = 0; i < nodes.size(); i++) {
        Object node = nodes.get(i);
        if (node instanceof ActivityNodeArea) {
          JMenuItem mi = new JMenuItem(new PropertiesAction((ActivityNodeArea)node));
          menu.add(mi);
        } else if (node instanceof CollapsedNodeArea) {
          JMenu submenu = ((CollapsedNodeArea)node).getPropertiesMenu(null);
          menu.add(submenu);
        }
      }
      
      return(menu);
    }
    
    /**
     * Menu action that opens one member model's properties dialog.
     */
    private class PropertiesAction extends AppAction {
      ActivityNodeModel m_model;
      
      public PropertiesAction(ActivityNodeArea node) {
        super(node.getNodeModel().getLabelText());
        m_model = node.getNodeModel();
      }
      
      /**
       * Enabled only once the model's state is at least as advanced as the linked state.
       */
      public boolean canAct() {
        return(m_model.getState().
               isPresentStateAtLeastAsAdvancedAsTestState(ActivityNodeLinked.instance()));
      }
    
      public void actionPerformed(ActionEvent e) {
        m_model.showPropertiesDialog();
      }
    }
    
    /** Returns whether the parameter ActivityNodeModel is inside this collapsed node
     *  in any way, shape, or form */
    public boolean isChild(ActivityNodeModel test) {
      // Nested groups are searched recursively; for activity members the member model decides
      // through its own isChild.
      for (int i = 0; i < nodes.size(); i++) {
        Object obj = nodes.get(i);
        if (obj instanceof CollapsedNodeArea) {
          if (((CollapsedNodeArea)obj).isChild(test)) {
            return(true);
          }
        } else if(obj instanceof ActivityNodeArea) {
          if (((ActivityNodeArea)obj).getNodeModel().isChild(test)) {
            return(true);
          }
        }
        
      }
      return(false);
    }
    
    /**
     * Appends the activity nodes at every depth to the caller's vector; nested groups themselves
     * are never added.
     */
    public void getContainedNodes(Vector cNodes) {
      Object obj = null;
      for (int i = 0; i < nodes.size(); i++) {
        obj = nodes.get(i);
        if (obj instanceof CollapsedNodeArea) {
          ((CollapsedNodeArea)obj).getContainedNodes(cNodes);
        } else if(obj instanceof ActivityNodeArea) {
          cNodes.add(obj);
        }
      }
    }
    
    /**
     * Tooltip is the node text with newlines removed.
     */
    public String getToolTipText() {
        return(getText().replaceAll("\n", ""));
    }
    
    /**
     * Shows the Data Viewer for this collapsed node.
     */
    public void showDataViewer(int initialPortSelected) {
        
        // Parent frame for the warning shown when no port can be viewed.
        Frame frame = MinerApp.getMainFrame();
    
        // Bring up a wait cursor, and make sure it takes effect now.
        Component comp = MinerApp.getMainFrame().getGlassPane();
        // The old cursor is saved so it can be restored after both catch blocks; showing the glass
        // pane makes the wait cursor apply across the frame.
        Cursor oldCursor = comp.getCursor();
        comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        comp.setVisible(true);
        try {
            NodeViewer nv = null;
            // Outputs come first; inputs are viewed only when no output is viewable, and the flag
            // passed tells the viewer which side it shows; for example, 0 viewable outputs and 2
            // viewable inputs gives an input view.
            if (this.getNumOutputs() > 0) {
                nv = new NodeViewer(this.getText().replaceAll("\n", ""),
                                    this.getID(), this, 
                                    getMetaDataArray(false), false, initialPortSelected);
                nv.show();
            } else if (this.getNumInputs() > 0) {
                nv = new NodeViewer(this.getText().replaceAll("\n", ""),
                                    this.getID(), this, 
                                    getMetaDataArray(true), true, initialPortSelected);
                nv.show();
            } else {
                // With no viewable port on either side there is nothing to view, so only a warning
                // appears.
                AcceleratorOptionPane.showOKDialog(frame, MinerApp.getText("CollapsedNodeArea_message_noOutputs"),
                                 MinerApp.getText("CollapsedNodeArea_message_noDataViewer"),
                                 JOptionPane.WARNING_MESSAGE);
            }
        } catch (Exception e) {
            // Errors name the group by its text with newlines removed and include the exception
            // text.
            String msg = MinerApp.getText("CollapsedNodeArea_message_errorViewing")+" " + this.getText().replaceAll("\n", "") + ":\n\n" 
                + e.toString() + "\n";
            AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                             msg,
                             MinerApp.getText("CollapsedNodeArea_message_dataViewerError"),
                             JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        } catch (OutOfMemoryError err) {
            // Out-of-memory errors while building the viewer get their own dialog instead of
            // ending the action.
            String msg = MinerApp.getText("CollapsedNodeArea_message_outofMemory") + " " + this.getText().replaceAll("\n", "") + ".";
            AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                             msg,
                             MinerApp.getText("CollapsedNodeArea_message_memoryError"),
                             JOptionPane.ERROR_MESSAGE);
            err.printStackTrace();
        }
    
        comp.setCursor(oldCursor);
        comp.setVisible(false);
    }
    
    /**
     * Returns an array of XTMetaData objects TRANSLATED from
     * what the collapsed node's table meta data is to what it would be
     * based on the actual collapsed node.
     */
    public XTMetaData[] getMetaDataArray(boolean input) {
        // The array is sized by the number of viewable ports and filled in port order, skipping
        // hidden ones; for example, 3 output ports with the middle one hidden give 2 entries, for
        // ports 0 and 2. After an exception the partly filled array is returned, or null if the
        // failure came before it was allocated.
        XTMetaData[] metaDataArray = null;
        try {
            Vector ports = (input ? getInputPorts() : getOutputPorts());
            int numPorts = input ? getNumInputs() : getNumOutputs();
            int counter;
            int curIndex = 0;
            metaDataArray = new XTMetaData[numPorts];
            
            for (counter=0; counter<ports.size(); counter++) {
                // The represented port is taken from the wrapper so the innermost PortInfo and
                // viewability rules apply.
                BaseNodePort port = ((CollapsedNodePort) ports.get(counter)).getRepresentedPort();
                XTNetwork.PortInfo pi = getPortInfo(port);
                if(isPortViewable(input, pi, port)) {
                  // getMetaData takes the physical port index, while curIndex packs the results
                  // with no gaps.
                  metaDataArray[curIndex++] = getMetaData(input, counter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return(metaDataArray);
    }
    
    /**
     * The cast expects this node to be owned by a WorksheetDocument.
     */
    public WorksheetDocument getWorksheetDocument() {
        return (WorksheetDocument)super.getDocument();
    }
    
    /**
     * Counts viewable ports only, so hidden inputs and inputs that are not single are left out.
     */
    public int getNumInputs() {
      return countVisiblePorts(true);
    }
    
    /**
     * Reports as many input links as viewable inputs.
     */
    public int getNumInputLinks() {
      return getNumInputs();
    }
    
    public int getNumOutputs() {
      return countVisiblePorts(false);
    }
    
    /**
     * portIndex is the position among all of this node's wrappers, including hidden ones; a stored
     * tooltip override wins over the represented port's own text.
     */
    public String getPortToolTip(boolean isInput, int portIndex) {
        //
        // Logic with port info and tooltip override.
        //
        Object[] port_info_model_area = new Object[4];
        getPortInfoModelArea(isInput, portIndex, port_info_model_area);
        
        XTNetwork.PortInfo pi = (XTNetwork.PortInfo)port_info_model_area[1];
        if(null != pi.toolTip) {
          return(pi.toolTip);
        } else {
          BaseNodePort port = (BaseNodePort)port_info_model_area[0];
          return(port.getToolTipText());
        } 
    }

    /**
     * The wrapper index is turned into the owning model's own port number through pi.portNum
     * before asking that model.
     */
    public GridDataSource getDataSource(int portIndex, boolean isInput) {
        //
        // Logic with port info.
        //
        Object[] port_info_model_area = new Object[4];
        getPortInfoModelArea(isInput, portIndex, port_info_model_area);
        XTNetwork.PortInfo pi = (XTNetwork.PortInfo)port_info_model_area[1];
        
        ActivityNodeModel model = (ActivityNodeModel)port_info_model_area[2];
        return(model.getDataSource(pi.portNum, isInput));
    }
    
    /**
     * Both wrappers resolve through getMetaData to the member model behind the port.
     */
    public XTMetaData getInputMetaData(int input) throws Exception {
        return (getMetaData(true, input));
    }
    
    public XTMetaData getOutputMetaData(int input) throws Exception {
        return (getMetaData(false, input));
    }
    
    /**
     * Resolves the input port to its owning model and asks that model, using that model's own port
     * number.
     */
    public ActivityNodeModel getAParentModel(int portNum) {
        //
        // Logic with port info.
        //
        Object[] port_info_model_area = new Object[4];
        getPortInfoModelArea(true, portNum, port_info_model_area);
        XTNetwork.PortInfo pi = (XTNetwork.PortInfo)port_info_model_area[1];
        
        ActivityNodeModel model = (ActivityNodeModel)port_info_model_area[2];
        return(model.getAParentModel(pi.portNum));
    }
    
    /**
     * Outputs need only be visible; inputs must also be single ports to be viewed.
     */
    private boolean isPortViewable(boolean isInput, XTNetwork.PortInfo pInfo, BaseNodePort port) {
      return(pInfo.visible && (!isInput || port.isSingle()));
    }
    
    /**
     * Shared lookup for the per-port methods; the cast expects the represented port to sit on an
     * activity node, which holds because represented ports are unwrapped before they are stored.
     */
    private void getPortInfoModelArea(boolean isInput, int portIndex, Object[] portInfoAndModel) {
      Vector ports = (isInput ? getInputPorts() : getOutputPorts());
      BaseNodePort port = ((CollapsedNodePort) ports.get(portIndex)).getRepresentedPort();
      portInfoAndModel[0] = port;
      portInfoAndModel[1] = getPortInfo(port);
      ActivityNodeArea area = (ActivityNodeArea)port.getNode();
      portInfoAndModel[2] = area.getNodeModel();
      portInfoAndModel[3] = area;
    }
    
    /**
     * Applies the same viewability test as getMetaDataArray, so the array size and the fill loop
     * always agree.
     */
    private int countVisiblePorts(boolean input) {
      Vector ports = (input ? getInputPorts() : getOutputPorts());
      BaseNodePort port = null;
      XTNetwork.PortInfo pi = null;
      int count = 0;
      
      for(int i = 0; i < ports.size(); i++) {
        port = ((CollapsedNodePort) ports.get(i)).getRepresentedPort();
        pi = getPortInfo(port);
        if(isPortViewable(input, pi, port)) {
          count++;
        }
      }
      
      return(count);
    }
    
    /**
     * Input or output metadata comes from the owning model at its own port number, not at this
     * group's index.
     */
    private XTMetaData getMetaData(boolean isInput, int portIndex) throws Exception {
        //
        // Logic with port info.
        //
        Object[] port_info_model_area = new Object[4];
        getPortInfoModelArea(isInput, portIndex, port_info_model_area);
        
        XTNetwork.PortInfo pi = (XTNetwork.PortInfo)port_info_model_area[1];
        ActivityNodeModel model = (ActivityNodeModel)port_info_model_area[2];
        if (isInput) {
            return (model.getInputMetaData(pi.portNum));
        } else {
            return (model.getOutputMetaData(pi.portNum));
        }
    }
    
    //
    // For the data viewer: returns the node ID of the node owning the port.
    //
    public String getNodeID(boolean isInput, int portIndex) {
      //
      // Logic with port info.
      //
      Object[] port_info_model_area = new Object[4];
      // Returns the ID of the member model behind the port, not this group's ID.
      getPortInfoModelArea(isInput, portIndex, port_info_model_area);

      ActivityNodeModel model = (ActivityNodeModel)port_info_model_area[2];
      return(Integer.toString(model.getID()));
    }
    
    /**
     * Only the owners of viewable ports are checked, and one uncomputed owner is enough to return
     * false.
     */
    public boolean isComputed() {
      Vector ports = getInputPorts();
      int iPorts = ports.size();
      BaseNodePort port = null;
      XTNetwork.PortInfo pi = null;
      for (int i = 0; i < iPorts; i++) {
        port = ((CollapsedNodePort) ports.get(i)).getRepresentedPort();
        pi = getPortInfo(port);
        if(isPortViewable(true, pi, port)) {
          ActivityNodeArea area = (ActivityNodeArea)port.getNode();
          if (!area.getNodeModel().isComputed()) {
            return(false);
          }
        }
      }
      
      ports = getOutputPorts();
      int oPorts = ports.size();
      for (int i = 0; i < oPorts; i++) {
        port = ((CollapsedNodePort) ports.get(i)).getRepresentedPort();
        pi = getPortInfo(port);
        if(isPortViewable(false, pi, port)) {
          ActivityNodeArea area = (ActivityNodeArea)port.getNode();
          if (!area.getNodeModel().isComputed()) {
            return(false);
          }
        }
      }
      
      // A group with no ports at all, hidden or not, is not computed even though nothing failed
      // the check; hidden ports still count towards this test.
      return ((iPorts != 0) || (oPorts != 0));
    }
    
    /**
     * Returns the comments associated with this node.
     * 
     * @return      a org.w3c.dom.Element containing the comments for this
     *              node
     */
    public Element getComments() {
        // Returns null when the comments were never built.
        if(m_comments == null)
            return(null);
        
        return(m_comments.getXML());
    }
    
    /**
     * Sets the comments for this node.
     *
     * @param elt   an org.w3c.dom.Element containing the comments
     */
    public void setComments(Element elt) {
        // If wrapping the element fails, the earlier comments stay in place.
        try {
            m_comments = new XMLTree(elt);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from the computed state and moves down to any member state that is less advanced,
     * recursing into nested groups; null states are ignored, and an empty group stays computed.
     */
    ActivityNodeState getMinimumState() {
      ActivityNodeState minState = ActivityNodeComputed.instance();
      
      for(int i = 0; i < nodes.size(); i++) {
        BaseNodeArea area = (BaseNodeArea) nodes.get(i);
        ActivityNodeState testState = null;

        if (area instanceof CollapsedNodeArea) {
          testState = ((CollapsedNodeArea) area).getMinimumState();
        } else {
          testState = ((ActivityNodeArea) area).getNodeModel().getState(); 
        }

        if((null != testState) &&
           !testState.isPresentStateAtLeastAsAdvancedAsTestState(minState)) {
          minState = testState;
        }
      }

      return(minState);
    }

    /**
     * The state icon reflects the least advanced member.
     */
    protected StateVisualCueImage getStateIcon() {
      ActivityNodeState state = getMinimumState();
      
      return(state.getStateVisualCue());
    }
    
    /**
     * The crosshairs are anchored to the icon when there is one, otherwise to the area itself.
     */
    public void layoutChildren() {
        super.layoutChildren();

        if (myCrosshairsImage != null) {
            if (getIcon() != null) {
                myCrosshairsImage.setSpotLocation(6,
                                                  getIcon(), 1);
            } else {
                myCrosshairsImage.setSpotLocation(1,
                                                  this, 1);
            }
        }
    }
    
    /**
     * Copies this collapsed node and lays out the copy's children
     * at this node's location.
     */
    public JGoObject copyObject(JGoCopyEnvironment env) {
        // The copied children are laid out again and the copy is moved onto this node's location.
        CollapsedNodeArea newobj =
            (CollapsedNodeArea) super.copyObject(env);
        
        // A null result from the base copy is passed straight on.
        if (newobj == null) {
            return(null);
        }
        newobj.layoutChildren();
        
        newobj.setLocation(getLocation());

        return(newobj);
    }
    
    /**
     * Copy all of the contained nodes, text nodes, links, port
     * information, comments and the crosshairs image.
     */
    public void copyChildren(JGoArea newarea, JGoCopyEnvironment env) {
      // Each collection in the copy is cleared and then filled in reverse order, so the copy's
      // vectors run backwards; for example, members [A, B, C] become [C, B, A].
      int i;
      
      CollapsedNodeArea newobj = (CollapsedNodeArea) newarea;
      
      newobj.nodes.removeAllElements();
      for (i = nodes.size()-1; i >= 0; i--) {
        BaseNodeArea orig = (BaseNodeArea) nodes.get(i);
        // Members are copied through the shared environment, so links and port keys copied later
        // can be mapped onto these copies.
        BaseNodeArea copy = (BaseNodeArea) orig.copyObject(env);
        newobj.nodes.add(copy);
        
        // Copied members report state changes to the copy, not to the original.
        if (copy instanceof ActivityNodeArea) {
          ((ActivityNodeArea) copy).getNodeModel().addChangeListener(newobj);
        } else {
          if (copy instanceof CollapsedNodeArea) {
            ((CollapsedNodeArea) copy).addChangeListener(newobj);
          }
        }
      }
      
      newobj.textNodes.removeAllElements();
      for (i = textNodes.size()-1; i >= 0; i--) {
        MinerTextNode orig = (MinerTextNode) textNodes.get(i);
        MinerTextNode copy = (MinerTextNode) orig.copyObject(env);
        newobj.textNodes.add(copy);
      }

      // Internal links and model links are copied through the same environment, so their endpoints
      // follow the copied members.
      newobj.links.removeAllElements();
      for (i = links.size()-1; i >= 0; i--) {
        JGoObject origLink = (JGoObject) links.get(i);
        BaseLink newLink = (BaseLink) origLink.copyObject(env);
        newobj.links.add(newLink);
      }

      newobj.modelLinks.removeAllElements();
      for (i = modelLinks.size()-1; i >= 0; i--) {
        JGoObject origLink = (JGoObject) modelLinks.get(i);
        JGoLink newLink = (JGoLink) origLink.copyObject(env);
        newobj.modelLinks.add(newLink);
      }
      
      // The center point is looked up in the copy environment instead of being cloned directly.
      newobj.centerpoint = (Point)env.get(centerpoint);
      
      // Each key is mapped to the matching copied port; the node ID in each copied entry still
      // names the original member until ownerChange rewrites it for direct members.
      Iterator iter = portInfo.keySet().iterator();
      BaseNodePort key = null;
      XTNetwork.PortInfo pi = null;
      XTNetwork.PortInfo copyPI = null;
      BaseNodePort copyKey = null;
      while (iter.hasNext()) {
        key = (BaseNodePort) iter.next();
        pi = (XTNetwork.PortInfo)portInfo.get(key);
        copyKey = (BaseNodePort) env.get(key);
        copyPI = pi.copy();
        copyPI.toolTip = null;  //Tooltips are not kept through the copy
        newobj.portInfo.put(copyKey, copyPI);
      }
      
      // When the original sits in a document, the copy's members are briefly put into that
      // document.
      if(getDoc() != null) {
          newobj.hiddenExpandForState(getDoc());
      }
      
      newobj.helpFile = helpFile;
      newobj.largeIcon = largeIcon;
      newobj.smallIcon = smallIcon;
      // Comments are deep-cloned into a new DOM document so the copy shares no nodes with the
      // original; if anything here fails, the copy keeps the comments its constructor made.
      try {
          DocumentBuilderFactory factory =
              DocumentBuilderFactory.newInstance();
          DocumentBuilder builder = factory.newDocumentBuilder();
          Document xmlDoc = builder.newDocument();
          Element newComments = (Element)xmlDoc.importNode(getComments().cloneNode(true),
                                                       true);
          newobj.setComments(newComments);
      } catch (Exception ex){
      }
      
      // The crosshairs are copied; if the copy has no loaded image, a new image is loaded and
      // sized as in initialize before it is added to the copy.
      if (myCrosshairsImage != null) {
        newobj.myCrosshairsImage = (JGoImage) myCrosshairsImage.copyObject(env);
        if(null == newobj.myCrosshairsImage.getImage()) {
          newobj.removeObject(newobj.myCrosshairsImage);
          newobj.myCrosshairsImage = new JGoImage(DEFAULT_POINT, DEFAULT_SIZE);
          newobj.myCrosshairsImage.loadImage(MinerApp.getResourceManager().getImage(CROSSHAIRS_IMAGE_NAME),
                                               false);
          if (newobj.myCrosshairsImage != null) {
            newobj.myCrosshairsImage.setSelectable(false);
            newobj.myCrosshairsImage.setSize(8,8);
          }
        }
        newobj.addObjectAtTail(newobj.myCrosshairsImage);
      }
      
      // The base class copy runs after all of the group's own collections are in place.
      super.copyChildren(newarea, env);
    }
    
    /**
     * Temporarily adds the contained nodes and links to the document
     * as hidden objects and removes them again, then marks the engine
     * network dirty.
     */
    public void hiddenExpandForState(WorksheetDocument doc) {
        
        // Nothing to do with a dummy engine connection.
        if(doc.isDummyEngineConnection()) {
            return;
        }
        
        // Members are added hidden at the head and links hidden at the tail, then, inside a
        // collapse transaction, the links and then the members are removed and shown again. Nodes
        // go in before links and come out after them. The links vector ends up reversed; for
        // example, [L1, L2, L3] becomes [L3, L2, L1].
        Vector storeLinks = new Vector();
        int i;

        for(i = nodes.size() - 1; i >= 0; i--) {
            BaseNodeArea area = (BaseNodeArea) nodes.get(i);
            area.setVisible(false);
            doc.addObjectAtHead(area);
        }
        
        for(i = links.size() - 1; i >= 0; i--) {
            JGoObject link = (JGoObject) links.get(i);
            link.setVisible(false);
            storeLinks.add(link);
            links.remove(i);
            doc.addObjectAtTail(link);
        }
        
        // The document's collapsing flag is saved and put back after the removal phase.
        boolean isCollapsing = doc.isCollapsing();
        doc.setCollapseTransaction(true);
        
        for(i = 0; i < storeLinks.size(); i++) {
            JGoObject link = (JGoObject) storeLinks.get(i);
            doc.removeObject(link);
            links.add(link);
            link.setVisible(true);
        }

        for(i = nodes.size() - 1; i >= 0; i--) {
            BaseNodeArea area = (BaseNodeArea) nodes.get(i);
            doc.removeObject(area);
            area.setVisible(true);
        }
        
        doc.setCollapseTransaction(isCollapsing);
        
        // The engine network is marked dirty once the document holds its earlier contents again.
        doc.setEngineNetworkDirty();
    }
    
    /**
     * Every activity model at any depth is pointed at the document.
     */
    public void setDocument(WorksheetDocument doc) {
        // Make sure the models know what to report to.
        ActivityNodeModel model = null;
        for (int i = nodes.size()-1; i >= 0; i--) {
            BaseNodeArea area = (BaseNodeArea) nodes.get(i);
            if (area instanceof ActivityNodeArea) {
              model = ((ActivityNodeArea) area).getNodeModel();
              model.setDocument(doc);
            } else {
              if (area instanceof CollapsedNodeArea) {
                ((CollapsedNodeArea) area).setDocument(doc);
              }
            }
        }
    }
    
    /** Keeps track of children nodes and recomputes all of their locations
     *  to retain parent-child relationships */
    public void adjustContainedNodesLocation(Point offset) {
      // Each direct member is shifted by the offset and nested groups shift their own members as
      // well; for example, an offset of (5, -3) moves a member at (100, 40) to (105, 37). Text
      // nodes move by the same amount.
      BaseNodeArea area = null;
      MinerTextNode textArea = null;
      for (int i = nodes.size()-1; i >= 0; i--) {
        area = (BaseNodeArea)nodes.get(i);
        area.setTopLeft(area.getLeft() + offset.x, area.getTop() + offset.y);
        if (area instanceof CollapsedNodeArea) {
          ((CollapsedNodeArea)area).adjustContainedNodesLocation(offset);
        }
      }
      
      for (int i = textNodes.size()-1; i >= 0; i--) {
        textArea = (MinerTextNode) textNodes.get(i);
        textArea.setTopLeft(textArea.getLeft() + offset.x, textArea.getTop() + offset.y);
      }
    }
    
    /**
     * When this object is added to a WorksheetDocument without an ID, provide
     * it an ID it can use to identify itself.  The contained nodes are told
     * about the ownership change as well.
     */
    protected void ownerChange(Object oldOwner, Object newOwner) {
      // An ID and a document are assigned only when the node first joins a WorksheetDocument with
      // ID -1; the state cue is refreshed on every such join.
      if (oldOwner == null && newOwner != null &&
          newOwner instanceof WorksheetDocument) {
        WorksheetDocument doc = (WorksheetDocument)newOwner;
        if (getID() == -1) {
          int id = doc.getNextNodeID();
          // -1 from the document means no ID was handed out, so the node keeps -1.
          if (id != -1) {
            setID(id);
          }
          setDocument((WorksheetDocument)newOwner);
          
          // The engine network is not marked dirty while the document is collapsing.
          if(!doc.isCollapsing()) {
              doc.setEngineNetworkDirty();
          }
        }
        addStateVisualCue();
      } else if (oldOwner != null && newOwner == null) {
        // Leaving a document marks it dirty, unless that document is collapsing.
        WorksheetDocument doc = (WorksheetDocument)oldOwner;

          // The engine network is not marked dirty while the document is collapsing.
          if(!doc.isCollapsing()) {
              doc.setEngineNetworkDirty();
          }
      }
      
      // Ownership is passed on to each member, and the stored node IDs of direct activity members'
      // ports are refreshed; ports of nested groups are wrappers and are never keys here.
      for (int i = nodes.size()-1; i >= 0; i--) {
        BaseNodeArea bna = (BaseNodeArea) nodes.get(i);
        bna.forceOwnershipChange(oldOwner, newOwner);
        
        for (int j = 0; j < 2; j++) {
          Vector ports = (j == 0 ? bna.getInputPorts() : bna.getOutputPorts());
          for (int k = 0; k < ports.size(); k++) {
            BaseNodePort port = (BaseNodePort) ports.get(k);
            XTNetwork.PortInfo pi = (XTNetwork.PortInfo)portInfo.get(port);
            if (pi != null) {
              pi.nodeID = Integer.toString(bna.getID());
            }
          }
        }
      }
    }
    
    /**
     * Returns whether this collapsed node contains a node with the specified id.
     * @param id id of the node to search for
     * @return true if contained, false otherwise
     */
    public boolean containsNode(int id) {
      // This group's own ID counts as contained, and nested groups are searched recursively.
      if (getID() == id) return true;
      
			int nodesLength = nodes.size();
      for(int i = 0; i < nodesLength; i++) {
        BaseNodeArea node = (BaseNodeArea)nodes.get(i);
        if (node instanceof ActivityNodeArea) {
          if (((ActivityNodeArea)node).getID() == id) {
            return (true);
          }
        } else if (node instanceof CollapsedNodeArea) {
          if (((CollapsedNodeArea)node).containsNode(id)) {
            return (true);
          }
        }
      }
      
      return (false);
    }

    /**
     *  Sort out the nodes from the selection and add them into the node list
     *  for the collapsed node.  Examine links to determine what remaining
     *  input and output ports need to be brought out to the edges.
     */
    public void collectNodes(JGoSelection selection,
                             Vector inputPorts,
                             Vector outputPorts) {
        
        // Selected nodes become members and register this group as their listener. Their ports are
        // appended to the caller's vectors and recorded with the member's port position as
        // portNum. Text nodes and links found in the selection are kept too, and then port
        // visibility, layout and the center point are set.
        BaseNodeArea node = null;
        BaseNodePort port = null;
        JGoObject nodeOrLink = null;
        JGoListPosition pos = null;
        
        // Extract nodes & any necessary ports.
        pos = selection.getFirstObjectPos();
        while (pos != null) {
            nodeOrLink = selection.getObjectAtPos(pos);
            
            if (nodeOrLink instanceof BaseNodeArea) {
                //
                // If the nodeOrLink is a base node, it is added to the
                // collapsed node.  All output ports are brought out.
                //
                // A linkable input port is always brought out.  An input
                // port that is not currently linkable is only brought out
                // when one of its links comes from outside the selection.
                node = (BaseNodeArea) nodeOrLink;
                addNode(node);

                if (node instanceof ActivityNodeArea) {
                    ((ActivityNodeArea)node).getNodeModel().addChangeListener(this);
                } else if (node instanceof CollapsedNodeArea) {
                    ((CollapsedNodeArea)node).addChangeListener(this);
                }
              
                Vector ports = node.getInputPorts();
                
                for (int i = 0; i < ports.size(); i++) {
                  port = (BaseNodePort) ports.get(i);
                  if (!port.isCurrentlyLinkable()) {
                    // The loop stops at the first link from outside the selection, so each input
                    // port is recorded at most once.
                    for (JGoListPosition linkPos = port.getFirstLinkPos(); linkPos != null; linkPos = port.getNextLinkPos(linkPos)) {
                      JGoLink link = port.getLinkAtPos(linkPos);
                      JGoArea area = link.getFromPort().getParent();
                      if (!selection.isInSelection(area)) {
                        addCollapsedPort(port, true, true, Integer.toString(node.getID()), null, i);
                        inputPorts.add(port);
                        break;
                      }
                    }
                  } else {
                    addCollapsedPort(port, true, true, Integer.toString(node.getID()), null, i);
                    inputPorts.add(port);
                  }
                }
                
                // Every output port is recorded as visible; correctPortVisibility may hide it
                // afterwards.
                ports = node.getOutputPorts();
                for (int i = 0; i < ports.size(); i++) {
                  port = (BaseNodePort) ports.get(i);
                  addCollapsedPort(port, false, true, Integer.toString(node.getID()), null, i);
                  outputPorts.add(port);
                }
            } else if (nodeOrLink instanceof MinerTextNode) {
                textNodes.add(nodeOrLink);
            } else if (nodeOrLink instanceof BaseLink) {
                //
                // If the nodeOrLink is a BaseLink, it is kept as an
                // internal link when filterLink accepts it.
                //
                if (filterLink((JGoLink) nodeOrLink, selection)) {
                    addInternalLink((JGoLink) nodeOrLink);
                }
            } else if (nodeOrLink instanceof PredictorLink) {
                if (filterLink((JGoLink) nodeOrLink, selection)) {
                    addPredictorLink((PredictorLink) nodeOrLink);
                }
            }
            
            pos = selection.getNextObjectPos(pos);
        }
        
        // Visibility is corrected before the ports are laid out, so the layout sees the final
        // visibility flags.
        correctPortVisibility(true, inputPorts);
        layoutPorts(true) ;
        correctPortVisibility(false, outputPorts);
        layoutPorts(false) ;
        setCenterPointAndSize();
    }
    
  /**
   * A port is hidden when a deeper group hides it, or when it has links and every one of them
   * leads to a member of this group. Unlinked ports stay visible. For example, an output of A
   * linked only to member B is hidden, but one also linked to an outside node C stays visible.
   */
  private void correctPortVisibility(boolean input, Vector origPortList) {
    BaseNodePort bPort = null;
    XTNetwork.PortInfo cPortInfo = null;
    JGoListPosition lPos = null;
    BaseNodePort inspectPort = null;
    BaseNodeArea fArea = null;
    boolean externalLinkPresent;

    for (int i = 0; i < origPortList.size(); i++) {
      bPort = (BaseNodePort)origPortList.get(i);
      lPos = bPort.getFirstLinkPos();
      BaseNodePort key = bPort instanceof CollapsedNodePort
                         ? ((CollapsedNodePort) bPort).getRepresentedPort() : bPort;
      cPortInfo = (XTNetwork.PortInfo)portInfo.get(key);
      if (isPortEverInvisible(key)) {
        cPortInfo.visible = false;
      } else if (null != lPos) {
        externalLinkPresent = false;
        while (null != lPos) {
          inspectPort = input ? (BaseNodePort)bPort.getLinkAtPos(lPos).getFromPort() :
                                (BaseNodePort)bPort.getLinkAtPos(lPos).getToPort();
          fArea = (BaseNodeArea)inspectPort.getParent();
          lPos = bPort.getNextLinkPos(lPos);
          // Membership is tested on the area that owns the far port, so a link to a port of a
          // nested member group counts as internal.
          if (!nodes.contains(fArea)) {
            externalLinkPresent = true;
            break;
          }
        }
          if (!externalLinkPresent) {
            cPortInfo.visible = false;
          }
        }
      }
  }
  
  /**
   * True when this level hides the port or when the nested group holding its owner hides it,
   * checked recursively downward.
   */
  public boolean isPortEverInvisible(Object key) {
    XTNetwork.PortInfo information = (XTNetwork.PortInfo)portInfo.get(key);
    if (!information.visible) {
      return(true);
    } else {
      CollapsedNodeArea cNode =
        findContainerOfNodeByID(Integer.parseInt(information.nodeID));
      if (cNode != null && cNode != this) {
        return(cNode.isPortEverInvisible(key));
      } else {
        return(false);
      }
    }
  }
    
  /**
   * Both port vectors are replaced by wrappers in the given order; that order defines the port
   * indexes the per-port methods use.
   */
  public void createPorts(Vector inputPorts, Vector outputPorts) {
    
    Vector actualInputPorts = getInputPorts();
    actualInputPorts.removeAllElements();
    for (int i = 0; i < inputPorts.size(); i++) {
      actualInputPorts.add(new CollapsedNodePort((BaseNodePort) inputPorts.get(i), this));
    }
    
    Vector actualOutputPorts = getOutputPorts();
    actualOutputPorts.removeAllElements();
    for (int i = 0; i < outputPorts.size(); i++) {
      actualOutputPorts.add(new CollapsedNodePort((BaseNodePort) outputPorts.get(i), this));
    }
    
    layoutChildren();
  }
    
  /**
   * Identify all of the external links to the editedNode that reach from an external node
   * to this node, collapsing all of its links into a few collapsed links.
   */
  public void collectCollapsedLinks(JGoSelection selection,
                                        Vector collapsedLinkList,
                                        boolean input)
    {
      // For each selected node, each port on the chosen side is scanned from last to first, and
      // one CollapsedLink is appended for every link that crosses the selection boundary.
      BaseNodeArea node = null;
      JGoPort port = null;
      JGoObject nodeOrLink = null;
      JGoListPosition pos = null;
        
      // Loop through selection nodes.
      pos = selection.getFirstObjectPos();
      while (pos != null) {
        nodeOrLink = selection.getObjectAtPos(pos);
        if (nodeOrLink instanceof BaseNodeArea) {
          //
          // If the nodeOrLink is a base node, check for links
          // coming to/from the node from the outside.
          //
          // Each node base node can have multiple input
          // and output ports, and each port can have multiple links.
          //
          node = (BaseNodeArea) nodeOrLink;
          
          Vector ports = null;
          if (input) {
            ports = node.getInputPorts();
          } else {
            ports = node.getOutputPorts();
          }
          
          if (ports != null) {
            for (int i = ports.size()-1; i >= 0; i--) {
              port = (JGoPort) ports.elementAt(i);
              getCollapsedLinksForThisPort(port, selection, collapsedLinkList, input);
            }
          }
        }
        
        pos = selection.getNextObjectPos(pos);
      }
    }
    
  /**
   * Only activity nodes have model link ports; links on them are gathered without regard to where
   * their other end lies.
   */
  public void collectModelLinks(JGoSelection selection,
                                            boolean input)
    {
      ActivityNodeArea node = null;
      JGoObject nodeOrLink = null;
      JGoListPosition pos = null;
        
      // Loop through selection nodes.
      pos = selection.getFirstObjectPos();
      while (pos != null) {
        nodeOrLink = selection.getObjectAtPos(pos);
        if (nodeOrLink instanceof ActivityNodeArea) {
          //
          // If the nodeOrLink is an activity node, collect the model
          // links on its model link port.
          //
          node = (ActivityNodeArea) nodeOrLink;
          
          PredictorPort port = null;
          if (input) {
            port = node.getModelLinkInputPort();
          } else {
            port = node.getModelLinkOutputPort();
          }
          
          if (port != null) {
            getModelLinksForThisPort(port, selection, input);
          }
        }
        
        pos = selection.getNextObjectPos(pos);
      }
    }

  /**
   * Adds to the selection every link of the document whose from and to
   * nodes are both selected.
   */
  public void includeLinksInSelection(WorksheetDocument doc, JGoSelection selection) {
    // Walks the whole document and selects each BaseLink whose two end nodes are selected, so a
    // later collapse sees those links as internal.
    BaseLink link = null;
    JGoObject nodeOrLink = null;
    JGoListPosition pos = null;

    pos = doc.getFirstObjectPos();
    while (pos != null) {
      nodeOrLink = doc.getObjectAtPos(pos);
      if (nodeOrLink instanceof BaseLink) {
        link = (BaseLink) nodeOrLink;
        if (!selection.isInSelection(link) &&
            selection.isInSelection(link.getFromNode()) &&
            selection.isInSelection(link.getToNode())) {
          selection.extendSelection(link);
        }
      }

      pos = doc.getNextObjectPos(pos);
    }
  }
    
  //
  // Help method for collectCollapsedLinks.
  //
  private void getCollapsedLinksForThisPort(JGoPort port,
                                        JGoSelection selection,
                                        Vector collapsedLinkList,
                                        boolean input)
    {
      // Links with both ends selected are skipped. For a crossing link, the inside end is swapped
      // for this node's matching wrapper port and the represented link keeps the unwrapped ports.
      // For example, an outside X.out to a selected A.in0 becomes X.out to the wrapper of A.in0,
      // representing X.out to A.in0.
      JGoListPosition linkpos = null;
      BaseNodeArea fromArea = null;
      BaseNodeArea toArea = null;
      CollapsedLink clink = null;
      BaseNodePort fromPort = null;
      BaseNodePort toPort = null;
      JGoLink link = null;
      
      linkpos = port.getFirstLinkPos();
      while (linkpos != null) {
        link = port.getLinkAtPos(linkpos);
        
        // If the from nodes and to nodes are
        // both in the selection, it'll be an internal link
        // so we don't care about it.
        fromPort = (BaseNodePort)link.getFromPort();
        toPort = (BaseNodePort)link.getToPort();
        fromArea = (BaseNodeArea)fromPort.getParent();
        toArea = (BaseNodeArea)toPort.getParent();
        if (selection.isInSelection(fromArea) &&
            selection.isInSelection(toArea)) {
          linkpos = port.getNextLinkPos(linkpos);
          continue;
        }
        
        //
        // For an input link, the to port is replaced by the matching
        // collapsed input port of this node; for an output link, the
        // from port is replaced by the matching collapsed output port.
        //
        BaseNodePort fPort = fromPort;
        BaseNodePort tPort = toPort;

        if (input) {
          Vector iPorts = getInputPorts();
          for (int i = 0; i < iPorts.size(); i++) {
            CollapsedNodePort cPort = (CollapsedNodePort)iPorts.get(i);
            BaseNodePort compare = tPort instanceof CollapsedNodePort ?
                                   ((CollapsedNodePort) tPort).getRepresentedPort() : tPort;
            // Wrappers are unwrapped on both sides of the comparison; with no match, the original
            // port stays as the endpoint.
            if (cPort.getRepresentedPort() == compare) {
              tPort = cPort;
              break;
            }
          }
        } else {
          Vector oPorts = getOutputPorts();
          for (int i = 0; i < oPorts.size(); i++) {
            CollapsedNodePort cPort = (CollapsedNodePort)oPorts.get(i);
            BaseNodePort compare = fPort instanceof CollapsedNodePort ?
                                   ((CollapsedNodePort) fPort).getRepresentedPort() : fPort;
            if (cPort.getRepresentedPort() == compare) {
              fPort = cPort;
              break;
            }
          }
        }
        
        clink = new CollapsedLink(fPort, tPort);
        if (fromPort instanceof CollapsedNodePort) {
          fromPort = ((CollapsedNodePort) fromPort).getRepresentedPort();
        }
        if (toPort instanceof CollapsedNodePort) {
          toPort = ((CollapsedNodePort) toPort).getRepresentedPort();
        }
        clink.addRepresentedLink(fromPort, toPort, link.isOrthogonal());
        collapsedLinkList.add(clink);
          
        linkpos = port.getNextLinkPos(linkpos);
      }
    }
  
  //
  // Help method for collectModelLinks.
  //
  private void getModelLinksForThisPort(JGoPort port,
                                        JGoSelection selection,
                                        boolean input)
    {
      // Every link on the port is added once, since duplicates are checked before adding.
      JGoListPosition linkpos = port.getFirstLinkPos();
      while (linkpos != null) {
        JGoLink link = port.getLinkAtPos(linkpos);

        if(!modelLinks.contains(link)) {           
          modelLinks.add(link);
        }

          linkpos = port.getNextLinkPos(linkpos);
        }
    }
    
  /**
   * Filters the passed link such that all unwanted links are filtered out.
   * Concerning collapsed nodes, the source and destination can be contained
   * in the selection set.  If both are then the link can be added as internal.
   * If neither are, then the filter is successful because it will be handled
   * later, but shouldn't be added as internal.  If it crosses the boundary,
   * then it should be filtered as well because it will be handled by the creator
   * later on.  Thus, if both are true or neither are, return true.
   * @param link - The link to test to be added as internal.
   * @param selection - The selection set that the link will be tested against.
   */
   public boolean filterLink(JGoLink link, JGoSelection selection) {
    // Membership is tested on the parent areas of the two ports; for example, a link from a
    // selected node to an unselected one returns false.
    boolean answer = true;
    JGoPort fromPort = link.getFromPort();
    JGoPort toPort = link.getToPort();
    if (!selection.isInSelection(fromPort.getParent())) {
      answer = false;
    }
    if (!selection.isInSelection(toPort.getParent())) {
      answer = false;
    }
    if (!selection.isInSelection(fromPort.getParent()) &&
        !selection.isInSelection(toPort.getParent())) {
      answer = true;
    }
       
    return(answer);
  }
    
  /**
   * Sets the centerpoint to the average location of the contained
   * nodes and text nodes.
   */
  public void setCenterPointAndSize() {
    // Sums the locations of all members and text nodes and divides by their count, truncating to
    // int; for example, (0,0), (1,0) and (1,0) give x = 2/3, stored as 0. With no members at all
    // the center point stays unchanged.
    double numNodes = getNumberNodes();
    double numTextNodes = (textNodes != null ? textNodes.size() : 0);
    double totalNumNodes = numNodes + numTextNodes;

    if (totalNumNodes == 0) {
      return;
    }
    
    double x = 0;
    double y = 0;
    double minx = 0;
    double miny = 0;
    double maxx = 0;
    double maxy = 0;
    Point p = null;
    
    // The first node (or the first text node when there are no nodes) is a loner so it sets
    // the x,y etc. The rest just add onto the existing values.
    for (int i = 0; i < numNodes; i++) {
      // The first item seeds the sums, and later items add to them.
      p = getNodeAt(i).getLocation();
      if (i == 0) { x = minx = maxx = p.x;  y = miny = maxy = p.y; }
      else { 
        x += p.x;
        y += p.y;
        if (p.x > maxx) maxx = p.x;
        if (p.x < minx) minx = p.x;
        if (p.y > maxy) maxy = p.y;
        if (p.y < miny) miny = p.y;
      }
    }
    
    for (int i = 0; i < numTextNodes; i++) {
      p = ((MinerTextNode) textNodes.get(i)).getLocation();
      // Text nodes seed the sums only when there are no node members.
      if (i == 0 && numNodes == 0) { x = minx = maxx = p.x; y = miny = maxy = p.y; }
      else { 
        x += p.x;
        y += p.y;
        if (p.x > maxx) maxx = p.x;
        if (p.x < minx) minx = p.x;
        if (p.y > maxy) maxy = p.y;
        if (p.y < miny) miny = p.y;
      }
    }
    x /= totalNumNodes;
    y /= totalNumNodes;
    
    centerpoint = new Point((int) x, (int) y);
  }

  /**
   *  Expands the collapsed node within the view. Incidental
   *  links are added automatically.
   */
  public JGoSelection expand(WorksheetDocument doc) {
  
    // Returns a selection holding everything expand puts back, so the caller can act on the
    // restored objects as a whole.
    JGoSelection selection = new JGoSelection();
    
    Vector collapsedLinkList = new Vector();
    boolean needCollapsedLink = false;
    CollapsedLink collLink = null;

    BaseNodeArea fromNode = null;
    BaseNodeArea toNode = null;
    JGoListPosition pos = null;
    BaseLink newLink = null;
    JGoObject object = null;
    JGoPort fromPort = null;
    JGoPort toPort = null;
    JGoLink link = null;
    HashMap portMap = new HashMap();
    
    //
    // Process in the following order:
    // 1. add nodes
    // 2. add temp links
    // 3. add incidental links
    //
    
    // 1. add nodes
    for (int i = getNumberNodes()-1; i >= 0; i--) {
      // Members return to the document; activity models drop their container and stop reporting to
      // this group.
      toNode = getNodeAt(i);
      doc.addObjectAtTail(toNode);
      
      toNode.setTopLeft(toNode.getLocation());
  
      selection.extendSelection(toNode);
      
      if(toNode instanceof ActivityNodeArea) {
          ActivityNodeModel model = ((ActivityNodeArea) toNode).getNodeModel();
          model.setDocument(doc);
          model.getNodeInfo().container = null;
          model.removeChangeListener(this);
      } else if (toNode instanceof CollapsedNodeArea) {
          ((CollapsedNodeArea) toNode).layoutPorts(true);
          Vector cPorts = ((CollapsedNodeArea) toNode).getInputPorts();
          for (int p = 0; p < cPorts.size(); p++) {
              CollapsedNodePort cPort = (CollapsedNodePort) cPorts.get(p);
              portMap.put(cPort.getRepresentedPort(), cPort);
          }

          ((CollapsedNodeArea) toNode).layoutPorts(false);
          cPorts = ((CollapsedNodeArea) toNode).getOutputPorts();
          for (int p = 0; p < cPorts.size(); p++) {
              CollapsedNodePort cPort = (CollapsedNodePort) cPorts.get(p);
              portMap.put(cPort.getRepresentedPort(), cPort);
          }
      }
    }
    
    for (int i = textNodes.size()-1; i >= 0; i--) {
        MinerTextNode mtn = (MinerTextNode) textNodes.get(i);
        
        doc.addObjectAtTail(mtn);
        // Restored text nodes no longer name a container.
        mtn.container = null;
        
        mtn.setTopLeft(mtn.getLocation());
        
        selection.extendSelection(mtn);
    }
  
    // 2. add temp links
    for (int i = getNumberInternalLinks()-1; i >= 0; i--) {
      link = getInternalLinkAt(i);
      if (link instanceof CollapsedLink) {
          collLink = new CollapsedLink(((CollapsedLink) link).getFromPort(),
                                       ((CollapsedLink) link).getToPort());
          collLink.addRepresentedLink((CollapsedLink) link);
          newLink = doc.newCollapsedLink(collLink);
      } else {
          newLink = doc.newLink(link.getFromPort(), link.getToPort(), true);
      }
      
      newLink.setOrthogonal(link.isOrthogonal());
      selection.extendSelection(newLink);
    }
     
    // 3. add incidental links
    for (pos = doc.getFirstObjectPos(); pos != null;
         pos = doc.getNextObjectPos(pos)) {
      object = doc.getObjectAtPos(pos);

      if (object instanceof CollapsedLink) {
        collLink = (CollapsedLink)object;
        fromNode = collLink.getFromNode();
        toNode = collLink.getToNode();
        
        if (toNode == this || fromNode == this) {
          for (int i = collLink.getNumLinksRepresented()-1; i >= 0; i--) {
            needCollapsedLink = false;
            fromNode = collLink.getFromNode();
            toNode = collLink.getToNode();
            
            if (fromNode == this) {
              fromPort = collLink.getOriginalFromPortAt(i);
              fromNode = collLink.getOriginalFromNodeAt(i);
              toPort = collLink.getToPort();
              needCollapsedLink = (toNode instanceof CollapsedNodeArea);
            } else if (toNode == this){
              toPort = collLink.getOriginalToPortAt(i);
              toNode = collLink.getOriginalToNodeAt(i);
              fromPort = collLink.getFromPort();
              needCollapsedLink = (fromNode instanceof CollapsedNodeArea);
            }
           
            if (portMap.get(fromPort) != null) {
              fromPort = (CollapsedNodePort) portMap.get(fromPort);
              needCollapsedLink = true;
            }
            if (portMap.get(toPort) != null) {
              toPort = (CollapsedNodePort) portMap.get(toPort);
              needCollapsedLink = true;
            }

            if (needCollapsedLink) {
              newLink = new CollapsedLink(fromPort, toPort);
              ((CollapsedLink) newLink).addRepresentedLink(
                                collLink.getOriginalFromPortAt(i),
                                collLink.getOriginalToPortAt(i),
                                collLink.getOrthogonalAt(i));
              // Collapsed replacements are queued and only created after the document scan is
              // finished.
              collapsedLinkList.add(newLink);
            } else {
              newLink = doc.newLink(fromPort, toPort, true);
              selection.extendSelection(newLink);
            }
              
            newLink.setOrthogonal(collLink.getOrthogonalAt(i));
          }
        }
      }
    }
    
    // 4. create all collapsed node links
    for (int i = collapsedLinkList.size()-1; i >= 0; i--) {
      newLink = doc.newCollapsedLink((CollapsedLink)collapsedLinkList.get(i));
      selection.extendSelection(newLink);
    }

    //5.  restore all model links
    for(int i = modelLinks.size() - 1; i >= 0; i--) {
      PredictorLink p1 = (PredictorLink) modelLinks.get(i);
			PredictorLink p2 = PredictorLink.newPredictionLink(p1.getFromNode().getID(),
                                                         p1.getToNode().getID(),
                                                         doc);
      p2.setOrthogonal(p1.isOrthogonal());
    }
  
    return(selection);
  }

  /**
   * Only direct nested groups are searched, and the direct member holding the ID is returned, not
   * the deepest one; IDs of direct activity members give null.
   */
  public CollapsedNodeArea findContainerOfNodeByID(int containedNodeID) {
    CollapsedNodeArea node = null;

    for (int i = nodes.size()-1; i >= 0; i--) {
      BaseNodeArea area = (BaseNodeArea) nodes.get(i);
      if (area instanceof CollapsedNodeArea) {
        node = (CollapsedNodeArea) area;
        if (node.containsNode(containedNodeID)) {
          return(node);
        }
      }
    }

    return(null);
  }

  /**
   * Searches nested groups first and then its own activity members, from last to first; only
   * activity nodes are returned.
   */
  public ActivityNodeArea findNodeByID(int nodeID) {
    for (int i = nodes.size()-1; i >= 0; i--) {
      BaseNodeArea area = (BaseNodeArea) nodes.get(i);
      if (area instanceof CollapsedNodeArea) {
        CollapsedNodeArea node = (CollapsedNodeArea) area;
        ActivityNodeArea ana = node.findNodeByID(nodeID);
        if (ana != null) {
          return(ana);
        }
      } else {
        if (area.getID() == nodeID) {
          return((ActivityNodeArea) area);
        }
      }
    }
    
    return(null);
  }
    
  /**
   * Members are added to the network as flat entries and only their IDs are listed here, with
   * container set to this node's ID, so nesting is rebuilt from those IDs. Port entries follow
   * wrapper order.
   */
  public XTNetwork.CollapsedNodeInfo createCollapsedNodeInfo(XTNetwork net)
    throws Exception
  {
    XTNetwork.CollapsedNodeInfo info = new XTNetwork.CollapsedNodeInfo();
    
    info.nodeID = Integer.toString(m_id);
    // The label is stored without newlines.
    info.labelText = this.toString().replaceAll("\n", "");
    info.comments = new XTNetwork.XMLInfo(new XMLTree(getComments()));
    
    Point point = getTopLeft();
    info.x = point.x;
    info.y = point.y;
    
    info.helpFile = helpFile;
    info.smallIcon = smallIcon;
    info.largeIcon = largeIcon;
    
    // children nodes
    Object obj = null;
    for (int i = 0; i < nodes.size(); i++) {
      obj = nodes.get(i);
      if (obj instanceof ActivityNodeArea) {
        XTNetwork.NodeInfo contained =
          ((ActivityNodeArea)obj).getNodeInfo();
        contained.container = info.nodeID;
        info.nodes.add(contained.nodeID);
        net.addFlatNode(contained);
      } else if (obj instanceof CollapsedNodeArea) {
        XTNetwork.CollapsedNodeInfo contained =
          ((CollapsedNodeArea)obj).createCollapsedNodeInfo(net);
        contained.container = info.nodeID;
        info.nodes.add(contained.nodeID);
        net.addCollapsedNode(contained);
      }
    }
    
    // children text nodes
    for (int i = 0; i < textNodes.size(); i++) {
      MinerTextNode mtn = (MinerTextNode) textNodes.get(i);
      info.textNodes.add(mtn.createTextNodeInfo());
    }
    
    // input ports
    Vector ports = getInputPorts();
    for (int i = 0; i < ports.size(); i++) {
      CollapsedNodePort port = (CollapsedNodePort) ports.get(i);
      XTNetwork.PortInfo pInfo =
          (XTNetwork.PortInfo) portInfo.get(port.getRepresentedPort());
      info.inputPorts.add(pInfo);
    }
    
    // output ports
    ports = getOutputPorts();
    for (int i = 0; i < ports.size(); i++) {
      CollapsedNodePort port = (CollapsedNodePort) ports.get(i);
      XTNetwork.PortInfo pInfo =
          (XTNetwork.PortInfo) portInfo.get(port.getRepresentedPort());
      info.outputPorts.add(pInfo);
    }
    
    // external links
    for (int i = 0; i < links.size(); i++) {
      obj = links.get(i);
      // CollapsedLink is tested before BaseLink because a CollapsedLink is also a BaseLink.
      if (obj instanceof CollapsedLink) {
        XTNetwork.ExternalLinkInfo contained =
          ((CollapsedLink)obj).createExternalLinkInfo(net);
        contained.container = info.nodeID;
        info.links.add(contained);
        net.addExternalLink(contained);
      } else if (obj instanceof BaseLink) {
        XTNetwork.LinkInfo contained =
          ((BaseLink)obj).createLinkInfo(net);
        contained.container = info.nodeID;
        info.links.add(contained);
        net.addFlatLink(contained);
      }
    }
    
    // model links
    for (int i = 0; i < modelLinks.size(); i++) {
      obj = modelLinks.get(i);
      if (obj instanceof PredictorLink) {
        XTNetwork.ModelLinkInfo contained =
          ((PredictorLink)obj).createLinkInfo(net);
        contained.container = info.nodeID;
        info.links.add(contained);
        net.addModelLink(contained);
      }
    }
    
    return(info);
  }
    
/**
 * This static method will create a collapsed node according to
 * the given collapsed node info of the network.  Model links are not
 * created here; they are put into lazyModelLinkCreation with this
 * collapsed node.
 */
  public static CollapsedNodeArea buildCollapsedNodeFromInfo(XTNetwork network,
                                                             WorksheetDocument doc,
                                                             XTNetwork.CollapsedNodeInfo info,
                                                             CollapsedNodeArea cnode,
                                                             HashMap lazyModelLinkCreation)
    throws java.lang.reflect.InvocationTargetException,
           java.lang.ClassNotFoundException,
           java.lang.NoSuchMethodException,
           java.lang.IllegalAccessException,
           java.lang.InstantiationException
  {
    // A null info gives null. The node is added to the document before its children, and children
    // added while building are queued for later removal, so doc.findNodeByID can find them when
    // the ports are rebuilt.
    if (info == null) {
      return(null);
    }
    
    CollapsedNodeArea cn = new CollapsedNodeArea();
    cn.initialize();
    int cnid = Integer.parseInt(info.nodeID);
    cn.setID(cnid);

    String text = info.labelText;
    if(null != text) {
        cn.setText(text);
    }
    
    cn.setCenterPoint(new Point(info.x, info.y));
    cn.setTopLeft(info.x, info.y);
    
    if(null != info.helpFile) {
        cn.helpFile = info.helpFile;
    }
    
    if(null != info.largeIcon) {
        cn.largeIcon = info.largeIcon;
        cn.loadIconImage(cn.largeIcon, false);
    }

    if(null != info.smallIcon) {
        cn.smallIcon = info.smallIcon;
    }
    
    if(info.comments != null) {
        cn.setComments(info.comments.tree.getXML());
    }
    
    doc.addObjectAtTail(cn);
    
    // A nested group joins its parent and is queued for removal; the outermost group stays in the
    // document.
    if (cnode != null) {
      cnode.addNode(cn);
      WorksheetDocument.storeForRemoval(cn);
    }
    
    ActivityNodeArea act = null;
    for (int i = 0; i < info.nodes.size(); i++) {
      String nodeID = (String) info.nodes.get(i);
      
      XTNetwork.NodeInfo obj = network.getNodeInfo(nodeID);
      
      // An ID with no flat node entry is looked up as a collapsed node and built recursively, with
      // this group as its parent.
      if (obj == null) {
        // represents a collapsed node
        XTNetwork.CollapsedNodeInfo cObj = network.getCollapsedNodeInfo(nodeID);
        if (cObj != null) {
          CollapsedNodeArea containedCNA =
            buildCollapsedNodeFromInfo(network, doc, cObj, cn, lazyModelLinkCreation);
          containedCNA.addChangeListener(cn);
        }
      } else {
        // represents a normal node
        act = ActivityNodeArea.buildActivityNodeFromInfo(obj);
        if(null != act) {
          doc.addObjectAtTail(act);
          cn.addNode(act);
          WorksheetDocument.storeForRemoval(act);        
          
          act.getNodeModel().addChangeListener(cn);
          act.getNodeModel().setDocument(doc);
        }
      }
    }
    
    for (int i = 0; i < info.textNodes.size(); i++) {
        XTNetwork.TextNodeInfo tni = (XTNetwork.TextNodeInfo) info.textNodes.get(i);
        if (tni != null) {
            MinerTextNode mtn = new MinerTextNode(tni.labelText);
            mtn.setLocation(tni.x, tni.y);
            doc.addObjectAtTail(mtn);
            cn.textNodes.add(mtn);
            WorksheetDocument.storeForRemoval(mtn);
        }
    }
    
    // Create the ports
    int reprPort;
    String reprID;
    CollapsedNodePort cPort;
    BaseNodeArea area;
    // Pass 0 rebuilds inputs and pass 1 outputs; portNum indexes the represented node's port list,
    // and ports whose node is not found are skipped.
    for (int output = 0; output < 2; output++) {
      Vector ports = (output == 0 ? info.inputPorts : info.outputPorts);
      Vector storage = (output == 0 ? cn.getInputPorts() : cn.getOutputPorts());
        
      for (int i = 0; i < ports.size(); i++) {
        XTNetwork.PortInfo pi = (XTNetwork.PortInfo) ports.get(i);
        reprID = pi.nodeID;
        reprPort = pi.portNum;
        area = doc.findNodeByID(Integer.parseInt(reprID));
        if (area != null) {
          BaseNodePort port = output == 0 ?
                              (BaseNodePort) area.getInputPorts().get(reprPort) :
                              (BaseNodePort) area.getOutputPorts().get(reprPort);
          
          cPort = new CollapsedNodePort(port, cn);
          cn.addCollapsedPort(port, (output == 0), pi.visible, reprID, pi.toolTip, reprPort);
          storage.add(cPort);
        }
      }
    }
    
    cn.layoutPorts(true);
    cn.layoutPorts(false);
    
    BaseLink blink = null;
    for (int i = 0; i < info.links.size(); i++) {
      Object obj = info.links.get(i);
      if (obj instanceof XTNetwork.ExternalLinkInfo) {
        blink = CollapsedLink.buildLinkFromInfo((XTNetwork.ExternalLinkInfo) obj, doc);
      } else if (obj instanceof XTNetwork.ModelLinkInfo) {
        // Model links are created later by the caller
        lazyModelLinkCreation.put(obj, cn);
        blink = null;
      } else if (obj instanceof XTNetwork.LinkInfo) {
        blink = BaseLink.buildLinkFromInfo((XTNetwork.LinkInfo) obj, doc);
      }
      
      if (blink != null) {
        doc.addObjectAtHead(blink);
        cn.addInternalLink(blink);
      }
    }

    // The state cue and the models' document are set after all members exist, so the cue reflects
    // the full group.
    cn.addStateVisualCue();
    
    cn.setDocument(doc);
    
    return(cn);
  }

  /**
   * This static method will create a collapsed node according to
   * the given XML element, which must have the collapsed node tag.
   * Missing icon names fall back to the default icons.
   */
  public static CollapsedNodeArea buildCollapsedNodeFromXML(Element elt,
                                                         WorksheetDocument doc,
                                                         CollapsedNodeArea cnode)
    throws java.lang.reflect.InvocationTargetException,
           java.lang.ClassNotFoundException,
           java.lang.NoSuchMethodException,
           java.lang.IllegalAccessException,
           java.lang.InstantiationException
  {
    // Sections are read only in this fixed order: display info, comments, input ports, output
    // ports, activity nodes, text nodes, nested groups, links. Each is optional, but one out of
    // order is not recognized.
    if(!elt.getTagName().equals(XTNetwork.COLLAPSED_NODE_NODE_TAG)) {
      return(null);
    }
    
    CollapsedNodeArea cn = new CollapsedNodeArea();
    cn.initialize();
    int cnid = Integer.parseInt(elt.getAttribute(XTNetwork.ID_ATTRIBUTE_TAG));
    cn.setID(cnid);

    // The first child must be an element, since it is cast without a check.
    Element node = (Element) elt.getFirstChild();
    if(node.getNodeName().equals(XTNetwork.DISPLAY_INFO_NODE_TAG)) {
      String text = node.getAttribute(XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG);
      if(null != text) {
        cn.setText(text);
      }
      
      // A missing or empty icon attribute falls back to the default icon name; an empty help file
      // becomes null.
      cn.largeIcon = node.getAttribute(XTNetwork.LARGE_ICON_ATTRIBUTE_TAG);
      if(cn.largeIcon == null || cn.largeIcon.length() == 0)
        cn.largeIcon = LARGE_ICON_NAME;
      
      cn.smallIcon = node.getAttribute(XTNetwork.SMALL_ICON_ATTRIBUTE_TAG);
      if(cn.smallIcon == null || cn.smallIcon.length() == 0)
        cn.smallIcon = SMALL_ICON_NAME;
      
      cn.helpFile = node.getAttribute(XTNetwork.HELP_FILE_ATTRIBUTE_TAG);
      if(cn.helpFile == null || cn.helpFile.length() == 0)
        cn.helpFile = null;
      
      // The same x, y is used for both the center point and the top-left corner.
      int x = Integer.parseInt(node.getAttribute(XTNetwork.X_ATTRIBUTE_TAG));
      int y = Integer.parseInt(node.getAttribute(XTNetwork.Y_ATTRIBUTE_TAG));
      cn.setCenterPoint(new Point(x, y));
      cn.setTopLeft(x,y);
      
      node = (Element) node.getNextSibling();
    }
    
    if(node.getNodeName().equals(XTNetwork.COMPONENT_COMMENTS_NODE_TAG)) {
      cn.setComments(node);
      node = (Element) node.getNextSibling();
    }

    doc.addObjectAtTail(cn);
    
    if (cnode != null) {
      cnode.addNode(cn);
      WorksheetDocument.storeForRemoval(cn);
    }
    
    Element inputList = null;
    Element outputList = null;
        
    // The port lists are kept aside and processed only after all members exist.
    if(null != node && node.getNodeName().equals(XTNetwork.INPUT_PORT_LIST_NODE_TAG)) {
      inputList = node;
      node = (Element) node.getNextSibling();
    }
    
    if(null != node && node.getNodeName().equals(XTNetwork.OUTPUT_PORT_LIST_NODE_TAG)) {
      outputList = node;
      node = (Element) node.getNextSibling();
    }
    
    
    // Each activity node is rebuilt from its XML, added to the document and the group, and queued
    // for removal.
    if(null != node && node.getNodeName().equals(XTNetwork.ACTIVITY_NODE_LIST_NODE_TAG)) {
      NodeList activityNodeList = node.getChildNodes();
      Element actualNode;
      XTNetwork.NodeInfo info;
      ActivityNodeArea act = null;
      for(int i = 0; i < activityNodeList.getLength(); i++) {
        actualNode = (Element) activityNodeList.item(i);
        info = new XTNetwork.NodeInfo();
        info.convertFromXML(actualNode);
        act = ActivityNodeArea.buildActivityNodeFromInfo(info);
        if(null != act) {
          doc.addObjectAtTail(act);
          cn.addNode(act);
          
          act.getNodeModel().addChangeListener(cn);
          WorksheetDocument.storeForRemoval(act);        
        }
      }
      
      node = (Element) node.getNextSibling();
    }
    
    if (null != node && node.getNodeName().equals(XTNetwork.TEXT_NODE_LIST_NODE_TAG)) {
      NodeList textNodeList = node.getChildNodes();
      Element actualNode;
      MinerTextNode mtn;
      for(int i = 0; i < textNodeList.getLength(); i++) {
        actualNode = (Element) textNodeList.item(i);
        mtn = MinerTextNode.buildTextNodeFromXML(actualNode);
        if (mtn != null) {
          doc.addObjectAtTail(mtn);
          cn.textNodes.add(mtn);
          WorksheetDocument.storeForRemoval(mtn);
        }
      }
      
      node = (Element) node.getNextSibling();
    }    
    
    // Nested groups are built with this group as parent, so they add themselves to it.
    if (null != node && node.getNodeName().equals(XTNetwork.COLLAPSED_NODE_LIST_NODE_TAG)) {
      NodeList collapsedNodeList = node.getChildNodes();
      Element actualNode;
      for(int i = 0; i < collapsedNodeList.getLength(); i++) {
        actualNode = (Element) collapsedNodeList.item(i);
        CollapsedNodeArea.buildCollapsedNodeFromXML(actualNode, doc, cn);
      }
      
      node = (Element) node.getNextSibling();
    }
    
    // Create the ports
    Element portElement = null;
    NodeList iPorts = null;
    int reprPort;
    boolean visible;
    String tooltip;
    String reprID;
    CollapsedNodePort cPort;
    BaseNodeArea area;
    // Ports are built after the activity nodes and the nested collapsed nodes, so a port
    // represented by a nested collapsed node finds its area.
    if (null != inputList) {
      // Each port element names the represented node and its port index; visibility is true only
      // for the text "true" in any case, and each list is laid out once it is complete.
      iPorts = inputList.getChildNodes();
      for (int i = 0; i < iPorts.getLength(); i++) {
          portElement = (Element) iPorts.item(i);
          reprID = portElement.getAttribute(XTNetwork.TO_NODE_ATTRIBUTE_TAG);
          reprPort = Integer.parseInt(portElement.getAttribute(XTNetwork.TO_PORT_ATTRIBUTE_TAG));
          visible = portElement.getAttribute(XTNetwork.VISIBLE_ATTRIBUTE_TAG).compareToIgnoreCase("true")==0;
          tooltip = portElement.getAttribute(XTNetwork.TOOLTIP_ATTRIBUTE_TAG);
          
          area = doc.findNodeByID(Integer.parseInt(reprID));
          BaseNodePort port = (BaseNodePort) area.getInputPorts().get(reprPort);
          cPort = new CollapsedNodePort(port, cn) ;
          cn.addCollapsedPort(port, true, visible, reprID, tooltip, reprPort);
          cn.getInputPorts().add(cPort);
      }
      cn.layoutPorts(true);
    }
    if (null != outputList) {
      iPorts = outputList.getChildNodes();
      for (int i = 0; i < iPorts.getLength(); i++) {
          portElement = (Element) iPorts.item(i);
          reprID = portElement.getAttribute(XTNetwork.TO_NODE_ATTRIBUTE_TAG);
          reprPort = Integer.parseInt(portElement.getAttribute(XTNetwork.TO_PORT_ATTRIBUTE_TAG));
          visible = portElement.getAttribute(XTNetwork.VISIBLE_ATTRIBUTE_TAG).compareToIgnoreCase("true")==0;
          tooltip = portElement.getAttribute(XTNetwork.TOOLTIP_ATTRIBUTE_TAG);
          
          area = doc.findNodeByID(Integer.parseInt(reprID));
          BaseNodePort port = (BaseNodePort) area.getOutputPorts().get(reprPort);
          cPort = new CollapsedNodePort(port, cn) ;
          cn.addCollapsedPort(port, false, visible, reprID, tooltip, reprPort);
          cn.getOutputPorts().add(cPort);
      }
      cn.layoutPorts(false);
    }
    
    // Links are built inside a collapse transaction, and the earlier flag is restored afterwards;
    // model link elements become PredictorLinks, elements with children become CollapsedLinks, and
    // the rest become BaseLinks.
    if(null != node && node.getNodeName().equals(XTNetwork.LINK_LIST_NODE_TAG)) {
      NodeList linkList = node.getChildNodes();
      
      BaseLink blink = null;
      boolean isCollapsing = doc.isCollapsing();
      doc.setCollapseTransaction(true);
        
      Element actualNode;
      for(int i = 0; i < linkList.getLength(); i++) {
        actualNode = (Element) linkList.item(i);
        if (actualNode.getNodeName().
                                    equals(XTNetwork.MODEL_LINK_NODE_TAG)) {
          PredictorLink pl = PredictorLink.buildLinkFromXML(actualNode, doc);
          doc.addObjectAtHead(pl);
          cn.addPredictorLink(pl);
          blink = null;
        } else {
            if(actualNode.hasChildNodes()) {
                blink = CollapsedLink.buildLinkFromXML(actualNode, doc);
            } else {
                blink = BaseLink.buildLinkFromXML(actualNode, doc);
            }
        }
         
        if (blink != null) {
          doc.addObjectAtHead(blink);
          cn.addInternalLink(blink);
        }
      }

      doc.setCollapseTransaction(isCollapsing);
      
      node = (Element) node.getNextSibling();
    }
    
    // Objects queued by storeForRemoval are taken off the document again by the outermost build,
    // including those from nested builds, which the outer ports still need to find.
    if (cnode == null)
      WorksheetDocument.removeTempObjects(doc);
    // The document is set last, once every member exists.
    cn.setDocument(doc);
    
    return(cn);
  }

  /**
   * No duplicate check is made, so adding a node twice stores it twice.
   */
  public void addNode(BaseNodeArea node) {
    nodes.addElement(node);
  }

  public void addInternalLink(JGoLink link) {
    links.addElement(link);
  }

  public void addPredictorLink(PredictorLink link) {
    modelLinks.addElement(link);
  }

  /**
   * Returns the contained node with the given id, searching contained
   * collapsed nodes recursively.
   */
  public BaseNodeArea getFlatNodeByID(int id) {
    // Nested groups match on their own ID before they are searched recursively; the first match in
    // member order wins.
    int length = nodes.size();
    BaseNodeArea node = null;
    for (int i = 0; i < length; i++){
      node = (BaseNodeArea) nodes.elementAt(i);
      if(node instanceof ActivityNodeArea) {
        if(node.getID() == id) {
          return(node);
        }
      } else if (node instanceof CollapsedNodeArea) {
        if(node.getID() == id) {
          return(node);
        } else {
          BaseNodeArea test = ((CollapsedNodeArea) node).getFlatNodeByID(id);
          if(null != test &&
             test.getID() == id) {
            return(test);
          }
        }
      }
    }

    return(null);
  }

  public BaseNodeArea getNodeAt(int i) {
    return ((BaseNodeArea) nodes.elementAt(i));
  }

  public JGoLink getInternalLinkAt(int i) {
    return ((JGoLink) links.elementAt(i));
  }

  /**
   * Null collections count as empty.
   */
  public int getNumberNodes() {
      if (nodes == null) return 0;
      return (nodes.size());
  }

  public int getNumberInternalLinks() {
      if (links == null) return 0;
      return (links.size());
  }

    /**
     * Returns the stored Point itself, so changing it changes this node's center point.
     */
    public Point getCenterPoint() {
        return (centerpoint);
    }

    public void setCenterPoint(Point p) {
        centerpoint = p;
    }

    public JGoImage getCrosshairs() {
      return(myCrosshairsImage);
    }
    
    /**
     * The ID comes from m_id, which defaults to -1.
     */
    public int getID() {
        return(m_id);
    }
    
    public void setID(int id) {
        m_id = id;
    }

    /**
     * Falls back to the default name when no custom icon is set.
     */
    public String getSmallIconName() {
        if(smallIcon != null) {
            return(smallIcon);
        }

        return(SMALL_ICON_NAME);
    }

    public String getLargeIconName() {
        if(largeIcon != null) {
            return(largeIcon);
        }

        return(LARGE_ICON_NAME);
    }
    
    /**
     * Show the help built into this object.
     */
    public void showHelp() {
        // A custom help file is opened only by the WinHelp manager, which shows its index; with
        // any other manager nothing is shown, and without a file the HELP_TOPIC topic is shown.
        String file = helpFile;

        if(file != null && !file.equals("")) {
            // look up the help topic
            HelpManager mgr = MinerApp.getHelpManager();

            if(mgr instanceof WinHelpManagerImpl) {
                WinHelpManagerImpl helpManager = new WinHelpManagerImpl(file);
                helpManager.showIndex();
            }
        } else {
            MinerApp.getHelpManager().showTopic(HELP_TOPIC);
        }
    }

  /**
   * This is to represent one of its parent's ports
   */
  public static class CollapsedNodePort extends BaseNodePort {
    /**
     * Represented port, always unwrapped to a real port by the two-argument constructor, so
     * wrappers of wrappers still point at the member's actual port.
     */
    private BaseNodePort m_representedPort = null;

    public CollapsedNodePort ( ) {
      super() ;
    }
    
    /**
     * Direction and single-port flags are taken from the represented port.
     */
    public CollapsedNodePort (BaseNodePort representedPort, JGoArea parent) {
      super(representedPort.isInput(), representedPort.isSingle(), parent);
      m_representedPort = representedPort instanceof CollapsedNodePort ?
          ((CollapsedNodePort) representedPort).getRepresentedPort() : representedPort;
    }
  
    /**
     * The copy's represented port is mapped through the copy environment, to match the copied
     * members.
     */
    public JGoObject copyObject(JGoCopyEnvironment env) {
      CollapsedNodePort port = (CollapsedNodePort)super.copyObject(env);
      port.m_representedPort = (BaseNodePort)env.get(m_representedPort);
      return(port);
    }
  
    public BaseNodePort getRepresentedPort() {
      return(m_representedPort);
    }
    
    /**
     * The group's stored override wins; otherwise the represented port supplies the text.
     */
    public String getToolTipText() {
      CollapsedNodeArea area = (CollapsedNodeArea)getNode();
      String tip = area.getPortToolTipText(m_representedPort);
      if(null == tip) {
        return(m_representedPort.getToolTipText());
      } else {
        return(tip);
      }
    }
  }  
}
