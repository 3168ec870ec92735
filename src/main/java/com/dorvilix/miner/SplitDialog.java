/*
 * Provides one shared properties dialog for the split node. It holds a text area for the qualifier
 * expression, a button that asks the engine to parse that text, and a panel describing the input
 * columns. restoreProperties fills these controls from the node's properties, and saveProperties
 * writes the expression back. createOptionsPanel creates the text area and the column panel, so
 * restore, save and parse only work after it has run.
 */
package com.dorvilix.miner;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Overrides NodeDialog to create the dialog for the SplitEngineNode.
 */
public class SplitDialog extends NodeDialog {


    /**
     * Builds the dialog on the first call and returns that same object on later calls, so its
     * controls are reused for every opening.
     */
    public static SplitDialog getInstance() {
        if(instance == null) {
            instance = new SplitDialog();
        }
        return instance;
    }

    /**
     * Private so that the only way to get the dialog is through getInstance.
     */
    private SplitDialog() {
        setMinimumSize(new Dimension(400, 400));
    }
    /**
     * Always returns true, telling NodeDialog that this dialog shows a seed panel.
     */
    public boolean displaySeedPanel() {
        return true;
    }
    public void restoreProperties() {
        super.restoreProperties();

        XTProps props = getNodeModel().getXTProps();
        // A node with no stored expression shows an empty text area.
        qualifierTextArea.setText(props.getValue(SplitEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, ""));

        // Any exception while loading the input column details is dropped, so the dialog still
        // opens with the expression restored.
        try {
            existVarPanel.restoreProperties(getNodeModel().getInputMetaData(0));
        } catch (Exception ex) { }
    }

    public void saveProperties() throws NodeDialog.DialogException {
        // If the superclass save throws DialogException, the expression is not written.
        super.saveProperties();

        XTProps props = getNodeModel().getXTProps();
        props.set(SplitEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, qualifierTextArea.getText());
    }
    public JPanel createOptionsPanel() {
        existVarPanel = new ExistingColumnInformationPanel(false,400,100);

        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options")),
                BorderFactory.createEmptyBorder(5,5,5,5)));

        final JLabel qualifierLabel = new JLabel(MinerApp.getText("SplitDialog_qualifier"));
        qualifierTextArea = new JTextArea(7, 40);
        qualifierLabel.setDisplayedMnemonic('q');
        qualifierLabel.setLabelFor(qualifierTextArea);

        qualifierTextArea.setBorder(BorderFactory.createLoweredBevelBorder());
        JScrollPane scrollPane = new JScrollPane(qualifierTextArea);
        // Sizing the viewport to the 7-by-40 text area keeps the scroll pane from opening smaller
        // than the text area.
        scrollPane.getViewport().setPreferredSize(qualifierTextArea.getPreferredSize());

        final Action parseAction = new AbstractAction("Parse Qualifier") {
            public void actionPerformed(ActionEvent e) {
                tryParsingExpression();
            }
        };
        final JButton parseButton = new JButton(parseAction);
        parseButton.setMnemonic('P');

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        centerPanel.add(qualifierLabel, constraints);
        // The label stays in column 0, anchored top-left. The text area goes to column 1 and takes
        // all the extra width and height.
        constraints.gridx = 1;
        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 15, 0, 0);
        constraints.fill = GridBagConstraints.BOTH;
        centerPanel.add(scrollPane, constraints);

        JPanel middle = new JPanel();
        middle.setLayout(new BoxLayout(middle, BoxLayout.X_AXIS));

        // The glue takes the free space on the left, which pushes the button to the right edge.
        middle.add(Box.createGlue());
        middle.add(parseButton);

        // gridx is still 1 here, so the button row sits under the text area. Row 1 is never used,
        // and GridBagLayout gives an empty row no space.
        constraints.gridy = 2;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(5, 0, 5, 0); 
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.add(middle, constraints);

        constraints.gridy = 3;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        // A vertical weight of 2.0 against the text area's 1.0 gives the column panel twice the
        // share of extra height. gridwidth is still REMAINDER, so the panel spans both columns.
        constraints.weighty = 2.0;
        constraints.insets = new Insets(5,0,5,0); 
        constraints.fill = GridBagConstraints.BOTH;
        centerPanel.add(existVarPanel, constraints);
        return centerPanel;
    }

    /** Try parsing the current expression.
     * Currently just displays okay or error message in a dialog.
     */
    private void tryParsingExpression() {
        // Any failure below puts its exception text here, so it is not reported as "no errors".
        String parseErrors = "";
        
        // The unsaved text is set on the object returned by clone(), not on the props object the
        // node model holds.
        try {
            XTProps props = (XTProps) getNodeModel().getXTProps().clone();

            props.set(SplitEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, 
                            qualifierTextArea.getText());
            
            // The engine's copy of the network is updated before the engine node parses against
            // it.
            getNodeModel().saveGuiNetworkToEngine();
            parseErrors = (String) getNodeModel().sendMessageToEngine("getParseErrors",
                                                new Object[] {props});
                
        } catch (Exception ex) { parseErrors = ex.toString(); }

        // A null or empty reply means the engine found no errors.
        if(parseErrors == null || parseErrors.equals("")) {
            parseErrors = "No parsing errors found.";
        }

        JTextArea errorText = new JTextArea(8,30);
        errorText.setText(parseErrors);
        errorText.setEditable(false);
        errorText.setBorder(BorderFactory.createLoweredBevelBorder());
        
        JScrollPane errorScrollPane = new JScrollPane(errorText);
        errorScrollPane.getViewport().setPreferredSize(errorText.getPreferredSize());
        AcceleratorOptionPane.showOKDialog(tabbedPane,errorScrollPane,MinerApp.getText("SplitDialog_msg_parsingErrors"),JOptionPane.INFORMATION_MESSAGE);
    }
    
    private JTextArea qualifierTextArea;
    private ExistingColumnInformationPanel existVarPanel;
    private static SplitDialog instance = null;
}
