package com.dorvilix.miner.expression;

import java.util.Vector;

/**
 * A node of the expression parse tree. Its kind is one of the constants in
 * ExpressionParserTreeConstants; the image holds the operator, name or constant text, and
 * line/column give the position of its first token in the expression (both start at 1).
 */
public class SimpleNode implements ExpressionParserTreeConstants {
    private int m_id;
    private String m_image;
    private int m_line;
    private int m_column;
    /**
     * Children stay in the order they were added, and getChild(i) counts in that order from 0.
     */
    private Vector m_children = new Vector();

    public SimpleNode(int id, String image, int line, int column) {
        m_id = id;
        m_image = image;
        m_line = line;
        m_column = column;
    }

    public int getId() {
        return m_id;
    }

    public String getImage() {
        return m_image;
    }

    public int getLine() {
        return m_line;
    }

    public int getColumn() {
        return m_column;
    }

    public void addChild(SimpleNode child) {
        m_children.add(child);
    }

    public int getNumChildren() {
        return m_children.size();
    }

    public SimpleNode getChild(int i) {
        return (SimpleNode)m_children.get(i);
    }

    public String toString() {
        // m_id indexes jjtNodeName, so it must be one of the tree constants or this throws. A null
        // image prints the node kind alone.
        return jjtNodeName[m_id] + (m_image == null ? "" : "(" + m_image + ")");
    }
}
