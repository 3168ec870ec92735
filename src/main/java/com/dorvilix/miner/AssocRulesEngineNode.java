/*
 * Configures a native association-rules procedure from node properties and predicts the shape of
 * its output. The framework creates the procedure with procCreate, and procSetProperties then
 * fills it in, turning item, id and sort column names into input ordinals.
 * calculateAssocRulesOutputMD is public and static so another node can reuse it. It sizes string
 * columns from getMaxItemWidth, which in turn uses getColWidth and UTF-8 byte lengths, so the
 * declared widths track the real item text. Both the settings and the layout read the same
 * property keys, with the same defaults.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcAssocRules;

import java.util.Vector;

public class AssocRulesEngineNode extends EngineNode {

  // Override the hasCNKProc and procCreate methods.

  public boolean hasCNKProc() {
    return true;
  }

  public boolean hasDataCacheProc() {
    return false;
  }

  /**
   * Returns a new CNKProcAssocRules each time, which procSetProperties casts back to; any other
   * procedure type passed there would throw ClassCastException.
   */
  public CNKProc procCreate() {
    CNKProcAssocRules proc = new CNKProcAssocRules();
    return proc;
  }

  /* Constants for the Association Rules options properties */

  public static String INPUT_FORMAT_ITEM_LIST = "item.list";
  /**
   * The input format values are compared in getMaxItemWidth; any string other than the two column
   * formats gets the item-list width rule.
   */
  public static String INPUT_FORMAT_COLUMN_VALUE = "column.value";
  public static String INPUT_FORMAT_COLUMN_FLAG = "column.flag";
  public static String INPUT_FORMAT_TRANSACTION_ID = "transaction.id";

  /**
   * The tag constants are the keys looked up in the node's XTProps, both when configuring the
   * procedure and when computing output metadata, so renaming one changes both paths.
   */
  public static String INPUT_FORMAT_TAG = "inputFormat";
  public static String ITEM_COLUMNS_TAG = "itemColumns";
  public static String ID_COLUMNS_TAG = "idColumns";
  public static String SORTEDOUTPUT_COLUMNS_TAG = "sortedOutputColumns";
  public static String MIN_SUPPORT_TAG = "minSupport";
  public static String MIN_CONFIDENCE_TAG = "minConfidence";
  public static String MAX_RULE_ITEMS_TAG = "maxRuleItems";
  public static String MIN_RULE_ITEMS_TAG = "minRuleItems";
  public static String OUTPUT_RULE_STRINGS_TAG = "outputRuleStrings";
  public static String OUTPUT_RULE_ITEMS_TAG = "outputRuleItems";
  public static String OUTPUT_RULE_SIZES_TAG = "outputRuleSizes";
  public static String OUTPUT_MEASURES_TAG = "outputMeasures";
  public static String OUTPUT_COUNTS_TAG = "outputCounts";
  public static String DEBUG_TAG = "debug";
  public static String USE_INIT_ITEMS_TAG = "useInitItems";
  public static String INIT_ITEMS_TAG = "initItems";
  public static String EXTRACT_ITEMS_TAG = "extractItems";
  public static String RULE_SUPPORT_BOTH_TAG = "ruleSupportBoth";

  /**
   *  Set the association rules calculation properties.
   */
  public void procSetProperties(CNKProc proc) throws Exception {
    // Column names in the properties are resolved against the first input's metadata, so item, id
    // and sort columns must exist there under those names.
    XTMetaData inputMD = getInputMetaData(0);
    XTProps props = getNodeProperties();

    String inputFormat = props.getValue(INPUT_FORMAT_TAG, INPUT_FORMAT_ITEM_LIST);
    Vector itemColumns = props.getSubProperties(ITEM_COLUMNS_TAG);
    Vector idColumns = props.getSubProperties(ID_COLUMNS_TAG);
    Vector sortedOutputColumns = props.getSubProperties(SORTEDOUTPUT_COLUMNS_TAG);
    double minSupport = props.getDouble(MIN_SUPPORT_TAG, 0.1);
    double minConfidence = props.getDouble(MIN_CONFIDENCE_TAG, 0.8);
    int maxRuleItems = props.getInt(MAX_RULE_ITEMS_TAG, 5);
    int minRuleItems = props.getInt(MIN_RULE_ITEMS_TAG, 1);
    boolean outputRuleStrings = props.getBoolean(OUTPUT_RULE_STRINGS_TAG, true);
    boolean outputRuleItems = props.getBoolean(OUTPUT_RULE_ITEMS_TAG, false);
    boolean outputRuleSizes = props.getBoolean(OUTPUT_RULE_SIZES_TAG, false);
    boolean outputMeasures = props.getBoolean(OUTPUT_MEASURES_TAG, true);
    boolean outputCounts = props.getBoolean(OUTPUT_COUNTS_TAG, false);
    boolean debug = props.getBoolean(DEBUG_TAG, false);
    boolean ruleSupportBoth = props.getBoolean(RULE_SUPPORT_BOTH_TAG, true);

    CNKProcAssocRules p = (CNKProcAssocRules) proc;

    p.setDebug(debug);
    p.setInputFormat(inputFormat);

    // Clearing first keeps repeated configuration calls from appending duplicate columns to the
    // procedure.
    p.clearColumns();
    for(int i=0; i<itemColumns.size(); i++) {
      p.addItemColumn(inputMD.nameToOrdinal((String)itemColumns.get(i)));
    }
    for(int i=0; i<idColumns.size(); i++) {
      p.addIdColumn(inputMD.nameToOrdinal((String)idColumns.get(i)));
    }
    for(int i=0; i<sortedOutputColumns.size(); i++) {
      p.addSortedOutputColumn(inputMD.nameToOrdinal((String)sortedOutputColumns.get(i)));
    }

    boolean extractItems = props.getBoolean(EXTRACT_ITEMS_TAG, false);
    p.setExtractItems(extractItems);

    // In extract-items mode, thresholds, output flags and init items are never set on the
    // procedure, matching the two-column layout built in calculateAssocRulesOutputMD.
    if(!extractItems) {
      p.setMinSupport(minSupport);
      p.setMinConfidence(minConfidence);
      p.setMaxRuleItems(maxRuleItems);
      p.setMinRuleItems(minRuleItems);
      p.setOutputRuleStrings(outputRuleStrings);
      p.setOutputRuleItems(outputRuleItems);
      p.setOutputRuleSizes(outputRuleSizes);
      p.setOutputMeasures(outputMeasures);
      p.setOutputCounts(outputCounts);
      p.setRuleSupportBoth(ruleSupportBoth);

      boolean useInitItems = props.getBoolean(USE_INIT_ITEMS_TAG, false);
      p.setUseInitItems(useInitItems);
  
      // Init items are read and added only when enabled, and the earlier list is cleared first.
      if(useInitItems) {
        Vector initItems = props.getSubProperties(INIT_ITEMS_TAG);
        p.clearInitItems();
        for(int i=0; i<initItems.size(); i++) {
          p.addInitItem((String)initItems.get(i));
        }
      }
    }
  }

  /**
   * Returns the UTF-8 byte count, which is 0 for null; if encoding throws, the earlier char count
   * is kept as a fallback.
   */
  private static int getStringUTF8Length(String val) {
    int ret = 0;
    if(val != null) {
      try {
        ret = val.length();
        ret = val.getBytes("UTF-8").length;
      }
      catch(Exception ex) {}
    }
    return ret;
  }

  /**
   * String columns use the observed maximum plus one when that value is known and below the
   * declared width plus one. For example, a max of 12 with a field width of 40 gives min(13, 41) =
   * 13. Otherwise the result is width + 1. Categorical columns use their longest level in bytes,
   * and any other type uses defaultStringSize.
   */
  public static int getColWidth(XTMetaData md, int colNum, int defaultStringSize) {
    if (md.isStringColumn(colNum)) {
      // get necessary size for string formatting
      double maxCharsInData = md.getColumnMax(colNum) + 1; // With some margin.
      int columnWidth = md.getStringDataFieldWidth(colNum) + 1;

      if (!CNKObj.isDoubleNA(maxCharsInData) &&
          maxCharsInData > 0 && maxCharsInData < columnWidth) {
        return (int) maxCharsInData;
      }
      else {
        return columnWidth;
      }
    } 
    else if (md.isCategoricalColumn(colNum)) {
      Vector levels = md.getCategoricalDataFieldLevels(md.ordinalToName(colNum));
      int numLevels = levels.size();
      int maxLen = 0;

      for (int i = 0; i < numLevels; i++) {
        String levelString = (String)levels.get(i);
        maxLen = Math.max(maxLen, getStringUTF8Length(levelString));
      }
      return maxLen;
    }
    return defaultStringSize;
  }

  /**
   *  Find maximum width in bytes of fields combining all item columns.
   */
  public static int getMaxItemWidth(XTMetaData inputMD, Vector itemColumns, String inputFormat, int defaultStringSize) {
    // The result is never below 32 bytes, and names that don't resolve (ordinal < 0) are skipped.
    int maxItemWidth = 32;
    for(int i=0; i<itemColumns.size(); i++) {
      String columnName = (String) itemColumns.get(i);
      int colNum = inputMD.nameToOrdinal(columnName);
      if(colNum >= 0) {
        int itemWidth = 0;
        if (inputFormat.equals(INPUT_FORMAT_COLUMN_VALUE)) {
          // Column-value items hold the column name, one separator byte and the value. For
          // example, name "color" (5) + 1 + value width 13 = 19, which the 32 floor then raises to
          // 32.
          itemWidth = getStringUTF8Length(columnName)+1 + getColWidth(inputMD, colNum, defaultStringSize);
        }
        else if (inputFormat.equals(INPUT_FORMAT_COLUMN_FLAG)) {
          // Column-flag items contain only the column name, so the value width plays no part.
          itemWidth = getStringUTF8Length(columnName);
        }
        else {
          itemWidth = getColWidth(inputMD, colNum, defaultStringSize);
        }
        
        maxItemWidth = Math.max(maxItemWidth, itemWidth);
      }
    }
    return maxItemWidth;
  }

  /**
   *  Based on association rules properties create the output meta data.
   */
  public static XTMetaData calculateAssocRulesOutputMD(XTMetaData inputMD, 
                                                       XTProps props, int defaultStringSize) {
    XTMetaData md = null;
    try {
      md = new XTMetaData();
      boolean extractItems = props.getBoolean(EXTRACT_ITEMS_TAG, false);
      String inputFormat = props.getValue(INPUT_FORMAT_TAG, INPUT_FORMAT_ITEM_LIST);
      Vector itemColumns = props.getSubProperties(ITEM_COLUMNS_TAG);
      int maxItemWidth = getMaxItemWidth(inputMD, itemColumns, inputFormat, defaultStringSize);
      if(extractItems) {
        // Extract mode emits one item string, with 2 extra bytes beyond the widest item, plus a
        // numeric transaction column.
        md.appendStringDataField("item", maxItemWidth+2);
        md.appendContinousDataField("transaction");
      }
      else {
        int maxRuleItems = props.getInt(MAX_RULE_ITEMS_TAG, 5);
        // Room for maxRuleItems items, each with one separator byte, plus 10 bytes of overhead.
        // For example, width 32 and 5 items give 33*5+10 = 175.
        int maxRuleBytes = (maxItemWidth + 1) * maxRuleItems + 10;

        boolean outputRuleStrings = props.getBoolean(OUTPUT_RULE_STRINGS_TAG, true);
        boolean outputRuleItems = props.getBoolean(OUTPUT_RULE_ITEMS_TAG, false);
        boolean outputRuleSizes = props.getBoolean(OUTPUT_RULE_SIZES_TAG, false);
        boolean outputMeasures = props.getBoolean(OUTPUT_MEASURES_TAG, true);
        boolean outputCounts = props.getBoolean(OUTPUT_COUNTS_TAG, false);

        if(outputRuleStrings) {
          md.appendStringDataField("rule", maxRuleBytes);
        }
        if(outputRuleItems) {
          for(int i=0; i<maxRuleItems; i++) {
            // The first item column is named con1 and the rest ant1 to ant(n-1). For example,
            // maxRuleItems 3 yields con1, ant1, ant2.
            String nm = (i<1) ? "con1" : "ant"+i;
            md.appendStringDataField(nm, maxItemWidth);
          }
        }
        if(outputRuleSizes) {
          md.appendContinousDataField("conSize");
          md.appendContinousDataField("antSize");
          md.appendContinousDataField("ruleSize");
        }
        if(outputMeasures) {
          md.appendContinousDataField("support");
          md.appendContinousDataField("confidence");
          md.appendContinousDataField("lift");
        }
        if(outputCounts) {
          md.appendContinousDataField("conCount");
          md.appendContinousDataField("antCount");
          md.appendContinousDataField("ruleCount");
          md.appendContinousDataField("transCount");
          md.appendContinousDataField("itemCount");
        }
      }
    } 
    catch (Exception ex) {
    }
    // If an exception is thrown partway, the metadata holds only the columns appended before it.
    return md;
  }

  public XTMetaData calculateOutputMetaData(int outputNum) {
    XTMetaData inputMD = getInputMetaData(0);
    XTProps props = getNodeProperties();
    int defaultStringSize = getNetworkManager().getDefaultStringSize();
    XTMetaData md = calculateAssocRulesOutputMD(inputMD, props, defaultStringSize);

    return md;
  }

  // Return estimated number of output rows.

  public long procGetEstimatedNumRows(CNKProc proc) {
    XTMetaData inputMD = getInputMetaData(0);
    XTProps props = getNodeProperties();
    long inputRows = inputMD.getNumRows();
    int maxRuleItems = props.getInt(MAX_RULE_ITEMS_TAG, 5);
    // Estimates input rows times maxRuleItems; for example, 1000 rows with the default 5 gives
    // 5000.
    return inputRows * maxRuleItems;
  }
}
