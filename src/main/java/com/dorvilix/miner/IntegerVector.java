package com.dorvilix.miner;

import java.util.Vector;

/**
 * Vector of Integers where reads past capacity give 0 and writes grow the storage as needed.
 */
class IntegerVector extends Vector {

  public IntegerVector() {
  }

  public Object get(int index) {
    if (index >= capacity() || elementData[index] == null)
      return new Integer(0);
    return (Integer)elementData[index];
  }

  @Override
  public Object set(int index, Object obj) {
    // Grows the storage so that a write beyond the current size does not throw.
    ensureCapacity(index+1);
    Object oldValue = elementData[index];
    elementData[index] = obj;
    // The count grows only to cover a write beyond the current size, so overwriting a value does not change
    // the size.
    if (index >= elementCount)
      elementCount = index+1;
    return oldValue;
  }
}
