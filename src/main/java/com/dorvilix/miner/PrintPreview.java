package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Print preview window: shows the pages a Printable prints on the default page format, at a
 * chosen scale, with buttons to print them and to close. The pages are drawn in the constructor,
 * which then shows the window; the callers run it off the event thread behind a wait cursor.
 */
public class PrintPreview extends JFrame
{
	private static final String[] SCALES = { "10 %", "25 %", "50 %", "75 %", "100 %", "150 %", "200 %" };
	/**
	 * Index into SCALES, so the box starts at "50 %"; keep it in step with the setScale(50) call
	 * in the constructor.
	 */
	private static final int DEFAULT_SCALE = 2;

	private Printable m_target;
	private Component m_view;
	private PageFormat m_pageFormat;
	private Vector m_pages = new Vector();
	private JPanel m_pagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));

	/**
	 * Preview of the worksheet shown in view.
	 */
	public PrintPreview(WorksheetView view)
	{
		this(view, view);
	}

	/**
	 * Preview of what target prints; view is the component it prints, which the window is
	 * placed over and whose double buffering is off while the pages are drawn.
	 */
	public PrintPreview(Printable target, Component view)
	{
		super(MinerApp.getText("MinerApp_menu_item_print_preview"));
		m_target = target;
		m_view = view;
		m_pageFormat = MinerApp.getDefaultPageFormat();

		renderPages();

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		JButton printButton = new JButton(MinerApp.getText("MinerApp_menu_item_print"));
		printButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				print();
			}
		});
		toolBar.add(printButton);

		final JComboBox scaleBox = new JComboBox(SCALES);
		scaleBox.setSelectedIndex(DEFAULT_SCALE);
		scaleBox.setMaximumSize(scaleBox.getPreferredSize());
		scaleBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String s = (String) scaleBox.getSelectedItem();
				// Take the number before the space, e.g. "150 %" gives 150.
				setScale(Integer.parseInt(s.substring(0, s.indexOf(' '))));
			}
		});
		toolBar.addSeparator();
		toolBar.add(scaleBox);

		JButton closeButton = new JButton(MinerApp.getText("MinerApp_menu_item_close"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		toolBar.addSeparator();
		toolBar.add(closeButton);

		m_pagePanel.setBackground(Color.GRAY);
		setScale(50);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(m_pagePanel), BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The constructor runs off the event thread, so sizing and showing the window are handed
		// to it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setSize(800, 600);
				setLocationRelativeTo(m_view);
				setVisible(true);
			}
		});
	}

	/**
	 * Draw each page the target prints, until it answers NO_SUCH_PAGE, at full size (72 dpi).
	 */
	private void renderPages()
	{
		// Page sizes are in points (1/72 inch), so one pixel per point. US Letter, 612 x 792,
		// gives a 612 x 792 image; fractional sizes round up.
		int width = (int) Math.ceil(m_pageFormat.getWidth());
		int height = (int) Math.ceil(m_pageFormat.getHeight());

		boolean wasDoubleBuffered = false;
		// Double buffering is restored in the finally block, even if the target throws.
		if (m_view instanceof JComponent) {
			wasDoubleBuffered = ((JComponent) m_view).isDoubleBuffered();
			((JComponent) m_view).setDoubleBuffered(false);
		}
		try {
			// No upper bound: the loop ends only when the target answers something other than
			// PAGE_EXISTS or throws. The image made for that last index is dropped.
			for (int pageIndex = 0; ; pageIndex++) {
				BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, width, height);
				g.setColor(Color.BLACK);
				// Clip to the page so the target's drawing stays inside the image.
				g.setClip(0, 0, width, height);
				int result = m_target.print(g, m_pageFormat, pageIndex);
				g.dispose();
				if (result != Printable.PAGE_EXISTS)
					break;
				m_pages.addElement(img);
			}
		} catch (PrinterException e) {
			// Pages drawn before the exception stay in m_pages and are still shown.
			e.printStackTrace();
		} finally {
			if (m_view instanceof JComponent)
				((JComponent) m_view).setDoubleBuffered(wasDoubleBuffered);
		}
	}

	/**
	 * Show the pages at percent of their size.
	 */
	private void setScale(int percent)
	{
		// New previews share the page images already drawn; only their displayed size changes.
		m_pagePanel.removeAll();
		for (int i = 0; i < m_pages.size(); i++)
			m_pagePanel.add(new PagePreview((BufferedImage) m_pages.elementAt(i), percent));
		m_pagePanel.revalidate();
		m_pagePanel.repaint();
	}

	private void print()
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		if (job.printDialog(MinerApp.getPrintAttributeSet())) {
			// Fit the default page format to the printer chosen in the dialog; printing then runs
			// on its own thread.
			job.setPrintable(m_target, job.validatePage(m_pageFormat));
			new MinerApp.GenericPrintThread(job).start();
		}
	}

	/**
	 * One page, scaled, with a border.
	 */
	private static class PagePreview extends JPanel
	{
		private Image m_image;
		private int m_width;
		private int m_height;

		public PagePreview(BufferedImage image, int percent)
		{
			m_image = image;
			// Multiply before dividing so integer division keeps precision: 612 * 50 / 100 = 306.
			m_width = image.getWidth() * percent / 100;
			m_height = image.getHeight() * percent / 100;
			setBackground(Color.WHITE);
			setBorder(BorderFactory.createLineBorder(Color.BLACK));
		}

		public Dimension getPreferredSize()
		{
			// Two extra pixels for the one-pixel line border on each side; the image is drawn at
			// (1, 1).
			return new Dimension(m_width + 2, m_height + 2);
		}

		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(m_image, 1, 1, m_width, m_height, this);
		}
	}
}
