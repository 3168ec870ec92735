package com.dorvilix.cnkengine;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.w3c.dom.Element;

import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the native data engine's regression core behind CNKProcILM, CNKProcIGLM and
 * CNKProcAglm: reads the model spec of "model.imml" (XTMetaData with roles, GeneralRegressionModel,
 * LinearModel with Term / TermVar, Intercept, Weights, ModelExtraInfo), builds the model matrix
 * from the rows of an input buffer (factors treatment-coded in their level order, repeated TermVar
 * = power, rows with a missing model value left out), fits weighted least squares (QR) or a GLM
 * (iteratively reweighted least squares), and writes the fitted model as IMML with a PMML-style
 * GeneralRegressionModel (ParameterList, FactorList, CovariateList, PPMatrix, ParamMatrix) plus
 * the statistics the program shows (Importance, Anova, ModelStatistics, CoefficientCorrelations).
 */
final class GlmModel {

    /** One model parameter: a product of covariate powers and factor-level indicators. */
    static final class Param {
        String name;
        String label;
        String term;
        String[] vars;
        String[] levels;   // null entry: covariate
        int[] powers;
    }

    Element m_metaDataElement;
    XTMetaData m_md;
    String m_modelName = "";
    String m_modelType = "generalLinear";
    String m_dependent;
    String m_weights;
    boolean m_intercept = true;
    final Map<String, List<String>> m_terms = new LinkedHashMap<String, List<String>>();
    final List<Param> m_params = new ArrayList<Param>();
    final Map<String, String> m_extra = new HashMap<String, String>();

    // the rows used
    int m_n;
    double[][] m_x;
    double[] m_y;
    double[] m_w;
    /** The dependent's levels for a factor dependent (the first is the modelled event). */
    List<String> m_depLevels;

    /** Reads the spec of a model.imml document. */
    GlmModel(String modelImml) throws Exception {
        Element root = Imml.parse(modelImml);
        m_metaDataElement = Imml.metaDataElement(root);
        if (m_metaDataElement == null)
            throw new IllegalArgumentException("the model holds no column descriptions (XTMetaData)");
        m_md = Imml.metaData(root);
        Element grm = first(root, "GeneralRegressionModel");
        if (grm != null) {
            m_modelName = grm.getAttribute("modelName");
            if (grm.getAttribute("modelType").length() > 0)
                m_modelType = grm.getAttribute("modelType");
        }
        for (int c = 0; c < m_md.getNumColumns(); c++) {
            String role = m_md.getColumnRole(c);
            if ("dependent".equals(role) && m_dependent == null)
                m_dependent = m_md.ordinalToName(c);
            else if ("weights".equals(role) && m_weights == null)
                m_weights = m_md.ordinalToName(c);
        }
        if (m_dependent == null && m_modelName.length() > 0 && m_md.nameToOrdinal(m_modelName) >= 0)
            m_dependent = m_modelName;
        if (m_dependent == null)
            throw new IllegalArgumentException("the model has no dependent column");
        if (m_modelName.length() == 0)
            m_modelName = m_dependent;
        Element lm = first(root, "LinearModel");
        if (lm != null) {
            for (Element term : Imml.children(lm, "Term")) {
                List<String> vars = new ArrayList<String>();
                for (Element tv : Imml.children(term, "TermVar"))
                    vars.add(tv.getAttribute("value"));
                if (vars.isEmpty())
                    continue;
                String name = term.getAttribute("name");
                if (name.length() == 0)
                    name = join(vars, ":");
                m_terms.put(name, vars);
            }
            Element icpt = Imml.child(lm, "Intercept");
            if (icpt != null)
                m_intercept = !"0".equals(icpt.getAttribute("value").trim())
                    && !"false".equals(icpt.getAttribute("value").trim());
            Element wts = Imml.child(lm, "Weights");
            if (wts != null && wts.getAttribute("value").trim().length() > 0)
                m_weights = wts.getAttribute("value").trim();
        }
        Element extra = first(root, "ModelExtraInfo");
        for (Element e : Imml.children(extra, null))
            m_extra.put(e.getNodeName(), e.getAttribute("val"));
        for (String name : m_terms.keySet())
            for (String v : m_terms.get(name))
                if (m_md.nameToOrdinal(v) < 0)
                    throw new IllegalArgumentException("term " + name + ": column " + v + " is not in the model's columns");
        if (isFactor(m_dependent))
            m_depLevels = levels(m_dependent);
        expand();
    }

    private static Element first(Element root, String name) {
        return (Element) root.getElementsByTagName(name).item(0);
    }

    static String join(List<String> parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                sb.append(sep);
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    boolean isFactor(String column) {
        return m_md.nameToOrdinal(column) >= 0 && m_md.isCategoricalColumn(column);
    }

    List<String> levels(String column) {
        List<String> list = new ArrayList<String>();
        Vector v = m_md.getCategoricalDataFieldLevels(column);
        for (int i = 0; v != null && i < v.size(); i++)
            list.add(String.valueOf(v.get(i)));
        return list;
    }

    /** The parameters: the intercept, then per term the treatment-coded columns. */
    private void expand() {
        if (m_intercept) {
            Param p = new Param();
            p.label = "(Intercept)";
            p.vars = new String[0];
            p.levels = new String[0];
            p.powers = new int[0];
            m_params.add(p);
        }
        boolean fullCoded = m_intercept;
        for (Map.Entry<String, List<String>> e : m_terms.entrySet()) {
            List<String> vars = new ArrayList<String>();
            List<Integer> powers = new ArrayList<Integer>();
            for (String v : e.getValue()) {
                int i = vars.indexOf(v);
                if (i < 0) {
                    vars.add(v);
                    powers.add(Integer.valueOf(1));
                } else
                    powers.set(i, Integer.valueOf(powers.get(i).intValue() + 1));
            }
            // without an intercept the first factor main effect gets all its levels
            boolean full = !fullCoded && vars.size() == 1 && isFactor(vars.get(0));
            if (full)
                fullCoded = true;
            List<List<String>> combos = new ArrayList<List<String>>();
            combos.add(new ArrayList<String>());
            for (String v : vars) {
                List<List<String>> next = new ArrayList<List<String>>();
                List<String> levs = new ArrayList<String>();
                if (isFactor(v)) {
                    levs.addAll(levels(v));
                    if (!full && !levs.isEmpty())
                        levs.remove(0);
                } else
                    levs.add(null);
                for (String lev : levs)
                    for (List<String> c : combos) {
                        List<String> n = new ArrayList<String>(c);
                        n.add(lev);
                        next.add(n);
                    }
                combos = next;
            }
            for (List<String> c : combos) {
                Param p = new Param();
                p.term = e.getKey();
                p.vars = vars.toArray(new String[0]);
                p.levels = c.toArray(new String[0]);
                p.powers = new int[vars.size()];
                StringBuilder label = new StringBuilder();
                for (int i = 0; i < vars.size(); i++) {
                    p.powers[i] = powers.get(i).intValue();
                    if (i > 0)
                        label.append(':');
                    label.append(vars.get(i));
                    if (p.levels[i] != null)
                        label.append('=').append(p.levels[i]);
                    else if (p.powers[i] > 1)
                        label.append('^').append(p.powers[i]);
                }
                p.label = label.toString();
                m_params.add(p);
            }
        }
        for (int i = 0; i < m_params.size(); i++)
            m_params.get(i).name = "p" + i;
    }

    /**
     * Reads the rows of buffer in that have every model value: the model matrix, the dependent
     * (for a factor dependent, 1 for its first level and 0 for the others) and the weights.
     */
    void readRows(Buffer in) {
        in.ensureData();
        Map<String, Integer> index = new HashMap<String, Integer>();
        for (int c = in.m_columns.size() - 1; c >= 0; c--)
            index.put(in.m_columns.get(c).name, Integer.valueOf(c));
        List<String> cols = new ArrayList<String>();
        cols.add(m_dependent);
        if (m_weights != null)
            cols.add(m_weights);
        for (List<String> vars : m_terms.values())
            for (String v : vars)
                if (!cols.contains(v))
                    cols.add(v);
        int[] at = new int[cols.size()];
        for (int i = 0; i < at.length; i++) {
            Integer c = index.get(cols.get(i));
            if (c == null)
                throw new IllegalArgumentException("column " + cols.get(i) + " is not in the input");
            at[i] = c.intValue();
        }
        int rows = in.m_rowCount;
        int p = m_params.size();
        List<double[]> xs = new ArrayList<double[]>();
        List<Double> ys = new ArrayList<Double>();
        List<Double> ws = new ArrayList<Double>();
        Map<String, Double> num = new HashMap<String, Double>();
        Map<String, String> lev = new HashMap<String, String>();
        rowLoop:
        for (int r = 0; r < rows; r++) {
            num.clear();
            lev.clear();
            for (int i = 0; i < at.length; i++) {
                String name = cols.get(i);
                if (in.m_data[at[i]].isNA(r))
                    continue rowLoop;
                if (isFactor(name)) {
                    String s = in.getString(at[i], r);
                    if (s == null || !levels(name).contains(s))
                        continue rowLoop;
                    lev.put(name, s);
                } else {
                    double v = in.getDouble(at[i], r);
                    if (Double.isNaN(v) || Double.isInfinite(v))
                        continue rowLoop;
                    num.put(name, Double.valueOf(v));
                }
            }
            double w = m_weights == null ? 1.0 : num.containsKey(m_weights) ? num.get(m_weights).doubleValue() : Double.NaN;
            if (!(w > 0))
                continue;
            double y = m_depLevels != null ? (m_depLevels.get(0).equals(lev.get(m_dependent)) ? 1.0 : 0.0)
                : num.get(m_dependent).doubleValue();
            double[] x = new double[p];
            for (int j = 0; j < p; j++) {
                Param pa = m_params.get(j);
                double v = 1.0;
                for (int k = 0; k < pa.vars.length; k++) {
                    if (pa.levels[k] != null)
                        v *= pa.levels[k].equals(lev.get(pa.vars[k])) ? 1.0 : 0.0;
                    else
                        v *= Math.pow(num.get(pa.vars[k]).doubleValue(), pa.powers[k]);
                }
                x[j] = v;
            }
            xs.add(x);
            ys.add(Double.valueOf(y));
            ws.add(Double.valueOf(w));
        }
        m_n = xs.size();
        m_x = xs.toArray(new double[0][]);
        m_y = new double[m_n];
        m_w = new double[m_n];
        for (int i = 0; i < m_n; i++) {
            m_y[i] = ys.get(i).doubleValue();
            m_w[i] = ws.get(i).doubleValue();
        }
        if (m_n == 0)
            throw new IllegalArgumentException("no rows without missing values in the model columns");
    }

    // ------------------------------------------------------------------
    // least squares
    // ------------------------------------------------------------------

    /** A weighted least-squares solution on the kept columns. */
    static final class Wls {
        boolean[] kept;
        double[] beta;      // NaN for a column left out
        double[][] xtwxInv; // over all columns, zero rows/columns for those left out
        double rss;
        int rank;
    }

    /**
     * Columns that are (numerically) combinations of earlier ones, in the weighted metric, are
     * left out, as a pivoting least-squares fit would alias them.
     */
    static boolean[] keptColumns(double[][] x, double[] w, boolean[] use) {
        int n = x.length;
        int p = use.length;
        boolean[] kept = new boolean[p];
        List<double[]> basis = new ArrayList<double[]>();
        for (int j = 0; j < p; j++) {
            if (!use[j])
                continue;
            double[] v = new double[n];
            double norm0 = 0;
            for (int i = 0; i < n; i++) {
                v[i] = Math.sqrt(w[i]) * x[i][j];
                norm0 += v[i] * v[i];
            }
            norm0 = Math.sqrt(norm0);
            for (int pass = 0; pass < 2; pass++)
                for (double[] q : basis) {
                    double d = 0;
                    for (int i = 0; i < n; i++)
                        d += q[i] * v[i];
                    for (int i = 0; i < n; i++)
                        v[i] -= d * q[i];
                }
            double norm = 0;
            for (int i = 0; i < n; i++)
                norm += v[i] * v[i];
            norm = Math.sqrt(norm);
            if (norm0 == 0 || norm <= 1e-7 * norm0)
                continue;
            for (int i = 0; i < n; i++)
                v[i] /= norm;
            basis.add(v);
            kept[j] = true;
        }
        return kept;
    }

    /** Weighted least squares of y on the columns of x in use (QR of sqrt(w) X). */
    static Wls wls(double[][] x, double[] y, double[] w, boolean[] use) {
        int n = x.length;
        int p = use.length;
        Wls f = new Wls();
        f.kept = keptColumns(x, w, use);
        int[] cols = new int[p];
        int k = 0;
        for (int j = 0; j < p; j++)
            if (f.kept[j])
                cols[k++] = j;
        f.rank = k;
        f.beta = new double[p];
        java.util.Arrays.fill(f.beta, Double.NaN);
        f.xtwxInv = new double[p][p];
        double[] yw = new double[n];
        for (int i = 0; i < n; i++)
            yw[i] = Math.sqrt(w[i]) * y[i];
        if (k == 0) {
            double rss = 0;
            for (int i = 0; i < n; i++)
                rss += yw[i] * yw[i];
            f.rss = rss;
            return f;
        }
        if (n < k)
            throw new IllegalArgumentException("more parameters (" + k + ") than rows (" + n + ")");
        double[][] a = new double[n][k];
        for (int i = 0; i < n; i++) {
            double sw = Math.sqrt(w[i]);
            for (int c = 0; c < k; c++)
                a[i][c] = sw * x[i][cols[c]];
        }
        QRDecomposition qr = new QRDecomposition(new Array2DRowRealMatrix(a, false));
        double[] b = qr.getSolver().solve(new ArrayRealVector(yw, false)).toArray();
        RealMatrix r = qr.getR().getSubMatrix(0, k - 1, 0, k - 1);
        RealMatrix rInv = MatrixUtils.inverse(r);
        RealMatrix inv = rInv.multiply(rInv.transpose());
        for (int c = 0; c < k; c++) {
            f.beta[cols[c]] = b[c];
            for (int d = 0; d < k; d++)
                f.xtwxInv[cols[c]][cols[d]] = inv.getEntry(c, d);
        }
        double rss = 0;
        for (int i = 0; i < n; i++) {
            double e = y[i] - dot(x[i], f.beta);
            rss += w[i] * e * e;
        }
        f.rss = rss;
        return f;
    }

    /** The estimates' covariance (scale times (X'WX)^-1), standard errors, t or z values and p values. */
    static final class Estimates {
        final double[][] cov;
        final double[] se;
        final double[] stat;
        final double[] p;

        /** df: of the t distribution, infinite for the normal. */
        Estimates(Wls f, double scale, double df) {
            int n = f.beta.length;
            cov = new double[n][n];
            se = new double[n];
            stat = new double[n];
            p = new double[n];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++)
                    cov[i][j] = scale * f.xtwxInv[i][j];
                se[i] = Math.sqrt(cov[i][i]);
                stat[i] = f.beta[i] / se[i];
                p[i] = pT(stat[i], df);
            }
        }
    }

    /** The weighted mean of y. */
    static double weightedMean(double[] y, double[] w) {
        double sw = 0, swy = 0;
        for (int i = 0; i < y.length; i++) {
            sw += w[i];
            swy += w[i] * y[i];
        }
        return swy / sw;
    }

    /** x·beta over the entries of beta that are numbers. */
    static double dot(double[] x, double[] beta) {
        double s = 0;
        for (int j = 0; j < beta.length; j++)
            if (!Double.isNaN(beta[j]))
                s += x[j] * beta[j];
        return s;
    }

    static boolean[] all(int p) {
        boolean[] b = new boolean[p];
        java.util.Arrays.fill(b, true);
        return b;
    }

    // ------------------------------------------------------------------
    // distributions
    // ------------------------------------------------------------------

    /** Two-sided p value of a t statistic (normal when df is infinite). */
    static double pT(double t, double df) {
        if (Double.isNaN(t) || Double.isNaN(df) || df <= 0)
            return Double.NaN;
        double tail = Double.isInfinite(df) ? new NormalDistribution().cumulativeProbability(-Math.abs(t))
            : new TDistribution(df).cumulativeProbability(-Math.abs(t));
        return 2 * tail;
    }

    static double pF(double f, double df1, double df2) {
        if (Double.isNaN(f) || df1 <= 0 || df2 <= 0)
            return Double.NaN;
        return 1 - new FDistribution(df1, df2).cumulativeProbability(f);
    }

    static double pChiSq(double x, double df) {
        if (Double.isNaN(x) || df <= 0)
            return Double.NaN;
        return 1 - new ChiSquaredDistribution(df).cumulativeProbability(x);
    }

    // ------------------------------------------------------------------
    // writing the fitted model
    // ------------------------------------------------------------------

    static String num(double v) {
        if (Double.isNaN(v))
            return "NaN";
        if (Double.isInfinite(v))
            return v > 0 ? "INF" : "-INF";
        if (v == Math.rint(v) && Math.abs(v) < 1e15)
            return Long.toString((long) v);
        return Double.toString(v);
    }

    static String attr(String name, String value) {
        return " " + name + "=\"" + Imml.escape(value) + "\"";
    }

    static String attr(String name, double value) {
        return attr(name, num(value));
    }

    /** The XTMetaData element of the spec as text. */
    String metaDataText() throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(m_metaDataElement), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * The fitted model document: IMML, XTMetaData, then GeneralRegressionModel with the given
     * attributes (after modelName and modelType), the parameters of the kept columns and their
     * statistics (se, t or z, p per kept parameter), then the extra statistics elements.
     */
    String write(String grmAttrs, boolean[] kept, double[] beta, double[] se, double[] stat, double[] pval,
                 String statName, String targetCategory, String extraElements) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("<IMML version=\"8.0\">\n");
        sb.append(metaDataText()).append('\n');
        sb.append("<GeneralRegressionModel").append(attr("modelName", m_modelName))
          .append(attr("modelType", m_modelType)).append(attr("targetVariableName", m_dependent))
          .append(grmAttrs).append(">\n");
        sb.append("<ParameterList>\n");
        for (int j = 0; j < m_params.size(); j++)
            if (kept[j])
                sb.append("<Parameter").append(attr("name", m_params.get(j).name))
                  .append(attr("label", m_params.get(j).label)).append("/>\n");
        sb.append("</ParameterList>\n");
        List<String> factors = new ArrayList<String>();
        List<String> covariates = new ArrayList<String>();
        for (List<String> vars : m_terms.values())
            for (String v : vars)
                if (!factors.contains(v) && !covariates.contains(v))
                    (isFactor(v) ? factors : covariates).add(v);
        if (!factors.isEmpty()) {
            sb.append("<FactorList>\n");
            for (String v : factors)
                sb.append("<Predictor").append(attr("name", v)).append("/>\n");
            sb.append("</FactorList>\n");
        }
        if (!covariates.isEmpty()) {
            sb.append("<CovariateList>\n");
            for (String v : covariates)
                sb.append("<Predictor").append(attr("name", v)).append("/>\n");
            sb.append("</CovariateList>\n");
        }
        sb.append("<PPMatrix>\n");
        for (int j = 0; j < m_params.size(); j++) {
            Param pa = m_params.get(j);
            if (!kept[j])
                continue;
            for (int k = 0; k < pa.vars.length; k++)
                sb.append("<PPCell")
                  .append(attr("value", pa.levels[k] != null ? pa.levels[k] : Integer.toString(pa.powers[k])))
                  .append(attr("predictorName", pa.vars[k])).append(attr("parameterName", pa.name))
                  .append(attr("variableName", pa.term)).append("/>\n");
        }
        sb.append("</PPMatrix>\n");
        sb.append("<ParamMatrix>\n");
        for (int j = 0; j < m_params.size(); j++) {
            if (!kept[j])
                continue;
            sb.append("<PCell");
            if (targetCategory != null)
                sb.append(attr("targetCategory", targetCategory));
            sb.append(attr("parameterName", m_params.get(j).name)).append(attr("beta", beta[j]))
              .append(attr("df", "1")).append(attr("stdError", se[j])).append(attr(statName, stat[j]))
              .append(attr("pValue", pval[j])).append("/>\n");
        }
        sb.append("</ParamMatrix>\n");
        sb.append(extraElements);
        sb.append("</GeneralRegressionModel>\n</IMML>\n");
        return sb.toString();
    }

    /** Indices of the kept parameters of a term. */
    List<Integer> termParams(String term, boolean[] kept) {
        List<Integer> list = new ArrayList<Integer>();
        for (int j = 0; j < m_params.size(); j++)
            if (kept[j] && term.equals(m_params.get(j).term))
                list.add(Integer.valueOf(j));
        return list;
    }

    /** Pairwise correlations of the estimates with |r| at least threshold. */
    String correlations(boolean[] kept, double[][] cov, double threshold, boolean withIntercept) {
        StringBuilder sb = new StringBuilder();
        sb.append("<CoefficientCorrelations").append(attr("threshold", threshold))
          .append(attr("withIntercept", withIntercept ? "true" : "false")).append(">\n");
        for (int i = 0; i < m_params.size(); i++) {
            if (!kept[i] || (!withIntercept && m_params.get(i).term == null))
                continue;
            for (int j = i + 1; j < m_params.size(); j++) {
                if (!kept[j] || (!withIntercept && m_params.get(j).term == null))
                    continue;
                double r = cov[i][j] / Math.sqrt(cov[i][i] * cov[j][j]);
                if (Math.abs(r) >= threshold)
                    sb.append("<Correlation").append(attr("parameter1", m_params.get(i).label))
                      .append(attr("parameter2", m_params.get(j).label)).append(attr("value", r)).append("/>\n");
            }
        }
        sb.append("</CoefficientCorrelations>\n");
        return sb.toString();
    }
}
