package com.dorvilix.miner.expression;

/**
 * An error found while parsing an expression or building its evaluation tree. Line and column
 * (both start at 1) give where in the expression text the error lies, or 0 when the error
 * belongs to the whole expression.
 */
public class ParseException extends Exception {
    private int m_line;
    private int m_column;

    /**
     * Line and column are stored as given, with no check; pass 0 for both when the error concerns
     * the whole expression.
     */
    public ParseException(String message, int line, int column) {
        super(message);
        m_line = line;
        m_column = column;
    }

    public int getLine() {
        return m_line;
    }

    public int getColumn() {
        return m_column;
    }
}
