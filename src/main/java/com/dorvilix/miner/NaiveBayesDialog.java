/*
 * A single shared Swing dialog that configures a Naive Bayes node. Its options tab holds a
 * column-role panel limited to categorical columns, and a second tab holds a prediction panel. A
 * change of dependent column in the role panel is passed on to the prediction panel. Restore and
 * save first call the base class, then push or pull node-model properties through both panels, so
 * createOptionsPanel and createOtherTabs must already have built those panels.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NaiveBayesDialog extends NodeDialog
{
  /**
   * Creates the one dialog lazily on the first call and returns that same object on every later
   * call.
   */
  public static NaiveBayesDialog getInstance()
  {
    if (instance == null) {
      instance = new NaiveBayesDialog();
    }

    return instance;
  }

  private NaiveBayesDialog()
  {
    // The same 500x400 size is used as the minimum, so the user can make the dialog larger but
    // never smaller.
    Dimension dim = new Dimension(500, 400);
    setSize(dim);
    setMinimumSize(dim);
    setResizable(true);
  }

  public void restoreProperties()
  {
    super.restoreProperties();
    setRolesPanel.restoreProperties(getNodeModel());
    predictionPanel.restoreProperties(getNodeModel(), 1);
  }

  public void saveProperties() throws NodeDialog.DialogException
  {
    super.saveProperties();
    setRolesPanel.saveProperties(getNodeModel());
    predictionPanel.saveProperties(getNodeModel(), 1);
  }

  public Vector createOtherTabs()
  {
    Vector panels = new Vector();
    predictionPanel = new PredictionPanel();
    panels.add(predictionPanel);
    return panels;
  }

  public JPanel createOptionsPanel()
  {
    JPanel optionsPanel = new JPanel(new BorderLayout());

    // Continuous, date-time and string columns are excluded, so only categorical columns can be
    // given roles.
    setRolesPanel = new SetRolesPanel(okAction, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG, false);
    setRolesPanel.setExcludedColumnType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
    setRolesPanel.setExcludedColumnType(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG);
    setRolesPanel.setExcludedColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);

    setRolesPanel.addPropertyChangeListener(
      "dependentChange",
      new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent e)
        {
          // Relays the new dependent column name so the prediction tab follows the role choice;
          // predictionPanel must exist before this event fires.
          predictionPanel.dependentChanged((String)e.getNewValue());
        }
      });

    optionsPanel.add(setRolesPanel, BorderLayout.CENTER);

    return optionsPanel;
  }

  private final static String[] binWidthMethods =
  {
    "equalCounts",
    "equalRanges",
    "equalLogRanges"
  };

  private final static String[] binWidthMethodStrings =
  {
    "Equal Counts",
    "Equal Ranges",
    "Equal Log Ranges"
  };

  private SetRolesPanel setRolesPanel;
  private PredictionPanel predictionPanel;

  private JTextField numBinsTextField;
  private JComboBox binWidthComboBox;

  private final static String defaultValue = "10";

  private static NaiveBayesDialog instance = null;
}
