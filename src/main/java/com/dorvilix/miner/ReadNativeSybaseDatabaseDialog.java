/*
 * Builds the options panel for the native Sybase read dialog. The one shared instance is created
 * on first use. User, password, server, database, table and SQL fields go into a titled box, the
 * more-options and sample panels follow under it, and a preview panel sits at the bottom. The
 * fields are stored in inherited members that the base dialog reads and writes.
 */
package com.dorvilix.miner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Implementation of the ReadNativeSybaseDatabase dialog.
 */
public class ReadNativeSybaseDatabaseDialog extends ReadDatabaseDialog {
    /**
     * Lazily creates the dialog and returns the same instance on every later call, so all Sybase
     * read nodes share its fields.
     */
    public static ReadNativeSybaseDatabaseDialog getReadNativeSybaseDatabaseDialog() {
	if (m_ReadNativeSybaseDatabaseDialog == null) {
	    m_ReadNativeSybaseDatabaseDialog = new ReadNativeSybaseDatabaseDialog();
	}
	return m_ReadNativeSybaseDatabaseDialog;
    }
  
    protected ReadNativeSybaseDatabaseDialog() {
    }
    
    public JPanel createOptionsPanel() {
	JPanel optionsPanel = new JPanel(new GridBagLayout());
	optionsPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

	JPanel panel = new JPanel();
	panel.setLayout(new GridBagLayout());
	panel.setBorder(new TitledBorder(new EtchedBorder(),
					 MinerApp.getText("ReadDatabaseDialog_nativeSybase")));
	
	GridBagConstraints gc = new GridBagConstraints();
	
	m_dbUserTextField= addDBField(gc,panel,0,"ReadDatabaseDialog_dbUser",'u',false);
	// The cast depends on addDBField returning a password field when its last argument is true;
	// otherwise it throws ClassCastException.
	m_dbPasswordTextField= (JPasswordField) addDBField(gc,panel,1,"ReadDatabaseDialog_dbPassword",'w',true);
	m_dbServerTextField= addDBField(gc,panel,2,"ReadDatabaseDialog_dbServer",'s',false);
	m_dbDatabaseTextField= addDBField(gc,panel,3,"ReadDatabaseDialog_dbDatabase",'d',false);
	m_dbTableTextField= addDBTableNameField(gc,panel,5,"ReadDatabaseDialog_dbTable",'t');
	m_dbSqlTextArea = addDBSqlField(gc,panel,6,"ReadDatabaseDialog_dbSql",'q');
 	
	JPanel topPanel = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.weighty = 1.0;
	gbc.weightx = 1.0;
	gbc.anchor = GridBagConstraints.NORTHWEST;
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.fill = GridBagConstraints.BOTH;
	topPanel.add(panel, gbc);
	// From here on, panels fill only horizontally with zero vertical weight. The option and sample
	// panels keep their preferred height while the field box absorbs extra height.
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weighty = 0.0;
	++gbc.gridy;
	topPanel.add(createMoreOptionsPanel(), gbc);
	++gbc.gridy;
	topPanel.add(createSamplePanel(true), gbc);

	// The constraints are reused for the outer panel, with row, weights and fill reset. The top
	// panel and the preview each have weighty 1 and share spare height.
	gbc.weighty = 1.0;
	gbc.weightx = 1.0;
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.fill = GridBagConstraints.BOTH;
	optionsPanel.add(topPanel, gbc);
	++gbc.gridy;
	optionsPanel.add(createPreviewPanel(), gbc);
	
	optionsPanel.setSize(optionsPanel.getPreferredSize());
	return optionsPanel;
    }

    private static ReadNativeSybaseDatabaseDialog m_ReadNativeSybaseDatabaseDialog = null;
}
