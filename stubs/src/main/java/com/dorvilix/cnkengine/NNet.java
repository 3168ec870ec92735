package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.w3c.dom.Element;

import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the native data engine's feed-forward network (shared by CNKProcNNet and
 * CNKProcNNetPredict): the inputs (a continuous column scaled to mean 0 and standard deviation
 * 1, a categorical column one 0/1 input per level), logistic hidden layers, a linear output for
 * regression (on the scaled target) or, for classification, one output per level but the last,
 * whose softmax takes the last level's output as 0. The weights are one array in the order of
 * the model's Con elements: layer by layer, for each unit the weights from every unit of the
 * layer below and then its bias. It computes the outputs, the error and its gradient, and reads
 * and writes the NeuralNetwork model element.
 */
final class NNet {

    /** Independent columns, and the levels of each categorical one (null for continuous). */
    final List<String> m_vars = new ArrayList<String>();
    final List<String[]> m_varLevels = new ArrayList<String[]>();
    /** Per input: its column, its level (null for continuous), center and scale. */
    String[] m_inVar;
    String[] m_inLevel;
    double[] m_inCenter;
    double[] m_inScale;
    String m_depVar;
    boolean m_classification;
    /** The dependent levels (classification). */
    String[] m_classes = new String[0];
    double m_yCenter = 0;
    double m_yScale = 1;
    /** Units per layer: inputs, hidden layers, outputs. */
    int[] m_sizes;
    double[] m_w;

    /** A network for the columns of md (roles independent and dependent), weights unset. */
    NNet(XTMetaData md, int hiddenLayers, int unitsPerLayer) {
        for (int c = 0; c < md.getNumColumns(); c++) {
            String name = md.ordinalToName(c);
            String role = md.getColumnRole(c);
            if ("independent".equals(role)) {
                m_vars.add(name);
                m_varLevels.add(md.isContinuousColumn(c) ? null : levels(md, name));
            }
            else if ("dependent".equals(role) && m_depVar == null) {
                m_depVar = name;
                m_classification = !md.isContinuousColumn(c);
                if (m_classification)
                    m_classes = levels(md, name);
            }
        }
        if (m_depVar == null)
            throw new IllegalArgumentException("the neural network has no dependent column");
        if (m_vars.isEmpty())
            throw new IllegalArgumentException("the neural network has no independent column");
        if (m_classification && m_classes.length < 2)
            throw new IllegalArgumentException("the dependent column " + m_depVar + " has fewer than two levels");
        List<String> inVar = new ArrayList<String>();
        List<String> inLevel = new ArrayList<String>();
        for (int v = 0; v < m_vars.size(); v++) {
            String[] levs = m_varLevels.get(v);
            for (int k = 0; levs != null && k < levs.length; k++) {
                inVar.add(m_vars.get(v));
                inLevel.add(levs[k]);
            }
            if (levs == null) {
                inVar.add(m_vars.get(v));
                inLevel.add(null);
            }
        }
        m_inVar = inVar.toArray(new String[0]);
        m_inLevel = inLevel.toArray(new String[0]);
        m_inCenter = new double[m_inVar.length];
        m_inScale = new double[m_inVar.length];
        java.util.Arrays.fill(m_inScale, 1.0);
        hiddenLayers = Math.max(0, hiddenLayers);
        m_sizes = new int[hiddenLayers + 2];
        m_sizes[0] = m_inVar.length;
        for (int l = 1; l <= hiddenLayers; l++)
            m_sizes[l] = Math.max(1, unitsPerLayer);
        m_sizes[hiddenLayers + 1] = m_classification ? m_classes.length - 1 : 1;
        m_w = new double[numWeights()];
    }

    private static String[] levels(XTMetaData md, String name) {
        Vector v = md.getCategoricalDataFieldLevels(name);
        String[] levs = new String[v.size()];
        for (int i = 0; i < levs.length; i++)
            levs[i] = String.valueOf(v.get(i));
        return levs;
    }

    int numWeights() {
        int n = 0;
        for (int l = 1; l < m_sizes.length; l++)
            n += m_sizes[l] * (m_sizes[l - 1] + 1);
        return n;
    }

    int numOutputs() {
        return m_sizes[m_sizes.length - 1];
    }

    /** Uniform random weights in (-0.5, 0.5). */
    void randomize(Random rnd) {
        for (int i = 0; i < m_w.length; i++)
            m_w[i] = rnd.nextDouble() - 0.5;
    }

    /**
     * The scaled inputs of a row given its values per independent column (numbers for continuous
     * columns, level names for categorical ones); null when a value is NA or a level unknown.
     */
    double[] encode(double[] numbers, String[] levels) {
        double[] x = new double[m_inVar.length];
        int i = 0;
        for (int v = 0; v < m_vars.size(); v++) {
            String[] levs = m_varLevels.get(v);
            if (levs == null) {
                if (Double.isNaN(numbers[v]) || Double.isInfinite(numbers[v]))
                    return null;
                x[i] = (numbers[v] - m_inCenter[i]) / m_inScale[i];
                i++;
                continue;
            }
            boolean known = false;
            for (int k = 0; k < levs.length; k++, i++) {
                x[i] = levs[k].equals(levels[v]) ? 1 : 0;
                known |= x[i] == 1;
            }
            if (!known)
                return null;
        }
        return x;
    }

    /** Sets the continuous inputs' centers and scales to the means and standard deviations of the rows. */
    void fitScaling(List<double[]> numbers) {
        int i = 0;
        for (int v = 0; v < m_vars.size(); v++) {
            String[] levs = m_varLevels.get(v);
            if (levs != null) {
                i += levs.length;
                continue;
            }
            double sum = 0, sum2 = 0;
            for (double[] row : numbers)
                sum += row[v];
            double mean = numbers.isEmpty() ? 0 : sum / numbers.size();
            for (double[] row : numbers)
                sum2 += (row[v] - mean) * (row[v] - mean);
            double sd = numbers.size() > 1 ? Math.sqrt(sum2 / (numbers.size() - 1)) : 0;
            m_inCenter[i] = mean;
            m_inScale[i] = sd > 0 ? sd : 1;
            i++;
        }
    }

    /** The activations of every layer for inputs x; the last layer holds the linear outputs. */
    double[][] forward(double[] x, double[] w) {
        double[][] a = new double[m_sizes.length][];
        a[0] = x;
        int off = 0;
        for (int l = 1; l < m_sizes.length; l++) {
            int nin = m_sizes[l - 1];
            a[l] = new double[m_sizes[l]];
            for (int j = 0; j < m_sizes[l]; j++) {
                double s = w[off + nin];
                for (int i = 0; i < nin; i++)
                    s += w[off + i] * a[l - 1][i];
                off += nin + 1;
                a[l][j] = l < m_sizes.length - 1 ? 1 / (1 + Math.exp(-s)) : s;
            }
        }
        return a;
    }

    /** Class probabilities from the outputs: softmax with the last level's output 0. */
    double[] probabilities(double[] out) {
        double[] p = new double[out.length + 1];
        double max = 0;
        for (double o : out)
            max = Math.max(max, o);
        double sum = 0;
        for (int k = 0; k <= out.length; k++) {
            p[k] = Math.exp((k < out.length ? out[k] : 0) - max);
            sum += p[k];
        }
        for (int k = 0; k < p.length; k++)
            p[k] /= sum;
        return p;
    }

    /**
     * The error of one row (half the squared error of the scaled target, or minus the log of the
     * probability of the class index t) and, when grad is not null, its gradient added to grad.
     */
    double error(double[] x, double t, double[] w, double[] grad) {
        double[][] a = forward(x, w);
        int last = m_sizes.length - 1;
        double[] delta = new double[m_sizes[last]];
        double err;
        if (m_classification) {
            double[] p = probabilities(a[last]);
            int k = (int) t;
            err = -Math.log(Math.max(p[k], 1e-300));
            for (int j = 0; j < delta.length; j++)
                delta[j] = p[j] - (j == k ? 1 : 0);
        }
        else {
            delta[0] = a[last][0] - t;
            err = 0.5 * delta[0] * delta[0];
        }
        if (grad == null)
            return err;
        int off = m_w.length;
        for (int l = last; l >= 1; l--) {
            int nin = m_sizes[l - 1];
            off -= m_sizes[l] * (nin + 1);
            double[] below = l > 1 ? new double[nin] : null;
            for (int j = 0; j < m_sizes[l]; j++) {
                int base = off + j * (nin + 1);
                for (int i = 0; i < nin; i++) {
                    grad[base + i] += delta[j] * a[l - 1][i];
                    if (below != null)
                        below[i] += delta[j] * w[base + i];
                }
                grad[base + nin] += delta[j];
            }
            if (below != null)
                for (int i = 0; i < nin; i++)
                    below[i] *= a[l - 1][i] * (1 - a[l - 1][i]);
            delta = below;
        }
        return err;
    }

    /** The target of the model as trained: the scaled value, or the class index (-1 unknown). */
    double target(double y, String level) {
        if (!m_classification)
            return (y - m_yCenter) / m_yScale;
        for (int k = 0; k < m_classes.length; k++)
            if (m_classes[k].equals(level))
                return k;
        return -1;
    }

    /** The fitted value in the dependent column's units (regression). */
    double fitted(double[] x) {
        double[][] a = forward(x, m_w);
        return m_yCenter + m_yScale * a[a.length - 1][0];
    }

    // ------------------------------------------------------------------
    // model XML
    // ------------------------------------------------------------------

    /** The fitted model: IMML with the model's XTMetaData and the NeuralNetwork element. */
    String toImml(String metaDataXml, double[] w, double score, int nobs) {
        StringBuilder sb = new StringBuilder("<IMML version=\"8.0\">");
        sb.append(metaDataXml);
        int last = m_sizes.length - 1;
        sb.append("<NeuralNetwork modelName=\"").append(Imml.escape(m_depVar)).append("\" modelType=\"")
          .append(m_classification ? "classification" : "regression")
          .append("\" activationFunction=\"logistic\" numberOfLayers=\"").append(last).append("\">");
        sb.append("<NeuralInputs numberOfInputs=\"").append(m_sizes[0]).append("\">");
        for (int i = 0; i < m_sizes[0]; i++) {
            sb.append("<NeuralInput id=\"").append(i).append("\"><DerivedField optype=\"continuous\" dataType=\"double\">");
            if (m_inLevel[i] != null)
                sb.append("<NormDiscrete field=\"").append(Imml.escape(m_inVar[i])).append("\" value=\"").append(Imml.escape(m_inLevel[i])).append("\"/>");
            else
                normContinuous(sb, m_inVar[i], m_inCenter[i], m_inScale[i]);
            sb.append("</DerivedField></NeuralInput>");
        }
        sb.append("</NeuralInputs>");
        int off = 0;
        int firstId = 0;
        for (int l = 1; l <= last; l++) {
            int nin = m_sizes[l - 1];
            int id0 = firstId + nin;
            sb.append("<NeuralLayer numberOfNeurons=\"").append(m_sizes[l]).append("\" activationFunction=\"")
              .append(l < last ? "logistic" : "identity").append('"');
            if (l == last && m_classification)
                sb.append(" normalizationMethod=\"softmax\"");
            sb.append('>');
            for (int j = 0; j < m_sizes[l]; j++) {
                sb.append("<Neuron id=\"").append(id0 + j).append("\">");
                for (int i = 0; i <= nin; i++)
                    sb.append("<Con from=\"").append(i < nin ? String.valueOf(firstId + i) : "bias")
                      .append("\" weight=\"").append(w[off + i]).append("\"/>");
                off += nin + 1;
                sb.append("</Neuron>");
            }
            sb.append("</NeuralLayer>");
            firstId = id0;
        }
        sb.append("<NeuralOutputs numberOfOutputs=\"").append(m_sizes[last]).append("\">");
        for (int j = 0; j < m_sizes[last]; j++) {
            sb.append("<NeuralOutput outputNeuron=\"").append(firstId + j).append("\">");
            if (m_classification)
                sb.append("<DerivedField optype=\"categorical\" dataType=\"string\"><NormDiscrete field=\"")
                  .append(Imml.escape(m_depVar)).append("\" value=\"").append(Imml.escape(m_classes[j])).append("\"/>");
            else {
                sb.append("<DerivedField optype=\"continuous\" dataType=\"double\">");
                normContinuous(sb, m_depVar, m_yCenter, m_yScale);
            }
            sb.append("</DerivedField></NeuralOutput>");
        }
        sb.append("</NeuralOutputs>");
        sb.append("<NeuralParameters score=\"").append(score).append("\" nobs=\"").append(nobs).append("\"/>");
        sb.append("</NeuralNetwork></IMML>");
        return sb.toString();
    }

    private static void normContinuous(StringBuilder sb, String field, double center, double scale) {
        sb.append("<NormContinuous field=\"").append(Imml.escape(field)).append("\"><LinearNorm orig=\"").append(center)
          .append("\" norm=\"0\"/><LinearNorm orig=\"").append(center + scale).append("\" norm=\"1\"/></NormContinuous>");
    }

    /**
     * The network of a fitted model: md gives the columns (roles, levels), nn is the
     * NeuralNetwork element (PMML's MiningSchema, functionName and Extension are passed over).
     */
    static NNet read(XTMetaData md, Element nn) {
        List<Element> layers = Imml.children(nn, "NeuralLayer");
        if (layers.isEmpty())
            throw new IllegalArgumentException("the neural network model has no NeuralLayer");
        int units = layers.size() > 1 ? Imml.children(layers.get(0), "Neuron").size() : 0;
        NNet net = new NNet(md, layers.size() - 1, units);
        for (int l = 0; l < layers.size(); l++) {
            List<Element> neurons = Imml.children(layers.get(l), "Neuron");
            if (neurons.size() != net.m_sizes[l + 1])
                throw new IllegalArgumentException("NeuralLayer " + (l + 1) + " has " + neurons.size()
                                                   + " neurons, the columns ask for " + net.m_sizes[l + 1]);
        }
        List<Element> cons = new ArrayList<Element>();
        for (Element layer : layers)
            for (Element neuron : Imml.children(layer, "Neuron"))
                cons.addAll(Imml.children(neuron, "Con"));
        if (cons.size() != net.m_w.length)
            throw new IllegalArgumentException("the neural network model has " + cons.size()
                                               + " weights, its layers ask for " + net.m_w.length);
        for (int i = 0; i < cons.size(); i++)
            net.m_w[i] = Double.parseDouble(cons.get(i).getAttribute("weight"));
        Element inputs = Imml.child(nn, "NeuralInputs");
        List<Element> ins = inputs == null ? new ArrayList<Element>() : Imml.children(inputs, "NeuralInput");
        for (int i = 0; i < ins.size() && i < net.m_sizes[0]; i++) {
            double[] cs = linearNorm(ins.get(i));
            if (cs != null && net.m_inLevel[i] == null) {
                net.m_inCenter[i] = cs[0];
                net.m_inScale[i] = cs[1];
            }
        }
        Element outputs = Imml.child(nn, "NeuralOutputs");
        if (outputs != null && !net.m_classification) {
            List<Element> outs = Imml.children(outputs, "NeuralOutput");
            double[] cs = outs.isEmpty() ? null : linearNorm(outs.get(0));
            if (cs != null) {
                net.m_yCenter = cs[0];
                net.m_yScale = cs[1];
            }
        }
        return net;
    }

    /** Center and scale of the first two LinearNorm below e (orig at norm 0 and at norm 1). */
    private static double[] linearNorm(Element e) {
        org.w3c.dom.NodeList norms = e.getElementsByTagName("LinearNorm");
        if (norms.getLength() < 2)
            return null;
        Element a = (Element) norms.item(0);
        Element b = (Element) norms.item(1);
        double o1 = Imml.number(a, "orig"), n1 = Imml.number(a, "norm");
        double o2 = Imml.number(b, "orig"), n2 = Imml.number(b, "norm");
        double scale = (o2 - o1) / (n2 - n1);
        return new double[] {o1 - n1 * scale, scale};
    }
}
