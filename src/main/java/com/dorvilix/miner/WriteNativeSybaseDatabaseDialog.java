/*
 * Supplies one shared properties dialog for Native Sybase write nodes, reusing WriteDatabaseDialog
 * and replacing only the panel of database fields. getWriteNativeSybaseDatabaseDialog creates the
 * instance on the first call and returns that same object afterwards, so every node model that
 * opens it shares its components. createDBFieldsPanel stores each field it builds in the inherited
 * m_db*TextField members.
 */
package com.dorvilix.miner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * A WriteDatabaseDialog with components specific for Native Sybase databases
 */
public class WriteNativeSybaseDatabaseDialog extends WriteDatabaseDialog {
  /**
   * Get the per jvm instance of this object
   *
   * @return WriteNativeSybaseDatabaseDialog object
   */
  public static WriteNativeSybaseDatabaseDialog getWriteNativeSybaseDatabaseDialog() {
    // Created lazily; once set, the static field is never reset here, so later calls return the
    // first instance.
    if (m_WriteNativeSybaseDatabaseDialog == null) {
      m_WriteNativeSybaseDatabaseDialog = new WriteNativeSybaseDatabaseDialog();
    }
    return m_WriteNativeSybaseDatabaseDialog;
  }

  protected WriteNativeSybaseDatabaseDialog() {
    super();
  }

  /**
   * Override to enable custom creation of the database fields in a subclass
   * @return a JPanel of db fields
   */
  protected JPanel createDBFieldsPanel()
  {
    JPanel dbFieldsPanel = new JPanel();
    dbFieldsPanel.setLayout(new GridBagLayout());
    dbFieldsPanel.setBorder(new TitledBorder(new EtchedBorder(),
        MinerApp.getText("WriteDatabaseDialog_nativeSybaseBorder")));
    GridBagConstraints gc = new GridBagConstraints();
    // Row counter: each gridy++ passes the current row and then advances it. User, password,
    // server, database and table therefore land in rows 0 through 4, in that order.
    int gridy = 0;
    m_dbUserTextField = addDBField(gc, dbFieldsPanel, gridy++, false,
                                   "WriteDatabaseDialog_dbUserLabel",
                                   "WriteDatabaseDialog_dbUserHotkey");
    // The cast succeeds only if addDBField returns a JPasswordField for this call. Any other
    // component type would throw ClassCastException here.
    m_dbPasswordTextField = (JPasswordField) addDBField(gc, dbFieldsPanel,
        gridy++, true, "WriteDatabaseDialog_dbPasswordLabel",
        "WriteDatabaseDialog_dbPasswordHotkey");
    m_dbServerTextField = addDBField(gc, dbFieldsPanel, gridy++, false,
                                   "WriteDatabaseDialog_dbServerLabel",
                                   "WriteDatabaseDialog_dbServerHotkey");
    m_dbDatabaseTextField = addDBField(gc, dbFieldsPanel, gridy++, false,
                                   "WriteDatabaseDialog_dbDatabaseLabel",
                                   "WriteDatabaseDialog_dbDatabaseHotkey");
    m_dbTableTextField = addDBTableNameField(gc, dbFieldsPanel, gridy++, true,
        "WriteDatabaseDialog_dbTableLabel", "WriteDatabaseDialog_dbTableHotkey");

    // Sizes the panel to its preferred size once all five rows are in place, so this line has to
    // stay after the last add call.
    dbFieldsPanel.setSize(dbFieldsPanel.getPreferredSize());
    return dbFieldsPanel;
  }

  private static WriteNativeSybaseDatabaseDialog m_WriteNativeSybaseDatabaseDialog = null;
}
