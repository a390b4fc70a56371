/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient.service;

public class TMServiceException extends Exception {

    public TMServiceException(String message) {
        super(message);
    }
}
