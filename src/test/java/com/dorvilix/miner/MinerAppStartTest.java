/*
 * Runs the whole application in a child JVM and judges it only by two files the child leaves
 * behind. The test method writes INPUT to a temp file and starts this class's own main in a new
 * java process, passing it the input, output and result paths. It waits at most 120 seconds and
 * then expects the result file to say "ok" and the output file to hold the filtered CSV. In the
 * child, main answers the start dialogs from a polling thread, builds and runs the three-node
 * worksheet on the event thread, and polls for the output. It then writes "ok" or a stack trace to
 * the result file and exits.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import com.nwoods.jgo.JGoPort;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts MinerApp as the start command does (shipped installation folder as sprime.home, the
 * engine stand-in's folder as cnk.library.dir, a settings folder through LOCALAPPDATA) in a JVM of
 * its own, since the application is set up once per JVM. There main() shows the main window and
 * the startup dialog; "Load New" gives a worksheet, on which Read Text File -> Filter Columns ->
 * Write Text File are taken from the explorer, linked and run. Needs a display (Xvfb in CI).
 */
public class MinerAppStartTest {

    /**
     * Three columns, so excluding "kind" should leave name and x, written as quoted strings and
     * bare numbers, as in "a",1.5.
     */
    private static final String INPUT = "name,x,kind\na,1.5,u\nb,-2,v\n";

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void startBuildsMainWindowAndWorksheetThatRunsToItsOutputFile() throws Exception {
        // The child opens real windows, so without a display the test is skipped rather than
        // failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        File in = m_tmp.newFile("in.csv");
        Files.write(in.toPath(), INPUT.getBytes(StandardCharsets.UTF_8));
        File out = new File(m_tmp.getRoot(), "out.csv");
        File result = new File(m_tmp.getRoot(), "result.txt");

        // Takes the class path the test runner reports and falls back to this JVM's own, so the
        // child can load both MinerApp and this class.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Relative defaults "home" and "target/native" are made absolute against the working
        // folder, and each run gets a fresh work folder.
        ProcessBuilder pb = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/java",
            "--add-exports", "java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED",
            "-Dsprime.home=" + new File(System.getProperty("sprime.home", "home")).getAbsolutePath(),
            "-Dcnk.library.dir=" + new File(System.getProperty("cnk.library.dir", "target/native")).getAbsolutePath(),
            "-Dsprime.work=" + m_tmp.newFolder("work").getAbsolutePath(),
            "-cp", cp, MinerAppStartTest.class.getName(),
            in.getAbsolutePath(), out.getAbsolutePath(), result.getAbsolutePath());
        Map env = pb.environment();
        // Points the settings folder into the temporary folder, so the child neither reads nor
        // leaves behind a user's settings.
        env.put("LOCALAPPDATA", m_tmp.newFolder("appdata").getAbsolutePath());
        // The child's merged output goes to console.txt, where it can be read after a failure.
        pb.redirectErrorStream(true).redirectOutput(new File(m_tmp.getRoot(), "console.txt"));
        Process p = pb.start();
        // A child killed here may not have written the result file, and the report then reads "no
        // result".
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();

        String report = result.exists() ? new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8) : "no result";
        // The whole report is the failure message, so a stack trace from the child shows up in the
        // test output.
        assertEquals(report, "ok", report.trim());
        // Line ends are made "\n" so the comparison holds whatever separator the writer node uses.
        assertEquals("\"name\",\"x\"\n\"a\",1.5\n\"b\",-2\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    /** The started program: args are the input file, the output file and the result file. */
    public static void main(String[] args) throws Exception {
        // Resolved outside the try, so even a failure in the first steps ends up written to this
        // file.
        File result = new File(args[2]);
        String report = "ok";
        try {
            // Must be started before MinerApp.main, because main shows the dialogs and returns
            // only after the startup dialog is answered.
            answerStartDialogs();
            MinerApp.main(new String[0]);   // returns once the startup dialog's new worksheet is made

            MinerFrame frame = MinerApp.getMainFrame();
            check(frame.isShowing(), "main window not shown");
            check(frame.getJMenuBar().getMenuCount() >= 5, "menus missing");
            check(frame.getExplorerPane().getTabCount() > 0, "explorer has no library tab");
            check(MinerApp.getCurrentView() != null, "no worksheet after Load New");

            // Arrays let the lambda below fill values that are read after invokeAndWait returns,
            // since a lambda can only capture effectively final locals.
            final ActivityNodeArea[] nodes = new ActivityNodeArea[3];
            final String[] labels = {"Read Text File", "Filter Columns", "Write Text File"};
            EventQueue.invokeAndWait(() -> {
                DragAndDropTree tree = MinerApp.getMainFrame().getExplorerPane().getTreeAtTab(0);
                for (int i = 0; i < labels.length; i++)
                    nodes[i] = createFromExplorer(tree, labels[i]);
                WorksheetView view = MinerApp.getCurrentView();
                // Links 0 to 1 and 1 to 2, each from the first output port to the next node's
                // first input port.
                for (int i = 0; i < 2; i++) {
                    view.getDoc().startTransaction();
                    view.newLink((JGoPort) nodes[i].getOutputPorts().get(0), (JGoPort) nodes[i + 1].getInputPorts().get(0));
                }
                configure(nodes[0], ReadOtherFileEngineNode.FILEPATH_TAG, args[0]);
                configure(nodes[1], FilterColumnsEngineNode.EXCLUDE_COLUMNS_ATTRIBUTE_TAG, "kind");
                configure(nodes[2], "filePath", args[1]);
            });
            // doRun may return before the network finishes, which is why the output is polled
            // below.
            EventQueue.invokeAndWait(MinerApp::doRun);   // what Tools > Run does
            long end = System.currentTimeMillis() + 60000;
            // A file can exist before writing ends, so the loop also waits for isRunning to turn
            // false; it polls every 200 ms for up to 60 seconds, within the parent's 120.
            while (!new File(args[1]).exists() || MinerApp.isRunning()) {
                check(System.currentTimeMillis() < end, "run did not write " + args[1]);
                Thread.sleep(200);
            }
            // The state is compared by identity with the ActivityNodeComputed singleton.
            check(nodes[2].getNodeModel().getState() == ActivityNodeComputed.instance(), "write node not computed");
        } catch (Throwable t) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            report = sw.toString();
        }
        Files.write(result.toPath(), report.getBytes(StandardCharsets.UTF_8));
        // The exit code is always 0, and the parent judges only the files; exiting also ends the
        // JVM while windows are still open.
        System.exit(0);
    }

    private static void check(boolean ok, String message) {
        if (!ok)
            throw new AssertionError(message);
    }

    /** Double-clicks the library node with the given label: the node is added to the worksheet. */
    private static ActivityNodeArea createFromExplorer(DragAndDropTree tree, String label) {
        // Walks the whole explorer tree depth first, and the first LibraryTreeNode whose text
        // equals the label wins.
        Enumeration e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (node.getUserObject() instanceof LibraryTreeNode && label.equals(node.getUserObject().toString())) {
                tree.setSelectionPath(new TreePath(node.getPath()));
                // onDoubleClick acts on the selection set just above, and the node it adds becomes
                // the view's primary selection, which is returned.
                tree.onDoubleClick();
                return (ActivityNodeArea) MinerApp.getCurrentView().getSelection().getPrimarySelection();
            }
        }
        throw new AssertionError(label + " not in the explorer");
    }

    /** Sets the properties as a node dialog's OK does. */
    private static void configure(ActivityNodeArea area, String name, String value) {
        ActivityNodeModel model = area.getNodeModel();
        XTProps props = model.getXTProps();
        // The exclude tag takes the column name plus "true"; every other property gets the value
        // and also a "," delimiter.
        if (name.equals(FilterColumnsEngineNode.EXCLUDE_COLUMNS_ATTRIBUTE_TAG)) {
            props.set(name, value, "true");
        } else {
            props.set(name, value);
            props.set(ReadOtherFileEngineNode.DELIMITER_TAG, ",");
        }
        // Tells the node's current state that its properties changed.
        model.getState().propertiesNotSame(model);
    }

    /** Answers the two dialogs of an unattended start: engine not licensed (OK) and startup (Load New). */
    private static void answerStartDialogs() {
        // Every 300 ms it clicks the first button of each showing dialog. At the startup dialog it
        // picks Load New, clicks OK and ends, so later dialogs go unanswered.
        Thread t = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (!(w instanceof JDialog) || !w.isShowing())
                        continue;
                    if (w instanceof StartupDialog) {
                        StartupDialog d = (StartupDialog) w;
                        EventQueue.invokeLater(() -> { d.loadNew.setSelected(true); d.ok.doClick(); });
                        return;
                    }
                    JButton ok = findButton(((JDialog) w).getContentPane());
                    if (ok != null)
                        EventQueue.invokeLater(ok::doClick);
                }
                try { Thread.sleep(300); } catch (InterruptedException ex) { return; }
            }
        });
        // A daemon, so it does not by itself keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Depth-first search that returns the first JButton in component order, or null when there is
     * none.
     */
    private static JButton findButton(java.awt.Container c) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof JButton)
                return (JButton) k;
            if (k instanceof java.awt.Container) {
                JButton b = findButton((java.awt.Container) k);
                if (b != null)
                    return b;
            }
        }
        return null;
    }
}
