package com.dorvilix.miner;
import com.dorvilix.splus.SplusEngineQueryHandler;
import com.dorvilix.splus.SplusServerFileHandler;
import com.dorvilix.splus.SplusWinSessionListener;
import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoSelection;
import java.util.ResourceBundle;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

public class MinerApp
    implements SplusEngineQueryHandler, SplusServerFileHandler,
        SplusWinSessionListener {

  private static ResourceBundle g_textBundles = null;

  private static AppAction g_CutAction;
  private static AppAction g_CopyAction;
  private static AppAction g_PasteAction;
  private static AppAction g_DeleteAction;

  private static AppAction g_ObjectPropertiesAction;
  private static AppAction g_ObjectViewAction;
  private static AppAction g_ShowDataViewerAction;
  private static AppAction g_OrthoAllAction;
  private static AppAction g_OrthoAction;
  private static AppAction g_InvalidateNodeAction;
  private static AppAction g_RunToHereAction;
  private static AppAction g_ExpandAction;
  private static AppAction g_CollapseAction;
  private static AppAction g_CopyToUserLibraryAction;
  private static AppAction g_CreateFilterAction;
  private static AppAction g_CreatePredictorAction;
  private static AppAction g_EditCommentsAction;
  private static AppAction g_RenameAction;
  private static AppAction g_MouseDrivenPasteAction;
  private static AppAction g_HelpNodeAction;
  private static AppAction g_CreateLink;
  private static AppAction g_CreateNode;
  private static AppAction g_CreateTextNode;

  /** provide access to the library window manager */
  private static AppAction g_manageLibrariesAction;

  /** provide access to the library paste function. */
  private static AppAction g_libraryPasteAction;

  /** provide access to the create folder function */
  private static AppAction g_createNewFolderAction;

  /** provide access to the library window hide function */
  private static AppAction g_hideLibraryAction;

  /** provide access to the library properties action. */
  private static AppAction g_libraryPropertiesAction;

  /** provide access to the library save as action. */
  private static AppAction g_saveLibraryAsAction;

  /** provide access to the library revert action. */
  private static AppAction g_revertLibraryAction;

  /** provide access to the library new action. */
  private static AppAction g_createNewLibraryAction;

  /** provide access to the copy worksheet to clipboard function. */
  private static AppAction g_clipWorksheetAction;

  public static AppAction getManageLibraryAction() {
    return g_manageLibrariesAction;
  }

  public static AppAction getLibraryPasteAction() {
    return g_libraryPasteAction;
  }

  public static AppAction getCreateNewFolderAction() {
    return g_createNewFolderAction;
  }

  public static AppAction getHideLibraryAction() {
    return g_hideLibraryAction;
  }

  public static AppAction getLibraryPropertiesAction() {
    return g_libraryPropertiesAction;
  }

  public static AppAction getSaveLibraryAsAction() {
    return g_saveLibraryAsAction;
  }

  public static AppAction getRevertLibraryAction() {
    return g_revertLibraryAction;
  }

  public static AppAction getNewLibraryAction() {
    return g_createNewLibraryAction;
  }

  /**
   * Shows a modal OK dialog owned by the main frame, so the caller blocks until it is dismissed.
   */
  public static void displayError(String title, String message) {
    AcceleratorOptionPane.showOKDialog(getMainFrame(), message, title, 0);
  }

  /**
   * Looks only at the first selected object, so with several objects selected the result depends
   * on selection order, and a non-area first object gives null even if a later one is an area. Any
   * failure while reading the selection is printed and turns into null, so callers must handle
   * null.
   */
  public static JGoArea getCurrentSelectedArea() {
    WorksheetView view = getCurrentView();

    if (view == null) return null;

    try {
      JGoSelection selection = view.getSelection();
      // On an empty selection the position may be null; whatever getObjectAtPos does with it, the
      // result is null, either from the type check or from the catch.
      JGoListPosition pos = selection.getFirstObjectPos();
      Object obj = selection.getObjectAtPos(pos);

      if (!(obj instanceof JGoArea)) {
        return null;
      }

      return (JGoArea) obj;

    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Same first-object rule as getCurrentSelectedArea, narrowed to BaseNodeArea; null for no view,
   * no match or any error.
   */
  public static BaseNodeArea getCurrentSelectedBaseNodeArea() {
    WorksheetView view = getCurrentView();

    if (view == null) return null;

    try {
      JGoSelection selection = view.getSelection();
      JGoListPosition pos = selection.getFirstObjectPos();
      Object obj = selection.getObjectAtPos(pos);

      if (!(obj instanceof BaseNodeArea)) {
        return null;
      }

      return (BaseNodeArea) obj;

    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Same first-object rule, narrowed to ActivityNodeArea; a collapsed node first in the selection
   * gives null.
   */
  public static ActivityNodeArea getCurrentSelectedActivityNode() {
    WorksheetView view = getCurrentView();

    if (view == null) return null;

    try {
      JGoSelection selection = view.getSelection();
      JGoListPosition pos = selection.getFirstObjectPos();
      Object obj = selection.getObjectAtPos(pos);

      if (!(obj instanceof ActivityNodeArea)) {
        return null;
      }

      return (ActivityNodeArea) obj;

    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Looks the key up in the shared text bundle; g_textBundles starts out null, so it has to be
   * loaded before text is requested.
   */
  public static String getText(String key) {
    String string = getBundleString(g_textBundles, key);
    return string;
  }

  public static Icon getIcon(String imageName) {
    return getResourceManager().getIcon(imageName);
  }

  /**
   * Shorthand for the all-nodes check that treats a selection with no activity or collapsed nodes
   * as passing; an empty selection still returns false.
   */
  private static boolean canActDependentOnAllNodeState(ActivityNodeState minState) {
    return canActDependentOnAllNodeState(minState, true);
  }

  /**
   * True only when every selected activity node and collapsed node has reached at least minState;
   * one node behind fails the whole check. Other selected objects, such as links or text nodes,
   * are ignored. An empty selection always returns false, whatever noNodesSelectedReturnVal says,
   * and getCurrentView() must not be null here.
   */
  private static boolean canActDependentOnAllNodeState(
      ActivityNodeState minState, boolean noNodesSelectedReturnVal) {
    boolean nodesFound = false;

    JGoSelection sel = MinerApp.getCurrentView().getSelection();
    if (sel.isEmpty()) return false;

    for (JGoListPosition pos = sel.getFirstObjectPos(); pos != null; pos = sel.getNextObjectPos(pos)) {
      Object obj = sel.getObjectAtPos(pos);
      if (obj instanceof ActivityNodeArea) {
        nodesFound = true;
        ActivityNodeArea area = (ActivityNodeArea) obj;
        // The first node below minState ends the scan, so later nodes are not checked.
        if (!(area.getNodeModel().getState().isPresentStateAtLeastAsAdvancedAsTestState(minState)))
          return false;
      } else if (obj instanceof CollapsedNodeArea) {
        nodesFound = true;
        // A collapsed node is judged by its minimum state, so it passes only if every node folded
        // inside it would pass.
        if (!(((CollapsedNodeArea) obj)
            .getMinimumState()
            .isPresentStateAtLeastAsAdvancedAsTestState(minState))) return false;
      }
    }

    // if no node was found return the value noNodesSelectedReturnVal which was set by the caller to
    // appropriate value.  If any nodes were found, said nodes are all in the required state.
    if (nodesFound) {
      return true;
    } else {
      return noNodesSelectedReturnVal;
    }
  }

  /**
   * True as soon as any selected activity or collapsed node has reached minState. An empty
   * selection returns false, and a selection holding only links or text nodes returns
   * noNodesSelectedReturnVal. Like the all-nodes check, this needs a current view.
   */
  private static boolean canActDependentOnOneNodeState(
      ActivityNodeState minState, boolean noNodesSelectedReturnVal) {
    boolean nodesFound = false;
    JGoSelection sel = MinerApp.getCurrentView().getSelection();
    if (sel.isEmpty()) return false;
    for (JGoListPosition pos = sel.getFirstObjectPos(); pos != null; pos = sel.getNextObjectPos(pos)) {
      Object obj = sel.getObjectAtPos(pos);
      if (obj instanceof ActivityNodeArea) {
        nodesFound = true;
        ActivityNodeArea area = (ActivityNodeArea) obj;
        if (area.getNodeModel().getState().isPresentStateAtLeastAsAdvancedAsTestState(minState))
          return true;
      } else if (obj instanceof CollapsedNodeArea) {
        nodesFound = true;
        // Testing the minimum state means a collapsed node counts only when even its least
        // advanced inner node has reached minState.
        if (((CollapsedNodeArea) obj).getMinimumState().isPresentStateAtLeastAsAdvancedAsTestState(minState))
          return true;
      }
    }

    // if no node was found return the value noNodesSelectedReturnVal which was set by the caller to
    // appropriate value.  If any nodes were found, none of them is in the required state.
    if (nodesFound) {
      return false;
    } else {
      return noNodesSelectedReturnVal;
    }
  }

  /**
   * create each of the popupmenus for worksheet nodes. Numerous types of node exist and each one has
   * particular needs in the content of its popup menu.
   */
  private static void initPopupMenus() {
    // empty area menu, used when no nodes are selected
    JPopupMenu popup = WorksheetView.getEmptySelectionMenu();
    popup.add(g_MouseDrivenPasteAction);
    popup.addSeparator();
    popup.add(g_CreateNode);
    popup.add(g_CreateLink);
    popup.add(g_CreateTextNode);
    popup.addSeparator();
    popup.add(g_OrthoAllAction);
    popup.add(g_clipWorksheetAction);
    popup.addSeparator();
    popup.add(g_EditCommentsAction);

    // one or more node selected
    popup = WorksheetView.getMultiSelectionMenu();
    popup.add(g_ObjectViewAction);
    popup.add(g_InvalidateNodeAction);
    popup.addSeparator();
    popup.add(g_CutAction);
    popup.add(g_CopyAction);
    popup.add(g_PasteAction);
    popup.add(g_DeleteAction);
    popup.addSeparator();
    popup.add(g_CollapseAction);
    popup.add(g_CopyToUserLibraryAction);

    // activity node selected
    popup = WorksheetView.getActivityNodeSelectionMenu();
    popup.add(g_ObjectPropertiesAction);
    popup.add(g_ObjectViewAction);
    popup.add(g_ShowDataViewerAction);
    popup.addSeparator();
    popup.add(g_RunToHereAction);
    popup.add(g_InvalidateNodeAction);
    popup.addSeparator();
    popup.add(g_CreateFilterAction);
    popup.add(g_CreatePredictorAction);
    popup.addSeparator();
    popup.add(g_CopyToUserLibraryAction);
    popup.add(g_EditCommentsAction);
    popup.add(g_RenameAction);
    popup.addSeparator();
    popup.add(g_CutAction);
    popup.add(g_CopyAction);
    popup.add(g_PasteAction);
    popup.add(g_DeleteAction);
    popup.addSeparator();
    popup.add(g_CollapseAction);
    popup.addSeparator();
    popup.add(g_HelpNodeAction);

    // collapsed nodes
    popup = WorksheetView.getCollapsedNodeSelectionMenu();
    popup.add(g_ObjectPropertiesAction);
    popup.add(g_ShowDataViewerAction);
    popup.addSeparator();
    popup.add(g_ExpandAction);
    popup.add(g_CollapseAction);
    popup.addSeparator();
    popup.add(g_CopyToUserLibraryAction);
    popup.add(g_EditCommentsAction);
    popup.add(g_RenameAction);
    popup.addSeparator();
    popup.add(g_CutAction);
    popup.add(g_CopyAction);
    popup.add(g_PasteAction);
    popup.add(g_DeleteAction);
    popup.addSeparator();
    popup.add(g_HelpNodeAction);

    popup = WorksheetView.getLinkSelectionMenu();

    popup.add(g_ShowDataViewerAction);
    popup.add(g_DeleteAction);
    popup.addSeparator();
    // The link menu wraps the ortho action in a check box so it shows the action's on or off
    // state; the other menus add plain items.
    popup.add(new JCheckBoxMenuItem(getOrthoAction()));

    popup = WorksheetView.getTextNodeSelectionMenu();
    popup.add(g_ObjectPropertiesAction);
    popup.addSeparator();
    popup.add(g_CutAction);
    popup.add(g_CopyAction);
    popup.add(g_PasteAction);
    popup.add(g_DeleteAction);
    popup.addSeparator();
    popup.add(g_CollapseAction);
    popup.addSeparator();
    popup.add(g_HelpNodeAction);
  }

  public static AppAction getOrthoAction() {
    return g_OrthoAction;
  }
}
