/*
 * Stand-in for the statistics engine graphics device's web-service XML element
 * (com.dorvilix.gdevice.XMLElement). The program only receives it as a parameter.
 */
package com.dorvilix.gdevice;

public class XMLElement {
}
