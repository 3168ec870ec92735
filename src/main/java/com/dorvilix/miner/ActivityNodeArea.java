/*
 * A worksheet graph node that draws an ActivityNodeModel and keeps its ports, port colours, label
 * and id in step with that model. The area registers as a change listener on its model: a state
 * change recolours the output ports from the engine's data-cache reply and repositions the
 * model-link ports, while any other change rebuilds the ports and reloads the icon. Model-link
 * PredictorPorts are created lazily beside the icon for models that import or export PMML, and are
 * shaded by whether a model is present. Copying, changes of owning document, serialization, and
 * building from node info or XML all go through the model, so that id, label and the engine-dirty
 * flag stay consistent.
 */
package com.dorvilix.miner;

import com.nwoods.jgo.JGoBrush;
import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoDocumentChangedEdit;
import com.nwoods.jgo.JGoImage;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoView;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

public class ActivityNodeArea extends BaseNodeArea implements
        ChangeListener,
        Serializable {
    /**
     * The backing model. Most methods dereference it without a null check, so initialize or
     * readObject must set it before the area is laid out or shown.
     */
    private ActivityNodeModel m_nodeModel;

    private JGoImage m_antiSplus = null;

    /**
     * Created on the first layout, and only when the model is PMMLImportable; otherwise it stays
     * null.
     */
    private PredictorPort m_modelLinkInputPort = null;

    /**
     * Created on the first layout, and only when the model is PMMLExportable; otherwise it stays
     * null.
     */
    private PredictorPort m_modelLinkOutputPort = null;

    /**
     * The model is stored and the listener registered before super.initialize builds the label,
     * icon and ports from the model's values; layoutChildren then places the model-link ports.
     */
    public void initialize(ActivityNodeModel nodeModel) {
        setNodeModel(nodeModel);
        nodeModel.addChangeListener(this);
        super.initialize(
            nodeModel.getLabelText(),
            nodeModel.getLargeIconName(),
            nodeModel.getNumInputs(),
            nodeModel.getNumOutputs());
        layoutChildren();
    }

    protected void adjustModelPortsLocation() {
        adjustModelPortLocation(true);
        adjustModelPortLocation(false);
    }

    /**
     * The input side tests only import capability and the output side tests only export
     * capability, so each call creates or moves at most one PredictorPort.
     */
    private void adjustModelPortLocation(boolean inputPort) {
        ActivityNodeModel model = getNodeModel();
        if (inputPort) {
            adjustModelPortLocation(
                inputPort,
                model instanceof PMMLImportable,
                false);
        } else {
            adjustModelPortLocation(
                inputPort,
                false,
                model instanceof PMMLExportable);
        }
    }

    /**
     * An import-capable model places its input port against icon spot 8, shifted left of the icon;
     * an export-capable model places its output port against spot 4, one pixel to the right. With
     * neither flag set, the method returns without doing anything.
     */
    void adjustModelPortLocation(
        boolean inputPort,
        boolean pmmlImportable,
        boolean pmmlExportable) {
        PredictorPort predPort =
            inputPort ? m_modelLinkInputPort : m_modelLinkOutputPort;
        // y_location grows by 10 for each visible regular port, so the model port sits below them.
        // For example, three visible inputs give 30, and an empty port list gives 10; when ports
        // exist but none is visible, or there is no icon, it stays 0.
        int y_location = 0;
        int x_offset = 1;
        int location = 8;
        ActivityNodeModel model = getNodeModel();
        boolean modelInput = true;
        boolean mustAdd = false;
        Vector ports = null;
        if (pmmlImportable) {
            ports = getInputPorts();
        } else if (pmmlExportable) {
            ports = getOutputPorts();
            location = 4;
            modelInput = false;
        } else {
            return;
        }

        // Create model port and add it to document if necessary
        if (predPort == null && modelInput == inputPort) {
            if (inputPort) {
                m_modelLinkInputPort = new PredictorPort(this, model);
            } else {
                m_modelLinkOutputPort = new PredictorPort(this, model);
            }
            predPort =
                inputPort ? m_modelLinkInputPort : m_modelLinkOutputPort;
            predPort.setValidDestination(inputPort);
            predPort.setValidSource(!inputPort);
            mustAdd = true;
        }

        JGoObject icon = getIcon();
        Point p = null;
        if (icon != null) {
            p = icon.getSpotLocation(location);
        }

        if (modelInput) {
            // place the input model port to the left of the icon
            x_offset = -((BaseNodePort.DEFAULT_RECTANGLE.width) + x_offset);
        }
        int numPorts = (ports == null) ? 0 : ports.size();
        if (numPorts > 0) {
            for (int i = 0; i < numPorts; i++) {
                JGoPort port = (JGoPort) ports.elementAt(i);
                if (port != null && isPortVisible(port) && (icon != null)) {
                    y_location += 10;
                }
            }
        } else {
            y_location += 10;
        }
        if (ports != null && predPort != null) {
            // The new port is added to the area only once, right after it is created; later
            // layouts just move it.
            if (mustAdd) {
                addObjectAtTail(predPort);
            }
            // Offsets from the icon's spot point: x_offset horizontally and 5 upward, with
            // y_location as the extra vertical offset.
            if (p != null) {
                predPort.setLocationOffset(
                    p.x + x_offset,
                    p.y - 5,
                    0,
                    y_location);
            } else
                predPort.setSpotLocation(location, this, location);
            XTNetwork.NodeInfo info = model.getNodeInfo();

            // On the import side, light gray means no stored model string (the model will be
            // supplied dynamically), and dark gray means a model string is already held.
            if (pmmlImportable) {
                boolean dynamicImportable =
                    (info.model == null || info.model.modelString == null);
                predPort.setBrush(
                    dynamicImportable
                        ? JGoBrush.lightGray
                        : JGoBrush.darkGray);
            } else if (pmmlExportable) {

                // The export port is dark only when there is something to export. For example, a
                // computed, non-importable node gets dark gray, but an importable node with no
                // model string stays light even after being computed.
                boolean dynamicImportable =
                    (model instanceof PMMLImportable)
                        && (info.model == null
                            || info.model.modelString == null);
                boolean staticImportable =
                    (model instanceof PMMLImportable)
                        && (info.model != null
                            && info.model.modelString != null);
                boolean emptyExportable =
                    !model.isComputed() && !staticImportable;
                predPort.setBrush(
                    (emptyExportable || dynamicImportable)
                        ? JGoBrush.lightGray
                        : JGoBrush.darkGray);
            } else {
                predPort.setBrush(JGoBrush.lightGray);
            }
        }
    }

    /**
     * returns the visual cue image for the current state
     */
    protected StateVisualCueImage getStateIcon() {
        return this.getNodeModel().getStateVisualCue();
    }

    /**
     * The model-link ports are placed relative to the icon, so they must be positioned after the
     * superclass has laid out the icon.
     */
    public void layoutChildren() {
        super.layoutChildren();
        adjustModelPortsLocation();
    }

    public PredictorPort getModelLinkInputPort() {
        return m_modelLinkInputPort;
    }

    public PredictorPort getModelLinkOutputPort() {
        return m_modelLinkOutputPort;
    }

    /**
     * Flag 1 restores the bounding rectangle on undo or redo, then re-runs stateChanged with the
     * current state so the cue image and port colours match; other flags go to the superclass.
     */
    public void changeValue(JGoDocumentChangedEdit e, boolean undo) {
        switch (e.getFlags()) {
            case 1 :

                setBoundingRect((Rectangle) e.getValue(undo));
                //	update the state visual cue image		
                stateChanged(new ChangeEvent(getNodeModel().getState()));
                break;
            default :
                super.changeValue(e, undo);
                break;
        }
    }

    public void stateChanged(ChangeEvent e) {
        // The top-left is saved so that, at the end, the node keeps its position while its size
        // may change.
        Point oldPoint = getTopLeft();
        Object source = e.getSource();

        // A state change adds the state cue, then colours each output port by asking the engine
        // whether that port index has cached data.
        if (source instanceof ActivityNodeState) {

            addStateVisualCue();

            WorksheetDocument doc = this.getDoc();
            // The current view's document is preferred over this area's own document whenever the
            // main frame exists and a view is current.
            WorksheetView view =
                (MinerApp.getMainFrame() != null)
                    ? MinerApp.getCurrentView()
                    : null;
            if (view != null) {
                doc = view.getDoc();
            }
            String nodeID = Integer.toString(this.getID());

            Vector outPorts = this.getOutputPorts();

            for (int i = 0; outPorts != null && i < outPorts.size(); i++) {
                {
                    BaseNodePort port = (BaseNodePort) outPorts.get(i);
                    Object obj = null;
                    if (doc != null) {
                        obj =
                            GuiMessageHandler.sendMessageToEngine(
                                doc.getWorksheetID(),
                                "",
                                "hasNodeDataCache",
                                new Object[] { nodeID, new Integer(i)});
                    }
                    // Anything other than a Boolean true, including no document or a null reply,
                    // counts as no cache and gives light gray.
                    boolean hasDataCache =
                        (obj != null
                            && obj instanceof Boolean
                            && ((Boolean) obj).booleanValue());
                    port.setBrush(
                        hasDataCache
                            ? JGoBrush.darkGray
                            : JGoBrush.lightGray);
                }
            }
            adjustModelPortsLocation();
        } else {
            // Any other change source is treated as a model change: the port counts are reconciled
            // and the large icon is reloaded.
            setPorts();
            loadIconImage(m_nodeModel.getLargeIconName(), false);
        }

        Dimension dim = getSize();

        setBoundingRect(oldPoint, dim);
        update();
    }

    /**
     * The copy gets its own copy of the model and listens to it. If the model copy throws, the
     * exception is printed and the copy is still laid out and returned.
     */
    public JGoObject copyObject(JGoCopyEnvironment env) {
        ActivityNodeArea newobj = (ActivityNodeArea) super.copyObject(env);
        ActivityNodeModel newmodel = null;
        if (newobj == null)
            return null;
        try {
            newmodel = getNodeModel().copy();
            newobj.setNodeModel(newmodel);
            newobj.adjustModelPortsLocation();
            newmodel.addChangeListener(newobj);
        } catch (Exception e) {
            e.printStackTrace();
            // ignore it
        }
        newobj.layoutChildren();
        return newobj;
    }

    /**
     * Rewrites the modelParent and executeAfter ids, which refer to nodes of the original
     * document, to the ids of their copies found through env. For example, a modelParent of "12"
     * whose node was copied as node 31 becomes "31". The field becomes null when there is no
     * original document, the node is not found, or that node was not copied; a non-numeric id
     * makes parseInt throw.
     */
    public void updateModelInfo(
        JGoCopyEnvironment env,
        ActivityNodeArea origCopy) {
        XTNetwork.NodeInfo info = getNodeInfo();

        WorksheetDocument origDoc = origCopy.getDoc();
        if (info.modelParent != null) {
            String tempModelParent = info.modelParent;
            info.modelParent = null;
            if (origDoc != null) {
                ActivityNodeArea origModelParentArea =
                    (ActivityNodeArea) origDoc.findFlatNodeByID(
                        Integer.parseInt(tempModelParent));
                if (origModelParentArea != null) {
                    ActivityNodeArea copyModelParentArea =
                        (ActivityNodeArea) env.get(origModelParentArea);
                    if (copyModelParentArea != null) {
                        info.modelParent =
                            Integer.toString(copyModelParentArea.getID());
                    }
                }
            }
        }

        // do the same for the execute-after node
        if (info.executeAfter != null) {
            String tempExecuteAfter = info.executeAfter;
            info.executeAfter = null;
            if (origDoc != null) {
                ActivityNodeArea origModelParentArea =
                    (ActivityNodeArea) origDoc.findFlatNodeByID(
                        Integer.parseInt(tempExecuteAfter));
                if (origModelParentArea != null) {
                    ActivityNodeArea copyModelParentArea =
                        (ActivityNodeArea) env.get(origModelParentArea);
                    if (copyModelParentArea != null) {
                        info.executeAfter =
                            Integer.toString(copyModelParentArea.getID());
                    }
                }
            }
        }
    }

    /**
     * Only the first placement into a WorksheetDocument of a node whose id is still -1 assigns an
     * id, relabels it, binds the model to the document and marks the engine network dirty; removal
     * from a document marks it dirty unless the document is collapsing.
     */
    protected void ownerChange(Object oldOwner, Object newOwner) {
        if (oldOwner == null && newOwner != null && newOwner instanceof WorksheetDocument) {
            if (getNodeModel().getID() == -1)
                {
                WorksheetDocument doc = (WorksheetDocument) newOwner;
                int id = doc.getNextNodeID();
                if (id != -1) {
                    getNodeModel().setID(id);

                    // strip a trailing "(<number>)" before appending the new ID
                    String name = this.getText();
                    if (name.endsWith(")")){
	        			try {
	        				int openParen = name.lastIndexOf("(");
	        				int closeParen = name.lastIndexOf(")");
	        				Integer.parseInt(name.substring(openParen+1, closeParen));
	        				if(openParen > 0)
	        					name = name.substring(0, openParen);
	        			} catch (Exception e) { }
	        		}
	        		if(!name.endsWith(" "))
	        			name += " ";
	        		String label = name + "(" + Integer.toString(this.getID()) + ")";
                    // setText also copies the label into the model and marks the document's engine
                    // network dirty.
                    setText(label);
                }
                getNodeModel().setDocument((WorksheetDocument) newOwner);
                doc.setEngineNetworkDirty();
            }
        } else if (oldOwner != null && newOwner == null) {
            WorksheetDocument doc = (WorksheetDocument) oldOwner;
            if (!doc.isCollapsing()) {
                doc.setEngineNetworkDirty();
            }
        }
    }

    /**
     * The returned info carries the area's current top-left as its x and y.
     */
    public XTNetwork.NodeInfo getNodeInfo() {
        XTNetwork.NodeInfo ret = m_nodeModel.getNodeInfo();

        // Get the node location in its document
        Point point = getTopLeft();
        ret.x = point.x;
        ret.y = point.y;

        return ret;
    }

    /**
     * Only the model is written for this class's own fields. The PredictorPort fields come back
     * null and are created again by the next layout.
     */
    private void writeObject(java.io.ObjectOutputStream out)
        throws IOException {
        out.writeObject(getNodeModel());
    }

    private void readObject(java.io.ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        setNodeModel((ActivityNodeModel) in.readObject());
    }

    /**
     * The info's nodeID must parse as an int. The model class is chosen from guiClass, the id is
     * set before initialize, and the node is placed at the info's x and y.
     */
    public static ActivityNodeArea buildActivityNodeFromInfo(XTNetwork.NodeInfo info)
        throws
            InvocationTargetException,
            ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException,
            InstantiationException {
        if (info == null) {
            throw new IllegalArgumentException("Node could not be created.");
        }
        ActivityNodeArea area = new ActivityNodeArea();
        ActivityNodeModel model = null;

        int id = Integer.parseInt(info.nodeID);
        String modeltype = info.guiClass;

        model = ActivityNodeModel.createActivityNodeModel(modeltype, info);
        model.setID(id);
        area.initialize(model);
        // setTopLeft() to set node location
        area.setTopLeft(info.x, info.y);
        return area;
    }

    public static ActivityNodeArea buildActivityNodeFromXML(Element elt)
        throws
            InvocationTargetException,
            ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException,
            InstantiationException {
        // XML is first converted into NodeInfo, so both build paths share the same checks.
        XTNetwork.NodeInfo info = new XTNetwork.NodeInfo();
        info.convertFromXML(elt);
        return buildActivityNodeFromInfo(info);
    }

    /**
     * Reconciles the port lists with the model's numInputs and numOutputs, where -1 inputs means a
     * single multi-link port. For example, two inputs with numInputs -1 are both removed and one
     * multi port is added, and a lone multi port with numInputs 3 is removed and three ports are
     * added. Any exception is printed and the final layout is skipped.
     */
    public void setPorts() {
        int existInputs = getInputPorts().size();
        int existOutputs = getOutputPorts().size();

        try {
            int numInputs = getNodeModel().getNodeInfo().numInputs;
            int numOutputs = getNodeModel().getNodeInfo().numOutputs;

            if (existInputs == 1) {
                BaseNodePort port = (BaseNodePort) getInputPorts().get(0);
                // A lone non-single (multi-link) port is dropped when the model now asks for a
                // fixed count, so that the add loop starts from zero.
                if (!port.isSingle() && numInputs != -1) {
                    getInputPorts().removeElementAt(0);
                    removeObject(port);
                    existInputs = 0;
                }
            }

            if (existInputs < numInputs) {
                // add ports
                for (int i = existInputs; i < numInputs; i++)
                    addPort(true);
            } else if (existInputs > numInputs) {
                // remove ports
                int limit = (numInputs > 0) ? numInputs : 0;
                for (int i = existInputs - 1; i >= limit; i--) {
                    JGoPort port = (JGoPort) getInputPorts().get(i);
                    getInputPorts().removeElementAt(i);
                    removeObject(port);
                }
                if (numInputs == -1) {
                    BaseNodePort multiPort =
                        new BaseNodePort(true, false, this);
                    getInputPorts().addElement(multiPort);
                }
            }

            if (existOutputs < numOutputs) {
                // add ports
                for (int i = existOutputs; i < numOutputs; i++)
                    addPort(false);
            } else if (existOutputs > numOutputs) {
                // remove ports
                for (int i = existOutputs - 1; i >= numOutputs; i--) {
                    JGoPort port = (JGoPort) getOutputPorts().get(i);
                    getOutputPorts().removeElementAt(i);
                    removeObject(port);
                }
            }
            layoutChildren();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getToolTipText() {
        return m_nodeModel.getToolTipText();
    }

    /**
     * The double-click is handled by the current state object, and the event is always reported as
     * consumed.
     */
    public boolean doMouseDblClick(
        int modifiers,
        Point dc,
        Point vc,
        JGoView view) {
        m_nodeModel.getState().onDoubleClick(m_nodeModel);
        return true;
    }

    private void setNodeModel(ActivityNodeModel nodeModel) {
        m_nodeModel = nodeModel;
    }

    public ActivityNodeModel getNodeModel() {
        return m_nodeModel;
    }

    // forwarded to the node model
    public int getID() {
        return m_nodeModel.getID();
    }

    public void setID(int id) {
        m_nodeModel.setID(id);
    }

    // keeps the model label in sync with the node text
    public void setText(String s) {
        super.setText(s);
        getNodeModel().setLabelText(s);

        WorksheetDocument doc = getDoc();
        if (doc != null) {
            doc.setEngineNetworkDirty();
        }
    }

}
