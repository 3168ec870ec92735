/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoGridView, a view that draws a grid behind
 * the document and snaps moved objects to the grid points.
 */
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;

public class JGoGridView extends JGoView
{
    private int myGridWidth = 10;
    private int myGridHeight = 10;
    private int myGridStyle = 0;             // 0 no grid, 1 dots, otherwise lines
    private JGoPen myGridPen = JGoPen.black;
    private int mySnapMove = 0;              // 0 no snapping, otherwise snap at the end of a move

    public JGoGridView()
    {
        super();
    }

    public JGoGridView(JGoDocument doc)
    {
        super(doc);
    }

    public int getGridWidth() { return myGridWidth; }
    public void setGridWidth(int w) { if (w > 0) { myGridWidth = w; repaint(); } }
    public int getGridHeight() { return myGridHeight; }
    public void setGridHeight(int h) { if (h > 0) { myGridHeight = h; repaint(); } }
    public int getGridStyle() { return myGridStyle; }
    public void setGridStyle(int s) { myGridStyle = s; repaint(); }
    public void setGridPen(JGoPen p) { myGridPen = p; repaint(); }
    public void setSnapMove(int s) { mySnapMove = s; }

    /** The grid point nearest to (x, y), put in result (and returned). */
    public Point findNearestGridPoint(int x, int y, Point result)
    {
        if (result == null)
            result = new Point();
        int gw = myGridWidth > 0 ? myGridWidth : 1, gh = myGridHeight > 0 ? myGridHeight : 1;
        result.setLocation((int) Math.rint((double) x / gw) * gw, (int) Math.rint((double) y / gh) * gh);
        return result;
    }

    /** Moves the object so that its top left corner lies on the nearest grid point. */
    public void snapObject(JGoObject obj)
    {
        Point p = findNearestGridPoint(obj.getLeft(), obj.getTop(), null);
        obj.setTopLeft(p);
    }

    public void doMoveSelection(int modifiers, int offsetx, int offsety, int event)
    {
        super.doMoveSelection(modifiers, offsetx, offsety, event);
        // In this stub any nonzero snap setting moves the objects onto the grid only once the move
        // ends (event 3). JGo's SnapJump mode snaps the objects while they are still being
        // dragged.
        if (event == 3 && mySnapMove != 0) {
            ArrayList done = new ArrayList();
            JGoSelection sel = getSelection();
            for (JGoListPosition pos = sel.getFirstObjectPos(); pos != null; pos = sel.getNextObjectPos(pos)) {
                JGoObject o = sel.getObjectAtPos(pos).getTopLevelObject();
                if (!(o instanceof JGoLink) && o.isDraggable() && !done.contains(o)) {
                    done.add(o);
                    snapObject(o);
                }
            }
        }
    }

    void paintBackgroundDecoration(Graphics2D g, Rectangle r)
    {
        if (myGridStyle == 0 || myGridPen == null)
            return;
        int gw = myGridWidth, gh = myGridHeight;
        if (gw * getScale() < 3 || gh * getScale() < 3)
            return;
        g.setColor(myGridPen.getColor());
        g.setStroke(new java.awt.BasicStroke((float) (1 / getScale())));
        int x0 = (int) Math.floor((double) r.x / gw) * gw, y0 = (int) Math.floor((double) r.y / gh) * gh;
        if (myGridStyle == 1) {
            for (int x = x0; x <= r.x + r.width; x += gw)
                for (int y = y0; y <= r.y + r.height; y += gh)
                    g.draw(new Line2D.Double(x, y, x, y));
        } else {
            // In this stub every style other than 0 and 1 is drawn as full grid lines. JGo draws
            // its cross style as small crosses at the grid points.
            for (int x = x0; x <= r.x + r.width; x += gw)
                g.draw(new Line2D.Double(x, r.y, x, r.y + r.height));
            for (int y = y0; y <= r.y + r.height; y += gh)
                g.draw(new Line2D.Double(r.x, y, r.x + r.width, y));
        }
    }
}
