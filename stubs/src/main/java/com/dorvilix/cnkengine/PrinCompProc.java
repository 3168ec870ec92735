package com.dorvilix.cnkengine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealVector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the native data engine's principal components proc (peer of
 * com.dorvilix.cnkjava.CNKProcPrinComp): the eigen decomposition (commons-math3) of the
 * covariance matrix, or with use.correlations of the correlation matrix, of the complete rows of
 * the independent columns of model.imml, weighted by its weights column when it has one (as
 * counts of rows: divisor sum(w) - 1, that is n - 1 without weights; rows with a weight that is
 * missing or not positive are left out). It keeps the fewest components whose
 * variance reaches percent.var.explained percent of the total (100 = all).
 * <p>
 * The model, given by fitted.model.pmml and written to the file that setting fitted.model.pmml
 * names: IMML > XTMetaData > PrincipalComponentsModel (useCorrelations, percentVarExplained,
 * numberOfObservations, sumOfWeights) > PrinComp (size = components kept, numberOfVariables) with
 * a Variable per dimension (name, field, level, center, scale) and a Component per kept component
 * (name ComponentN, stdDev, variance, proportion, cumulativeProportion) holding a Loading per
 * variable; then a ComponentVariance per component, kept or not.
 */
class PrinCompProc extends FitProc {

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("fitted.model.pmml")) {
            if (m_model != null && a1 != null) {
                try {
                    Files.write(new File(a1.toString()).toPath(), m_model.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ex) {
                    addError("can't write the model file " + a1 + ": " + ex.getMessage());
                }
            }
            return null;
        }
        return super.set(prop, a1, a2, a3);
    }

    @Override
    String fit(Buffer in, ModelFeatures mf) {
        int d = mf.numDims();
        int wcol = mf.weightsColumn(in);
        List<double[]> rows = new ArrayList<double[]>();
        List<Double> weights = new ArrayList<Double>();
        for (int r = 0; r < in.m_rowCount; r++) {
            double[] x = new double[d];
            double w = wcol < 0 ? 1 : in.getDouble(wcol, r);
            if (!(w > 0) || Double.isInfinite(w) || !mf.values(in, r, x))
                continue;
            rows.add(x);
            weights.add(Double.valueOf(w));
        }
        int n = rows.size();
        if (n < 2)
            throw new IllegalArgumentException("principal components: fewer than 2 rows without missing values");

        double sw = 0;
        double[] center = new double[d];
        for (int i = 0; i < n; i++) {
            double w = weights.get(i).doubleValue();
            sw += w;
            for (int j = 0; j < d; j++)
                center[j] += w * rows.get(i)[j];
        }
        for (int j = 0; j < d; j++)
            center[j] /= sw;
        if (!(sw > 1))
            throw new IllegalArgumentException("principal components: the weights add up to no more than 1");
        double divisor = sw - 1;
        double[][] cov = new double[d][d];
        for (int i = 0; i < n; i++) {
            double w = weights.get(i).doubleValue();
            double[] x = rows.get(i);
            for (int a = 0; a < d; a++)
                for (int b = 0; b <= a; b++)
                    cov[a][b] += w * (x[a] - center[a]) * (x[b] - center[b]);
        }
        boolean corr = storedLong("use.correlations", 1) != 0;
        double[] scale = new double[d];
        for (int a = 0; a < d; a++) {
            for (int b = 0; b <= a; b++) {
                cov[a][b] /= divisor;
                cov[b][a] = cov[a][b];
            }
            double sd = Math.sqrt(cov[a][a]);
            scale[a] = corr && sd > 0 ? sd : 1;
        }
        for (int a = 0; a < d; a++)
            for (int b = 0; b < d; b++)
                cov[a][b] /= scale[a] * scale[b];

        EigenDecomposition eigen = new EigenDecomposition(new Array2DRowRealMatrix(cov, false));
        double[] values = eigen.getRealEigenvalues().clone();
        double[][] vectors = new double[d][];
        for (int c = 0; c < d; c++) {
            RealVector v = eigen.getEigenvector(c);
            vectors[c] = v.toArray();
        }
        sortDescending(values, vectors);
        double total = 0;
        for (int c = 0; c < d; c++) {
            values[c] = Math.max(0, values[c]);
            total += values[c];
            orient(vectors[c]);
        }
        long percent = storedLong("percent.var.explained", 100);
        int kept = d;
        if (percent > 0 && percent < 100 && total > 0) {
            double cum = 0;
            for (int c = 0; c < d; c++) {
                cum += values[c];
                if (cum / total >= percent / 100.0 - 1e-12) {
                    kept = c + 1;
                    break;
                }
            }
        }
        return model(mf, corr, percent, n, sw, center, scale, values, vectors, kept, total);
    }

    /** Orders the eigenvalues from largest to smallest, their vectors with them. */
    private static void sortDescending(double[] values, double[][] vectors) {
        for (int i = 1; i < values.length; i++)
            for (int j = i; j > 0 && values[j] > values[j - 1]; j--) {
                double t = values[j];
                values[j] = values[j - 1];
                values[j - 1] = t;
                double[] v = vectors[j];
                vectors[j] = vectors[j - 1];
                vectors[j - 1] = v;
            }
    }

    /** Gives an eigenvector the sign that makes its largest loading (in size) positive. */
    private static void orient(double[] v) {
        int big = 0;
        for (int j = 1; j < v.length; j++)
            if (Math.abs(v[j]) > Math.abs(v[big]) + 1e-12)
                big = j;
        if (v[big] < 0)
            for (int j = 0; j < v.length; j++)
                v[j] = -v[j];
    }

    private String model(ModelFeatures mf, boolean corr, long percent, int n, double sw, double[] center,
                         double[] scale, double[] values, double[][] vectors, int kept, double total) {
        int d = center.length;
        String[] names = mf.dimNames();
        Document doc = ModelFeatures.newModelDocument(mf.m_metaData);
        Element pcm = ModelFeatures.add(doc.getDocumentElement(), "PrincipalComponentsModel",
                                        "modelName", "principal components",
                                        "useCorrelations", Boolean.toString(corr),
                                        "percentVarExplained", Long.toString(percent > 0 && percent <= 100 ? percent : 100),
                                        "numberOfObservations", Integer.toString(n),
                                        "sumOfWeights", ModelFeatures.num(sw));
        Element pc = ModelFeatures.add(pcm, "PrinComp", "size", Integer.toString(kept), "numberOfVariables", Integer.toString(d));
        for (ModelFeatures.Field f : mf.m_fields) {
            int count = f.categorical ? f.levels.size() : 1;
            for (int j = 0; j < count; j++) {
                int dim = f.firstDim + j;
                ModelFeatures.add(pc, "Variable", "name", names[dim], "field", f.name,
                                  "level", f.categorical ? f.levels.get(j) : "",
                                  "center", ModelFeatures.num(center[dim]), "scale", ModelFeatures.num(scale[dim]));
            }
        }
        double cum = 0;
        for (int c = 0; c < d; c++) {
            cum += values[c];
            if (c >= kept)
                continue;
            Element comp = ModelFeatures.add(pc, "Component", "name", "Component" + (c + 1),
                                             "stdDev", ModelFeatures.num(Math.sqrt(values[c])),
                                             "variance", ModelFeatures.num(values[c]),
                                             "proportion", ModelFeatures.num(total > 0 ? values[c] / total : 0),
                                             "cumulativeProportion", ModelFeatures.num(total > 0 ? cum / total : 0));
            for (int j = 0; j < d; j++)
                ModelFeatures.add(comp, "Loading", "variable", names[j], "value", ModelFeatures.num(vectors[c][j]));
        }
        cum = 0;
        for (int c = 0; c < d; c++) {
            cum += values[c];
            ModelFeatures.add(pcm, "ComponentVariance", "component", Integer.toString(c + 1),
                              "stdDev", ModelFeatures.num(Math.sqrt(values[c])),
                              "variance", ModelFeatures.num(values[c]),
                              "proportion", ModelFeatures.num(total > 0 ? values[c] / total : 0),
                              "cumulativeProportion", ModelFeatures.num(total > 0 ? cum / total : 0),
                              "kept", Boolean.toString(c < kept));
        }
        return ModelFeatures.toText(doc);
    }
}
