/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.TMTopologyDetails;

import java.util.Properties;

/**
 * Holds the settings of the TM client's service requests (installdir, scepurl, tmcrd, ...).
 */
public class TMClientCRDProcessor {

    private final Properties properties;

    private TMClientCRDProcessor(Properties properties) {
        this.properties = properties;
    }

    public static TMClientCRDProcessor createInstance(Properties properties) {
        return new TMClientCRDProcessor(properties);
    }

    /**
     * The JBoss topology has no details that the requests use, so there is nothing to set up.
     */
    public void initialize(TMTopologyDetails topologyDetails, Object context) {
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
