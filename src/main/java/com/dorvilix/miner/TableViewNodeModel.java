/*
 * Builds a frame that shows a node's tabular data in a grid viewer, sized to the data up to fixed
 * caps. The static factory getTableViewer creates a TableViewer. The TableViewer sizes itself from
 * the data source's row count and column widths, applies the worksheet's default rounding, wraps
 * the data in a grid component, and adds Edit and Rounding menus. For two node model types it also
 * adds a Tools menu. The Tools actions turn viewer state into a new child node: changed column
 * types become a Modify Columns node, and a column filter generator's exclusions become a Filter
 * Columns node. Closing the window or pressing Escape disposes the frame.
 */
package com.dorvilix.miner;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import org.w3c.dom.Element;

/**
 * Node model whose two constructors defer entirely to ActivityNodeModel, one from a DOM element
 * and one from network node info.
 */
public class TableViewNodeModel extends ActivityNodeModel {

	private GridDataSource m_dataSource;
	private GridViewerComposite m_gridViewer;
	
	public TableViewNodeModel(Element elt) {
		super(elt);
	}
	
	public TableViewNodeModel(XTNetwork.NodeInfo elt) {
		super(elt);
	}
	
	/**
	 * Adds no logic of its own, so any exception thrown while building the frame, such as one from
	 * the data source, reaches the caller.
	 */
	public static TableViewer getTableViewer(String title, int id, Retrievable dataSource, 
		boolean secondHeader, ActivityNodeModel model, boolean modifiableType) throws Exception {
		return new TableViewer(title, id, dataSource, secondHeader, model, modifiableType);
	}

	/**
	 * The rounding actions share the data source and grid viewer fields: each sets the source's
	 * rounding, then forces the grid to redraw.
	 */
	protected static class TableViewer extends ModifiableViewerFrame {
		private Retrievable m_dataSource;
		private GridViewerComposite m_gridViewer;
		/**
		 * Node whose data is shown; its runtime type picks the Tools menu, and it becomes the
		 * parent of any generated node.
		 */
		private ActivityNodeModel m_model;
		
		public TableViewer(String title, int id, Retrievable dataSource, boolean secondHeader, 
			ActivityNodeModel model, boolean modifiableType) throws Exception {
			super(title);
			m_model = model;

			// The 400 by 400 defaults stay in place for a dimension whose data reaches the cap
			// below; the extra amounts are added to the table size when the frame is sized at the
			// end.
			int tableWidth = 400;
			int tableHeight = 400;
			int frameExtraWidth = 75;
			int frameExtraHeight = 92;
			
			// A second header row adds one cell height plus one pixel to the frame height.
			if (secondHeader) 
				frameExtraHeight += GridViewerComposite.CELL_HEIGHT + 1;
			
			m_dataSource = dataSource;	
			// Total pixel height of all rows, held as long and only narrowed to int once it is
			// known to be under 600.
			long totalHeight = dataSource.getTotalRows() *  GridViewerComposite.CELL_HEIGHT;
				
			int numCols = dataSource.getTotalColumns();
			int totalWidth = 0;
			// Each column counts its width plus 10, and summing stops once past 800, since past
			// that only the fact that the cap is reached matters. For example, three columns of
			// width 50 give 180.
			for (int i = 0; i < numCols; i++) {
				totalWidth += dataSource.getColumnWidth(i) + 10;
				if (totalWidth > 800) break;
			}
			
			// Narrow data: the table is exactly as wide as the columns plus the row labels (180
			// plus the label width in the example), and if the height also fits, 17 is taken off
			// the extra width.
			if (totalWidth < 800) {
				tableWidth = totalWidth + dataSource.getRowLabelWidth();
				if (totalHeight < 600) frameExtraWidth -= 17;
			}
			
			// Short data: the table is exactly the rows' height, and if the width also fits, 17 is
			// taken off the extra height.
			if (totalHeight < 600) {
				tableHeight = (int)totalHeight;
				if (totalWidth < 800) frameExtraHeight -= 17;
			}
			
			// A positive worksheet digit count turns rounding on at that many places; any other
			// value turns it off. The same value picks the Rounding item that starts selected
			// below, and a value of 0 leaves none of them selected.
			int decimalPlaces = MinerApp.getWorksheetPropertiesManager().getNumDigitsInViewers();
			if (decimalPlaces > 0)
				m_dataSource.setRounding(true, decimalPlaces);
			else
				m_dataSource.setRounding(false);
			
			// createModifyColumns casts the viewer to the type-editable grid class, so that tool
			// needs this branch.
			if (modifiableType) m_gridViewer = new ModifiableTypeGridViewerComposite(m_dataSource, tableWidth, tableHeight);
			else m_gridViewer = new GridViewerComposite(m_dataSource, tableWidth, tableHeight);
			m_gridViewer.showSecondHeader(secondHeader);
				
			setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));
			getContentPane().add(m_gridViewer);
			
			JMenuBar menuBar = new JMenuBar();
			JMenu edit;
			AppAction action = null;
			
			// Edit Menu
			edit = new JMenu(MinerApp.getText("MinerApp_menu_edit"));
			edit.setMnemonic('E');							
			action = m_gridViewer.getScrollToCellAction(this);
			edit.add(new JMenuItem(action));
			action = m_gridViewer.getSelectAllAction();
			edit.add(new JMenuItem(action));			
			action = m_gridViewer.getCopyAction();
			edit.add(new JMenuItem(action));
			menuBar.add(edit);
								
			// Putting every rounding item in one group makes the choices mutually exclusive.
			ButtonGroup group = new ButtonGroup();
			
			JMenu menu = new JMenu(MinerApp.getText("NodeViewer_menu_rounding"));
			menu.setMnemonic('R');	
					
			action = new AppAction(MinerApp.getText("NodeViewer_no_rounding")) {
				public void actionPerformed(ActionEvent e) {
					// No rounding is set as rounding on with -1 places, unlike the
					// setRounding(false) used at startup.
					m_dataSource.setRounding(true, -1);
					m_gridViewer.forceRefresh();
				}	
			};
			JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);			
			menu.add(menuItem);
			if (decimalPlaces < 0) menuItem.setSelected(true);
			group.add(menuItem);
			
			action = new AppAction(MinerApp.getText("NodeViewer_1_decimal_place")) {
				public void actionPerformed(ActionEvent e) {
					m_dataSource.setRounding(true, 1);
					m_gridViewer.forceRefresh();
				}	
			};
			menuItem = new JRadioButtonMenuItem(action);			
			menu.add(menuItem);
			if (decimalPlaces == 1) menuItem.setSelected(true); 
			group.add(menuItem);
			
			action = new AppAction(MinerApp.getText("NodeViewer_2_decimal_places")) {
				public void actionPerformed(ActionEvent e) {
					m_dataSource.setRounding(true, 2);
					m_gridViewer.forceRefresh();
				}	
			};
			menuItem = new JRadioButtonMenuItem(action);	
			if (decimalPlaces == 2) menuItem.setSelected(true);		
			menu.add(menuItem);
			group.add(menuItem);
			
			action = new AppAction(MinerApp.getText("NodeViewer_3_decimal_places")) {
				public void actionPerformed(ActionEvent e) {
					m_dataSource.setRounding(true, 3);
					m_gridViewer.forceRefresh();
				}	
			};
			menuItem = new JRadioButtonMenuItem(action);			
			menu.add(menuItem);
			if (decimalPlaces == 3) menuItem.setSelected(true);		
			group.add(menuItem);
			
			action = new AppAction(MinerApp.getText("NodeViewer_4_decimal_places")) {
				public void actionPerformed(ActionEvent e) {
					m_dataSource.setRounding(true, 4);
					m_gridViewer.forceRefresh();
				}	
			};
			menuItem = new JRadioButtonMenuItem(action);			
			menu.add(menuItem);
			if (decimalPlaces == 4) menuItem.setSelected(true);		
			group.add(menuItem);
			
			action = new AppAction(MinerApp.getText("NodeViewer_5_decimal_places")) {
				public void actionPerformed(ActionEvent e) {
					m_dataSource.setRounding(true, 5);
					m_gridViewer.forceRefresh();
				}	
			};
			menuItem = new JRadioButtonMenuItem(action);						
			menu.add(menuItem);
			if (decimalPlaces == 5) menuItem.setSelected(true);		
			group.add(menuItem);
			
			action = new AppAction(MinerApp.getText("NodeViewer_6_decimal_places")) {
				public void actionPerformed(ActionEvent e) {
					m_dataSource.setRounding(true, 6);
					m_gridViewer.forceRefresh();
				}	
			};
			menuItem = new JRadioButtonMenuItem(action);			
			menu.add(menuItem);
			if (decimalPlaces == 6) menuItem.setSelected(true);		
			group.add(menuItem);
													
			menuBar.add(menu);
					
			// Only TableViewNodeModel and CorrelationsNodeModel get a Tools menu; any other model
			// shows just Edit and Rounding.
			if (m_model instanceof TableViewNodeModel) {
				menu = new JMenu(MinerApp.getText("MinerApp_menu_tools"));
				menu.setMnemonic('T');
				
				action = new AppAction(MinerApp.getText("NodeViewer_generateModifyColumnsNode")) {
					public void actionPerformed(ActionEvent e) {
						createModifyColumns();
					}	
				};
				
				menu.add(new JMenuItem(action));
				menuBar.add(menu);
			} else if (m_model instanceof CorrelationsNodeModel) {
				menu = new JMenu(MinerApp.getText("MinerApp_menu_tools"));
				menu.setMnemonic('T');
				
				action = new AppAction(MinerApp.getText("NodeViewer_generateFilterColumnsNode")) {
					public void actionPerformed(ActionEvent e) {
						createFilterColumns();
					}	
				};
				
				menu.add(new JMenuItem(action));
				menuBar.add(menu);
			}
		
			setJMenuBar(menuBar);
				
			// Closing the window and pressing Escape anywhere in the focused window both go
			// through exit.
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					exit();
				}
			});
			
			ActionListener cancelListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					exit();
				}
			};
			getJMenuBar().registerKeyboardAction(cancelListener, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
			// Final size is the table plus the adjusted extras. For example, for the small
			// 180-wide table the width is 180 plus the label width plus 58.
			setSize(tableWidth + frameExtraWidth, tableHeight + frameExtraHeight);
			setLocation(MinerApp.getNextWindowLocation());
		}
		
		public void createModifyColumns() {
			try {
				// The two vectors are parallel: entry i of the types is the new type for the
				// column named at entry i of the columns.
				Vector newTypes = ((ModifiableTypeGridViewerComposite)m_gridViewer).getChangedTypes();
				Vector newColumns = ((ModifiableTypeGridViewerComposite)m_gridViewer).getChangedColumns();			
				int numChanged = newTypes.size();		
				ModifyColumnsNodeModel model = new ModifyColumnsNodeModel();
				ActivityNodeArea area = new ActivityNodeArea();
				XTProps props = model.getXTProps();		
				// The middle element is overwritten for each column, so each set call writes
				// columns/<name>/datatype on the new node's properties.
				String[] path = {"columns", "", "datatype"};
				
				for (int i = 0; i < numChanged; i++) {
					path[1] = (String)newColumns.get(i);
					props.set(path, (String)newTypes.get(i));						
				}
				
				// The area is initialized only after all properties are set; it is then added
				// under this viewer's node in its worksheet. Any exception along the way is only
				// printed.
				area.initialize(model);	
				
				MinerApp.addChildNodeToView(area, m_model.getDocument().getWorksheetID(), m_model.getID());
		
			} catch (Exception e) {			
				e.printStackTrace();
			}
		}

		public void createFilterColumns() {
			try {
				// The model must also be a ColumnFilterGenerator. The excluded names and the
				// model's first input metadata build the filter node, and a null result adds
				// nothing.
				String[] colNames =(( ColumnFilterGenerator)m_model).getFilterColumnsToExclude();
				FilterColumnsNodeModel model = ColumnFilterTools.createNodeModel(colNames, m_model.getInputMetaData(0));
				
				if (model != null) {
					ActivityNodeArea newNodeArea = new ActivityNodeArea();
					newNodeArea.initialize(model);
					MinerApp.addChildNodeToView(newNodeArea, m_model.getDocument().getWorksheetID(), m_model.getID());
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Shared close path for the window listener and the Escape binding.
		 */
		public void exit() {
			dispose();
		}
	}

}
