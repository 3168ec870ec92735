package com.dorvilix.miner.graphdlg.controls;

import com.dorvilix.splus.SplusSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Base class for dialogs to construct Miner graph commands.
 * It creates a non-modal dialog that includes the proper entry fields and go/cancel buttons.
 * <p>
 * This class provides defaults for OK/Cancel/Apply/Help button actions;
 * subclasses may override performOk/performCancel/performApply/performHelp
 * as desired.  MinerDialog also provides basic ability to generate command strings with
 * the results of the dialog.  The information from the dialog fields is added to the
 * generated strings through the MinerFunctionInfo object set with setFunctionInfo.
 * </p><p>
 * For input fields which require a value, the isComplete method of this dialog
 * should be overridden.  The default version always returns true.
 * </p>
 */
public class MinerDialog extends JDialog
{
    JPanel buttonPanel;
    ButtonListener buttonListener;
    LocalButton okButton;
    LocalButton cancelButton;
    LocalButton applyButton;
    LocalButton helpButton;
    MinerFunctionInfo funcInfo = new MinerFunctionInfo();

    final private static Dimension labelDimension = MinerControlMetrics.getLabelDimension();
    final private static Dimension fullDimension = MinerControlMetrics.getFullDimension();

    final private static int buttonHeight = labelDimension.height;
    /**
     * Three quarters of the label width, so four buttons plus struts fit within the button panel
     * width derived from two full-width controls.
     */
    final private static int buttonWidth = (int) (labelDimension.width * 0.75);
    final private static Dimension buttonDimension = new Dimension(buttonWidth, buttonHeight);
    /**
     * The extra 15 pixels of height and width leave room around the buttons inside the panel.
     */
    final private static int buttonPanelHeight = buttonHeight + 15;
    final private static int buttonPanelWidth = (fullDimension.width * 2) + 15;
    final private static Dimension buttonPanelDimension = new Dimension(buttonPanelWidth, buttonPanelHeight);

    /**
     * Initializes the new dialog with the default frame as owner and an empty title string.
     * @see SplusSystem#getDefaultFrame
     */
    public MinerDialog()
    {
        this(SplusSystem.getDefaultFrame(), "");
    }

    /**
     * Initializes the new dialog with the default frame as owner and the given title.
     * @param title The dialog's title string.
     * @see SplusSystem#getDefaultFrame
     */
    public MinerDialog(String title)
    {
        this(SplusSystem.getDefaultFrame(), title);
    }

    /**
     * Initializes the new dialog with the given owner frame and title.
     * @param owner  The owner of this dialog.
     * @param title The dialog's title string.
     */
    public MinerDialog(Frame owner, String title)
    {
        super(owner, title);

        //refresh dataset list
        if (SplusSystem.getEngineQueryHandler() != null)
            MinerDataSetComboBox.updateDataSetList();

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setPreferredSize(buttonPanelDimension);
        buttonPanel.setMinimumSize(buttonPanelDimension);
        buttonListener = new ButtonListener();

        okButton = new LocalButton("OK");
        okButton.setPreferredSize(buttonDimension);
        okButton.addActionListener(buttonListener);

        // Pressing Enter anywhere in the dialog triggers OK, which runs the completeness check
        // before sending the command.
        this.getRootPane().setDefaultButton(okButton);

        cancelButton = new LocalButton("Cancel");
        cancelButton.setPreferredSize(buttonDimension);
        cancelButton.addActionListener(buttonListener);
        // Escape is bound to the Cancel button while the window has focus, so it closes the dialog
        // through performCancel.
        cancelButton.registerKeyboardAction(buttonListener, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // treat Alt+Meta key combinations as Alt only
        this.addKeyListener(new KeyListener()
        {
            public void keyTyped(KeyEvent e)
            {
                // Key events with both Alt and Meta held are rewritten to carry only the Alt
                // modifier, so Alt mnemonics still match.
                if (e.isAltDown() && e.isMetaDown())
                {
                    e.setModifiers(KeyEvent.ALT_MASK);
                }
            }

            public void keyPressed(KeyEvent e)
            {
                if (e.isAltDown() && e.isMetaDown())
                {
                    e.setModifiers(KeyEvent.ALT_MASK);
                }
            }

            public void keyReleased(KeyEvent e)
            {
                if (e.isAltDown() && e.isMetaDown())
                {
                    e.setModifiers(KeyEvent.ALT_MASK);
                }
            }
        });
        applyButton = new LocalButton("Apply");
        applyButton.setPreferredSize(buttonDimension);
        applyButton.addActionListener(buttonListener);

        helpButton = new LocalButton("Help");
        helpButton.setPreferredSize(buttonDimension);
        helpButton.addActionListener(buttonListener);

        // Order gives OK, Cancel and Apply on the left with 5-pixel gaps; the glue pushes Help to
        // the right edge.
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(applyButton);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(helpButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
    }

    /**
     * Gets the MinerFunctionInfo object for this dialog.
     * Subclasses should override to return their own derived MinerFunctionInfo object.
     * @see MinerFunctionInfo
     */
    public MinerFunctionInfo getFunctionInfo()
    {
        return funcInfo;
    }

    /**
     * Sets the MinerFunctionInfo object for this dialog, replacing any existing same-type object.
     * Subclasses should override to return their own derived MinerFunctionInfo
     * object to support additional method calls.
     * @param funcInfo The MinerFunctionInfo object for this dialog.
     * @see MinerFunctionInfo
     */
    public void setFunctionInfo(MinerFunctionInfo funcInfo)
    {
        this.funcInfo = funcInfo;
    }

    /**
     * Lays out the dialog given the JComponent containing the dialog's
     * main content.  The dialog is sized to fit its contents and, if it has an
     * owner window, centered on that window.
     * @param centerPanel Panel containing the dialog fields and controls.
     * @see JDialog
     */
    public void setCenterPanel(JComponent centerPanel)
    {
        // This must be called once, after the subclass has built its fields, because the button
        // panel is only added here.
        this.getContentPane().setLayout(new BorderLayout(5, 5));
        this.getContentPane().add(centerPanel, BorderLayout.CENTER);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Zero-size fillers occupy the north, east and west slots so those regions take no space
        // but keep the layout gaps.
        this.getContentPane().add(new Box.Filler(
                new Dimension(0, 0),
                new Dimension(0, 0),
                new Dimension(0, 0)),
                BorderLayout.NORTH);
        this.getContentPane().add(new Box.Filler(
                new Dimension(0, 0),
                new Dimension(0, 0),
                new Dimension(0, 0)),
                BorderLayout.EAST);
        this.getContentPane().add(new Box.Filler(
                new Dimension(0, 0),
                new Dimension(0, 0),
                new Dimension(0, 0)),
                BorderLayout.WEST);
        // center the dialog and set the size
        Dimension rootSize = this.getRootPane().getMinimumSize();
        // Extra height of two label heights and 30 pixels of width pad the minimum, e.g. a 300x200
        // minimum with 20-pixel labels gives 330x240.
        int dlgHeight = rootSize.height + (labelDimension.height * 2);
        int dlgWidth = rootSize.width + 30;
        Dimension dlgSize = new Dimension(dlgWidth, dlgHeight);
        this.setSize(dlgSize);
        // With no owner the dialog keeps the default location.
        if(this.getOwner() != null)
        {
            centerComponent(this, this.getOwner());
        }

    }

    public void show()
    {
        super.show();
        // set first control in the dialog to have focus
        Component firstComp = this.getContentPane().getComponent(0);
        FocusManager.getCurrentManager().focusNextComponent(firstComp);
    }
	/**
	 * Centers the component in the middle of its parent.
	 *
	 * @param c the child component
	 * @param p the parent component
	 */
	public static final void centerComponent(Component c, Component p)
	{
		Dimension       d = c.getSize();
		Dimension       pd = p.getSize();
		Dimension       screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point           loc = p.getLocation();

		// Offsets the parent's origin by half the size difference; a 200x100 child in a 600x400
		// parent at (50,50) lands at (250,200).
		loc.translate((pd.width - d.width) / 2, (pd.height - d.height) / 2);

		// make sure we don't fall out off the screen
		loc.x = Math.max(0, Math.min(loc.x, screenSize.width - d.width));
		loc.y = Math.max(0, Math.min(loc.y, screenSize.height - d.height));

		c.setLocation(loc.x, loc.y);
	}


    private class ButtonListener implements ActionListener
    {
	    public void actionPerformed(ActionEvent ae)
	    {
		    // Only LocalButton instances register this listener, so the cast holds for every event
		    // it receives.
		    LocalButton buttonPressed = (LocalButton) ae.getSource();
		    if (buttonPressed == okButton)
		        performOk();
            else if (buttonPressed == cancelButton)
		        performCancel();
		    else if (buttonPressed == applyButton)
		        performApply();
		    else if (buttonPressed == helpButton)
		        performHelp();
	    }
    }

    /**
     * Called when "OK" button is pressed.
     * Default action checks completeness of dialog values, sends command string
     * to engine for evaluation and then closes the dialog.
     */
    public void performOk()
    {
        // Nothing is sent and the dialog stays open when isComplete returns false, so the user can
        // fill the missing fields.
        if (isComplete())
        {
            sendCommand();
            this.dispose();
        }
    }

    /**
     * Called when "Apply" button is pressed.
     * Default action checks completeness of dialog values and sends command string
     * to engine for evaluation.  Subclasses may override to change behavior.
     */
    public void performApply()
    {
        if (isComplete())
        {
            sendCommand();
        }
    }

    /**
     * Called when "Cancel" button is pressed.  Default action closes dialog.
     */
    public void performCancel()
    {
        this.dispose();
    }

    /**
     * Checks whether all needed values have been provided before a command is issued.
     * Default action always returns true.
     *
     * @return True if all fields are complete; false otherwise.
     * @see warnIfEmpty
     */
    public boolean isComplete()
    {
        return true;
    }

    /**
     * Convenience method for showing a dialog warning if the given field is empty.
     *
     * @param field The field whose emptyness is tested.
     * @see isComplete
     */
    public boolean warnIfEmpty(MinerControlMethods field)
    {
        // Only an exactly empty string counts as missing; a value of spaces passes.
        if (field.getValue().equals(""))
        {
            JOptionPane.showMessageDialog(this, field.getText() + " field requires a value.", "Required Field Empty", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Called when "Help" button is pressed.  Default action calls the help system
     * with a topic of the dialog's title.
     */
    public void performHelp()
    {
        // replace spaces, quotes and punctuation with underscores
        String helpTopic = this.getTitle();
        helpTopic = helpTopic.replace(' ', '_');
        helpTopic = helpTopic.replace('\'', '_');
        helpTopic = helpTopic.replace('&', '_');
        helpTopic = helpTopic.replace('-', '_');
        helpTopic = helpTopic.replace('(', '_');
        helpTopic = helpTopic.replace(')', '_');

        if (SplusSystem.getHelpQueryHandler() != null)
            SplusSystem.getHelpQueryHandler().displayHelpOnTopic(helpTopic);
    }

    /**
     * Sends the command string to the engine for processing via
     * processDialogCommand, if an engine is available.
     */
    public void sendCommand()
    {
         if (SplusSystem.getEngineQueryHandler() != null)
             SplusSystem.getEngineQueryHandler().processDialogCommand(funcInfo.getFunctionCall());
    }

    public void setApplyVisible(boolean visible)
    {
        applyButton.setVisible(visible);
    }

    /**
     * Gets the main menu bar from the engine, if any.
     * @see SplusSystem#getMainMenuBar
     */
    public static JMenuBar getMainMenuBar()
    {
        return SplusSystem.getMainMenuBar();
    }

    /**
     * Gets the main action listener from the engine.
     * @see SplusSystem#getMainActionListener
     */
    public static ActionListener getMainActionListener()
    {
        return SplusSystem.getMainActionListener();
    }

    /**
     * Shows a dialog corresponding to a given class.
     * Generates a new dialog thread and fires off the appropriate dialog
     * as a result of a menu action.
     *
     * @param dialogName Name of the desired dialog class.
     */
    public static void showNewDialog(String dialogName)
    throws ClassNotFoundException
    {
        // change slash to dot in the case of commands that pass the class name
        dialogName = dialogName.replace('/', '.');

        // Loading happens on the calling thread, so an unknown name throws ClassNotFoundException
        // to the caller rather than showing an error dialog.
        final Class cls = ClassLoader.getSystemClassLoader().loadClass(dialogName);
        Thread dlgThread = new Thread(new Runnable() {
            public void run() {
                try
                {
                    Thread.yield();
                    // The class needs a public no-argument constructor and must be a MinerDialog;
                    // failures in creating or showing are reported in an error dialog rather than
                    // thrown.
                    MinerDialog dlg = (MinerDialog) cls.newInstance();
                    dlg.show();
                    dlg.repaint();
                }
                catch(Exception e)
                {
                    JOptionPane.showMessageDialog(SplusSystem.getDefaultFrame(), e.toString(), "Dialog Display Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        dlgThread.start();
    }

    private class LocalButton extends JButton
    {
        LocalButton(String text)
        {
            super(text);
        }

        protected void processKeyEvent(KeyEvent evt)
        {
            // Enter on a focused button clicks that button itself instead of letting the root pane
            // fire the default OK button.
            if (evt.getKeyCode() == KeyEvent.VK_ENTER)
            {
                // Only the press is consumed and clicks the button; the release is ignored.
                if (evt.getID() == KeyEvent.KEY_PRESSED)
                {
                    evt.consume();
                    doClick();
                }
            }
            else
            {
                super.processKeyEvent(evt);
            }

        }
    }
}
