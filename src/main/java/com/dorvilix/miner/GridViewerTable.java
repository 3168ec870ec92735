package com.dorvilix.miner;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/** 
 * Class for extending the JTable used to display the Grid Viewer data.
 * It uses a GridViewerModel for the DataModels.
 */
public class GridViewerTable extends JTable implements ListSelectionListener
{
    //////////////////////////
    // CLASS VARIABLES
    //////////////////////////
 
    /**
     * the JTableHeader that appears underneath the JTable's main header
     */
    protected JTableHeader jSecondaryTableHeader = null;

    /**
     * the custom ListSelectionModel for this table
     */
    protected GridViewerListSelectionModel jGVListSelectionModel = null;

    private boolean jResetSelectionAllowed = true;




    //////////////////////////
    // CONSTRUCTORS
    //////////////////////////

    /** 
     * constructor creates the tables, sets the data models and sets the data columns
     * @param tm TableModel 
     */
    public GridViewerTable( TableModel tm )
    {  
        super( tm );
        // set Primary Header's Header Renderer
        JTableHeader primaryHeader = getPrimaryTableHeader();
        primaryHeader.setDefaultRenderer( new PrimaryTableHeaderRenderer(this) );
        // Now configure the secondary table header
        jSecondaryTableHeader = createSecondaryHeader();
        jSecondaryTableHeader.setTable(this);
        jSecondaryTableHeader.setDefaultRenderer( new SecondaryTableHeaderRenderer( this ) );

        jSecondaryTableHeader.setReorderingAllowed( false ); // set to NO column reordering

        // Disable drag-dropped column manipulation
        primaryHeader.setReorderingAllowed(false);
        // Disable resizing on the last column
        int last = getColumnCount() - 1;
        // getColumnCount() is never below zero, so last is -1 only for a table with no columns,
        // which has no column to lock.
        if (last != -1)
            getColumnModel().getColumn(last).setResizable(false);

        // Disable resizing on all columns of secondary table header
        jSecondaryTableHeader.setResizingAllowed(false);

        // Resizing a column takes width only from the last column, which itself cannot be resized.
        setAutoResizeMode( JTable.AUTO_RESIZE_LAST_COLUMN );

        int size = getFont().getSize();
        setFont(new Font("ＭＳ ゴシック",Font.PLAIN, size));


        if ( tm instanceof GridViewerModel )
        { // if the model is a GridViewerModel then set up listselectionmodel
            jGVListSelectionModel = new GridViewerListSelectionModel( (GridViewerModel)tm );
            this.setSelectionModel( jGVListSelectionModel );
            jGVListSelectionModel.setAnchorSelectionIndex(0);

            // here for drag and drop
            this.setTransferHandler( new GridViewerTransferHandler (jGVListSelectionModel));
        }
    }


    /**
     * Method returns the primary, default JTableHeader
     * @return JTableHeader
     */
    public JTableHeader getPrimaryTableHeader()
    {
        return super.getTableHeader();
    }


    /**
     * Method returns the secondary JTableHeader
     * @return JTableHeader
     */
    public JTableHeader getSecondaryTableHeader() {
        return jSecondaryTableHeader;
    }


    /** 
     * Method to create secondary JTableHeader.
     * @return JTableHeader
     */
    protected JTableHeader createSecondaryHeader() 
    {
        return new MyTableHeader(this);
    }


    protected void paintComponent(Graphics g)
    {
        // Fills the clip area with the parent's background before the table paints, so space not
        // covered by rows matches the container.
        if (getParent() != null) {
            Rectangle clip = g.getClipBounds();
            g.setColor(getParent().getBackground());
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
        }
        super.paintComponent(g);
    }


    /**
     * createDefaultColumnsFromModel
     * Creates default columns for the table from
     * the data model using the <code>getColumnCount</code> method
     * defined in the <code>TableModel</code> interface.
     * <p>
     * Clears any existing columns before creating the
     * new columns based on information from the model.
     * <p>
     * see GridViewerModel.getRelativeColumnWidth and
     * GridViewerSorter.getRelativeColumnWidth for the 
     * source of the column widths.
     *
     * overrides the super class method to use the
     * model's relative column widths
     *
     */
    public void createDefaultColumnsFromModel() 
    {
        TableModel m = getModel();
        if (m != null) 
        {
            // Remove any current columns
            TableColumnModel cm = getColumnModel();
            while (cm.getColumnCount() > 0) 
            {
                cm.removeColumn(cm.getColumn(0));
            }

            // Create new columns from the data model info
            int columnCount = m.getColumnCount();
            for (int i = 0; i < columnCount; i++) 
            {
                TableColumn newColumn = null;
                int columnWidth = 0;
                // A model that is neither a GridViewerSorter nor a GridViewerModel fails the cast
                // here.
                if (m instanceof GridViewerSorter)
                {
                    columnWidth = ((GridViewerSorter)m).getRelativeColumnWidth(i);
                }
                else
                {
                    columnWidth = ((GridViewerModel)m).getRelativeColumnWidth(i);
                }
                newColumn = new TableColumn(i,columnWidth);

                addColumn(newColumn);
            }
            // Disable resizing on the last column
            int last = columnCount-1;
            // JTable's constructor calls this before jSecondaryTableHeader is assigned, so the
            // null check skips the resize lock during construction. The constructor sets it itself
            // afterwards.
            if(last>=0 && jSecondaryTableHeader != null)
            {
                getColumnModel().getColumn(last).setResizable(false);
            }
        }
    }

    /**
     * Returns the previous setting so a caller can restore it afterwards.
     */
    public boolean setResetSelectionAllowed(boolean newVal)
    {
        boolean ret = jResetSelectionAllowed;
        jResetSelectionAllowed = newVal;
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * GridViewerListSelectionModel
     * Inner class which implements the ListSelectionModel interface. It
     * uses DefaultListSelectionModel to do most it's work, but keeps
     * a local copy in absolute position of the selections that are displayed
     * in the table. The model's absolute row position is used to map the
     * table's visible rows to rows of the dataset.
     */
    public class GridViewerListSelectionModel extends DefaultListSelectionModel
    {
        /*
         * a collection of absolute positions that determine selections.
         */
        private Vector selectionIntervals = new Vector();

        private GridViewerModel model = null;

        private long anchorAbsPos = 0;

        /**
         * Default constructor. Takes a GridViewerModel instance. The data in the
         * model is referenced to get the absolute positions in the dataset.
          */
        public GridViewerListSelectionModel( GridViewerModel model )
        {
            super();
            this.model = model;
        }

        

        public long getMinimum()
        {
            if (! selectionIntervals.isEmpty() && model != null)
            {
                // Ranges are kept ordered, so the first range holds the lowest selected absolute
                // row. The last range holds the highest. The result is -1 when nothing is
                // selected.
                Range range = (Range) selectionIntervals.firstElement();
                return range.start;
            }
            return -1;
        }


        public long getMaximum()
        {
            if (! selectionIntervals.isEmpty() && model != null)
            {
                Range range = (Range) selectionIntervals.lastElement();
                return range.end;
            }
            return -1;
        }

        public void selectAll() {
            int anchor = super.getAnchorSelectionIndex();

            clearSelection();
            if (model != null)
            {
                // Covers every row in the dataset, not just the visible window. With zero total
                // rows this stores the range 0..-1, which contains nothing.
                Range range = new Range(0, model.getTotalRowCount()-1);
                selectionIntervals.removeAllElements();
                selectionIntervals.add(range);
            }
            // clearSelection may reset the anchor, so it is saved first and restored here.
            super.setAnchorSelectionIndex(anchor);
        }
        //------------------------------------------------
        public void setSelectionInterval(int index0,int index1)
        {
            int anchor = super.getAnchorSelectionIndex();
            super.setSelectionInterval(index0, index1);
            if (model != null)
            {
                long absRowPos = model.getAbsoluteRowPos();
                // The anchor's absolute position is only recaptured when the superclass moved the
                // anchor. Otherwise the anchor keeps the window offset it had when it was set.
                if (anchor != super.getAnchorSelectionIndex())
                    anchorAbsPos = absRowPos;
                // Selections are stored as absolute dataset rows, visible row index plus the
                // model's absolute row position, so they survive scrolling the visible window. For
                // example, with the window at row 1000, selecting visible rows 5..2 stores the
                // range 1002..1005.
                Range range = new Range(absRowPos + Math.min(index0, index1), absRowPos + Math.max(index0, index1));
                selectionIntervals.removeAllElements();
                selectionIntervals.add(range);
            }
        }

        //------------------------------------------------
        public void addSelectionInterval(int index0,int index1)
        {
            int anchor = super.getAnchorSelectionIndex();
            super.addSelectionInterval(index0, index1);
            if (model != null)
            {
                long absRowPos = model.getAbsoluteRowPos();
                if (anchor != super.getAnchorSelectionIndex())
                    anchorAbsPos = absRowPos;
                Range range = new Range(absRowPos + Math.min(index0, index1), absRowPos + Math.max(index0, index1));
                addRange(range);
            }

        }

        //------------------------------------------------
        public void removeSelectionInterval(int index0,int index1)
        {
            int anchor = super.getAnchorSelectionIndex();
            super.removeSelectionInterval(index0, index1);
            if (model != null)
            {
                long absRowPos = model.getAbsoluteRowPos();
                if (anchor != super.getAnchorSelectionIndex())
                    anchorAbsPos = absRowPos;
                Range range = new Range(absRowPos + Math.min(index0, index1), absRowPos + Math.max(index0, index1));
                removeRange(range);
            }

        }
        
        //------------------------------------------------
        public int getMinSelectionIndex()
        {
            int ret = super.getMinSelectionIndex();
            if (! selectionIntervals.isEmpty() && model != null)
            {
                Range range = (Range) selectionIntervals.firstElement();
                long longRetVal = range.start;
                int i = (int)(longRetVal - model.getAbsoluteRowPos());
                ret = i;
            }
            return ret;
        }
        
        //------------------------------------------------
        public int getMaxSelectionIndex()
        {
            int ret = super.getMaxSelectionIndex();
            if (! selectionIntervals.isEmpty() && model != null)
            {
                Range range = (Range) selectionIntervals.lastElement();
                long longRetVal = range.end;
                int i = (int)(longRetVal - model.getAbsoluteRowPos());
                ret = i;
            }
            return ret;
        }
        
        //------------------------------------------------
        public int getAnchorSelectionIndex()
        {
            int iVal = super.getAnchorSelectionIndex();
            // With model null and iVal -1 this condition is still true, and
            // model.getAbsoluteRowPos() is then called on null.
            if (model != null || iVal == -1)
            {
                long absRowPos = model.getAbsoluteRowPos();
                long visNumRows = model.getRowCount();
                // Converts the stored anchor back to visible coordinates. For example, an anchor
                // at visible 3 set at offset 100 is absolute 103. After scrolling to offset 90 it
                // reads as visible 13. Past the window it reads as -1.
                long curVal = iVal + anchorAbsPos;
                if (curVal < absRowPos || curVal > absRowPos + visNumRows)
                    return -1;
                if (absRowPos != anchorAbsPos)
                    return iVal + (int)(anchorAbsPos - absRowPos);
            }
           return iVal;
        }
        
        //------------------------------------------------
        public void setLeadSelectionIndex(int leadIndex)
        {
            int anchor = super.getAnchorSelectionIndex();
            int lead = super.getLeadSelectionIndex();
            super.setLeadSelectionIndex(leadIndex);
            // A lead of -1, as the table sets after each scroll, selects no row.
            if (model != null && leadIndex != -1)
            {
                long absRowPos = model.getAbsoluteRowPos();
                int newAnchor = super.getAnchorSelectionIndex();
                if (anchor != newAnchor)
                {
                    anchorAbsPos = absRowPos;
                    anchor = newAnchor;
                }
                // As in the superclass, the span from the anchor to the old lead is dropped first,
                // so rows left behind when the lead moves back toward the anchor are deselected.
                if (anchor != -1 && lead != -1)
                    removeRange(new Range(Math.min(anchor + anchorAbsPos, lead + absRowPos),
                                          Math.max(anchor + anchorAbsPos, lead + absRowPos)));
                // The range runs from the absolute anchor to the absolute lead, ordered low to
                // high, so dragging up or down selects the same span.
                Range newRange = new Range(Math.min(anchor + anchorAbsPos, leadIndex + absRowPos),
                                                                                        Math.max(anchor + anchorAbsPos, leadIndex + absRowPos));
                addRange(newRange);
            }
        }

        //------------------------------------------------
        public void setAnchorSelectionIndex(int index)
        {
            super.setAnchorSelectionIndex(index);
            // Dereferences model without a null check, so the model must be set before any anchor
            // call. The constructor calls this right after installing the model.
            anchorAbsPos = model.getAbsoluteRowPos();
        }

        //------------------------------------------------
        public boolean isSelectedIndex(int index)
        {
            if (!selectionIntervals.isEmpty() && model != null)
            {
                long longRowPos = model.getAbsoluteRowPos() + index;
                Iterator iterator = selectionIntervals.iterator();
                while (iterator.hasNext())
                {
                    Range range = (Range)iterator.next();
                    if (range.contains(longRowPos))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        
        //------------------------------------------------
        public boolean isSelectedIndex(long longRowPos)
        {
            if (!selectionIntervals.isEmpty() && model != null)
            {
                Iterator iterator = selectionIntervals.iterator();
                while (iterator.hasNext())
                {
                    Range range = (Range)iterator.next();
                    if (range.contains(longRowPos))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        //------------------------------------------------
        public void clearSelection()
        {
            // While resets are disabled through setResetSelectionAllowed, clearSelection leaves
            // both the Swing state and the absolute ranges untouched. This also makes selectAll
            // add to the existing ranges rather than replace them.
            if ( GridViewerTable.this.jResetSelectionAllowed )
            {
                super.clearSelection();
                selectionIntervals.clear();
            }
        }
        
        //------------------------------------------------
        public String toString()
        {
            StringBuffer ret = new StringBuffer("<");
            Iterator it = selectionIntervals.iterator();
            while (it.hasNext()) {
                Range r = (Range)it.next();
                ret.append("("+r.start+","+r.end+")");
                if (it.hasNext())
                    ret.append(",");
            }
            ret.append(">  -  anchor="+(super.getAnchorSelectionIndex()+anchorAbsPos)+" lead="+getLeadSelectionIndex());
            return ret.toString();
        }
        
        //__________________  P R I V A T E   M E T H O D S   __________________
        
        private void addRange(Range newRange)
        {
            // Keeps selectionIntervals sorted by start and non-overlapping. A new range touching
            // or adjacent to an existing one (gap of zero rows) is merged into it. The merged
            // range is inserted where the first absorbed range was.
            int addPosition = -1;
            for (int i=0; i<selectionIntervals.size(); i++)
            {
                Range range = (Range)selectionIntervals.get(i);
                // does the new range end up inside an existing range?
                if (newRange.start > range.start && newRange.end < range.end)
                {
                    return;
                }
                // case1 : new range lies after range
                //               N1----N2
                // |---r---|
                if (newRange.start > range.end + 1 )
                {
                    continue;
                }
                
                // case2 : new range lies before range
                //N1-N2
                //      |---r---|
                if (newRange.end < range.start - 1)
                {
                    // insert the new range in front of this one
                    if (addPosition == -1)
                    {
                        addPosition = i;
                    }
                    break;
                }
                
                
                // case3 merge into range
                //       N1----------N2
                //  |---r---|
                //       N1-----N2
                //  |---r-------|
                //N1-----N2
                //|---r---|
                if (newRange.end <= range.end)
                {
                    newRange.end = range.end;
                }
                if (newRange.start >= range.start)
                {
                    newRange.start = range.start;
                }
                selectionIntervals.remove(i);
                if (addPosition == -1)
                {
                    addPosition = i;
                }
                // the following ranges have shifted down, so look at this index again
                i--;
            }
            if (addPosition == -1)
            {
                selectionIntervals.add(newRange);
            }
            else
            {
                selectionIntervals.insertElementAt(newRange,addPosition);
            }
        }
        
        //------------------------------------------------
        private void removeRange(Range newRange)
        {
            // Only changes a range that shares its start or its end with the removed span, or
            // strictly contains it. A removal that spans several stored ranges or only partly
            // overlaps one leaves the stored ranges unchanged. At most one range is changed,
            // because every case breaks.
            for (int i=0; i<selectionIntervals.size(); i++)
            {
                Range range = (Range)selectionIntervals.get(i);
                //case1 : shrink start
                // |----range-----|
                // N1-----N2
                if (newRange.start == range.start)
                {
                    if(newRange.end == range.end)
                    {
                        selectionIntervals.remove(i);
                    }
                    else
                    {
                        range.start = newRange.end+1;
                    }
                    break;
                }
                //case2 : shrink end
                //        N1----N2
                // |---range---|
                if (newRange.end == range.end)
                {
                    range.end = newRange.start-1;
                    break;
                }
                //case3 : split range
                // |---range------|
                //     N1----N2
                if (newRange.start > range.start && newRange.end < range.end)
                {
                    Range frontSide = new Range(range.start, newRange.start-1);
                    // The front part goes in before the current range, so the list stays ordered
                    // by start. The current range object keeps the tail.
                    selectionIntervals.insertElementAt(frontSide, i);
                    range.start = newRange.end+1;
                    break;
                }
            }
        }
        
        //__________________  P R I V A T E   C L A S S   __________________
        /*
         * Range -
         * Inner class to store a selection range.
         */
        private class Range
        {
            public long start, end;
            
            public Range(long start, long end)
            {
                this.start = start;
                this.end = end;
            }
            
            public boolean contains(long val)
            {
                return (start <=  val && end >= val);
            }

        } //-- End Inner Class Range
    }//-- end class GridViewerListSelectionModel
    

    protected class PrimaryTableHeaderRenderer implements TableCellRenderer
    {
        private TableCellRenderer renderer = null;

        public PrimaryTableHeaderRenderer(JTable table)
        {
            // Wraps the header's original default renderer. It must be built before that renderer
            // is replaced.
            renderer = table.getTableHeader().getDefaultRenderer();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            Component comp = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            ((JLabel)comp).setHorizontalAlignment(SwingConstants.RIGHT);
            return comp;

        }
        
    }//-- End Inner Class: PrimaryTableHeaderRenderer


    protected class SecondaryTableHeaderRenderer implements TableCellRenderer
    {
        /**
         * the GridViewerModel associated with this table
         */
        protected GridViewerModel gridViewerModel = null;

        /**
         * a default cell renderer for the table, used to paint cells that appear
         * in the secondary header
         */
        protected TableCellRenderer dtcr = null;

        public SecondaryTableHeaderRenderer(GridViewerTable t)
        {
            // Requires the table's model to be a GridViewerModel. The header cell shows the
            // column's display type instead of the given value.
            gridViewerModel = (GridViewerModel)t.getModel();
            dtcr = t.getPrimaryTableHeader().getDefaultRenderer();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            return dtcr.getTableCellRendererComponent(table, gridViewerModel.getColumnDisplayType( column ),
             isSelected, hasFocus, row, column );
        }
    } //-- End Inner Class: SecondaryTableHeaderRenderer


    /* The secondary header. It shares the table's column model,
     * so it is a programmatic extension of the primary header.
     */
    protected class MyTableHeader extends JTableHeader
    {
        protected GridViewerTable gridViewerTable = null;

        public MyTableHeader(GridViewerTable table)
        {
            super(table.getColumnModel());
            this.gridViewerTable = table;
        }
   } // -- end: protected class MyTableHeader


} // GridViewerTable
