/*
 * Shows the file chooser in its own modal dialog that is at least as wide as the caller asks, and
 * reports how the dialog was closed. Each public show method sets the dialog type, then showDialog
 * builds a dialog and initView runs it. The returnValue field is shared state: initView resets it
 * to ERROR_OPTION, WFCListener sets it on approve or cancel, the window listener sets
 * CANCEL_OPTION on closing, and initView returns it once the modal dialog is hidden. On the first
 * display an "Examples" toggle button is added, either to a shortcut toolbar found inside the
 * chooser's UI or as an accessory panel.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/*
 * Makes the layout of the file chooser wider than the default.
 **/

public class WideFileChooser extends JFileChooser {
    /**
     * Written from listener callbacks while the modal dialog is up and read by initView after it
     * closes, so it holds the outcome of the most recent dialog only.
     */
    public int returnValue;
    /**
     * Cleared after the first display because the Examples button is added to this chooser's
     * components, which are reused by every later dialog; adding it again would duplicate it.
     */
    private boolean windowsAddExamplesFolderOnce = true;

    public WideFileChooser(File curDir) {
        super(curDir);
    }
    
    public WideFileChooser(File curDir, FileSystemView fsv) {
        super(curDir, fsv);
    }
    
    public WideFileChooser(FileSystemView fsv) {
        super(fsv);
    }
    
    public WideFileChooser(String curDir) {
        super(curDir);
    }
    
    public WideFileChooser(String curDir, FileSystemView fsv) {
        super(curDir, fsv);
    }


    /**
     *    Shows the save dialog
     */
    public int showSaveDialog(Component comp) {
        // A width of -1 never wins in Math.max inside initView, so the packed width is kept.
        return showSaveDialog(comp, -1);
    }
    
    /**
     *    Shows the save dialog, with desired width
     */
    public int showSaveDialog(Component comp, int specifiedWidth) {
        setDialogType(SAVE_DIALOG);
        return showDialog(comp, specifiedWidth);
    }
    
    /**
     *    Shows the open dialog
     */
    public int showOpenDialog(Component comp) {
        return showOpenDialog(comp, -1);
    }
    
    /**
     *    Shows the open dialog, with desired width
     */
    public int showOpenDialog(Component comp, int specifiedWidth) {
        setDialogType(OPEN_DIALOG);
        return showDialog(comp, specifiedWidth);
    }
    
    /**
     *    Shows the save dialog
     */
    public int showSaveDialog(Dialog comp) {
        return showSaveDialog(comp, -1);
    }
    
    /**
     *    Shows the save dialog, with desired width
     */
    public int showSaveDialog(Dialog comp, int specifiedWidth) {
        setDialogType(SAVE_DIALOG);
        return showDialog(comp, specifiedWidth);
    }
    
    /**
     *    Shows the open dialog
     */
    public int showOpenDialog(Dialog comp) {
        return showOpenDialog(comp, -1);
    }
    
    /**
     *    Shows the open dialog, with desired width
     */
    public int showOpenDialog(Dialog comp, int specifiedWidth) {
        setDialogType(OPEN_DIALOG);
        return showDialog(comp, specifiedWidth);
    }
    
    /**
     * The Component overload uses JFileChooser's own createDialog, while the Dialog overload below
     * reaches the createDialog(Dialog) defined in this class.
     */
    private int showDialog(Component comp, int specifiedWidth) {
        JDialog dialog = createDialog(comp);
        return initView(dialog, specifiedWidth);
    }
    
    private int showDialog(Dialog owner, int specifiedWidth) {
        JDialog dialog = createDialog(owner);
        return initView(dialog, specifiedWidth);
    }
    

    /**
     * A larger packed width always wins: packed 520 with specifiedWidth 700 gives 700, and packed
     * 520 with 400 stays 520; the height is never changed.
     */
    private int initView(JDialog dialog, final int specifiedWidth) {
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                returnValue = JFileChooser.CANCEL_OPTION;
            }
        });    
        // If the dialog is hidden by anything other than approve, cancel or closing the window,
        // the caller gets ERROR_OPTION.
        returnValue = JFileChooser.ERROR_OPTION;
        addActionListener(new WFCListener(dialog));
    
        rescanCurrentDirectory();
        
        if (windowsAddExamplesFolderOnce) {
            // Searches this chooser's own component tree, so the result depends on the installed
            // look and feel's layout.
            Container shortCutPanel = searchForShortcutPanel(this);            
            if (shortCutPanel != null && shortCutPanel instanceof JToolBar) {                
                Vector otherButtons = searchShortcutPanelForButtons((JToolBar)shortCutPanel); 
                JToggleButton exButton = new JToggleButton(new AbstractAction(
                    "Examples", 
                    MinerApp.getIcon("folder.gif")
                    ) {
                    public void actionPerformed(ActionEvent e) {
                        String dir = MinerApp.getUserExamplesDirectory(WideFileChooser.this);
                        if (dir != null) setCurrentDirectory(new File(dir));
                    }
                });
                // A shared group makes the new button and the existing shortcut buttons mutually
                // exclusive when selected.
                ButtonGroup bg = new ButtonGroup();
                bg.add(exButton);     
                JToggleButton exampleButton = null;
                for (int i = 0; i < otherButtons.size(); i++) {
                    // The first existing toggle button serves as the style template for the new
                    // button's colours and sizes.
                    if (i == 0) exampleButton = (JToggleButton)otherButtons.get(i);
                    bg.add((JToggleButton)otherButtons.get(i));                        
                } 
                exButton.setHorizontalTextPosition(JToggleButton.CENTER);
                exButton.setVerticalTextPosition(JToggleButton.BOTTOM);
                exButton.setAlignmentX(0.5f);
                // The search only returns a toolbar that holds a toggle button, so the template is
                // normally set; the check keeps the button at its default look otherwise.
                if (exampleButton != null) {
                    exButton.setForeground(exampleButton.getForeground());
                    exButton.setBackground(exampleButton.getBackground());
                    exButton.setPreferredSize(exampleButton.getPreferredSize());
                    exButton.setMaximumSize(exampleButton.getMaximumSize());
                }
                shortCutPanel.add(exButton);                
            }
            else {                
                setAccessory(new SolarisExamplesPanel()); 
            }  
            // Cleared in both branches, so neither the toolbar button nor the accessory is added a
            // second time.
            windowsAddExamplesFolderOnce = false;
        }

        dialog.pack();
        Dimension dim = dialog.getSize();
    
        int width = Math.max(dim.width, specifiedWidth);
        dialog.setSize(width, dim.height);

        // The dialog is modal, so this call blocks until WFCListener hides the dialog or the
        // window is closed.
        dialog.show();
        dialog.dispose();
        dialog = null;    
        return returnValue;    
    }

    /**
     * Builds a modal dialog owned by another dialog, with this chooser filling the centre; the
     * window decoration style is set only when both the default setting and the current look and
     * feel allow it.
     */
    protected JDialog createDialog(Dialog owner) {
        String title = getUI().getDialogTitle(this);        
        final JDialog dialog = new JDialog(owner, title, true);
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(this, BorderLayout.CENTER);

        if (JDialog.isDefaultLookAndFeelDecorated()) {
            boolean supportsWindowDecorations = 
                UIManager.getLookAndFeel().getSupportsWindowDecorations();
            if (supportsWindowDecorations) {
                dialog.getRootPane().setWindowDecorationStyle(JRootPane.FILE_CHOOSER_DIALOG);
            }
        }
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        return dialog;
    }
    
    /**
     * Maps the chooser's action command to returnValue; any command other than approve or cancel
     * counts as an error.
     */
    public class WFCListener implements ActionListener {
        private JDialog m_dialog;
            
        public WFCListener(JDialog dialog) {
            m_dialog = dialog;            
        }
            
        public void actionPerformed(ActionEvent ae) {
            String commandString = ae.getActionCommand();
    
            if(commandString.equals(JFileChooser.APPROVE_SELECTION)) {
                returnValue = JFileChooser.APPROVE_OPTION;
            } 
            else if(commandString.equals(JFileChooser.CANCEL_SELECTION)) {
                returnValue = JFileChooser.CANCEL_OPTION;
            } 
            else {
                returnValue = JFileChooser.ERROR_OPTION;
            }
            // Hiding the dialog is what lets the blocking show call in initView return.
            if (m_dialog != null) m_dialog.setVisible(false);
        }
    }

    // Accessory panel with an Examples button, used when no shortcut panel is found
    class SolarisExamplesPanel extends JPanel {
        /**
         * Gives the same Examples action as the toolbar button, used when no shortcut toolbar was
         * found.
         */
        public SolarisExamplesPanel() {

            JToggleButton exButton = new JToggleButton(new AbstractAction(
                "Examples", 
                MinerApp.getIcon("folder.gif")
                ) {
                public void actionPerformed(ActionEvent e) {
                    String dir = MinerApp.getUserExamplesDirectory(WideFileChooser.this);
                    if (dir != null) setCurrentDirectory(new File(dir));
                }
            });
            exButton.setHorizontalTextPosition(JToggleButton.CENTER);
            exButton.setVerticalTextPosition(JToggleButton.BOTTOM);
            exButton.setAlignmentX(0.5f);
            add(exButton);
        }
    }    
            
    /**
     * Depth-first search that returns the first container that is both a JToolBar and an
     * ActionListener and directly holds a JToggleButton, or null if none does. Because the check
     * is on the parent, a toggle button inside any other container only leads to a recursive
     * search of that button's own children.
     */
    Container searchForShortcutPanel(Container fc) {
        for (int i = 0; i < fc.getComponentCount(); i++) {
            Component comp = fc.getComponent(i);
            if (comp instanceof JToggleButton) {
                if ((fc instanceof JToolBar) && (fc instanceof ActionListener)) return fc;
            }
            if (comp instanceof Container) {                
                Container cont = searchForShortcutPanel((Container)comp);
                if (cont != null) return cont;
            }
        }
        return null;
    } 
    
    /**
     * Collects only the direct toggle-button children, in component order, so the first one found
     * becomes the style template in initView.
     */
    Vector searchShortcutPanelForButtons(JToolBar shortcut) {
        Vector retVec = new Vector();
        for (int i = 0; i < shortcut.getComponentCount(); i++) {
            Component comp = shortcut.getComponent(i);
            if (comp instanceof JToggleButton) retVec.add(comp);
        }
        return retVec;
    }
       
}
