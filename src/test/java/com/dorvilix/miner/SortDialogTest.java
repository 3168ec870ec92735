/*
 * Opens the sort dialog for a model whose input has columns a, b and c. It moves c and then a into
 * the sort-key table, confirms, and records the saved sort columns. It then reopens the dialog,
 * removes the first key, records the size of the available list and confirms again. The assertions
 * expect the order c, a, then only a, and two available columns.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The column list of the sort dialog: columns moved from the available list to the sort keys are
 * saved in the order they were moved; a key moved back is no longer saved. Needs a display (Xvfb
 * in CI).
 */
public class SortDialogTest {

	@BeforeClass
	public static void setUpApplication() throws Exception {
		StartResources.load();
	}

	/**
	 * Returns the first match in a depth-first walk, or null if there is none. As with the lookup
	 * elsewhere, `text` must only be given for button types because of the cast.
	 */
	private static Component find(Container root, Class type, String text) {
		Component[] children = root.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component c = children[i];
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return c;
			if (c instanceof Container) {
				Component found = find((Container) c, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Returns -1 when no row has the name.
	 */
	private static int indexOf(NodeDialog.DNDList list, String name) {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if (((NodeDialog.ColumnInformationObject) list.getModel().getElementAt(i)).getText().equals(name))
				return i;
		}
		return -1;
	}

	@Test
	public void movedColumnsAreSavedInOrderAndMovedBackOnesRemoved() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final XTMetaData metaData = new XTMetaData();
		metaData.appendContinousDataField("a");
		metaData.appendContinousDataField("b");
		metaData.appendContinousDataField("c");
		final SortNodeModel model = new SortNodeModel(new XTNetwork.NodeInfo()) {
			public XTMetaData getInputMetaData(int input) {
				return metaData;
			}
		};
		model.setLabelText("Sort");
		// One-element arrays carry values out of the event-thread runnable, which can only capture
		// final locals.
		final Vector[] afterAdd = new Vector[1];
		final int[] availableAfterRemove = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SortDialog dialog = SortDialog.getInstance();
				model.showPropertiesDialog(false);
				Container pane = dialog.getContentPane();
				NodeDialog.DNDList list = (NodeDialog.DNDList) find(pane, NodeDialog.DNDList.class, null);
				JTable table = (JTable) find(pane, JTable.class, null);
				AbstractButton add = (AbstractButton) find(pane, AbstractButton.class, ">>");
				AbstractButton remove = (AbstractButton) find(pane, AbstractButton.class, "<<");

				// c is moved before a, so the expected c, a follows the order of moves rather than
				// the column order a, b, c.
				list.setSelectedIndex(indexOf(list, "c"));
				add.doClick();
				list.setSelectedIndex(indexOf(list, "a"));
				add.doClick();
				dialog.getOKButton().doClick();
				// Read right after the first OK, before the second opening can change the saved
				// keys.
				afterAdd[0] = model.getXTProps().getSubProperties(SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG);

				model.showPropertiesDialog(false);
				// Row 0 holds c, the first key. Removing it leaves only a as a key and returns c
				// to the list, so the available list holds b and c, which is the 2 asserted below.
				table.setRowSelectionInterval(0, 0);
				remove.doClick();
				availableAfterRemove[0] = list.getModel().getSize();
				// This second OK saves the shortened key list that the next assertion checks.
				dialog.getOKButton().doClick();
			}
		});
		assertEquals(Arrays.asList(new String[] { "c", "a" }), afterAdd[0]);
		assertEquals(Arrays.asList(new String[] { "a" }),
				model.getXTProps().getSubProperties(SortEngineNode.COLUMN_TO_SORT_ATTRIBUTE_TAG));
		assertEquals(2, availableAfterRemove[0]);
	}
}
