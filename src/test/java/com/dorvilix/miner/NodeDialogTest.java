package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The base node dialog as ActivityNodeModel opens it (DefaultNodeDialog): OK saves into the
 * node's properties, reopening shows them, and a refused keystroke keeps the field's value; the
 * script dialog refuses a count of inputs that is no whole number as a dialog error. Needs a
 * display (Xvfb in CI).
 */
public class NodeDialogTest {
	private NodeDialog dialog;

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
				if (dialog != null) dialog.setVisible(false);
			}
		});
	}

	@Test
	public void okSavesIntoNodeAndReopenShowsIt() throws Exception {
		final ActivityNodeModel model = new ActivityNodeModel();
		model.setLabelText("Node");
		final String[] shown = new String[1];
		final boolean[] ownValue = new boolean[1];
		final boolean[] cancelled = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				model.showPropertiesDialog(false);
				dialog = DefaultNodeDialog.getInstance();
				assertTrue(dialog.isVisible());
				dialog.chunkButtons[1].doClick();
				dialog.chunkTextField.setText("500");
				dialog.getOKButton().doClick();
				cancelled[0] = NodeDialog.getDialogCancelled();

				model.showPropertiesDialog(false);
				shown[0] = dialog.chunkTextField.getText();
				ownValue[0] = dialog.chunkButtons[1].isSelected();
			}
		});
		assertEquals("500", model.getXTProps().getValue("rowsToChunk"));
		assertFalse(cancelled[0]);
		assertEquals("500", shown[0]);
		assertTrue(ownValue[0]);
	}

	@Test
	public void integerFieldRefusesLetters() throws Exception {
		final ActivityNodeModel model = new ActivityNodeModel();
		model.setLabelText("Node");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				model.showPropertiesDialog(false);
				dialog = DefaultNodeDialog.getInstance();
				dialog.chunkButtons[1].doClick();
				dialog.chunkTextField.setText("250");
				// Typed at the end of the field, and pasted over the whole text.
				dialog.chunkTextField.setCaretPosition(3);
				dialog.chunkTextField.replaceSelection("x");
				dialog.chunkTextField.selectAll();
				dialog.chunkTextField.replaceSelection("1e");
				assertEquals("250", dialog.chunkTextField.getText());
				dialog.getOKButton().doClick();
			}
		});
		assertEquals("250", model.getXTProps().getValue("rowsToChunk"));
	}

	@Test
	public void scriptDialogRefusesInputCountThatIsNoWholeNumber() throws Exception {
		final ActivityNodeModel model = new ActivityNodeModel();
		model.setLabelText("Script");
		final Field inputsField = SplusScriptDialog.class.getDeclaredField("numInputsComboBox");
		inputsField.setAccessible(true);
		// Run as in batch mode, where the statistics engine's start message is not shown.
		Field interactive = MinerApp.class.getDeclaredField("g_isInteractive");
		interactive.setAccessible(true);
		interactive.set(null, Boolean.FALSE);
		final NodeDialog.DialogException[] refused = new NodeDialog.DialogException[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dialog = SplusScriptDialog.getInstance();
					dialog.show(model);
					try {
						JComboBox inputs = (JComboBox) inputsField.get(dialog);
						JTextField typed = (JTextField) inputs.getEditor().getEditorComponent();
						typed.setText("2");
						typed.replaceSelection("e");   // the box's editor takes it as the start of an exponent
						assertEquals("2e", typed.getText());
						inputs.setSelectedItem(typed.getText());   // as leaving the box does
						dialog.saveProperties();
					} catch (NodeDialog.DialogException e) {
						refused[0] = e;
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			});
		} finally {
			interactive.set(null, Boolean.TRUE);
		}
		assertNotNull(refused[0]);
	}
}
