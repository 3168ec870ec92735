package com.dorvilix.miner;

import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.splus.SplusSystem;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * The version info reported in the About box
 * and elsewhere throughout our GUI.
 */
public class MinerAboutBox {
    
    private String m_text = null;

    private static final String DATE_CHECK_OBJECT_RELATIVE_PATH = "bin\\WinLink.dll";

    /**
     * 
     * @return String indicating the version information of the application.
     */
    public String getVersionInfoText() {
        // The text is built piece by piece. A failure outside the build-number query replaces
        // everything with a single placeholder.
        String retStr = "";
        ResourceBundle bundle = null;

		try {
			bundle = ResourceBundle.getBundle("minerBuild");
			retStr += bundle.getString("minerProduct");
			retStr += " ";
			retStr += bundle.getString("minerVersion");
			retStr += "\nBuild Date:  ";
			retStr += bundle.getString("minerBuildDate");
			retStr += "\nBuild Number:  ";
			
			// The build number is queried from the engine.
            try{
                // The build number comes from the S-PLUS engine. If the query fails, only this
                // line falls back to a placeholder.
                SplusDataResult result = SplusSystem.getEngineQueryHandler().processDataQuery("build.number()");
                String [] buildNumber =  result.getStringData() ;
                retStr += buildNumber[0];
			}catch(Exception e){
				retStr += "[Build Number information not available]";
			}
			retStr += "\n\n";
		} catch (Exception e) {
			retStr = "[Version information not available]\n\n";
		}

        return retStr;
    }

    /**
     * Returns the title of the About dialog.
     */
    public String getDialogTitle()   {
        String retStr = "";
        
        try {
            // If the localized title lookup throws, the title falls back to "About".
            retStr = MinerApp.getText("MinerAboutBox_msg_aboutI_Miner");
            
        } catch (Exception e) {
            retStr +=  "About";
        }
        
        return retStr;
    }

    /**
     * @return String indicating the copy write message of this application
     */
    public String getCopywriteInfoText() {
        String retStr = "";
        ResourceBundle bundle = null;

		try {
			bundle = ResourceBundle.getBundle("minerBuild");
			retStr += bundle.getString("minerCopyright");

		} catch (Exception e) {
			// A missing bundle or key yields a placeholder line instead of an exception.
			retStr += "[Copyright information not available]\n";
		}

        return retStr;
    }

	/**
	 * 
	 * @return String about text
	 */
    private String getAboutText()  {
        // The text is built once per instance and reused by later show() calls.
        if ( m_text == null )  {
            m_text = getVersionInfoText();
            // Add 32 or 64 bit info of the JVM, then add OS info as well.
            m_text += System.getProperty("sun.arch.data.model")+ " BIT\n";
            
            m_text += "OS Name:  " ;
            m_text += System.getProperty("os.name");
            m_text += "\nOS Version:  ";
            m_text += System.getProperty("os.version");
            m_text += "\n\n";

            m_text += getCopywriteInfoText();
        }

        return  m_text ;

    }

    /**
     * 
     * It will show the location relative to the frame
     * in the main frame
     */
    public void show() {
        (new TextAndImageDialog( getAboutText())).setVisible(true);
    } 
	/**
	 * 
	 * It will show the dialog owned by the given birthframe
	 * if opened from other place of GUI. 
	 */
    public void show(JFrame birthframe) {
        (new TextAndImageDialog(birthframe, getAboutText())).setVisible(true);
    } 

    private class TextAndImageDialog extends JDialog {

            /**
             * Without an explicit owner, the dialog is owned by the main frame.
             */
            public TextAndImageDialog(String text) {
                this(MinerApp.getMainFrame(), text);
            }

            public TextAndImageDialog(Frame frame, String text) {

                super(frame, getDialogTitle());

                JTextArea aboutText = new JTextArea(text);
            
                JPanel aboutTextPanel = new JPanel(new BorderLayout());
                aboutTextPanel.setBorder( 
                        BorderFactory.createCompoundBorder( 
                                BorderFactory.createTitledBorder(""),
                                BorderFactory.createEmptyBorder(5,5,5,5)));
                aboutTextPanel.add(aboutText, BorderLayout.CENTER);
                

                // Non-editable text area with the dialog background color,
                // so it looks like a label.
                aboutText.setEditable(false);
                // This uses the dialog's background colour so the text area reads as a label.
                aboutText.setBackground(getBackground());
                

                AbstractAction okAction = new AbstractAction("OK")  {
                        public void actionPerformed(ActionEvent e) {
                            setVisible(false);
                            dispose();
                        }
                    };

                JButton ok = new JButton(okAction);
                // Alt+O triggers OK. The Escape binding below reuses the same action, so both
                // close and dispose the dialog.
                ok.setMnemonic('O');
                
                // Provide keyboard mechanism to cancel the dialog (escape key)
                ok.registerKeyboardAction(okAction, KeyStroke.getKeyStroke("ESCAPE"),
                        JComponent.WHEN_IN_FOCUSED_WINDOW);



                // Enter also activates OK.
                getRootPane().setDefaultButton(ok);

                JPanel okPanel = new JPanel();
                okPanel.setLayout(new BoxLayout(okPanel, BoxLayout.X_AXIS));
                okPanel.add(Box.createHorizontalGlue());
                okPanel.add(ok);


                JPanel cont = new JPanel();
                cont.setLayout(new GridBagLayout());
                cont.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
                
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(2,2,2,2);
                gbc.weightx = 1.0;
                gbc.weighty = 1.0;
                gbc.gridy = 0;
                cont.add(aboutTextPanel, gbc);

                
                gbc.insets = new Insets(2,2,2,2);
                gbc.weighty = 0.0;
                gbc.gridy = 1;
                cont.add(okPanel, gbc);
                
                Container contentPane = getContentPane();

                contentPane.setLayout(new BorderLayout());
                contentPane.add(cont, BorderLayout.CENTER);
                pack();
                
                // Show relative to the main frame
				setLocationRelativeTo(MinerApp.getMainFrame());
            }
    }

 

}
