/*
 * Stand-in for the statistics engine graphics device's colour palette
 * (com.dorvilix.gdevice.ColorScheme): a background colour and palette colours 1..16.
 */
package com.dorvilix.gdevice;

import java.awt.Color;

public class ColorScheme {
    private static final Color[] DEFAULT_PALETTE = {
        Color.black, Color.blue, Color.red, new Color(0, 128, 0), Color.orange, Color.magenta,
        Color.cyan, new Color(128, 64, 0), Color.gray, new Color(0, 0, 128), new Color(128, 0, 0),
        new Color(0, 128, 128), new Color(128, 0, 128), new Color(128, 128, 0), Color.pink,
        Color.darkGray
    };

    private final Color m_background;
    private final Color[] m_palette;

    public ColorScheme() {
        m_background = Color.white;
        m_palette = DEFAULT_PALETTE;
    }

    public Color getBackgroundColor() {
        return m_background;
    }

    /** Palette colour number 1..16; other numbers wrap round the palette. */
    public Color getPaletteColor(int number) {
        int n = m_palette.length;
        return m_palette[(((number - 1) % n) + n) % n];
    }
}
