/*
 * Builds a Swing form that shows and edits named settings held in an XTProps, in one of two modes
 * fixed at construction. Both modes lay out a shared block of numeric, date-format, caching and
 * alignment settings on a GridBagLayout. The worksheet mode also adds buttons that copy values
 * between the form and the global or factory defaults, plus random-seed and directory fields.
 * restoreProperties pushes values from an XTProps into the widgets and saveProperties writes them
 * back; both handle the shared block through restoreDefaultingProperties and
 * saveDefaultingProperties. Static helpers build labelled widgets with mnemonics from localized
 * text tags and place components on the grid.
 */
package com.dorvilix.miner;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.Document;

/**
 * <code>WorksheetPropertiesPanel</code>s are used to display and edit
 * worksheet properties and global default properties.
 */
public class WorksheetPropertiesPanel extends JPanel {
		
	/**
	 * Builds the shared rows for both modes and, unless isGlobalDefaultPanel is true, the
	 * worksheet-only rows below them. On the global panel the constructor returns after the
	 * alignment row, so the copy buttons, random-seed radios and directory fields are never
	 * created and stay null. Every later use of those fields is guarded by the same flag. Rows are
	 * placed top to bottom with a running gridy counter and one GridBagConstraints object that
	 * addGB rewrites before each add.
	 */
	public WorksheetPropertiesPanel(boolean isGlobalDefaultPanel) {
        // Fixed for the panel's life; it decides which rows exist, how vertical slack is shared,
        // and how checkMaxCategoricalLevels treats text that does not parse.
        m_isGlobalDefaultPanel = isGlobalDefaultPanel;
        
        // A titled border whose title comes from the localized text table, padded inside by 5
        // pixels on each side.
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(MinerApp.getText(
                        "WorksheetPropertiesPanel_borderTitle")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        
		setLayout(new GridBagLayout());
        
        // create GUI components
		m_maxStringTextField = createTextField(10, new NodeDialog.InputIntegerDoc());
		// Each label is bound to its field, so the label's mnemonic moves focus there; the numeric
		// fields use NodeDialog's InputIntegerDoc documents to govern what text they accept.
		JLabel maxStringLabel = createLabel(
                m_maxStringTextField, 
                "WorksheetPropertiesPanel_maximumStringSizeLabel",
                "WorksheetPropertiesPanel_maximumStringSizeHotkey");
		
		m_maxCategoricalLevelsTextField = createTextField(10, new NodeDialog.InputIntegerDoc());
		JLabel maxLevelsLabel = createLabel(
                m_maxCategoricalLevelsTextField, 
                "WorksheetPropertiesPanel_maximumCategoricalLevelsLabel",
                "WorksheetPropertiesPanel_maximumCategoricalLevelsHotkey");
        // Pressing Enter in the field fires this action and clamps the value at once, without
        // waiting for a save.
        m_maxCategoricalLevelsTextField.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    checkMaxCategoricalLevels();
                }
        });
        m_maxCategoricalLevelsTextField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // Temporary focus loss, such as switching to another window, is skipped; only a
                // permanent move to another component triggers the clamp.
                if (!e.isTemporary()) {
                    checkMaxCategoricalLevels();
                }
            }
        });
		
		m_numDigitsTextField = createTextField(10, new NodeDialog.InputIntegerDoc());
		JLabel numDigitsLabel = createLabel(
                m_numDigitsTextField, 
                "WorksheetPropertiesPanel_numDigitsViewerLabel",
				"WorksheetPropertiesPanel_numDigitsViewerHotkey");
		
		m_dateParseFormatComboBox = new NodeDialog.DateParseFormatComboBox();
		JLabel dateParseStringLabel = createLabel(
                m_dateParseFormatComboBox, 
                "WorksheetPropertiesPanel_dateParseStringLabel",
                "WorksheetPropertiesPanel_dateParseStringHotkey");
		
		m_dateOutputFormatComboBox = new NodeDialog.DateOutputFormatComboBox();
		JLabel dateFormatStringLabel = createLabel(
                m_dateOutputFormatComboBox, 
                "WorksheetPropertiesPanel_dateFormatStringLabel",
				"WorksheetPropertiesPanel_dateFormatStringHotkey");
		
		m_dateCenturyCutoffTextField = createTextField(10, new NodeDialog.InputIntegerDoc());
		JLabel dateCenturyCutoffLabel = createLabel(
                m_dateCenturyCutoffTextField, 
                "WorksheetPropertiesPanel_dateCenturyCutoffLabel",
				"WorksheetPropertiesPanel_dateCenturyCutoffHotkey");
		
		// Decimal symbols take free text, so a null document is passed and the field keeps its
		// default document.
		m_decimalSymbolsTextField = createTextField(10, null);
		JLabel decimalSymbolsLabel = createLabel(
                m_decimalSymbolsTextField, 
                "WorksheetPropertiesPanel_decimalSymbolsLabel",
				"WorksheetPropertiesPanel_decimalSymbolsHotkey");
				
		// lay out here
        int gridy = 0;
		// none gives 2 pixels above and below, frontback adds 10 pixels left and right of the
		// directory fields, and separatorIndent keeps 10 pixels around the separator.
		Insets none = new Insets(2, 0, 2, 0);
        Insets frontback = new Insets(2, 10, 2, 10);
        Insets separatorIndent = new Insets(10, 10, 10, 10);
        GridBagConstraints constraints = new GridBagConstraints();
        
        // Each call puts the label in column 0 and the field from column 2 to the end of the row;
        // gridy must advance after every row, or the next row would be placed on the same grid
        // line.
        addGBLabelText(this, maxStringLabel, m_maxStringTextField, gridy, constraints);
        gridy++;
        addGBLabelText(this, maxLevelsLabel, m_maxCategoricalLevelsTextField, gridy, constraints);
        gridy++;
        addGBLabelText(this, numDigitsLabel, m_numDigitsTextField, gridy, constraints);
        gridy++;
        addGBLabelText(this, dateParseStringLabel, m_dateParseFormatComboBox, gridy, constraints);
        gridy++;
        addGBLabelText(this, dateFormatStringLabel, m_dateOutputFormatComboBox, gridy, constraints);
        gridy++;
        addGBLabelText(this, dateCenturyCutoffLabel, m_dateCenturyCutoffTextField, gridy, constraints);
        gridy++;
        addGBLabelText(this, decimalSymbolsLabel, m_decimalSymbolsTextField, gridy, constraints);
        gridy++;
		
		// Buffer size and rows per chunk use the positive-integer document variant instead of the
		// plain integer one used above.
		m_maxBufferMBTextField = createTextField(10, new NodeDialog.InputPositiveIntegerDoc());
		JLabel maxBufferMBLabel = createLabel(
                m_maxBufferMBTextField, 
                "WorksheetPropertiesPanel_maxBufferMBLabel",
				"WorksheetPropertiesPanel_maxBufferMBHotkey");
		addGBLabelText(this, maxBufferMBLabel, m_maxBufferMBTextField, gridy, constraints);
        gridy++;
		
		m_rowsPerChunkTextField = createTextField(10, new NodeDialog.InputPositiveIntegerDoc());
		JLabel rowsPerChunkLabel = createLabel(
                m_rowsPerChunkTextField, 
                "WorksheetPropertiesPanel_rowsPerChunkLabel",
				"WorksheetPropertiesPanel_rowsPerChunkHotkey");
		addGBLabelText(this, rowsPerChunkLabel, m_rowsPerChunkTextField, gridy, constraints);
        gridy++;
		
		// Row labels for radio groups pass null for both the target component and the hotkey tag,
		// so they carry no mnemonic; the radio buttons carry their own.
		JLabel cachingLabel = createLabel(null, "WorksheetPropertiesPanel_cachingLabel", null);
		m_cachingYesRadioButton = createRadioButton(
                "WorksheetPropertiesPanel_cachingYesLabel",
				"WorksheetPropertiesPanel_cachingYesHotkey");
		m_cachingNoRadioButton = createRadioButton(
                "WorksheetPropertiesPanel_cachingNoLabel",
				"WorksheetPropertiesPanel_cachingNoHotkey");
		// The group makes Yes and No mutually exclusive; restoreDefaultingProperties always
		// selects one of them.
		ButtonGroup cachingButtonGroup = new ButtonGroup();
		cachingButtonGroup.add(m_cachingYesRadioButton);
		cachingButtonGroup.add(m_cachingNoRadioButton);

        Box cacheButtonPanel = Box.createHorizontalBox();
		cacheButtonPanel.add(cachingLabel);
		cacheButtonPanel.add(Box.createHorizontalStrut(10));
        cacheButtonPanel.add(m_cachingYesRadioButton);
		cacheButtonPanel.add(Box.createHorizontalStrut(10));
        cacheButtonPanel.add(m_cachingNoRadioButton);
        // The row spans to the end of the grid (gridwidth 0 is REMAINDER). On the global panel
        // this row and the alignment row each get weighty 1.0, so they split the spare height
        // while NORTHWEST keeps the content at the top left. On the worksheet panel the last
        // directory row takes that slack instead.
        addGB(this, cacheButtonPanel, constraints, 
                0, gridy, 0, 1, 0.0, m_isGlobalDefaultPanel ? 1.0 : 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, none);
        gridy++;
		
		// align string cells:
        JLabel alignLabel = createLabel(null, "WorksheetPropertiesPanel_stringLeftAlignLabel", null);
        m_stringAlignLeftRadioButton = createRadioButton(
                "WorksheetPropertiesPanel_leftLabel",
                "WorksheetPropertiesPanel_alignLeftHotkey");
		m_stringAlignRightRadioButton = createRadioButton(
                "WorksheetPropertiesPanel_rightLabel",
                "WorksheetPropertiesPanel_alignRightHotkey");
		ButtonGroup alignButtonGroup = new ButtonGroup();
        alignButtonGroup.add(m_stringAlignLeftRadioButton);
        alignButtonGroup.add(m_stringAlignRightRadioButton);
        Box alignButtonPanel = Box.createHorizontalBox();
		alignButtonPanel.add(alignLabel);
		alignButtonPanel.add(Box.createHorizontalStrut(10));
		// Right is added before Left, so the row reads label, right, left.
		alignButtonPanel.add(m_stringAlignRightRadioButton);
		alignButtonPanel.add(Box.createHorizontalStrut(10));
		alignButtonPanel.add(m_stringAlignLeftRadioButton);
		addGB(this, alignButtonPanel, constraints, 
				0, gridy, 0, 1, 0.0, (m_isGlobalDefaultPanel ? 1.0 : 0.0),
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, none);
		gridy++;
        
        // global panel ends now
        if (m_isGlobalDefaultPanel) {
            // Nothing below this point is built on the global panel.
            return;
        }
                        
		// extra buttons

        JButton useCurrentDefaultsButton = createButton(
            "WorksheetPropertiesPanel_useCurrentDefaultsLabel", 
            "WorksheetPropertiesPanel_useCurrentDefaultsHotkey", 
            new AbstractAction() {
                // Each button action only delegates to the public method of the same purpose, so
                // that behaviour can also be invoked without the button.
                public void actionPerformed(ActionEvent e) {
                    useCurrentDefaults();
                }
        });
        
        JButton useFactoryDefaultsButton = createButton(
            "WorksheetPropertiesPanel_useFactoryDefaultsLabel", 
            "WorksheetPropertiesPanel_useFactoryDefaultsHotkey", 
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    useFactoryDefaults();
                }
        });
        
        JButton setCurrentDefaultsButton = createButton(
            "WorksheetPropertiesPanel_setCurrentDefaultsLabel", 
            "WorksheetPropertiesPanel_setCurrentDefaultsHotkey", 
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    setCurrentDefaults();
                }
        });
        
        Box copyButtonsPanel = Box.createHorizontalBox();
		copyButtonsPanel.add(useCurrentDefaultsButton);
		copyButtonsPanel.add(Box.createHorizontalStrut(10));
		copyButtonsPanel.add(useFactoryDefaultsButton);
		copyButtonsPanel.add(Box.createHorizontalStrut(10));
		copyButtonsPanel.add(setCurrentDefaultsButton);
        // Zero weights keep the button row at its preferred size instead of stretching it with the
        // panel.
        addGB(this, copyButtonsPanel, constraints, 0, gridy, 0, 1, 0, 0, 
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, none);
        gridy++;
		
		// separator
		addGB(this, new JSeparator(SwingConstants.HORIZONTAL), constraints, 0, gridy, 0, 1, 1, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, separatorIndent);
		gridy++;
		
		// worksheet-only properties
        JLabel randomSeedLabel = createLabel(null, "WorksheetPropertiesPanel_randomSeedLabel", null);
        m_randomSeedChangingRadioButton = createRadioButton(
                "WorksheetPropertiesPanel_randomSeedChangingLabel",
                "WorksheetPropertiesPanel_randomSeedChangingHotkey");
		m_randomSeedFixedRadioButton = createRadioButton(
                "WorksheetPropertiesPanel_randomSeedFixedLabel",
                "WorksheetPropertiesPanel_randomSeedFixedHotkey");
        ButtonGroup randomSeedButtonGroup = new ButtonGroup();
        randomSeedButtonGroup.add(m_randomSeedChangingRadioButton);
        randomSeedButtonGroup.add(m_randomSeedFixedRadioButton);
        Box randomButtonPanel = Box.createHorizontalBox();
		randomButtonPanel.add(randomSeedLabel);
		randomButtonPanel.add(Box.createHorizontalStrut(10));
        // Fixed is added before Changing, so the row reads label, fixed, changing.
        randomButtonPanel.add(m_randomSeedFixedRadioButton);
		randomButtonPanel.add(Box.createHorizontalStrut(10));
        randomButtonPanel.add(m_randomSeedChangingRadioButton);
        addGB(this, randomButtonPanel, constraints, 
                0, gridy, 0, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, none);
        gridy++;
		
		m_defaultFileDirTextField = createTextField(25, null);
		JLabel defaultFileDirLabel = createLabel(
                m_defaultFileDirTextField, 
                "WorksheetPropertiesPanel_defaultFileDirLabel",
				"WorksheetPropertiesPanel_defaultFileDirHotkey");
        
        // Browsing starts from the field's current text; a null result, for a cancelled chooser or
        // no selected file, leaves the field unchanged.
        JButton defaultFileDirBrowseButton = createButton(
            "WorksheetPropertiesPanel_defaultFileDirBrowseLabel", 
            "WorksheetPropertiesPanel_defaultFileDirBrowseHotkey", 
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    String newPath = browseForDirectory(m_defaultFileDirTextField.getText());
                    if (newPath != null) {
                        m_defaultFileDirTextField.setText(newPath);
                    }
                }
        });
		
        // Directory rows put the label in column 0 and the field in columns 2 and 3, where weightx
        // 1.0 gives it all the extra width. The browse button goes in column 4.
        addGB(this, defaultFileDirLabel, constraints, 
                0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, none);
        addGB(this, m_defaultFileDirTextField, constraints, 
                2, gridy, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, frontback);
        addGB(this, defaultFileDirBrowseButton, constraints, 
                4, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, none);
        gridy++;
		
		m_wsdDirTextField = createTextField(25, null);
		JLabel wsdDirLabel = createLabel(
                m_wsdDirTextField, 
                "WorksheetPropertiesPanel_wsdDirLabel",
				"WorksheetPropertiesPanel_wsdDirHotkey");
		
        JButton wsdDirBrowseButton = createButton(
            "WorksheetPropertiesPanel_wsdDirBrowseLabel", 
            "WorksheetPropertiesPanel_wsdDirBrowseHotkey", 
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    String newPath = browseForDirectory(m_wsdDirTextField.getText());
                    if (newPath != null) {
                        m_wsdDirTextField.setText(newPath);
                    }
                }
        });
        
        addGB(this, wsdDirLabel, constraints, 
                0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, none);
        addGB(this, m_wsdDirTextField, constraints, 
                2, gridy, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, frontback);
        addGB(this, wsdDirBrowseButton, constraints, 
                4, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, none);
        gridy++;
		
		m_splusWorkingChapterTextField = createTextField(25, null);
		JLabel splusWorkingChapterLabel = createLabel(
                m_splusWorkingChapterTextField, 
                "WorksheetPropertiesPanel_splusWorkingChapterLabel",
				"WorksheetPropertiesPanel_splusWorkingChapterHotkey");
		
        JButton splusWorkingChapterBrowseButton = createButton(
            "WorksheetPropertiesPanel_splusWorkingChapterBrowseLabel", 
            "WorksheetPropertiesPanel_splusWorkingChapterBrowseHotkey", 
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    String newPath = browseForDirectory(m_splusWorkingChapterTextField.getText());
                    if (newPath != null) {
                        m_splusWorkingChapterTextField.setText(newPath);
                    }
                }
        });
        
        // All three cells of this last row get weighty 1.0, so the row absorbs any extra height
        // and the rows above stay packed at the top.
        addGB(this, splusWorkingChapterLabel, constraints, 
                0, gridy, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, none);
        addGB(this, m_splusWorkingChapterTextField, constraints, 
                2, gridy, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, frontback);
        addGB(this, splusWorkingChapterBrowseButton, constraints, 
                4, gridy, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, none);
        gridy++;
	}
    
    /**
     * Loads the current global defaults into the shared fields: a fresh XTProps is filled from
     * MinerApp's global options and passed to restoreDefaultingProperties. Worksheet-only fields
     * are not touched, and nothing is written back. Any exception is printed and swallowed, so the
     * fields may be left partly updated.
     */
    public void useCurrentDefaults() {
        try {
            XTProps props = new XTProps();
            WorksheetPropertiesManager.copyBlankWorksheetPropsFromGlobalProps(props, MinerApp.getGlobalOptions());
			restoreDefaultingProperties(props);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Same flow as useCurrentDefaults, but the fresh XTProps is filled from the factory defaults
     * instead of the global options.
     */
    public void useFactoryDefaults() {
        try {
            XTProps props = new XTProps();
            WorksheetPropertiesManager.copyBlankWorksheetPropsFromFactoryDefaults(props);
			restoreDefaultingProperties(props);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Makes the panel's shared values the new global defaults. The panel values are captured in a
     * scratch XTProps first, because the global store is blanked later and then rebuilt from that
     * scratch copy; capturing after the blanking would lose them. MinerApp is then asked to update
     * its worksheet properties manager. Exceptions are printed and not rethrown.
     */
    public void setCurrentDefaults() {
        try {
            XTProps props = new XTProps();
			// store current artificial blank worksheet props
			saveDefaultingProperties(props);
			// The object returned here is the one passed to the blanking and copy calls below, so
			// those calls act on it directly.
			XTProps globalProps = MinerApp.getGlobalOptions();
			// copy real global props into artificial blank worksheet props
			WorksheetPropertiesManager.copyBlankWorksheetPropsFromGlobalProps(props, globalProps);
			// blank real global props
			WorksheetPropertiesManager.setWorksheetPropsToBlank(globalProps);
			// copy artificial blank worksheet props (stored in current panel) into real global props
            WorksheetPropertiesManager.copyBlankWorksheetPropsFromGlobalProps(globalProps, props);
			
			// Runs only after the global options have been rebuilt, so the update sees the final
			// values.
			MinerApp.updateWorksheetPropertiesManager();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	/**
	 * Fills the widgets from props: the shared block first, then, on a worksheet panel only, the
	 * random-seed choice and the three directory fields. A missing directory key becomes empty
	 * text.
	 */
	public void restoreProperties(XTProps props) {

		// restore global config props here
		restoreDefaultingProperties(props);
		
		// restore worksheet config props here
		if (!m_isGlobalDefaultPanel) {
			// Only the exact value enterSeed selects the fixed-seed button; a missing key falls
			// back to newSeedEveryTime, and any other value also selects the changing button.
			String randomSeedString = props.getValue("randomSeed", "newSeedEveryTime");
			boolean fixSeed = randomSeedString.equals("enterSeed");
			if (fixSeed) {
				m_randomSeedFixedRadioButton.setSelected(true);
			} else {
				m_randomSeedChangingRadioButton.setSelected(true);
			}
			
            m_defaultFileDirTextField.setText(props.getValue("defaultFileDir", ""));
            m_wsdDirTextField.setText(props.getValue("wsdDir", ""));
            m_splusWorkingChapterTextField.setText(props.getValue("splusWorkingChapter", ""));
		}
	}
	
	/**
	 * Writes the widgets back into props, the inverse of restoreProperties. The shared block is
	 * written first. Then props and the global options go through
	 * copyBlankWorksheetPropsFromGlobalProps, and only after that, on a worksheet panel, are the
	 * worksheet-only keys set.
	 */
	public void saveProperties(XTProps props) {
		
		// save global config props here
		saveDefaultingProperties(props);
        
		// Runs after the shared keys are written, so it sees the values just saved from the panel.
		WorksheetPropertiesManager.copyBlankWorksheetPropsFromGlobalProps(
            props, MinerApp.getGlobalOptions());
		
		// save worksheet config props here
		if (!m_isGlobalDefaultPanel) {
            // Stores one of the two strings that restoreProperties tests for, so a save followed
            // by a restore gives back the same selection.
            String randomSeedString = (m_randomSeedFixedRadioButton.isSelected()
                ? "enterSeed" : "newSeedEveryTime");
			props.set("randomSeed", randomSeedString);
        
			props.set("defaultFileDir", m_defaultFileDirTextField.getText());
			props.set("wsdDir", m_wsdDirTextField.getText());
            props.set("splusWorkingChapter", m_splusWorkingChapterTextField.getText());
		}
	}
	
	/**
	 * Copies each shared key from props into its widget, using an empty string when a key is
	 * missing. maxStringSize, useCache and stringLeftAlign have their own fallbacks instead. The
	 * panel must be fully built first, since every shared widget is dereferenced.
	 */
	public void restoreDefaultingProperties(XTProps props) {
	    
		// A missing maxStringSize yields 33, which ModifyColumnsPanel converts into the text shown
		// to the user.
		int stringSize = props.getInt("maxStringSize", 33);
		m_maxStringTextField.setText(ModifyColumnsPanel.stringSizeIntToUserString(stringSize));
		m_maxCategoricalLevelsTextField.setText(props.getValue("maxCategoricalLevels", ""));
        // Clamping at load time means a stored 100 shows as 500 and a stored 70000 shows as 65534
        // straight away.
        checkMaxCategoricalLevels(); // clamp to allowed range
		m_numDigitsTextField.setText(props.getValue("numDigits", ""));
		m_dateParseFormatComboBox.setText(props.getValue("dateParseString", ""));
        m_dateOutputFormatComboBox.setText(props.getValue("dateFormatString", ""));
		m_dateCenturyCutoffTextField.setText(props.getValue("dateCenturyCutoff", ""));
		m_decimalSymbolsTextField.setText(props.getValue("decimalSymbols", ""));
		m_maxBufferMBTextField.setText(props.getValue("maxBufferMB", ""));
		m_rowsPerChunkTextField.setText(props.getValue("rowsToChunk", ""));
		
		// Any value other than the exact string no, including a missing key, selects caching Yes.
		String useCacheValue = props.getValue("useCache", "yes");
		if (useCacheValue.equals("no")) {
            m_cachingNoRadioButton.setSelected(true);
        } else {
            m_cachingYesRadioButton.setSelected(true);
        }
			
		// A missing key means right alignment. Exactly one of the two calls below passes true, and
		// that call decides the group's selection.
		boolean leftAlign = props.getBoolean("stringLeftAlign", false);
        m_stringAlignLeftRadioButton.setSelected(leftAlign);
        m_stringAlignRightRadioButton.setSelected(!leftAlign);
	}
	
	/**
	 * Reads each shared widget into props under the same keys restoreDefaultingProperties reads,
	 * so the two round-trip; the rows-per-chunk field uses the key rowsToChunk. Text is stored
	 * verbatim, empty strings included, except for maxStringSize and maxCategoricalLevels.
	 */
	public void saveDefaultingProperties(XTProps props) {
		
        String tfString = m_maxStringTextField.getText();
        // ModifyColumnsPanel turns the user text back into a number and is also given this panel
        // as a component argument; a negative result is stored as an empty string rather than as a
        // number.
        int sizeInt = ModifyColumnsPanel.userStringToStringSizeInt(this, tfString);        
        props.set("maxStringSize", (sizeInt < 0 ? "" : Integer.toString(sizeInt)));        
		
        // Clamping before reading means the stored value lies between 500 and 65534 whenever the
        // text parses as an integer.
        checkMaxCategoricalLevels(); // clamp to allowed range
		tfString = m_maxCategoricalLevelsTextField.getText();
		props.set("maxCategoricalLevels", tfString);
		
		tfString = m_numDigitsTextField.getText();
		props.set("numDigits", tfString);
		
		tfString = m_dateParseFormatComboBox.getText();
		props.set("dateParseString", tfString);
		tfString = m_dateOutputFormatComboBox.getText();
		props.set("dateFormatString", tfString);
		
		tfString = m_dateCenturyCutoffTextField.getText();
		props.set("dateCenturyCutoff", tfString);
		
		tfString = m_decimalSymbolsTextField.getText();
		props.set("decimalSymbols", tfString);
		
		tfString = m_maxBufferMBTextField.getText();
		props.set("maxBufferMB", tfString);
		
		tfString = m_rowsPerChunkTextField.getText();
		props.set("rowsToChunk", tfString);
		
		// Saved as yes or no, matching the only value restoreDefaultingProperties treats
		// specially.
		String useCacheValue = "yes";
        if (m_cachingNoRadioButton.isSelected()) {
            useCacheValue = "no";
        }
		props.set("useCache", useCacheValue);
		
		// Stored as a boolean and read back with getBoolean in restoreDefaultingProperties.
		props.set("stringLeftAlign", m_stringAlignLeftRadioButton.isSelected());
	}
	
	/**
	 * Creates a text field of the given column width. When doc is not null it replaces the field's
	 * document, so the document governs the accepted text; with null the default document stays.
	 */
	protected static JTextField createTextField(int size, Document doc) {
		JTextField tf = new JTextField(size);
        if (doc != null) {
            tf.setDocument(doc);
        }
        return tf;
	}
	
	/**
	 * Builds a label from the localized text for labelTag. Its mnemonic is the first character of
	 * the hotkey text and is skipped when hotKeyTag is null or its text is null or empty. c may be
	 * null, as for the radio-group row labels; the label then points at no component.
	 */
	protected static JLabel createLabel(Component c, String labelTag, String hotKeyTag) {
		JLabel label = new JLabel(MinerApp.getText(labelTag));
        if (hotKeyTag != null) {
            String hotKeyString = MinerApp.getText(hotKeyTag);
		    if (hotKeyString != null && hotKeyString.length() > 0) {
			    label.setDisplayedMnemonic(hotKeyString.charAt(0));
		    }
        }
		// setLabelFor is what lets the label's mnemonic move focus to c.
		label.setLabelFor(c);
        return label;
	}
	
	/**
	 * Same hotkey rule as createLabel, but the mnemonic is set on the check box itself, so it
	 * toggles the box.
	 */
	protected static JCheckBox createCheckBox(String labelTag, String hotKeyTag) {
		JCheckBox cb = new JCheckBox(MinerApp.getText(labelTag));
        if (hotKeyTag != null) {
            String hotKeyString = MinerApp.getText(hotKeyTag);
		    if (hotKeyString != null && hotKeyString.length() > 0) {
			    cb.setMnemonic(hotKeyString.charAt(0));
		    }
        }
        return cb;
	}
	
	/**
	 * Same text and hotkey rule as createCheckBox, applied to a radio button; grouping is left to
	 * the caller.
	 */
	protected static JRadioButton createRadioButton(String labelTag, String hotKeyTag) {
		JRadioButton rb = new JRadioButton(MinerApp.getText(labelTag));
        if (hotKeyTag != null) {
            String hotKeyString = MinerApp.getText(hotKeyTag);
		    if (hotKeyString != null && hotKeyString.length() > 0) {
			    rb.setMnemonic(hotKeyString.charAt(0));
		    }
        }
        return rb;
	}
	
	/**
	 * With an action, the localized label is written into that action's NAME value and the button
	 * is built from the action, so the action object itself is changed and the button's text
	 * follows it. Without an action, a plain button with the label is made. The mnemonic rule
	 * matches createLabel.
	 */
	protected static JButton createButton(String labelTag, String hotKeyTag, Action action) {
		String label = MinerApp.getText(labelTag);
        JButton b = null;
        if (action == null) {
            b = new JButton(label);
        } else {
            action.putValue(Action.NAME, label);
            b = new JButton(action);
        }
        if (hotKeyTag != null) {
            String hotKeyString = MinerApp.getText(hotKeyTag);
		    if (hotKeyString != null && hotKeyString.length() > 0) {
			    b.setMnemonic(hotKeyString.charAt(0));
		    }
        }
        return b;
	}
    
    /**
     * Parses the field as an int and rewrites it only when it is out of range, so a valid value
     * such as 1000 is left as typed. A parse failure, for empty or non-numeric text, is caught:
     * the global panel then gets 500, while a worksheet panel keeps its text unchanged.
     */
    private void checkMaxCategoricalLevels() {
        try {
            String str = m_maxCategoricalLevelsTextField.getText();
            int val = Integer.parseInt(str);
            int minVal = 500;
            int maxVal = 65534;
            if (val < minVal) {
                m_maxCategoricalLevelsTextField.setText(Integer.toString(minVal));
            } else if (val > maxVal) {
                m_maxCategoricalLevelsTextField.setText(Integer.toString(maxVal));
            }
        } catch (Exception ex) {
            if (m_isGlobalDefaultPanel) {
                // set default for global panel
                m_maxCategoricalLevelsTextField.setText(Integer.toString(500));
            }
        }
    }
		
	/**
	 * Sets every constraint field that these helpers vary, so the caller's single
	 * GridBagConstraints can be reused for each add without the previous component's values
	 * carrying over. Fields not set here, such as padding, keep whatever they already held.
	 */
	public static void setGB(GridBagConstraints constraints,
					   int gridx, int gridy,
					   int gridwidth, int gridheight,
					   double weightx, double weighty,
					   int anchor, int fill, Insets insets) {
		constraints.gridx = gridx;
		constraints.gridy = gridy;
		constraints.gridwidth = gridwidth;
		constraints.gridheight = gridheight;
		constraints.weightx = weightx;
		constraints.weighty = weighty;
		constraints.anchor = anchor;
		constraints.fill = fill;
		constraints.insets = insets;
	}
	
	/**
	 * Sets the constraints, then adds comp to panel; GridBagLayout copies the constraints when the
	 * component is added, which is why reusing one object across calls works.
	 */
	public static void addGB(JPanel panel, Component comp, GridBagConstraints constraints,
					   int gridx, int gridy,
					   int gridwidth, int gridheight,
					   double weightx, double weighty,
					   int anchor, int fill, Insets insets) {
		setGB(constraints, gridx, gridy, gridwidth, gridheight, weightx, weighty,
				anchor, fill, insets);
		panel.add(comp, constraints);
	}
	
	/**
	 * Label cells get 2 pixels above and below; field cells also get a 15-pixel left indent.
	 */
	private static final Insets GB_INSETS_NONE = new Insets(2, 0, 2, 0);
	private static final Insets GB_INSETS_INDENT = new Insets(2, 15, 2, 0);
    

	/**
	 * True for the global-defaults form, false for a worksheet form.
	 */
	private boolean m_isGlobalDefaultPanel;
    
	private JTextField m_maxStringTextField;
	private JTextField m_maxCategoricalLevelsTextField;
	private JTextField m_numDigitsTextField;
	private JCheckBox m_stringLeftAlignCheckBox;
	private NodeDialog.DateFormatComboBox m_dateParseFormatComboBox;
	private NodeDialog.DateFormatComboBox m_dateOutputFormatComboBox;
	private JTextField m_dateCenturyCutoffTextField;
	private JTextField m_decimalSymbolsTextField;
	private JTextField m_maxBufferMBTextField;
	private JTextField m_rowsPerChunkTextField;
	private JRadioButton m_cachingYesRadioButton;
	private JRadioButton m_cachingNoRadioButton;
	private JRadioButton m_stringAlignLeftRadioButton;
	private JRadioButton m_stringAlignRightRadioButton;
    private JRadioButton m_randomSeedChangingRadioButton;
    private JRadioButton m_randomSeedFixedRadioButton;
	private JTextField m_defaultFileDirTextField;
	private JTextField m_wsdDirTextField;
    private JTextField m_splusWorkingChapterTextField;

    /**
     * Places the label in column 0 with no weight and the field from column 2 to the end of the
     * row (gridwidth 0 is REMAINDER) with weightx 1.0, so the field takes all the extra width.
     * Column 1 is left empty in these rows.
     */
    public static void addGBLabelText(JPanel panel, Component labelComp, Component textComp, int gridy, GridBagConstraints constraints) {
        addGB(panel, labelComp, constraints,
				0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, GB_INSETS_NONE);
        
        addGB(panel, textComp, constraints,
				2, gridy, 0, 1, 1.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, GB_INSETS_INDENT);
    }    
    
    /**
     * Identical to addGBLabelText except that the label gets weighty 1.0, so this row takes the
     * panel's spare height and the rows above stay at the top.
     */
    public static void addGBLastLabelText(JPanel panel, Component labelComp, Component textComp, int gridy, GridBagConstraints constraints) {
        addGB(panel, labelComp, constraints,
                0, gridy, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, GB_INSETS_NONE);
        
        addGB(panel, textComp, constraints,
				2, gridy, 0, 1, 1.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, GB_INSETS_INDENT);
    }    
	
	/**
	 * Instance shortcut that parents the chooser on this panel and restricts it to directories.
	 */
	private String browseForDirectory(String initPath) {
		return browseForDirectory(this, initPath, true);
	}
    
	public static String browseForDirectory(Component comp, String initPath) {
		return browseForDirectory(comp, initPath, true);
	}
    
    /**
     * Passes false, so the selection mode is not restricted to directories and stays as
     * WideFileChooser sets it.
     */
    public static String browseForFile(Component comp, String initPath) {
		return browseForDirectory(comp, initPath, false);
	}
    
	/**
	 * Shows a modal open dialog parented on comp and starting at initPath. It returns the selected
	 * path only when the user approves and a file is selected; cancel, error and no selection all
	 * return null, which callers here treat as leaving the field unchanged.
	 */
	private static String browseForDirectory(Component comp, String initPath, boolean directoriesOnly) {
		WideFileChooser chooser = new WideFileChooser(initPath);
        if (directoriesOnly) {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
		int returnVal = chooser.showOpenDialog(comp);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			if (file != null) {
				return file.getPath();
			}
		}
		return null;
	}

	/**
	 * Sets the field to newVal only when its current text is null or empty, so text already
	 * entered is kept.
	 */
	private void setTextFieldIfNotEmpty(JTextField tf, String newVal) {
		String oldVal = tf.getText();
		if ((oldVal == null) || oldVal.equals("")) {
			tf.setText(newVal);
		}
	}
	
	/**
	 * Combo-box counterpart of setTextFieldIfNotEmpty, with the same rule.
	 */
	private void setComboBoxIfNotEmpty(NodeDialog.DateFormatComboBox comboBox, String newVal) {
		String oldVal = comboBox.getText();
		if ((oldVal == null) || oldVal.equals("")) {
			comboBox.setText(newVal);
		}
	}
	
	/**
	 * Shows a worksheet panel and a global default panel for testing.
	 */
    public static void main(String[] args) {
		// Initialization runs before either panel is built, since their constructors read their
		// texts through MinerApp.
		MinerApp.init(false);
        Dimension min = new Dimension(675, 490);
        // Each panel is filled from an empty XTProps, so every field shows its fallback value; any
        // exception from that is ignored so the frame still appears.
        WorksheetPropertiesPanel panel = new WorksheetPropertiesPanel(false);
        try {
            panel.restoreProperties(new XTProps());
        } catch (Exception ex) {}
		JFrame frame = new JFrame("worksheet props");
		frame.getContentPane().add(panel);
		frame.setSize(min);
		frame.setVisible(true);
    
        // The global panel shows only the shared rows. With an empty XTProps its
        // categorical-levels field becomes 500, because the empty text cannot be parsed.
        WorksheetPropertiesPanel panel2 = new WorksheetPropertiesPanel(true);
        try {
            panel2.restoreProperties(new XTProps());
        } catch (Exception ex) {}
		JFrame frame2 = new JFrame("default props");
		frame2.getContentPane().add(panel2);
		frame2.setSize(min);
		frame2.setVisible(true);
	}
}
