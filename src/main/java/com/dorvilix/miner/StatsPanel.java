package com.dorvilix.miner;

import com.dorvilix.miner.tree.gui.ColorBroker;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel showing the summary statistics of the column charted in a DataPanel, below the chart:
 * mean, standard deviation, minimum, maximum, count and missing count of a continuous (or date)
 * column; number of levels, count and missing count of a categorical one. The values are those
 * of the chart's group-by conditions.
 */
public class StatsPanel extends JPanel
{
	public StatsPanel(String colName, Hashtable conditions, ChartBuilder chartBuilder, DataPanel dataPanel)
	{
		// Two columns: each row is a right-aligned name and a left-aligned value.
		super(new GridLayout(0, 2, 4, 0));
		m_dataPanel = dataPanel;
		setBackground(ColorBroker.getColor("chartBackgroundColor"));

		if (chartBuilder.isContinuous(colName) || chartBuilder.isDate(colName))
			setContinuousLabels(colName, conditions, chartBuilder);
		else
			setCategoricalLabels(colName, conditions, chartBuilder);

		// Clicks on the statistics act on the chart's panel (focus, drill down on double click).
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Coordinates are converted so the event lands where it would on the data panel.
				m_dataPanel.dispatchEvent(SwingUtilities.convertMouseEvent(StatsPanel.this, e, m_dataPanel));
			}
		});

		// The labels are built even when hidden, so the statistics are computed either way.
		setVisible(chartBuilder.statsVisible());
	}

	public void setContinuousLabels(String colName, Hashtable conditions, ChartBuilder chartBuilder)
	{
		String[] names = { "Mean:", "Std Dev:", "Min:", "Max:", "N:", "Missing:" };
		String[] values = {
			MinerApp.formatDouble(chartBuilder.getMeanForChart(colName, conditions)),
			MinerApp.formatDouble(chartBuilder.getStDevForChart(colName, conditions)),
			MinerApp.formatDouble(chartBuilder.getMinForChart(colName, conditions)),
			MinerApp.formatDouble(chartBuilder.getMaxForChart(colName, conditions)),
			Long.toString(chartBuilder.getCountsForContinuousChart(colName, conditions)),
			Long.toString((long) chartBuilder.getMissingDataForChart(colName, conditions)) };
		setLabels(names, values);
	}

	public void setCategoricalLabels(String colName, Hashtable conditions, ChartBuilder chartBuilder)
	{
		Vector levels = chartBuilder.getLevels(colName);
		// getCounts has one slot per level, then one for missing values if the column has any.
		double[] counts = chartBuilder.getCounts(colName, conditions);
		long count = 0;
		long missing = 0;
		for (int i = 0; i < counts.length; i++)
		{
			// Any slot past the last level counts as missing. With no missing slot, missing stays
			// 0.
			if (i < levels.size())
				count += (long) counts[i];
			else
				missing += (long) counts[i];
		}
		String[] names = { "Levels:", "N:", "Missing:" };
		String[] values = { Integer.toString(levels.size()), Long.toString(count), Long.toString(missing) };
		setLabels(names, values);
	}

	private void setLabels(String[] names, String[] values)
	{
		removeAll();
		// m_lines keeps the same rows as plain text for print(), replacing any earlier set.
		m_lines = new String[names.length];
		for (int i = 0; i < names.length; i++)
		{
			JLabel nameLabel = new JLabel(names[i], JLabel.RIGHT);
			JLabel valueLabel = new JLabel(values[i], JLabel.LEFT);
			// A font set by an earlier rescale carries over to rebuilt labels.
			if (m_font != null)
			{
				nameLabel.setFont(m_font);
				valueLabel.setFont(m_font);
			}
			add(nameLabel);
			add(valueLabel);
			m_lines[i] = names[i] + " " + values[i];
		}
		revalidate();
		repaint();
	}

	/** Sets the font of the statistics and the size the panel asks for. */
	public void rescale(Font font, int height, int width)
	{
		// Kept so labels built later by setLabels get the same font.
		m_font = font;
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setFont(font);
		Dimension size = new Dimension(width, height);
		setPreferredSize(size);
		setMinimumSize(size);
		revalidate();
	}

	/** Draws the statistics as lines of text into the given area of the page. */
	public void print(Graphics2D g2, PageFormat pf, int pageIndex, Rectangle2D.Double area)
	{
		Font font = (m_font != null) ? m_font : getFont();
		g2.setFont(font);
		g2.setColor(getForeground());
		FontMetrics fm = g2.getFontMetrics();
		double y = area.y + fm.getAscent();
		// Lines whose baseline would fall below the area are dropped. With ascent 12, line height
		// 15 and area height 40, baselines land at 12 and 27; 42 is past the bottom, so only two
		// lines are drawn.
		for (int i = 0; i < m_lines.length && y <= area.y + area.height; i++)
		{
			g2.drawString(m_lines[i], (float) area.x, (float) y);
			y += fm.getHeight();
		}
	}

	private DataPanel m_dataPanel = null;

	private Font m_font = null;

	/**
	 * Empty until labels are set, so print() draws nothing before then.
	 */
	private String[] m_lines = new String[0];
}
