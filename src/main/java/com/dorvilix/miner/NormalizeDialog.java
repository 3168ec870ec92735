/*
 * Property dialog for the normalize step: a column picker plus two radio groups choosing how each
 * selected column is centered (none, mean or median) and scaled (none, range or standard
 * deviation), and an integer field used only with median centering. createOptionsPanel builds the
 * column panel and getOptionsPanel builds the radio buttons and field, so they must run before
 * restoreProperties, saveProperties or enableKVal, which dereference them. restoreProperties
 * copies the node model's XTProps into the widgets and saveProperties copies them back. The
 * position of each radio button in its array is what maps it to the tag stored under the center or
 * scale key. getInstance hands out one shared dialog object.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class NormalizeDialog extends NodeDialog {

    private SelectColumnsPanel selectColumnsPanel;

    /**
     * Creates the dialog on the first call and returns that same object on every later call, so
     * widget state carries over between uses until restoreProperties reloads it.
     */
    public static NormalizeDialog getInstance() {
        if (instance == null) {
            instance = new NormalizeDialog();
        }
        return instance;
    }

    private NormalizeDialog() {
        setResizable(true);
        setSize(500, 450);
        // The minimum equals the initial size, so the dialog can be enlarged but never shrunk
        // below 500 by 450.
        setMinimumSize(new Dimension (500, 450));
    }//NormalizeDialog()

    public void restoreProperties() {
        super.restoreProperties();

        selectColumnsPanel.restoreProperties(getNodeModel());
        
        // load center
        XTProps props = getNodeModel().getXTProps();
        // A missing center key falls back to the mean tag; a stored value matching none of
        // centerTypes leaves the earlier selection untouched, since only a match calls
        // setSelected.
        String centerMethod = props.getValue(NormalizeEngineNode.CENTER_METHOD_ATTRIBUTE_TAG, NormalizeEngineNode.CENTER_METHOD_DEFAULT);
        for(int i=0; i<centerTypes.length; i++) {
            if(centerMethod.equals(centerTypes[i])) {
                centerRadioButtons[i].setSelected(true);
                break;
            }
        }
        
        // load scale
        String scaleMethod = props.getValue(NormalizeEngineNode.SCALE_ATTRIBUTE_TAG, NormalizeEngineNode.SCALE_METHOD_DEFAULT);
        // Same lookup for scale, falling back to the standard deviation tag.
        for(int i=0; i<scaleTypes.length; i++) {
            if(scaleMethod.equals(scaleTypes[i])) {
                scaleRadioButtons[i].setSelected(true);
                break;
            }
        }
        
        // kVal
        m_kValTextField.setText(props.getValue(NormalizeEngineNode.K_VALUE_ATTRIBUTE_TAG, Integer.toString(NormalizeEngineNode.DEFAULT_K_VALUE)));

        // setSelected does not fire an ActionEvent, so the listeners added in getOptionsPanel
        // don't run during the restore; this call brings the text field's enabled state in line
        // with the restored center choice.
        enableKVal();		
    }
    
    public void saveProperties() throws DialogException {
        super.saveProperties();
        
        selectColumnsPanel.saveProperties(getNodeModel());
        
        // save center
        XTProps props = getNodeModel().getXTProps();
        // Writes the tag of the selected button; if no button in a group is selected, the key
        // keeps its earlier value.
        for(int i=0; i<centerRadioButtons.length; i++) {
            if(centerRadioButtons[i].isSelected()) {
                props.set(NormalizeEngineNode.CENTER_METHOD_ATTRIBUTE_TAG, centerTypes[i]);
            }
        }
        
        // save scale
        for(int i=0; i<scaleRadioButtons.length; i++) {
            if(scaleRadioButtons[i].isSelected()) {
                props.set(NormalizeEngineNode.SCALE_ATTRIBUTE_TAG, scaleTypes[i]);
            }
        }	
        
        // kval
        String kValue = m_kValTextField.getText();
        // An empty field writes nothing, leaving any earlier k value in place; the engine reads
        // the key back with getInt and a default of 100.
        if (kValue.length() > 0){
            props.set(NormalizeEngineNode.K_VALUE_ATTRIBUTE_TAG, kValue);
        }
    }
    
    public JPanel createOptionsPanel() {
        // This is the only place selectColumnsPanel is assigned, so restoring or saving before
        // this runs would fail.
        selectColumnsPanel = new SelectColumnsPanel(okAction);
        selectColumnsPanel.setExcludedColumnType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
        selectColumnsPanel.setExcludedColumnType(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG);
        selectColumnsPanel.setExcludedColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
        selectColumnsPanel.setExcludedColumnType(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG);

        JPanel panel = new JPanel(new BorderLayout());

        panel.add(selectColumnsPanel, BorderLayout.CENTER);
        // The column picker in CENTER takes the remaining space, while the center and scale groups
        // sit at their preferred height along the bottom.
        panel.add(getOptionsPanel(), BorderLayout.SOUTH);

        return panel;
    }
    
    /**
     * Enable the text box of median if it is selected; otherwise disable.
     */
    private void enableKVal() {
        // Index 2 is the median button, matching MEDIAN_ATTRIBUTE_TAG at index 2 of centerTypes,
        // so the two orders must stay aligned. For example, choosing mean leaves index 2
        // unselected, so the field becomes disabled and read-only.
        boolean enabled = centerRadioButtons[2].isSelected();
        m_kValTextField.setEnabled(enabled);
        m_kValTextField.setEditable(enabled);
    }	
    /**
     * Creates a JPanel with the center and scale radio button groups.
     */
    private JPanel getOptionsPanel() {
        // center buttons
        ButtonGroup centerGroup = new ButtonGroup();
        // Filled in the same order as centerTypes (none, mean, median), since restore and save
        // match buttons to tags by index.
        centerRadioButtons = new JRadioButton[3];
        // none
        JRadioButton noneRadioButton = new JRadioButton(MinerApp.getText("NormalizeDialog_none"));
        // The mnemonic is the first character of the looked-up hotkey text.
        noneRadioButton.setMnemonic(MinerApp.getText("NormalizeDialog_noneHotkey").charAt(0));
        centerGroup.add(noneRadioButton);
        centerRadioButtons[0] = noneRadioButton;
        // mean
        JRadioButton meanRadioButton = new JRadioButton(MinerApp.getText("NormalizeDialog_mean"));
        meanRadioButton.setMnemonic(MinerApp.getText("NormalizeDialog_meanHotkey").charAt(0));
        centerGroup.add(meanRadioButton);
        centerRadioButtons[1] = meanRadioButton;
        // median
        JRadioButton medianRadioButton = new JRadioButton(MinerApp.getText("NormalizeDialog_median"));
        medianRadioButton.setMnemonic(MinerApp.getText("NormalizeDialog_medianHotkey").charAt(0));
        centerGroup.add(medianRadioButton);
        centerRadioButtons[2] = medianRadioButton;
        // median text box
        m_kValTextField = new JTextField(10);
        m_kValTextField.setDocument(new InputIntegerDoc());	
        JLabel kValLabel = new JLabel(MinerApp.getText("NormalizeDialog_kValue"));
        kValLabel.setDisplayedMnemonic(MinerApp.getText("NormalizeDialog_kValueHotkey").charAt(0));
        kValLabel.setLabelFor(m_kValTextField);
        // action
        for(int i=0; i<centerRadioButtons.length; i++) {
            centerRadioButtons[i].addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            enableKVal();
                        }
                    }
            );
        }
        // gridbag layout
        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(MinerApp.getText("NormalizeDialog_center")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weighty = 0;
        gbc.weightx = 0;
        centerPanel.add(noneRadioButton, gbc);
        gbc.gridy++;
        centerPanel.add(meanRadioButton, gbc);
        gbc.gridy++;
        centerPanel.add(medianRadioButton, gbc);
        gbc.gridy++;
        // weighty 1 on the last row takes all spare height, keeping the radio buttons at the top;
        // the 25-pixel left inset indents the label under them.
        gbc.weighty = 1;
        gbc.insets = new Insets(0,25,0,0);
        centerPanel.add(kValLabel, gbc);
        gbc.gridx++;
        // weightx 1 hands all spare width to the text field's column, while column 0 keeps its
        // preferred width; the insets are reset so the field is not indented.
        gbc.weightx = 1;
        gbc.insets = new Insets(0,0,0,0);
        centerPanel.add(m_kValTextField, gbc);

        // scale buttons
        JPanel scalePanel = new JPanel(new GridBagLayout());
        // BoxLayout replaces the GridBagLayout passed to the constructor, stacking the scale
        // buttons vertically.
        scalePanel.setLayout(new BoxLayout(scalePanel, BoxLayout.Y_AXIS));

        scalePanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(MinerApp.getText("NormalizeDialog_scale")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));
        ButtonGroup scaleGroup = new ButtonGroup();
        // Filled in the same order as scaleTypes (none, range, standard deviation) for the index
        // matching in restore and save.
        scaleRadioButtons = new JRadioButton[3];
        // none
        JRadioButton scaleNoneRadioButton = new JRadioButton(MinerApp.getText("NormalizeDialog_none"));
        scaleNoneRadioButton.setMnemonic(MinerApp.getText("NormalizeDialog_scaleNoneHotkey").charAt(0));
        scaleGroup.add(scaleNoneRadioButton);
        scaleRadioButtons[0] = scaleNoneRadioButton;
        // range
        JRadioButton rangeRadioButton = new JRadioButton(MinerApp.getText("NormalizeDialog_range"));
        rangeRadioButton.setMnemonic(MinerApp.getText("NormalizeDialog_rangeHotkey").charAt(0));
        scaleGroup.add(rangeRadioButton);
        scaleRadioButtons[1] = rangeRadioButton;
        // standard deviation
        JRadioButton stdDevRadioButton = new JRadioButton(MinerApp.getText("NormalizeDialog_stdDev"));
        // This mnemonic is fixed in code rather than read from the text resources like the others.
        stdDevRadioButton.setMnemonic('t');
        scaleGroup.add(stdDevRadioButton);
        scaleRadioButtons[2] = stdDevRadioButton;

        scalePanel.add(scaleNoneRadioButton);
        scalePanel.add(rangeRadioButton);
        scalePanel.add(stdDevRadioButton);
        // Glue absorbs extra height so the three buttons stay together at the top.
        scalePanel.add(Box.createGlue());

        // results
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        // GridLayout(1, 2) replaces the GridBagLayout and gives the center and scale boxes equal
        // width side by side.
        optionsPanel.setLayout(new GridLayout(1, 2));
        optionsPanel.add(centerPanel);
        optionsPanel.add(scalePanel);

        return optionsPanel;
    }		

    /**
     * String representation of center types
     */
    private String []centerTypes = {NormalizeEngineNode.NONE_ATTRIBUTE_TAG, 
    NormalizeEngineNode.MEAN_ATTRIBUTE_TAG,
    NormalizeEngineNode.MEDIAN_ATTRIBUTE_TAG};
    /**
     * String representation of scale types
     */
    private String []scaleTypes = {NormalizeEngineNode.NONE_ATTRIBUTE_TAG, 
    NormalizeEngineNode.RANGE_ATTRIBUTE_TAG,
    NormalizeEngineNode.STD_DEV_ATTRIBUTE_TAG};

    /**
     * Parallel to centerTypes and scaleTypes: index i of a button array stands for tag i of the
     * matching string array.
     */
    private JRadioButton []centerRadioButtons;
    private JRadioButton []scaleRadioButtons;

    /**
     * Enabled and editable only while median centering is selected.
     */
    private JTextField m_kValTextField;
    private static NormalizeDialog instance = null;
}//end class NormalizeDialog
