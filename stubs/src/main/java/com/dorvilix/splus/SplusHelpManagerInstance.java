/*
 * Stand-in for the statistics engine client's help manager type
 * (com.dorvilix.splus.SplusHelpManagerInstance). The program only uses it as a return type.
 */
package com.dorvilix.splus;

public class SplusHelpManagerInstance {
}
