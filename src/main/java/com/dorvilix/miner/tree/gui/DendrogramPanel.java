/*
 * Draws a binary classification or regression tree as a sideways dendrogram, with the root on the
 * left and the leaves stacked down the right. computeSize sets each node's stored dendYVal and
 * dendXVal. Leaves are spaced evenly, and parents sit at the midpoint of their two children. The x
 * position comes from depth, or in diversity-map mode from each split's deviance drop. paint, hit
 * testing and printing all read those stored coordinates plus the startx/starty offsets, so
 * computeSize must run first. Mouse presses pick the node under the pointer and push its root path
 * into the GUI's JTree selection. The Printable implementation tiles a scaled rendering of the
 * panel across pages.
 */
package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.MinerPopupMenu;
import com.dorvilix.miner.PrintPreview;
import com.dorvilix.miner.tree.model.ClassificationRegressionTreeNode;
import com.dorvilix.miner.tree.model.TreeCollection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Enumeration;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DendrogramPanel
	extends JPanel
	implements Printable
{
	/**
	 * Tree being drawn; resetRoot only swaps this reference, so node coordinates stay stale until
	 * the next computeSize.
	 */
	private ClassificationRegressionTreeNode root = null;
	private ClassificationTreeGUI gui = null;
	private TreeCollection treeColl = null;
	/**
	 * Node whose subtree is drawn in the selection color; changed by setSelected or cleared by a
	 * press on empty space.
	 */
	private ClassificationRegressionTreeNode selectedNode = null;
	/**
	 * Read only when showPath is on, to print split text beside internal nodes that lie on this
	 * path.
	 */
	private TreePath selectionPath = null;
	/**
	 * Target of the context-menu actions and of expandToHere after a press; null when the press
	 * hit no node.
	 */
	private ClassificationRegressionTreeNode rightSelNode = null; // node picked by the last mouse press
	private ClassificationRegressionTreeNode mouseOverNode = null; // node that the mouse pointer is over
	/**
	 * Chooses the x layout in nrAssignXVal and whether paint adds the diversity explanation.
	 */
	private boolean mapToDeviance = false;
	/**
	 * Turned off by every mouse press, so the pointer line from the explanation text shows only
	 * until the user first clicks.
	 */
	private boolean drawExplanationLine = true;
	private JScrollPane scrollPanel;
	private boolean showColors = false;
	private boolean showShading = false;
	private boolean showPath = false;

	/**
	 * treeHeight is treeCountIncrement times the leaf count, in unscaled units; dendrogramHeight
	 * is the laid-out pixel height, and 0 means use the real component height.
	 */
	private int treeHeight = 0;
	private int dendrogramHeight = 0;
	/**
	 * Only setWidth changes this; while it is 0, getWidth falls back to the real width.
	 */
	private int dendrogramWidth = 0;
	private int numLeaves = 0;
	/**
	 * Unscaled vertical units between adjacent leaves; computeSize multiplies this by yFactor to
	 * get pixel spacing.
	 */
	private int treeCountIncrement = 8;
	/**
	 * Pixels per unscaled unit, chosen by computeSize to fill the viewport, or set to 2 when the
	 * tree needs scrolling.
	 */
	private int yFactor = 4;
	/**
	 * Pixels per tree level in the non-diversity layout; recomputed in nrAssignXVal and never
	 * below 5.
	 */
	private int xFactor = 1;
	/**
	 * Offsets added to every stored coordinate when drawing and hit testing; the stored values
	 * themselves start near 0.
	 */
	private int startx = 20;
	private int starty = 50;

	private JPopupMenu nodeContextMenu = new MinerPopupMenu();
	private JMenuItem expandToHereMenuItem = new JMenuItem();
	private JMenuItem pruneMenuItem = new JMenuItem();
	private JPopupMenu contextMenu = new MinerPopupMenu();
	private JMenuItem diversityMapMenuItem = new JMenuItem();
	private JMenuItem noDiversityMapMenuItem = new JMenuItem();
	private JMenuItem zoomInMenuItem = new JMenuItem();
	private JMenuItem zoomOutMenuItem = new JMenuItem();
	/**
	 * Width of a default scroll bar, subtracted from the viewport width so the widest layout does
	 * not run under a vertical bar.
	 */
	private int scrollBarWidth = new JScrollBar().getPreferredSize().width;

	/**
	 * Extra horizontal margin subtracted from the layout width; jbInit sets it to 40 for
	 * regression trees.
	 */
	private int extraBuffer = 0;
	/**
	 * Largest sum of split deviance drops along any root-to-leaf path; it is the denominator that
	 * scales diversity-map branch lengths.
	 */
	private double totalDifference = 0;
	
	/**
	 * treeColl is read from the GUI here, so ctgui must be non-null. Failures inside jbInit are
	 * only printed, which leaves the panel with whatever setup finished.
	 */
	public DendrogramPanel(
		ClassificationTreeGUI ctgui, 
		ClassificationRegressionTreeNode crroot, 
		JScrollPane scrPanel)
	{
		root = crroot;
		gui	= ctgui;
		treeColl = gui.getTreeCollection();

		scrollPanel = scrPanel;
	
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the background, the margin for regression trees, the mouse listeners and the localized
	 * menu items. Every menu action reads rightSelNode, the node under the most recent press.
	 */
	private void jbInit() throws Exception
	{
		this.setBackground(ColorBroker.getColor("dendrogramBackgroundColor"));
		
		if (treeColl.isRegression())
		{
			extraBuffer = 40;
		}
		
		addMouseListener(
			new MouseListener()
			{
				public void mouseClicked(MouseEvent e)
				{
					if (!hasFocus())
					{
						requestFocus();
					}
				}
				public void mouseEntered(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}
				public void mouseReleased(MouseEvent e)
				{
					doMouseReleased(e);
				}
				public void mousePressed(MouseEvent e)
				{
					// A double-click still falls through to doMousePressed, so the second press
					// repeats the hit test and the selection.
					if (e.getClickCount() == 2)
					{
						doMouseDblClick(e);
					}
					
					doMousePressed(e);
				}
			}
		);

		addMouseMotionListener(
			new MouseMotionListener()
			{
				// Only movement is tracked, to keep mouseOverNode current for the tooltip text;
				// drags are ignored.
				public void mouseMoved(MouseEvent e)
				{
					DendrogramPanel.this.doMouseMoved(e);
				}
				
				public void mouseDragged(MouseEvent e) {}
			}
		);
		
		String selectnode = ClassificationTreeGUI.getText("treevis_dend_selectnode");
		expandToHereMenuItem.setText(selectnode);
		expandToHereMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				expandToHere(rightSelNode);
			}
		});
		nodeContextMenu.add(expandToHereMenuItem);
		
		String prunenode = ClassificationTreeGUI.getText("treevis_dend_prunenode");
		pruneMenuItem.setText(prunenode);
		pruneMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gui.pruneCurrentNode(rightSelNode);
				gui.updateUI();
			}
		});

		String zoomin = ClassificationTreeGUI.getText("treevis_dend_zoomin");
		zoomInMenuItem.setText(zoomin);
		zoomInMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				repaint();
			}
		});
		contextMenu.add(zoomInMenuItem);

		String zoomout = ClassificationTreeGUI.getText("treevis_dend_zoomout");
		zoomOutMenuItem.setText(zoomout);
		zoomOutMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				repaint();
			}
		});
		contextMenu.add(zoomOutMenuItem);
	}
	
	/**
	 * Lays out the tree to fit the viewport height when it can. Example: with a viewport 650 high,
	 * the display area is 600. Ten leaves give treeHeight 80, which fits, so yFactor becomes
	 * 600/80 = 7. One hundred leaves give treeHeight 800, which does not fit, so yFactor is 2 and
	 * the height becomes 50 + 1600 + 50 = 1700, with scroll bars as needed.
	 */
	public void computeSize()
	{
		int displayAreaHeight = scrollPanel.getHeight() - starty;
		int displayAreaWidth = this.getWidth();
		
		numLeaves = root.getLeafCount();
		treeHeight = treeCountIncrement * numLeaves;
		
		if (treeHeight < displayAreaHeight)
		{
			yFactor = displayAreaHeight / treeHeight;
			// Reads the real height through super, bypassing the getHeight override that would
			// return the previous layout's value.
			dendrogramHeight = super.getHeight();
			this.setSize(new Dimension(displayAreaWidth,dendrogramHeight));
			scrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			scrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}
		else
		{
			yFactor = 2;
			dendrogramHeight = starty + treeHeight * yFactor + starty;
			this.setSize(new Dimension(displayAreaWidth,dendrogramHeight));
			scrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}
		
		// The depth-first enumeration reaches leaves in top-to-bottom order, so the i-th leaf gets
		// y = i * treeCountIncrement * yFactor. With yFactor 7 that is 0, 56, 112 and so on.
		Enumeration e = root.depthFirstEnumeration();
		int count = 0;
		while (e.hasMoreElements())
		{
			ClassificationRegressionTreeNode crtn = (ClassificationRegressionTreeNode)e.nextElement();
			if (crtn.isLeaf())
			{
				crtn.setDendYVal(count * yFactor);
				count += treeCountIncrement;
			}
		}
			
		// The order matters: parent y values need the leaf values first. totalDifference must be
		// reset because getMaxDifference only raises it. The x layout comes last because diversity
		// mode divides by totalDifference.
		assignYVal(root);
		totalDifference = 0;
		getMaxDifference(root);
		assignXVal(root);
	}
	
	/**
	 * Post-order pass that gives each internal node the integer midpoint of its two children's y.
	 * For example, children at 0 and 56 put the parent at 28. It reads exactly two children per
	 * internal node.
	 */
	private int assignYVal(ClassificationRegressionTreeNode node)
	{
		if ( node.isLeaf() )
		{
			return node.getDendYVal();
		}
		else
		{
			ClassificationRegressionTreeNode leftNode = (ClassificationRegressionTreeNode)node.getChildAt(0);
			ClassificationRegressionTreeNode rightNode = (ClassificationRegressionTreeNode)node.getChildAt(1);
			int yval = (assignYVal(leftNode) + assignYVal(rightNode)) / 2;
			node.setDendYVal( yval );
			return yval;
		}
	}

	/**
	 * Delegates to the enumeration-based walk; the recursive variant below computes the same
	 * maximum.
	 */
	private void getMaxDifference(ClassificationRegressionTreeNode node)
	{
		nrGetMaxDifference(node);
	}
	
	/**
	 * Recurses down to each leaf, then climbs parent links to root. At each ancestor it adds that
	 * ancestor's deviance minus the summed deviance of its two children, and keeps the largest
	 * path total in totalDifference.
	 */
	private void rGetMaxDifference(ClassificationRegressionTreeNode node)
	{
		if ( !node.isLeaf() )
		{
			rGetMaxDifference((ClassificationRegressionTreeNode)node.getChildAt(0));
			rGetMaxDifference((ClassificationRegressionTreeNode)node.getChildAt(1));
		}
		else
		{
			double newTotal = 0;
			ClassificationRegressionTreeNode aNode = node;
			ClassificationRegressionTreeNode parent = null;
			
			while (aNode != root)
			{	
				parent = (ClassificationRegressionTreeNode)aNode.getParent();
				ClassificationRegressionTreeNode child1 = (ClassificationRegressionTreeNode)parent.getChildAt(0);
				ClassificationRegressionTreeNode child2 = (ClassificationRegressionTreeNode)parent.getChildAt(1);
				
				double diversityDifference = (parent.getDeviance() - (child1.getDeviance() + child2.getDeviance()));

				newTotal += diversityDifference;
				
				aNode = parent;
			}

			if (newTotal > totalDifference)
			{
				totalDifference = newTotal;
			}
		}
	}

	/**
	 * Preorder version of the same maximum. Example: root deviance 10 with children 4 and 3 adds
	 * 3. That child 4 with children 1 and 1 adds 2. A leaf under it therefore has a total of 5.
	 * The climb stops at the root field, not at firstNode.
	 */
	private void nrGetMaxDifference(ClassificationRegressionTreeNode firstNode)
	{
		Enumeration avoidRecursion = firstNode.preorderEnumeration();
		while (avoidRecursion.hasMoreElements())
		{
			ClassificationRegressionTreeNode nrNode = (ClassificationRegressionTreeNode) avoidRecursion.nextElement();
			if (nrNode.isLeaf())
			{
				double newTotal = 0;
				ClassificationRegressionTreeNode aNode = nrNode;
				ClassificationRegressionTreeNode parent = null;
				
				while (aNode != root)
				{
					
					parent = (ClassificationRegressionTreeNode)aNode.getParent();
					ClassificationRegressionTreeNode child1 = (ClassificationRegressionTreeNode)parent.getChildAt(0);
					ClassificationRegressionTreeNode child2 = (ClassificationRegressionTreeNode)parent.getChildAt(1);
					
					double diversityDifference = (parent.getDeviance() - (child1.getDeviance() + child2.getDeviance()));

					newTotal += diversityDifference;
					
					aNode = parent;
				}
				
				if (newTotal > totalDifference)
				{
					totalDifference = newTotal;
				}
			}
		}
	}
	
	private void assignXVal(ClassificationRegressionTreeNode node)
	{
		nrAssignXVal(node);
	}

	/**
	 * Preorder guarantees that a parent's x is set before its children read it. In diversity mode,
	 * the root is stored at startx. Each child sits right of its parent by that parent's drop as a
	 * share of totalDifference, times the usable width. Both children of a parent get the same
	 * offset.
	 */
	private void nrAssignXVal(ClassificationRegressionTreeNode firstNode)
	{
		Enumeration avoidRecursion = firstNode.preorderEnumeration();
		while (avoidRecursion.hasMoreElements())
		{
			ClassificationRegressionTreeNode iterNode = (ClassificationRegressionTreeNode) avoidRecursion.nextElement();

			if ( mapToDeviance )
			{
				if ( iterNode == root )
				{
					iterNode.setDendXVal(startx);
				}
				else
				{
					ClassificationRegressionTreeNode parent = (ClassificationRegressionTreeNode)iterNode.getParent();
					ClassificationRegressionTreeNode child1 = (ClassificationRegressionTreeNode)parent.getChildAt(0);
					ClassificationRegressionTreeNode child2 = (ClassificationRegressionTreeNode)parent.getChildAt(1);
					
					// The drop is also stored on the parent, and drawDiversityMapExplanation later
					// displays that stored value.
					double diversityDifference = (parent.getDeviance() - (child1.getDeviance() + child2.getDeviance()));
					parent.setDiversityDifference( diversityDifference );

					// Example: a viewport 800 wide with a 17-pixel scroll bar leaves 733 usable
					// pixels. A drop of 3 out of a total of 5 gives (int)(0.6 * 733) = 439.
					int xlength = (int)((diversityDifference / totalDifference) * (scrollPanel.getWidth() - scrollBarWidth - 50 - extraBuffer));

					// Any length under 5 pixels, including one from a negative drop, is raised to
					// 5 so that child dots stay apart from their parent.
					if (xlength < 5) xlength = 5;
					
					iterNode.setDendXVal( ((ClassificationRegressionTreeNode)iterNode.getParent()).getDendXVal() + xlength );
				}
			}
			else
			{
				// Level layout spreads the levels over the usable width, treating a single-node
				// tree as depth 1. Example: (800 - 17 - 30) / 4 levels = 188, so a level-2 node
				// sits at x 376.
				xFactor = (scrollPanel.getWidth() - scrollBarWidth - 30 - extraBuffer) /
							((root.getDepth() == 0) ? 1 : root.getDepth());
				if (xFactor < 5) xFactor = 5;
				iterNode.setDendXVal(iterNode.getLevel() * xFactor);
			}
		}
	}
	
	/**
	 * Recursive form of the same x layout. It sets the node before recursing into its two
	 * children, so parent x is ready for the diversity offset.
	 */
	private void rAssignXVal(ClassificationRegressionTreeNode node)
	{
		if ( mapToDeviance )
		{
			if ( node == root )
			{
				node.setDendXVal(startx);
			}
			else
			{
				ClassificationRegressionTreeNode parent = (ClassificationRegressionTreeNode)node.getParent();
				ClassificationRegressionTreeNode child1 = (ClassificationRegressionTreeNode)parent.getChildAt(0);
				ClassificationRegressionTreeNode child2 = (ClassificationRegressionTreeNode)parent.getChildAt(1);
				
				double diversityDifference = (parent.getDeviance() - (child1.getDeviance() + child2.getDeviance()));
				parent.setDiversityDifference( diversityDifference );

				int xlength = (int)((diversityDifference / totalDifference) * (scrollPanel.getWidth() - scrollBarWidth - 50 - extraBuffer));

				if (xlength < 5) xlength = 5;
				
				node.setDendXVal( ((ClassificationRegressionTreeNode)node.getParent()).getDendXVal() + xlength );
			}
		}
		else
		{
			xFactor = (scrollPanel.getWidth() - scrollBarWidth - 30 - extraBuffer) /
							((root.getDepth() == 0) ? 1 : root.getDepth());
			if (xFactor < 5) xFactor = 5;
			node.setDendXVal(node.getLevel() * xFactor);
		}

		if ( !node.isLeaf() )
		{
			rAssignXVal((ClassificationRegressionTreeNode)node.getChildAt(0));
			rAssignXVal((ClassificationRegressionTreeNode)node.getChildAt(1));
		}
	}

	/**
	 * A single-node tree gets three lines of text instead of a drawing. Otherwise the leaf halo,
	 * the tree and the explanation overlays are drawn in that order, so each layer paints over the
	 * one before it.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		
		if ( root.getDepth() == 0 )
		{
			g.setColor(ColorBroker.getColor("nodeDetailsColor"));
			g.setFont(MinerApp.getFont(Font.BOLD, 9));
			String devexp1a1 = ClassificationTreeGUI.getText("treevis_dend_homogenous_tree1");
			g.drawString(devexp1a1, 10, 12);
			String devexp1a2 = ClassificationTreeGUI.getText("treevis_dend_homogenous_tree2");
			g.drawString(devexp1a2, 10, 22);
			String devexp1a3 = ClassificationTreeGUI.getText("treevis_dend_homogenous_tree3");
			g.drawString(devexp1a3, 10, 32);
			
			return;
		}
		
		if ( selectedNode != null &&
			 selectedNode.isLeaf() )
		{
			// A 20-pixel disc centered on the selected leaf's dot, drawn before the tree so the
			// dot and label stay visible on top.
			g.setColor(ColorBroker.getColor("dendrogramLeafSelectionColor"));
			g.fillArc(selectedNode.getDendXVal() - 10 + startx,
						selectedNode.getDendYVal() - 10 + starty,
						20,20,0,360);
		}

		// Highlighting starts at the root only when the root itself is selected; otherwise
		// nrPaintTree turns it on when it reaches selectedNode.
		if ( root == selectedNode )
		{
			paintTree(g,root,true);
		}
		else
		{
			paintTree(g,root,false);
		}
		
		if (mapToDeviance)
		{
			drawDiversityMapExplanation(g,selectedNode);
		}
		
		if (showShading)
		{
			drawShadingExplanation(g,selectedNode);
		}
	}

	/**
	 * Explains the split at the selected node, or at the root when nothing is selected. It shows
	 * text at the top left, the stored deviance drop, and a bracket spanning the
	 * parent-to-first-child branch. The drop is the value saved by nrAssignXVal, so it is current
	 * only after a diversity-mode computeSize. Leaves get nothing.
	 */
	private void drawDiversityMapExplanation(
		Graphics g,
		ClassificationRegressionTreeNode node)
	{
		if (node == null) node = root;
		
		if ( node.isLeaf() )
		{
			return;
		}
		else
		{
			ClassificationRegressionTreeNode child = (ClassificationRegressionTreeNode)node.getChildAt(0);
			int xloc = (((child.getDendXVal() + node.getDendXVal()) / 2) + startx);
			double dd = node.getDiversityDifference();
			
			g.setColor(ColorBroker.getColor("explanationColor"));
			g.setFont(MinerApp.getFont(Font.BOLD, 9));
			String devexp1a = ClassificationTreeGUI.getText("treevis_dend_diversityExp1A");
			String devexp1b = ClassificationTreeGUI.getText("treevis_dend_diversityExp1B");
			
			String devexp2 = "";
			// The middle line depends on the tree kind: regression, entropy criterion, Gini
			// criterion, or a generic line for any other criterion.
			String crit = treeColl.getCriterion();
			if (treeColl.isRegression())
			{
				devexp2 = ClassificationTreeGUI.getText("treevis_dend_diversityExp2d");
			}
			else if (treeColl.miningSchema_attribute_entropy_value.equals(crit))
			{
				devexp2 = ClassificationTreeGUI.getText("treevis_dend_diversityExp2c");
			}
			else if (treeColl.miningSchema_attribute_gini_value.equals(crit))
			{
				devexp2 = ClassificationTreeGUI.getText("treevis_dend_diversityExp2b");
			}
			else
			{
				System.out.println("Error: unsupported tree type (" + crit + ").");
				devexp2 = ClassificationTreeGUI.getText("treevis_dend_diversityExp2");
			}
			
			String devexp3 = ClassificationTreeGUI.getText("treevis_dend_diversityExp3");
			
			if (node == root)
			{
				g.drawString(devexp1a, 10, 12);
			}
			else
			{
				g.drawString(devexp1b, 10, 12);
			}
			g.drawString(" " + devexp2, 10, 22);
			
			g.drawString(" " + devexp3 + " ", 10, 32);
			
			g.setColor(ColorBroker.getColor("dendrogramSelectedColor"));
			// The number is drawn in the selection color at x 30, on the same baseline as the
			// third text line.
			g.drawString(MinerApp.formatDouble(dd), 30, 32);
			g.setColor(ColorBroker.getColor("explanationColor"));
			
			if (drawExplanationLine)
			{
				// Pointer from beneath the text block to the midpoint of the branch being
				// explained.
				g.drawLine(40, 40, xloc, child.getDendYVal() + starty - 6);
			}
			// The bracket runs 6 pixels above the child's row, from the parent's x to 4 pixels
			// short of the child's dot, with a 3-pixel tick down at each end.
			g.drawLine( (node.getDendXVal() + startx), (child.getDendYVal() + starty - 6),
						(child.getDendXVal() + startx - 4), (child.getDendYVal() + starty - 6) );
			g.drawLine( (node.getDendXVal() + startx), (child.getDendYVal() + starty - 6),
						(node.getDendXVal() + startx), (child.getDendYVal() + starty - 3) );
			g.drawLine( (child.getDendXVal() + startx - 4), (child.getDendYVal() + starty - 6),
						(child.getDendXVal() + startx - 4), (child.getDendYVal() + starty - 3) );
		}
	}

	/**
	 * Legend for shading mode, shown only when the selected node (or the root, if none is
	 * selected) is internal.
	 */
	private void drawShadingExplanation(
		Graphics g,
		ClassificationRegressionTreeNode node)
	{
		if (node == null) node = root;
		
		if ( node.isLeaf() )
		{
			return;
		}
		else
		{
			g.setColor(ColorBroker.getColor("explanationColor"));
			g.setFont(MinerApp.getFont(Font.BOLD, 9));
			g.drawString("Dark paths indicate more records.", 150, 12);
		}
	}

	public void paintTree(
		Graphics g, 
		ClassificationRegressionTreeNode node, 
		boolean isSelectedNode)
	{
		nrPaintTree(g,node,isSelectedNode);
	}

	/**
	 * Walks the tree in preorder, drawing each node's dot and label and then the elbow connectors
	 * to its two children. The highlight flag carries from node to node: it turns on at
	 * selectedNode and stays on until the walk leaves that subtree.
	 */
	public void nrPaintTree(
		Graphics g, 
    	ClassificationRegressionTreeNode firstNode, 
		boolean firstSelectedNode)
	{
		Enumeration avoidRecursion = firstNode.preorderEnumeration();
		boolean isSelectedNode = firstSelectedNode;
		ClassificationRegressionTreeNode testNode = selectedNode;
		ClassificationRegressionTreeNode testSibling = null;
		int unselectNodeNum = -1;
		// the selected subtree ends at the first following sibling of the selected node or one of its ancestors
		while (testNode != null)
		{
			testSibling = (ClassificationRegressionTreeNode)testNode.getNextSibling();
			if (testSibling != null)
			{
				unselectNodeNum = testSibling.getPreOrderPosition();
				break;
			}
			testNode = (ClassificationRegressionTreeNode)testNode.getParent();
		}
		
		while (avoidRecursion.hasMoreElements())
		{
			ClassificationRegressionTreeNode node = (ClassificationRegressionTreeNode) avoidRecursion.nextElement();
			int preOrd = node.getPreOrderPosition();
			int x = startx + node.getDendXVal();
			int y = starty + node.getDendYVal();

			// Once set, the flag stays true until a node's getPreOrderPosition equals the stop
			// node's value, and it also switches on at selectedNode itself.
			isSelectedNode = ((isSelectedNode && preOrd != unselectNodeNum) || node == selectedNode);
			
			// Dot color priority: selection, then shading by record ratio for internal nodes, then
			// the node's own color or black.
			if (isSelectedNode)
			{
				g.setColor(ColorBroker.getColor("dendrogramSelectedColor"));
			}
			else if (!node.isLeaf() && showShading)
			{
				g.setColor(ColorBroker.getColorShading(node.getRecordRatio()));
			}
			else
			{
				if (showColors)
					g.setColor(node.getColor());
				else
					g.setColor(Color.black);
			}
			
			g.fillArc(x - 2,
						y - 2,
						5,5,0,360);
						
			g.setFont(MinerApp.getFont(Font.BOLD, 10));
			
			if (node.isLeaf())
			{
				// Leaf label drawn 7 pixels right of the dot and 3 down, roughly centering the
				// text on the dot.
				g.drawString(node.getYvalProbStr(),x + 7,y + 3);
			}
			else
			{
				// Split text appears only for internal nodes found on the selection path, in the
				// details color.
				if (showPath && selectionPath != null)
				{
					g.setColor(ColorBroker.getColor("nodeDetailsColor"));
					for (int i=0; i<selectionPath.getPathCount(); i++)
					{
						if (node == (ClassificationRegressionTreeNode)selectionPath.getPathComponent(i))
						{
							g.drawString(node.getNodeSplit(),x + 7,y + 3);
						}
					}
				}
				// Each child connector runs vertically from the parent to the child's row, then
				// horizontally to the child's dot. In shading mode, its color comes from that
				// child's record ratio.
				for (int n=0; n < 2; n++)
				{
					ClassificationRegressionTreeNode childNode = (ClassificationRegressionTreeNode)node.getChildAt(n);

					if (isSelectedNode)
					{
						g.setColor(ColorBroker.getColor("dendrogramSelectedColor"));
					}
					else if (showShading)
					{
						g.setColor(ColorBroker.getColorShading(childNode.getRecordRatio()));
					}
					else
					{
						g.setColor(Color.black);
					}
					
					g.drawLine(x,y,x,starty + childNode.getDendYVal());
					g.drawLine( x,(starty + childNode.getDendYVal()),
								(startx + childNode.getDendXVal()),(starty + childNode.getDendYVal()) );
				}
			}
		}
	}

	/**
	 * Recursive form of the same drawing. The selection flag is passed down to both children, and
	 * it switches on at whichever child equals selectedNode.
	 */
	public void rPaintTree(
		Graphics g, 
		ClassificationRegressionTreeNode node, 
		boolean isSelectedNode)
	{
		int x = startx + node.getDendXVal();
		int y = starty + node.getDendYVal();

		if (isSelectedNode)
		{
			g.setColor(ColorBroker.getColor("dendrogramSelectedColor"));
		}
		else if (!node.isLeaf() && showShading)
		{
			g.setColor(ColorBroker.getColorShading(node.getRecordRatio()));
		}
		else
		{
			if (showColors)
				g.setColor(node.getColor());
			else
				g.setColor(Color.black);
		}
		
		g.fillArc(x - 2,
					y - 2,
					5,5,0,360);
					
		g.setFont(MinerApp.getFont(Font.BOLD, 10));

		if (node.isLeaf())
		{
			g.drawString(node.getYvalProbStr(), x + 7, y + 3);
			return;
		}
		else
		{
			if (showPath && selectionPath != null)
			{
				g.setColor(ColorBroker.getColor("nodeDetailsColor"));
				for (int i=0; i<selectionPath.getPathCount(); i++)
				{
					if (node == (ClassificationRegressionTreeNode)selectionPath.getPathComponent(i))
					{
						g.drawString(node.getNodeSplit(), x + 7, y + 3);
					}
				}
			}
			
			ClassificationRegressionTreeNode leftNode = (ClassificationRegressionTreeNode)node.getChildAt(0);
			ClassificationRegressionTreeNode rightNode = (ClassificationRegressionTreeNode)node.getChildAt(1);
			
			if (isSelectedNode)
			{
				g.setColor(ColorBroker.getColor("dendrogramSelectedColor"));
			}
			else if (showShading)
			{
				g.setColor(ColorBroker.getColorShading(leftNode.getRecordRatio()));
			}
			else
			{
				g.setColor(Color.black);
			}
			
			g.drawLine(x,y,x,starty + leftNode.getDendYVal());
			g.drawLine( x,(starty + leftNode.getDendYVal()),
						(startx + leftNode.getDendXVal()),(starty + leftNode.getDendYVal()) );
	
			if (isSelectedNode)
			{
				g.setColor(ColorBroker.getColor("dendrogramSelectedColor"));
			}
			else if (showShading)
			{
				g.setColor(ColorBroker.getColorShading(rightNode.getRecordRatio()));
			}
			else
			{
				g.setColor(Color.black);
			}
			
			g.drawLine(x,y,x,starty + rightNode.getDendYVal());
			g.drawLine( x,(starty + rightNode.getDendYVal()),
						(startx + rightNode.getDendXVal()),(starty + rightNode.getDendYVal()) );
	
			if (!isSelectedNode && leftNode != selectedNode)
			{
				rPaintTree(g, leftNode, false);
			}
			else
			{
				rPaintTree(g, leftNode, true);
			}
			
			if (!isSelectedNode && rightNode != selectedNode)
			{
				rPaintTree(g, rightNode, false);
			}
			else
			{
				rPaintTree(g, rightNode, true);
			}
		}
	}
	
	/**
	 * These setters only store state; the caller must repaint to see the change.
	 */
	public void setSelected(ClassificationRegressionTreeNode n)
	{
		selectedNode = n;
	}
	
	public void setSelectionPath(TreePath tp)
	{
		selectionPath = tp;
	}

	/**
	 * A miss clears the selection here and in the JTree. A hit selects the node's path in the
	 * JTree but leaves this panel's selectedNode unchanged; that field changes only through
	 * setSelected.
	 */
	private void doMousePressed(MouseEvent e)
	{
		rightSelNode = getNodeAtLocation(root, e.getX(), e.getY());
		
		if ( rightSelNode == null )
		{
			selectedNode = null;
			selectionPath = null;
			gui.getJTree().setSelectionPath(null);
			repaint();
		}
		else
		{
			expandToHere(rightSelNode);
		}
	
		drawExplanationLine = false;
	}
	
	private void doMouseMoved(MouseEvent e)
	{
		mouseOverNode = getNodeAtLocation(root, e.getX(), e.getY());
	}

	private void doMouseReleased(MouseEvent e)
	{
	}
	
	private void doMouseDblClick(MouseEvent e)
	{
	}
	
	/**
	 * Delegates to the preorder scan; the recursive variant below gives the same first match.
	 */
	private ClassificationRegressionTreeNode getNodeAtLocation(
		ClassificationRegressionTreeNode node, 
		int x, 
		int y)
	{
		return nrGetNodeAtLocation(node,x,y);
	}
	
	/**
	 * Tests the node, then searches each child through getNodeAtLocation, which scans that child's
	 * whole subtree in preorder.
	 */
	private ClassificationRegressionTreeNode rGetNodeAtLocation(
		ClassificationRegressionTreeNode node, 
		int x, 
		int y)
	{
		if (	Math.abs(node.getDendXVal() + startx - x) < 5 &&
				Math.abs(node.getDendYVal() + starty - y) < 5 )
		{
			return node;
		}
		
		if ( node.isLeaf() )
		{
			return null;
		}

		ClassificationRegressionTreeNode child = null;
		child = getNodeAtLocation((ClassificationRegressionTreeNode)node.getChildAt(0), x, y);
		if (child != null)
		{
			return child;
		}
		
		child = getNodeAtLocation((ClassificationRegressionTreeNode)node.getChildAt(1), x, y);
		if (child != null)
		{
			return child;
		}

		return null;
	}

	/**
	 * Returns the first node in preorder whose dot center is within 4 pixels on both axes.
	 * Example: a dot drawn at (120, 200) matches x 116–124 and y 196–204. Where dots overlap, an
	 * ancestor wins over its descendants.
	 */
	private ClassificationRegressionTreeNode nrGetNodeAtLocation(
    	ClassificationRegressionTreeNode firstNode, 
		int x,
		int y)
	{
		Enumeration avoidRecursion = firstNode.preorderEnumeration();
		while (avoidRecursion.hasMoreElements())
		{
			ClassificationRegressionTreeNode node = (ClassificationRegressionTreeNode) avoidRecursion.nextElement();
			if (	Math.abs(node.getDendXVal() + startx - x) < 5 &&
					Math.abs(node.getDendYVal() + starty - y) < 5 )
			{
				return node;
			}
		}
		
		return null;
	}

	/**
	 * The layout changes only at the next computeSize, while paint reads the flag at once to
	 * decide whether to show the explanation.
	 */
	public void setDiversityMap(boolean flag)
	{
		mapToDeviance = flag;
	}

	public boolean getDiversityMap()
	{
		return mapToDeviance;
	}

	public boolean getShowColors()
	{
		return showColors;
	}

	public void setShowShading(boolean flag)
	{
		showShading = flag;
	}

	public boolean getShowShading()
	{
		return showShading;
	}
	
	public void setShowColors(boolean flag)
	{
		showColors = flag;
	}
	
	public void setDrawExplanationLine(boolean flag)
	{
		drawExplanationLine = flag;
	}
	
	public void setShowPath(boolean flag)
	{
		showPath = flag;
	}
	
	public boolean getShowPath()
	{
		return showPath;
	}

	public void resetRoot(ClassificationRegressionTreeNode r)
	{
		root = r;
	}
	
	/**
	 * Split text of the node under the pointer at the last mouse move, or an empty string when the
	 * pointer is over no node.
	 */
	public String getToolTipString()
	{
		String s = "";
		
		if ( mouseOverNode != null )
		{
			s += mouseOverNode.getNodeSplit();
		}
		
		return s;
	}

	/**
	 * Builds the root-to-node path and hands it to the GUI's JTree; node must be non-null because
	 * getPath is called on it.
	 */
	private void expandToHere(ClassificationRegressionTreeNode node)
	{
		TreeNode[] path = node.getPath();
		TreePath tp = new TreePath(path);
		gui.getJTree().setSelectionPath(tp);
	}
	
	/**
	 * Lets the panel take keyboard focus, which mouseClicked requests.
	 */
	public boolean isFocusTraversable()
	{
		return true;
	}

	/**
	 * Once computeSize records a layout height, callers see that height instead of the component's
	 * real height.
	 */
	public int getHeight()
	{
		if (dendrogramHeight == 0)
		{
			return super.getHeight();
		}
		else
		{
			return dendrogramHeight;
		}
	}

	public void setHeight(int val)
	{
		dendrogramHeight	= val;
	}

	/**
	 * Only setWidth changes the value returned here; computeSize passes this width to setSize.
	 */
	public int getWidth()
	{
		if (dendrogramWidth == 0)
		{
			return super.getWidth();
		}
		else
		{
			return dendrogramWidth;
		}
	}

	public void setWidth(int val)
	{
		dendrogramWidth	= val;
	}

	/**
	 * The anonymous Thread in printPreview uses this to reach the panel, because inside that class
	 * this refers to the thread.
	 */
	public DendrogramPanel getMainPanel()
	{
		return this;
	}

	/**
	 * The preview is built on a new thread, with a wait cursor shown on the main frame's glass
	 * pane and restored afterwards.
	 */
	public void printPreview()
	{
		Thread runner = new Thread()
		{
			public void run()
			{
				Component comp = MinerApp.getMainFrame().getGlassPane();
				Cursor oldCursor = comp.getCursor(); // save the old cursor
				comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				comp.setVisible(true);
				
				new PrintPreview(getMainPanel(), scrollPanel);

				comp.setCursor(oldCursor);
				comp.setVisible(false);
			}
		};
		runner.start();
	}

	public void print()
	{
		PrintThread thrd = new PrintThread(this);
		thrd.start();
	}


	/**
	 * Shows the print dialog off the calling thread. If the user confirms, it validates the
	 * default page format, sets half-inch (36-point) margins on all sides and starts the job on a
	 * GenericPrintThread. Focus is returned to the frame and the panel either way.
	 */
	protected class PrintThread extends Thread
	{
		private DendrogramPanel m_ui;
				
		public PrintThread(DendrogramPanel ui)
		{
			m_ui = ui;
		}
				
		public void run()
		{
			
			PrinterJob pj = PrinterJob.getPrinterJob();
	        if (pj.printDialog(MinerApp.getPrintAttributeSet()))
	        {
	            PageFormat pf = pj.validatePage(MinerApp.getDefaultPageFormat());
	            Paper paper = pf.getPaper();
	            double margin = 36;
	            paper.setImageableArea(margin, margin,
	                paper.getWidth() - margin * 2, paper.getHeight() - margin * 2);
	            pf.setPaper(paper);
	            pj.setPrintable(m_ui, pf);

				new MinerApp.GenericPrintThread(pj).start();
	 		}
	
			MinerApp.getMainFrame().requestFocus();
			m_ui.requestFocus();
		}
	}

	/**
	 * Per-job layout cached by the first print call and reused for every later page; reset when a
	 * page index past the grid is requested.
	 */
	boolean myPrintBegun = false;
	Dimension myPrintDocSize = null;
	Point myPrintDocTopLeft = null;
	Rectangle2D.Double myPrintPageRect = null;
	int myPrintNumPagesAcross = 1;
	int myPrintNumPagesDown = 1;
	double myPrintHorizScale = 1.0;
	double myPrintVertScale = 1.0;

	/**
	 * Scales the panel so its width fills the imageable width, using the same scale vertically,
	 * and splits the height into pages. Example: a panel 900 by 1700 on a 540-by-720-point area
	 * gives a scale of 0.6. The height then needs ceil(1020 / 720) = 2 pages down.
	 */
	public int print(Graphics g, PageFormat pf, int pnum)
	{
		int hpnum,vpnum;
		double pageX,pageY,pageWidth,pageHeight;
		int docWidth,docHeight;
		Point myOrigin = new Point();
		
		Graphics2D g2 = (Graphics2D) g;
		
		if (!myPrintBegun)
		{
			/* get the top left hand corner of the document
			 * and the document's size
			 */

			myPrintBegun = true;

			myPrintDocTopLeft = 
				new Point((int) getAlignmentX(), (int) getAlignmentY());

			myPrintDocSize = this.getSize();

			/* the size of the document in user units that
			 * will be available to draw on
			 */
			docWidth = myPrintDocSize.width;
			docHeight = myPrintDocSize.height;

			/* get the size of the page in points and
			 * set the origin of the page to be the
			 * imageable area's origin (the imageable 
			 * area is the area where the printer can
			 * print -- it is measured in points too)
			 */
			myPrintPageRect =
				new Rectangle2D.Double(
						pf.getImageableX(),
						pf.getImageableY(),
						pf.getImageableWidth(),
						pf.getImageableHeight());
			pageX = myPrintPageRect.x;
			pageY = myPrintPageRect.y;
			pageWidth = myPrintPageRect.width;
			pageHeight = myPrintPageRect.height;

			/*
			 * calculate the scale factors needed to make the 
			 * document fit on the page.
			 */
			myPrintHorizScale = (myPrintPageRect.width / (double)myPrintDocSize.width);
			myPrintVertScale = myPrintHorizScale;

			/*
			 * determine how many pages across and down are needed to place the entire
			 * document's worth of content on the set of pages
			 */
			myPrintNumPagesAcross = 
				(int) Math.ceil(((double)docWidth * myPrintHorizScale) / pageWidth);
			myPrintNumPagesDown =
				(int) Math.ceil(((double)docHeight * myPrintVertScale) / pageHeight);
		}

		/* get the size of the page in points and
		 * set the origin of the page to be the
		 * imageable area's origin (the imageable 
		 * area is the area where the printer can
		 * print -- it is measured in points too)
		 */
		pageX = myPrintPageRect.x;
		pageY = myPrintPageRect.y;
		pageWidth = myPrintPageRect.width;
		pageHeight = myPrintPageRect.height;

		/*
		 * check to see if we have printed out enough
		 * pages.  If so then return the appropriate 
		 * value.
		 */
		if (pnum >= (myPrintNumPagesAcross * myPrintNumPagesDown))
		{
			myPrintBegun = false;
			return NO_SUCH_PAGE;
		}

		/*
		 * determine the horizontal and vertical 
		 * index (-ies) for the page that is being 
		 * requested
		 */
		hpnum = pnum % myPrintNumPagesAcross;
		vpnum = pnum / myPrintNumPagesAcross;

		try
		{
			/* get the point representing the top
			 * left hand corner of this page and
			 * scale it to user units
			 */
			myOrigin = new Point(
					(int) ((myPrintDocTopLeft.x + (hpnum * pageWidth))/myPrintHorizScale),
					(int) ((myPrintDocTopLeft.y + (vpnum * pageHeight))/myPrintVertScale));
	
			g2.clip(myPrintPageRect);
	
			Rectangle clipRect = new Rectangle();
			g2.getClipBounds(clipRect);
	
			clipRect.x -= (int) pageX;
			clipRect.y -= (int) pageY;
			clipRect.x = (int) (clipRect.x / myPrintHorizScale) + myOrigin.x;
			clipRect.y = (int) (clipRect.y / myPrintVertScale) + myOrigin.y;
			clipRect.width = (int) Math.ceil((clipRect.width/myPrintHorizScale));
			clipRect.height = (int) Math.ceil((clipRect.height/myPrintVertScale));
	
			/* translate the graphics context to insure that
			 * the correct part of the document is being
			 * printed on the correct page
			 */
			g2.translate(pageX, pageY);
			g2.scale(myPrintHorizScale, myPrintVertScale);
			g2.translate(-myOrigin.x, -myOrigin.y);
			 
			/* set the rendering hints to ensure that the
			 * highest quality printout is obtained.
			 */
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	
			/* do the actual printing */
			this.paint(g2);
	
			return Printable.PAGE_EXISTS;
		}
		catch(Throwable e)
		{
			throw e;
		}
	}
}
