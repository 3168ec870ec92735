package com.dorvilix.miner.expression;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.miner.WorksheetPropertiesManager;
import com.dorvilix.miner.XTMetaData;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Parses an expression over the columns of a node's first input and evaluates it row by row.
 * Used by the Filter Rows, Split and Create Columns nodes.
 * <p>
 * Life cycle: setExpressionString, setExpressionType, setDataSourceMetaData,
 * setWorksheetPropertiesManager (and for Create Columns setNewColumnHash), then
 * constructParseTree and constructEvalTree; on failure getFormattedError tells why. To evaluate:
 * beginEval once, then per chunk beginChunk, per row setDataSourceRow / updatePrevData /
 * evalTo..., then endChunk, hasEvalErrors / getEvalErrors; cleanup at the end.
 * <p>
 * Values are numbers (doubles), strings (categorical and string columns), dates and logicals.
 * Each may be NA, with the NA conventions of CNKObj: NaN for numbers, CNKObj.getStringNA() (or
 * null) for strings, CNKObj.getTimeDateNA() for dates, and LogicalValue.NA for logicals.
 * Arithmetic and comparisons give NA when an operand is NA; "&amp;" and "|" use three-valued
 * logic (FALSE &amp; NA is FALSE, TRUE | NA is TRUE).
 * <p>
 * An identifier names a column of the first input and reads its value in the current row. The
 * one function, getNew(name), reads the value just computed for the current row by another
 * Create Columns expression (the node evaluates the referenced columns first).
 */
public class ExpressionEvaluator implements ExpressionParserTreeConstants {

    /**
     * The value of a logical expression: true, false or NA.
     */
    public enum LogicalValue { TRUE, FALSE, NA }

    /**
     * NA is neither true nor false: a row whose value is NA fails both isLogicalTrue and
     * isLogicalFalse.
     */
    public static boolean isLogicalTrue(LogicalValue val) {
        return val == LogicalValue.TRUE;
    }

    public static boolean isLogicalFalse(LogicalValue val) {
        return val == LogicalValue.FALSE;
    }

    public static boolean isLogicalNA(LogicalValue val) {
        return val == LogicalValue.NA;
    }

    // value types; the first three are also the expression type codes the nodes pass to
    // setExpressionType (0 = number, 1 = string, 2 = date/time, 3 = logical)
    private static final int TYPE_DOUBLE = 0;
    private static final int TYPE_STRING = 1;
    private static final int TYPE_DATE = 2;
    private static final int TYPE_LOGICAL = 3;

    /**
     * Indexed by type code; keep it in step with the TYPE_ constants.
     */
    private static final String[] TYPE_NAMES = { "number", "string", "date", "logical" };

    private static final String GET_NEW_FUNCTION = "getNew";

    private String m_expressionString = "";
    private int m_expressionType = TYPE_DOUBLE;
    private XTMetaData[] m_dataSourceMetaData = null;
    private WorksheetPropertiesManager m_worksheetPropertiesManager = null;
    // name of each column being computed -> its type code (Integer) while parsing, then -> its
    // ExpressionEvaluator for evaluation (Create Columns sets the hash twice)
    private Hashtable m_newColumnHash = null;

    private SimpleNode m_parseTree = null;
    private EvalNode m_evalTree = null;
    private ParseException m_error = null;
    private Vector m_referencedNames = new Vector();
    private Vector m_columnNodes = new Vector();

    private CNKProcJavaTransform m_proc = null;
    private Random m_random = null;
    private long m_chunkPosition = 0;
    private int m_chunkRows = 0;
    private int m_row = 0;
    private Vector m_evalErrors = new Vector();

    // the last value computed, read by getNew() of other expressions
    private double m_lastDouble = CNKObj.getDoubleNA();
    private String m_lastString = CNKObj.getStringNA();
    private long m_lastDateTime = CNKObj.getTimeDateNA();

    public ExpressionEvaluator() {
    }

    public void setExpressionString(String expr) {
        // null is stored as an empty string, so the parser and getFormattedError never see null.
        m_expressionString = (expr == null) ? "" : expr;
    }

    /**
     * @param type 0 = number, 1 = string, 2 = date/time, 3 = logical
     */
    public void setExpressionType(int type) {
        // Not checked here; constructEvalTree compares it with the type of the built tree.
        m_expressionType = type;
    }

    public void setDataSourceMetaData(XTMetaData[] md) {
        m_dataSourceMetaData = md;
    }

    public void setWorksheetPropertiesManager(WorksheetPropertiesManager wpm) {
        m_worksheetPropertiesManager = wpm;
    }

    public void setNewColumnHash(Hashtable hash) {
        m_newColumnHash = hash;
    }

    /**
     * Parses the expression string. On failure getFormattedError gives the reason.
     */
    public boolean constructParseTree() {
        // Everything is cleared first, so a failed parse never leaves an earlier tree to evaluate.
        m_parseTree = null;
        m_evalTree = null;
        m_error = null;
        try {
            m_parseTree = new ExpressionParser(m_expressionString).parse();
            return true;
        } catch (ParseException ex) {
            m_error = ex;
            return false;
        }
    }

    /**
     * Resolves column names and functions, checks the value types and builds the tree that is
     * evaluated. On failure getFormattedError gives the reason.
     */
    public boolean constructEvalTree() {
        m_evalTree = null;
        // Fresh lists, so names and columns from an earlier build don't linger and beginChunk
        // fetches only this tree's columns.
        m_referencedNames = new Vector();
        m_columnNodes = new Vector();
        // Returns false without an error of its own; getFormattedError then shows the parse error,
        // if there was one.
        if (m_parseTree == null)
            return false;
        try {
            // The expression is the first child of the parse tree's root.
            SimpleNode root = m_parseTree.getChild(0);
            EvalNode tree = build(root);
            // The whole expression must give the type the node needs; for instance a logical is
            // required where a number expression like "a + 1" is rejected.
            if (tree.m_type != m_expressionType)
                throw new ParseException("the expression gives a " + TYPE_NAMES[tree.m_type]
                                         + " value where a " + TYPE_NAMES[m_expressionType]
                                         + " value is needed",
                                         root.getLine(), root.getColumn());
            m_evalTree = tree;
            return true;
        } catch (ParseException ex) {
            m_error = ex;
            return false;
        }
    }

    /**
     * Describes the last parse error: the message with its place, then the line of the
     * expression holding the error with a caret under the place. Empty when there is no error.
     */
    public String getFormattedError() {
        if (m_error == null)
            return "";
        int line = m_error.getLine();
        int column = m_error.getColumn();
        // No position known: the message alone.
        if (line < 1)
            return "Error: " + m_error.getMessage();
        // The -1 keeps trailing empty strings: "a\n" splits into "a" and "", so an error on the
        // empty last line still finds its line.
        String[] lines = m_expressionString.split("\n", -1);
        StringBuffer buf = new StringBuffer();
        buf.append("Error");
        if (lines.length > 1)
            buf.append(" at line ").append(line).append(", column ").append(column);
        else
            buf.append(" at column ").append(column);
        buf.append(": ").append(m_error.getMessage());
        // A line beyond the text gets no excerpt.
        if (line <= lines.length) {
            String text = lines[line - 1];
            buf.append("\n").append(text).append("\n");
            // Columns are 1-based; padding copies tabs so the caret lines up. For "\tx+" at column
            // 3 the pad is a tab and a space, putting the caret under "+".
            for (int i = 1; i < column; i++)
                buf.append(i <= text.length() && text.charAt(i - 1) == '\t' ? '\t' : ' ');
            buf.append('^');
        }
        return buf.toString();
    }

    /**
     * The names of the computed columns that the expression reads with getNew().
     */
    public Vector getReferencedNames() {
        // A copy, so callers can't change the evaluator's list.
        return (Vector)m_referencedNames.clone();
    }

    /**
     * No function of the language reads the input's summary statistics.
     */
    public boolean needsDataSummary() {
        return false;
    }

    /**
     * No function of the language reads rows after the current one, so no rows need to be
     * held back at the end of a chunk.
     */
    public int getMaxNext() {
        return 0;
    }

    /**
     * The widest string the expression can give, for sizing a new string column; 0 for
     * expressions that do not give strings.
     */
    public int estimateMaxStringWidth() {
        if (m_evalTree == null || m_evalTree.m_type != TYPE_STRING)
            return 0;
        return m_evalTree.estimateWidth();
    }

    //
    // evaluation
    //

    public void beginEval(CNKProcJavaTransform proc, Random random) {
        m_proc = proc;
        m_random = random;
        // Errors start empty for each evaluation run.
        m_evalErrors = new Vector();
    }

    /**
     * Starts a chunk of the first input; fetches the data of the referenced columns.
     *
     * @param position absolute row number of the chunk's first row
     * @param rows the number of rows that will be evaluated
     */
    public void beginChunk(long position, int rows) {
        m_chunkPosition = position;
        m_chunkRows = rows;
        m_row = 0;
        // Errors are collected per chunk.
        m_evalErrors = new Vector();
        // Each column's array belongs to this chunk, so it is fetched again for every chunk.
        for (int i = 0; i < m_columnNodes.size(); i++)
            ((ColumnNode)m_columnNodes.get(i)).fetch();
    }

    public void setDataSourceRow(int row) {
        // A 0-based row within the chunk; it indexes the fetched arrays, so it must be below the
        // rows passed to beginChunk.
        m_row = row;
    }

    /**
     * Called before each row is evaluated. No function of the language reads earlier rows, so
     * there is nothing to carry from row to row.
     */
    public void updatePrevData(int row, int rows, int rowsAvailable) {
    }

    public void endChunk() {
        // the chunk's column arrays are dropped, so no reference to them outlives the chunk
        for (int i = 0; i < m_columnNodes.size(); i++)
            ((ColumnNode)m_columnNodes.get(i)).m_data = null;
    }

    public boolean hasEvalErrors() {
        return m_evalErrors.size() > 0;
    }

    /**
     * The errors met while evaluating the current chunk, as Strings, each listed once.
     */
    public Vector getEvalErrors() {
        // The live list; beginChunk replaces it, so a reference kept by a caller holds only the
        // earlier chunk's errors.
        return m_evalErrors;
    }

    public void cleanup() {
        // After cleanup, column reads give NA with an error until the next beginChunk, and getNew
        // always does.
        endChunk();
        m_proc = null;
        m_random = null;
        m_newColumnHash = null;
        m_dataSourceMetaData = null;
        m_worksheetPropertiesManager = null;
    }

    public LogicalValue evalToLogical() {
        return m_evalTree.evalLogical();
    }

    public double evalToDouble() {
        // Kept for getNew readers, which must be evaluated after this expression for the same row.
        m_lastDouble = m_evalTree.evalDouble();
        return m_lastDouble;
    }

    public String evalToString() {
        String val = m_evalTree.evalString();
        // Every NA form, null included, is stored and returned as the one NA string, so getNew
        // readers see a single NA.
        m_lastString = CNKObj.isStringNA(val) ? CNKObj.getStringNA() : val;
        return m_lastString;
    }

    public long evalToDateTime() {
        m_lastDateTime = m_evalTree.evalDate();
        return m_lastDateTime;
    }

    private void addEvalError(String err) {
        // Each message is listed once per chunk, however many rows hit it.
        if (!m_evalErrors.contains(err))
            m_evalErrors.add(err);
    }

    //
    // building the evaluation tree
    //

    private EvalNode build(SimpleNode node) throws ParseException {
        switch (node.getId()) {
        case JJTDOUBLECONSTANT:
            return new DoubleConstantNode(Double.parseDouble(node.getImage()));
        case JJTSTRINGCONSTANT:
            return new StringConstantNode(node.getImage());
        case JJTIDENTIFIER:
            return buildColumn(node);
        case JJTFUNCTION:
            return buildFunction(node);
        case JJTUNARYOP: {
            EvalNode arg = build(node.getChild(0));
            requireType(arg, TYPE_DOUBLE, node);
            // Unary plus builds no node of its own; the operand stands for itself.
            if (node.getImage().equals("+"))
                return arg;
            return new NegateNode(arg);
        }
        case JJTPLUS:
        case JJTMINUS:
        case JJTTIMES:
        case JJTDIVIDE:
        case JJTREMAINDER:
        case JJTEXPONENTIATION: {
            EvalNode left = build(node.getChild(0));
            EvalNode right = build(node.getChild(1));
            requireType(left, TYPE_DOUBLE, node);
            requireType(right, TYPE_DOUBLE, node);
            // All six operators share one node class, which chooses the operation by parse node
            // id.
            return new ArithmeticNode(node.getId(), left, right);
        }
        case JJTEQ:
        case JJTNE:
        case JJTGT:
        case JJTLT:
        case JJTLE:
        case JJTGE: {
            EvalNode left = build(node.getChild(0));
            EvalNode right = build(node.getChild(1));
            // No conversion between types: comparing a number with a string is rejected when
            // building, not when evaluating.
            if (left.m_type != right.m_type)
                throw new ParseException("can't compare a " + TYPE_NAMES[left.m_type]
                                         + " with a " + TYPE_NAMES[right.m_type],
                                         node.getLine(), node.getColumn());
            // Logicals have no order, so only equality tests are allowed.
            if (left.m_type == TYPE_LOGICAL && node.getId() != JJTEQ && node.getId() != JJTNE)
                throw new ParseException("logical values can only be compared with == and !=",
                                         node.getLine(), node.getColumn());
            return new CompareNode(node.getId(), left, right);
        }
        case JJTAND:
        case JJTOR: {
            EvalNode left = build(node.getChild(0));
            EvalNode right = build(node.getChild(1));
            requireType(left, TYPE_LOGICAL, node);
            requireType(right, TYPE_LOGICAL, node);
            return new AndOrNode(node.getId() == JJTAND, left, right);
        }
        case JJTNOT: {
            EvalNode arg = build(node.getChild(0));
            requireType(arg, TYPE_LOGICAL, node);
            return new NotNode(arg);
        }
        default:
            throw new ParseException("unexpected " + node, node.getLine(), node.getColumn());
        }
    }

    private void requireType(EvalNode arg, int type, SimpleNode op) throws ParseException {
        if (arg.m_type != type)
            throw new ParseException("\"" + op.getImage() + "\" needs a " + TYPE_NAMES[type]
                                     + " operand, not a " + TYPE_NAMES[arg.m_type],
                                     op.getLine(), op.getColumn());
    }

    private EvalNode buildColumn(SimpleNode node) throws ParseException {
        String name = node.getImage();
        // Only the first input's columns can be named; with no metadata every identifier is
        // unknown.
        XTMetaData md = (m_dataSourceMetaData == null || m_dataSourceMetaData.length < 1)
            ? null : m_dataSourceMetaData[0];
        int colNum = (md == null) ? -1 : md.nameToOrdinal(name);
        if (colNum < 0)
            throw new ParseException("unknown column name \"" + name + "\"",
                                     node.getLine(), node.getColumn());
        int type;
        // Categorical and string columns both read as strings.
        if (md.isContinuousColumn(colNum))
            type = TYPE_DOUBLE;
        else if (md.isCategoricalColumn(colNum) || md.isStringColumn(colNum))
            type = TYPE_STRING;
        else if (md.isDateTimeColumn(colNum))
            type = TYPE_DATE;
        else
            throw new ParseException("column \"" + name + "\" holds objects, which can't be used"
                                     + " in an expression", node.getLine(), node.getColumn());
        ColumnNode col = new ColumnNode(name, colNum, type);
        if (type == TYPE_STRING) {
            // A categorical column is as wide as its longest level: levels "low" and "medium" give
            // 6.
            if (md.isCategoricalColumn(colNum)) {
                Vector levels = md.getCategoricalDataFieldLevels(name);
                for (int i = 0; i < levels.size(); i++)
                    col.m_width = Math.max(col.m_width, ((String)levels.get(i)).length());
            } else {
                col.m_width = md.getStringDataFieldWidth(colNum);
            }
        }
        // Registered so beginChunk fetches its data. A column named twice gets two nodes and is
        // fetched twice.
        m_columnNodes.add(col);
        return col;
    }

    private EvalNode buildFunction(SimpleNode node) throws ParseException {
        String name = node.getImage();
        // The argument list is the function node's second child.
        SimpleNode args = node.getChild(1);
        if (!name.equals(GET_NEW_FUNCTION))
            throw new ParseException("unknown function \"" + name + "\"",
                                     node.getLine(), node.getColumn());
        // getNew(name): the argument names a column being computed, written as a string or as
        // a plain name
        SimpleNode arg = (args.getNumChildren() == 1) ? args.getChild(0) : null;
        if (arg == null || (arg.getId() != JJTSTRINGCONSTANT && arg.getId() != JJTIDENTIFIER))
            throw new ParseException(GET_NEW_FUNCTION + "() takes one argument, the name of a"
                                     + " column being created", node.getLine(), node.getColumn());
        // The identifier form is taken as a name only; it is not looked up among the input's
        // columns.
        String colName = arg.getImage();
        Object entry = (m_newColumnHash == null) ? null : m_newColumnHash.get(colName);
        int type;
        // The hash holds the type code while parsing and the column's evaluator afterwards; either
        // gives the type.
        if (entry instanceof Integer)
            type = ((Integer)entry).intValue();
        else if (entry instanceof ExpressionEvaluator)
            type = ((ExpressionEvaluator)entry).m_expressionType;
        else
            throw new ParseException(GET_NEW_FUNCTION + "(): \"" + colName
                                     + "\" is not a column being created",
                                     arg.getLine(), arg.getColumn());
        // Each name is listed once, in order of first use.
        if (!m_referencedNames.contains(colName))
            m_referencedNames.add(colName);
        // The value is looked up in the hash at evaluation time, so that evaluator need not exist
        // yet.
        return new GetNewNode(colName, type);
    }

    //
    // evaluation tree nodes; each evaluates to the value of its type (m_type)
    //

    private static abstract class EvalNode {
        /**
         * The type checks in build make sure only the matching eval method is called, so the
         * throwing defaults below are never reached by a well-typed tree.
         */
        int m_type;

        EvalNode(int type) {
            m_type = type;
        }

        double evalDouble() {
            throw new IllegalStateException("not a number");
        }

        String evalString() {
            throw new IllegalStateException("not a string");
        }

        long evalDate() {
            throw new IllegalStateException("not a date");
        }

        LogicalValue evalLogical() {
            throw new IllegalStateException("not a logical");
        }

        /** widest string value, for string nodes */
        int estimateWidth() {
            return 0;
        }
    }

    private static class DoubleConstantNode extends EvalNode {
        private double m_value;

        DoubleConstantNode(double value) {
            super(TYPE_DOUBLE);
            m_value = value;
        }

        double evalDouble() {
            return m_value;
        }
    }

    private static class StringConstantNode extends EvalNode {
        private String m_value;

        StringConstantNode(String value) {
            super(TYPE_STRING);
            m_value = value;
        }

        String evalString() {
            return m_value;
        }

        int estimateWidth() {
            return m_value.length();
        }
    }

    /**
     * A column of the first input, read in the current row.
     */
    private class ColumnNode extends EvalNode {
        String m_name;
        int m_colNum;
        int m_width = 0;
        /**
         * double[], String[] or long[] by m_type, for the current chunk only; null outside a
         * chunk.
         */
        Object m_data = null;

        ColumnNode(String name, int colNum, int type) {
            super(type);
            m_name = name;
            m_colNum = colNum;
        }

        void fetch() {
            m_data = null;
            // Before beginEval there is no data, so each read gives NA plus an error.
            if (m_proc == null)
                return;
            switch (m_type) {
            case TYPE_DOUBLE:
                m_data = m_proc.getChunkInputColumnDoubles(0, m_colNum);
                break;
            case TYPE_STRING:
                m_data = m_proc.getChunkInputColumnStrings(0, m_colNum);
                break;
            // Only number, string and date columns are built, so the remaining case is a date
            // column.
            default:
                m_data = m_proc.getChunkInputColumnDateTimes(0, m_colNum);
                break;
            }
        }

        private boolean available() {
            if (m_data != null)
                return true;
            // Recorded through addEvalError, so it is listed once per chunk.
            addEvalError("can't read the data of column \"" + m_name + "\"");
            return false;
        }

        double evalDouble() {
            return available() ? ((double[])m_data)[m_row] : CNKObj.getDoubleNA();
        }

        String evalString() {
            return available() ? ((String[])m_data)[m_row] : CNKObj.getStringNA();
        }

        long evalDate() {
            return available() ? ((long[])m_data)[m_row] : CNKObj.getTimeDateNA();
        }

        int estimateWidth() {
            return m_width;
        }
    }

    /**
     * getNew(name): the value the expression computing the named column gave for this row.
     */
    private class GetNewNode extends EvalNode {
        String m_name;

        GetNewNode(String name, int type) {
            super(type);
            m_name = name;
        }

        private ExpressionEvaluator source() {
            // Looked up at each evaluation, so the hash may be replaced between parsing and
            // evaluation.
            Object entry = (m_newColumnHash == null) ? null : m_newColumnHash.get(m_name);
            if (entry instanceof ExpressionEvaluator)
                return (ExpressionEvaluator)entry;
            addEvalError(GET_NEW_FUNCTION + "(): no value computed for \"" + m_name + "\"");
            return null;
        }

        double evalDouble() {
            ExpressionEvaluator src = source();
            // The source's value for this row only if it has already been evaluated for this row;
            // otherwise its previous row's value, or NA at the start.
            return src == null ? CNKObj.getDoubleNA() : src.m_lastDouble;
        }

        String evalString() {
            ExpressionEvaluator src = source();
            return src == null ? CNKObj.getStringNA() : src.m_lastString;
        }

        long evalDate() {
            ExpressionEvaluator src = source();
            return src == null ? CNKObj.getTimeDateNA() : src.m_lastDateTime;
        }

        int estimateWidth() {
            Object entry = (m_newColumnHash == null) ? null : m_newColumnHash.get(m_name);
            if (entry instanceof ExpressionEvaluator)
                return ((ExpressionEvaluator)entry).estimateMaxStringWidth();
            return 0;
        }
    }

    private static class NegateNode extends EvalNode {
        private EvalNode m_arg;

        NegateNode(EvalNode arg) {
            super(TYPE_DOUBLE);
            m_arg = arg;
        }

        double evalDouble() {
            return -m_arg.evalDouble();
        }
    }

    private static class ArithmeticNode extends EvalNode {
        private int m_op;
        private EvalNode m_left;
        private EvalNode m_right;

        ArithmeticNode(int op, EvalNode left, EvalNode right) {
            super(TYPE_DOUBLE);
            m_op = op;
            m_left = left;
            m_right = right;
        }

        double evalDouble() {
            // Both operands are evaluated even when the first is NA, so errors from both sides are
            // recorded.
            double a = m_left.evalDouble();
            double b = m_right.evalDouble();
            if (CNKObj.isDoubleNA(a) || CNKObj.isDoubleNA(b))
                return CNKObj.getDoubleNA();
            switch (m_op) {
            case JJTPLUS: return a + b;
            case JJTMINUS: return a - b;
            case JJTTIMES: return a * b;
            // IEEE rules: 1 / 0 is Infinity, 0 / 0 is NaN.
            case JJTDIVIDE: return a / b;
            // Java's remainder takes the dividend's sign: -7 % 3 is -1.
            case JJTREMAINDER: return a % b;
            default: return Math.pow(a, b);
            }
        }
    }

    private static class CompareNode extends EvalNode {
        private int m_op;
        private EvalNode m_left;
        private EvalNode m_right;

        CompareNode(int op, EvalNode left, EvalNode right) {
            super(TYPE_LOGICAL);
            m_op = op;
            m_left = left;
            m_right = right;
        }

        LogicalValue evalLogical() {
            int cmp;
            // build made both sides the same type, so the left side's type decides.
            switch (m_left.m_type) {
            case TYPE_DOUBLE: {
                double a = m_left.evalDouble();
                double b = m_right.evalDouble();
                if (CNKObj.isDoubleNA(a) || CNKObj.isDoubleNA(b))
                    return LogicalValue.NA;
                // Compared rather than subtracted, since a difference of long dates can overflow.
                cmp = (a < b) ? -1 : ((a > b) ? 1 : 0);
                break;
            }
            case TYPE_STRING: {
                String a = m_left.evalString();
                String b = m_right.evalString();
                if (CNKObj.isStringNA(a) || CNKObj.isStringNA(b))
                    return LogicalValue.NA;
                // compareTo orders by UTF-16 code units and is case-sensitive: "B" sorts before
                // "a".
                cmp = a.compareTo(b);
                break;
            }
            case TYPE_DATE: {
                long a = m_left.evalDate();
                long b = m_right.evalDate();
                if (CNKObj.isTimeDateNA(a) || CNKObj.isTimeDateNA(b))
                    return LogicalValue.NA;
                cmp = (a < b) ? -1 : ((a > b) ? 1 : 0);
                break;
            }
            default: {
                LogicalValue a = m_left.evalLogical();
                LogicalValue b = m_right.evalLogical();
                if (a == LogicalValue.NA || b == LogicalValue.NA)
                    return LogicalValue.NA;
                // Only == and != reach here, so any non-zero value for unequal serves.
                cmp = (a == b) ? 0 : 1;
                break;
            }
            }
            boolean result;
            switch (m_op) {
            case JJTEQ: result = cmp == 0; break;
            case JJTNE: result = cmp != 0; break;
            case JJTGT: result = cmp > 0; break;
            case JJTLT: result = cmp < 0; break;
            case JJTLE: result = cmp <= 0; break;
            default: result = cmp >= 0; break;
            }
            return result ? LogicalValue.TRUE : LogicalValue.FALSE;
        }
    }

    private static class AndOrNode extends EvalNode {
        private boolean m_isAnd;
        private EvalNode m_left;
        private EvalNode m_right;

        AndOrNode(boolean isAnd, EvalNode left, EvalNode right) {
            super(TYPE_LOGICAL);
            m_isAnd = isAnd;
            m_left = left;
            m_right = right;
        }

        LogicalValue evalLogical() {
            // the value that decides the result alone: FALSE for "&", TRUE for "|"
            LogicalValue decisive = m_isAnd ? LogicalValue.FALSE : LogicalValue.TRUE;
            LogicalValue a = m_left.evalLogical();
            // The right side is not evaluated when the left decides, so errors it would raise are
            // not recorded.
            if (a == decisive)
                return a;
            LogicalValue b = m_right.evalLogical();
            if (b == decisive)
                return b;
            // FALSE & NA is FALSE above, but TRUE & NA is NA; TRUE | NA is TRUE, FALSE | NA is NA.
            if (a == LogicalValue.NA || b == LogicalValue.NA)
                return LogicalValue.NA;
            // Both sides are equal and non-decisive here, so either one is the result.
            return a;
        }
    }

    private static class NotNode extends EvalNode {
        private EvalNode m_arg;

        NotNode(EvalNode arg) {
            super(TYPE_LOGICAL);
            m_arg = arg;
        }

        LogicalValue evalLogical() {
            LogicalValue a = m_arg.evalLogical();
            // The negation of NA stays NA.
            if (a == LogicalValue.NA)
                return a;
            return (a == LogicalValue.TRUE) ? LogicalValue.FALSE : LogicalValue.TRUE;
        }
    }
}
