/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoLink, a line of stroke points drawn from one
 * port to another. Whenever a port moves the stroke is worked out again (calculateStroke), so the
 * link follows its ports. Straight or orthogonal.
 */
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;

public class JGoLink extends JGoDrawable
{
    private JGoPort myFromPort;
    private JGoPort myToPort;
    private ArrayList myPoints = new ArrayList();
    private boolean myOrthogonal;

    public JGoLink()
    {
    }

    public JGoLink(JGoPort from, JGoPort to)
    {
        myFromPort = from;
        myToPort = to;
        if (from != null)
            from.addLink(this);
        if (to != null)
            to.addLink(this);
        calculateStroke();
    }

    // ---- ports ----

    public JGoPort getFromPort() { return myFromPort; }

    public JGoPort getToPort() { return myToPort; }

    public void setFromPort(JGoPort port)
    {
        JGoPort old = myFromPort;
        if (old == port)
            return;
        if (old != null && old != myToPort)
            old.removeLink(this);
        myFromPort = port;
        if (port != null)
            port.addLink(this);
        calculateStroke();
    }

    public void setToPort(JGoPort port)
    {
        JGoPort old = myToPort;
        if (old == port)
            return;
        if (old != null && old != myFromPort)
            old.removeLink(this);
        myToPort = port;
        if (port != null)
            port.addLink(this);
        calculateStroke();
    }

    /** A port of this link moved or changed. */
    void portChange(JGoPort port)
    {
        calculateStroke();
    }

    /** Leaving a document takes the link off its ports (it keeps them, to come back on undo). */
    protected void ownerChange(Object oldOwner, Object newOwner)
    {
        if (newOwner == null) {
            if (myFromPort != null)
                myFromPort.removeLink(this);
            if (myToPort != null)
                myToPort.removeLink(this);
        } else {
            if (myFromPort != null)
                myFromPort.addLink(this);
            if (myToPort != null)
                myToPort.addLink(this);
            calculateStroke();
        }
    }

    public boolean isOrthogonal() { return myOrthogonal; }

    public void setOrthogonal(boolean b)
    {
        if (myOrthogonal != b) {
            myOrthogonal = b;
            calculateStroke();
        }
    }

    // ---- stroke points ----

    public int getNumPoints() { return myPoints.size(); }

    public Point getPoint(int i)
    {
        return new Point((Point) myPoints.get(i));
    }

    public void setPoint(int i, int x, int y)
    {
        foredate(ChangedPoints);
        ((Point) myPoints.get(i)).setLocation(x, y);
        pointsChanged();
    }

    public void addPoint(Point p)
    {
        addPoint(p.x, p.y);
    }

    public void addPoint(int x, int y)
    {
        foredate(ChangedPoints);
        myPoints.add(new Point(x, y));
        pointsChanged();
    }

    public void removeAllPoints()
    {
        foredate(ChangedPoints);
        myPoints.clear();
        pointsChanged();
    }

    private void pointsChanged()
    {
        setRectInternal(pointBounds());
        update(ChangedPoints, 0, null);
    }

    private Rectangle pointBounds()
    {
        if (myPoints.isEmpty())
            return getBoundingRect();
        Point p0 = (Point) myPoints.get(0);
        Rectangle r = new Rectangle(p0.x, p0.y, 0, 0);
        for (int i = 1; i < myPoints.size(); i++)
            r.add((Point) myPoints.get(i));
        return r;
    }

    /** Adds the corners of an orthogonal path between two points leaving in the given directions. */
    protected void addOrthoPoints(int startx, int starty, double fromDir, int endx, int endy, double toDir)
    {
        boolean fromHoriz = Math.abs(Math.cos(fromDir)) > 0.5;
        boolean toHoriz = Math.abs(Math.cos(toDir)) > 0.5;
        if (fromHoriz && toHoriz) {
            int midx = (startx + endx) / 2;
            addPoint(midx, starty);
            addPoint(midx, endy);
        } else if (!fromHoriz && !toHoriz) {
            int midy = (starty + endy) / 2;
            addPoint(startx, midy);
            addPoint(endx, midy);
        } else if (fromHoriz) {
            addPoint(endx, starty);
        } else {
            addPoint(startx, endy);
        }
    }

    /** Works out the stroke points from where the ports are now. */
    protected void calculateStroke()
    {
        JGoPort from = myFromPort, to = myToPort;
        if (from == null || to == null)
            return;
        Point fc = from.getSpotLocation(0), tc = to.getSpotLocation(0);
        Point fp = from.getFromSpot() != -1 ? from.getFromLinkPoint(new Point())
            : from.getLinkPointFromPoint(tc.x, tc.y, new Point());
        Point tp = to.getToSpot() != -1 ? to.getToLinkPoint(new Point())
            : to.getLinkPointFromPoint(fc.x, fc.y, new Point());
        foredate(ChangedPoints);
        setSuspendUpdates(true);
        removeAllPoints();
        addPoint(fp);
        if (myOrthogonal) {
            double fd = from.getFromSpot() != -1 ? from.getFromLinkDir() : Math.atan2(tp.y - fp.y, tp.x - fp.x);
            double td = to.getToSpot() != -1 ? to.getToLinkDir() : Math.atan2(fp.y - tp.y, fp.x - tp.x);
            int fs = from.getEndSegmentLength(), ts = to.getEndSegmentLength();
            int ax = fp.x + (int) Math.rint(fs * Math.cos(fd)), ay = fp.y + (int) Math.rint(fs * Math.sin(fd));
            int bx = tp.x + (int) Math.rint(ts * Math.cos(td)), by = tp.y + (int) Math.rint(ts * Math.sin(td));
            addPoint(ax, ay);
            addOrthoPoints(ax, ay, fd, bx, by, td);
            addPoint(bx, by);
        }
        addPoint(tp);
        setSuspendUpdates(false);
        update(ChangedPoints, 0, null);
    }

    /** Moving the whole link (setBoundingRect) moves its points. */
    protected void geometryChange(Rectangle prevRect)
    {
        Rectangle now = getBoundingRect();
        int dx = now.x - prevRect.x, dy = now.y - prevRect.y;
        for (int i = 0; i < myPoints.size(); i++)
            ((Point) myPoints.get(i)).translate(dx, dy);
        setRectInternal(pointBounds());
    }

    Object saveValue(int flags)
    {
        if (flags != ChangedPoints)
            return super.saveValue(flags);
        ArrayList copy = new ArrayList();
        for (int i = 0; i < myPoints.size(); i++)
            copy.add(new Point((Point) myPoints.get(i)));
        return copy;
    }

    public void changeValue(JGoDocumentChangedEdit e, boolean undo)
    {
        if (e.getFlags() == ChangedPoints) {
            ArrayList pts = (ArrayList) e.getValue(undo);
            if (pts != null) {
                myPoints = (ArrayList) saveValueOf(pts);
                setRectInternal(pointBounds());
                update();
            }
        } else {
            super.changeValue(e, undo);
        }
    }

    private static Object saveValueOf(ArrayList pts)
    {
        ArrayList copy = new ArrayList();
        for (int i = 0; i < pts.size(); i++)
            copy.add(new Point((Point) pts.get(i)));
        return copy;
    }

    /** A copy with the same points and style; its ports are connected once they are copied too. */
    public JGoObject copyObject(JGoCopyEnvironment env)
    {
        JGoLink o = (JGoLink) super.copyObject(env);
        if (o != null) {
            o.myPoints = (ArrayList) saveValue(ChangedPoints);
            o.myOrthogonal = myOrthogonal;
            env.addDelayed(this);
        }
        return o;
    }

    public boolean isPointInObj(Point p)
    {
        if (!isVisible())
            return false;
        double tol = 3 + (getPen() != null ? getPen().getWidth() : 1);
        for (int i = 0; i + 1 < myPoints.size(); i++) {
            Point a = (Point) myPoints.get(i), b = (Point) myPoints.get(i + 1);
            if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, p.x, p.y) <= tol)
                return true;
        }
        return false;
    }

    /**
     * This stub draws only the polyline through the stroke points. JGo's link also draws
     * arrowheads when they are turned on, which this stub cannot do.
     */
    public void paint(Graphics2D g, JGoView view)
    {
        if (myPoints.size() < 2 || getPen() == null || getPen().getStyle() == JGoPen.NONE)
            return;
        Path2D.Double path = new Path2D.Double();
        Point p0 = (Point) myPoints.get(0);
        path.moveTo(p0.x, p0.y);
        for (int i = 1; i < myPoints.size(); i++) {
            Point p = (Point) myPoints.get(i);
            path.lineTo(p.x, p.y);
        }
        g.setColor(getPen().getColor());
        g.setStroke(getPen().getStroke());
        g.draw(path);
    }
}
