/*
 * Checked exception that carries a caller-supplied message and no other data.
 */
package com.talvorix.paysdk.exception;

public class NetworkException extends Exception{

    public NetworkException(String message) {
        super(message);
    }
}
