package com.dorvilix.cnkengine;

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
import org.w3c.dom.NodeList;

/**
 * Part of the stand-in for the native data engine's k-means and principal components procs
 * (CNKProcKMeans, CNKProcKMeansPredict, CNKProcPrinComp, CNKProcPrinCompPredict): the feature
 * columns of a model turned into numeric dimensions. A continuous or date column is one
 * dimension; a categorical column is one 0/1 indicator per level, named "column=level". Also
 * writes a fitted model (IMML > XTMetaData > model element).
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

    /**
     * The independent columns (and the weights column) of model.imml; a categorical column's
     * levels are those of the metadata, then any other level the input column holds.
     */
    static ModelFeatures fromImml(String imml, Buffer in) {
        ModelFeatures mf = new ModelFeatures();
        Element root;
        try {
            root = Imml.parse(imml);
        } catch (Exception ex) {
            throw new IllegalArgumentException("can't read model.imml: " + ex.getMessage());
        }
        mf.m_metaData = Imml.metaDataElement(root);
        if (mf.m_metaData == null)
            throw new IllegalArgumentException("model.imml has no XTMetaData");
        List<Element> infos = new ArrayList<Element>();
        NodeList list = mf.m_metaData.getElementsByTagName("ColumnInfo");
        for (int i = 0; i < list.getLength(); i++)
            infos.add((Element) list.item(i));
        for (Element info : infos) {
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
        for (int i = 0; i < mf.m_fields.size(); i++) {
            Field f = mf.m_fields.get(i);
            for (int r = 0; f.categorical && r < in.m_rowCount; r++) {
                // a level the metadata does not list is added to it too, for the predict procs
                String level = in.m_data[f.col].isNA(r) ? null : in.getString(f.col, r);
                if (level != null && !f.levelIndex.containsKey(level)) {
                    f.addLevel(level);
                    for (Element info : infos)
                        if (info.getAttribute("name").equals(f.name))
                            add(info, "Level", "value", level);
                }
            }
        }
        mf.layout();
        return mf;
    }

    /** Numbers the dimensions after the fields and levels are known. */
    void layout() {
        m_numDims = 0;
        for (Field f : m_fields) {
            f.firstDim = m_numDims;
            m_numDims += f.categorical ? Math.max(1, f.levels.size()) : 1;
        }
    }

    int numDims() {
        return m_numDims;
    }

    /** The dimension names: the column name, or "column=level" for an indicator. */
    String[] dimNames() {
        String[] names = new String[m_numDims];
        for (Field f : m_fields) {
            if (!f.categorical || f.levels.isEmpty())
                names[f.firstDim] = f.name;
            for (int k = 0; f.categorical && k < f.levels.size(); k++)
                names[f.firstDim + k] = f.name + "=" + f.levels.get(k);
        }
        return names;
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

    /** The dimensions of one input row into x; false when a value is NA. */
    boolean values(Buffer in, int row, double[] x) {
        for (Field f : m_fields) {
            if (in.m_data[f.col].isNA(row))
                return false;
            if (f.categorical)
                indicators(f, f.levelIndex.get(in.getString(f.col, row)), x);
            else
                x[f.firstDim] = in.getDouble(f.col, row);
            if (Double.isNaN(x[f.firstDim]))
                return false;
        }
        return true;
    }

    /**
     * The dimensions of a row to predict into x; false when a value is NA or a level is unknown
     * (the row's unknown-level map applied).
     */
    boolean values(PredictProc.Row row, double[] x) {
        for (Field f : m_fields) {
            if (f.categorical) {
                String level = row.level(f.name);
                indicators(f, level == null ? null : f.levelIndex.get(level), x);
            }
            else
                x[f.firstDim] = row.number(f.name);
            if (Double.isNaN(x[f.firstDim]))
                return false;
        }
        return true;
    }

    /** A categorical field's indicators for the level number k (NaN when k is null). */
    private static void indicators(Field f, Integer k, double[] x) {
        if (f.levels.isEmpty())
            x[f.firstDim] = Double.NaN;
        for (int j = 0; j < f.levels.size(); j++)
            x[f.firstDim + j] = k == null ? Double.NaN : j == k.intValue() ? 1 : 0;
    }

    // ------------------------------------------------------------------
    // XML
    // ------------------------------------------------------------------

    /**
     * A new document for a fitted model: IMML with a copy of the column definitions, without the
     * training data's ColumnStats (XTMetaData does not read back NumericInfo without quantiles).
     */
    static Document newModelDocument(Element metaData) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element imml = doc.createElement("IMML");
            imml.setAttribute("version", "8.0");
            doc.appendChild(imml);
            Element md = (Element) doc.importNode(metaData, true);
            for (Element stats : Imml.children(md, "ColumnStats"))
                md.removeChild(stats);
            imml.appendChild(md);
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
}
