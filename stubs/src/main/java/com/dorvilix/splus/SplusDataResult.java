/*
 * Stand-in for the statistics engine client's evaluation result (com.dorvilix.splus.SplusDataResult).
 * The program builds it itself (new SplusDataResult("", error, cmd, new String[0])) and reads it.
 * Typed data only ever comes from the statistics engine, which is not part of this build, so a
 * result built here holds none and the typed getters report that with SplusBadDataException.
 */
package com.dorvilix.splus;

public class SplusDataResult {
    private final String m_error;
    private final String m_expression;

    /**
     * @param output   text output of the evaluation
     * @param error    error text, empty or null when there was no error
     * @param expression the evaluated expression
     * @param warnings warnings raised by the evaluation
     */
    public SplusDataResult(String output, String error, String expression, String[] warnings) {
        m_error = error;
        m_expression = expression;
    }

    public boolean hasError() {
        return m_error != null && m_error.length() > 0;
    }

    public String getError() {
        return m_error;
    }

    public String[] getStringData() throws SplusBadDataException {
        throw badData("character");
    }

    public long[] getLongData() throws SplusBadDataException {
        throw badData("integer");
    }

    public boolean[] getBooleanData() throws SplusBadDataException {
        throw badData("logical");
    }

    private SplusBadDataException badData(String type) {
        return new SplusBadDataException("result of '" + m_expression + "' holds no " + type + " data"
            + (hasError() ? ": " + m_error : ""));
    }
}
