/*
 * Shows survival statistics as styled HTML in a text pane and prints them as one scaled page.
 * createDocument reads HTML for the survival XSL from the viewer's model, so a viewer must be set
 * first, through the constructor or setViewer. print and getView use the pane that createDocument
 * built, so they require it to have run first.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileReader;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.plaf.TextUI;
import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.text.View;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class SurvivalStatsPanel extends JPanel implements Printable
{

	public SurvivalStatsPanel()
	{
		super(new BorderLayout());
	}

	public SurvivalStatsPanel(SurvivalViewer viewer)
	{
		super(new BorderLayout());
		m_viewer = viewer;
	}

	public void setViewer(SurvivalViewer viewer)
	{
		m_viewer = viewer;
	}

	public void createDocument()
	{
		XMLTree model = m_viewer.getModel();
		String htmlString = model.getHtmlStringNoCSS(
			XMLTree.SURVIVAL_XSL_FILE, m_viewer.getTitle());
		try
		{
			m_coefPane = new JTextPane();

			m_coefPane.setBackground(Color.white);
			m_coefPane.setVisible(true);

			HTMLEditorKit kit = new HTMLEditorKit();

			// The CSS file is read only while m_imDefaultStyles is null; its rules come first,
			// with the kit's default sheet added beneath so that elements it does not style still
			// get defaults.
			if (m_imDefaultStyles == null)
			{
				try
				{
					File file = new File(XMLTree.CSS_FILE);
					FileReader in = new FileReader(file);
					StyleSheet ss = new StyleSheet();

					ss.loadRules(in, new URL("file:" + XMLTree.CSS_FILE));
					ss.addStyleSheet(kit.getStyleSheet());
					in.close();

					kit.setStyleSheet(ss);
				} catch (Throwable e)
				{
				}
			}

			m_coefPane.setEditorKit(kit);
			// the stylesheet's charset META would otherwise leave the document empty
			m_coefPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
			m_coefPane.setText(htmlString);
			m_statsView = new JViewport();
			m_statsView.add(m_coefPane);
			add(m_statsView);
			// Sizing the panel to the pane's preferred size replaces the fixed size
			// SurvivalViewer.init set, so the enclosing scroll pane can scroll over the whole
			// document.
			setPreferredSize(m_coefPane.getPreferredSize());
			setBorder(BorderFactory.createLineBorder(Color.black));
		} catch (Exception e)
		{
		}

	}

	public int print(Graphics g, PageFormat pf, int pi) throws PrinterException
	{
		// Only page 0 exists; the pane is drawn on one page however long it is.
		if (pi != 0)
		{
			return Printable.NO_SUCH_PAGE;
		} else if (!(g instanceof Graphics2D)) // safety check
		{
			return Printable.NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) g;
		double x = pf.getImageableX();
		double y = pf.getImageableY();
		g2.translate(x, y);
		TextUI ui = m_coefPane.getUI();
		Dimension min = ui.getMinimumSize(m_coefPane);
		// add some margins top/bottom
		double w = pf.getImageableWidth() / 1.45;
		double h = pf.getImageableHeight() / 1.45;
		double wScale = 1.0;
		double hScale = 1.0;
		if (pf.getOrientation() == PageFormat.PORTRAIT)
		{
			if (min.width > w)
			{
				wScale = w / min.width;
			}
			if (min.height > h)
			{
				hScale = h / min.height;
			}
		} else
		{
			// In landscape the imageable width and height are already turned, so the pane's width
			// is compared with the width limit and its height with the height limit.
			if (min.width > w)
			{
				wScale = w / min.width;
			}
			if (min.height > h)
			{
				hScale = h / min.height;
			}
		}
		// Taking the smaller factor keeps the aspect ratio, and because both factors start at 1.0
		// the pane is only ever shrunk. Example: a 540-point imageable width gives w of about 372,
		// so a pane 600 wide prints at about 0.62.
		double scale = Math.min(wScale, hScale);
		g2.scale(scale, scale);
		m_coefPane.paint(g2);
		return Printable.PAGE_EXISTS;
	}

	public View getView()
	{
		BasicTextUI ui = (BasicTextUI) m_coefPane.getUI();
		// The root view wraps the document's top view, which is its child at index 0.
		return ui.getRootView(m_coefPane).getView(0);
	}

	public void releaseMemory()
	{
		removeAll();
	}

	private SurvivalViewer m_viewer = null;

	private JTextPane m_coefPane = null;

	private JViewport m_statsView = null;
	
	private int m_nPages = -1;

	protected StyleSheet m_imDefaultStyles = null;

}
