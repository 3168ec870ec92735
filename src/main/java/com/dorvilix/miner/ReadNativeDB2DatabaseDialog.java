/*
 * Shared dialog for a native DB2 read node. Its options panel asks for user, password, database,
 * table and SQL, followed by the more-options, sample and preview panels. Each addDB helper builds
 * a labelled field in the given grid row and returns the component, which is kept in the matching
 * m_db field.
 */
package com.dorvilix.miner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ReadNativeDB2DatabaseDialog extends ReadDatabaseDialog
{
  /**
   * Builds the dialog on first use and returns that same instance on every later call.
   */
  public static ReadNativeDB2DatabaseDialog getReadNativeDB2DatabaseDialog()
  {
    if(m_ReadNativeDB2DatabaseDialog == null)  
    	m_ReadNativeDB2DatabaseDialog = new ReadNativeDB2DatabaseDialog();
    return m_ReadNativeDB2DatabaseDialog;
  }
  protected ReadNativeDB2DatabaseDialog()
  {
    super();
  }
  public JPanel createOptionsPanel()
  {
    JPanel optionsPanel = new JPanel(new GridBagLayout());
    optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    JPanel panel = new JPanel();       
    panel.setLayout(new GridBagLayout());
    panel.setBorder(new TitledBorder(new EtchedBorder(), MinerApp.getText("ReadDatabaseDialog_nativeDB2")));

    GridBagConstraints gc = new GridBagConstraints();
    
    m_dbUserTextField = addDBField(gc, panel, 0, "ReadDatabaseDialog_dbUser", 'u', false);
    // With its last argument true, addDBField must return a JPasswordField, or this cast throws.
    m_dbPasswordTextField = (JPasswordField) addDBField(gc, panel, 1, "ReadDatabaseDialog_dbPassword", 'w', true);
    m_dbDatabaseTextField = addDBField(gc, panel, 2, "ReadDatabaseDialog_dbDatabase", 'd', false);
    
    m_dbTableTextField = addDBTableNameField(gc, panel, 5, "ReadDatabaseDialog_dbTable", 't');
    m_dbSqlTextArea = addDBSqlField(gc, panel, 6, "ReadDatabaseDialog_dbSql", 'q');
    
    
    JPanel topPanel = new JPanel(new GridBagLayout());
    //put the db panel at top, preview at bottom
    GridBagConstraints gbc = new GridBagConstraints();
    // The DB2 field box takes all extra height and width, while the more-options and sample panels
    // below it stretch only sideways.
    gbc.weighty=1;
    gbc.weightx=1;
    gbc.anchor=GridBagConstraints.NORTHWEST;
    gbc.gridx=0;
    gbc.gridy=0;
    gbc.fill=GridBagConstraints.BOTH;
    topPanel.add(panel, gbc);
    gbc.fill=GridBagConstraints.HORIZONTAL;
    gbc.weighty=0;
    gbc.gridy++;
    topPanel.add(createMoreOptionsPanel(), gbc);
    gbc.gridy++;
    topPanel.add(createSamplePanel(true), gbc);
    
    // gbc keeps weighty 1 for both rows, so the top block and the preview panel split the dialog's
    // extra height.
    gbc.weighty=1;
    gbc.weightx=1;
    gbc.gridx=0;
    gbc.gridy=0;
    gbc.fill=GridBagConstraints.BOTH;
    optionsPanel.add(topPanel, gbc);
    gbc.gridy++;
    optionsPanel.add(createPreviewPanel(), gbc);
    optionsPanel.setSize(optionsPanel.getPreferredSize());
    
    return optionsPanel;
  }  
  private static ReadNativeDB2DatabaseDialog m_ReadNativeDB2DatabaseDialog = null;
}
