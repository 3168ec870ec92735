package com.dorvilix.cnkengine;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.random.Well19937c;

/**
 * Stand-in for the native data engine's probability routines (library cnkmisc) behind the
 * natives of UnivariateEngineNode (two-sided p values of Student's t, of the sign test and of the
 * Wilcoxon signed rank test) and BDLSampleEngineNode (one binomial draw from a generator seeded
 * once per seed).
 */
final class Distributions {

    /** Largest n for which the signed rank p value is exact. */
    static final int EXACT_SIGNED_RANK_MAX_N = 30;

    private static final Map<Long, RandomGenerator> g_generators = new HashMap<Long, RandomGenerator>();

    private Distributions() {
    }

    /** The p value named by a native of the Univariate node; NaN for one it has not. */
    static double probability(String name, double a, double b, double c, double d, long l1, long l2) {
        if (name.equals("getPrStudentT"))
            return studentT(a, b);
        if (name.equals("getPrSignStat"))
            return signTest(a, b);
        if (name.equals("getPrSignedRank"))
            return signedRank(b, c, d, l1, l2);
        return Double.NaN;
    }

    /** Two-sided p value of t with df degrees of freedom. */
    static double studentT(double t, double df) {
        if (Double.isNaN(t) || !(df > 0))
            return Double.NaN;
        return 2 * new TDistribution(null, df).cumulativeProbability(-Math.abs(t));
    }

    /** Two-sided p value of the sign test: the counts above and below are binomial(n, 1/2). */
    static double signTest(double gt, double lt) {
        int n = (int) (gt + lt);
        if (Double.isNaN(gt) || Double.isNaN(lt) || n < 1)
            return Double.NaN;
        double p = 2 * new BinomialDistribution(null, n, 0.5).cumulativeProbability((int) Math.min(gt, lt));
        return Math.min(1, p);
    }

    /**
     * Two-sided p value of the signed rank sum w (the ranks of the positive values, the zeros
     * ranked first among the n values): exact for n up to EXACT_SIGNED_RANK_MAX_N without ties or
     * zeros, else the normal approximation with variance v (computed when 0 is passed).
     */
    static double signedRank(double w, double n, double v, long ties, long zeros) {
        if (Double.isNaN(w) || !(n > 0))
            return Double.NaN;
        int size = (int) n;
        if (ties == 0 && zeros == 0 && size <= EXACT_SIGNED_RANK_MAX_N) {
            // counts of the subsets of ranks 1..n by their sum, as probabilities
            int max = size * (size + 1) / 2;
            double[] prob = new double[max + 1];
            prob[0] = 1;
            for (int rank = 1; rank <= size; rank++)
                for (int s = max; s >= 0; s--)
                    prob[s] = prob[s] / 2 + (s >= rank ? prob[s - rank] / 2 : 0);
            int low = (int) Math.round(Math.min(w, max - w));
            double p = 0;
            for (int s = 0; s <= low; s++)
                p += prob[s];
            return Math.min(1, 2 * p);
        }
        double mean = (n * (n + 1) - zeros * (zeros + 1.0)) / 4;
        if (v <= 0)
            v = (n * (n + 1) * (2 * n + 1) - zeros * (zeros + 1.0) * (2 * zeros + 1)) / 24;
        if (!(v > 0))
            return Double.NaN;
        return 2 * new NormalDistribution(null, 0, 1).cumulativeProbability(-Math.abs(w - mean) / Math.sqrt(v));
    }

    /**
     * One binomial(size, prob) draw; the generator of a seed is made once and continues its stream
     * on later calls. prob at or above 1 gives size; at or below 0, or NaN, gives 0.
     */
    static double rbinom(double size, double prob, long seed) {
        double trials = Math.floor(size);
        if (!(trials > 0) || !(prob > 0))
            return 0;
        if (prob >= 1)
            return trials;
        RandomGenerator rng;
        synchronized (g_generators) {
            rng = g_generators.get(Long.valueOf(seed));
            if (rng == null)
                g_generators.put(Long.valueOf(seed), rng = new Well19937c(seed));
        }
        synchronized (rng) {
            // a sum of binomials of the same prob is binomial: sizes beyond int go in parts
            double draw = 0;
            while (trials > 0) {
                int part = (int) Math.min(trials, Integer.MAX_VALUE);
                draw += new BinomialDistribution(rng, part, prob).sample();
                trials -= part;
            }
            return draw;
        }
    }
}
