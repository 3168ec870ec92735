/*
 * Extends the graph exporter so it can also export any Swing component. With no component, or with
 * either kind of CanvasTabbedPane, sizing, painting and SPJ support go to the superclass and its
 * canvas. With any other component, the image is sized to the component's full scrollable area and
 * drawn by iminer3paint. That method enlarges the component, scrolls it to the origin, and empties
 * a WorksheetView's selection while it paints, then puts all of these back. Static helpers build a
 * command from Properties to write one canvas or several canvases.
 */
package com.dorvilix.miner.graph;

import com.dorvilix.gdevice.SCanvas;
import com.dorvilix.miner.AcceleratorOptionPane;
import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.WorksheetView;
import com.dorvilix.splus.SplusSystem;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSelection;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JViewport;

/**
 * Command that handles exporting an Worksheet graph to a bitmap
 * file.
 */

public class ExportGraphCommand
	extends com.dorvilix.splus.graph.ExportGraphCommand
{
	/**
	 * The component to export, set only by the JComponent constructor; null means only the
	 * superclass canvas is used.
	 */
	protected JComponent m_jcomponent = null;

	/**
	 * True when there is no component or the component is a canvas pane, meaning the superclass
	 * export path applies.
	 */
	public boolean useSuper () {
		if (m_jcomponent == null ||
			m_jcomponent instanceof CanvasTabbedPane ||
			m_jcomponent instanceof com.dorvilix.splus.graph.CanvasTabbedPane)
			return true;
		else
			return false;
	}

	/**
	 * Uses a canvas pane's own canvas when one was given; otherwise falls back to the inherited
	 * canvas, which for the JComponent constructor is the placeholder.
	 */
	public SCanvas getComponentCanvas () {
		if (m_jcomponent != null) {
			if (m_jcomponent instanceof CanvasTabbedPane)
				return ((CanvasTabbedPane) m_jcomponent).getCanvas ();
			if (m_jcomponent instanceof com.dorvilix.splus.graph.CanvasTabbedPane)
				return ((com.dorvilix.splus.graph.CanvasTabbedPane) m_jcomponent).getCanvas ();
		}
		return getCanvas ();
	}

	public boolean canEncodeSPJ ()
	{
		if (useSuper ()) {
			return super.canEncodeSPJ ();
		}
		// SPJ output is only offered on the superclass path, not for plain components.
		return false;
	}

	public ExportGraphCommand() {
	}

	public ExportGraphCommand(Frame parent) {
		super(parent);
	}

	public ExportGraphCommand(Frame parent, com.dorvilix.splus.graph.CanvasTabbedPane canvasPane)
	{
		super(parent, canvasPane);
	}

	public ExportGraphCommand(Frame parent, SCanvas canvas)
	{
		super(parent, canvas);
	}

	/**
	 * Export an arbitrary component; the superclass gets a placeholder canvas.
	 */
	public ExportGraphCommand(Frame parent, JComponent jc) 
	{
		super(parent, new SCanvas());
		m_jcomponent = jc;
	}

	/**
	 * For a plain component the width is its full scrollable width; for example, a horizontal
	 * scroll bar maximum of 900 gives 900.
	 */
	protected int getImageWidth() {
		if (m_jcomponent == null || useSuper ()) {
			return super.getImageWidth();
		} else {
			return getFullSize(m_jcomponent).width;
		}
	}

	protected int getImageHeight() {
		if (m_jcomponent == null || useSuper ()) {
			return super.getImageHeight();
		} else {
			return getFullSize(m_jcomponent).height;
		}
	}

	/**
	 * Widens the visible size to the scroll bar maximums found among the parent's children (the
	 * scroll pane's children when the parent is a viewport), so the
	 * image covers the whole scrollable area, not just the visible part.
	 */
	public Dimension getFullSize (Component comp)
	{
		Container cont = comp.getParent ();
		Dimension rect	   = comp.getSize ();
		// The scroll bars belong to the scroll pane, not to the viewport, so the search moves up
		// one more level.
		if (cont instanceof JViewport) {
			cont = cont.getParent ();
		}
		if (cont != null) {
			for (int i = 0; i < cont.getComponentCount (); i++) {
				Component child = cont.getComponent (i);
				if (child instanceof JScrollBar) {
					JScrollBar sb = (JScrollBar) child;
					if (sb.getOrientation () == JScrollBar.HORIZONTAL) {
						// For example, a component 300x200 whose horizontal bar maximum is 900
						// gives 900x200.
						rect.width = sb.getModel ().getMaximum ();
					}
					else {
						rect.height = sb.getModel ().getMaximum ();
					}
				}
			}
		}
		return rect;
	}

	/**
	 * Paints the whole scrollable area of comp into g by temporarily growing it and scrolling to
	 * the origin, then puts back its size, its scroll positions and any worksheet selection.
	 */
	public void iminer3paint (Component comp, Graphics2D g)
	{
		Dimension rect	   = comp.getSize ();
		// A second copy of the size that the loop leaves unchanged, used to detect the resize and
		// to undo it.
		Dimension oldRect = comp.getSize ();
		Container cont = comp.getParent ();

		JScrollBar hBar  = null;
		JScrollBar vBar  = null;
		Point      barLoc = new Point ();

		if (cont instanceof JViewport) {
			cont = cont.getParent ();
		}

		if (cont != null) {
			for (int i = 0; i < cont.getComponentCount (); i++) {
				Component child = cont.getComponent (i);
				if (child instanceof JScrollBar) {
					JScrollBar sb = (JScrollBar) child;
					if (sb.getOrientation () == JScrollBar.HORIZONTAL) {
						rect.width = sb.getModel ().getMaximum ();
						barLoc.x	   = sb.getValue ();
						// Scrolling to 0 makes painting start at the top-left; the old value saved
						// in barLoc is restored afterwards.
						sb.setValue (0);
						hBar = sb;
					}
					else {
						rect.height = sb.getModel ().getMaximum ();
						barLoc.y = sb.getValue ();
						sb.setValue (0);
						vBar = sb;
					}
				}
			}
			if (!rect.equals (oldRect)) {
			   comp.setSize (rect.width, rect.height);
			}
		} 

		// The view's selection is copied and then cleared, so painting happens with nothing
		// selected.
		JGoSelection sel = null;
		if (cont instanceof WorksheetView) {
			JGoSelection oldSel = ((WorksheetView) cont).getSelection ();
			JGoListPosition pos = oldSel.getFirstObjectPos ();
			sel = new JGoSelection ();
			while (pos != null) {
				JGoObject obj = oldSel.getObjectAtPos (pos);			
				// The position is advanced before the object is added to the copy, so walking
				// oldSel is unaffected.
				pos = oldSel.getNextObjectPos (pos);
				sel.extendSelection (obj);
			}
			oldSel.clearSelection ();
		}



		// When the first paint throws, one more attempt is made; an error from that second attempt
		// propagates.
		try {
			comp.paintAll (g);
		}
		catch (Throwable t) {
			comp.paintAll (g);
		}

		// Re-adds each saved object to the view's selection.
		if (sel != null && cont instanceof WorksheetView) {
			JGoSelection newSel = ((WorksheetView) cont).getSelection ();
			JGoListPosition pos = sel.getFirstObjectPos ();
			while (pos != null) {
				JGoObject obj = sel.getObjectAtPos (pos);			
				pos = sel.getNextObjectPos (pos);
				newSel.extendSelection (obj);
			}
		}

		// When the size was changed, restores the original size and the saved scroll bar values.
		if (cont != null && !rect.equals (oldRect)) {
			comp.setSize (oldRect.width, oldRect.height);
			if (hBar != null) {
				hBar.setValue (barLoc.x);
			}
			if (vBar != null) {
				vBar.setValue (barLoc.y);
			}
		}
	}

	/**
	 * Three paths: no component gives the superclass drawing; a canvas pane gives a centered
	 * best-fit canvas; any other component gives its background fill followed by iminer3paint.
	 */
	protected void doGraphics2DWork(Graphics2D g, int nFullWidth, int nFullHeight)
	{
		if (m_jcomponent == null) {
			super.doGraphics2DWork (g, nFullWidth, nFullHeight);
		}
		else {
			if (useSuper ()) {
				SCanvas canvas = getComponentCanvas ();
				Dimension bestSize = canvas.getBestFitSize(new Dimension(nFullWidth, nFullHeight));
				int width  = canvas.getWidth();
				int height = canvas.getHeight();
				try {
					g.setColor(canvas.getBackgroundColor());
					g.fillRect(0, 0, nFullWidth, nFullHeight);
					// Centers the best fit: for a full size of 800x600 and a best fit of 800x500,
					// the translation is (0, 50).
					g.translate((nFullWidth - bestSize.width) / 2, (nFullHeight - bestSize.height) / 2);
					canvas.setSize(bestSize.width, bestSize.height);
					canvas.paint(g);
				}
				finally {
					// Restores the canvas size even when painting throws.
					canvas.setSize(width, height);
				}
			}
			else {
				Dimension fullRect = getFullSize (m_jcomponent);

				g.setColor(m_jcomponent.getBackground());
				g.fillRect (0, 0, fullRect.width, fullRect.height);

				iminer3paint (m_jcomponent, g);
			}
			g.dispose();
		}
	}

	/**
	 * The given title is ignored; the dialog title always comes from the localized text.
	 */
	protected void handleError(String title, String message) {
		AcceleratorOptionPane.showOKDialog(getParentFrame(),
			MinerApp.getText("ExportGraphCommand_message_splus"),
			message, JOptionPane.ERROR_MESSAGE);
	}

	protected boolean showExportGraphDialog()
	{
		ExportGraphDialog dlg = new ExportGraphDialog(this, getParentFrame());
		dlg.show();
		// The return value is the dialog's m_ok flag.
		return dlg.m_ok;
	}

	/**
	 * Save a SCanvas bitmap.
	 */

	public static void saveCanvasBitmap (SCanvas canvas, Properties props) {
		try {
			ExportGraphCommand exportCmd = new ExportGraphCommand
				(SplusSystem.getDefaultFrame(), canvas);
			exportCmd.loadProperties (props);
			exportCmd.writeBitmapFile();
		}
		catch (Exception e) {
			e.printStackTrace (System.out);
			System.out.flush ();
		}
	}

	/**
	 * Save multiple canvases to a MultiCanvas.
	 */

	public static void saveMultiCanvas (Vector canvasVector, Properties props) {
		ExportGraphCommand exportCmd = new ExportGraphCommand(SplusSystem.getDefaultFrame());
		exportCmd.loadProperties (props);
		exportCmd.writeMultiCanvas (canvasVector);
	}

	public SCanvas getCanvas () {
		return (super.getCanvas ());
	}

	/**
	 * When set and the image type is 5, writeBitmapFile writes every canvas of this pane.
	 */
	public CanvasTabbedPane m_iminer_canvasPane = null;

	public void writeBitmapFile() {
		// A null or empty filename writes nothing.
		if (getImageFilename() == null || getImageFilename().length() < 1) {
			return;
		}
		else if (getImageType() == 5 && m_iminer_canvasPane != null) {
			writeMultiCanvas (m_iminer_canvasPane.getAllCanvases ());
		}
		else {
			super.writeBitmapFile ();
		}
	}
}
