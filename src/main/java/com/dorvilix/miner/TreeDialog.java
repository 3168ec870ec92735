/*
 * A single shared Swing dialog, built on NodeDialog, that edits the settings of a decision tree
 * model node for regression or classification trees. createOptionsPanel builds the column roles
 * panel and the single/ensemble method choice, and createOtherTabs builds the growth, single-tree,
 * ensemble and prediction panels. restoreProperties copies the model's XTProps into the widgets,
 * using a default for each missing key, and saveProperties writes the widget text back as strings.
 * The method actions enable one option panel, disable the other and copy that panel's row limit
 * into the inherited chunk field. Focus listeners keep that field and the pruning buttons in step
 * with what the user types. The cross-validation k decides whether pruning can be chosen, and
 * treeType decides the dependent attribute type and whether splitting criteria apply.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 *
 * Generic helper class for dialogs to create tree models.
 *
 */

public class TreeDialog extends NodeDialog
{
   //-------------------------------------------------------------------------
   // Constructs a decision tree dialog window.
   //-------------------------------------------------------------------------
   
   /**
    *  Gets a unique instance of the dialog window. This should be the only way
    *  that TreeDialog is created/obtained as it implements the singleton
    *  pattern.
    */
   public static TreeDialog getInstance()
   {
      // Created on the first request. Every later call returns the same dialog, so its widgets and
      // their state carry over from one use to the next.
      if (instance == null)
      {
         instance = new TreeDialog();
      }
      return instance;
   }
   
   /**
    * Private so that instances come only from getInstance.
    */
   private TreeDialog()
   {
      setSize(510, 550);
      
      // The minimum size keeps the tabbed option panels readable when the user shrinks the
      // resizable window.
      setMinimumSize(new Dimension(475,500));
      
      setResizable(true);
      
      // The inherited chunk controls are disabled so the chunk size changes only through this
      // class: the method actions and the row field focus listeners write chunkTextField.
      chunkTextField.setEnabled(false);
      for (int i=0; i<chunkButtons.length; i++)
      {
         chunkButtons[i].setEnabled(false);
      }
   }
   
   // Override default methods
   //-----------------------------------
   
   /**
    *  Shows the dialog window for a specific decision tree model.
    */
   public void show(ActivityNodeModel newModel, int newTreeType)
   {
      // A null model is ignored: treeType, the panels and the selected chunk button all stay as
      // they were.
      if (newModel != null)
      {
         // Stored before show(newModel) so that restoreProperties and saveProperties, which both
         // branch on treeType, see the new type if they run during that call.
         treeType = newTreeType;
         
         show(newModel);
         
         // generic defaults
         // -----------------------------------
         chunkButtons[1].setSelected(true);
         
         // Only CLASSIFICATION_TREE gets a categorical dependent and the gini/entropy choice. Any
         // other treeType value is handled as regression: the dependent becomes continuous and the
         // splitting controls are greyed out.
         if ( treeType == CLASSIFICATION_TREE )
         {
            setRolesPanel.changeDependentType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
            for(int i=0; i<splittingRadioButtons.length; i++)
            {
               splittingRadioButtons[i].setEnabled(true);
            }
            splittingCriteriaLabel.setEnabled(true);
            
         }
         else
         {
            setRolesPanel.changeDependentType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
            for(int i=0; i<splittingRadioButtons.length; i++)
            {
               splittingRadioButtons[i].setEnabled(false);
            }
            splittingCriteriaLabel.setEnabled(false);
         }
         
      }
      
      
   }
   
   /**
    * Returns true for every model and tree type.
    */
   public boolean displaySeedPanel()
   {
      return true;
   }
   
   
   /**
    * Runs the base restore first, then the role and prediction panels, then the tree fields. Each
    * props.getValue call supplies the default used when the key is absent, for example min.size
    * 10, min.cut 5, max.rows 10000 and cp 0.001.
    */
   public void restoreProperties()
   {
      super.restoreProperties();
      
      // The prediction panel needs treeType to restore the right settings, so treeType must
      // already be set by show.
      setRolesPanel.restoreProperties(getNodeModel());
      predictionPanel.restoreProperties(getNodeModel(), treeType);
      
      XTProps props = getNodeModel().getXTProps();
      
      beforeSplitTextField.setText(props.getValue("min.size", Integer.toString(10)));
      afterSplitTextField.setText(props.getValue("min.cut", Integer.toString(5)));
      maxRowsTextField.setText(props.getValue("max.rows", Integer.toString(10000)));
      complexityTextField.setText(props.getValue("cp", Double.toString(0.001)));
      
      // The ensemble fields are filled before the method button is clicked below, so the chosen
      // action copies the restored rows per tree, not a stale value, into chunkTextField.
      numTreesTextField.setText(props.getValue("n.trees", Integer.toString(10)));
      rowsPerTreeTextField.setText(props.getValue("rows.per.tree", Integer.toString(10000)));
      minNodeDevTextField.setText(props.getValue("min.dev", Double.toString(0.01)));
      
      // doClick is needed on top of setSelected because only a click fires singleAction or
      // ensembleAction. Those actions enable the matching option panel and set chunkTextField. A
      // missing tree.ensemble key means single tree.
      if (props.getBoolean("tree.ensemble", false))
      {
         methodRadioButtons[1].setSelected(true);
         methodRadioButtons[1].doClick();
      }
      else
      {
         methodRadioButtons[0].setSelected(true);
         methodRadioButtons[0].doClick();
      }
      // The splitting criterion is read only for classification. Its default is true, so a model
      // without split.entropy opens with entropy (index 1) selected.
      if (treeType == CLASSIFICATION_TREE)
      {
         if (props.getBoolean("split.entropy", true))
         {
            splittingRadioButtons[1].setSelected(true);
            splittingRadioButtons[1].doClick();
         }
         else
         {
            splittingRadioButtons[0].setSelected(true);
            splittingRadioButtons[0].doClick();
         }
         
      }
      String cvValue;
      cvValue = props.getValue("CV.k", Integer.toString(0));
      crossvalidationTextField.setText(cvValue);
      int k;
      // Text that is not a number counts as k = 0, just like a missing CV.k.
      try { k = Integer.parseInt(cvValue); } catch (NumberFormatException e) { k = 0; }
      // A k below 2 forces "none" pruning and disables all three choices. For example, the default
      // "0" or a stored "1" lands here.
      if (k < 2)
      {
         pruningRadioButtons[0].setSelected(true);
         pruningRadioButtons[0].doClick();
         pruningRadioButtons[0].disable();
         pruningRadioButtons[1].disable();
         pruningRadioButtons[2].disable();
      }
      else
      {
         pruningRadioButtons[0].enable();
         pruningRadioButtons[1].enable();
         pruningRadioButtons[2].enable();
         // Example: prune.criterion 5 is out of range and becomes 1, the standard error rule.
         // Clicking buttons 1 or 2 runs their listeners, which rewrite the k field only when it
         // reads 0, so the restored k of at least 2 is kept.
         int i = props.getInt("prune.criterion", 0);
         if (i<0 || i>2) i=1;
         
         pruningRadioButtons[i].setSelected(true);
         pruningRadioButtons[i].doClick();
      }
      
   }
   
   
   /**
    * Saves in the reverse direction of restoreProperties. The text fields are stored as typed, and
    * the radio groups become "true"/"false" flags or an index. split.entropy is written only for
    * classification trees, so a regression save leaves any stored value unchanged.
    */
   public void saveProperties()
   throws DialogException
   {
      super.saveProperties();
      setRolesPanel.saveProperties(getNodeModel());
      predictionPanel.saveProperties(getNodeModel(), treeType);
      
      XTProps props = getNodeModel().getXTProps();
      // Index 1 is the ensemble button, so "true" here restores as ensemble. When neither button
      // is selected, "false" is stored.
      props.set("tree.ensemble", methodRadioButtons[1].isSelected() ? "true" : "false");
      props.set("min.size", beforeSplitTextField.getText());
      props.set("min.cut", afterSplitTextField.getText());
      if (treeType == CLASSIFICATION_TREE)
      {
         props.set("split.entropy", splittingRadioButtons[1].isSelected() ? "true" : "false");
      }
      props.set("max.rows", maxRowsTextField.getText());
      props.set("cp", complexityTextField.getText());
      props.set("CV.k", crossvalidationTextField.getText());
      // The criterion is stored as the index of the selected pruning button. For example, minimum
      // complexity gives "2", and "none" or no selection gives "0".
      if (pruningRadioButtons[1].isSelected())
      {
         props.set("prune.criterion", "1");
      }
      else if (pruningRadioButtons[2].isSelected())
      {
         props.set("prune.criterion", "2");
      }
      else
      {
         props.set("prune.criterion", "0");
      }
      props.set("n.trees", numTreesTextField.getText());
      props.set("rows.per.tree", rowsPerTreeTextField.getText());
      props.set("min.dev", minNodeDevTextField.getText());
   }
   
   
   /**
    * The two actions must exist before createOptionsPanel builds the method radio buttons from
    * them; otherwise those buttons would carry no label and run no code when clicked.
    */
   public void createActions()
   {
      super.createActions();
      
      singleAction = new AbstractAction(MinerApp.getText("TreeDialog_single"))
      {
         public void actionPerformed(ActionEvent e)
         {
            // getComponents returns the panel's direct children, which here are every label,
            // field, separator and radio button of the panel, so the whole single-tree panel is
            // switched on.
            Component components[] = singleOptionsPanel.getComponents();
            for (int i=0; i<components.length; i++)
            {
               components[i].setEnabled(true);
            }
            
            components = ensembleOptionsPanel.getComponents();
            for (int i=0; i<components.length; i++)
            {
               components[i].setEnabled(false);
            }
            // In single-tree mode the chunk size follows the maximum rows field. The ensemble
            // action below uses rows per tree instead.
            chunkTextField.setText(maxRowsTextField.getText());
         }
      };
      
      ensembleAction = new AbstractAction(MinerApp.getText("TreeDialog_ensemble"))
      {
         public void actionPerformed(ActionEvent e)
         {
            Component components[] = singleOptionsPanel.getComponents();
            for (int i=0; i<components.length; i++)
            {
               components[i].setEnabled(false);
            }
            
            components = ensembleOptionsPanel.getComponents();
            for (int i=0; i<components.length; i++)
            {
               components[i].setEnabled(true);
            }
            chunkTextField.setText(rowsPerTreeTextField.getText());
         }
      };
      
   }
   
   /**
    * The roles panel fills the centre and the method choice sits below it. String-typed columns
    * are excluded from role assignment.
    */
   public JPanel createOptionsPanel()
   {
      JPanel panel = new JPanel(new BorderLayout());
      
      setRolesPanel = new SetRolesPanel(okAction, false);
      setRolesPanel.setExcludedColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
      
      
      // predictionPanel is read when the event fires, not when this listener is made, so it works
      // as long as createOtherTabs has built that panel before any dependentChange is sent.
      setRolesPanel.addPropertyChangeListener("dependentChange",
      new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent e)
         {
            predictionPanel.dependentChanged((String)e.getNewValue());
         }
      });
      
      
      JPanel optionsPanel = new JPanel();
      optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
      
      optionsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("TreeDialog_method")), // Get a translation
      BorderFactory.createEmptyBorder(5,5,5,5)));
      
      // Both buttons are built from the actions, so a click, or doClick in restoreProperties,
      // switches the enabled panel. Index 0 single and index 1 ensemble must match the indexes
      // used in saveProperties and restoreProperties.
      ButtonGroup methodGroup = new ButtonGroup();
      methodRadioButtons = new JRadioButton[2];
      
      JRadioButton  singleRadioButton = new JRadioButton(singleAction);
      singleRadioButton.setMnemonic('s');
      methodGroup.add(singleRadioButton);
      methodRadioButtons[0] = singleRadioButton;
      
      JRadioButton  ensembleRadioButton = new JRadioButton(ensembleAction);
      ensembleRadioButton.setMnemonic('e');
      methodGroup.add(ensembleRadioButton);
      methodRadioButtons[1] = ensembleRadioButton;
      
      optionsPanel.add(singleRadioButton);
      optionsPanel.add(ensembleRadioButton);
      
      panel.add(optionsPanel, BorderLayout.SOUTH);
      
      panel.add(setRolesPanel, BorderLayout.CENTER);
      
      return panel;
   }
   
   
   /**
    * Builds the minimum node size fields and the gini/entropy choice. Their values are loaded by
    * restoreProperties; splittingCriteriaLabel and the buttons are enabled or disabled by show
    * according to treeType.
    */
   private JPanel getTreeGrowthPanel()
   {
      JPanel treeGrowthPanel = new JPanel(new GridBagLayout());
      treeGrowthPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("TreeDialog_treeGrowth")), // Get a translation
      BorderFactory.createEmptyBorder(5,5,5,5)));
      
      JLabel minNodeSizeLabel = new JLabel(MinerApp.getText("TreeDialog_minimumNodeSize"));
      
      JLabel beforeSplitLabel = new JLabel(MinerApp.getText("TreeDialog_beforeAttemptSplit"));
      beforeSplitTextField = new JTextField(11);
      beforeSplitTextField.setDocument(new InputPositiveIntegerDoc());
      beforeSplitLabel.setDisplayedMnemonic('b');
      beforeSplitLabel.setLabelFor(beforeSplitTextField);
      
      JLabel afterSplitLabel = new JLabel(MinerApp.getText("TreeDialog_afterSplit"));
      afterSplitTextField = new JTextField(11);
      afterSplitTextField.setDocument(new InputPositiveIntegerDoc());
      afterSplitLabel.setDisplayedMnemonic('a');
      afterSplitLabel.setLabelFor(afterSplitTextField);
      
      splittingCriteriaLabel = new JLabel(MinerApp.getText("TreeDialog_splittingCriteria"));
      
      ButtonGroup splittingGroup = new ButtonGroup();
      // Index 0 is gini and index 1 is entropy, which maps to split.entropy "false" and "true".
      splittingRadioButtons = new JRadioButton[2];
      
      JRadioButton  giniRadioButton = new JRadioButton(MinerApp.getText("TreeDialog_gini"));
      giniRadioButton.setMnemonic('g');
      splittingGroup.add(giniRadioButton);
      splittingRadioButtons[0] = giniRadioButton;
      
      JRadioButton  entropyRadioButton = new JRadioButton(MinerApp.getText("TreeDialog_entropy"));
      entropyRadioButton.setMnemonic('e');
      splittingGroup.add(entropyRadioButton);
      splittingRadioButtons[1] = entropyRadioButton;
      
      
      // Row 0 holds the heading, rows 1 and 2 hold label/field pairs indented 15 pixels, and row 3
      // holds a separator spanning five columns. The splitting heading and the two buttons follow
      // in rows 4 to 6.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      
      constraints.weightx = 0;
      constraints.insets = new Insets(0,0,5,0);
      treeGrowthPanel.add(minNodeSizeLabel, constraints);
      
      constraints.gridy = 1;
      constraints.insets = new Insets(0,15,0,0);
      treeGrowthPanel.add(beforeSplitLabel,  constraints);
      
      constraints.gridy = 1;
      constraints.gridx = 1;
      // weightx 1 on the field column gives it all extra width, so the labels keep their natural
      // size.
      constraints.weightx  = 1;
      treeGrowthPanel.add(beforeSplitTextField,  constraints);
      
      constraints.gridy = 2;
      constraints.gridx = 0;
      constraints.weightx  = 0;
      treeGrowthPanel.add(afterSplitLabel,  constraints);
      
      constraints.gridx = 1;
      constraints.weightx  = 1;
      treeGrowthPanel.add(afterSplitTextField,  constraints);
      
      constraints.gridy = 3;
      constraints.gridx = 0;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.insets = new Insets(10,0,10,0);
      constraints.gridwidth = 5;
      constraints.weightx  = 0;
      treeGrowthPanel.add(new JSeparator(),  constraints);
      
      constraints.gridy = 4;
      // The separator's BOTH fill and five-column span are reset here; otherwise every later
      // component would stretch and span the row.
      constraints.fill =GridBagConstraints.NONE;
      constraints.insets = new Insets(0,0,0,0);
      constraints.gridwidth = 1;
      treeGrowthPanel.add(splittingCriteriaLabel,  constraints);
      
      constraints.gridy = 5;
      constraints.insets = new Insets(0,15,0,0);
      treeGrowthPanel.add(giniRadioButton,  constraints);
      
      constraints.gridy = 6;
      // weighty 1 on the last row takes up all extra height, which keeps the rows packed at the
      // top of the panel.
      constraints.weighty = 1;
      
      treeGrowthPanel.add(entropyRadioButton,  constraints);
      
      return treeGrowthPanel;
   }
   
   
   /**
    * The growth panel sits in NORTH, so it keeps its preferred height when the tab grows. The
    * panel name is the localized "options" text.
    */
   private JPanel getGeneralOptionsPanel()
   {
      JPanel optionsPanel = new JPanel(new BorderLayout());
      String name = MinerApp.getText("TreeDialog_options");
      optionsPanel.setName(name);
      
      optionsPanel.add(getTreeGrowthPanel(), BorderLayout.NORTH);
      return optionsPanel;
   }
   
   
   /**
    * Builds the single-tree fields and stores the panel in singleOptionsPanel, whose direct
    * children the method actions enable and disable as a group.
    */
   private JPanel getSingleTreeOptionsPanel()
   {
      singleOptionsPanel = new JPanel(new GridBagLayout());
      String name = MinerApp.getText("TreeDialog_singleTree");
      singleOptionsPanel.setName(name);
      singleOptionsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(name), // Get a translation if possible
      BorderFactory.createEmptyBorder(5,5,5,5)));
      
      JLabel maxRowsLabel = new JLabel(MinerApp.getText("TreeDialog_maximumRows"));
      maxRowsTextField = new JTextField(10);
      maxRowsTextField.setDocument(new InputPositiveIntegerDoc());
      // Only a permanent focus loss copies the value; a temporary one, such as switching to
      // another window, leaves chunkTextField unchanged.
      maxRowsTextField.addFocusListener(
      new FocusAdapter()
         {
            public void focusLost(FocusEvent e)
            {
               if (!e.isTemporary())
               {
                  JTextField textField = (JTextField)e.getSource();
                  chunkTextField.setText(textField.getText());
               }
            }
         }
         );
      maxRowsLabel.setLabelFor(maxRowsTextField);
      maxRowsLabel.setDisplayedMnemonic('m');
      
      JLabel complexityLabel = new JLabel(MinerApp.getText("TreeDialog_complexityStop"));
      complexityTextField = new JTextField(10);
      complexityTextField.setDocument(new InputDoubleDoc());
      complexityLabel.setLabelFor(complexityTextField);
      complexityLabel.setDisplayedMnemonic('s');
      
      JLabel crossvalidationLabel = new JLabel(MinerApp.getText("TreeDialog_crossValidK"));
      crossvalidationTextField = new JTextField(10);
      crossvalidationTextField.setDocument(new InputIntegerDoc());
      // Two focus listeners are added to the k field, and both run on each permanent focus loss.
      // This one selects "none" when k reads 0.
      crossvalidationTextField.addFocusListener(
      new FocusAdapter()
         {
            public void focusLost(FocusEvent e)
            {
               if (!e.isTemporary())
               {
                  JTextField textField = (JTextField)e.getSource();
                  int k = Integer.parseInt(textField.getText());
                  if (k == 0) pruningRadioButtons[0].setSelected(true);
               }
            }
         }
         );
      
      crossvalidationLabel.setLabelFor(crossvalidationTextField);
      crossvalidationLabel.setDisplayedMnemonic('k');
      // Keeps the pruning choices consistent with k. A negative k is reset to "0" in the field,
      // and any k below 2 forces and disables "none". For example, typing 1 disables all three,
      // while typing 10 enables them and keeps the current choice. Text that cannot be parsed
      // changes nothing.
      crossvalidationTextField.addFocusListener(
      new FocusAdapter()
         {
            public void focusLost(FocusEvent ev)
            {
               if (!ev.isTemporary())
               {
                  try
                  {
                     int i = Integer.parseInt(crossvalidationTextField.getText());
                     if (i < 0) crossvalidationTextField.setText("0");
                     if (i < 2)
                    {
                       pruningRadioButtons[0].setSelected(true);
                       pruningRadioButtons[0].doClick();
                       pruningRadioButtons[0].disable();
                       pruningRadioButtons[1].disable();
                       pruningRadioButtons[2].disable();
                     }
                     else
                     {
                       pruningRadioButtons[0].enable();
                       pruningRadioButtons[1].enable();
                       pruningRadioButtons[2].enable();
                     }
                  }
                  catch (Exception e) {}
               }
            }
         });
      
      JLabel pruningLabel = new JLabel(MinerApp.getText("TreeDialog_pruning"));
      
      ButtonGroup pruningGroup = new ButtonGroup();
      // Index 0 none, 1 standard error rule and 2 minimum complexity are also the prune.criterion
      // values written by saveProperties.
      pruningRadioButtons = new JRadioButton[3];
      
      JRadioButton  noPruneRadioButton = new JRadioButton(MinerApp.getText("TreeDialog_none"));
      noPruneRadioButton.setMnemonic('o');
      pruningGroup.add(noPruneRadioButton);
      pruningRadioButtons[0] = noPruneRadioButton;
      
      JRadioButton  stdErrorRuleRadioButton = new JRadioButton(MinerApp.getText("TreeDialog_standardErrorRule"));
      
      // Choosing the standard error rule while k reads 0 sets k to 5. Any other k is left as
      // typed.
      stdErrorRuleRadioButton.addActionListener(
      new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               int k = Integer.parseInt(crossvalidationTextField.getText());
               if (k == 0) crossvalidationTextField.setText("5");
            }
         }
         );
      stdErrorRuleRadioButton.setMnemonic('t');
      pruningGroup.add(stdErrorRuleRadioButton);
      pruningRadioButtons[1] = stdErrorRuleRadioButton;
      
      JRadioButton  minComplexityRadioButton = new JRadioButton(MinerApp.getText("TreeDialog_minimumComplexity"));
      // Same rule as the standard error button: a k of 0 becomes 5.
      minComplexityRadioButton.addActionListener(
      new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               int k = Integer.parseInt(crossvalidationTextField.getText());
               if (k == 0) crossvalidationTextField.setText("5");
            }
         }
         );
      minComplexityRadioButton.setMnemonic('n');
      pruningGroup.add(minComplexityRadioButton);
      pruningRadioButtons[2] = minComplexityRadioButton;
      
      // Label/field pairs fill rows 0 to 2 with the field column taking extra width. A separator
      // is in row 3, then the pruning heading and its three buttons in rows 4 to 7, with the last
      // row absorbing extra height.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      
      constraints.gridx = 0;
      
      singleOptionsPanel.add(maxRowsLabel, constraints);
      
      constraints.gridx = 1;
      
      constraints.weightx = 1;
      constraints.insets = new Insets(0,15,0,0);
      singleOptionsPanel.add(maxRowsTextField,  constraints);
      
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.weightx = 0;
      constraints.insets = new Insets(0,0,0,0);
      singleOptionsPanel.add(complexityLabel,  constraints);
      
      constraints.gridx = 1;
      constraints.weightx = 1;
      constraints.insets = new Insets(0,15,0,0);
      
      singleOptionsPanel.add(complexityTextField,  constraints);
      
      constraints.gridx = 0;
      constraints.gridy = 2;
      constraints.weightx = 0;
      constraints.insets = new Insets(0,0,0,0);
      
      singleOptionsPanel.add(crossvalidationLabel,  constraints);
      
      constraints.gridx = 1;
      constraints.weightx = 1;
      constraints.insets = new Insets(0,15,0,0);
      singleOptionsPanel.add(crossvalidationTextField,  constraints);
      
      constraints.gridx = 0;
      constraints.gridy = 3;
      constraints.weightx = 0;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.insets = new Insets(10,0,10,0);
      constraints.gridwidth = 5;
      singleOptionsPanel.add(new JSeparator(),  constraints);
      
      constraints.gridy = 4;
      constraints.fill =GridBagConstraints.NONE;
      constraints.insets = new Insets(0,0,0,0);
      constraints.gridwidth = 1;
      
      singleOptionsPanel.add(pruningLabel,  constraints);
      
      constraints.insets = new Insets(0,15,0,0);
      constraints.gridy = 5;
      singleOptionsPanel.add(noPruneRadioButton,  constraints);
      
      constraints.gridy = 6;
      singleOptionsPanel.add(stdErrorRuleRadioButton,  constraints);
      
      constraints.gridy = 7;
      constraints.weighty = 1;
      singleOptionsPanel.add(minComplexityRadioButton,  constraints);
      
      return singleOptionsPanel;
   }
   
   
   /**
    * Builds the ensemble fields and stores the panel in ensembleOptionsPanel, which the method
    * actions switch opposite to the single-tree panel.
    */
   private JPanel getEnsembleOptionsPanel()
   {
      ensembleOptionsPanel = new JPanel(new GridBagLayout());
      String name = MinerApp.getText("TreeDialog_ensemble");
      ensembleOptionsPanel.setName(name);
      ensembleOptionsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(name), // Get a translation if possible
      BorderFactory.createEmptyBorder(5,5,5,5)));
      
      JLabel numTreesLabel = new JLabel(MinerApp.getText("TreeDialog_numTrees"));
      numTreesTextField = new JTextField(10);
      numTreesTextField.setDocument(new InputPositiveIntegerDoc());
      numTreesLabel.setLabelFor(numTreesTextField);
      numTreesLabel.setDisplayedMnemonic('n');
      
      JLabel rowsPerTreeLabel = new JLabel(MinerApp.getText("TreeDialog_rowsPerTree"));
      rowsPerTreeTextField = new JTextField(10);
      rowsPerTreeTextField.setDocument(new InputPositiveIntegerDoc());
      // Like the maximum rows field, a permanent focus loss copies rows per tree into
      // chunkTextField, so the chunk size tracks whichever row limit was edited last.
      rowsPerTreeTextField.addFocusListener(
      new FocusAdapter()
         {
            public void focusLost(FocusEvent e)
            {
               if (!e.isTemporary())
               {
                  JTextField textField = (JTextField)e.getSource();
                  chunkTextField.setText(textField.getText());
               }
            }
         }
         );
      rowsPerTreeLabel.setLabelFor(rowsPerTreeTextField);
      rowsPerTreeLabel.setDisplayedMnemonic('r');
      
      JLabel minNodeDevLabel = new JLabel(MinerApp.getText("TreeDialog_nodeDevStop"));
      minNodeDevTextField = new JTextField(10);
      minNodeDevTextField.setDocument(new InputDoubleDoc());
      minNodeDevLabel.setLabelFor(minNodeDevTextField);
      minNodeDevLabel.setDisplayedMnemonic('s');
      
      // Uses the same two-column layout as the single-tree panel. weighty on the last field pushes
      // extra height below the three rows.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridx = 0;
      
      ensembleOptionsPanel.add(numTreesLabel, constraints);
      
      constraints.gridx = 1;
      
      constraints.weightx = 1;
      constraints.insets = new Insets(0,15,0,0);
      ensembleOptionsPanel.add(numTreesTextField,  constraints);
      
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.weightx = 0;
      constraints.insets = new Insets(0,0,0,0);
      ensembleOptionsPanel.add(rowsPerTreeLabel,  constraints);
      
      constraints.gridx = 1;
      constraints.weightx = 1;
      constraints.insets = new Insets(0,15,0,0);
      
      ensembleOptionsPanel.add(rowsPerTreeTextField,  constraints);
      
      constraints.gridx = 0;
      constraints.gridy = 2;
      constraints.weightx = 0;
      constraints.insets = new Insets(0,0,0,0);
      ensembleOptionsPanel.add(minNodeDevLabel,  constraints);
      
      constraints.gridx = 1;
      constraints.weightx = 1;
      constraints.weighty = 1;
      constraints.insets = new Insets(0,15,0,0);
      ensembleOptionsPanel.add(minNodeDevTextField,  constraints);
      
      return ensembleOptionsPanel;
   }
   
   
   /**
    * Returns the tabs in the order general options, single tree, ensemble, prediction. The
    * prediction panel is created here, so restoreProperties and saveProperties, which use it, need
    * this method to have run first.
    */
   public Vector createOtherTabs()
   {
      Vector panels = new Vector();
      
      panels.add(getGeneralOptionsPanel());
      
      panels.add(getSingleTreeOptionsPanel());
      panels.add(getEnsembleOptionsPanel());
      
      
      predictionPanel = new PredictionPanel();
      panels.add(predictionPanel);
      
      return panels;
   }
   
   // Static
   // --------------------------------------------------
   
   
   public static final int REGRESSION_TREE = 0;
   /**
    * Code compares treeType only with CLASSIFICATION_TREE, so every other value, REGRESSION_TREE
    * included, takes the regression path.
    */
   public static final int CLASSIFICATION_TREE = 1;
   
   // Private
   // --------------------------------------------------
   
   // pane indexes
   private int singleTreeTab = 2;
   private int ensembleTreeTab = 3;
   
   /**
    * Index 0 single tree, index 1 ensemble, filled by createOptionsPanel.
    */
   private JRadioButton  methodRadioButtons[];
   private JLabel splittingCriteriaLabel;
   private JTextField beforeSplitTextField;
   private JTextField afterSplitTextField;
   /**
    * Index 0 gini, index 1 entropy. Enabled only for classification trees.
    */
   private JRadioButton  splittingRadioButtons[];
   
   private JPanel singleOptionsPanel;
   private JTextField maxRowsTextField;
   private JTextField complexityTextField;
   private JTextField crossvalidationTextField;
   /**
    * Three buttons indexed by prune.criterion. restoreProperties and the k focus listener disable
    * all of them whenever k is below 2.
    */
   private JRadioButton  pruningRadioButtons[];
   
   private JPanel      ensembleOptionsPanel;
   private JTextField numTreesTextField;
   private JTextField rowsPerTreeTextField;
   private JTextField minNodeDevTextField;
   
   private SetRolesPanel setRolesPanel;
   private PredictionPanel predictionPanel;
   
   /**
    * Set by show and read by restoreProperties, saveProperties and the panels that receive it.
    */
   private int treeType;
   
   private AbstractAction singleAction;
   private AbstractAction ensembleAction;
   
   /**
    * Shared dialog returned by getInstance. It stays null until the first call.
    */
   private static TreeDialog instance            = null;
   
}
