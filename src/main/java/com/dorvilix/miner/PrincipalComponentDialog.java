/*
 * Builds and runs the one shared options dialog for principal component nodes. The options tab
 * holds a column selector plus weights, percent-of-variation and correlations controls, and a
 * second tab holds the prediction panel. createOptionsPanel and createOtherTabs are the only
 * places that build these widgets, so they must run before restoreProperties or saveProperties,
 * which use the widgets without null checks. restoreProperties copies the node model's properties
 * into the widgets, and saveProperties checks them and writes them back. The columnsRestored flag
 * links the two calls, so a weight column is written only when the list was filled from input
 * metadata.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 *  Dialog box used by the user to set the principal component options.
 *
 */
public class PrincipalComponentDialog extends NodeDialog
{
   /*
    *   Attributes
    */

   private SelectColumnsPanel  selectColumnsPanel;

   private PredictionPanel     predictionPanel;

   private JTextField          percentVarExplainedTextField;

   private JComboBox           weightsComboBox;

   private JCheckBox           correlationsCheckBox;

   // true when the weights list was filled from the input metadata on the last restore
   private boolean             columnsRestored = false;

   /**
    * Created lazily by getInstance and reused for every principal component node, so every field
    * holds whatever the last node loaded until restoreProperties runs again.
    */
   private static              PrincipalComponentDialog instance = null;
   
   /**
    * Kept as a string but parsed with Integer.parseInt by the engine node as its fallback, so it
    * must stay a valid integer.
    */
   public static final String  percentVarExplainedDefault = "90";

   /*
    *   Constructor
    */

   private PrincipalComponentDialog()
   {
      // The minimum matches the starting size, so the user can enlarge the dialog but not shrink
      // the options grid below its first layout.
      setSize(475, 425);
      setMinimumSize(new Dimension(475, 425));
      setResizable(true);
   }

   public static PrincipalComponentDialog getInstance()
   {
      if (instance == null)
      {
         instance = new PrincipalComponentDialog();
      }
      return instance;
   }

   /*
    *   Public methods
    */

   public void restoreProperties()
   {
		super.restoreProperties();
      selectColumnsPanel.restoreProperties(getNodeModel());
      // The 3 must match the value passed to predictionPanel.saveProperties, or the restored and
      // saved prediction settings would disagree.
      predictionPanel.restoreProperties(getNodeModel(), 3);
      XTProps props = getNodeModel().getXTProps();
      XTMetaData metaData = null;
      // If the input metadata cannot be read, an error box is shown and the weights list stays
      // empty; its stored column is kept on save, and the percent field and checkbox are restored.
      try
      {
         metaData = getNodeModel().getInputMetaData(0);
      }
      catch (Exception e)
      {
         AcceleratorOptionPane.showOKDialog(
            this, 
            MinerApp.getText("NodeDialog_cannotRestoreProperties"),
            MinerApp.getText("NodeDialog_propertiesNotRestored"),
            JOptionPane.ERROR_MESSAGE);

         e.printStackTrace();
      }
      columnsRestored = (metaData != null);

      weightsComboBox.removeAllItems();
      // The empty first entry stands for no weight column and matches the "" default used when
      // reading the stored value.
      weightsComboBox.addItem("");
      Vector columnNames = columnsRestored ? metaData.getColumnNames() : new Vector();
      for (int i = 0, n = columnNames.size(); i < n; i++)
      {
         String cName = (String) columnNames.get(i);
         // Only continuous columns are offered as weights. When the metadata could not be read,
         // columnNames is empty, so metaData is never dereferenced here.
         if (metaData.isContinuousColumn(cName))
         {
            weightsComboBox.addItem(cName);
         }
      }
      String value = props.getValue(
         "weightedColumn",
         "");
      // On a non-editable JComboBox, a stored name that is no longer in the list is ignored, and
      // the empty entry stays selected.
      weightsComboBox.setSelectedItem(value);

      value = props.getValue(
         PrincipalComponentEngineNode.PERCENT_VARIATION_EXPLAINED_ATTRIBUTE_TAG,
         percentVarExplainedDefault);
      percentVarExplainedTextField.setText(value);
      // Defaults to true, the same default the engine node uses when it builds the model.
      correlationsCheckBox.setSelected(props.getBoolean(CorrelationsEngineNode.CORRELATIONS_ATTRIBUTE_TAG, true));
   }

   public void saveProperties() throws DialogException
   {
      super.saveProperties();
      // This stays the default unless the text parses as an integer in range. For example, an
      // empty or non-numeric field saves "90".
      String percent = percentVarExplainedDefault;
      // A value that is not a number falls back to the default
      try
      {
         int i;
         String test = percentVarExplainedTextField.getText();
         i = Integer.parseInt(test);
         // A value of 0 or 150 throws DialogException before any of this dialog's properties are
         // written, although super.saveProperties has already run.
         if (i <= 0 || i > 100)
         {
            String msg = 
               MinerApp.getText(
                  "PrincipalComponentsDialog_percentVariationExplained") + 
               " value must be between 0 and 100.";
            throw new DialogException(msg);
         }
         percent = test;
      }
      catch (NumberFormatException e)
      {
         e.printStackTrace();
      }
      selectColumnsPanel.saveProperties(getNodeModel());
      predictionPanel.saveProperties(getNodeModel(), 3);
      XTProps props = getNodeModel().getXTProps();

      //Save weights
      if (columnsRestored)
         props.set(
            "weightedColumn",
            (String) weightsComboBox.getSelectedItem());

      // Written as the validated string, not the raw field text.
      props.set(
         PrincipalComponentEngineNode.PERCENT_VARIATION_EXPLAINED_ATTRIBUTE_TAG,
         percent);
      // Shows the value actually saved, so a field that fell back to the default displays "90".
      percentVarExplainedTextField.setText(percent);
      
      props.set(CorrelationsEngineNode.CORRELATIONS_ATTRIBUTE_TAG, correlationsCheckBox.isSelected());
   }

   public JPanel createOptionsPanel()
   {
      JPanel panel = new JPanel(new BorderLayout());

      // The selected columns are stored as "featureVariables" sub-properties, the key the engine
      // node and node model read. String and blob columns are excluded as candidates.
      selectColumnsPanel = new SelectColumnsPanel(
         okAction,
         "featureVariables");
      selectColumnsPanel.setExcludedColumnType(
         XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
      selectColumnsPanel.setExcludedColumnType(
         XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG);
      panel.add(selectColumnsPanel, BorderLayout.CENTER);

      JPanel optionsPanel = new JPanel();
      optionsPanel.setLayout(new GridBagLayout());
	  optionsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("RegressionDialog_options")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

       percentVarExplainedTextField = new JTextField(10);
       percentVarExplainedTextField.setDocument(new InputIntegerDoc());
       JLabel varExplainedLabel = new JLabel(
         MinerApp.getText(
            "PrincipalComponentsDialog_percentVariationExplained"));
       varExplainedLabel.setDisplayedMnemonic(
         MinerApp.getText("PrincipalComponentsDialog_percentVariationExplainedHotkey").charAt(0));
       varExplainedLabel.setLabelFor(percentVarExplainedTextField);

       JLabel weightsLabel = new JLabel(MinerApp.getText("RegressionDialog_weights"));
       weightsComboBox = new JComboBox();
       weightsLabel.setDisplayedMnemonic('w');
       weightsLabel.setLabelFor(weightsComboBox);
       // Gives the combo box the text field's width so both value widgets line up in column 1.
       weightsComboBox.setPreferredSize(percentVarExplainedTextField.getPreferredSize());
       
       correlationsCheckBox = new JCheckBox(MinerApp.getText("PrincipalComponentsDialog_useCorrelations"));
       correlationsCheckBox.setMnemonic(MinerApp.getText("PrincipalComponentsDialog_useCorrelationsHotkey").charAt(0));

       // Row 0 holds the weights label and combo box. Row 1 holds the percent label, the text
       // field and, in column 2, the correlations checkbox. A 20-pixel left inset separates each
       // value widget from its label.
       GridBagConstraints constraints = new GridBagConstraints();
       constraints.anchor = GridBagConstraints.NORTHWEST;

       constraints.gridy = 0;
       constraints.gridx = 0;
       optionsPanel.add(weightsLabel, constraints);
       constraints.gridx = 1;
       constraints.insets = new Insets(0, 20, 0, 0);
       constraints.weightx = 1.0;
       optionsPanel.add(weightsComboBox, constraints);
       constraints.gridy = 1;
       constraints.gridx = 0;
       constraints.weightx = 0.0;
       constraints.insets = new Insets(0, 0, 0, 0);
       optionsPanel.add(varExplainedLabel, constraints);
       constraints.gridy = 1;
       constraints.gridx = 1;
       constraints.insets = new Insets(0, 20, 0, 0);
       constraints.weightx = 1.0;
       optionsPanel.add(percentVarExplainedTextField, constraints);
       constraints.gridy = 1;
       constraints.gridx = 2;
       constraints.weightx = 1.0;
       constraints.insets = new Insets(0, 0, 0, 0);
       optionsPanel.add(correlationsCheckBox, constraints);
       
       panel.add(optionsPanel, BorderLayout.SOUTH);
       
      return panel;
   }


   /**
    * Builds predictionPanel, which restoreProperties and saveProperties use, so it must be called
    * before either of them.
    */
   public Vector createOtherTabs()
   {
      Vector panels = new Vector();

      predictionPanel = new PredictionPanel();

      panels.add(predictionPanel);

      return panels;
   }
}
