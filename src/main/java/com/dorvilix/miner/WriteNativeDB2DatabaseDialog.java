/*
 * Builds the DB2-specific field panel for the shared write-database dialog. It has four rows,
 * user, password, database and table, inside an etched border titled from the localized DB2 text.
 * The rows come from the inherited addDBField and addDBTableNameField helpers. Access goes through
 * a lazily created single instance, so the same dialog serves every node.
 */
package com.dorvilix.miner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The properties dialog for Write Native DB2 Database
 */
public class WriteNativeDB2DatabaseDialog extends WriteDatabaseDialog
{
  public static WriteNativeDB2DatabaseDialog
            getWriteNativeDB2DatabaseDialog()
  {
    // The instance is created on the first call, and every later call returns the same dialog.
    if (m_WriteNativeDB2DatabaseDialog == null)
      m_WriteNativeDB2DatabaseDialog = new WriteNativeDB2DatabaseDialog();
    return m_WriteNativeDB2DatabaseDialog;
  }

  protected WriteNativeDB2DatabaseDialog()
  {
  }

  // create dbtype specific parameter panel
  protected
  JPanel createDBFieldsPanel ()
  {
    // create panel
    JPanel dbFieldsPanel = new JPanel();
    dbFieldsPanel.setLayout(new GridBagLayout());
    dbFieldsPanel.setBorder(new TitledBorder(new EtchedBorder(),
              MinerApp.getText("WriteDatabaseDialog_nativeDB2Border")));
    // create components
    GridBagConstraints gc = new GridBagConstraints();
    // Each post-increment of gridy puts the next field one row lower, giving rows 0 to 3 in call
    // order.
    int gridy = 0;
    m_dbUserTextField =
              addDBField(
                        gc,
                        dbFieldsPanel,
                        gridy++,
                        false,
                        "WriteDatabaseDialog_dbUserLabel",
                        "WriteDatabaseDialog_dbUserHotkey");

    // The cast relies on addDBField returning a JPasswordField when its boolean argument is true.
    m_dbPasswordTextField =
              (JPasswordField)addDBField(
                        gc,
                        dbFieldsPanel,
                        gridy++,
                        true,
                        "WriteDatabaseDialog_dbPasswordLabel",
                        "WriteDatabaseDialog_dbPasswordHotkey");

    // Unlike the Oracle and SQL Server panels, this one asks for a database name and has no server
    // field.
    m_dbDatabaseTextField =
              addDBField(gc, dbFieldsPanel, gridy++, false,
                        "WriteDatabaseDialog_dbDatabaseLabel",
                        "WriteDatabaseDialog_dbDatabaseHotkey");

    m_dbTableTextField =
              addDBTableNameField(
                        gc,
                        dbFieldsPanel,
                        gridy++,
                        true,
                        "WriteDatabaseDialog_dbTableLabel",
                        "WriteDatabaseDialog_dbTableHotkey");

    // The panel is sized to its preferred size before it is returned.
    dbFieldsPanel.setSize(dbFieldsPanel.getPreferredSize());
    return dbFieldsPanel;
  }

  private static WriteNativeDB2DatabaseDialog
            m_WriteNativeDB2DatabaseDialog = null;
}
