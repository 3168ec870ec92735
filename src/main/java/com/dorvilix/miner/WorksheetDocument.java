/*
 * Holds a worksheet diagram of activity nodes, collapsed nodes, text nodes and links, plus its
 * name, location, author, version, created date, comments, property sets and a counter for node
 * IDs. Loading reads an XTNetwork from an XML stream and rebuilds the diagram in stages: nodes,
 * then text nodes, then deferred model links, then visible links. Saving walks the top-level
 * objects back into a fresh XTNetwork and writes it to the document's location. fireUpdate marks
 * the document modified for most changes, and the custom name and location hints are replayed by
 * the undo and redo overrides. Copying duplicates nodes before links and then reconnects each
 * copied link to the copies of its ports. A collapse-transaction flag is set and later restored
 * around loading and certain undo and redo steps.
 */
package com.dorvilix.miner;

import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.util.FileUtilities;
import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoCopyMap;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoDocumentChangedEdit;
import com.nwoods.jgo.JGoImage;
import com.nwoods.jgo.JGoLayer;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoObjectSimpleCollection;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoUndoManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Also acts as its own clipboard payload: the data flavor methods near the end return the document
 * itself for the local JGo selection flavor.
 */
public class WorksheetDocument extends JGoDocument
{
   /**
    * Builds a bare document: name and location stay empty strings, no undo manager is installed
    * and both property sets stay null.
    */
   public WorksheetDocument()
   {
   }

   public WorksheetDocument(boolean init)
   {
      this(init, null);
   }

   /**
    * With init set and no name, the name comes from a static counter shared by every document and
    * never reset, so the first unnamed worksheet is Worksheet1 and the next is Worksheet2. If
    * creating either property set throws, the failure is swallowed and that field stays null.
    */
   public WorksheetDocument(boolean init, String worksheetName)
   {
      if (init) {
         if (worksheetName == null) {
            ++numNewDocs;
            // Because the name changes from the empty default, this fires NAME_CHANGED, which
            // fireUpdate also counts as a modification, so a newly initialized document starts out
            // flagged modified.
            setName("Worksheet"+numNewDocs);
         } else {
            setName(worksheetName);
         }
         setUndoManager(new JGoUndoManager());
         setCreatedDate(System.currentTimeMillis());
         setAuthor(MinerApp.getUserName());
         try {
            setWorksheetProperties(new XTProps());
            setWorksheetParameters(new XTProps());
         } catch (Exception ex) {
         }
      }
   }

   // KLUDGE -- STATIC SINCE EACH NEW WORKSHEET COUNTS UP...
   private static int numNewDocs;

   public String getName()        { return myName; }
   public String getAuthor()      { return myAuthor; }
   public String getVersion()     { return myVersion; }
   public long   getCreatedDate() { return myCreatedDate; }
   public boolean isPreVersion70() { return m_pre_version_7_0; }

   /**
    * Returns null when no comments were ever set; otherwise returns the XML of the stored tree.
    */
   public Element getComments() {
      if (m_comments == null) { return null; }
      return m_comments.getXML();
   }

   /**
    * If wrapping the element throws, the trace is printed and the previous comments are kept.
    */
   public void setComments(Element elt) {
      try {
         m_comments = new XMLTree(elt);
      }
      catch (Exception e) { e.printStackTrace(); }
   }

   public XTProps getWorksheetProperties() { return m_worksheetProperties; }
   public XTProps getWorksheetParameters() { return m_worksheetParameters; }
   /**
    * Stored as given; createNetwork copies the property sets when it builds a network.
    */
   public void setWorksheetProperties(XTProps props) { m_worksheetProperties = props; }
   public void setWorksheetParameters(XTProps props) { m_worksheetParameters = props; }

   public void setName(String newname)
   {
      // The field initializer makes the first old name an empty string, so the comparison below
      // works on a fresh document.
      String oldName = getName();
      if (!oldName.equals(newname)) {
         myName = newname;
         // The old name travels in the edit so changeValue can restore it on undo;
         // copyNewValueForRedo later records the new name for redo. Setting the same name again
         // fires nothing.
         fireUpdate(NAME_CHANGED, 0, null, 0, oldName);
      }
   }

   public void setAuthor(String newAuthor)
   {
      // Author, version and created date fire no update, so changing them is not undoable and does
      // not set the modified flag.
      myAuthor = newAuthor;
   }

   public void setVersion(String newVersion)
   {
      myVersion = newVersion;
   }

   public void setCreatedDate(long created)
   {
      myCreatedDate = created;
   }

   public String getLocation() { return myLocation; }
   public void setLocation(String newloc)
   {
      String oldLocation = getLocation();
      if (!oldLocation.equals(newloc)) {
         myLocation = newloc;
         // Mirrors setName: fires only on an actual change, carries the old location for undo and,
         // through fireUpdate, marks the document modified.
         fireUpdate(LOCATION_CHANGED, 0, null, 0, oldLocation);
      }
   }

   public String getWorksheetID() { return myWorksheetID; }
   /**
    * True until the worksheet ID is replaced. initEngineConnection stores an empty ID, which no
    * longer matches the dummy value, so this then returns false.
    */
   public boolean isDummyEngineConnection() {
      return DUMMY_WORKSHEET_ID.equals(getWorksheetID());
   }
   public void initEngineConnection() {
      setWorksheetID("");
      // Leaves isEngineNetworkDirty reporting true until resetEngineNetworkDirty is called.
      setEngineNetworkDirty();
   }
   public void setWorksheetID(String worksheetID) {
      myWorksheetID = worksheetID;
   }


   public boolean getIsTemp() { return m_isTemp; }
   public void setIsTemp(boolean val)
   {
      m_isTemp = val;
      // Passes the unchanged name as the previous value, so listeners still receive NAME_CHANGED
      // and fireUpdate flags the worksheet modified; undoing this edit just sets the same name
      // again.
      fireUpdate(NAME_CHANGED, 0, null, 0, getName());
   }

   /**
    * Read-only only when the location names an existing file that cannot be written. An empty
    * location, or a path with no file yet, counts as writable.
    */
   public boolean isLocationReadOnly() {
      boolean canwrite = true;
      if (!getLocation().equals("")) {
         File file = new File(getLocation());
         if (file.exists() && ( ! file.canWrite())) { canwrite = false; }
      }
      return ! canwrite;
   }

   public boolean isModifiable() {
      return super.isModifiable();
   }

   public void updatePaperColor() {
      // Writable documents get white paper and read-only ones get a gray; fireUpdate calls this
      // for hint 8.
      if (isModifiable()) { setPaperColor(Color.white); }
      else { setPaperColor(new Color(221,221,221)); }
   }

   public boolean isModified() { return myIsModified; }

   /**
    * A plain flag with no event fired, so changing it is not undoable.
    */
   public void setModified(boolean b)
   {
      if (isModified() != b) {
         myIsModified = b;
      }
   }

   public void fireUpdate(int hint, int flags, Object object,
                          int prevInt, Object prevVal)
   {
      // Hint 8 only refreshes the paper color and leaves the modified flag alone. Hint 6 and any
      // change whose object is a JGoImage also leave it alone. Every other hint, including
      // NAME_CHANGED and LOCATION_CHANGED, marks the document modified.
      if (hint == 8) {
         updatePaperColor();
      } else if (!(object instanceof JGoImage) &&  // avoid dirtying worksheet if animated image changes
                 (hint != 6)) {
         setModified(true);
      }
      // Passed to the superclass in every case, so listeners and the undo manager see the change
      // even when the modified flag was not touched.
      super.fireUpdate(hint,flags,object,prevInt,prevVal);
   }

   /**
    * Hands this document's last used ID to doc, so doc's IDs continue after this one: with a last
    * ID of 12 here, doc's next getNextNodeID returns 13.
    */
   public void setWorksheetNextNodeID(WorksheetDocument doc) {
      doc.setNextNodeID(myLastNodeID);
   }

   /**
    * Stores the last used ID, not the next one, because getNextNodeID increments before returning.
    */
   public void setNextNodeID(int num) {
      myLastNodeID = num;
   }
   /**
    * Pre-increments: starting from the default of -1, the first call returns 0 and the next
    * returns 1. A loaded document continues from the last ID saved in its file.
    */
   public int getNextNodeID() {
      return ++myLastNodeID;
   }
   /**
    * Walks only top-level objects and returns the first BaseNodeArea with a matching ID, or null.
    * findFlatNodeByID also looks inside collapsed nodes.
    */
   public BaseNodeArea findNodeByID(int id) {
      JGoListPosition pos = getFirstObjectPos();
      while (pos != null) {
         JGoObject obj = getObjectAtPos(pos);
         // getNextObjectPosAtTop skips the child parts of grouped objects, so only whole top-level
         // objects are tested.
         pos = getNextObjectPosAtTop(pos);
         if (obj instanceof BaseNodeArea) {
            BaseNodeArea node = (BaseNodeArea)obj;
            if (node.getID() == id) { return node; }
         }
      }
      return null;
   }

   /**
    * Returns the first top-level collapsed node that reports containing the ID, or null when none
    * does.
    */
   public CollapsedNodeArea findContainedNodeByID(int id) {
      JGoListPosition pos = getFirstObjectPos();
      while (pos != null) {
         JGoObject obj = getObjectAtPos(pos);
         pos = getNextObjectPosAtTop(pos);
         if (obj instanceof CollapsedNodeArea) {
            CollapsedNodeArea node = (CollapsedNodeArea)obj;
            if (node.containsNode(id)) { return node; }
         }
      }
      return null;
   }

   /**
    * Searches two levels: top-level activity nodes are matched by ID, and each collapsed node is
    * asked for a flat node with that ID. The first hit in document order wins.
    */
   public BaseNodeArea findFlatNodeByID(int id) {
      JGoListPosition pos = getFirstObjectPos();
      while (pos != null) {
         JGoObject obj = getObjectAtPos(pos);
         pos = getNextObjectPosAtTop(pos);
         if (obj instanceof ActivityNodeArea) {
            BaseNodeArea node = (BaseNodeArea)obj;
            if (node.getID() == id) { return node; }
         } else if (obj instanceof CollapsedNodeArea) {
            BaseNodeArea node = ((CollapsedNodeArea)obj).getFlatNodeByID(id);
            if (node != null) { return node; }
         }
      }
      return null;
   }

   /**
    * Removes the first top-level PredictorLink with either end on the given node and then returns,
    * so a call removes at most one link.
    */
   public void removeModelLinksInvolving(int nodeID) {
      JGoListPosition pos = getFirstObjectPos();
      while (pos != null) {
         JGoObject obj = getObjectAtPos(pos);
         pos = getNextObjectPosAtTop(pos);
         if (obj instanceof PredictorLink) {
            PredictorLink pl = (PredictorLink)obj;
            if ((pl.getFromNode().getID() == nodeID) ||
                (pl.getToNode().getID() == nodeID)) {
               removeObject(pl);
               return;
            }
         }
      }
   }

   /**
    * If either port belongs to a collapsed node, builds a CollapsedLink and records the underlying
    * link, replacing each collapsed port with the port it represents. For example, collapsed port
    * P linked to plain port Q records represented(P) to Q. Otherwise it builds a plain BaseLink.
    * The completelySpecified argument is not read.
    */
   public BaseLink newLink(JGoPort from, JGoPort to, boolean completelySpecified) {
      BaseLink bl = null;
      if (from instanceof CollapsedNodeArea.CollapsedNodePort || to instanceof CollapsedNodeArea.CollapsedNodePort) {
         CollapsedLink cl = new CollapsedLink(from,to);
         if (from instanceof CollapsedNodeArea.CollapsedNodePort) {
            if (to instanceof CollapsedNodeArea.CollapsedNodePort) {
               cl.addRepresentedLink(((CollapsedNodeArea.CollapsedNodePort)from).getRepresentedPort(),((CollapsedNodeArea.CollapsedNodePort)to).getRepresentedPort(),isOrthogonalFlows());
            } else {
               cl.addRepresentedLink(((CollapsedNodeArea.CollapsedNodePort)from).getRepresentedPort(),to,isOrthogonalFlows());
            }
         } else if (to instanceof CollapsedNodeArea.CollapsedNodePort) {
            cl.addRepresentedLink(from,((CollapsedNodeArea.CollapsedNodePort)to).getRepresentedPort(),isOrthogonalFlows());
         }
         bl = cl;
      } else {
         bl = new BaseLink(from,to);
      }

      // Every new link takes the document's pen and routing, so it matches the links that
      // setLinkPen and setOrthogonalFlows have already restyled.
      bl.setPen(getLinkPen());
      boolean ortho = isOrthogonalFlows();
      bl.setOrthogonal(ortho);
      // Added at the head rather than the tail. JGo paints a layer from head to tail, so the link
      // is drawn beneath later objects such as nodes.
      addObjectAtHead(bl);
      return bl;
   }

   /**
    * Wraps a collapsed link the caller has already built: applies the document pen and routing and
    * adds it at the head, like newLink does.
    */
   public BaseLink newCollapsedLink(CollapsedLink collapsedLink) {
      BaseLink ll = (BaseLink)collapsedLink;
      ll.setPen(getLinkPen());

      boolean ortho = isOrthogonalFlows();
      ll.setOrthogonal(ortho);

      addObjectAtHead(ll);

      return ll;
   }

   /**
    * Both mapCollNode methods return true unconditionally.
    */
   public boolean mapCollNodeInputs() {
      return true;
   }

   public boolean mapCollNodeOutputs() {
      return true;
   }

   // Finds a link from any output port of 'from' to any input port of 'to'.
   public BaseLink findLinkByNodes(BaseNodeArea from, BaseNodeArea to) {
      // Returns the first match, scanning input ports in order and each port's links in order.
      // Returns null when either node is null or lacks ports on the needed side.
      if (from == null || to == null) { return null; }
      Vector outputVector = from.getOutputPorts();
      Vector inputVector = to.getInputPorts();

      if (outputVector == null || outputVector.size() == 0) {return null;}
      if (inputVector == null || inputVector.size() == 0) {return null;}

      for (int i=0; i < inputVector.size(); i++) {
         JGoPort toPort = (JGoPort)inputVector.elementAt(i);
         JGoListPosition pos = toPort.getFirstLinkPos();

         while (pos != null) {
            JGoLink l = toPort.getLinkAtPos(pos);
            pos = toPort.getNextLinkPos(pos);

            JGoPort src = l.getFromPort();
            for (int j=0; j < outputVector.size(); j++) {
               JGoPort fromPort = (JGoPort)outputVector.elementAt(j);
               if (src == fromPort) {
                  // The cast assumes every link that reaches a node's input port is a BaseLink.
                  return (BaseLink) l;
               }
            }
         }
      }
      return null;
   }

   public JGoPen getLinkPen() {
      return myPen;
   }

   /**
    * Compared with equals, so an equal pen is a no-op. Otherwise every top-level JGoLink gets the
    * new pen; unlike the orthogonal setter, collapsed nodes are not asked to restyle their inner
    * links.
    */
   public void setLinkPen(JGoPen p) {
      if (!getLinkPen().equals(p)) {
         myPen = p;
         JGoListPosition pos = getFirstObjectPos();
         while (pos != null) {
            JGoObject obj = getObjectAtPos(pos);
            pos = getNextObjectPosAtTop(pos);
            if (obj instanceof JGoLink) {
               JGoLink link = (JGoLink)obj;
               link.setPen(p);
            }
         }
      }
   }

   public boolean isOrthogonalFlows() {
      return myOrthoLinks;
   }

   /**
    * Sets top-level links directly and asks each collapsed node to update its own links. It does
    * nothing when the flag already matches, so loadXML passing false to a fresh document leaves
    * every link untouched.
    */
   void setOrthogonalFlows(boolean b) {
      if (isOrthogonalFlows() != b) {
         myOrthoLinks = b;
         JGoListPosition pos = getFirstObjectPos();
         while (pos != null) {
            JGoObject obj = getObjectAtPos(pos);
            pos = getNextObjectPosAtTop(pos);
            if (obj instanceof JGoLink) {
               JGoLink link = (JGoLink)obj;
               link.setOrthogonal(b);
            } else if (obj instanceof CollapsedNodeArea) {
               ((CollapsedNodeArea)obj).setLinksOrthogonal(b);
            }
         }
      }
   }

   /**
    * Flips the document flag and then flips each link from its own current routing rather than
    * setting it to the new document value. A link whose routing differed from the document setting
    * therefore stays different.
    */
   void toggleOrthogonalFlows() {
      myOrthoLinks = !isOrthogonalFlows();
      JGoListPosition pos = getFirstObjectPos();
      while (pos != null) {
         JGoObject obj = getObjectAtPos(pos);
         pos = getNextObjectPosAtTop(pos);
         if (obj instanceof JGoLink) {
            JGoLink link = (JGoLink)obj;
            link.setOrthogonal(!link.isOrthogonal());
         } else if (obj instanceof CollapsedNodeArea) {
            ((CollapsedNodeArea)obj).toggleLinksOrthogonal();
         }
      }
   }


   /**
    * Opens a chooser rooted at the current working directory and filtered to worksheets. On
    * approval the chosen directory becomes the new working directory and the file is loaded; on
    * cancel this returns null.
    */
   public static WorksheetDocument open() {
      WorksheetDocument doc = null;
      WideFileChooser chooser = new WideFileChooser(SplusSystem.getCwd(),
                                    SplusSystem.getServerFileHandler().getServerFileSystemView());
      chooser.addChoosableFileFilter(new WorksheetFileFilter());
      int returnVal = chooser.showOpenDialog(MinerApp.getMainFrame());

      if(returnVal == WideFileChooser.APPROVE_OPTION) {
         File curFile = chooser.getSelectedFile();
         SplusSystem.setCwd(chooser.getCurrentDirectory());
         doc = open(curFile);
      }
      return doc;
   }

   /**
    * After loadXML succeeds, the document is renamed to the plain file name, which fires
    * NAME_CHANGED, and the constructor's undo manager is replaced by a new, empty one.
    */
   public static WorksheetDocument open(File file) {
      FileInputStream fstream = null;
      WorksheetDocument doc = null;
      String loc = file.getAbsolutePath();
      try {
         fstream = new FileInputStream(loc);
         // Opening the stream is the main source of IOException here, because loadXML catches its
         // own parse failures, shows a dialog and returns null.
         doc = loadXML(fstream, loc);
         if (doc != null) {
            doc.setName(file.getName());
            doc.setUndoManager(new JGoUndoManager());
         }
      }
      catch(IOException x) {
         AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                                            x.getMessage(),
                                            MinerApp.getText("WorksheetDocument_msg_openDocumentError"),
                                            JOptionPane.ERROR_MESSAGE);
      }
      catch(Exception x) {
         AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                                            x.getMessage(),
                                            MinerApp.getText("WorksheetDocument_msg_loadingDocException"),
                                            JOptionPane.ERROR_MESSAGE);
      }
      finally {
         // Closed in finally on every path; a failure while closing is ignored.
         try { if (fstream != null) { fstream.close(); } } catch (Exception x) {}
      }

      return doc;
   }


   /**
    * A document with no location yet, or one marked temporary, goes through saveAs; any other
    * document is written in place.
    */
   public void save() {
      if (getLocation().equals("") || getIsTemp()) { saveAs(); }
      else { store(); }
   }

   public Exception store() {
      return store(false);
   }

   /**
    * Returns the failure instead of showing a dialog when noDialogs is set. The modified flag is
    * cleared only after a successful write, and nothing happens for an empty location.
    */
   public Exception store(boolean noDialogs) {
      if (!getLocation().equals("")) {
         FileOutputStream fstream = null;
         try {
            // Checks that the parent directory is writable before opening the stream. A path with
            // no parent skips the check. This early return skips the dialog whatever noDialogs
            // says.
            File location = new File( getLocation() ).getParentFile();
            if ( location != null && ! location.canWrite() ) {
               return new Exception( "Cannot write to read only location: " +
                                     getLocation() );
            }
            fstream = new FileOutputStream(getLocation());
            storeXML(fstream);
            // setIsTemp fires NAME_CHANGED, which marks the document modified, so
            // setModified(false) has to follow it. In the opposite order the document would stay
            // flagged modified after a good save.
            setIsTemp(false);
            setModified(false);
         }
         catch(Exception x) {
            if (noDialogs) { return x; }
            AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                                               x.getMessage(),
                                               MinerApp.getText("WorksheetDocument_msg_saveDocumentError"),
                                               JOptionPane.ERROR_MESSAGE);
         }
         finally {
            try { if (fstream != null) { fstream.close(); } } catch (Exception x) {}
         }
      }
      return null;
   }

   /**
    * Shows the save dialog repeatedly until the user confirms the target or cancels. It then
    * switches to the new location and name, writes through CopyWorksheetThread while this thread
    * waits, and on failure reports the error and restores the previous location and name.
    */
   public void saveAs() {
      File curFile = null;
      String prevStatus  = MinerApp.getMainFrame().getStatusText();
      MinerApp.getMainFrame().setStatusText("Saving " + getName());
      WideFileChooser chooser = null;
      chooser = new WideFileChooser(SplusSystem.getCwd(),
                                        SplusSystem.getServerFileHandler().getServerFileSystemView());
      chooser.addChoosableFileFilter(new WorksheetFileFilter());
      chooser.setDialogTitle("Save As");
      String location = getLocation();
      if ( location.length() > 0 ) {
         // Preselects the current file, or for a new document a file in the working directory
         // named after the worksheet.
         chooser.setSelectedFile(new File(location));
      } else {
         chooser.setSelectedFile(new File(SplusSystem.getCwd() + "/" + getName()));
      }
      do {
         int returnVal = chooser.showSaveDialog(MinerApp.getMainFrame());
         if (returnVal == WideFileChooser.APPROVE_OPTION) {
              curFile = chooser.getSelectedFile();
              // Appends the extension when missing: "model" becomes "model.imw", while "a.imw" is
              // left as it is.
              if (!curFile.getName().endsWith(".imw")) {
                 curFile = new File(curFile.getParentFile(), curFile.getName()+".imw");
              }
         } else {
            curFile = null;
            break;
         }
      } while (!FileUtilities.confirmSaveAs(MinerApp.getMainFrame(), curFile.getAbsolutePath()));
      if(curFile != null) {
         SplusSystem.setCwd(curFile.getParentFile());
         String loc = curFile.getAbsolutePath();
         String name = curFile.getName();
         String origName = getName();
         String origLoc = getLocation();
         // Location and name must change before the thread starts, because store inside the thread
         // writes to getLocation(). Both setters fire updates, so the rename can be undone.
         setLocation(loc);
         setName(name);
         MinerFrame frame = MinerApp.getMainFrame();
         frame.setStatusText("Saving " + name);
         CopyWorksheetThread copyWorksheetThread = new CopyWorksheetThread(this, prevStatus);
         copyWorksheetThread.start();
         // Block SaveAs from completing until CopyWorksheetThread finishes
         while (!copyWorksheetThread.isDone()) {
            // Polls once a second on the calling thread. An interrupt stops the wait early, and
            // the error check below then reads whatever errorString holds at that moment.
            try { Thread.sleep(1000); } catch (InterruptedException ex) { break; }
         }
         String errorString = copyWorksheetThread.getErrorString();
         if (errorString != null) {
            AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                                               errorString,
                                               MinerApp.getText("WorksheetDocument_msg_saveDocumentError"),
                                               JOptionPane.ERROR_MESSAGE);
            setLocation(origLoc);
            setName(origName);
         }
      } else {
         MinerApp.getMainFrame().setStatusText(prevStatus);
      }
   }

   /**
    * An inner class, so store(true) below runs on the enclosing document, while the doc field is
    * what changeDocWorksheetDir receives.
    */
   public class CopyWorksheetThread extends Thread {
      private WorksheetDocument doc = null;
      private String prevStatus = null;
      private String errorString = null;
      /**
       * Set as the last step of run, even after an exception, and polled by saveAs.
       */
      private boolean done = false;
      public CopyWorksheetThread(WorksheetDocument doc,
                                 String prevStatus) {
         this.doc = doc;
         this.prevStatus = prevStatus;
         done = false;
      }
      public String getErrorString() { return errorString; }
      public boolean isDone() { return done; }
      public void run() {
         try {
            MinerFrame frame = MinerApp.getMainFrame();
            frame.setStatusText("Copying worksheet files to new directory.");
            // Shows the glass pane with a wait cursor and empty listeners, so mouse and key events
            // go to it instead of the frame's components while the write runs. The finally block
            // restores the cursor, removes the listeners and hides the pane.
            Component comp = frame.getGlassPane();
            Cursor oldCursor = comp.getCursor();
            comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Install mouse and keyhandlers to block all input while thread
            // is running.
            MouseAdapter ma = new MouseAdapter() { };
            KeyAdapter ka = new KeyAdapter() { };
            comp.addMouseListener(ma);
            comp.addKeyListener(ka);
            comp.setVisible(true);

            try {
               // With noDialogs set, a failure comes back as an exception and no dialog is opened
               // from this thread; saveAs shows the message instead.
               Exception e = store(true);
               errorString = (e == null ?
                              (String)null : e.getMessage());
               // The worksheet directory is handled only after the file was written without error.
               if (e == null) {
                  // Move the worksheet's directory to the new location
                  MinerApp.changeDocWorksheetDir(doc,true);
               }
            } finally {
               comp.setCursor(oldCursor);
               comp.removeKeyListener(ka);
               comp.removeMouseListener(ma);
               comp.setVisible(false);
               frame.setStatusText(prevStatus);
            }

         } catch (Exception e) {
            // Exceptions outside store, such as from the glass pane setup, are only printed and
            // leave errorString null, so saveAs does not report them.
            e.printStackTrace();
         }
         done = true;
      }
   }

   /**
    * Creates an initialized document, which bumps the shared name counter, then copies metadata
    * from the parsed network, rebuilds the diagram and drops queued temporary objects. Every
    * failure is caught here: a parse failure or non-worksheet input shows the corruption dialog, a
    * missing class shows its name, and each path returns null.
    */
   public static WorksheetDocument loadXML(InputStream ins, String actualPath)
      throws IOException, UnsupportedOperationException
   {
      WorksheetDocument doc = new WorksheetDocument(true);
      try {
         XTNetwork network = XTNetwork.readXTNetworkFromFile(ins);
         if (network == null) {
            // A null network means the stream did not hold a worksheet, and it is reported through
            // the same dialog as a corrupt file.
            throw new SAXParseException("Input is not a Worksheet",null);
         }
         doc.m_pre_version_7_0 = network.isPreVersion70();

         // without this we risk duplicate IDs
         doc.myLastNodeID = Integer.parseInt(network.getLastUsedID());
         doc.setLocation(actualPath);
         // Any link type other than the orthogonal tag loads with diagonal routing.
         boolean orthogonal = network.getLinkType().equals(XTNetwork.ORTHOGONAL_LINK_ATTRIBUTE_TAG);
         doc.setOrthogonalFlows(orthogonal);
         doc.setAuthor(network.getFileInfoAuthor());
         doc.setVersion(network.getFileInfoVersion());
         try {
            // An unparsable created date falls back to 0 rather than failing the load.
            doc.setCreatedDate((new Long(network.getFileInfoCreated())).longValue());
         }
         catch (Exception e) {
            doc.setCreatedDate(0);
         }
         try {
            doc.setComments(network.getComments().getXML());
         }
         catch (Exception e) {
            // When the stored comments cannot be read, fresh comments are created for the current
            // user, with a date showing the month spelled out, a two-digit day and a four-digit
            // year.
            Date now = new Date(System.currentTimeMillis());
            SimpleDateFormat df = new SimpleDateFormat("MMMMMMMMM dd, yyyy");
            doc.setComments(CommentUtilities.createNewComments(null,
                                                               MinerApp.getUserName(),
                                                               df.format(now)));
         }
         doc.setWorksheetProperties(network.getWorksheetProperties());
         doc.setWorksheetParameters(network.getWorksheetParameters());

         // Deep mode is saved, forced off while the nodes are built, and then set back to its
         // earlier value.
         boolean prevDeep = ActivityNodeState.isDeepMode();
         ActivityNodeState.setDeepMode(false);
         loadElements(doc,network);
         ActivityNodeState.setDeepMode(prevDeep);

         boolean isCollapsing = doc.isCollapsing();
         // Objects queued through storeForRemoval during the build are removed while the collapse
         // flag is set, and the caller's flag is restored afterwards.
         doc.setCollapseTransaction(true);
         removeTempObjects(doc);
         doc.setCollapseTransaction(isCollapsing);

      }
      catch (SAXParseException spe) {
         AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                                            MinerApp.getText("WorksheetDocument_msg_fileisCorrupted"),
                                            MinerApp.getText("WorksheetDocument_msg_fileParsingError"),
                                            JOptionPane.ERROR_MESSAGE);
         doc = null;
      }
      catch (SAXException sxe) {
         Exception x = sxe;
         // Unwraps a nested exception so the printed trace shows the underlying cause.
         if (sxe.getException() != null)
            x = sxe.getException();
         x.printStackTrace();
         doc = null;
      }
      catch (ClassNotFoundException cnfe) {
         String msg = MinerApp.getText("WorksheetDocument_msg_classNotFound") + " " +
                      cnfe.getMessage();
         AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                                            msg,
                                            MinerApp.getText("WorksheetDocument_msg_fileParseError"),
                                            JOptionPane.ERROR_MESSAGE);
         doc = null;
      }
      catch (Exception x) {
         x.printStackTrace();
         AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                                            MinerApp.getText("WorksheetDocument_msg_fileisCorrupted"),
                                            MinerApp.getText("WorksheetDocument_msg_fileParsingError"),
                                            JOptionPane.ERROR_MESSAGE);
         doc = null;
      }
      return doc;
   }

   /**
    * Builds in a fixed order: visible nodes first, then text nodes, then deferred model links,
    * then visible links. Links come last so every endpoint node already exists in the document
    * when a link is built.
    */
   private static void loadElements(WorksheetDocument doc, XTNetwork network)
      throws InvocationTargetException, ClassNotFoundException,
      NoSuchMethodException, IllegalAccessException, InstantiationException
   {
      Vector visNodes = network.getVisibleNodesInfo();
      HashMap lazyModelLinks = new HashMap();
      for (int i=0; i<visNodes.size(); i++) {
         Object obj = visNodes.get(i);
         if (obj instanceof XTNetwork.NodeInfo) {
            XTNetwork.NodeInfo info = (XTNetwork.NodeInfo)obj;
            ActivityNodeArea area = ActivityNodeArea.buildActivityNodeFromInfo(info);
            if (area != null) {
               doc.addObjectAtTail(area);
               // The node's model is pointed back at this document once the node is in it.
               area.getNodeModel().setDocument(doc);
            }
         } else if (obj instanceof XTNetwork.CollapsedNodeInfo) {
            // Collapsed nodes add themselves and may queue model links in lazyModelLinks, keyed by
            // link info, for the pass below.
            CollapsedNodeArea.buildCollapsedNodeFromInfo(network,doc,
               (XTNetwork.CollapsedNodeInfo)obj,null,lazyModelLinks);
         } else if (obj instanceof XTNetwork.TextNodeInfo) {
            // handle this later
         }
      }
      Vector textNodes = network.getTextNodes();
      for (int i=0; i<textNodes.size(); i++) {
         XTNetwork.TextNodeInfo obj = (XTNetwork.TextNodeInfo)textNodes.get(i);
         MinerTextNode mtn = MinerTextNode.buildTextNodeFromInfo(obj);
         // Text nodes whose builder returns null are skipped.
         if (mtn != null) { doc.addObjectAtTail(mtn); }
      }
      Iterator iterator = lazyModelLinks.keySet().iterator();
      while (iterator.hasNext()) {
         XTNetwork.ModelLinkInfo mli = (XTNetwork.ModelLinkInfo)iterator.next();
         CollapsedNodeArea cna = (CollapsedNodeArea)lazyModelLinks.get(mli);
         PredictorLink pl = PredictorLink.buildLinkFromInfo(mli, doc);
         // Each deferred model link goes in at the head and is registered with the collapsed node
         // that queued it. HashMap iteration order is unspecified, so the relative order of these
         // links is arbitrary.
         doc.addObjectAtHead(pl);
         cna.addPredictorLink(pl);
      }
      Vector visLinks = network.getVisibleLinksInfo();
      for (int i=0; i<visLinks.size(); i++) {
         Object obj = visLinks.get(i);
         if (obj instanceof XTNetwork.ModelLinkInfo) {
            // Model links are built inside a collapse transaction and the earlier flag is restored
            // afterwards; other link kinds are built without it.
            boolean coll = doc.isCollapsing();
            doc.setCollapseTransaction(true);
            PredictorLink.buildLinkFromInfo((XTNetwork.ModelLinkInfo)obj, doc);
            doc.setCollapseTransaction(coll);
         } else if (obj instanceof XTNetwork.LinkInfo) {
            BaseLink.buildLinkFromInfo((XTNetwork.LinkInfo)obj, doc);
         } else if (obj instanceof XTNetwork.ExternalLinkInfo) {
            CollapsedLink.buildLinkFromInfo((XTNetwork.ExternalLinkInfo)obj, doc);
         }
      }
   }

   /**
    * Static, so a single queue is shared by every document; it is created on first use.
    */
   static private Vector tempObjects = null;

   public static void storeForRemoval(JGoObject obj) {
      if (tempObjects == null)
         tempObjects = new Vector();
      tempObjects.add(obj);
   }
   /**
    * Removes every object queued so far from the given document, and does nothing if nothing was
    * ever queued.
    */
   public static void removeTempObjects(WorksheetDocument doc) {
      if (tempObjects != null) {
         for (int i=0; i<tempObjects.size(); ++i) {
            JGoObject remObj = (JGoObject)tempObjects.elementAt(i);
            doc.removeObject(remObj);
         }
      }
   }

   /**
    * Failures are printed and rethrown as an IOException, so a failed write is reported by store.
    */
   public void storeXML(FileOutputStream outs) throws IOException, UnsupportedOperationException {
      try {
         XTNetwork net = createNetwork();
         net.saveToFile(outs);
      }
      catch (Exception x) {
         x.printStackTrace();
         IOException io = new IOException(x.getMessage());
         // initCause keeps the original exception, so its trace is still available from the
         // IOException.
         io.initCause(x);
         throw io;
      }
   }

   /**
    * Failures from createNetwork are printed and turned into null, so a caller must check the
    * result for null rather than rely on the throws clause.
    */
   public XTNetwork getXTNetwork() throws Exception
   {
      try {
         XTNetwork net = createNetwork();
         return net;
      }
      catch (Exception x) {
         x.printStackTrace();
         return null;
      }
   }

   /**
    * Property sets are copied, so later edits to the network do not reach the document. Errors are
    * printed and thrown, so a partly filled network is never returned. Link types are tested
    * subtype first: collapsed and predictor links before plain base links.
    */
   public XTNetwork createNetwork() throws Exception {
      XTNetwork net = null;

      try {
         net = new XTNetwork();

         if (m_comments != null) {
            net.setComments(m_comments);
         }
         if (m_worksheetProperties != null) {
            net.setWorksheetProperties((XTProps)m_worksheetProperties.copy());
         }
         if (m_worksheetParameters != null) {
            net.setWorksheetParameters((XTProps)m_worksheetParameters.copy());
         }

         // The created date is stored as a decimal string, which loadXML parses back through Long.
         net.setFileInfo(getAuthor(), getVersion(), getLocation(), Long.toString(getCreatedDate()));
         // store lastID as attr for doc
         net.setLastUsedID(Integer.toString(myLastNodeID));

         // Routing is saved as one document-wide tag, which loadXML turns back into the orthogonal
         // flag.
         if (isOrthogonalFlows())
            net.setLinkType(XTNetwork.ORTHOGONAL_LINK_ATTRIBUTE_TAG);
         else
            net.setLinkType(XTNetwork.DIAGONAL_LINK_ATTRIBUTE_TAG);

         JGoListPosition pos = getFirstObjectPos();
         while (pos != null) {
            JGoObject obj = getObjectAtPos(pos);
            pos = getNextObjectPosAtTop(pos);
            if (obj instanceof ActivityNodeArea) {
               XTNetwork.NodeInfo info = ((ActivityNodeArea)obj).getNodeInfo();
               // Top-level activity nodes are written with no container.
               info.container = null;
               net.addFlatNode(info);
            } else if (obj instanceof CollapsedNodeArea) {
               net.addCollapsedNode(((CollapsedNodeArea)obj).createCollapsedNodeInfo(net));
            } else if (obj instanceof MinerTextNode) {
               net.addTextNode(((MinerTextNode)obj).createTextNodeInfo());
            } else if (obj instanceof CollapsedLink) {
               net.addExternalLink(((CollapsedLink)obj).createExternalLinkInfo(net));
            } else if (obj instanceof PredictorLink) {
               net.addModelLink(((PredictorLink)obj).createLinkInfo(net));
            } else if (obj instanceof BaseLink) {
               net.addFlatLink(((BaseLink)obj).createLinkInfo(net));
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
      return net;
   }

   /**
    * Appends candidates to the caller's lists without clearing them. When from is true, nodes with
    * any output port go to normalList and nodes whose model is PMMLExportable go to modelList.
    * When false, a node goes to normalList once if any input port is multi-link or still unlinked,
    * and an importable node goes to modelList when its model input port has no link.
    */
   public void getAvailableNodes(boolean from,Vector normalList, Vector modelList) {
      JGoListPosition pos = getFirstObjectPos();
      while (pos != null) {
         JGoObject obj = getObjectAtPos(pos);
         // Unlike the other walks, this one uses getNextObjectPos, so it is not limited to
         // top-level positions.
         pos = getNextObjectPos(pos);
         if (obj instanceof ActivityNodeArea) {
            ActivityNodeModel mod = ((ActivityNodeArea)obj).getNodeModel();
            if (from) {
               Vector oPorts = ((ActivityNodeArea)obj).getOutputPorts();
               if (oPorts != null && oPorts.size() > 0) { normalList.add(obj); }
               if (mod instanceof PMMLExportable) { modelList.add(obj); }
            } else {
               Vector iPorts = ((ActivityNodeArea)obj).getInputPorts();
               if (iPorts != null) {
                  for (int i=0; i<iPorts.size(); i++) {
                     BaseNodePort iPort = (BaseNodePort)iPorts.get(i);
                     if (!iPort.isSingle() || iPort.getNumLinks() == 0) {
                        normalList.add(obj);
                        break;
                     }
                  }
               }
               if (mod instanceof PMMLImportable) {
                  PredictorPort port = ((ActivityNodeArea)obj).getModelLinkInputPort();
                  // The model input port is assumed to exist for every node whose model is
                  // PMMLImportable.
                  if (port.getNumLinks() == 0) {
                     modelList.add(obj);
                  }
               }
            }
         }
      }
   }

   /**
    * Climbs from a part to its top-level owner, then steps back one object in that layer. At the
    * start of the layer it returns the first object of the nearest non-empty layer reached through
    * getNextLayer. A null position returns null.
    */
   public JGoListPosition getPrevObjectPosAtTop(JGoListPosition pos)
   {
      if (pos == null) { return null; }
      JGoObject obj = getObjectAtPos(pos);
      while (obj.getParent() != null) {
         JGoObject top = obj.getParent();
         pos = findObject(top);
         obj = top;
      }
      // try previous object in the same layer
      pos = getPrevObjectPos(pos);
      if (pos == null) {
         // if no more, try topmost object in next layer
         JGoLayer layer = obj.getLayer();
         for (layer = layer.getNextLayer(); layer != null; layer = layer.getNextLayer()) {
            JGoListPosition firstpos = layer.getFirstObjectPos();
            if (firstpos != null)
               return firstpos;
         }
      }
      return pos;
   }


   /**
    * Copies one kind of top-level object per call: nodes and text nodes when copyBaseNodeAreas is
    * true, everything else, such as links, when false. Each copy is shifted by the offset and
    * placed in a matching layer of this document.
    */
   private void copyLoop(JGoObjectSimpleCollection coll, Point offset, JGoCopyEnvironment map,boolean copyBaseNodeAreas)
   {
      Point oldloc = new Point();
      JGoListPosition pos = coll.getFirstObjectPos();
      while (pos != null) {
         JGoObject obj = coll.getObjectAtPos(pos);
         pos = coll.getNextObjectPosAtTop(pos);

         // A selected part is promoted to its top-level object, so the whole node or link is
         // copied.
         obj = obj.getTopLevelObject();
         boolean notLink = obj instanceof BaseNodeArea || obj instanceof MinerTextNode;
         // Objects of the other kind are skipped here and handled by the other call.
         if (notLink != copyBaseNodeAreas) { continue; }

         JGoObject newobj = obj.copyObject(map);
         if (newobj != null) {
            // Reuses one Point for every copy. A copy at (100,50) with offset (10,10) ends up at
            // (110,60).
            oldloc = newobj.getLocation(oldloc);
            newobj.setLocationOffset(oldloc, offset);
            // find appropriate layer in this document
            // if no corresponding layer exists, then revert to default layer
            JGoLayer oldlayer = obj.getLayer();
            JGoLayer newlayer = null;
            if (oldlayer != null) {
               if (oldlayer.getDocument() == this) {
                  newlayer = oldlayer;
               } else {
                  // Objects from another document go to the layer with the same identifier in this
                  // one, or to the default layer when there is none.
                  newlayer = findLayer(oldlayer.getIdentifier());
               }
            }
            if (newlayer == null) { newlayer = getDefaultLayer(); }
            if (newobj instanceof CollapsedNodeArea) {
               ((CollapsedNodeArea)newobj).hiddenExpandForState(this);
               ((CollapsedNodeArea)newobj).addStateVisualCue();
            }
            // Links go to the head of the layer and everything else to the tail, as newLink does.
            if ( newobj instanceof BaseLink ) {
               newlayer.addObjectAtHead(newobj);
            } else {
               newlayer.addObjectAtTail(newobj);
            }
         }
      }
      // Once every node is copied, each copied activity node updates its model information against
      // the filled map, with its original as the source.
      if (copyBaseNodeAreas) {
         pos = coll.getFirstObjectPos();
         while (pos != null) {
            JGoObject obj = coll.getObjectAtPos(pos).getTopLevelObject();
            pos = coll.getNextObjectPosAtTop(pos);
            if (obj instanceof ActivityNodeArea) {
               // The map lookup relies on the first pass having copied every activity node in the
               // collection.
               ActivityNodeArea newobj = (ActivityNodeArea)map.get(obj);
               newobj.updateModelInfo(map, (ActivityNodeArea)obj);
            }
         }
      }
   }

   public JGoCopyEnvironment ourCopyFromCollection(JGoObjectSimpleCollection coll,
                                                   Point offset,
                                                   JGoCopyEnvironment map)
   {
      // STAGE 1 - COPY ALL NON-LINKS FIRST...
      if (map == null) { map = createDefaultCopyEnvironment(); }

      // Nodes must be copied before links so that, when a link is copied, the copies of its ports
      // are already in the map.
      copyLoop(coll,offset,map,true);
      // STAGE 2 - COPY ALL LINKS NOW...
      copyLoop(coll,offset,map,false);

      // Links left in the delayed list are reconnected to the copies of their ports. A link with
      // either end not copied, such as a link selected without its nodes, is removed from this
      // document.
      Vector delayeds = map.getDelayeds();
      for (int i = 0; i < delayeds.size(); i++) {
         Object obj = delayeds.get(i);
         // Re-connect all pointers between JGoLinks and their port arrays.
         if (obj instanceof JGoLink) {
            JGoLink oldlink = (JGoLink)obj;
            JGoLink newlink = (JGoLink)map.get(oldlink);
            JGoPort oldFromP = oldlink.getFromPort();
            JGoPort oldToP = oldlink.getToPort();
            JGoPort newFromP = (JGoPort)map.get(oldFromP);
            JGoPort newToP = (JGoPort)map.get(oldToP);
            if (newFromP != null && newToP != null) {
               newlink.setFromPort(newFromP);
               newlink.setToPort(newToP);
            } else {
               removeObject(newlink);
            }
         }
      }

      return map;
   }

   /**
    * After copying, shifts the contained nodes of each copied collapsed node by the offset. It
    * then trims the map so that it keeps only entries tied to the collection's own top-level
    * objects.
    */
   public JGoCopyEnvironment copyFromCollection(JGoObjectSimpleCollection coll,
                                                Point offset,
                                                JGoCopyEnvironment map)
   {
      JGoCopyEnvironment copyEnvironment = ourCopyFromCollection(coll,offset,map);

      JGoCopyEnvironment filteredMap = new JGoCopyMap();

      for (JGoListPosition pos = coll.getFirstObjectPos(); pos != null; pos = coll.getNextObjectPos(pos)) {
         JGoObject obj = coll.getObjectAtPos(pos).getTopLevelObject();
         // The containsKey test makes sure a collapsed node that appears more than once in the
         // collection has its contents shifted only once.
         if (obj instanceof CollapsedNodeArea && !filteredMap.containsKey(obj)) {
            CollapsedNodeArea newObj = (CollapsedNodeArea) copyEnvironment.get(obj);
            newObj.adjustContainedNodesLocation(offset);
         }
         filteredMap.put(obj, copyEnvironment.get(obj));
      }

      // Cleaning up the copyEnvironment from additional stuff that has been added
      java.util.Vector needsToBeRemoved = new java.util.Vector();

      // Each map key is reduced to its top-level object, and if that object was not in the
      // collection it is queued. The queued objects are removed after the scan, since removing
      // while iterating the key set would fail.
      for (Iterator keys = copyEnvironment.keySet().iterator(); keys.hasNext(); ) {
         Object key = ((JGoObject) keys.next()).getTopLevelObject();

         if (!filteredMap.containsKey(key)) {
            needsToBeRemoved.add(key);
         }
      }

      for (int i = needsToBeRemoved.size() - 1; i >= 0; i--) {
         copyEnvironment.remove(needsToBeRemoved.get(i));
      }

      return copyEnvironment;
   }

   /**
    * For the two custom hints, the current name or location is recorded as the redo value; every
    * other hint is left to JGo.
    */
   public void copyNewValueForRedo(JGoDocumentChangedEdit e) {
      switch (e.getHint()) {
         case NAME_CHANGED:
            e.setNewValue(getName());
            break;
         case LOCATION_CHANGED:
            e.setNewValue(getLocation());
            break;
         default:
            super.copyNewValueForRedo(e);
      }
   }

   /**
    * Undo and redo of the custom hints go through the public setters, which fire a fresh update
    * and mark the document modified again. Edits whose object is a StateVisualCueImage are
    * ignored.
    */
   public void changeValue(JGoDocumentChangedEdit e, boolean undo) {
      Object obj = e.getObject();
      switch (e.getHint()) {
         case NAME_CHANGED:
            setName((String)e.getValue(undo));
            break;
         case LOCATION_CHANGED:
            setLocation((String)e.getValue(undo));
            break;
         default:
            if (obj instanceof StateVisualCueImage) {
               ; // do nothing
            } else {
               super.changeValue(e,undo);
            }
      }
   }

   public void undo()
   {
      JGoUndoManager m = getUndoManager();
      if (m != null) {
         try {
            String presName = m.getUndoPresentationName();
            // Collapse-related edits are undone with the collapse flag set and the earlier flag
            // restored afterwards. The names are matched by suffix, so any leading text on the
            // presentation name does not matter.
            if (presName.endsWith("Expanding Collapsed Nodes") ||
                presName.endsWith("Expanding All Collapsed Nodes") ||
                presName.endsWith("Creating Collapsed Nodes")) {
               boolean isCollapsing = isCollapsing();
               setCollapseTransaction(true);
               m.undo();
               setCollapseTransaction(isCollapsing);
            } else {
               m.undo();
            }
            // update runs after every successful undo; CannotUndoException is swallowed, so
            // nothing happens when there is nothing to undo.
            update();
         }
         catch (CannotUndoException x) {
         }
      }
   }

   public void redo()
   {
      JGoUndoManager m = getUndoManager();
      if (m != null) {
         try {
            String presName = m.getRedoPresentationName();
            // Same suffix matching and collapse-flag handling as undo, applied to the redo
            // presentation name.
            if (presName.endsWith("Expanding Collapsed Nodes") ||
                presName.endsWith("Expanding All Collapsed Nodes") ||
                presName.endsWith("Creating Collapsed Nodes")) {
               boolean isCollapsing = isCollapsing();
               setCollapseTransaction(true);
               m.redo();
               setCollapseTransaction(isCollapsing);
            } else {
               m.redo();
            }
            update();
         }
         catch (CannotRedoException x) {
         }
      }
   }

   public void endTransaction(String pname) {
      super.endTransaction(pname);
      // Every transaction that ends here is followed by AppAction.updateAllActions.
      AppAction.updateAllActions();
   }

   // Data Flavor support methods for cut/copy/paste

   private static transient DataFlavor m_localJVMDataFlavor = null;
   private static transient DataFlavor [] m_localJVMDataFlavors = null;

   public static DataFlavor getLocalJVMDataFlavor() {
      // Builds, on first use, the flavor for a local JVM reference to a JGoSelection along with
      // its one-element array. If construction fails, both stay null and later calls try again.
      if ( m_localJVMDataFlavor == null ) {
         try {
            m_localJVMDataFlavor =
               new DataFlavor(
                   "application/x-java-jvm-local-objectref;" +
                   "class=com.nwoods.jgo.JGoSelection","JGo Selection");
            DataFlavor [] v = { m_localJVMDataFlavor};
            m_localJVMDataFlavors = v;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return m_localJVMDataFlavor;
   }

   public DataFlavor [] getTransferDataFlavors() {
      // Called for its side effect, so the array is built before it is returned.
      getLocalJVMDataFlavor();
      return m_localJVMDataFlavors;
   }

   public boolean isDataFlavorSupported(DataFlavor f) {
      return f.equals(getLocalJVMDataFlavor());
   }

   public synchronized Object getTransferData(DataFlavor f)
      throws UnsupportedFlavorException, IOException
   {
      if ( f.equals(getLocalJVMDataFlavor()) ) {
         // The document itself is the transfer payload for the local flavor; any other flavor
         // throws UnsupportedFlavorException.
         return this;
      } else {
         throw new UnsupportedFlavorException(f);
      }
   }

   public boolean isEngineNetworkDirty() { return myIsEngineNetworkDirty; }
   /**
    * The flag starts true, so a new document reports a dirty engine network until
    * resetEngineNetworkDirty is called.
    */
   public void setEngineNetworkDirty() { myIsEngineNetworkDirty = true; }
   public void resetEngineNetworkDirty() { myIsEngineNetworkDirty = false; }

   /**
    * Neither hook calls the default methods, so Java serialization writes and reads none of this
    * class's fields.
    */
   private void writeObject(ObjectOutputStream out)
      throws IOException
   {
   }
   private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
   }

   /**
    * Callers set this flag, run the step, then restore the value they saved; loadXML,
    * loadElements, undo and redo all follow that pattern.
    */
   public void setCollapseTransaction(boolean collapsing) {
      collapsingTransaction = collapsing;
   }
   public boolean isCollapsing() {
      return collapsingTransaction;
   }

   private boolean collapsingTransaction = false;
   /**
    * The default pen is solid, width 2, black; newLink applies it to each new link.
    */
   private JGoPen myPen = JGoPen.make(JGoPen.SOLID, 2, Color.black);
   private boolean myOrthoLinks = false;
   private XMLTree m_comments = null;
   private XTProps m_worksheetProperties = null;
   private XTProps m_worksheetParameters = null;
   /**
    * Starts as the dummy ID, which makes isDummyEngineConnection true until another ID is set.
    */
   private transient String myWorksheetID = DUMMY_WORKSHEET_ID;
   public static final String DUMMY_WORKSHEET_ID = "dummy-worksheet-id";
   private String myName = "";
   private String myLocation = "";
   private String myAuthor = "";
   private String myVersion = "";
   private long myCreatedDate = 0;
   /**
    * Starts at -1, so the first getNextNodeID returns 0.
    */
   private int myLastNodeID = -1;

   /**
    * Custom hints handled by copyNewValueForRedo and changeValue and fired by setName, setLocation
    * and setIsTemp.
    */
   public final static int NAME_CHANGED = 65536;
   public final static int LOCATION_CHANGED = 65537;

   private transient boolean m_isTemp = false;
   private transient boolean myIsModified = false;

   private boolean myIsEngineNetworkDirty = true;
   private boolean m_pre_version_7_0 = false;

   // Undo manager with a bounded history; runs the GC after trimming edits.
   private static int MAX_NUM_UNDO = 30;
   /**
    * An undo manager capped at MAX_NUM_UNDO, which is 30 edits. After the superclass trims edits
    * beyond the limit, System.gc is called.
    */
   private static class LimitedUndoManager extends JGoUndoManager
   {
      public LimitedUndoManager()
      {
         getAllEdits().ensureCapacity(MAX_NUM_UNDO);
         setLimit(MAX_NUM_UNDO);
      }

      protected void trimEdits(int from, int to)
      {
         super.trimEdits(from, to);
         System.gc();
      }
   }
}
