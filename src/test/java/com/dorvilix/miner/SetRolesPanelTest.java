/*
 * Opens the classification tree properties dialog for a model whose input has one categorical
 * column (grp) and two continuous ones (x, y). On the Swing event thread it moves grp to the
 * dependent list and x and y to the independent list with the ">>" buttons, then confirms with OK.
 * It then reopens the dialog to count the independent list and cancels. The assertions check the
 * saved column roles, that the properties are valid, and that count. Lists and buttons are picked
 * by their position in a depth-first walk of the dialog, so the dialog's layout order decides
 * which one "the nth" is.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The roles panel of the classification tree dialog: a column moved to Dependent and columns
 * moved to Independent are all saved into the node's column roles, so the node counts as
 * configured, and reopening shows the independent columns again. Needs a display (Xvfb in CI).
 */
public class SetRolesPanelTest {

	@BeforeClass
	public static void setUpApplication() throws Exception {
		StartResources.load();
	}

	/**
	 * Walks the tree depth-first and adds a match before searching its children, so `found`
	 * follows layout order. The cast to AbstractButton happens only when `text` is given, so pass
	 * a text only for button types.
	 */
	private static void collect(Container root, Class type, String text, java.util.List found) {
		Component[] children = root.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component c = children[i];
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				found.add(c);
			if (c instanceof Container) collect((Container) c, type, text, found);
		}
	}

	/**
	 * Returns the zero-based nth match. It throws IndexOutOfBoundsException if there are fewer, so
	 * n = 2 needs at least three matches.
	 */
	private static Component find(Container root, Class type, String text, int n) {
		java.util.List found = new java.util.ArrayList();
		collect(root, type, text, found);
		return (Component) found.get(n);
	}

	/**
	 * Adds every row whose text equals `name` to the selection without clearing earlier rows, so
	 * the calls for x and then y leave both selected. A name that is not listed selects nothing.
	 */
	private static void select(JList list, String name) {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if (((NodeDialog.ColumnInformationObject) list.getModel().getElementAt(i)).getText().equals(name))
				list.addSelectionInterval(i, i);
		}
	}

	@Test
	public void dependentAndIndependentColumnsAreSaved() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final XTMetaData metaData = new XTMetaData();
		metaData.appendCategoricalDataField("grp", new String[] { "a", "b" });
		metaData.appendContinousDataField("x");
		metaData.appendContinousDataField("y");
		// Every input index returns the same metadata, so the dialog sees the three columns
		// without any upstream node.
		final ClassificationTreeNodeModel model = new ClassificationTreeNodeModel() {
			public XTMetaData getInputMetaData(int input) {
				return metaData;
			}
		};
		model.setLabelText("Classification Tree");
		model.initializeNodeModel();
		final int[] independentShown = new int[1];
		// invokeAndWait blocks until the dialog steps finish on the event thread, so the
		// assertions below read the state left by OK and Cancel.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TreeDialog dialog = TreeDialog.getInstance();
				model.showPropertiesDialog(false);
				Container pane = dialog.getContentPane();
				// The available list comes first, the dependent list second, the independent last.
				JList available = (JList) find(pane, NodeDialog.DNDList.class, null, 0);
				// This reference is kept from the first opening and read again after the dialog is
				// reopened.
				JList independent = (JList) find(pane, NodeDialog.DNDList.class, null, 2);
				select(available, "grp");
				((AbstractButton) find(pane, AbstractButton.class, ">>", 0)).doClick();
				select(available, "x");
				select(available, "y");
				((AbstractButton) find(pane, AbstractButton.class, ">>", 1)).doClick();
				dialog.getOKButton().doClick();

				// Reopening with the roles saved by OK should list x and y as independent, which
				// the count of 2 below checks.
				model.showPropertiesDialog(false);
				independentShown[0] = independent.getModel().getSize();
				dialog.getCancelButton().doClick();
			}
		});
		XTProps props = model.getXTProps();
		assertEquals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG, props.getValue(new String[] { "columnRoles", "grp" }));
		assertEquals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG, props.getValue(new String[] { "columnRoles", "x" }));
		assertEquals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG, props.getValue(new String[] { "columnRoles", "y" }));
		assertTrue(model.isPropertiesValid());
		assertEquals(2, independentShown[0]);
	}
}
