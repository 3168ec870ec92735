/*
 * Renders the node's fitted model to a file at execution time, using the settings saved by
 * WriteHTMLFileDialog. It resolves the file path through the network manager and reads the report
 * type. It keeps the XSL filename only if the specify flag is set. When a model exists, it creates
 * any missing parent folders, opens the file and hands the stream to
 * ReadPMMLFileNodeModel.transformModel with a "<node name>:Model" title.
 */
package com.dorvilix.miner;

import java.io.File;
import java.io.FileOutputStream;

public class WriteHTMLFileEngineNode
          extends WritePMMLFileEngineNode
{
  // engine-related public constants
  public static String REPORT_TYPE = "type";
  public static String SPECIFY_TAG = "specify";
  public static String XSL_FILENAME_TAG = "xslFilename";

  // dialog-related constants.
  public static String[]  m_typeDescriptionList =
  {
    "HTML files (*.htm*)",
    "PDF files (*.pdf)",
    "PS files (*.ps)",
    "RTF files (*.rtf)"
  };

  /**
   * Each row lists the extensions for the description at the same index in m_typeDescriptionList,
   * for example index 1 maps "PDF files (*.pdf)" to ".pdf".
   */
  protected static String[][] m_extensionList =
  {
    {".html", ".htm"},
    {".pdf"},
    {".ps"},
    {".rtf"},
  };

  public WriteHTMLFileEngineNode ()
  {
    // do nothing.
  }

  // execution proc.
  public boolean executeDataCacheProc () throws Exception
  {
    XTProps props = getNodeProperties();
    String filename =
              getNetworkManager().getAbsolutePath(props.getValue("filePath"));
    filename = (new File(filename)).getAbsolutePath();
    String type = props.getValue(REPORT_TYPE, m_typeDescriptionList[0]);
    String xslFile = props.getValue(XSL_FILENAME_TAG, null);
    // A saved stylesheet name is dropped unless the user chose to specify one, so null selects the
    // default transform.
    if (!props.getBoolean(SPECIFY_TAG, false))
      xslFile = null;
    XMLTree fittedModel = getModel();
    if (fittedModel != null)
    {
      // Get title, and make a rendered model we can dump.
      String title = getNodeName() + ":" + "Model";
      File outputFile = new File(filename);
      File parentDir = outputFile.getParentFile();
      // Missing parent directories are created first so that FileOutputStream can open the path.
      if (parentDir != null && !parentDir.exists())
          parentDir.mkdirs();
      FileOutputStream outs = new FileOutputStream(filename);
      ReadPMMLFileNodeModel.transformModel(outs, title, fittedModel,
                                           type, xslFile);
      outs.flush();
      outs.close();
    }
    else
      printlnError("Model is null.  Cannot create HTML.");
    // Returns true even when no model was available. That case only prints an error message.
    return true;
  }
}
