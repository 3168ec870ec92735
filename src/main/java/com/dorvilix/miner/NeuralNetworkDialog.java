/*
 * Singleton Swing dialog that edits a neural network node's settings: column roles, prediction
 * options, network shape, training method and parameters, initial and final weight choices, and
 * whether the execution viewer is shown. show chooses the dependent column type from the network
 * kind and then opens the base dialog. restoreProperties copies the node's XTProps into the
 * widgets, and saveProperties reads the widget text back, swaps out-of-range or unparseable values
 * for the default strings, and writes the result. The panel builders create the widget fields, and
 * the actions from createActions are expected to exist before the weights panels wrap them in
 * radio buttons. initWithPrevWeights allows reuse of earlier weights only when the saved roles and
 * network shape match the previous ones.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Displays a dialog with neural network options.
 *
 */
public class NeuralNetworkDialog extends NodeDialog {

  /**
   * Return instance of a NeuralNetworkDialog, creating if necessary.
   * @return instance of a NeuralNetworkDialog.
   */
  public static NeuralNetworkDialog getInstance() {
    // Lazily created on the first call and reused afterwards, so widget state carries over between
    // showings until restoreProperties refreshes it.
    if (instance==null) {
      instance = new NeuralNetworkDialog();
    }
    return instance;
  }

  /**
   * Creates a NeuralNetworkDialog
   */
  private NeuralNetworkDialog() {
    super();
    // The same dimension is both the initial and the minimum size, so the user can enlarge the
    // dialog but never shrink it below 510 by 530.
    Dimension dim = new Dimension(510, 530);
    setSize(dim);
    setMinimumSize(dim);
    setResizable(true);
  }

  /**
   * Show this dialog using the ActivityNodeModel newModel.
   * @param newModel the new NodeModel for this dialog
   * @param neuralNetwork the type of Neural Network.
   */
  public void show(ActivityNodeModel newModel, int neuralNetwork) {
    // A null model leaves the dialog hidden and keeps the previous network type.
    if (newModel!=null) {
      // The network type is stored before the base show because restoreProperties and
      // saveProperties pass neuralNetwork to the prediction panel.
      this.neuralNetwork = neuralNetwork;
      // A classification network takes a categorical dependent column; any other value, including
      // REGRESSION_NEURAL_NETWORK, takes a continuous one.
      if(neuralNetwork == CLASSIFICATION_NEURAL_NETWORK) {
        setRolesPanel.changeDependentType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
      } else {
        setRolesPanel.changeDependentType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
      }
      show(newModel);
      // Captured after showing; the load-from-file action uses it to move focus past the browse
      // button and does nothing while it is still null.
      m_focusMananger = FocusManager.getCurrentManager();
    }
  }

  /**
   * Does this dialog have a Seed panel?
   * @return true since this node does require a seed.
   */
  public boolean displaySeedPanel() {
    return true;
  }

  /**
   * Restore the properties for this node into the dialog properties.
   */
  public void restoreProperties() {
    super.restoreProperties();

    // The role and prediction panels restore first, then this dialog's own keys are read from the
    // same XTProps.
    setRolesPanel.restoreProperties(getNodeModel());
    predictionPanel.restoreProperties(getNodeModel(), neuralNetwork);

    XTProps props = getNodeModel().getXTProps();
    String method = props.getValue("trainingMethod", "rprop");
    int iMethod;
    // Linear search of the internal method names; when nothing matches, iMethod ends at
    // trainingMethods.length and the combo box keeps its current selection. For example,
    // "deltaBarDelta" selects index 2.
    for (iMethod = 0; iMethod < trainingMethods.length; iMethod++) {
      if (method.equals(trainingMethods[iMethod])) {
        trainingMethodComboBox.setSelectedIndex(iMethod);
        break;
      }
    }

    // The accuracy value is stored under the key "attribute", matching the key saveProperties
    // writes.
    accuracyTextField.setText(props.getValue("attribute", accuracyDefault));

    epochsTextField.setText(props.getValue("epochs", epochsDefault));
    numNodesTextField.setText(props.getValue("numNodesHiddenLayer", numNodesHiddenLayerDefault));
    learningRateTextField.setText(props.getValue("learningRate", learningRateDefault));
    momentumTextField.setText(props.getValue("momentum", momentumDefault));
    weightDecayTextField.setText(props.getValue("weightDecay", weightDecayDefault));

    // Only reached with index 4 when the stored method is "conjugateGradient"; that method has no
    // momentum or weight decay, so both fields are greyed out, as the combo box listener does on a
    // user change.
    if(iMethod == CONJUGATE_GRADIENT_INDEX) {
      momentumTextField.disable();
      weightDecayTextField.disable();
    }

    validationPercentTextField.setText(props.getValue("validationPercent", validationPercentDefault));

    String val = props.getValue("hiddenLayers", numHiddenLayersDefault);
    // The stored count doubles as the combo box index because nHiddenLayerStrings lists "0" to "3"
    // in order, so "2" selects index 2, whose item is "2".
    int j = Integer.parseInt(val);
    numHiddenLayersComboBox.setSelectedIndex(j);

    // Radio index 0 is previous weights, 1 is random weights, 2 is load from file. A true
    // initWithPrevWeights means either 0 or 2, and a non-empty initWithWeightsFromFile picks 2.
    if(props.getBoolean("initWithPrevWeights", false)) {
      initialWeightsButtons[1].setSelected(false);
      // Seeds only matter for random initialisation, so the seed panel is disabled whenever
      // existing weights are reused.
      seedPanel.setEnabled(false);
      val = props.getValue("initWithWeightsFromFile", "");
      if(val.length() > 0) { //load from file
        m_initFile.setText(val);
        initialWeightsButtons[0].setSelected(false);
        initialWeightsButtons[2].setSelected(true);
        m_initFile.setEnabled(true);
        m_browseButton.setEnabled(true);
      } else {//choose previous weights
        initialWeightsButtons[0].setSelected(true);
        initialWeightsButtons[2].setSelected(false);
        m_initFile.setEnabled(false);
        m_browseButton.setEnabled(false);
      }
    } else {
      // Random initialisation: the seed panel and the network shape fields can be edited, while
      // the file field and browse button are not.
      initialWeightsButtons[0].setSelected(false);
      initialWeightsButtons[1].setSelected(true);
      initialWeightsButtons[2].setSelected(false);
      seedPanel.setEnabled(true);
      numHiddenLayersComboBox.setEnabled(true);
      numNodesTextField.setEnabled(true);
      m_initFile.setEnabled(false);
      m_browseButton.setEnabled(false);
    }

    // The viewer checkbox defaults to checked when the key is absent.
    m_execViewerCheckbox.setSelected(props.getBoolean("showExecViewer", true));
    // finalModelOption 1, or a missing key, means keep the best weights; any other value means
    // keep the last weights. saveProperties writes only 1 or 2.
    if(props.getInt("finalModelOption", 1) == 1) {
      useBestButton.setSelected(true);
      useLastButton.setSelected(false);
    } else {
      useBestButton.setSelected(false);
      useLastButton.setSelected(true);
    }
  }

  /**
   * A helper function to determine if init weights from previous will be set
   * @param oldProps old properties of the model
   * @param newProps new properties being set
   * @return boolean indicating if using weights from previous build is ok
   */
  protected boolean initWithPrevWeights(XTProps oldProps, XTProps newProps) {
    // Without earlier properties there is nothing to reuse, so the result is false.
    boolean bInitWithPrevWeights = (oldProps!=null);
    if (bInitWithPrevWeights) {
      List rolesOld = oldProps.getSubProperties("columnRoles");
      List rolesNew = newProps.getSubProperties("columnRoles");
      // Walks both columnRoles lists in step. Each pair must have the same column name and the
      // same role value, and the loop stops at the first mismatch.
      Iterator iter1 = rolesOld.iterator();
      Iterator iter2 = rolesNew.iterator();
      String varName1;
      String varName2;
      while (iter1.hasNext() && iter2.hasNext() && bInitWithPrevWeights) {
        varName1 = (String) iter1.next();
        varName2 = (String) iter2.next();
        bInitWithPrevWeights = varName1.equals(varName2);
        bInitWithPrevWeights &=
            oldProps.getValue(new String[] {"columnRoles", varName1}).equals(
                newProps.getValue(new String[] {"columnRoles", varName2}));
      }
      // After the loop, both iterators must be exhausted together; old roles [a, b] against new
      // roles [a, b, c] leave only the new iterator with items left, so the lists differ in length
      // and the result becomes false.
      bInitWithPrevWeights &=
          (iter1.hasNext()==iter2.hasNext());
      // The hidden layer count and the nodes per layer must also match. The defaults differ on
      // each side, so a key missing from both sets of properties counts as a mismatch.
      bInitWithPrevWeights &= oldProps.getInt("hiddenLayers", 0) ==
          newProps.getInt("hiddenLayers", 1);
      bInitWithPrevWeights &= oldProps.getInt("numNodesHiddenLayer", 1) ==
          newProps.getInt("numNodesHiddenLayer", 2);
    }
    return bInitWithPrevWeights;
  }

  /**
   * Save the properties for this node from the dialog properties.
   * @throws NodeDialog.DialogException if unable to save properties
   */
  public void saveProperties() throws NodeDialog.DialogException {
    // A copy of the properties is taken before any widget values are written, so
    // initWithPrevWeights compares the previous build's settings with the new ones. If the copy
    // throws, oldProps stays null and reuse of earlier weights is refused.
    XTProps oldProps = null;
    try {
      oldProps = new XTProps(getNodeModel().getXTProps());
    } catch(Exception e) {
      e.printStackTrace();
    }
    super.saveProperties();

    setRolesPanel.saveProperties(getNodeModel());
    predictionPanel.saveProperties(getNodeModel(), neuralNetwork);

    XTProps props = getNodeModel().getXTProps();
    String s;

    // Each numeric field follows the same pattern: parse the text, replace it with the default
    // string when parsing fails or the value is out of range, then store the string. Accuracy must
    // lie in [0, 1), so "1" or "abc" is stored as "0.00001".
    s = accuracyTextField.getText();
    try {
      double d = Double.valueOf(s).doubleValue();
      if (d < 0. || d >= 1.) {
        s = accuracyDefault;
      }
    } catch (Exception e) {
      s = accuracyDefault;
    }
    props.set("attribute", s);

    // Epochs and hidden-layer nodes only need to be non-negative integers; "-3" is stored as "50"
    // or "10" respectively.
    s = epochsTextField.getText();
    try {
      int i = Integer.parseInt(s);
      if (i < 0.) {
        s = epochsDefault;
      }
    } catch (Exception e) {
      s = epochsDefault;
    }
    props.set("epochs", s);

    s = numNodesTextField.getText();
    try {
      int i = Integer.parseInt(s);
      if (i < 0.) {
        s = numNodesHiddenLayerDefault;
      }
    } catch (Exception e) {
      s = numNodesHiddenLayerDefault;
    }
    props.set("numNodesHiddenLayer", s);

    // The combo box shows localized labels, but the internal name at the same index in
    // trainingMethods is stored, so both arrays must stay in the same order.
    props.set("trainingMethod", trainingMethods[trainingMethodComboBox.getSelectedIndex()]);
    // The hidden layer count is stored as the text of the selected item, which restoreProperties
    // later parses back into the same index.
    props.set("hiddenLayers", nHiddenLayerStrings[numHiddenLayersComboBox.getSelectedIndex()]);

    // The learning rate must lie in (0, 1]; "0" fails the test and is stored as "0.001".
    s = learningRateTextField.getText();
    try {
      double d = Double.valueOf(s).doubleValue();
      if (d <= 0. || d > 1.) {
        s = learningRateDefault;
      }
    } catch (Exception e) {
      s = learningRateDefault;
    }
    props.set("learningRate", s);

    // Momentum and weight decay accept values in [0, 1]. They are saved even when the conjugate
    // gradient method has disabled their fields.
    s = momentumTextField.getText();
    try {
      double d = Double.valueOf(s).doubleValue();
      if (d < 0. || d > 1.) {
        s = momentumDefault;
      }
    } catch (Exception e) {
      s = momentumDefault;
    }
    props.set("momentum", s);

    s = weightDecayTextField.getText();
    try {
      double d = Double.valueOf(s).doubleValue();
      if (d < 0. || d > 1.) {
        s = weightDecayDefault;
      }
    } catch (Exception e) {
      s = weightDecayDefault;
    }
    props.set("weightDecay", s);

    // Earlier weights are used only when previous-weights or load-from-file is selected and
    // initWithPrevWeights confirms the roles and network shape are unchanged. Otherwise the flag
    // is false, and random initialisation applies regardless of the radio choice.
    if((initialWeightsButtons[0].isSelected() ||
        initialWeightsButtons[2].isSelected()) && initWithPrevWeights(oldProps, props)) {
      props.set("initWithPrevWeights", true);
      // The file path is written only when the file option is selected and the field is non-empty.
      // An empty field leaves any earlier initWithWeightsFromFile value in place; choosing previous
      // weights clears it.
      if(initialWeightsButtons[2].isSelected() && m_initFile.getText().length() > 0) {//read from file.
        props.set("initWithWeightsFromFile", m_initFile.getText());
      } else if(initialWeightsButtons[0].isSelected()) {
        props.set("initWithWeightsFromFile", "");
      }
    } else {
      props.set("initWithPrevWeights", false);
    }

    props.set("showExecViewer", m_execViewerCheckbox.isSelected());

    // The validation percentage must be an integer from 0 to 50; "60" is stored as "10".
    s = validationPercentTextField.getText();
    try {
      int i = Integer.valueOf(s).intValue();
      if (i < 0 || i > 50) {
        s = validationPercentDefault;
      }
    } catch (Exception e) {
      s = validationPercentDefault;
    }
    props.set("validationPercent", s);

    // Written as 2 for last weights and 1 for best weights, the values restoreProperties reads.
    if(useLastButton.isSelected()) {
      props.set("finalModelOption", 2);
    } else {
      props.set("finalModelOption", 1);
    }
  }

  /**
   * Create the actions used by this dialog.
   */
  public void createActions() {
    super.createActions();

    // Reusing previous weights fixes the network shape, so the seed, hidden layer count and node
    // count are locked, as is the weight file.
    previousWeightsAction = new AbstractAction(MinerApp.getText("NeuralNetworkDialog_previousWeights")) {

      public void actionPerformed(ActionEvent e) {
        seedPanel.setEnabled(false);
        numHiddenLayersComboBox.setEnabled(false);
        numNodesTextField.setEnabled(false);
        m_initFile.setEnabled(false);
        m_browseButton.setEnabled(false);
      }
    };

    // Random initialisation is the only choice that enables the seed and network shape controls.
    randomWeightsAction = new AbstractAction(MinerApp.getText("NeuralNetworkDialog_randomWeights")) {

      public void actionPerformed(ActionEvent e) {
        seedPanel.setEnabled(true);
        numHiddenLayersComboBox.setEnabled(true);
        numNodesTextField.setEnabled(true);
        m_initFile.setEnabled(false);
        m_browseButton.setEnabled(false);
      }
    };

    // Loading from a file also locks the seed and network shape but enables the file path and
    // browse button.
    loadInitialWeightFileButtonAction = new AbstractAction(MinerApp.getText("NeuralNetworkDialog_loadWeights")) {

      public void actionPerformed(ActionEvent e) {
        seedPanel.setEnabled(false);
        numHiddenLayersComboBox.setEnabled(false);
        numNodesTextField.setEnabled(false);
        m_initFile.setEnabled(true);
        m_browseButton.setEnabled(true);
        m_initFile.setFocusable(true);

        // Focus is moved to the component after the browse button using the manager captured in
        // show.
        if (m_focusMananger != null) {
          m_focusMananger.focusNextComponent(m_browseButton);
        }
      }
    };

    // The bodies of the two final-weights actions change nothing; the actions supply the radio
    // button labels, and the choice is read from the buttons in saveProperties.
    useBestWeightsRadioButtonAction = new AbstractAction(MinerApp.getText("NeuralNetworkDialog_useBestWeights")) {

      public void actionPerformed(ActionEvent e) {
        if(useBestButton.isSelected()) {//nothing to do
        }
      }
    };

    useLastWeightsRadioButtonAction = new AbstractAction(MinerApp.getText("NeuralNetworkDialog_useLastWeights")) {

      public void actionPerformed(ActionEvent e) {
        if(useLastButton.isSelected()) {//nothing to do
        }
      }
    };
  }

/**
  * Create the GUI contents of the options panel. Simple override to exclude string columns from the default role panel
  * @return the created panel.
  */
  public JPanel createOptionsPanel() {
    // String columns are excluded from role assignment for this node.
    setRolesPanel = new SetRolesPanel(okAction, false);
    setRolesPanel.setExcludedColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
    // When the user changes the dependent column, the new column name is passed on to the
    // prediction panel. predictionPanel is created in createOtherTabs, and the field is read only
    // when the event fires.
    setRolesPanel.addPropertyChangeListener("dependentChange", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        predictionPanel.dependentChanged((String)e.getNewValue());
      }
    });
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(setRolesPanel, BorderLayout.CENTER);
    panel.add(createExecViewerPanel(), BorderLayout.SOUTH);
    return panel;
  }

  /**
   * Build the panel that holds all options except for Roles
   * @return the created panel.
   */
  public JPanel createNNetOptionsPanel() {

    // Compares the item against the localized conjugate gradient label, not the internal name. The
    // combo box reports the deselected item before the selected one, so the new selection sets the
    // final enabled state.
    selectTrainMethodListener = new ItemListener() {

      public void itemStateChanged(ItemEvent e) {
        String s = (String) e.getItem();
        if(s.equalsIgnoreCase(trainingMethodStrings[CONJUGATE_GRADIENT_INDEX])) {
          momentumTextField.setEnabled(false);
          weightDecayTextField.setEnabled(false);
        } else {
          momentumTextField.setEnabled(true);
          weightDecayTextField.setEnabled(true);
        }
      }
    };

    JLabel trainingMethodLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_trainingMethod"));
    trainingMethodComboBox = new JComboBox(trainingMethodStrings);
    trainingMethodLabel.setDisplayedMnemonic((MinerApp.getText("NeuralNetworkDialog_trainingMethodHotkey")).charAt(0));
    trainingMethodLabel.setLabelFor(trainingMethodComboBox);
    trainingMethodComboBox.addItemListener(selectTrainMethodListener);
    trainingMethodComboBox.setEditable(false);


    JLabel accuracyLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_accuracy"));
    accuracyTextField = new JTextField();
    // Every input is given the training method combo box's preferred size so the value column
    // lines up.
    accuracyTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
    accuracyLabel.setDisplayedMnemonic((MinerApp.getText("NeuralNetworkDialog_accuracyHotkey")).charAt(0));
    accuracyLabel.setLabelFor(accuracyTextField);
    // The field's document comes from NodeDialog's input classes; the values are range-checked
    // again in saveProperties.
    accuracyTextField.setDocument(new NodeDialog.InputDoubleDoc());

    JLabel epochsLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_epochs"));
    epochsTextField = new JTextField();
    epochsTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
    epochsLabel.setDisplayedMnemonic('p');
    epochsLabel.setLabelFor(epochsTextField);
    epochsTextField.setDocument(new NodeDialog.InputIntegerDoc());

    JLabel numHiddenLayersLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_numHiddenLayers"));
    numHiddenLayersComboBox = new JComboBox(nHiddenLayerStrings);
    numHiddenLayersComboBox.setPreferredSize(trainingMethodComboBox.getPreferredSize());
    numHiddenLayersLabel.setDisplayedMnemonic((MinerApp.getText("NeuralNetworkDialog_numHiddenLayersHotkey")).charAt(0));
    numHiddenLayersLabel.setLabelFor(numHiddenLayersComboBox);
    numHiddenLayersComboBox.setEditable(false);

    JLabel numNodesLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_numNodesHiddenLayer"));
    numNodesTextField = new JTextField();
    numNodesTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
    numNodesLabel.setDisplayedMnemonic((MinerApp.getText("NeuralNetworkDialog_numNodesHiddenLayerHotkey")).charAt(0));
    numNodesLabel.setLabelFor(numNodesTextField);
    numNodesTextField.setDocument(new NodeDialog.InputIntegerDoc());

    JLabel learningRateLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_learningRate"));
    learningRateTextField = new JTextField();
    learningRateTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
    learningRateLabel.setDisplayedMnemonic((MinerApp.getText("NeuralNetworkDialog_learningRateHotkey")).charAt(0));
    learningRateLabel.setLabelFor(learningRateTextField);
    learningRateTextField.setDocument(new NodeDialog.InputDoubleDoc());

    JLabel momentumLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_momentum"));
    momentumTextField = new JTextField();
    momentumTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
    momentumLabel.setDisplayedMnemonic((MinerApp.getText("NeuralNetworkDialog_momentumHotkey")).charAt(0));
    momentumLabel.setLabelFor(momentumTextField);
    momentumTextField.setDocument(new NodeDialog.InputDoubleDoc());

    JLabel weightDecayLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_weightDecay"));
    weightDecayTextField = new JTextField();
    weightDecayTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
    weightDecayLabel.setDisplayedMnemonic((MinerApp.getText("NeuralNetworkDialog_weightDecayHotkey")).charAt(0));
    weightDecayLabel.setLabelFor(weightDecayTextField);
    weightDecayTextField.setDocument(new NodeDialog.InputDoubleDoc());

    JLabel validationPercentLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_validationPercent"));
    validationPercentTextField = new JTextField();
    validationPercentTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
    validationPercentLabel.setDisplayedMnemonic((MinerApp.getText("NeuralNetworkDialog_validationPercentHotkey")).charAt(0));
    validationPercentLabel.setLabelFor(validationPercentTextField);
    validationPercentTextField.setDocument(new NodeDialog.InputIntegerDoc());

    // Network shape panel: labels in column 0, inputs in column 1 with a 20 pixel left inset. The
    // weighty on the last row takes up spare height so the rows stay at the top.
    JPanel optionsPanel1 = new JPanel(new GridBagLayout());
    optionsPanel1.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(MinerApp.getText("NeuralNetworkDialog_network")),
      BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    GridBagConstraints constraints1 = new GridBagConstraints();
    constraints1.anchor = GridBagConstraints.NORTHWEST;

    optionsPanel1.add(numHiddenLayersLabel, constraints1);

    constraints1.gridx = 1;
    constraints1.insets = new Insets(0, 20, 0, 0);
    constraints1.weightx = 1.0;
    optionsPanel1.add(numHiddenLayersComboBox, constraints1);

    constraints1.gridy = 1;
    constraints1.gridx = 0;
    constraints1.insets = new Insets(0, 0, 0, 0);
    constraints1.weightx = 0.0;
    optionsPanel1.add(numNodesLabel, constraints1);

    constraints1.gridx = 1;
    constraints1.insets = new Insets(0, 20, 0, 0);
    constraints1.weightx = 1.0;
    constraints1.weighty = 1.0;
    optionsPanel1.add(numNodesTextField, constraints1);

    // Training panel uses the same two-column pattern with a 75 pixel inset, one row per setting
    // from row 0 to row 6.
    JPanel optionsPanel2 = new JPanel(new GridBagLayout());
    optionsPanel2.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(MinerApp.getText("NeuralNetworkDialog_training")),
      BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    GridBagConstraints constraints2 = new GridBagConstraints();
    constraints2.anchor = GridBagConstraints.NORTHWEST;
    constraints2.fill = GridBagConstraints.HORIZONTAL;

    constraints1.insets = new Insets(0, 0, 0, 0);
    optionsPanel2.add(trainingMethodLabel, constraints2);

    constraints2.gridx = 1;
    constraints2.insets = new Insets(0, 75, 0, 0);
    constraints2.weightx = 1.0;
    optionsPanel2.add(trainingMethodComboBox, constraints2);

    constraints2.gridy = 1;
    constraints2.gridx = 0;
    constraints2.insets = new Insets(0, 0, 0, 0);
    constraints2.weightx = 0.0;
    optionsPanel2.add(accuracyLabel, constraints2);

    constraints2.gridx = 1;
    constraints2.insets = new Insets(0, 75, 0, 0);
    constraints2.weightx = 1.0;
    optionsPanel2.add(accuracyTextField, constraints2);

    constraints2.gridy = 2;
    constraints2.gridx = 0;
    constraints2.insets = new Insets(0, 0, 0, 0);
    constraints2.weightx = 0.0;
    optionsPanel2.add(epochsLabel, constraints2);

    constraints2.gridx = 1;
    constraints2.insets = new Insets(0, 75, 0, 0);
    constraints2.weightx = 1.0;
    optionsPanel2.add(epochsTextField, constraints2);

    constraints2.gridy = 3;
    constraints2.gridx = 0;
    constraints2.insets = new Insets(0, 0, 0, 0);
    constraints2.weightx = 0.0;
    optionsPanel2.add(learningRateLabel, constraints2);

    constraints2.gridx = 1;
    constraints2.insets = new Insets(0, 75, 0, 0);
    constraints2.weightx = 1.0;
    optionsPanel2.add(learningRateTextField, constraints2);

    constraints2.gridy = 4;
    constraints2.gridx = 0;
    constraints2.insets = new Insets(0, 0, 0, 0);
    constraints2.weightx = 0.0;
    optionsPanel2.add(momentumLabel, constraints2);

    constraints2.gridx = 1;
    constraints2.insets = new Insets(0, 75, 0, 0);
    constraints2.weightx = 1.0;
    optionsPanel2.add(momentumTextField, constraints2);

    constraints2.gridy = 5;
    constraints2.gridx = 0;
    constraints2.insets = new Insets(0, 0, 0, 0);
    constraints2.weightx = 0.0;
    optionsPanel2.add(weightDecayLabel, constraints2);

    constraints2.gridx = 1;
    constraints2.insets = new Insets(0, 75, 0, 0);
    constraints2.weightx = 1.0;
    optionsPanel2.add(weightDecayTextField, constraints2);

    // Only the last row gets vertical weight, so extra height collects below the validation row.
    constraints2.gridy = 6;
    constraints2.gridx = 0;
    constraints2.insets = new Insets(0, 0, 0, 0);
    constraints2.weightx = 0.0;
    constraints2.weighty = 1.0;
    optionsPanel2.add(validationPercentLabel, constraints2);

    constraints2.gridx = 1;
    constraints2.insets = new Insets(0, 75, 0, 0);
    constraints2.weightx = 1.0;
    optionsPanel2.add(validationPercentTextField, constraints2);

    // The initial and final weights panels sit side by side in equal halves above the training and
    // network panels.
    JPanel topPanel = new JPanel(new GridLayout(1,2));
    topPanel.add(getInitialWeightsPanel());
    topPanel.add(getFinalWeightsPanel());

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(topPanel, BorderLayout.NORTH);
    panel.add(optionsPanel2, BorderLayout.CENTER);
    panel.add(optionsPanel1, BorderLayout.SOUTH);

    panel.setName(MinerApp.getText("NeuralNetworkDialog_options"));
    return panel;
  }

  /**
   * create Initial weights panel
   * @return panel
   */
  private JPanel getInitialWeightsPanel() {
    JPanel initialWeightsPanel = new JPanel(new GridBagLayout());
    initialWeightsPanel.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(MinerApp.getText("NeuralNetworkDialog_initialWeights")),
      BorderFactory.createEmptyBorder(5, 5, 5, 5)));

    ButtonGroup initialWeightsGroup = new ButtonGroup();
    // The array order (0 previous, 1 random, 2 file) is the one restoreProperties and
    // saveProperties index into.
    initialWeightsButtons = new JRadioButton[3];

    JRadioButton previousWeightsButton = new JRadioButton(previousWeightsAction);
    previousWeightsButton.setMnemonic((MinerApp.getText("NeuralNetworkDialog_previousWeightsHotkey")).charAt(0));
    initialWeightsButtons[0] = previousWeightsButton;
    initialWeightsGroup.add(previousWeightsButton);

    JRadioButton randomWeightsButton = new JRadioButton(randomWeightsAction);
    randomWeightsButton.setMnemonic((MinerApp.getText("NeuralNetworkDialog_randomWeightsHotkey")).charAt(0));
    initialWeightsButtons[1] = randomWeightsButton;
    initialWeightsGroup.add(randomWeightsButton);

    JRadioButton loadInitialWeightFileButton = new JRadioButton(loadInitialWeightFileButtonAction);
    initialWeightsGroup.add(loadInitialWeightFileButton);
    loadInitialWeightFileButton.setMnemonic((MinerApp.getText("NeuralNetworkDialog_initialWeightsHotkey")).charAt(0));
    initialWeightsButtons[2] = loadInitialWeightFileButton;
    initialWeightsGroup.add(loadInitialWeightFileButton);
    m_initFile = new JTextField(50);
    // The browse action creates a temporary Frame as the chooser's owner and disposes it
    // afterwards. The chooser starts in the settings directory with the viewer's XML filter, and
    // only an approved selection replaces the path in the file field.
    m_browseButton = new JButton(new AbstractAction(MinerApp.getText("ReadTextFileDialog_browse")) {
      public void actionPerformed(ActionEvent e){
        Frame f = new Frame();
        f.setTitle(MinerApp.getText("NeuralNetworkDialog_useFileWeights"));
        WideFileChooser fc = new WideFileChooser(MinerApp.getSettingsDir());
        fc.setFileFilter(new NeuralNetViewer.XMLFileFilter());
        if (fc.showOpenDialog(f) == JFileChooser.APPROVE_OPTION) {
          m_initFile.setText(fc.getSelectedFile().getPath());
        }
        f.dispose();
        m_initFile.setFocusable(true);
      }
    });
    m_browseButton.setMnemonic(KeyEvent.VK_B);
    JPanel prevPanel = new JPanel();
    prevPanel.setLayout(new BoxLayout(prevPanel, BoxLayout.X_AXIS));
    prevPanel.add(previousWeightsButton);
    prevPanel.add(Box.createGlue());

    JPanel randPanel = new JPanel();
    randPanel.setLayout(new BoxLayout(randPanel, BoxLayout.X_AXIS));
    randPanel.add(randomWeightsButton);
    randPanel.add(Box.createGlue());

    JPanel loadPanel = new JPanel();
    loadPanel.setLayout(new BoxLayout(loadPanel, BoxLayout.X_AXIS));
    loadPanel.add(loadInitialWeightFileButton);
    loadPanel.add(Box.createGlue());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1.0;
    initialWeightsPanel.add(prevPanel, constraints);

    constraints.gridy = 1;
    initialWeightsPanel.add(randPanel, constraints);

    constraints.gridy = 2;
    initialWeightsPanel.add(loadPanel, constraints);

    // The browse button sits in column 1 of the file option's row, and the path field below spans
    // both columns with a 10 pixel top gap.
    constraints.gridy = 2;
    constraints.gridx = 1;
    initialWeightsPanel.add(m_browseButton, constraints);


    constraints.gridy = 3;
    constraints.gridx = 0;
    constraints.gridwidth = 2;
    constraints.insets = new Insets(10, 0, 0, 0);
    initialWeightsPanel.add(m_initFile, constraints);
    return initialWeightsPanel;
  }

  /**
   * create final weights panel
   * @return panel
   */
  private JPanel getFinalWeightsPanel() {
    JPanel finalWeightsPanel = new JPanel(new GridBagLayout());
    finalWeightsPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(MinerApp.getText("NeuralNetworkDialog_final_weights")),
        BorderFactory.createEmptyBorder(5, 5, 5, 5)));

    ButtonGroup bg = new ButtonGroup();

    useBestButton = new JRadioButton(useBestWeightsRadioButtonAction);
    bg.add(useBestButton);
    useBestButton.setMnemonic('e');
    // Best weights is selected by default; restoreProperties sets the actual choice from
    // finalModelOption.
    useBestButton.setSelected(true);

    useLastButton = new JRadioButton(useLastWeightsRadioButtonAction);
    bg.add(useLastButton);
    useLastButton.setMnemonic('s');

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.gridy = 0;
    finalWeightsPanel.add(useBestButton, constraints);

    constraints.gridy = 1;
    // Vertical weight on the second row keeps both buttons at the top of the panel.
    constraints.weighty = 1.0;
    finalWeightsPanel.add(useLastButton, constraints);
    return finalWeightsPanel;
  }

  /**
   * Build the panels that hold the other options.
   * @return a Vector with the network options panel and the prediction panel
   */
  public Vector createOtherTabs() {
    // Returns the network options panel first and the prediction panel second. Both are stored in
    // fields used by restore and save.
    Vector panels = new Vector();
    nnetOptionsPanel = createNNetOptionsPanel();
    panels.add(nnetOptionsPanel);

    predictionPanel = new PredictionPanel();
    panels.add(predictionPanel);
    return panels;
  }

  /**
   * Creates the panel hosting the viewer option
   * @return the created panel.
   */
  protected JPanel createExecViewerPanel() {
    JPanel globalPanel = new JPanel(new BorderLayout());
    globalPanel.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(MinerApp.getText("NeuralNetworkDialog_execViewer")),
      BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    m_execViewerCheckbox = new JCheckBox(MinerApp.getText("NeuralNetworkDialog_showExecViewer"));
    globalPanel.add(m_execViewerCheckbox, BorderLayout.WEST);
    // The viewer checkbox is disabled when MinerApp reports a Solaris system, but its saved state
    // is still read and written.
    m_execViewerCheckbox.setEnabled(!MinerApp.isSolarisOS());
    return globalPanel;
  }

  /**
   * The widget fields below are assigned by the panel builders and are null until those builders
   * run.
   */
  private boolean noError = true;
  private SetRolesPanel setRolesPanel;
  private PredictionPanel predictionPanel;
  private JComboBox trainingMethodComboBox;
  private JTextField accuracyTextField;
  private JTextField epochsTextField;
  private JTextField numNodesTextField;
  private JTextField learningRateTextField;
  private JTextField momentumTextField;
  private JTextField weightDecayTextField;
  private JComboBox numHiddenLayersComboBox;
  private JCheckBox m_execViewerCheckbox;
  private JPanel nnetOptionsPanel;
  private JTextField validationPercentTextField;
  private JCheckBox m_usePreviousWeights;
  private JTextField m_initFile;
  private JButton m_browseButton;
  /**
   * Set in show; stays null until the dialog has been shown with a model.
   */
  private FocusManager m_focusMananger = null;
  private JRadioButton[] initialWeightsButtons;
  private JRadioButton loadFinalWeightFileButton;
  private JRadioButton useBestButton;
  private JRadioButton useLastButton;

  private ItemListener selectTrainMethodListener;

  /**
   * The default strings serve both as fallbacks when a key is missing during restore and as
   * replacements for invalid input during save, so each must pass its own save range check.
   */
  public static final String accuracyDefault = "0.00001";
  public static final String epochsDefault = "50";
  public static final String numNodesHiddenLayerDefault = "10";
  public static final String learningRateDefault = "0.001";
  public static final String momentumDefault = "0.0";
  public static final String weightDecayDefault = "1.0";
  public static final String numHiddenLayersDefault = "1";
  public static final String validationPercentDefault = "10";
  /**
   * Each entry equals its index, which lets the hidden layer count be used directly as the combo
   * box index.
   */
  private static final String[] nHiddenLayerStrings = {"0", "1", "2", "3"};
  /**
   * Internal method names stored in the properties, in the same order as the localized labels
   * below.
   */
  public static final String[] trainingMethods =
    {"rprop", "quickProp", "deltaBarDelta", "online", "conjugateGradient"};
  public static final String[] trainingMethodStrings = {
    MinerApp.getText("NeuralNetworkDialog_rprop"), MinerApp.getText("NeuralNetworkDialog_quickProp"),
   MinerApp.getText("NeuralNetworkDialog_deltaBarDelta"), MinerApp.getText("NeuralNetworkDialog_online"),
   MinerApp.getText("NeuralNetworkDialog_conjugateGradient")};

  /**
   * Position of "conjugateGradient" in trainingMethods and of its label in trainingMethodStrings.
   */
  public static final int CONJUGATE_GRADIENT_INDEX = 4;
  /**
   * Starts as 0, the REGRESSION_NEURAL_NETWORK value, until show sets it.
   */
  private int neuralNetwork = 0;
  /**
   * A flag value for the neuralNetwork member of this class meaning "yes this is a classification neural network".
   */
  public static final int CLASSIFICATION_NEURAL_NETWORK = 1;
  /**
   * A flag value for the neuralNetwork member of this class meaning "no this is a regression neural network".
   */
  public static final int REGRESSION_NEURAL_NETWORK = 0;

  private AbstractAction enterSeedAction;
  private AbstractAction generateSeedAction;
  private AbstractAction newSeedEveryTimeAction;
  private AbstractAction randomWeightsAction;
  private AbstractAction previousWeightsAction;
  private AbstractAction useBestWeightsRadioButtonAction;
  private AbstractAction useLastWeightsRadioButtonAction;
  private AbstractAction loadInitialWeightFileButtonAction;

  /**
   * Holder for the single dialog returned by getInstance.
   */
  private static NeuralNetworkDialog instance = null;
}
