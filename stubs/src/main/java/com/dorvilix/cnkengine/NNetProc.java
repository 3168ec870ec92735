package com.dorvilix.cnkengine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;
import org.apache.commons.math3.optim.ConvergenceChecker;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.SimpleBounds;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunctionGradient;
import org.apache.commons.math3.optim.nonlinear.scalar.gradient.NonLinearConjugateGradientOptimizer;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.CMAESOptimizer;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.PowellOptimizer;
import org.apache.commons.math3.random.MersenneTwister;
import org.w3c.dom.Element;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.miner.XTMetaData;

/**
 * Stand-in for the native data engine's neural network training proc (peer of
 * com.dorvilix.cnkjava.CNKProcNNet). It reads the columns named in "model.imml" (or starts from
 * the network and weights of the fit file "load.NNet.fit") from input buffer 0, holds
 * validation.percent of the complete rows out (seeded by "seed"), and trains an {@link NNet}
 * with hidden.layers logistic layers of nodes.per.layer units by training.method: batch,
 * batchFast, online, onlineFast (back-propagation with momentum; the fast variants adapt the
 * learning rate), rprop, quickProp, deltaBarDelta, vmetric (BFGS), and, through commons-math,
 * conjugateGradient, powell and evolutionary (CMA-ES). weight.decay d adds (1 - d)/2 times the
 * sum of squared weights to each row's error. Training ends after epochs epochs, when the
 * training error changes by less than accuracy (relative), or when the callback stops it.
 * <p>
 * After every epoch (when progress.notification is above 0), and once more when the search is
 * complete, the proc calls CNKProc.handleCallback(callback.val); the callback reads epoch,
 * epoch.dev (mean squared error, or mean minus log probability), epoch.validate.dev (NaN
 * without validation rows), epoch.best.weights, number.weights, get.current.weights and
 * search.complete, and may set user.stop {1 best | 2 last | 3 file, file}, error,
 * save.NNet.fit {file, 1 best | 2 current}, load.NNet.fit, jitter.weights, epochs, accuracy,
 * training.method, learning.rate, momentum and weight.decay. The result, "fitted.model.pmml", is
 * the best (lowest validation error, else training error) or last weights by final.model; a fit
 * file is that same model document.
 */
class NNetProc extends Proc {

    private NNet m_net;
    private String m_metaDataXml;
    private double[][] m_x;
    private double[] m_t;
    private int[] m_train;
    private int[] m_valid;
    private Random m_random;

    private int m_epoch;
    private double m_dev = Double.NaN;
    private double m_validDev = Double.NaN;
    private double m_deltaDev = Double.NaN;
    private double m_accuracy = Double.NaN;
    private double[] m_best;
    private double m_bestCrit;
    private int m_bestEpoch;
    private boolean m_searchComplete;
    private boolean m_training;
    private boolean m_restart;
    private boolean m_finished;
    private int m_userStop;
    private String m_userStopFile;
    private String m_fitted;

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("epoch")) return Integer.valueOf(m_epoch);
        if (prop.equals("epoch.dev")) return Double.valueOf(m_dev);
        if (prop.equals("epoch.validate.dev")) return Double.valueOf(m_validDev);
        if (prop.equals("epoch.delta.dev")) return Double.valueOf(m_deltaDev);
        if (prop.equals("epoch.accuracy")) return Double.valueOf(m_accuracy);
        if (prop.equals("epoch.best.weights")) return Integer.valueOf(m_bestEpoch);
        if (prop.equals("number.weights")) return Integer.valueOf(m_net == null ? 0 : m_net.m_w.length);
        if (prop.equals("search.complete")) return Integer.valueOf(m_searchComplete ? 1 : 0);
        if (prop.equals("user.stop")) return Integer.valueOf(m_userStop);
        if (prop.equals("fitted.model.pmml")) return m_fitted;
        return super.get(prop, a1, a2, a3);
    }

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("get.current.weights")) {
            double[] w = (double[]) a1;
            if (m_net != null)
                System.arraycopy(m_net.m_w, 0, w, 0, Math.min(w.length, m_net.m_w.length));
        }
        else if (prop.equals("user.stop")) {
            m_userStop = intArg(a1);
            m_userStopFile = a2 == null ? null : a2.toString();
        }
        else if (prop.equals("save.NNet.fit")) {
            if (m_net != null)
                writeFile(String.valueOf(a1), intArg(a2) == 1 ? m_best : m_net.m_w);
        }
        else if (prop.equals("load.NNet.fit") && m_training) {
            loadWeights(String.valueOf(a1), m_net.m_w);
            m_restart = true;
        }
        else if (prop.equals("jitter.weights") && m_training) {
            double f = doubleArg(a1) / 100;
            for (int i = 0; i < m_net.m_w.length; i++)
                m_net.m_w[i] += (Math.abs(m_net.m_w[i]) + 0.1) * f * (2 * m_random.nextDouble() - 1);
            m_restart = true;
        }
        else {
            if (m_training && (prop.equals("training.method") || prop.equals("learning.rate")
                               || prop.equals("momentum") || prop.equals("weight.decay")))
                m_restart = true;
            return super.set(prop, a1, a2, a3);
        }
        return null;
    }

    /** The whole training in one step (a new proc per run); errors end it as errors of the proc. */
    @Override
    void step() {
        m_done = true;
        try {
            setUp();
        } catch (Exception ex) {
            addError(ex.getMessage() == null ? ex.toString() : ex.getMessage());
            return;
        }
        train();
    }

    // ------------------------------------------------------------------
    // set-up: the network and the rows
    // ------------------------------------------------------------------

    private void setUp() throws Exception {
        m_random = new Random(storedLong("seed", 0));
        String fit = storedString("load.NNet.fit", "");
        boolean fromFit = fit.length() > 0 && storedString("model.imml", "").length() == 0;
        Element root = Imml.parse(fromFit ? fit : storedString("model.imml", ""));
        Element mdElement = Imml.metaDataElement(root);
        if (mdElement == null)
            throw new IllegalArgumentException("the model holds no XTMetaData");
        // the model keeps the column definitions only (its readers take the roles and levels)
        for (Element e : Imml.children(mdElement, null))
            if (!e.getNodeName().equals("ColumnDefinitions"))
                mdElement.removeChild(e);
        XTMetaData meta = new XTMetaData(mdElement);
        String mdXml = meta.writeToString();
        int end = mdXml.lastIndexOf("</XTMetaData>");
        m_metaDataXml = mdXml.substring(mdXml.indexOf("<XTMetaData"), end + "</XTMetaData>".length());
        if (fromFit) {
            Element nn = Imml.modelElement(root);
            if (nn == null || !nn.getNodeName().equals("NeuralNetwork"))
                throw new IllegalArgumentException("the fit " + fit + " holds no NeuralNetwork");
            m_net = NNet.read(meta, nn);
        }
        else {
            m_net = new NNet(meta, (int) storedLong("hidden.layers", 1), (int) storedLong("nodes.per.layer", 10));
            m_net.randomize(m_random);
        }
        readRows(!fromFit);
    }

    /** Reads the complete rows of input buffer 0, fits the scaling when asked, and splits them. */
    private void readRows(boolean fitScaling) {
        Buffer in = inbuf(0);
        in.ensureData();
        Map<String, Integer> cols = new HashMap<String, Integer>();
        for (int c = in.m_columns.size() - 1; c >= 0; c--)
            cols.put(in.m_columns.get(c).name, Integer.valueOf(c));
        int nv = m_net.m_vars.size();
        int[] varCol = new int[nv];
        for (int v = 0; v < nv; v++)
            varCol[v] = column(cols, m_net.m_vars.get(v));
        int depCol = column(cols, m_net.m_depVar);
        List<double[]> numbers = new ArrayList<double[]>();
        List<String[]> levels = new ArrayList<String[]>();
        List<Object> ys = new ArrayList<Object>();
        for (int r = 0; r < in.m_rowCount; r++) {
            double[] num = new double[nv];
            String[] lev = new String[nv];
            boolean complete = !in.m_data[depCol].isNA(r);
            for (int v = 0; v < nv && complete; v++) {
                complete = !in.m_data[varCol[v]].isNA(r);
                if (m_net.m_varLevels.get(v) != null)
                    lev[v] = in.getString(varCol[v], r);
                else
                    num[v] = in.getDouble(varCol[v], r);
            }
            if (!complete)
                continue;
            Object y = m_net.m_classification ? (Object) in.getString(depCol, r) : (Object) Double.valueOf(in.getDouble(depCol, r));
            if (m_net.m_classification ? m_net.target(0, (String) y) < 0 : Double.isNaN((Double) y))
                continue;
            numbers.add(num);
            levels.add(lev);
            ys.add(y);
        }
        if (fitScaling) {
            m_net.fitScaling(numbers);
            if (!m_net.m_classification) {
                double sum = 0, sum2 = 0;
                for (Object y : ys)
                    sum += (Double) y;
                double mean = ys.isEmpty() ? 0 : sum / ys.size();
                for (Object y : ys)
                    sum2 += ((Double) y - mean) * ((Double) y - mean);
                double sd = ys.size() > 1 ? Math.sqrt(sum2 / (ys.size() - 1)) : 0;
                m_net.m_yCenter = mean;
                m_net.m_yScale = sd > 0 ? sd : 1;
            }
        }
        List<double[]> xs = new ArrayList<double[]>();
        List<Double> ts = new ArrayList<Double>();
        for (int i = 0; i < numbers.size(); i++) {
            double[] x = m_net.encode(numbers.get(i), levels.get(i));
            if (x == null)
                continue;
            Object y = ys.get(i);
            xs.add(x);
            ts.add(m_net.m_classification ? m_net.target(0, (String) y) : m_net.target((Double) y, null));
        }
        int n = xs.size();
        if (n == 0)
            throw new IllegalArgumentException("no complete rows to train the neural network on");
        m_x = xs.toArray(new double[n][]);
        m_t = new double[n];
        for (int i = 0; i < n; i++)
            m_t[i] = ts.get(i);
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < n; i++)
            order.add(Integer.valueOf(i));
        Collections.shuffle(order, m_random);
        double pct = Math.max(0, Math.min(100, storedLong("validation.percent", 0)));
        int nv2 = Math.min(n - 1, (int) Math.round(n * pct / 100));
        m_valid = new int[nv2];
        m_train = new int[n - nv2];
        for (int i = 0; i < n; i++) {
            if (i < nv2)
                m_valid[i] = order.get(i);
            else
                m_train[i - nv2] = order.get(i);
        }
        java.util.Arrays.sort(m_valid);
        java.util.Arrays.sort(m_train);
    }

    private static int column(Map<String, Integer> cols, String name) {
        Integer c = cols.get(name);
        if (c == null)
            throw new IllegalArgumentException("column " + name + " is not in the input");
        return c.intValue();
    }

    // ------------------------------------------------------------------
    // errors
    // ------------------------------------------------------------------

    private double lambda() {
        return Math.max(0, 1 - storedDouble("weight.decay", 1.0));
    }

    /**
     * The training objective: the sum of the rows' errors plus the weight decay term; its
     * gradient goes into g when g is not null.
     */
    private double objective(double[] w, double[] g) {
        if (g != null)
            java.util.Arrays.fill(g, 0);
        double sum = 0;
        for (int r : m_train)
            sum += m_net.error(m_x[r], m_t[r], w, g);
        double lambda = lambda() * m_train.length;
        if (lambda > 0) {
            double ss = 0;
            for (int i = 0; i < w.length; i++) {
                ss += w[i] * w[i];
                if (g != null)
                    g[i] += lambda * w[i];
            }
            sum += 0.5 * lambda * ss;
        }
        return sum;
    }

    /** The mean error of the rows as reported: mean squared error or mean minus log probability. */
    private double dev(double[] w, int[] rows) {
        if (rows.length == 0)
            return Double.NaN;
        double sum = 0;
        for (int r : rows)
            sum += m_net.error(m_x[r], m_t[r], w, null);
        double mean = sum / rows.length;
        return m_net.m_classification ? mean : 2 * mean * m_net.m_yScale * m_net.m_yScale;
    }

    // ------------------------------------------------------------------
    // training
    // ------------------------------------------------------------------

    private void train() {
        m_training = true;
        m_searchComplete = false;
        m_epoch = 0;
        m_best = m_net.m_w.clone();
        m_bestCrit = Double.POSITIVE_INFINITY;
        m_bestEpoch = 0;
        m_userStop = 0;
        m_finished = storedLong("epochs", 50) <= 0;
        while (!m_finished) {
            m_restart = false;
            runMethod(storedString("training.method", "batch"));
            if (!m_restart)
                break;
        }
        if (!hasError() && !m_searchComplete) {
            m_searchComplete = true;
            callback();
        }
        m_training = false;
        if (hasError())
            return;
        double[] w = m_bestCrit < Double.POSITIVE_INFINITY ? m_best : m_net.m_w;
        if (m_userStop == 2 || (m_userStop == 0 && storedLong("final.model", 1) == 2))
            w = m_net.m_w;
        else if (m_userStop == 3 && m_userStopFile != null && m_userStopFile.length() > 0) {
            w = m_net.m_w.clone();
            loadWeights(m_userStopFile, w);
        }
        System.arraycopy(w, 0, m_net.m_w, 0, w.length);
        m_fitted = model(m_net.m_w);
    }

    /** The fitted model document with weights w. */
    private String model(double[] w) {
        double dev = dev(w, m_train);
        return m_net.toImml(m_metaDataXml, w, dev * m_train.length, m_train.length);
    }

    private void callback() {
        int cb = intArg(get("callback.val", null, null, null));
        if (cb != 0 && (m_searchComplete || storedLong("progress.notification", 0) > 0))
            CNKProc.handleCallback(cb);
    }

    /**
     * The end of an epoch with weights w: errors, best weights, callback and what it asked for.
     * Returns true when the method must stop (finished, stopped, or to restart with new settings).
     */
    private boolean epochEnd(double[] w, boolean methodDone) {
        if (w != m_net.m_w)
            System.arraycopy(w, 0, m_net.m_w, 0, w.length);
        m_epoch++;
        double prev = m_dev;
        m_dev = dev(m_net.m_w, m_train);
        m_validDev = dev(m_net.m_w, m_valid);
        m_deltaDev = prev - m_dev;
        m_accuracy = Math.abs(m_deltaDev) / Math.max(Math.abs(prev), Double.MIN_NORMAL);
        double crit = m_valid.length > 0 ? m_validDev : m_dev;
        if (crit < m_bestCrit) {
            m_bestCrit = crit;
            m_bestEpoch = m_epoch;
            m_best = m_net.m_w.clone();
        }
        // an epoch that changed nothing (a step undone, an unchanged best point) is no convergence
        boolean converged = m_dev <= 0 || (m_deltaDev > 0 && m_accuracy <= storedDouble("accuracy", 1e-5));
        m_searchComplete = methodDone || converged || m_epoch >= storedLong("epochs", 50);
        callback();
        if (hasError() || m_userStop != 0 || (m_searchComplete && !m_restart)) {
            m_finished = true;
            return true;
        }
        if (m_restart)
            m_searchComplete = false;
        return m_restart;
    }

    private void runMethod(String method) {
        if (method.equals("rprop"))
            rprop();
        else if (method.equals("quickProp"))
            quickProp();
        else if (method.equals("deltaBarDelta"))
            deltaBarDelta();
        else if (method.equals("conjugateGradient") || method.equals("powell") || method.equals("evolutionary"))
            optimizer(method);
        else if (method.equals("vmetric"))
            vmetric();
        else if (method.equals("online") || method.equals("onlineFast"))
            online(method.equals("onlineFast"));
        else if (method.equals("batch") || method.equals("batchFast"))
            batch(method.equals("batchFast"));
        else
            throw new IllegalArgumentException("unknown training method " + method);
    }

    /** Batch back-propagation with momentum; the fast variant grows the rate while the error falls and halves it (undoing the step) when it rises. */
    private void batch(boolean fast) {
        double[] w = m_net.m_w;
        double[] g = new double[w.length];
        double[] v = new double[w.length];
        double[] prevW = null;
        double[] prevG = new double[w.length];
        double prevE = Double.POSITIVE_INFINITY;
        double lr = storedDouble("learning.rate", 0.001);
        double mom = storedDouble("momentum", 0);
        do {
            double e = objective(w, g);
            if (fast && prevW != null) {
                if (e > prevE) {
                    System.arraycopy(prevW, 0, w, 0, w.length);
                    System.arraycopy(prevG, 0, g, 0, w.length);
                    java.util.Arrays.fill(v, 0);
                    e = prevE;
                    lr *= 0.5;
                }
                else
                    lr *= 1.1;
            }
            prevW = w.clone();
            System.arraycopy(g, 0, prevG, 0, w.length);
            prevE = e;
            for (int i = 0; i < w.length; i++) {
                v[i] = mom * v[i] - lr * g[i];
                w[i] += v[i];
            }
        } while (!epochEnd(w, false));
    }

    /** Online back-propagation with momentum, rows in a new random order each epoch; the fast variant adapts the rate by the epoch's error. */
    private void online(boolean fast) {
        double[] w = m_net.m_w;
        double[] g = new double[w.length];
        double[] v = new double[w.length];
        double lr = storedDouble("learning.rate", 0.001);
        double mom = storedDouble("momentum", 0);
        double lambda = lambda();
        List<Integer> order = new ArrayList<Integer>();
        for (int r : m_train)
            order.add(Integer.valueOf(r));
        double prevE = objective(w, null);
        do {
            double[] before = w.clone();
            Collections.shuffle(order, m_random);
            for (int r : order) {
                java.util.Arrays.fill(g, 0);
                m_net.error(m_x[r], m_t[r], w, g);
                for (int i = 0; i < w.length; i++) {
                    v[i] = mom * v[i] - lr * (g[i] + lambda * w[i]);
                    w[i] += v[i];
                }
            }
            if (fast) {
                double e = objective(w, null);
                if (e > prevE) {
                    System.arraycopy(before, 0, w, 0, w.length);
                    java.util.Arrays.fill(v, 0);
                    lr *= 0.5;
                }
                else {
                    prevE = e;
                    lr *= 1.1;
                }
            }
        } while (!epochEnd(w, false));
    }

    /** Resilient propagation (iRprop-): a step size per weight, grown while the gradient keeps its sign. */
    private void rprop() {
        double[] w = m_net.m_w;
        double[] g = new double[w.length];
        double[] prevG = new double[w.length];
        double[] step = new double[w.length];
        java.util.Arrays.fill(step, 0.1);
        do {
            objective(w, g);
            for (int i = 0; i < w.length; i++) {
                double s = prevG[i] * g[i];
                if (s > 0)
                    step[i] = Math.min(step[i] * 1.2, 50);
                else if (s < 0) {
                    step[i] = Math.max(step[i] * 0.5, 1e-6);
                    g[i] = 0;
                }
                w[i] -= Math.signum(g[i]) * step[i];
                prevG[i] = g[i];
            }
        } while (!epochEnd(w, false));
    }

    /** Quickprop: per weight, the step to the minimum of a parabola through the last two slopes, at most 1.75 times the last step. */
    private void quickProp() {
        double[] w = m_net.m_w;
        double[] g = new double[w.length];
        double[] prevG = new double[w.length];
        double[] dw = new double[w.length];
        double lr = storedDouble("learning.rate", 0.001);
        double mu = 1.75, shrink = mu / (1 + mu);
        do {
            objective(w, g);
            for (int i = 0; i < w.length; i++) {
                // Fahlman's rules, in the descent slopes d = -g: the gradient term while d points
                // the way of the last step, and the parabola's step unless it would grow past mu
                double d = -g[i], dPrev = -prevG[i], p = dw[i];
                double step = p == 0 || d * p > 0 ? lr * d : 0;
                if (p != 0)
                    step += (p > 0 ? d > shrink * dPrev : d < shrink * dPrev) ? mu * p
                            : dPrev != d ? p * d / (dPrev - d) : 0;
                w[i] += step;
                dw[i] = step;
                prevG[i] = g[i];
            }
        } while (!epochEnd(w, false));
    }

    /** Delta-bar-delta: a learning rate per weight, raised by a constant while the gradient agrees with its running mean and cut by half when not. */
    private void deltaBarDelta() {
        double[] w = m_net.m_w;
        double[] g = new double[w.length];
        double[] bar = new double[w.length];
        double[] v = new double[w.length];
        double lr0 = storedDouble("learning.rate", 0.001);
        double mom = storedDouble("momentum", 0);
        double[] lr = new double[w.length];
        java.util.Arrays.fill(lr, lr0);
        double kappa = 0.1 * lr0, phi = 0.5, theta = 0.7;
        do {
            objective(w, g);
            for (int i = 0; i < w.length; i++) {
                double s = bar[i] * g[i];
                if (s > 0)
                    lr[i] += kappa;
                else if (s < 0)
                    lr[i] *= 1 - phi;
                bar[i] = (1 - theta) * g[i] + theta * bar[i];
                v[i] = mom * v[i] - lr[i] * g[i];
                w[i] += v[i];
            }
        } while (!epochEnd(w, false));
    }

    /** Variable metric (BFGS) on the mean objective, with a backtracking line search. */
    private void vmetric() {
        double[] w = m_net.m_w;
        int n = w.length;
        double scale = 1.0 / m_train.length;
        double[] g = new double[n];
        double f = objective(w, g) * scale;
        scaleArray(g, scale);
        double[][] h = identity(n);
        boolean first = true;
        double[] g2 = new double[n];
        do {
            double[] p = new double[n];
            double slope = 0;
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++)
                    p[i] -= h[i][j] * g[j];
                slope += p[i] * g[i];
            }
            if (!(slope < 0)) {
                h = identity(n);
                for (int i = 0; i < n; i++)
                    p[i] = -g[i];
                slope = -dot(g, g);
                first = true;
            }
            double alpha = first ? Math.min(1, 1 / Math.sqrt(-slope)) : 1;
            double[] w2 = new double[n];
            double f2;
            while (true) {
                for (int i = 0; i < n; i++)
                    w2[i] = w[i] + alpha * p[i];
                f2 = objective(w2, g2) * scale;
                if (f2 <= f + 1e-4 * alpha * slope || alpha < 1e-12)
                    break;
                alpha *= 0.5;
            }
            scaleArray(g2, scale);
            double[] s = new double[n];
            double[] y = new double[n];
            for (int i = 0; i < n; i++) {
                s[i] = w2[i] - w[i];
                y[i] = g2[i] - g[i];
            }
            double sy = dot(s, y);
            if (sy > 1e-12) {
                if (first)
                    for (int i = 0; i < n; i++)
                        h[i][i] = sy / dot(y, y);
                double rho = 1 / sy;
                double[] hy = new double[n];
                for (int i = 0; i < n; i++)
                    for (int j = 0; j < n; j++)
                        hy[i] += h[i][j] * y[j];
                double yhy = dot(y, hy);
                for (int i = 0; i < n; i++)
                    for (int j = 0; j < n; j++)
                        h[i][j] += rho * ((1 + rho * yhy) * s[i] * s[j] - hy[i] * s[j] - s[i] * hy[j]);
                first = false;
            }
            System.arraycopy(w2, 0, w, 0, n);
            System.arraycopy(g2, 0, g, 0, n);
            f = f2;
        } while (!epochEnd(w, false));
    }

    private static double[][] identity(int n) {
        double[][] h = new double[n][n];
        for (int i = 0; i < n; i++)
            h[i][i] = 1;
        return h;
    }

    private static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++)
            s += a[i] * b[i];
        return s;
    }

    private static void scaleArray(double[] a, double f) {
        for (int i = 0; i < a.length; i++)
            a[i] *= f;
    }

    /**
     * Conjugate gradient (Polak-Ribiere), Powell's direction set method or CMA-ES of commons-math
     * on the mean objective; each of their iterations is an epoch.
     */
    private void optimizer(String method) {
        final double scale = 1.0 / m_train.length;
        final boolean[] hooked = {false};
        final int[] lastIteration = {-1};
        // CMA-ES may ask twice in an iteration and passes the newer point first: the epoch takes
        // the better of the two points, once per iteration
        ConvergenceChecker<PointValuePair> checker = new ConvergenceChecker<PointValuePair>() {
            public boolean converged(int iteration, PointValuePair previous, PointValuePair current) {
                if (iteration == lastIteration[0])
                    return false;
                lastIteration[0] = iteration;
                PointValuePair better = previous.getValue() < current.getValue() ? previous : current;
                hooked[0] = epochEnd(better.getPoint(), false);
                return hooked[0];
            }
        };
        MultivariateFunction f = new MultivariateFunction() {
            public double value(double[] w) {
                return objective(w, null) * scale;
            }
        };
        int n = m_net.m_w.length;
        PointValuePair result;
        try {
            if (method.equals("conjugateGradient")) {
                MultivariateVectorFunction grad = new MultivariateVectorFunction() {
                    public double[] value(double[] w) {
                        double[] g = new double[w.length];
                        objective(w, g);
                        scaleArray(g, scale);
                        return g;
                    }
                };
                result = new NonLinearConjugateGradientOptimizer(NonLinearConjugateGradientOptimizer.Formula.POLAK_RIBIERE, checker)
                    .optimize(new MaxEval(Integer.MAX_VALUE), new MaxIter(Integer.MAX_VALUE), new ObjectiveFunction(f),
                              new ObjectiveFunctionGradient(grad), GoalType.MINIMIZE, new InitialGuess(m_net.m_w.clone()));
            }
            else if (method.equals("powell"))
                result = new PowellOptimizer(1e-10, 1e-12, checker)
                    .optimize(new MaxEval(Integer.MAX_VALUE), new MaxIter(Integer.MAX_VALUE), new ObjectiveFunction(f),
                              GoalType.MINIMIZE, new InitialGuess(m_net.m_w.clone()));
            else {
                double[] sigma = new double[n];
                java.util.Arrays.fill(sigma, 0.3);
                result = new CMAESOptimizer(Integer.MAX_VALUE, Double.NEGATIVE_INFINITY, true, n > 100 ? Integer.MAX_VALUE : 0, 0,
                                            new MersenneTwister(m_random.nextLong()), false, checker)
                    .optimize(new MaxEval(Integer.MAX_VALUE), new MaxIter(Integer.MAX_VALUE), new ObjectiveFunction(f),
                              GoalType.MINIMIZE, new InitialGuess(m_net.m_w.clone()), SimpleBounds.unbounded(n),
                              new CMAESOptimizer.Sigma(sigma), new CMAESOptimizer.PopulationSize(4 + (int) (3 * Math.log(n))));
            }
        } catch (org.apache.commons.math3.exception.MathIllegalStateException ex) {
            result = null;
        }
        if (!hooked[0] && !m_finished && !m_restart)
            epochEnd(result != null ? result.getPoint() : m_net.m_w, true);
    }

    // ------------------------------------------------------------------
    // fit files
    // ------------------------------------------------------------------

    private void writeFile(String file, double[] w) {
        try {
            Files.write(new File(file).toPath(), model(w).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            addError("can't write the neural network fit " + file + ": " + ex.getMessage());
        }
    }

    /** The weights of the fit file into w; its network must have as many weights. */
    private void loadWeights(String file, double[] w) {
        try {
            Element root = Imml.parse(file);
            NNet net = NNet.read(Imml.metaData(root), Imml.modelElement(root));
            if (net.m_w.length != w.length)
                throw new IllegalArgumentException("it has " + net.m_w.length + " weights, the network " + w.length);
            System.arraycopy(net.m_w, 0, w, 0, w.length);
        } catch (Exception ex) {
            addError("can't load the neural network fit " + file + ": " + ex.getMessage());
        }
    }
}
