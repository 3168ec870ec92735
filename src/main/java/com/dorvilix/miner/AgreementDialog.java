/*
 * Singleton dialog with an empty options panel whose restore and save defer entirely to the base
 * dialog, adding only its 500 by 400 size.
 */
package com.dorvilix.miner;

import javax.swing.JPanel;

public class AgreementDialog extends NodeDialog {
	public static AgreementDialog getInstance() {
		if (instance == null) {
			instance = new AgreementDialog();
		}
		return instance;
	}
	private AgreementDialog() {
		super();
		this.setSize(500, 400);
		return;
	}
	public void restoreProperties() {
		super.restoreProperties();
		return;
	}
	public void saveProperties() throws DialogException {
		super.saveProperties();
		return;
	}
	public  JPanel createOptionsPanel() {
		return (new JPanel());
	}
	private static AgreementDialog instance = null;
}
