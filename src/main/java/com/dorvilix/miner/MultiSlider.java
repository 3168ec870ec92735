package com.dorvilix.miner;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider with any number of thumbs over a range of doubles (the bin edges of
 * CreateCategoriesDialog). The thumbs are kept as doubles; the JSlider's own integer model only
 * maps the range min..max onto RESOLUTION steps for drawing and dragging. Each thumb move fires
 * a change event. Rebuilding the thumbs (resetSlider, createThumbs) drops the change listeners,
 * which the caller adds again.
 */
public class MultiSlider extends JSlider
{
	/**
	 * Steps of the integer model over min..max; e.g. on 0..50 one step is 0.05, so a dragged thumb
	 * moves in steps of 0.05.
	 */
	private static final int RESOLUTION = 1000;

	private double m_min = 0.0;
	private double m_max = 0.0;
	private double[] m_values = new double[0];
	private boolean m_dateLabels = false;

	public MultiSlider(int orientation, double min, double max, double[] edges)
	{
		super(orientation, 0, RESOLUTION, 0);
		resetSlider(min, max, edges);
	}

	/** Sets the range and puts one thumb on each edge. */
	public void resetSlider(double min, double max, double[] edges)
	{
		removeChangeListeners();
		m_min = min;
		m_max = max;
		// A copy, so later changes to the caller's array don't move the thumbs. No change event is
		// fired here.
		m_values = (double[]) edges.clone();
		updateLabels();
		repaint();
	}

	/** Replaces the thumbs by n thumbs spread evenly over the range. */
	public void createThumbs(int n)
	{
		removeChangeListeners();
		// n = 0 leaves no thumbs. The listeners are removed first, so the event of spreadThumbs
		// reaches none of the old ones.
		m_values = new double[n];
		spreadThumbs();
	}

	/** Moves the thumbs to evenly spaced places inside the range, e.g. 3 thumbs on 0..8 to 2, 4, 6. */
	public void spreadThumbs()
	{
		for (int i = 0; i < m_values.length; i++)
			m_values[i] = m_min + (i + 1) * (m_max - m_min) / (m_values.length + 1);
		fireStateChanged();
		repaint();
	}

	public void setDoubleValueAt(double value, int index)
	{
		m_values[index] = value;
		fireStateChanged();
		repaint();
	}

	public double getDoubleMaximum()
	{
		return m_max;
	}

	/** The thumb values in ascending order (empty when there are no thumbs). */
	public double[] getEdgeValues()
	{
		// Thumbs can be dragged past each other, so m_values is in no particular order; sorting
		// the copy leaves it as it is.
		double[] edges = (double[]) m_values.clone();
		Arrays.sort(edges);
		return edges;
	}

	/** Shows the range labels as dates (values in days) instead of numbers. */
	public void setDateLabels(boolean flag)
	{
		m_dateLabels = flag;
		updateLabels();
	}

	@Override
	public void updateUI()
	{
		// Installed again on every look and feel change, so a new UI never replaces the
		// multi-thumb one.
		setUI(new MultiSliderUI(this));
		updateLabelUIs();
	}

	private void removeChangeListeners()
	{
		ChangeListener[] listeners = getChangeListeners();
		for (int i = 0; i < listeners.length; i++)
			removeChangeListener(listeners[i]);
	}

	/** Labels at both ends and in the middle of the range. */
	private void updateLabels()
	{
		Hashtable labels = new Hashtable();
		for (int i = 0; i <= 2; i++)
		{
			// Values at min, middle and max, at slider positions 0, 500 and 1000; e.g. 0..10 gives
			// the labels 0, 5 and 10.
			double value = m_min + i * (m_max - m_min) / 2;
			String text = m_dateLabels
				? MinerApp.getWorksheetPropertiesManager().getDateFormatter().convertJulianDateToString(value)
				: MinerApp.formatDouble(value);
			labels.put(new Integer(i * RESOLUTION / 2), new JLabel(text));
		}
		setLabelTable(labels);
		// With RESOLUTION 1000 the major ticks fall every 250 positions, five in all.
		setMajorTickSpacing(RESOLUTION / 4);
	}

	private int toModel(double value)
	{
		// An empty range would divide by zero; every thumb then sits at the start.
		if (m_max == m_min)
			return 0;
		// e.g. on 0..50 the value 12.5 maps to 250; values outside the range are clamped to 0 or
		// 1000.
		int pos = (int) Math.round((value - m_min) / (m_max - m_min) * RESOLUTION);
		return Math.max(0, Math.min(RESOLUTION, pos));
	}

	private double fromModel(int pos)
	{
		// The inverse of toModel without rounding: position 250 on 0..50 gives 12.5.
		return m_min + (m_max - m_min) * pos / RESOLUTION;
	}

	/**
	 * Paints one thumb per value and lets the mouse drag the thumb nearest to where it is
	 * pressed.
	 */
	private static class MultiSliderUI extends BasicSliderUI
	{
		private int m_dragged = -1;
		private boolean m_painting = false;

		MultiSliderUI(JSlider slider)
		{
			super(slider);
		}

		private MultiSlider multi()
		{
			return (MultiSlider) slider;
		}

		private void placeThumb(double value)
		{
			int pos = multi().toModel(value);
			// Centres the thumb on the pixel position of its value.
			if (slider.getOrientation() == JSlider.HORIZONTAL)
				thumbRect.x = xPositionForValue(pos) - thumbRect.width / 2;
			else
				thumbRect.y = yPositionForValue(pos) - thumbRect.height / 2;
		}

		@Override
		public void paint(Graphics g, JComponent c)
		{
			// super.paint draws track, ticks and labels; its call of paintThumb for the integer
			// model is skipped, and one thumb is drawn here for each value instead
			super.paint(g, c);
			// thumbRect also serves the single thumb's layout and hit tests, so it is put back
			// after the loop.
			Rectangle saved = new Rectangle(thumbRect);
			double[] values = multi().m_values;
			m_painting = true;
			for (int i = 0; i < values.length; i++)
			{
				placeThumb(values[i]);
				paintThumb(g);
			}
			m_painting = false;
			thumbRect.setBounds(saved);
		}

		@Override
		public void paintThumb(Graphics g)
		{
			// Only the calls from the loop in paint draw a thumb; the one from super.paint for the
			// integer model is dropped.
			if (m_painting)
				super.paintThumb(g);
		}

		@Override
		protected TrackListener createTrackListener(JSlider slider)
		{
			return new ThumbDragListener();
		}

		private class ThumbDragListener extends TrackListener
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (!slider.isEnabled())
					return;
				// super.mousePressed is not called, so a press never pages the slider; the thumb
				// nearest in pixels is picked, the lower index on a tie, and moved to the pointer
				// at once.
				double[] values = multi().m_values;
				int best = Integer.MAX_VALUE;
				m_dragged = -1;
				for (int i = 0; i < values.length; i++)
				{
					int pos = multi().toModel(values[i]);
					int dist = (slider.getOrientation() == JSlider.HORIZONTAL)
						? Math.abs(xPositionForValue(pos) - e.getX())
						: Math.abs(yPositionForValue(pos) - e.getY());
					if (dist < best)
					{
						best = dist;
						m_dragged = i;
					}
				}
				mouseDragged(e);
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				// m_dragged is -1 when there are no thumbs or after a release, so such drags
				// change nothing.
				if (!slider.isEnabled() || m_dragged < 0)
					return;
				int pos = (slider.getOrientation() == JSlider.HORIZONTAL)
					? valueForXPosition(e.getX())
					: valueForYPosition(e.getY());
				// Every drag step fires a change event through setDoubleValueAt.
				multi().setDoubleValueAt(multi().fromModel(pos), m_dragged);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				m_dragged = -1;
			}
		}
	}
}
