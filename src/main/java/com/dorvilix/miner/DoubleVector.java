/*
 * A vector of Double values that reads out-of-range or unset slots as 0.0.
 */
package com.dorvilix.miner;

class DoubleVector extends IntegerVector {
    public DoubleVector() {
    }
    
    public Object get(int index) {
        if (index >= capacity() || elementData[index] == null) 
            return new Double(0);
        return (Double)elementData[index];
    }
    
}
