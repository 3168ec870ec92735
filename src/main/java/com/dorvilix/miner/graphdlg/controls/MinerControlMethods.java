package com.dorvilix.miner.graphdlg.controls;

/**
 * MinerControlMethods ia an interface implemented by Miner control types.
 * It facilitates contents-oriented access to the controls.
 *
 */
public interface MinerControlMethods
{
  //-----------------------------------------------------------------------
  // Contents-oriented methods
  //-----------------------------------------------------------------------
  /**
   * getValue() returns the current value of the control
   */
  public String getValue();

  /**
   * setValue() sets the current value of the control to value.
   */
  public void setValue(String value);

  /**
   * getOptionList() returns an array of Strings, which make up the list
   * of options for this control.
   */
  public String[] getOptionList();

  /**
   * setOptionList() sets the list of options to listData.
   */
  public void setOptionList(String[] listData);

  //-----------------------------------------------------------------------
  // Methods found in all Miner controls
  //-----------------------------------------------------------------------
  /**
   * Returns the String of text found in the label for the control
   */
  public String getText();

  /**
   * Sets the String of text found in the label for the control
   */
  public void setText(String text);

  /**
   * Returns the character which is the mnemonic for this control
   */
  public int getMnemonic();

  /**
   * Sets the mnemonic for this control based on a character.
   */
  public void setMnemonic(char key);

  /**
   * Sets the mnemonic for this control based on an int.
   *
   * @param key an integer representing the key code of the mnemonic
   */
  public void setMnemonic(int key);

  /**
   * Returns true if the control is enabled, false otherwise.
   */
  public boolean isEnabled();

  /**
   * Enables or disables the control.
   */
  public void setEnabled(boolean b);

}
