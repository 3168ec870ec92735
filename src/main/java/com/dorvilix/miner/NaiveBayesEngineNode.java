/*
 * Trains a Naive Bayes model from the node's binary data cache. It takes the categorical dependent
 * and independent columns from the node properties, or from the input metadata if the properties
 * lack a role. It then streams every row, counting each dependent level and each (dependent level,
 * independent column, independent level) combination, with an extra NaN slot for missing values.
 * Those counts go into an XTProps tree, which is wrapped in an XML document with a header and data
 * dictionary and stored as the "model" node cache. When output specs exist, a NaiveBayesPredictor
 * then scores the training data through a transform proc. Progress runs 0–50 while counting and
 * 50–98 while storing counts.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.miner.tree.model.NaiveBayesPredictor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NaiveBayesEngineNode extends EngineNode
{
  /**
   * Keys of the count tree: counts/indepColumn/indepLevel/depLevel holds co-occurrences, and
   * dependentColumn/depLevel holds per-level totals plus a total entry.
   */
  public static String NAIVE_BAYES_NODE_TAG        = "NaiveBayesModel";
  public static String COLUMN_ROLES_ATTRIBUTE_TAG  = "columnRoles";
  public static String DEPENDENT_COLUMN_ATTRIBUTE_TAG = "dependentColumn";
  public static String COUNTS_ATTRIBUTE_TAG        = "counts";
  public static String TOTAL_ATTRIBUTE_TAG         = "total";
  /**
   * Appended as the last level of every level list and used as the bucket for missing (NaN) cell
   * values.
   */
  public static String NAN_STRING                  = "NaN";

  /**
   * Training runs in executeDataCacheProc (hasDataCacheProc is true) rather than as a CNK proc.
   */
  public boolean hasCNKProc()
  {
    return false;
  }
  
  public boolean hasDataCacheProc()
  {
    return true;
  }
  
  public Vector getOutputSpecs()
  {
    XTProps props = getNodeProperties();
    XTMetaData md = getInputMetaData(0);
    String depVar = PredictEngineNode.getFirstDependentVar(props, md, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
    Vector indepVars = PredictEngineNode.getIndependentVars(props, md);
    Vector outputSpecs = PredictEngineNode.getOutputSpecs(md, props, depVar, indepVars);
    return outputSpecs;
  }

  public XTMetaData calculateOutputMetaData(int outputNum)
  {
    // Only output 0 exists; any other index yields null.
    if (outputNum == 0) {
      return PredictEngineNode.calculateOutputMetaDataFromOutputSpecs(getOutputSpecs());
    }
    else {
      return null;
    }
  }

  public boolean executeDataCacheProc()
    throws Exception
  {
    XTMetaData metaData = getInputMetaData(0);
    XTProps props = getNodeProperties();

    String inputFilename = getInputDataCacheFileName(0);

    // build model
    XTProps nodeCache = new XTProps();

    // The original status text is kept so each phase can append its own suffix to it.
    String origText = (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[] {});
    String str = origText + ": Building model...";
    EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {str});

    Vector indepColumns = new Vector();
    String depColumn = "";

    Vector columnNames = props.getSubProperties(COLUMN_ROLES_ATTRIBUTE_TAG);
    Vector columnRoles = props.getSubPropertyValues(COLUMN_ROLES_ATTRIBUTE_TAG);
    // The property roles are used only if they name at least one dependent and one independent
    // column; otherwise the roles come from the input metadata.
    boolean propsValid =
      columnRoles.indexOf(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG) != -1
      && columnRoles.indexOf(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG) != -1;

    if (!propsValid) {
      // Fall back to using role of column in metaData
      int totalColumnCount = metaData.getNumColumns();
      for (int i = 0; i < totalColumnCount; i++) {
        if (metaData.isCategoricalColumn(i)) {
          String colName = metaData.ordinalToName(i);
          String role = metaData.getColumnRole(i);
          // In this branch the first categorical dependent column wins, while the property branch
          // keeps the last dependent it sees.
          if (depColumn.equals("") && role.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG))
            depColumn = colName;
          if (role.equals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG)) indepColumns.add(colName);
        }
      }
    }
    else {
      for (int i = 0; i < columnNames.size(); i++) {
        if (columnRoles.get(i).equals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG)) {
          String colName = (String)columnNames.get(i);

          if (metaData.isCategoricalColumn(colName)) {
            indepColumns.add(colName);
          }
          else {
            // A non-categorical independent column is skipped with a warning rather than failing
            // the run.
            printlnWarning(colName + " was ignored."
                           + "  Naive Bayes does not support continuous independent variables.");
          }
        }
        else if (columnRoles.get(i).equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
          depColumn = (String) columnNames.get(i);
        }
      }
    }

    if (depColumn.equals("")) {
      throw new RuntimeException("The dependent column was not found.");
    }

    int depColumnNum = metaData.nameToOrdinal(depColumn);
    int numIndepColumns = indepColumns.size();
    Vector depLevels = metaData.getCategoricalDataFieldLevels(depColumn);
    // With levels {yes, no} this gives {yes, no, NaN}, so numDepLevels is 3 and a missing
    // dependent value counts at index 2.
    depLevels.add(NAN_STRING);
    int numDepLevels = depLevels.size();
    int[] indepColumnNums = new int[numIndepColumns];
    // Jagged layout counts[depLevel][indepColumn][indepLevel]; the inner lengths are set per
    // column in the loop below.
    long[][][] counts = new long[numDepLevels][numIndepColumns][];
    long[] dep_counts = new long[numDepLevels];

    Vector[] indepLevels = new Vector[numIndepColumns];
    for (int i = 0; i < numIndepColumns; i++) {
      String columnName = (String)indepColumns.get(i);
      indepColumnNums[i] = metaData.nameToOrdinal(columnName);

      indepLevels[i] = metaData.getCategoricalDataFieldLevels(columnName);
      // An empty level list means the column is not categorical: it fails as having no valid data
      // if every row is missing, and otherwise as an unsupported continuous column.
      if (indepLevels[i].size() == 0) {
        // most likely a column of doubles
        if (metaData.getColumnMissingCount(columnName) == metaData.getNumRows()) {
          throw new RuntimeException("No valid data for column: " + columnName);
        }
        throw new RuntimeException("Continuous columns (" + columnName + ") are not currently supported for Naive Bayes.");
      }
      indepLevels[i].add(NAN_STRING);
      int numIndepLevels = indepLevels[i].size();
      for (int j = 0; j < numDepLevels; j++) {
        // Each dependent level gets its own array sized to the column's level count including NaN,
        // so counts[0][i].length later gives that count.
        counts[j][i] = new long[numIndepLevels];
      }
    }

    FileInputStream iStream = new FileInputStream(inputFilename);
    BufferedInputStream iBuffer = new BufferedInputStream(iStream);
    DataInputStream iInputStream = new DataInputStream(iBuffer);
    // The finally block closes the stream even when reading throws or the loop returns early.
    try {
    DataCacheRowBuf rowBuf = new DataCacheRowBuf(metaData);

    long rowCount = metaData.getNumRows();
    for (long curRow = 0; curRow < rowCount; curRow++) {
      rowBuf.readRow(iInputStream);

      // Categorical cells hold level indices as doubles; casting to int gives the array slot.
      double depLevel = rowBuf.getDouble(depColumnNum);
      if (Double.isNaN(depLevel)) {
        // counts.length - 1 equals numDepLevels - 1, the NaN slot added above.
        depLevel = counts.length - 1;
      }
      dep_counts[(int)depLevel]++;
      
      for (int i = 0; i < numIndepColumns; i++) {
        double indepLevel = rowBuf.getDouble(indepColumnNums[i]);
        if (Double.isNaN(indepLevel)) {
          indepLevel = counts[(int)depLevel][i].length - 1;
        }
        counts[(int)depLevel][i][(int)indepLevel]++;
      }
      // Counting uses the first half of progress: at row 250 of 1000, 50 * 0.25 = 12.5 truncates
      // to 12. A false return from the indicator aborts before any model is stored.
      int tempPercentDone = (int)(50.0 * ((double)curRow / rowCount));
      if (! updateProgressIndicator(tempPercentDone)) return false;
    }

    }
    finally {
      iInputStream.close();
    }

    nodeCache.set(DEPENDENT_COLUMN_ATTRIBUTE_TAG, depColumn);
    String[] dep_path = {DEPENDENT_COLUMN_ATTRIBUTE_TAG, ""};
    // The total sums every dependent level including NaN, so it equals the number of rows read.
    long total = 0;
    for (int i = 0; i < numDepLevels; i++) {
      dep_path[1] = (String)depLevels.get(i);
      total += dep_counts[i];
      nodeCache.set(dep_path, Long.toString(dep_counts[i]));
    }
    dep_path[1] = TOTAL_ATTRIBUTE_TAG;
    nodeCache.set(dep_path, Long.toString(total));

    String[] path = new String[4];
    path[0] = COUNTS_ATTRIBUTE_TAG;
    for (int i = 0; i < numIndepColumns; i++) {
      path[1] = (String)indepColumns.get(i);
      for (int j = 0; j < counts[0][i].length; j++) {
        path[2] = (String)indepLevels[i].get(j);
        for (int k = 0; k < numDepLevels; k++) {
          path[3] = (String)depLevels.get(k);
          // Zero cells are not written, which keeps the tree sparse; an absent path stands for a
          // count of zero.
          if (counts[k][i][j] > 0) {
            nodeCache.set(path, Long.toString(counts[k][i][j]));
          }
        }
      }
      // Stores use progress 50–98: with 4 columns, i = 1 gives 50 + (int)12.25 = 62.
      int tempPercentDone = 50 + (int)(49.0 * ((double)i / (double)numIndepColumns));
      if (! updateProgressIndicator(tempPercentDone)) return false;
    }
    XMLTree fullCache = null;
    Element mainElt = null;

    // Create a cache file for the model
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Document doc = factory.newDocumentBuilder().newDocument();
      // main tag
      mainElt = doc.createElement(XTNetwork.IMML_NODE_TAG);
      mainElt.setAttribute(XTNetwork.VERSION_ATTRIBUTE_TAG, XTNetwork.CURRENT_VERSION_ATTRIBUTE_TAG);

      fullCache = new XMLTree(mainElt);

      // header 
      Element headerElt = doc.createElement(XMLTree.HEADER_NODE_TAG);
      mainElt.appendChild(headerElt);
      headerElt.setAttribute(XMLTree.HEADER_COPYRIGHT_ATTRIBUTE_TAG, "Acme Analytics");
      headerElt.setAttribute(XMLTree.HEADER_NAME_ATTRIBUTE_TAG, depColumn);

      // application
      Element appElt = doc.createElement(XMLTree.APPLICATION_NODE_TAG);
      headerElt.appendChild(appElt);
      appElt.setAttribute(XMLTree.APPLICATION_NAME_ATTRIBUTE_TAG, "Acme Analytics Miner");
      appElt.setAttribute(XMLTree.APPLICATION_VERSION_ATTRIBUTE_TAG, XMLTree.CURRENT_VERSION_ATTRIBUTE_TAG);

      // timestamp
      Element tsElt = doc.createElement(XMLTree.TIMESTAMP_NODE_TAG);
      headerElt.appendChild(tsElt);

      Calendar now = new GregorianCalendar();
      // Formats as yyyy/MM/dd HH:mm:ss, adding 1 because Calendar.MONTH is zero-based.
      String nowString =
        now.get(Calendar.YEAR) + "/" +
        twoChar(1 + now.get(Calendar.MONTH)) + "/" +
        twoChar(now.get(Calendar.DAY_OF_MONTH)) + " " +
        twoChar(now.get(Calendar.HOUR_OF_DAY)) + ":" +
        twoChar(now.get(Calendar.MINUTE)) + ":" +
        twoChar(now.get(Calendar.SECOND));
      Node txtElt = doc.createTextNode(nowString);
      tsElt.appendChild(txtElt);

      // meta data
      Element mdElt = doc.createElement(XTMetaData.META_DATA_NODE_TAG);
      mainElt.appendChild(mdElt);

      // data dictionary
      Element cdElt = doc.createElement(XTMetaData.DATA_DICTIONARY_NODE_TAG);
      mdElt.appendChild(cdElt);
      // One field for the dependent column plus one for each independent column.
      cdElt.setAttribute(XTMetaData.FIELD_COUNT_ATTRIBUTE_TAG, Integer.toString(1 + numIndepColumns));

      // dependent data
      Element depElt = doc.createElement(XTMetaData.DATA_FIELD_NODE_TAG);
      cdElt.appendChild(depElt);
      depElt.setAttribute(XTMetaData.NAME_ATTRIBUTE_TAG, depColumn);
      depElt.setAttribute(XTMetaData.TYPE_ATTRIBUTE_TAG, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
      depElt.setAttribute(XTMetaData.ROLE_ATTRIBUTE_TAG, XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
      // The bound numDepLevels - 1 leaves out the appended NaN level, while the independent loop
      // below writes every level including NaN.
      for (int i = 0; i < numDepLevels - 1; i++) {
        Element levElt = doc.createElement(XTMetaData.LEVEL_NODE_TAG);
        depElt.appendChild(levElt);
        levElt.setAttribute(XTMetaData.VALUE_ATTRIBUTE_TAG, depLevels.get(i).toString());
      }

      // independent data
      for (int i = 0; i < numIndepColumns; i++) {
        Element indepElt = doc.createElement(XTMetaData.DATA_FIELD_NODE_TAG);
        cdElt.appendChild(indepElt);
        indepElt.setAttribute(XTMetaData.NAME_ATTRIBUTE_TAG, indepColumns.get(i).toString());
        indepElt.setAttribute(XTMetaData.TYPE_ATTRIBUTE_TAG, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
        indepElt.setAttribute(XTMetaData.ROLE_ATTRIBUTE_TAG, XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG);
  
        // add the levels
        for (int j = 0; j < indepLevels[i].size(); j++) {
          Element levElt = doc.createElement(XTMetaData.LEVEL_NODE_TAG);
          indepElt.appendChild(levElt);
          levElt.setAttribute(XTMetaData.VALUE_ATTRIBUTE_TAG, indepLevels[i].get(j).toString());
        }
      }

      // naive bayes model
      Element nbElt = doc.createElement(NAIVE_BAYES_NODE_TAG);
      mainElt.appendChild(nbElt);
      // importNode with deep=true copies the count tree into this document, since its nodes belong
      // to a different Document.
      nbElt.appendChild(doc.importNode(nodeCache.getXML(), true));
    }
    catch (Exception e) {
      // A failure while building the XML is printed, and the model cache is then set to null.
      e.printStackTrace();
      fullCache = null;
    }

    setNodeCache("model", fullCache);

    Vector outputSpecs = getOutputSpecs();
    PredictEngineNode.isConflictingIO(outputSpecs, this);
    // With no outputs requested, the run ends after building the model and skips prediction.
    if (outputSpecs.size() < 1) return true;

    resetProgressIndicator();
    str = origText + ": Predicting...";
    EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {str});

    // The predictor is given the raw count tree, not the XML wrapper.
    NaiveBayesPredictor nbPredictor = new NaiveBayesPredictor(nodeCache, metaData, this);

    nbPredictor.setOutputSpecs(outputSpecs);

    CNKProcJavaTransform proc2 = new CNKProcJavaTransform();
    proc2.setExecObject(nbPredictor);

    printlnVerbose("generating prediction from training data.");
    boolean ok = getNetworkManager().executeCNKProc(getNodeID(), proc2);
    procDelete(proc2);

    EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] {origText});

    return ok;
  }

  /**
   * Zero-pads to two digits: 7 gives "07" and 45 gives "45"; negative values or values of 100 and
   * over give "00".
   */
  private String twoChar(int val)
  {
    if (val < 0)
      return "00";
    else if (val < 10)
      return "0" + val;
    else if (val < 100)
      return val + "";
    else
      return "00";
  }
}
