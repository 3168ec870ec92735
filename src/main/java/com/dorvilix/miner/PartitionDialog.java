/*
 * Edits the train, test and validation shares of a partition node as whole-number percentages,
 * while the node stores them as fractions. restoreProperties multiplies the stored fractions by
 * 100 and rounds them into the fields. saveProperties parses the train and test entries, divides
 * them by 100 and derives validation as the remainder. A document listener on the train and test
 * fields keeps the read-only validation field showing 100 minus their sum as the user types.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

//-----------------------------
// CLASS(NON ENGINE): Dialog to set percent of sample
//-----------------------------
public class PartitionDialog extends NodeDialog
{
  private JTextField trainTextField;
  private JTextField testTextField;
  private JTextField validateTextField;

  /**
   * Created on the first getInstance call and returned by every later call, so the same dialog and
   * text fields serve every partition node.
   */
  private static PartitionDialog instance = null;

  public static PartitionDialog getInstance() {
    if (instance == null)
      instance = new PartitionDialog();

    return instance;
  }

  private PartitionDialog() {
    super();
    // Packing comes before the minimum size is set, so the packed size is then raised to at least
    // 400 by 400.
    this.pack();
    this.setMinimumSize(new Dimension(400,400));
  }
  //------------------------------------------------------------------------
  // Display the seed panel for the random number generator.
  //------------------------------------------------------------------------
  public boolean displaySeedPanel() {
    return true;
  }
  public void restoreProperties() {
    super.restoreProperties();

    XTProps props = getNodeModel().getXTProps();

    // Each fraction becomes a rounded percent, e.g. 0.7 gives 70 and 0.333 gives 33; defaults are
    // 0.7, 0.3 and 0.0.
    String train =
      Integer.toString((int) Math.round
              (props.getDouble(PartitionEngineNode.TRAIN_SIZE_ATTRIBUTE_TAG, 0.7) * 100));
    String test =
      Integer.toString((int) Math.round
              (props.getDouble(PartitionEngineNode.TEST_SIZE_ATTRIBUTE_TAG, 0.3) * 100));
    String valid =
      Integer.toString((int) Math.round
              (props.getDouble(PartitionEngineNode.VALID_SIZE_ATTRIBUTE_TAG, 0.0) * 100));

    // Setting the train and test text fires the listener, which recomputes the validation field;
    // that field is set last so the stored value is what stays shown.
    trainTextField.setText(train);
    testTextField.setText(test);
    validateTextField.setText(valid);
  }

  public void saveProperties() throws NodeDialog.DialogException {
    super.saveProperties();

    XTProps props = getNodeModel().getXTProps();

    double train;
    try {
      // Any parse failure, including an empty field, becomes a DialogException; train is stored
      // before test is parsed, so a bad test entry leaves the new train value stored.
      train = Double.parseDouble(trainTextField.getText());
      props.set(PartitionEngineNode.TRAIN_SIZE_ATTRIBUTE_TAG, Double.toString(train / 100));
    } catch (Exception e) {
      throw new DialogException("Training percent must be between 0 and 100.");
    }
    double test;
    try {
      test = Double.parseDouble(testTextField.getText());
      props.set(PartitionEngineNode.TEST_SIZE_ATTRIBUTE_TAG, Double.toString(test / 100));
    } catch (Exception e) {
      throw new DialogException("Testing percent must be between 0 and 100.");
    }
    // Only a sum above 100 is rejected; any smaller sum leaves the rest to validation, e.g. 60 and
    // 25 give 15, stored as 0.15.
    double total = test + train;
    if (total > 100.0)
      throw new DialogException("The total percentage must be equal to 100%.");

    double valid = 100.0 - total;
    props.set(PartitionEngineNode.VALID_SIZE_ATTRIBUTE_TAG, Double.toString(valid / 100));
  }

   public JPanel createOptionsPanel() {
    JPanel optionsPanel = new JPanel(new BorderLayout());
    optionsPanel.add(getPercentagePanel(), BorderLayout.NORTH);
    return optionsPanel;
  }
  private JPanel getPercentagePanel() {
    JPanel percentagesPanel = new JPanel(new GridBagLayout());
    percentagesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("PartitionDialog_percentages")),
                                                                  BorderFactory.createEmptyBorder(5,5,5,5)));
    JLabel trainLabel = new JLabel(MinerApp.getText("PartitionDialog_train"));
    trainTextField = new JTextField(11);
    trainLabel.setDisplayedMnemonic(MinerApp.getText("PartitionDialog_trainHotkey").charAt(0));
    trainLabel.setLabelFor(trainTextField);
    // The integer-only document is installed before the listener is added, because setDocument
    // replaces the document the listener must be attached to.
    trainTextField.setDocument(new InputIntegerDoc());
    trainTextField.getDocument().addDocumentListener(new MyDocumentListener());

    JLabel testLabel = new JLabel(MinerApp.getText("PartitionDialog_test"));
    testTextField = new JTextField(11);
    testLabel.setDisplayedMnemonic(MinerApp.getText("PartitionDialog_testHotkey").charAt(0));
    testLabel.setLabelFor(testTextField);
    testTextField.setDocument(new InputIntegerDoc());
    testTextField.getDocument().addDocumentListener(new MyDocumentListener());

    JLabel validateLabel = new JLabel(MinerApp.getText("PartitionDialog_validate"));
    validateTextField = new JTextField(11);
    validateLabel.setDisplayedMnemonic(MinerApp.getText("PartitionDialog_validateHotkey").charAt(0));
    validateLabel.setLabelFor(validateTextField);
    // Validation gets no listener; its text is only ever set by code, in restoreProperties and the
    // listener.
    validateTextField.setDocument(new InputIntegerDoc());

    //----------------------------
    // configure the validate text field so it is grayed out and can't be modified by user:
    //----------------------------
    validateTextField.setOpaque(false);
    validateTextField.setEditable(false);
    validateTextField.setBorder(null);

    GridBagConstraints constraints = new GridBagConstraints();
    // Labels sit in column 0 and fields in column 1, 115 pixels in; weighty on the last row pushes
    // all three rows to the top.
    constraints.anchor = GridBagConstraints.NORTHWEST;
    percentagesPanel.add(trainLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.insets = new Insets(0,115,0,0);
    percentagesPanel.add(trainTextField, constraints);

    constraints.gridy = 1;
    constraints.gridx = 0;
    constraints.weightx = 0;
    constraints.insets = new Insets(0,0,0,0);
    percentagesPanel.add(testLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.insets = new Insets(0,115,0,0);
    percentagesPanel.add(testTextField, constraints);

    constraints.gridy = 2;
    constraints.gridx = 0;
    constraints.weightx = 0;
    constraints.insets = new Insets(0,0,0,0);
    percentagesPanel.add(validateLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.insets = new Insets(0,115,0,0);
    percentagesPanel.add(validateTextField, constraints);

    return percentagesPanel;
  }
  /**
   * Each of the train and test fields gets its own instance, and all instances recompute the same
   * validation field.
   */
  private class MyDocumentListener implements DocumentListener {
    public void insertUpdate(DocumentEvent e) {
      update(e);
    }

    public void removeUpdate(DocumentEvent e) {
      update(e);
    }

    /**
     * Attribute-only changes do not alter the text, so they leave the validation field alone.
     */
    public void changedUpdate(DocumentEvent e) {
    }

    private void update(DocumentEvent e) {
      try {
        int train, test;
        Document doc = e.getDocument();
        // The field that fired is found by comparing documents; the other field's text is read
        // directly, and an empty one counts as 0.
        if (doc == testTextField.getDocument()) {
          // If the edited field is now empty, parseInt throws, the exception is printed below, and
          // the validation field keeps its previous text.
          test = Integer.parseInt(doc.getText(0, doc.getLength()));
          String str = trainTextField.getText();
          if (str.length() != 0)
            train = Integer.parseInt(str);
          else
            train = 0;
        } else {
          train = Integer.parseInt(doc.getText(0, doc.getLength()));
          String str = testTextField.getText();
          if (str.length() != 0)
            test = Integer.parseInt(str);
          else
            test = 0;
        }
        // For example, train 70 and test 20 show 10, while train 70 and test 30 give 0 and blank
        // the field.
        int valid = 100 - (test + train);
        if (valid > 0)
          validateTextField.setText(Integer.toString(valid));
        else
          validateTextField.setText("");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
