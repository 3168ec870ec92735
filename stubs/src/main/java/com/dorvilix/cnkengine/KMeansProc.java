package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the native data engine's k-means proc (peer of com.dorvilix.cnkjava.CNKProcKMeans):
 * clusters the complete rows of the independent columns of model.imml (at most max.rows) into
 * N.clusters groups by Lloyd's iterations (at most maxIterations), after scaling each dimension
 * (scale 0 none, 1 range, 2 standard deviation). Initial centres (initializingCenter): 0 the
 * first k distinct rows, 1 a random sample of the first block (num.rows rows), 2 Ward
 * hierarchical clustering of the first block (at most 2000 rows), 3 a random sample of the whole
 * set, taken on the first of the two runs ClusterEngineNode makes and used again on the second.
 * The samples are drawn as greedy k-means++ draws them (each next row with a chance in proportion
 * to its squared distance from the rows already drawn, the best of a few such draws).
 * randomSeed seeds the sampling. All rows are in memory here, so the retained-set settings of a
 * streaming fit (rowsRetainedSet, maxTimesRetainPoints) are taken but not needed.
 * <p>
 * fitted.model.pmml gives IMML > XTMetaData > ClusteringModel in PMML's form: LocalTransformations
 * (a NormDiscrete indicator per level of a categorical column), ComparisonMeasure (euclidean),
 * a ClusteringField per dimension whose fieldWeight is 1 / scale², and a Cluster per centre
 * (name 1..k, size, the centre in the columns' own units as an Array).
 */
class KMeansProc extends FitProc {

    static final int HCLUST_MAX_ROWS = 2000;

    /** Centres sampled from the whole set on the first run (original units), for the second. */
    private double[][] m_sampledCenters = null;

    @Override
    String fit(Buffer in, ModelFeatures mf) {
        int d = mf.numDims();
        long maxRows = storedLong("max.rows", 0);
        List<double[]> rowList = new ArrayList<double[]>();
        for (int r = 0; r < in.m_rowCount && (maxRows <= 0 || rowList.size() < maxRows); r++) {
            double[] x = new double[d];
            if (mf.values(in, r, x))
                rowList.add(x);
        }
        int n = rowList.size();
        if (n == 0)
            throw new IllegalArgumentException("k-means: no rows without missing values");
        double[][] x = rowList.toArray(new double[n][]);

        double[] scale = scales(x, (int) storedLong("scale", 2));
        double[][] z = new double[n][d];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < d; j++)
                z[i][j] = x[i][j] / scale[j];

        int k = (int) Math.min(storedLong("N.clusters", 10), n);
        if (k < 1)
            throw new IllegalArgumentException("k-means: the number of clusters must be at least 1");
        Random random = new Random(storedLong("randomSeed", 0));
        int block = Math.max(1, Math.min(n, m_numRows));
        double[][] centers;
        switch ((int) storedLong("initializingCenter", 1)) {
        case 0:
            centers = firstDistinct(z, k);
            break;
        case 2:
            centers = wardCenters(Arrays.copyOf(z, Math.min(block, HCLUST_MAX_ROWS)), k);
            break;
        case 3:
            if (m_sampledCenters == null || m_sampledCenters.length == 0 || m_sampledCenters[0].length != d)
                m_sampledCenters = rows(x, sample(z, n, k, random));
            centers = new double[m_sampledCenters.length][d];
            for (int c = 0; c < centers.length; c++)
                for (int j = 0; j < d; j++)
                    centers[c][j] = m_sampledCenters[c][j] / scale[j];
            break;
        default:
            centers = rows(z, sample(z, block, k, random));
        }
        k = centers.length;

        int[] member = lloyd(z, centers, (int) Math.max(1, storedLong("maxIterations", 10)));
        int[] sizes = new int[k];
        for (int i = 0; i < n; i++)
            sizes[member[i]]++;
        return model(mf, scale, centers, sizes);
    }

    /** Per dimension: 1, the range or the standard deviation (1 when that is 0). */
    static double[] scales(double[][] x, int method) {
        int n = x.length;
        int d = x[0].length;
        double[] s = new double[d];
        for (int j = 0; j < d; j++) {
            double v = 1;
            if (method == 1) {
                double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
                for (int i = 0; i < n; i++) {
                    min = Math.min(min, x[i][j]);
                    max = Math.max(max, x[i][j]);
                }
                v = max - min;
            }
            else if (method == 2) {
                double mean = 0;
                for (int i = 0; i < n; i++)
                    mean += x[i][j];
                mean /= n;
                double ss = 0;
                for (int i = 0; i < n; i++)
                    ss += (x[i][j] - mean) * (x[i][j] - mean);
                v = n > 1 ? Math.sqrt(ss / (n - 1)) : 0;
            }
            s[j] = v > 0 && !Double.isInfinite(v) ? v : 1;
        }
        return s;
    }

    /** The first k distinct rows (fewer when there are fewer distinct rows). */
    private static double[][] firstDistinct(double[][] z, int k) {
        List<double[]> list = new ArrayList<double[]>();
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < z.length && list.size() < k; i++)
            if (seen.add(Arrays.toString(z[i])))
                list.add(z[i].clone());
        return list.toArray(new double[list.size()][]);
    }

    /**
     * k distinct rows drawn at random from the first m rows (fewer when fewer are distinct), as
     * greedy k-means++ draws them: the first with equal chances; for each next one a few
     * candidates, each with a chance in proportion to its squared distance from the nearest row
     * already drawn, of which the one that brings the rows nearest to the rows drawn is taken.
     */
    private static int[] sample(double[][] z, int m, int k, Random random) {
        double[] d2 = new double[m];
        Arrays.fill(d2, 1);
        int tries = 2 + (int) Math.log(k);
        int[] idx = new int[k];
        int count = 0;
        while (count < k) {
            double total = 0;
            for (int i = 0; i < m; i++)
                total += d2[i];
            if (!(total > 0))
                break;
            int best = -1;
            double bestTotal = Double.POSITIVE_INFINITY;
            for (int t = 0; t < (count == 0 ? 1 : tries); t++) {
                int pick = draw(d2, total, random);
                double sum = 0;
                for (int i = 0; i < m; i++)
                    sum += count == 0 ? dist2(z[i], z[pick]) : Math.min(d2[i], dist2(z[i], z[pick]));
                if (sum < bestTotal) {
                    bestTotal = sum;
                    best = pick;
                }
            }
            idx[count++] = best;
            for (int i = 0; i < m; i++)
                d2[i] = count == 1 ? dist2(z[i], z[best]) : Math.min(d2[i], dist2(z[i], z[best]));
        }
        return Arrays.copyOf(idx, count);
    }

    /** A row drawn with a chance in proportion to its weight (total = the sum of the weights). */
    private static int draw(double[] w, double total, Random random) {
        double u = random.nextDouble() * total;
        for (int i = 0; i < w.length; i++) {
            u -= w[i];
            if (u < 0 && w[i] > 0)
                return i;
        }
        for (int i = w.length - 1; i >= 0; i--)
            if (w[i] > 0)
                return i;
        return 0;
    }

    private static double[][] rows(double[][] z, int[] idx) {
        double[][] r = new double[idx.length][];
        for (int i = 0; i < idx.length; i++)
            r[i] = z[idx[i]].clone();
        return r;
    }

    /** The means of the k groups of Ward's hierarchical clustering of the rows. */
    static double[][] wardCenters(double[][] z, int k) {
        int n = z.length;
        int d = z[0].length;
        k = Math.min(k, n);
        double[][] sum = new double[n][];
        int[] size = new int[n];
        boolean[] alive = new boolean[n];
        for (int i = 0; i < n; i++) {
            sum[i] = z[i].clone();
            size[i] = 1;
            alive[i] = true;
        }
        // Ward's merge cost of clusters a and b: |a||b|/(|a|+|b|) * squared distance of means
        double[][] cost = new double[n][];
        for (int i = 0; i < n; i++) {
            cost[i] = new double[i];
            for (int j = 0; j < i; j++)
                cost[i][j] = wardCost(sum[i], size[i], sum[j], size[j]);
        }
        for (int clusters = n; clusters > k; clusters--) {
            int bi = -1, bj = -1;
            double best = Double.POSITIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                if (!alive[i])
                    continue;
                for (int j = 0; j < i; j++)
                    if (alive[j] && cost[i][j] < best) {
                        best = cost[i][j];
                        bi = i;
                        bj = j;
                    }
            }
            for (int c = 0; c < d; c++)
                sum[bj][c] += sum[bi][c];
            size[bj] += size[bi];
            alive[bi] = false;
            for (int i = 0; i < n; i++) {
                if (!alive[i] || i == bj)
                    continue;
                double v = wardCost(sum[i], size[i], sum[bj], size[bj]);
                if (i > bj)
                    cost[i][bj] = v;
                else
                    cost[bj][i] = v;
            }
        }
        List<double[]> centers = new ArrayList<double[]>();
        for (int i = 0; i < n; i++) {
            if (!alive[i])
                continue;
            double[] c = new double[d];
            for (int j = 0; j < d; j++)
                c[j] = sum[i][j] / size[i];
            centers.add(c);
        }
        return centers.toArray(new double[centers.size()][]);
    }

    private static double wardCost(double[] sa, int na, double[] sb, int nb) {
        double ss = 0;
        for (int j = 0; j < sa.length; j++) {
            double diff = sa[j] / na - sb[j] / nb;
            ss += diff * diff;
        }
        return (double) na * nb / (na + nb) * ss;
    }

    /**
     * Lloyd's iterations from the given centres (updated in place): assign every row to its
     * nearest centre, move each centre to the mean of its rows; an emptied cluster takes the row
     * farthest from its centre. Stops when no row changes cluster. Returns the memberships.
     */
    static int[] lloyd(double[][] z, double[][] centers, int maxIterations) {
        int n = z.length;
        int k = centers.length;
        int d = centers[0].length;
        int[] member = new int[n];
        Arrays.fill(member, -1);
        for (int iter = 0; iter <= maxIterations; iter++) {
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                int c = nearest(z[i], centers);
                if (c != member[i]) {
                    member[i] = c;
                    changed = true;
                }
            }
            if (!changed || iter == maxIterations)
                break;
            double[][] sum = new double[k][d];
            int[] count = new int[k];
            for (int i = 0; i < n; i++) {
                count[member[i]]++;
                for (int j = 0; j < d; j++)
                    sum[member[i]][j] += z[i][j];
            }
            for (int c = 0; c < k; c++) {
                if (count[c] > 0) {
                    for (int j = 0; j < d; j++)
                        centers[c][j] = sum[c][j] / count[c];
                    continue;
                }
                int far = -1;
                double farDist = -1;
                for (int i = 0; i < n; i++) {
                    double dist = dist2(z[i], centers[member[i]]);
                    if (count[member[i]] > 1 && dist > farDist) {
                        farDist = dist;
                        far = i;
                    }
                }
                if (far >= 0) {
                    count[member[far]]--;
                    centers[c] = z[far].clone();
                    count[c] = 1;
                }
            }
        }
        return member;
    }

    static int nearest(double[] z, double[][] centers) {
        int best = 0;
        double bestDist = Double.POSITIVE_INFINITY;
        for (int c = 0; c < centers.length; c++) {
            double dist = dist2(z, centers[c]);
            if (dist < bestDist) {
                bestDist = dist;
                best = c;
            }
        }
        return best;
    }

    static double dist2(double[] a, double[] b) {
        double ss = 0;
        for (int j = 0; j < a.length; j++)
            ss += (a[j] - b[j]) * (a[j] - b[j]);
        return ss;
    }

    /** The fitted model; centres are given back in the columns' own units. */
    private String model(ModelFeatures mf, double[] scale, double[][] centers, int[] sizes) {
        Document doc = ModelFeatures.newModelDocument(mf.m_metaData);
        Element cm = ModelFeatures.add(doc.getDocumentElement(), "ClusteringModel", "modelName", "k-means",
                                       "functionName", "clustering", "algorithmName", "k-means",
                                       "modelClass", "centerBased", "numberOfClusters", Integer.toString(centers.length));
        boolean indicators = false;
        for (ModelFeatures.Field f : mf.m_fields)
            indicators |= f.categorical;
        String[] names = mf.dimNames();
        if (indicators) {
            Element lt = ModelFeatures.add(cm, "LocalTransformations");
            for (ModelFeatures.Field f : mf.m_fields)
                for (int j = 0; f.categorical && j < f.levels.size(); j++) {
                    Element df = ModelFeatures.add(lt, "DerivedField", "name", names[f.firstDim + j],
                                                   "optype", "continuous", "dataType", "double");
                    ModelFeatures.add(df, "NormDiscrete", "field", f.name, "value", f.levels.get(j));
                }
        }
        Element cmp = ModelFeatures.add(cm, "ComparisonMeasure", "kind", "distance");
        ModelFeatures.add(cmp, "euclidean");
        for (int j = 0; j < names.length; j++)
            ModelFeatures.add(cm, "ClusteringField", "field", names[j], "fieldWeight", ModelFeatures.num(1 / (scale[j] * scale[j])));
        for (int c = 0; c < centers.length; c++) {
            Element cl = ModelFeatures.add(cm, "Cluster", "name", Integer.toString(c + 1), "size", Integer.toString(sizes[c]));
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < names.length; j++)
                sb.append(j > 0 ? " " : "").append(ModelFeatures.num(centers[c][j] * scale[j]));
            Element arr = ModelFeatures.add(cl, "Array", "n", Integer.toString(names.length), "type", "real");
            arr.setTextContent(sb.toString());
        }
        return ModelFeatures.toText(doc);
    }
}
