/*
 * Builds and runs the options form for reading a delimited text file: a file-name row with
 * validation and browsing, a box of read options (header row, encoding, delimiter, missing-value
 * string, line limits, date format, string column type), and the sample and preview panels. One
 * dialog instance is created on first request and then reused. createOptionsPanel creates the
 * widgets that restoreSpecialFileProperties and saveSpecialFileProperties use, so it must run
 * before either of them. Those two methods copy widget state to and from an XTProps under the same
 * string keys. The static helpers convert between combo-box indexes and stored strings through
 * parallel arrays, falling back to a default entry when a value is missing or unknown.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A specialization of ReadOtherFileDialog for reading text files. This implementation
 * is responsible for the presentation of delimited text options not covered by the
 * parent class.
 *
 */
public class ReadTextFileDialog extends ReadOtherFileDialog
{
  /**
   * Creates the dialog on the first call and returns that same instance on later calls, so
   * settings held in its widgets carry over between uses.
   */
  public static ReadTextFileDialog getReadTextFileDialog ()
  {
    if (m_ReadTextFileDialog == null) {
      m_ReadTextFileDialog = new ReadTextFileDialog ();
    }
    return m_ReadTextFileDialog;
  }

  protected ReadTextFileDialog ()
  {
    // Uses 525 by 600 as both the minimum size and the starting size, so the dialog opens at the
    // smallest size it allows.
    Dimension min = new Dimension (525, 600);
    setMinimumSize (min);
    setSize (min);
  }

  protected void restoreSpecialFileProperties (XTProps props)
  {
    // Reads each widget's value back from the keys that saveSpecialFileProperties writes; if a key
    // is renamed in one method, it must be renamed in the other. When a key is absent, the
    // defaults apply: column names on, empty text fields, the worksheet's date parse string, and
    // the first encoding.
    restoreDelimiterComboBox (m_delimiterComboBox, m_delimiterChars, m_userDefinedDelimiterTextField, props);
    m_readFieldNamesCheckBox.setSelected (props.getBoolean ("useColumnNames", true));

      // Restore the current path.
      String currentPath = props.getValue("filePath", "");
      m_fileNameTextField.setText(currentPath);

    m_NAStringTextField.setText (props.getValue ("NAString", ""));
    m_maxLineWidthTextField.setText (props.getValue ("maxLineWidth", ""));
    m_lookMaxLinesTextField.setText (props.getValue ("lookMaxLines", ""));
    m_timeDateFormatComboBox.setText (props.getValue ("timeDateFormat",
                                                      MinerApp.getWorksheetPropertiesManager().getDateParseString()));
    // The fallback index 0 and the default "ASCII" both point to the first entry of
    // m_encodingStrings.
    restoreComboBoxChoice (m_encodingComboBox, m_encodingStrings, 0, props.getValue ("textEncoding", "ASCII"));
  }

  /**
   * Selects the entry whose delimiter character equals the stored "delimiter" value and copies
   * "userDelimiter" into the text field. Any value not in the list, including a missing one,
   * selects the last entry, which is the user-defined one.
   */
  public static void restoreDelimiterComboBox (JComboBox delimiterComboBox, String[] delimiterChars, 
                                               JTextField userDelimiterTextField, XTProps props)
  {
    String userDelim = props.getValue ("userDelimiter");
    String cbChoice = props.getValue ("delimiter");
    int index = 0;
    // After the loop, index is either the position of the match or delimiterChars.length when
    // nothing matched. For example, a stored "\t" stops at 1 (tab delimited), while a stored ";"
    // runs to 5.
    for (index=0; index<delimiterChars.length; index++) {
      if (delimiterChars[index].equals (cbChoice)) {
        break;
      }
    }
    // An unmatched value reaches length and is stepped back to the last entry. Using the sample
    // arrays, 5 becomes 4, "user selected".
    if (index == delimiterChars.length) {
        index--;
    }
    userDelimiterTextField.setText (userDelim);
    // Selecting an index fires the combo's action listener, which enables the user-defined field
    // only when the last entry is selected.
    delimiterComboBox.setSelectedIndex (index);
  }

  /**
   * Stores the user-defined text every time, even when a built-in delimiter is selected, and
   * stores the delimiter character at the selected position. This mirrors
   * restoreDelimiterComboBox, so a saved value selects the same entry when it is restored.
   */
  public static void saveDelimiterFromComboBox (JComboBox delimiterComboBox, String[] delimiterChars,
                                                JTextField userDelimTextField, XTProps props)
  {
    props.set ("userDelimiter", userDelimTextField.getText ());
    int index = delimiterComboBox.getSelectedIndex();
    // When nothing is selected (-1), the last entry (the user-defined one, whose character is
    // empty) is saved instead of indexing out of bounds.
    if (index == -1) {
      index = delimiterChars.length - 1;
    }
    props.set ("delimiter", delimiterChars[index]);
  }

  /**
   * Selects the entry whose text equals selectedString. A null or unknown string matches nothing,
   * so defaultIndex is used instead.
   */
  public static void restoreComboBoxChoice (JComboBox comboBox, String[] choiceStrings, int defaultIndex, String selectedString)
  {
    int index = 0;
    for (index=0; index<choiceStrings.length; index++) {
      if (choiceStrings[index].equals (selectedString)) {
        break;
      }
    }
    if (index >= choiceStrings.length) {
      index = defaultIndex;
    }
    comboBox.setSelectedIndex (index);
  }

  /**
   * Turns the selected index back into its string. Any index outside the array, such as -1 when
   * nothing is selected, gives choiceStrings[defaultIndex]. For example, with no encoding selected
   * and default 0, the result is "ASCII".
   */
  public static String getComboBoxChoice (JComboBox comboBox, String[] choiceStrings, int defaultIndex)
  {
    int index = comboBox.getSelectedIndex();
    if ((index < 0) || (index >= choiceStrings.length)) {
      index = defaultIndex;
    }
    return choiceStrings[index];
  }

  protected void saveSpecialFileProperties (XTProps props)
  {
    // Writes the keys that restoreSpecialFileProperties reads. Text fields are stored exactly as
    // typed, and numeric fields are not converted here.
    String filename = m_fileNameTextField.getText ();
    props.set ("filePath", filename);
    saveDelimiterFromComboBox (m_delimiterComboBox, m_delimiterChars, m_userDefinedDelimiterTextField, props);
    props.set ("useColumnNames", m_readFieldNamesCheckBox.isSelected ());
    props.set ("NAString", m_NAStringTextField.getText ());
    props.set ("maxLineWidth", m_maxLineWidthTextField.getText ());
    props.set ("lookMaxLines", m_lookMaxLinesTextField.getText ());
    props.set ("timeDateFormat", m_timeDateFormatComboBox.getText ());
    props.set ("textEncoding", getComboBoxChoice (m_encodingComboBox, m_encodingStrings, 0));
  }

  public JPanel createOptionsPanel ()
  {
    JPanel panel = new JPanel (new BorderLayout ());

    // Create the top panel that contains the filename options.
    JPanel upperPanel = new JPanel (new GridBagLayout ());
    upperPanel.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));

    // The date-format combo's preferred size serves as its minimum size and as the delimiter
    // combo's preferred size, so the two combos get matching sizes.
    m_timeDateFormatComboBox = new NodeDialog.DateParseFormatComboBox ();
    Dimension minSize = m_timeDateFormatComboBox.getPreferredSize ();
    m_timeDateFormatComboBox.setMinimumSize (minSize);

    //construct the fileNameTextField
    m_fileNameTextField = new JTextField (25);
    // The file name is checked against the extension list when Enter is pressed in the field.
    m_fileNameTextField.setAction (new AbstractAction ()
    {
      public void actionPerformed (ActionEvent e)
      {
        ReadOtherFileDialog.checkReadFileName (m_fileNameTextField, m_extensionList, null);
      }
    });
    m_fileNameTextField.addFocusListener (new FocusAdapter ()
    {
      public void focusLost (FocusEvent e)
      {
        // Temporary focus loss, such as switching to another window, is skipped, so the name is
        // checked only when focus moves to another component.
        if (!e.isTemporary ()) {
          ReadOtherFileDialog.checkReadFileName (m_fileNameTextField, m_extensionList, null);
        }
      }
    });
    // Create the filename label.
    JLabel fileNameLabel = new JLabel (MinerApp.getText ("ReadTextFileDialog_filename"));
    // The label is linked to the browse button, not the text field, so its mnemonic moves focus to
    // the button.
    fileNameLabel.setDisplayedMnemonic ('F');

    // Create the browse button.
    JButton browseButton =
            new JButton (new AbstractAction (MinerApp.getText ("ReadTextFileDialog_browse"))
            {
              public void actionPerformed (ActionEvent e)
              {
                // Passes the shared dialog instance, not the enclosing object, as the parent of
                // the file chooser, along with the parallel description and extension lists.
                ReadOtherFileDialog.browseReadFileName (m_ReadTextFileDialog, m_fileNameTextField,
                  m_extensionList, m_typeDescriptionList, null);
              }
            });
    browseButton.setMnemonic ('B');

    // Associate the filename label with the browse button.
    fileNameLabel.setLabelFor (browseButton);

    // Include the filename text field and its label and
    // the browse button to the panel.
    GridBagConstraints c = new GridBagConstraints ();
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets (5, 5, 5, 5);

    // The first row spans ten grid columns: the label takes two, the text field takes six and
    // receives all the extra width (weightx 1), and the browse button takes the last two.
    c.gridwidth = 2;
    c.weightx = 0.0;
    upperPanel.add (fileNameLabel, c);

    c.gridwidth = 6;
    c.gridx = 2;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    upperPanel.add (m_fileNameTextField, c);
    c.gridx = 8;
    c.weightx = 0.0;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.NONE;
    upperPanel.add (browseButton, c);

    // Create the read option panel. This contains all
    // the configurable parameters for reading text files.
    JPanel moreOptionsPanel = new JPanel (new GridBagLayout ());
    moreOptionsPanel.setBorder (
            BorderFactory.createCompoundBorder (
                    BorderFactory.createTitledBorder (MinerApp.getText ("ReadTextFileDialog_options")),
                    BorderFactory.createEmptyBorder (5, 5, 5, 5)));

    // Create the "Read field names from first row" check box.
    m_readFieldNamesCheckBox = new JCheckBox (
            MinerApp.getText ("ReadTextFileDialog_readFieldNames"));
    m_readFieldNamesCheckBox.setMnemonic ('a');

    // Create the "Character encoding" label and combo box.
    JLabel encodingLabel = new JLabel (MinerApp.getText ("ReadTextFileDialog_encodingLabel"));
    encodingLabel.setDisplayedMnemonic ('X');
    // The items come from m_encodingStrings, so the selected index lines up with the array that
    // the save and restore helpers index into.
    m_encodingComboBox = new JComboBox<> (m_encodingStrings);
    encodingLabel.setLabelFor (m_encodingComboBox);
    m_encodingComboBox.setEditable (false);


    // Create the "Delimiters" label.
    JLabel delimiterLabel = new JLabel (MinerApp.getText ("ReadTextFileDialog_delimiter"));
    delimiterLabel.setDisplayedMnemonic ('L');

    // Create the "Delimiters" combo box.
    m_delimiterComboBox = new JComboBox<> (m_delimiters);
    m_delimiterComboBox.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent e)
      {
        // Enables the user-defined delimiter field only when the last item ("user selected") is
        // chosen. This depends on the user-defined entry staying at the end of m_delimiters.
        boolean userDef = m_delimiterComboBox.getSelectedIndex () == (m_delimiters.length - 1);
        m_userDefinedDelimiterTextField.setEnabled (userDef);
      }
    });
    delimiterLabel.setLabelFor (m_delimiterComboBox);
    m_delimiterComboBox.setEditable (false);

    // Create the "User Defined Delimiter" field.
    m_userDefinedDelimiterTextField = new JTextField (10);
    m_delimiterComboBox.setPreferredSize (minSize);

    // Create the "Missing Value String" code label.
    JLabel naLabel = new JLabel (MinerApp.getText ("ReadTextFileDialog_missingValString"));
    m_NAStringTextField = new JTextField (15);
    naLabel.setDisplayedMnemonic ('V');
    naLabel.setLabelFor (m_NAStringTextField);

    // Create the "Maximum Line Width" label.
    JLabel maxLabel = new JLabel (MinerApp.getText ("ReadTextFileDialog_maxLineWidth"));
    m_maxLineWidthTextField = new JTextField (15);
    // The integer document is installed before any text is set, so later text restored into the
    // field goes through it.
    m_maxLineWidthTextField.setDocument (new NodeDialog.InputIntegerDoc ());
    maxLabel.setDisplayedMnemonic ('M');
    maxLabel.setLabelFor (m_maxLineWidthTextField);

    // Create the "Look Ahead Max Lines" label.
    JLabel lookLabel = new JLabel (MinerApp.getText ("ReadTextFileDialog_lookMaxLines"));
    m_lookMaxLinesTextField = new JTextField (15);
    m_lookMaxLinesTextField.setDocument (new NodeDialog.InputIntegerDoc ());
    lookLabel.setDisplayedMnemonic ('K');
    lookLabel.setLabelFor (m_lookMaxLinesTextField);

    // Create the "Date/Time Format" label.
    JLabel timeDateFormatLabel = new JLabel (MinerApp.getText ("ReadTextFileDialog_dateTimeFormat"));
    timeDateFormatLabel.setDisplayedMnemonic ('F');
    timeDateFormatLabel.setLabelFor (m_timeDateFormatComboBox);

    // Create the "Column type for string data" label.
    JLabel defaultStringTypeLabel = new JLabel (MinerApp.getText ("ReadTextFileDialog_columnType"));
    defaultStringTypeLabel.setDisplayedMnemonic ('T');
    m_defaultStringColumnTypeComboBox = new JComboBox (
            new Object[]{XTMetaData.STRING_TYPE_ATTRIBUTE_TAG, XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG});
    defaultStringTypeLabel.setLabelFor (m_defaultStringColumnTypeComboBox);

    // Add the option components to the panel.
    Insets noIndent = new Insets (0, 0, 0, 3);
    Insets indent = new Insets (0, 3, 0, 3);
    // The check box is added with gridwidth REMAINDER at the default position and sits above the
    // other rows, which start at grid row 1. Each later row places a label in column 0 with no
    // extra width and its input in column 1 with weight 0.35.
    int gridy = 1;
    GridBagConstraints cc = new GridBagConstraints ();
    cc.anchor = GridBagConstraints.NORTHWEST;
    cc.gridwidth = GridBagConstraints.REMAINDER;
    moreOptionsPanel.add (m_readFieldNamesCheckBox, cc);

    // Resets gridwidth, which is still REMAINDER from the check box, so each later component takes
    // one cell.
    cc.gridwidth = 1;
    cc.gridx = 0;
    cc.gridy = gridy++;
    cc.weightx = 0.0;
    cc.insets = noIndent;
    cc.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add (encodingLabel, cc);
    cc.gridx = 1;
    cc.weightx = 0.35;
    cc.insets = indent;
    cc.fill = GridBagConstraints.HORIZONTAL;
    moreOptionsPanel.add (m_encodingComboBox, cc);

    cc.gridx = 0;
    cc.gridy = gridy++;
    cc.weightx = 0.0;
    cc.insets = noIndent;
    cc.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add (delimiterLabel, cc);
    cc.gridx = 1;
    cc.weightx = 0.35;
    cc.gridwidth = 1;
    cc.insets = indent;
    cc.fill = GridBagConstraints.HORIZONTAL;
    moreOptionsPanel.add (m_delimiterComboBox, cc);
    cc.gridx = 2;
    cc.weightx = 0.65;
    cc.fill = GridBagConstraints.HORIZONTAL;
    // Column 2 gets weight 0.65, so when the panel widens, the user-defined delimiter field takes
    // most of the extra width on its row.
    moreOptionsPanel.add (m_userDefinedDelimiterTextField, cc);

    cc.gridx = 0;
    cc.gridy = gridy++;
    cc.weightx = 0.0;
    cc.insets = noIndent;
    cc.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add (naLabel, cc);
    cc.gridx = 1;
    cc.weightx = 0.35;
    cc.insets = indent;
    cc.fill = GridBagConstraints.HORIZONTAL;
    moreOptionsPanel.add (m_NAStringTextField, cc);

    cc.gridx = 0;
    cc.gridy = gridy++;
    cc.weightx = 0.0;
    cc.insets = noIndent;
    cc.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add (lookLabel, cc);
    cc.gridx = 1;
    cc.weightx = 0.35;
    cc.insets = indent;
    cc.fill = GridBagConstraints.HORIZONTAL;
    moreOptionsPanel.add (m_lookMaxLinesTextField, cc);

    cc.gridx = 0;
    cc.gridy = gridy++;
    cc.weightx = 0.0;
    cc.insets = noIndent;
    cc.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add (maxLabel, cc);
    cc.gridx = 1;
    cc.weightx = 0.35;
    cc.insets = indent;
    cc.fill = GridBagConstraints.HORIZONTAL;
    moreOptionsPanel.add (m_maxLineWidthTextField, cc);

    cc.gridx = 0;
    cc.gridy = gridy++;
    cc.weightx = 0.0;
    cc.insets = noIndent;
    cc.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add (timeDateFormatLabel, cc);
    cc.gridx = 1;
    cc.weightx = 0.35;
    cc.insets = indent;
    cc.fill = GridBagConstraints.HORIZONTAL;
    moreOptionsPanel.add (m_timeDateFormatComboBox, cc);

    cc.gridx = 0;
    cc.gridy = gridy++;
    cc.weightx = 0.0;
    cc.insets = noIndent;
    cc.fill = GridBagConstraints.NONE;
    moreOptionsPanel.add (defaultStringTypeLabel, cc);
    cc.gridx = 1;
    cc.weightx = 0.35;
    // Only this last row has vertical weight, so it takes all the extra height and the NORTHWEST
    // anchor keeps the rows above packed at the top.
    cc.weighty = 1.0;
    cc.insets = indent;
    cc.fill = GridBagConstraints.HORIZONTAL;
    moreOptionsPanel.add (m_defaultStringColumnTypeComboBox, cc);

    JPanel samplePanel = createSamplePanel (true);

    // Create a container and add the file name panel and the read options panel in it.
    // Place the container in the north area of the options panel.
    JPanel topPanel = new JPanel (new BorderLayout ());
    // The file row, the options, and the sample panel are stacked in the NORTH area of the outer
    // panel, so they keep their preferred heights and the preview in CENTER gets the remaining
    // space.
    topPanel.add (upperPanel, BorderLayout.NORTH);
    topPanel.add (moreOptionsPanel, BorderLayout.CENTER);
    topPanel.add (samplePanel, BorderLayout.SOUTH);

    panel.add (topPanel, BorderLayout.NORTH);
    panel.add (createPreviewPanel (), BorderLayout.CENTER);
    return panel;
  }

  /**
   * Index 0, "ASCII", is the default choice in both restore and save.
   */
  private static final String [] m_encodingStrings = { "ASCII", "UTF-8" };
  /**
   * Parallel to m_delimiterChars: label i is shown for character i. The last entry must stay the
   * user-defined one, because the listener and the fallbacks in the restore and save helpers all
   * use the last position.
   */
  private static final String [] m_delimiters = { "comma delimited", "tab delimited", "single space delimited",
                                                  "single quote delimited", "user selected" };
  /**
   * The empty string at the end goes with the user-defined entry. The actual delimiter is then
   * taken from the "userDelimiter" text.
   */
  private static final String [] m_delimiterChars = { ",", "\t", " ", "'", "" };
  /**
   * Parallel to m_extensionList: description i covers extension set i. The first entry combines
   * all five extensions.
   */
  private static String [] m_typeDescriptionList = {"Text files (*.txt; *.dat; *.asc; *.csv; *.prn)",
                                                    "Text File (*.txt)",
                                                    "Data File (*.dat)",
                                                    "ASCII File (*.asc)",
                                                    "Comma Separated Values File (*.csv)",
                                                    "Print Format File (*.prn)"};

  private static String [][] m_extensionList = {{ ".txt", ".dat", ".asc", ".csv", ".prn" },
                                                { ".txt" },
                                                { ".dat" },
                                                { ".asc" },
                                                { ".csv" },
                                                { ".prn" }};

  /**
   * Holds the one instance that getReadTextFileDialog returns and that the browse action uses as
   * its parent.
   */
  private static ReadTextFileDialog m_ReadTextFileDialog = null;

  /**
   * The fields declared here stay null until createOptionsPanel assigns them.
   */
  private JComboBox m_encodingComboBox;
  private JComboBox m_delimiterComboBox;
  private JTextField m_userDefinedDelimiterTextField;
  private JCheckBox m_readFieldNamesCheckBox;
  private JTextField m_NAStringTextField;
  private JTextField m_maxLineWidthTextField;
  private JTextField m_lookMaxLinesTextField;
  private NodeDialog.DateParseFormatComboBox m_timeDateFormatComboBox;
}
