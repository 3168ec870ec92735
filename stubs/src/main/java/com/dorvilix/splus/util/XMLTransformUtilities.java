/*
 * Stand-in for the statistics engine client's XML utility
 * (com.dorvilix.splus.util.XMLTransformUtilities). Plain code, for real: parsers and XSLT come
 * from the JDK, XSL-FO rendering to PDF and RTF from Apache FOP.
 */
package com.dorvilix.splus.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;

public class XMLTransformUtilities {
    private static final ThreadLocal<DocumentBuilder> s_builder = new ThreadLocal<DocumentBuilder>();

    private XMLTransformUtilities() {
    }

    /** A namespace-unaware, non-validating document builder, one per thread. */
    public static DocumentBuilder getBuilder() throws Exception {
        DocumentBuilder builder = s_builder.get();
        if (builder == null) {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            s_builder.set(builder);
        }
        builder.reset();
        return builder;
    }

    /** A transformer for the XSL style sheet file. */
    public static Transformer createTransformer(String xslFileName) throws Exception {
        return TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xslFileName)));
    }

    /** Transforms xml with the style sheet into XSL-FO and renders that as PDF on out. */
    public static void transformWithFOP(Source xml, String xslFileName, OutputStream out) throws Exception {
        render(xml, xslFileName, MimeConstants.MIME_PDF, out);
    }

    /**
     * Transforms xml with the style sheet into XSL-FO and renders that as RTF on out, which is
     * flushed. RTF is the only output made here, whatever the mode.
     */
    public static void transformWithJFOR(Source xml, String xslFileName, Writer out, int mode) throws Exception {
        ByteArrayOutputStream rtf = new ByteArrayOutputStream();
        render(xml, xslFileName, MimeConstants.MIME_RTF, rtf);
        // RTF is 7-bit text (other characters are written as escapes).
        out.write(rtf.toString("ISO-8859-1"));
        out.flush();
    }

    private static void render(Source xml, String xslFileName, String mime, OutputStream out) throws Exception {
        File xsl = new File(xslFileName);
        File base = xsl.getAbsoluteFile().getParentFile();
        FopFactory fopFactory = FopFactory.newInstance(base.toURI());
        Fop fop = fopFactory.newFop(mime, fopFactory.newFOUserAgent(), out);
        createTransformer(xslFileName).transform(xml, new SAXResult(fop.getDefaultHandler()));
    }
}
