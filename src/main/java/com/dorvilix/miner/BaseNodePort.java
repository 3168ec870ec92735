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
import java.util.Vector;

/**
 * A port on a BaseNodeArea. Whether the port is a valid source or a valid
 * destination is set in initialize and stays fixed at run-time.
 */
public class BaseNodePort extends JGoPort
{
    public static final Rectangle DEFAULT_RECTANGLE = new Rectangle( 0, 0, 8, 8 );

    private Cursor portCursor = new Cursor( Cursor.CROSSHAIR_CURSOR );

    /**
     * This constructor is used by the JGoCloner when cloning this class, and should not normally be used by clients.
     * The Cloner will initialize the new object by calling initialize to do the proper setup automatically.
     */
    public BaseNodePort()
    {
        super();
    }

    /**
     * Creates a port and adds it to the given node.
     * 
     * @param input
     */
    public BaseNodePort( boolean input, boolean singleLink, JGoArea parent )
    {
        // The size is taken from DEFAULT_RECTANGLE, which BaseNodeArea also uses to widen its hit
        // area.
        super( DEFAULT_RECTANGLE );
        initialize( input, singleLink, parent );
    }

    public void initialize( boolean input, boolean singleLink, JGoArea parent )
    {
        m_singleLink = singleLink;
        setSelectable( false );
        setDraggable( false ); // dragging the port will move the node
        setResizable( false );
        setVisible( true );
        setPen( JGoPen.darkGray );
        setBrush( JGoBrush.lightGray );

        if ( input )
        {
            if ( singleLink )
            {
                // Inputs and outputs share style 3 when single-link; multi-link inputs get style 5
                // so they look different.
                setStyle( 3 );
            }
            else
            {
                setStyle( 5 );
            }

            // Direction is encoded only by source and destination validity, which isInput and
            // isOutput read back.
            setValidSource( false );
            setValidDestination( true );
            setToSpot( 8 );
        }
        else
        {
            setStyle( 3 );

            setValidSource( true );
            setValidDestination( false );
            setFromSpot( 4 );
        }

        setTopLeft( parent.getLeft(), parent.getTop() );
        parent.addObjectAtTail( this );
    }


    private boolean m_singleLink = true; // can have only one connection? (vs duplicate connections to same other port)
    private Rectangle myHitTestRect = new Rectangle();


    /**
     * Resets the hitTest rect when the bounds changes.
     */
    public void setBoundingRect(int x, int y, int width, int height) {
    	super.setBoundingRect(x,y,width,height);
    	// The test area is twice the port size, centred vertically, extending outward: right for
    	// outputs, and left for inputs after the shift below; an 8x8 port at (0,0) tests
    	// (0,-4,16,16) or (-8,-4,16,16).
    	myHitTestRect = new Rectangle(x,y-height/2,2*width,2*height);
        if (isInput())
            myHitTestRect.x -= width;
    }

    /**
     * Overriden so we capture mouse events in the enlarged area around the port.
     */
    public boolean isPointInObj(Point pnt) {
    	return myHitTestRect.contains(pnt.x, pnt.y);
    }

    public final boolean isCurrentlyLinkable()
    {
        // A multi-link port always accepts links; a single-link port only while it has none.
        return (!isSingle() || hasNoLinks());
    }

    public final boolean isInput()
    {
        return isValidDestination();
    }

    public final boolean isOutput()
    {
        return isValidSource();
    }

    public final boolean isSingle()
    {
        return m_singleLink;
    }

    /**
     * This is the constraint that determines if a valid link is made. Notably, the linking on a connection direction
     * must be from an output to an input.
     * 
     * @param to
     * @return whether a link from this port to the given port is allowed
     */
    public boolean validLink( JGoPort to )
    {

        if ( !(to instanceof BaseNodePort) )
        {
            return false;
        }

        // convert to ports, for the sake of collapsed node dialog
        final BaseNodePort that = to instanceof CollapsedNodeArea.CollapsedNodePort ? ((CollapsedNodeArea.CollapsedNodePort) to)
                .getRepresentedPort()
                : (BaseNodePort) to;
        final BaseNodePort this_one = this instanceof CollapsedNodeArea.CollapsedNodePort ? ((CollapsedNodeArea.CollapsedNodePort) this)
                .getRepresentedPort()
                : this;

        BaseNodeArea thatArea = (BaseNodeArea) that.getParent();
        BaseNodeArea thisArea = (BaseNodeArea) this_one.getParent();

        // a port from our worksheet?
        BaseNodePort cnaThat = null;
        WorksheetDocument doc = thatArea.getDoc();
        // Inside the collapsed node dialog the target's proxy port on the collapsed node is found,
        // since its links live there.
        if ( doc instanceof CollapsedNodeDialog.DummyDocument )
        { // yes, dialog
            CollapsedNodeArea area = ((CollapsedNodeDialog.DummyDocument) doc).m_cna;
            Vector inputPorts = area.getInputPorts();
            // have to search
            for ( int i = 0; i < inputPorts.size(); i++ )
            {
                CollapsedNodeArea.CollapsedNodePort cPort = (CollapsedNodeArea.CollapsedNodePort) inputPorts.get( i );
                BaseNodePort rPort = cPort.getRepresentedPort();
                if ( rPort == to )
                {
                    cnaThat = cPort;
                    break;
                }
            }
        }

        boolean differentParentNodes = thisArea != thatArea;
        if ( !differentParentNodes )
        {
            return false;
        }

        // Check for existing input links into this port, check
        // for validity
        JGoListPosition pos = that.getFirstLinkPos();
        boolean noLinksCurrently = pos == null;
        if ( !noLinksCurrently )
        {
            // A link whose source has no parent is left over and does not count as occupying the
            // port.
            noLinksCurrently = that.getLinkAtPos( pos ).getFromPort().getParent() == null;
        }
        else if ( cnaThat != null )
        {
            noLinksCurrently = cnaThat.getFirstLinkPos() == null;
        }
        else if ( that != to )
        {
            // The target is a represented port reached through a collapsed node, so that node's
            // stored links are searched.
            Vector links = ((CollapsedNodeArea) to.getParent()).links;
            for ( int link = 0; noLinksCurrently && link < links.size(); link++ )
            {
                JGoLink containedLink = (JGoLink) links.get( link );
                // are we involved
                if ( that == containedLink.getToPort() || that == containedLink.getFromPort() )
                {
                    noLinksCurrently = false;
                }
            }
        }

        boolean thatIsInputValidLink = (that.isInput() && (!that.isSingle() || noLinksCurrently) && this_one.isOutput());
        if ( !thatIsInputValidLink )
            return false;

        // Refuses a second link from this port to the same target.
        if ( alreadyLinked( to ) )
            return false;

        // class types, to avoid cycles
        boolean circular = true;
        if ( thatArea instanceof ActivityNodeArea && thisArea instanceof ActivityNodeArea )
        {
            circular = ((ActivityNodeArea) thatArea).getNodeModel().isChild(
                    ((ActivityNodeArea) thisArea).getNodeModel() );
        }

        if ( circular )
        {
            return false;
        }

        return true;
    }

    public boolean alreadyLinked( JGoPort dst )
    {
        JGoListPosition pos = getFirstLinkPos();
        while ( pos != null )
        {
            JGoLink link = getLinkAtPos( pos );
            if ( link.getToPort() == dst )
                return true;
            pos = getNextLinkPos( pos );
        }
        return false;
    }

    /**
     * Override superclass method to copy m_singleLink field
     */
    public JGoObject copyObject( JGoCopyEnvironment env )
    {
        BaseNodePort newobj = (BaseNodePort) super.copyObject( env );
        // super.copyObject does not know this field, so without this copies would always be
        // single-link.
        newobj.m_singleLink = m_singleLink;
        return newobj;
    }

    public String formatToolTip( boolean input, String label, int portNum )
    {
        String toolTip = label + ": ";
        String end;
        if ( input )
        {
            end = "Input ";
        }
        else
        {
            end = "Output ";
        }

        end += Integer.toString( portNum );

        BaseNodeArea area = getNode();

        if ( area instanceof ActivityNodeArea )
            end = ((ActivityNodeArea) area).getNodeModel().getPortToolTip( input, portNum - 1 );

        toolTip += end;
        return toolTip;
    }

    public String getToolTipText()
    {
        BaseNodeArea area = getNode();
        // find out which port we are on
        Vector portList = isInput() ? area.getInputPorts() : area.getOutputPorts();
        for ( int i = 0; i < portList.size(); i++ )
        {
            if ( this == portList.get( i ) )
            {
                String defaultTip = formatToolTip( isInput(), area.getLabel().getText(), i + 1 );
                return defaultTip;
            }
        }
        // Falls back to the node label when the port is not in its list, for example after a
        // hidden-port removal changes parents.
        return area.getLabel().getText();
    }

    public boolean doUncapturedMouseMove( int flags, Point dc, Point vc, JGoView view )
    {
        view.setCursor( portCursor );
        // Returning true claims the move so the crosshair shows over the port.
        return true;
    }

    public BaseNodeArea getNode()
    {
        return (BaseNodeArea) getParent();
    }

}
