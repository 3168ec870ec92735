package com.dorvilix.miner;

import com.jrefinery.ui.FontChooserPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;

public class MinerTextNodeDialog extends JDialog implements ActionListener
{
	//--- Text node properties dialog (font and colors) ---
	protected FontChooserPanel	m_fontChooser;						// font chooser
	protected boolean			m_colorChooserOK;
	protected boolean			m_okClicked;						// indicates whether OK or Cancel was clicked
	protected Font				m_font;
	protected JTextField		m_colorTF;
//==========================================================================
//===	CONSTRUCTOR
//--------------------------------------------------------------------------
	public		MinerTextNodeDialog(Font initFont, Color txt, Color bkg)
	{
		// The dialog is modal, so the code that shows it waits until OK or Cancel disposes it,
		// then reads ok() and the getters.
		super(MinerApp.getMainFrame(), MinerApp.getText("MinerTextNodeDialog_textNodeDialog"), true);
		init(initFont, txt, bkg);
		pack();
		setLocationRelativeTo(MinerApp.getMainFrame());
	}
//==========================================================================
//===	init()
//--------------------------------------------------------------------------
	private void		init(Font initFont, Color txt, Color bkg)
	{
		//--- Create font panel ---
		m_fontChooser = new FontChooserPanel(initFont);
		//--- Set initial font style ---
		setJListSelection(m_fontChooser, initFont.getName());		// font name
		// List items are matched with equals(), so the size is passed as a String. An Integer
		// would never match a string entry.
		setJListSelection(m_fontChooser, Integer.toString(initFont.getSize()));	// font size
		// These labels must equal the check box captions in the font chooser. If they do not, the
		// call returns false and the style is silently left unset.
		setJCheckBoxSelection(m_fontChooser, "Bold", initFont.isBold());
		setJCheckBoxSelection(m_fontChooser, "Italic", initFont.isItalic());

		//--- Create color preview field and color buttons ---
		m_colorTF = new JTextField(MinerApp.getText("MinerTextNodeDialog_alphabet"));
		m_colorTF.setEditable(false);
		m_colorTF.setForeground(txt);
		JButton setFontColor = new JButton(new AbstractAction(MinerApp.getText("MinerTextNodeDialog_text")) {
			public void actionPerformed(ActionEvent e) {
				// The preview field holds the chosen colors, and getForeground and getBackground
				// read them back from it.
				Color newColor = setColor(MinerTextNodeDialog.this, m_colorTF.getForeground());
				m_colorTF.setForeground(newColor);
				m_colorTF.updateUI();
			}
		});
		m_colorTF.setBackground(bkg);
		JButton setBackgroundColor = new JButton(new AbstractAction(MinerApp.getText("MinerTextNodeDialog_background")) {
			public void actionPerformed(ActionEvent e) {
				Color newColor = setColor(MinerTextNodeDialog.this, m_colorTF.getBackground());
				m_colorTF.setBackground(newColor);
				m_colorTF.updateUI();
			}
		});

		//--- Create ok, cancel and help buttons ---
		JButton ok = new JButton(new AbstractAction(MinerApp.getText("NodeDialog_ok")) {
			public void actionPerformed(ActionEvent e) {
				//--- Get the font for this property ---
				m_font = m_fontChooser.getSelectedFont();
				//--- Flag ok clicked and close dialog ---
				m_okClicked = true;
				// dispose() ends the modal show, and m_font is set before it so the caller can
				// read it.
				dispose();
			}
		});
		// charAt(0) needs a non-empty hotkey text. An empty text throws
		// StringIndexOutOfBoundsException.
		ok.setMnemonic(MinerApp.getText("NodeDialog_okHotkey").charAt(0));
		JButton cancel = new JButton(new AbstractAction(MinerApp.getText("NodeDialog_cancel")) {
			public void actionPerformed(ActionEvent e) {
				//--- Flag cancel clicked and close dialog ---
				m_okClicked = false;
				dispose();
			}
		});
		cancel.setMnemonic(MinerApp.getText("NodeDialog_cancelHotkey").charAt(0));
		JButton help = new JButton(new AbstractAction(MinerApp.getText("NodeDialog_help")) {
			public void actionPerformed(ActionEvent e) {
				MinerApp.getHelpManager().showTopic("Annotation");
			}
		});
		help.setMnemonic(MinerApp.getText("NodeDialog_helpHotkey").charAt(0));
		
		//--- Create buttons panel ---
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
		buttonsPanel.add(Box.createHorizontalGlue());
		buttonsPanel.add(ok);
		buttonsPanel.add(Box.createHorizontalStrut(5));
		buttonsPanel.add(cancel);
		buttonsPanel.add(Box.createHorizontalStrut(5));
		buttonsPanel.add(help);

		//--- Create color selection panel ---
		JPanel colorSelectionPanel = new JPanel(new GridBagLayout());
		colorSelectionPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
				MinerApp.getText("MinerTextNodeDialog_colorSelection")), BorderFactory.createEmptyBorder(5,5,5,5)));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weighty = 0;
		gbc.weightx = 1;
		// The preview field takes all the extra width (weightx 1), while the two color buttons in
		// columns 1 and 2 keep their preferred width.
		colorSelectionPanel.add(m_colorTF, gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		colorSelectionPanel.add(setFontColor, gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		colorSelectionPanel.add(setBackgroundColor, gbc);

		//--- Create a layout for the dialog ---
		Container cont = getContentPane();
		cont.setLayout(new GridBagLayout());

		//--- Place components ---
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		// The font chooser gets the vertical weight, so it grows when the dialog is resized. The
		// color row stays at its preferred height.
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		cont.add(m_fontChooser, gbc);

		gbc.gridy++;
		gbc.weighty = 0;
		cont.add(colorSelectionPanel, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		// REMAINDER lets the button row span the whole width, and its glue pushes the buttons to
		// the right.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(10, 0, 10, 0);
		cont.add(buttonsPanel, gbc);
	}
//==========================================================================
//===	setJListSelection()
//--------------------------------------------------------------------------
	//---	This method selects, in the first JList found in the container
	//---	that holds it, the item equal to the specified object. Returns
	//---	true if the method is successful, returns false otherwise.
	//---
	//---	@param		parentComp	parent container
	//---	@param		objToSelect	object to set as selected
	//---	@return		true if successful, false otherwise
	//--------------------------------------------------------------------------
	public static boolean	setJListSelection(Container parentComp, Object objToSelect)
	{
		//--- Search all components of the specified container. ---
		int numComp = parentComp.getComponentCount();
		// The search is depth-first in component order, and the first JList found with a matching
		// item wins. It returns false when nothing matches.
		for (int c = 0; c < numComp; c++) {
			Component comp = parentComp.getComponent(c);
			if (comp instanceof JList) {
				ListModel model = ((JList) comp).getModel();
				int numItems = model.getSize();
				for (int i = 0; i < numItems; i++) {
					Object obj = model.getElementAt(i);
					// Matching uses the list element's equals(), so the object's type must be the
					// same as the model's entries.
					if (obj.equals(objToSelect)) {
						((JList) comp).setSelectedIndex(i);
						((JList) comp).ensureIndexIsVisible(i);
						((JList) comp).repaint();
						return true;
					}
				}
			} else
			if (comp instanceof Container) {
				if (setJListSelection((Container) comp, objToSelect)) {
					return true;
				}
			}
		}
		return false;
	}
//==========================================================================
//===	setJCheckBoxSelection()
//--------------------------------------------------------------------------
	//---	This method selects or deselects the JCheckBox with the specified
	//---	label in the container. Returns true if the method is successful,
	//---	returns false otherwise.
	//---
	//---	@param		parentComp	container to search
	//---	@param		label		label of the check box to select/deselect
	//---	@param		selected	flag indicating whether to select or deselect
	//---	@return		true if successful, false otherwise
	//--------------------------------------------------------------------------
	public static boolean	setJCheckBoxSelection(Container parentComp, String label, boolean selected)
	{
		//--- Search each of the container's components ---
		int numComp = parentComp.getComponentCount();
		for (int c = 0; c < numComp; c++) {
			Component comp = parentComp.getComponent(c);
			if (comp instanceof JCheckBox) {
				// The label must match the check box text exactly, including case. Only the first
				// matching box is changed.
				if (((JCheckBox) comp).getText().equals(label)) {
					((JCheckBox) comp).setSelected(selected);
					return true;
				}
			} else
			if (comp instanceof Container) {
				if (setJCheckBoxSelection((Container) comp, label, selected)) {
					return true;
				}
			}
		}
		return false;
	}
//==========================================================================
//===	setColor()
//--------------------------------------------------------------------------
	private Color	setColor(Component comp, Color initColor)
	{
		JColorChooser cc = new JColorChooser(initColor);
		JDialog dlg = JColorChooser.createDialog(
				comp,
				MinerApp.getText("MinerTextNodeDialog_setColor"),
				true,
				cc,
				this,
				this);
		// The color dialog is modal, so this call blocks until it closes, and the flag read below
		// already reflects the button that was pressed.
		dlg.show();
		if (m_colorChooserOK) {
			return cc.getColor();
		}
		// On cancel, or on closing the window, the caller gets back the color it passed in, so the
		// preview stays unchanged.
		return initColor;
	}
//==========================================================================
//===	actionPerformed()
//--------------------------------------------------------------------------
	public void		actionPerformed(ActionEvent e)
	{
		// The color chooser dialog uses this object for both its OK and Cancel buttons, so the
		// action command tells them apart. The flag is true only for the chooser's OK command,
		// which is "OK" whatever the button's caption.
		m_colorChooserOK = e.getActionCommand().equals("OK");
	}
//==========================================================================
//===	getters
//--------------------------------------------------------------------------
	public boolean	isItalics()
	{
		// m_font is assigned only by the OK action, so check ok() before calling these getters.
		// Otherwise m_font is null.
		return m_font.isItalic();
	}
	public boolean	isBold()
	{
		return m_font.isBold();
	}
	public Font		getFont()
	{
		return m_font;
	}
	public Color	getBackground()
	{
		// JDialog's constructor sets the window background before the preview field exists.
		return m_colorTF == null ? super.getBackground() : m_colorTF.getBackground();
	}
	public Color	getForeground()
	{
		return m_colorTF.getForeground();
	}
	public boolean	ok()
	{
		return m_okClicked;
	}
}
