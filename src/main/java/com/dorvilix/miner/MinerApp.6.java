package com.dorvilix.miner;

import com.dorvilix.splus.SplusEngineQueryHandler;
import com.dorvilix.splus.SplusServerFileHandler;
import com.dorvilix.splus.SplusWinSessionListener;
import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoSelection;
import java.awt.event.ActionEvent;
import java.util.Vector;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Application-wide holder for the menu and toolbar actions. Every action is a static field, so one
 * set of actions serves the whole process and must be built once by initAppActions before any menu
 * uses it.
 */
public class MinerApp implements SplusEngineQueryHandler, SplusServerFileHandler, SplusWinSessionListener
{
    //////////////////
    // Member data //
    ////////////////

    private static MinerFrame g_mainFrame;

    //all the actions that can be performed within the App
    private static AppAction g_FileNewAction;
    private static AppAction g_FileOpenAction;
    private static AppAction g_FileCloseAction;
    private static AppAction g_FileSaveAction;
    private static AppAction g_FileSaveAsAction;
    private static AppAction g_FileSaveAsJPEGAction;
    private static AppAction g_FilePropertiesAction;
    private static AppAction g_PrintPreviewAction;
    private static AppAction g_PrintSetupAction;
    private static AppAction g_PrintAction;
    private static AppAction g_ExitAction;

    private static AppAction g_CutAction;
    private static AppAction g_CopyAction;

    private static AppAction g_PasteAction;
    private static AppAction g_DeleteAction;
    private static AppAction g_SelectAllAction;
    private static AppAction g_UndoAction;
    private static AppAction g_RedoAction;

    private static AppAction g_ObjectPropertiesAction;
    private static AppAction g_ObjectViewAction;
    private static AppAction g_ShowDataViewerAction;

    private static AppAction g_ViewToolbarAction;
    private static AppAction g_ViewExplorerAction;
    private static AppAction g_ViewMessagePaneAction;
    private static AppAction g_ViewCommandLineAction;

    private static AppAction g_ZoomNormalAction;
    private static AppAction g_ZoomInAction;
    private static AppAction g_ZoomOutAction;
    private static AppAction g_ZoomToFitAction;

    private static AppAction g_OrthoAllAction;
    private static AppAction g_OrthoAction;
    private static AppAction g_ExpandExpAction;
    private static AppAction g_CollapseExpAction;
    private static AppAction g_AutoLayoutAction;

    private static AppAction g_AboutAction;

    private static AppAction g_ToolsOptionsAction;

    private static AppAction g_InvalidateNodeAction;

    private static AppAction g_RunAction;
    private static AppAction g_RunToHereAction;
    private static AppAction g_StopAction;

    private static AppAction g_HelpContentsAction;
    private static AppAction g_HelpIndexAction;
    private static AppAction g_HelpSearchAction;

    private static AppAction g_ExpandAllAction;
    private static AppAction g_ExpandAction;
    private static AppAction g_CollapseAction;
    private static AppAction g_CopyToUserLibraryAction;
    private static AppAction g_CreateFilterAction;
    private static AppAction g_CreatePredictorAction;
    private static AppAction g_EditCommentsAction;
    private static AppAction g_RenameAction;


    private static AppAction g_MouseDrivenPasteAction;
    private static AppAction g_TileHorizontalAction;
    private static AppAction g_TileVerticalAction;
    private static AppAction g_CascadeAction;
    private static AppAction g_ArrangeIconsAction;
    private static AppAction g_MinimizeAllAction;

    private static AppAction g_HelpNodeAction;
    private static AppAction g_HelpUsersGuideAction;
    private static AppAction g_HelpGettingStartedAction;
    private static AppAction g_HelpReleaseNotes;

    private static AppAction g_CreateLink;
    private static AppAction g_CreateNode;
    private static AppAction g_DefaultNodeProperties;

    private static AppAction g_DeleteNodeCacheAction;
    private static AppAction g_DisplayNodeCacheAction;

    private static AppAction g_CollabraSpaceOpenAction;
    private static AppAction g_CollabraSpaceSaveAction;
    private static AppAction g_CreateTextNode;

    private static AppAction g_CloseViewers;

    private static AppAction g_manageLibrariesAction;
    private static AppAction g_libraryPasteAction;
    private static AppAction g_createNewFolderAction;
    private static AppAction g_hideLibraryAction;
    private static AppAction g_libraryPropertiesAction;
    private static AppAction g_saveLibraryAsAction;
    private static AppAction g_revertLibraryAction;
    private static AppAction g_createNewLibraryAction;
    private static AppAction g_clipWorksheetAction;
    private static JMenuItem g_undoMenuItem;
    private static JMenuItem g_redoMenuItem;

    /**
     * Builds every AppAction and stores it in its static field. Each action pairs actionPerformed
     * with canAct; actions that do not override canAct fall back to AppAction's default test. The
     * Collabra Space actions are only created when CollabraSpaceLinkManager reports it is
     * installed, so those fields stay null otherwise.
     */
    public static void initAppActions(){
            ///////////////////////////////////////
            // Create all actions for the menus //
            /////////////////////////////////////

            ///////////////////////////////////////////////////////
            // Create all actions for the File and Edit menus  ////
            /////////////////////////////////////////////////////


            //create the File-New action
            g_FileNewAction=new AppAction( getText("MinerApp_menu_item_new"), getIcon("new.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){newWorksheet();}

                @Override
                public boolean canAct(){return true;}
            };

            //create the File-Open action
            g_FileOpenAction=new AppAction( getText("MinerApp_menu_item_open"), getIcon("open.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){openWorksheet();}
                @Override
                public boolean canAct(){return true;}
            };

            //create the File-Close action
             g_FileCloseAction=new AppAction(getText("MinerApp_menu_item_close"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e) {closeWorksheet();}
            };


        // create the File-Save action
            g_FileSaveAction=new AppAction( getText("MinerApp_menu_item_save"), getIcon("save.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Saving a document from before version 7.0 rewrites it in the current format,
                    // so the user must confirm with OK first. Cancel, or closing the dialog,
                    // returns without saving.
                    if (getView().getDoc().isPreVersion70())
                    {
                        // show warning that saving immediately changes the version
                        int option = AcceleratorOptionPane.showOKCancelDialog(getMainFrame(),
                                getText("WorksheetDocument_msg_savePre70Warning"),
                                getText("WorksheetDocument_msg_savePre70WarningTitle"),
                                JOptionPane.OK_CANCEL_OPTION);
                        if (option != JOptionPane.OK_OPTION)
                                return;
                    }

                    // Reached for current-format documents, or for older ones after the user
                    // pressed OK.
                    saveWorksheet();
                }
                @Override
                public boolean canAct() {return super.canAct() && getView().getDoc().isModified();}
            };

        // create the File-Save As action
            g_FileSaveAsAction=new AppAction( getText("MinerApp_menu_item_saveas"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){saveAsWorksheet();}
            };

        // create the File- Save As Jpeg action
            g_FileSaveAsJPEGAction=new AppAction( getText("MinerApp_menu_item_saveas_jpeg"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){saveAsJPEG(getCurrentView().getCanvas());}
            };

            // Closes the open viewer frames. The action's own string form is passed to the frame
            // manager as its argument.
            g_CloseViewers=new AppAction( getText("MinerApp_menu_item_close_viewers"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){ModifiableViewerFrame.manageOpenFrames(this.toString());}
            };

            // create the File-Properties action
             g_FilePropertiesAction=new AppAction( getText("MinerApp_menu_item_properties"), getIcon("properties.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){editWorksheetProperties();}
            };

        // create the File-Print Preview action
            g_PrintPreviewAction=new AppAction( getText("MinerApp_menu_item_print_preview"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e) {printPreviewWorksheet();}
            };

            // create the File-Print Setup action
             g_PrintSetupAction=new AppAction(getText("MinerApp_menu_item_print_setup"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e) {showPrintSetupDialog();}
            };

        // create the File-Print action
             g_PrintAction=new AppAction( getText("MinerApp_menu_item_print"), getIcon("print.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().print();}
            };

            // create the File-Exit action
            g_ExitAction=new AppAction( getText("MinerApp_menu_item_exit"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){exit();}
                @Override
                public boolean canAct(){return true;}
            };

            // create the Edit-Cut action
            g_CutAction=new AppAction( getText("MinerApp_menu_item_cut"), getIcon("cut.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().cut();}
                // Cut needs a non-empty selection and a document that can be modified, since it
                // removes objects from the worksheet.
                @Override
                public boolean canAct(){return super.canAct() && !getView().getSelection().isEmpty() && getView().getDoc().isModifiable();}
            };

            // create the Edit-Copy action
            g_CopyAction=new AppAction( getText("MinerApp_menu_item_copy"), getIcon("copy.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().copy();}
                // Copy leaves the document unchanged, so a read-only document may still be copied
                // from.
                @Override
                public boolean canAct(){return super.canAct() && !getView().getSelection().isEmpty();}
            };

            // create the Edit-Paste action
            g_PasteAction=new AppAction( getText("MinerApp_menu_item_paste"), getIcon("paste.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().paste();}
                // Paste does not look at the selection, only at whether the document can be
                // modified.
                @Override
                public boolean canAct(){return super.canAct() && getView().getDoc().isModifiable();}
            };

            // create the mouse driven paste action
            g_MouseDrivenPasteAction=new AppAction( getText("MinerApp_menu_item_paste"), getIcon("paste.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().mouseDrivenPaste();}
                @Override
                public boolean canAct(){return super.canAct() && getView().getDoc().isModifiable();}
            };

            // create the Edit-Delete action
            g_DeleteAction=new AppAction( getText("MinerApp_menu_item_delete"), getIcon("delete.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().deleteSelection();}
                // Same rule as Cut: something must be selected and the document must be
                // modifiable.
                @Override
                public boolean canAct(){return super.canAct() && !getView().getSelection().isEmpty() && getView().getDoc().isModifiable();}
            };

            // create the Edit-SelectAll action
            g_SelectAllAction=new AppAction( getText("MinerApp_menu_item_selectall"), getIcon("plain_gray.gif"))
            {
                // The view takes focus back after select-all so that following keyboard actions go
                // to the worksheet rather than to the menu.
                @Override
                public void actionPerformed(ActionEvent e){getView().selectAll(); getView().grabFocus();}
            };


        // create the Edit-ClipWorksheet action
            g_clipWorksheetAction=new AppAction( getText("MinerApp_action_clipWorksheet"), getIcon("plain_gray.gif"))
            {
                // Passes true to updateViewForNodeChanges and then gives focus back to the view.
                @Override
                public void actionPerformed(ActionEvent e){getView().updateViewForNodeChanges(true); getView().grabFocus();}
            };

            // create the  manage libraries action
            g_manageLibrariesAction=new AppAction( getText("ExplorerPane_manageLibraries"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    LibraryManagerDialog dialog = new LibraryManagerDialog(getMainFrame().getExplorerPane());
                    dialog.show();
                }
                @Override
                public boolean canAct(){return true;}
            };
            // create the paste action
            g_libraryPasteAction=new AppAction( getText("ExplorerPane_paste"), getIcon("paste.gif"))
            {
                @Override
                public boolean canAct()
                {
                    // With no display there is no explorer pane, so the action is disabled before
                    // getMainFrame is used.
                    if (isHeadless()) return false;
                    return getMainFrame().getExplorerPane().isDropable();
                }

                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().doPaste();
                }

            };

            // create the create new folder action
            g_createNewFolderAction=new AppAction( getText("ExplorerPane_createFolder"), getIcon("open.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().createNewFolder();
                }
                @Override
                public boolean canAct()
                {
                    if (isHeadless()) return false;
                    return getMainFrame().getExplorerPane().isDropable();
                }
            };

            // create the hide library action
            g_hideLibraryAction=new AppAction( getText("ExplorerPane_hideLibrary"), ExplorerPane.getPlainGrayIcon())
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().hideLibrary();
                }

                @Override
                public boolean canAct()
                {
                    // Unlike the other library actions, this one checks for a missing main frame
                    // or explorer pane directly instead of testing for headless mode.
                    if (getMainFrame()==null || getMainFrame().getExplorerPane()==null)
                        return false;
                    return getMainFrame().getExplorerPane().canHideLibrary();
                }


            };

            // create the library props action
            g_libraryPropertiesAction=new AppAction( getText("ExplorerPane_libraryProperties"), getIcon("properties.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().libraryProperties();
                }
                @Override
                public boolean canAct(){return true;}
            };

            // create the save library as action
            g_saveLibraryAsAction=new AppAction( getText("ExplorerPane_saveLibraryAs"), getIcon("save.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().saveLibraryAs();
                }

                @Override
                public boolean canAct(){return true;}
            };

            // create the revert library action
            g_revertLibraryAction=new AppAction( getText("ExplorerPane_revertLibrary"), ExplorerPane.getPlainGrayIcon())
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().revertLibrary();
                }
                @Override
                public boolean canAct(){
                    if (isHeadless()) return false;
                    return getMainFrame().getExplorerPane().isDropable();
                }
            };

            // create the create new library action
            g_createNewLibraryAction=new AppAction( getText("ExplorerPane_createNewLibrary"), getIcon("new.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){
                    getMainFrame().getExplorerPane().createNewLibrary();
                }
                @Override
                public boolean canAct(){return true;}
            };

             // create the Edit-Create-Link action
            g_CreateLink=new AppAction(getText("MinerApp_menu_item_create_new_link"), getIcon("plain_gray.gif"))
            {
                // Lets the user pick a start and an end point in a dialog and then draws a link
                // between them. Nothing is created when the dialog is cancelled or when either
                // port is null.
                public void actionPerformed(ActionEvent e)
                {

                    WorksheetDocument doc = getView().getDoc();

                    // get the lists of nodes and models
                    Vector fromList = new Vector();
                    Vector toList = new Vector();
                    Vector fModelList = new Vector();
                    Vector tModelList = new Vector();

                    // the lists coming back hold the starting
                    // and ending points within the worksheet

                    doc.getAvailableNodes(true, fromList, fModelList);
                    doc.getAvailableNodes(false, toList, tModelList);

                    // fill up the dialog with the from and to lists of objects
                    CreateLinkDialog cld = new CreateLinkDialog(getMainFrame(),
                                                                fromList,
                                                                fModelList,
                                                                toList,
                                                                tModelList);
                    cld.show();

                    // success is only set when the dialog was confirmed; otherwise no link is
                    // made.
                    if (cld.success)
                    {
                        // now, the from and to points will be the nodes selected
                        // for creating the user link

                        JGoPort fromPort = cld.getFromPort();
                        JGoPort toPort   = cld.getToPort();

                        if  ((fromPort != null) && (toPort != null))
                        {
                            // the user wants to proceed with link creation
                            // at this point, we have the from port and the to port
                            // we need a transaction before we do anything
                            doc.startTransaction();

                            // create the link
                            getView().newLink(fromPort, toPort, true);
                        }

                        // release memory
                        fromPort = null;
                        toPort   = null;
                    }

                    // release memory
                    cld = null;

                }

                // The action is only enabled when the worksheet has at least one possible start
                // point and one possible end point. For example, a worksheet with one source node
                // and no node that accepts input gives noTo = true, so the action is disabled.
                public boolean canAct()
                {
                    if (!super.canAct()) return false;

                    // there must be a document first
                    WorksheetView view = getView();
                    if (view == null) return false;

                    WorksheetDocument doc = view.getDoc();

                    try
                    {
                        // we must also have some nodes that we can use
                        // as either from or to ports
                        Vector fromList = new Vector();
                        Vector toList   = new Vector();
                        Vector fModelList = new Vector();
                        Vector tModelList = new Vector();

                        // the lists coming back hold the starting
                        // and ending points within the worksheet

                        doc.getAvailableNodes(true, fromList, fModelList);
                        doc.getAvailableNodes(false, toList, tModelList);

                        // worksheet must have from and to nodes before
                        // link creation is possible
                        boolean noFrom = (fromList.size() == 0) && (fModelList.size() == 0);
                        boolean noTo   = (toList.size() == 0) && (tModelList.size() == 0);

                        if (noFrom || noTo) return false;

                        return true;

                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    return false;
                }
            };

            // Create the Edit-DefaultNodes action
            g_DefaultNodeProperties=new AppAction(getText("MinerApp_action_defaultNodeProperties"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    DefaultNodePropertiesDialog dialog = new DefaultNodePropertiesDialog(getMainFrame());
                    dialog.show();
                }
                @Override
                public boolean canAct(){return true;}
            };

            // create the Edit-CreateNode action
            g_CreateNode=new AppAction(getText("MinerApp_menu_item_create_new_node"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                   CreateNodeDialog dialog = new CreateNodeDialog(getMainFrame());
                   dialog.show();
                }
            };

            // create the edit-undo action
            g_UndoAction = new AppAction(getText("MinerApp_action_undo"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // After undo or redo every action is refreshed, because enablement such as
                    // Save or Redo depends on the new document state.
                    getView().getDocument().undo();
                    AppAction.updateAllActions();
                }

                @Override
                public boolean canAct()
                {
                    return super.canAct() && getView().getDocument().canUndo();
                }

                // Besides enabling or disabling itself, the action renames the Undo menu item to
                // the undo manager's description of the next step. The item is only touched when
                // both it and a view exist.
                @Override
                public void updateEnabled()
                {
                    super.updateEnabled();
                    if (g_undoMenuItem != null && getView() != null)
                    {
                        g_undoMenuItem.setText(getView().getDocument().getUndoManager().getUndoPresentationName());
                    }
                }
            };

            //create the edit redo action
            g_RedoAction = new AppAction(getText("MinerApp_menu_item_redo"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    getView().getDocument().redo();
                    AppAction.updateAllActions();
                }

                @Override
                public boolean canAct()
                {
                    return super.canAct() && getView().getDocument().canRedo();
                }

                // Keeps the Redo menu item's text in step with the next step that can be redone.
                @Override
                public void updateEnabled()
                {
                    super.updateEnabled();
                    if (g_redoMenuItem != null && getView() != null)
                        g_redoMenuItem.setText(getView().getDocument().getUndoManager().getRedoPresentationName());
                }
            };


            // Create the Object-Properties action
           g_ObjectPropertiesAction=new AppAction(getText("MinerApp_menu_item_properties"), getIcon("properties.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().editObjectProperties();}
                // Properties only apply to exactly one selected object. Collapsed nodes and text
                // nodes always qualify. Activity nodes qualify once they are at least in the
                // Linked state, and any other area does not.
                public boolean canAct()
                {
                    boolean flag = super.canAct();
                    // A null view is checked before the selection is read, so the later calls
                    // cannot fail on a missing view.
                    if(MinerApp.getCurrentView()==null || MinerApp.getCurrentView().getSelection().getNumObjects()>1)
                        return false;
                    JGoArea area = MinerApp.getCurrentSelectedArea();
                    if (area == null || !flag) return false;

                    if (area instanceof CollapsedNodeArea || area instanceof MinerTextNode) return true;

                    if (area instanceof ActivityNodeArea)
                    {
                        ActivityNodeState state = ((ActivityNodeArea)area).getNodeModel().getState();

                        // The test is "at least as advanced as", so more advanced states such as
                        // Computed also pass.
                        return state.isPresentStateAtLeastAsAdvancedAsTestState(ActivityNodeLinked.instance());
                    }

                    return false;
                }
            };

            // Create the Object-Data Viewer action
            g_ObjectViewAction=new AppAction(getText("MinerApp_menu_item_viewer"), getIcon("viewer.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().showObjectViewer();}
                // The viewer needs every selected node to be in the Computed state.
                public boolean canAct()
                {
                    if(!super.canAct()) return false;
                    return MinerApp.canActDependentOnAllNodeState(ActivityNodeComputed.instance(), false);
                }
            };


            // create the Edit-Data Viewer action
            g_ShowDataViewerAction=new AppAction(getText("MinerApp_menu_item_tableviewer"), getIcon("tabular_reports_small.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().showDataViewer();}
                // The data viewer is only allowed when every selected item can produce data. An
                // empty selection, a predictor link, a text node, a node with no inputs and no
                // outputs, or any viewable that is not computed disables it.
                public boolean canAct()
                {
                    if(!super.canAct())
                        return false;

                    JGoSelection sel = MinerApp.getCurrentView().getSelection();
                    JGoListPosition pos = sel.getFirstObjectPos();
                    if (pos == null) return false;

                    // check for pathological nodes
                    // predictor links and text nodes cannot produce views
                    while (pos != null)
                    {
                         Object obj = sel.getObjectAtPos(pos);
                         // For a selected link, its source node is what gets tested, since the
                         // data a link shows comes from that node.
                         if (obj instanceof BaseLink)
                             obj = ((BaseLink) obj).getFromNode();

                         if (obj instanceof PredictorLink) return false;
                         if (obj instanceof MinerTextNode) return false;

                         // a node with no inputs or outputs cannot generate a data viewer either
                         if (obj instanceof  ActivityNodeArea)
                         {
                             // From here on obj is the node model, so the Viewable check below
                             // tests the model rather than the area.
                             obj =  ((ActivityNodeArea) obj).getNodeModel();

                             if(((ActivityNodeModel)obj).getNumInputs()==0 &&
                                ((ActivityNodeModel)obj).getNumOutputs()==0 )
                             return false;
                         }


                         // One item that is not computed is enough to disable the action for the
                         // whole selection.
                         if (obj instanceof Viewable && !((Viewable) obj).isComputed()) return false;

                         pos = sel.getNextObjectPos(pos);
                    }

                    return true;
                }
            };

            // Create the Window-TileHorizontal action
            g_TileHorizontalAction=new AppAction(getText("MinerApp_menu_item_tileHorizontal"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){DesktopUtils.tileHorizontal(getMainFrame().getDesktop());}
                public boolean canAct() {return true;}
            };

            // Create the Window-TileVertical action
             g_TileVerticalAction=new AppAction(getText("MinerApp_menu_item_tileVertical"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){DesktopUtils.tileVertical(getMainFrame().getDesktop());}
                public boolean canAct() {return true;}
            };

             // Create the Window-Cascade action
             g_CascadeAction=new AppAction(getText("MinerApp_menu_item_cascade"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){DesktopUtils.cascadeAll(getMainFrame().getDesktop());}
                public boolean canAct() {return true;}
            };

            // Create the Window-MinimizeAll action
             g_MinimizeAllAction=new AppAction(getText("MinerApp_menu_item_minimizeAll"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){DesktopUtils.minimizeAll(getMainFrame().getDesktop());}
                public boolean canAct() {return true;}
            };

            // Create the Windows-ArrangeIcons action
             g_ArrangeIconsAction=new AppAction(getText("MinerApp_menu_item_arrangeIcons"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){DesktopUtils.arrangeIcons(getMainFrame().getDesktop());}
                public boolean canAct() {return true;}
            };


            // Create the View-Toolbar action
             g_ViewToolbarAction=new AppAction(getText("MinerApp_menu_item_viewToolbar"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    g_mainFrame.toggleToolBar();
                }
                public boolean canAct() {return true;}
            };


            // Create the View-Expand Explorer action
             g_ExpandExpAction=new AppAction(getText("MinerApp_menu_item_expandExplorer"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){expandExpAction();}
                public boolean canAct(){return true;}
            };

             // Create the View-Collapse Explorer action
             g_CollapseExpAction=new AppAction(getText("MinerApp_menu_item_collapseExplorer"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){collapseExpAction();}
                public boolean canAct(){return true;}
            };

                // Create the View-Explorer action
             g_ViewExplorerAction=new AppAction(getText("MinerApp_menu_item_viewExplorer"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    g_mainFrame.toggleExplorer();
                }
                public boolean canAct() {return true;}
            };


            // Create the View-MessagePane action
             g_ViewMessagePaneAction=new AppAction(getText("MinerApp_menu_item_viewMessagePane"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    g_mainFrame.toggleMessagePane();
                }
                public boolean canAct() {return true;}
            };

             // Create the View-CommandLine action
             g_ViewCommandLineAction=new AppAction(getText("MinerApp_menu_item_viewCommandLine"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    g_mainFrame.toggleCommandLine();
                }
                 
                public boolean canAct() {return true;}
            };


            // Create the View-Normal Zoom action
            g_ZoomNormalAction=new AppAction(getText("MinerApp_menu_item_normalZoom"), getIcon("zoom_not.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().zoomNormal();}
            };

            // Create the View-ZoomIn action
            g_ZoomInAction=new AppAction(getText("MinerApp_menu_item_zoomIn"), getIcon("zoom_in.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().zoomIn();}
                // Scale is kept below 8 when zooming in and above 0.13 when zooming out, so the
                // zoom cannot run away in either direction. For example, at a scale of 8 Zoom In
                // is disabled.
                public boolean canAct(){return super.canAct() && getView().getScale() < 8;}
            };
            // Create the View-ZoomOut action
            g_ZoomOutAction=new AppAction(getText("MinerApp_menu_item_zoomOut"), getIcon("zoom_out.gif"))
            {
                public void actionPerformed(ActionEvent e){getView().zoomOut();  }
                public boolean canAct(){return super.canAct() && getView().getScale() > .13f;}
            };


             // Create the View-ZoomToFit action
            g_ZoomToFitAction=new AppAction(getText("MinerApp_menu_item_zoomToFit"), getIcon("zoom_fit.gif"))
            {
               public void actionPerformed(ActionEvent e) {
                    getView().zoomToFit();
               }
            };

            // Create the Node-OrthoAll toggle action
            g_OrthoAllAction=new AppAction(getText("MinerApp_menu_item_toggleDiagonalFlows"), getIcon("plain_gray.gif"))
            {
               public void actionPerformed(ActionEvent e) {
                    getView().toggleOrthogonalFlows();
               }
               public boolean canAct() {return super.canAct() && getView().getDoc().isModifiable();}
            };


            // Create the Node-Orthogonal-toggle action
            g_OrthoAction=new AppAction(getText("MinerApp_menu_item_toggleDiagonalFlow"), getIcon("plain_gray.gif"))
            {
               public void actionPerformed(ActionEvent e)
               {
                  // The single-flow toggle just runs the toggle for all flows, so both do the same
                  // thing. Only the all-flows action checks that the document is modifiable.
                  MinerApp.g_OrthoAllAction.actionPerformed(e);
               }
            };

            // Create the View-AutoLayout action
            g_AutoLayoutAction=new AppAction(getText("MinerApp_menu_item_autoLayout"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){autoLayoutAction();  }
            };

            // Create the Help-About action
            g_AboutAction=new AppAction(getText("MinerApp_menu_item_about"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){showAboutBox();  }
                public boolean canAct() {return true;}
            };

            // Create the Tools-Options action
            g_ToolsOptionsAction=new AppAction(getText("MinerApp_menu_item_options"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    GlobalPropertiesDialog.getInstance().showGlobalProperties();
                }
                public boolean canAct() {return true;}
            };

            // Create the Activity-Invalidate action
            g_InvalidateNodeAction=new AppAction(getText("MinerApp_menu_item_invalidate"), getIcon("invalidate.gif"))
            {
                // Invalidation runs on its own thread so the user interface keeps responding. The
                // status-bar "ready" text is passed in for the thread's use.
                public void actionPerformed(ActionEvent e)
                {
                    InvalidateThread invalidate = new InvalidateThread(getText("MinerFrame_statusbar_ready"));
                    invalidate.start();
                }
                public boolean canAct()
                {
                    if (!super.canAct()) return false;

                    // Nodes cannot be invalidated while a run is in progress.
                    if (MinerApp.isRunning())
                        return false;

                    // At least one selected node must be in the Computed state, unlike the cache
                    // actions, which need all of them.
                    return canActDependentOnOneNodeState(ActivityNodeComputed.instance(), false);
                }
            };

            // Create the Activity-DeleteCache action
            g_DeleteNodeCacheAction=new AppAction(getText("MinerApp_menu_item_deleteDataCache"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    // true makes the thread delete the cached data, and false, in the Display
                    // action below, makes it show cache information instead.
                    DeleteOrDisplayNodeCacheThread dnc = new DeleteOrDisplayNodeCacheThread(getText("MinerFrame_statusbar_ready"), true);
                    dnc.start();
                }
                public boolean canAct()
                {
                    if (!super.canAct()) return false;
                    return MinerApp.canActDependentOnAllNodeState(ActivityNodeComputed.instance());
                }
            };

             // Create the Activity-DisplayCache action
            g_DisplayNodeCacheAction=new AppAction(getText("MinerApp_menu_item_cacheInformation"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    DeleteOrDisplayNodeCacheThread dnc = new DeleteOrDisplayNodeCacheThread(getText("MinerFrame_statusbar_ready"), false);
                    dnc.start();
                }
                public boolean canAct()
                {
                    if (!super.canAct()) return false;
                    return MinerApp.canActDependentOnAllNodeState(ActivityNodeComputed.instance());
                }
            };


            // Create the Activity-Run action
            g_RunAction=new AppAction(getText("MinerApp_menu_item_run"), getIcon("start.gif"))
            {
                public void actionPerformed(ActionEvent e){doRun(); }
                // Run is disabled while a run is in progress or while the S-PLUS engine is still
                // busy, so two runs never overlap.
                public boolean canAct(){ return super.canAct() && !MinerApp.isRunning() && !waitingOnSplus();}
            };

            // Create the Activity-RunToHere action
            g_RunToHereAction=new AppAction(getText("MinerApp_menu_item_runToHere"), getIcon("run_to_here.gif"))
            {
                public void actionPerformed(ActionEvent e){doRunToHere(); }
                public boolean canAct(){
                    // Run To Here additionally needs a view and at least one selected object to
                    // act as the target.
                    boolean flag=super.canAct() && !MinerApp.isRunning() && !waitingOnSplus() &&
                                        getCurrentView()!=null &&  getCurrentView().getSelection().getNumObjects()>0;
                    return flag;
                }
            };



            // Create the Activity-Stop action
            g_StopAction=new AppAction(getText("MinerApp_menu_item_stop"), getIcon("stop.gif"))
            {
                public void actionPerformed(ActionEvent e){doStop();    }
                // Stop skips the base check, so it stays available whenever a run is active or
                // S-PLUS is busy.
                public boolean canAct(){return waitingOnSplus() || isRunning();}
            };



            // Create the help-node action
            g_HelpNodeAction=new AppAction(getText("MinerApp_menu_help"), getIcon("help.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    // canAct lets through only text nodes and BaseNodeArea types. Anything that is
                    // neither a text node nor a collapsed node is cast to ActivityNodeArea here.
                    JGoArea sel = MinerApp.getCurrentSelectedArea();
                    if (sel instanceof MinerTextNode)
                    {
                        ((MinerTextNode) sel).showHelp();
                    }
                    else if (sel instanceof CollapsedNodeArea)
                    {
                        ((CollapsedNodeArea) sel).showHelp();
                    }
                    else
                    {
                        ((ActivityNodeArea)sel).getNodeModel().showHelp();
                    }
                }
                public boolean canAct()
                {
                    boolean flag = super.canAct();
                    JGoArea area = MinerApp.getCurrentSelectedArea();
                    // Also rejects a null area, because instanceof is false for null.
                    if (!(area instanceof MinerTextNode) && !(area instanceof BaseNodeArea)) return false;

                    return flag;
                }
            };

            // Create the Help-Contents action
            g_HelpContentsAction=new AppAction(getText("MinerApp_menu_item_helpContents"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){getHelpManager().showContents();    }
                public boolean canAct() {return true;}
            };

            // Create the Help-Index action
            g_HelpIndexAction=new AppAction(getText("MinerApp_menu_item_helpIndex"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){getHelpManager().showIndex();   }
                public boolean canAct() {return true;}
            };

            // Create the Help-Search action
            g_HelpSearchAction=new AppAction(getText("MinerApp_menu_item_helpSearch"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){getHelpManager().showSearch();   }
                public boolean canAct() {return true;}
            };

            // Create the Help-GettingStarted action
            g_HelpGettingStartedAction=new AppAction(getText("MinerApp_menu_item_gettingStarted"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){getHelpManager().showPDF(getSprimeHome()+"/doc/getstart.pdf");}
                public boolean canAct() {return true;}
            };

            // Create the Help-UsersGuide action
            g_HelpUsersGuideAction=new AppAction(getText("MinerApp_menu_item_usersGuide"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){getHelpManager().showPDF(getSprimeHome()+"/doc/uguide.pdf");}
                public boolean canAct() {return true;}
            };

            // Create the Help-HelpRelease notes action
            g_HelpReleaseNotes=new AppAction(getText("MinerApp_menu_item_releaseNotes"), getIcon("plain_gray.gif"))
            {
                public void actionPerformed(ActionEvent e){
                    BrowserControl.displayURL(getSprimeHome()+"/relnotes.htm");
                }
                public boolean canAct(){return true;}
            };



            //create the E&xpand action
            g_ExpandAllAction=new AppAction( getText("MinerApp_menu_item_expandAll"), getIcon("plain_gray.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().expandAllCollapsedNodes();}
                @Override
                public boolean canAct()
                {
                    // Expand All is only enabled when the document contains at least one collapsed
                    // node. The loop stops at the first one it finds.
                    if(!super.canAct()) return false;

                    // are there any collapsed nodes at all ?
                    WorksheetDocument doc = getView().getDoc();
                    JGoListPosition pos = doc.getFirstObjectPos();
                    while (pos != null)
                    {
                        JGoObject obj = doc.getObjectAtPos(pos);
                        if (obj instanceof CollapsedNodeArea)
                        {
                            return true;
                        }

                        pos = doc.getNextObjectPos(pos);
                    }


                    return false;
                }
            };

            // create the Edit-Create-TextNode action
            g_CreateTextNode=new AppAction(getText("MinerApp_createTextNode"), getIcon("text_node.gif"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    WorksheetView view = getView();
                    // The new annotation is added through the explorer-pane copy path, just like a
                    // node dragged from the library.
                    MinerTextNode mtn = new MinerTextNode("New Annotation");

                    // check where the action is coming from
                    Object obj = e.getSource();

                    // When the menu item belongs to the empty-selection popup, the node is placed
                    // at the spot that was clicked. From the main menu it goes to the default
                    // location.
                    if (obj instanceof JMenuItem &&
                        ((JMenuItem)obj).getParent() == WorksheetView.getEmptySelectionMenu())
                            // action is being copied from an empty selection area of Worksheet
                            // we must paste it at the location of the click
                            view.copyFromExplorerPane(mtn, view.m_popupLocation);
                    else
                            view.copyFromExplorerPane(mtn);

                }
            };


             // create the ExpandAction action
            g_ExpandAction=new AppAction( getText("MinerApp_menu_item_expand"), getIcon("expand.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().expandCollapsedNodes();}
                @Override
                public boolean canAct()
                {
                    // Every selected object must be either a collapsed node or a link. Links are
                    // allowed so that selecting nodes together with their connections still
                    // counts. An empty selection is rejected by the size test at the end.
                    if(!super.canAct()) return false;
                    
                    // check that the current selection contains only collapsed nodes
                    JGoSelection sel=getView().getSelection();
                    JGoListPosition pos = sel.getFirstObjectPos();
                    while(pos!=null)
                    {
                        JGoObject obj = sel.getObjectAtPos(pos);
                        // The position moves forward before the checks so that continue does not
                        // loop forever.
                        pos = sel.getNextObjectPos(pos);

                        if (obj instanceof JGoLink || obj instanceof CollapsedNodeArea) continue;

                        return false;
                    }

                    return sel.getNumObjects()>0;
                }
            };

             // create the CollapseAction action
            g_CollapseAction=new AppAction( getText("MinerApp_menu_item_collapse"), getIcon("collapse.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){getView().collapseNodeArea();}
                @Override
                public boolean canAct()
                {
                    if(!super.canAct()) return false;
                    return  getView().getSelection().getNumObjects()>0;
                }
            };

            // create the CopytoUserLibraryAction action
            g_CopyToUserLibraryAction=new AppAction( getText("MinerApp_menu_item_copyToUserLibrary"), getIcon("copy_user_lib.gif"))
            {
                // Enabled when the user library accepts drops and the selection contains at least
                // one node area. Links alone are not enough.
                @Override
                public boolean canAct()
                {
                    if(!super.canAct()) return false;

                    // does the UserLibrary allow the drop action
                    if (!getMainFrame().getExplorerPane().getUserLibrary().isDropable())
                        return false;

                    // check the current selection for BaseNodeArea presence
                    JGoSelection sel=getView().getSelection();
                    JGoListPosition pos = sel.getFirstObjectPos();
                    while(pos!=null)
                    {
                        JGoObject obj = sel.getObjectAtPos(pos);
                        if (obj instanceof BaseNodeArea)
                        {
                            return true;
                        }

                        pos = sel.getNextObjectPos(pos);
                    }

                    return false;
                }
                public void actionPerformed(ActionEvent e){copySelToUserLibrary();}
            };

            // create the Create Filter action
            g_CreateFilterAction=new AppAction( getText("MinerApp_menu_item_createFilter"), getIcon("filter.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){createFilterColumnsNode();}
                // Enabled only for a single selected activity node whose model can generate column
                // filters and is in the Computed state.
                @Override
                public boolean canAct()
                {
                    boolean flag = super.canAct();
                    ActivityNodeArea sel = MinerApp.getCurrentSelectedActivityNode();
                    if (sel!=null && flag)
                    {
                        ActivityNodeModel model = sel.getNodeModel();
                        flag=model instanceof ColumnFilterGenerator &&
                              model.getState().equals(ActivityNodeComputed.instance());
                        return flag;
                    }

                    return false;
                 }
            };

            // create the Create Predictor action
            g_CreatePredictorAction=new AppAction( getText("MinerApp_menu_item_createPredictor"), getIcon("predictor.gif"))
            {
                @Override
                public void actionPerformed(ActionEvent e){createPredictorNode();}
                // Same rule as Create Filter, but the model must be able to produce a predictor.
                @Override
                public boolean canAct()
                {
                     boolean flag = super.canAct();
                     ActivityNodeArea sel = MinerApp.getCurrentSelectedActivityNode();
                     if (sel!=null && flag)
                     {
                         ActivityNodeModel model = sel.getNodeModel();
                         flag=model instanceof PredictableNodeModel &&
                              model.getState().equals(ActivityNodeComputed.instance());
                         return flag;
                     }

                     return false;
                 }
            };


            // create the EditCommentsAction action
            g_EditCommentsAction=new AppAction( getText("MinerApp_menu_item_comments"), getIcon("comments.gif"))
            {
                public void actionPerformed(ActionEvent e){editComments();}
            };

            // create the RenameAction action
            g_RenameAction=new AppAction( getText("MinerApp_menu_item_rename"), getIcon("plain_gray.gif"))
            {
                // Rename needs exactly one selected object whose primary selection is a
                // BaseNodeArea.
                public boolean canAct()
                {
                    return super.canAct() &&
                           getView().getSelection().getNumObjects()==1 &&
                           getView().getSelection().getPrimarySelection() instanceof BaseNodeArea;
                }
                public void actionPerformed(ActionEvent e){getCurrentSelectedBaseNodeArea().rename();}
            };


            //////////////////////////////////////////
            // help to Collabra Space Integration  //
            ////////////////////////////////////////

            if (CollabraSpaceLinkManager.isInstalled())
            {
                //create the File-Open from Space action
                g_CollabraSpaceOpenAction=new AppAction( getText("MinerApp_menu_item_openfromCollabraSpace"), getIcon("open.gif"))
                {
                    @Override
                    public void actionPerformed(ActionEvent e){CollabraSpaceLinkManager.openAction();}
                    // Opening from the space skips the base check and only needs a live
                    // connection. Saving below also needs the base check to pass.
                    @Override
                    public boolean canAct(){return CollabraSpaceLinkManager.isConnected();}
                };


                    // create the File-Save to Space action
                g_CollabraSpaceSaveAction=new AppAction( getText("MinerApp_menu_item_saveToCollabraSpace"), getIcon("save.gif"))
                {
                    @Override
                    public void actionPerformed(ActionEvent e){
                        CollabraSpaceLinkManager.saveAction();}

                    @Override
                    public boolean canAct(){return super.canAct() && CollabraSpaceLinkManager.isConnected();}
                };
            }


    }

}
