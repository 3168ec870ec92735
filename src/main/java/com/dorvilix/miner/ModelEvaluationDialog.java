/*
 * Configures an evaluation node whose settings are kept per input: the user chooses whether each
 * input uses role information or user-specified dependent and evaluation columns, and on the
 * regression card whether fitted values or residuals are used. restoreProperties turns the stored
 * properties into one Information entry per input, held both in m_inputs and in the list model.
 * Each list selection change first writes the widget values back into the entries selected before
 * (doApply) and then loads the new selection. saveProperties applies pending edits and rewrites
 * the inputs subtree. restoreProperties and the selection handlers use the components built by
 * createOptionsPanel, so that must run first.
 */
package com.dorvilix.miner;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DragGestureEvent;
import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ModelEvaluationDialog extends NodeDialog {
    /**
     * Lazily creates one shared dialog on the first call and returns that same object on every
     * later call.
     */
    public static ModelEvaluationDialog getInstance() {
        if (instance == null) {
            instance = new ModelEvaluationDialog();
        }
        return instance;
    }


    /**
     * Private, so instances come only from getInstance; the dialog starts at, and cannot shrink
     * below, 575 by 500.
     */
    private ModelEvaluationDialog() {
        Dimension dim = new Dimension(575, 500);
        setMinimumSize(dim);
        setSize(dim);
    }


    /**
     * Fills the dependent combo and the current card's evaluation combo with only the columns that
     * every selected input has. The first selected input supplies the candidates by type; each
     * later input drops any name it lacks. Example: if the first input has categorical x, y and z
     * and the second has only x and z, the combo offers x and z. The types depend on the card:
     * categorical and continuous for classification assessment, categorical for classification
     * agreement, continuous for regression agreement.
     */
    private void fillComboBoxes(int[] inputs) {
        try {
            Vector depColumns = null, evalColumns = null;
            JComboBox evalCB = null;

            if (getNodeModel() instanceof ClassificationAssessmentNodeModel)  {
                for (int i = 0; i < inputs.length; i++)  {
                    // inputs holds list positions, so the entry at that position supplies its
                    // inputNumber, which picks the input's meta data.
                    XTMetaData md = getNodeModel().getInputMetaData(((Information) m_inputListModel.get(inputs[i])).inputNumber);

                    if (i == 0)  {
                        depColumns = md.getDataFieldsWithType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
                        evalColumns = md.getDataFieldsWithType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
                    }
                    else    {
                        int numDepColumns = depColumns.size();

                        // Walks backwards so that removing an entry does not shift the entries not
                        // yet checked.
                        for (int j = numDepColumns - 1; j >= 0; j--)    {
                            if (md.nameToOrdinal((String) depColumns.get(j)) == -1) {
                                depColumns.remove(j);
                            }
                        }

                        int numEvalColumns = evalColumns.size();

                        for (int j = numEvalColumns - 1; j >= 0; j--)    {
                            if (md.nameToOrdinal((String) evalColumns.get(j)) == -1) {
                                evalColumns.remove(j);
                            }
                        }
                    }
                }

                evalCB = m_classAssessCol;
            }
            else if (getNodeModel() instanceof ClassificationAgreementNodeModel)    {
                for (int i = 0; i < inputs.length; i++)  {
                    XTMetaData md = getNodeModel().getInputMetaData(((Information) m_inputListModel.get(inputs[i])).inputNumber);

                    if (i == 0)  {
                        depColumns = md.getDataFieldsWithType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
                    }
                    else    {
                        int numDepColumns = depColumns.size();

                        for (int j = numDepColumns - 1; j >= 0; j--)    {
                            if (md.nameToOrdinal((String) depColumns.get(j)) == -1) {
                                depColumns.remove(j);
                            }
                        }
                    }
                }

                // On the agreement cards the evaluation combo offers the same filtered list as the
                // dependent combo.
                evalColumns = depColumns;
                evalCB = m_classAgreeCol;
            }
            else if (getNodeModel() instanceof RegressionAgreementNodeModel)  {
                for (int i = 0; i < inputs.length; i++)  {
                    XTMetaData md = getNodeModel().getInputMetaData(((Information) m_inputListModel.get(inputs[i])).inputNumber);

                    if (i == 0)  {
                        depColumns = md.getDataFieldsWithType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
                    }
                    else    {
                        int numDepColumns = depColumns.size();

                        for (int j = numDepColumns - 1; j >= 0; j--)    {
                            if (md.nameToOrdinal((String) depColumns.get(j)) == -1) {
                                depColumns.remove(j);
                            }
                        }
                    }
                }

                evalColumns = depColumns;
                evalCB = m_regrAgreeCol;
            }

            // Cleared before refilling so columns from an earlier selection do not remain; with no
            // inputs selected the combo simply ends up empty.
            m_depCol.removeAllItems();

            if (depColumns != null) {
                for (int i = 0; i < depColumns.size(); i++) {
                    m_depCol.addItem(depColumns.get(i));
                }
            }

            evalCB.removeAllItems();

            if (evalColumns != null && evalCB != null) {
                for (int i = 0; i < evalColumns.size(); i++) {
                    evalCB.addItem(evalColumns.get(i));
                }
            }
        }
        catch (Exception e) {
            // Any failure while reading meta data shows an error dialog, and the combos keep
            // whatever they held when the failure happened.
            AcceleratorOptionPane.showOKDialog(ModelEvaluationDialog.this,
                    MinerApp.getText("NodeDialog_cannotRestoreProperties"),
                    MinerApp.getText("NodeDialog_propertiesNotRestored"),
                    JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return;
        }
    }


    @Override
    public void restoreProperties() {

        // make sure m_lastSelectedIndices is null so that our method
        // doesn't look at old selected data and store it in stuff
        // we now want to load
        //
        m_lastSelectedIndices = null;

        super.restoreProperties(); 

        // The list of inputs is rebuilt from scratch, so entries from an earlier use of this
        // shared dialog are discarded.
        XTProps props = getNodeModel().getXTProps();
        ActivityNodeModel thisModel = getNodeModel();

        m_inputs.removeAllElements();
        m_inputListModel.removeAllElements();

		// path addresses the layout keyed by input number (inputs, prefix plus number, attribute).
		// oldPath addresses one keyed by node ID. Each read below prefers path and falls back to
		// oldPath, then to true or an empty string.
		String []path = {ClassificationAssessmentEngineNode.INPUTS_ATTRIBUTE_TAG, "", ""};
		String []oldPath = {ClassificationAssessmentEngineNode.INPUTS_ATTRIBUTE_TAG, "", ""};

        //
		// Iterate over models in input order, and add information into lists
        //
        EngineOrderNodeModelInputIterator iterator = new EngineOrderNodeModelInputIterator(thisModel);

		while (iterator.hasNext()) {
            // The input number is read before next() advances the iterator, and it becomes the key
            // used by saveProperties.
            int i = iterator.getInputNumber();
            ActivityNodeModel aModel = (ActivityNodeModel) iterator.next();
            int nodeID = aModel.getID();
			
			path[1] = ClassificationAssessmentEngineNode.INPUT_PREFIX_TAG + Integer.toString(i);
			oldPath[1] = Integer.toString(nodeID);
			// The chained assignment keeps the attribute slot of both paths in step before each
			// lookup.
			oldPath[2] = path[2] = ClassificationAssessmentEngineNode.USE_ROLE_INFO_ATTRIBUTE_TAG;

			// Example: if neither path holds a value, the input defaults to using role
			// information.
			boolean useRoles = props.getBoolean(path, props.getBoolean(oldPath, true));

			oldPath[2] = path[2] = ClassificationAssessmentEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG;
			String dep = props.getValue(path, props.getValue(oldPath, ""));
			oldPath[2] = path[2] = ClassificationAssessmentEngineNode.EVAL_COLUMN_ATTRIBUTE_TAG;
			String eval = props.getValue(path, props.getValue(oldPath, ""));
			oldPath[2] = path[2] = RegressionAgreementEngineNode.FITTED_ATTRIBUTE_TAG;
			boolean fit = props.getBoolean(path, props.getBoolean(oldPath, true));

            Information info = new Information(aModel, dep, eval, fit, useRoles);
            info.inputNumber = i;

            m_inputs.add(info);
            m_inputListModel.addElement(info);
		}

        // With nothing selected, setUserSpecEnabled below disables every option control until the
        // user picks an input.
        m_inputList.setSelectedIndex(-1);


        //
        // Now that everything's hooked up, pick the evaluation card
        // for this model type and restore the saved selections
        //
        String card = ""; 
        // m_evalCol is pointed at the combo of the card for this node type, and doApply reads from
        // that same combo.
        m_evalCol = null;

        if (getNodeModel() instanceof ClassificationAssessmentNodeModel)  {
            card = "classificationAssessment";
            m_evalCol = m_classAssessCol;

        }
        else if (getNodeModel() instanceof ClassificationAgreementNodeModel)  {
            card = "classificationAgreement";
            m_evalCol = m_classAgreeCol;
        }
        else if (getNodeModel() instanceof RegressionAgreementNodeModel)  {
            card = "regressionAgreement";
            m_evalCol = m_regrAgreeCol;
        }

		// The widgets start from node-level keys rather than per-input ones; a selection later
		// overwrites them with the selected entry's values.
		boolean useRole = props.getBoolean(ClassificationAssessmentEngineNode.USE_ROLE_INFO_ATTRIBUTE_TAG, true);
		boolean fit = props.getBoolean(RegressionAgreementEngineNode.FITTED_ATTRIBUTE_TAG, true);
        String depCol = props.getValue(ClassificationAssessmentEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG);
        String evalCol = props.getValue(ClassificationAssessmentEngineNode.EVAL_COLUMN_ATTRIBUTE_TAG);

        m_roleInformation.setSelected(useRole);
        m_userSpecified.setSelected(!useRole);
        m_fitRB.setSelected(fit);
        m_residRB.setSelected(!fit);
        m_depCol.setSelectedItem(depCol);
        m_evalCol.setSelectedItem(evalCol);

        setUserSpecEnabled();
        // The card names here must match those registered in getUserSpecifiedPanel.
        m_cardLayout.show(m_evalPanel, card);
    }


    /**
     * Builds the list label for a model: newlines are removed from its text and " (id)" is
     * appended unless already present. Example: text "Tree\nModel" with ID 7 gives "TreeModel
     * (7)", while "Tree (7)" stays unchanged.
     */
    private String getNodeNameWithID(ActivityNodeModel aModel) {
        String ret = aModel.toString().replaceAll("\n", "");
        String idString = " (" + aModel.getID() + ")";

        if (!ret.endsWith(idString)) {
            ret = ret + idString;
        }

        return ret;
    }


    @Override
    public void saveProperties() throws DialogException {
        // Must come first, so the edits for the current selection reach the Information entries
        // before they are written.
        doApply();
        super.saveProperties();

        XTProps props = getNodeModel().getXTProps();
        // The whole inputs subtree is cleared so entries for inputs that were removed do not
        // linger. Entries are then rewritten under each input's own input number.
        props.removeProperty(new String[]{ClassificationAssessmentEngineNode.INPUTS_ATTRIBUTE_TAG}); // remove all pre-existing attributes

        String []path = {ClassificationAssessmentEngineNode.INPUTS_ATTRIBUTE_TAG, "", ""};
        int numInputs = m_inputListModel.getSize();

        // Entries are written in the list's current, possibly sorted, order, but each is keyed by
        // its own inputNumber, so the order does not affect what is stored.
        for (int i = 0; i < numInputs; i++) {
            Information info = (Information) m_inputListModel.get(i);

            path[1] = ClassificationAssessmentEngineNode.INPUT_PREFIX_TAG + Integer.toString(info.inputNumber);
            path[2] = ClassificationAssessmentEngineNode.USE_ROLE_INFO_ATTRIBUTE_TAG;
            props.set(path, info.useRoleInfo);
            path[2] = RegressionAgreementEngineNode.FITTED_ATTRIBUTE_TAG;
            props.set(path, info.fitted);
            path[2] = ClassificationAssessmentEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG;
            props.set(path, info.depColumn);
            path[2] = ClassificationAssessmentEngineNode.EVAL_COLUMN_ATTRIBUTE_TAG;
            props.set(path, info.evalColumn);
        }
    }


    /**
     * The role radios are enabled only while an input is selected. The column combos and the
     * fitted/residual radios are enabled only when, in addition, user-specified roles are chosen.
     * All three evaluation combos are switched, whichever card is visible.
     */
    private void setUserSpecEnabled()   {
        boolean select = m_inputList.getSelectedIndex() != -1;
        boolean enable = m_userSpecified.isSelected() && select;
        m_roleInformation.setEnabled(select);
        m_userSpecified.setEnabled(select);
        m_depCol.setEnabled(enable);
        m_classAssessCol.setEnabled(enable);
        m_classAgreeCol.setEnabled(enable);
        m_regrAgreeCol.setEnabled(enable);
        m_fitRB.setEnabled(enable);
        m_residRB.setEnabled(enable);
    }


    @Override
    public JPanel createOptionsPanel() {

        //Create a panel that uses GridBagLayout.
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc;

        // Both role radios call setUserSpecEnabled, so the column controls follow the choice at
        // once.
        m_roleInformation = new JRadioButton(new AbstractAction(MinerApp.getText("ModelAssessmentDialog_useRoleInformation"))   {
                public void actionPerformed(ActionEvent e)  {
                    setUserSpecEnabled();
                }
            });
        m_roleInformation.setMnemonic(MinerApp.getText("ModelAssessmentDialog_useRoleInformationHotkey").charAt(0));

        m_userSpecified = new JRadioButton(new AbstractAction(MinerApp.getText("ModelAssessmentDialog_userSpecifiedRoles"))   {
                public void actionPerformed(ActionEvent e)  {
                    setUserSpecEnabled();
                }
            });
        m_userSpecified.setMnemonic(MinerApp.getText("ModelAssessmentDialog_userSpecifiedRolesHotkey").charAt(0));

        // Grouping makes the two role choices mutually exclusive.
        ButtonGroup bg = new ButtonGroup();

        bg.add(m_roleInformation);
        bg.add(m_userSpecified);

        // m_inputs and the list model hold the same Information objects, so edits made through the
        // list are visible in m_inputs too.
        m_inputs = new Vector();
        m_inputListModel = new DNDListModel();
        // Overridden with an empty body, so the list's own drag gesture handling does nothing
        // here.
        m_inputList = new DNDList(m_inputListModel)  {
                @Override
                public void dragGestureRecognized(DragGestureEvent dragGestureEvent)    {}
            };
        m_inputList.setPreferredSize(new Dimension(100, 200));
        // Every selection change is routed through doListSelectionChanged, which saves the old
        // selection before loading the new one.
        m_inputList.addListSelectionListener(new ListSelectionListener()    {
                public void valueChanged(ListSelectionEvent e)  {
                    doListSelectionChanged();
                }
            });

        ScrollingPane sp = new ScrollingPane(m_inputList);

        gbc = new GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gbc.gridy = 0; gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(10, 5, 2, 0);
        optionsPanel.add(m_roleInformation, gbc);
        gbc.gridy++;
        gbc.insets = new Insets(0, 5, 0, 0);
        optionsPanel.add(m_userSpecified, gbc);
        gbc.gridy++;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 15, 0, 0);
        // The user-specified panel sits indented beneath the two role radios.
        optionsPanel.add(getUserSpecifiedPanel(), gbc);

        JPanel totalPanel = new JPanel(new GridBagLayout());

        gbc = new GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gbc.gridy = 0; gbc.gridx = 0;
        // The scrolling list and the options panel share extra width equally and both fill their
        // cells.
        gbc.weightx = .5;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        totalPanel.add(sp, gbc);
        gbc.gridx++;
        totalPanel.add(optionsPanel, gbc);

        return totalPanel;
    }


    /**
     * Copies the widget values into every entry at the last recorded selection, so a
     * multi-selection gives all selected inputs the same settings. It does nothing before any
     * selection is recorded, such as right after restore. It also does nothing while sorting,
     * because the list is being reordered and the recorded indices would point at other entries.
     */
    private void doApply()  {
        if (m_lastSelectedIndices == null) {
            return;
        }

        if (m_sorting)  {
            return;
        }

        for (int i =0; i< m_lastSelectedIndices.length; i++)    {
            Information information = 
                (Information) m_inputList.getModel().getElementAt(
                        m_lastSelectedIndices[i]);
            information.depColumn = (String) m_depCol.getSelectedItem();
            information.evalColumn = (String) m_evalCol.getSelectedItem();
            // fitted is stored as false on every card but regression agreement.
            information.fitted = m_evalCol == m_regrAgreeCol ? m_fitRB.isSelected() : false;
            information.useRoleInfo = m_roleInformation.isSelected();
        }
    }


    /**
     * The order matters: the old selection is applied first, then the new indices are recorded,
     * and only then are the combos refilled and loaded. Swapping the first two steps would write
     * the old widget values into the newly selected entries.
     */
    private void doListSelectionChanged()  {
        doApply();
        m_lastSelectedIndices = m_inputList.getSelectedIndices();
        fillComboBoxes(m_lastSelectedIndices);

        // with several inputs selected, show the settings of the first one
        //
        if (m_lastSelectedIndices.length > 0)   {
            // JList returns the entry at the lowest selected index, which fillComboBoxes also
            // treated as the first input.
            Information info = (Information) m_inputList.getSelectedValue();

            m_depCol.setSelectedItem(info.depColumn);
            m_evalCol.setSelectedItem(info.evalColumn);
            m_fitRB.setSelected(info.fitted);
            m_residRB.setSelected(!info.fitted);
            m_roleInformation.setSelected(info.useRoleInfo);
            m_userSpecified.setSelected(!info.useRoleInfo);
        }

        setUserSpecEnabled();
    }


    /**
     *	Creates the panel with the user-specified dependent and evaluation columns
     */
    protected JPanel getUserSpecifiedPanel() {

        // Holds the dependent column row above a card panel that shows the evaluation column
        // controls for the current node type.
        JPanel optionsPanel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc;

        // The text field is created only to measure a ten-column preferred size, and every column
        // combo gets that width.
        JTextField testSize = new JTextField(10);
        Dimension dim = testSize.getPreferredSize();

        m_depCol = new JComboBox();
        m_depLabel = new JLabel(MinerApp.getText("ModelAssessmentDialog_dependent"));
        m_depLabel.setDisplayedMnemonic(MinerApp.getText("ModelAssessmentDialog_dependentHotkey").charAt(0));
        m_depLabel.setLabelFor(m_depCol);
        // The label width plus ten percent, e.g. 80 becomes 88 pixels, is used as the left inset
        // of the combos on every card. It must be set before the card panels below are built,
        // because they read it.
        m_firstColumnWidth = (int) (m_depLabel.getPreferredSize().width * 1.1);
        m_depCol.setPreferredSize(dim);

        // The evaluation combos are created before the cards so that the card labels can be
        // attached to them.
        m_classAssessCol = new JComboBox();
        m_classAssessCol.setPreferredSize(dim);
        m_classAgreeCol = new JComboBox();
        m_classAgreeCol.setPreferredSize(dim);
        m_regrAgreeCol = new JComboBox();
        m_regrAgreeCol.setPreferredSize(dim);

        m_cardLayout = new CardLayout();
        m_evalPanel = new JPanel(m_cardLayout);
        m_evalPanel.add("classificationAssessment", getClassAssessPanel());
        m_evalPanel.add("classificationAgreement", getClassAgreePanel());
        m_evalPanel.add("regressionAgreement", getRegrAgreePanel());

        Insets none = new Insets(0, 0, 0, 0);
        Insets secondColumn = new Insets(0, m_firstColumnWidth, 0, 0);

        gbc = new GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gbc.gridy = 0; gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.insets = none;
        optionsPanel.add(m_depLabel, gbc);
        gbc.weightx = 1;
        // The label and combo share grid cell (0,0); the combo's left inset of m_firstColumnWidth
        // pushes it past the label, aligning it with the combos on the cards.
        gbc.insets = secondColumn;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(m_depCol, gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = none;
        optionsPanel.add(m_evalPanel, gbc);

        return optionsPanel;
    }


    /**
     * Classification assessment card: a probability label over the same shared cell as
     * m_classAssessCol, using the same offset trick as the dependent row.
     */
    private JPanel getClassAssessPanel()   {
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        JLabel evalLabel = new JLabel(MinerApp.getText("ModelAssessmentDialog_probability"));
        evalLabel.setLabelFor(m_classAssessCol);
        evalLabel.setDisplayedMnemonic(MinerApp.getText("ModelAssessmentDialog_probabilityHotkey").charAt(0));
        GridBagConstraints gbc;
        Insets none = new Insets(0, 0, 0, 0);
        Insets secondColumn = new Insets(0, m_firstColumnWidth, 0, 0);

        gbc = new GridBagConstraints();
        gbc.gridy = 0; gbc.gridx = 0;
        gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gbc.weighty = 1;
        gbc.insets = none;
        optionsPanel.add(evalLabel, gbc);
        gbc.weightx = 1;
        gbc.insets = secondColumn;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(m_classAssessCol, gbc);

        return optionsPanel;
    }


    /**
     * Classification agreement card, laid out like the assessment card but around m_classAgreeCol.
     */
    private JPanel getClassAgreePanel()   {
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        JLabel evalLabel = new JLabel(MinerApp.getText("ModelAssessmentDialog_classification"));
        evalLabel.setLabelFor(m_classAgreeCol);
        evalLabel.setDisplayedMnemonic(MinerApp.getText("ModelAssessmentDialog_classificationHotkey").charAt(0));
        GridBagConstraints gbc;
        Insets none = new Insets(0, 0, 0, 0);
        Insets secondColumn = new Insets(0, m_firstColumnWidth, 0, 0);

        gbc = new GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gbc.gridy = 0; gbc.gridx = 0;
        gbc.insets = none;
        gbc.weighty = 1;
        optionsPanel.add(evalLabel, gbc);
        gbc.weightx = 1;
        gbc.insets = secondColumn;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(m_classAgreeCol, gbc);

        return optionsPanel;
    }


    /**
     * Regression agreement card; it also creates the fitted and residual radios, so those exist
     * only after this runs.
     */
    private JPanel getRegrAgreePanel()   {
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc;
        JLabel columnLabel = new JLabel(MinerApp.getText("ModelAssessmentDialog_evaluation"));
        columnLabel.setLabelFor(m_regrAgreeCol);
        columnLabel.setDisplayedMnemonic(MinerApp.getText("ModelAssessmentDialog_evaluationHotkey").charAt(0));

        m_residRB = new JRadioButton(MinerApp.getText("ModelAssessmentDialog_residuals"));
        m_residRB.setMnemonic(MinerApp.getText("ModelAssessmentDialog_residualsHotkey").charAt(0));
        m_fitRB = new JRadioButton(MinerApp.getText("ModelAssessmentDialog_fitted"));
        m_fitRB.setMnemonic(MinerApp.getText("ModelAssessmentDialog_fittedHotkey").charAt(0));

        // Grouping makes fitted and residuals mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_residRB);
        bg.add(m_fitRB);
        Insets none = new Insets(0, 0, 0, 0);
        Insets secondColumn = new Insets(0, m_firstColumnWidth, 0, 0);
        Insets indent = new Insets(0, 10, 0, 0);

        gbc = new GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gbc.gridy = 0; gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.insets = none;
        optionsPanel.add(columnLabel, gbc);
        gbc.weightx = 1;
        gbc.insets = secondColumn;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(m_regrAgreeCol, gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.insets = indent;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(m_fitRB, gbc);
        gbc.gridy++;
        gbc.weighty = 1;
        // weighty on the last row pushes the free vertical space below the radios.
        optionsPanel.add(m_residRB, gbc);

        return optionsPanel;
    }


    /**
     * Scroll pane for the input list that sorts the entries by their labels.
     */
    private class ScrollingPane extends SortingScrollPane	{

        public ScrollingPane(JList list)	{
            super(list);
        }


        @Override
        public void sort()	{
            // While the flag is set, the selection events raised by rebuilding the list reach
            // doApply, which skips them.
            m_sorting = true;

            // With no comparator selected, the unsorted view is restored from m_inputs in the
            // order restoreProperties added the entries.
            if (currentComparator == null)	{
                m_inputListModel.removeAllElements();	
                m_inputListModel.addElements(m_inputs.toArray());
                repaint();
            }
            else	{
                super.sort();
            }

            m_sorting = false;
        }


        @Override
        protected void setComparators()	{
            // Both orders compare the entries' labels, i.e. node name with ID.
            azSortCompare = new myAZSortComparator();
            zaSortCompare = new myZASortComparator();
        }


        class myZASortComparator implements Comparator  {
            public int compare(Object o1, Object o2){
                String str1 = o1.toString();
                String str2 = o2.toString();
                // The operands are swapped to give descending order.
                return(str2.compareTo(str1));
            }
        }


        class myAZSortComparator implements Comparator	{
            public int compare(Object o1, Object o2){
                String str1 = o1.toString();
                String str2 = o2.toString();
                return(str1.compareTo(str2));
            }
        }
    }


    /**
     * Per-input settings: inputNumber keys the stored properties and is set after construction by
     * restoreProperties.
     */
    private class Information   {
        public ActivityNodeModel model;
        public String depColumn, evalColumn;
        public boolean fitted, useRoleInfo;
        public int inputNumber;

        public Information(ActivityNodeModel anm, String  dep, String eval, boolean fit, boolean useRole) {
            model = anm;
            depColumn = dep;
            evalColumn = eval;
            fitted = fit;
            useRoleInfo = useRole;
        }


        @Override
        public String toString()   {
            // The list shows this text and sorts by it.
            return getNodeNameWithID(model);
        }
    }


    /**
     * True only during ScrollingPane.sort.
     */
    private boolean m_sorting = false;
    private JLabel m_depLabel;
    private int m_firstColumnWidth;
    private JPanel m_evalPanel;
    private CardLayout m_cardLayout;

    private JComboBox m_depCol;
    /**
     * Points at the evaluation combo of the visible card; it is set in restoreProperties.
     */
    private JComboBox m_evalCol;

    private JComboBox m_classAssessCol;
    private JComboBox m_classAgreeCol;
    private JComboBox m_regrAgreeCol;
    private JRadioButton m_fitRB;
    private JRadioButton m_residRB;
    private JRadioButton m_roleInformation, m_userSpecified;

    /**
     * List positions whose entries receive the widget values on the next doApply; it is null until
     * a selection is made after a restore.
     */
    private int []m_lastSelectedIndices;
    /**
     * Entries in restore order, which the unsorted view is rebuilt from.
     */
    private Vector m_inputs;
    private DNDListModel m_inputListModel;
    private DNDList m_inputList;

    private static ModelEvaluationDialog instance = null;
}
