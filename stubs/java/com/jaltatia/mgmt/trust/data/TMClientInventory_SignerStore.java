/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.data;

/**
 * A SignerStore element of the inventory: a truststore of a service.
 */
public class TMClientInventory_SignerStore extends TMClientInventory_Entry {
}
