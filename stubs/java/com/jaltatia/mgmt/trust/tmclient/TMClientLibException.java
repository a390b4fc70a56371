/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient;

public class TMClientLibException extends Exception {

    public TMClientLibException(String message, Throwable cause) {
        super(message, cause);
    }
}
