package com.dorvilix.miner;

import java.awt.Dimension;
import java.beans.PropertyVetoException;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * The window menu's arrangements of the internal frames of the main desktop. Tiling and
 * cascading take the visible frames that are not minimized, restoring maximized ones first.
 */
public class DesktopUtils
{
	private static final int CASCADE_OFFSET = 24;

	private DesktopUtils() {
	}

	/**
	 * Frames one above the other, each the full width of the desktop.
	 */
	public static void tileHorizontal(JDesktopPane desktop)
	{
		JInternalFrame[] frames = getOpenFrames(desktop);
		if (frames.length == 0)
			return;

		Dimension size = desktop.getSize();
		// Integer division: 3 frames in a 700 pixel height get 233, 233 and 234.
		int height = size.height / frames.length;
		for (int i = 0; i < frames.length; i++)
		{
			// The last frame takes the pixels left over by the division.
			int h = (i == frames.length - 1) ? size.height - i * height : height;
			frames[i].setBounds(0, i * height, size.width, h);
		}
	}

	/**
	 * Frames side by side, each the full height of the desktop.
	 */
	public static void tileVertical(JDesktopPane desktop)
	{
		JInternalFrame[] frames = getOpenFrames(desktop);
		if (frames.length == 0)
			return;

		Dimension size = desktop.getSize();
		int width = size.width / frames.length;
		for (int i = 0; i < frames.length; i++)
		{
			// For example, a width of 1000 shared by 3 frames gives 333, 333 and 334.
			int w = (i == frames.length - 1) ? size.width - i * width : width;
			frames[i].setBounds(i * width, 0, w, size.height);
		}
	}

	/**
	 * Frames stacked from the top left corner, each one offset down and right from the one
	 * before, all of the same size; the selected frame comes to the front.
	 */
	public static void cascadeAll(JDesktopPane desktop)
	{
		JInternalFrame[] frames = getOpenFrames(desktop);
		if (frames.length == 0)
			return;

		Dimension size = desktop.getSize();
		// Frames shrink by the total offset so the last one still fits, but never below half the
		// desktop. For example, 5 frames on 800x600 give an offset of 96 and frames of 704x504.
		int offset = CASCADE_OFFSET * (frames.length - 1);
		int width = Math.max(size.width - offset, size.width / 2);
		int height = Math.max(size.height - offset, size.height / 2);
		// getAllFrames lists the front frame first, so the back frames are placed first.
		for (int i = frames.length - 1, n = 0; i >= 0; i--, n++)
		{
			// When frames are held at half size and the offsets pass the free space, positions
			// wrap back toward the corner. With 401 pixels free, step 17 (408) lands at 7. The max
			// keeps the modulus at least 1.
			int x = (n * CASCADE_OFFSET) % Math.max(size.width - width + 1, 1);
			int y = (n * CASCADE_OFFSET) % Math.max(size.height - height + 1, 1);
			frames[i].setBounds(x, y, width, height);
			// Each frame placed later goes above the ones before, so the former front frame ends
			// on top.
			frames[i].toFront();
		}
		JInternalFrame selected = desktop.getSelectedFrame();
		if (selected != null)
			selected.toFront();
	}

	/**
	 * Minimizes every frame that can be minimized.
	 */
	public static void minimizeAll(JDesktopPane desktop)
	{
		JInternalFrame[] frames = desktop.getAllFrames();
		for (int i = 0; i < frames.length; i++)
		{
			if (frames[i].isIconifiable() && !frames[i].isIcon())
			{
				try {
					frames[i].setIcon(true);
				} catch (PropertyVetoException e) {
					// the frame refuses to be minimized
				}
			}
		}
	}

	/**
	 * Lines up the icons of the minimized frames along the bottom of the desktop, left to right,
	 * starting a new row above when a row is full.
	 */
	public static void arrangeIcons(JDesktopPane desktop)
	{
		JInternalFrame[] frames = desktop.getAllFrames();
		Dimension size = desktop.getSize();
		int x = 0;
		// Rows are built upward from the bottom edge, and y is the bottom of the current row.
		int y = size.height;
		int rowHeight = 0;
		for (int i = 0; i < frames.length; i++)
		{
			if (!frames[i].isIcon())
				continue;

			JInternalFrame.JDesktopIcon icon = frames[i].getDesktopIcon();
			Dimension d = icon.getPreferredSize();
			// The x > 0 check keeps an icon wider than the desktop in a row of its own instead of
			// starting empty rows.
			if (x > 0 && x + d.width > size.width)
			{
				x = 0;
				y -= rowHeight;
				rowHeight = 0;
			}
			rowHeight = Math.max(rowHeight, d.height);
			// Icons in a row align on its bottom edge; the next row rises by the tallest icon in
			// this one.
			icon.setBounds(x, y - d.height, d.width, d.height);
			x += d.width;
		}
	}

	/**
	 * The visible, not minimized frames, front first; maximized ones are restored.
	 */
	private static JInternalFrame[] getOpenFrames(JDesktopPane desktop)
	{
		JInternalFrame[] all = desktop.getAllFrames();
		Vector open = new Vector();
		for (int i = 0; i < all.length; i++)
		{
			if (!all[i].isVisible() || all[i].isIcon())
				continue;
			if (all[i].isMaximum())
			{
				try {
					all[i].setMaximum(false);
				} catch (PropertyVetoException e) {
					// a frame that stays maximized is arranged like the others
				}
			}
			open.addElement(all[i]);
		}
		JInternalFrame[] frames = new JInternalFrame[open.size()];
		open.copyInto(frames);
		return frames;
	}
}
