/*
 * Builds the Oracle-specific field panel for the shared write-database dialog. It has four rows,
 * user, password, server and table, inside an etched border titled from the localized Oracle text.
 * The rows come from the inherited addDBField and addDBTableNameField helpers. Access goes through
 * a lazily created single instance.
 */
package com.dorvilix.miner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The dialog for WriteNativeOracleDatabaseNodeModel
 */
public class WriteNativeOracleDatabaseDialog extends WriteDatabaseDialog
{
  public static WriteNativeOracleDatabaseDialog
          getWriteNativeOracleDatabaseDialog()
  {
    // The instance is created on the first call, and later calls reuse it.
    if (m_WriteNativeOracleDatabaseDialog == null)
      m_WriteNativeOracleDatabaseDialog = new WriteNativeOracleDatabaseDialog();
    return m_WriteNativeOracleDatabaseDialog;
  }

  protected WriteNativeOracleDatabaseDialog()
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
              MinerApp.getText("WriteDatabaseDialog_nativeOracleBorder")));
    // create components
    GridBagConstraints gc = new GridBagConstraints();
    // Each post-increment of gridy places the next field one row lower, giving rows 0 to 3.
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

    // This panel asks for a server where the DB2 panel asks for a database. It has no separate
    // database field.
    m_dbServerTextField =
              addDBField(
                        gc,
                        dbFieldsPanel,
                        gridy++,
                        false,
                        "WriteDatabaseDialog_dbServerLabel",
                        "WriteDatabaseDialog_dbServerHotkey");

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

  private static WriteNativeOracleDatabaseDialog
            m_WriteNativeOracleDatabaseDialog = null;
}
