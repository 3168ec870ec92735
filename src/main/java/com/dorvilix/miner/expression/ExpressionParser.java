/*
 * Turns expression text into a SimpleNode tree by pulling one look-ahead token at a time from a
 * hand-written tokenizer and descending through one method per precedence level. The current token
 * lives in the m_tok fields; parse methods test it with isSymbol or the kind, then advance with
 * nextToken, binary or expect. nextToken, scanNumber and scanString share m_pos, m_line and
 * m_lineStart, so token positions stay correct across multi-line strings. m_pos is never reset, so
 * a parser instance parses its text once. Every error is a ParseException carrying the current
 * token's line and column.
 */
package com.dorvilix.miner.expression;

/**
 * Recursive descent parser for the expression language. It builds a tree of SimpleNode with the
 * node kinds of ExpressionParserTreeConstants. Grammar, from the loosest binding to the tightest:
 *
 * <pre>
 * Start          := Or EOF
 * Or             := And ( ("|" | "||") And )*
 * And            := Not ( ("&amp;" | "&amp;&amp;") Not )*
 * Not            := "!" Not | Comparison
 * Comparison     := Additive ( ("==" | "!=" | "&gt;" | "&lt;" | "&lt;=" | "&gt;=") Additive )*
 * Additive       := Multiplicative ( ("+" | "-") Multiplicative )*
 * Multiplicative := Unary ( ("*" | "/" | "%" | "%%") Unary )*
 * Unary          := ("-" | "+") Unary | Exponentiation
 * Exponentiation := Primary ( "^" Unary )?          (right-associative: 2^3^2 is 2^(3^2))
 * Primary        := DoubleConstant | StringConstant | Identifier "(" FunctionArgs ")"
 *                 | Identifier | "(" Or ")"
 * FunctionArgs   := ( Or ( "," Or )* )?
 * </pre>
 *
 * Identifiers are letters, digits, "_" and ".", not starting with a digit. Strings are quoted
 * with " or ' and take backslash escapes. Numbers are decimal with an optional exponent.
 */
public class ExpressionParser implements ExpressionParserTreeConstants {

    /**
     * The token kinds that m_tokKind takes; T_EOF is the kind once the text is used up.
     */
    private static final int T_EOF = 0;
    private static final int T_NUMBER = 1;
    private static final int T_STRING = 2;
    private static final int T_IDENT = 3;
    private static final int T_SYMBOL = 4;

    private String m_text;
    /**
     * Index of the next unread character; m_line and m_lineStart, the index where the current line
     * begins, together give a 1-based column.
     */
    private int m_pos = 0;
    private int m_line = 1;
    private int m_lineStart = 0;

    // the current (look-ahead) token
    private int m_tokKind;
    /**
     * The token's value: for strings the unescaped content without quotes, otherwise the same as
     * m_tokText, the raw source slice used in error messages.
     */
    private String m_tokImage;
    private String m_tokText;
    private int m_tokLine;
    private int m_tokColumn;

    public ExpressionParser(String text) {
        // A null text is read as empty, so parse reports an empty expression instead of failing on
        // null.
        m_text = (text == null) ? "" : text;
    }

    /**
     * Parses the whole expression and returns its Start node.
     */
    public SimpleNode parse() throws ParseException {
        nextToken();
        SimpleNode start = new SimpleNode(JJTSTART, null, m_tokLine, m_tokColumn);
        // Text holding only whitespace also reaches here, because nextToken skips it before seeing
        // the end.
        if (m_tokKind == T_EOF)
            throw new ParseException("the expression is empty", m_tokLine, m_tokColumn);
        start.addChild(parseOr());
        // Leftover input such as the second number in "1 2" is still the look-ahead here and is
        // reported as unexpected.
        if (m_tokKind != T_EOF)
            throw unexpected();
        return start;
    }

    private SimpleNode parseOr() throws ParseException {
        SimpleNode left = parseAnd();
        // Both bar forms make the same OR node, and the loop nests to the left: a|b|c becomes
        // OR(OR(a,b),c).
        while (isSymbol("|") || isSymbol("||")) {
            left = binary(JJTOR, left);
            left.addChild(parseAnd());
        }
        return left;
    }

    private SimpleNode parseAnd() throws ParseException {
        SimpleNode left = parseNot();
        while (isSymbol("&") || isSymbol("&&")) {
            left = binary(JJTAND, left);
            left.addChild(parseNot());
        }
        return left;
    }

    private SimpleNode parseNot() throws ParseException {
        // The tokenizer reads "!=" as one symbol, so a != b never reaches this branch; !!a nests
        // two NOT nodes.
        if (isSymbol("!")) {
            SimpleNode node = new SimpleNode(JJTNOT, m_tokImage, m_tokLine, m_tokColumn);
            nextToken();
            node.addChild(parseNot());
            return node;
        }
        return parseComparison();
    }

    private SimpleNode parseComparison() throws ParseException {
        SimpleNode left = parseAdditive();
        while (true) {
            int id;
            // Chained comparisons nest to the left, so a<b<c becomes LT(LT(a,b),c).
            if (isSymbol("==")) id = JJTEQ;
            else if (isSymbol("!=")) id = JJTNE;
            else if (isSymbol(">")) id = JJTGT;
            else if (isSymbol("<")) id = JJTLT;
            else if (isSymbol("<=")) id = JJTLE;
            else if (isSymbol(">=")) id = JJTGE;
            else return left;
            left = binary(id, left);
            left.addChild(parseAdditive());
        }
    }

    private SimpleNode parseAdditive() throws ParseException {
        SimpleNode left = parseMultiplicative();
        while (true) {
            int id;
            if (isSymbol("+")) id = JJTPLUS;
            else if (isSymbol("-")) id = JJTMINUS;
            else return left;
            left = binary(id, left);
            left.addChild(parseMultiplicative());
        }
    }

    private SimpleNode parseMultiplicative() throws ParseException {
        SimpleNode left = parseUnary();
        while (true) {
            int id;
            // "%" and "%%" share the REMAINDER node, but binary stores the operator token as the
            // image, so the written form stays visible.
            if (isSymbol("*")) id = JJTTIMES;
            else if (isSymbol("/")) id = JJTDIVIDE;
            else if (isSymbol("%") || isSymbol("%%")) id = JJTREMAINDER;
            else return left;
            left = binary(id, left);
            left.addChild(parseUnary());
        }
    }

    private SimpleNode parseUnary() throws ParseException {
        // Sign binds looser than "^": -2^2 parses as UNARYOP(-, EXPONENTIATION(2,2)), since the
        // operand goes through parseExponentiation.
        if (isSymbol("-") || isSymbol("+")) {
            SimpleNode node = new SimpleNode(JJTUNARYOP, m_tokImage, m_tokLine, m_tokColumn);
            nextToken();
            node.addChild(parseUnary());
            return node;
        }
        return parseExponentiation();
    }

    private SimpleNode parseExponentiation() throws ParseException {
        SimpleNode base = parsePrimary();
        if (isSymbol("^")) {
            SimpleNode node = binary(JJTEXPONENTIATION, base);
            // the exponent is parsed as a Unary, which recurses into this method, so a^b^c
            // groups as a^(b^c), and a^-b is allowed
            node.addChild(parseUnary());
            return node;
        }
        return base;
    }

    private SimpleNode parsePrimary() throws ParseException {
        SimpleNode node;
        switch (m_tokKind) {
        case T_NUMBER:
            // The number is kept as its source text; nothing here converts it to a value.
            node = new SimpleNode(JJTDOUBLECONSTANT, m_tokImage, m_tokLine, m_tokColumn);
            nextToken();
            return node;
        case T_STRING:
            node = new SimpleNode(JJTSTRINGCONSTANT, m_tokImage, m_tokLine, m_tokColumn);
            nextToken();
            return node;
        case T_IDENT:
            node = new SimpleNode(JJTIDENTIFIER, m_tokImage, m_tokLine, m_tokColumn);
            nextToken();
            // Whitespace is skipped by the tokenizer, so "f (x)" is a call as well as "f(x)".
            if (!isSymbol("("))
                return node;
            // The call node repeats the name as its image, with the identifier as first child and
            // the argument list as second; for f() the list has no children.
            SimpleNode function = new SimpleNode(JJTFUNCTION, node.getImage(),
                                                 node.getLine(), node.getColumn());
            SimpleNode args = new SimpleNode(JJTFUNCTIONARGS, null, m_tokLine, m_tokColumn);
            function.addChild(node);
            function.addChild(args);
            nextToken();
            if (!isSymbol(")")) {
                // Each argument is a full Or expression, so only top-level commas split arguments.
                args.addChild(parseOr());
                while (isSymbol(",")) {
                    nextToken();
                    args.addChild(parseOr());
                }
            }
            expect(")");
            return function;
        default:
            if (isSymbol("(")) {
                nextToken();
                // Parentheses make no node of their own: (a) and a give the same tree.
                node = parseOr();
                expect(")");
                return node;
            }
            throw unexpected();
        }
    }

    /**
     * Must be called while the operator is the look-ahead: the new node takes its image and
     * position, gets the left operand as first child, and the operator is consumed so the caller
     * can add the right operand.
     */
    private SimpleNode binary(int id, SimpleNode left) throws ParseException {
        SimpleNode node = new SimpleNode(id, m_tokImage, m_tokLine, m_tokColumn);
        node.addChild(left);
        nextToken();
        return node;
    }

    private void expect(String symbol) throws ParseException {
        if (!isSymbol(symbol)) {
            // At the end of the text there is no token to quote, so the message names the missing
            // symbol instead.
            if (m_tokKind == T_EOF)
                throw new ParseException("missing \"" + symbol + "\" at the end of the expression",
                                         m_tokLine, m_tokColumn);
            throw new ParseException("expected \"" + symbol + "\" but found \"" + m_tokText + "\"",
                                     m_tokLine, m_tokColumn);
        }
        nextToken();
    }

    /**
     * Returns rather than throws so callers can write "throw unexpected()" and the compiler sees
     * the branch end.
     */
    private ParseException unexpected() {
        if (m_tokKind == T_EOF)
            return new ParseException("unexpected end of the expression", m_tokLine, m_tokColumn);
        return new ParseException("unexpected \"" + m_tokText + "\"", m_tokLine, m_tokColumn);
    }

    private boolean isSymbol(String symbol) {
        // Compares the whole token, so ">" does not match a ">=" token.
        return m_tokKind == T_SYMBOL && m_tokImage.equals(symbol);
    }

    //
    // tokenizer
    //

    private static final String[] SYMBOLS = {
        // two-character symbols come first so that they win over their one-character prefixes
        "||", "&&", "==", "!=", "<=", ">=", "%%",
        "|", "&", "!", "<", ">", "+", "-", "*", "/", "%", "^", "(", ")", ","
    };

    private void nextToken() throws ParseException {
        while (m_pos < m_text.length() && Character.isWhitespace(m_text.charAt(m_pos))) {
            if (m_text.charAt(m_pos) == '\n') {
                m_line++;
                m_lineStart = m_pos + 1;
            }
            m_pos++;
        }
        m_tokLine = m_line;
        m_tokColumn = m_pos - m_lineStart + 1;
        int start = m_pos;
        if (m_pos >= m_text.length()) {
            m_tokKind = T_EOF;
            m_tokImage = m_tokText = "";
            return;
        }
        char c = m_text.charAt(m_pos);
        // A dot followed by a digit starts a number such as .5; any other dot starts an
        // identifier.
        if (Character.isDigit(c) || (c == '.' && m_pos + 1 < m_text.length()
                                     && Character.isDigit(m_text.charAt(m_pos + 1)))) {
            scanNumber();
            m_tokKind = T_NUMBER;
            m_tokImage = m_tokText = m_text.substring(start, m_pos);
        } else if (Character.isLetter(c) || c == '_' || c == '.') {
            while (m_pos < m_text.length() && isIdentifierChar(m_text.charAt(m_pos)))
                m_pos++;
            m_tokKind = T_IDENT;
            m_tokImage = m_tokText = m_text.substring(start, m_pos);
        } else if (c == '"' || c == '\'') {
            m_tokKind = T_STRING;
            m_tokImage = scanString(c);
            m_tokText = m_text.substring(start, m_pos);
        } else {
            for (int i = 0; i < SYMBOLS.length; i++) {
                if (m_text.startsWith(SYMBOLS[i], m_pos)) {
                    m_pos += SYMBOLS[i].length();
                    m_tokKind = T_SYMBOL;
                    m_tokImage = m_tokText = SYMBOLS[i];
                    return;
                }
            }
            // Reached when no entry of SYMBOLS matches, for example on "$".
            throw new ParseException("unexpected character \"" + c + "\"", m_tokLine, m_tokColumn);
        }
    }

    private static boolean isIdentifierChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    /**
     * Accepts digits, an optional dot with optional digits (so "1." is a number), and an exponent
     * only when digits follow it. In "2e+x" no digit follows the sign, so m_pos stays at "e".
     */
    private void scanNumber() throws ParseException {
        int start = m_pos;
        int len = m_text.length();
        while (m_pos < len && Character.isDigit(m_text.charAt(m_pos)))
            m_pos++;
        if (m_pos < len && m_text.charAt(m_pos) == '.') {
            m_pos++;
            while (m_pos < len && Character.isDigit(m_text.charAt(m_pos)))
                m_pos++;
        }
        if (m_pos < len && (m_text.charAt(m_pos) == 'e' || m_text.charAt(m_pos) == 'E')) {
            int p = m_pos + 1;
            if (p < len && (m_text.charAt(p) == '+' || m_text.charAt(p) == '-'))
                p++;
            if (p < len && Character.isDigit(m_text.charAt(p))) {
                m_pos = p;
                while (m_pos < len && Character.isDigit(m_text.charAt(m_pos)))
                    m_pos++;
            }
        }
        // a number running straight into a name, such as 3abc, is refused here rather than
        // read as two tokens
        if (m_pos < len && isIdentifierChar(m_text.charAt(m_pos)))
            throw new ParseException("malformed number \"" + m_text.substring(start, m_pos + 1)
                                     + "\"", m_tokLine, m_tokColumn);
    }

    /**
     * Scans a quoted string starting at the quote character and returns its value.
     */
    private String scanString(char quote) throws ParseException {
        // \n, \t and \r become control characters; any other escaped character is kept as is, so
        // \" and \\ give a quote and a backslash.
        StringBuffer buf = new StringBuffer();
        m_pos++;
        while (m_pos < m_text.length()) {
            char c = m_text.charAt(m_pos++);
            if (c == quote)
                return buf.toString();
            // A backslash as the very last character fails the check, is appended as is, and the
            // loop ends with the not-closed error.
            if (c == '\\' && m_pos < m_text.length()) {
                c = m_text.charAt(m_pos++);
                switch (c) {
                case 'n': c = '\n'; break;
                case 't': c = '\t'; break;
                case 'r': c = '\r'; break;
                default: break;
                }
            } else if (c == '\n') {
                m_line++;
                // m_pos already points past the newline here, matching m_pos + 1 in nextToken.
                m_lineStart = m_pos;
            }
            buf.append(c);
        }
        // Reported at the opening quote, since m_tokLine and m_tokColumn were set before scanning
        // began.
        throw new ParseException("string constant is not closed", m_tokLine, m_tokColumn);
    }
}
