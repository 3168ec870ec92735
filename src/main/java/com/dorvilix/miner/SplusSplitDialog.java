/*
 * Provides a single shared dialog for editing the qualifier expression of an S-PLUS split node,
 * stored under the engine node's testExpression property. createOptionsPanel builds the text area,
 * the parse button and the column information panel, and restoreProperties and saveProperties need
 * these fields to exist first. restoreProperties copies the stored expression and the metadata of
 * input 0 into these components, and saveProperties writes the text back. The parse button sends a
 * copy of the properties holding the current, unsaved text to the engine's getParseErrors and
 * shows the reply in a message dialog.
 */
package com.dorvilix.miner;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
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
 * The GUI to edit the qualifier expression of the S-PLUS split node.
 */
public class SplusSplitDialog extends NodeDialog {
  // The dialog instance
  private static SplusSplitDialog instance = null;

  // UI Components
  private JTextArea qualifierTextArea;   
  private ExistingColumnInformationPanel existVarPanel;
  private JButton parseButton;

  // Private constructor.
  private SplusSplitDialog() {
    // Keeps the dialog at least 400 by 400 pixels.
    setMinimumSize(new Dimension(400, 400));
  }

  // gets dialog instance (singleton).
  // @return SplusSplitDialog
  public static SplusSplitDialog getInstance() {
    // Created on first request and reused for every split node, so the fields keep the last node's
    // values until restoreProperties refills them.
    if (instance == null) {
      instance = new SplusSplitDialog();
    }
    return instance;
  }

  // Restore properties from current model.
  public void restoreProperties() {
    super.restoreProperties();

    // properties
    XTProps props = getNodeModel().getXTProps();
    // An empty default makes a new node open with an empty text area.
    qualifierTextArea.setText(props.getValue(
      SplusSplitEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG, ""));

    try {
      // An exception here leaves the panel as it was and does not stop the rest of the restore.
      existVarPanel.restoreProperties(getNodeModel().getInputMetaData(0));
    }
    catch (Exception ex) {
      // this is OK - just means no input columns props connected yet.
    }

    // parse button - only active when S-PLUS license exists and engine isn't running.
    parseButton.setEnabled(MinerApp.isSplusLicensed() && (!MinerApp.isRunning()));
  }

  // Save properties to current model.
  public void saveProperties() throws DialogException {
    super.saveProperties();

    // properties
    XTProps props = getNodeModel().getXTProps();
    // The raw text is saved unchanged, newlines included.
    props.set(SplusSplitEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG,
      qualifierTextArea.getText());
  }

  // Create options panel.
  public JPanel createOptionsPanel() {
    existVarPanel = new ExistingColumnInformationPanel(
      false, 400, 100, 2);
    
    // Create and set up the top panel
    JPanel centerPanel = new JPanel(new GridBagLayout());
    centerPanel.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options")), 
      BorderFactory.createEmptyBorder(5,5,5,5)));
    
    JLabel qualifierLabel = new JLabel(MinerApp.getText("SplusSplitDialog_qualifier"));
    // Sized to 7 rows by 40 columns; the scroll pane below starts at this preferred size.
    this.qualifierTextArea = new JTextArea(7, 40);
    qualifierLabel.setDisplayedMnemonic('q');
    qualifierLabel.setLabelFor(qualifierTextArea);
    qualifierTextArea.setBorder(BorderFactory.createLoweredBevelBorder());
    JScrollPane scrollPane = new JScrollPane(qualifierTextArea);
    // Without this, the viewport would not start at the text area's 7 by 40 size.
    scrollPane.getViewport().setPreferredSize(qualifierTextArea.getPreferredSize());

    parseButton = new JButton(new AbstractAction(
      "Parse Qualifier") {
      public void actionPerformed(ActionEvent e) {
        tryParsingExpression();
      }
    });
    parseButton.setMnemonic('P');

    // One constraints object is reused for every add; this works because GridBagLayout copies the
    // constraints when a component is added.
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    centerPanel.add(qualifierLabel, constraints);
    constraints.gridx = 1;
    constraints.weighty = 1.0;
    constraints.weightx = 1.0;
    // The 15-pixel left inset separates the text area from its label.
    constraints.insets = new Insets(0,15,0,0);
    constraints.fill = GridBagConstraints.BOTH;
    centerPanel.add(scrollPane, constraints);
    
    JPanel middle = new JPanel();
    middle.setLayout(new BoxLayout(middle, BoxLayout.X_AXIS));
    middle.add(Box.createGlue());
    middle.add(parseButton);
    // The parse button row spans the remaining columns, and glue pushes the button to the right
    // edge.
    constraints.gridy = 2;
    constraints.weighty = 0;
    constraints.insets = new Insets(5,0,5,0);
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    
    centerPanel.add(middle, constraints);

    // Define constraints
    constraints.gridy = 3;
    constraints.gridx = 0;
    constraints.weightx = 1.0;
    // A vertical weight of 2.0 against the text area's 1.0 gives the column panel twice its share
    // of extra height.
    constraints.weighty = 2.0;
    constraints.insets = new Insets(5,0,5,0);
    constraints.fill = GridBagConstraints.BOTH;
    centerPanel.add(existVarPanel, constraints);

    return centerPanel;
  }

  // Try parsing the expression in the qualifier text area, and pop up a dialog
  // based on results.
  private void tryParsingExpression() {
    String parseErrors = "";

    try {
      // A clone is tested so the node's stored properties keep their old expression until the
      // dialog is saved.
      XTProps props = (XTProps) getNodeModel().getXTProps().clone();
      props.set(SplusSplitEngineNode.TEST_EXPRESSION_ATTRIBUTE_TAG,
        this.qualifierTextArea.getText());
      // The GUI network is saved to the engine first, so the message reaches an engine node that
      // matches the current network.
      getNodeModel().saveGuiNetworkToEngine();
      parseErrors = (String) getNodeModel().sendMessageToEngine("getParseErrors",
        new Object[]{props});
    }
    catch (Exception x) {
      // Any failure is turned into text and shown in the same dialog instead of propagating.
      parseErrors = "Unable to check the expression: " + x;
    }

    // A null or empty reply means the expression parsed, so a positive message is shown.
    if ((parseErrors == null) || (parseErrors.equals(""))) {
      parseErrors = "No parsing errors found.";
    }

    JTextArea errorText = new JTextArea(8, 30);
    errorText.setText(parseErrors);
    errorText.setEditable(false);
    errorText.setBorder(BorderFactory.createLoweredBevelBorder());
    JScrollPane errorScrollPane = new JScrollPane(errorText);
    errorScrollPane.getViewport().setPreferredSize(errorText.getPreferredSize());
    // The dialog is parented on the tabbed pane so it appears over this dialog.
    AcceleratorOptionPane.showOKDialog(this.tabbedPane, 
      errorScrollPane, MinerApp.getText("SplusSplitDialog_msg_parsingErrors"),
      JOptionPane.INFORMATION_MESSAGE);
  }
}
