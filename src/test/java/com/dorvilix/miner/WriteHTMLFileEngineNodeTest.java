/*
 * The test builds a Read Text File -> Naive Bayes network in code with two Write HTML File nodes
 * fed from node 2. It saves the network as a worksheet file, runs it through BatchManager, and
 * checks the files that come out. PDF is checked by its leading bytes and RTF by its header and
 * text. The second part parses a small tree model from an IMML string and checks the HTML that
 * getModelHTML renders for it.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Read Text File -> Naive Bayes -> Write HTML File renders the model through the shipped
 * NaiveBayes_FO.xsl and FOP as PDF and as RTF; a tree model's HTML view comes from Tree.xsl. The
 * stylesheets are found under sprime.home, so that is the repository's installation folder.
 */
public class WriteHTMLFileEngineNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void modelIsWrittenAsPdfRtfAndHtml() throws Exception {
        // The property stays set for the rest of the JVM, not only for this test.
        System.setProperty("sprime.home", new File("home").getAbsolutePath());
        ExpressionNetworkRunner.useEngineStandIn();
        File in = tmp.newFile("in.csv");
        File pdf = new File(tmp.getRoot(), "model.pdf");
        File rtf = new File(tmp.getRoot(), "model.rtf");
        // Level a of x has two yes and one no; level b has only no.
        Files.write(in.toPath(), "x,y\na,yes\na,yes\na,no\nb,no\nb,no\n".getBytes(StandardCharsets.US_ASCII));

        XTProps readProps = ExpressionNetworkRunner.readTextProps(in);
        XTProps bayesProps = new XTProps();
        bayesProps.set(new String[] {NaiveBayesEngineNode.COLUMN_ROLES_ATTRIBUTE_TAG, "x"}, "independent");
        bayesProps.set(new String[] {NaiveBayesEngineNode.COLUMN_ROLES_ATTRIBUTE_TAG, "y"}, "dependent");
        XTNetwork net = new XTNetwork();
        ExpressionNetworkRunner.addNode(net, "1", ReadTextFileEngineNode.class.getName(), readProps, null, 0, 1);
        // Node 2 has no output link; the report nodes reach its model through the source id given
        // in addReportNode.
        ExpressionNetworkRunner.addNode(net, "2", NaiveBayesEngineNode.class.getName(), bayesProps, null, 1, 0);
        ExpressionNetworkRunner.addLink(net, "1", "2");
        // Index 1 of the type list is the report type whose file is checked as PDF, and index 3
        // the one checked as RTF.
        addReportNode(net, "3", pdf, WriteHTMLFileEngineNode.m_typeDescriptionList[1]);
        addReportNode(net, "4", rtf, WriteHTMLFileEngineNode.m_typeDescriptionList[3]);
        File worksheet = new File(tmp.getRoot(), "net.imw");
        // Four nodes are added, so 4 is the highest id used.
        net.setLastUsedID("4");
        net.saveToFile(worksheet.getAbsolutePath());
        BatchManager.batchRunIMinerWorksheet(worksheet.getAbsolutePath(), tmp.getRoot().getAbsolutePath(),
                                             null, false, "all", "all");
        // The batch output goes into the error so a failed run shows its log.
        if (BatchManager.getLastBatchHasErrors())
            throw new AssertionError("the run had errors:\n" + BatchManager.getLastBatchOutput());

        // ISO-8859-1 maps each byte to one char, so the binary PDF decodes without error before
        // the prefix check.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        String text = new String(Files.readAllBytes(rtf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("{\\rtf") && text.contains("Dependent Column - y")
                         && text.contains("x and y"));

        // the tree viewer's and Write HTML File's HTML of a tree model: a node's split and the
        // split it does not meet
        XMLTree tree = XMLTree.readFromString("<IMML version=\"8.0\"><XTMetaData><ColumnDefinitions>"
            + "<ColumnInfo name=\"x\" type=\"continuous\" role=\"independent\"/>"
            + "<ColumnInfo name=\"y\" type=\"categorical\" role=\"dependent\"><Level value=\"a\"/>"
            + "<Level value=\"b\"/></ColumnInfo></ColumnDefinitions></XTMetaData>"
            + "<TreeList modelType=\"classification\"><TreeModel>"
            + "<Node group=\"0\" score=\"a\" recordCount=\"20\"><SimplePredicate field=\"x\" operator=\"lessThan\" value=\"2.5\"/>"
            + "<Node group=\"1\" score=\"a\" recordCount=\"12\"/><Node group=\"2\" score=\"b\" recordCount=\"8\"/>"
            + "</Node></TreeModel></TreeList></IMML>");
        String html = ReadPMMLFileNodeModel.getModelHTML("Tree:Model", tree);
        // The split value is HTML-escaped, and the second child's condition is shown as the
        // negation of the first.
        assertTrue(html, html.contains("<title>Tree:Model</title>") && html.contains("x &lt; 2.5")
                         && html.contains("not (x &lt; 2.5)"));
    }

    /** A Write HTML File node of the given report type taking its model from node 2. */
    private static void addReportNode(XTNetwork net, String id, File file, String type) throws Exception {
        XTProps props = new XTProps();
        props.set("filePath", file.getAbsolutePath());
        props.set(WriteHTMLFileEngineNode.REPORT_TYPE, type);
        // Node "2" is the node whose model this report takes, and the x position of 100 times the
        // id places nodes 3 and 4 at 300 and 400.
        net.addFlatNode(new XTNetwork.NodeInfo(WriteHTMLFileEngineNode.class.getName(), "", "node" + id,
                                               "node" + id, "", "", props, "2", null, null, 0, 0,
                                               100 * Integer.parseInt(id), 100, id, null, null, null, null));
    }
}
