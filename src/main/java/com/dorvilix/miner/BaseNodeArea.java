package com.dorvilix.miner;

import com.dorvilix.miner.dndtree.DragOverData;
import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoImage;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoObjectSimpleCollection;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoView;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**
 * Some kind of icon in a flowchart diagram.
 */
public abstract class BaseNodeArea
    extends JGoArea
    implements Transferable, DragOverData
{
    public static final Dimension DEFAULT_SIZE = new Dimension( 35, 35 );
    public static final Point DEFAULT_POINT = new Point();
    public static DataFlavor nodeFlavor = setDataFlavor();
    protected StateVisualCueImage m_stateVisualCue = null;

    /**
     * This constructor is used by the JGoCloner when copying this object, and
     * should not be used otherwise. The cloner will initialize the actual
     * contents.
     */
    public BaseNodeArea()
    {
        // no-op
    }

    /**
     * Creates a node with an icon, an optional label and the given ports.
     * 
     * @param labelText Text string to use as the label of the box.
     * @param imageName File name of the image to use.
     * @param numInputs Number of input ports.
     * @param numOutputs Number of output ports.
     */
    public BaseNodeArea( String labelText, String imageName, int numInputs, int numOutputs )
    {
        initialize(labelText, imageName, numInputs, numOutputs);
    }

    public void initialize( String labelText, String imageName, int numInputs, int numOutputs )
    {
        setSelectable( false );
        setGrabChildSelection( true );
        setDraggable( true );
        setResizable( false ); 
        // Resize handles are set up here even though resizing is off; handleResize and
        // geometryChange rely on them when a subclass enables it.
        set4ResizeHandles( true ); 

        m_icon = new JGoImage( DEFAULT_POINT, DEFAULT_SIZE );
        // The image is loaded before the bounds are forced, so the icon always ends up at the
        // default size whatever the image measures.
        loadIconImage( imageName, true );
        m_icon.setBoundingRect( DEFAULT_POINT, DEFAULT_SIZE );
        m_icon.setSelectable( false );
        addObjectAtTail( m_icon );

        // With a null label the node has no label and getText returns an empty string.
        if ( labelText != null )
            m_label = new BaseNodeLabel( labelText, this );
        createPorts( numInputs, true );
        createPorts( numOutputs, false );
        // Ports and label must exist before layout, and layout must precede setTopLeft so the
        // children move with the area.
        layoutChildren();
        setTopLeft( DEFAULT_POINT );
    }

    public void setBoundingRect(int x, int y, int width, int height) {
    	Dimension minSize = getMinimumSize();
    	height = Math.max(height, minSize.height);
    	width = Math.max(width, minSize.width);
    	super.setBoundingRect(x,y,width,height);
    	
    	// update the cached hit-test rectangle
    	int extraWidth = 2 * BaseNodePort.DEFAULT_RECTANGLE.width;
    	// The hit-test rectangle is widened by one port width on each side so that clicks on ports
    	// hanging outside the node still hit it; with 8-pixel ports a 35-wide node at x=10 tests x
    	// from 2 to 52.
    	myHitTestRect = new Rectangle(x-BaseNodePort.DEFAULT_RECTANGLE.width, y, width+extraWidth, height);
    }
    
    public boolean isPointInObj(Point pnt) {
    	// Uses only the cached rectangle, so it stays stale until setBoundingRect runs again.
    	return myHitTestRect.contains(pnt.x, pnt.y);
    }

        
    /**
     * A negative input count makes one multi-link input port, a positive count makes that many
     * single-link inputs, and zero makes none; output counts of zero or less make no outputs. Each
     * port adds itself to this area on construction.
     */
    protected void createPorts( int numPorts, boolean input )
    {
        if ( input )
        {
            JGoPort inputPort = null;
            if ( m_InputPorts == null )
                m_InputPorts = new Vector();
            if ( numPorts < 0 )
            {
                inputPort = new BaseNodePort( true, false, this );
                m_InputPorts.addElement( inputPort );
            }
            else if ( numPorts != 0 )
            {
                for ( int i = 0; i < numPorts; i++ )
                {
                    inputPort = new BaseNodePort( true, true, this );
                    m_InputPorts.addElement( inputPort );
                }
            }
        }
        else
        {
            JGoPort outputPort = null;
            if ( m_OutputPorts == null )
                m_OutputPorts = new Vector();
            if ( numPorts > 0 )
            {
                for ( int i = 0; i < numPorts; i++ )
                {
                    outputPort = new BaseNodePort( false, false, this );
                    m_OutputPorts.addElement( outputPort );
                }
            }
        }
    }

    public static DataFlavor setDataFlavor()
    {
        // Evaluated once in the static initializer, so nodeFlavor is fixed for the life of the
        // class.
        return WorksheetDocument.getStandardDataFlavor();
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        DataFlavor[] fl = new DataFlavor[ 1 ];
        fl[ 0 ] = nodeFlavor;
        return fl;
    }

    public boolean isDataFlavorSupported( DataFlavor flavor )
    {
        return flavor.equals( nodeFlavor );
    }

    public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException
    {
        // The node itself is the transfer payload, so receivers get this live object, not a copy.
        if ( flavor.equals( nodeFlavor ) )
            return this;
        else
            throw new UnsupportedFlavorException( flavor );
    }

    /**
     * Returns null instead of throwing for any unreadable transfer, an empty collection, or a
     * first object that is not a node; later objects in a collection are ignored.
     */
    public static BaseNodeArea convertTransferToArea( Transferable transfer )
    {
        try
        {
            // prefer the local JVM flavor when the transfer supports it
            boolean local = transfer.isDataFlavorSupported( WorksheetDocument.getLocalJVMDataFlavor() );
            Object obj = local ? transfer.getTransferData( WorksheetDocument.getLocalJVMDataFlavor() ) : transfer
                    .getTransferData( WorksheetDocument.getStandardDataFlavor() );

            if ( obj instanceof BaseNodeArea )
            {
                return (BaseNodeArea) obj;
            }
            if ( !(obj instanceof JGoObjectSimpleCollection) )
                return null;

            // a JGoSelection is also a JGoObjectSimpleCollection
            JGoObjectSimpleCollection sel = (JGoObjectSimpleCollection) obj;
            JGoListPosition pos = sel.getFirstObjectPos();
            if ( pos == null )
                return null;
            // only the first object is used
            JGoObject firstobj = sel.getObjectAtPos( pos );
            if ( !(firstobj instanceof BaseNodeArea) )
                return null;
            return (BaseNodeArea) firstobj;
        }
        catch ( Exception e )
        {
            e.printStackTrace(); // ignore
            return null;
        }
    }


    public void setCurrentEffect(int eff) { m_currentEffect = eff; }
    public int getCurrentEffect() { return m_currentEffect; }

    /**
     * The label goes to the head and icon and ports to the tail, so the label is drawn beneath
     * them; the port vectors of the copy keep the original order so port indexes still match.
     */
    public void copyChildren( JGoArea newarea, JGoCopyEnvironment env )
    {
        BaseNodeArea newobj = (BaseNodeArea) newarea;

        if ( m_icon != null )
        {
            newobj.m_icon = (JGoImage) m_icon.copyObject( env );
            newobj.addObjectAtTail( newobj.m_icon );
        }
        if ( m_label != null )
        {
            newobj.m_label = (JGoText) m_label.copyObject( env );
            newobj.addObjectAtHead( newobj.m_label );
        }
        if ( m_InputPorts != null )
        {
            newobj.m_InputPorts = new Vector( m_InputPorts.size() );
            for ( int i = 0; i < m_InputPorts.size(); i++ )
            {
                newobj.m_InputPorts.add( ((JGoPort) m_InputPorts.elementAt( i )).copyObject( env ) );
                newobj.addObjectAtTail( (JGoObject) newobj.m_InputPorts.elementAt( i ) );
            }
        }
        if ( m_OutputPorts != null )
        {
            newobj.m_OutputPorts = new Vector( m_OutputPorts.size() );
            for ( int i = 0; i < m_OutputPorts.size(); i++ )
            {
                newobj.m_OutputPorts.add( ((JGoPort) m_OutputPorts.elementAt( i )).copyObject( env ) );
                newobj.addObjectAtTail( (JGoObject) newobj.m_OutputPorts.elementAt( i ) );
            }
        }
    }

    protected StateVisualCueImage getStateIcon()
    {
        return null;
    }

    /**
     * Subclasses decide the cue through getStateIcon; when it returns null any old cue has already
     * been removed and none replaces it.
     */
    public void addStateVisualCue()
    {
        Point loc = null;
        // Remove the old visual cue first, keeping its location,
        // so it is not left behind when the new one is added.
        if ( m_stateVisualCue != null )
        {
            loc = m_stateVisualCue.getLocation();
            removeObject( m_stateVisualCue );
        }

        m_stateVisualCue = getStateIcon();
        if ( m_stateVisualCue == null )
            return;
        if ( loc != null )
            m_stateVisualCue.setLocation( loc );

        // if there is no main icon, place the cue relative to the whole node
        boolean gotIcon = (getIcon() == null ? false : true);
        // Visibility is set before and after adding and after positioning, so the cue never
        // appears unplaced and stays hidden when there is no icon.
        m_stateVisualCue.setVisible( gotIcon );
        addObjectAtTail( m_stateVisualCue );
        m_stateVisualCue.setVisible( gotIcon );
        if ( gotIcon )
            m_stateVisualCue.setSpotLocation( 6, getIcon(), 3 );
        else
            m_stateVisualCue.setSpotLocation( 6, this, 3 );

        m_stateVisualCue.setVisible( gotIcon );
    }

    // call this whenever the box or its main icon are changed
    // to update the anchoring and positions of the child objects
    public void layoutChildren()
    {
        // place the icon first
        if ( m_icon != null )
        {
            // The icon is pinned to the area and reset to DEFAULT_SIZE on every layout, which
            // undoes any scaling done in geometryChange.
            m_icon.setSpotLocation( 2, this, 2 );
            m_icon.setSize( DEFAULT_SIZE );
            // place the label relative to the icon
            if ( m_label != null )
                m_label.setSpotLocation( 2, m_icon, 6 );
        }
        // no icon: place the label relative to the box
        else if ( m_label != null )
        {
            m_label.setSpotLocation( 6, this, 6 );
        }

        // The state cue is rebuilt on every layout, so layoutChildren always swaps it for a fresh
        // one from getStateIcon.
        addStateVisualCue();
        layoutPorts( true );
        layoutPorts( false );
    }

    /**
     * Set the location of the ports along the side of the node.
     * 
     * @param input
     */
    protected void layoutPorts( boolean input )
    {
        Vector ports = input ? m_InputPorts : m_OutputPorts;
        // Inputs use the icon's spot 8 side and outputs spot 4, matching the to-spot and from-spot
        // set on the ports.
        int location = (input) ? 8 : 4;
        int y_location = 0;

        int x_offset = 1;
        for ( int i = 0; ports != null && i < ports.size(); i++ )
        {
            JGoPort port = ((JGoPort) ports.elementAt( i ));
            if ( port != null )
            {
                // Only the first input sets the offset, moving inputs left by port width plus one
                // so they sit outside the icon; outputs keep an offset of one.
                if ( i == 0 && input )
                    x_offset = -(port.getWidth() + x_offset);
                if ( !isPortVisible( port ) )
                {
                    // Hidden ports are taken out of the area but stay in the vector, so port
                    // indexes used for tooltips do not shift.
                    if ( findObject( port ) != null )
                        removeObject( port );
                }
                else
                {
                    JGoObject icon = getIcon();
                    if ( findObject( port ) == null )
                        addObjectAtTail( port );
                    if ( icon != null )
                    {
                        Point p = icon.getSpotLocation( location );
                        // NOTE: this is not a uniform layout of ports
                        int increment = 10;
                        port.setLocationOffset( p.x + x_offset, p.y - 5, 0, y_location );
                        // Ports are stacked 10 pixels apart from the icon spot, five pixels above
                        // it for the first.
                        y_location += increment;
                    }

                    else
                        port.setSpotLocation( location, this, location );
                }
            }
        }
    }

    /**
     * Indicates whether the specificed port should be added to the node. By default, the port is always added.
     * 
     * @param port
     * @return <code>true</code>
     */
    protected boolean isPortVisible( JGoPort port )
    {
        return true;
    }

    /**
     * Override superclass method to handle resizes only specially if possible
     */
    public void geometryChange( Rectangle prevRect )
    {
        {
            // A pure move keeps the superclass behaviour; only a size change rescales the icon.
            if ( getWidth() == prevRect.width && getHeight() == prevRect.height )
            {
                super.geometryChange( prevRect );
                return;
            }
        }

        // if the image has been scaled, adjust it
        if ( m_icon != null )
        {
            int oldw = m_icon.getWidth();
            int oldh = m_icon.getHeight();
            // Guards the division below against a zero-width icon.
            if ( oldw <= 0 )
                oldw = 1; // not set yet
            double ratio = ((double) oldh) / oldw;
            int iconw = getWidth();
            int iconh = getHeight();
            if ( m_InputPorts != null && m_InputPorts.size() > 0 )
                iconw -= ((JGoPort) m_InputPorts.elementAt( 0 )).getWidth();
            if ( m_OutputPorts != null && m_OutputPorts.size() > 0 )
                iconw -= ((JGoPort) m_OutputPorts.elementAt( 0 )).getWidth();
            if ( m_label != null )
                iconh -= m_label.getHeight();
            // The icon keeps its aspect ratio within the area minus one input and one output port
            // width and the label height; for example a 2:1 tall icon in a 40x100 space becomes
            // 40x80.
            double maxratio = ((double) iconh) / iconw;
            if ( ratio < maxratio ) // width is maximum
            {
                iconh = (int) Math.rint( ratio * iconw );
            }
            else
            // height is maximum
            {
                iconw = (int) Math.rint( iconh / ratio );
            }
            m_icon.setSize( iconw, iconh );
        }

        // must do this even if above do nothing
        layoutChildren();
    }

    /**
     * Return the minimum size of the icon.
     * 
     * @return The minimum icon size.
     */
    public Dimension getMinimumIconSize()
    {
        return new Dimension( 20, 20 );
    }

    /**
     * Port widths are subtracted here, unlike the space given to the icon in geometryChange.
     */
    public Dimension getMinimumSize()
    {
        int w = 0;
        int h = 0;
        // account for the ports and the label
        if ( m_InputPorts != null && m_InputPorts.size() > 0 )
            w -= ((JGoPort) m_InputPorts.elementAt( 0 )).getWidth();
        if ( m_OutputPorts != null && m_OutputPorts.size() > 0 )
            w -= ((JGoPort) m_OutputPorts.elementAt( 0 )).getWidth();

        if ( m_label != null )
            h += m_label.getHeight();

        Dimension minIconSize = getMinimumIconSize();
        w += minIconSize.width;
        h += minIconSize.height;

        return new Dimension( w, h );
    }


    /**
     * Override superclass method to make sure scaling and centering is always consistent
     */
    protected Rectangle handleResize( Graphics2D g, JGoView view, Rectangle prevRect, Point newPoint,
            int whichHandle, int event, int minWidth, int minHeight )
    {
        Dimension minSize = getMinimumSize();
        Rectangle newRect = super.handleResize( g, view, prevRect, newPoint, whichHandle, event, minSize.width,
                minSize.height );
        // Only event 2 applies the new bounds; the rectangle is consumed here and null is
        // returned.
        if ( event == 2 )
            setBoundingRect( newRect );

        return null;
    }

    public boolean doMouseClick( int modifiers, Point dc, Point vc, JGoView view )
    {
        JGoText lab = getLabel();
        if ( lab == null )
            return false;
        if ( lab.isEditable() && lab.isEditOnSingleClick() )
        {
            JGoObject obj = view.pickDocObject( dc, false );
            // Edits start only when the click picked the label itself in a modifiable layer.
            if ( obj == lab && obj.getLayer() != null && obj.getLayer().isModifiable() )
            {
                lab.doStartEdit( view, vc );
                return true;
            }
        }
        return false;
    }

    /**
     * This call is an interface to addPort() in the subclasses since it is not inherited. Primarily used in resizing of
     * the activity node.
     * 
     * @param input
     */
    public JGoPort addPort( boolean input )
    {
        BaseNodePort port = null;
        if ( input )
        {
            port = new BaseNodePort( true, true, this );
            getInputPorts().addElement( port );
        }
        else
        {
            port = new BaseNodePort( false, false, this );
            getOutputPorts().addElement( port );
        }
        layoutChildren();
        return port;
    }

    public void forceOwnershipChange( Object oldOwner, Object newOwner )
    {
        ownerChange( oldOwner, newOwner );
    }

    public WorksheetDocument getDoc()
    {
        return (WorksheetDocument) getDocument();
    }

    public JGoText getLabel()
    {
        return m_label;
    }

    public JGoObject getIcon()
    {
        return m_icon;
    }

    public Vector getInputPorts()
    {
        return m_InputPorts;
    }

    public Vector getOutputPorts()
    {
        return m_OutputPorts;
    }

    /**
     * Returns the text contained in the label.
     * 
     * @return The text as a String.
     */
    public String getText()
    {
        if ( getLabel() != null )
        {
            String str = getLabel().getText();
            return str;
        }
        else
            return "";
    }

    /**
     * Sets the text contained in the label.
     * 
     * @param s String to display for the label.
     */
    public void setText( String s )
    {
        if ( getLabel() != null )
            getLabel().setText( s );
    }

    /**
     * Attemps to load a new image for this node.
     * 
     * @param fileName File name of the image.
     * @param wait Load the image and do not return until it is done.
     */
    public void loadIconImage( String fileName, boolean wait )
    {
        // In headless mode no image is loaded and the icon stays empty.
        if( !MinerApp.isHeadless() ) {
        		m_icon.loadImage(MinerApp.getResourceManager().findImageFile(fileName),wait);
        }
    }

    /**
     * method for renaming the node object.
     */
    public void rename()
    {
        // Requires a label; a node created without label text fails here.
        getLabel().doStartEdit( MinerApp.getCurrentView(), getLabel().getSpotLocation( 0 ) );
    }

    public String toString()
    {
        return getText();
    }

    /**
     * Returns the identifer for the area.
     * 
     * @return The identifier for the area.
     */
    public abstract int getID();

    public abstract void setID( int id );

    private JGoImage m_icon;
    private JGoText m_label;
    private Vector m_InputPorts = null;
    private Vector m_OutputPorts = null;
    private int m_currentEffect;
    private Rectangle myHitTestRect = new Rectangle();
}
