/*
 * Stand-in for the statistics engine graphics device's canvas (com.dorvilix.gdevice.SCanvas):
 * one page of engine graphics. The engine that would draw on it is not part of this build, so a
 * canvas is a component that draws nothing of its own: painting it fills its background.
 * It keeps the page's title, tag, size, colour scheme, device link and listeners.
 */
package com.dorvilix.gdevice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

import javax.swing.JComponent;

public class SCanvas extends JComponent {
    private String m_title = "";
    private String m_tag = "";
    private Dimension m_userSize = new Dimension();
    private ColorScheme m_colorScheme = new ColorScheme();
    private SGraphicsDevice m_device;
    private int m_deviceNumber;
    private final Vector m_listeners = new Vector();

    public SCanvas() {
    }

    public static SCanvas createSCanvas(SCanvasAWT content) {
        SCanvas canvas = new SCanvas();
        canvas.m_title = content.m_title;
        canvas.m_tag = content.m_tag;
        canvas.m_userSize = new Dimension(content.m_userSize);
        return canvas;
    }

    public void paint(Graphics g) {
        g.setColor(getBackgroundColor());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /** The largest size with the canvas's aspect ratio that fits in the given size. */
    public Dimension getBestFitSize(Dimension avail) {
        Dimension aspect = m_userSize.width > 0 && m_userSize.height > 0 ? m_userSize : getSize();
        if (aspect.width < 1 || aspect.height < 1) return new Dimension(avail);
        double scale = Math.min((double) avail.width / aspect.width, (double) avail.height / aspect.height);
        return new Dimension((int) (aspect.width * scale), (int) (aspect.height * scale));
    }

    /** The size asked for the canvas when it was made; 0 by 0 when none was. */
    public Dimension getUserSize() {
        return m_userSize;
    }

    public Color getBackgroundColor() {
        return m_colorScheme.getBackgroundColor();
    }

    public ColorScheme getColorScheme() {
        return m_colorScheme;
    }

    void setColorScheme(ColorScheme scheme) {
        m_colorScheme = scheme;
        fireCanvasChanged();
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getTag() {
        return m_tag;
    }

    public void setTag(String tag) {
        m_tag = tag;
    }

    /** The number of the graphics device drawing on this canvas; 0 when it has none. */
    public int getDeviceNumber() {
        return m_deviceNumber;
    }

    /**
     * The user coordinates of a point on the canvas. Without the engine's plot coordinates,
     * user coordinates are the canvas's own; null for a null point.
     */
    public SCanvasPoint getValueFromPoint(Point pt) {
        if (pt == null) return null;
        return new SCanvasPoint(pt.x, pt.y);
    }

    public void addCanvasListener(SCanvasListener listener) {
        if (!m_listeners.contains(listener)) m_listeners.addElement(listener);
    }

    /** Hands this canvas's graphics device on to the canvas that becomes active after it. */
    public void setNewActiveCanvas(SCanvas canvas) {
        if (m_device != null && canvas != null && canvas != this) {
            m_device.addCanvas(canvas);
        }
    }

    /** Clears the page; a canvas holds no drawing of its own, so only listeners are told. */
    public void clear() {
        fireCanvasChanged();
    }

    public void unlinkGraphicsDevice() {
        m_device = null;
    }

    void linkGraphicsDevice(SGraphicsDevice device, int deviceNumber, Dimension size, ColorScheme scheme) {
        m_device = device;
        m_deviceNumber = deviceNumber;
        if (m_userSize.width < 1 || m_userSize.height < 1) m_userSize = new Dimension(size);
        m_colorScheme = scheme;
    }

    private void fireCanvasChanged() {
        Vector listeners = (Vector) m_listeners.clone();
        for (int i = 0; i < listeners.size(); i++) {
            ((SCanvasListener) listeners.elementAt(i)).canvasChanged(this);
        }
    }
}
