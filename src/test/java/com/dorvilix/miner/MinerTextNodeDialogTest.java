package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text node's font and color dialog, as the worksheet opens it for a text node: OK hands back
 * the font and the colors of its preview. Needs a display (Xvfb in CI).
 */
public class MinerTextNodeDialogTest {

	@BeforeClass
	public static void setUpApplication() throws Exception {
		StartResources.load();
	}

	private static Component find(Container root, Class type, String text, String command) {
		Component[] children = root.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component c = children[i];
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))
					&& (command == null || command.equals(((AbstractButton) c).getActionCommand())))
				return c;
			if (c instanceof Container) {
				Component found = find((Container) c, type, text, command);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void okHandsBackTheColorsItWasOpenedWith() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final Color[] colors = new Color[2];
		final boolean[] ok = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MinerTextNodeDialog dialog = new MinerTextNodeDialog(new Font("Dialog", Font.PLAIN, 12), Color.blue, Color.yellow);
				((AbstractButton) find(dialog.getContentPane(), AbstractButton.class, MinerApp.getText("NodeDialog_ok"), null)).doClick();
				ok[0] = dialog.ok();
				colors[0] = dialog.getForeground();
				colors[1] = dialog.getBackground();
			}
		});
		assertTrue(ok[0]);
		assertEquals(Color.blue, colors[0]);
		assertEquals(Color.yellow, colors[1]);
	}
}
