/*
 * Builds the options panel of a prediction step: which new columns to add and which input columns
 * to copy, per model type (regression, classification, clustering, dimension reduction, survival).
 * Two CardLayout panels hold one option set per type, and the card shown is picked by the model
 * type given to restoreProperties. restoreProperties reads XTProps values into the controls and
 * keeps the model and type in fields that dependentChanged later reads; saveProperties writes the
 * controls back under the "newColumns" and "copyInputColumns" keys. In prediction-node mode the
 * panel also shows a table choosing how each categorical independent column treats unseen levels,
 * stored under "unknownLevelSubs", and a panel with the fitted model's source and timestamp.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every control is built once in the constructor and reused across any number of restoreProperties
 * and saveProperties calls. Between calls the controls keep whatever state the last restore or
 * user edit left in them.
 */
public class PredictionPanel extends JPanel
{
  /**
   * Builds the plain layout: just the new-columns and copy-columns panels side by side, with the
   * unknown-level table and the model panel left out.
   */
  public PredictionPanel()
  { this( false ); }

  /**
   * predictionNode picks the layout and turns on the unknown-level table and model-source
   * handling. The actions must exist before createLayout runs, because several check boxes and
   * radio buttons are built straight from those action objects and take their label and click
   * behaviour from them.
   */
  public PredictionPanel( boolean predictionNode )
  {
    this.predictionNode = predictionNode;
    setName( MinerApp.getText( "PredictionPanel_prediction" ) );

    createActions();
    createLayout();
  }

  /**
   * For the given model type, reads each option from props into its check box or radio button,
   * then flips both card panels to that type's cards. Each getBoolean or getValue call passes the
   * value to use when the setting has not been saved, so a fresh node gets those defaults. Model
   * types outside the five constants change nothing.
   */
  private void restorePanels( ActivityNodeModel model, int modelType )
  {
    XTProps props = model.getXTProps();
    // One two-element path is reused for every lookup. Each case writes both elements before
    // reading, because a leftover element from an earlier read would point at the wrong key.
    String[] twoStringPath = { "", "" };

    switch( modelType )
    {
      case REGRESSION:
        twoStringPath[0] = "newColumns";
        twoStringPath[1] = "fittedValues";
        fittedValuesCheckBox.setSelected( props.getBoolean( twoStringPath, true ) );
        twoStringPath[1] = "residuals";
        residualsCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );

        twoStringPath[0] = "copyInputColumns";
        twoStringPath[1] = "independent";
        independentCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );
        twoStringPath[1] = "dependent";
        dependentCheckBox.setSelected( props.getBoolean( twoStringPath, true ) );
        twoStringPath[1] = "other";
        otherCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );

        upperLeftPanelCardLayout.show( upperLeftPanel, modelTypes[REGRESSION] );
        upperRightPanelCardLayout.show( upperRightPanel, modelTypes[REGRESSION] );
        break;

      case CLASSIFICATION:
        twoStringPath[0] = "newColumns";
        twoStringPath[1] = "probability";
        boolean outputProb = props.getBoolean( twoStringPath, true );
        probabilityCheckBox.setSelected( outputProb );
        twoStringPath[1] = "probabilityFor";
        // The stored value should be one of probabilityForStrings. The radio button at the
        // matching index is selected. If nothing matches, the current selection stays as it is,
        // which is last category on a fresh panel.
        String probabilityForString = props.getValue( twoStringPath, "forLastCategory" );
        for( int i = 0; i < probabilityForStrings.length; i++ )
          if( probabilityForStrings[i].equals( probabilityForString ) )
            probabilityButtons[i].setSelected( true );

        // find the dependent column: from the fitted model if present, else from the column roles
        String dependentString = null;
        // Metadata from a fitted model takes priority. Without it, the "columnRoles" sub-property
        // names and values are read as parallel vectors, and the first column whose role equals
        // the dependent tag is used. If no column has that role, dependentString stays null and
        // dependentChanged falls back to the metadata's first dependent field.
        XTMetaData fittedModelMD = PredictNodeModel.getFittedModelMetaData( model );
        if( fittedModelMD == null )
        {
          Vector propNames = props.getSubProperties( "columnRoles" );
          Vector propRoles = props.getSubPropertyValues( "columnRoles" );
          for( int i = 0; i < propRoles.size(); i++ )
            if( ( (String) propRoles.get( i ) ).equals( XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG ) )
            {
              dependentString = (String) propNames.get( i );
              break;
            }
        }
        else
          dependentString = PredictEngineNode.getFirstDependentVar( props, fittedModelMD );
        // Refills the category combo box with the dependent column's levels and selects the last
        // one. This relies on the model and modelType fields, which restoreProperties sets before
        // calling this method.
        dependentChanged( dependentString );

        lastCategoryRadioButton.setEnabled( outputProb );
        specifiedCategoryRadioButton.setEnabled( outputProb );
        // Only a PredictNodeModel may offer probabilities for all categories. The flag is kept in
        // a field so probabilityAction can apply the same rule when the check box is toggled
        // later.
        allCategoriesAllowed = model instanceof PredictNodeModel;
        allCategoriesRadioButton.setEnabled( outputProb && allCategoriesAllowed );

        twoStringPath[1] = "specifiedCategory";
        String specifiedCategoryString = props.getValue( twoStringPath, "" );

        // The item count is taken after dependentChanged has refilled the combo box, so it counts
        // the current dependent column's levels, or the single blank entry when there are no
        // levels.
        int length = specifiedCategoryComboBox.getItemCount();
        if( probabilityButtons[1].isSelected() ) // 1 corresponds to specified
        {
          // try to find the specifiedCategory in the list
          boolean found = false;
          for( int i = 0; i < length; i++ )
          {
            if( specifiedCategoryString.equals( (String) specifiedCategoryComboBox.getItemAt( i ) ) )
            {
              specifiedCategoryComboBox.setSelectedIndex( i );
              found = true;
              break;
            }
          }
          // A saved category that is not among the current levels is appended rather than dropped,
          // so the user's earlier choice survives. Example: levels {a, b} and a stored "c" give
          // length 2; "c" is added at index 2, and the loop over indices 0 to 2 selects it.
          if( !found )
          {
            specifiedCategoryComboBox.addItem( specifiedCategoryString );
            for( int i = 0; i < length + 1; i++ )
              if( specifiedCategoryString.equals( (String) specifiedCategoryComboBox.getItemAt( i ) ) )
              {
                specifiedCategoryComboBox.setSelectedIndex( i );
                break;
              }
          }
          specifiedCategoryComboBox.setEnabled( outputProb );
        }
        else if( probabilityButtons[0].isSelected() ) // 0 corresponds to last category
        {
          // select the last item but disable the combo box
          if( length > 0 )
            specifiedCategoryComboBox.setSelectedIndex( length - 1 );
          specifiedCategoryComboBox.setEnabled( false );
        }
        else
        {
          // leave the combo box selection unchanged, but we still need the enableds right.
          specifiedCategoryComboBox.setEnabled( outputProb );
        }

        twoStringPath[1] = "classification";
        classificationCheckBox.setSelected( props.getBoolean( twoStringPath, true ) );
        twoStringPath[1] = "agreement";
        agreementCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );

        twoStringPath[0] = "copyInputColumns";
        twoStringPath[1] = "independent";
        independentCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );
        twoStringPath[1] = "dependent";
        dependentCheckBox.setSelected( props.getBoolean( twoStringPath, true ) );
        twoStringPath[1] = "other";
        otherCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );

        upperLeftPanelCardLayout.show( upperLeftPanel, modelTypes[CLASSIFICATION] );
        // Classification has no copy-columns card of its own and shares the regression card, which
        // is why the same three copy check boxes are restored here.
        upperRightPanelCardLayout.show( upperRightPanel, modelTypes[REGRESSION] ); // default copy panel
        break;

      // Clustering keeps its copy settings under separate keys ("clusterColumns", "clusterOther")
      // and has its own card on both sides.
      case CLUSTERING:
        twoStringPath[0] = "newColumns";
        twoStringPath[1] = "clusterMembership";
        clusterMembershipCheckBox.setSelected( props.getBoolean( twoStringPath, true ) );
        twoStringPath[1] = "distanceToCenter";
        distanceToCenterCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );

        twoStringPath[0] = "copyInputColumns";
        twoStringPath[1] = "clusterColumns";
        clusterColumnsCheckBox.setSelected( props.getBoolean( twoStringPath, true ) );
        twoStringPath[1] = "clusterOther";
        otherClusterCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );

        upperLeftPanelCardLayout.show( upperLeftPanel, modelTypes[CLUSTERING] );
        upperRightPanelCardLayout.show( upperRightPanel, modelTypes[CLUSTERING] );
        break;

      // Dimension reduction reads "other" from the same key regression uses, but into a different
      // check box, so the two model types share that stored setting.
      case DIMENSION_REDUCTION:
        twoStringPath[0] = "newColumns";
        twoStringPath[1] = "scores";
        scoresCheckBox.setSelected( props.getBoolean( twoStringPath, true ) );

        twoStringPath[0] = "copyInputColumns";
        twoStringPath[1] = "featureVariables";
        variablesCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );
        twoStringPath[0] = "copyInputColumns";
        twoStringPath[1] = "other";
        otherPrincipalCompCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );

        upperLeftPanelCardLayout.show( upperLeftPanel, modelTypes[DIMENSION_REDUCTION] );
        upperRightPanelCardLayout.show( upperRightPanel, modelTypes[DIMENSION_REDUCTION] );
        break;

      case SURVIVAL:
      {
        // The time-column list is rebuilt on every restore. The leading blank item stands for "no
        // column chosen" and gives the combo box something to show when no stored or default
        // column matches.
        survTimeColumnComboBox.removeAllItems();
        survTimeColumnComboBox.addItem( "" );

        // get risk from props
        twoStringPath[0] = "newColumns";
        twoStringPath[1] = "risk";
        riskCheckBox.setSelected( props.getBoolean( twoStringPath, true ) );

        XTMetaData metaData = null;
        // If the input metadata cannot be read, the method returns here. The copy-column check
        // boxes and both cards then keep whatever the previous restore or the constructor left.
        try { metaData = model.getInputMetaData( 0 ); }
        catch( Exception e ) { e.printStackTrace(); return; }

        Vector names = metaData.getColumnNames();
        Iterator it = names.iterator();
        String sTimeDef = "";
        String[] threeStringPath = { "columnRoles", "roleSpecials", "" };
        twoStringPath[0] = "columnRoles";
        while( it.hasNext() )
        {
          String val = (String) it.next();
          // Only continuous or date-time columns are offered as time columns. Among them, a column
          // whose role is "dependent" and whose "roleSpecials" entry equals the first-time-role
          // tag becomes the default time column. If several qualify, the last one in column order
          // wins.
          if( metaData.isContinuousColumn( val ) || metaData.isDateTimeColumn( val ) )
          {
            survTimeColumnComboBox.addItem( val );
            twoStringPath[1] = val;
            //check if role == dependent
            if( props.getValue( twoStringPath ).equals( "dependent" ) )
            {
              threeStringPath[2] = val;
              if( props.getValue( threeStringPath ).equals( SetSurvivalRolesPanel.TIME1_ROLE_ATTRIBUTE_TAG ) )
                sTimeDef = val;
            }
          }
        }
        twoStringPath[0] = "newColumns";
        twoStringPath[1] = "survival";
        // The survival choice is read from "survival" and then overridden by "survivalType" when
        // that key exists. saveProperties writes only "survival" and removes "survivalType", so
        // after one save the value lives under "survival" alone. The stored values are "none",
        // "column" or "time".
        String survType = props.getValue( twoStringPath, "none" );
        twoStringPath[1] = "survivalType";
        survType = props.getValue( twoStringPath, survType );
        survCheckBox.setSelected( !survType.equals( "none" ) );
        threeStringPath[0] = "newColumns";
        threeStringPath[1] = "survival";
        threeStringPath[2] = "survivalTimeColumn";
        String sTime = props.getValue( threeStringPath, "" );
        // Only a node that is not a PredictNodeModel falls back to the dependent time column when
        // no column was saved. A PredictNodeModel keeps the empty choice, which selects the blank
        // first item.
        if( !( model instanceof PredictNodeModel ) && sTime.length() == 0 )
          sTime = sTimeDef; // default to the dependent time column
        survTimeColumnComboBox.setSelectedItem( sTime );
        threeStringPath[2] = "survivalTime";
        survTimeTextField.setText( props.getValue( threeStringPath, "" ) );
        // Only "column" selects the time-column radio button. Both "time" and "none" select the
        // fixed-time radio button, so turning survival on later starts with the text field active.
        boolean sel = survType.equals( "column" );
        survTimeColumnRadioButton.setSelected( sel );
        survTimeRadioButton.setSelected( !sel );
        // Calling setSelected on a check box fires no ActionEvent, so survivalAction is run by
        // hand. This brings the enabled states of the radio buttons, text field and combo box in
        // line with the restored selections.
        survivalAction.actionPerformed( new ActionEvent( survCheckBox, 0, "", 0 ) );

        twoStringPath[0] = "copyInputColumns";
        twoStringPath[1] = "independent";
        independentCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );
        twoStringPath[1] = "dependent";
        dependentCheckBox.setSelected( props.getBoolean( twoStringPath, true ) );
        twoStringPath[1] = "other";
        otherCheckBox.setSelected( props.getBoolean( twoStringPath, false ) );

        upperLeftPanelCardLayout.show( upperLeftPanel, modelTypes[SURVIVAL] );
        upperRightPanelCardLayout.show( upperRightPanel, modelTypes[REGRESSION] );
      }
      break;

      default:
        break;
    }
  }

  /**
   * Rewrites the "unknownLevelSubs" subtree from the table. The whole subtree is removed first, so
   * columns that left the table leave no stale entries. Rows set to the NaN choice are not written
   * at all, and restore treats a missing entry as NaN.
   */
  private void unknownTableSave( ActivityNodeModel model, int modelType )
  {
    if( !predictionNode )
      return;

    XTProps props = model.getXTProps();

    props.removeProperty( new String[]{ "unknownLevelSubs" } );
    String[] path = new String[]{ "unknownLevelSubs", "" };
    for( int i = 0; i < unknownTableModel.getRowCount(); i++ )
    {
      path[1] = (String) unknownTableModel.getValueAt( i, 0 );
      String val = (String) unknownTableModel.getValueAt( i, 1 );
      // The table holds localized display strings, which are turned into stored tokens here. The
      // error choice is stored as "unknownLevelGenerateError", and any other value is a real level
      // name stored as is. A null cell is skipped like NaN.
      if( val == null || val.equals( UNKNOWN_LEVEL_USER_ITEM_NAN ) )
        continue;
      else if( val.equals( UNKNOWN_LEVEL_USER_ITEM_GENERATE_ERROR ) )
        props.set( path, "unknownLevelGenerateError" );
      else
        props.set( path, val );
    }
  }

  /**
   * Rebuilds the unknown-level table from the fitted model's metadata. Each categorical
   * independent column gets one row: its name, and its saved choice turned back into a display
   * string. Without fitted metadata the table stays empty. Any exception is printed, which leaves
   * the table with the rows added so far.
   */
  private void unknownTableRestore( ActivityNodeModel model, int modelType )
  {
    try
    {
      if( !predictionNode )
        return;
      unknownTableModel.clearTable();

      XTMetaData metaData = PredictNodeModel.getFittedModelMetaData( model );
      if( metaData != null )
      {
        XTProps props = model.getXTProps();

        Vector indepVars = PredictNodeModel.getIndependentVariables( model );
        // When the prediction node lists no independent variables, the fitted model's own fields
        // with the independent role are used instead.
        if( indepVars.size() == 0 )
          indepVars = metaData.getDataFieldsWithRole( XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG );

        // Maps each column name to its list of choices. UnknownTableEditor looks this list up by
        // the row's column-0 value, so that each row's drop-down offers only that column's levels.
        HashMap map = new HashMap( indepVars.size() );
        String[] path = new String[]{ "unknownLevelSubs", "" };
        // rowData is reused for every row. DefaultTableModel.addRow copies the array into a new
        // row vector, so later overwrites do not change rows already added.
        String[] rowData = new String[]{ "", "" };
        for( int i = 0; i < indepVars.size(); i++ )
        {
          path[1] = (String) indepVars.get( i );
          if( !metaData.isCategoricalColumn( path[1] ) )
            continue;

          Vector levels = metaData.getCategoricalDataFieldLevels( path[1] );
          // The levels are sorted before the two special choices are inserted, so NaN and error
          // always sit at indexes 0 and 1 above the sorted levels.
          Collections.sort( levels );
          levels.insertElementAt( UNKNOWN_LEVEL_USER_ITEM_NAN, 0 );
          levels.insertElementAt( UNKNOWN_LEVEL_USER_ITEM_GENERATE_ERROR, 1 );

          // A missing entry, or the stored NaN token, shows as the NaN display string. The error
          // token shows as its display string, and any other stored value is shown as the level
          // name itself.
          String selectedValue = props.getValue( path, null );
          if( selectedValue == null || selectedValue.equals( "unknownLevelNAN" ) )
            selectedValue = UNKNOWN_LEVEL_USER_ITEM_NAN;
          else if( selectedValue.equals( "unknownLevelGenerateError" ) )
            selectedValue = UNKNOWN_LEVEL_USER_ITEM_GENERATE_ERROR;

          rowData[0] = path[1];
          rowData[1] = selectedValue;
          unknownTableModel.addRow( rowData );
          map.put( path[1], levels );
        }
        // A new editor is installed on every restore, replacing the previous one on the action
        // column, so its level map always matches the current rows.
        UnknownTableEditor editor = new UnknownTableEditor( map, unknownTable );
        unknownTable.getColumnModel().getColumn( 1 ).setCellEditor( editor );
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Selecting all rows is skipped when the table is empty.
   */
  public void unknownLabelSelectAll()
  {
    if( unknownTable.getRowCount() > 0 )
      unknownTable.selectAll();
  }

  public void unknownLabelSetNAN()
  {
    unknownLabelSetSelectedColumns( UNKNOWN_LEVEL_USER_ITEM_NAN );
  }

  public void unknownLabelSetGenerateError()
  {
    unknownLabelSetSelectedColumns( UNKNOWN_LEVEL_USER_ITEM_GENERATE_ERROR );
  }

  /**
   * Writes the given display string into the action column of every selected row. The value takes
   * effect only on the next saveProperties, which turns it into a stored token. The repaint shows
   * the new values at once.
   */
  public void unknownLabelSetSelectedColumns( String newVal )
  {
    int[] rows = unknownTable.getSelectedRows( );
    for( int i = 0; i < rows.length; i++ )
      unknownTable.setValueAt( newVal, rows[i], 1 );
    unknownTable.repaint();
  }

  /**
   * The model source panel is only part of the prediction-node layout, so it is left untouched
   * otherwise.
   */
  private void predictModelRestore( ActivityNodeModel model )
  {
    if( !predictionNode )
      return;
    modelSelPanel.predictModelRestore( model );
  }

  /**
   * model and modelType must be stored before restorePanels runs, because the classification
   * branch calls dependentChanged, which reads both fields. The model-source panel and the unknown
   * table are then filled, and each returns at once outside prediction-node mode.
   */
  public void restoreProperties( ActivityNodeModel model, int modelType )
  {
    this.model = model;
    this.modelType = modelType;
    restorePanels( model, modelType );
    predictModelRestore( model );
    unknownTableRestore( model, modelType );
  }

  /**
   * The unknown-level table is saved before the per-type options. A DialogException thrown by the
   * classification check therefore comes after "unknownLevelSubs" has already been rewritten, but
   * before any classification option is saved.
   */
  public void saveProperties( ActivityNodeModel model, int modelType ) throws NodeDialog.DialogException
  {
    XTProps props = model.getXTProps();

    unknownTableSave( model, modelType );

    switch( modelType )
    {
      case REGRESSION:
        props.set( "newColumns", "fittedValues", fittedValuesCheckBox.isSelected() );
        props.set( "newColumns", "residuals", residualsCheckBox.isSelected() );

        props.set( "copyInputColumns", "independent", independentCheckBox.isSelected() );
        props.set( "copyInputColumns", "dependent", dependentCheckBox.isSelected() );
        props.set( "copyInputColumns", "other", otherCheckBox.isSelected() );
        break;

      case CLASSIFICATION:

        if( probabilityButtons[1].isSelected() ) //1 is specified button
        {
          // The specified-category option needs a non-empty category. The combo box is editable,
          // so the user can also type a value, and an empty typed value is rejected here as well.
          if( specifiedCategoryComboBox.getSelectedItem() == null || ( (String) specifiedCategoryComboBox.getSelectedItem() ).equals( "" ) )
            throw new NodeDialog.DialogException( MinerApp.getText( "PredictionPanel_errorMessage" ) );
        }
        props.set( "newColumns", "probability", probabilityCheckBox.isSelected() );
        String probabilityForString = "";
        // The button group lets at most one radio button be selected. The index of the selected
        // one picks the stored string, with the same index order restorePanels uses.
        for( int i = 0; i < probabilityButtons.length; i++ )
          if( probabilityButtons[i].isSelected() )
            probabilityForString = probabilityForStrings[i];
        props.set( "newColumns", "probabilityFor", probabilityForString );

        // The combo box's current item is saved whichever radio button is selected. This lets a
        // typed category that is not among the levels come back on the next restore.
        props.set( "newColumns", "specifiedCategory", (String) specifiedCategoryComboBox.getSelectedItem() );

        props.set( "newColumns", "classification", classificationCheckBox.isSelected() );
        props.set( "newColumns", "agreement", agreementCheckBox.isSelected() );

        props.set( "copyInputColumns", "independent", independentCheckBox.isSelected() );
        props.set( "copyInputColumns", "dependent", dependentCheckBox.isSelected() );
        props.set( "copyInputColumns", "other", otherCheckBox.isSelected() );
        break;

      case CLUSTERING:
        props.set( "newColumns", "clusterMembership", clusterMembershipCheckBox.isSelected() );
        props.set( "newColumns", "distanceToCenter", distanceToCenterCheckBox.isSelected() );

        props.set( "copyInputColumns", "clusterColumns", clusterColumnsCheckBox.isSelected() );
        props.set( "copyInputColumns", "clusterOther", otherClusterCheckBox.isSelected() );
        break;

      case DIMENSION_REDUCTION:
        props.set( "newColumns", "scores", scoresCheckBox.isSelected() );

        props.set( "copyInputColumns", "featureVariables", variablesCheckBox.isSelected() );
        props.set( "copyInputColumns", "other", otherPrincipalCompCheckBox.isSelected() );
        break;

      case SURVIVAL:
      {
        props.set( "newColumns", "risk", riskCheckBox.isSelected() );
        // Survival is stored as "none" when its check box is off. Otherwise it is "column" or
        // "time", depending on which radio button is on.
        String survType = "none";
        if( survCheckBox.isSelected() )
          survType = survTimeColumnRadioButton.isSelected() ? "column" : "time";
        props.set( "newColumns", "survival", survType );
        // Removing "survivalType" keeps restorePanels from letting that key override the value
        // just written.
        props.removeProperty( new String[]{ "newColumns", "survivalType" } );
        String[] path = new String[3];
        path[0] = "newColumns";
        path[1] = "survival";
        path[2] = "survivalTime";
        props.set( path, survTimeTextField.getText() );
        path[2] = "survivalTimeColumn";
        // When the blank first entry is selected, an empty column name is saved, which
        // restorePanels reads back as no stored column.
        props.set( path, (String) survTimeColumnComboBox.getSelectedItem() );

        props.set( "copyInputColumns", "independent", independentCheckBox.isSelected() );
        props.set( "copyInputColumns", "dependent", dependentCheckBox.isSelected() );
        props.set( "copyInputColumns", "other", otherCheckBox.isSelected() );
      }
      break;
      default:
        break;
    }

  }

  /**
   * Convenience form that refills the panel's own specified-category combo box.
   */
  public void dependentChanged( String newDependent )
  {
    dependentChanged( specifiedCategoryComboBox, newDependent );
  }

  /**
   * Refills cb with the categorical levels of the new dependent column; it does nothing unless the
   * current model type is classification. Metadata comes from the fitted model, or, outside
   * prediction-node mode, from input port 0. Example: levels {no, yes} give two items with "yes"
   * selected, the same level the last-category option points at.
   */
  public void dependentChanged( JComboBox cb, String newDependent )
  {
    if( modelType == CLASSIFICATION )
    {
      XTMetaData metaData = null;
      try
      {
        metaData = PredictNodeModel.getFittedModelMetaData( model );
        if( !predictionNode && metaData == null )
          metaData = model.getInputMetaData( 0 );
      }
      catch( Exception e )
      {
        e.printStackTrace();
        // If metadata lookup fails, the method returns before the combo box is cleared, so cb
        // keeps its old items.
        return;
      }
      Vector levels = new Vector();

      cb.removeAllItems();
      // Without metadata the combo box is left with no items at all.
      if( metaData == null )
        return;
      if( newDependent != null )
        levels = metaData.getCategoricalDataFieldLevels( newDependent );
      else
      {
        Vector dependents = metaData.getDataFieldsWithRole( XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG );
        if( !dependents.isEmpty() )
          levels = metaData.getCategoricalDataFieldLevels( (String) dependents.get( 0 ) );
      }

      // When there are no levels, one blank item is added, so the combo box is never empty.
      // saveProperties rejects that blank as a specified category.
      if( levels.isEmpty() )
        cb.addItem( "" );
      else
      {
        for( int i = 0; i < levels.size(); i++ )
          cb.addItem( (String) levels.get( i ) );
        cb.setSelectedIndex( levels.size() - 1 );
      }
    }
  }

  /**
   * Turning survival off also clears its check box. survivalAction is not run here, so the radio
   * buttons and text field keep their current enabled state.
   */
  public void setEnabledSurvival( boolean bEnable )
  {
    if( !bEnable )
      survCheckBox.setSelected( false );
    survCheckBox.setEnabled( bEnable );
    survTimeColumnComboBox.setEnabled( bEnable );
  }

  /**
   * Each action's name becomes the label of the control built from it. The bodies keep the enabled
   * states of dependent controls in line with the user's choices.
   */
  public void createActions()
  {
    probabilityAction = new AbstractAction( MinerApp.getText( "PredictionPanel_probability" ) )
    {
      public void actionPerformed( ActionEvent e )
      {
        // The category radio buttons are enabled only while probabilities are output, and
        // all-categories also needs allCategoriesAllowed. The combo box is enabled only for the
        // specified or all-categories choice.
        boolean outputProb = probabilityCheckBox.isSelected();
        lastCategoryRadioButton.setEnabled( outputProb );
        specifiedCategoryRadioButton.setEnabled( outputProb );
        allCategoriesRadioButton.setEnabled( outputProb && allCategoriesAllowed );
        specifiedCategoryComboBox.setEnabled( outputProb
                && ( probabilityButtons[1].isSelected() || probabilityButtons[2].isSelected() ) );
      }
    };

    lastCategoryAction = new AbstractAction( MinerApp.getText( "PredictionPanel_forLastCategory" ) )
    {
      public void actionPerformed( ActionEvent e )
      {
        // Choosing last category moves the combo box to the final level, so it shows which
        // category is meant, and locks it.
        int length = specifiedCategoryComboBox.getItemCount();
        if( length > 0 )
          specifiedCategoryComboBox.setSelectedIndex( length - 1 );
        specifiedCategoryComboBox.setEnabled( false );
      }
    };

    specifiedCategoryAction = new AbstractAction( MinerApp.getText( "PredictionPanel_forSpecifiedCategory" ) )
    {
      public void actionPerformed( ActionEvent e )
      {
        specifiedCategoryComboBox.setEnabled( true );
      }
    };

    allCategoriesAction = new AbstractAction( MinerApp.getText( "PredictionPanel_allCategories" ) )
    {
      public void actionPerformed( ActionEvent e )
      {
        specifiedCategoryComboBox.setEnabled( true );
      }
    };

    survivalAction = new AbstractAction( MinerApp.getText( "SurvivalDialog_survival_text" ) )
    {
      public void actionPerformed( ActionEvent e )
      {
        // With survival on, the radio buttons become usable, and the selected one decides whether
        // the text field or the column combo box is editable. With survival off, all four controls
        // are disabled.
        if( survCheckBox.isSelected() )
        {
          survTimeRadioButton.setEnabled( true );
          survTimeColumnRadioButton.setEnabled( true );
          if( survTimeRadioButton.isSelected() )
          {
            survTimeTextField.setEnabled( true );
            survTimeColumnComboBox.setEnabled( false );
          }
          else
          {
            survTimeTextField.setEnabled( false );
            survTimeColumnComboBox.setEnabled( true );
          }
          // transferFocus moves keyboard focus on to the next component after the check box.
          survCheckBox.transferFocus();
        }
        else
        {
          survTimeRadioButton.setEnabled( false );
          survTimeColumnRadioButton.setEnabled( false );
          survTimeTextField.setEnabled( false );
          survTimeColumnComboBox.setEnabled( false );
        }
      }
    };
    // The fixed-time option edits the text field and locks the column combo box; the time-column
    // option below does the reverse.
    survTimeAction = new AbstractAction( MinerApp.getText( "SurvivalDialog_at_time" ) )
    {
      public void actionPerformed( ActionEvent e )
      {
        survTimeTextField.setEnabled( true );
        survTimeColumnComboBox.setEnabled( false );
        survTimeRadioButton.transferFocus();
      }
    };
    survTimeColumnAction = new AbstractAction( MinerApp.getText( "SurvivalDialog_time_column" ) )
    {
      public void actionPerformed( ActionEvent e )
      {
        survTimeTextField.setEnabled( false );
        survTimeColumnComboBox.setEnabled( true );
        survTimeColumnRadioButton.transferFocus();
      }
    };

  }

  /**
   * Builds every card for both option panels, the unknown-level table and its buttons, and the
   * model panel. Only then does it arrange them, with predictionNode choosing between the two
   * layouts.
   */
  private void createLayout()
  {
    // make the upper left panels for the dialog
    // === Regression ===
    JPanel regressionPanel = new JPanel();
    regressionPanel.setLayout( new BoxLayout( regressionPanel, BoxLayout.Y_AXIS ) );
    fittedValuesCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_fittedValues" ) );
    fittedValuesCheckBox.setMnemonic( 'f' );
    residualsCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_residuals" ) );
    residualsCheckBox.setMnemonic( 'r' );
    regressionPanel.add( fittedValuesCheckBox );
    Box.createVerticalStrut( 5 ); // TODO: better way to create vertical gaps?
    regressionPanel.add( residualsCheckBox );

    // === Classification ===
    JPanel classificationPanel = new JPanel( new GridBagLayout() );
    probabilityCheckBox = new JCheckBox( probabilityAction );
    probabilityCheckBox.setMnemonic( 'p' );
    ButtonGroup probabilityGroup = new ButtonGroup();
    // Index order 0 = last category, 1 = specified, 2 = all categories. It matches
    // probabilityForStrings, and restorePanels and saveProperties both rely on that order.
    probabilityButtons = new JRadioButton[3];
    lastCategoryRadioButton = new JRadioButton( lastCategoryAction );
    lastCategoryRadioButton.setMnemonic( 'f' );
    // Last category is the starting choice, so the combo box starts disabled below.
    lastCategoryRadioButton.setSelected( true );
    probabilityGroup.add( lastCategoryRadioButton );
    probabilityButtons[0] = lastCategoryRadioButton;

    specifiedCategoryRadioButton = new JRadioButton( specifiedCategoryAction );
    specifiedCategoryRadioButton.setMnemonic( 's' );
    probabilityGroup.add( specifiedCategoryRadioButton );
    probabilityButtons[1] = specifiedCategoryRadioButton;

    specifiedCategoryComboBox = new JComboBox();
    // Editable so a category can be typed even when it is not among the dependent column's levels.
    specifiedCategoryComboBox.setEditable( true );
    specifiedCategoryComboBox.setEnabled( false );

    allCategoriesRadioButton = new JRadioButton( allCategoriesAction );
    allCategoriesRadioButton.setMnemonic( 'g' );
    probabilityGroup.add( allCategoriesRadioButton );
    probabilityButtons[2] = allCategoriesRadioButton;

    classificationCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_classification" ) );
    classificationCheckBox.setMnemonic( 'l' );
    agreementCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_agreement" ) );
    agreementCheckBox.setMnemonic( 'a' );

    // Every control goes in column 0, one per row from 0 to 6. The insets indent the radio buttons
    // by 15 pixels and the combo box by 30, so the combo box sits under its radio button's text.
    GridBagConstraints classificationConstraints = new GridBagConstraints();
    classificationConstraints.anchor = GridBagConstraints.NORTHWEST;
    classificationPanel.add( probabilityCheckBox, classificationConstraints );

    classificationConstraints.gridy = 1;
    classificationConstraints.insets = new Insets( 0, 15, 0, 0 );
    classificationPanel.add( lastCategoryRadioButton, classificationConstraints );

    classificationConstraints.gridy = 2;
    classificationPanel.add( specifiedCategoryRadioButton, classificationConstraints );

    // Put the combo box on the next row, but indent a little more to put it under the radio button string
    classificationConstraints.gridy = 3;
    classificationConstraints.insets = new Insets( 0, 30, 0, 0 );
    classificationPanel.add( specifiedCategoryComboBox, classificationConstraints );
    classificationConstraints.gridy = 4;
    classificationConstraints.weightx = 0.0;
    classificationConstraints.insets = new Insets( 0, 15, 0, 0 );
    classificationPanel.add( allCategoriesRadioButton, classificationConstraints );

    classificationConstraints.gridy = 5;
    classificationConstraints.insets = new Insets( 0, 0, 0, 0 );
    classificationPanel.add( classificationCheckBox, classificationConstraints );
    classificationConstraints.gridy = 6; // TODO: how to make this fill the remaining space?
    classificationConstraints.weightx = 1.0;
    // Only the last row has weight, so extra height collects below the agreement check box instead
    // of spreading the rows apart.
    classificationConstraints.weighty = 1.0; // we want the extra vertical space to go here.
    classificationPanel.add( agreementCheckBox, classificationConstraints );

    // === Clustering ===
    JPanel clusteringPanel = new JPanel();
    clusteringPanel.setLayout( new BoxLayout( clusteringPanel, BoxLayout.Y_AXIS ) );
    clusterMembershipCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_clusterMembership" ) );
    clusterMembershipCheckBox.setMnemonic( 'm' );
    distanceToCenterCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_distanceToCenter" ) );
    distanceToCenterCheckBox.setMnemonic( 'd' );
    clusteringPanel.add( clusterMembershipCheckBox );
    Box.createVerticalStrut( 5 ); // TODO: better way to create vertical gaps?
    clusteringPanel.add( distanceToCenterCheckBox );

    // === Dimension Reduction ===
    JPanel dimensionReductionPanel = new JPanel();
    dimensionReductionPanel.setLayout( new BoxLayout( dimensionReductionPanel, BoxLayout.Y_AXIS ) );
    scoresCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_scores" ) );
    scoresCheckBox.setMnemonic( 's' );
    dimensionReductionPanel.add( scoresCheckBox );

    // === Survival ===
    riskCheckBox = new JCheckBox( MinerApp.getText( "SurvivalDialog_risk_text" ) );
    riskCheckBox.setMnemonic( 'k' );
    survCheckBox = new JCheckBox( survivalAction );
    survCheckBox.setMnemonic( 's' );
    final JLabel noteLabel = new JLabel( MinerApp.getText( "SurvivalDialog_require_baseline_survival" ) );
    final ButtonGroup survGroup = new ButtonGroup();
    survTimeRadioButton = new JRadioButton( survTimeAction );
    survTimeRadioButton.setSelected( true );
    survTimeTextField = new JTextField( 10 );
    survTimeColumnRadioButton = new JRadioButton( survTimeColumnAction );
    survTimeColumnComboBox = new JComboBox();
    survGroup.add( survTimeRadioButton );
    survGroup.add( survTimeColumnRadioButton );
    // The combo box gets the text field's preferred size, so the two alternative inputs line up.
    survTimeColumnComboBox.setPreferredSize( survTimeTextField.getPreferredSize() );
    final Insets none = new Insets( 0, 0, 0, 0 );
    final Insets idnt = new Insets( 0, 10, 0, 0 );
    final Insets d_idnt = new Insets( 0, 20, 0, 0 );
    // One column, rows 0 to 6 counted up with gridy++, filled horizontally. Only the last row, the
    // time-column combo box, has vertical weight, so spare height goes below it.
    JPanel survivalPanel = new JPanel( new GridBagLayout() );
    GridBagConstraints survConstraints = new GridBagConstraints();
    survConstraints.anchor = GridBagConstraints.NORTHWEST;
    survConstraints.fill = GridBagConstraints.HORIZONTAL;
    survConstraints.gridy = 0;
    survConstraints.gridx = 0;
    survConstraints.weighty = 0;
    survConstraints.weightx = 1;
    survConstraints.insets = none;
    survivalPanel.add( riskCheckBox, survConstraints );
    survConstraints.gridy++;
    survConstraints.insets = none;
    survivalPanel.add( survCheckBox, survConstraints );
    survConstraints.gridy++;
    survConstraints.insets = idnt;
    survivalPanel.add( noteLabel, survConstraints );
    survConstraints.gridy++;
    survConstraints.insets = idnt;
    survivalPanel.add( survTimeRadioButton, survConstraints );
    survConstraints.gridy++;
    survConstraints.insets = d_idnt;
    survivalPanel.add( survTimeTextField, survConstraints );
    survConstraints.gridy++;
    survConstraints.insets = idnt;
    survivalPanel.add( survTimeColumnRadioButton, survConstraints );
    survConstraints.gridy++;
    survConstraints.insets = d_idnt;
    survConstraints.weighty = 1;
    survivalPanel.add( survTimeColumnComboBox, survConstraints );

    // put all the panels together in the upper left quadrant of the dialog
    upperLeftPanel = new JPanel();
    upperLeftPanelCardLayout = new CardLayout();
    upperLeftPanel.setLayout( upperLeftPanelCardLayout );
    upperLeftPanel.setBorder( BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder( MinerApp.getText( "PredictionPanel_newColumns" ) ),
            BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) ) );
    upperLeftPanel.add( modelTypes[REGRESSION], regressionPanel );
    upperLeftPanel.add( modelTypes[CLASSIFICATION], classificationPanel );
    upperLeftPanel.add( modelTypes[CLUSTERING], clusteringPanel );
    upperLeftPanel.add( modelTypes[DIMENSION_REDUCTION], dimensionReductionPanel );
    upperLeftPanel.add( modelTypes[SURVIVAL], survivalPanel );
    upperLeftPanelCardLayout.show( upperLeftPanel, modelTypes[REGRESSION] );

    // make the upper right panels for the dialog
    // === Default: also serves for regression panel ===
    JPanel defaultLowerPanel = new JPanel();
    defaultLowerPanel.setLayout( new BoxLayout( defaultLowerPanel, BoxLayout.Y_AXIS ) );
    independentCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_independent" ) );
    independentCheckBox.setMnemonic( 'i' );
    dependentCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_dependent" ) );
    dependentCheckBox.setMnemonic( 'd' );
    otherCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_other" ) );
    otherCheckBox.setMnemonic( 't' );
    defaultLowerPanel.add( independentCheckBox );
    Box.createVerticalStrut( 5 ); // TODO: better way to create vertical gaps?
    defaultLowerPanel.add( dependentCheckBox );
    Box.createVerticalStrut( 5 ); // TODO: better way to create vertical gaps?
    defaultLowerPanel.add( otherCheckBox );

    // === Clustering ===
    JPanel clusteringLowerPanel = new JPanel();
    clusteringLowerPanel.setLayout( new BoxLayout( clusteringLowerPanel, BoxLayout.Y_AXIS ) );
    clusterColumnsCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_clusterColumns" ) );
    clusterColumnsCheckBox.setMnemonic( 'l' );
    otherClusterCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_other" ) );
    otherClusterCheckBox.setMnemonic( 't' );
    clusteringLowerPanel.add( clusterColumnsCheckBox );
    Box.createVerticalStrut( 5 ); // TODO: better way to create vertical gaps?
    clusteringLowerPanel.add( otherClusterCheckBox );

    // === Dimension Reduction ===
    JPanel dimensionReductionLowerPanel = new JPanel();
    dimensionReductionLowerPanel.setLayout( new BoxLayout( dimensionReductionLowerPanel, BoxLayout.Y_AXIS ) );
    variablesCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_variables" ) );
    variablesCheckBox.setMnemonic( 'v' );
    dimensionReductionLowerPanel.add( variablesCheckBox );
    Box.createVerticalStrut( 5 ); // TODO: better way to create vertical gaps?
    otherPrincipalCompCheckBox = new JCheckBox( MinerApp.getText( "PredictionPanel_other" ) );
    otherPrincipalCompCheckBox.setMnemonic( 't' );
    dimensionReductionLowerPanel.add( otherPrincipalCompCheckBox );

    // put all the panels together in the upper right quadrant of the dialog
    upperRightPanel = new JPanel();
    upperRightPanelCardLayout = new CardLayout();
    upperRightPanel.setLayout( upperRightPanelCardLayout );
    upperRightPanel.setBorder( BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder( MinerApp.getText( "PredictionPanel_copyInputColumns" ) ),
            BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) ) );
    // The right panel has no classification or survival card. restorePanels shows the regression
    // card for both, since they use the same three copy check boxes.
    upperRightPanel.add( modelTypes[REGRESSION], defaultLowerPanel ); // default is used for regression panel
    upperRightPanel.add( modelTypes[CLUSTERING], clusteringLowerPanel );
    upperRightPanel.add( modelTypes[DIMENSION_REDUCTION], dimensionReductionLowerPanel );
    // Classification and survival show the default panel; see restorePanels().
    upperRightPanelCardLayout.show( upperRightPanel, modelTypes[REGRESSION] );

    // Add panels for predict node dialogs (other versions will not show this stuff)
    modelSelPanel = new ModelPanel();

    // Create the action buttons for the unknown level table
    JButton selectAllButton = WorksheetPropertiesPanel.createButton( "PredictionPanel_selectAllButtonLabel",
                                                                     "PredictionPanel_selectAllButtonHotkey",
                                                                     new AbstractAction()
                                                                     {
                                                                       public void actionPerformed( ActionEvent e )
                                                                       {
                                                                         unknownLabelSelectAll();
                                                                       }
                                                                     } );
    JButton setNANButton = WorksheetPropertiesPanel.createButton( "PredictionPanel_setNANButtonLabel",
                                                                  "PredictionPanel_setNANButtonHotkey",
                                                                  new AbstractAction()
                                                                  {
                                                                    public void actionPerformed( ActionEvent e )
                                                                    {
                                                                      unknownLabelSetNAN();
                                                                    }
                                                                  } );
    JButton setGenerateErrorButton = WorksheetPropertiesPanel.createButton( "PredictionPanel_setGenerateErrorButtonLabel",
                                                                  "PredictionPanel_setGenerateErrorButtonHotkey",
                                                                  new AbstractAction()
                                                                  {
                                                                    public void actionPerformed( ActionEvent e )
                                                                    {
                                                                      unknownLabelSetGenerateError();
                                                                    }
                                                                  } );

    // Create the table.
    createPredictionTable();
    JPanel unknownPanel = new JPanel( new GridBagLayout() );
    unknownPanel.setBorder( BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder( MinerApp.getText( "PredictionPanel_unknownLevelBorderTitle" ) ),
            BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) ) );
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.gridheight = 1;
    gbc.weighty = 1.0;
    gbc.weightx = 1.0;
    unknownPanel.add( new JScrollPane( unknownTable ), gbc );
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.gridy = 1;
    gbc.gridx = 0;
    gbc.weighty = 0.0;
    gbc.weightx = 0.0;
    gbc.insets = new Insets( 5, 2, 5, 3 );
    unknownPanel.add( selectAllButton, gbc );
    gbc.gridx = 1;
    unknownPanel.add( setNANButton, gbc );
    gbc.gridx = 2;
    unknownPanel.add( setGenerateErrorButton, gbc );

    // Three stacked rows: the two option panels side by side, the unknown-level table, which takes
    // all extra height, and the model panel.
    if( predictionNode )
    {
      // In a single column, put the top part (the 2 column panels) in a row
      // above the model selection panel
      JPanel topPanel = new JPanel( new GridLayout( 1, 2 ) );
      topPanel.add( upperLeftPanel );
      topPanel.add( upperRightPanel );

      setLayout( new GridBagLayout() );
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridy = 0;
      c.gridx = 0;
      c.weightx = 1.0;
      c.weighty = 0.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      add( topPanel, c );
      c.gridy++;
      c.fill = GridBagConstraints.BOTH;
      c.weighty = 1.0;
      add( unknownPanel, c );
      c.gridy++;
      c.weighty = 0.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      add( modelSelPanel, c );
    }
    else
    {
      // Outside prediction-node mode the table, its buttons and the model panel are built but
      // never added.
      setLayout( new GridLayout( 1, 2 ) );
      add( upperLeftPanel );
      add( upperRightPanel );
    }
  }

  /**
   * Creates an empty two-column table: column 0 holds the column name and column 1 its
   * unknown-level action. unknownTableRestore adds the rows.
   */
  protected void createPredictionTable()
  {
    String[] columnNames = new String[]
    {
      MinerApp.getText( "PredictionPanel_unknownLevelColumnName" ),
      MinerApp.getText( "PredictionPanel_unknownLevelAction" ),
    };
    unknownTableModel = new PredictionTableModel( columnNames, 0 );
    unknownTable = new JTable( unknownTableModel );
    unknownTable.setRowHeight( 25 );

  }

  /**
   * Table model whose column 0 is read-only, so only the action column can be edited.
   */
  private class PredictionTableModel extends DefaultTableModel
  {
    public PredictionTableModel( Object[] cNames, int rows )
    {
      super( cNames, rows );
    }

    public boolean isCellEditable( int row, int col )
    {
      return col == 0 ? false : true;
    }

    /**
     * Drops every row directly from the inherited row vector and notifies listeners once, instead
     * of removing rows one by one.
     */
    public void clearTable()
    {
      dataVector.removeAllElements();
      fireTableDataChanged();
    }
  }

  /**
   * Combo-box cell editor whose choices depend on the row. levelMap maps a column name, the row's
   * column-0 value, to that column's choices, with NaN and error first.
   */
  public static class UnknownTableEditor extends DefaultCellEditor
  {
    private HashMap levelMap;
    private JTable myOwner;
    private JTextField textField;

    public UnknownTableEditor( HashMap map, JTable owner )
    {
      super( new JComboBox() );
      levelMap = map;
      myOwner = owner;
      textField = new JTextField(); // not used
    }

    // we need to make sure we clean up after a ComboBoxEditor cancels
    public void editingCanceled( ChangeEvent e )
    {
      super.cancelCellEditing();
      myOwner.getCellEditor().cancelCellEditing();
    }

    // we need to make sure we clean up after a ComboBoxEditor stops
    public void editingStopped( ChangeEvent e )
    {
      super.stopCellEditing();
      myOwner.getCellEditor().cancelCellEditing();
    }

    /**
     * Refills the editor's one shared combo box with the choices for this row's column and selects
     * the cell's current value. Making it non-editable keeps the cell to listed choices only. A
     * name missing from levelMap leaves the list empty.
     */
    public Component getTableCellEditorComponent( JTable table, Object value, boolean sel, int row, int column )
    {
      String strVal = (String) table.getValueAt( row, 0 );
      Vector levels = (Vector) levelMap.get( strVal );

      JComboBox cb = (JComboBox) super.getTableCellEditorComponent( table, strVal, sel, row, column );
      cb.removeAllItems();
      if( levels != null && levels.size() > 0 )
      {
        for( int i = 0; i < levels.size(); i++ )
          cb.addItem( levels.get( i ) );
        cb.setSelectedItem( value.toString() );
      }
      cb.setEditable( false );
      return cb;
    }

  }


  /**
   * Shows where the fitted model came from and its creation timestamp, using two label rows in a
   * titled border.
   */
  public static class ModelPanel extends JPanel
  {
    private JLabel modelSourceTextField;
    private JLabel modelDateCreatedTextField;

    public ModelPanel()
    {
      JLabel modelSourceLabel = new JLabel( MinerApp.getText( "PredictionPanel_modelSource" ) );
      modelSourceTextField = new JLabel( "" );
      JLabel modelDateLabel = new JLabel( MinerApp.getText( "PredictionPanel_modelDate" ) );
      modelDateCreatedTextField = new JLabel( "" );
      // make the common insets available
      Insets noIndent = new Insets( 0, 0, 0, 0 );
      Insets indent = new Insets( 0, 15, 0, 0 );

      // begin building the actual panel
      JPanel modelSelPanel = new JPanel( new GridBagLayout() );
      modelSelPanel.setBorder( BorderFactory.createCompoundBorder(
              BorderFactory.createTitledBorder( MinerApp.getText( "PredictionPanel_modelSpecification" ) ),
              BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) ) );
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weighty = 0.0;
      gbc.weightx = 0.0;
      gbc.gridx = 0;
      gbc.gridy = 0;
      modelSelPanel.add( modelSourceLabel, gbc );
      gbc.gridx++;
      gbc.weightx = 1.0;
      gbc.insets = indent;
      modelSelPanel.add( modelSourceTextField, gbc );
      gbc.gridy++;
      gbc.gridx = 0;
      gbc.weightx = 0.0;
      gbc.insets = noIndent;
      modelSelPanel.add( modelDateLabel, gbc );
      gbc.gridx++;
      gbc.weightx = 1.0;
      gbc.insets = indent;
      modelSelPanel.add( modelDateCreatedTextField, gbc );

      setLayout( new BorderLayout() );
      add( modelSelPanel, BorderLayout.CENTER );
    }

    /**
     * The source text starts as "not found" and is replaced only when the model's parent node can
     * be found. A node without a stored model counts as dynamic: it takes the fitted model from
     * the parent node, but only when that node is in the computed state. A missing parent id
     * becomes -1 for the lookup.
     */
    public void predictModelRestore( ActivityNodeModel model )
    {
      modelSourceTextField.setText( MinerApp.getText( "PredictionPanel_modelSourceNotFound" ) );
      XTNetwork.NodeInfo ni = model.getNodeInfo();
      boolean dynamic = ni.model == null;
      int parentID = ni.modelParent == null ? -1 : Integer.parseInt( ni.modelParent );
      XMLTree fitM = dynamic ? null : ni.model.getXMLTree();
      WorksheetDocument doc = model.getDocument();
      BaseNodeArea pArea = doc.findFlatNodeByID( parentID );
      if( pArea instanceof ActivityNodeArea )
      {
        ActivityNodeModel testModel = ( (ActivityNodeArea) pArea ).getNodeModel();
        if( testModel instanceof PMMLExportable )
        {
          modelSourceTextField.setText( testModel.getLabelText() );
          if( dynamic && testModel.getState() == ActivityNodeComputed.instance() )
            fitM = ( (PMMLExportable) testModel ).getFittedModel();
        }
      }
      // The timestamp is the text of the first Timestamp element inside the first Header element,
      // trimmed. A leading double quote strips the first and last characters, so "\"x\"" becomes
      // x. If either element or the text is missing, the date label keeps its earlier text.
      if( fitM != null )
      {
        Element element = (Element) fitM.getXML().getElementsByTagName( "Header" ).item( 0 );
        if( element != null ) // get timestamp
        {
          element = (Element) element.getElementsByTagName( "Timestamp" ).item( 0 );
          if( element != null )
          {
            Node tn = element.getFirstChild();
            if( tn != null )
            {
              String str = tn.getNodeValue().trim();
              if( str.charAt( 0 ) == '\"' )
                str = str.substring( 1, str.length() - 1 );
              modelDateCreatedTextField.setText( str );
            }  // end if
          }
        }
      }
      else
      {
        modelDateCreatedTextField.setText( MinerApp.getText( "PredictionPanel_modelNotFound" ) );
      }
    }
  }


  /**
   * The index constants below select entries of modelTypes. The strings double as the card names
   * in both card panels.
   */
  public static final String[] modelTypes = { "Regression", "Classification", "Clustering", "Dimension Reduction", "Survival" };
  public static final int REGRESSION = 0;
  public static final int CLASSIFICATION = 1;
  public static final int CLUSTERING = 2;
  public static final int DIMENSION_REDUCTION = 3;
  public static final int SURVIVAL = 4;
  /**
   * Localized display strings. They are shown in the table's action column and turned into stored
   * tokens on save and back on restore.
   */
  public static final String UNKNOWN_LEVEL_USER_ITEM_NAN = MinerApp.getText( "PredictionPanel_unknownLevelItemNAN" );
  public static final String UNKNOWN_LEVEL_USER_ITEM_GENERATE_ERROR = MinerApp.getText( "PredictionPanel_unknownLevelItemGenerateError" );

  // panels and controls for dialog
  private JPanel upperLeftPanel; // holds the new columns panels
  private CardLayout upperLeftPanelCardLayout; // flip between the new columns panels
  private JPanel upperRightPanel; // holds the copy columns panel
  private CardLayout upperRightPanelCardLayout; // flip between the copy columns panels

  // Controls associated with regression dialog
  private JCheckBox fittedValuesCheckBox;
  private JCheckBox residualsCheckBox;

  // Controls associated with classification  dialog
  private JCheckBox probabilityCheckBox; // enables the probability subpanel
  // subpanel is enabled by the probability check box
  private JRadioButton[] probabilityButtons; // holds the sub-option radio buttons
  private JRadioButton lastCategoryRadioButton;
  private JRadioButton specifiedCategoryRadioButton;
  private JRadioButton allCategoriesRadioButton;
  private JComboBox specifiedCategoryComboBox; // note: editable!

  /**
   * Set by restorePanels for classification and read by probabilityAction whenever the probability
   * check box changes.
   */
  private boolean allCategoriesAllowed = false; // true for a predict node

  /**
   * Stored values for the probability choice, in the same order as probabilityButtons.
   */
  private String[] probabilityForStrings = { "forLastCategory", "forSpecifiedCategory", "allCategories" };
  // end of subpanel

  private JCheckBox classificationCheckBox;
  private JCheckBox agreementCheckBox;

  // Controls associated with clustering dialog
  private JCheckBox clusterMembershipCheckBox;
  private JCheckBox distanceToCenterCheckBox;

  // Controls associated with principal components dialog
  private JCheckBox scoresCheckBox;

  // Checkboxes that affect the copy panel
  // === Default: also serves for regression panel ===
  private JCheckBox independentCheckBox;
  private JCheckBox dependentCheckBox;

  // Checkboxes that affect the copy panel
  // === Dimension Reduction ===
  private JCheckBox variablesCheckBox;
  // === Default: also serves for regression panel ===
  private JCheckBox otherCheckBox;

  // Checkboxes that affect the copy panel
  // === Clustering ===
  private JCheckBox clusterColumnsCheckBox;
  private JCheckBox otherClusterCheckBox;

  // Checkboxes that affect the copy panel
  // === Dimension Reduction ===
  private JCheckBox otherPrincipalCompCheckBox;

  // Checkboxes that affect survival dialog
  private JCheckBox riskCheckBox;
  private JCheckBox survCheckBox;
  private JCheckBox survIndependentCheckBox;
  private JCheckBox survDependentCheckBox;
  private JCheckBox survOtherCheckBox;
  private JRadioButton survTimeRadioButton;
  private JRadioButton survTimeColumnRadioButton;
  private JComboBox survTimeColumnComboBox;
  private JTextField survTimeTextField;

  /**
   * Set once in the constructor. It decides the layout and whether the unknown-level table and
   * model panel are used.
   */
  private boolean predictionNode;

  // needed to add the model specifications panel
  private PredictionPanel.ModelPanel modelSelPanel;

  // needed to make the unknown level handling dialog
  private JTable unknownTable;
  private PredictionTableModel unknownTableModel;
  private AbstractAction probabilityAction;
  private AbstractAction lastCategoryAction;
  private AbstractAction specifiedCategoryAction;
  private AbstractAction allCategoriesAction;
  private AbstractAction survivalAction;
  private AbstractAction survTimeAction;
  private AbstractAction survTimeColumnAction;

  /**
   * Set by restoreProperties and read by dependentChanged, which is why restoreProperties must run
   * before any later dependentChanged call.
   */
  private ActivityNodeModel model; // current model being worked on
  private int modelType;
}
