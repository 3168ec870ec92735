package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * This is the properties dialog for <code>ClusterEngineNode</code>.
 */
public class ClusterDialog extends NodeDialog { 
  /**
   * Gets an instance of <code>ClusterDialog</code>.
   *
   * @return An instance of <code>ClusterDialog</code>.
   */
  public static ClusterDialog getInstance() {
    // One shared dialog serves every cluster node; restoreProperties reloads the fields from
    // whichever node is current.
    if (instance == null)
      instance = new ClusterDialog();
    return instance;
  }
  /**
   * Returns whether a seed panel should be displayed.
   *
   * @return true, if a seed panel should be displayed.
   */
  public boolean displaySeedPanel(){
    return true;
  }
  /**
   * Restores this dialog's properties from its node.
   */
  public void restoreProperties() {
    super.restoreProperties();
    // Restore properties of selected columns
    selectColumnsPanel.restoreProperties(getNodeModel());
    // Restore properties of prediction panel
    predictionPanel.restoreProperties(getNodeModel(), 2);
    // Get properties from node
    XTProps props = getNodeModel().getXTProps();
    // Restore cluster options
    numClustersTextField.setText(props.getValue(ClusterEngineNode.NUM_CLUSTERS_ATTRIBUTE_TAG, ClusterEngineNode.NUM_CLUSTERS_DEFAULT));
    maxIterationsTextField.setText(props.getValue(ClusterEngineNode.MAX_ITERATIONS_ATTRIBUTE_TAG, ClusterEngineNode.MAX_ITERATIONS_DEFAULT));
    // The rows-retained field falls back to the worksheet-wide maximum rows per block when the
    // node has no value of its own.
    String globalChunkDefault = String.valueOf(MinerApp.getWorksheetPropertiesManager().getMaxRowsPerBlock());
    rowsRetainedSetTextField.setText(props.getValue(ClusterEngineNode.ROWS_RETAINED_SET_ATTRIBUTE_TAG, globalChunkDefault));
    // Select the initialization method in combo box
    String method = props.getValue(ClusterEngineNode.INITIALIZING_CENTER_ATTRIBUTE_TAG, ClusterEngineNode.SAMPLING_FROM_FIRST_BLOCK_ATTRIBUTE_TAG);
    // If the saved method matches no entry, the combo box keeps its current selection.
    for (int iMethod = 0; iMethod < initializingCenterEngineStrings.length; iMethod++) {
      if (method.equals(initializingCenterEngineStrings[iMethod])) {
        initializingCentersComboBox.setSelectedIndex(iMethod);
        break;
      }
    }
    // Check if a chart should be displayed
    chartCheckBox.setSelected(props.getBoolean(ClusterEngineNode.CHART_DISPLAY_ATTRIBUTE_TAG, ClusterEngineNode.CHART_DISPLAY_DEFAULT));
    // Check if a table view should be displayed
    tableViewCheckBox.setSelected(props.getBoolean(ClusterEngineNode.TABLE_VIEW_DISPLAY_ATTRIBUTE_TAG, ClusterEngineNode.TABLE_VIEW_DISPLAY_DEFAULT));
    // Restore scaling method
    String scaleString = props.getValue(ClusterEngineNode.SCALE_ATTRIBUTE_TAG, ClusterEngineNode.SCALE_METHOD_DEFAULT);
    for (int i = 0; i < scaleEngineStrings.length; i++) {
      if (scaleString.equals(scaleEngineStrings[i])) {
        scaleRadioButtons[i].setSelected(true);
        // doClick fires the button's listeners as well as selecting it, so any state tied to the
        // scale choice is refreshed.
        scaleRadioButtons[i].doClick();
        break;
      }
    }
  }
  /**
   * Saves this dialog's properties to its node.
   * @throws NodeDialog.DialogException Invalid user input.
   */
  public void saveProperties() throws NodeDialog.DialogException {
    super.saveProperties();
    // Save column selection
    selectColumnsPanel.saveProperties(getNodeModel());
    // Save properties of prediction panel
    predictionPanel.saveProperties(getNodeModel(), 2);
    // Get properties from node
    XTProps props = getNodeModel().getXTProps();
    // Save cluster options
    props.set(ClusterEngineNode.NUM_CLUSTERS_ATTRIBUTE_TAG, numClustersTextField.getText());
    props.set(ClusterEngineNode.MAX_ITERATIONS_ATTRIBUTE_TAG, maxIterationsTextField.getText());
    props.set(ClusterEngineNode.ROWS_RETAINED_SET_ATTRIBUTE_TAG, rowsRetainedSetTextField.getText());
    // Relies on the display list and the engine-string list sharing the same order and length; the
    // selected index maps one to the other.
    props.set(ClusterEngineNode.INITIALIZING_CENTER_ATTRIBUTE_TAG, initializingCenterEngineStrings[initializingCentersComboBox.getSelectedIndex()]);
    props.set(ClusterEngineNode.CHART_DISPLAY_ATTRIBUTE_TAG, chartCheckBox.isSelected());
    // Save whether a table view should be displayed
    props.set(ClusterEngineNode.TABLE_VIEW_DISPLAY_ATTRIBUTE_TAG, tableViewCheckBox.isSelected());
    // Save scaling method
    for (int i = 0; i < scaleRadioButtons.length; i++) {
      if (scaleRadioButtons[i].isSelected()) {
        props.set(ClusterEngineNode.SCALE_ATTRIBUTE_TAG, scaleEngineStrings[i]);
        break;
      }
    }
  }
  /**
   * Creates and returns the panel that holds the standard options. Derived
   * classes can override this method to specialize the options panel.
   * @return The standard options panel.
   */
  public JPanel createOptionsPanel() {
    // Create main panel
    JPanel optionsPanel = new JPanel(new BorderLayout());
    // Set up column selection panel
    selectColumnsPanel = new SelectColumnsPanel(okAction);
    selectColumnsPanel.setExcludedColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
    selectColumnsPanel.setExcludedColumnType(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG);
    // Set up cluster options panel
    JPanel clusterPanel = new JPanel(new GridBagLayout());

    clusterPanel.setBorder(
    BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(MinerApp.getText("ClusterDialog_options")),
      BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    // Number of Clusters
    JLabel numClustersLabel = new JLabel(MinerApp.getText("ClusterDialog_numberOfClusters"));
    numClustersTextField = new JTextField(10);
    numClustersLabel.setLabelFor(numClustersTextField);
    // Let the label's N key pass focus requests to the text field
       numClustersLabel.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent kevEvent){

				 if(kevEvent.getKeyCode() == KeyEvent.VK_N){
				     numClustersTextField.setRequestFocusEnabled(true);
				 }

			}
		});

    numClustersLabel.setDisplayedMnemonic(MinerApp.getText("ClusterDialog_numberOfClustersHotkey").charAt(0));
    numClustersLabel.setLabelFor(numClustersTextField);
    // InputIntegerDoc limits typing to integer input, so the saved text is meant to be numeric.
    numClustersTextField.setDocument(new InputIntegerDoc());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    clusterPanel.add(numClustersLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.insets = new Insets(0, 15, 0, 0);
    clusterPanel.add(numClustersTextField, constraints);
    // Add panels to main panel
    optionsPanel.add(selectColumnsPanel, BorderLayout.CENTER);
    optionsPanel.add(clusterPanel, BorderLayout.SOUTH);
    return optionsPanel;
  }
  /**
   * Creates and returns the panel that includes computation, scaling and
   * display options.
   *
   * @return The options panel.
   */
  private JPanel getOptionsPanel() {
    // Set up computation options panel
    JPanel clusterPanel = new JPanel(new GridBagLayout());
    clusterPanel.setBorder(
      BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(MinerApp.getText("ClusterDialog_computationOptions")),
        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    // Max iterations
    JLabel maxIterationsLabel = new JLabel(MinerApp.getText("ClusterDialog_maximumIterations"));
    maxIterationsTextField = new JTextField(22);
    maxIterationsLabel.setDisplayedMnemonic(MinerApp.getText("ClusterDialog_maximumIterationsHotkey").charAt(0));
    maxIterationsLabel.setLabelFor(maxIterationsTextField);
    maxIterationsTextField.setDocument(new InputIntegerDoc());
    // Rows to retain set
    JLabel rowsRetainedSetLabel = new JLabel(MinerApp.getText("ClusterDialog_rowsRetainedSet"));
    rowsRetainedSetTextField = new JTextField(22);
    rowsRetainedSetTextField.setDocument(new InputIntegerDoc());
    rowsRetainedSetLabel.setDisplayedMnemonic(MinerApp.getText("ClusterDialog_rowsRetainedSetHotkey").charAt(0));
    rowsRetainedSetLabel.setLabelFor(rowsRetainedSetTextField);
    // Initializing the centers
    JLabel initializingCentersLabel = new JLabel(MinerApp.getText("ClusterDialog_initializingTheCenters"));
    initializingCentersComboBox = new JComboBox<>(initializingCenterMethods);
    initializingCentersLabel.setDisplayedMnemonic(MinerApp.getText("ClusterDialog_initializingTheCentersHotkey").charAt(0));
    initializingCentersLabel.setLabelFor(initializingCentersComboBox);
    // Make the combo box the same size as the text fields so that they
    // line up in their preferred widths.
    initializingCentersComboBox.setPreferredSize(rowsRetainedSetTextField.getPreferredSize());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    clusterPanel.add(initializingCentersLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.insets = new Insets(0, 15, 0, 0);
    clusterPanel.add(initializingCentersComboBox, constraints);
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.weightx = 0;
    constraints.insets = new Insets(0, 0, 0, 0);
    clusterPanel.add(maxIterationsLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.insets = new Insets(0, 15, 0, 0);
    clusterPanel.add(maxIterationsTextField, constraints);
    constraints.gridy = 3;
    constraints.gridx = 0;
    constraints.weightx = 0;
    constraints.insets = new Insets(0, 0, 0, 0);
    clusterPanel.add(rowsRetainedSetLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.insets = new Insets(0, 15, 0, 0);
    clusterPanel.add(rowsRetainedSetTextField, constraints);
    // Scale method
    JPanel scalePanel = new JPanel(new GridBagLayout());
    scalePanel.setBorder(
      BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(
          MinerApp.getText("ClusterDialog_scale")),
        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    ButtonGroup scaleButtons = new ButtonGroup();
    // Holds three buttons, one per entry in scaleEngineStrings.
    scaleRadioButtons = new JRadioButton[3];
    JRadioButton radio = new JRadioButton(MinerApp.getText("ClusterDialog_none"));
    radio.setMnemonic(MinerApp.getText("ClusterDialog_noneHotkey").charAt(0));
    scaleButtons.add(radio);
    scaleRadioButtons[0] = radio;
    radio = new JRadioButton(MinerApp.getText("ClusterDialog_range"));
    radio.setMnemonic(MinerApp.getText("ClusterDialog_rangeHotkey").charAt(0));
    scaleButtons.add(radio);
    scaleRadioButtons[1] = radio;
    radio = new JRadioButton(MinerApp.getText("ClusterDialog_stdDev"));
    radio.setMnemonic(MinerApp.getText("ClusterDialog_stdDevHotkey").charAt(0));
    scaleButtons.add(radio);
    scaleRadioButtons[2] = radio;
    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.weightx = 1;
    scalePanel.add(scaleRadioButtons[0], constraints);
    constraints.gridy = 1;
    scalePanel.add(scaleRadioButtons[1], constraints);
    constraints.gridy = 2;
    constraints.weighty = 1;
    scalePanel.add(scaleRadioButtons[2], constraints);
    // Options for chart display
    JPanel displayPanel = new JPanel(new GridBagLayout());
    displayPanel.setBorder(
    BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(
        MinerApp.getText("ClusterDialog_displayOptions")),
      BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    chartCheckBox = new JCheckBox(MinerApp.getText("ClusterDialog_displayChart"));
    // Takes its mnemonic from the first character of the label text itself, not from a separate
    // hotkey entry as the other controls do.
    chartCheckBox.setMnemonic(MinerApp.getText("ClusterDialog_displayChart").charAt(0));
    tableViewCheckBox = new JCheckBox(MinerApp.getText("ClusterDialog_displayTableView"));
    tableViewCheckBox.setMnemonic(MinerApp.getText("ClusterDialog_displayTableViewHotkey").charAt(0));
    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.weightx = 1;
    displayPanel.add(chartCheckBox, constraints);
    constraints.gridy = 1;
    constraints.weighty = 1;
    displayPanel.add(tableViewCheckBox, constraints);
    JPanel optionsPanel = new JPanel(new BorderLayout());
    optionsPanel.setName(MinerApp.getText("ClusterDialog_options"));
    optionsPanel.add(displayPanel, BorderLayout.NORTH);
    optionsPanel.add(scalePanel, BorderLayout.CENTER);
    optionsPanel.add(clusterPanel, BorderLayout.SOUTH);
    return optionsPanel;
  }
  /**
   * Creates and returns other panels that should be included as tabs in the
   * dialog.
   *
   * @return The panels that should appear as tabs in the dialog.
   */
  public Vector createOtherTabs() {
    Vector panels = new Vector();
    // Create prediction panel
    predictionPanel = new PredictionPanel();
    // Tab order follows list order: the options panel comes before the prediction panel.
    panels.add(getOptionsPanel());
    panels.add(predictionPanel);
    return panels;
  }
  // Constants for combo box and scale buttons
  private static final String[] initializingCenterMethods = new String[] {
    MinerApp.getText("ClusterDialog_firstKDataPoints"),
    MinerApp.getText("ClusterDialog_samplingFromFirstBlock"),
    MinerApp.getText("ClusterDialog_HClustFromFirstBlock"),
    MinerApp.getText("ClusterDialog_SamplingFromEntireDataSet") };
  /**
   * Must stay parallel to initializingCenterMethods: same order, same length.
   */
  private static final String[] initializingCenterEngineStrings = new String[] {
    ClusterEngineNode.FIRST_K_DATA_POINTS_ATTRIBUTE_TAG,
    ClusterEngineNode.SAMPLING_FROM_FIRST_BLOCK_ATTRIBUTE_TAG,
    ClusterEngineNode.HCLUST_FROM_FIRST_BLOCK_ATTRIBUTE_TAG,
    ClusterEngineNode.SAMPLING_FROM_ENTIRE_SET_ATTRIBUTE_TAG};
  /**
   * Must stay parallel to scaleRadioButtons, index for index (none, range, standard deviation).
   */
  private static final String[] scaleEngineStrings = new String[] {
    ClusterEngineNode.NO_SCALE_ATTRIBUTE_TAG,
    ClusterEngineNode.RANGE_SCALE_ATTRIBUTE_TAG,
    ClusterEngineNode.ST_DEV_SCALE_ATTRIBUTE_TAG };
  // Private attributes: Components
  private SelectColumnsPanel selectColumnsPanel;
  private PredictionPanel predictionPanel;
  private JRadioButton[] scaleRadioButtons;
  private JTextField numClustersTextField;
  private JTextField maxIterationsTextField;
  private JTextField rowsRetainedSetTextField;
  private JComboBox initializingCentersComboBox;
  private JTextField maxTimesRetainPointsTextField;
  private JCheckBox chartCheckBox;
  private JCheckBox tableViewCheckBox;
  // Private attributes: Others
  private static ClusterDialog instance = null;
  // Private constructors
  private ClusterDialog() {
    // The minimum size equals the initial size, so the dialog can only grow from here.
    setSize(475, 425);
    setMinimumSize(new Dimension(475, 425));
    setResizable(true);
  }
}
