/*
 * Stand-in for the statistics engine client's string utility
 * (com.dorvilix.splus.util.StringUtilities). Plain code, for real.
 */
package com.dorvilix.splus.util;

public class StringUtilities {
    private StringUtilities() {
    }

    /**
     * Escapes a string so that, placed between double or single quotes in the engine's language
     * (backslash escapes as in C), it reads back as the original: backslash, both quotes,
     * newline, carriage return and tab are escaped; everything else is left unchanged.
     */
    public static String escapeSpecialCharacters(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '"':  sb.append("\\\""); break;
            case '\'': sb.append("\\'"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:   sb.append(c); break;
            }
        }
        return sb.toString();
    }
}
