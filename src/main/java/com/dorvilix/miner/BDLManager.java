/*
 * Connects message-driven requests to the big-data engine network held by a single BDLManager:
 * initBDLManager creates it, and exec dispatches each BDLList request to a static or instance
 * method by name. execNodeInEngine builds a temporary node "0" and links it to PseudoNode nodes
 * for the input caches, kept in BDOInfo records. It then runs the node and returns output cache
 * names, meta-data, errors and warnings. A cache is a dcf, mdf and dbf file triple in a __bdo
 * directory. Each directory gets a DBInfo that counts file, memory and viewer references per
 * cache, writes refcnt.txt and .vtc files when assignments commit, and deletes a cache once its
 * total count reaches zero. Static helpers stream caches to and from Base64 text, move data frames
 * and blobs, pass gathered results through GlobalObjectCache, and keep progress-bar and interrupt
 * state in static fields.
 */
package com.dorvilix.miner;

import net.iharder.Base64;
import com.dorvilix.cnkjava.CNKBlobClassHandler;
import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcConvertDataFrame;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import com.dorvilix.controls.SplusWin32Tools;
import com.dorvilix.miner.sql.BigDataCommandInterpreter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JDialog;

/**
 * Engine network manager for requests that arrive outside a worksheet. It redirects node output
 * files to named caches, suppresses writing network.xml and state.xml, and records warning and
 * error messages for the current run. It also supplies its own string converter.
 */
public class BDLManager extends EngineNetworkManager
{
   public static int getVersion()
   {
      return 1001;
   }

   /**
    * The one instance reached by getBDLManager and every static call* wrapper; set by
    * initBDLManager and cleared by closeBDLManager.
    */
   private static BDLManager m_mgr = null;
   /**
    * Default cache directory, held in the form returned by getBdoDir; getDBInfo() with no argument
    * looks it up, and setWorksheetDirPath replaces it.
    */
   private String m_wsd = null;
   /**
    * Every cache consists of one file per extension. Loops that encode, copy or delete a cache
    * walk this array in this order, so the encoded text lists dcf, mdf, dbf.
    */
   private static final String[] m_cacheExtensions =
   { "dcf", "mdf", "dbf" };
   /**
    * When false, getNewCacheName neither records new caches nor takes a memory reference for them,
    * so commitAssigns has nothing to release for them.
    */
   private boolean m_hooksOK = false;

   /**
    * The directory is normalized through getBdoDir, so "/w" becomes the absolute path of
    * "/w/__bdo", while a name already ending in __bdo or carrying READ_ONLY_DIR_PREFIX keeps its
    * last part.
    */
   public BDLManager(String wsd, boolean hooksOK) throws Exception
   {
      super("dummy-worksheet-id", wsd, "dummy-imwPath", false);
      m_wsd = getBdoDir(wsd);
      m_hooksOK = hooksOK;
   }

   public boolean isSplusLicensed()
   {
      return true;
   }

   public boolean isProductionEdition()
   {
      return true;
   }

   /**
    * Writes only files whose names do not end in network.xml or state.xml; a null name writes
    * nothing, so those two files never reach disk from this manager.
    */
   public void writeXML(String fileName, XMLTree xml) throws Exception
   {
      if (fileName != null
            && (fileName.endsWith("network.xml") == false && fileName
                  .endsWith("state.xml") == false))
      {
         super.writeXML(fileName, xml);
      }
   }

   /**
    * Throws rather than returning null, so static wrappers that call it fail inside their own try
    * blocks when no manager has been initialized.
    */
   public static BDLManager getBDLManager() throws Exception
   {
      if (m_mgr == null)
         throw new Exception("no BDLManager initialized");
      return m_mgr;
   }

   /**
    * Both prop.name and prop.value must be present: System.setProperty throws on a null or empty
    * key and on a null value.
    */
   public static void setSystemProperty(BDLList lst)
   {
      System.setProperty(lst.getValueString("prop.name"), lst
            .getValueString("prop.value"));
   }

   /**
    * Builds and registers a fresh manager from a BDLList of settings. When no main application
    * exists yet, it first sets the process-wide properties and initializes the application itself.
    */
   public static void initBDLManager(BDLList lst) throws Exception
   {
      // hooks.ok is read as an integer, so any nonzero value enables cache tracking in
      // DBInfo.getNewCacheName; absent means 0, disabled.
      boolean hooksOK = (lst.getValueInt("hooks.ok", 0) != 0);
      // Decided once before MinerApp.init runs, so the later Windows DLL load and setCurrentDoc
      // steps see the same answer.
      boolean bdlIsMainApp = !MinerApp.isMainAppCreated();

      if (bdlIsMainApp)
      {
         // Failure to set the extension class loader is ignored and startup continues.
         try
         {
            ExtensionManager.setInitClassLoader(BDLManager.class
                  .getClassLoader());
         }
         catch (Exception ex)
         {
         }

         // Defaults to "none", which setMessageSeverity maps to level 5.
         setMessageSeverity(lst.getValueString("severity", "none"));

         System.setProperty("iminer.in.bdl", "TRUE");

         // Each setting is written under both the sprime.* and iminer.* names with the same value;
         // missing entries become empty strings.
         System.setProperty("sprime.work", lst
               .getValueString("iminer.work.dir", ""));
         System.setProperty("iminer.work", lst.getValueString(
               "iminer.work.dir", ""));

         System.setProperty("sprime.home", lst.getValueString("iminer.dir", ""));
         System.setProperty("iminer.home", lst.getValueString("iminer.dir", ""));

         System.setProperty("sprime.logfile", "false");
         System.setProperty("iminer.logfile", "false");

         System.setProperty("sprime.batch", "");
         System.setProperty("iminer.batch", "");

         System.setProperty("sprime.temp", "");
         System.setProperty("iminer.temp", "");

         // The same user.dir value is copied into the defaultFileDir worksheet property once the
         // manager exists.
         System.setProperty("user.dir", lst.getValueString("user.dir", ""));

         MinerApp.init(false);
      }

      // An existing manager is replaced without committing its DBInfo state; only a notice is
      // printed.
      if (m_mgr != null)
         System.out.println("initBDLManager: flushing old BDLManager");

      // init.wsd must be present, because the constructor passes it to getBdoDir, which
      // dereferences it.
      m_mgr = new BDLManager(lst.getValueString("init.wsd"), hooksOK);

      m_mgr.setWorksheetProp("defaultFileDir", System.getProperty("user.dir",
            ""));
      // Fixes the decimal symbol to "." regardless of global options.
      m_mgr.setWorksheetProp("decimalSymbols", ".");

      if (bdlIsMainApp && MinerApp.isWindowsOS())
         Win32Tools.loadWinLinkDLL();

      // The same id is given to the document created below, so engine lookups and the document use
      // one worksheet id.
      EngineMessageHandler.m_worksheetMgr.registerEngineNetworkManager(
            "bd.internal.worksheet.id", m_mgr);

      WorksheetDocument doc = new WorksheetDocument(true, "BDLWorksheet");

      XTProps props = doc.getWorksheetProperties();
      // Worksheet properties start from the blank-worksheet defaults in the global options before
      // being put back on the document.
      WorksheetPropertiesManager.copyBlankWorksheetPropsFromGlobalProps(props,
            MinerApp.getGlobalOptions());
      doc.setWorksheetProperties(props);
      doc.setWorksheetID("bd.internal.worksheet.id");
      // The document becomes current only when this call also created the application; otherwise
      // the existing current document stays.
      if (bdlIsMainApp)
         MinerApp.setCurrentDoc(doc);
   }

   /**
    * Errors while closing viewers or draining viewer counts are ignored. The progress flag, ESC
    * polling and the singleton are reset either way.
    */
   public static void closeBDLManager() throws Exception
   {
      try
      {
         ModifiableViewerFrame.closeViewers();
         // Drains all viewer references so caches held only by viewers can reach a zero count and
         // be deleted.
         getBDLManager().flushViewerRefCounts();
      }
      catch (Exception ex)
      {
      }
      m_progressBarEnabled = false;
      setESCCheckEnabled(false);
      m_mgr = null;
   }

   /**
    * Entry point for requests: cmd names the method and args is passed as its single BDLList
    * argument. A result that is not a BDLList, a void method, or any exception gives null;
    * exceptions are only printed.
    */
   public static BDLList exec(BDLList lst)
   {
      if (lst == null)
         return null;
      String cmd = lst.getValueString("cmd");
      BDLList props = lst.getValueBDLList("args");
      Object obj = null;
      try
      {
         // With a classMethod entry the call goes to a static method of BDLManager, otherwise to
         // an instance method of the current manager. Only the entry's presence is checked, never
         // its value.
         if (lst.hasValue("classMethod"))
            obj = EngineMessageHandler.dispatchClassMessage(BDLManager.class,
                  cmd, new Object[]
                  { props });
         else
            obj = EngineMessageHandler.dispatchMessage(getBDLManager(), cmd,
                  new Object[]
                  { props });
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      if (obj instanceof BDLList)
         return (BDLList) obj;
      return null;
   }

   /**
    * Describes the inputs of the current big-data script. For each entry of
    * SplusScriptEngineNode.g_bigdataScriptInputs it returns the cache name, a read-only directory
    * and the meta-data, plus a parallel list of column roles keyed by column name. The argument is
    * not used.
    */
   public BDLList getSplusBigdataScriptInputs(BDLList lst) throws Exception
   {
      int numInputs = SplusScriptEngineNode.g_bigdataScriptInputs.length;
      BDLList inputList = new BDLList(numInputs);
      BDLList rolesList = new BDLList(numInputs);
      for (int i = 0; i < numInputs; ++i)
      {
         SplusScriptEngineNode.BigdataScriptCache scriptCache = SplusScriptEngineNode.g_bigdataScriptInputs[i];
         XTMetaData md = scriptCache.m_metaData;
         // Prefixing READ_ONLY_DIR_PREFIX makes a later Cache or DBInfo for this directory read
         // files in place and never create, copy or delete files there.
         String dirName = READ_ONLY_DIR_PREFIX + scriptCache.m_dirName;

         String cacheName = (new File(scriptCache.m_dcfFilename)).getName();
         // Drops the last four characters of the file name, so "/t/ca0042.dcf" yields cache
         // "ca0042"; the code relies on a four-character suffix such as ".dcf".
         cacheName = cacheName.substring(0, cacheName.length() - 4);

         BDLList inputInfo = new BDLList(3);
         inputInfo.set(0, "cache", cacheName);
         inputInfo.set(1, "dir", dirName);
         BDLList mdLst = BDLList.translateFromXTMetaData(md);
         inputInfo.set(2, "meta.data", mdLst);

         // Entries are unnamed and positional, in the same order as g_bigdataScriptInputs.
         inputList.set(i, null, inputInfo);

         int numColumns = md.getNumColumns();
         BDLList inputRoles = new BDLList(numColumns);
         for (int col = 0; col < numColumns; ++col)
         {
            // Role entries are named by column name, one per column in ordinal order.
            inputRoles.set(col, md.ordinalToName(col), md.getColumnRole(col));
         }
         rolesList.set(i, null, inputRoles);
      }
      BDLList ret = new BDLList(2);
      ret.set(0, "inputs", inputList);
      ret.set(1, "roles", rolesList);
      return ret;
   }

   /**
    * Moves the caches produced by a big-data script into the files the script node expects.
    * Outputs must match g_bigdataScriptOutputs in count and order. Each output's dcf and dbf are
    * renamed when allowed and copied otherwise. The mdf is either rewritten with roles from
    * output.roles or moved the same way. Returns null.
    */
   public BDLList setSplusBigdataScriptOutputs(BDLList lst) throws Exception
   {
      BDLList outputBDLList = lst.getValueBDLList("outputs");
      BDLList outputRolesBDLList = lst.getValueBDLList("output.roles");

      int numOutputs = SplusScriptEngineNode.g_bigdataScriptOutputs.length;

      // A count mismatch stops before any file is touched.
      if (numOutputs != outputBDLList.getLength())
      {
         throw new Exception("wrong number outputs: got "
               + outputBDLList.getLength() + ", expected " + numOutputs);
      }

      String bdDir = getDBInfo().getDir();

      for (int i = 0; i < numOutputs; ++i)
      {
         Cache ca = new Cache(outputBDLList.getValueBDLList(i));
         // Renaming takes files away from their source, so it is allowed only for caches in this
         // manager's default directory that no later output also names. Read-only and other
         // directories are always copied.
         boolean renameAllowed = true;
         if (ca.getDirName().startsWith(READ_ONLY_DIR_PREFIX))
            renameAllowed = false;
         else if (ca.getDirName().startsWith(bdDir))
         {
            // Only later outputs need checking: an earlier output that shares a file has already
            // been copied. Example: outputs 0 and 1 both name ca0007; output 0 is copied, and
            // output 1 may then be renamed.
            for (int j = i + 1; j < numOutputs; ++j)
            {
               Cache otherCa = new Cache(outputBDLList.getValueBDLList(j));
               if (ca.getFilePathWithExt("dcf").equals(
                     otherCa.getFilePathWithExt("dcf"))
                     || ca.getFilePathWithExt("mdf").equals(
                           otherCa.getFilePathWithExt("mdf"))
                     || ca.getFilePathWithExt("dbf").equals(
                           otherCa.getFilePathWithExt("dbf")))
               {
                  renameAllowed = false;
                  break;
               }
            }
         }
         else
            renameAllowed = false;

         SplusScriptEngineNode.BigdataScriptCache scriptCache = SplusScriptEngineNode.g_bigdataScriptOutputs[i];
         renameOrCopyFile(ca.getFilePathWithExt("dcf"),
               scriptCache.m_dcfFilename, renameAllowed);
         renameOrCopyFile(ca.getFilePathWithExt("dbf"),
               scriptCache.m_dbfFilename, renameAllowed);

         // Role lists are looked up by one-based name, so output index 0 reads
         // "out1.column.roles".
         String outputRolesListName = "out" + (i + 1) + ".column.roles";
         boolean copyMetaData = true;
         if (outputRolesBDLList.hasValue(outputRolesListName))
         {
            try
            {
               println("adding roles to meta-data file "
                     + scriptCache.m_mdfFilename);
               // Roles are applied to meta-data read from the produced mdf and saved straight to
               // the target name. When this succeeds the produced mdf is not moved; when it fails
               // the mdf is moved or copied unchanged below.
               XTMetaData md = XTMetaData.readXTMetaDataFromFile(ca
                     .getFilePathWithExt("mdf"));
               int numColumns = md.getNumColumns();
               BDLList roles = outputRolesBDLList
                     .getValueBDLList(outputRolesListName);
               int numRoles = roles.getLength();
               // Roles beyond the column count are ignored, columns without a role keep theirs,
               // and a null role skips its column.
               for (int colNum = 0; colNum < numColumns && colNum < numRoles; ++colNum)
               {
                  String role = roles.getValueString(colNum);
                  if (role != null)
                     md.setDataFieldRole(colNum, role);
               }
               md.saveToFile(scriptCache.m_mdfFilename);
               copyMetaData = false;
            }
            catch (Exception ex)
            {
               println("exception adding roles to meta-data file "
                     + scriptCache.m_mdfFilename + ": " + ex);
            }
         }
         if (copyMetaData)
            renameOrCopyFile(ca.getFilePathWithExt("mdf"),
                  scriptCache.m_mdfFilename, renameAllowed);
      }
      return null;
   }

   /**
    * Tries File.renameTo when allowed. A false result or an exception falls through to copyFile,
    * so the target is written either way unless the copy itself fails.
    */
   public void renameOrCopyFile(String fromFile, String toFile,
         boolean renameAllowed)
   {
      if (renameAllowed)
      {
         try
         {
            File from = new File(fromFile);
            File to = new File(toFile);
            boolean ok = from.renameTo(to);
            if (ok)
               return;
         }
         catch (Exception ex)
         {
         }
      }
      copyFile(fromFile, toFile);
   }

   /**
    * Guard against nested node runs: true only while setGlobalsExecNode is running for this
    * manager.
    */
   private boolean m_executingNode = false;

   /**
    * Runs one engine request and refuses re-entry. The status text shown before the call is read
    * first and put back after the run, so progress messages do not linger.
    */
   public BDLList execNode(BDLList props) throws Exception
   {
      String status = (String) EngineMessageHandler.sendMessageToApp(
            "getStatusText", new Object[0]);
      // A request arriving while another node is executing, such as one made from inside a
      // per-block function, gets an error entry instead of running.
      if (m_executingNode)
      {
         BDLList ret = new BDLList(1);
         ret
               .set(
                     0,
                     "error",
                     "Can't perform big data operations within S-PLUS function/expression argument to bd.block.apply, bd.by.group, bd.create.columns, etc.");
         EngineMessageHandler.sendMessageToApp("setStatusText",
               new Object[]
               { status });
         return ret;
      }
      try
      {
         // The flag is cleared in finally, so an exception in the run does not leave later
         // requests refused.
         m_executingNode = true;
         BDLList ret = setGlobalsExecNode(props);
         EngineMessageHandler.sendMessageToApp("setStatusText",
               new Object[]
               { status });
         return ret;
      }
      finally
      {
         m_executingNode = false;
      }
   }

   /**
    * Single hand-off slot for a model tree. execNodeInEngine fills it with post.get.model and
    * consumes it with pre.set.model, and readXMLTreeFromBDO fills it. writeXMLTreeToBDO,
    * viewPredictModel and the getSaved and writeSaved helpers consume it by setting it back to
    * null.
    */
   public XMLTree m_savedModel = null;

   /**
    * Directory names starting with this prefix are used as given: getBdoDir does not append __bdo,
    * getFilePathWithExt strips the prefix, and getDBInfo gives them a ReadOnlyDBInfo.
    */
   public static final String READ_ONLY_DIR_PREFIX = "READONLYDIR::";

   /**
    * Applies per-request engine settings and then runs the node. The three CNKObj statics are
    * saved and restored in finally, so one request's settings do not leak into the next. The
    * worksheet properties set here are not restored and stay until changed.
    */
   public BDLList setGlobalsExecNode(BDLList props) throws Exception
   {
      long savedEpoch = CNKObj.getDoubleDateEpoch();
      boolean savedErrorOnLevelOverflow = CNKObj.getErrorOnLevelOverflow();
      boolean savedErrorOnStringTruncation = CNKObj.getErrorOnStringTruncation();
      try
      {
         // The epoch comes from the static set by setExecNodeDoubleDateEpoch, not from props; the
         // double is truncated to long.
         CNKObj.setDoubleDateEpoch((long) getExecNodeDoubleDateEpoch());
         CNKObj.setErrorOnLevelOverflow(props.getValueBoolean(
               "error.on.level.overflow", false));
         CNKObj.setErrorOnStringTruncation(props.getValueBoolean(
               "error.on.string.truncation", false));
         // Each worksheet setting falls back to its current value, so a request that omits a key
         // leaves that property unchanged, and setWorksheetProp skips storing unchanged values.
         setWorksheetProp("maxBufferMB", props.getValueInt("max.block.mb",
               getMaxBufferMB()));
         // The request gives a character count and the property holds one more. Example:
         // default.max.string.chars 32 stores 33. When the key is absent, getDefaultStringSize() -
         // 1 plus 1 keeps the current size.
         setWorksheetProp("maxStringSize", 1 + props.getValueInt(
               "default.max.string.chars", getDefaultStringSize() - 1));
         setWorksheetProp("maxCategoricalLevels", props.getValueInt(
               "max.levels", getMaxCategoricalLevels()));
         setWorksheetProp("dateParseString", props.getValueString(
               "time.in.format", getWorksheetPropertiesManager()
                     .getDateParseString()));
         setWorksheetProp("dateFormatString", props.getValueString(
               "time.out.format", getWorksheetPropertiesManager()
                     .getDateFormatString()));
         setWorksheetProp("dateCenturyCutoff", props.getValueInt("time.century",
               getWorksheetPropertiesManager().getCenturyCutoff()));
         return execNodeInEngine(props);
      }
      finally
      {
         CNKObj.setDoubleDateEpoch(savedEpoch);
         CNKObj.setErrorOnLevelOverflow(savedErrorOnLevelOverflow);
         CNKObj.setErrorOnStringTruncation(savedErrorOnStringTruncation);
      }
   }

   /**
    * Runs one engine node against input caches and returns a five-entry BDLList: error, warnings,
    * cancel, outputs and dialog.props. Node "0" and its output-file mapping are removed before
    * returning. Input pseudo-nodes are flushed unless a viewer model still holds them.
    */
   public BDLList execNodeInEngine(BDLList props) throws Exception
   {
      String engineClass = props.getValueString("engine.class", null);

      // A missing or empty engine.class does nothing and returns an empty list, not the five-entry
      // result.
      if (engineClass == null || engineClass.length() < 1)
         return new BDLList(0);

      BDLList nodeProps = props.getValueBDLList("node.props");
      BDLList inputSpecs = props.getValueBDLList("inputs");

      // Optional stages, all off by default: load the saved model into the node, show its dialog
      // and optionally still execute, save the fitted model, and show a viewer afterwards.
      boolean preSetModel = props.getValueBoolean("pre.set.model", false);
      boolean preShowDialog = props.getValueBoolean("pre.show.dialog", false);
      boolean preShowDialogExec = props.getValueBoolean("pre.show.dialog.exec",
            false);
      boolean postGetModel = props.getValueBoolean("post.get.model", false);
      boolean postShowViewer = props.getValueBoolean("post.show.viewer", false);
      String viewerClass = props.getValueString("viewer.node.model.class");

      String retError = "";
      String retCancel = "false";
      BDLList retDialogProps = new BDLList(0);
      BDLList retOutputs = new BDLList(0);
      ActivityNodeModel viewerModel = null;

      boolean ok = true;

      // Each input spec is a BDLList with cache and dir entries; a bad spec throws from the Cache
      // constructor before any node exists.
      Cache[] inputCaches = new Cache[inputSpecs.getLength()];
      for (int i = 0; i < inputCaches.length; ++i)
      {
         inputCaches[i] = new Cache(inputSpecs.getValueBDLList(i));
      }

      // num.outputs wins over the length of an outputs list; with neither, the node gets no
      // outputs.
      int numOutputs = 0;
      if (props.hasValue("num.outputs"))
         numOutputs = props.getValueInt("num.outputs", 0);
      else if (props.hasValue("outputs"))
      {
         BDLList outputs = props.getValueBDLList("outputs");
         numOutputs = outputs.getLength();
      }

      // Every output gets a fresh cache in the default directory. With hooks enabled each name is
      // also recorded as new and holds a memory reference until committed or claimed by a memref.
      Cache[] outputCaches = new Cache[numOutputs];
      for (int i = 0; i < outputCaches.length; ++i)
      {
         outputCaches[i] = getDBInfo().getNewCache();
      }

      // Messages from earlier runs are dropped, so only this run's severity 3 and 4 output,
      // collected by outputText, reaches the result.
      m_errorMessages.clear();
      m_warningMessages.clear();

      // Resets the native conversion error counter so the count read after the run covers this run
      // only.
      convertStringToDoubleSetErrorCount(0);
      // The output caches are registered for node "0" as it is created, so getOutputFileName maps
      // its outputs to the cache files.
      createExecNode("0", inputCaches.length, outputCaches, engineClass,
            nodeProps);

      // Consumes the saved model: after this the slot is empty even if the run later fails.
      if (preSetModel)
      {
         getNode("0").setModel(m_savedModel);
         m_savedModel = null;
      }
      // getBDOInfo creates a pseudo-node, with an id from 100 upward, for each input cache not
      // already known. Its output 0 is linked to input port i of node "0", in spec order.
      for (int i = 0; i < inputCaches.length; ++i)
      {
         BDOInfo inputNodeInfo = getBDOInfo(inputCaches[i]);
         inputNodeInfo.getEngineNode();
         addLink(new XMLTreeNetwork.Link(inputNodeInfo.getNodeID(), 0, "0", i));
      }
      // Dialog errors are printed and leave ok unchanged; a cancelled dialog sets cancel to "true"
      // and skips the run.
      if (preShowDialog)
      {
         try
         {
            viewerModel = ActivityNodeModel.createActivityNodeModel(viewerClass,
                  new XTNetwork.NodeInfo());
            XTProps dialogProps = BDLList.translateToXTProps(nodeProps);
            initNodeModel(viewerModel, 0, getNode("0").getNumInputs(), getNode(
                  "0").getNumOutputs(), dialogProps);
            viewerModel.showPropertiesDialog(true);
            if (NodeDialog.getDialogCancelled())
            {
               retCancel = "true";
               ok = false;
            }
            else
            {
               // Values edited in the dialog replace the node's properties and are returned as
               // dialog.props.
               dialogProps = viewerModel.getXTProps();

               // set dialog properties on node
               setNodeProperties("0", dialogProps);
               retDialogProps = BDLList.translateFromXTProps(dialogProps);
            }
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
         // Unless pre.show.dialog.exec is set, showing the dialog ends the request without
         // running, even when the dialog was accepted.
         if (!preShowDialogExec)
            ok = false;
      }

      // execute if desired.

      if (ok)
      {
         // Clears any earlier interrupt so a stale request does not stop this run at once.
         m_interruptRequested = false;
         runToHereInThisThread("0");
      }
      // Error messages are joined with newlines; any error at all suppresses the outputs list and
      // the post-run stages.
      if (m_errorMessages.size() > 0)
      {
         StringBuffer buf = new StringBuffer();
         for (int i = 0; i < m_errorMessages.size(); ++i)
         {
            if (i > 0)
               buf.append("\n");
            buf.append((String) m_errorMessages.get(i));
         }
         retError = buf.toString();
         ok = false;
      }

      // Output entries mirror the input spec format: cache, dir, and meta-data translated from
      // node "0"'s output meta-data.
      if (ok)
      {
         // get output specs.
         retOutputs = new BDLList(outputCaches.length);
         for (int output = 0; output < outputCaches.length; output++)
         {
            BDLList outputInfo = new BDLList(3);
            outputInfo
                  .set(0, "cache", outputCaches[output].getCacheName());
            outputInfo.set(1, "dir", outputCaches[output].getDirName());
            BDLList mdLst = BDLList.translateFromXTMetaData(getOutputMetaData(
                  "0", output));
            outputInfo.set(2, "meta.data", mdLst);

            retOutputs.set(output, null, outputInfo);
         }
      }

      // Stores the fitted model in m_savedModel for a later pre.set.model or one of the model
      // helpers.
      if (ok && postGetModel)
         m_savedModel = getNode("0").getModel();

      // A fresh viewer model is built from the original node.props, not from any dialog edits.
      if (ok && postShowViewer)
      {
         try
         {
            viewerModel = ActivityNodeModel.createActivityNodeModel(viewerClass,
                  new XTNetwork.NodeInfo());
            initNodeModel(viewerModel, 0, getNode("0").getNumInputs(), getNode(
                  "0").getNumOutputs(), BDLList.translateToXTProps(nodeProps));
            viewerModel.showView(MinerApp.getMainFrame());
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }

      // initNodeModel attached the viewer model to the current document with id 0; it is removed
      // from the document here so it does not stay as a node there.
      if (viewerModel != null)
      {
         WorksheetDocument doc = MinerApp.getCurrentDoc();
         BaseNodeArea viewerModelArea = doc.findNodeByID(0);
         if (viewerModelArea != null)
         {
            doc.removeObject(viewerModelArea);
            doc.resetEngineNetworkDirty();
         }
      }

      // Unmapping before removal stops later lookups for id "0" from resolving to this run's
      // caches.
      unmapOutputFiles("0");
      removeNode("0");

      // flushBDOInfo keeps an input's pseudo-node only while a data viewer model holds it;
      // otherwise the node is removed together with its output mapping.
      for (int i = 0; i < inputCaches.length; ++i)
      {
         flushBDOInfo(inputCaches[i]);
      }

      // The value returned is read as the number of string-to-number conversions that failed
      // during the run. Example: 12 failures add the warning "12 missing values generated coercing
      // from character to numeric". Without native conversion the count is 0.
      double convertErrorCount = convertStringToDoubleSetErrorCount(-1);
      if (convertErrorCount > 0)
      {
         m_warningMessages
               .add(Long.toString((long) convertErrorCount)
                     + " missing values generated coercing from character to numeric");
      }

      // Warnings are named by position: "0", "1" and so on.
      BDLList retWarnings = new BDLList(m_warningMessages.size());
      for (int i = 0; i < m_warningMessages.size(); ++i)
      {
         retWarnings.set(i, Integer.toString(i),
               (String) m_warningMessages.get(i));
      }

      // The entry order here is the order callers receive; error is empty and outputs empty when
      // the run failed.
      BDLList ret = new BDLList(5);
      ret.set(0, "error", retError);
      ret.set(1, "warnings", retWarnings);
      ret.set(2, "cancel", retCancel);
      ret.set(3, "outputs", retOutputs);
      ret.set(4, "dialog.props", retDialogProps);

      return ret;
   }

   /**
    * Writes the named cache from the default directory to a text file in the format of
    * Cache.writeToASCIIFile; the boolean result is dropped.
    */
   public static void testEncodeCache(String cacheName, String fileName)
         throws Exception
   {
      Cache cache = new Cache(cacheName, getBDLManager().m_wsd);
      cache.writeToASCIIFile(fileName);
   }

   /**
    * Reverse of testEncodeCache: decodes the file into the named cache in the default directory,
    * overwriting its files.
    */
   public static void testDecodeCache(String cacheName, String fileName)
         throws Exception
   {
      Cache cache = new Cache(cacheName, getBDLManager().m_wsd);
      cache.readFromASCIIFile(fileName);
   }

   /**
    * Names one cache by a name plus a normalized directory. Instances are Hashtable keys in
    * m_cacheToBDOInfoMap and m_registeredDataHash, so equality covers both fields. The class also
    * reads and writes the text encoding of the three cache files.
    */
   private static class Cache
   {
      String m_cacheName;
      String m_dir;

      Cache(String cacheName, String dir) throws Exception
      {
         // Null or empty name or directory is refused here, so every Cache has usable fields for
         // hashCode and getFilePathWithExt.
         if (cacheName == null || dir == null || cacheName.equals("")
               || dir.equals(""))
            throw new Exception("bad cache: " + dir + ", " + cacheName);
         m_cacheName = cacheName;
         // Normalizing the directory means "/w" and "/w/__bdo" give equal Cache keys.
         m_dir = getBdoDir(dir);
      }

      Cache(BDLList spec) throws Exception
      {
         this(spec.getValueString("cache"), spec.getValueString("dir"));
      }

      String getCacheName()
      {
         return m_cacheName;
      }

      String getDirName()
      {
         return m_dir;
      }

      /**
       * Example: name ca0042 in "/w/__bdo" gives "/w/__bdo/ca0042.dcf" for "dcf". With a
       * READ_ONLY_DIR_PREFIX directory the prefix is removed first and the file is addressed in
       * place.
       */
      String getFilePathWithExt(String ext)
      {
         String realDir = m_dir.startsWith(READ_ONLY_DIR_PREFIX) ? m_dir
               .substring(READ_ONLY_DIR_PREFIX.length()) : m_dir;
         return (new File(realDir, m_cacheName + "." + ext)).getAbsolutePath();
      }

      /**
       * Consistent with equals: equal name and directory give equal sums.
       */
      public int hashCode()
      {
         return m_cacheName.hashCode() + m_dir.hashCode();
      }

      public boolean equals(Object obj)
      {
         if (obj == null || (obj instanceof Cache) == false)
            return false;
         Cache c = (Cache) obj;
         return m_cacheName.equals(c.m_cacheName) && m_dir.equals(c.m_dir);
      }

      public String toString()
      {
         return "cache[" + m_cacheName + ", " + m_dir + "]";
      }

      /**
       * Reads one line byte by byte, dropping carriage returns. End of input returns the partial
       * line, or null when nothing was read. A line reaching 200 characters without a newline also
       * returns null, which callers treat as end of input.
       */
      public static String readLine(InputStream in) throws Exception
      {
         StringBuffer buf = new StringBuffer();
         while (buf.length() < 200)
         {
            int ch = in.read();
            if (ch < 0)
            {
               return (buf.length() < 1) ? (null) : (buf.toString());
            }
            if (ch == '\n')
               return buf.toString();
            if (ch == '\r')
               continue;
            buf.append((char) ch);
         }
         return null;
      }

      /**
       * Each char is written as its low 8 bits followed by "\n", so only ASCII text round-trips;
       * tags and Base64 text qualify. A null string writes an empty line.
       */
      private static void writeLine(OutputStream out, String str)
            throws Exception
      {
         int len = (str == null) ? (0) : (str.length());
         for (int i = 0; i < len; i++)
         {
            int ch = str.charAt(i);
            out.write((byte) ch);
         }
         out.write(0x0a);
      }

      /**
       * Matches when the line equals the tag after trimming surrounding whitespace; null never
       * matches.
       */
      private static boolean equalLine(String line, String pattern)
      {
         return (line != null
               && line.indexOf(pattern) >= 0 && line.trim().equals(pattern));
      }

      /**
       * Markers framing the encoded text: the reader skips the begin line and stops at the end
       * line, and decodeCachePutNextString uses the end line to report completion.
       */
      private static String BEGIN_CACHE_TAG = "begin.big.data.cache";
      private static String END_CACHE_TAG = "end.big.data.cache";

      public boolean readFromASCIIFile(String filename)
      {
         return readFromASCIIFile(new File(filename));
      }

      /**
       * Decodes a text file written by writeToASCIIFile into this cache's files. Each line is
       * empty, a tag, a separator starting with "=", or a command naming the next section. An
       * unknown command or any decode error prints the trace and returns false. A file without an
       * end tag stops at end of input and still returns true.
       */
      public boolean readFromASCIIFile(File asciiFile)
      {
         boolean ok;

         FileInputStream fis = null;
         try
         {
            fis = new FileInputStream(asciiFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            while (true)
            {
               String cmd = readLine(bis);
               if (cmd == null)
                  break;
               if (cmd.equals("") || equalLine(cmd, BEGIN_CACHE_TAG))
                  continue;
               else if (equalLine(cmd, END_CACHE_TAG))
                  break;
               else if (cmd.startsWith("="))
                  continue;
               // A command splits at its first dot: "mdf.gz.base64" gives ext "mdf" and suffix
               // ".gz.base64". The ext is matched case-insensitively and replaced by the
               // lower-case name used for the file.
               int dotPos = cmd.indexOf(".");
               String ext = (dotPos < 0) ? ("") : (cmd.substring(0, dotPos));
               String suffix = (dotPos < 0) ? ("") : (cmd.substring(dotPos));
               String goodExt = null;
               for (int i = 0; i < m_cacheExtensions.length; i++)
               {
                  if (ext.equalsIgnoreCase(m_cacheExtensions[i]))
                     goodExt = m_cacheExtensions[i];
               }
               // Only the gzip-plus-Base64 encoding is accepted, for one of the three known
               // extensions.
               if (goodExt == null
                     || suffix.equalsIgnoreCase(".gz.base64") == false)
               {
                  throw new Exception("unknown bigdata encoded cache command: "
                        + cmd);
               }
               File f = new File(getFilePathWithExt(goodExt));
               // Decodes the next section from the same buffered stream into the file, so a
               // section's data must follow its command line directly.
               readFromASCIIFile(f, bis);
            }
            // Closing the buffered stream also closes fis; on the error path only fis is closed.
            bis.close();
            ok = true;
         }
         catch (Exception ex)
         {
            ok = false;
            ex.printStackTrace();
            if (fis != null)
            {
               try
               {
                  fis.close();
               }
               catch (Exception e)
               {
               }
            }
         }

         return ok;
      }

      public boolean writeToASCIIFile(String filename)
      {
         return writeToASCIIFile(new File(filename));
      }

      /**
       * Encodes all three cache files into one text file. It writes the begin tag and a separator
       * line, then for each extension a command line, the gzip-compressed Base64 data and a
       * separator, then the end tag. Any failure, including an interrupt, prints the trace and
       * returns false.
       */
      public boolean writeToASCIIFile(File asciiFile)
      {
         boolean ok;

         FileOutputStream fos = null;
         try
         {
            fos = new FileOutputStream(asciiFile);
            BufferedOutputStream out = new BufferedOutputStream(fos);
            writeLine(out, BEGIN_CACHE_TAG);
            writeLine(out, "===big.data.cache===");
            for (int i = 0; i < m_cacheExtensions.length; i++)
            {
               File f = new File(getFilePathWithExt(m_cacheExtensions[i]));
               // The command line format here is exactly what readFromASCIIFile parses, for
               // example "dcf.gz.base64".
               writeLine(out, m_cacheExtensions[i] + ".gz.base64");
               writeToASCIIFile(f, out);
               // The leading newline ends the last Base64 line. The separator lines that result
               // are empty or begin with "=", and the reader skips both forms.
               writeLine(out, "\n=========");
            }
            writeLine(out, END_CACHE_TAG);
            out.flush();
            out.close();
            ok = true;
         }
         catch (Exception ex)
         {
            ok = false;
            ex.printStackTrace();
            if (fos != null)
            {
               try
               {
                  fos.close();
               }
               catch (Exception e)
               {
               }
            }
         }

         return ok;
      }

      /**
       * Streams one file through gzip into Base64 onto out without closing out, so the caller can
       * keep writing. A missing file still produces a valid empty gzip stream, which decodes to an
       * empty file.
       */
      private void writeToASCIIFile(File cacheFile, OutputStream out)
            throws Exception
      {
         FileInputStream fis = null;
         BufferedInputStream bis = null;
         try
         {
            Base64.OutputStream bos = new Base64.OutputStream(out);
            GZIPOutputStream gzos = new GZIPOutputStream(bos);
            byte[] buf;
            // buf stays null when the file is absent, which skips the read loop entirely.
            if (cacheFile.exists())
            {
               fis = new FileInputStream(cacheFile);
               bis = new BufferedInputStream(fis);
               buf = new byte[32768];
            }
            else
            {
               buf = null;
            }
            while (buf != null)
            {
               int numRead = bis.read(buf);
               if (numRead < 0)
                  break;
               gzos.write(buf, 0, numRead);
               // The interrupt check after each 32 KB block lets a long encode stop early; the
               // exception reaches writeToASCIIFile, which returns false.
               if (BDLManager.getBDLManager().isInterruptRequested())
                  throw new Exception("interrupt");
            }
            if (bis != null)
            {
               bis.close();
               fis = null;
            }
            // finish writes the gzip trailer and flushBase64 writes pending encoded bytes and
            // padding; closing gzos instead would also close out.
            gzos.finish();
            bos.flushBase64();
         }
         finally
         {
            if (fis != null)
               fis.close();
         }
      }

      /**
       * Decodes Base64, then gunzips, from the shared input into cacheFile, replacing any existing
       * contents. The input stream is left open for the next section.
       */
      private void readFromASCIIFile(File cacheFile, InputStream in)
            throws Exception
      {
         FileOutputStream fos = null;
         try
         {
            fos = new FileOutputStream(cacheFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            Base64.InputStream bis = new Base64.InputStream(in);
            GZIPInputStream gzis = new GZIPInputStream(bis);
            byte[] buf = new byte[32768];
            while (true)
            {
               int numRead = gzis.read(buf);
               if (numRead < 0)
                  break;
               bos.write(buf, 0, numRead);
               // Checked after each decoded block; an interrupt leaves a partly written file,
               // closed by the finally block.
               if (BDLManager.getBDLManager().isInterruptRequested())
                  throw new Exception("interrupt");
            }
            bos.flush();
            bos.close();
            fos = null;
         }
         finally
         {
            if (fos != null)
               fos.close();
         }
      }

      /**
       * Creates the temp file in the cache directory when it exists, otherwise in the default
       * temporary directory that File.createTempFile uses for a null directory.
       */
      public File getTempFile(String prefix, String suffix) throws Exception
      {
         File tempDir = new File(getDirName());
         if (!tempDir.exists() || !tempDir.isDirectory())
            tempDir = null; // use default
         File tempFile = File.createTempFile(prefix, suffix, tempDir);
         return tempFile;
      }
   }

   /**
    * Maps an engine node id to the Cache array that receives its outputs; filled by createExecNode
    * and emptied by unmapOutputFiles.
    */
   private Hashtable m_nodeToOutputMap = new Hashtable();

   /**
    * For mapped nodes the engine writes output number n straight into cache n's files. Unmapped
    * nodes and out-of-range output numbers fall back to the inherited naming.
    */
   public String getOutputFileName(String nodeID, int outputNum, String ext)
   {
      Cache[] outputCaches = (Cache[]) m_nodeToOutputMap.get(nodeID);
      if (outputCaches == null || outputNum < 0
            || outputNum >= outputCaches.length)
         return super.getOutputFileName(nodeID, outputNum, ext);
      return outputCaches[outputNum].getFilePathWithExt(ext);
   }

   public void unmapOutputFiles(String nodeName)
   {
      m_nodeToOutputMap.remove(nodeName);
   }

   /**
    * Creates an engine node whose outputs are the given caches. The mapping is stored before
    * createNode, so output file names resolve to the caches from the start.
    */
   public void createExecNode(String nodeName, int numInputs,
         Cache[] outputCaches, String engineNodeClass, BDLList lst)
         throws Exception
   {
      m_nodeToOutputMap.put(nodeName, outputCaches);

      XTProps nodeProps = BDLList.translateToXTProps(lst);
      // The display name is the text after the last dot:
      // "com.dorvilix.miner.BDLManager$SelectData" becomes "BDLManager$SelectData".
      String fullNodeName = engineNodeClass;
      int lastPeriodIndex = fullNodeName.lastIndexOf(".");
      if (lastPeriodIndex >= 0)
         fullNodeName = fullNodeName.substring(lastPeriodIndex + 1);
      createNode(nodeName, engineNodeClass, numInputs, outputCaches.length,
            nodeProps, fullNodeName, null, null, null);
   }

   /**
    * Wraps an existing cache as a node with no inputs: a PseudoNode whose one output is the cache.
    * The node is marked valid, and its output meta-data is read from the cache's mdf.
    */
   public void createValidCacheNode(String nodeID, Cache outputCache)
         throws Exception
   {
      createExecNode(nodeID, 0, new Cache[]
      { outputCache }, PseudoNode.class.getName(), null);
      setNodeValid(nodeID, true);
      String outMDF = getOutputMetaDataFileName(nodeID, 0);
      // An unreadable mdf is only logged; the node keeps whatever output meta-data it had, and the
      // summary and dcf flags are still set.
      try
      {
         XTMetaData md = XTMetaData.readXTMetaDataFromFile(outMDF);
         setOutputMetaData(nodeID, 0, md);
         getNodeInfo(nodeID).clearOutputMetaDataChanged(0);
      }
      catch (Exception ex)
      {
         println("exception reading meta-data file " + outMDF + ": "
               + EngineNetworkManager.getExceptionMessage(ex));
      }
      setHasOutputSummary(nodeID, 0, true);
      setHasOutputDCF(nodeID, 0, true);
   }

   /**
    * Node type for existing caches; any attempt to create its proc fails with its node id in the
    * message.
    */
   public static class PseudoNode extends EngineNode
   {
      public CNKProc procCreate() throws Exception
      {
         throw new Exception("BDL pseudo-node should never be executed: "
               + "nodeID=" + getNodeID());
      }
   }

   /**
    * Opens a data viewer on one cache. The bdo entry is used when present, otherwise the first
    * list entry; the title defaults to "data". Refused when the splus.session.id system property
    * is set.
    */
   public void showDataViewer(BDLList lst) throws Exception
   {

      if (System.getProperty("splus.session.id") != null)
         throw new RuntimeException(
               "Bigdata viewer cannot be displayed remotely.");

      BDLList bdoSpec = lst.getValueBDLList("bdo");
      if (bdoSpec == null)
         bdoSpec = lst.getValueBDLList(0);
      Cache cache = new Cache(bdoSpec);
      String title = lst.getValueString("title", "data");

      // The viewer reference is taken first, so the cache files survive other count drops while
      // the viewer is open; removeDataViewer, nodeCloseDataViewerFiles and flushViewerRefCounts
      // give it back.
      getDBInfo(cache).addViewerCache(cache.getCacheName());
      BDOInfo bdo = getBDOInfo(cache);
      // Creating the node model sets BDOInfo.m_model, which keeps flushBDOInfo from removing the
      // pseudo-node while the viewer exists.
      ActivityNodeModel model = bdo.getNodeModel();
      XTMetaData md = bdo.getEngineNode().getOutputMetaData(0);

      NodeViewer viewer = new NodeViewer(title, bdo.m_id, model,
            new XTMetaData[]
            { md }, false, 0);
      viewer.show();
   }

   /**
    * Releases every viewer reference and pseudo-node: for each known cache the viewer count is
    * drained to zero, the model dropped and the BDOInfo flushed. Any exception ends the loop
    * silently.
    */
   public void flushViewerRefCounts()
   {
      try
      {
         // Keys are copied to a list first because flushBDOInfo removes entries from the map
         // during the loop.
         List bdoCaches = Collections.list(m_cacheToBDOInfoMap.keys());
         for (int i = 0; i < bdoCaches.size(); ++i)
         {
            Cache cache = (Cache) bdoCaches.get(i);
            BDOInfo info = getBDOInfo(cache);
            String cacheName = cache.getCacheName();
            DBInfo db = getDBInfo(cache);
            // Each decrement may delete the cache files once the total count reaches zero.
            while (db.m_cacheRefCounts.getViewerCacheRefCount(cacheName) > 0)
               db.m_cacheRefCounts.decrViewerCacheRefCount(cacheName);
            info.m_model = null;
            flushBDOInfo(cache);
         }
      }
      catch (Exception ex)
      {
      }
   }

   /**
    * Linear search over all BDOInfo records; returns null when no pseudo-node has this id.
    */
   public BDOInfo getBDOInfoFromNodeID(String nodeID)
   {
      Enumeration e = m_cacheToBDOInfoMap.elements();
      while (e.hasMoreElements())
      {
         BDOInfo info = (BDOInfo) e.nextElement();
         if (nodeID.equals(info.getNodeID()))
            return info;
      }
      return null;
   }

   /**
    * Called when a viewer on a pseudo-node closes its files: one viewer reference is returned, and
    * when none remain the model is dropped and the pseudo-node flushed. Unknown node ids and
    * counts already at zero change nothing.
    */
   public void nodeCloseDataViewerFiles(String nodeID)
   {
      try
      {
         EngineNode node = getNode(nodeID);
         if (node == null)
            return;
         node.closeDataViewerFiles();
         BDOInfo info = getBDOInfoFromNodeID(nodeID);
         if (info == null)
            return;
         Cache cache = info.m_cache;
         String cacheName = cache.getCacheName();
         DBInfo db = getDBInfo(cache);
         if (db.m_cacheRefCounts.getViewerCacheRefCount(cacheName) > 0)
         {
            db.m_cacheRefCounts.decrViewerCacheRefCount(cacheName);
            if (db.m_cacheRefCounts.getViewerCacheRefCount(cacheName) < 1)
            {
               info.m_model = null;
               flushBDOInfo(cache);
            }
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Returns one viewer reference for the cache given as the first list entry; the pseudo-node and
    * its model are left as they are.
    */
   public void removeDataViewer(BDLList lst) throws Exception
   {
      Cache cache = new Cache(lst.getValueBDLList(0));
      getDBInfo(cache).removeViewerCache(cache.getCacheName());
   }

   /**
    * Cache to BDOInfo; each cache has at most one pseudo-node at a time.
    */
   private Hashtable m_cacheToBDOInfoMap = new Hashtable();
   /**
    * Pseudo-node ids start at 100, so they never collide with the "0" used by execNodeInEngine;
    * viewPredictModel also takes ids from this counter.
    */
   private int m_bdoIDCounter = 100;

   private int getNewNodeID()
   {
      return m_bdoIDCounter++;
   }

   /**
    * Shortcut for a viewer model with no inputs, one output and no properties.
    */
   public void initNodeModel(ActivityNodeModel model, int id)
   {
      initNodeModel(model, id, 0, 1, null);
   }

   /**
    * Prepares a GUI model for a node: id, port counts, the fixed label "Data Viewer", optional
    * properties, and attachment to the current document. The dirty flag is reset after attaching,
    * so adding the model does not leave the network marked changed.
    */
   public void initNodeModel(ActivityNodeModel model, int id, int numInputs,
         int numOutputs, XTProps props)
   {
      WorksheetDocument doc = MinerApp.getCurrentDoc();
      model.setID(id);
      model.setNumPorts(numInputs, numOutputs);
      model.setLabelText("Data Viewer");
      if (props != null)
         model.setXTProps(props);
      model.setDocument(doc);
      doc.resetEngineNetworkDirty();
   }

   /**
    * Ties a cache to its pseudo-node id and an optional viewer model. Construction creates the
    * pseudo-node at once, so a BDOInfo exists only alongside its node.
    */
   private class BDOInfo
   {
      public Cache m_cache = null;
      /**
       * Overwritten in the constructor with a fresh id from getNewNodeID.
       */
      public int m_id = 1;
      public ActivityNodeModel m_model = null;

      public BDOInfo(Cache cache) throws Exception
      {
         m_cache = cache;
         m_id = getNewNodeID();
         createValidCacheNode(getNodeID(), m_cache);
      }

      public String getNodeID()
      {
         return String.valueOf(m_id);
      }

      public EngineNode getEngineNode()
      {
         return getNode(getNodeID());
      }

      /**
       * Built on first use; once set, flushBDOInfo leaves this record and its node in place until
       * m_model is cleared again.
       */
      public ActivityNodeModel getNodeModel()
      {
         if (m_model == null)
         {
            m_model = new ActivityNodeModel();
            initNodeModel(m_model, m_id);
         }
         return m_model;
      }
   }

   /**
    * Returns the record for an equal Cache or creates one, which also creates the pseudo-node and
    * reads the cache's meta-data.
    */
   public BDOInfo getBDOInfo(Cache cache) throws Exception
   {
      BDOInfo info = (BDOInfo) m_cacheToBDOInfoMap.get(cache);
      if (info == null)
      {
         info = new BDOInfo(cache);
         m_cacheToBDOInfoMap.put(cache, info);
      }
      return info;
   }

   /**
    * Removes the record, its output mapping and its pseudo-node, in that order. Unknown caches and
    * records that still hold a viewer model are left alone, so callers can flush after each use
    * without closing an open viewer.
    */
   public void flushBDOInfo(Cache cache) throws Exception
   {
      BDOInfo info = (BDOInfo) m_cacheToBDOInfoMap.get(cache);
      if (info == null)
         return;

      if (info.m_model != null)
         return;

      m_cacheToBDOInfoMap.remove(cache);
      unmapOutputFiles(info.getNodeID());
      removeNode(info.getNodeID());
   }

   /**
    * Prints the GUI network XML, the engine node ids and links, and both internal maps through
    * println.
    */
   public void printDebugInfo(BDLList lst) throws Exception
   {
      String guiXML = MinerApp.getCurrentDoc().getXTNetwork().writeToString();
      println("gui network:\n" + guiXML + "\n");
      Object[] nodes = getEngineNodes().toArray();
      println("engine network node count: " + nodes.length);
      for (int i = 0; i < nodes.length; ++i)
      {
         String node = (String) nodes[i];
         println("node " + i + ": " + node);
      }
      Object[] links = (XMLTreeNetwork.Link[]) getEngineLinks()
            .toArray(new XMLTreeNetwork.Link[0]);
      println("engine network link count: " + links.length);
      for (int i = 0; i < links.length; ++i)
      {
         XMLTreeNetwork.Link link = (XMLTreeNetwork.Link) links[i];
         println("link " + i + ": " + link);
      }

      println("m_cacheToBDOInfoMap=" + m_cacheToBDOInfoMap);
      println("m_nodeToOutputMap=" + m_nodeToOutputMap);
   }

   /**
    * Filled by outputText during a run and cleared at the start of execNodeInEngine; errors make
    * the run fail, warnings are returned.
    */
   private Vector m_errorMessages = new Vector();
   private Vector m_warningMessages = new Vector();

   /**
    * Day offset added in getOriginalData when turning milliseconds into day numbers.
    */
   public static final int SPLUS_TO_JAVA_EPOCH_DAYS = 0x0e45;
   /**
    * 86,400,000 milliseconds.
    */
   public static final int MS_PER_DAY = 1000 * 60 * 60 * 24;

   /**
    * Forwards a message to the app and records it for the current run. The sent severity is capped
    * at 1; severity 3 is recorded as a warning, and 4 or more as an error. Empty or null messages
    * are sent but not recorded.
    */
   public void outputText(String msg, int severity, boolean addNewLine)
   {
      // Example: a severity-4 error is sent with severity 1, while its text carries the prefix
      // "BDL[4] " with the original level.
      int sendSeverity = (severity > 1) ? (1) : (severity);
      sendMessageOutputText(getWorksheetID(), "BDL[" + severity + "] " + msg,
            sendSeverity, addNewLine);
      if (msg != null && msg.length() > 0)
      {
         if (severity == 3)
            m_warningMessages.add(msg);
         else if (severity >= 4)
            m_errorMessages.add(msg);
      }
   }

   public void println(String msg)
   {
      outputText(msg, MinerApp.DEBUG_MESSAGE_SEVERITY, true);
   }

   public static void setMessageSeverity(BDLList lst)
   {
      String level = lst.getValueString("severity");
      setMessageSeverity(level);
   }

   /**
    * Maps a level name, case-insensitively, to a number and applies it to both the log and the
    * displayed severity: debug or all 0, info 2, warning 3, error 4, none 5. Null or an unknown
    * name changes nothing.
    */
   public static void setMessageSeverity(String level)
   {
      if (level == null)
         return;
      level = level.toLowerCase();
      int msgSeverity = 0;
      if (level.equals("debug") || level.equals("all"))
         msgSeverity = 0;
      else if (level.equals("info"))
         msgSeverity = 2;
      else if (level.equals("warning"))
         msgSeverity = 3;
      else if (level.equals("error"))
         msgSeverity = 4;
      else if (level.equals("none"))
         msgSeverity = 5;
      else
         return;
      MinerApp.setLogMessageSeverity(msgSeverity);
      MinerApp.setMessageSeverity(msgSeverity);
   }

   /**
    * Static entry that hides failures: any exception, including a missing manager, returns 0.
    */
   public static int getCacheBytesPerRowStatic(String bdlCache, String bdlDir,
         int[] colNums)
   {
      try
      {
         return getBDLManager().getCacheBytesPerRow(new Cache(bdlCache, bdlDir),
               colNums);
      }
      catch (Exception ex)
      {
         return 0;
      }
   }

   /**
    * Bytes one row of the given columns takes in the dcf format, computed from the cache's
    * meta-data. The pseudo-node created for the lookup is not flushed here.
    */
   public int getCacheBytesPerRow(Cache cache, int[] colNums) throws Exception
   {
      BDOInfo info = getBDOInfo(cache);
      if (info == null)
         return 0;
      String cacheNodeID = info.getNodeID();
      XTMetaData md = getOutputMetaData(cacheNodeID, 0);
      int bytesPerRow = DataCacheRowBuf.getDCFBytesPerRow(md, colNums);
      return bytesPerRow;
   }

   /**
    * Row bounds arrive as doubles and are truncated to long; any failure returns an empty array.
    */
   public static Object[] getOriginalDataStatic(String bdlCache, String bdlDir,
         int[] colNums, double fromRow, double toRow)
   {
      try
      {
         return getBDLManager().getOriginalData(new Cache(bdlCache, bdlDir),
               colNums, (long) fromRow, (long) toRow);
      }
      catch (Exception ex)
      {
         return new Object[0];
      }
   }

   /**
    * Reads rows fromRow to toRow inclusive for the given columns and reshapes two column kinds.
    * String columns get their NA markers rewritten, and date-times are split into day numbers and
    * milliseconds in the day. Other column arrays pass through unchanged.
    */
   public Object[] getOriginalData(Cache cache, int[] colNums, long fromRow,
         long toRow) throws Exception
   {
      // Inclusive range: rows 10 to 19 give 10.
      int numRows = (int) (toRow - fromRow + 1);
      BDOInfo info = getBDOInfo(cache);
      if (info == null)
         return new Object[0];
      String cacheNodeID = info.getNodeID();
      XTMetaData md = getOutputMetaData(cacheNodeID, 0);
      // Adds the bytes moved to the shared transfer statistic: rows times dcf bytes per row.
      EngineNetworkManager.m_statBigToSmallBytes += (long) numRows
            * DataCacheRowBuf.getDCFBytesPerRow(md, colNums);
      Object[] data = getNode(cacheNodeID).getOriginalData(colNums, fromRow,
            numRows, 0, false);
      // The pseudo-node is flushed as soon as the data is read, unless a viewer model holds it.
      flushBDOInfo(cache);
      for (int col = 0; col < data.length; ++col)
      {
         Object columnData = data[col];
         if (columnData == null)
            continue;
         if (columnData instanceof String[])
         {
            // transform data to look like original String data in cache.

            String[] transColumnData = (String[]) columnData;
            // colNums maps result column to cache column, so the meta-data lookup uses
            // colNums[col].
            boolean isCategoricalColumn = md.isCategoricalColumn(colNums[col]);
            for (int row = 0; row < numRows; ++row)
            {
               String str = transColumnData[row];
               // The categorical test comes first: a real level spelled "NA" becomes the marker
               // string, and only then do internal missing values become "NA", so the two stay
               // distinguishable.
               if (isCategoricalColumn && "NA".equals(str))
                  transColumnData[row] = "BDLManager.getOriginalData.NA.string";
               else if (CNKObj.isStringNA(str))
                  transColumnData[row] = "NA"; // internal NA's become "NA"
            }
         }
         else if (columnData instanceof long[])
         {
            // transform data to have two arrays: Julian day and millis in day

            long[] transColumnData = (long[]) columnData;
            int[] julianDays = new int[transColumnData.length];
            int[] msecs = new int[transColumnData.length];
            data[col] = new Object[]
            { julianDays, msecs };
            for (int row = 0; row < numRows; ++row)
            {
               long oneVal = transColumnData[row];
               if (CNKObj.isTimeDateNA(oneVal))
               {
                  julianDays[row] = -1; // IBM_JDAY_NA
                  msecs[row] = -1; // IBM_JMSEC_NA
               }
               else
               {
                  // Java division truncates toward zero, so negative values need the correction
                  // below.
                  julianDays[row] = (int) (oneVal / MS_PER_DAY)
                        + SPLUS_TO_JAVA_EPOCH_DAYS;
                  msecs[row] = (int) (oneVal % MS_PER_DAY);
                  // Example: -1 ms gives day 0 and remainder -1; the correction yields 86,399,999
                  // ms on the day before, day SPLUS_TO_JAVA_EPOCH_DAYS - 1.
                  if (msecs[row] < 0)
                  {
                     msecs[row] += MS_PER_DAY;
                     --julianDays[row];
                  }
               }
            }
         }
      }
      return data;
   }

   public void closeDataViewerFiles(BDLList lst)
   {
      closeDataViewerFiles();
   }

   /**
    * Two-dimensional chart node that gathers bin counts per chunk. After the run it stores the
    * hex-bin data frame in GlobalObjectCache; getDataKey returns the key of the latest run.
    */
   public static class GatherChartData extends TwoDimChartEngineNode
   {
      public void execute(CNKProcJavaTransform proc)
      {
         gatherInfoForChunk(proc);
      }

      public void procExtractResults(CNKProc proc)
      {
         super.procExtractResults(proc);
         XTProps chartStats = getNodeCacheXTProps(BIN_COUNT_CACHE_FILENAME);

         Object[] data = TwoDimChartNodeModel.getHexBinDataFrame(
               getNodeProperties(), getInputMetaData(0), chartStats);
         String key = GlobalObjectCache.put(data);
         m_key = key;
      }

      /**
       * Static, so only the key from the most recent run of any instance is kept.
       */
      private static String m_key = null;

      public static String getDataKey()
      {
         return m_key;
      }
   }

   /**
    * Univariate node whose results are translated to a BDLList and stored in GlobalObjectCache
    * under the key kept in m_key; getUnivariateResults fetches it.
    */
   public static class GatherUnivariateData extends UnivariateEngineNode
   {
      private static String m_key = null;

      public static String getDataKey()
      {
         return m_key;
      }

      public void procExtractResults()
      {
         super.procExtractResults();
         XTProps results = getNodeCacheXTProps("univariate");
         BDLList data = BDLList.translateFromXTProps(results);
         String key = GlobalObjectCache.put(data);
         m_key = key;
      }
   }

   /**
    * Looks up a stored result by its key entry; anything that is not a BDLList, including a
    * missing key, gives an empty list.
    */
   public static BDLList getUnivariateResults(BDLList arguments)
   {
      String key = (String) arguments.getValue("key");
      Object obj = GlobalObjectCache.get(key);
      if (obj instanceof BDLList)
         return (BDLList) obj;
      else
         return new BDLList(0);
   }

   /**
    * Crosstab node that stores the node cache built by createBDLNodeCache in GlobalObjectCache
    * while building it, and still returns that cache to the engine.
    */
   public static class GatherCrosstabulateData extends CrosstabulateEngineNode
   {
      private static String m_key = null;

      public static String getDataKey()
      {
         return m_key;
      }

      protected XTProps createNodeCache(String filename, XTProps dialogProps,
            XTMetaData inputMD, XTMetaData outputMD) throws Exception
      {
         XTProps results = super.createBDLNodeCache(filename, dialogProps,
               inputMD, outputMD);
         BDLList data = BDLList.translateFromXTProps(results);
         String key = GlobalObjectCache.put(data);
         m_key = key;
         return results;
      }
   }

   public static BDLList getCrosstabulateResults(BDLList arguments)
   {
      String key = (String) arguments.getValue("key");
      Object obj = GlobalObjectCache.get(key);
      if (obj instanceof BDLList)
         return (BDLList) obj;
      else
         return new BDLList(0);
   }

   /**
    * Classification agreement node: after the run, builds the output from the node cache, the
    * properties and every input's meta-data, then stores it like the other Gather classes.
    */
   public static class GatherClassificationAgreementData extends
         ClassificationAgreementEngineNode
   {
      private static String m_key = null;

      public static String getDataKey()
      {
         return m_key;
      }

      public void procExtractResults(CNKProc proc)
      {
         super.procExtractResults(proc);
         XTProps cache = getNodeCacheXTProps(CLASSIFICATION_AGREEMENT_CACHE);
         int nInputs = getNumInputs();
         XTMetaData[] mds = new XTMetaData[nInputs];
         for (int i = 0; i < nInputs; i++)
            mds[i] = getInputMetaData(i);
         XTProps listResults = ClassificationAgreementNodeModel.getBDLOutput(
               getNodeProperties(), cache, mds);
         BDLList data = BDLList.translateFromXTProps(listResults);
         String key = GlobalObjectCache.put(data);
         m_key = key;
      }
   }

   /**
    * Same lookup rule as getUnivariateResults.
    */
   public static BDLList getClassificationAgreementResults(BDLList arguments)
   {
      String key = (String) arguments.getValue("key");
      Object obj = GlobalObjectCache.get(key);
      if (obj instanceof BDLList)
         return (BDLList) obj;
      else
         return new BDLList(0);
   }

   /**
    * Regression agreement node: its output is built from the node cache alone and stored in
    * GlobalObjectCache.
    */
   public static class GatherRegressionAgreementData extends
         RegressionAgreementEngineNode
   {
      private static String m_key = null;

      public static String getDataKey()
      {
         return m_key;
      }

      public void procExtractResults(CNKProc proc)
      {
         super.procExtractResults(proc);
         XTProps cache = getNodeCacheXTProps(REGRESSION_AGREEMENT_CACHE);
         XTProps results = RegressionAgreementNodeModel.getBDLOutput(cache);
         BDLList data = BDLList.translateFromXTProps(results);
         String key = GlobalObjectCache.put(data);
         m_key = key;
      }
   }

   /**
    * Same lookup rule as getUnivariateResults.
    */
   public static BDLList getRegressionAgreementResults(BDLList arguments)
   {
      String key = (String) arguments.getValue("key");
      Object obj = GlobalObjectCache.get(key);
      if (obj instanceof BDLList)
         return (BDLList) obj;
      else
         return new BDLList(0);
   }

   /**
    * Parses the file numRepeats times, as meta-data or plain XML; each failure is printed and the
    * loop continues.
    */
   public static void testParseXML(String filename, int numRepeats,
         boolean asMDF, boolean printProgress)
   {
      for (int i = 0; i < numRepeats; ++i)
      {
         try
         {
            if (asMDF)
               XTMetaData.readXTMetaDataFromFile(filename);
            else
               XMLTree.readFromFile(filename);
            if (printProgress)
               System.out.print("<" + i + "/" + numRepeats + ">");
         }
         catch (Exception ex)
         {
            System.out.println("exception: " + ex);
         }
      }
   }

   /**
    * Returned as double; the value comes straight from Runtime.
    */
   public static double getTotalMemory()
   {
      return Runtime.getRuntime().totalMemory();
   }

   public static double getFreeMemory()
   {
      return Runtime.getRuntime().freeMemory();
   }

   /**
    * Script node variant with no per-chunk callback and an empty device-initialization string.
    */
   public static class BDLSplusScriptEngineNode extends SplusScriptEngineNode
   {
      public void doCallback(CNKProc proc)
      {
      }

      public String getInitDeviceString()
      {
         return "";
      }
   }

   /**
    * Builds output meta-data for a column selection: one field per non-negative entry of
    * inputColumnNums, keeping type and role. A non-empty name in outputColumnNames replaces the
    * input name. On any exception the fields built so far are returned.
    */
   public static XTMetaData selectColumnsMetaData(XTMetaData inputMD,
         int[] inputColumnNums, Vector outputColumnNames)
   {
      XTMetaData md = null;

      try
      {
         if (inputMD == null)
            inputMD = new XTMetaData();
         md = new XTMetaData();

         for (int i = 0; i < inputColumnNums.length; ++i)
         {
            int colNum = inputColumnNums[i];
            // Negative column numbers, produced for unparsable selections, add no field.
            if (colNum >= 0)
            {
               String newName = inputMD.ordinalToName(colNum);
               // Example: columns {2,-1,0} with names {"a","","b"} give fields from input columns
               // 2 and 0, named "a" and "b"; an empty name keeps the input name.
               if (outputColumnNames != null && i < outputColumnNames.size())
               {
                  String specName = (String) outputColumnNames.get(i);
                  if (specName != null && specName.equals("") == false)
                     newName = specName;
               }

               String newRole = inputMD.getColumnRole(colNum);
               // Empty role or type gets a default: information role, continuous type.
               if ("".equals(newRole))
                  newRole = XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG;

               String newDatatype = inputMD.getColumnType(colNum);
               if ("".equals(newDatatype))
                  newDatatype = XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG;
               // Categorical fields start with no levels; string fields keep the input width; blob
               // fields keep their class name.
               if (newDatatype
                     .equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
                  md.appendCategoricalDataField(newName, new String[0]);
               else if (newDatatype
                     .equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
               {
                  int newStringWidth = inputMD.getStringDataFieldWidth(colNum);
                  md.appendStringDataField(newName, newStringWidth);
               }
               else if (newDatatype
                     .equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
                  md.appendDateTimeDataField(newName);
               else if (newDatatype
                     .equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG))
                  md.appendBlobDataField(newName, inputMD.getBlobDataFieldClassName(colNum));
               else
                  md.appendContinousDataField(newName);
               md.setDataFieldRole(newName, newRole);
            }
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      return md;
   }

   /**
    * Copies a row range and a column subset from its one input. Row and column numbers in the
    * properties are one-based; procSetProperties converts them before execute sees any chunk.
    */
   public static class SelectData extends EngineNode implements
         CNKProcJavaTransformExec
   {
      public static String FROM_ROW_ATTRIBUTE_TAG = "from.row";
      public static String TO_ROW_ATTRIBUTE_TAG = "to.row";
      public static String COL_NUMS_ATTRIBUTE_TAG = "select.column.nums";
      public static String COL_NAMES_ATTRIBUTE_TAG = "output.column.names";

      /**
       * Zero-based inclusive bounds set by procSetProperties.
       */
      private long m_fromRow;
      protected long m_toRow;
      private int[] m_selectedColumns;

      public boolean hasCNKProc()
      {
         return true;
      }

      public boolean hasDataCacheProc()
      {
         return false;
      }

      public CNKProc procCreate()
      {
         return new CNKProcJavaTransform(this);
      }

      /**
       * Parses select.column.nums into zero-based ordinals; an entry that is not an integer
       * becomes -1 and is later skipped. Example: "3" gives 2, "x" gives -1.
       */
      public int[] getSelectedColumnNums()
      {
         XTProps props = getNodeProperties();
         getInputMetaData(0);
         Vector selColumns = props.getSubPropertyValues(COL_NUMS_ATTRIBUTE_TAG);
         int[] colNums = new int[selColumns.size()];
         for (int i = 0; i < colNums.length; ++i)
         {
            colNums[i] = -1;
            String inputColNumStr = (String) selColumns.get(i);
            try
            {
               colNums[i] = Integer.parseInt(inputColNumStr) - 1;
            }
            catch (Exception ex)
            {
            }
         }
         return colNums;
      }

      public Vector getOutputColumnNames()
      {
         XTProps props = getNodeProperties();
         getInputMetaData(0);
         return props.getSubPropertyValues(COL_NAMES_ATTRIBUTE_TAG);
      }

      public void procSetProperties(CNKProc proc) throws Exception
      {
         XTProps props = getNodeProperties();
         getInputMetaData(0);
         // Example: from.row 1 and to.row 100 give 0 and 99. A missing to.row gives -1, so the
         // first chunk ends the run with no output rows.
         m_fromRow = props.getLong(FROM_ROW_ATTRIBUTE_TAG, 0) - 1;
         m_toRow = props.getLong(TO_ROW_ATTRIBUTE_TAG, 0) - 1;
         m_selectedColumns = getSelectedColumnNums();
      }

      /**
       * Handles one chunk: skip ahead to the first wanted row, stop once past the last, otherwise
       * copy as many rows as input, output and range all allow.
       */
      public void execute(CNKProcJavaTransform proc)
      {
         long pos = proc.getChunkInputPosition(0);
         // Before the range nothing is read or written; the engine is asked to continue from
         // m_fromRow.
         if (pos < m_fromRow)
         {
            proc.setChunkNextInputPosition(0, m_fromRow);
            proc.setChunkOutputReleaseRows(0, 0);
            proc.setChunkDone(false);
            return;
         }
         // Past the range the node reports done without releasing input rows.
         if (pos > m_toRow)
         {
            proc.setChunkOutputReleaseRows(0, 0);
            proc.setChunkDone(true);
            return;
         }
         // Example: pos 90, m_toRow 99 and 50 rows available give rowsLeft 10, so only 10 rows are
         // copied.
         long rowsLeft = m_toRow - pos + 1;
         int rowsToCopy = Math.min(proc.getChunkInputRows(0), proc
               .getChunkOutputRows(0));
         if (rowsLeft < rowsToCopy)
            rowsToCopy = (int) rowsLeft;
         // Output columns are packed: skipped selections leave no gap, matching the field order
         // from selectColumnsMetaData.
         int outputCol = 0;
         for (int i = 0; i < m_selectedColumns.length; ++i)
         {
            int inputColNum = m_selectedColumns[i];
            if (inputColNum >= 0)
            {
               proc.copyColumnData(0,
                     outputCol, 0, 0, inputColNum, 0, rowsToCopy);
               ++outputCol;
            }
         }
         // Input and output advance by the same count, so output row k corresponds to input row
         // m_fromRow + k.
         proc.setChunkInputReleaseRows(0, rowsToCopy);
         proc.setChunkOutputReleaseRows(0, rowsToCopy);
         proc.setChunkDone(false);
      }

      /**
       * Uses the same selection and names as execute, so the meta-data and the copied columns line
       * up.
       */
      public XTMetaData calculateOutputMetaData(int outputNum)
      {
         getNodeProperties();
         XTMetaData inputMD = getInputMetaData(0);
         XTMetaData md = selectColumnsMetaData(inputMD, getSelectedColumnNums(),
               getOutputColumnNames());
         return md;
      }

      public InputRequirements getInputRequirements(int inputNum)
      {
         return InputRequirements.getMinRequirements();
      }
   }

   /**
    * Static wrappers for the assignment hooks: each reaches the current manager and prints,
    * without rethrowing, any exception; the String-returning ones then return null.
    */
   public static String callReadValuesHook(String cacheName, String oldDir,
         String newDir)
   {
      String val = null;
      try
      {
         val = getBDLManager().readValuesHook(cacheName, oldDir, newDir);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      return val;
   }

   /**
    * Returns the new cache name to use, or null when no copy was needed or the call failed.
    */
   public static String callPutValuesHook(String cacheName, String oldDir,
         String newDir)
   {
      String val = null;
      try
      {
         val = getBDLManager().putValuesHook(cacheName, oldDir, newDir);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      return val;
   }

   /**
    * See putInDirHook: records the caches collected for this variable file.
    */
   public static void callPutInDirHook(String varFileName, String dbDir)
   {
      try
      {
         getBDLManager().putInDirHook(varFileName, dbDir);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * See doRmHook: drops the variable file's cache references.
    */
   public static void callDoRmHook(String varFileName, String dbDir)
   {
      try
      {
         getBDLManager().doRmHook(varFileName, dbDir);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * An error value of zero commits every directory's pending state; any other value leaves it
    * uncommitted.
    */
   public static void callCommitAssignsHook(int error)
   {
      try
      {
         getBDLManager().commitAssignsHook(error);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Maps a native data address, boxed as Long, to the Cache it refers to. Each registration holds
    * one memory reference in that cache's DBInfo until unregistered.
    */
   private static Hashtable m_registeredDataHash = new Hashtable();

   public static boolean callIsRegisteredMemref(long dataPtr)
   {
      boolean isReg = m_registeredDataHash.containsKey(new Long(dataPtr));
      return isReg;
   }

   private static String MEMREF_MAGIC_STRING = "!Z9a";

   /**
    * Splits bytes laid out as magic, cache name and directory, each ended by a zero byte and
    * encoded as UTF-8. Returns null when fewer than three zero bytes are present or the first
    * field is not MEMREF_MAGIC_STRING; bytes after the third zero are ignored.
    */
   private static String[] parseMemrefStrings(byte[] dataBytes) throws Exception
   {
      int numStrings = 0;
      int[] zeroIndex = new int[3];
      // Stops at the third zero byte, so trailing data is never scanned.
      for (int i = 0; i < dataBytes.length && numStrings < 3; ++i)
      {
         if (dataBytes[i] == 0)
            zeroIndex[numStrings++] = i;
      }
      if (numStrings < 3)
      {
         return null;
      }
      // The first field is the bytes before the first zero; a zero byte at index 0 gives an empty
      // field, which fails the check.
      String s1 = new String(dataBytes, 0, zeroIndex[0], "UTF-8");
      if (!s1.equals(MEMREF_MAGIC_STRING))
         return null;

      // Each field runs from one past the previous zero up to the next. Example with zeros at 4,
      // 11 and 14: the cache name is bytes 5 to 10 and the directory bytes 12 to 13.
      String cacheName = new String(dataBytes, zeroIndex[0] + 1, zeroIndex[1]
            - zeroIndex[0] - 1, "UTF-8");
      String dirName = new String(dataBytes, zeroIndex[1] + 1, zeroIndex[2]
            - zeroIndex[1] - 1, "UTF-8");

      return new String[]
      { cacheName, dirName };
   }

   /**
    * When true, duplicate, malformed and mismatched registrations are printed; otherwise they are
    * skipped silently.
    */
   private static boolean m_registerCheck = false;

   public static boolean getRegisterCheck()
   {
      return m_registerCheck;
   }

   public static void setRegisterCheck(boolean val)
   {
      m_registerCheck = val;
   }

   /**
    * Registers a native data address for the cache named in dataBytes. An address already
    * registered is left as is; malformed bytes register nothing.
    */
   public static void callRegisterMemref(byte[] dataBytes, long dataPtr)
   {
      try
      {
         if (callIsRegisteredMemref(dataPtr))
         {
            if (m_registerCheck)
            {
               System.out
                     .println("callRegisterMemref: already registered: "
                           + dataPtr);
            }
            return;
         }
         String[] memrefStrings = parseMemrefStrings(dataBytes);
         if (memrefStrings == null)
         {
            if (m_registerCheck)
            {
               System.out
                     .println("callRegisterMemref: bad databytes, dataPtr="
                           + dataPtr);
            }
            return;
         }
         // The Cache normalizes the directory, so the DBInfo found is the one that owns the cache
         // files.
         Cache cache = new Cache(memrefStrings[0], memrefStrings[1]);
         m_registeredDataHash.put(new Long(dataPtr), cache);
         DBInfo db = getBDLManager().getDBInfo(cache);
         // addMemref may also take over the cache's creation reference, so the cache then survives
         // commitAssigns.
         db.addMemref(cache.getCacheName());
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Drops a registration and its memory reference; unknown addresses change nothing. dataBytes is
    * read only for the optional consistency report, so null is accepted.
    */
   public static void callUnregisterMemref(byte[] dataBytes, long dataPtr)
   {
      try
      {
         Long key = new Long(dataPtr);
         Cache cache = (Cache) m_registeredDataHash.get(key);
         if (cache != null)
         {
            DBInfo db = getBDLManager().getDBInfo(cache);
            m_registeredDataHash.remove(key);
            // When this was the cache's last reference, the decrement deletes its files.
            db.removeMemref(cache.getCacheName());
            if (m_registerCheck)
            {
               if (dataBytes == null)
               {
                  System.out
                        .println("callUnregisterMemref: null databytes, dataPtr="
                              + dataPtr);
               }
               else
               {
                  String[] memrefStrings = parseMemrefStrings(dataBytes);
                  if (memrefStrings == null)
                  {
                     System.out
                           .println("callUnregisterMemref: bad databytes, dataPtr="
                                 + dataPtr);
                  }
                  else
                  {
                     
                     Cache dataBytesCache = new Cache(memrefStrings[0], memrefStrings[1]);
                     if (!dataBytesCache.equals(cache))
                     {
                        System.out
                        .println("callUnregisterMemref: bad databytes match: dataptr="
                              + dataPtr
                              + ", databytes cache="
                              + dataBytesCache.getCacheName()
                              + ","
                              + dataBytesCache.getDirName()
                              + ", registered cache="
                              + cache.getCacheName()
                              + ","
                              + cache.getDirName());
                     }
                  }
               }
            }
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }
   
   /**
    * Builds the byte layout parseMemrefStrings reads: magic, cache name and directory name, each
    * followed by a zero byte. Returns null when encoding fails or a name is null.
    */
   public static byte[] callCreateMemrefHook(String cacheName, String dbName) {
	   byte[] ret = null;
	   try {
		   byte[] b1 = MEMREF_MAGIC_STRING.getBytes("UTF-8");
		   byte[] b2 = cacheName.getBytes("UTF-8");
		   byte[] b3 = dbName.getBytes("UTF-8");
		   // Length is the three byte counts plus three terminators; the new array is zero-filled,
		   // so the gaps left by the copies are the terminators. Example: 4, 6 and 2 bytes give
		   // 15.
		   byte[] concatBytes = new byte[b1.length+1+b2.length+1+b3.length+1]; // include room for the zero-byte terminators
		   System.arraycopy(b1, 0, concatBytes, 0, b1.length);
		   System.arraycopy(b2, 0, concatBytes, b1.length+1, b2.length);
		   System.arraycopy(b3, 0, concatBytes, b1.length+1+b2.length+1, b3.length);
		   ret = concatBytes;
	   } catch (Exception ex) { ex.printStackTrace(); }
	   return ret;
   }

   /**
    * Tells the caller where to read a cache: null when both directories share one DBInfo or newDir
    * is null, otherwise newDir in __bdo form.
    */
   public String readValuesHook(String cacheName, String oldDir, String newDir)
   {
      DBInfo oldDirInfo = getDBInfo(oldDir);
      DBInfo newDirInfo = (newDir == null) ? (oldDirInfo) : (getDBInfo(newDir));
      // getDBInfo shares one record between equivalent directory strings, so this identity test
      // treats "/w" and "/w/__bdo" as the same place.
      if (oldDirInfo == newDirInfo)
         return null;
      return getBdoDir(newDir);
   }

   /**
    * Caches gathered by putValuesHook for the object being assigned; putInDirHook hands them to
    * the variable file and clears the list.
    */
   private Vector m_putValuesCacheList = new Vector();

   /**
    * Records a cache as part of the object now being assigned. Within one DBInfo the name is kept.
    * Across directories the cache is copied into the new directory under a new name, which is
    * recorded and returned.
    */
   public String putValuesHook(String cacheName, String oldDir, String newDir)
   {
      DBInfo oldDirInfo = getDBInfo(oldDir);
      DBInfo newDirInfo = (newDir == null) ? (oldDirInfo) : (getDBInfo(newDir));
      if (oldDirInfo == newDirInfo)
      {
         m_putValuesCacheList.add(cacheName);
         return null;
      }
      String newCacheName = newDirInfo.copyCache(cacheName, oldDirInfo);
      m_putValuesCacheList.add(newCacheName);
      // return file name of cache that is fully committed.
      return newCacheName;
   }

   /**
    * Finishes assigning a variable file. Its previous cache references are dropped, then the
    * caches collected by putValuesHook become its new list, with one file reference each. With
    * nothing collected the variable file just loses its references.
    */
   public void putInDirHook(String varFileName, String dbDir)
   {
      doRmHook(varFileName, dbDir);
      if (!m_putValuesCacheList.isEmpty())
      {
         // A copy is stored because the shared list is cleared right after.
         getDBInfo(dbDir).setVarCaches(varFileName,
               new Vector(m_putValuesCacheList));
         m_putValuesCacheList.clear();
      }
   }

   /**
    * Drops the variable file's cache references and marks it changed, so commitAssigns rewrites or
    * deletes its .vtc file.
    */
   public void doRmHook(String varFileName, String dbDir)
   {
      getDBInfo(dbDir).removeVarCaches(varFileName);
   }

   /**
    * Commits each DBInfo in creation order: new caches lose their creation reference, changed .vtc
    * files are written or deleted, and refcnt.txt is rewritten when file counts changed.
    */
   public void commitAssignsHook(int error)
   {
      if (error == 0)
      {
         for (int i = 0; i < m_dbInfoList.size(); ++i)
         {
            DBInfo dbi = (DBInfo) m_dbInfoList.get(i);
            dbi.commitAssigns();
         }
      }
   }

   /**
    * Each DBInfo once, in creation order, for commitAssignsHook.
    */
   private Vector m_dbInfoList = new Vector();
   /**
    * Directory string to DBInfo; one record can sit under several keys, the raw string and its
    * __bdo form.
    */
   private Hashtable m_dbInfoHash = new Hashtable();

   private DBInfo getDBInfo()
   {
      return getDBInfo(m_wsd);
   }

   private DBInfo getDBInfo(Cache cache)
   {
      return getDBInfo(cache.getDirName());
   }

   /**
    * Looked up by exact string, so differently written paths miss here until getDBInfo registers
    * them.
    */
   private DBInfo getCachedDBInfo(String dbDir)
   {
      return (DBInfo) m_dbInfoHash.get(dbDir);
   }

   private void setCachedDBInfo(String dbDir, DBInfo dbi)
   {
      if (dbDir == null)
         m_dbInfoHash.remove(dbDir);
      else
         m_dbInfoHash.put(dbDir, dbi);
   }

   /**
    * Finds or creates the DBInfo for a directory. Example: "/w" misses and normalizes to
    * "/w/__bdo"; if none exists there, a new DBInfo is stored under both keys and added to
    * m_dbInfoList. A later "/w" or "/w/__bdo" then hits directly.
    */
   private DBInfo getDBInfo(String dbDir)
   {
      DBInfo dbi = getCachedDBInfo(dbDir);
      if (dbi != null)
         return dbi;
      String bdoDir = getBdoDir(dbDir);
      dbi = getCachedDBInfo(bdoDir);
      if (dbi != null)
      {
         setCachedDBInfo(dbDir, dbi);
         println("registering DBInfo for " + dbDir + " -> " + bdoDir);
         return dbi;
      }
      // Read-only directories get a DBInfo whose tracking methods do nothing.
      if (bdoDir.startsWith(READ_ONLY_DIR_PREFIX))
      {
         dbi = new ReadOnlyDBInfo(bdoDir);
      }
      else
      {
         dbi = new DBInfo(bdoDir);
      }
      println("creating new DBInfo for " + bdoDir);
      setCachedDBInfo(bdoDir, dbi);
      m_dbInfoList.add(dbi);
      println("registering DBInfo for " + dbDir + " -> " + bdoDir);
      setCachedDBInfo(dbDir, dbi);
      return dbi;
   }

   /**
    * Example: "/w" gives the absolute form of "/w/__bdo", and "/w/__bdo" only becomes absolute; a
    * null argument throws.
    */
   static String getBdoDir(String dbDir)
   {
      if (dbDir.startsWith(READ_ONLY_DIR_PREFIX))
         return dbDir; // no change: allows caches to be read from any dir.
      File f = new File(dbDir);
      if (f.getName().equals("__bdo") == false)
         f = new File(f, "__bdo");
      return f.getAbsolutePath();
   }

   /**
    * Per-directory bookkeeping: names new caches, counts file, memory and viewer references per
    * cache, and maps variable files to their cache lists. File counts and lists are persisted when
    * assignments commit.
    */
   private class DBInfo
   {
      protected String m_bdoDir = null;
      /**
       * Caches created since the last commit that still hold their creation memory reference.
       */
      private Set m_newCacheSet = null;
      /**
       * Variable file name to its list of cache names, loaded lazily from .vtc files.
       */
      private Hashtable m_varToCacheList = null;
      /**
       * Variable files whose lists changed since the last commit, in the order they were touched.
       */
      private Set m_varChangedSet = null;
      private CacheRefCounts m_cacheRefCounts = null;
      /**
       * Next number for getNewCacheName; -1 until first use, when it is derived from the files in
       * the directory.
       */
      private long m_cacheNameNumber = -1;
      private boolean m_bdoDirChecked = false;

      /**
       * Leaves the tracking fields null; ReadOnlyDBInfo overrides the methods that update them.
       */
      protected DBInfo() // for subclasses
      {
      }

      DBInfo(String bdoDir)
      {
         m_bdoDir = getBdoDir(bdoDir);
         m_newCacheSet = new HashSet();
         m_varToCacheList = new Hashtable();
         m_varChangedSet = new LinkedHashSet(); // preserves insertion order
         m_cacheRefCounts = new CacheRefCounts();
         // Loads persisted file counts from refcnt.txt; memory and viewer counts start at zero in
         // each new DBInfo.
         m_cacheRefCounts.readRefCountFile(m_bdoDir);
      }

      String getDir()
      {
         return m_bdoDir;
      }

      Cache getNewCache() throws Exception
      {
         return new Cache(getNewCacheName(), m_bdoDir);
      }

      /**
       * Hands out the next unused name and advances the counter. With hooks enabled the name is
       * recorded as new and given one memory reference, which lasts until commitAssigns or until a
       * memref claims it.
       */
      String getNewCacheName()
      {
         // Creates the directory on first use so the cache files and later refcnt.txt can be
         // written.
         checkBdoDir();
         if (m_cacheNameNumber < 0)
         {
            // Counting resumes after the highest numbered dcf already present, so names are not
            // reused across sessions.
            m_cacheNameNumber = getStartingCount();
            println("setting starting cache number: " + m_cacheNameNumber
                  + " for " + m_bdoDir);
         }
         String cacheName = getCacheName(m_cacheNameNumber);
         ++m_cacheNameNumber;
         println("add new cache: " + cacheName);
         if (m_hooksOK)
         {
            m_newCacheSet.add(cacheName);
            m_cacheRefCounts.incrMemCacheRefCount(cacheName);
         }
         return cacheName;
      }

      void addViewerCache(String cacheName)
      {
         println("add viewer cache: " + cacheName);
         m_cacheRefCounts.incrViewerCacheRefCount(cacheName);
      }

      void removeViewerCache(String cacheName)
      {
         println("remove viewer cache: " + cacheName);
         m_cacheRefCounts.decrViewerCacheRefCount(cacheName);
      }

      /**
       * Replaces a variable file's cache list and gives each listed cache one file reference; the
       * previous list's references are released first.
       */
      void setVarCaches(String varFileName, List cacheList)
      {
         println("set new caches: " + varFileName + ", " + cacheList.size()
               + " caches");
         removeVarCaches(varFileName);
         m_varToCacheList.put(varFileName, cacheList);
         int numCaches = cacheList.size();
         for (int i = 0; i < numCaches; ++i)
         {
            String cacheName = (String) cacheList.get(i);
            m_cacheRefCounts.incrFileCacheRefCount(cacheName);
            println("incr refcount: " + varFileName + ", " + cacheName
                  + " cnt="
                  + m_cacheRefCounts.getCacheRefCount(cacheName));
         }
      }

      /**
       * Releases one file reference per cache of the variable file, loading its list from the .vtc
       * file when not yet in memory, then empties the list in place. The emptied list stays
       * mapped, so commitAssigns deletes the .vtc unless a new list replaces it.
       */
      void removeVarCaches(String varFileName)
      {
         m_varChangedSet.add(varFileName);
         List cacheList = (List) m_varToCacheList.get(varFileName);
         if (cacheList == null)
         {
            File vtc = getVarToCacheFile(varFileName);
            if (vtc.exists())
            {
               cacheList = readVarToCacheFile(vtc);
            }
            else
            {
               cacheList = new Vector();
            }
            m_varToCacheList.put(varFileName, cacheList);
         }
         int numCaches = cacheList.size();
         for (int i = 0; i < numCaches; ++i)
         {
            String cacheName = (String) cacheList.get(i);
            // A decrement that brings a cache's total to zero deletes its files at once.
            m_cacheRefCounts.decrFileCacheRefCount(cacheName);
            println("decr refcount: " + varFileName + ", " + cacheName
                  + " cnt="
                  + m_cacheRefCounts.getCacheRefCount(cacheName));
         }
         cacheList.clear();
      }

      /**
       * Creation references are dropped first, then variable lists are persisted, then file
       * counts. A new cache that was never assigned, registered or viewed is deleted in the first
       * step.
       */
      void commitAssigns()
      {
         Iterator newCacheIter = m_newCacheSet.iterator();
         while (newCacheIter.hasNext())
         {
            String cacheName = (String) newCacheIter.next();
            m_cacheRefCounts.decrMemCacheRefCount(cacheName);
         }
         m_newCacheSet.clear();
         Iterator varIter = m_varChangedSet.iterator();
         while (varIter.hasNext())
         {
            String varName = (String) varIter.next();
            List cacheList = (List) m_varToCacheList.get(varName);
            File vtc = getVarToCacheFile(varName);
            // Null or empty lists delete the .vtc file and forget the variable file; others
            // rewrite the file.
            if (cacheList == null || cacheList.isEmpty())
            {
               vtc.delete();
               m_varToCacheList.remove(varName);
            }
            else
            {
               writeVarToCacheFile(vtc, cacheList);
            }
         }
         m_varChangedSet.clear();
         // refcnt.txt is rewritten only when a file count changed since the last read or write.
         if (m_cacheRefCounts.anyFileRefCountsChanged())
         {
            m_cacheRefCounts.writeRefCountFile(m_bdoDir);
            m_cacheRefCounts.clearAnyFileRefCountsChanged();
         }
      }

      /**
       * Adds a memory reference. If the cache is still new, its creation reference is dropped and
       * it leaves the new set, so the reference passes to the registration. Incrementing first
       * keeps the total from reaching zero during the swap.
       */
      void addMemref(String cacheName)
      {
         m_cacheRefCounts.incrMemCacheRefCount(cacheName);
         if (m_newCacheSet.contains(cacheName))
         {
            m_cacheRefCounts.decrMemCacheRefCount(cacheName);
            m_newCacheSet.remove(cacheName);
         }
      }

      void removeMemref(String cacheName)
      {
         m_cacheRefCounts.decrMemCacheRefCount(cacheName);
      }

      /**
       * Example: variable file "x" maps to "x.vtc" in the __bdo directory.
       */
      File getVarToCacheFile(String varFileName)
      {
         return new File(m_bdoDir, varFileName + ".vtc");
      }

      /**
       * One cache name per line, trimmed, with blank lines skipped; a read error returns what was
       * read so far.
       */
      List readVarToCacheFile(File vtc)
      {
         println("reading var-to-cache file: " + vtc.getAbsolutePath());
         List ret = new Vector();
         BufferedReader in = null;
         try
         {
            in = new BufferedReader(new FileReader(vtc));
            while (true)
            {
               String ln = in.readLine();
               if (ln == null)
                  break;
               ln = ln.trim();
               if (ln.length() > 0)
                  ret.add(ln);
            }
         }
         catch (Exception ex)
         {
            println("exception reading var-to-cache file: " + ex);
         }
         try
         {
            if (in != null)
               in.close();
         }
         catch (Exception ex)
         {
         }
         return ret;
      }

      /**
       * Overwrites the .vtc file with one name per line; failures are only logged.
       */
      void writeVarToCacheFile(File vtc, List cacheList)
      {
         checkBdoDir();
         println("writing var-to-cache file: " + vtc.getAbsolutePath());
         BufferedWriter out = null;
         try
         {
            out = new BufferedWriter(new FileWriter(vtc));
            int numCaches = cacheList.size();
            for (int i = 0; i < numCaches; ++i)
            {
               out.write((String) cacheList.get(i));
               out.write("\n");
            }
         }
         catch (Exception ex)
         {
            println("exception writing var-to-cache file: " + ex);
         }
         try
         {
            if (out != null)
               out.close();
         }
         catch (Exception ex)
         {
         }
      }

      /**
       * Deletes all three files and forgets the counts once the file, memory and viewer counts sum
       * to zero.
       */
      void deleteCacheOnZeroRefCount(String cacheName)
      {
         if (m_cacheRefCounts.getCacheRefCount(cacheName) < 1)
         {
            println("deleting cache: " + cacheName + ", dir: " + m_bdoDir);
            deleteCache(cacheName);
            m_cacheRefCounts.removeRefcounts(cacheName);
         }
      }

      /**
       * Missing files are ignored; File.delete only returns false for them.
       */
      void deleteCache(String cacheName)
      {
         for (int i = 0; i < m_cacheExtensions.length; ++i)
         {
            File f = new File(m_bdoDir, cacheName + "."
                  + m_cacheExtensions[i]);
            f.delete();
         }
      }

      /**
       * Zero-padded names with a prefix that grows with the digit count. Examples: 7 gives
       * "ca0007", 42 gives "ca0042", 12345 gives "cb12345", 1000000 gives "cd1000000"; negative
       * numbers give "cn" and the absolute value.
       */
      String getCacheName(long num)
      {
         if (num < 0)
         {
            return "cn" + -num;
         }
         else if (num < 10)
            return "ca000" + num;
         else if (num < 100)
            return "ca00" + num;
         else if (num < 1000)
            return "ca0" + num;
         else if (num < 10000)
            return "ca" + num;
         else if (num < 100000)
            return "cb" + num;
         else if (num < 1000000)
            return "cc" + num;
         else if (num < 10000000)
            return "cd" + num;
         else if (num < 100000000)
            return "ce" + num;
         else
            return "cf" + num;
      }

      /**
       * Returns one more than the largest number found in file names that start with "c" and end
       * in ".dcf", or 0 when there are none or the directory cannot be listed.
       */
      long getStartingCount()
      {
         String[] files = (new File(m_bdoDir)).list();
         if (files == null)
         {
            println("getStartingCount: can't read files in " + m_bdoDir);
            return 0;
         }
         long num = 0;
         for (int i = 0; i < files.length; ++i)
         {
            String f = files[i];
            if (f.startsWith("c") == false || f.endsWith(".dcf") == false)
               continue;
            long newNum = -1;
            try
            {
               // The number is read between the two-letter prefix and ".dcf": "ca0042.dcf" gives
               // 42 and "cb12345.dcf" gives 12345. Names that do not parse give -1, which never
               // raises the result.
               newNum = Long.parseLong(f.substring(2, f.length() - 4));
            }
            catch (Exception ex)
            {
            }
            if (newNum >= num)
               num = newNum + 1;
         }
         return num;
      }

      /**
       * Copies all three files of a cache from another directory under a fresh name here and
       * returns that name. Each extension is copied on its own, so a missing or failing file is
       * skipped and the rest are still copied.
       */
      String copyCache(String cacheName, DBInfo oldDirInfo)
      {
         String newCacheName = getNewCacheName();
         for (int i = 0; i < m_cacheExtensions.length; ++i)
         {
            try
            {
               Cache fromCache = new Cache(cacheName, oldDirInfo.m_bdoDir);
               Cache toCache = new Cache(newCacheName, m_bdoDir);
               String fromFileName = fromCache
                     .getFilePathWithExt(m_cacheExtensions[i]);
               String toFileName = toCache
                     .getFilePathWithExt(m_cacheExtensions[i]);
               println("copying " + fromFileName + " to " + toFileName);
               copyFile(fromFileName, toFileName);
               incrementCopyCacheBytes(EngineNetworkManager
                     .getFileBytes(fromFileName));
            }
            catch (Exception ex)
            {
            }
         }
         return newCacheName;
      }

      /**
       * Runs once per DBInfo; a failed mkdirs is logged and not retried.
       */
      void checkBdoDir()
      {
         if (!m_bdoDirChecked)
         {
            File f = new File(m_bdoDir);
            if (!f.exists())
            {
               (new File(m_bdoDir)).mkdirs();
               if (!f.exists())
                  println("problem creating directory " + f.getAbsolutePath());
            }
            m_bdoDirChecked = true;
         }
      }

      /**
       * Three counters per cache in an int box: index 0 holds file references from variable lists,
       * 1 memory references, 2 viewer references. Any decrement that brings the sum to zero
       * deletes the cache; only index 0 is persisted.
       */
      class CacheRefCounts
      {
         private boolean m_anyFileRefCountsChanged = false;
         private Hashtable m_cacheToRefCounts = new Hashtable();

         private boolean hasRefBox(String cacheName)
         {
            return m_cacheToRefCounts.containsKey(cacheName);
         }

         /**
          * Creates a zero box for an unknown cache, so a decrement on a cache with no entry finds
          * a total of zero and deletes its files.
          */
         private int[] getRefBox(String cacheName)
         {
            int[] refBox = (int[]) m_cacheToRefCounts.get(cacheName);
            if (refBox == null)
            {
               refBox = new int[]
               { 0, 0, 0 };
               m_cacheToRefCounts.put(cacheName, refBox);
               // Keeps the static high-water mark of entries in any one table; clearMaxCacheRefs
               // resets it.
               if (m_cacheToRefCounts.size() > m_maxCacheRefs)
                  m_maxCacheRefs = m_cacheToRefCounts.size();
            }
            return refBox;
         }

         void removeRefcounts(String cacheName)
         {
            m_cacheToRefCounts.remove(cacheName);
         }

         File getRefcountFile(String bdoDir)
         {
            return new File(bdoDir, "refcnt.txt");
         }

         /**
          * Replaces all counts with the file counts from refcnt.txt. Each line reads "name:
          * count", for example "ca0042: 2". Lines without ": " or with an empty name are skipped,
          * and a non-numeric count stops reading with a logged exception.
          */
         void readRefCountFile(String bdoDir)
         {
            println("reading refcount file: " + getRefcountFile(bdoDir));
            m_cacheToRefCounts.clear();
            BufferedReader in = null;
            try
            {
               in = new BufferedReader(new FileReader(getRefcountFile(bdoDir)));
               while (true)
               {
                  String ln = in.readLine();
                  if (ln == null)
                     break;
                  int brk = ln.indexOf(": ");
                  if (brk < 0)
                     continue;
                  String cacheName = ln.substring(0, brk).trim();
                  if (cacheName.length() < 1)
                     continue;
                  int cnt = Integer.parseInt(ln.substring(brk + 2));
                  setFileCacheRefCount(cacheName, cnt);
               }
            }
            catch (Exception ex)
            {
               println("exception reading refcount file: " + ex);
            }
            try
            {
               if (in != null)
                  in.close();
            }
            catch (Exception ex)
            {
            }
            // Loading sets the changed flag through setFileCacheRefCount, so it is cleared here
            // and a fresh load does not force a rewrite.
            clearAnyFileRefCountsChanged();
         }

         /**
          * Writes only caches with a positive file count, in Hashtable order; memory and viewer
          * counts are never saved.
          */
         void writeRefCountFile(String bdoDir)
         {
            checkBdoDir();
            println("writing refcount file: " + getRefcountFile(bdoDir));
            BufferedWriter out = null;
            try
            {
               out = new BufferedWriter(new FileWriter(getRefcountFile(bdoDir)));
               Iterator cacheIter = m_cacheToRefCounts.keySet().iterator();
               while (cacheIter.hasNext())
               {
                  String cacheName = (String) cacheIter.next();
                  int cnt = getFileCacheRefCount(cacheName);
                  if (cnt > 0)
                     out.write(cacheName + ": " + cnt + "\n");
               }
            }
            catch (Exception ex)
            {
               println("exception writing refcount file: " + ex);
            }
            try
            {
               if (out != null)
                  out.close();
            }
            catch (Exception ex)
            {
            }
         }

         int getFileCacheRefCount(String cacheName)
         {
            // Unlike the increment and decrement methods, does not create a box for an unknown
            // cache.
            return hasRefBox(cacheName) ? getRefBox(cacheName)[0] : 0;
         }

         void setFileCacheRefCount(String cacheName, int refcnt)
         {
            int[] refBox = getRefBox(cacheName);
            refBox[0] = refcnt;
            m_anyFileRefCountsChanged = true;
         }

         void incrFileCacheRefCount(String cacheName)
         {
            int[] refBox = getRefBox(cacheName);
            ++refBox[0];
            m_anyFileRefCountsChanged = true;
         }

         /**
          * Never goes below zero, and the zero-total check runs even when the count was already
          * zero.
          */
         void decrFileCacheRefCount(String cacheName)
         {
            int[] refBox = getRefBox(cacheName);
            if (refBox[0] > 0)
               --refBox[0];
            deleteCacheOnZeroRefCount(cacheName);
            m_anyFileRefCountsChanged = true;
         }

         int getMemCacheRefCount(String cacheName)
         {
            return hasRefBox(cacheName) ? getRefBox(cacheName)[1] : 0;
         }

         /**
          * Memory and viewer changes do not set the changed flag, since they are not persisted.
          */
         void incrMemCacheRefCount(String cacheName)
         {
            int[] refBox = getRefBox(cacheName);
            ++refBox[1];
         }

         void decrMemCacheRefCount(String cacheName)
         {
            int[] refBox = getRefBox(cacheName);
            if (refBox[1] > 0)
               --refBox[1];
            deleteCacheOnZeroRefCount(cacheName);
         }

         int getViewerCacheRefCount(String cacheName)
         {
            return hasRefBox(cacheName) ? getRefBox(cacheName)[2] : 0;
         }

         void incrViewerCacheRefCount(String cacheName)
         {
            int[] refBox = getRefBox(cacheName);
            ++refBox[2];
         }

         void decrViewerCacheRefCount(String cacheName)
         {
            int[] refBox = getRefBox(cacheName);
            if (refBox[2] > 0)
               --refBox[2];
            deleteCacheOnZeroRefCount(cacheName);
         }

         /**
          * Sum of all three counters; 0 for unknown caches.
          */
         int getCacheRefCount(String cacheName)
         {
            if (!hasRefBox(cacheName))
               return 0;
            int[] refBox = getRefBox(cacheName);
            return refBox[0] + refBox[1] + refBox[2];
         }

         boolean anyFileRefCountsChanged()
         {
            return m_anyFileRefCountsChanged;
         }

         void clearAnyFileRefCountsChanged()
         {
            m_anyFileRefCountsChanged = false;
         }
      }
   }

   /**
    * DBInfo for READ_ONLY_DIR_PREFIX directories: no counts and no variable lists, and no file is
    * created, copied or deleted.
    */
   private class ReadOnlyDBInfo extends DBInfo
   {

      ReadOnlyDBInfo(String bdoDir)
      {
         // The directory is kept exactly as given, prefix included, and the tracking fields stay
         // null.
         super();
         m_bdoDir = bdoDir;
      }

      Cache getNewCache() throws Exception
      {
         throw new Exception("Can't create new cache in ReadOnlyDBInfo");
      }

      /**
       * Returns a fixed name without touching the directory; copyCache returns the same name.
       */
      String getNewCacheName()
      {
         return "ReadOnlyDBInfo-FILE";
      }

      void addViewerCache(String cacheName)
      {
      }

      void removeViewerCache(String cacheName)
      {
      }

      void setVarCaches(String varFileName, List cacheList)
      {
      }

      void removeVarCaches(String varFileName)
      {
      }

      void commitAssigns()
      {
      }

      void addMemref(String cacheName)
      {
      }

      void removeMemref(String cacheName)
      {
      }

      List readVarToCacheFile(File vtc)
      {
         return new Vector();
      }

      void writeVarToCacheFile(File vtc, List cacheList)
      {
      }

      void deleteCacheOnZeroRefCount(String cacheName)
      {
      }

      void deleteCache(String cacheName)
      {
      }

      String copyCache(String cacheName, DBInfo oldDirInfo)
      {
         return "ReadOnlyDBInfo-FILE";
      }

      void checkBdoDir()
      {
      }

   }

   /**
    * Copies in 32 KB blocks until end of input; neither stream is closed or flushed.
    */
   public static void copyDataBytes(DataInputStream in, DataOutputStream out)
         throws Exception
   {
      byte[] buf = new byte[32768];
      while (true)
      {
         int len = in.read(buf);
         if (len < 0)
            break;
         out.write(buf, 0, len);
      }
   }

   /**
    * Returns the saved model as XML text and empties the slot; with no saved model or no manager
    * the result is null.
    */
   public static String getSavedXMLTreeAsString()
   {
      try
      {
         BDLManager mgr = getBDLManager();
         XMLTree tree = mgr.m_savedModel;
         // The slot is emptied before writing, so a failed write still loses the model.
         mgr.m_savedModel = null;
         return tree.writeToString();
      }
      catch (Exception ex)
      {
         return null;
      }
   }

   /**
    * Same consumption rule as getSavedXMLTreeAsString; returns false on any failure.
    */
   public static boolean writeSavedXMLTreeToFile(String filename)
   {
      boolean ok = false;
      try
      {
         BDLManager mgr = getBDLManager();
         XMLTree tree = mgr.m_savedModel;
         mgr.m_savedModel = null;
         tree.saveToFile(filename);
         ok = true;
      }
      catch (Exception ex)
      {
      }
      return ok;
   }

   /**
    * Produces a one-row, one-column blob holding an XMLTreeBlob, taken from the saved model, a
    * string property or a file as the source property selects.
    */
   public static class writeXMLTreeToBDO extends EngineNode implements
         CNKProcJavaTransformExec
   {
      private BDLManager m_mgr = null;

      public CNKProc procCreate() throws Exception
      {
         // The manager is captured when the proc is created, so execute uses the manager current
         // at that time.
         m_mgr = BDLManager.getBDLManager();
         return new CNKProcJavaTransform(this);
      }

      public XTMetaData calculateOutputMetaData(int outputNum)
      {
         XTMetaData md = null;
         try
         {
            md = new XTMetaData();
            // Binary name of XMLTreeBlob, with $ for the nested class, recorded as the column's
            // blob class.
            md.appendBlobDataField("model",
                  "com.dorvilix.miner.BDLManager$XMLTreeBlob");
         }
         catch (Exception ex)
         {
         }
         return md;
      }

      public void execute(CNKProcJavaTransform proc)
      {
         XTProps props = getNodeProperties();
         String source = props.getValue("source", "unknown");
         Object[] blobs = proc.getChunkOutputColumnBlobs(0, 0);
         // Sources: "saved.model" consumes m_savedModel, "string" takes xml.string, and "file"
         // takes the path in xml.file. Anything else only logs, leaving the blob slot unset.
         if (source.equals("saved.model"))
         {
            blobs[0] = new XMLTreeBlob(m_mgr.m_savedModel);
            m_mgr.m_savedModel = null;
         }
         else if (source.equals("string"))
         {
            blobs[0] = new XMLTreeBlob(props.getValue("xml.string", ""));
         }
         else if (source.equals("file"))
         {
            blobs[0] = new XMLTreeBlob(new File(props.getValue("xml.file", "")));
         }
         else
         {
            m_mgr
                  .println("writeXMLTreeToBDO: unknown data source: "
                        + source);
         }
         // One row is released whatever the source, and the node finishes in this single call.
         proc.setChunkOutputReleaseRows(0, 1);
         proc.setChunkDone(true);
      }
   }

   /**
    * Reads the blob in row 0, column 0 of its input and stores its tree in the manager's
    * m_savedModel; a null blob clears the slot.
    */
   public static class readXMLTreeFromBDO extends EngineNode implements
         CNKProcJavaTransformExec
   {
      private BDLManager m_mgr = null;

      public CNKProc procCreate() throws Exception
      {
         m_mgr = BDLManager.getBDLManager();
         return new CNKProcJavaTransform(this);
      }

      public XTMetaData calculateOutputMetaData(int outputNum)
      {
         XTMetaData md = null;
         try
         {
            md = new XTMetaData();
         }
         catch (Exception ex)
         {
         }
         return md;
      }

      public void execute(CNKProcJavaTransform proc)
      {
         Object[] blobs = proc.getChunkInputColumnBlobs(0, 0);
         XMLTreeBlob treeBlob = (XMLTreeBlob) blobs[0];
         // A blob read back through the handler holds a parsed tree, even when it was written from
         // a string or file.
         m_mgr.m_savedModel = (treeBlob == null) ? (null) : (treeBlob.m_tree);
         proc.setChunkDone(true);
      }
   }

   /**
    * Blob value holding XML as a parsed tree, a string or a file. Each constructor sets one field,
    * and the handler writes the first one present in that order.
    */
   public static class XMLTreeBlob
   {
      public XMLTree m_tree = null;
      public String m_xmlString = null;
      public File m_xmlFile = null;

      public XMLTreeBlob(XMLTree tree)
      {
         m_tree = tree;
      }

      public XMLTreeBlob(String xmlString)
      {
         m_xmlString = xmlString;
      }

      public XMLTreeBlob(File xmlFile)
      {
         m_xmlFile = xmlFile;
      }

      public String toString()
      {
         return "<XMLTree>";
      }

      /**
       * Handler that writes the held XML to the blob stream and parses it back into a tree-holding
       * blob; a parse error prints and returns null.
       */
      public static CNKBlobClassHandler getBlobClassHandler(String className)
      {
         return new CNKBlobClassHandler(className)
         {
            public String getDisplayClassName()
            {
               return "XMLTree Blob";
            }

            public Object readBlobObject(InputStream in) throws IOException,
                  ClassNotFoundException
            {
               try
               {
                  XMLTree tree = XMLTree.readFromFile(in);
                  return new XMLTreeBlob(tree);
               }
               catch (Exception ex)
               {
                  System.out.println("XMLTreeBlob: readBlobObject err:" + ex);
                  return null;
               }
            }

            // A null object writes nothing; file errors are printed, leaving whatever was written
            // so far.
            public void writeBlobObject(OutputStream out, Object obj)
                  throws IOException
            {
               if (obj == null)
                  return;
               XMLTreeBlob blob = (XMLTreeBlob) obj;
               if (blob.m_tree != null)
               {
                  blob.m_tree.saveToFile(out);
               }
               else if (blob.m_xmlString != null)
               {
                  // PrintWriter over a stream encodes with the platform default charset.
                  PrintWriter pw = new PrintWriter(out);
                  pw.write(blob.m_xmlString);
                  pw.flush();
               }
               else if (blob.m_xmlFile != null)
               {
                  try
                  {
                     FileInputStream fin = new FileInputStream(blob.m_xmlFile);
                     BufferedInputStream bin = new BufferedInputStream(fin);
                     DataInputStream din = new DataInputStream(bin);
                     copyDataBytes(din, new DataOutputStream(out));
                     din.close();
                  }
                  catch (Exception ex)
                  {
                     System.out.println("XMLTreeBlob: writeBlobObject err:"
                           + ex);
                  }
               }
            }
         };
      }
   }

   /**
    * Predict model used only to display a fitted model tree; its input meta-data is always empty.
    */
   public static class ModelViewerNodeModel extends PredictNodeModel
   {
      public XMLTree m_fittedModel = null;

      public ModelViewerNodeModel()
      {
         super(new XTNetwork.NodeInfo());
      }

      public XMLTree getFittedModel()
      {
         return m_fittedModel;
      }

      public void setFittedModel(XMLTree tree)
      {
         m_fittedModel = tree;
      }

      public XTMetaData getInputMetaData(int input) throws Exception
      {
         XTMetaData md = null;
         try
         {
            md = new XTMetaData();
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
         return md;
      }
   }

   /**
    * Shows the saved model in a viewer and then removes the temporary node from the document. The
    * slot is emptied first; with no model, only a log line is written.
    */
   public static void viewPredictModel()
   {
      try
      {
         BDLManager mgr = getBDLManager();
         XMLTree tree = mgr.m_savedModel;
         mgr.m_savedModel = null;
         if (tree == null)
         {
            mgr.println("viewPredictModel: null saved model");
            return;
         }
         ModelViewerNodeModel nodeModel = new ModelViewerNodeModel();
         nodeModel.setFittedModel(tree);
         // Takes a fresh id from the pseudo-node counter, so the temporary node can be found and
         // removed below.
         int newID = mgr.getNewNodeID();
         mgr.initNodeModel(nodeModel, newID);
         nodeModel.showView(MinerApp.getMainFrame());

         WorksheetDocument doc = MinerApp.getCurrentDoc();
         BaseNodeArea viewerModelArea = doc.findNodeByID(newID);
         if (viewerModelArea != null)
         {
            doc.removeObject(viewerModelArea);
            doc.resetEngineNetworkDirty();
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Proc built by testbedCreateProc from a native library and class name, shared by every
    * testbedEngineNode until testbedDestroyProc.
    */
   public static CNKProc m_testbedCNKProc = null;
   private static String m_testbedCNKProcLibrary = null;
   private static String m_testbedCNKProcClass = null;

   /**
    * The peer object is built later, inside createPeerObject, from the library and class names
    * kept in the statics.
    */
   public static void testbedCreateProc(String libraryFile, String classname)
   {
      m_testbedCNKProcClass = classname;
      m_testbedCNKProcLibrary = libraryFile;
      m_testbedCNKProc = new CNKProc()
      {
         public void createPeerObject()
         {
            createCNKObject(m_testbedCNKProcLibrary, new String[]
            { m_testbedCNKProcClass, "CNKProc", "CNKObj" });
         }
      };
   }

   public static void testbedDestroyProc()
   {
      if (m_testbedCNKProc != null)
      {
         m_testbedCNKProc.destroyCNKObj();
         m_testbedCNKProc = null;
      }
   }

   /**
    * Passes three string arguments to a property of the testbed proc; throws when no testbed proc
    * exists.
    */
   public static void testbedSetProperty(String propname, String arg1,
         String arg2, String arg3) throws Exception
   {
      if (m_testbedCNKProc != null)
      {
         m_testbedCNKProc.setProp(propname, new Object[]
         { arg1, arg2, arg3 });
      }
      else
         throw new Exception("no testbed object");
   }

   public static String testbedGetProperty(String propname, String arg1,
         String arg2, String arg3) throws Exception
   {
      if (m_testbedCNKProc != null)
      {
         return m_testbedCNKProc.getStringProp(propname, new Object[]
         { arg1, arg2, arg3 });
      }
      else
         throw new Exception("no testbed object");
   }

   /**
    * Runs the shared testbed proc as its process; output meta-data comes from output.md properties
    * when present.
    */
   public static class testbedEngineNode extends EngineNode
   {
      public CNKProc procCreate() throws Exception
      {
         if (m_testbedCNKProc != null)
            return m_testbedCNKProc;
         else
            throw new Exception("no testbed object to execute");
      }

      /**
       * Empty, so the shared testbed proc is not destroyed here; testbedDestroyProc is what calls
       * destroyCNKObj on it.
       */
      public void procDelete(CNKProc proc)
      {
      }

      /**
       * Looks for property path output.md/outputN with N one-based; output 0 reads "output1".
       * Without that path the first input's meta-data is passed through.
       */
      public XTMetaData calculateOutputMetaData(int outputNum)
      {
         XTProps props = getNodeProperties();
         String outputTag = "output" + (outputNum + 1);
         String[] path = new String[]
         { "output.md", outputTag };
         if (!props.isPathValid(path))
         {
            return getInputMetaData(0);
         }
         XTMetaData md = null;
         try
         {
            md = new XTMetaData();
            Vector columnNames = props.getSubProperties(path);
            Vector columnTypes = props.getSubPropertyValues(path);
            for (int i = 0; i < columnNames.size() && i < columnTypes.size(); ++i)
            {
               String colName = (String) columnNames.get(i);
               Object colType = columnTypes.get(i);
               // Each subproperty name is a column and its value a type: "categorical", "string"
               // with width 33, "date", and anything else continuous.
               if ("categorical".equals(colType))
                  md.appendCategoricalDataField(colName, new String[0]);
               else if ("string".equals(colType))
                  md.appendStringDataField(colName, 33);
               else if ("date".equals(colType))
                  md.appendDateTimeDataField(colName);
               else
                  // default to continuous
                  md.appendContinousDataField(colName);
            }
         }
         catch (Exception ex)
         {
         }
         return md;
      }
   }

   /**
    * When the main frame is hidden on Windows, a background thread checks once a second until the
    * dialog is visible and then brings it to the foreground; elsewhere nothing happens.
    */
   public static void putDialogOnTop(final JDialog dlg)
   {
      if (!MinerApp.getMainFrame().isVisible() && MinerApp.isWindowsOS())
      {
         Thread visThread = new Thread()
         {
            public void run()
            {
               while (true)
               {
                  try
                  {
                     Thread.sleep(1000);
                  }
                  catch (Exception e)
                  {
                  }
                  if (dlg.isVisible())
                     break;
               }
               SplusWin32Tools.setForegroundWindow(dlg);
            }
         };
         visThread.start();
      }
   }

   /**
    * Names for the entries of getFunctionInfo's result, in the order they are set there.
    */
   private final static String[] g_returnValueNames = new String[]
   { "engine.class", "gui.class", "node.props", "inputs", "modelInputs",
         "numOutputs", "output", "modelOutput", "label" };

   /**
    * Loads a saved network file and returns, per node in engine sort order, its classes,
    * properties, input variable names, model input and output names. Any failure returns a list
    * with a single error entry.
    */
   public static BDLList getIMWInfo(BDLList arguments)
   {
      try
      {
         // get inputs
         String imwFileName = (String) arguments.getValue("imwFilename");
         String varPrefix = (String) arguments.getValue("varPrefix");
         // Variable names are built as prefix, dot, node id: node 7 gives "var.bdo.7" and
         // "model.bdo.7" by default.
         if (varPrefix == null)
            varPrefix = "var.bdo";
         String modelPrefix = (String) arguments.getValue("modelPrefix");
         if (modelPrefix == null)
            modelPrefix = "model.bdo";

         // load the network into the engine app
         File imwFile = new File(imwFileName);
         XTNetwork network = XTNetwork.readXTNetworkFromFile(imwFileName);
         if (network == null)
            throw new Exception("failed to read file");

         WorksheetDocument doc = WorksheetDocument.open(imwFile);
         if (doc == null)
            throw new Exception("document could not be created");

         doc.setWorksheetID("");
         doc.setLocation("");

         String worksheetID = MinerApp.getCurrentWorksheetID(doc);

         // The GUI network is copied to the engine before the engine is asked for the sorted node
         // ids.
         MinerApp.saveGuiNetworkToEngine(doc);

         // send a message to get the sorted nodes
         // do this in the engine directly
         // send with doc and null msgID so no messages sent from engine
         // back
         // to the app
         Object obj = GuiMessageHandler.sendMessageToEngine(worksheetID, null,
               "getSortedNodes", null);
         // Anything other than a List of node ids counts as a failed sort.
         if (obj == null || !(obj instanceof List))
            throw new Exception("sort failed");
         List list = (List) obj;

         BDLList retList = new BDLList(list.size());
         // now get the inputs and other information for each node
         for (int i = 0; i < list.size(); i++)
         {
            String id = (String) list.get(i);
            // Result entries are named by node id, in sort order.
            BDLList nodeInfo = getFunctionInfo(id, varPrefix, modelPrefix,
                  network);
            retList.set(i, id, nodeInfo);
         }

         MinerApp.closeDocWorksheet(doc);
         return retList;
      }
      catch (Exception e)
      {
         BDLList error = new BDLList(1);
         error.set(0, "error", e.getMessage());
         return error;
      }
   }

   /**
    * Builds the nine entries named in g_returnValueNames for one node; an unknown node or any
    * error gives an empty list.
    */
   public static BDLList getFunctionInfo(String nodeID, String varPrefix,
         String modelPrefix, XTNetwork network)
   {
      BDLList emptyList = new BDLList(0);
      try
      {
         XTNetwork.NodeInfo nodeInfo = network.getNodeInfo(nodeID);
         if (nodeInfo == null)
            return emptyList;

         String outputVarName = "";
         // Output variable only for nodes with outputs: node 7 with prefix var.bdo gives
         // "var.bdo.7".
         if (nodeInfo != null && nodeInfo.numOutputs > 0)
            outputVarName = varPrefix + "." + nodeID;

         String outputModelVarName = "";
         try
         {
            // A model output name is given only when a superclass of the GUI class, not the class
            // itself, is PredictableNodeModel; an unknown class gives none.
            Class cl = Class.forName(nodeInfo.guiClass);
            Class superClass = cl.getSuperclass();
            while (!superClass.equals(Object.class))
            {
               if (superClass.equals(PredictableNodeModel.class))
               {
                  outputModelVarName = modelPrefix + "." + nodeID;
                  break;
               }
               superClass = superClass.getSuperclass();
            }
         }
         catch (ClassNotFoundException cnfe)
         {
            // class not found, don't add output
            outputModelVarName = "";
         }

         // Java evaluates arguments left to right, so each call uses the current i as the index
         // and for the name before incrementing, keeping index and name aligned.
         int i = 0;
         BDLList retVal = new BDLList(g_returnValueNames.length);
         retVal.set(i, g_returnValueNames[i++], nodeInfo.engineClass);
         retVal.set(i, g_returnValueNames[i++], nodeInfo.guiClass);
         retVal.set(i, g_returnValueNames[i++], BDLList
               .translateFromXTProps(nodeInfo.properties));
         retVal.set(i, g_returnValueNames[i++], getFunctionInputs(nodeID,
               varPrefix, network));
         retVal.set(i, g_returnValueNames[i++], getFunctionModelInput(nodeID,
               modelPrefix, network));
         retVal.set(i, g_returnValueNames[i++], Integer
               .toString(nodeInfo.numOutputs));
         retVal.set(i, g_returnValueNames[i++], outputVarName);
         retVal.set(i, g_returnValueNames[i++], outputModelVarName);
         retVal.set(i, g_returnValueNames[i++], nodeInfo.labelText);
         return retVal;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return emptyList;
      }
   }

   /**
    * Describes where a node's model comes from: its own model string, with quotes escaped, or its
    * model parent's model variable. Nodes with neither, and any error, give an empty list.
    */
   static BDLList getFunctionModelInput(String nodeID, String modelPrefix,
         XTNetwork network)
   {
      try
      {
         XTNetwork.NodeInfo nodeInfo = network.getNodeInfo(nodeID);
         if ((nodeInfo.model != null) && (nodeInfo.model.modelString != null))
         {
            BDLList outputList = new BDLList(2);
            outputList.set(0, "modelVar", modelPrefix + "." + nodeID);
            // Each double quote becomes backslash-quote: a"b becomes a\"b.
            outputList.set(1, "modelString", nodeInfo.model.modelString
                  .replaceAll("\"", "\\\\\""));
            return outputList;
         }
         else if (nodeInfo.modelParent != null)
         {
            BDLList outputList = new BDLList(2);
            outputList.set(0, "modelVar", modelPrefix + "." + nodeID);
            outputList.set(1, "modelSource", modelPrefix + "."
                  + nodeInfo.modelParent);
            return outputList;
         }
      }
      catch (Exception e)
      { /* no node: no inputs */
      }
      return new BDLList(0);
   }

   /**
    * Lists the variables feeding a node, one per incoming link, placed at the link's target port.
    * The list is returned only when the number of links equals its length; otherwise, or on error,
    * the result is empty.
    */
   static BDLList getFunctionInputs(String nodeID, String varPrefix,
         XTNetwork network)
   {
      try
      {
         BDLList emptyBDLList = new BDLList(0);
         if (network == null)
            return emptyBDLList;
         XTNetwork.NodeInfo nodeInfo = network.getNodeInfo(nodeID);
         Vector links = network.getFlatLinks();
         int numInputs = nodeInfo.numInputs;
         // -1 means the input count is not stored, so it is counted from the links.
         if (numInputs == -1)
         {
            numInputs = 0;
            for (int i = 0; i < links.size(); i++)
            {
               XTNetwork.LinkInfo linkInfo = (XTNetwork.LinkInfo) links.get(i);
               if (nodeID.equals(linkInfo.m_toNode))
                  numInputs++;
            }
         }
         BDLList retList = new BDLList(numInputs);
         int inputs = 0;
         for (int i = 0; i < links.size(); i++)
         {
            XTNetwork.LinkInfo linkInfo = (XTNetwork.LinkInfo) links.get(i);
            if (nodeID.equals(linkInfo.m_toNode))
            {
               XTNetwork.NodeInfo fromNI = network.getNodeInfo(linkInfo.m_fromNode);
               String inputName = varPrefix + "." + linkInfo.m_fromNode;
               // Sources with several outputs name the port in list-index form: port 1 of node 3
               // gives "var.bdo.3[[2]]".
               if (fromNI.numOutputs > 1)
                  inputName += SPLUS_LIST_BRACKET_START
                        + (linkInfo.m_fromPort + 1) + SPLUS_LIST_BRACKET_END;
               int toPort = linkInfo.m_toPort;
               // Links without a port take the next position in link order.
               if (toPort == -1)
                  toPort = inputs;
               retList.set(toPort, inputName, inputName);
               inputs++;
            }
         }
         // A mismatch between links seen and the list length gives the empty list.
         if (inputs == retList.getLength())
            return retList;
      }
      catch (Exception e)
      { /* no node: no inputs */
      }
      return new BDLList(0);
   }

   /**
    * Generates graph code from graph.args through SplusGraphEngineNode; failure returns an error
    * entry with the exception message.
    */
   public static BDLList getSplusGraphCode(BDLList arguments)
   {
      try
      {
         // get the inputs
         XTProps props = BDLList
               .translateToXTProps((BDLList) arguments.getValue("graph.args"));

         String code = SplusGraphEngineNode.getTransformFunctionBody(props,
               getBDLManager());

         BDLList retVal = new BDLList(1);
         retVal.set(0, "splus.code", code);
         return retVal;
      }
      catch (Exception e)
      {
         BDLList error = new BDLList(1);
         error.set(0, "error", e.getMessage());
         return error;
      }
   }

   private static final String SPLUS_LIST_BRACKET_START = "[[";
   private static final String SPLUS_LIST_BRACKET_END = "]]";
   private static final String SEPARATOR = ".";

   /**
    * Parses each string of sql against the named meta-data in md and returns one result per
    * statement, named by its SQL text. Any failure returns BigDataCommandInterpreter.noResult.
    */
   public static BDLList parseSQL(BDLList arguments)
   {
      try
      {
         // get the inputs
         BDLList sqlList = (BDLList) arguments.getValue("sql");
         BDLList mdList = (BDLList) arguments.getValue("md");

         // create an interpreter and parse the SQL string
         BigDataCommandInterpreter sqlInterp = new BigDataCommandInterpreter();

         // Meta-data entries are keyed by their names in the md list.
         Hashtable mdMap = new Hashtable(mdList.getLength());
         for (int i = 0; i < mdList.getLength(); i++)
         {
            BDLList md = mdList.getValueBDLList(i);
            String mdName = mdList.getName(i);
            mdMap.put(mdName, BDLList.translateToXTMetaData(md));
         }

         BDLList result = new BDLList(sqlList.getLength());
         for (int i = 0; i < sqlList.getLength(); i++)
         {
            String sql = sqlList.getValueString(i);
            result.set(i, sql, sqlInterp.execute(sql, mdMap));
         }

         return result;
      }
      catch (Exception e)
      {
         return BigDataCommandInterpreter.noResult;
      }
   }

   /**
    * Progress-bar state shared by the static methods below: the default viewer, whether the native
    * Windows bar may be used, whether a bar is shown and of which kind, and the last message given
    * to the native bar.
    */
   private static String m_progressBarDefaultViewer = "java";
   private static boolean m_progressBarWindowsSupported = false;
   private static boolean m_progressBarIsWindows = false;
   private static boolean m_progressBarEnabled = false;
   private static String m_progressBarLastMessage = "";

   public static void setProgressBarDefaults(String viewer,
         boolean windowsSupported)
   {
      m_progressBarDefaultViewer = viewer;
      m_progressBarWindowsSupported = windowsSupported;
   }

   /**
    * Shows or hides the progress display. Viewer names other than "java" and "windows" fall back
    * to the default, and "windows" gets the native bar only when supported. Switching kinds ends
    * the current bar and starts the other.
    */
   public static void showProgressBar(boolean show, String viewer)
   {
      viewer = (viewer == null) ? ("") : (viewer.toLowerCase());
      if (!viewer.equals("java") && !viewer.equals("windows"))
         viewer = m_progressBarDefaultViewer;
      boolean wantWindowsViewer = viewer.equals("windows")
            && m_progressBarWindowsSupported;
      // Example: a Java bar is showing and show(true, "windows") arrives with native support; the
      // Java bar is hidden here and the native bar started below.
      if (m_progressBarEnabled)
      {
         if (show == false || wantWindowsViewer != m_progressBarIsWindows)
         {
            // m_progressBarEnabled is still true here, which windowsProgressBarEnd requires before
            // calling the native end.
            if (m_progressBarIsWindows)
               windowsProgressBarEnd();
            else
               EngineMessageHandler.sendMessageToApp("showBDLProgress",
                     new Object[]
                     { new Boolean(false) });
            m_progressBarEnabled = false;
         }
      }
      if (show)
      {
         if (m_progressBarEnabled == false)
         {
            // m_progressBarEnabled is still false here, which windowsProgressBarStart requires
            // before calling the native start.
            if (wantWindowsViewer)
               windowsProgressBarStart("", 0);
            else
               EngineMessageHandler.sendMessageToApp("showBDLProgress",
                     new Object[]
                     { new Boolean(true) });
            m_progressBarIsWindows = wantWindowsViewer;
            m_progressBarEnabled = true;
            m_progressBarLastMessage = "";
         }
      }
   }

   /**
    * Routes a message to the native bar or, for the Java display, to the app's status text; does
    * nothing when no bar is shown.
    */
   public static void setProgressBarMessage(String msg)
   {
      if (m_progressBarEnabled)
      {
         if (m_progressBarIsWindows)
            windowsProgressBarSetMessage(msg);
         else
            EngineMessageHandler.sendMessageToApp("setStatusText",
                  new Object[]
                  { msg });
      }
   }

   /**
    * Native progress-bar calls, made through the current manager instance.
    */
   public native void nativeWindowsProgressBarStart(String msg, int pos);

   public native void nativeWindowsProgressBarSetMessage(String msg);

   public native void nativeWindowsProgressBarSetPos(int percent);

   public native void nativeWindowsProgressBarAdvance();

   public native void nativeWindowsProgressBarEnd();

   public static boolean windowsProgressBarEnabled()
   {
      return (m_progressBarEnabled && m_progressBarIsWindows);
   }

   /**
    * Always remembers the message; the native start runs only while no bar is enabled and native
    * support is on. Errors, including a missing manager, are ignored.
    */
   public static void windowsProgressBarStart(String msg, int pos)
   {
      m_progressBarLastMessage = msg;
      try
      {
         if (!m_progressBarEnabled && m_progressBarWindowsSupported)
            getBDLManager().nativeWindowsProgressBarStart(msg, pos);
      }
      catch (Exception ex)
      {
      }
   }

   /**
    * Calls the native end only while a bar is marked enabled and native support is on.
    */
   public static void windowsProgressBarEnd()
   {
      try
      {
         if (m_progressBarEnabled && m_progressBarWindowsSupported)
            getBDLManager().nativeWindowsProgressBarEnd();
      }
      catch (Exception ex)
      {
      }
   }

   public static String windowsProgressBarGetMessage()
   {
      return m_progressBarLastMessage;
   }

   /**
    * The message is kept even when the native bar is not shown, so windowsProgressBarGetMessage
    * returns the latest one.
    */
   public static void windowsProgressBarSetMessage(String msg)
   {
      m_progressBarLastMessage = msg;
      try
      {
         if (m_progressBarEnabled && m_progressBarWindowsSupported)
            getBDLManager().nativeWindowsProgressBarSetMessage(msg);
      }
      catch (Exception ex)
      {
      }
   }

   /**
    * Percent is passed to the native bar unchanged; ignored when no native-capable bar is enabled.
    */
   public static void windowsProgressBarSetPos(int percent)
   {
      try
      {
         if (m_progressBarEnabled && m_progressBarWindowsSupported)
            getBDLManager().nativeWindowsProgressBarSetPos(percent);
      }
      catch (Exception ex)
      {
      }
   }

   public static void windowsProgressBarSameDone()
   {
   }

   /**
    * Shows the short names of the nodes being executed, joined by commas.
    */
   public void setStatusExecuting(List subgraph)
   {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < subgraph.size(); ++i)
      {
         if (i > 0)
            buf.append(",");
         String nodeID = (String) subgraph.get(i);
         buf.append(getSimpleNodeName(nodeID));
      }
      setProgressBarMessage(buf.toString());
   }

   public void setStatusExecuting(String nodeID)
   {
      setProgressBarMessage(getSimpleNodeName(nodeID));
   }

   /**
    * Shortens an engine class name for display. Example:
    * "com.dorvilix.miner.BDLManager$WriteDataFrameEngineNode" loses "EngineNode", then the
    * package, then "BDLManager$", giving "WriteDataFrame".
    */
   private String getSimpleNodeName(String nodeID)
   {
      EngineNetworkManager.NodeInfo info = getNodeInfo(nodeID);
      String nm = info.m_engineNodeClassName;
      if (nm == null)
         nm = "";
      // The match ignores case, but the cut keeps the original spelling before it.
      int i = nm.toLowerCase().indexOf("enginenode");
      if (i >= 0)
         nm = nm.substring(0, i);
      i = nm.lastIndexOf(".");
      if (i >= 0)
         nm = nm.substring(i + 1);
      if (nm.startsWith("BDLManager$"))
      {
         nm = nm.substring(nm.indexOf("$") + 1);
      }
      return nm;
   }

   public native boolean nativeWindowsIsBreakOn();

   /**
    * Polling of the native break state in isInterruptRequested, turned on by setESCCheckEnabled
    * and off by closeBDLManager; m_ESCCheckTime holds the time of the last poll.
    */
   public static boolean m_ESCCheckEnabled = false;
   public static long m_ESCCheckTime = 0;

   public static void setESCCheckEnabled(boolean val)
   {
      m_ESCCheckEnabled = val;
   }

   public void clearInterruptRequested()
   {
      m_interruptRequested = false;
   }

   /**
    * Returns true once an interrupt was requested and stays true until cleared. With ESC checking
    * on, it polls the native break state at most once every 300 ms; a failed poll is ignored.
    */
   public boolean isInterruptRequested()
   {
      if (m_interruptRequested)
         return true;

      if (m_ESCCheckEnabled)
      {
         long now = System.currentTimeMillis();
         // Example: with a poll at 1000 ms, a call at 1200 ms skips polling because 200 is not
         // above 300.
         if (now - m_ESCCheckTime > 300)
         {
            m_ESCCheckTime = now;
            try
            {
               if (getBDLManager().nativeWindowsIsBreakOn())
                  m_interruptRequested = true;
            }
            catch (Exception ex)
            {
            }
         }
      }
      return m_interruptRequested;
   }

   /**
    * State of one encode session: the temp text file, the stream reading it back, and a call
    * counter for interrupt checks that decoding shares.
    */
   private static File m_encodeTempFile = null;
   private static InputStream m_encodeInputStream = null;
   private static int m_encodeLineCount = 0;

   /**
    * Encodes a whole cache to a temp text file and opens it for line-by-line reading through
    * encodeCacheGetNextString. Clears any earlier interrupt first; on failure the session is
    * cleaned up and false returned.
    */
   public static boolean encodeCacheStart(String cacheName, String dirName)
   {
      boolean ok = false;
      try
      {
         getBDLManager().clearInterruptRequested();
         Cache dataCache = new Cache(cacheName, dirName);
         m_encodeTempFile = dataCache.getTempFile("enc", "txt");
         boolean encode_ok = dataCache.writeToASCIIFile(m_encodeTempFile);
         if (!encode_ok)
            throw new Exception("bad encoding");
         m_encodeInputStream = new BufferedInputStream(new FileInputStream(
               m_encodeTempFile));
         ok = true;
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      if (!ok)
         encodeCacheEnd();

      return ok;
   }

   /**
    * Returns the next line of the encoded text, or null at the end or on failure, after which the
    * temp file is removed. Interrupts are checked once every 1001 calls.
    */
   public static String encodeCacheGetNextString()
   {
      try
      {
         // The counter runs 1 to 1000 and resets on the next call, which is the one that checks
         // for an interrupt.
         if (m_encodeLineCount < 1000)
            ++m_encodeLineCount;
         else
         {
            m_encodeLineCount = 0;
            if (getBDLManager().isInterruptRequested())
               throw new Exception("interrupt");
         }
         if (m_encodeInputStream != null)
            return Cache.readLine(m_encodeInputStream);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      encodeCacheEnd();
      return null;
   }

   /**
    * Closes and deletes the temp file and returns whether a session was open; a second call finds
    * nothing and returns false.
    */
   public static boolean encodeCacheEnd()
   {
      boolean ok = (m_encodeInputStream != null && m_encodeTempFile != null);
      if (m_encodeInputStream != null)
      {
         try
         {
            m_encodeInputStream.close();
            m_encodeInputStream = null;
         }
         catch (Exception ex)
         {
         }
      }
      if (m_encodeTempFile != null)
      {
         try
         {
            m_encodeTempFile.delete();
            m_encodeTempFile = null;
         }
         catch (Exception ex)
         {
         }
      }
      return ok;
   }

   /**
    * State of one decode session: the target cache, the temp file being written, and flags for
    * whether writing may continue and whether decoding succeeded.
    */
   private static File m_decodeTempFile = null;
   private static OutputStream m_decodeOutputStream = null;
   private static Cache m_decodeCache = null;
   private static boolean m_tempOK = false;
   private static boolean m_decodeCacheOK = false;

   /**
    * Starts receiving encoded text: allocates a new cache in the default directory and opens a
    * temp file for the lines. With hooks on, the new cache stays counted as new until committed or
    * claimed by a memref.
    */
   public static boolean decodeCacheStart()
   {
      try
      {
         m_tempOK = false;
         m_decodeCacheOK = false;
         getBDLManager().clearInterruptRequested();
         m_decodeCache = getBDLManager().getDBInfo().getNewCache();
         m_decodeTempFile = m_decodeCache.getTempFile("dec", "txt");
         m_decodeOutputStream = new BufferedOutputStream(new FileOutputStream(
               m_decodeTempFile));
         m_tempOK = true;
         return true;
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         m_tempOK = false;
         decodeCacheEnd();
         return false;
      }
   }

   /**
    * Appends one line to the temp file. Returns true while more lines are expected, and false once
    * the end tag was written or after a failure. A null line or an error ends the session and
    * decodes what was written.
    */
   public static boolean decodeCachePutNextString(String str)
   {
      if (m_tempOK == false)
         return false;
      try
      {
         if (m_decodeOutputStream != null && str != null)
         {
            if (m_encodeLineCount < 1000)
               ++m_encodeLineCount;
            else
            {
               m_encodeLineCount = 0;
               if (getBDLManager().isInterruptRequested())
                  throw new Exception("interrupt");
            }
            Cache.writeLine(m_decodeOutputStream, str);
            // The end tag line is written before false is returned, so the temp file is complete
            // for decoding.
            return (Cache.equalLine(str, Cache.END_CACHE_TAG) == false);
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      m_tempOK = false;
      decodeCacheEnd();
      return false;
   }

   /**
    * Closes the temp file, decodes it into the cache once and deletes it. Can be called
    * repeatedly: later calls find no temp file and change nothing.
    */
   public static void decodeCacheEnd()
   {
      if (m_decodeOutputStream != null)
      {
         try
         {
            m_decodeOutputStream.flush();
            m_decodeOutputStream.close();
            m_decodeOutputStream = null;
         }
         catch (Exception ex)
         {
            m_tempOK = false;
         }
      }
      // Decoding runs at most once per session; after a failed decode the temp file is deleted, so
      // there is no retry.
      if (m_decodeCacheOK == false && m_decodeTempFile != null)
      {
         try
         {
            m_decodeCacheOK = m_decodeCache.readFromASCIIFile(m_decodeTempFile);
         }
         catch (Exception ex)
         {
            m_decodeCacheOK = false;
         }
      }
      if (m_decodeTempFile != null)
      {
         try
         {
            m_decodeTempFile.delete();
            m_decodeTempFile = null;
         }
         catch (Exception ex)
         {
         }
      }
   }

   /**
    * Ends the session if still open and returns the decoded cache name, or null when decoding
    * failed.
    */
   public static String decodeCacheGetCache()
   {
      decodeCacheEnd();
      return (m_decodeCacheOK && m_decodeCache != null) ? (m_decodeCache
            .getCacheName()) : (null);
   }

   /**
    * Same as decodeCacheGetCache, returning the cache's normalized directory.
    */
   public static String decodeCacheGetDir()
   {
      decodeCacheEnd();
      return (m_decodeCacheOK && m_decodeCache != null) ? (m_decodeCache
            .getDirName()) : (null);
   }

   /**
    * Moves a file into or out of a one-cell blob column, compressed with gzip. With read true, the
    * default, the input blob is unpacked to the file named by the filename property; with read
    * false the file is packed into the output blob.
    */
   public static class SplusDataBlob extends EngineNode implements
         CNKProcJavaTransformExec
   {
      private String getFileName()
      {
         return getNodeProperties().getValue("filename", null);
      }

      private boolean getRead()
      {
         return getNodeProperties().getBoolean("read", true);
      }

      /**
       * Checks the ports and the blob column before a proc is made; the blob class recorded in the
       * meta-data must be this class's own name.
       */
      public CNKProc procCreate() throws Exception
      {
         if (getFileName() == null)
            throw new Exception("SplusDataBlob: null filename");
         if (getRead())
         {
            if (getNumInputs() != 1 && getNumOutputs() != 0)
               throw new Exception(
                     "SplusDataBlob: needs 1 input and 0 outputs for read");
            XTMetaData md = getInputMetaData(0);
            if (md.getNumRows() < 1 || md.getNumColumns() < 1
                  || !md.isBlobColumn(0) || !this.getClass().getName()
                  .equals(md.getBlobDataFieldClassName(0)))
               throw new Exception("SplusDataBlob: bad input meta-data");
         }
         else
         {
            if (getNumInputs() != 0 && getNumOutputs() != 1)
               throw new Exception(
                     "SplusDataBlob: needs 0 inputs and 1 output for write");
            XTMetaData md = getOutputMetaData(0);
            if (md.getNumColumns() < 1 || !md.isBlobColumn(0)
                  || !this.getClass().getName()
                  .equals(md.getBlobDataFieldClassName(0)))
               throw new Exception("SplusDataBlob: bad output meta-data");
         }
         return new CNKProcJavaTransform(this);
      }

      /**
       * One blob column named obj whose class is this node's class, which procCreate looks for on
       * read.
       */
      public XTMetaData calculateOutputMetaData(int outputNum)
      {
         XTMetaData md = null;
         try
         {
            md = new XTMetaData();
            md.appendBlobDataField("obj", this.getClass().getName());
         }
         catch (Exception ex)
         {
         }
         return md;
      }

      /**
       * Copies until end of input and then closes both streams; on an exception neither is closed
       * here and false is returned.
       */
      private boolean copyData(InputStream in, OutputStream out)
      {
         boolean ok = false;
         try
         {
            byte[] buf = new byte[32768];
            while (true)
            {
               int len = in.read(buf);
               if (len < 0)
               {
                  in.close();
                  out.flush();
                  out.close();
                  ok = true;
                  break;
               }
               out.write(buf, 0, len);
            }
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
         return ok;
      }

      public void execute(CNKProcJavaTransform proc)
      {
         boolean ok = false;
         String filename = getFileName();
         try
         {
            if (getRead())
            {
               InputStream blobis = proc.openReadBlobStream(0, 0, 0);
               if (blobis == null)
                  throw new Exception("can't open blob for read");
               BufferedInputStream bis = new BufferedInputStream(blobis);
               // The blob holds gzip data, as written by the write branch below.
               GZIPInputStream gzis = new GZIPInputStream(bis);
               ok = copyData(gzis, new BufferedOutputStream(
                     new FileOutputStream(filename)));
               // Success needs both the copy and the close of the blob stream.
               ok &= proc.closeReadBlobStream();
               if (!ok)
                  proc.addError("SplusDataBlob error reading " + filename);
            }
            else
            {
               OutputStream blobos = proc.openWriteBlobStream(0, 0, 0);
               if (blobos == null)
                  throw new Exception("can't open blob for write");
               BufferedOutputStream bos = new BufferedOutputStream(blobos);
               GZIPOutputStream gzos = new GZIPOutputStream(bos);
               ok = copyData(new BufferedInputStream(new FileInputStream(
                     filename)), gzos);
               ok &= proc.closeWriteBlobStream();
               // Releases exactly one output row, holding the blob.
               proc.setChunkOutputReleaseRows(0, 1);
               if (!ok)
                  proc.addError("SplusDataBlob error writing " + filename);
            }

         }
         catch (Exception ex)
         {
            proc.addError("SplusDataBlob exception " + ex);
         }
         // Done after one call whatever the outcome; failures are reported through addError.
         proc.setChunkDone(true);
      }

      /**
       * Handler with no object form: reading yields null and writing does nothing; the node moves
       * the bytes itself through the blob streams.
       */
      public static CNKBlobClassHandler getBlobClassHandler(String className)
      {
         return new CNKBlobClassHandler(className)
         {
            public String getDisplayClassName()
            {
               return "SplusDataBlob";
            }

            public Object readBlobObject(InputStream in) throws IOException,
                  ClassNotFoundException
            {
               return null;
            }

            public void writeBlobObject(OutputStream out, Object obj)
                  throws IOException
            {
            }
         };
      }
   }

   /**
    * Same as SplusDataBlob but stores the file bytes uncompressed and lets the blobclass property
    * name the blob class, defaulting to "FileBlob".
    */
   public static class FileBlob extends EngineNode implements
         CNKProcJavaTransformExec
   {
      private String getFileName()
      {
         return getNodeProperties().getValue("filename", null);
      }

      private boolean getRead()
      {
         return getNodeProperties().getBoolean("read", true);
      }

      private String getBlobClassName()
      {
         return getNodeProperties().getValue("blobclass", "FileBlob");
      }

      /**
       * Unlike SplusDataBlob, read mode does not check the blob class name, so any blob column is
       * accepted.
       */
      public CNKProc procCreate() throws Exception
      {
         if (getFileName() == null)
            throw new Exception("FileBlob: null filename");
         if (getRead())
         {
            if (getNumInputs() != 1 && getNumOutputs() != 0)
               throw new Exception(
                     "FileBlob: needs 1 input and 0 outputs for read");
            XTMetaData md = getInputMetaData(0);
            if (md.getNumRows() < 1)
               throw new Exception("FileBlob: bad input meta-data - getNumRows() == " + md.getNumRows());
            if (md.getNumColumns() < 1)
               throw new Exception("FileBlob: bad input meta-data - getNumColumns() == " + md.getNumColumns());
            if (!md.isBlobColumn(0))
               throw new Exception("FileBlob: bad input meta-data - isBlobColumn(0) == " + md.isBlobColumn(0));
         }
         else
         {
            if (getNumInputs() != 0 && getNumOutputs() != 1)
               throw new Exception(
                     "FileBlob: needs 0 inputs and 1 output for write");
            XTMetaData md = getOutputMetaData(0);
            if (md.getNumColumns() < 1 || !md.isBlobColumn(0))
               throw new Exception("FileBlob: bad output meta-data");
         }
         return new CNKProcJavaTransform(this);
      }

      public XTMetaData calculateOutputMetaData(int outputNum)
      {
         XTMetaData md = null;
         try
         {
            md = new XTMetaData();
            md.appendBlobDataField("obj", getBlobClassName());
         }
         catch (Exception ex)
         {
         }
         return md;
      }

      private boolean copyData(InputStream in, OutputStream out)
      {
         boolean ok = false;
         try
         {
            byte[] buf = new byte[32768];
            while (true)
            {
               int len = in.read(buf);
               if (len < 0)
               {
                  in.close();
                  out.flush();
                  out.close();
                  ok = true;
                  break;
               }
               out.write(buf, 0, len);
            }
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
         return ok;
      }

      /**
       * Raw byte copy in both directions; on write the file bytes go straight to the blob stream.
       */
      public void execute(CNKProcJavaTransform proc)
      {
         boolean ok = false;
         String filename = getFileName();
         try
         {
            if (getRead())
            {
               InputStream blobis = proc.openReadBlobStream(0, 0, 0);
               if (blobis == null)
                  throw new Exception("can't open blob for read");
               BufferedInputStream bis = new BufferedInputStream(blobis);
               ok = copyData(bis, new BufferedOutputStream(
                     new FileOutputStream(filename)));
               ok &= proc.closeReadBlobStream();
               if (!ok)
                  proc.addError("FileBlob error reading " + filename);
            }
            else
            {
               OutputStream blobos = proc.openWriteBlobStream(0, 0, 0);
               if (blobos == null)
                  throw new Exception("can't open blob for write");
               new BufferedOutputStream(blobos);
               ok = copyData(new BufferedInputStream(new FileInputStream(
                     filename)), blobos);
               ok &= proc.closeWriteBlobStream();
               proc.setChunkOutputReleaseRows(0, 1);
               if (!ok)
                  proc.addError("FileBlob error writing " + filename);
            }

         }
         catch (Exception ex)
         {
            proc.addError("FileBlob exception " + ex);
         }
         proc.setChunkDone(true);
      }

      public static CNKBlobClassHandler getBlobClassHandler(String className)
      {
         return new CNKBlobClassHandler(className)
         {
            public String getDisplayClassName()
            {
               return "FileBlob";
            }

            public Object readBlobObject(InputStream in) throws IOException,
                  ClassNotFoundException
            {
               return null;
            }

            public void writeBlobObject(OutputStream out, Object obj)
                  throws IOException
            {
            }
         };
      }
   }

   /**
    * Worksheet properties owned by this manager; each setWorksheetProp stores the full set after a
    * change.
    */
   private XTProps m_BDLWorksheetProps = null;

   private XTProps getBDLWorksheetProps()
   {
      try
      {
         if (m_BDLWorksheetProps == null)
         {
            m_BDLWorksheetProps = new XTProps();
         }
      }
      catch (Exception ex)
      {
      }
      return m_BDLWorksheetProps;
   }

   /**
    * The default passed to getInt is val + 1, which never equals val, so an unset property always
    * counts as changed. Example: val 5 unset reads 6, so 5 is stored.
    */
   public void setWorksheetProp(String propName, int val)
   {
      XTProps props = getBDLWorksheetProps();
      if (props.getInt(propName, val + 1) != val)
      {
         props.set(propName, val);
         storeWorksheetProperties(props);
      }
   }

   /**
    * Null becomes the empty string; an unset property reads as null and so always counts as
    * changed.
    */
   public void setWorksheetProp(String propName, String val)
   {
      XTProps props = getBDLWorksheetProps();
      if (val == null)
         val = "";
      if (val.equals(props.getValue(propName, null)) == false)
      {
         props.set(propName, val);
         storeWorksheetProperties(props);
      }
   }

   /**
    * The default !val makes an unset property differ from val, so the first set is always stored.
    */
   public void setWorksheetProp(String propName, boolean val)
   {
      XTProps props = getBDLWorksheetProps();
      if (val != props.getBoolean(propName, !val))
      {
         props.set(propName, val);
         storeWorksheetProperties(props);
      }
   }

   /**
    * High-water mark of ref-count entries in any single DBInfo since the last clear; updated in
    * CacheRefCounts.getRefBox.
    */
   public static int m_maxCacheRefs = 0;

   public static void clearMaxCacheRefs()
   {
      m_maxCacheRefs = 0;
   }

   public static int getMaxCacheRefs()
   {
      return m_maxCacheRefs;
   }

   /**
    * Uses String.valueOf per element, so null entries become "null".
    */
   private static String[] getStringArray(List lst)
   {
      String[] ret = new String[lst.size()];
      for (int i = 0; i < ret.length; ++i)
         ret[i] = String.valueOf(lst.get(i));
      return ret;
   }

   /**
    * Snapshot of one directory's counts for inspection: sorted cache names with file, memory and
    * viewer counts, and the sorted new caches. It also lists the registered data addresses in that
    * directory, sorted by cache name, with their cache names. Returns null on any error.
    */
   public static Object[] getCacheRefInfo(String dir)
   {
      try
      {
         DBInfo db = getBDLManager().getDBInfo(dir);
         Hashtable cacheToRefCounts = db.m_cacheRefCounts.m_cacheToRefCounts;
         List knownCaches = Collections.list(cacheToRefCounts.keys());
         // Keys are cache name strings and sort alphabetically, which matches numeric order within
         // one prefix thanks to the zero padding.
         Collections.sort(knownCaches);
         String[] knownCachesArray = getStringArray(knownCaches);
         int[] fileRefs = new int[knownCachesArray.length];
         int[] memRefs = new int[knownCachesArray.length];
         int[] viewRefs = new int[knownCachesArray.length];
         for (int i = 0; i < knownCachesArray.length; ++i)
         {
            String cache = (String) knownCaches.get(i);
            int[] box = (int[]) cacheToRefCounts.get(cache);
            fileRefs[i] = box[0];
            memRefs[i] = box[1];
            viewRefs[i] = box[2];
         }

         List newCaches = new ArrayList(db.m_newCacheSet);
         Collections.sort(newCaches);
         String[] newCachesArray = getStringArray(newCaches);

         // Only addresses whose cache directory equals this DBInfo's directory are included.
         Vector dataLocs = new Vector();
         Enumeration e = m_registeredDataHash.keys();
         while (e.hasMoreElements())
         {
            Long dataPtr = (Long) e.nextElement();
            Cache cache = (Cache) m_registeredDataHash.get(dataPtr);
            if (cache.getDirName().equals(db.getDir()))
               dataLocs.add(dataPtr);
         }
         Collections.sort(dataLocs, new Comparator()
         {
            public int compare(Object o1, Object o2)
            {
               Cache c1 = (Cache) m_registeredDataHash.get(o1);
               Cache c2 = (Cache) m_registeredDataHash.get(o2);
               return c1.getCacheName().compareTo(c2.getCacheName());
            }
         });

         // Addresses are returned as doubles, exact up to 2^53.
         double[] dataLocArray = new double[dataLocs.size()];
         String[] dataCacheArray = new String[dataLocs.size()];
         for (int i = 0; i < dataLocs.size(); ++i)
         {
            Long dataLoc = (Long) dataLocs.get(i);
            dataLocArray[i] = dataLoc.longValue();
            Cache c = (Cache) m_registeredDataHash.get(dataLoc);
            dataCacheArray[i] = c.getCacheName();
         }

         // Seven elements in this order, read back by index in printCacheRefCounts.
         return new Object[]
         { knownCachesArray, fileRefs, memRefs, viewRefs, newCachesArray,
               dataCacheArray, dataLocArray, };
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Prints the default directory's snapshot, listing at most 20 entries per section while summing
    * all counts.
    */
   public static void printCacheRefCounts()
   {
      try
      {
         Object[] values = getCacheRefInfo(getBDLManager().getDBInfo().getDir());
         if (values == null)
         {
            System.out.println("no values to print");
            return;
         }
         String[] knownCaches;
         int[] fileRefs;
         int[] memRefs;
         int[] viewRefs;
         String[] newCaches;
         String[] dataCacheArray;
         double[] dataLocArray;

         knownCaches = (String[]) values[0];
         fileRefs = (int[]) values[1];
         memRefs = (int[]) values[2];
         viewRefs = (int[]) values[3];
         newCaches = (String[]) values[4];
         dataCacheArray = (String[]) values[5];
         dataLocArray = (double[]) values[6];

         int[] boxSums = new int[3];
         System.out.println("known caches: " + knownCaches.length);
         for (int i = 0; i < knownCaches.length; ++i)
         {
            if (i < 20)
            {
               System.out.println("cache: " + knownCaches[i] + ": refs="
                     + fileRefs[i] + "," + memRefs[i] + "," + viewRefs[i]);
            }
            boxSums[0] += fileRefs[i];
            boxSums[1] += memRefs[i];
            boxSums[2] += viewRefs[i];
         }
         System.out.println("ref sums=" + boxSums[0] + "," + boxSums[1] + ","
               + boxSums[2]);

         System.out.println("new cache size: " + newCaches.length);
         for (int i = 0; i < newCaches.length; ++i)
         {
            if (i < 20)
               System.out.println("new cache: " + newCaches[i]);
         }
         System.out.println("registered data objs: " + dataCacheArray.length);
         for (int i = 0; i < dataCacheArray.length; ++i)
         {
            if (i < 20)
               System.out.println("dataLoc: " + dataLocArray[i] + ", cache="
                     + dataCacheArray[i]);
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Unregisters every data address, releasing each one's memory reference; keys are copied first
    * because unregistering changes the map.
    */
   public static void clearRegisteredDataObjects()
   {
      try
      {
         List dataPtrs = Collections.list(m_registeredDataHash.keys());
         for (int i = 0; i < dataPtrs.size(); ++i)
         {
            Long dataPtr = (Long) dataPtrs.get(i);
            callUnregisterMemref(null, dataPtr);
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Default for setGlobalsExecNode, which installs it in CNKObj for each node run.
    */
   private static double m_execNodeDoubleDateEpoch = -315619200000.0;

   public static void setExecNodeDoubleDateEpoch(double val)
   {
      m_execNodeDoubleDateEpoch = val;
   }

   public static double getExecNodeDoubleDateEpoch()
   {
      return m_execNodeDoubleDateEpoch;
   }

   /**
    * Writes a data frame held at a native address into a cache. The frame's shape is passed
    * through static fields by initDataFrame, which must be called before the node is created.
    */
   public static class WriteDataFrameEngineNode extends EngineNode
   {
      private static int m_dfNumRows;
      private static int m_dfNumCols;
      private static String[] m_dfColNames;
      private static String[] m_dfColTypes;
      private static int[] m_dfStringWidths;
      private static String m_dataAddr;

      public static void initDataFrame(String dataAddr, int numRows,
            int numCols, String[] colNames, String[] colTypes,
            int[] colStringWidths)
      {
         m_dfNumRows = numRows;
         m_dfNumCols = numCols;
         m_dfColNames = colNames;
         m_dfColTypes = colTypes;
         m_dfStringWidths = colStringWidths;
         m_dataAddr = dataAddr;
      }

      public boolean hasCNKProc()
      {
         return true;
      }

      public boolean hasDataCacheProc()
      {
         return false;
      }

      /**
       * Every array must be present with exactly numCols entries and the counts must be
       * non-negative; otherwise no proc is created.
       */
      public CNKProc procCreate() throws Exception
      {
         if (m_dfNumRows < 0 || m_dfNumCols < 0 || m_dfColNames == null
               || m_dfColTypes == null || m_dfStringWidths == null
               || m_dfColNames.length != m_dfNumCols
               || m_dfColTypes.length != m_dfNumCols
               || m_dfStringWidths.length != m_dfNumCols)
         {
            throw new Exception("WriteDataFrameEngineNode: bad specs");
         }
         CNKProcConvertDataFrame proc = new CNKProcConvertDataFrame();
         proc.setDataAddress(m_dataAddr);
         proc.setDataFrameNumber(-1);
         proc.setWrite(true);
         proc.setTotalRows(m_dfNumRows);
         return proc;
      }

      /**
       * Adds rows times output bytes per row to the shared small-to-big transfer statistic.
       * Example: 1000 rows at 24 bytes give 24,000.
       */
      public void procExtractResults(CNKProc proc)
      {
         CNKBuf buf = proc.getOutbuf();
         int bytesPerRow = buf.calcBytesPerRow();
         EngineNetworkManager.m_statSmallToBigBytes += (long) m_dfNumRows
               * bytesPerRow;
      }

      /**
       * One field per column with a known type. Null names or types and unknown types are skipped,
       * so the output can have fewer columns than initDataFrame described.
       */
      public XTMetaData calculateOutputMetaData(int outputNum)
      {
         XTMetaData md = null;
         int defaultStringSize = getNetworkManager().getDefaultStringSize();
         try
         {
            md = new XTMetaData();
            for (int col = 0; col < m_dfNumCols; ++col)
            {
               String cName = m_dfColNames[col];
               String cType = m_dfColTypes[col];
               // String width is the given width plus 2, but never below the default string size.
               // Example: with default 33, width 10 gives 33 and width 40 gives 42.
               int strWidth = Math.max(m_dfStringWidths[col] + 2, defaultStringSize);
               if (cName == null || cType == null)
                  continue;
               if (cType.equals("string"))
                  md.appendStringDataField(cName, strWidth);
               else if (cType.equals("continuous"))
                  md.appendContinousDataField(cName);
               else if (cType.equals("date"))
                  md.appendDateTimeDataField(cName);
               else if (cType.equals("categorical"))
                  md.appendCategoricalDataField(cName, new String[0]);
            }
         }
         catch (Exception ex)
         {
         }
         return md;
      }

      public InputRequirements getInputRequirements(int inputNum)
      {
         return InputRequirements.getMinRequirements();
      }
   }

   /**
    * Converts selected rows and columns between a cache and a data frame at a native address; the
    * selection comes from static fields set by initDataFrame.
    */
   public static class ReadDataFrameEngineNode extends EngineNode
   {
      private static String m_dataAddr;
      private static int m_dataFrameNumber;
      private static int[] m_colNums;
      private static long m_fromRow;
      private static long m_toRow;

      /**
       * Rows arrive as doubles and are truncated to long.
       */
      public static void initDataFrame(String dataAddr, int dataFrameNumber,
            int[] colNums, double fromRow, double toRow)
      {
         m_dataAddr = dataAddr;
         m_dataFrameNumber = dataFrameNumber;
         m_colNums = colNums;
         m_fromRow = (long) fromRow;
         m_toRow = (long) toRow;
      }

      public boolean hasCNKProc()
      {
         return true;
      }

      public boolean hasDataCacheProc()
      {
         return false;
      }

      /**
       * Requires an address, column numbers, and toRow not before fromRow; a single-row range is
       * allowed.
       */
      public CNKProc procCreate() throws Exception
      {
         if (m_dataAddr == null || m_toRow < m_fromRow || m_colNums == null)
         {
            throw new Exception("ReadDataFrameEngineNode: bad specs");
         }
         CNKProcConvertDataFrame proc = new CNKProcConvertDataFrame();
         proc.setDataAddress(m_dataAddr);
         proc.setDataFrameNumber(m_dataFrameNumber);
         proc.setWrite(false);
         proc.setSelectedRows(m_fromRow, m_toRow);
         proc.setSelectedColumns(m_colNums);
         return proc;
      }

      public InputRequirements getInputRequirements(int inputNum)
      {
         return InputRequirements.getMinRequirements();
      }
   }

   /**
    * Copies its input unchanged while replacing categorical level lists in the output meta-data
    * with those set through the static methods below.
    */
   public static class RecodeFactorsEngineNode extends EngineNode implements
         CNKProcJavaTransformExec
   {
      /**
       * One entry per column ordinal; null keeps the input levels. Shared by every instance.
       */
      static String[][] m_newLevels = null;

      public static void clearNewLevels()
      {
         m_newLevels = null;
      }

      /**
       * Must precede setNewLevels, which ignores calls while the array is null or the column is
       * out of range.
       */
      public static void initNewLevels(int num)
      {
         m_newLevels = new String[num][];
      }

      public static void setNewLevels(int colNum, String[] newLevels)
      {
         if (m_newLevels != null && colNum >= 0 && colNum < m_newLevels.length)
            m_newLevels[colNum] = newLevels;
      }

      public CNKProc procCreate() throws Exception
      {
         return new CNKProcJavaTransform(this);
      }

      /**
       * Clones the input meta-data and replaces levels only for categorical columns with a
       * non-null entry; an exception returns null or the partly changed clone.
       */
      public XTMetaData calculateOutputMetaData(int outputNum)
      {
         XTMetaData md = null;
         try
         {
            md = (XTMetaData) (getInputMetaData(0)).clone();
            int numColumns = md.getNumColumns();
            for (int i = 0; i < numColumns; ++i)
            {
               if (md.isCategoricalColumn(i) && m_newLevels != null
                     && i < m_newLevels.length && m_newLevels[i] != null)
               {
                  String colName = md.ordinalToName(i);
                  md.setCategoricalLevels(colName, m_newLevels[i]);
               }
            }
         }
         catch (Exception ex)
         {
         }
         return md;
      }

      /**
       * Copies every column of all rows in the chunk; empty chunks return without any call.
       */
      public void execute(CNKProcJavaTransform proc)
      {
         int inputRows = proc.getChunkInputRows(0);
         if (inputRows <= 0)
            return;
         proc.copyData(0, 0, 0, 0, 0, 0, inputRows, getInputMetaData(0)
               .getNumColumns());
      }

      public InputRequirements getInputRequirements(int inputNum)
      {
         return InputRequirements.getMinRequirements();
      }
   }

   /**
    * Each converter shares this manager's worksheet property settings.
    */
   public EngineStringConverter getEngineStringConverter(String parserString,
         String formatterString)
   {
      return new BDLEngineStringConverter(getWorksheetPropertiesManager(),
            parserString, formatterString);
   }

   /**
    * Handles NA and infinities first, then converts with the native converter when it loads,
    * otherwise with the inherited one.
    */
   public class BDLEngineStringConverter extends EngineStringConverter
   {
      public BDLEngineStringConverter(WorksheetPropertiesManager wpm,
            String parserString, String formatterString)
      {
         super(wpm, parserString, formatterString);
      }

      /**
       * NaN gives "NA", infinities give "Inf" or "-Inf", and both zeros give "0" because -0.0 ==
       * 0.0.
       */
      public String convertDoubleToString(double val)
      {
         if (Double.isNaN(val))
            return "NA";
         if (Double.isInfinite(val))
            return (val > 0) ? ("Inf") : ("-Inf");
         if (val == 0.0)
            return "0";
         if (isNativeConvertEnabled())
            return nativeConvertDoubleToString(val);
         return super.convertDoubleToString(val);
      }

      /**
       * NA strings become the engine's double NA before any parsing.
       */
      public double convertStringToDouble(String val)
      {
         if (CNKObj.isStringNA(val))
            return CNKObj.getDoubleNA();
         if (isNativeConvertEnabled())
            return nativeConvertStringToDouble(val);
         return super.convertStringToDouble(val);
      }
   }

   /**
    * Probes the native converter once: a Throwable, such as an UnsatisfiedLinkError from a missing
    * library, disables it for the life of this manager.
    */
   private boolean isNativeConvertEnabled()
   {
      if (!m_initNativeConvertDoubleToString)
      {
         m_enabledNativeConvertDoubleToString = false;
         try
         {
            // The probe also resets the native error count to zero.
            nativeConvertStringToDoubleSetErrorCount(0);
            nativeConvertDoubleToString(5.0);
            nativeConvertStringToDouble("5.0");
            m_enabledNativeConvertDoubleToString = true;
         }
         catch (Throwable ex)
         {
            ex.printStackTrace();
         }
         m_initNativeConvertDoubleToString = true;
      }
      return m_enabledNativeConvertDoubleToString;
   }

   /**
    * Without the native converter the count is always 0, so execNodeInEngine adds no conversion
    * warning.
    */
   public double convertStringToDoubleSetErrorCount(double val)
   {
      if (isNativeConvertEnabled())
         return nativeConvertStringToDoubleSetErrorCount(val);
      return 0;
   }

   public native String nativeConvertDoubleToString(double val);

   public native double nativeConvertStringToDouble(String val);

   public native double nativeConvertStringToDoubleSetErrorCount(double val);

   private boolean m_initNativeConvertDoubleToString = false;
   private boolean m_enabledNativeConvertDoubleToString = false;

   /**
    * Column names are passed through unmangled.
    */
   public CNKProcSplusTransform createSplusProc() throws Exception
   {
      CNKProcSplusTransform proc = new CNKProcSplusTransform();
      proc.setMangleColumnNames(false);
      return proc;
   }
   
   /**
    * Changes the default cache directory and returns the previous one; a null or empty dir changes
    * nothing. A missing directory is created, and if that fails the call throws and the old
    * directory stays.
    */
   public static String setWorksheetDirPath(String dir) throws Exception {
      BDLManager mgr = getBDLManager();
      String oldDir = mgr.m_wsd;
      if (dir != null && dir.length() > 0) {
          File newDir = new File(dir);
          // if it ends in "__bdo", use it directly; otherwise use the
          // "__bdo" directory below it (or below its ".Data" directory
          // when that exists).
          if ( !newDir.getName().equals("__bdo") ) {
              // Examples: "/p" with a "/p/.Data" directory becomes "/p/.Data/__bdo"; "/p" without
              // one becomes "/p/__bdo"; "/p/.Data" becomes "/p/.Data/__bdo".
              if ( !newDir.getName().equals(".Data") && (new File(newDir, ".Data")).isDirectory() ) {
                  newDir = new File(newDir, ".Data");
              }
              newDir = new File(newDir, "__bdo");
          }
          String newDirString = newDir.getAbsolutePath();
          if ( !newDir.isDirectory() ) {
              if ( !newDir.mkdirs() ) {
                  throw new Exception("Unable to create directory: " + newDirString);
              }
          }
          // DBInfo records for the old directory stay cached; later getDBInfo() calls resolve the
          // new path.
          mgr.m_wsd = newDirString;
          mgr.m_worksheetDirPath = newDirString;
      }
      return oldDir;
   }

}
