package com.dorvilix.miner;

import com.jrefinery.chart.Axis;
import com.jrefinery.chart.NumberAxis;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Dialog for editing the range axis of an InsBasicChartPanel: its min and max, its tick marks, its
 * grid lines and the two axis labels. Changes reach the axis only when OK passes validation;
 * Cancel and Escape hide the dialog and leave the chart untouched.
 */
public class ChartPropertiesDialog extends JDialog implements ActionListener {

  public static String OK_ACTION_COMMAND = "ok";
  public static String CANCEL_ACTION_COMMAND = "cancel";
  public static String RESET_ACTION_COMMAND = "reset";
  public static String HELP_ACTION_COMMAND = "help";
  private JTextField maxValField = new JTextField();
  private JTextField minValField = new JTextField();
  private JCheckBox showTickMarkCheckBox = new JCheckBox();
  private JCheckBox showTickLabelCheckBox = new JCheckBox();
  private JCheckBox showGridLinesCheckBox = new JCheckBox();
  private JTextField verticalLabelField = new JTextField();
  private JTextField horizontalLabelField = new JTextField();
  private InsBasicChartPanel panel = null;
  /**
   * Formatted text of the axis maximum when the dialog opened; it stays empty if there is no axis.
   */
  private String originalMaxVal = "";
  private String originalMinVal = "";
  private NumberAxis axis = null;

  public ChartPropertiesDialog(
    Frame parent,
    InsBasicChartPanel p) {
    super(parent, "Chart Properties");
    this.panel = p;
    // With a null panel the dialog is left empty: no components are built and no size is set, so
    // every later use of panel or axis would fail.
    if (panel == null)
      return;
    // Only the range axis is edited for range, ticks and grid; the axis labels are read from the
    // plot's vertical and horizontal axes instead.
    axis = panel.getRangeAxis();
    try {
      // Any exception while building is only printed, so the dialog can still appear partly built.
      jbInit();
      setSize(350, 400);
      setLocationRelativeTo(parent);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  public JPanel createRangePanel() {
    // This method creates the panel on the dialog for the axis range
    JLabel minValLabel = new JLabel("Minimum Value");
    JLabel maxValLabel = new JLabel("Maximum Value");
    JButton resetButton = new JButton("Reset");
    
    // set the mnemonics for accessibility
    minValLabel.setDisplayedMnemonic((int)'M');
    minValLabel.setLabelFor(minValField);
    maxValLabel.setDisplayedMnemonic((int)'X');
    maxValLabel.setLabelFor(maxValField);
    
    // setup reset button
    resetButton.setMnemonic((int)'R');
    resetButton.setActionCommand(RESET_ACTION_COMMAND);
    resetButton.addActionListener(this);
    
    // Show the current axis range in the text fields
    if (axis != null)
      originalMaxVal = MinerApp.formatDouble(axis.getMaximumAxisValue());
    // The fields are filled even when axis is null, so they show an empty string rather than stale
    // text.
    maxValField.setText(originalMaxVal);
    if (axis != null)
      originalMinVal = MinerApp.formatDouble(axis.getMinimumAxisValue());
    minValField.setText(originalMinVal);
    
    // Set up the layout of the dialog
    JPanel rangePanel = new JPanel(new GridBagLayout());
    rangePanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder("Range"),
        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.ipadx = 5;
    gbc.weightx = 0;
    rangePanel.add(minValLabel, gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    rangePanel.add(minValField, gbc);
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.weightx = 0;
    rangePanel.add(maxValLabel, gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    rangePanel.add(maxValField, gbc);
    gbc.gridy++;
    gbc.gridx = 0;
    // weighty 1 on the last row takes the spare vertical space, which keeps the rows above packed
    // at the top.
    gbc.weighty = 1;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
    p.add(Box.createHorizontalGlue());
    p.add(resetButton);
    rangePanel.add(p, gbc);
    return rangePanel;
  }

  private JPanel createTickPanel() {
    // This method basically creates the panel on the dialog for tick marks
    showTickMarkCheckBox.setText("Show Tick Marks");
    showTickLabelCheckBox.setText("Show Tick Labels");
    
    // set checkbox mnnemonics for accessibility
    showTickMarkCheckBox.setMnemonic((int)'K');
    showTickLabelCheckBox.setMnemonic((int)'L');
    
    // from the axis, set the status of the check boxes to
    // the visibility of the tick marks and tick labels
    if (axis != null)
      showTickMarkCheckBox.setSelected(axis.isTickMarksVisible());
    if (axis != null)
      showTickLabelCheckBox.setSelected(axis.isTickLabelsVisible());
    
    // create a new panel and set up its border and layout
    JPanel tickPanel = new JPanel(new GridBagLayout());
    tickPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder("Tick Marks"),
        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.weightx = 1;
    tickPanel.add(showTickMarkCheckBox, gbc);
    gbc.gridy++;
    gbc.weighty = 1;
    tickPanel.add(showTickLabelCheckBox, gbc);
    return tickPanel;
  }
  private JPanel createGridPanel() {
    // This method basically creates the panel on the dialog for grid lines
    showGridLinesCheckBox.setText("Show Grid Lines");
    
    // set mnemonic value for accessibility
    showGridLinesCheckBox.setMnemonic((int)'G');
    
    // from the axis, set the status of the grid line check box
    // to the same visibility of the axis grid lines
    if (axis != null)
      showGridLinesCheckBox.setSelected(axis.isGridLinesVisible());
    
    // create a new panel and set up its border and layout
    JPanel gridPanel = new JPanel(new GridBagLayout());
    gridPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder("Grid Lines"),
        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gridPanel.add(showGridLinesCheckBox, gbc);
    return gridPanel;
  }
  private JPanel createLabelPanel() {
    JLabel verticalLabel = new JLabel("Vertical Axis Label");
    JLabel horizontalLabel = new JLabel("Horizontal Axis Label");
    
    // set mnemonics for accessibility
    verticalLabel.setDisplayedMnemonic((int)'V');
    verticalLabel.setLabelFor(verticalLabelField);
    horizontalLabel.setDisplayedMnemonic((int)'Z');
    horizontalLabel.setLabelFor(horizontalLabelField);
    
    // Set the text in the text fields
    if (axis != null)
      verticalLabelField.setText(
          ((Axis)panel.getChart().getPlot().getVerticalAxis()).getLabel());
    if (axis != null)
      horizontalLabelField.setText(
          ((Axis)panel.getChart().getPlot().getHorizontalAxis()).getLabel());

    // create the panel with the borders and layout
    JPanel labelPanel = new JPanel(new GridBagLayout());
    labelPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder("Labels"),
        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.ipadx = 5;
    gbc.weightx = 0;
    gbc.weighty = 0;
    labelPanel.add(verticalLabel, gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    labelPanel.add(verticalLabelField, gbc);
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.weightx = 0;
    gbc.weighty = 1;
    labelPanel.add(horizontalLabel, gbc);
    // The same gbc is reused across rows, so each row must reset gridx and weightx; if it does
    // not, cells drift right or stretch the labels.
    gbc.gridx++;
    gbc.weightx = 1;
    labelPanel.add(horizontalLabelField, gbc);
    return labelPanel;
  }
  
  private JPanel createButtonPanel() {
    // set up the cancel button
    JButton cancelButton = new JButton("Cancel");
    // The Cancel size is read before the other buttons are set up, and OK and Help use it, so all
    // three buttons match in width.
    Dimension dim = cancelButton.getPreferredSize();
    cancelButton.setActionCommand(CANCEL_ACTION_COMMAND);
    cancelButton.addActionListener(this);
    cancelButton.setMnemonic((int)'C');
  
    // set up the okay button
    JButton okButton = new JButton("OK");
    okButton.setActionCommand(OK_ACTION_COMMAND);
    okButton.addActionListener(this);
    okButton.setMnemonic((int)'O');
    okButton.setPreferredSize(dim);
    
    // set up the help button
    JButton helpButton = new JButton("Help");
    helpButton.setActionCommand(HELP_ACTION_COMMAND);
    helpButton.addActionListener(this);
    helpButton.setMnemonic((int)'H');
    helpButton.setPreferredSize(dim);
    
    // Force the dialog to close when escape is pressed.
    ActionListener al = new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            setVisible(false);
          }
        };
    // WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus sits in the dialog, not only on the
    // Cancel button.
    cancelButton.registerKeyboardAction
        (al, 
         KeyStroke.getKeyStroke("ESCAPE"),
         JComponent.WHEN_IN_FOCUSED_WINDOW);
    
    // Set up the layout of the panel
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(okButton);
    buttonPanel.add(Box.createHorizontalStrut(5));
    buttonPanel.add(cancelButton);
    buttonPanel.add(Box.createHorizontalStrut(5));
    buttonPanel.add(helpButton);
    return buttonPanel;
  }

  private void jbInit()
      throws Exception {
    JPanel rangePanel = createRangePanel();
    JPanel tickPanel = createTickPanel();
    JPanel gridPanel = createGridPanel();
    JPanel labelPanel = createLabelPanel();
    JPanel buttonPanel = createButtonPanel();
    
    // Create the background panel and put all the panels onto it
    JPanel backgroundPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    gbc.gridy = 0;
    gbc.gridx = 0;
    backgroundPanel.add(rangePanel, gbc);
    gbc.gridy++;
    backgroundPanel.add(tickPanel, gbc);
    gbc.gridy++;
    backgroundPanel.add(gridPanel, gbc);
    gbc.gridy++;
    backgroundPanel.add(labelPanel, gbc);
    gbc.gridy++;
    gbc.weighty = 1;
    // Only the button row gets a 10 pixel top gap and the extra vertical weight, which pins the
    // buttons under the panels.
    gbc.insets = new Insets(10, 0, 0, 0);
    backgroundPanel.add(buttonPanel, gbc);
    
    // Put the background panel on the dialog
    this.getContentPane().add(backgroundPanel, BorderLayout.CENTER);
  }

  /**
   * Reset only refills the text fields; the axis changes only when OK is pressed.
   */
  public void actionPerformed(ActionEvent event) {
    String command = event.getActionCommand();
    if (command.equals(RESET_ACTION_COMMAND)) {
      // Reset to the chart panel's maximum and minimum
      // axis values
      if (Double.isNaN(panel.getMaxVal()) || Double.isNaN(panel.getMinVal()))
        return;
      else {
        // Double.toString is used here rather than MinerApp.formatDouble, so reset text can differ
        // in form from the first display, for example 1000.0 or 1.0E7.
        maxValField.setText(Double.toString(panel.getMaxVal()));
        minValField.setText(Double.toString(panel.getMinVal()));
      }
    } else if (command.equals(OK_ACTION_COMMAND)) {
      // With no axis, OK just hides the dialog without checking the fields.
      if (axis != null) {
        // Check for commas (otherwise the double conversion fails)
        String strippedMin = stripCommas(minValField.getText());
        String strippedMax = stripCommas(maxValField.getText());
        
        // Make sure the text we are reading is a number
        double max = Double.NaN;
        double min = Double.NaN;
        try {
          // Max is parsed and checked before min, so when both are bad only the max error is
          // shown.
          max = Double.parseDouble(strippedMax);
        } catch (NumberFormatException e) {
          // Display a dialog box warning
          // with message that they must enter a
          // number for the maximum value
          AcceleratorOptionPane.showOKDialog(this, MinerApp.getText
                 ("ChartPropertiesDialog_message_maxValidNumber"),
                 MinerApp.getText
                 ("ChartPropertiesDialog_message_maxBadNumber"),
             JOptionPane.ERROR_MESSAGE);
          return;
        }
        try {
          min = Double.parseDouble(strippedMin);
        } catch (NumberFormatException e) {
          // Display a dialog box warning with
          // message that they must enter a number
          // for the minimum value
          AcceleratorOptionPane.showOKDialog(this,
                    MinerApp.getText
                    ("ChartPropertiesDialog_message_minValidNumber"),
                    MinerApp.getText
                    ("ChartPropertiesDialog_message_minBadNumber"),
              JOptionPane.ERROR_MESSAGE);
          return;
        }
        // Equal bounds are rejected as well, so a range of zero width is never applied.
        if (max <= min) {
          // Display a dialog box warning that
          // the minimum must be smaller than
          // the maximum
          AcceleratorOptionPane.showOKDialog(this,
                    MinerApp.getText
                    ("ChartPropertiesDialog_message_minSmallThanMax"),
                    MinerApp.getText
                    ("ChartPropertiesDialog_message_minSmallThanMaxBad"),
              JOptionPane.ERROR_MESSAGE);
          return;
        }
        
        // At this point we can assume our values are good
        axis.setMaximumAxisValue(max);
        axis.setMinimumAxisValue(min);
        axis.setGridLinesVisible(showGridLinesCheckBox.isSelected());
        axis.setTickMarksVisible(showTickMarkCheckBox.isSelected());
        axis.setTickLabelsVisible(showTickLabelCheckBox.isSelected());
        ((Axis)panel.getChart().getPlot().getHorizontalAxis()).
          setLabel(horizontalLabelField.getText());
        ((Axis)panel.getChart().getPlot().getVerticalAxis()).
          setLabel(verticalLabelField.getText());
      }
      setVisible(false);
    } else if (command.equals(CANCEL_ACTION_COMMAND))
      setVisible(false);
    else if (command.equals(HELP_ACTION_COMMAND)) {
      MinerApp.getHelpManager().showTopic("Chart_Properties");
    }
  }
  
  private String stripCommas(String s) {
    // The separator comes from the worksheet settings, not from the locale.
    char comma = MinerApp.getWorksheetPropertiesManager().getThousandsSeparator();
    // Each pass removes the first separator that is left, until none remain.
    while (s.indexOf(comma) >= 0)
      s = s.substring(0, s.indexOf(comma))
          + s.substring(s.indexOf(comma) + 1, s.length());
    return s;
  }
}
