/*
 * Checked exception with two constructors: no message, or a given message.
 */
package com.calvozo.bpnew;

public class LevelException extends Exception {

    public LevelException() {
        super();
    }

    public LevelException(String message) {
        super(message);
    }

}
