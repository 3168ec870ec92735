package com.dorvilix.cnkengine;

import java.util.List;

/**
 * Stand-in for the native data engine's regression procs CNKProcILM (linear regression:
 * weighted least squares) and CNKProcIGLM (logistic regression and the GLM node's families and
 * links: iteratively reweighted least squares with max.iterations and epsilon). Both read
 * "model.imml" and the rows of input buffer 0, and give the fitted model as
 * "fitted.model.pmml" (see GlmModel for the format). ILM also takes abs.corr.threshold and
 * corr.with.int for the coefficient correlations it reports; IGLM takes iglm.family, iglm.link,
 * iglm.var (iglm.mean is the event share the node computes; the fit starts from the data).
 */
class IlmProc extends Proc {

    private final boolean m_glm;
    private String m_fitted = null;
    private long m_iterations = 0;
    private double m_delDeviance = Double.NaN;

    IlmProc(boolean glm) {
        m_glm = glm;
    }

    @Override
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("fitted.model.pmml")) return m_fitted;
        if (prop.equals("iterations")) return Long.valueOf(m_iterations);
        if (prop.equals("del.deviance")) return Double.valueOf(m_delDeviance);
        return super.get(prop, a1, a2, a3);
    }

    @Override
    void step() throws Exception {
        GlmModel m = new GlmModel(storedString("model.imml", ""));
        m.readRows(inbuf(0));
        m_fitted = fit(m);
        m_rowsDone = inbuf(0).m_rowCount;
        m_done = true;
    }

    /** The fitted model document of the rows read. */
    String fit(GlmModel m) throws Exception {
        return m_glm ? fitGlm(m) : fitLinear(m, storedDouble("abs.corr.threshold", 0.5),
                                             storedBoolean("corr.with.int", false));
    }

    /** Weighted least squares with t tests, the ANOVA table and the terms' F tests. */
    String fitLinear(GlmModel m, double threshold, boolean withIntercept) throws Exception {
        int p = m.m_params.size();
        GlmModel.Wls f = GlmModel.wls(m.m_x, m.m_y, m.m_w, GlmModel.all(p));
        warnAliased(m, f.kept);
        int n = m.m_n;
        double dfRes = n - f.rank;
        double sigma2 = dfRes > 0 ? f.rss / dfRes : Double.NaN;
        GlmModel.Estimates est = new GlmModel.Estimates(f, sigma2, dfRes);
        boolean intercept = m.m_intercept && f.kept[0];
        double mean = intercept ? GlmModel.weightedMean(m.m_y, m.m_w) : 0;
        double tss = 0;
        for (int i = 0; i < n; i++)
            tss += m.m_w[i] * (m.m_y[i] - mean) * (m.m_y[i] - mean);
        double dfModel = f.rank - (intercept ? 1 : 0);
        double mss = tss - f.rss;
        double fModel = (mss / dfModel) / sigma2;
        double pModel = GlmModel.pF(fModel, dfModel, dfRes);
        double r2 = tss > 0 ? mss / tss : Double.NaN;
        double adjR2 = dfRes > 0 ? 1 - (1 - r2) * (n - (intercept ? 1 : 0)) / dfRes : Double.NaN;

        StringBuilder anova = new StringBuilder("<Anova>\n");
        anova.append(row("Regression", dfModel, mss, fModel, pModel));
        StringBuilder imp = new StringBuilder();
        int count = 0;
        for (String term : m.m_terms.keySet()) {
            List<Integer> idx = m.termParams(term, f.kept);
            if (idx.isEmpty())
                continue;
            boolean[] use = f.kept.clone();
            for (Integer j : idx)
                use[j.intValue()] = false;
            GlmModel.Wls f0 = GlmModel.wls(m.m_x, m.m_y, m.m_w, use);
            double dfT = f.rank - f0.rank;
            double ss = f0.rss - f.rss;
            double fT = (ss / dfT) / sigma2;
            double pT = GlmModel.pF(fT, dfT, dfRes);
            anova.append(row(term, dfT, ss, fT, pT));
            // the column filter of the node offers the model's columns: main effects only
            if (m.m_md.nameToOrdinal(term) >= 0) {
                imp.append("<Effect").append(GlmModel.attr("name", term)).append(GlmModel.attr("value", fT))
                   .append(GlmModel.attr("df", dfT)).append(GlmModel.attr("Pr", pT)).append("/>\n");
                count++;
            }
        }
        anova.append("<AnovaRow").append(GlmModel.attr("source", "Residual")).append(GlmModel.attr("df", dfRes))
             .append(GlmModel.attr("sumOfSquares", f.rss)).append(GlmModel.attr("meanSquare", sigma2)).append("/>\n");
        anova.append("<AnovaRow").append(GlmModel.attr("source", "Total")).append(GlmModel.attr("df", dfModel + dfRes))
             .append(GlmModel.attr("sumOfSquares", tss)).append("/>\n");
        anova.append("</Anova>\n");
        StringBuilder extra = new StringBuilder();
        extra.append("<Importance").append(GlmModel.attr("count", count)).append(">\n").append(imp).append("</Importance>\n");
        extra.append(anova);
        extra.append("<ModelStatistics").append(GlmModel.attr("nobs", n)).append(GlmModel.attr("rSquared", r2))
             .append(GlmModel.attr("adjustedRSquared", adjR2)).append(GlmModel.attr("residualStdError", Math.sqrt(sigma2)))
             .append(GlmModel.attr("dfResidual", dfRes)).append(GlmModel.attr("fValue", fModel))
             .append(GlmModel.attr("pValue", pModel)).append("/>\n");
        extra.append(m.correlations(f.kept, est.cov, threshold, withIntercept));
        return m.write("", f.kept, f.beta, est.se, est.stat, est.p, "tValue", null,
                       extra.toString());
    }

    /** Warns of the parameters left out as combinations of earlier ones. */
    private void warnAliased(GlmModel m, boolean[] kept) {
        for (int j = 0; j < kept.length; j++)
            if (!kept[j])
                addMessage("warning", "parameter " + m.m_params.get(j).label
                           + " is left out: it is a combination of earlier parameters on these rows");
    }

    private static String row(String source, double df, double ss, double fValue, double pValue) {
        return "<AnovaRow" + GlmModel.attr("source", source) + GlmModel.attr("df", df)
            + GlmModel.attr("sumOfSquares", ss) + GlmModel.attr("meanSquare", ss / df)
            + GlmModel.attr("fValue", fValue) + GlmModel.attr("pValue", pValue) + "/>\n";
    }

    /** Iteratively reweighted least squares, with Wald tests of the coefficients and terms. */
    private String fitGlm(GlmModel m) throws Exception {
        String family = storedString("iglm.family", "");
        if (family.length() == 0 && m.m_extra.containsKey("Family")) family = m.m_extra.get("Family");
        String link = storedString("iglm.link", "");
        if (link.length() == 0 && m.m_extra.containsKey("Link")) link = m.m_extra.get("Link");
        String var = storedString("iglm.var", "");
        if (var.length() == 0 && m.m_extra.containsKey("Var")) var = m.m_extra.get("Var");
        GlmFamily fam = GlmFamily.of(family, link, var, m.m_depLevels != null);
        if (m.m_depLevels != null && !fam.m_variance.equals("mu(1-mu)"))
            throw new IllegalArgumentException("a categorical dependent needs the binomial family");
        int maxIt = (int) Math.max(1, storedLong("max.iterations", 10));
        double eps = storedDouble("epsilon", 1e-4);
        int n = m.m_n;
        int p = m.m_params.size();
        double[] y = m.m_y;
        double[] pw = m.m_w;
        double[] eta = new double[n];
        double[] mu = new double[n];
        for (int i = 0; i < n; i++) {
            mu[i] = fam.startMu(y[i]);
            eta[i] = fam.linkFun(mu[i]);
        }
        double dev = deviance(fam, y, mu, pw);
        double[] z = new double[n];
        double[] w = new double[n];
        GlmModel.Wls f = null;
        boolean converged = false;
        int it;
        for (it = 1; it <= maxIt; it++) {
            for (int i = 0; i < n; i++) {
                double d = fam.muEta(eta[i]);
                z[i] = eta[i] + (y[i] - mu[i]) / d;
                w[i] = pw[i] * d * d / fam.variance(mu[i]);
            }
            f = GlmModel.wls(m.m_x, z, w, GlmModel.all(p));
            for (int i = 0; i < n; i++) {
                eta[i] = GlmModel.dot(m.m_x[i], f.beta);
                mu[i] = fam.linkInv(eta[i]);
            }
            double devNew = deviance(fam, y, mu, pw);
            m_delDeviance = Math.abs(devNew - dev);
            boolean done = Math.abs(devNew - dev) / (Math.abs(devNew) + 0.1) < eps;
            dev = devNew;
            if (done) {
                converged = true;
                break;
            }
        }
        m_iterations = Math.min(it, maxIt);
        warnAliased(m, f.kept);
        if (!converged)
            addMessage("warning", "the fit did not converge in " + maxIt + " iterations");
        double dfRes = n - f.rank;
        double disp = 1;
        if (!fam.fixedDispersion()) {
            double pearson = 0;
            for (int i = 0; i < n; i++)
                pearson += pw[i] * (y[i] - mu[i]) * (y[i] - mu[i]) / fam.variance(mu[i]);
            disp = dfRes > 0 ? pearson / dfRes : Double.NaN;
        }
        double statDf = fam.fixedDispersion() ? Double.POSITIVE_INFINITY : dfRes;
        GlmModel.Estimates est = new GlmModel.Estimates(f, disp, statDf);
        double[][] cov = est.cov;
        // null deviance: the intercept-only fit has the weighted mean as its mean
        double mu0 = m.m_intercept ? GlmModel.weightedMean(y, pw) : fam.linkInv(0);
        double nullDev = 0;
        for (int i = 0; i < n; i++)
            nullDev += fam.deviance(y[i], mu0, pw[i]);

        StringBuilder imp = new StringBuilder();
        int count = 0;
        for (String term : m.m_terms.keySet()) {
            List<Integer> idx = m.termParams(term, f.kept);
            if (idx.isEmpty())
                continue;
            int k = idx.size();
            double[][] v = new double[k][k];
            double[] b = new double[k];
            for (int a = 0; a < k; a++) {
                b[a] = f.beta[idx.get(a).intValue()];
                for (int c = 0; c < k; c++)
                    v[a][c] = cov[idx.get(a).intValue()][idx.get(c).intValue()];
            }
            double[] vb = new org.apache.commons.math3.linear.LUDecomposition(
                new org.apache.commons.math3.linear.Array2DRowRealMatrix(v, false)).getSolver()
                .solve(new org.apache.commons.math3.linear.ArrayRealVector(b, false)).toArray();
            double wald = 0;
            for (int a = 0; a < k; a++)
                wald += b[a] * vb[a];
            double pr = fam.fixedDispersion() ? GlmModel.pChiSq(wald, k) : GlmModel.pF(wald / k, k, dfRes);
            imp.append("<Effect").append(GlmModel.attr("name", term)).append(GlmModel.attr("value", wald))
               .append(GlmModel.attr("df", k)).append(GlmModel.attr("Pr", pr)).append("/>\n");
            count++;
        }
        StringBuilder extra = new StringBuilder();
        extra.append("<Importance").append(GlmModel.attr("count", count)).append(">\n").append(imp).append("</Importance>\n");
        extra.append("<ModelStatistics").append(GlmModel.attr("nobs", n)).append(GlmModel.attr("deviance", dev))
             .append(GlmModel.attr("nullDeviance", nullDev)).append(GlmModel.attr("dfResidual", dfRes))
             .append(GlmModel.attr("dfNull", n - (m.m_intercept ? 1 : 0))).append(GlmModel.attr("dispersion", disp))
             .append(GlmModel.attr("iterations", m_iterations))
             .append(GlmModel.attr("converged", converged ? "true" : "false")).append("/>\n");
        extra.append(m.correlations(f.kept, cov, storedDouble("abs.corr.threshold", 0.5),
                                    storedBoolean("corr.with.int", false)));

        String attrs;
        String target = null;
        boolean logisticLink = fam.m_link.equals("logit");
        if (m.m_depLevels != null) {
            if (!m.m_modelType.equals("multinomialLogistic") && !m.m_modelType.equals("ordinalMultinomial"))
                m.m_modelType = "multinomialLogistic";
            target = m.m_depLevels.get(0);
            attrs = logisticLink ? "" : GlmModel.attr("linkFunction", fam.pmmlLink());
        } else {
            m.m_modelType = "generalizedLinear";
            attrs = GlmModel.attr("linkFunction", fam.pmmlLink())
                + (fam.pmmlLinkParameter() == null ? "" : GlmModel.attr("linkParameter", fam.pmmlLinkParameter()))
                + GlmModel.attr("distribution", fam.pmmlDistribution());
        }
        return m.write(attrs, f.kept, f.beta, est.se, est.stat, est.p, fam.fixedDispersion() ? "zValue" : "tValue", target,
                       extra.toString());
    }

    private static double deviance(GlmFamily fam, double[] y, double[] mu, double[] w) {
        double d = 0;
        for (int i = 0; i < y.length; i++)
            d += fam.deviance(y[i], mu[i], w[i]);
        return d;
    }
}
