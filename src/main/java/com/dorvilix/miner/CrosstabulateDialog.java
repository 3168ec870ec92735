/*
 * A singleton Swing dialog that edits a crosstabulate node's settings. restoreProperties copies
 * the node's XTProps into the widgets, and saveProperties validates the widgets and writes them
 * back. The cross-tab column list is rebuilt from the "outgoingColumns" sub-properties, and a
 * Count summary is added on the last column. Both methods use fields that createOptionsPanel and
 * createSortOptionsPanel build, so those panels must exist before either method runs.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
*  Dialog for entering Crosstabulate information
*
*/

public class CrosstabulateDialog extends NodeDialog
{

    /**
     * Builds the titled sort group and creates sortCheckBox, which restoreProperties and
     * saveProperties later read and write. It is called from createOptionsPanel, so the checkbox
     * exists only after that method has run.
     */
    protected JPanel createSortOptionsPanel()
    {
        JPanel globalPanel = new JPanel( new GridBagLayout());
        globalPanel.setBorder( BorderFactory.createCompoundBorder(
                                   BorderFactory.createTitledBorder( MinerApp.getText( "NodeDialog_sortOptions")),
                                   BorderFactory.createEmptyBorder( 5, 5, 5, 5)));

        sortCheckBox = new JCheckBox( MinerApp.getText( "NodeDialog_sortRequired"));
       
        // Weights of 1.0 in both directions with a NORTHWEST anchor give the panel's spare space
        // to this single cell and keep the checkbox in the top-left corner.
        GridBagConstraints c = new GridBagConstraints( 0, 0, 
                   1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                   GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0),
                   0, 0);
        
        globalPanel.add( sortCheckBox, c);

        return( globalPanel);
     } 
    
    
    /**
     * Creates the dialog lazily on the first call, and every later call returns that same object,
     * so widget state persists between uses.
     */
    public static CrosstabulateDialog getInstance()
    {
        if( instance == null)
            instance = new CrosstabulateDialog();
        return( instance);
    }

    private CrosstabulateDialog()
    {
        // 550 by 500 serves as both the minimum size and the starting size, so the dialog opens at
        // its smallest allowed size.
        Dimension min = new Dimension( 550, 500);
        setMinimumSize( min);
        setSize( min);
    }

    /**
     * takes the node model and restores the nodes properties into the dialog.
     */
    public void restoreProperties()
    {
        super.restoreProperties();
    
        selectColumnsPanel.restoreProperties( getNodeModel());
        XTProps props = getNodeModel().getXTProps();

        // The missing-key defaults are chart off, table on, sort on (below) and absolute count for
        // the cell type.
        visualCheckBox.setSelected( props.getBoolean( CrosstabulateEngineNode.CHART_ATTRIBUTE_TAG, false));
        tableCheckBox.setSelected( props.getBoolean( CrosstabulateEngineNode.TABULAR_ATTRIBUTE_TAG, true));

        // default is true
        sortCheckBox.setSelected( props.getBoolean( CrosstabulateEngineNode.SORT_ATTRIBUTE_TAG, true));

        String tableType = props.getValue( CrosstabulateEngineNode.TABLE_CELL_TYPE_ATTRIBUTE_TAG,
                                           tableTypes[0]);
        for( int i = 0; i < tableTypes.length; i++)
        {
            // The stored cell type is matched against tableTypes, whose order follows the radio
            // button indices 0 to 3. If the stored value matches no entry, no button is changed.
            if( tableType.equals( tableTypes[i]))
            {
                tableTypeRadioButton[i].setSelected( true);
                // doClick fires the button's action as if the user had clicked it, on top of the
                // plain selection set just before.
                tableTypeRadioButton[i].doClick();
                break;
            }
        }
        // -1.0 marks an absent lower bound and shows as an empty field. A stored 5 comes back as
        // the text "5.0".
        double val = props.getDouble( CrosstabulateEngineNode.LOWER_BOUND_PERCENT_ATTRIBUTE_TAG,
                                         -1.0);
        final String str = val >= 0.0 ? Double.toString( val) : "";

        lowBoundsTextField.setText( str);
    }

    /**
     * save for future sessions
     */
    public void saveProperties() throws DialogException
    {
        super.saveProperties();

        // The lower bound is checked before this method writes any crosstab property. A value such
        // as 150 or -2 raises DialogException and leaves those properties as they were.
        final String lowBounds = lowBoundsTextField.getText();

        if( lowBounds.length() != 0)
        {
            final double lowBoundsVal = Double.parseDouble( lowBounds);
            if( lowBoundsVal < 0 || lowBoundsVal > 100)
                throw new DialogException( MinerApp.getText( "CrosstabulateDialog_lowBoundsError"));
        }

        selectColumnsPanel.saveProperties( getNodeModel());
        XTProps props = getNodeModel().getXTProps();
        props.set( CrosstabulateEngineNode.CHART_ATTRIBUTE_TAG,
                    visualCheckBox.isSelected());
        props.set( CrosstabulateEngineNode.TABULAR_ATTRIBUTE_TAG,
                    tableCheckBox.isSelected());

        // index i of names pairs with index i of types. Both are read after
        // selectColumnsPanel.saveProperties has run for the node.
        String columnsString = "outgoingColumns";
        Vector names = props.getSubProperties( columnsString);
        Vector types = props.getSubPropertyValues( columnsString);
        // clean up old properties    
        props.removeProperty( new String[]{CrosstabulateEngineNode.LOWER_BOUND_PERCENT_ATTRIBUTE_TAG});
        // Both keys are cleared first, so a cleared lower-bound field or a shorter column list
        // leaves no stale entries. The lower bound is written again only at the end, when the
        // field is non-empty.
        props.removeProperty( new String[]{CrosstabulateEngineNode.CROSSTABULATE_COLUMNS_ATTRIBUTE_TAG});
        String[] path = {CrosstabulateEngineNode.CROSSTABULATE_COLUMNS_ATTRIBUTE_TAG, ""};
        // set the properties the crosstabulate engine expects (CROSSTABULATE_COLUMNS_ATTRIBUTE_TAG contains
        // the crosstabulated column names)
        int length =  names.size() - 1;
        // length is the index of the last name. An empty list gives -1, which skips both the
        // column and summary writes and leaves any existing summary entry untouched.
        if( length >= 0)
        {
            // set the last column first, then the others in order
            path[1] = (String)names.get( length);
            // For names A, B, C the columns are written in the order C, A, B, with each name
            // mapped to its type.
            props.set( path, (String)types.get( length));
            for( int i = 0; i < length; i++)
            {
                path[1] = (String)names.get( i);
                props.set( path, (String)types.get( i));
            }
            // set the summary column properties
            props.removeProperty( new String[]{AggregateEngineNode.SUMMARY_COLUMNS_ATTRIBUTE_TAG});
            // The path is summary columns, then Count, then a leaf. Its last element is reused to
            // write two leaves: the summary method set to the count method, and the input name set
            // to the last column, C in the example above.
            String[] propertyString = {AggregateEngineNode.SUMMARY_COLUMNS_ATTRIBUTE_TAG,
                                        CrosstabulateEngineNode.COUNT_ATTRIBUTE_TAG,
                                         ""};
            propertyString[2] = AggregateEngineNode.SUMMARY_METHOD_ATTRIBUTE_TAG;
            props.set( propertyString, AggregateEngineNode.COUNT_METHOD_ATTRIBUTE_TAG);
            propertyString[2] = AggregateEngineNode.INPUT_NAME_ATTRIBUTE_TAG;
            props.set( propertyString, (String)names.get( length));
        }

        // Stores the cell type of the first selected button. If none is selected, the previous
        // value is kept.
        for( int i = 0; i < tableTypes.length; i++)
        {
            if( tableTypeRadioButton[i].isSelected())
            {
                props.set( CrosstabulateEngineNode.TABLE_CELL_TYPE_ATTRIBUTE_TAG,
                            tableTypes[i]);
                break;
            }
        }
        // default is true
        props.set( CrosstabulateEngineNode.SORT_ATTRIBUTE_TAG, 
                    sortCheckBox.isSelected());

        if( lowBounds.length() > 0)
        {
            props.set( CrosstabulateEngineNode.LOWER_BOUND_PERCENT_ATTRIBUTE_TAG,
                        lowBounds);
        }
    }

    public JPanel createOptionsPanel()
    {
        JPanel optionsPanel = new JPanel();
        selectColumnsPanel = new SelectColumnsPanel( okAction,
                                                   MinerApp.getText( availableColumnsString),
                                                   MinerApp.getText( crosstabColumnsString));
        // These four column types are excluded from the cross-tab selector, so they cannot be
        // chosen there.
        selectColumnsPanel.setExcludedColumnType( XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
        selectColumnsPanel.setExcludedColumnType( XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG);
        selectColumnsPanel.setExcludedColumnType( XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
        selectColumnsPanel.setExcludedColumnType( XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG);
        JLabel lowBoundsLabel = new JLabel( MinerApp.getText( "CrosstabulateDialog_lowBounds"));
        lowBoundsLabel.setDisplayedMnemonic( MinerApp.getText( "CrosstabulateDialog_lowBoundsHotkey").charAt( 0));
        lowBoundsTextField = new JTextField( 10);
        // The field uses NodeDialog.InputDoubleDoc as its document, which governs what text can be
        // typed before saveProperties parses it as a double.
        lowBoundsTextField.setDocument( new NodeDialog.InputDoubleDoc());
        lowBoundsLabel.setLabelFor( lowBoundsTextField);

        // The action enables or disables the four cell-type buttons to match the table box. It
        // runs only on a click or doClick, because setSelected alone does not fire an ActionEvent.
        tableCheckBox = new JCheckBox( new AbstractAction( MinerApp.getText( displayCrosstabsTableString))
        {
            public void actionPerformed( ActionEvent e)
            {
                final boolean isTable = tableCheckBox.isSelected();
                tableTypeRadioButton[0].setEnabled( isTable);
                tableTypeRadioButton[1].setEnabled( isTable);
                tableTypeRadioButton[2].setEnabled( isTable);
                tableTypeRadioButton[3].setEnabled( isTable);
            }
        });
        tableCheckBox.setMnemonic( MinerApp.getText( crosstabsTableHotkeyString).charAt( 0));
        visualCheckBox = new JCheckBox( MinerApp.getText( displayVisualCrosstabsString));
        visualCheckBox.setMnemonic( MinerApp.getText( visualCrosstabsHotkeyString).charAt( 0));
      
        // The array has exactly four slots, matching tableTypes and the indices hard-coded in the
        // table-box action. The ButtonGroup lets only one of the four be selected at a time.
        tableTypeRadioButton = new JRadioButton[4];
        ButtonGroup bg = new ButtonGroup();

        tableTypeRadioButton[0] = new JRadioButton( MinerApp.getText( "CrosstabulateDialog_useAbsolute"));
        tableTypeRadioButton[0].setMnemonic( MinerApp.getText( "CrosstabulateDialog_useAbsoluteHotkey").charAt( 0));
        bg.add( tableTypeRadioButton[0]);

        tableTypeRadioButton[1] = new JRadioButton( MinerApp.getText( "CrosstabulateDialog_useRowPercent"));
        tableTypeRadioButton[1].setMnemonic( MinerApp.getText( "CrosstabulateDialog_useRowPercentHotkey").charAt( 0));
        bg.add( tableTypeRadioButton[1]);

        tableTypeRadioButton[2] = new JRadioButton( MinerApp.getText( "CrosstabulateDialog_useColumnPercent"));
        tableTypeRadioButton[2].setMnemonic( MinerApp.getText( "CrosstabulateDialog_useColumnPercentHotkey").charAt( 0));
        bg.add( tableTypeRadioButton[2]);

        tableTypeRadioButton[3] = new JRadioButton( MinerApp.getText( "CrosstabulateDialog_useTotalPercent"));
        tableTypeRadioButton[3].setMnemonic( MinerApp.getText( "CrosstabulateDialog_useTotalPercentHotkey").charAt( 0));
        bg.add( tableTypeRadioButton[3]);
        
        JPanel visualizationsPanel = new JPanel( new GridBagLayout());
        visualizationsPanel.setBorder( BorderFactory.createCompoundBorder(
                                           BorderFactory.createTitledBorder( MinerApp.getText( visualizationsString)),
                                           BorderFactory.createEmptyBorder( 5, 5, 5, 5)));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridy = 0;
        gbc.gridx = 0;
        // Row 0 holds the label and the field. Only the field gets weightx 1.0, so it takes any
        // extra width.
        visualizationsPanel.add( lowBoundsLabel, gbc);
        ++gbc.gridx;
        gbc.weightx = 1.0;
        visualizationsPanel.add( lowBoundsTextField, gbc);
        gbc.weightx = 0.0;
        ++gbc.gridy;
        gbc.gridx = 0;
        visualizationsPanel.add( tableCheckBox, gbc);
        ++gbc.gridy;
        // A left inset of 15 indents the four cell-type buttons under the table checkbox. The
        // inset is reset to zero before the visual checkbox is added.
        gbc.insets = new Insets( 0, 15, 0, 0);
        visualizationsPanel.add( tableTypeRadioButton[0], gbc);
        ++gbc.gridy;
        visualizationsPanel.add( tableTypeRadioButton[1], gbc);
        ++gbc.gridy;
        visualizationsPanel.add( tableTypeRadioButton[2], gbc);
        ++gbc.gridy;
        visualizationsPanel.add( tableTypeRadioButton[3], gbc);
        ++gbc.gridy;
        // weighty 1.0 on the last row takes the spare height, which keeps the earlier rows at the
        // top.
        gbc.weighty = 1.0;
        gbc.insets = new Insets( 0, 0, 0, 0);
        visualizationsPanel.add( visualCheckBox, gbc);

        // create the sort options panel
        JPanel sortOptionsPanel = createSortOptionsPanel();

        // add visual panel and sort options to main panel
        JPanel bottomPanel = new JPanel( new GridLayout( 0, 2));
        bottomPanel.add( visualizationsPanel);
        bottomPanel.add( sortOptionsPanel);

        optionsPanel.setLayout( new BorderLayout());
        // The column selector sits in CENTER and takes whatever space is left, while the bottom
        // options keep their preferred height.
        optionsPanel.add( selectColumnsPanel, BorderLayout.CENTER);
        optionsPanel.add( bottomPanel, BorderLayout.SOUTH);

        return optionsPanel;
    }

    /**
     * The array order must match tableTypeRadioButton indices, because both restoreProperties and
     * saveProperties map between them by index.
     */
    private String[] tableTypes = { CrosstabulateEngineNode.ABSOLUTE_COUNT_ATTRIBUTE_TAG,
                                    CrosstabulateEngineNode.ROW_PERCENT_ATTRIBUTE_TAG,
                                    CrosstabulateEngineNode.COLUMN_PERCENT_ATTRIBUTE_TAG,
                                    CrosstabulateEngineNode.TOTAL_PERCENT_ATTRIBUTE_TAG};
    private JCheckBox sortCheckBox;
    /**
     * These constants are resource keys passed to MinerApp.getText, not display text.
     */
    private static final String availableColumnsString = "CrosstabulateDialog_availableColumns";
    private static final String crosstabColumnsString = "CrosstabulateDialog_crosstabColumns";
    private static final String visualizationsString = "CrosstabulateDialog_visualizations";
    private static final String displayCrosstabsTableString = "CrosstabulateDialog_displayCrosstabsTable";
    private static final String displayVisualCrosstabsString = "CrosstabulateDialog_displayVisualCrosstabs";
    private static final String crosstabsTableHotkeyString = "CrosstabulateDialog_displayCrosstabsTableHotkey";
    private static final String visualCrosstabsHotkeyString = "CrosstabulateDialog_displayVisualCrosstabsHotkey";
    // member variables
    private SelectColumnsPanel selectColumnsPanel;
    private JCheckBox tableCheckBox;
    private JCheckBox visualCheckBox;
    private JRadioButton[] tableTypeRadioButton;
    private JTextField lowBoundsTextField;

    /**
     * Holds the single shared dialog that getInstance hands out.
     */
    private static CrosstabulateDialog instance = null;
}
