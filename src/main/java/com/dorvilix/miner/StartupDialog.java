/*
 * Modal dialog shown at startup that lets the user either open an existing worksheet file or start
 * a new one. The constructor fills an editable combo with recent paths that still exist, wires
 * Browse, OK, Cancel, Escape and window closing, lays out the rows and then calls
 * setVisible(true), which blocks because the dialog is modal. The constructor therefore returns
 * only after onOK or onCancel hides the dialog, and callers then read isCancelRequested, the two
 * radio queries and getWorksheetFilename.
 */
package com.dorvilix.miner;

import com.dorvilix.splus.SplusSystem;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class StartupDialog extends JDialog
{
    protected JRadioButton loadExisting = null;
    protected JRadioButton loadNew      = null;
    protected JComboBox    existingFile = null;
    protected JButton      ok           = null;
    protected JButton      browse       = null;
    protected JButton      cancel       = null;
    protected Dimension    buttonSize   = new Dimension(100,25);
    /**
     * Start location for the file chooser, re-read from the combo on each Browse.
     */
    protected String       defaultPath  = null;
    /**
     * Whether defaultPath names an existing regular file, which decides where the chooser opens.
     */
    protected boolean      fileExists   = false;
    /**
     * Set only by onCancel; closing through onOK leaves it false.
     */
    protected boolean      cancelRequested = false;

    public StartupDialog(Vector recentPaths)
    {
        super(MinerApp.getMainFrame(), MinerApp.getText("StartupDialog_fileSelection"), true);
        setSize(570, 150);
        setLocationRelativeTo(this.getOwner());
        ButtonGroup group  = new ButtonGroup();
        loadExisting       = new JRadioButton(MinerApp.getText("StartupDialog_loadExisting")+" ");
        loadExisting.setMnemonic('e');
        loadNew            = new JRadioButton(MinerApp.getText("StartupDialog_loadNew")+" ");
        loadNew.setMnemonic('n');
        existingFile       = new JComboBox();
        browse             = new JButton(MinerApp.getText("StartupDialog_browse"));
        browse.setMnemonic('b');
        ok                 = new JButton(MinerApp.getText("NodeDialog_ok"));
        // Mnemonics for OK and Cancel come from the first character of localized hotkey strings.
        ok.setMnemonic(MinerApp.getText("NodeDialog_okHotkey").charAt(0));
        cancel             = new JButton(MinerApp.getText("NodeDialog_cancel"));
        cancel.setMnemonic(MinerApp.getText("NodeDialog_cancelHotkey").charAt(0));
        // OK takes Cancel's preferred size so both buttons match.
        ok.setPreferredSize(cancel.getPreferredSize());

        // Editable so a path not in the list can be typed; onOK checks that it exists.
        existingFile.setEditable(true);

        // Recent paths no longer on disk are dropped, keeping the order of the rest, so the first
        // surviving path becomes the default.
        for(int i=0; i<recentPaths.size(); i++)
        {
            File f = new File ( (String) recentPaths.get(i) );
            if (f.exists()) 
            { 
                existingFile.addItem((String) recentPaths.get(i)); 
            } 
        }

        // With no surviving paths defaultPath stays null and the combo has no selection.
        if (existingFile.getItemCount() > 0 )
        {
            existingFile.setSelectedIndex(0); 
            defaultPath = (String) existingFile.getSelectedItem();
            fileExists  = (new File(defaultPath)).exists();
        }

        group.add(loadExisting);
        group.add(loadNew);

        browse.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    WideFileChooser chooser = null;
                    
                    // Reading the combo each time lets a typed path become the chooser's start.
                    defaultPath = (String)existingFile.getSelectedItem();
                    fileExists = (defaultPath != null );
		    if ( fileExists )
		    {
			File file = new File(defaultPath);
			fileExists = 
                             ( file.exists() && file.isFile() );
		    }

		    // The chooser reopens until an existing regular file is approved or the chooser is
		    // cancelled; a nonexistent choice shows a message and loops.
		    while( true )
		    {
			if ( fileExists )
			    chooser = new WideFileChooser(defaultPath);
			else
			    chooser = new WideFileChooser(SplusSystem.getCwd());
			
			chooser.addChoosableFileFilter(new WorksheetFileFilter());

			chooser.setMultiSelectionEnabled(false);
			int returnVal = chooser.showOpenDialog(MinerApp.getMainFrame());
			if(returnVal == JFileChooser.APPROVE_OPTION)
			{
			    String filepath = chooser.getSelectedFile().getAbsolutePath();
			    File file = new File( filepath );
			    if ( file.exists() && file.isFile())
			    {
                // Equal entries are removed before inserting at the top, so the chosen path
                // appears once and first; walking backward keeps removals from shifting unvisited
                // indices.
                for(int i=existingFile.getItemCount()-1; i >=0  ; i--) 
                {
                    if (filepath.equals( (String)existingFile.getItemAt(i) ) ) 
                    { 
                        existingFile.removeItemAt(i);
                    } 
                }
            	existingFile.insertItemAt(chooser.getSelectedFile().getAbsolutePath(), 0);
            	existingFile.setSelectedIndex(0);
                // Choosing a file also switches the radio to loading an existing worksheet.
                loadExisting.setSelected(true);
                break;
			    }
			    else
			    {
                    AcceleratorOptionPane.showOKDialog(
                        MinerApp.getMainFrame(), 
                        MinerApp.getText("StatupDialog_msg_fileMustExist") );
			    }
			}
			else 
			{
				break;
			}
		    }
                }
            });

        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onOK();
            }
        });

        // Enter triggers OK.
        getRootPane().setDefaultButton(ok);

        ActionListener cancelAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onCancel();
            }
        };

        cancel.addActionListener(cancelAction);

        // Escape anywhere in the window runs the cancel action, through the OK button's
        // window-wide key binding.
        ok.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Closing the window from its frame counts as cancel.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                onCancel();
            }
        });

        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        Container c = getContentPane();
        
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;

        // Row 0: the load existing, and its combo box
        Insets insets = new Insets(0,5,0,5);

        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.insets = insets;
        gbc.anchor = GridBagConstraints.WEST;
        
        c.add(loadExisting, gbc);
        // The combo spans ten grid cells and takes all extra width; Browse follows at normal size.
        gbc.gridwidth = 10;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        c.add(existingFile, gbc);
        gbc.weightx = 0.;
        gbc.fill = GridBagConstraints.NONE;
        c.add(browse, gbc);

        // Row 1: the load new
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        c.add(loadNew, gbc);

        // Row 2: separator and the OK/Cancel buttons
        JPanel buttonJPanel = new JPanel();
        buttonJPanel.setLayout(new BoxLayout(buttonJPanel, BoxLayout.X_AXIS));
        buttonJPanel.add(Box.createHorizontalGlue());
        buttonJPanel.add(ok);
        buttonJPanel.add(Box.createHorizontalStrut(5));
        buttonJPanel.add(cancel);
        buttonJPanel.add(Box.createHorizontalGlue());
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 25;
        gbc.insets = new Insets(10,0,0,0);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;

        c.add(new JSeparator(), gbc);

        gbc.insets = new Insets(20,0,0,0);
        gbc.anchor = GridBagConstraints.SOUTH;
        c.add(buttonJPanel, gbc);

        ok.setBounds(browse.getBounds());
        existingFile.setPreferredSize(new Dimension(250, 25));
        // Loading an existing file is the default choice, even when the combo is empty.
        loadExisting.setSelected(true);

        // Blocks here until the dialog is hidden.
        this.setVisible(true);
    }

    public void onCancel()
    {
        cancelRequested = true;
        this.setVisible(false);
    }

    /**
     * With "load existing" selected and a non-null path that does not exist, a message is shown
     * and the dialog stays open; a null path or the new option closes it unchecked.
     */
    public void onOK()
    {
        // Check the file's existence
        if (loadExisting.isSelected() ) 
        {
            String path = (String)existingFile.getSelectedItem();
            if (path != null)
            {
                File file = new File(path);
                if(!file.exists()) 
                {
                    AcceleratorOptionPane.showOKDialog(
                        MinerApp.getMainFrame(), 
                        MinerApp.getText("StatupDialog_msg_selectedFileCouldnotbeFound"));
                    return;
                }
            }
        }
        this.setVisible(false);
    }

    /**
     * True only after Cancel, Escape or closing the window.
     */
    public boolean isCancelRequested()
    {
        return cancelRequested;
    }

    public boolean isExistingWorksheet()
    {
        return loadExisting.isSelected();
    }

    public boolean isNewWorksheet()
    {
        return loadNew.isSelected();
    }

    /**
     * Returns the combo selection whichever radio is chosen; it may be typed text or null.
     */
    public String getWorksheetFilename()
    {
        return (String)existingFile.getSelectedItem();
    }
}
