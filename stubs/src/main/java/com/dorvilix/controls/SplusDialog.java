/*
 * Stand-in for the statistics engine's dialog utilities (com.dorvilix.controls.SplusDialog).
 */
package com.dorvilix.controls;

import java.awt.Component;

public class SplusDialog {
    private SplusDialog() {
    }

    /** Centers the component over its parent, or on the screen when the parent is null. */
    public static void centerComponent(Component component, Component parent) {
        if (component instanceof java.awt.Window) {
            ((java.awt.Window) component).setLocationRelativeTo(parent);
            return;
        }
        if (parent == null) return;
        component.setLocation(parent.getX() + (parent.getWidth() - component.getWidth()) / 2,
                              parent.getY() + (parent.getHeight() - component.getHeight()) / 2);
    }
}
