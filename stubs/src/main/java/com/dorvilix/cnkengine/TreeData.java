package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.miner.XMLTree;
import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the data step of the native tree procs (CNKProcTree, CNKProcRpart): reads the
 * model's columns from the data dictionary sent as model.imml (XTMetaData with the roles
 * dependent, independent and optional weights) and takes their values from the proc's input
 * buffer by column name. Column 0 is the dependent column, then the independent columns in the
 * dictionary's order, as TreeCollection numbers them. A categorical value is the index of its
 * level among the dictionary's levels. Rows with a missing value in a model column, a level the
 * dictionary does not list, or a weight that is missing or not positive are left out.
 */
final class TreeData {

    String[] m_names;
    boolean[] m_categorical;
    List<String>[] m_levels;
    /** m_x[col][row]: the value, or the level index of a categorical column. */
    double[][] m_x;
    double[] m_weights;
    int m_numRows;
    int m_numDropped;
    /** The data dictionary as XML text, without an XML declaration. */
    String m_metaDataXml;

    /** Reads the model columns named in the model.imml text from the buffer's rows. */
    @SuppressWarnings("unchecked")
    static TreeData read(String modelImml, Buffer in) throws Exception {
        if (modelImml == null || modelImml.length() == 0)
            throw new Exception("no model.imml");
        XMLTree xml = XMLTree.readFromString(modelImml);
        if (xml == null)
            throw new Exception("model.imml is not well formed");
        Element root = xml.getXML();
        Element mdElement = root;
        if (!root.getTagName().equals(XTMetaData.META_DATA_NODE_TAG)) {
            NodeList list = root.getElementsByTagName(XTMetaData.META_DATA_NODE_TAG);
            if (list.getLength() == 0)
                throw new Exception("model.imml has no " + XTMetaData.META_DATA_NODE_TAG);
            mdElement = (Element) list.item(0);
        }
        List<Element> dependents = new ArrayList<Element>();
        List<Element> independents = new ArrayList<Element>();
        String weightName = null;
        NodeList infos = mdElement.getElementsByTagName("ColumnInfo");
        for (int i = 0; i < infos.getLength(); i++) {
            Element info = (Element) infos.item(i);
            String role = info.getAttribute("role");
            if (role.equals("dependent"))
                dependents.add(info);
            else if (role.equals("independent"))
                independents.add(info);
            else if (role.equals("weights") && weightName == null)
                weightName = info.getAttribute("name");
        }
        if (dependents.size() == 0)
            throw new Exception("model.imml names no dependent column");
        if (independents.size() == 0)
            throw new Exception("model.imml names no independent column");

        TreeData data = new TreeData();
        int numCols = 1 + independents.size();
        data.m_names = new String[numCols];
        data.m_categorical = new boolean[numCols];
        data.m_levels = new List[numCols];
        for (int c = 0; c < numCols; c++) {
            Element info = c == 0 ? dependents.get(0) : independents.get(c - 1);
            data.m_names[c] = info.getAttribute("name");
            data.m_categorical[c] = info.getAttribute("type").equals("categorical");
            data.m_levels[c] = new ArrayList<String>();
            NodeList levels = info.getElementsByTagName("Level");
            for (int k = 0; data.m_categorical[c] && k < levels.getLength(); k++)
                data.m_levels[c].add(((Element) levels.item(k)).getAttribute("value"));
        }
        String text = new XMLTree(mdElement).writeToString();
        if (text.startsWith("<?xml"))
            text = text.substring(text.indexOf("?>") + 2);
        data.m_metaDataXml = text.trim();

        in.ensureData();
        int[] bufCols = new int[numCols];
        for (int c = 0; c < numCols; c++)
            bufCols[c] = column(in, data.m_names[c]);
        int weightCol = weightName != null ? column(in, weightName) : -1;

        int rows = in.m_rowCount;
        double[][] x = new double[numCols][rows];
        double[] w = new double[rows];
        int kept = 0;
        for (int r = 0; r < rows; r++) {
            boolean ok = true;
            for (int c = 0; c < numCols && ok; c++) {
                double val;
                if (data.m_categorical[c]) {
                    String level = in.m_data[bufCols[c]].type == ColumnData.FACTOR
                        ? in.levelName(bufCols[c], in.m_data[bufCols[c]].f[r]) : in.getString(bufCols[c], r);
                    val = level == null || CNKObj.isStringNA(level) ? -1 : data.m_levels[c].indexOf(level);
                    ok = val >= 0;
                }
                else {
                    val = in.getDouble(bufCols[c], r);
                    ok = !Double.isNaN(val) && !Double.isInfinite(val);
                }
                x[c][kept] = val;
            }
            double weight = weightCol < 0 ? 1.0 : in.getDouble(weightCol, r);
            if (!ok || !(weight > 0) || Double.isInfinite(weight)) {
                data.m_numDropped++;
                continue;
            }
            w[kept++] = weight;
        }
        data.m_numRows = kept;
        data.m_x = x;
        data.m_weights = w;
        return data;
    }

    private static int column(Buffer in, String name) throws Exception {
        for (int i = 0; i < in.m_columns.size(); i++)
            if (in.m_columns.get(i).name.equals(name))
                return i;
        throw new Exception("column " + name + " is not in the input data");
    }

    boolean isClassification() {
        return m_categorical[0];
    }

    int numClasses() {
        return m_levels[0].size();
    }
}
