package com.dorvilix.miner;

import com.dorvilix.splus.SplusEngineQueryHandler;
import com.dorvilix.splus.SplusServerFileHandler;
import com.dorvilix.splus.SplusWinSessionListener;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicToolBarUI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MinerApp implements SplusEngineQueryHandler, SplusServerFileHandler, SplusWinSessionListener {
	private static String g_defaultSettingsFile = null;

	private static XMLTree g_appSettings = null;

	private static Vector g_recentFileList = null;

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
	private static AppAction g_TileHorizontalAction;
	private static AppAction g_TileVerticalAction;
	private static AppAction g_CascadeAction;
	private static AppAction g_ArrangeIconsAction;
	private static AppAction g_MinimizeAllAction;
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
	 * Class for each recently used file, to be added to File menu
	 */
	private static class RecentlySavedFileAction extends AppAction {
		private String path = null;

		/**
		 * Constructor by title and filepath
		 *
		 * @param title String
		 * @param filepath String
		 */
		public RecentlySavedFileAction(String title, String filepath) {
			super(title, MinerApp.getIcon("plain_gray.gif"));
			path = filepath;
		}

		/**
		 * Open the file represented by this action
		 * @param e ActionEvent
		 */
		public void actionPerformed(ActionEvent e) {
			// The file is opened on its own thread so the menu action returns at once; the path is
			// used exactly as stored in the recent list, with no check that it still exists.
			File file = new File(path);
			new OpenFileThread(file).start();
		}

		/**
		 * Allow execution in any case
		 * @return boolean
		 */
		public boolean canAct() {
			return true;
		}
	}

	/**
	 * Builds the main menu bar from the shared static actions, which must all be created before
	 * this is called. Several menus reuse a mnemonic letter, such as 'T' and 'C' in Edit and 'F'
	 * in the library submenu.
	 */
	protected static JMenuBar buildMainMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu(getText("MinerApp_menu_file"));
		fileMenu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(fileMenu);

		JMenu editMenu = new JMenu(getText("MinerApp_menu_edit"));
		editMenu.setMnemonic(KeyEvent.VK_E);
		menuBar.add(editMenu);

		JMenu viewMenu = new JMenu(getText("MinerApp_menu_view"));
		viewMenu.setMnemonic(KeyEvent.VK_V);
		menuBar.add(viewMenu);

		JMenu toolsMenu = new JMenu(getText("MinerApp_menu_tools"));
		toolsMenu.setMnemonic(KeyEvent.VK_T);
		menuBar.add(toolsMenu);


		JMenu windowsMenu = new JMenu(getText("MinerApp_menu_window"));
		windowsMenu.setMnemonic(KeyEvent.VK_W);
		menuBar.add(windowsMenu);

		JMenu helpMenu = new JMenu(getText("MinerApp_menu_help"));
		helpMenu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(helpMenu);

		fileMenu.add(newMenuItem(g_FileNewAction, 'N', KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK)));
		fileMenu.add(newMenuItem(g_FileOpenAction, 'O', KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK)));
		fileMenu.add(newMenuItem(g_FileCloseAction, 'C'));
		fileMenu.addSeparator();
		fileMenu.add(newMenuItem(g_FileSaveAction, 'S', KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK)));

		fileMenu.add(newMenuItem(g_FileSaveAsAction, 'A'));
		fileMenu.add(newMenuItem(g_FileSaveAsJPEGAction, 'W'));
		fileMenu.addSeparator();
		// The CollabraSpace open and save entries, with their own separator, appear only when that
		// link manager reports it is installed.
		if (CollabraSpaceLinkManager.isInstalled()) {
			fileMenu.add(newMenuItem(g_CollabraSpaceOpenAction, 'F'));
			fileMenu.add(newMenuItem(g_CollabraSpaceSaveAction, 'T'));
			fileMenu.addSeparator();
		}
		fileMenu.add(newMenuItem(g_PrintPreviewAction, 'V'));
		fileMenu.add(newMenuItem(g_PrintSetupAction, 'U'));
		fileMenu.add(newMenuItem(g_PrintAction, 'P', KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK)));
		fileMenu.addSeparator();
		fileMenu.add(newMenuItem(g_FilePropertiesAction, 'I'));

		// The recent-file section and its separator are added only when the list has entries. The
		// list must already be set before this runs, since size() is called on it directly.
		if (g_recentFileList.size() > 0) {
			fileMenu.addSeparator();

			int i = 0;
			int count = 1;
			// Each stored path becomes one entry, numbered from 1 in list order; the path is shown
			// in the title and kept on the action so choosing the entry reopens that file.
			while (i < g_recentFileList.size()) {
				String filename = (String) g_recentFileList.get(i);
				String title = Integer.toString(count) + " " + filename;
				RecentlySavedFileAction recent = new RecentlySavedFileAction(title, filename);
				JMenuItem menuItem2 = new JMenuItem(recent);
				// A menu mnemonic is a single key, so only entries 1 to 9 get their digit as
				// mnemonic; from the tenth on the first digit would repeat an earlier one ("10"
				// would clash with "1"), so those entries get none.
				if(count < 10)
					menuItem2.setMnemonic(Integer.toString(count).charAt(0));
				fileMenu.add(menuItem2);

				i++;
				count++;
			}
		}

		fileMenu.addSeparator();
		fileMenu.add(newMenuItem(g_ExitAction, 'X'));

		// The undo and redo items are kept in fields so they can be reached after the menu is
		// built.
		g_undoMenuItem = newMenuItem(g_UndoAction, 'U', KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));

		editMenu.add(g_undoMenuItem);
		// Redo uses the same Z key as undo with Shift added; the two masks are distinct bits, so
		// adding them combines them like a bitwise or.
		g_redoMenuItem = newMenuItem(g_RedoAction, 'R', KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK));
		editMenu.add(g_redoMenuItem);
		editMenu.addSeparator();
		editMenu.add(newMenuItem(g_CutAction, 'T', KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK)));
		editMenu.add(newMenuItem(g_CopyAction, 'C', KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK)));
		editMenu.add(newMenuItem(g_PasteAction, 'P', KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK)));
		editMenu.add(newMenuItem(g_DeleteAction, 'D'));
		editMenu.addSeparator();
		editMenu.add(newMenuItem(g_SelectAllAction, 'L', KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK)));
		editMenu.addSeparator();
		editMenu.add(newMenuItem(g_CopyToUserLibraryAction, 'S'));
		editMenu.add(newMenuItem(g_RenameAction, 'N'));
		editMenu.addSeparator();
		editMenu.add(newMenuItem(g_CreateNode, 'W'));
		editMenu.add(newMenuItem(g_CreateLink, 'K'));
		editMenu.add(newMenuItem(g_CreateTextNode, 'T'));

		// Explorer and message pane default to visible when the option is absent; the toolbar item
		// is always created checked.
		boolean isChecked = getGlobalOptions().getBoolean("explorerVisible", true);

		viewMenu.add(newCheckBoxMenuItem(g_ViewExplorerAction, 'E', isChecked));
		viewMenu.add(newCheckBoxMenuItem(g_ViewToolbarAction, 'T', true));
		isChecked = getGlobalOptions().getBoolean("messagePaneVisible", true);

		viewMenu.add(newCheckBoxMenuItem(g_ViewMessagePaneAction, 'M', isChecked));

		// The command line is only available with an S-PLUS license
		isChecked = isSplusLicensed() && getGlobalOptions().getBoolean("commandLineVisible", false);

		JMenuItem vcl = newCheckBoxMenuItem(g_ViewCommandLineAction, 'L', isChecked);
		vcl.setEnabled(isSplusLicensed());
		viewMenu.add(vcl);
		viewMenu.addSeparator();
		viewMenu.add(newMenuItem(g_ExpandExpAction, 'J', KeyStroke.getKeyStroke(KeyEvent.VK_J, InputEvent.CTRL_MASK)));
		viewMenu.add(newMenuItem(g_CollapseExpAction, 'K', KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_MASK)));
		viewMenu.addSeparator();
		viewMenu.add(newMenuItem(g_OrthoAllAction, 'O', KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK)));
		viewMenu.add(newMenuItem(g_AutoLayoutAction, 'A', KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK)));
		viewMenu.add(newMenuItem(g_clipWorksheetAction, 'R'));
		viewMenu.addSeparator();
		viewMenu.add(newMenuItem(g_ZoomNormalAction, 'N'));
		viewMenu.add(newMenuItem(g_ZoomInAction, 'I'));
		viewMenu.add(newMenuItem(g_ZoomOutAction, 'U'));
		viewMenu.add(newMenuItem(g_ZoomToFitAction, 'Z'));
		viewMenu.addSeparator();
		viewMenu.add(newMenuItem(g_CollapseAction, 'C'));
		viewMenu.add(newMenuItem(g_ExpandAction, 'X'));

		viewMenu.add(newMenuItem(g_ExpandAllAction, 'P'));
		// Tools menu
		toolsMenu.add(newMenuItem(g_ObjectPropertiesAction, 'P', KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0)));
		toolsMenu.add(newMenuItem(g_ObjectViewAction, 'V', KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0)));

		toolsMenu.add(newMenuItem(g_ShowDataViewerAction, 'W'));
		toolsMenu.addSeparator();
		toolsMenu.add(newMenuItem(g_RunToHereAction, 'H', KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0)));
		toolsMenu.add(newMenuItem(g_InvalidateNodeAction, 'I'));
		toolsMenu.addSeparator();
		toolsMenu.add(newMenuItem(g_RunAction, 'R', KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.ALT_MASK)));
		toolsMenu.add(newMenuItem(g_StopAction, 'S', KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)));
		toolsMenu.addSeparator();
		toolsMenu.add(newMenuItem(g_CreateFilterAction, 'F'));
		toolsMenu.add(newMenuItem(g_CreatePredictorAction, 'T'));
		toolsMenu.addSeparator();
		toolsMenu.add(newMenuItem(g_DisplayNodeCacheAction, 'A'));
		toolsMenu.add(newMenuItem(g_DeleteNodeCacheAction, 'D'));
		toolsMenu.addSeparator();
		toolsMenu.add(newMenuItem(g_EditCommentsAction, 'C'));

		toolsMenu.addSeparator();
		JMenu libraryMenu = new JMenu(getText("MinerApp_menu_item_library"));
		libraryMenu.setIcon(ExplorerPane.getPlainGrayIcon());
		toolsMenu.add(libraryMenu);
		libraryMenu.add(newMenuItem(g_createNewFolderAction, 'F'));
		libraryMenu.add(newMenuItem(g_DefaultNodeProperties, 'F'));
		libraryMenu.addSeparator();
		libraryMenu.add(newMenuItem(g_manageLibrariesAction, 'G'));
		libraryMenu.add(newMenuItem(	g_createNewLibraryAction, 'N'));
		libraryMenu.add(newMenuItem(g_saveLibraryAsAction, 'Y'));
		libraryMenu.addSeparator();
		libraryMenu.add(newMenuItem(g_libraryPropertiesAction, 'E'));
		libraryMenu.add(newMenuItem(g_hideLibraryAction, 'B'));
		libraryMenu.add(newMenuItem(g_revertLibraryAction, 'L'));

		toolsMenu.add(newMenuItem(g_ToolsOptionsAction, 'O'));
		// Windows menu
		windowsMenu.add(newMenuItem(g_CloseViewers, 'W'));
		windowsMenu.addSeparator();
		windowsMenu.add(newMenuItem(g_TileHorizontalAction, 'H'));
		windowsMenu.add(newMenuItem(g_TileVerticalAction, 'V'));
		windowsMenu.add(newMenuItem(g_CascadeAction, 'C'));
		windowsMenu.addSeparator();
		windowsMenu.add(newMenuItem(g_MinimizeAllAction, 'M'));
		windowsMenu.add(newMenuItem(g_ArrangeIconsAction, 'A'));
		// help menu
		helpMenu.add(newMenuItem(g_HelpContentsAction, 'C', KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0)));
		helpMenu.add(newMenuItem(g_HelpIndexAction, 'I'));
		helpMenu.add(newMenuItem(g_HelpSearchAction, 'S'));
		helpMenu.addSeparator();
		helpMenu.add(newMenuItem(g_HelpGettingStartedAction, 'G'));
		helpMenu.add(newMenuItem(g_HelpUsersGuideAction, 'U'));
		helpMenu.add(newMenuItem(g_HelpReleaseNotes, 'R'));
		helpMenu.addSeparator();
		helpMenu.add(newMenuItem(g_AboutAction, 'A'));

		return menuBar;

	}

	/**
	 * Create a menu item from the action
	 * @param action AppAction
	 * @param mnemonic char
	 * @return JMenuItem
	 */
	public static JMenuItem newMenuItem(Action action, char mnemonic) {
		JMenuItem menuItem = new JMenuItem(action);

		menuItem.setMnemonic(mnemonic);

		return menuItem;
	}

	/**
	 * Create a menu item from the action
	 * @param action AppAction
	 * @param mnemonic char
	 * @param keyStroke KeyStroke
	 * @return JMenuItem
	 */
	public static JMenuItem newMenuItem(Action action, char mnemonic, KeyStroke keyStroke) {
		JMenuItem menuItem = new JMenuItem(action);

		menuItem.setMnemonic(mnemonic);
		menuItem.setAccelerator(keyStroke);

		return menuItem;
	}

	/**
	 * Create a new JCheckBoxMenuItem with a specific value already set.
	 *
	 * @param action AppAction
	 * @param mnemonic char
	 * @param state boolean
	 * @return JCheckBoxMenuItem
	 */
	public static JCheckBoxMenuItem newCheckBoxMenuItem(Action action, char mnemonic,
		boolean state) {
		JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(action);

		menuItem.setMnemonic(mnemonic);
		menuItem.setState(state);

		return menuItem;
	}

	/**
	 * Builds the main toolbar from the same static actions used by the menus, so enabling or
	 * disabling an action affects both places.
	 */
	protected static JToolBar buildMainToolBar() {
		JToolBar toolBar = new JToolBar();

		toolBar.add(newButton(g_FileNewAction));
		toolBar.add(newButton(g_FileOpenAction));
		toolBar.add(newButton(g_FileSaveAction));
		toolBar.addSeparator();
		toolBar.add(newButton(g_PrintAction));
		toolBar.addSeparator();
		toolBar.add(newButton(g_CutAction));
		toolBar.add(newButton(g_CopyAction));
		toolBar.add(newButton(g_PasteAction));
		toolBar.addSeparator();
		toolBar.add(newButton(g_ZoomNormalAction));
		toolBar.add(newButton(g_ZoomInAction));
		toolBar.add(newButton(g_ZoomOutAction));
		toolBar.add(newButton(g_ZoomToFitAction));
		toolBar.addSeparator();

		toolBar.add(newButton(g_RunToHereAction));
		toolBar.add(newButton(g_InvalidateNodeAction));

		toolBar.addSeparator();

		toolBar.add(newButton(g_RunAction));
		toolBar.add(newButton(g_StopAction));
		toolBar.addSeparator();

		toolBar.add(newButton(g_ObjectPropertiesAction));
		toolBar.add(newButton(g_ObjectViewAction));
		toolBar.add(newButton(g_ShowDataViewerAction));
		toolBar.addSeparator();

		toolBar.add(newButton(g_CollapseAction));
		toolBar.add(newButton(g_ExpandAction));
		toolBar.addSeparator();

		toolBar.add(newButton(g_CreateTextNode));

		toolBar.addSeparator();

		toolBar.add(newButton(g_CopyToUserLibraryAction));
		toolBar.add(newButton(g_EditCommentsAction));

		// A custom UI so the frame created when the toolbar is dragged off gets the application
		// icon instead of the default one.
		toolBar.setUI(new BasicToolBarUI(){
			protected JFrame createFloatingFrame(JToolBar toolbar) {
				JFrame frame = super.createFloatingFrame(toolbar);
				frame.setIconImage(getResourceManager().getImage("minerapp.gif"));
				return frame;
			}
		});
		return toolBar;
	}

	private static class LocalToolbarButton extends JButton
	{
		public LocalToolbarButton(){super();}
		public LocalToolbarButton(Action action){super(action);}
			/**
			 * Returning null suppresses the tool tip. A tip is produced only while the main frame
			 * exists and something inside it holds focus, so tips do not pop up over an inactive
			 * window.
			 */
			public String getToolTipText(MouseEvent evt)
			{
				/* Only show tool tips while the main frame holds the focus,
				* so that they do not appear when the frame is inactive.
				*/
				String result = null;
				if (( getMainFrame() != null) && (getMainFrame().getFocusOwner() != null))
					result = super.getToolTipText(evt);

				return result;
}
	}

	/**
	 * Creates an icon-only toolbar button for the action, using the focus-aware tool tip behaviour
	 * above.
	 */
	public static JButton newButton(Action action) {
		LocalToolbarButton button =new LocalToolbarButton(action);

		button.setToolTipText((String) action.getValue(AppAction.NAME));
		button.setIcon((Icon) action.getValue(AppAction.SMALL_ICON));
		// The button shows only the action's small icon; its name is moved into the tool tip, and
		// the text is cleared so the action's name is not also drawn next to the icon.
		button.setText(null);
		// A 2-pixel margin on every side keeps icon-only toolbar buttons compact.
		button.setMargin(new Insets(2, 2, 2, 2));

		return button;
	}

	/*
	 * Getters and Setters
	 */
	private static XMLTree getAppSettings() {
		// Settings are loaded once and cached; later calls return the same tree, including one
		// built empty here, until the field is cleared.
		if ( g_appSettings == null ) {
			// The default settings path must be set before the first call; new File(null) throws a
			// NullPointerException.
			if ( new File(g_defaultSettingsFile).exists() ) {
				try {
					g_appSettings = XMLTree.readFromFile(g_defaultSettingsFile);
					return g_appSettings;
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}

			// if file doesn't exist, or if reading from it fails
			// then create an empty tree to be written to later.
			try {
				g_appSettings = new XMLTree();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			Document doc = g_appSettings.getDocument();
			Element elt = g_appSettings.getXML();
			// The fallback tree gets a DefaultSettings element holding GlobalOptions and
			// RecentlySavedFileList, each with an empty property node, so later lookups of either
			// section find an element to read from or write into.
			Element settings = doc.createElement("DefaultSettings");

			elt.appendChild(settings);

			Element options = doc.createElement("GlobalOptions");

			options.appendChild(doc.createElement(XTProps.XT_PROPERTY_NODE_TAG));
			settings.appendChild(options);

			Element files = doc.createElement("RecentlySavedFileList");
			files.appendChild(doc.createElement(XTProps.XT_PROPERTY_NODE_TAG));
			settings.appendChild(files);
		}
		return g_appSettings;
	}

}
