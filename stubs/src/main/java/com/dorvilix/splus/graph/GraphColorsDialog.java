/*
 * Stand-in for the statistics engine client's graph colours dialog
 * (com.dorvilix.splus.graph.GraphColorsDialog): shows a canvas's colour scheme, and is the source
 * of the default colour scheme. The engine's standard colour schemes are not available here.
 */
package com.dorvilix.splus.graph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.dorvilix.gdevice.ColorScheme;
import com.dorvilix.gdevice.SCanvas;

public class GraphColorsDialog extends JDialog {
    private static final ColorScheme s_defaultScheme = new ColorScheme();

    public GraphColorsDialog(JFrame owner, SCanvas canvas, boolean modal) {
        super(owner, "Graph Colors", modal);
        ColorScheme scheme = canvas != null ? canvas.getColorScheme() : s_defaultScheme;
        JPanel swatches = new JPanel(new GridLayout(0, 4, 4, 4));
        swatches.add(swatch("Background", scheme.getBackgroundColor()));
        for (int i = 1; i <= 16; i++) {
            swatches.add(swatch("Color " + i, scheme.getPaletteColor(i)));
        }
        swatches.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(swatches, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    private static JLabel swatch(String name, Color color) {
        JLabel label = new JLabel(name);
        label.setOpaque(true);
        label.setBackground(color);
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        label.setForeground(hsb[2] > 0.6f ? Color.black : Color.white);
        label.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        return label;
    }

    public static ColorScheme getDefaultColorScheme() {
        return s_defaultScheme;
    }

    /** The number of the engine's standard colour schemes; there are none without the engine. */
    public static int getStandardColorSchemeSize() {
        return 0;
    }
}
