/*
 * Checks, through the dialog's fields, what the shared Read Other File dialog shows for a node's
 * properties and what `saveProperties` writes back. Each test shows the dialog non-modally through
 * `show`, and `close` hides it afterwards.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Read Other File dialog, whose sample panel the other read dialogs share: what it shows for
 * a node's properties and what OK saves into them. Needs a display (Xvfb in CI).
 */
public class ReadOtherFileDialogTest {
	/**
	 * JUnit makes a new test instance per test, so this is fetched for each test; the tests rely
	 * on the previous node's state not leaking through it.
	 */
	private final ReadOtherFileDialog dialog = ReadOtherFileDialog.getReadOtherFileDialog();

	@BeforeClass
	public static void setUpApplication() throws Exception {
		StartResources.load();
	}

	@Before
	public void needsDisplay() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog.setVisible(false);
			}
		});
	}

	@Test
	public void storedPercentageShowsAsSaved() throws Exception {
		ActivityNodeModel model = new ActivityNodeModel();
		model.getXTProps().set("sampleFraction", "0.29");
		show(model);
		// The stored fraction 0.29 is shown as the percentage 29.
		assertEquals("29", dialog.m_sampleProbabilityTextField.getText());
	}

	@Test
	public void nodeWithoutTypeShowsAccessNotThePreviousNodesType() throws Exception {
		ActivityNodeModel matlab = new ActivityNodeModel();
		matlab.getXTProps().set("fileType", "MATLAB");
		show(matlab);
		// A node with no `fileType` must get the default type, not the MATLAB type left by the
		// previous `show`.
		show(new ActivityNodeModel());
		assertEquals("Microsoft Access 2000 (*.mdb)", dialog.m_typeComboBox.getSelectedItem());
	}

	@Test
	public void clearedPercentageOfAnUnusedOptionSaves() throws Exception {
		final ActivityNodeModel model = new ActivityNodeModel();
		show(model);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Choose the second option, clear its percentage, then go back to the first; the
				// empty field of the unused option must not stop the save.
				dialog.m_sampleRadioButtons[1].doClick();
				dialog.m_sampleProbabilityTextField.setText("");
				dialog.m_sampleRadioButtons[0].doClick();
			}
		});
		dialog.saveProperties();
		assertEquals("false", model.getXTProps().getValue("isSampleFraction"));
	}

	private void show(final ActivityNodeModel model) throws Exception {
		model.setLabelText("Read Other File");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Made non-modal so showing the dialog does not block inside `invokeAndWait`.
				dialog.setModal(false);
				dialog.show(model);
			}
		});
	}
}
