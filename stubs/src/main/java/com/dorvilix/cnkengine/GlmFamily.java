package com.dorvilix.cnkengine;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Stand-in for the native data engine's GLM families and links (iglm.family, iglm.link,
 * iglm.var of CNKProcIGLM, and the linkFunction / distribution of a fitted
 * GeneralRegressionModel that CNKProcGLMFit scores): link, inverse link, its derivative, the
 * variance function and the deviance of one row.
 */
final class GlmFamily {

    private static final NormalDistribution NORMAL = new NormalDistribution();

    final String m_family;
    final String m_link;
    final double m_power;     // for the power link: eta = mu^power (0 = log)
    final String m_variance;

    private GlmFamily(String family, String link, double power, String variance) {
        m_family = family;
        m_link = link;
        m_power = power;
        m_variance = variance;
    }

    /**
     * A family by its names (gaussian, binomial, poisson, Gamma, inverse.gaussian, quasi; links
     * identity, log, logit, probit, cloglog, inverse, 1/mu^2, sqrt; variances constant, mu(1-mu),
     * mu, mu^2, mu^3); empty names take the defaults (binomial for a factor dependent, else
     * gaussian, and the family's canonical link and variance).
     */
    static GlmFamily of(String family, String link, String variance, boolean factorDependent) {
        String f = family == null ? "" : family.trim();
        if (f.length() == 0)
            f = factorDependent ? "binomial" : "gaussian";
        String fl = f.toLowerCase();
        if (fl.equals("normal")) fl = "gaussian";
        if (fl.equals("igauss") || fl.equals("inverse gaussian")) fl = "inverse.gaussian";
        if (fl.equals("gamma")) f = "Gamma"; else f = fl;
        if (!f.equals("gaussian") && !f.equals("binomial") && !f.equals("poisson") && !f.equals("Gamma")
            && !f.equals("inverse.gaussian") && !f.equals("quasi") && !f.equals("quasibinomial")
            && !f.equals("quasipoisson"))
            throw new IllegalArgumentException("unknown GLM family " + family);
        String l = link == null ? "" : link.trim();
        if (l.length() == 0)
            l = f.equals("binomial") || f.equals("quasibinomial") ? "logit"
                : f.equals("poisson") || f.equals("quasipoisson") ? "log"
                : f.equals("Gamma") ? "inverse" : f.equals("inverse.gaussian") ? "1/mu^2" : "identity";
        double power = 1;
        if (l.equals("inverse")) { l = "power"; power = -1; }
        else if (l.equals("1/mu^2")) { l = "power"; power = -2; }
        else if (l.equals("sqrt")) { l = "power"; power = 0.5; }
        else if (!l.equals("identity") && !l.equals("log") && !l.equals("logit") && !l.equals("probit")
                 && !l.equals("cloglog"))
            throw new IllegalArgumentException("unknown GLM link " + link);
        String v = variance == null ? "" : variance.trim();
        if (v.length() == 0)
            v = f.equals("binomial") || f.equals("quasibinomial") ? "mu(1-mu)"
                : f.equals("poisson") || f.equals("quasipoisson") ? "mu"
                : f.equals("Gamma") ? "mu^2" : f.equals("inverse.gaussian") ? "mu^3" : "constant";
        if (!v.equals("constant") && !v.equals("mu(1-mu)") && !v.equals("mu") && !v.equals("mu^2") && !v.equals("mu^3"))
            throw new IllegalArgumentException("unknown GLM variance " + variance);
        return new GlmFamily(f, l, power, v);
    }

    /** The family of a fitted GeneralRegressionModel's linkFunction, linkParameter and distribution. */
    static GlmFamily fromPmml(String linkFunction, String linkParameter, String distribution, boolean logistic) {
        String l = linkFunction == null || linkFunction.length() == 0 ? (logistic ? "logit" : "identity") : linkFunction;
        String d = distribution == null || distribution.length() == 0 ? (logistic ? "binomial" : "gaussian") : distribution;
        if (l.equals("power")) {
            double p;
            try {
                p = Double.parseDouble(linkParameter.trim());
            } catch (RuntimeException ex) {
                p = 1;
            }
            l = p == 1 ? "identity" : p == 0 ? "log" : p == -1 ? "inverse" : p == -2 ? "1/mu^2" : p == 0.5 ? "sqrt" : "identity";
        }
        return of(d, l, "", logistic);
    }

    /** PMML's linkFunction. */
    String pmmlLink() {
        return m_link;
    }

    /** PMML's linkParameter (for the power link), else null. */
    String pmmlLinkParameter() {
        return m_link.equals("power") ? GlmModel.num(m_power) : null;
    }

    /** PMML's distribution. */
    String pmmlDistribution() {
        if (m_family.equals("gaussian")) return "normal";
        if (m_family.equals("Gamma")) return "gamma";
        if (m_family.equals("inverse.gaussian")) return "igauss";
        if (m_family.startsWith("quasibinomial")) return "binomial";
        if (m_family.startsWith("quasipoisson")) return "poisson";
        return m_family;
    }

    /** Whether the dispersion is 1 rather than estimated. */
    boolean fixedDispersion() {
        return m_family.equals("binomial") || m_family.equals("poisson");
    }

    double linkFun(double mu) {
        if (m_link.equals("identity")) return mu;
        if (m_link.equals("log")) return Math.log(mu);
        if (m_link.equals("logit")) return Math.log(mu / (1 - mu));
        if (m_link.equals("probit")) return NORMAL.inverseCumulativeProbability(mu);
        if (m_link.equals("cloglog")) return Math.log(-Math.log(1 - mu));
        return m_power == 0 ? Math.log(mu) : Math.pow(mu, m_power);
    }

    double linkInv(double eta) {
        if (m_link.equals("identity")) return eta;
        if (m_link.equals("log")) return Math.exp(eta);
        if (m_link.equals("logit")) return 1 / (1 + Math.exp(-eta));
        if (m_link.equals("probit")) return NORMAL.cumulativeProbability(eta);
        if (m_link.equals("cloglog")) return 1 - Math.exp(-Math.exp(eta));
        return m_power == 0 ? Math.exp(eta) : Math.pow(eta, 1 / m_power);
    }

    /** d mu / d eta. */
    double muEta(double eta) {
        if (m_link.equals("identity")) return 1;
        if (m_link.equals("log")) return Math.exp(eta);
        if (m_link.equals("logit")) {
            double e = Math.exp(-Math.abs(eta));
            return e / ((1 + e) * (1 + e));
        }
        if (m_link.equals("probit")) return NORMAL.density(eta);
        if (m_link.equals("cloglog")) return Math.exp(eta - Math.exp(eta));
        return m_power == 0 ? Math.exp(eta) : Math.pow(eta, 1 / m_power - 1) / m_power;
    }

    double variance(double mu) {
        if (m_variance.equals("mu(1-mu)")) return mu * (1 - mu);
        if (m_variance.equals("mu")) return mu;
        if (m_variance.equals("mu^2")) return mu * mu;
        if (m_variance.equals("mu^3")) return mu * mu * mu;
        return 1;
    }

    /** The deviance contribution of a row with prior weight w. */
    double deviance(double y, double mu, double w) {
        if (m_variance.equals("mu(1-mu)"))
            return 2 * w * (ylogy(y, mu) + ylogy(1 - y, 1 - mu));
        if (m_variance.equals("mu"))
            return 2 * w * (ylogy(y, mu) - (y - mu));
        if (m_variance.equals("mu^2"))
            return -2 * w * (Math.log(y / mu) - (y - mu) / mu);
        if (m_variance.equals("mu^3"))
            return w * (y - mu) * (y - mu) / (y * mu * mu);
        return w * (y - mu) * (y - mu);
    }

    private static double ylogy(double y, double mu) {
        return y == 0 ? 0 : y * Math.log(y / mu);
    }

    /** A starting mean for the iterations. */
    double startMu(double y) {
        if (m_variance.equals("mu(1-mu)")) return (y + 0.5) / 2;
        if (m_variance.equals("mu")) return y + 0.1;
        return y;
    }
}
