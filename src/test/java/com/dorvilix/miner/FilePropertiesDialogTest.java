package com.dorvilix.miner;

import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Properties: the worksheet properties panel the dialog makes in createAdvancedPanel is
 * one of its tabs, so restoring and saving the worksheet properties have a panel to work on.
 * Needs a display (Xvfb in CI).
 */
public class FilePropertiesDialogTest {

	@BeforeClass
	public static void setUpApplication() throws Exception {
		StartResources.load();
	}

	@Test
	public void worksheetPropertiesPanelIsATab() throws Exception {
		// Without a display the test is skipped, not failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// An array, so the Runnable can set the result; invokeAndWait returns only after run has
		// finished.
		final boolean[] found = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				FilePropertiesDialog dialog = FilePropertiesDialog.getInstance();
				for (int i = 0; i < dialog.tabbedPane.getTabCount(); i++)
					found[0] |= dialog.tabbedPane.getComponentAt(i) instanceof WorksheetPropertiesPanel;
			}
		});
		assertTrue(found[0]);
	}
}
