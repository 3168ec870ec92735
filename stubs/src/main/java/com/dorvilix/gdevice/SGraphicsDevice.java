/*
 * Stand-in for the statistics engine's graphics device (com.dorvilix.gdevice.SGraphicsDevice):
 * a numbered device with a page size and colour scheme that its canvases share. No engine
 * draws through it in this build.
 */
package com.dorvilix.gdevice;

import java.awt.Dimension;
import java.util.Vector;

public class SGraphicsDevice {
    private static int s_lastNumber = 0;

    private final int m_number;
    private final Dimension m_size;
    private ColorScheme m_colorScheme = new ColorScheme();
    private final Vector m_canvases = new Vector();

    SGraphicsDevice(Dimension size) {
        synchronized (SGraphicsDevice.class) {
            m_number = ++s_lastNumber;
        }
        m_size = new Dimension(size);
    }

    public void addCanvas(SCanvas canvas) {
        if (!m_canvases.contains(canvas)) m_canvases.addElement(canvas);
        canvas.linkGraphicsDevice(this, m_number, m_size, m_colorScheme);
    }

    public void setColorScheme(ColorScheme scheme) {
        m_colorScheme = scheme;
        for (int i = 0; i < m_canvases.size(); i++) {
            ((SCanvas) m_canvases.elementAt(i)).setColorScheme(scheme);
        }
    }
}
