package com.dorvilix.cnkengine;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Part of the stand-in for the native data engine's k-means and principal components procs
 * (CNKProcKMeans, CNKProcKMeansPredict, CNKProcPrinComp, CNKProcPrinCompPredict): the feature
 * columns of a model turned into numeric dimensions. A continuous or date column is one
 * dimension; a categorical column is one 0/1 indicator per level, named "column=level". Also
 * reads model XML and writes a fitted model (IMML > XTMetaData > model element).
 */
final class ModelFeatures {

    /** A feature column: its input column and, when categorical, its levels. */
    static final class Field {
        final String name;
        final boolean categorical;
        final List<String> levels = new ArrayList<String>();
        final Map<String, Integer> levelIndex = new HashMap<String, Integer>();
        int firstDim;
        int col = -1;

        Field(String name, boolean categorical) {
            this.name = name;
            this.categorical = categorical;
        }

        void addLevel(String level) {
            if (level == null || levelIndex.containsKey(level))
                return;
            levelIndex.put(level, Integer.valueOf(levels.size()));
            levels.add(level);
        }
    }

    final List<Field> m_fields = new ArrayList<Field>();
    /** The XTMetaData element of the model or of model.imml. */
    Element m_metaData = null;
    /** The name of the weights column, or null. */
    String m_weights = null;
    private int m_numDims = 0;
    private Map<Integer, String> m_unknownLevelMap = new HashMap<Integer, String>();

    /**
     * The independent columns (and the weights column) of model.imml; a categorical column's
     * levels are those of the metadata, then any other level the input column holds.
     */
    static ModelFeatures fromImml(String imml, Buffer in) {
        ModelFeatures mf = new ModelFeatures();
        Element root = parse(imml);
        mf.m_metaData = child(root, "XTMetaData");
        if (mf.m_metaData == null)
            mf.m_metaData = root.getNodeName().equals("XTMetaData") ? root : null;
        if (mf.m_metaData == null)
            throw new IllegalArgumentException("model.imml has no XTMetaData");
        NodeList infos = mf.m_metaData.getElementsByTagName("ColumnInfo");
        for (int i = 0; i < infos.getLength(); i++) {
            Element info = (Element) infos.item(i);
            String role = info.getAttribute("role");
            if (role.equals("weights"))
                mf.m_weights = info.getAttribute("name");
            if (!role.equals("independent"))
                continue;
            Field f = new Field(info.getAttribute("name"), info.getAttribute("type").equals("categorical"));
            NodeList levels = info.getElementsByTagName("Level");
            for (int k = 0; f.categorical && k < levels.getLength(); k++)
                f.addLevel(((Element) levels.item(k)).getAttribute("value"));
            mf.m_fields.add(f);
        }
        if (mf.m_fields.isEmpty())
            throw new IllegalArgumentException("model.imml has no independent column");
        mf.bind(in);
        for (Field f : mf.m_fields) {
            if (!f.categorical)
                continue;
            for (int r = 0; r < in.m_rowCount; r++)
                if (!in.m_data[f.col].isNA(r))
                    f.addLevel(in.getString(f.col, r));
        }
        mf.layout();
        return mf;
    }

    /** Numbers the dimensions after the fields and levels are known. */
    void layout() {
        m_numDims = 0;
        for (Field f : m_fields) {
            f.firstDim = m_numDims;
            m_numDims += f.categorical ? f.levels.size() : 1;
        }
    }

    int numDims() {
        return m_numDims;
    }

    /** The dimension names: the column name, or "column=level" for an indicator. */
    String[] dimNames() {
        String[] names = new String[m_numDims];
        for (Field f : m_fields) {
            if (!f.categorical)
                names[f.firstDim] = f.name;
            for (int k = 0; f.categorical && k < f.levels.size(); k++)
                names[f.firstDim + k] = f.name + "=" + f.levels.get(k);
        }
        return names;
    }

    /** The field of a dimension. */
    Field fieldOf(int dim) {
        Field found = null;
        for (Field f : m_fields)
            if (f.firstDim <= dim)
                found = f;
        return found;
    }

    /** The feature field of this name, added when new. */
    Field field(String name, boolean categorical) {
        for (Field f : m_fields)
            if (f.name.equals(name))
                return f;
        Field f = new Field(name, categorical);
        m_fields.add(f);
        return f;
    }

    /** Finds every feature column (and the weights column) in the input by name. */
    void bind(Buffer in) {
        for (Field f : m_fields) {
            f.col = columnOf(in, f.name);
            if (f.col < 0)
                throw new IllegalArgumentException("column " + f.name + " is not in the input");
        }
        if (m_weights != null && columnOf(in, m_weights) < 0)
            throw new IllegalArgumentException("weights column " + m_weights + " is not in the input");
    }

    int weightsColumn(Buffer in) {
        return m_weights == null ? -1 : columnOf(in, m_weights);
    }

    static int columnOf(Buffer in, String name) {
        for (int c = 0; c < in.m_columns.size(); c++)
            if (in.m_columns.get(c).name.equals(name))
                return c;
        return -1;
    }

    /** Unknown levels: input column to the level used instead ("" = an error). */
    void setUnknownLevelMap(Map<Integer, String> map) {
        m_unknownLevelMap = map;
    }

    /**
     * The dimensions of one input row into x; false when a value is NA or a level is unknown
     * and not mapped.
     */
    boolean values(Buffer in, int row, double[] x) {
        for (Field f : m_fields) {
            if (in.m_data[f.col].isNA(row))
                return false;
            if (!f.categorical) {
                double v = in.getDouble(f.col, row);
                if (Double.isNaN(v))
                    return false;
                x[f.firstDim] = v;
                continue;
            }
            String level = in.getString(f.col, row);
            Integer k = f.levelIndex.get(level);
            if (k == null) {
                String mapped = m_unknownLevelMap.get(Integer.valueOf(f.col));
                if (mapped == null)
                    return false;
                if (mapped.length() == 0)
                    throw new IllegalArgumentException("unknown level \"" + level + "\" in column " + f.name);
                k = f.levelIndex.get(mapped);
                if (k == null)
                    return false;
            }
            for (int j = 0; j < f.levels.size(); j++)
                x[f.firstDim + j] = j == k.intValue() ? 1 : 0;
        }
        return true;
    }

    // ------------------------------------------------------------------
    // XML
    // ------------------------------------------------------------------

    /** The root element of an XML text. */
    static Element parse(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            return doc.getDocumentElement();
        } catch (Exception ex) {
            throw new IllegalArgumentException("can't read the model XML: " + ex.getMessage());
        }
    }

    /** The first child element of this name, or null. */
    static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name))
                return (Element) n;
        return null;
    }

    /** The child elements of this name. */
    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name))
                list.add((Element) n);
        return list;
    }

    /** The first element of this name in the document of root, or null. */
    static Element find(Element root, String name) {
        if (root.getNodeName().equals(name))
            return root;
        NodeList list = root.getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /** A new document for a fitted model: IMML with a copy of the metadata. */
    static Document newModelDocument(Element metaData) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element imml = doc.createElement("IMML");
            imml.setAttribute("version", "8.0");
            doc.appendChild(imml);
            imml.appendChild(doc.importNode(metaData, true));
            return doc;
        } catch (Exception ex) {
            throw new IllegalStateException("can't make the model document: " + ex.getMessage());
        }
    }

    /** The document as XML text. */
    static String toText(Document doc) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(sw));
            return sw.toString();
        } catch (Exception ex) {
            throw new IllegalStateException("can't write the model XML: " + ex.getMessage());
        }
    }

    /** An element with attributes given as name, value pairs, appended to parent. */
    static Element add(Element parent, String name, String... attrs) {
        Element el = parent.getOwnerDocument().createElement(name);
        for (int i = 0; i + 1 < attrs.length; i += 2)
            el.setAttribute(attrs[i], attrs[i + 1]);
        parent.appendChild(el);
        return el;
    }

    static String num(double v) {
        return Double.toString(v);
    }

    static double attrDouble(Element el, String name) {
        String s = el.getAttribute(name);
        try {
            return s.length() == 0 ? Double.NaN : Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }
}
