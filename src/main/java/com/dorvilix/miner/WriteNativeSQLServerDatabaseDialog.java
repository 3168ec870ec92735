/*
 * Builds the SQL Server-specific field panel for the shared write-database dialog. It has five
 * rows, user, password, server, database and table, inside an etched border titled from the
 * localized SQL Server text. This is the only one of the three native panels that asks for both a
 * server and a database. Access goes through a lazily created single instance.
 */
package com.dorvilix.miner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The dialog for WriteNativeSQLServerDatabaseNodeModel
 */
public class WriteNativeSQLServerDatabaseDialog extends WriteDatabaseDialog
{
  public static WriteNativeSQLServerDatabaseDialog
              getWriteNativeSQLServerDatabaseDialog()
  {
    // The instance is created on the first call, and every later call returns that dialog.
    if (m_WriteNativeSQLServerDatabaseDialog == null)
      m_WriteNativeSQLServerDatabaseDialog = new WriteNativeSQLServerDatabaseDialog();
    return m_WriteNativeSQLServerDatabaseDialog;
  }

  protected WriteNativeSQLServerDatabaseDialog()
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
              MinerApp.getText("WriteDatabaseDialog_nativeSQLServerBorder")));
    // create components
    GridBagConstraints gc = new GridBagConstraints();
    // Each post-increment of gridy places the next field one row lower, giving rows 0 to 4.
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

    m_dbServerTextField =
              addDBField(
                        gc,
                        dbFieldsPanel,
                        gridy++,
                        false,
                        "WriteDatabaseDialog_dbServerLabel",
                        "WriteDatabaseDialog_dbServerHotkey");

    // The database row comes after the server row, so both settings are entered here.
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

  private static WriteNativeSQLServerDatabaseDialog
                            m_WriteNativeSQLServerDatabaseDialog = null;
}
