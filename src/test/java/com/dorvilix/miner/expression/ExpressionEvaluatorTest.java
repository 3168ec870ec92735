/*
 * Checks that ExpressionEvaluator refuses three faulty logical expressions at the right stage. A
 * syntax error fails constructParseTree, while an unknown column and a numeric result both pass
 * parsing and then fail constructEvalTree. Each case gives a formatted error naming the column of
 * the fault.
 */
package com.dorvilix.miner.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvilix.miner.XTMetaData;

import org.junit.Test;

/**
 * Parsing as the Filter Rows and Split nodes do it (expression type 3, logical), against the
 * metadata of an input with a numeric "age" and a categorical "sex" column.
 */
public class ExpressionEvaluatorTest {

    /**
     * This only configures the evaluator with the expression, the type and one input's metadata.
     * Each test then calls constructParseTree and, if that succeeds, constructEvalTree.
     */
    private ExpressionEvaluator parse(String expr) throws Exception {
        XTMetaData md = new XTMetaData();
        md.appendContinousDataField("age");
        md.appendCategoricalDataField("sex", new String[] { "F", "M" });
        ExpressionEvaluator eval = new ExpressionEvaluator();
        eval.setExpressionString(expr);
        eval.setExpressionType(3);
        eval.setDataSourceMetaData(new XTMetaData[] { md });
        return eval;
    }

    @Test
    public void syntaxErrorIsRefusedWithPlaceOfError() throws Exception {
        ExpressionEvaluator eval = parse("age > 30 & & sex == \"F\"");
        assertFalse(eval.constructParseTree());
        String[] lines = eval.getFormattedError().split("\n");
        // Columns count from 1, and the second & is the twelfth character of the expression.
        assertEquals("Error at column 12: unexpected \"&\"", lines[0]);
        assertEquals("age > 30 & & sex == \"F\"", lines[1]);
        // The caret line has eleven spaces, which puts the ^ under that twelfth character.
        assertEquals("           ^", lines[2]);
    }

    @Test
    public void unknownColumnNameIsRefused() throws Exception {
        ExpressionEvaluator eval = parse("age > 30 & sexx == \"F\"");
        // The misspelt name gets through parsing; building the evaluation tree finds it missing
        // from the metadata. sexx starts at column 12.
        assertTrue(eval.constructParseTree());
        assertFalse(eval.constructEvalTree());
        assertTrue(eval.getFormattedError(),
                   eval.getFormattedError().startsWith("Error at column 12: unknown column name \"sexx\""));
    }

    @Test
    public void nonLogicalQualifierIsRefused() throws Exception {
        ExpressionEvaluator eval = parse("age + 30");
        // "age + 30" is well formed, so only the type check made while building the evaluation
        // tree refuses it.
        assertTrue(eval.constructParseTree());
        assertFalse(eval.constructEvalTree());
        assertTrue(eval.getFormattedError(),
                   eval.getFormattedError().contains("gives a number value where a logical value is needed"));
    }
}
