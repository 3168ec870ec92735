/*
 * Stand-in for the statistics engine client's option lookup (com.dorvilix.splus.SplusOptionsManager).
 * Engine options are set in the statistics engine, which is not part of this build, so no option
 * is ever set and every lookup gives "" (the value of an unset option).
 */
package com.dorvilix.splus;

public class SplusOptionsManager {
    public static String getOption(String name) {
        return "";
    }
}
