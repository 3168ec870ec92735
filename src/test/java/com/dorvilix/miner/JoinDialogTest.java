package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key table of the join dialog: after the rows are sorted, a key cell offers the column names
 * of its own row's input. Needs a display (Xvfb in CI).
 */
public class JoinDialogTest {

	@BeforeClass
	public static void setUpApplication() throws Exception {
		StartResources.load();
	}

	private static JTable findTable(Container root) {
		Component[] children = root.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof JTable) return (JTable) children[i];
			if (children[i] instanceof Container) {
				JTable found = findTable((Container) children[i]);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void keyCellOffersItsOwnInputsColumnsAfterSorting() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final XTMetaData[] metaData = { new XTMetaData(), new XTMetaData() };
		metaData[0].appendContinousDataField("a");
		metaData[1].appendContinousDataField("b");
		final ActivityNodeModel input = new ActivityNodeModel();
		input.setLabelText("Read");
		// two inputs as the engine reports them: input i has the metadata metaData[i]
		final JoinNodeModel model = new JoinNodeModel(new XTNetwork.NodeInfo()) {
			public int getExistingNumberInputs() { return 2; }
			public ActivityNodeModel getAParentModel(int index) { return input; }
			public XTMetaData getInputMetaData(int i) { return metaData[i]; }
			protected Object sendMessageToEngine(String msg, Object[] args) {
				if (msg.equals("getInputNodeID")) return Integer.toString(input.getID());
				return metaData[((Integer) args[0]).intValue()];
			}
		};
		model.setLabelText("Join");
		model.getXTProps().set(JoinEngineNode.KEY_COLUMN_ATTRIBUTE_TAG, true);
		final Object[] offered = new Object[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JoinDialog dialog = JoinDialog.getInstance();
				model.showPropertiesDialog(false);
				JTable table = findTable(dialog.getContentPane());
				// suffix column descending: the second input's row comes first
				((NodeDialog.TableSorter) table.getModel()).sortByColumn(2, false);
				table.editCellAt(0, 3);
				offered[0] = ((JComboBox) table.getEditorComponent()).getItemAt(0);
				dialog.getCancelButton().doClick();
			}
		});
		assertEquals("b", offered[0]);
	}
}
