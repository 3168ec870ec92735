/*
 * Drives the text node's font and color dialog on the event thread and checks what it hands back.
 * The recursive `find` walks a dialog's component tree to reach its buttons and its color chooser,
 * and `colorDialog` polls the open windows for the modal chooser dialog. The second test swaps the
 * application's text bundle through reflection, so the captions differ from the shipped ones, and
 * restores the shipped bundle in `finally` for later tests. Both tests are skipped, not failed,
 * without a display.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text node's font and color dialog, as the worksheet opens it for a text node: OK hands back
 * the font and the colors of its preview, and a color taken with OK in its color chooser shows in
 * the preview, also when the text bundle is a translation with its own OK caption. Needs a
 * display (Xvfb in CI).
 */
public class MinerTextNodeDialogTest {

	/**
	 * Loads the application resources once, before any dialog is built, since captions are read
	 * through `MinerApp.getText`.
	 */
	@BeforeClass
	public static void setUpApplication() throws Exception {
		StartResources.load();
	}

	/**
	 * Depth-first search below `root`, not `root` itself: each child is tested before its own
	 * children, and a child's subtree before later siblings. `text` and `command` are compared
	 * only when not null, and then through `AbstractButton`, so callers that pass them ask for a
	 * button type.
	 */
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

	private static JDialog colorDialog() throws Exception {
		// Polls up to 100 times with 100 ms pauses, about ten seconds in all, because the chooser
		// opens asynchronously from the click posted to the event thread.
		for (int tries = 0; tries < 100; tries++) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				if (windows[i].isShowing() && windows[i] instanceof JDialog
						&& find(((JDialog) windows[i]).getContentPane(), JColorChooser.class, null, null) != null)
					return (JDialog) windows[i];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no color dialog");
	}

	@Test
	public void okHandsBackTheColorsItWasOpenedWith() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// One-element arrays carry results out of the anonymous `Runnable`, whose captured locals
		// must be final.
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

	@Test
	public void colorTakenWithOKShowsUnderATranslatedOKCaption() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// The bundle field is static and private, so reflection replaces it; `shipped` is read
		// first so the replacement delegates to it rather than to itself.
		Field bundle = MinerApp.class.getDeclaredField("g_textBundles");
		bundle.setAccessible(true);
		final ResourceBundle shipped = (ResourceBundle) bundle.get(null);
		bundle.set(null, new ResourceBundle() {
			protected Object handleGetObject(String key) {
				return key.equals("NodeDialog_ok") ? "Annehmen" : shipped.getObject(key);
			}
			public Enumeration getKeys() {
				return shipped.getKeys();
			}
		});
		try {
			// Built after the bundle swap, so the dialog's captions come from the translation; the
			// lookup below reads the same swapped bundle and so finds the matching caption.
			final MinerTextNodeDialog[] dialog = new MinerTextNodeDialog[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dialog[0] = new MinerTextNodeDialog(new Font("Dialog", Font.PLAIN, 12), Color.black, Color.white);
				}
			});
			final AbstractButton text = (AbstractButton) find(dialog[0].getContentPane(), AbstractButton.class,
					MinerApp.getText("MinerTextNodeDialog_text"), null);
			// the color dialog is modal: the click returns once it is closed
			final CountDownLatch closed = new CountDownLatch(1);
			// Posted with `invokeLater`, because `doClick` opens the modal chooser and returns
			// only once it closes; with `invokeAndWait` the test thread would wait on the click
			// and never reach the code that closes the chooser.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					text.doClick();
					closed.countDown();
				}
			});
			final JDialog colors = colorDialog();
			// This runs while the chooser is still open, since a modal dialog keeps dispatching
			// events. The chooser's OK button is found by its "OK" action command, not by its
			// caption, which follows the bundle.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((JColorChooser) find(colors.getContentPane(), JColorChooser.class, null, null)).setColor(Color.red);
					((AbstractButton) find(colors.getContentPane(), AbstractButton.class, null, "OK")).doClick();
				}
			});
			// Waits up to ten seconds for the click to return, that is, for the chooser to close
			// and the text dialog to take the color.
			closed.await(10, TimeUnit.SECONDS);
			final Color[] shown = new Color[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					shown[0] = dialog[0].getForeground();
					dialog[0].dispose();
				}
			});
			assertEquals(Color.red, shown[0]);
		} finally {
			// Restores the shipped bundle even when an assertion fails, so later tests see the
			// real captions.
			bundle.set(null, shipped);
		}
	}
}
