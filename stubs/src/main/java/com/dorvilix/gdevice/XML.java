/*
 * Stand-in for the statistics engine graphics device's canvas (de)serialisation
 * (com.dorvilix.gdevice.XML). A canvas is written as a <canvas> element with its title, tag,
 * user size and the number of drawing commands it holds (none: canvases draw nothing of their
 * own in this build).
 */
package com.dorvilix.gdevice;

import java.awt.Dimension;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XML {
    private XML() {
    }

    /** Reads canvases written by writeCanvasVector; the elements are SCanvasAWT. */
    public static Vector readCanvasVectorFromXML(InputStream in) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        NodeList list = doc.getElementsByTagName("canvas");
        Vector canvases = new Vector();
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            canvases.addElement(new SCanvasAWT(e.getAttribute("title"), e.getAttribute("tag"),
                new Dimension(intAttribute(e, "width"), intAttribute(e, "height")),
                intAttribute(e, "commands")));
        }
        return canvases;
    }

    /** Writes the canvases (SCanvas elements) as XML. */
    public static void writeCanvasVector(PrintWriter out, Vector canvases) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("canvases");
        doc.appendChild(root);
        for (int i = 0; i < canvases.size(); i++) {
            SCanvas canvas = (SCanvas) canvases.elementAt(i);
            Element e = doc.createElement("canvas");
            e.setAttribute("title", canvas.getTitle());
            e.setAttribute("tag", canvas.getTag());
            e.setAttribute("width", Integer.toString(canvas.getUserSize().width));
            e.setAttribute("height", Integer.toString(canvas.getUserSize().height));
            e.setAttribute("commands", "0");
            root.appendChild(e);
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out));
        out.flush();
    }

    private static int intAttribute(Element e, String name) {
        String value = e.getAttribute(name);
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }
}
