package com.dorvilix.miner;

import com.dorvilix.miner.tree.gui.ColorBroker;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Column header display object as shown on top of cluster chart cells.
 * 
 */
public class ColumnHeaderPanel extends JPanel implements ActionListener
{
  /**
   * An object specifying the column or row of the chart that is associated
   * with this panel.  If it is a {@link String}, then it is a column header;
   * otherwise, if it is an object of {@link Hashtable}, then it is a row 
   * header.
   */
  private Object colOrRow = null; //name or groupBySpecification
  
  /**
   * Whether the object that is associated with this panel is a column or a row.
   */
  private boolean objectIsString = false; //if it is a String, it is a Column.
  
  /**
   * The column index of the row header associated with this panel. This will 
   * be meaningful only if this panel is a row header.
   */
  private int columnIndex = 0; //only meaningful if this is a row specifier.
  
  /**
   * The action command of the popup menu item that can drill into this header.
   */
  public static final String DRILLDOWN_ACTION_COMMAND = "DRILLDOWN";
  
  private JMenuItem drillDown = null;
  private JPopupMenu popup;
  private int borderWidth = 1;

  private ChartBuilder chartBuilder = null;
  
  public ColumnHeaderPanel(ChartBuilder cb)
  {
    super();
    setRequestFocusEnabled(true);
    
    chartBuilder = cb;
    popup = createPopupMenu();
    
    this.addMouseListener(new MouseListener()
    {
      public void mouseClicked(MouseEvent e)
      {
        // BUTTON1 is checked first, so a click that reports both buttons is handled as a left
        // click. Any other button gets no response.
        if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK) {
          // Swing delivers a single click before a double click, so on a double click the header
          // has already been selected by the time the drill-down charts open.
          if (e.getClickCount() == 2) {
            handleDoubleClick();
          } else {
            handleLeftClick(e);
          }
        } else if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) {
          handleRightClick(e);
        }
      }
      
      public void mouseEntered(MouseEvent e)
      {
      }
      
      public void mouseExited(MouseEvent e)
      {
      }
      
      public void mouseReleased(MouseEvent e)
      {
      }
      
      public void mousePressed(MouseEvent e)
      {
      }
    });
  }
    
  /**
   * Sets the column of the chart that this header represents to the given
   * name.
   * 
   * @param name
   *            The name of the column.
   */
  public void setSelectedColumn(String name) { 
    colOrRow = name;
    // The flag is kept in step with colOrRow. Each setter updates both together, and isColumn
    // reports the flag, not the type of colOrRow.
    objectIsString = true;
  }
  
  /**
   * Sets the row of the chart that this header represents to the given
   * specification.
   * 
   * @param groupBySpecification
   *            A representation of the row specifier.
   * @param colIndex
   *            The index of the column that this value represents.
   */  
  public void setRowSpecifier(Hashtable groupBySpecification, int colIndex) {
    colOrRow = groupBySpecification;
    // columnIndex is updated only for a row specifier; setting a column leaves the earlier value
    // in place.
    columnIndex = colIndex;
    objectIsString = false;
  }
  
  /**
   * Returns the object that this instance of header represents. If it is
   * a {@link String}, then it is a column header; otherwise, if it is an
   * object of {@link Hashtable}, then it is a row header.
   * 
   * @return The object as described in this method's description.
   */
  public Object getColOrRow() { return colOrRow; }
  
  /**
   * Returns whether the instance represents a column (<tt>true</tt>) or a 
   * row (<tt>false</tt>). 
   * 
   * @return The return value described above.
   */
  public boolean isColumn() { return objectIsString; }
  
  /**
   * Sets the color and stroke width of the border of this header. The border
   * is a line border.
   * 
   * @param color
   *            The color to apply to the header's border.
   * @param strokeWidth
   *            The width to apply to the header's border.
   */
  public void setVariableWidthBorder(Color color, int strokeWidth) {
    // The width is stored because the Border object does not expose it, and handleLeftClick needs
    // it to redraw the selection border at the same width.
    borderWidth = strokeWidth;  // save for later retrieval
    setBorder(BorderFactory.createLineBorder(color, strokeWidth));
  }
  
  /**
   * Returns the width of this header's border.
   * 
   * @return The border's width.
   */
  public int getBorderWidth() { return borderWidth; }
  
  /**
   * Returns the index of the column to which this header applies.
   * 
   * @return The index of the column.
   */
  public int getColumnIndex()
  {
    return this.columnIndex;
  }
    
  /**
   * Creates the pop-up menu that will be constructed when the user right clicks
   * this cell.
   * 
   * @return The menu that will be displayed to the user.
   */
  protected JPopupMenu createPopupMenu()
  {
    JPopupMenu result = new MinerPopupMenu("Chart:");
    // The item is kept in a field before createPopupMenu returns, and actionPerformed tells it
    // apart by its action command, not by the object itself.
    drillDown = new JMenuItem(ChartBuilder.getText("clusterFrame_viewcharts"));
    drillDown.setActionCommand(DRILLDOWN_ACTION_COMMAND);
    drillDown.addActionListener(this);
    result.add(drillDown);    
    return result;
  }
     
  /**
   * Shows the drill-down charts when the user double-clicks.
   */
  private void handleDoubleClick()
  {    
    chartBuilder.showDrillDownCharts();
  }
  
  /**
   * Selects the column header when they user clicks in it.
   * 
   * @param e The mouse information about the user's action.
   */
  private void handleLeftClick(MouseEvent e)
  {
    // Holding Shift or Ctrl asks the chart builder for multi-selection. The border is then
    // recoloured to the selection colour whatever the builder decides.
    chartBuilder.selectRowOrColumn(this, e.isShiftDown() || e.isControlDown());
    setBorder(BorderFactory.createLineBorder(ColorBroker.getColor("chartSelectionColor"), getBorderWidth()));
    repaint();
  }
  
  /**
   * Opens a pop-up menu when the user right-clicks on this column header.
   * 
   * @param e The mouse information about the user's action.
   */
  private void handleRightClick(MouseEvent e)
  {
    // Subclasses may override createPopupMenu and return null, which turns off the right-click
    // menu.
    if (popup != null) {
      popup.show(this, e.getX(), e.getY());
    }
  }
  
  /**
   * Invoked when the user triggers one of the actions associated with this 
   * panel through the pop-up menu.
   * 
   * @param event Information about the action.
   */
  public void actionPerformed(ActionEvent event)
  {
    String command = event.getActionCommand();
    // Only the drill-down command is handled. It does the same thing as a double click.
    if (command.equals(DRILLDOWN_ACTION_COMMAND)) {              
      chartBuilder.showDrillDownCharts();
    }
  }  
}
