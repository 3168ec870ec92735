package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import com.dorvilix.splus.util.StringUtilities;

/**
 * An engine node that uses S-Plus to split rows by a qualifier expression.
 */
public class SplusSplitEngineNode extends EngineNode {
  /**
   * Key under which the dialog stores the qualifier and the engine reads it.
   */
  public static String TEST_EXPRESSION_ATTRIBUTE_TAG = "testExpression";
  
  /**
   * Create scripted transform proc.  Remaining properties
   * need to be set from properties.
   * @return the transform proc.
   * @throws Exception if error creating.
   */
  public CNKProc procCreate() throws Exception {
    CNKProcSplusTransform proc = getNetworkManager().createSplusProc();
    return proc;
  }
  
  /**
   * Set remaining proc information from properties.
   * @param proc the proc (result of 'procCreate').
   */
  public void procSetProperties(CNKProc proc) {
    CNKProcSplusTransform xform = (CNKProcSplusTransform) proc;
    XTProps props = getNodeProperties();
    String testExpression = StringUtilities.escapeSpecialCharacters(
      props.getValue(TEST_EXPRESSION_ATTRIBUTE_TAG, "").replace('\n', ' '));
    StringBuilder splusExpr = new StringBuilder();
    splusExpr.append("function(x){");

    int numInputs = this.getNumInputs();
    // get appropriate data expr
    splusExpr.append(SplusCreateColumnsEngineNode.getEvalDataExpr("evalData", "x", 
      numInputs));
    
    // The qualifier is evaluated against the input columns and recycled to one flag per row of
    // in1; NA counts as false, so such rows go to out2. out1 gets rows where it is true, out2 the
    // rest; drop=F keeps single-row or single-column results as data frames.
    splusExpr.append("flag <- F;").append("flag <- eval(parse(text=\"").append(
      testExpression).append("\"), local=evalData);").append(
      "flag <- as.logical(flag);").append("flag <- rep(flag,len=nrow(x$in1));").
      append("flag[is.na(flag)] <- F;").append("return(list(out1=x$in1[flag, ," +
      " drop=F],").append(" out2=x$in1[!flag, , drop=F]))}");

    // The function returns a list of two outputs, so the complex transform mode is used.
    xform.setUseComplexTransform(true);
    xform.setTransform(splusExpr.toString());
  }

  public InputRequirements getInputRequirements
    (int inputNum) {
    return InputRequirements.getMinRequirements();
  }

  /**
   * Get any parsing errors for the current values of the node properties.
   * @param props the XTProps for this node.
   * @return error string.
   */
  public String getParseErrors(XTProps props) {
    if (!getNetworkManager().isSplusLicensed()) {
      return "S-PLUS Library not installed.  Cannot parse expression.";
    }

    String testExpression =
      props.getValue(SplusSplitEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, "");
    String parseResult = MinerApp.splusParseTest(testExpression);
    // "complete" means it parsed, "partial" means more input is needed, and any other result is
    // returned as the error text.
    if (!parseResult.equals("complete")) {
      if (parseResult.equals("partial")) {
        return "Expression is incomplete.";
      }
      else {
        return parseResult;
      }
    }
    else {
      return "";
    }
  }
}
