/*
 * Keeps every live viewer frame in one shared static list, so the frames can be cascaded, closed
 * together, or picked for closing in a dialog. Each constructor adds the frame through init, and
 * dispose or hiding removes it. cascadeViewers places the frames in list order from a reset start
 * point on the main frame, and closeViewers hides and disposes them from the end of the list.
 * OpenFrameManagerDialog lists a copy of the list as rows with a checkbox, and OK disposes the
 * checked frames.
 */
package com.dorvilix.miner;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ModifiableViewerFrame extends JFrame
{
	/**
	 * Shared by all instances and holding ModifiableViewerFrame objects. Frames join in init and
	 * leave on dispose or setVisible(false), so the list order is creation order minus the frames
	 * that have left.
	 */
	static Vector m_openFrames = new Vector();
	/**
	 * Milliseconds since the epoch at construction, shown as a Date string in the manager dialog's
	 * third column.
	 */
	protected long  m_timeCreated;

	public ModifiableViewerFrame(String title)
	{
		super(title);
		init();
	}

	public ModifiableViewerFrame()
	{
		init();
	}

	/**
	 * The frame leaves the list before the window is released, so it is no longer cascaded or
	 * offered in the dialog. Vector.remove leaves the list unchanged if the frame already left
	 * when it was hidden.
	 */
	public void dispose()
	{
		m_openFrames.remove(this);
		super.dispose();
	}

	/**
	 * Only hiding changes the list here; setVisible(true) does not re-add a frame, so only
	 * construction registers one.
	 */
	public void setVisible(boolean b)
	{
		if( !b )
		{
			m_openFrames.remove(this);
		}
		super.setVisible(b);
	}

	/**
	 * Both constructors call this, so every instance is timestamped and registered.
	 */
	private void init()
	{
		m_timeCreated = System.currentTimeMillis();
		m_openFrames.add(this);
	}

	/**
	 * A new dialog is built on each call, so its table reflects the open frames at that moment.
	 */
	public static void manageOpenFrames(String title)
	{
		OpenFrameManagerDialog dlg = new OpenFrameManagerDialog(title);
		dlg.show();
	}

	public static void cascadeViewers()
	{
		ModifiableViewerFrame frame;

		// Resetting first makes each cascade start from the same position and not continue from
		// the last window placed.
		MinerApp.getMainFrame().resetNextWindowLocation();
		for( int i=0; i<m_openFrames.size(); i++ )
		{
			frame = (ModifiableViewerFrame)m_openFrames.get(i);
			frame.setLocation(MinerApp.getNextWindowLocation());
		}
	}

	public static void closeViewers()
	{
		ModifiableViewerFrame frame;

		// hiding a frame removes it from m_openFrames, so walk the list backwards
		for( int i=m_openFrames.size()-1; i>=0; i-- )
		{
			frame = (ModifiableViewerFrame)m_openFrames.get(i);
			frame.setVisible(false);
			// Hiding already removed the frame from the list, so the remove inside dispose finds
			// nothing to remove.
			frame.dispose();
		}
	}


	/**
	 * Modal-capable dialog owned by the main frame that lists the registered frames for closing.
	 */
	static public class OpenFrameManagerDialog extends JDialog
	{	
		private FrameTableModel tableModel;
		/**
		 * A copy of m_openFrames taken when the table is filled; entry i is the frame for model
		 * row i.
		 */
		private Vector m_dialogFrames;

		public OpenFrameManagerDialog(String title)
		{
			super(MinerApp.getMainFrame(), title);
			init();
		}

		private void init()
		{
			tableModel = new FrameTableModel();
			// The first column has a blank header because it holds only the close checkbox.
			tableModel.setColumnIdentifiers(new Object[]
				{
					" ", 
					MinerApp.getText("ModifiableViewerFrame_title"),
					MinerApp.getText("ModifiableViewerFrame_timeCreated")
				});

			// The sorter wraps tableModel, so header clicks reorder only the view; OK reads rows
			// from tableModel, whose order still matches m_dialogFrames.
			NodeDialog.TableSorter sortingModel = new NodeDialog.TableSorter(tableModel);
			NodeDialog.DialogTable table = new NodeDialog.DialogTable(sortingModel);
			sortingModel.addMouseListenerToHeaderInTable(table);
			table.getTableHeader().setReorderingAllowed(false);
			table.setRowSelectionAllowed(true);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.setRowHeight(25);
			TableColumnModel cm = table.getColumnModel();
			TableColumn column;
			column = cm.getColumn(0);
			// The checkbox editor stores a Boolean back through FrameTableModel.setValueAt, and
			// the renderer draws that value.
			column.setCellEditor( new DefaultCellEditor(new JCheckBox()));
			column.setCellRenderer(new BooleanRenderer());
			column.setPreferredWidth(30);
			column = cm.getColumn(1);
			column.setPreferredWidth(230);
			column = cm.getColumn(2);
			column.setPreferredWidth(250);
			table.setDefaultRenderer(String.class, new NodeDialog.LeftJustifiedStringRenderer());

			// Every row starts checked, so pressing OK without changes closes every listed frame.
			Boolean sel = new Boolean(true);
			ModifiableViewerFrame frame;
			String creation, title;
			// Rows are added in the order of a copy of the list taken here, so model row i matches
			// index i of that copy even if the list changes while the dialog is open.
			m_dialogFrames = new Vector(m_openFrames);
			for( int i=0; i<m_dialogFrames.size(); i++ )
			{
				frame = (ModifiableViewerFrame)m_dialogFrames.get(i);
				creation = new Date(frame.m_timeCreated).toString();
				title = frame.getTitle(); 
				tableModel.addRow(new Object[]{sel, title, creation});
			}

			
			JScrollPane scrollingTable = new JScrollPane(table);
			scrollingTable.setPreferredSize(new Dimension(400, 150));

			// ------ Buttons ------
			//
			JButton ok = new JButton( 
				new AbstractAction(MinerApp.getText("NodeDialog_ok"))
				{
					public void actionPerformed(ActionEvent e)
					{
						// The copy taken when the dialog was built is not changed by dispose; the
						// checkbox of row i belongs to entry i of that copy.
						Vector oFrames = m_dialogFrames;

						for( int i=oFrames.size()-1; i>=0; i-- )
						{
							// Row i is read from the unsorted model, so sorting the view does not
							// change which frame the checkbox refers to.
							if( (Boolean)tableModel.getValueAt(i, 0) )
								((ModifiableViewerFrame)oFrames.get(i)).dispose();
						}
						// The dialog closes only after the checked frames are disposed.
						dispose();
					}	
				}
			);
			// The mnemonic is the first character of the localized hotkey text, so that text must
			// not be empty.
			ok.setMnemonic(MinerApp.getText("NodeDialog_okHotkey").charAt(0));
	
			JButton cancel = new JButton( 
				new AbstractAction(MinerApp.getText("NodeDialog_cancel"))
				{
					public void actionPerformed(ActionEvent e)
					{
						dispose();
					}	
				}
			);
			cancel.setMnemonic(MinerApp.getText("NodeDialog_cancelHotkey").charAt(0));

			JButton help = new JButton(new AbstractAction(MinerApp.getText("NodeDialog_help"))
				{
					public void actionPerformed(ActionEvent e)					{
						MinerApp.getHelpManager().showTopic("Window Manager");
					}
				});
			help.setMnemonic(MinerApp.getText("NodeDialog_helpHotkey").charAt(0));

			//
			// ---- Layout -----
			//
			JPanel tablePanel = new JPanel(new GridBagLayout());
			tablePanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createTitledBorder(MinerApp.getText("ModifiableViewerFrame_windowsToClose")),
						BorderFactory.createEmptyBorder(5, 5, 5, 5) ));

			// One constraints object is reused: weights of 1 let the table panel take extra space,
			// and the button row later sets weighty to 0.
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			tablePanel.add(scrollingTable, gbc);

			JPanel buttonsPanel = new JPanel();
			buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
			buttonsPanel.add(Box.createHorizontalGlue());
			buttonsPanel.add(ok);
			buttonsPanel.add(Box.createHorizontalStrut(5));
			buttonsPanel.add(cancel);
			buttonsPanel.add(Box.createHorizontalStrut(5));
			buttonsPanel.add(help);

			Container cont = getContentPane();
			cont.setLayout(new GridBagLayout());
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridy = 0;
			cont.add(tablePanel, gbc);

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridy++;
			gbc.weighty = 0.0;
			// Insets separate the button row from the table; gridy++ puts the buttons in row 1.
			gbc.insets = new Insets(10,0,5,0);
			cont.add(  buttonsPanel, gbc );

			setSize(550, 300);
			setLocationRelativeTo( MinerApp.getMainFrame() );
		}

		/**
		 * Table model whose only editable column is the checkbox.
		 */
		private class FrameTableModel extends DefaultTableModel
		{
			/**
			 * Writes straight into the row vector and fires no change event.
			 */
			public void setValueAt(Object aValue, int row, int column)
			{
				Vector rowVector = (Vector)dataVector.elementAt(row);
				rowVector.setElementAt(aValue, column);
			}

			// allow user to click on only selection columns, the first column
			public boolean isCellEditable(int row, int column)
			{
				return column == 0;
			}

			/**
			 * Empties all rows and notifies listeners with a data-changed event.
			 */
			public void clearTable()
			{
				dataVector.removeAllElements();
				fireTableDataChanged();
			}
		}

		/**
		 * One JCheckBox is reused to paint every cell; a null or non-Boolean value returns null in
		 * its place.
		 */
		private class BooleanRenderer implements TableCellRenderer
		{
			private JCheckBox rend;
			public BooleanRenderer()
			{
				rend = new JCheckBox();
			}

			public Component getTableCellRendererComponent(JTable table,
								Object value, 
								boolean isSelected,
								boolean hasFocus, int row, int column)
			{
				if( value != null &&  value instanceof Boolean )
				{
					rend.setSelected(((Boolean)value).booleanValue());
					return rend;
				}
				return null;
			}
		}


	} // End of class OpenFrameManagerDialog

} // End of class ModifiableViewerFrame
