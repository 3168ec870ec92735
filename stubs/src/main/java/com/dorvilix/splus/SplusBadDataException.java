/*
 * Stand-in for the statistics engine client's checked exception
 * com.dorvilix.splus.SplusBadDataException: thrown when a result is not of the requested type.
 */
package com.dorvilix.splus;

public class SplusBadDataException extends Exception {
    public SplusBadDataException(String message) {
        super(message);
    }
}
