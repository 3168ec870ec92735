package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Every key that the sources ask of a class-path bundle (a string literal passed to the getText
 * of the class that reads that bundle) is answered by the bundle as MinerApp loads it, so no
 * "[Resource Not Found]" reaches the screen; a hotkey key holds the letters its callers take with charAt.
 */
public class TextBundlesTest {

    private static final Pattern CALL = Pattern.compile(
            "(?:\\b(\\w+)\\s*\\.\\s*)?\\bgetText\\s*\\(\\s*\"([^\"]+)\"\\s*\\)");

    /** Bundle read by a getText call, from its receiver and the file it is in. */
    private static String bundleOf(String receiver, String file) {
        String r = receiver == null ? file : receiver;
        switch (r) {
            case "MinerApp": case "ExplorerPane": return "textBundles";
            case "ChartBuilder": return "chartBundles";
            case "LiftChartBuilder": return "liftChartBundles";
            case "NeuralNetViewer": case "viewer": return "neuralNetBundles";
            case "ClassificationTreeGUI": case "this": return "treeBundles";
            default: return null;
        }
    }

    @Test
    public void everyKeyAskedOfABundleIsInIt() throws IOException {
        List<String> missing = new ArrayList<>();
        TreeSet<String> asked = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                String src = new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
                String file = p.getFileName().toString().replace(".java", "");
                Matcher m = CALL.matcher(src);
                while (m.find()) {
                    String bundle = bundleOf(m.group(1), file);
                    if (bundle != null) asked.add(bundle + " " + m.group(2));
                }
            }
        }
        // Keys built at run time: MissingValuesDialog.getGuiTypes prefixes each engine method name.
        for (String method : MissingValuesEngineNode.m_methodTypes) {
            asked.add("textBundles MissingValuesDialog_" + method);
        }
        assertTrue(asked.size() > 1500);
        for (String entry : asked) {
            String bundleName = entry.substring(0, entry.indexOf(' '));
            String key = entry.substring(entry.indexOf(' ') + 1);
            ResourceBundle bundle = MinerApp.getBundle(bundleName);
            assertFalse(bundleName, MinerApp.isErrorBundle(bundle));
            String text = MinerApp.getBundleString(bundle, key);
            if (text.equals("[Resource Not Found]") || text.trim().isEmpty()) {
                missing.add(entry);
            } else if (key.matches(".*Hot[kK]ey\\d*")) {
                assertTrue(key, text.matches("\\p{L}+"));
            }
        }
        assertEquals("keys missing: " + missing, 0, missing.size());
    }
}
