package com.dorvilix.cnkengine;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in helper for the native data engine's model XML handling (the IMML documents that
 * model procs get as "model.imml" / "model.xml" and write as fitted models): parses text or a
 * file, with whitespace-only text dropped as the program's XMLTree does, and finds the
 * XTMetaData and the model element that follows it.
 */
final class Imml {

    private Imml() {
    }

    /** The root element of XML given as text, or of the file at that path when it is no XML text. */
    static Element parse(String textOrPath) throws Exception {
        if (textOrPath == null || textOrPath.trim().length() == 0)
            throw new IllegalArgumentException("no model given");
        String s = textOrPath.trim();
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Element root;
        if (s.startsWith("<"))
            root = f.newDocumentBuilder().parse(new InputSource(new StringReader(s))).getDocumentElement();
        else {
            File file = new File(s);
            if (!file.isFile())
                throw new IllegalArgumentException("model file " + s + " does not exist");
            root = f.newDocumentBuilder().parse(file).getDocumentElement();
        }
        stripWhitespace(root);
        return root;
    }

    private static void stripWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
                node.removeChild(child);
            else if (child.getNodeType() == Node.COMMENT_NODE)
                node.removeChild(child);
            else if (child.getNodeType() == Node.ELEMENT_NODE)
                stripWhitespace(child);
            child = next;
        }
    }

    /** The XTMetaData element of an IMML document (anywhere below the root), or null. */
    static Element metaDataElement(Element root) {
        if (root.getNodeName().equals(XTMetaData.META_DATA_NODE_TAG))
            return root;
        Node n = root.getElementsByTagName(XTMetaData.META_DATA_NODE_TAG).item(0);
        return (Element) n;
    }

    /**
     * The column descriptions (names, types, roles, levels) of an IMML document, or null when it
     * has none; its column statistics are left out (the reader asks statistics for quantiles that the
     * program's stats do not always hold).
     */
    static XTMetaData metaData(Element root) throws Exception {
        Element md = metaDataElement(root);
        if (md == null)
            return null;
        Element copy = (Element) md.cloneNode(true);
        List<Element> parts = children(copy, null);
        for (int i = 1; i < parts.size(); i++)
            copy.removeChild(parts.get(i));
        return new XTMetaData(copy);
    }

    /**
     * The model element: the first element after XTMetaData; without XTMetaData, the first child
     * of the root that is no Header, or the root itself when it has no such child.
     */
    static Element modelElement(Element root) {
        Element md = metaDataElement(root);
        if (md != null) {
            for (Node n = md.getNextSibling(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    return (Element) n;
            return null;
        }
        for (Element e : children(root, null))
            if (!e.getNodeName().equals("Header"))
                return e;
        return root;
    }

    /** The child elements of e with that name (all child elements for a null name). */
    static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<Element>();
        if (e == null)
            return list;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || n.getNodeName().equals(name)))
                list.add((Element) n);
        return list;
    }

    /** The first child element of e with that name, or null. */
    static Element child(Element e, String name) {
        List<Element> list = children(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** An attribute as a number, NaN when it is absent or no number. */
    static double number(Element e, String attr) {
        String s = e == null ? "" : e.getAttribute(attr);
        if (s.length() == 0)
            return Double.NaN;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    /** Text for an XML attribute value or text node. */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':  sb.append("&lt;"); break;
            case '>':  sb.append("&gt;"); break;
            case '&':  sb.append("&amp;"); break;
            case '"':  sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default:   sb.append(c);
            }
        }
        return sb.toString();
    }
}
