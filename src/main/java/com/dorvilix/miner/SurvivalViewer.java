/*
 * Frame showing a survival analysis for one worksheet node, with a statistics document on top and
 * a chart below in a split pane, plus menus for print, preview, close, help and about. The
 * constructor must run init first, because setModel hands the model to the graph panel that init
 * creates, and the model must be set before createGraph and createDocument read it. Printing runs
 * off the event thread in two steps, a dialog thread and then a job thread, and produces two
 * pages: the statistics on page 0 and the chart on page 1. releaseMemory disposes the frame and
 * drops both panels.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

public class SurvivalViewer extends ModifiableViewerFrame implements Printable {

	public SurvivalViewer() {
	}

	public SurvivalViewer(XMLTree model, String worksheetId, int nodeId, String title) {
		try
		{
			init();

			setTitle(title);
			setId(worksheetId, nodeId);
			setModel(model);

			m_graphPanel.createGraph();
			m_statsPanel.createDocument();

			Container contentPane = getContentPane();

			contentPane.add(m_backgroundPanel);
			pack();
		}
		catch (Exception e)
		{
			// Any failure disposes the half-built frame and is rethrown unchecked, so the caller
			// never gets a viewer without a model.
			e.printStackTrace();
			dispose();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the whole component tree; the statistics panel goes in the top scroll pane and the
	 * graph panel in the bottom one, each wrapped in a holder panel with a BorderLayout.
	 */
	private void init() throws Exception {
		m_backgroundPanel = new JPanel(new BorderLayout());

		m_backgroundPanel.setPreferredSize(
				new Dimension(TOTAL_WIDTH, TOTAL_HEIGHT));

		m_graphPanel = new SurvivalGraphPanel(this);

		m_graphPanel.setBackground(Color.white);
		m_backgroundPanel.setBackground(Color.white);
		
		m_graphPanel.setPreferredSize(
				new Dimension(GRAPH_PANEL_WIDTH, GRAPH_PANEL_HEIGHT));

		m_statsPanel = new SurvivalStatsPanel(this);

		m_statsPanel.setBackground(Color.white);
		
		m_statsPanel.setPreferredSize(
				new Dimension(STATS_PANEL_WIDTH, STATS_PANEL_HEIGHT));

		setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));


		JSplitPane vertSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		vertSplitPane.setDividerSize(9);
		// 230 matches STATS_PANEL_HEIGHT, so the statistics pane opens at its preferred height.
		vertSplitPane.setDividerLocation(230);
		vertSplitPane.setOneTouchExpandable(true);
		
		JScrollPane botScrollPane = new JScrollPane();
        botScrollPane.getViewport().add(m_graphPanel);
        botScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        botScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        JPanel botScrollPaneHolder = new JPanel();
        botScrollPaneHolder.setLayout(new BorderLayout());
        botScrollPaneHolder.add(botScrollPane, java.awt.BorderLayout.CENTER);
        vertSplitPane.setBottomComponent(botScrollPaneHolder);

        JScrollPane topScrollPane = new JScrollPane();
        topScrollPane.getViewport().add(m_statsPanel);
        topScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        topScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        JPanel topScrollPaneHolder = new JPanel();
        topScrollPaneHolder.setLayout(new BorderLayout());
        topScrollPaneHolder.add(topScrollPane, java.awt.BorderLayout.CENTER);
        vertSplitPane.setTopComponent(topScrollPaneHolder);

        // A resize weight of 1.0 gives all extra height from resizing the frame to the top
        // statistics pane, while the chart keeps its size.
        vertSplitPane.setResizeWeight(1.0);
        
		m_backgroundPanel.add(vertSplitPane, BorderLayout.CENTER);


		// menus
		JMenu fileMenu = new JMenu(MinerApp.getText("MinerApp_menu_file"));
		fileMenu.setMnemonic(KeyEvent.VK_F);

		JMenuItem fileMenuExit = new JMenuItem(MinerApp.getText("MinerApp_menu_item_close"));
		fileMenuExit.setMnemonic(KeyEvent.VK_E);
		fileMenuExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitFunction();
			}
		});

		JMenuItem fileMenuPrint = new JMenuItem(MinerApp.getText("MinerApp_menu_item_print"));
		fileMenuPrint.setMnemonic(KeyEvent.VK_P);
		fileMenuPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
		fileMenuPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				print();
			}
		});
		
		
		// Print Preview menu item
		JMenuItem fileMenuPrintPreview = new JMenuItem(MinerApp.getText("MinerApp_menu_item_print_preview"));
		fileMenuPrintPreview.setMnemonic(KeyEvent.VK_R);
		fileMenuPrintPreview.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK));
		fileMenuPrintPreview.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printPreview();				
			}
		});

		fileMenu.add(fileMenuPrintPreview);
		fileMenu.add(fileMenuPrint);
		fileMenu.add(fileMenuExit);

		JMenu helpMenu = new JMenu(MinerApp.getText("MinerApp_menu_help"));
		helpMenu.setMnemonic(KeyEvent.VK_H);

		
		JMenuItem helpMenuUserGuide = new JMenuItem("Cox Regression" + MinerApp.getText("MinerApp_menu_help"));
        // F1 opens the help contents at the Cox Regression topic through handleHelp.
        helpMenuUserGuide.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        helpMenuUserGuide.setMnemonic(KeyEvent.VK_C);
        helpMenuUserGuide.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleHelp();
            }
        });
		
		JMenuItem helpMenuAbout = new JMenuItem(MinerApp.getText("MinerApp_menu_item_about"));
		helpMenuAbout.setMnemonic(KeyEvent.VK_A);
		helpMenuAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleAboutBox();
			}
		});
		
		helpMenu.add(helpMenuUserGuide);
		helpMenu.add(helpMenuAbout);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(helpMenu);

		setJMenuBar(menuBar);
	}

	public void setTitle(String title)
	{
		super.setTitle(title);
	}

	public void setId(String worksheetId, int nodeId)
	{
		m_worksheetId = worksheetId;
		m_nodeId = nodeId;
	}

	public void setModel(XMLTree model) throws Exception
	{
		m_model = model;
		// setSurvival reports failure by returning false, which is turned into an exception so
		// that the constructor aborts.
		if (!m_graphPanel.setSurvival(m_model))
		{
			throw new Exception(
				"Survival viewer failed to extract survival from the model");
		}
	}

	public XMLTree getModel()
	{
		return m_model;
	}

	public void show()
	{
		super.show();
	}

    protected void handleAboutBox() {
        MinerAboutBox aboutBox = new MinerAboutBox();
        aboutBox.show(this);
    }

    protected void handleHelp() {
        MinerApp.getHelpManager().showContents();
        MinerApp.getHelpManager().showTopic("Cox Regression");
    }

	public Printable getPrintableViewer()
	{
		return this;
	}

	public JComponent getPreviewComponent()
	{
		return m_backgroundPanel;
	}

	private void printPreview()
	{
		// The preview is built on its own thread while the main frame's glass pane shows a wait
		// cursor; the cursor and the glass pane are restored once the PrintPreview constructor
		// returns.
		Thread runner = new Thread() {
			public void run() {
				Component comp = MinerApp.getMainFrame().getGlassPane();
				Cursor oldCursor = comp.getCursor();
				comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				comp.setVisible(true);
				new PrintPreview(getPrintableViewer(),
					getPreviewComponent());
				comp.setCursor(oldCursor);
				comp.setVisible(false);
			}
		};
		runner.start();
	}

	/**
	 * Starts the print dialog on another thread and returns at once; the NO_SUCH_PAGE result says
	 * nothing about whether printing happens.
	 */
	public int print()
	{
		PrintThread thrd = new PrintThread(this);
		thrd.start();
		return Printable.NO_SUCH_PAGE;
	}

	protected class PrintThread extends Thread 
	{
		private SurvivalViewer m_ui;

		public PrintThread(SurvivalViewer ui) 
		{ 
			m_ui = ui; 
		}

		public void run() 
		{
			PrinterJob pj = PrinterJob.getPrinterJob();
			// If the user cancels the dialog nothing is printed, but focus is still returned to
			// the main frame and then to this viewer.
			if (pj.printDialog(MinerApp.getPrintAttributeSet())) 
			{
				PageFormat pf =
					pj.validatePage(MinerApp.getDefaultPageFormat());
				Paper paper = pf.getPaper();
				// Margins are in points of 1/72 inch, so 36 is half an inch per side; a 612 by 792
				// point sheet keeps a 540 by 720 imageable area.
				double margin = 36;
				paper.setImageableArea(margin, margin,
					paper.getWidth() - margin * 2,
					paper.getHeight() - margin * 2);
				pf.setPaper(paper);
				pj.setPrintable(m_ui, pf);
				// The job itself runs on yet another thread, so this thread goes on to restore
				// focus as soon as the job has been started.
				new MinerApp.GenericPrintThread(pj).start();
			}
			MinerApp.getMainFrame().requestFocus();
			m_ui.requestFocus();
		}
	}

	public int print(Graphics g, PageFormat pf, int pageIndex)
		throws PrinterException 
	{
		// The printing system asks for increasing page indexes until it gets NO_SUCH_PAGE, so the
		// document ends after page 1.
		int ok = Printable.NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D)g;

		if(pageIndex == 0)
		{
			ok = m_statsPanel.print(g2, pf, pageIndex);
		}
		else if(pageIndex == 1)
		{
			// Unlike page 0, the chart gets the whole imageable rectangle as its drawing area,
			// with no extra margin factor.
			double x = pf.getImageableX();
			double y = pf.getImageableY();
			double w = pf.getImageableWidth();
			double h = pf.getImageableHeight();
			Rectangle2D area = new Rectangle2D.Double(x, y, w, h);
			m_graphPanel.getChart().draw(g2, area, null);
			ok = Printable.PAGE_EXISTS;

		}
		return ok;
	}

	private void exitFunction()
	{
		setVisible(false);
		releaseMemory();
	}

	public void releaseMemory()
	{
		// Each panel releases its contents before its field is nulled, so nothing that reads
		// m_graphPanel or m_statsPanel may run on this viewer afterwards.
		m_graphPanel.releaseMemory();
		m_graphPanel = null;
		
		m_statsPanel.releaseMemory();
		m_statsPanel = null;
		
		dispose();
	}

	private XMLTree m_model = null;

	private String m_worksheetId = null;

	private int m_nodeId = -1;

	private ExecViewer m_execViewer = null;

	private SurvivalGraphPanel m_graphPanel = null;

	private SurvivalStatsPanel m_statsPanel = null;

	private JPanel m_backgroundPanel = null;

	/**
	 * Preferred sizes in pixels; the graph and statistics panel widths are 20 less than the 790
	 * total width.
	 */
	public final static int TOTAL_HEIGHT = 550;

	public final static int TOTAL_WIDTH = 790;

	public final static int GRAPH_PANEL_HEIGHT = 300;

	public final static int GRAPH_PANEL_WIDTH = 770;

	public final static int STATS_PANEL_WIDTH = 770;

	public final static int STATS_PANEL_HEIGHT = 230;
}
