/*
 * Builds and drives the property dialog for a row-filter node. The dialog has two radio buttons
 * that choose whether matching rows are kept or dropped, a text area for the qualifier expression,
 * a button that asks the engine to parse the current text, and a panel describing the input
 * columns. restoreProperties copies the include flag and the expression from the node's XTProps
 * into the widgets, and saveProperties writes them back. The radio buttons change state only
 * through their actions, which set the rowsQualifier field, so that field is what gets saved
 * rather than the button selection. createOptionsPanel must have built the widgets before
 * restoreProperties touches them.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class FilterRowsDialog extends NodeDialog 
{
    /**
     * Standard singleton access Method
     */
    public static FilterRowsDialog getInstance()
    {
        // Created on the first call; later calls return the same dialog, so widget state from the
        // last node shown remains until restoreProperties overwrites it.
        if (instance == null) {
            instance = new FilterRowsDialog();
        }
        return instance;
    }
    
    private FilterRowsDialog()
    {
        setMinimumSize(new Dimension(450, 500));             
    }
    
    @Override
    public boolean displaySeedPanel()
    {
        return true;
    }
      
    @Override
    public void restoreProperties()
    {
        super.restoreProperties();
        
        XTProps props = getNodeModel().getXTProps();
        // Defaults to true when the property is absent, so a new node keeps rows whose qualifier
        // is true.
        rowsQualifier = props.getBoolean(FilterRowsEngineNode.INCLUDE_ROWS_ATTRIBUTE_TAG, true);
        
        // setSelected does not fire the button's action, which is why rowsQualifier is assigned
        // directly above instead of relying on the actions.
        if (rowsQualifier) {
            selectRowsRadioButton.setSelected(true);
        }
        else {
            excludeRowsRadioButton.setSelected(true);
        }
 
        // A node with no stored expression shows an empty text area.
        qualifierTextArea.setText(props.getValue(FilterRowsEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, ""));

        // If fetching input metadata throws, only the column panel misses its refresh; the radio
        // buttons and expression restored above still stand.
        try {
            existVarPanel.restoreProperties(getNodeModel().getInputMetaData(0));
        }
        catch (Exception ex) { // this can happen if ActivityNodeModel.getInputMetaData() fails.
            // just ignore and return without being able to restore properties
        }
    }

    @Override
    public void saveProperties() throws DialogException
    {
        super.saveProperties();
        
        XTProps props = getNodeModel().getXTProps();
        
        // The value comes from whichever radio action ran last, or from restoreProperties if the
        // user clicked neither button.
        props.set(FilterRowsEngineNode.INCLUDE_ROWS_ATTRIBUTE_TAG, rowsQualifier);
        // The text is stored without being parsed here, so an expression that does not parse can
        // still be saved.
        props.set(FilterRowsEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, qualifierTextArea.getText());
    }
   
    @Override
    public void createActions()
    {
        super.createActions();
        
        // The action name becomes the radio button's visible label once the button is bound to it
        // with setAction.
        selectRowsQualifierAction = new AbstractAction(MinerApp.getText("FilterRowsDialog_selectRowsQualifier")) 
        {
            public void actionPerformed(ActionEvent e) 
            {
                rowsQualifier = true;
            }
        };
        
        excludeRowsQualifierAction = new AbstractAction(MinerApp.getText("FilterRowsDialog_excludeRowsQualifier")) 
        {
            public void actionPerformed(ActionEvent e) 
            {
                rowsQualifier = false;
            }        
        };        
    }
  
    @Override
    public JPanel createOptionsPanel()
    {
        JPanel optionsPanel = new JPanel(new BorderLayout());
        
        existVarPanel = new ExistingColumnInformationPanel(false, 400, 100);

        // A two-row, one-column grid stacks the include and exclude buttons vertically.
        JPanel upperPanel = new JPanel(new GridLayout(2, 1));
        upperPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("FilterRowsDialog_selectExclude")),
                                                                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
     
        ButtonGroup selectExcludeGroup = new ButtonGroup();
        selectRowsRadioButton = new JRadioButton();
        // The mnemonic is the first character of the localized hotkey text.
        selectRowsRadioButton.setMnemonic(MinerApp.getText("FilterRowsDialog_selectRowsHotkey").charAt(0));
        selectRowsRadioButton.setAction(selectRowsQualifierAction);
        selectExcludeGroup.add(selectRowsRadioButton);

        excludeRowsRadioButton = new JRadioButton();
        excludeRowsRadioButton.setMnemonic(MinerApp.getText("FilterRowsDialog_excludeRowsHotkey").charAt(0));
        excludeRowsRadioButton.setAction(excludeRowsQualifierAction);
        selectExcludeGroup.add(excludeRowsRadioButton);
        
        upperPanel.add(selectRowsRadioButton);
        upperPanel.add(excludeRowsRadioButton);
        
        // Parsing here checks the text as currently typed, without saving it into the node's
        // properties.
        JButton parseButton = new JButton(new AbstractAction("Parse Qualifier") {
                public void actionPerformed(ActionEvent e)
                {
                    tryParsingExpression();
                }
            });
        parseButton.setMnemonic('P');

        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        
        GridBagConstraints constraints = new GridBagConstraints();

        JLabel qualifierLabel = new JLabel(MinerApp.getText("FilterRowsDialog_qualifier"));
        qualifierTextArea = new JTextArea(3,30);
        qualifierLabel.setDisplayedMnemonic(MinerApp.getText("FilterRowsDialog_qualifierHotkey").charAt(0));
        qualifierLabel.setLabelFor(qualifierTextArea);
        qualifierTextArea.setBorder(BorderFactory.createLoweredBevelBorder());  
        JScrollPane scrollPane = new JScrollPane(qualifierTextArea);
        // Fixing the viewport to the text area's preferred size (3 rows by 30 columns) keeps the
        // scroll pane at that size instead of following the content.
        scrollPane.getViewport().setPreferredSize(qualifierTextArea.getPreferredSize());        
        
        constraints.anchor = GridBagConstraints.NORTHWEST;
        centerPanel.add(qualifierLabel, constraints);
        constraints.gridx = 1;
        // Nonzero weights plus BOTH fill let the expression area absorb the extra space as the
        // dialog is resized; the 15-pixel left inset separates it from the label.
        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0,15,0,0);
        constraints.fill = GridBagConstraints.BOTH;
        
        centerPanel.add(scrollPane, constraints);
        
        JPanel middle = new JPanel();
        middle.setLayout(new BoxLayout(middle, BoxLayout.X_AXIS));
        middle.add(Box.createGlue());
        // Glue placed before the button pushes it to the right edge of this row.
        middle.add(parseButton);
        
        // gridx is still 1 from the previous component, so the parse button row sits under the
        // text area, not under the label.
        constraints.gridy = 2;
        constraints.weighty = 0.0;
        constraints.weightx = 1.0;
        constraints.gridheight = 1;
        constraints.insets = new Insets(5,0,5,0);
        constraints.fill = GridBagConstraints.BOTH;
        centerPanel.add(middle, constraints);

        constraints.gridy = 3;
        // Resetting gridx to 0 together with REMAINDER width makes the column information panel
        // span both columns.
        constraints.gridx = 0;
        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(10,0,5,0);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        centerPanel.add(existVarPanel,constraints);

        optionsPanel.add(upperPanel, BorderLayout.NORTH);
        optionsPanel.add(centerPanel, BorderLayout.CENTER);

        return optionsPanel;
    }

    /**
     * Attempt to parse the expression and display errors, if any.
     */
    private void tryParsingExpression()
    {
        String parseErrors = "";
        
        try
        {
            // Working on a clone puts the typed expression into a copy, so the node's stored
            // properties are not changed by a parse check.
            XTProps props = (XTProps)getNodeModel().getXTProps().clone();
            
            props.set(FilterRowsEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, 
                      qualifierTextArea.getText());
            
            // Pushes the current network to the engine first, so the engine-side node resolves the
            // expression against the same network the GUI shows.
            getNodeModel().saveGuiNetworkToEngine();

            // The engine replies with an empty string when the expression parses, otherwise with
            // the formatted error text.
            parseErrors = (String)getNodeModel().sendMessageToEngine("getParseErrors",
                                                                      new Object[] {props});
        }
        catch (Exception ex)
        {
            // The exception text is shown in place of parse errors.
            parseErrors = ex.toString();
        }
        
        // An empty or null result means no errors; when the engine call throws, the exception
        // text is shown instead.
        if (parseErrors == null || parseErrors.equals("")) 
        {
            parseErrors = "No parsing errors found.";
        }
        
        // The result goes in a read-only, 8-row by 30-column area inside a scroll pane, so long
        // error lists can be scrolled.
        JTextArea errorText = new JTextArea(8,30);
        errorText.setText(parseErrors);
        errorText.setEditable(false);

        errorText.setBorder(BorderFactory.createLoweredBevelBorder());
        JScrollPane errorScrollPane= new JScrollPane(errorText);
        errorScrollPane.getViewport().setPreferredSize(errorText.getPreferredSize());
                
        AcceleratorOptionPane.showOKDialog(tabbedPane, errorScrollPane, 
                                           MinerApp.getText("FilterRowsDialog_message_parsingErrors"),
                                           JOptionPane.INFORMATION_MESSAGE);        
    }
  
    private static FilterRowsDialog instance = null;
    
    /**
     * true keeps rows where the qualifier is true; false keeps rows where it is false.
     */
    private boolean rowsQualifier;
    private JRadioButton selectRowsRadioButton;
    private JRadioButton excludeRowsRadioButton;
    private JTextArea qualifierTextArea;
    private ExistingColumnInformationPanel existVarPanel;
    
    // predefined actions
    private AbstractAction selectRowsQualifierAction;
    private AbstractAction excludeRowsQualifierAction;
}
