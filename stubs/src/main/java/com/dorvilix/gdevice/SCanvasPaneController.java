/*
 * Stand-in for the statistics engine graphics device's pane controller
 * (com.dorvilix.gdevice.SCanvasPaneController): keeps the pages (canvases) of a tabbed canvas
 * pane, the selected page, zoom and scrolling, and paints the current page and the tab strip
 * into the components of its SCanvasPaneView (the program's miner.graph.CanvasTabbedPane).
 * A left click on a tab selects it; after zoomToRect() a drag on the page zooms to the dragged
 * rectangle.
 */
package com.dorvilix.gdevice;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class SCanvasPaneController {
    private static boolean s_showMouseLocation = false;
    private static boolean s_showActiveRegions = false;
    private static int s_locatorFractionDigits = 3;

    private static final int TAB_PAD = 6;
    private static final Dimension DEFAULT_PAGE = new Dimension(520, 390);

    private final SCanvasPaneView m_view;
    private final Vector m_canvases = new Vector();
    private int m_selected = -1;
    private boolean m_autoZoom = true;
    private double m_zoom = 1.0;
    private boolean m_zoomToRectMode = false;
    private Point m_dragStart;
    private Rectangle m_dragRect;

    public SCanvasPaneController(SCanvasPaneView view) {
        m_view = view;
        AdjustmentListener scrolled = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                m_view.getCanvasComponent().repaint();
            }
        };
        view.getScrollAdjustable(Adjustable.HORIZONTAL).addAdjustmentListener(scrolled);
        view.getScrollAdjustable(Adjustable.VERTICAL).addAdjustmentListener(scrolled);
        view.getCanvasComponent().addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                updateCanvas();
            }
        });
        view.getTabComponent().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                    int tab = getTabNumber(e.getX(), e.getY());
                    if (tab >= 0) setSelectedTab(tab);
                }
            }
        });
        MouseAdapter zoomDrag = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (m_zoomToRectMode) m_dragStart = e.getPoint();
            }

            public void mouseDragged(MouseEvent e) {
                if (m_dragStart == null) return;
                m_dragRect = new Rectangle(m_dragStart);
                m_dragRect.add(e.getPoint());
                m_view.getCanvasComponent().repaint();
            }

            public void mouseReleased(MouseEvent e) {
                if (m_dragStart == null) return;
                Rectangle r = m_dragRect;
                m_dragStart = null;
                m_dragRect = null;
                m_zoomToRectMode = false;
                if (r != null && r.width > 2 && r.height > 2) zoomTo(r);
                m_view.getCanvasComponent().repaint();
            }
        };
        view.getCanvasComponent().addMouseListener(zoomDrag);
        view.getCanvasComponent().addMouseMotionListener(zoomDrag);
    }

    //////////////////////////////////////////////////////////////
    // pages
    //////////////////////////////////////////////////////////////

    public void addCanvas(SCanvas canvas) {
        addCanvas(canvas, m_canvases.size());
    }

    public void addCanvas(SCanvas canvas, int index) {
        index = Math.max(0, Math.min(index, m_canvases.size()));
        m_canvases.insertElementAt(canvas, index);
        m_selected = index;
        updateTabs();
        updateCanvas();
    }

    public SCanvas getCanvas() {
        return getCanvas(m_selected);
    }

    public SCanvas getCanvas(int index) {
        if (index < 0 || index >= m_canvases.size()) return null;
        return (SCanvas) m_canvases.elementAt(index);
    }

    public int getTabCount() {
        return m_canvases.size();
    }

    public void removeTabAt(int index) {
        if (index < 0 || index >= m_canvases.size()) return;
        m_canvases.removeElementAt(index);
        if (index < m_selected || m_selected >= m_canvases.size()) m_selected--;
        if (m_selected < 0 && m_canvases.size() > 0) m_selected = 0;
        updateTabs();
        updateCanvas();
    }

    public void removeAllPages() {
        m_canvases.removeAllElements();
        m_selected = -1;
        updateTabs();
        updateCanvas();
    }

    public void setSelectedTab(int index) {
        if (index < 0 || index >= m_canvases.size()) return;
        m_selected = index;
        updateTabs();
        updateCanvas();
    }

    /** The tab under the point of the tab component, or -1. */
    public int getTabNumber(int x, int y) {
        Component tabs = m_view.getTabComponent();
        int[] edges = tabEdges(tabs.getFontMetrics(tabFont(tabs)));
        if (y < 0 || y >= tabs.getHeight()) return -1;
        for (int i = 0; i < m_canvases.size(); i++) {
            if (x >= edges[i] && x < edges[i + 1]) return i;
        }
        return -1;
    }

    /** Runs the code of a hit action (a menu action of an engine graph) through the view. */
    public void doHitAction(String action) {
        m_view.doExec(action, null);
    }

    //////////////////////////////////////////////////////////////
    // zoom
    //////////////////////////////////////////////////////////////

    public void zoom(double factor) {
        m_zoom = currentScale() * factor;
        m_autoZoom = false;
        updateCanvas();
    }

    public void setAutoZoom(boolean autoZoom) {
        m_autoZoom = autoZoom;
        updateCanvas();
    }

    /** The next drag on the page zooms to the dragged rectangle. */
    public void zoomToRect() {
        m_zoomToRectMode = true;
    }

    /** Back to plain selection: drags on the page no longer zoom. */
    public void selectRect() {
        m_zoomToRectMode = false;
        m_dragStart = null;
        m_dragRect = null;
    }

    private void zoomTo(Rectangle r) {
        Component comp = m_view.getCanvasComponent();
        Rectangle page = pageBounds();
        double scale = currentScale();
        double factor = Math.min((double) comp.getWidth() / r.width, (double) comp.getHeight() / r.height);
        m_zoom = scale * factor;
        m_autoZoom = false;
        updateCanvas();
        m_view.getScrollAdjustable(Adjustable.HORIZONTAL).setValue((int) ((r.x - page.x) * factor));
        m_view.getScrollAdjustable(Adjustable.VERTICAL).setValue((int) ((r.y - page.y) * factor));
    }

    public Point getCanvasPointFromMouse(Point pt) {
        if (pt == null) return null;
        Rectangle page = pageBounds();
        double scale = currentScale();
        return new Point((int) Math.round((pt.x - page.x) / scale), (int) Math.round((pt.y - page.y) / scale));
    }

    //////////////////////////////////////////////////////////////
    // painting
    //////////////////////////////////////////////////////////////

    public void updateCanvas() {
        Component comp = m_view.getCanvasComponent();
        Dimension size = pageSize(currentScale());
        updateScroll(Adjustable.HORIZONTAL, size.width, comp.getWidth());
        updateScroll(Adjustable.VERTICAL, size.height, comp.getHeight());
        comp.repaint();
    }

    public void updateCanvas(int index) {
        if (index == m_selected) updateCanvas();
    }

    public void updateTabs() {
        m_view.getTabComponent().repaint();
    }

    public void paintCanvas(Graphics g) {
        Component comp = m_view.getCanvasComponent();
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, comp.getWidth(), comp.getHeight());
        SCanvas canvas = getCanvas();
        if (canvas != null) {
            Rectangle page = pageBounds();
            Graphics pg = g.create();
            try {
                pg.translate(page.x, page.y);
                canvas.setSize(page.width, page.height);
                canvas.paint(pg);
            } finally {
                pg.dispose();
            }
        }
        if (m_dragRect != null) {
            g.setColor(Color.black);
            g.drawRect(m_dragRect.x, m_dragRect.y, m_dragRect.width, m_dragRect.height);
        }
    }

    public void paintTabs(Graphics g) {
        Component tabs = m_view.getTabComponent();
        Font font = tabFont(tabs);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        int h = tabs.getHeight();
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, tabs.getWidth(), h);
        int[] edges = tabEdges(fm);
        for (int i = 0; i < m_canvases.size(); i++) {
            int x = edges[i];
            int w = edges[i + 1] - x;
            g.setColor(i == m_selected ? Color.white : Color.lightGray);
            g.fillRect(x, 0, w, h - 1);
            g.setColor(Color.darkGray);
            g.drawRect(x, 0, w, h - 1);
            g.setColor(Color.black);
            g.drawString(tabLabel(i), x + TAB_PAD, (h - fm.getHeight()) / 2 + fm.getAscent());
        }
    }

    //////////////////////////////////////////////////////////////
    // mouse location settings
    //////////////////////////////////////////////////////////////

    public static boolean getShowMouseLocation() {
        return s_showMouseLocation;
    }

    public static void setShowMouseLocation(boolean show) {
        s_showMouseLocation = show;
    }

    public static boolean getShowActiveRegions() {
        return s_showActiveRegions;
    }

    public static void setShowActiveRegions(boolean show) {
        s_showActiveRegions = show;
    }

    public static int getLocatorFractionDigits() {
        return s_locatorFractionDigits;
    }

    public static void setLocatorFractionDigits(int digits) {
        s_locatorFractionDigits = digits;
    }

    //////////////////////////////////////////////////////////////
    // layout
    //////////////////////////////////////////////////////////////

    private Dimension basePageSize() {
        SCanvas canvas = getCanvas();
        Dimension user = canvas == null ? null : canvas.getUserSize();
        return user != null && user.width > 0 && user.height > 0 ? user : DEFAULT_PAGE;
    }

    private double currentScale() {
        if (!m_autoZoom) return m_zoom;
        Component comp = m_view.getCanvasComponent();
        Dimension base = basePageSize();
        if (comp.getWidth() < 1 || comp.getHeight() < 1) return 1.0;
        return Math.min((double) comp.getWidth() / base.width, (double) comp.getHeight() / base.height);
    }

    private Dimension pageSize(double scale) {
        Dimension base = basePageSize();
        return new Dimension((int) (base.width * scale), (int) (base.height * scale));
    }

    /** Where the page is drawn in the canvas component: centred, or scrolled when larger. */
    private Rectangle pageBounds() {
        Component comp = m_view.getCanvasComponent();
        Dimension size = pageSize(currentScale());
        int x = size.width <= comp.getWidth() ? (comp.getWidth() - size.width) / 2
            : -m_view.getScrollAdjustable(Adjustable.HORIZONTAL).getValue();
        int y = size.height <= comp.getHeight() ? (comp.getHeight() - size.height) / 2
            : -m_view.getScrollAdjustable(Adjustable.VERTICAL).getValue();
        return new Rectangle(x, y, size.width, size.height);
    }

    private void updateScroll(int orientation, int pageExtent, int viewExtent) {
        boolean visible = !m_autoZoom && m_canvases.size() > 0 && pageExtent > viewExtent && viewExtent > 0;
        Adjustable bar = m_view.getScrollAdjustable(orientation);
        if (visible) {
            bar.setMaximum(pageExtent);
            bar.setVisibleAmount(viewExtent);
            bar.setBlockIncrement(Math.max(1, viewExtent * 9 / 10));
            bar.setUnitIncrement(Math.max(1, viewExtent / 20));
            bar.setValue(Math.min(bar.getValue(), pageExtent - viewExtent));
        }
        m_view.setScrollVisible(orientation, visible);
    }

    private String tabLabel(int index) {
        String title = getCanvas(index).getTitle();
        return title != null && title.length() > 0 ? title : "Page " + (index + 1);
    }

    private int[] tabEdges(FontMetrics fm) {
        int[] edges = new int[m_canvases.size() + 1];
        for (int i = 0; i < m_canvases.size(); i++) {
            edges[i + 1] = edges[i] + fm.stringWidth(tabLabel(i)) + 2 * TAB_PAD;
        }
        return edges;
    }

    private static Font tabFont(Component c) {
        Font f = c.getFont();
        return f != null ? f : new Font("Dialog", Font.PLAIN, 12);
    }
}
