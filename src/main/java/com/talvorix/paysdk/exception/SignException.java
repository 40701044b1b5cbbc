/*
 * Checked exception built from a message string alone, with no cause.
 */
package com.talvorix.paysdk.exception;

public class SignException extends Exception{

    public SignException(String message) {
        super(message);
    }
}
