/*
 * Models the GUI side of an S-PLUS script activity node: it builds a default DOM description that
 * names this class and SplusScriptEngineNode as GUI and engine classes, keeps the script in the
 * "function" property, and opens the shared script dialog. Property validation requires the
 * connected input count to fit the declared count and the script to be nonempty. showView asks the
 * engine node for its cached text and graph output. It opens a text window and one graph window
 * per usable graph cache, and falls back to the inherited view only when nothing was shown.
 */
package com.dorvilix.miner;

import com.dorvilix.gdevice.SCanvas;
import com.dorvilix.gdevice.SCanvasAWT;
import com.dorvilix.gdevice.SGraphicsDevice;
import com.dorvilix.gdevice.SGraphicsDeviceReceiver;
import com.dorvilix.gdevice.XML;
import com.dorvilix.miner.graph.CanvasTabbedPane;
import com.dorvilix.miner.graph.GraphFrame;
import com.dorvilix.splus.graph.GraphColorsDialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ActivityNodeModel for S-PLUS Script node.
 */
public class SplusScriptNodeModel extends ActivityNodeModel
{
  /**
   * Construct from element.
   * @param elt the element.
   */
  public SplusScriptNodeModel(Element elt) {
    super(elt);
  }

  /**
   * Construct from information.
   * @param elt the information
   */
  public SplusScriptNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);
  }

  /**
   * Construct from script.
   * @param script the script
   */
  public SplusScriptNodeModel(String script) {
    // The default element declares one input and one output; if building it fails, null is passed
    // to the superclass.
    super(buildDefaultElement());
    try {
      // The script is stored under "function", the same key isPropertiesValid reads; a failure
      // here is only printed, so the node still exists without a script.
      XTProps props = new XTProps();
      props.set("function", script);
      setXTProps(props);
    }
    catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * Show the S-PLUS Script properties dialog for this node.
   * @param modality true if dialog should be modal.
   */
  public void showPropertiesDialog(boolean modality) {
    // One dialog instance serves every script node; show binds it to this node.
    NodeDialog dialog = SplusScriptDialog.getInstance();
    dialog.setModal(modality);
    dialog.show(this);
  }

  /**
   * Override validation of input connections; any input connections are
   * accepted for an S-PLUS script.
   * @return <code>true</code> if inputs are valid.
   */
  public boolean isInputValid() {
    return true;
  }

  /**
   * Override validation of properties, since a zero-input node is acceptable.
   * @return <code>true</code> if properties are valid.
   */
  public boolean isPropertiesValid() {
    // A model with no input list is never valid.
    if (m_inputs == null) return false;
    int total = getNumInputs();
    int actual = m_inputs.size();
    // A declared count of -1 accepts any nonzero number of inputs, so 3 inputs pass and 0 fail;
    // any other declared count must match exactly, so a count of 1 with 2 inputs fails.
    if ((total == -1 && actual == 0) ||
        (total != -1 && actual != total)) {
      return false;
    }
    return (getXTProps().getValue("function").length() > 0);
  }
  
  /**
   * For stored text or graph output, display it in separate windows.
   * Otherwise, use the default view.
   * @param frame the parent frame
   */
  public void showView(Frame frame) {
    // The flag defaults to true, so nodes without the property still use the separate output
    // windows.
    if (!getXTProps().getBoolean("storeOutputForView",true)) {
      super.showView(frame);
      return;
    }
    
    // Set whenever a text window, graph window or graph error dialog is shown; it decides whether
    // the inherited view is needed at the end.
    boolean hasCaches = false;
    
    try {
      //Text output
      XTProps textOutputCache = (XTProps) sendMessageToEngine("getNodeCacheXTProps", 
        new Object[]{"textOutput"});
      if (textOutputCache != null) {
        String text = textOutputCache.getValue("asciiTextOutput");
        // Empty text counts as no text output, so no empty window is opened.
        if ((text != null) && (text.length() != 0)) {
          TextFrame textFrame = new TextFrame(this.getLabelText(), text);
          textFrame.show();
          hasCaches = true;
        } 
        else {
          textOutputCache = null;
        }
      }
      
      //Graph output
      Object [] graphCacheNames = 
        ((Set) sendMessageToEngine("getNodeCacheNames", new Object[]{})).toArray();
      String curCacheName = null;
      
      XTProps graphOutputCache = null;
      String spjStr = null;
      ByteArrayInputStream inStr = null;
      Vector canvasVec = null;
      for (int i = 0; i < graphCacheNames.length; i++) {
        curCacheName = (String) graphCacheNames[i];
        // Only caches whose names begin with "graphOutput" hold graphs; the text cache and any
        // others are skipped.
        if (curCacheName.startsWith("graphOutput")) {
          graphOutputCache = (XTProps) sendMessageToEngine("getNodeCacheXTProps", 
            new Object[]{graphCacheNames[i]});
          if (graphOutputCache == null) {
            // A missing graph cache still counts as shown, because the error dialog takes the
            // place of the view.
            hasCaches = true;
            AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(), "An error occurred retrieving a stored graph.\n\n"
                + "This may indicate an XML parsing error due to\na very large number of points in the graph.\n"
                + "Decreasing the number of points may fix the problem.\n\n"
                + "See the log file for additional information.");
          }
          else {
            spjStr = graphOutputCache.getValue("spjGraphOutput");
            if ((spjStr == null) || (spjStr.length() == 0)) {
              graphOutputCache = null;
            }
            else {

              //call the XML SCanvas vector deserializer
              //first convert the string to a byte array input stream
              inStr = new ByteArrayInputStream(spjStr.getBytes("UTF-8"));
              //create a scanvas vector by deserializing the string
              
              canvasVec = XML.readCanvasVectorFromXML(inStr);
              
              // The byte stream holds the whole UTF-8 encoded XML, so it is closed once parsing
              // returns.
              inStr.close();
              
              //Remove any canvases that have no commands
              if (canvasVec != null) {
                // The loop runs from the end so that removing an element does not shift the
                // indexes still to be visited.
                for (int k = canvasVec.size() - 1; k >= 0; k--) {
                  SCanvasAWT canvas = (SCanvasAWT) canvasVec.elementAt(k);
                  if (canvas.getNumberCommands() == 0) {
                    canvasVec.remove(k);
                  }
                }
              }
              
              // If every canvas was empty, nothing is opened for this cache.
              if ((canvasVec == null) || (canvasVec.size() == 0)) {
                graphOutputCache = null;
              }
              else {
                // The first canvas becomes the frame's main display, and later canvases become
                // extra tabs.
                SCanvas firstCanvas = SCanvas.createSCanvas(
                  (SCanvasAWT) canvasVec.get(0));
                
                // Every canvas from one cache is added to this single 520 by 390 device, so the
                // color scheme set below applies to all of them.
                SGraphicsDevice graphDevice = 
                  SGraphicsDeviceReceiver.getSGraphicsDeviceFactory().createGraphicsDevice(
                    new Dimension(520, 390), false);
                graphDevice.addCanvas(firstCanvas);
                
                // The application icon is used only when a main frame exists; otherwise null is
                // passed.
                GraphFrame graphFrame = new GraphFrame(firstCanvas, this.getLabelText(),
                  MinerApp.getMainFrame() == null ? null : MinerApp.getMainFrame().getAppIcon(),
                  MinerApp.getNextWindowLocation());
                if (canvasVec.size() > 1) {
                  CanvasTabbedPane tabbedPane = graphFrame.getCanvasTabbedPane();
                  SCanvas curCanvas = null;
                  for (int j = 1; j < canvasVec.size(); j++) {
                    curCanvas = SCanvas.createSCanvas((SCanvasAWT) canvasVec.get(j));
                    graphDevice.addCanvas(curCanvas);
                    tabbedPane.addCanvasTab(curCanvas);
                  }
                }
                // If no standard color scheme is loaded yet, the scheme update is evaluated first
                // so the default scheme read next is filled in.
                if (GraphColorsDialog.getStandardColorSchemeSize() == 0) {
                  MinerApp.eval("java.colorscheme.update.java()");
                }
                graphDevice.setColorScheme(
                  GraphColorsDialog.getDefaultColorScheme());
                graphFrame.show();
                hasCaches = true;
              }
            }
          }
        }
      }
      // Only when neither text nor graph output produced a window or dialog does the inherited
      // view run.
      if (!hasCaches)
        super.showView(frame);
    }
    catch (Exception x) {
      // Any failure is only printed, and the inherited view is not shown as a fallback.
      x.printStackTrace();
    }
  }
  
  // Build default element
  private static final Element buildDefaultElement() {
    Element activityNode = null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = factory.newDocumentBuilder();
      Document doc = docBuilder.newDocument();
      // A fresh, detached document is enough here, since only the element is handed on to the
      // superclass constructor.
      activityNode = doc.createElement(XTNetwork.ACTIVITY_NODE_NODE_TAG);
      activityNode.setAttribute(XTNetwork.GUI_CLASS_ATTRIBUTE_TAG, 
        "com.dorvilix.miner.SplusScriptNodeModel");
      activityNode.setAttribute(XTNetwork.ENGINE_CLASS_ATTRIBUTE_TAG,
        "com.dorvilix.miner.SplusScriptEngineNode");
      activityNode.setAttribute(XTNetwork.NUM_INPUTS_ATTRIBUTE_TAG,  "1");
      activityNode.setAttribute(XTNetwork.NUM_OUTPUTS_ATTRIBUTE_TAG,  "1");
      
      // append display info
      Element displayInfo = doc.createElement(XTNetwork.DISPLAY_INFO_NODE_TAG);
      // Display info holds the label text and the icon file names used to draw the node.
      activityNode.appendChild(displayInfo);
      displayInfo.setAttribute(XTNetwork.DEFAULT_LABEL_TEXT_ATTRIBUTE_TAG, "S-PLUS Script");
      displayInfo.setAttribute(XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG, "S-PLUS Script");
      displayInfo.setAttribute(XTNetwork.SMALL_ICON_ATTRIBUTE_TAG,  
        "splus_letters_small.gif");
      displayInfo.setAttribute(XTNetwork.LARGE_ICON_ATTRIBUTE_TAG,  
        "splus_letters_large.gif");
    }
    catch (Exception x) {
      x.printStackTrace();
    }
    return activityNode;
  }
}
