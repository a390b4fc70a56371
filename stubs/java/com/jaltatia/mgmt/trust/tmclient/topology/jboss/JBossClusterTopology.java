/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient.topology.jboss;

import com.jaltatia.mgmt.trust.data.TMTopologyDetails;

/**
 * The JBoss cluster topology, loaded by name by the TM client.
 */
public class JBossClusterTopology implements TMTopologyDetails {
}
