/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.data;

/**
 * A signer store as service requests carry it.
 */
public class TSignerStore extends TMClientInventory_SignerStore {

    public TSignerStore() {
    }

    public TSignerStore(TMClientInventory_SignerStore store) {
        fields.putAll(store.fields);
    }
}
