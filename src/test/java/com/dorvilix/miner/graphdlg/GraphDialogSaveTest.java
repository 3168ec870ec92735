package com.dorvilix.miner.graphdlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.dorvilix.miner.ActivityNodeArea;
import com.dorvilix.miner.ActivityNodeModel;
import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.StartResources;
import com.dorvilix.miner.SplusGraphNodeModel;
import com.dorvilix.miner.WorksheetDocument;
import com.dorvilix.miner.XTProps;
import com.dorvilix.miner.graphdlg.controls.MinerFunctionInfo;

/**
 * A graph dialog (HistogramDialog, a SplusGraphNodeDialog) saves the values of its controls into
 * the node's properties under the function info's layout, and shows them again when reopened; a
 * node it is to delete on close goes only once the dialog has closed, after any run. Needs a
 * display (Xvfb in CI).
 */
public class GraphDialogSaveTest {
	private HistogramDialog dialog;

	@Before
	public void setUp() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// What MinerApp.init loads first (as the main package's tests do).
		StartResources.load();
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
	public void controlsSaveIntoNodeProperties() throws Exception {
		// A plain node: a graph node model would ask for the unlicensed statistics engine.
		final ActivityNodeModel model = new ActivityNodeModel();
		model.setLabelText("Histogram");
		model.getXTProps().set(SplusGraphNodeModel.DIALOG_CLASS_TAG, HistogramDialog.class.getName());
		final String[] reopened = new String[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					dialog = HistogramDialog.getInstance();
					dialog.show(model);
					dialog.binMethod.setValue("Specified Number");
					dialog.binNumber.setValue("12");
					dialog.heightType.setValue("Count");
					dialog.saveProperties();
					dialog.setVisible(false);

					dialog.binMethod.setValue("Scott");
					dialog.binNumber.setValue("");
					dialog.show(model);
					reopened[0] = dialog.binMethod.getValue();
					reopened[1] = dialog.binNumber.getValue();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		XTProps props = model.getXTProps();
		assertEquals("menuHistogram", props.getValue(new String[] {
			MinerFunctionInfo.FUNC_INFO_TAG, MinerFunctionInfo.FUNC_NAME_TAG }));
		assertEquals("Specified Number", value(props, "binMethod"));
		assertEquals("12", value(props, "binNumber"));
		assertEquals("Count", value(props, "type"));
		assertEquals("true", props.getValue(new String[] { MinerFunctionInfo.FUNC_INFO_TAG,
			MinerFunctionInfo.CONTROL_LIST_TAG, "type", MinerFunctionInfo.IS_QUOTED_TAG }));
		assertEquals("Specified Number", reopened[0]);
		assertEquals("12", reopened[1]);
	}

	@Test
	public void okRefusedForEmptyRequiredFieldKeepsNodeToDeleteOnClose() throws Exception {
		WorksheetDocument doc = new WorksheetDocument(true, "graph");
		final ActivityNodeArea area = showOnNodeToDeleteOnClose(doc);
		setMinerAppFlag("g_isInteractive", false);
		MinerApp.setCurrentDoc(doc);
		try {
			dialog.setCheckRequiredFields(true);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dialog.onOk();   // no value column: a warning, and the dialog stays open
				}
			});
			Window warning = null;
			for (int i = 0; i < 50 && warning == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w != dialog && w.isShowing())
						warning = w;
			}
			final Window shown = warning;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					shown.dispose();
				}
			});
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
			assertTrue(dialog.isVisible());
			assertSame(area, doc.findNodeByID(area.getID()));
		} finally {
			dialog.setCheckRequiredFields(false);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dialog.onCancel();
				}
			});
			setMinerAppFlag("g_isInteractive", true);
		}
	}

	@Test
	public void closingWhileRunningLeavesEventThreadFreeAndDeletesNodeAfterRun() throws Exception {
		WorksheetDocument doc = new WorksheetDocument(true, "graph");
		ActivityNodeArea area = showOnNodeToDeleteOnClose(doc);
		ActivityNodeModel model = area.getNodeModel();
		// A run is going on (as MinerApp.runToNode marks it) when Close is pressed; the worksheet
		// is the current one, as MinerApp.setCurrentDoc sets it without a main window.
		setMinerAppFlag("g_isRunning", true);
		setMinerAppFlag("g_isInteractive", false);
		MinerApp.setCurrentDoc(doc);
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dialog.onCancel();
				}
			});
			FutureTask<Object> ping = new FutureTask<Object>(new Runnable() { public void run() {} }, null);
			SwingUtilities.invokeLater(ping);
			ping.get(5, TimeUnit.SECONDS);
			assertSame(area, doc.findNodeByID(model.getID()));
			setMinerAppFlag("g_isRunning", false);
			Thread.sleep(1000);
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
			assertNull(doc.findNodeByID(model.getID()));
		} finally {
			setMinerAppFlag("g_isRunning", false);
			setMinerAppFlag("g_isInteractive", true);
		}
	}

	/** Shows the dialog on a histogram node of doc that is deleted when the dialog closes. */
	private ActivityNodeArea showOnNodeToDeleteOnClose(WorksheetDocument doc) throws Exception {
		final ActivityNodeModel model = new ActivityNodeModel();
		model.setLabelText("Histogram");
		model.getXTProps().set(SplusGraphNodeModel.DIALOG_CLASS_TAG, HistogramDialog.class.getName());
		ActivityNodeArea area = new ActivityNodeArea();
		area.initialize(model);
		doc.addObjectAtTail(area);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog = HistogramDialog.getInstance();
				dialog.show(model);
				dialog.setDeleteOnClose(model);
			}
		});
		return area;
	}

	private static void setMinerAppFlag(String name, boolean value) throws Exception {
		Field f = MinerApp.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, Boolean.valueOf(value));
	}

	private static String value(XTProps props, String argName) {
		return props.getValue(new String[] { MinerFunctionInfo.FUNC_INFO_TAG,
			MinerFunctionInfo.CONTROL_LIST_TAG, argName });
	}
}
