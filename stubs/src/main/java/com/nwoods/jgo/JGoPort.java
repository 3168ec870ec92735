/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoPort, the place on a node where links start
 * (valid source) or end (valid destination). It knows its links, tells them when it moves so they
 * follow it, and gives the points and directions where links attach (its from/to spots).
 */
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;

public class JGoPort extends JGoDrawable
{
    ArrayList myLinks = new ArrayList();
    private int myStyle = 2;               // 0 hidden, 2 ellipse, 3 rectangle, 4 diamond, 5 triangle
    private int myFromSpot = -1;           // -1: the link attaches where it points
    private int myToSpot = -1;
    private boolean myValidSource = true;
    private boolean myValidDestination = true;

    public JGoPort()
    {
    }

    public JGoPort(Rectangle r)
    {
        super(r);
    }

    // ---- links ----

    void addLink(JGoLink l)
    {
        if (!myLinks.contains(l))
            myLinks.add(l);
    }

    void removeLink(JGoLink l)
    {
        myLinks.remove(l);
    }

    public int getNumLinks() { return myLinks.size(); }

    public boolean hasNoLinks() { return myLinks.isEmpty(); }

    public JGoListPosition getFirstLinkPos()
    {
        return myLinks.isEmpty() ? null : new JGoListPosition(myLinks.get(0));
    }

    public JGoListPosition getNextLinkPos(JGoListPosition pos)
    {
        if (pos == null)
            return null;
        int i = myLinks.indexOf(pos.myItem);
        return i >= 0 && i + 1 < myLinks.size() ? new JGoListPosition(myLinks.get(i + 1)) : null;
    }

    public JGoLink getLinkAtPos(JGoListPosition pos)
    {
        return pos == null ? null : (JGoLink) pos.myItem;
    }

    /** Whether a new link from this port to the given one may be drawn. */
    public boolean validLink(JGoPort to)
    {
        return to != null && to != this && isValidSource() && to.isValidDestination();
    }

    protected void geometryChange(Rectangle prevRect)
    {
        super.geometryChange(prevRect);
        Object[] ls = myLinks.toArray();
        for (int i = 0; i < ls.length; i++)
            ((JGoLink) ls[i]).portChange(this);
    }

    // ---- kinds and spots ----

    public boolean isValidSource() { return myValidSource; }
    public void setValidSource(boolean b) { myValidSource = b; }
    public boolean isValidDestination() { return myValidDestination; }
    public void setValidDestination(boolean b) { myValidDestination = b; }
    public void setStyle(int s) { myStyle = s; update(); }
    public int getFromSpot() { return myFromSpot; }
    public void setFromSpot(int s) { myFromSpot = s; linksChanged(); }
    public int getToSpot() { return myToSpot; }
    public void setToSpot(int s) { myToSpot = s; linksChanged(); }

    private void linksChanged()
    {
        Object[] ls = myLinks.toArray();
        for (int i = 0; i < ls.length; i++)
            ((JGoLink) ls[i]).portChange(this);
    }

    /** Length of the straight piece next to the port of an orthogonal link. */
    public int getEndSegmentLength()
    {
        return 10;
    }

    public Point getFromLinkPoint(Point result)
    {
        return spotPoint(myFromSpot, result);
    }

    public Point getToLinkPoint(Point result)
    {
        return spotPoint(myToSpot, result);
    }

    private Point spotPoint(int spot, Point result)
    {
        Point p = getSpotLocation(spot < 0 ? 0 : spot);
        if (result == null)
            result = new Point();
        result.setLocation(p);
        return result;
    }

    /** Direction (radians, y downwards) in which a link leaves the from spot. */
    public double getFromLinkDir()
    {
        return spotDir(myFromSpot);
    }

    public double getToLinkDir()
    {
        return spotDir(myToSpot);
    }

    private static double spotDir(int spot)
    {
        switch (spot) {
        case 1: return Math.PI * 5 / 4;
        case 2: return Math.PI * 3 / 2;
        case 3: return Math.PI * 7 / 4;
        case 5: return Math.PI / 4;
        case 6: return Math.PI / 2;
        case 7: return Math.PI * 3 / 4;
        case 8: return Math.PI;
        default: return 0;
        }
    }

    /** The point of the port's edge on the line from its center towards (x, y). */
    public Point getLinkPointFromPoint(int x, int y, Point result)
    {
        if (result == null)
            result = new Point();
        Rectangle r = getBoundingRect();
        double cx = r.x + r.width / 2.0, cy = r.y + r.height / 2.0;
        double dx = x - cx, dy = y - cy;
        if (dx == 0 && dy == 0) {
            result.setLocation((int) cx, (int) cy);
            return result;
        }
        double tx = dx == 0 ? Double.MAX_VALUE : (r.width / 2.0) / Math.abs(dx);
        double ty = dy == 0 ? Double.MAX_VALUE : (r.height / 2.0) / Math.abs(dy);
        double t = Math.min(Math.min(tx, ty), 1.0);
        result.setLocation((int) Math.rint(cx + dx * t), (int) Math.rint(cy + dy * t));
        return result;
    }

    public JGoObject copyObject(JGoCopyEnvironment env)
    {
        JGoPort o = (JGoPort) super.copyObject(env);
        if (o != null) {
            o.myLinks = new ArrayList();
            o.myStyle = myStyle;
            o.myFromSpot = myFromSpot;
            o.myToSpot = myToSpot;
            o.myValidSource = myValidSource;
            o.myValidDestination = myValidDestination;
        }
        return o;
    }

    public void paint(Graphics2D g, JGoView view)
    {
        Rectangle r = getBoundingRect();
        switch (myStyle) {
        case 0:
            break;
        case 3:
            drawShape(g, r);
            break;
        case 4:
            drawShape(g, new Polygon(new int[] { r.x + r.width / 2, r.x + r.width, r.x + r.width / 2, r.x },
                                     new int[] { r.y, r.y + r.height / 2, r.y + r.height, r.y + r.height / 2 }, 4));
            break;
        case 5:
            drawShape(g, new Polygon(new int[] { r.x, r.x + r.width, r.x },
                                     new int[] { r.y, r.y + r.height / 2, r.y + r.height }, 3));
            break;
        default:
            drawShape(g, new Ellipse2D.Double(r.x, r.y, r.width, r.height));
            break;
        }
    }
}
