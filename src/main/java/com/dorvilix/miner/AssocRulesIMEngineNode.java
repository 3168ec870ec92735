/*
 * Runs association-rule mining as a generated S-PLUS big-data script rather than a native
 * procedure. getTransformFunctionBody reads the same property keys and defaults as
 * AssocRulesEngineNode and writes them as arguments of one bd.assoc.rules call. That call is
 * wrapped in an execute function with one input and one output. Output metadata and row estimates
 * come from the same calculations as the native node, so both engines declare the same column
 * layout.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcSplusTransform;

import java.util.Vector;

public class AssocRulesIMEngineNode extends SplusScriptEngineNode {

  public static String SORT_ID_COLUMNS_TAG = "sortIdColumns";
  public static String PRESCAN_ITEMS_TAG = "prescanItems";

  public boolean isSampleRequired() {
    return false;
  }

  public boolean isBigdataScript() {
    return true;
  }

  /**
   * Writes a list of strings as an S-PLUS character vector, giving character(0) when empty and
   * c("a","b") otherwise. Embedded double quotes get a backslash, so a"b is written as "a\"b".
   */
  private void addStringVectorSplusCode(StringBuffer buf, Vector vec) {
    if (vec.size() < 1) {
      buf.append("character(0)");
      return;
    }
    else {
      buf.append("c(");
    }

    for (int i = 0; i < vec.size(); i++) {
      String str = (String)vec.get(i);
      if (str.indexOf("\"") >= 0) {
        str = str.replaceAll("\"", "\\\\\"");
      }
      if (i > 0) buf.append(",");
      buf.append("\"");
      buf.append(str);
      buf.append("\"");
    }
    buf.append(")");
  }

  /**
   * Create Transform SplusScript body.
   */
  public String getTransformFunctionBody() {

    // Works on a copy of the node properties, so reads here do not touch the node's own properties
    // object.
    XTProps props = (XTProps)getNodeProperties().copy();

    StringBuffer buf = new StringBuffer();
    buf.append("\nbd.internal.miner.execute.bigdata.script(IM=IM,");
    buf.append("num.inputs=1, num.outputs=1, user.fn=function(IM) {\n");
    // For a test call, the script returns only dynamic.outputs=T before mining runs.
    buf.append("if(IM$test) {return(list(dynamic.outputs=T))}\n");

    String inputFormat = props.getValue(AssocRulesEngineNode.INPUT_FORMAT_TAG, 
                                        AssocRulesEngineNode.INPUT_FORMAT_ITEM_LIST);
    Vector itemColumns = props.getSubProperties(AssocRulesEngineNode.ITEM_COLUMNS_TAG);
    Vector idColumns = props.getSubProperties(AssocRulesEngineNode.ID_COLUMNS_TAG);
    Vector sortedOutputColumns = props.getSubProperties(AssocRulesEngineNode.SORTEDOUTPUT_COLUMNS_TAG);
    double minSupport = props.getDouble(AssocRulesEngineNode.MIN_SUPPORT_TAG, 0.1);
    double minConfidence = props.getDouble(AssocRulesEngineNode.MIN_CONFIDENCE_TAG, 0.8);
    int maxRuleItems = props.getInt(AssocRulesEngineNode.MAX_RULE_ITEMS_TAG, 5);
    int minRuleItems = props.getInt(AssocRulesEngineNode.MIN_RULE_ITEMS_TAG, 1);
    boolean outputRuleStrings = props.getBoolean(AssocRulesEngineNode.OUTPUT_RULE_STRINGS_TAG, true);
    boolean outputRuleItems = props.getBoolean(AssocRulesEngineNode.OUTPUT_RULE_ITEMS_TAG, false);
    boolean outputRuleSizes = props.getBoolean(AssocRulesEngineNode.OUTPUT_RULE_SIZES_TAG, false);
    boolean outputMeasures = props.getBoolean(AssocRulesEngineNode.OUTPUT_MEASURES_TAG, true);
    boolean outputCounts = props.getBoolean(AssocRulesEngineNode.OUTPUT_COUNTS_TAG, false);
    props.getBoolean(AssocRulesEngineNode.DEBUG_TAG, false);
    boolean ruleSupportBoth = props.getBoolean(AssocRulesEngineNode.RULE_SUPPORT_BOTH_TAG, true);

    // Prescan and id sorting are options of this script node only; the native procedure has no
    // counterpart.
    boolean prescanItems = props.getBoolean(PRESCAN_ITEMS_TAG, false);
    boolean sortIdColumns = props.getBoolean(SORT_ID_COLUMNS_TAG, true);
              
    buf.append("item.columns <- ");
    addStringVectorSplusCode(buf, itemColumns);
    buf.append("\n");

    buf.append("id.columns <- ");
    addStringVectorSplusCode(buf, idColumns);
    buf.append("\n");

    buf.append("sort.output <- ");
    addStringVectorSplusCode(buf, sortedOutputColumns);
    buf.append("\n");

    buf.append("bd.assoc.rules(IM$in1,item.columns=item.columns,id.columns=id.columns,sort.output=sort.output,\n");
    buf.append("input.format=\"" + inputFormat + "\",\n");
    buf.append("id.sort=" + (sortIdColumns ? "T" : "F") + ",\n");
    buf.append("prescan.items=" + (prescanItems ? "T" : "F") + ",\n");
    buf.append("rule.support.both=" + (ruleSupportBoth ? "T" : "F") + ",\n");
    buf.append("init.items=NULL,\n");
    // Doubles and ints are appended through Java's string conversion, for example 0.1 becomes
    // min.support=0.1. Booleans become the S-PLUS literals T or F.
    buf.append("min.support=" + minSupport + ",\n");
    buf.append("min.confidence=" + minConfidence + ",\n");
    buf.append("min.rule.items=" + minRuleItems + ",\n");
    buf.append("max.rule.items=" + maxRuleItems + ",\n");
    buf.append("output.rule.strings=" + (outputRuleStrings ? "T" : "F") + ",\n");
    buf.append("output.rule.items=" + (outputRuleItems ? "T" : "F") + ",\n");
    buf.append("output.rule.sizes=" + (outputRuleSizes ? "T" : "F") + ",\n");
    buf.append("output.measures=" + (outputMeasures ? "T" : "F") + ",\n");
    // The last argument has no trailing comma, so any argument added after it must move the comma.
    buf.append("output.counts=" + (outputCounts ? "T" : "F") + "\n");
    buf.append(")\n");
    
    buf.append("\n}\n)\n");

    String fn = buf.toString();

    fn=getSafeTransformFunction(fn);
    
    return (fn);
  }

  /**
   * Set transform column name mangling property.
   */
  public void procSetProperties(CNKProc proc) {
    // The base class sets its transform properties first; the mangling flag is then set on the
    // same procedure, cast to CNKProcSplusTransform.
    super.procSetProperties(proc);
    CNKProcSplusTransform xform = (CNKProcSplusTransform) proc;
    /* Turn off column name mangling which is usually undesirable for Splus. */
    xform.setMangleColumnNames(false);
  }

  // Calculate output meta data.

  public XTMetaData calculateOutputMetaData(int outputNum) {
    XTMetaData inputMD = getInputMetaData(0);
    XTProps props = getNodeProperties();
    int defaultStringSize = getNetworkManager().getDefaultStringSize();
    // Reuses the native node's static layout calculation, so both engines produce the same output
    // columns from the same properties.
    XTMetaData md = AssocRulesEngineNode.calculateAssocRulesOutputMD(inputMD, props, defaultStringSize);

    return md;
  }

  // Return estimated number of output rows.

  public long procGetEstimatedNumRows(CNKProc proc) {
    XTMetaData inputMD = getInputMetaData(0);
    XTProps props = getNodeProperties();
    long inputRows = inputMD.getNumRows();
    int maxRuleItems = props.getInt(AssocRulesEngineNode.MAX_RULE_ITEMS_TAG, 5);
    // Uses the same estimate as the native node: input rows times maxRuleItems, which defaults to
    // 5.
    return inputRows * maxRuleItems;
  }

}
