/*
 * Shows modal yes/no/cancel, OK/cancel and OK dialogs whose buttons get keyboard mnemonics and
 * also respond to a plain key press. Each show method builds a new JOptionPane and clears the
 * static button fields. It then walks the pane's component tree to find buttons whose text matches
 * the look-and-feel's localized labels, and attaches a key listener that clicks the matching
 * button. A property listener hides the dialog when the pane's value changes, and the chosen
 * option is read back after the modal setVisible call returns. All state is held in static fields,
 * so each show call overwrites the previous pane, dialog and buttons, and calls must not overlap.
 */
package com.dorvilix.miner;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class AcceleratorOptionPane {
    /**
     * The pane of the latest show call; the property listeners compare event sources against this
     * field when the event arrives, not when the listener is created.
     */
    public static JOptionPane optionPane = null;

    public static JDialog dialog = null;

    /**
     * The button fields are filled by setAccelerators and read by the key listener; each is null
     * when the current pane has no button with that label.
     */
    public static JButton yes = null;

    public static JButton no = null;

    public static JButton cancel = null;

    public static JButton ok = null;

    public static Locale local = Locale.getDefault();

    /**
     * The labels are read once, at class load, from the UIManager defaults for the default locale;
     * each label's first character is both its button mnemonic and the key the listener reacts to.
     */
    public static String yesString = UIManager.get("OptionPane.yesButtonText", local).toString(); //$NON-NLS-1$

    public static String noString = UIManager.get("OptionPane.noButtonText", local).toString(); //$NON-NLS-1$

    public static String cancelString = UIManager.get("OptionPane.cancelButtonText", local).toString(); //$NON-NLS-1$

    public static String okString = UIManager.get("OptionPane.okButtonText", local).toString(); //$NON-NLS-1$

    /**
     * Depth-first walk over the container. A JButton is matched only by exact text and is not
     * searched further; any other Container is searched recursively. If two buttons carry the same
     * label, the later one found overwrites the field.
     */
    public static void setAccelerators(Container parentComp) {
        int numComp = parentComp.getComponentCount();
        for (int i = 0; i < numComp; i++) {
            Component comp = parentComp.getComponent(i);
            if (comp instanceof JButton) {
                if (((JButton) comp).getText().equals(yesString)) {
                    ((JButton) comp).setMnemonic(yesString.charAt(0));
                    yes = (JButton) comp;
                } else if (((JButton) comp).getText().equals(noString)) {
                    ((JButton) comp).setMnemonic(noString.charAt(0));
                    no = (JButton) comp;
                } else if (((JButton) comp).getText().equals(cancelString)) {
                    ((JButton) comp).setMnemonic(cancelString.charAt(0));
                    cancel = (JButton) comp;
                } else if (((JButton) comp).getText().equals(okString)) {
                    ((JButton) comp).setMnemonic(okString.charAt(0));
                    ok = (JButton) comp;
                }
            } else if (comp instanceof Container) {
                setAccelerators((Container) comp);
            }
        }
    }

    public static int showYesNoCancelDialog(Component comp, Object msg,
            String title, int messageType) {
        optionPane = new JOptionPane(msg, messageType, JOptionPane.YES_NO_CANCEL_OPTION);
        // Clearing first keeps a button that is missing from this pane null, instead of leaving it
        // pointing at a button from an earlier dialog.
        ok = cancel = no = yes = null;
        setAccelerators(optionPane);
        YesNoCancelOKKeyListener keyListener = new YesNoCancelOKKeyListener();
        if (yes != null) {
            yes.addKeyListener(keyListener);
        }
        if (no != null) {
            no.addKeyListener(keyListener);
        }
        if (cancel != null) {
            cancel.addKeyListener(keyListener);
        }
        dialog = optionPane.createDialog(comp, title);
        dialog.setContentPane(optionPane);
        dialog.setModal(true);
        // Hiding the dialog on a value change is what lets the blocking modal setVisible(true)
        // below return once a button is pressed.
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String prop = e.getPropertyName();
                if (dialog.isVisible()
                        && (e.getSource() == optionPane) && (prop.equals(JOptionPane.VALUE_PROPERTY)
                        || prop.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
                    dialog.setVisible(false);
                }
            }
        });
        dialog.pack();
        // Blocks here until the property listener or the window hides the dialog.
        dialog.setVisible(true);
        try {
            // A non-Integer or null value throws, is printed, and falls through to CANCEL_OPTION;
            // any Integer other than YES or NO, such as CLOSED_OPTION (-1), also ends as
            // CANCEL_OPTION.
            int value = ((Integer) optionPane.getValue()).intValue();
            if (value == JOptionPane.YES_OPTION) {
                return JOptionPane.YES_OPTION;
            } else if (value == JOptionPane.NO_OPTION) {
                return JOptionPane.NO_OPTION;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JOptionPane.CANCEL_OPTION;
    }

    public static int showOKCancelDialog(Component comp, Object msg,
            String title, int messageType) {
        optionPane = new JOptionPane(msg, messageType, JOptionPane.OK_CANCEL_OPTION);
        ok = cancel = no = yes = null;
        setAccelerators(optionPane);
        YesNoCancelOKKeyListener keyListener = new YesNoCancelOKKeyListener();
        if (ok != null) {
            ok.addKeyListener(keyListener);
        }
        if (cancel != null) {
            cancel.addKeyListener(keyListener);
        }
        dialog = optionPane.createDialog(comp, title);
        dialog.setContentPane(optionPane);
        dialog.setModal(true);
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String prop = e.getPropertyName();
                if (dialog.isVisible()
                        && (e.getSource() == optionPane) && (prop.equals(JOptionPane.VALUE_PROPERTY)
                        || prop.equals(JOptionPane.INPUT_VALUE_PROPERTY)))
                    dialog.setVisible(false);
            }
        });
        dialog.pack();
        dialog.setVisible(true);
        try {
            Object valInt = optionPane.getValue();
            // Here a null value is mapped to CANCEL_OPTION up front. Because OK_OPTION and
            // YES_OPTION are both 0, pressing OK returns YES_OPTION's value.
            int value = valInt == null ? JOptionPane.CANCEL_OPTION : ((Integer) valInt).intValue();
            if (value == JOptionPane.YES_OPTION) {
                return JOptionPane.YES_OPTION;
            } else if (value == JOptionPane.NO_OPTION) {
                return JOptionPane.NO_OPTION;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JOptionPane.CANCEL_OPTION;
    }

    /**
     * Convenience form with the title "Message" and the information icon.
     */
    public static int showOKDialog(Component comp, Object msg) {
        return showOKDialog(comp, msg, "Message",
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static int showOKDialog(Component comp, Object msg, String title,
            int messageType) {
        optionPane = new JOptionPane(msg, messageType, JOptionPane.DEFAULT_OPTION);
        ok = cancel = no = yes = null;
        setAccelerators(optionPane);
        YesNoCancelOKKeyListener keyListener = new YesNoCancelOKKeyListener();
        if (ok != null) {
            ok.addKeyListener(keyListener);
        }
        dialog = optionPane.createDialog(comp, title);
        dialog.setContentPane(optionPane);
        dialog.setModal(true);
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String prop = e.getPropertyName();
                if (dialog.isVisible()
                        && (e.getSource() == optionPane) && (prop.equals(JOptionPane.VALUE_PROPERTY)
                        || prop.equals(JOptionPane.INPUT_VALUE_PROPERTY)))
                    dialog.setVisible(false);
            }
        });
        dialog.pack();
        dialog.setVisible(true);
        // Returns OK_OPTION however the dialog was closed, since the pane's value is never read.
        return JOptionPane.OK_OPTION;
    }

    /**
     * Compares the typed character with each label's first character, case-sensitively, in the
     * order yes, no, cancel, ok; the first match whose button is non-null is clicked. For example,
     * if two labels shared a first letter, the earlier button in that order would win.
     */
    public static class YesNoCancelOKKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            if (e.getKeyChar() == yesString.charAt(0) && yes != null) {
                yes.doClick();
            } else if (e.getKeyChar() == noString.charAt(0) && no != null) {
                no.doClick();
            } else if (e.getKeyChar() == cancelString.charAt(0)
                    && cancel != null) {
                cancel.doClick();
            } else if (e.getKeyChar() == okString.charAt(0) && ok != null) {
                ok.doClick();
            }
        }
    }
}
