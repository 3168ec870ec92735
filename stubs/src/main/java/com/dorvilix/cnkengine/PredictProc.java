package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the native data engine's prediction base (peer side of
 * com.dorvilix.cnkjava.CNKProcPredict), shared by every predict proc of the stand-in. It takes
 * "model.xml" (XML text or a file path), clear.outputs / define.output {col, tag, varName}
 * (accumulating), clear.unknown.level.map / add.unknown.level.map {inputCol, level}, and writes
 * one output row per row of input buffer 0 into output buffer 0, in the columns the program set
 * up from PredictEngineNode.calculateOutputMetaDataFromOutputSpecs: "copy" copies the input
 * column named by varName; factor columns (category, clusterMembership) get level names, which
 * the proc adds to the column; all other outputs are doubles.
 * <p>
 * A subclass:
 * <ul>
 * <li>overrides {@link #readModel(Element, XTMetaData)}: called once per run with the model
 *     element (the element after XTMetaData) and the model's column descriptions;</li>
 * <li>may override {@link #startRow(Row)}: called once per row before its outputs, to compute
 *     what several outputs of the row share (e.g. the linear predictor);</li>
 * <li>overrides {@link #value(Row, String, String)}: the double of a numeric output (tag and
 *     varName as defined), NaN for NA; it calls super.value for tags it does not compute (the base
 *     gives residual = fitted.value &minus; observed and agreement from category, else an error
 *     for an unknown tag);</li>
 * <li>overrides {@link #level(Row, String, String)} for factor outputs (category,
 *     clusterMembership): the level name, or null for NA;</li>
 * <li>may override {@link #modelSource()} to take the model from elsewhere (AglmFit: the file
 *     "XMLFile"), and {@link #set}/{@link #get} for properties of its own (call super for the
 *     rest); other settings are kept and read with storedDouble("survival.time", NaN) etc.</li>
 * </ul>
 * Input values of a row come from {@link Row}: {@link Row#number(String)} (NaN for NA),
 * {@link Row#level(String)} (a factor's level with the unknown-level map applied, null for NA)
 * and {@link Row#levelIndex(String)} (that level's place in the model's levels).
 */
abstract class PredictProc extends Proc {

    /** One output column as define.output gave it. */
    static final class Output {
        final int col;
        final String tag;
        final String varName;

        Output(int col, String tag, String varName) {
            this.col = col;
            this.tag = tag;
            this.varName = varName;
        }
    }

    final List<Output> m_outputs = new ArrayList<Output>();
    /** Input column number to unknown-level substitute ("" = raise an error). */
    final Map<Integer, String> m_unknownLevelMap = new HashMap<Integer, String>();
    /** The model's column descriptions (empty when the model has no XTMetaData). */
    XTMetaData m_modelMetaData;

    private Buffer m_in;
    private final Map<String, Integer> m_inputIndex = new HashMap<String, Integer>();
    private final Map<String, Map<String, Integer>> m_modelLevels = new HashMap<String, Map<String, Integer>>();

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("clear.outputs"))
            m_outputs.clear();
        else if (prop.equals("define.output"))
            m_outputs.add(new Output(intArg(a1), a2 == null ? "" : a2.toString(), a3 == null ? "" : a3.toString()));
        else if (prop.equals("clear.unknown.level.map"))
            m_unknownLevelMap.clear();
        else if (prop.equals("add.unknown.level.map"))
            m_unknownLevelMap.put(Integer.valueOf(intArg(a1)), a2 == null ? "" : a2.toString());
        else
            return super.set(prop, a1, a2, a3);
        return null;
    }

    @Override
    void init() {
        super.init();
        m_done = false;
    }

    /** The model as XML text or a file path: "model.xml" unless a subclass takes it elsewhere. */
    String modelSource() {
        return storedString("model.xml", "");
    }

    /** Reads the model once per run; md holds the model's columns (roles, levels). */
    abstract void readModel(Element model, XTMetaData md) throws Exception;

    /** Called once per input row before its outputs are asked for. */
    void startRow(Row row) throws Exception {
    }

    /**
     * The value of a numeric output for the row, NaN for NA. The base computes residual
     * (fitted.value minus the observed varName) and agreement (1 when category equals the
     * observed level of varName, 0 when not, NA when either is NA).
     */
    double value(Row row, String tag, String varName) throws Exception {
        if (tag.equals("residual")) {
            double fit = value(row, "fitted.value", varName);
            double obs = row.number(varName);
            return Double.isNaN(fit) || Double.isNaN(obs) ? Double.NaN : fit - obs;
        }
        if (tag.equals("agreement")) {
            String pred = level(row, "category", varName);
            String obs = row.rawLevel(varName);
            return pred == null || obs == null ? Double.NaN : pred.equals(obs) ? 1.0 : 0.0;
        }
        throw new IllegalArgumentException(m_classNames[0] + ": unknown output " + tag);
    }

    /** The level of a factor output for the row, null for NA. */
    String level(Row row, String tag, String varName) throws Exception {
        throw new IllegalArgumentException(m_classNames[0] + ": output " + tag + " is no factor");
    }

    /** Levels to give a factor output before the rows, in this order (the model's for category). */
    List<String> presetLevels(Output out) {
        List<String> levels = new ArrayList<String>();
        if (out.tag.equals("category"))
            levels.addAll(modelLevels(out.varName));
        return levels;
    }

    /** The levels the model gives a column, in their order (empty when none). */
    List<String> modelLevels(String column) {
        List<String> levels = new ArrayList<String>();
        if (m_modelMetaData != null && m_modelMetaData.nameToOrdinal(column) >= 0
            && m_modelMetaData.isCategoricalColumn(column)) {
            Vector v = m_modelMetaData.getCategoricalDataFieldLevels(column);
            for (int i = 0; v != null && i < v.size(); i++)
                levels.add(String.valueOf(v.get(i)));
        }
        return levels;
    }

    /** The values of one input row, by column name. */
    final class Row {
        int m_row;

        /** Row number in input buffer 0. */
        int index() {
            return m_row;
        }

        boolean hasColumn(String name) {
            return m_inputIndex.containsKey(name);
        }

        /** A number (a factor or text is read as its number), NaN for NA. */
        double number(String name) {
            int col = inputColumn(name);
            if (m_in.m_data[col].isNA(m_row))
                return Double.NaN;
            if (m_in.m_data[col].type == ColumnData.FACTOR) {
                String lev = level(name);
                return lev == null ? Double.NaN : Buffer.parseDouble(lev);
            }
            double v = m_in.getDouble(col, m_row);
            return CNKObj.isDoubleNA(v) ? Double.NaN : v;
        }

        /** The input's level or text, without the unknown-level map; null for NA. */
        String rawLevel(String name) {
            int col = inputColumn(name);
            if (m_in.m_data[col].isNA(m_row))
                return null;
            String s = m_in.getString(col, m_row);
            return CNKObj.isStringNA(s) ? null : s;
        }

        /**
         * The level of a factor (or the text of another value); a level the model does not know is
         * replaced by the unknown-level map (an error for ""), NA when the map has no entry.
         */
        String level(String name) {
            String s = rawLevel(name);
            Map<String, Integer> known = m_modelLevels.get(name);
            if (s == null || known == null || known.containsKey(s))
                return s;
            String sub = m_unknownLevelMap.get(m_inputIndex.get(name));
            if (sub == null)
                return null;
            if (sub.length() == 0)
                throw new IllegalArgumentException("unknown level \"" + s + "\" in column " + name);
            return sub;
        }

        /** The place of level(name) among the model's levels of that column, -1 for NA or unknown. */
        int levelIndex(String name) {
            String s = level(name);
            Map<String, Integer> known = m_modelLevels.get(name);
            if (s == null || known == null)
                return -1;
            Integer i = known.get(s);
            return i == null ? -1 : i.intValue();
        }

        private int inputColumn(String name) {
            Integer col = m_inputIndex.get(name);
            if (col == null)
                throw new IllegalArgumentException("column " + name + " is not in the input");
            return col.intValue();
        }
    }

    @Override
    void step() throws Exception {
        run();
        m_done = true;
    }

    private void run() throws Exception {
        Element root = Imml.parse(modelSource());
        m_modelMetaData = Imml.metaData(root);
        if (m_modelMetaData == null)
            m_modelMetaData = new XTMetaData();
        m_modelLevels.clear();
        for (int c = 0; c < m_modelMetaData.getNumColumns(); c++) {
            String name = m_modelMetaData.ordinalToName(c);
            if (!m_modelMetaData.isCategoricalColumn(c))
                continue;
            Map<String, Integer> idx = new HashMap<String, Integer>();
            List<String> levels = modelLevels(name);
            for (int i = 0; i < levels.size(); i++)
                if (!idx.containsKey(levels.get(i)))
                    idx.put(levels.get(i), Integer.valueOf(i));
            m_modelLevels.put(name, idx);
        }
        Element model = Imml.modelElement(root);
        if (model == null)
            throw new IllegalArgumentException("the model holds no model element");
        readModel(model, m_modelMetaData);

        m_in = inbuf(0);
        m_in.ensureData();
        m_inputIndex.clear();
        for (int c = m_in.m_columns.size() - 1; c >= 0; c--)
            m_inputIndex.put(m_in.m_columns.get(c).name, Integer.valueOf(c));
        Buffer out = outbuf(0);
        if (out == null) {
            m_rowsDone = m_in.m_rowCount;
            return;
        }
        out.ensureData();
        int numOut = out.m_data.length;
        for (Output o : m_outputs)
            if (o.col >= 0 && o.col < numOut && out.type(o.col) == ColumnData.FACTOR && !o.tag.equals("copy"))
                for (String lev : presetLevels(o))
                    out.levelFor(o.col, lev);

        Row row = new Row();
        int rows = m_in.m_rowCount;
        int chunk = Math.max(1, Math.min(outputNumRows(), 10000));
        for (int start = 0; start < rows; start += chunk) {
            int n = Math.min(chunk, rows - start);
            ColumnData[] staging = out.newStaging(n);
            for (int r = 0; r < n; r++) {
                row.m_row = start + r;
                startRow(row);
                for (Output o : m_outputs) {
                    if (o.col < 0 || o.col >= numOut)
                        continue;
                    if (o.tag.equals("copy")) {
                        if (row.hasColumn(o.varName))
                            out.copyCell(m_in, row.inputColumn(o.varName), row.m_row, staging, o.col, r);
                    }
                    else if (out.type(o.col) == ColumnData.FACTOR) {
                        String lev = level(row, o.tag, o.varName);
                        out.putLevel(staging, o.col, r, lev == null ? CNKObj.getLevelNumNA() : out.levelFor(o.col, lev));
                    }
                    else {
                        double v = value(row, o.tag, o.varName);
                        out.putDouble(staging, o.col, r, Double.isNaN(v) ? CNKObj.getDoubleNA() : v);
                    }
                }
            }
            out.appendRows(staging, n);
        }
        m_rowsDone = rows;
    }
}
