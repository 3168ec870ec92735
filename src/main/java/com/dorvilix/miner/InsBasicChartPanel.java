/*
 * Gives subclasses a chart panel with a right-click menu for saving, copying and printing, plus
 * single-page printing through the Printable interface. Menu items send action commands to
 * actionPerformed, which calls saveAs or print. Printing is split across threads: PrintThread
 * shows the print dialog and sets the margins, then hands the job to a generic print thread, and
 * that job later calls back into print(Graphics, PageFormat, int). Subclasses supply the range
 * axis, the value bounds and the parent frame.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.graph.ExportGraphCommand;
import com.dorvilix.miner.tree.gui.ColorBroker;
import com.jrefinery.chart.DrawInfo;
import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.JFreeChartPanel;
import com.jrefinery.chart.NumberAxis;
import com.jrefinery.chart.event.ChartChangeListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A generic chart panel that provides common chart features for subclasses.
 */
public abstract class InsBasicChartPanel extends JFreeChartPanel
        implements ActionListener, Printable, ClipboardOwner, ChartChangeListener {

    public static final String PROPERTIES_ACTION_COMMAND = "PROPERTIES";
    public static final String SAVE_ACTION_COMMAND = "SAVE";
    public static final String PRINT_ACTION_COMMAND = "PRINT";

    private ColorBroker colorBroker = null;

    public InsBasicChartPanel(JFreeChart chart, int width, int height,
            double minimumDrawWidth, double minimumDrawHeight, boolean useBuffer, boolean properties,
            boolean save, boolean print, boolean zoom, boolean tooltips) {
        super(chart, width, height, minimumDrawWidth, minimumDrawHeight,
                useBuffer, properties, save, print, zoom, tooltips);
        // This runs after the superclass constructor, so it replaces any popup set there with this
        // class's menu, whatever the properties, save and print flags say.
        popup = createPopupMenu();
        setOpaque(true);
    }
    
    public InsBasicChartPanel(JFreeChart chart) {
        // Uses a 250 by 250 preferred and minimum draw size and turns on every feature flag.
        this(chart, 250, 250, 250, 250, true, true, true, true, true, true);
    }

    /**
     * Returns this panel.
     */
    public InsBasicChartPanel getChartPanel() {
        return this;
    }

    public abstract NumberAxis getRangeAxis();
    public abstract double getMaxVal();
    public abstract double getMinVal();

    public void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        // Superclass handling runs first, then any event carrying the right-button mask opens the
        // popup at the pointer.
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
            if (popup != null) {
                popup.show(this, e.getX(), e.getY());
            }
        }
    }
    
    /**
     * A popup menu.
     */
    protected JPopupMenu createPopupMenu() {
        JPopupMenu result = new MinerPopupMenu();
        JMenuItem saveMenuItem = new JMenuItem(ChartBuilder.getText("clusterFrame_filesave"));
        saveMenuItem.setActionCommand(SAVE_ACTION_COMMAND);
        saveMenuItem.addActionListener(this);
        result.add(saveMenuItem);
        result.addSeparator();
        // Copy works inside its own action rather than through actionPerformed, and passes this
        // panel as both the chart source and the clipboard owner.
        JMenuItem copyMenuItem = new JMenuItem(new AbstractAction(ChartBuilder.getText("clusterFrame_filecopy")) {
            public void actionPerformed(ActionEvent e) {
                Toolkit toolkit = InsBasicChartPanel.this.getToolkit();
                Clipboard clipboard = toolkit.getSystemClipboard();
                ClusterFrame.copyToClipboard(clipboard, InsBasicChartPanel.this, InsBasicChartPanel.this);
            }
        });
        result.add(copyMenuItem);
        JMenuItem printMenuItem = new JMenuItem(ChartBuilder.getText("clusterFrame_fileprint"));
        printMenuItem.setActionCommand(PRINT_ACTION_COMMAND);
        printMenuItem.addActionListener(this);
        result.add(printMenuItem);
        return result;
    }

    /**
     * Receives notification that the required ownership of the clipboard 
     * has been lost.
     *
     * @param c
     * @param t
     */
    public void lostOwnership(Clipboard c, Transferable t) {
        // null implementation
    }

    /**
     * Any command other than these three is ignored.
     */
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if (command.equals(PROPERTIES_ACTION_COMMAND)) {
            createChartPropsDialog();
        } else if (command.equals(SAVE_ACTION_COMMAND)) {
            saveAs();
        } else if (command.equals(PRINT_ACTION_COMMAND)) {
            print();
        }
    }

    protected void createChartPropsDialog() {
        // Returns null if the panel is not inside a Frame, and the dialog is then built with a
        // null parent.
        Frame parent = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, this);
        ChartPropertiesDialog chartProps = new ChartPropertiesDialog(parent, this);
        chartProps.setVisible(true);
    }

    public boolean isFocusTraversable() {
        return true;
    }

    /**
     * The save action.
     */
    public void saveAs() {
        // Passes the frame chosen by the subclass, which may be null.
        ExportGraphCommand egc = new ExportGraphCommand(getParentFrame(), this);
        egc.doExecute();
    }

    public abstract Frame getParentFrame();

    /**
     * Brings up the print preview dialog.
     */
    public void printPreview() {
        // The preview is built on a separate thread while the main frame's glass pane is shown
        // with a wait cursor. The old cursor is restored and the pane hidden once the PrintPreview
        // constructor returns.
        Thread runner = new Thread() {
            public void run() {
                Component comp = MinerApp.getMainFrame().getGlassPane();
                Cursor oldCursor = comp.getCursor();
                comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                comp.setVisible(true);
                new PrintPreview(getChartPanel(), getChartPanel());
                comp.setCursor(oldCursor);
                comp.setVisible(false);
            }
        };
        runner.start();
    }

    /**
     * The print action.
     */
    public void print() {
        PrintThread thrd = new PrintThread(this);
        thrd.start();
    }

    /**
     * Shows the print dialog and starts printing.
     */
    protected class PrintThread extends Thread {

        private InsBasicChartPanel m_ui;

        public PrintThread(InsBasicChartPanel ui) {
            m_ui = ui;
        }

        /**
         * If the user cancels the dialog, nothing is printed, but focus is still returned to the
         * main frame and then to this panel.
         */
        public void run() {
            PrinterJob pj = PrinterJob.getPrinterJob();
            if (pj.printDialog(MinerApp.getPrintAttributeSet())) {
                PageFormat pf = pj.validatePage(MinerApp.getDefaultPageFormat());
                Paper paper = pf.getPaper();
                // Java print units are 1/72 inch, so 36 is a half-inch margin on each side. For
                // example, 612-unit-wide paper gives an imageable width of 612 - 72 = 540.
                double margin = 36;
                paper.setImageableArea(margin, margin, paper.getWidth() - margin * 2, paper.getHeight() - margin * 2);
                pf.setPaper(paper);
                pj.setPrintable(m_ui, pf);
                // The actual printing runs on another thread, so this thread can restore focus
                // without waiting for the job to finish.
                MinerApp.GenericPrintThread gpt = new MinerApp.GenericPrintThread(pj);
                gpt.start();
            }
            MinerApp.getMainFrame().requestFocus();
            m_ui.requestFocus();
        }
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
        // Only page 0 exists, so the job always prints exactly one page.
        if (pageIndex != 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D)g;

        double x = pf.getImageableX();
        double y = pf.getImageableY();
        double w = pf.getImageableWidth();
        // The chart uses the full imageable width but only 60% of the height; for example, an
        // imageable height of 720 gives 432.
        double h = pf.getImageableHeight()*.6;
        getChart().draw(g2, new Rectangle2D.Double(x, y, w, h), new DrawInfo());
        return PAGE_EXISTS;
    }

}
