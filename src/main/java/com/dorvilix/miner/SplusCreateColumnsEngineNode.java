/*
 * Turns a create-columns node's properties into the text of a function, which is handed to the
 * transform proc. The function binds the inputs to evalData and evaluates each stored expression
 * string against it. Each result is repeated to the row count of the first input and stored under
 * its new column name, optionally after the first input's columns. getParseErrors checks each
 * expression separately and gathers readable messages.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import com.dorvilix.splus.util.StringUtilities;

import java.util.Vector;

public class SplusCreateColumnsEngineNode extends CreateColumnsEngineNode {
    /**
     * With fewer than two inputs, ("d","x",1) gives "d <- x$in1;\n ". With two inputs it gives "d
     * <- list(in1=x$in1, in2=x$in2);\n ".
     */
    public static String getEvalDataExpr(String outVar,String inVar,int numInputs){
        StringBuffer expr = new StringBuffer();
        if(numInputs<2){
            expr.append(outVar + " <- " + inVar + "$in1;\n ");
        } else {
            expr.append(outVar + " <- list(");
            for(int i=0;i<numInputs;i++){
                if(i>0){
                    expr.append(", ");
                }
                expr.append("in" + (i+1) + "=" + inVar + "$in" + (i+1));
            }
            expr.append(");\n ");
        }
        return expr.toString();
    }
    public CNKProc procCreate() throws Exception {
        CNKProcSplusTransform proc = getNetworkManager().createSplusProc();
        printColumnInfo();
        return proc;
    }
    public void procSetProperties(CNKProc proc) {
        CNKProcSplusTransform xform = (CNKProcSplusTransform) proc;
        XTProps props = getNodeProperties();

        boolean copyInput = getCopyFirstInputColumns(props);

        // Assembles the whole function as one string. The column names and expression texts become
        // quoted string literals, and the expressions are parsed only when the function runs.
        StringBuffer splusExpr = new StringBuffer("function(x) { \n");
        splusExpr.append(getEvalDataExpr("evalData",
                                         "x",
                                         getNumInputs()));

        Vector newColumnNames = getCalcColumnNames(props);
        Vector newExpressions = getCalcExpressions(props);

        splusExpr.append("newNames <- c(");
        for(int i=0; i < newColumnNames.size(); i++) {
            String colName = (String)newColumnNames.get(i);
            // Escaping keeps quotes and special characters in a name from ending the string
            // literal early.
            splusExpr.append("\"" + StringUtilities.escapeSpecialCharacters(colName) + "\",");
        }

        splusExpr.append(");\n newExprs <- c(");
        for(int i=0; i < newExpressions.size(); i++) {
            String expr = (String) newExpressions.get(i);
            splusExpr.append("\"" + StringUtilities.escapeSpecialCharacters(expr) + "\",");
        }
        splusExpr.append("); \n ");


        // When input columns are copied, out starts as the first input's columns, and new columns
        // are added or replaced by name.
        if(copyInput)
            splusExpr.append("out <- c(x$in1); \n ");
        else
            splusExpr.append("out <- list(); \n ");
        splusExpr.append("for (i in seq(along=newExprs)) { \n ");

        splusExpr.append("one.col <- eval(parse(text = newExprs[i]), local=evalData);\n ");
        // Repeating to nrow turns a single value into a full column; a constant 0 over 5 rows
        // becomes five zeros.
        splusExpr.append("one.col <- rep(one.col, len=nrow(x$in1));\n ");
        splusExpr.append("out[[newNames[i]]] <- one.col };\n ");
        // check.names=F keeps the column names exactly as given. stringsAsFactors=F keeps text
        // columns as strings.
        splusExpr.append("\n return(list(out1=data.frame(out, check.names=F, stringsAsFactors=F))) }\n");
        String strExpr = splusExpr.toString();
        xform.setUseComplexTransform(true);
        xform.setTransform(strExpr);
    }
    public String getParseErrors(XTProps props) {
        StringBuffer errorBuf = new StringBuffer();
        // Without the licence, no expression is checked at all.
        if(!getNetworkManager().isSplusLicensed()) {
            return "S-PLUS Library not installed.  Cannot parse expression.";
        }
        Vector newColumnNames = getCalcColumnNames(props);
        Vector exprs = getCalcExpressions(props);
        for (int i = 0; i < exprs.size(); i++) {
            // Reads the name at each expression's index, so it relies on there being at least as
            // many names as expressions.
            String newColName = (String) newColumnNames.get(i);
            String expr = (String) exprs.get(i);
            String parseResult = MinerApp.splusParseTest(expr);
            // "complete" means the expression parsed, and "partial" means it is unfinished. Any
            // other reply is shown as the error text, with a blank line between messages.
            if(!parseResult.equals("complete")) {
                if(errorBuf.length() > 0) errorBuf.append("\n\n");
                errorBuf.append("Error parsing expression to compute: " + newColName + "\n\t");
                if(parseResult.equals("partial")) {
                    errorBuf.append("Expression is incomplete.");
                } else {
                    errorBuf.append(parseResult);
                }
            }
        }
        return errorBuf.toString();
    }
    
    public InputRequirements getInputRequirements(int inputNum) {
        return InputRequirements.getMinRequirements();
    }
}
