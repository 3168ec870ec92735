/*
 * Checks the help system end to end. One test opens iminer.hs and requires the id of every topic
 * the program derives, from fixed titles, a dialog title and the default label of every node in
 * the default explorer library, to be valid in the combined map. Another serves home/help over a
 * local HTTP server and waits for the helper that HelpManagerImpl starts to ask it for iminer.hs.
 * A third pipes HelpManagerImpl's output into a HelpProxy reading thread and waits for a help set
 * from a folder with a backslash in its name. The last runs the bundled java with -version.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/**
 * The help set shipped in home/help opens through HelpActor (as HelpProxy opens it) and maps the
 * help id of every topic that the program asks for, the java path HelpManagerImpl starts
 * HelpProxy with runs a Java, a helper so started loads the help set from the help host set in
 * splus.help.host, and a help set added from a folder whose path holds backslashes reaches the
 * helper with its path whole.
 */
public class HelpActorTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @BeforeClass
    public static void startResources() throws Exception {
        // Loads the application resources once, before any test.
        StartResources.load();
    }

    /** The id HelpManagerImpl.showTopic makes of a topic. */
    private static String helpId(String topic) {
        // Lowercases the topic and turns spaces and colons into underscores, then adds "_htm"
        // unless the key already ends with it: "Cox Regression" becomes "cox_regression_htm".
        String key = topic.toLowerCase().replace(' ', '_').replace(':', '_');
        return key.endsWith("_htm") ? key : key + "_htm";
    }

    @Test
    public void helpSetMapsTopics() throws Exception {
        // Each test points sprime.home at the home folder of the working directory before it
        // touches help code.
        System.setProperty("sprime.home", new File("home").getAbsolutePath());
        HelpActor.createJhelp("iminer.hs");
        List<String> topics = new ArrayList<>(Arrays.asList("Welcome", "Cox Regression", "Node_Viewer",
                "Annotation", MinerApp.getText("ColumnFilterSpecificationDialog_title")));
        // A node's help topic is its default label (ActivityNodeModel.showHelp).
        DragAndDropTree tree = ExplorerPane.getLibrary("home/splus/library/bigdata/xml/DefaultExplorer.iml");
        // Walks every tree node depth first; only LibraryTreeNode entries add a topic, taken from
        // the defaultLabelText of their first DisplayInfo element.
        Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (e.hasMoreElements()) {
            Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            if (o instanceof LibraryTreeNode) {
                Element info = (Element) ((LibraryTreeNode) o).getXml().getElementsByTagName("DisplayInfo").item(0);
                topics.add(info.getAttribute("defaultLabelText"));
            }
        }
        for (String topic : topics) {
            // The topic is the failure message, so a missing id names its topic.
            assertTrue(topic, HelpActor.mainHS.getCombinedMap().isValidID(helpId(topic), HelpActor.mainHS));
        }
    }

    @Test
    public void helperLoadsHelpSetFromConfiguredHelpHost() throws Exception {
        System.setProperty("sprime.home", new File("home").getAbsolutePath());
        final CountDownLatch asked = new CountDownLatch(1);
        // Port 0 takes any free port, which is read back for the help host URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/shome/splus/lib/javahelp/", exchange -> {
            // Serves the file of the same name from home/help, whatever folders the request path
            // holds.
            File file = new File("home/help", new File(exchange.getRequestURI().getPath()).getName());
            if (file.getName().equals("iminer.hs"))
                asked.countDown();
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing or empty file gets 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The host URL ends in /shome, so the helper's requests under /shome/splus/lib/javahelp/
        // reach the context above.
        System.setProperty("splus.help.host", "http://localhost:" + server.getAddress().getPort() + "/shome");
        HelpManagerImpl help = null;
        try {
            help = new HelpManagerImpl(null, true);
            // With true, HelpManagerImpl is expected to start the helper, and the latch waits up
            // to 30 seconds for its request for iminer.hs.
            assertTrue("the help helper did not ask the help host for its help set", asked.await(30, TimeUnit.SECONDS));
        } finally {
            // Clears the property, stops the helper and stops the server even on failure, so the
            // tests that follow see no help host.
            System.clearProperty("splus.help.host");
            if (help != null)
                help.exit();
            server.stop(0);
        }
    }

    @Test
    public void helpSetAddedFromFolderWithBackslashesReachesHelper() throws Exception {
        System.setProperty("sprime.home", new File("home").getAbsolutePath());
        // The backslash is an ordinary name character here, so the path holds one the helper must
        // keep.
        File folder = m_tmp.newFolder("help\\sets");
        Files.copy(new File("home/help/iminer.hs").toPath(), new File(folder, "extra.hs").toPath());
        Files.copy(new File("home/help/map.jhm").toPath(), new File(folder, "map.jhm").toPath());
        // The helper reads what HelpManagerImpl sends it, here through a pipe in place of its
        // standard input.
        PipedWriter toHelper = new PipedWriter();
        // The helper reads from the pipe and writes into a StringWriter that is never read.
        final HelpProxy helper = new HelpProxy(new PipedReader(toHelper), new StringWriter());
        Thread reading = new Thread(() -> {
            try {
                helper.readingInput();
            } catch (Exception e) {
            }
        });
        // A daemon thread cannot keep the JVM alive; an exception from the helper just ends the
        // thread.
        reading.setDaemon(true);
        reading.start();
        HelpManagerImpl help = new HelpManagerImpl(null, false);
        // Swaps HelpManagerImpl's private output by reflection so what it sends goes into the
        // pipe.
        Field output = HelpManagerImpl.class.getDeclaredField("output");
        output.setAccessible(true);
        output.set(help, new PrintWriter(toHelper));
        help.addHelpSet(folder.getPath() + "/", "extra.hs");
        // Polls up to 50 times 100 ms, about 5 seconds, for the helper to register extra.hs.
        for (int i = 0; i < 50 && HelpActor.helpsetTable.get("extra.hs") == null; i++)
            Thread.sleep(100);
        assertNotNull(HelpActor.helpsetTable.get("extra.hs"));
    }

    @Test
    public void helperJavaPathRuns() throws Exception {
        // Runs the bundled java with -version; stderr is merged and drained so the process cannot
        // block on a full pipe, and exit code 0 is required.
        Process p = new ProcessBuilder(new File("home/splus/java/jre/bin/java").getAbsolutePath(), "-version")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }
}
