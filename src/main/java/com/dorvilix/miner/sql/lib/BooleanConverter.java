package com.dorvilix.miner.sql.lib;

import java.math.BigDecimal;

/**
 * Provides utility methods to convert various objects to their boolean equivalents.
 */
public final class BooleanConverter {
  
  private static final BigDecimal BIGDECIMAL_0 = new BigDecimal("0");

  /**
   * Converts a Boolean object to a boolean value.
   *  
   * @param o Boolean object.
   * @return The input object unchanged.
   */  
  public static Boolean getBoolean(Boolean o) {
    return o;
  }
  
  /**
   * Converts a Double object to a boolean value.
   *  
   * @param o Double object.
   * @return False if input is 0, true otherwise.
   */
  public static Boolean getBoolean(Double o) {
    // Null throws NullPointerException on unboxing. NaN is not equal to 0 and so gives true; -0.0
    // gives false.
    return o.doubleValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
  }
 
  /**
   * Converts an Integer object to a boolean value.
   *  
   * @param o Integer object.
   * @return False if input is 0, true otherwise.
   */
  public static Boolean getBoolean(Integer o) {
    return o.longValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
  }
  
  /**
   * Converts a Long object to a boolean value.
   *  
   * @param o Long object.
   * @return False if input is 0, true otherwise.
   */
  public static Boolean getBoolean(Long o) {
    return o.longValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
  }
  
  /**
   * Converts a String object to a boolean value.
   *  
   * @param o String object.
   * @return False if null, true if "true", false otherwise.
   */
  public static Boolean getBoolean(String o) {
    // Case-insensitive match with no trimming: "TRUE" gives true, while " true" and "yes" give
    // false.
    return o != null && o.toLowerCase().equals("true") ? Boolean.TRUE : Boolean.FALSE;
  }
  
  /**
   * Converts a BigDecimal object to a boolean value.
   *  
   * @param o BigDecimal object.
   * @return False if input is 0, true otherwise.
   */  
  public static Boolean getBoolean(BigDecimal o) {
    // compareTo ignores scale, so 0.00 gives false, where equals against 0 would not match it.
    return o.compareTo(BIGDECIMAL_0) == 0 ? Boolean.FALSE : Boolean.TRUE;
  }
 }
