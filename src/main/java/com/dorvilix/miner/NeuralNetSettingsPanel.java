/*
 * Builds the settings and run-control panel for a neural network run and connects its controls to
 * the viewer's execution object. The constructor first calls createActions, then builds a
 * network-shape box above four tabs: run control, training parameters, initial weights and final
 * model. Every parameter control goes into inputElements, so enableInputs can lock them while the
 * run goes and unlock them on pause. updateData feeds per-epoch figures into the result labels and
 * presses Stop when the run ends. The pause, continue and stop actions call saveProperties, which
 * checks the field values, writes them into XTProps and stores them on the worksheet's node model.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Creates and provides the controls for NeuralNet Visualization.
 */


public class NeuralNetSettingsPanel extends JPanel {
	/**
	 * Colors used for the result labels and the architecture value labels; they are static but not
	 * final.
	 */
	private static Color RUNNING_COLOR   = Color.GREEN.darker().darker().darker();
	private static Color FINISHED_COLOR  = Color.RED;
	private static Color PAUSED_COLOR    = Color.BLUE;
	/**
	 * Held so updateData and updateLabels can repaint the run-control tab; stays null until
	 * getControlPanel runs.
	 */
	private JPanel controlPanel = null;
	private XTProps xtprops = null;
	private boolean noError = true;
	/**
	 * Set to true only by the "file" final-model radio action and cleared by the best and last
	 * actions; the stop action reads it to decide whether to ask for a weights file.
	 */
	private boolean promptForFileOnTermination = false;
	/**
	 * Holds every control that may be edited only while the run is paused, including two whole tab
	 * panels; enableInputs toggles them all together.
	 */
	private java.util.Vector inputElements = null;

	//Components from the dialog.
	private javax.swing.JComboBox trainingMethodComboBox;
	private javax.swing.JTextField accuracyTextField;
	private javax.swing.JTextField epochsTextField;
	private javax.swing.JTextField learningRateTextField;
	private javax.swing.JTextField momentumTextField;
	private javax.swing.JTextField weightDecayTextField;
	private javax.swing.JRadioButton jitterWeightsButton;
	private javax.swing.JRadioButton useCurrentButton;
	private javax.swing.JRadioButton loadWeightsRadioButton;
	private javax.swing.JRadioButton loadFinalWeightFileButton;
	private javax.swing.JRadioButton useBestButton;
	private javax.swing.JRadioButton useLastButton;
	public javax.swing.JButton pauseContinueButton;
	public javax.swing.JButton saveButton;
	private javax.swing.JButton stopButton;
	private javax.swing.JButton saveBestButton;
	public javax.swing.JButton loadWeightsButton;
	public javax.swing.JCheckBox colorizeWeightsCheckBox;
	private JLabel epochsResultLabel;
	private JLabel statusResultLabel;
	private JLabel mseResultLabel;
	private JLabel numHiddenLayersLabel;
	/**
	 * Shows "nodes X layers", filled by restoreProperties; numInputs and numOutputs are filled
	 * through their setters.
	 */
	private JLabel numHiddenNodes;
	private JLabel numInputs;
	private JLabel numOutputs;
	private JPanel nnpanel = null;
	private JLabel mseLabel;
	private NeuralNetViewer viewer = null;
	/**
	 * Copied from the search-complete flag in updateData; the stop action uses it to decide
	 * whether the exec viewer must still be paused, resumed and finished.
	 */
	private boolean runComplete = false;

	private ItemListener selectTrainMethodListener;
	private int neuralNetwork=REGRESSION_NEURAL_NETWORK;
	public final static int CLASSIFICATION_NEURAL_NETWORK = 1;
	public final static int REGRESSION_NEURAL_NETWORK = 0;


	private AbstractAction pauseContinueAction;
	private AbstractAction saveAction;
	private AbstractAction stopAction;
	private AbstractAction failAction;
	private AbstractAction saveBestAction;
	private AbstractAction loadWeightsAction;
	private AbstractAction loadWeightsRadioButtonAction;
	private AbstractAction useCurrentWeightsRadioButtonAction;
	private AbstractAction jitterWeightsRadioButtonAction;
	private AbstractAction loadFinalWeightFileButtonAction;
	private AbstractAction useBestWeightsRadioButtonAction;
	private AbstractAction useLastWeightsRadioButtonAction;


	/**
	 * Run-state codes for setStatusResult and setLabelBackground; no field stores the current
	 * state, so updateLabels reads it back from the status label's text.
	 */
	public final static int RUNNING_MODE               = 0;
	public final static int PAUSE_REQUESTED_MODE       = 1;
	public final static int PAUSED_MODE                = 2;
	public final static int STOP_REQUESTED_MODE        = 3;
	public final static int WAITING_MODE               = 4;
	public final static int COMPLETED_MODE             = 5;


	/**
	 * The buttons and radio buttons take their text and handlers from the actions, so
	 * createActions has to run before the panels are built. initializeDialog comes last because it
	 * needs pauseContinueButton and stopButton to exist.
	 */
	public NeuralNetSettingsPanel(NeuralNetViewer v) {

		viewer=v;

		inputElements = new java.util.Vector();

		createActions();

		setLayout(new BorderLayout());

		nnpanel = createNNetOptionsPanel();
		nnpanel.validate();

		add(nnpanel);

		// Parameters start locked; they are unlocked only by the pause branch of
		// pauseContinueAction.
		enableInputs(false);

		setVisible(true);

		initializeDialog();
	}

	public void initializeDialog() {
		// With no exec viewer there is nothing to pause or stop, so the run buttons are disabled
		// and the status reads completed.
		if (viewer.getExecViewer()==null)  {
			initializeRunControlButtons(false);
			setStatusResult(COMPLETED_MODE);
			setLabelBackground(COMPLETED_MODE);
		} else {
			initializeRunControlButtons(true);
			setStatusResult(RUNNING_MODE);
			setLabelBackground(RUNNING_MODE);
		}

	}

	private void initializeRunControlButtons (boolean enabled) {
		pauseContinueButton.setEnabled(enabled);
		stopButton.setEnabled(enabled);
	}


	/*
	 * Set the label on the dialog that reflects the status of the NN run.
	 */
	private void setStatusResult(int state) {
		// An unknown state code leaves msg empty and blanks the label; PAUSED_MODE and
		// WAITING_MODE both show the waiting text.
		String msg = "";

		switch(state) {
		case  RUNNING_MODE:
			msg = viewer.getText("nnvis_statusRunningLabel");
			break;
		case PAUSE_REQUESTED_MODE:
			msg = viewer.getText("nnvis_statusPauseRequestedLabel");
			break;
		case PAUSED_MODE:
			msg = viewer.getText("nnvis_statusWaitingLabel");
			break;
		case STOP_REQUESTED_MODE:
			msg = viewer.getText("nnvis_statusStopRequestedLabel");
			break;
		case WAITING_MODE:
			msg = viewer.getText("nnvis_statusWaitingLabel");
			break;
		case COMPLETED_MODE:
			msg = viewer.getText("nnvis_statusCompletedLabel");
			break;
		}

		statusResultLabel.setText(msg);
	}

	/**
	 *  Set the foreground of the epoch, status and MSE result labels.
	 *  @param state The run state.
	 */
	private void setLabelBackground(int state) {
		Color foreground = null;
		switch(state) {
		case PAUSED_MODE:
			foreground = PAUSED_COLOR;
		case COMPLETED_MODE:
			foreground = FINISHED_COLOR;
			break;
		}
		foreground = RUNNING_COLOR;
		mseResultLabel.setForeground(foreground);
		epochsResultLabel.setForeground(foreground);
		statusResultLabel.setForeground(foreground);
	}


	/**
	 * Set some of the labels and internal vars to null values
	 * to help the GC.
	 */
	public void releaseMemory() {
		for (int i = 0; i < inputElements.size(); i++) {
			inputElements.setElementAt(null, i);
			inputElements.remove(i);
		}
		// After this the vector is null, so enableInputs and the pause, continue and stop actions
		// that call it must not run again.
		inputElements = null;

		nnpanel.removeAll();
		removeAll();
	}


	/**
	 *  Returns a panel containing options for the neural net.
	 */
	public JPanel createNNetOptionsPanel() {

		JPanel settingsPanel = new JPanel();
		JTabbedPane tabs     = new JTabbedPane(JTabbedPane.TOP);

		// Tab contents are built in argument order; the control tab is built first and its result
		// labels exist before any updateData call, while accuracyTextField, which
		// formatLikeConvergenceTolerance reads, comes from the training tab.
		tabs.add(viewer.getText("nnvis_gui_controlPanel"), getControlPanel());
		tabs.add(MinerApp.getText("NeuralNetworkDialog_training"), getTrainingOptionsPanel());
		tabs.add(viewer.getText("nnvis_gui_weight_settings"), getWeightsPanel());
		tabs.add(viewer.getText("nnvis_gui_weight_model"), getFinalWeightsPanel());

		settingsPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(0, 3, 0, 3);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		
		// The architecture box gets the full width but no extra height; the tabs below get weighty
		// 1 and take all the spare vertical space.
		gbc.weightx = 1;
		gbc.weighty = 0;


		settingsPanel.add(getnetArchPanel(), gbc);

		gbc.gridy++;
		gbc.weighty = 1;
		settingsPanel.add(tabs, gbc);

		return settingsPanel;
	}

	/**
	 * Lays out three caption/value rows; the value labels are kept in fields and start empty until
	 * setNumInputs, setNumOutputs and restoreProperties fill them.
	 */
	private JPanel getnetArchPanel() {
		JPanel netArchPanel = new JPanel(new GridBagLayout());
		JLabel numHiddenNodesLabel = new JLabel(viewer.getText("nnvis_gui_numNodesHiddenLayer"));
		JLabel numInputsLabel = new JLabel(viewer.getText("nnvis_gui_numInputs"));
		JLabel numOutputsLabel = new JLabel(viewer.getText("nnvis_gui_numOutputsLabel"));
		numHiddenNodes = new JLabel();
		numInputs = new JLabel();
		numOutputs=new JLabel();

		numHiddenNodes.setForeground(PAUSED_COLOR);
		numInputs.setForeground(PAUSED_COLOR);
		numOutputs.setForeground(PAUSED_COLOR);
		netArchPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(MinerApp.getText("NeuralNetworkDialog_network")),
				BorderFactory.createEmptyBorder(2,2,2,2)));

		Insets none = new Insets(0,0,0,0);
		// The 10-pixel left inset separates each value from its caption in the second column.
		Insets indent = new Insets(0,10,0,0);

		GridBagConstraints nc = new GridBagConstraints();


		nc.anchor = GridBagConstraints.NORTHWEST;
		nc.insets = none;
		nc.gridx = 0;
		nc.gridy = 0;
		netArchPanel.add(numInputsLabel, nc);

		nc.gridx = 1;
		nc.weightx = 1;
		nc.insets = indent;
		netArchPanel.add(numInputs, nc);

		nc.gridx = 0;
		nc.gridy = 1;
		nc.weightx = 0;
		nc.insets = none;
		netArchPanel.add(numHiddenNodesLabel, nc);

		nc.gridx = 1;
		nc.weightx = 1;
		// Weighty 1 on the lower rows takes up the spare height, so the rows stay packed against
		// the top of the box.
		nc.weighty = 1;
		nc.insets = indent;
		netArchPanel.add(numHiddenNodes, nc);


		nc.gridy = 2;
		nc.gridx = 0;
		nc.weightx = 0;
		nc.insets = none;
		netArchPanel.add(numOutputsLabel, nc);

		nc.gridx = 1;
		nc.weightx = 1;
		nc.weighty = 1;
		nc.insets = indent;
		netArchPanel.add(numOutputs, nc);


		return netArchPanel;
	}


	/**
	 * Create the panel for the NN Training options.
	 */

	private JPanel getTrainingOptionsPanel() {

		JPanel trainingOptionsPanel = new JPanel(new GridBagLayout());

		// Disables momentum and weight decay when the method at index 4 of trainingMethodStrings
		// is chosen. Other methods enable them again only when the epochs field is enabled, that
		// is while the inputs are unlocked. A JComboBox fires DESELECTED for the old item and then
		// SELECTED for the new one, so the last event, for the new item, decides the final state.
		// Enabled fields left empty get 0.0 and 1.0, the same defaults saveProperties falls back
		// to.
		selectTrainMethodListener = new ItemListener() {

			public void itemStateChanged (ItemEvent e) {
				String s = (String)e.getItem();

				if (s.equalsIgnoreCase(NeuralNetworkDialog.trainingMethodStrings[4])) {
					momentumTextField.setEnabled(false);
					weightDecayTextField.setEnabled(false);
				} else {
					if(epochsTextField.isEnabled()) {
						momentumTextField.setEnabled(true);
						weightDecayTextField.setEnabled(true);
					}
				}
				if (momentumTextField.isEnabled()) {
					String val = momentumTextField.getText();
					if (val.length() == 0)
						momentumTextField.setText("0.0");
				}
				if (weightDecayTextField.isEnabled()) {
					String val = weightDecayTextField.getText();
					if (val.length() == 0)
						weightDecayTextField.setText("1.0");
				}
			}
		};

		JLabel trainingMethodLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_trainingMethod"));
		// Combo positions are mapped by index onto NeuralNetworkDialog.trainingMethods in
		// restoreProperties and saveProperties, so the two arrays must list the methods in the
		// same order.
		trainingMethodComboBox = new JComboBox(NeuralNetworkDialog.trainingMethodStrings);
		// charAt(0) throws StringIndexOutOfBoundsException if the hotkey resource text is empty;
		// the same holds for each hotkey below.
		trainingMethodLabel.setDisplayedMnemonic(MinerApp.getText("NeuralNetworkDialog_trainingMethodHotkey").charAt(0));
		trainingMethodLabel.setLabelFor(trainingMethodComboBox);
		trainingMethodComboBox.addItemListener(selectTrainMethodListener);
		trainingMethodComboBox.setEditable(false);
		inputElements.add(trainingMethodComboBox);

		JLabel accuracyLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_accuracy"));
		accuracyTextField = new JTextField(10);
		// Each text field copies the combo's preferred size, so the second column lines up at one
		// width.
		accuracyTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
		accuracyLabel.setDisplayedMnemonic(MinerApp.getText("NeuralNetworkDialog_accuracyHotkey").charAt(0));
		accuracyLabel.setLabelFor(accuracyTextField);
		// The accuracy text also sets how many decimals the MSE or entropy result shows; see
		// formatLikeConvergenceTolerance.
		accuracyTextField.setDocument (new NodeDialog.InputDoubleDoc());
		inputElements.add(accuracyTextField);



		JLabel epochsLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_epochs"));
		epochsTextField = new JTextField(10);
		epochsTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
		epochsLabel.setDisplayedMnemonic('p');
		epochsLabel.setLabelFor(epochsTextField);
		// This text is compared as a string with the epoch tag in updateData and parsed as a
		// number in saveProperties.
		epochsTextField.setDocument (new NodeDialog.InputIntegerDoc());
		inputElements.add(epochsTextField);


		JLabel learningRateLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_learningRate"));
		learningRateTextField = new JTextField(10);
		learningRateTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
		learningRateLabel.setDisplayedMnemonic(MinerApp.getText("NeuralNetworkDialog_learningRateHotkey").charAt(0));
		learningRateLabel.setLabelFor(learningRateTextField);
		learningRateTextField.setDocument (new NodeDialog.InputDoubleDoc());
		inputElements.add(learningRateTextField);


		JLabel momentumLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_momentum"));
		momentumTextField = new JTextField(10);
		momentumTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
		momentumLabel.setDisplayedMnemonic(MinerApp.getText("NeuralNetworkDialog_momentumHotkey").charAt(0));
		momentumLabel.setLabelFor(momentumTextField);
		momentumTextField.setDocument (new NodeDialog.InputDoubleDoc());
		inputElements.add(momentumTextField);


		JLabel weightDecayLabel = new JLabel(MinerApp.getText("NeuralNetworkDialog_weightDecay"));
		weightDecayTextField = new JTextField(10);
		weightDecayTextField.setPreferredSize(trainingMethodComboBox.getPreferredSize());
		weightDecayLabel.setDisplayedMnemonic(MinerApp.getText("NeuralNetworkDialog_weightDecayHotkey").charAt(0));
		weightDecayLabel.setLabelFor(weightDecayTextField);
		weightDecayTextField.setDocument (new NodeDialog.InputDoubleDoc());
		inputElements.add(weightDecayTextField);


		trainingOptionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		Insets none = new Insets(0,0,0,0);
		Insets indent = new Insets(0,10,0,0);

		// One constraints object is reused row by row: captions in column 0 with weightx 0 and no
		// inset, fields in column 1 with weightx 1 and the indent.
		GridBagConstraints tc = new GridBagConstraints();
		tc.anchor = GridBagConstraints.NORTHWEST;
		tc.fill = GridBagConstraints.HORIZONTAL;
		tc.gridy = 0;
		tc.gridx = 0;
		tc.weightx = 0;
		tc.insets = none;
		trainingOptionsPanel.add(trainingMethodLabel, tc);

		tc.gridx = 1;
		tc.weightx = 1;
		tc.insets = indent;
		trainingOptionsPanel.add(trainingMethodComboBox, tc);


		tc.gridy = 1;
		tc.gridx = 0;
		tc.weightx = 0;
		tc.insets = none;
		trainingOptionsPanel.add(accuracyLabel, tc);

		tc.gridx = 1;
		tc.weightx = 1;
		tc.insets = indent;
		trainingOptionsPanel.add(accuracyTextField, tc);


		tc.gridy = 2;
		tc.gridx = 0;
		tc.weightx = 0;
		tc.insets = none;
		trainingOptionsPanel.add(epochsLabel, tc);

		tc.gridx = 1;
		tc.weightx = 1;
		tc.insets = indent;
		trainingOptionsPanel.add(epochsTextField, tc);

		tc.gridy = 3;
		tc.gridx = 0;
		tc.weightx = 0;
		tc.insets = none;
		trainingOptionsPanel.add(learningRateLabel, tc);

		tc.gridx = 1;
		tc.weightx = 1;
		tc.insets = indent;
		trainingOptionsPanel.add(learningRateTextField, tc);

		tc.gridy = 4;
		tc.gridx = 0;
		tc.weightx = 0;
		// Weighty stays 1 for the weight-decay row as well, because tc is reused and never reset.
		tc.weighty = 1;
		tc.insets = none;
		trainingOptionsPanel.add(momentumLabel, tc);

		tc.gridx = 1;
		tc.weightx = 1;
		tc.insets = indent;
		trainingOptionsPanel.add(momentumTextField, tc);


		tc.gridy = 5;
		tc.gridx = 0;
		tc.weightx = 0;
		tc.insets = none;
		trainingOptionsPanel.add(weightDecayLabel, tc);

		tc.gridx = 1;
		tc.weightx = 1;
		tc.insets = indent;
		trainingOptionsPanel.add(weightDecayTextField, tc);

		return trainingOptionsPanel;
	}


	/**
	 * Create the weights panel for initial weights 
	 */

	private JPanel getWeightsPanel() {

		JPanel weightsPanel = new JPanel(new GridBagLayout());

		// The panel itself is put in inputElements, so enableInputs greys the whole tab along with
		// its buttons.
		inputElements.add(weightsPanel);

		weightsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// The button group makes the three start-weight choices exclusive, with "use current"
		// selected by default.
		ButtonGroup bg = new ButtonGroup();
		useCurrentButton = new JRadioButton(useCurrentWeightsRadioButtonAction);
		bg.add(useCurrentButton);
		useCurrentButton.setMnemonic('R');
		inputElements.add(useCurrentButton);
		useCurrentButton.setSelected(true);

		jitterWeightsButton = new JRadioButton(jitterWeightsRadioButtonAction);
		bg.add(jitterWeightsButton);
		jitterWeightsButton.setMnemonic('W');
		inputElements.add(jitterWeightsButton);

		loadWeightsRadioButton = new JRadioButton(loadWeightsRadioButtonAction);
		bg.add(loadWeightsRadioButton);
		loadWeightsRadioButton.setMnemonic('L');
		inputElements.add(loadWeightsRadioButton);

		loadWeightsButton = new JButton(loadWeightsAction);
		// Enabled only while the load radio button is selected, through its action and through the
		// check in enableInputs.
		loadWeightsButton.setEnabled(false);
		loadWeightsButton.setMnemonic('L');
		loadWeightsButton.setPreferredSize(new Dimension(70,20));
		inputElements.add(loadWeightsButton);

		colorizeWeightsCheckBox = new JCheckBox(viewer.getText("nnvis_colorizeWeights"));
		colorizeWeightsCheckBox.setEnabled(false);
		// Selected by default; when the run continues, its state goes to setWeightsRequested on
		// the exec viewer.
		colorizeWeightsCheckBox.setSelected(true);
		
		
		colorizeWeightsCheckBox.setMnemonic('S');
		inputElements.add(colorizeWeightsCheckBox);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		
		constraints.gridy = 0;
		constraints.gridx = 0;
		weightsPanel.add(useCurrentButton, constraints);
		
		constraints.gridy = 0;
		constraints.gridx = 1;
		weightsPanel.add(colorizeWeightsCheckBox, constraints);
		
		constraints.gridy = 1;
		constraints.gridx = 0;
		weightsPanel.add(jitterWeightsButton, constraints);
		
		
		constraints.gridy = 2;
		constraints.gridx = 0;
		constraints.weighty = 1;
		weightsPanel.add(loadWeightsRadioButton, constraints);
		
		constraints.gridx = 1;
		weightsPanel.add(loadWeightsButton, constraints);

		return weightsPanel;
	}

	/**
	 * Create the panel for the final model
	 */

	private JPanel getFinalWeightsPanel() {

		JPanel finalWeightsPanel = new JPanel(new GridBagLayout());

		inputElements.add(finalWeightsPanel);

		finalWeightsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		ButtonGroup bg = new ButtonGroup();

		useBestButton = new JRadioButton(useBestWeightsRadioButtonAction);
		bg.add(useBestButton);
		useBestButton.setMnemonic('B');
		inputElements.add(useBestButton);
		// Best is the default here, matching the default restoreProperties uses when no
		// final-model option is stored.
		useBestButton.setSelected(true);

		useLastButton = new JRadioButton(useLastWeightsRadioButtonAction);
		bg.add(useLastButton);
		useLastButton.setMnemonic('L');
		inputElements.add(useLastButton);

		loadFinalWeightFileButton = new JRadioButton(loadFinalWeightFileButtonAction);
		bg.add(loadFinalWeightFileButton);
		loadFinalWeightFileButton.setMnemonic('F');
		inputElements.add(loadFinalWeightFileButton);


		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		constraints.gridy = 0;
		finalWeightsPanel.add(useBestButton, constraints);

		constraints.gridy = 1;
		finalWeightsPanel.add(useLastButton, constraints);

		constraints.gridy = 2;
		constraints.weighty = 1;
		finalWeightsPanel.add(loadFinalWeightFileButton, constraints);

		return finalWeightsPanel;
	}

	/**
	 * Reset the MSE or Entropy Label before a run begins.
	 * @param b If true use MSE otherwise use entropy.
	 */
	public void reset(boolean b) {
		if (b)
			mseLabel.setText(viewer.getText("nnvis_mseLabel"));
		else
			mseLabel.setText(viewer.getText("nnvis_scaledEntropyLabel"));
	}

	/**
	 *  Create the run control panel with the result labels and the
	 *  pause/continue, save, save best and stop buttons.
	 */

	private JPanel getControlPanel() {
		// Status and color are set to running while building; initializeDialog sets them again
		// afterwards from whether an exec viewer exists.
		controlPanel = new JPanel(new GridBagLayout());
		controlPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JLabel epochsLabel = new JLabel(viewer.getText("nnvis_epochLabel"));
		JLabel statusLabel = new JLabel(viewer.getText("nnvis_statusLabel"));
		mseLabel = new JLabel(viewer.getText("nnvis_mseLabel"));
		epochsResultLabel = new JLabel("");
		statusResultLabel = new JLabel("");
		setStatusResult(RUNNING_MODE);
		mseResultLabel = new JLabel("");
		// This must follow the creation of mseResultLabel and epochsResultLabel, since it sets the
		// color on all three result labels.
		setLabelBackground(RUNNING_MODE);


		pauseContinueButton = new JButton(pauseContinueAction);
		pauseContinueButton.setMnemonic('P');
		pauseContinueButton.setPreferredSize(new Dimension(100,20));


		saveButton = new JButton(saveAction);
		saveButton.setEnabled(false);
		saveButton.setMnemonic('S');
		saveButton.setPreferredSize(new Dimension(100,20));


		saveBestButton=new JButton(saveBestAction);
		saveBestButton.setEnabled(false);
		saveBestButton.setMnemonic('B');
		saveBestButton.setPreferredSize(new Dimension(100,20));


		stopButton = new JButton(stopAction);
		stopButton.setMnemonic('t');
		stopButton.setPreferredSize(new Dimension(100,20));

		Insets none = new Insets(0,0,0,0);
		Insets indent = new Insets(0,10,0,0);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = none;
		controlPanel.add(epochsLabel, gbc);

		gbc.gridx++;
		gbc.weightx = 1;
		gbc.insets = indent;
		controlPanel.add(epochsResultLabel, gbc);


		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.insets = none;
		controlPanel.add(statusLabel, gbc);

		gbc.gridx++;
		gbc.weightx = 1;
		gbc.insets = indent;
		controlPanel.add(statusResultLabel, gbc);


		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 0;
		gbc.insets = none;
		controlPanel.add(mseLabel, gbc);


		gbc.gridx++;
		gbc.weightx = 1;
		gbc.insets = indent;
		controlPanel.add(mseResultLabel, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		// With fill NONE the four buttons keep their 100x20 preferred size instead of stretching
		// across the column.
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5, 0, 0, 0);
		controlPanel.add(pauseContinueButton, gbc);

		gbc.gridx++;
		gbc.insets = new Insets(5, 10, 0, 0);
		controlPanel.add(saveButton, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		// The last button row takes the spare height, keeping the rows above packed at the top.
		gbc.weighty = 1;
		gbc.insets = none;
		controlPanel.add(stopButton, gbc);

		gbc.gridx++;
		gbc.insets = indent;
		controlPanel.add(saveBestButton, gbc);

		return controlPanel;
	}



	/**
	 * Number of completed epochs; always returns 0.
	 */
	private int getNumEpochsCompleted() {
		return 0;
	}

	/**
	 * Status text of the run; always returns the running label.
	 */
	private String getStatus() {
		return viewer.getText("nnvis_statusRunningLabel");
	}

	/**
	 * Mean square error of the run; always returns 0.
	 * 
	 * @return the MSE.
	 */
	private double getMSE() {
		return 0.0;
	}


	/**
	 *  Shows the number of input neurons.
	 *  @param i Number of input neurons.
	 */
	public void setNumInputs(int i)  {
		// Does nothing if the architecture box has not been built yet.
		if (numInputs!= null)
		{
			numInputs.setText(Integer.toString(i));
		}
	}


	/**
	 * Shows the number of output neurons; values above 1 are shown reduced by one.
	 * @param i Number of output neurons.
	 */

	public void setNumOutputs(int i)  {
		if (numOutputs != null) 	{
			// For example 3 shows "2", while 1 or 0 is shown as is.
			if (i>1){
				i--;
			}
			numOutputs.setText(Integer.toString(i));
		}
	}


	/**
	 * Set the result labels that show the epoch number and MSE after the run
	 * has been started.
	 * 
	 * @param lastEpoch
	 *				Epoch the run has reached in string format.
	 * @param lastTestVal
	 *				Error value in string format.
	 */
	public void setRunResultLabels(String lastEpoch, String lastTestVal) {

		epochsResultLabel.setText(lastEpoch);

		// Double.parseDouble throws NumberFormatException for non-numeric text and
		// NullPointerException for null.
		mseResultLabel.setText(formatLikeConvergenceTolerance
				(Double.parseDouble(lastTestVal)));

	}


	/**
	 *  Set the MSE result label to the supplied entropy value.
	 */
	public void setEntropyLabel(String value)  {
		mseResultLabel.setText(formatLikeConvergenceTolerance(Double.parseDouble(value)));
	}


	/**
	 *  Format for display in the panel, using as many decimals as the
	 *  convergence tolerance (3 if it has no decimal point).
	 */

	private String formatLikeConvergenceTolerance(double d)  {
		// Sets the decimal count from the accuracy text before formatting. For example, "0.00001"
		// gives the tail ".00001" of length 6, so 5 decimals; "1" has no point, so 3; "0." gives 0
		// decimals.
		DecimalFormat dformat=new DecimalFormat();
		String convTol=accuracyTextField.getText();
		if (convTol.indexOf('.')==-1)  {
			MinerApp.getWorksheetPropertiesManager().initViewerRoundingObject(dformat, 3);
		}
		else  {
			convTol=convTol.substring(convTol.indexOf('.'), convTol.length());
			MinerApp.getWorksheetPropertiesManager().initViewerRoundingObject(dformat, convTol.length()-1);
		}
		return dformat.format(d);
	}

	/**
	 * Used to show the status and stats of the current run in the neural net
	 * viewer.
	 */
	public void updateData(Hashtable h) {

		// Prefer the validation deviation; fall back to the training deviation.

		if (h != null)	{
			// NaN marks "no validation value": a missing tag casts to null and throws
			// NullPointerException, and bad text throws NumberFormatException; both are caught and
			// leave NaN. Then the training deviation is read instead, and that parse is not
			// caught.
			double deviation = Double.NaN;
			try	{
				deviation =
					Double.parseDouble((String)h.get(NeuralNetworkExecViewer.VALIDATEDEV_TAG));
			} catch (NumberFormatException ex) {
				//do nothing
			} catch (NullPointerException ex) {
				//do nothing
			}
			if (Double.isNaN(deviation)) {
				deviation =
					Double.parseDouble((String)h.get(NeuralNetworkExecViewer.DEV_TAG));
			}
			String currentNumEpochs = (String)h.get(NeuralNetworkExecViewer.EPOCH_TAG);
			// The search-complete entry must be a Boolean; if it is missing, unboxing throws
			// NullPointerException.
			runComplete = ((Boolean)h.get(NeuralNetworkExecViewer.SEARCH_COMPLETE_TAG)).booleanValue();
			epochsResultLabel.setText(currentNumEpochs);
			mseResultLabel.setText(formatLikeConvergenceTolerance(deviation));
			// Stops on completion, or when the epoch text equals the epochs field exactly: "50"
			// matches "50" but not "50.0". doClick runs stopAction at once on this thread.
			if (runComplete || epochsTextField.getText().equals(currentNumEpochs)) {
				stopButton.doClick();
				viewer.closeSmallGraphWindow();
			}
		}
		// Repaints even when h is null, so a null update only refreshes the panel.
		if (controlPanel!=null)
			controlPanel.repaint();
	}


	/**
	 *  Moves a requested pause or stop on to the waiting or completed status.
	 */
	public void updateLabels() {
		// The label text is the only record of a pending request. A pause request turns into
		// waiting and re-enables the button the pause action disabled; a stop request turns into
		// completed.
		if  (statusResultLabel.getText().equals(viewer.getText("nnvis_statusPauseRequestedLabel"))) {
			pauseContinueButton.setEnabled(true);
			setStatusResult(WAITING_MODE);
		}

		if  (statusResultLabel.getText().equals(viewer.getText("nnvis_statusStopRequestedLabel"))) {
			setStatusResult(COMPLETED_MODE);
		}
		if (controlPanel!=null)
			controlPanel.repaint();
	}


	/**
	 *  Calls the Stop button click handling event.
	 */

	public void doStopButton() {
		stopButton.doClick();
	}


	/**
	 *  Restores the neural network run's properties into the controls.
	 *  @param xtprops XTProps object describing the neural network properties.
	 */
	public void restoreProperties (XTProps xtprops) {
		// Finds the stored method's index. If none matches, iMethod ends at trainingMethods.length
		// and the combo keeps its selection. Selecting fires the item listener, which may refill
		// empty momentum and decay fields, so the field values are set after it to override those
		// defaults.
		String method = xtprops.getValue("trainingMethod","rprop");
		int iMethod;
		for (iMethod = 0; iMethod < NeuralNetworkDialog.trainingMethods.length; iMethod ++){
			if (method.equals(NeuralNetworkDialog.trainingMethods[iMethod])){
				trainingMethodComboBox.setSelectedIndex(iMethod);
				break;
			}
		}
		accuracyTextField.setText(xtprops.getValue("attribute", "0.00001"));
		epochsTextField.setText(xtprops.getValue("epochs","50"));
		// The graph's epoch range follows the restored epoch count.
		viewer.getGraphPanel().resetEpochs(epochsTextField.getText());

		// For conjugate gradient, momentum and decay are blanked and disabled; otherwise they are
		// filled from the properties or defaults.
		if(iMethod!=NeuralNetworkDialog.CONJUGATE_GRADIENT_INDEX) {
			learningRateTextField.setText(xtprops.getValue("learningRate","0.001"));
			momentumTextField.setText(xtprops.getValue("momentum","0.0"));
			weightDecayTextField.setText(xtprops.getValue("weightDecay","1.0"));
		} else {
			learningRateTextField.setText(xtprops.getValue("learningRate","0.001"));
			momentumTextField.setText("");
			momentumTextField.disable();
			weightDecayTextField.setText("");
			weightDecayTextField.disable();
		}
		String numHidLay = xtprops.getValue("hiddenLayers","1");
		String hidNodes = xtprops.getValue("numNodesHiddenLayer","10");
		// For example 10 nodes and 1 layer give "10 X 1".
		numHiddenNodes.setText(hidNodes + " X " + numHidLay);
		loadWeightsRadioButton.setSelected(false);

		// Any stored value other than NNET_FINAL_MODEL_BEST selects "last"; the file option is
		// never restored, and its radio button stays as it was.
		if (xtprops.getInt("finalModelOption", RegressionNeuralNetworkEngineNode.NNET_FINAL_MODEL_BEST) == RegressionNeuralNetworkEngineNode.NNET_FINAL_MODEL_BEST){
			useBestButton.setSelected(true);
			useLastButton.setSelected(false);
		}
		else {
			useBestButton.setSelected(false);
			useLastButton.setSelected(true);
		}
	}

	/**
	 *  Saves the neural net properties and stores them in the node model.
	 *  @param xtprops The XTProps object to store the properties in.
	 */

	public void saveProperties(XTProps xtprops) throws Exception {

		// do a check to see if accuracy is correct.
		
		String s = accuracyTextField.getText();
		// Accuracy must lie in [0, 1): "1.5", "-1" or "abc" are all replaced by "0.00001". The
		// value is stored under the key "attribute", which restoreProperties reads back.
		try {
			double d = Double.valueOf(s).doubleValue();
			if ((d < 0) || (d >= 1.0))
				s = "0.00001";
		} catch (Exception e) {
			s = "0.00001";
		}
		xtprops.set("attribute", s);
		xtprops.set("trainingMethod", NeuralNetworkDialog.trainingMethods[trainingMethodComboBox.getSelectedIndex()]);
	
		// A new epoch limit is kept only if it is above the epoch reached: field 100 with 40 done
		// saves 100 and tells the viewer; field 30 with 40 done puts the stored value back in the
		// field. Empty or non-numeric text throws, and the exception leaves this method.
		if (Double.parseDouble(epochsTextField.getText()) >Double.parseDouble(epochsResultLabel.getText())) {
			xtprops.set("epochs",epochsTextField.getText());
			viewer.setNumEpochs(Integer.parseInt(epochsTextField.getText()));		
		}
		else {
			epochsTextField.setText(xtprops.getValue("epochs", "50")); 
		}

		s = learningRateTextField.getText();
		// Learning rate must lie in (0, 1]; anything else, or bad text, becomes "0.001".
		try {
			double d = Double.valueOf(s).doubleValue();
			if ((d <= 0) || (d > 1.0)) 
				s = "0.001";
		} catch (Exception e) {
			s = "0.001";
		}
		xtprops.set("learningRate", s);

		s = momentumTextField.getText();
		// Momentum must lie in [0, 1]; otherwise "0.0". A blank field, as restoreProperties leaves
		// for conjugate gradient, fails to parse and also gives "0.0".
		try {
			double d = Double.valueOf(s).doubleValue();
			if ((d < 0) || (d > 1.0))
				s = "0.0";
		} catch (Exception e) {
			s = "0.0";
		}
		xtprops.set("momentum", s);

		s = weightDecayTextField.getText();
		// Weight decay must lie in [0, 1]; otherwise, or when blank, it becomes "1.0".
		try {
			double d = Double.valueOf(s).doubleValue();
			if ((d < 0) || (d > 1.0))
				s = "1.0";
		} catch (Exception e) {
			s = "1.0";
		}
		xtprops.set("weightDecay", s);

		// Finds the node model through the viewer's worksheet and node ids and stores the
		// properties on it; the cast assumes that node is an ActivityNodeArea.
		WorksheetView view = MinerApp.getViewWithID(viewer.getWorksheetId());

		WorksheetDocument doc = view.getDoc();
		BaseNodeArea area = doc.findFlatNodeByID(Integer.parseInt(viewer.getNodeId()));
		ActivityNodeModel model = ((ActivityNodeArea)area).getNodeModel();
		model.setXTProps (xtprops);

	}


	/**
	 * Create the actions that will be executed by various buttons in the UI.
	 */
	public void createActions() {
		// Action bodies read fields assigned later by the panel builders; that is fine because
		// they run only on a click. The load choice disables Continue until loadWeightsAction has
		// run.
		loadWeightsRadioButtonAction = new AbstractAction(viewer.getText("nnvis_load_Weights_checkbox")) {
			public void actionPerformed(ActionEvent e) {
				if (loadWeightsRadioButton.isSelected()) {
					loadWeightsButton.setEnabled(true);
					pauseContinueButton.setEnabled(false);
				} else {
					loadWeightsButton.setEnabled(false);
					pauseContinueButton.setEnabled(true);
				}
			}
		};


		// The jitter and use-current choices hide the load button and let the run continue with no
		// file.
		jitterWeightsRadioButtonAction = new AbstractAction (viewer.getText("nnvis_jitterWeights")) {
			public void actionPerformed(ActionEvent e) {
				if (jitterWeightsButton.isSelected()) {
					loadWeightsButton.setEnabled(false);
					pauseContinueButton.setEnabled(true);
				}
			}
		};


		useCurrentWeightsRadioButtonAction = new AbstractAction (viewer.getText("nnvis_useCurrentWeights")) {
			public void actionPerformed(ActionEvent e) {
				if (useCurrentButton.isSelected()) {
					loadWeightsButton.setEnabled(false);
					pauseContinueButton.setEnabled(true);
				}
			}
		};


		// The best and last choices send terminate options 1 and 2 at once and turn off the file
		// prompt; option 3 is sent only by the stop action after a file is picked.
		useBestWeightsRadioButtonAction = new AbstractAction(viewer.getText("nnvis_useBestWeights")) {
			public void actionPerformed(ActionEvent e) {
				if (useBestButton.isSelected()) {
					promptForFileOnTermination = false;
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setTerminateOption(1);
				}
			}
		};


		useLastWeightsRadioButtonAction = new AbstractAction(viewer.getText("nnvis_useLastWeights")) {
			public void actionPerformed(ActionEvent e) {
				if (useLastButton.isSelected()) {
					promptForFileOnTermination = false;
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setTerminateOption(2);
				}
			}
		};


		// Only marks that a file must be asked for; the exec viewer learns of it when Stop is
		// pressed.
		loadFinalWeightFileButtonAction = new AbstractAction(viewer.getText("nnvis_useFileWeights")) {
			public void actionPerformed(ActionEvent e) {
				if (loadFinalWeightFileButton.isSelected()) {
					promptForFileOnTermination = true;
				}
			}
		};


		loadWeightsAction = new AbstractAction(viewer.getText("nnvis_loadWeights")) {
			public void actionPerformed(ActionEvent e) {
				// A null file means the dialog was cancelled, which clears any retrieve file;
				// Continue is enabled again either way.
				File f = viewer.getConfigFile(false, 0, null, null);
				if (f != null) {
					String s = f.getAbsolutePath();
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setRetrieveWeightsFile(s);
				} else {
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setRetrieveWeightsFile(null);		 
				}
				pauseContinueButton.setEnabled(true);
			}
		};


		pauseContinueAction = new AbstractAction(viewer.getText("nnvis_pauseButtonText")) {
			public void actionPerformed(ActionEvent e) {
				// The mode is taken from the button's current text: pause text means running,
				// continue text means paused.
				if (pauseContinueButton.getText().equals(viewer.getText("nnvis_pauseButtonText"))) {
					setStatusResult(PAUSE_REQUESTED_MODE);
					// Stays disabled until updateLabels sees the pause request completed and turns
					// the status to waiting.
					pauseContinueButton.setEnabled(false);
					pauseContinueButton.setText(viewer.getText("nnvis_continueButtonText"));
					saveButton.setEnabled(true);
					saveBestButton.setEnabled(true);
					useCurrentButton.setSelected(true);

					setLabelBackground(PAUSED_MODE);
					viewer.fileMenuSave.setEnabled(true);
					viewer.fileMenuLoad.setEnabled(true);
					enableInputs(true);

					// This runs after enableInputs(true) has turned everything on, so conjugate
					// gradient keeps momentum and decay locked.
					if(trainingMethodComboBox.getSelectedIndex()==NeuralNetworkDialog.CONJUGATE_GRADIENT_INDEX) {
						momentumTextField.setEnabled(false);
						weightDecayTextField.setEnabled(false);
					}
					viewer.getExecViewer().pause();

					((NeuralNetworkExecViewer)viewer.getExecViewer()).setSaveWeightsFile(null);
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setSaveBestWeightsFile(null);
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setRetrieveWeightsFile(null);
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setJitterWeightsFlag(false);
				} else {
					try {
						// Saving before continuing pushes any edits into the properties and node
						// model; a failure is only printed and the run still resumes.
						saveProperties(viewer.getProperties());
					} catch (Exception ee) {
						ee.printStackTrace(); 
					}
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setJitterWeightsFlag(jitterWeightsButton.isSelected());
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setWeightsRequested(colorizeWeightsCheckBox.isSelected());
					pauseContinueButton.setText(viewer.getText("nnvis_pauseButtonText"));
					setStatusResult(RUNNING_MODE);
					saveButton.setEnabled(false);
					saveBestButton.setEnabled(false);
					setLabelBackground(RUNNING_MODE);
					viewer.fileMenuSave.setEnabled(false);
					viewer.fileMenuLoad.setEnabled(false);
					enableInputs(false);
					viewer.getExecViewer().continueRun();
				}
			}
		};


		saveAction = new AbstractAction(viewer.getText("nnvis_saveButtonText")) {
			public void actionPerformed(ActionEvent e) {
				// Both buttons are disabled while the file dialog is open. A cancel re-enables
				// Save so it can be tried again; a chosen file leaves Save disabled for the rest
				// of this pause.
				saveButton.setEnabled(false);
				pauseContinueButton.setEnabled(false);
				File f = viewer.getConfigFile(true, viewer.getCurrentEpoch(), null, viewer.getText("nnvis_gui_save_weights_file_default"));
				if (f != null) {
					String s = f.getAbsolutePath();
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setSaveWeightsFile(s);
					viewer.addArrow();
				} else {
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setSaveWeightsFile(null);			       
					saveButton.setEnabled(true);
				}
				pauseContinueButton.setEnabled(true);
			}
		};

		saveBestAction = new AbstractAction(viewer.getText("nnvis_saveBestButtonText")) {
			public void actionPerformed(ActionEvent e) {
				saveBestButton.setEnabled(false);
				pauseContinueButton.setEnabled(false);
				// Same as Save, but the file default and request use the best epoch, and a saved
				// best is marked through saveBestArrow.
				File f = viewer.getConfigFile(true, viewer.getBestEpoch(), null, viewer.getText("nnvis_gui_save_weights_file_default"));
				if (f != null) {
					String s = f.getAbsolutePath();
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setSaveBestWeightsFile(s);
					viewer.saveBestArrow();
				} else {
					((NeuralNetworkExecViewer)viewer.getExecViewer()).setSaveBestWeightsFile(null);			       
					saveBestButton.setEnabled(true);
				}
				pauseContinueButton.setEnabled(true);
			}
		};

		stopAction = new AbstractAction(viewer.getText("nnvis_stopButtonText")) {
			public void actionPerformed(ActionEvent e) {
				// An unfinished run is paused first and shows stop requested until updateLabels
				// turns it to completed; a finished run goes straight to completed.
				if (!runComplete) {
					viewer.getExecViewer().pause();
					setStatusResult(STOP_REQUESTED_MODE);
				} else {
					setStatusResult(COMPLETED_MODE);
				}
				saveButton.setEnabled(false);
				saveBestButton.setEnabled(false);
				stopButton.setEnabled(false);
				pauseContinueButton.setEnabled(false);
				setLabelBackground(COMPLETED_MODE);
				enableInputs(false);
				try{
					saveProperties(viewer.getProperties());
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				// Prompting for a file happens only if the file option is selected. A picked
				// file sends terminate option 3, and a cancel falls back to option 1.
				if (promptForFileOnTermination) {
					File f = viewer.getConfigFile(false, 0, null, null);
					if (f != null) {
						String ss = f.getAbsolutePath();
						((NeuralNetworkExecViewer)viewer.getExecViewer()).setRetrieveWeightsFile(ss);		 
						((NeuralNetworkExecViewer)viewer.getExecViewer()).setTerminateOption(3);
					} else {
						((NeuralNetworkExecViewer)viewer.getExecViewer()).setRetrieveWeightsFile(null);
						((NeuralNetworkExecViewer)viewer.getExecViewer()).setTerminateOption(1);
					}
				}
				// An unfinished run is resumed and then finished, so the exec viewer ends with the
				// terminate option and files set above.
				if (!runComplete) {
					viewer.getExecViewer().continueRun();
					viewer.getExecViewer().finishNode();
				}
				// The cache file is written on every stop, whether or not the run had finished.
				viewer.createCacheFile();
			}
		};
	}

	private void enableInputs(boolean b) {
		// After each element, the load button is forced off unless its radio button is selected.
		// Doing this inside the loop undoes the loop enabling the button, so with b true it ends
		// enabled only when "load" is chosen. An empty vector skips the loop.
		for (int i = 0; i < inputElements.size(); i++) {
			((JComponent)inputElements.elementAt(i)).setEnabled(b);
			if (!loadWeightsRadioButton.isSelected())
				loadWeightsButton.setEnabled(false);
		}
	}

}
