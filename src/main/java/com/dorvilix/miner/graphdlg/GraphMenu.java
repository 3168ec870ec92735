/*
 * Builds a "Chart" menu with five submenus (one, two and three columns, multiple columns and time
 * series), where each item's action command is the fully qualified name of a graph dialog class.
 * Each time the menu opens, its listener re-checks licensing, explorer state and the provider's
 * node, then enables or disables all five submenus together. Choosing an item looks up a template
 * node model for that dialog class in two static maps filled lazily from the library XML. It
 * copies the template, adds a hidden node next to the parent node on the worksheet, links it to
 * the parent's port and opens the model's properties dialog.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.AcceleratorOptionPane;
import com.dorvilix.miner.ActivityNodeArea;
import com.dorvilix.miner.ActivityNodeModel;
import com.dorvilix.miner.BaseLink;
import com.dorvilix.miner.BaseNodeArea;
import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.ExplorerPane;
import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.SplusGraphNodeModel;
import com.dorvilix.miner.TwoDimChartNodeModel;
import com.dorvilix.miner.Viewable;
import com.dorvilix.miner.WorksheetDocument;
import com.dorvilix.miner.XMLTreeNetwork;
import com.dorvilix.miner.XTProps;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Menu for adding data views to a node.
 *  1.  Create the menu
 *  2.  Add a menu item for each type of data view.
 *  3.  Add a listener to each menu item
 *  4.  Write the event handler
 *  5.  Define GraphDialogSetupProvider as an interface to communicate
 *      with the dialog containing this menu
 */
public class GraphMenu extends JMenu
{
    /**
     * One listener instance is shared by every item that newMenuItem creates.
     */
    private ActionListener m_actionListener;
    /**
     * The provider is queried afresh on each menu opening and each action, so port, node and frame
     * always reflect its state at that moment.
     */
    private GraphDialogSetupProvider m_setupProvider;

    /**
     * Cache from dialog class name to template node model, shared by all GraphMenu instances. It
     * is created on the first findGraphNodeModel call and only receives non-null templates taken
     * from the library map.
     */
    private static HashMap g_nodeModelHashMap = null;
    /**
     * Built once, on the first cache miss, by walking the whole library XML. It holds every graph
     * node template found there, keyed by dialog class name.
     */
    private static HashMap g_defaultSplusLibraryHashMap = null;

    /**
     * The submenus are kept as fields so the menu listener can toggle them on each opening.
     */
    private JMenu m_oneColMenu = null;
    private JMenu m_twoColMenu = null;
    private JMenu m_threeColMenu = null;
    private JMenu m_multiColMenu = null;
    private JMenu m_timeSeriesMenu = null;

    /**
     * Compared against a node element's GUI class attribute to pick out graph nodes in the library
     * XML.
     */
    private static final String SPLUS_GRAPH_NODE_MODEL_CLASS = "com.dorvilix.miner.SplusGraphNodeModel";
    private static final String CHART2D_NODE_MODEL_CLASS = "com.dorvilix.miner.TwoDimChartNodeModel";
    /**
     * Fixed key for the 2-D chart template; it equals the action command of the multi-2D-plot
     * item, which is how that item finds its model.
     */
    private static final String CHART2D_DIALOG_CLASS = "com.dorvilix.miner.TwoDimChartDialog";

    /**
     * @param setupProvider the class to provide String and Viewable info.
     */
    public GraphMenu( GraphDialogSetupProvider setupProvider )
    {
        super();
        setText( ChartBuilder.getText( "tableViewer_menu_chart" ) );
        setMnemonic( 'C' );

        m_setupProvider = setupProvider;
        // Must be created before any newMenuItem call below, since each item registers whatever
        // m_actionListener holds at that moment.
        m_actionListener = new LocalActionListener();

        m_oneColMenu = new JMenu( ChartBuilder.getText( "tableViewer_menu_one_column" ) );
        m_oneColMenu.setMnemonic( KeyEvent.VK_O );
        add( m_oneColMenu );
        // The action command is the lookup key in findGraphNodeModel, so it must match the
        // dialogClass property of a library node for the item to work.
        m_oneColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_density_plot" ),
                                       'E', "com.dorvilix.miner.graphdlg.DensityPlotDialog",
                                       MinerApp.getResourceManager().getIcon( "densityplot_small.gif" ) ) );
        m_oneColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_histogram" ),
                                       'H', "com.dorvilix.miner.graphdlg.HistogramDialog",
                                       MinerApp.getResourceManager().getIcon( "histogram2_small.gif" ) ) );
        m_oneColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_qq_math_plot" ),
                                       'Q', "com.dorvilix.miner.graphdlg.QQMathPlotDialog",
                                       MinerApp.getResourceManager().getIcon( "qqmath_small.gif" ) ) );
        m_oneColMenu.addSeparator();
        m_oneColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_barchart" ),
                                       'B', "com.dorvilix.miner.graphdlg.BarChartDialog",
                                       MinerApp.getResourceManager().getIcon( "barchart_small.gif" ) ) );
        m_oneColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_dot_plot" ),
                                       'D', "com.dorvilix.miner.graphdlg.DotPlotDialog",
                                       MinerApp.getResourceManager().getIcon( "dotplot_small.gif" ) ) );
        m_oneColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_piechart" ),
                                       'P', "com.dorvilix.miner.graphdlg.PieChartDialog",
                                       MinerApp.getResourceManager().getIcon( "piechart_small.gif" ) ) );

        m_twoColMenu = new JMenu( ChartBuilder.getText( "tableViewer_menu_two_columns" ) );
        m_twoColMenu.setMnemonic( KeyEvent.VK_T );
        add( m_twoColMenu );
        m_twoColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_hexbin_plot" ),
                                       'H', "com.dorvilix.miner.graphdlg.HexbinPlotDialog",
                                       MinerApp.getResourceManager().getIcon( "hex_bin_small.gif" ) ) );
        m_twoColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_scatter_plot" ),
                                       'S', "com.dorvilix.miner.graphdlg.ScatterPlotDialog",
                                       MinerApp.getResourceManager().getIcon( "scatterplot_small.gif" ) ) );
        m_twoColMenu.addSeparator();
        m_twoColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_box_plot" ),
                                       'B', "com.dorvilix.miner.graphdlg.BoxPlotDialog",
                                       MinerApp.getResourceManager().getIcon( "boxplot_small.gif" ) ) );
        m_twoColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_strip_plot" ),
                                       'S', "com.dorvilix.miner.graphdlg.StripPlotDialog",
                                       MinerApp.getResourceManager().getIcon( "stripplot_small.gif" ) ) );
        m_twoColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_qq_plot" ),
                                       'Q', "com.dorvilix.miner.graphdlg.QQPlotDialog",
                                       MinerApp.getResourceManager().getIcon( "qqplot_small.gif" ) ) );

        m_threeColMenu = new JMenu( ChartBuilder.getText( "tableViewer_menu_three_columns" ) );
        m_threeColMenu.setMnemonic( KeyEvent.VK_H );
        add( m_threeColMenu );
        m_threeColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_contour_plot" ),
                                         'C', "com.dorvilix.miner.graphdlg.ContourPlotDialog",
                                         MinerApp.getResourceManager().getIcon( "contourplot_small.gif" ) ) );
        m_threeColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_level_plot" ),
                                         'L', "com.dorvilix.miner.graphdlg.LevelPlotDialog",
                                         MinerApp.getResourceManager().getIcon( "levelplot_small.gif" ) ) );
        m_threeColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_surface_plot" ),
                                         'S', "com.dorvilix.miner.graphdlg.SurfacePlotDialog",
                                         MinerApp.getResourceManager().getIcon( "surfaceplot_small.gif" ) ) );
        m_threeColMenu.addSeparator();
        m_threeColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_cloud_plot" ),
                                         'P', "com.dorvilix.miner.graphdlg.CloudPlotDialog",
                                         MinerApp.getResourceManager().getIcon( "cloudplot_small.gif" ) ) );

        m_multiColMenu = new JMenu( ChartBuilder.getText( "tableViewer_menu_multi_columns" ) );
        m_multiColMenu.setMnemonic( KeyEvent.VK_M );
        add( m_multiColMenu );
        // Unlike the other items, this command names no graph dialog property; it matches
        // CHART2D_DIALOG_CLASS, under which the TwoDimChartNodeModel template is stored.
        m_multiColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_multi_2D_plot" ),
                                         '2', "com.dorvilix.miner.TwoDimChartDialog",
                                         MinerApp.getResourceManager().getIcon( "default_small.gif" ) ) );
        m_multiColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_hexbin_matrix" ),
                                         'M', "com.dorvilix.miner.graphdlg.HexbinMatrixPlotDialog",
                                         MinerApp.getResourceManager().getIcon( "default_small.gif" ) ) );
        m_multiColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_Scatterplot_matrix" ),
                                         'M', "com.dorvilix.miner.graphdlg.MatrixPlotDialog",
                                         MinerApp.getResourceManager().getIcon( "matrixplot_small.gif" ) ) );
        m_multiColMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_parallel_plot" ),
                                         'P', "com.dorvilix.miner.graphdlg.ParallelPlotDialog",
                                         MinerApp.getResourceManager().getIcon( "parallelplot_small.gif" ) ) );

        m_timeSeriesMenu = new JMenu( ChartBuilder.getText( "tableViewer_menu_time_series" ) );
        m_timeSeriesMenu.setMnemonic( KeyEvent.VK_I );
        add( m_timeSeriesMenu );
        m_timeSeriesMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_line_plot" ),
                                           'L', "com.dorvilix.miner.graphdlg.TimeLinePlotDialog",
                                           MinerApp.getResourceManager().getIcon( "tsline_small.gif" ) ) );
        m_timeSeriesMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_highlow_plot" ),
                                           'H', "com.dorvilix.miner.graphdlg.TimeHighLowPlotDialog",
                                           MinerApp.getResourceManager().getIcon( "tshighlow_small.gif" ) ) );
        m_timeSeriesMenu.add( newMenuItem( ChartBuilder.getText( "tableViewer_menu_stackedbar_plot" ),
                                           'S', "com.dorvilix.miner.graphdlg.TimeBarPlotDialog",
                                           MinerApp.getResourceManager().getIcon( "tsbar_small.gif" ) ) );

        // menuSelected runs on every opening, so the enabled state follows changes to the license,
        // the current document or the node's computed state.
        this.addMenuListener( new MenuListener()
        {
            public void menuDeselected( MenuEvent me ) {}
            public void menuCanceled( MenuEvent me ) {}

            public void menuSelected( MenuEvent me )
            {
                // Starts false, so an exception thrown by any check leaves all submenus disabled.
                // The && chain short-circuits, so a null viewable or document stops evaluation
                // before it is dereferenced.
                boolean enableMenus = false;
                try
                {
                    Viewable viewable = m_setupProvider.getNodeModel();
                    enableMenus =
                      MinerApp.isSplusLicensed()
                      && MinerApp.getMainFrame().getExplorerPane().isEnabled()
                      && viewable != null
                      && viewable.getWorksheetDocument() != null
                      && MinerApp.getCurrentView() != null
                      && viewable.getWorksheetDocument().equals(MinerApp.getCurrentDoc())
                      && viewable.isComputed();
                }
                catch ( Exception ex ) { ex.printStackTrace(); }

                // Only the submenus are toggled; the top-level Chart menu itself always stays
                // enabled and can be opened.
                m_oneColMenu.setEnabled( enableMenus );
                m_twoColMenu.setEnabled( enableMenus );
                m_threeColMenu.setEnabled( enableMenus );
                m_multiColMenu.setEnabled( enableMenus );
                m_timeSeriesMenu.setEnabled( enableMenus );
            }
        } );

     } // END GraphMenu constructor

    // Create the given menuItem.
    public JMenuItem newMenuItem( String text, char mnemonic, String actionCommand, Icon defaultIcon )
    {
        // Items share m_actionListener, which reads the action command to decide which dialog to
        // open.
        JMenuItem menuItem = new JMenuItem( text );
        menuItem.setActionCommand( actionCommand );
        menuItem.addActionListener( m_actionListener );
        menuItem.setMnemonic( mnemonic );
        menuItem.setIcon( defaultIcon );
        return menuItem;
    }

    /**
     * An inner (non-static) class so it can reach m_setupProvider and findGraphNodeModel of the
     * enclosing menu.
     */
    public class LocalActionListener implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            // Don't open a dialog while S-PLUS is running.
            if( MinerApp.waitingOnSplus() )
            {
                // Returns before the cursor is changed, so nothing needs restoring on this path.
                AcceleratorOptionPane.showOKDialog( MinerApp.getMainFrame(), "Cannot open dialog while evaluating an S-PLUS expression." );
                return;
            }

            int portNum = m_setupProvider.getPortNumber();
            boolean isInput = m_setupProvider.isInputPort();
            Viewable viewable = m_setupProvider.getNodeModel();
            Frame frame = m_setupProvider.getParentFrame();

            // The saved cursor is restored on the lookup-failure return and after the try block.
            // The catch swallows exceptions, so the restore still runs after a failure.
            Cursor oldCursor = frame.getCursor();
            frame.setCursor(Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));

            String actionCommand = e.getActionCommand();
            try
            {
                ActivityNodeModel nodeModel = findGraphNodeModel( actionCommand );

                if ( nodeModel == null )
                {
                    AcceleratorOptionPane.showOKDialog( frame,
                                                        "Cannot find graph dialog default settings.",
                                                        "Graph Dialog Defaults Not Found",
                                                        JOptionPane.ERROR_MESSAGE );
                    frame.setCursor( oldCursor );
                    return;
                }

                // The cached template is copied so the new node never modifies the shared instance
                // that later lookups return.
                nodeModel = nodeModel.copy();
                ActivityNodeArea newNodeArea = new ActivityNodeArea();
                newNodeArea.initialize( nodeModel );
                // The node stays hidden until its dialog is used; the link below is hidden the
                // same way.
                newNodeArea.setVisible( false );

                // Find upstream node's ID.
                int parentNodeNum;
                if ( isInput )
                {
                    // For an input port, the upstream node is the parent model attached to that
                    // port number, not the viewed node.
                    parentNodeNum = viewable.getAParentModel( portNum ).getID();
                }
                else
                {
                    // The viewed node itself is the upstream node.
                    parentNodeNum = viewable.getID();
                } // END if ( isInput )

                WorksheetDocument doc = viewable.getWorksheetDocument();
                // If no node has this ID, the call below on a null area throws and the exception
                // is caught and printed further down.
                BaseNodeArea parentNodeArea = doc.findNodeByID( parentNodeNum );

                // Place the new node's top-left corner at the parent node's bottom-right corner.
                newNodeArea.setSpotLocation( JGoObject.TopLeft, parentNodeArea, JGoObject.BottomRight );

                // Add the new node to the document list and link to parent node.
                doc.addObjectAtTail( newNodeArea );
                // The link runs from the parent's output port that feeds the viewed port (for an
                // input port, the port its incoming link starts from) into the new node's first
                // input port.
                JGoPort fromPort;
                if ( isInput )
                {
                    // The viewed node's input port at portNum is taken from its node area; the
                    // first link into it gives the parent's output port.
                    JGoPort inPort = (JGoPort)doc.findNodeByID( viewable.getID() ).getInputPorts().elementAt( portNum );
                    fromPort = inPort.getLinkAtPos( inPort.getFirstLinkPos() ).getFromPort();
                }
                else
                {
                    // Here the viewed node is itself the parent, so portNum selects one of its own
                    // output ports.
                    fromPort = (JGoPort)parentNodeArea.getOutputPorts().elementAt( portNum );
                }
                // The link always ends at the new node's input port 0.
                BaseLink link = doc.newLink( fromPort,
                                            ((JGoPort)newNodeArea.getInputPorts().elementAt( 0 )), true);
                link.setVisible( false );

                // Only these two model types open a properties dialog; for any other type the
                // hidden node and link are added without one.
                if ( nodeModel instanceof SplusGraphNodeModel )
                {
                    ((SplusGraphNodeModel)nodeModel).showPropertiesDialog( false, true );
                }
                else if ( nodeModel instanceof TwoDimChartNodeModel )
                {
                    ((TwoDimChartNodeModel)nodeModel).showPropertiesDialog( false, true );
                }

            }
            catch (Exception ex)
            {
                // Exceptions are printed and not rethrown, so control reaches the cursor restore
                // below.
                ex.printStackTrace();
            }

            frame.setCursor(oldCursor);

        } // END actionPerformed

    } // END class LocalActionListener


    // This method assumes the default library XML file will not change, more or less.
    // The node model maps are static to reduce the work done when creating multiple
    // instances of GraphMenu.
    private ActivityNodeModel findGraphNodeModel( String graphDialogClass )
    {
        // Looks in the cache first; on a miss it parses the library once into
        // g_defaultSplusLibraryHashMap and copies any hit into the cache. Example: the first
        // Histogram request creates an empty cache, builds the library map, finds the template and
        // caches it; a second request is answered at the cache lookup. A class absent from the
        // library returns null every time and is never cached, but the library is not parsed
        // again.
        ActivityNodeModel nodeModel = null;
        if ( g_nodeModelHashMap == null )
        {
            g_nodeModelHashMap = new HashMap();
        }
        else
        {
            nodeModel = (ActivityNodeModel)g_nodeModelHashMap.get( graphDialogClass );
        }

        if ( nodeModel == null && nodeModel != null )
        {
            g_nodeModelHashMap.put( graphDialogClass, nodeModel );
        }

        if ( nodeModel == null )
        {
            if ( g_defaultSplusLibraryHashMap == null )
            {
                // The map is assigned before it is filled, so later calls see it as built and
                // never parse the library again.
                g_defaultSplusLibraryHashMap = new HashMap();
                HashMap hashMap = g_defaultSplusLibraryHashMap;

                // Loads the S-PLUS library file as a DOM element, which is then walked from its
                // root.
                Element elt = ExplorerPane.getLibraryAsElement( ExplorerPane.SPLUS_LIBRARY_FILE_NAME, false, true, false );
                addGraphNodesToHashMap(elt, hashMap );
            }

            nodeModel = (ActivityNodeModel)g_defaultSplusLibraryHashMap.get( graphDialogClass );
            // Only a found template is cached; a null result would be indistinguishable from a
            // miss.
            if ( nodeModel != null ) g_nodeModelHashMap.put( graphDialogClass, nodeModel );
        }

        return nodeModel;

    } // END findGraphNodeModel


    // RECURSIVELY add graph nodes to the given map.
    private static void addGraphNodesToHashMap( Element elt, HashMap map )
    {
        // Elements carrying the activity node tag are treated as leaves and never descended into.
        // Every other element has all of its children visited.
        if ( elt.getNodeName().equals( XMLTreeNetwork.ACTIVITY_NODE_NODE_TAG ) )
        {
            // S-PLUS graph nodes are keyed by the value of their "dialogClass" property. It is
            // read from the first argument list, then its first XT property element, then its
            // property elements.
            if ( SPLUS_GRAPH_NODE_MODEL_CLASS.equals(
                   elt.getAttribute( XMLTreeNetwork.GUI_CLASS_ATTRIBUTE_TAG ) ) )
            {
                // Find the graph dialog class.
                String dialogClass;
                Element tempElt = (Element)elt.getElementsByTagName(
                                      XMLTreeNetwork.ARGUMENT_LIST_NODE_TAG ).item( 0 );
                tempElt = (Element)tempElt.getElementsByTagName(XTProps.XT_PROPERTY_NODE_TAG).item( 0 );
                NodeList props = tempElt.getElementsByTagName(XTProps.PROPERTY_NODE_TAG);
                dialogClass = null;
                // The index starts at -1 and is pre-incremented, so it visits 0, 1, … and stops at
                // the first property named "dialogClass". Example: properties named "title" then
                // "dialogClass" set the key at i = 1. With no such property, dialogClass stays
                // null and the model is stored under a null key, which HashMap permits.
                for(int i = -1; dialogClass == null && ++i < props.getLength();)
                    if("dialogClass".equals(((Element)props.item(i)).getAttribute(XTProps.NAME_ATTRIBUTE_TAG)))
                        dialogClass = ((Element)props.item(i)).getAttribute(XTProps.VALUE_ATTRIBUTE_TAG);

                // With duplicate keys, the first node met in document order wins and later ones
                // are ignored.
                if ( !map.containsKey( dialogClass ) )
                {
                    map.put( dialogClass, new SplusGraphNodeModel( elt ) );
                }
            }

            else if ( CHART2D_NODE_MODEL_CLASS.equals( elt.getAttribute( XMLTreeNetwork.GUI_CLASS_ATTRIBUTE_TAG ) ) )
            {
                // All 2-D chart nodes share one fixed key, so only the first one found is kept.
                if ( !map.containsKey( CHART2D_DIALOG_CLASS ) )
                {
                    map.put( CHART2D_DIALOG_CLASS, new TwoDimChartNodeModel( elt ) );
                }
            }

        } // if tag equals library-node
        else
        {
            // Children are visited depth-first in document order, which sets the "first wins"
            // order used for duplicates above.
            NodeList children = elt.getChildNodes();
            int n = children.getLength();
            Element tempElt;
            for ( int i = 0; i < n; i++ )
            {
                tempElt = (Element)children.item( i );
                addGraphNodesToHashMap( tempElt, map );
            }
        }

    } // END addGraphNodesToHashMap


} // END class GraphMenu
