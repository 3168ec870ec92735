package com.dorvilix.cnkjava;

/**
 *  A java representation of a memory buffer
 */
public class CNKMemoryBuf extends CNKBuf
{
  /** 
   * CNKMemoryBuf constructor
   */
  public CNKMemoryBuf()
  {
    super();
  }
  /** 
   * CNKMemoryBuf constructor with the given size
   * @param numRows the number of rows of data
   * @param numColumns the number of columns of data
   */
  public CNKMemoryBuf(int numRows, int numColumns)
  {
    // Runs the no-argument constructor first, then sets the size.
    this();
    
    setNumRows(numRows);
    setNumColumns(numColumns);
  }
}
