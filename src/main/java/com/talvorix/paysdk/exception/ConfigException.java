/*
 * Checked exception whose only constructor passes a message to Exception.
 */
package com.talvorix.paysdk.exception;

public class ConfigException extends Exception{

    public ConfigException(String message) {
        super(message);
    }
}
