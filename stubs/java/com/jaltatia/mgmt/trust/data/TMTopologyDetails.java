/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.data;

/**
 * Details of the cluster that the TM client runs in.
 */
public interface TMTopologyDetails {
}
