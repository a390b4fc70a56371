/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient.service;

import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.data.TMClientInventory_SignerStore;

import java.io.IOException;

/**
 * Answers service queries from the inventory of the TM home that jaltatia.tm.home.dir names.
 */
public class TMServiceQueryFactory {

    /**
     * @param name A ServiceID or IDCertAliasName, in any case
     */
    public TMServiceQuery getTMServiceQuery(String name) throws TMServiceException {
        String tmHome = System.getProperty("jaltatia.tm.home.dir");
        TMClientInventory inventory = new TMClientInventory(tmHome);
        try {
            inventory.Load(false);
        } catch (IOException e) {
            throw new TMServiceException("No inventory for " + name + ": " + e.getMessage());
        }
        TMClientInventory_IDCert idCert = null;
        for (Object object : inventory.getObjectArrayList(new TMClientInventory_IDCert())) {
            TMClientInventory_IDCert entry = (TMClientInventory_IDCert) object;
            if (name.equalsIgnoreCase(entry.getServiceID())
                    || name.equalsIgnoreCase(entry.getIDCertAliasName())) {
                idCert = entry;
                break;
            }
        }
        String serviceId = idCert == null ? name : idCert.getServiceID();
        TMClientInventory_SignerStore signerStore = null;
        for (Object object : inventory.getObjectArrayList(new TMClientInventory_SignerStore())) {
            if (serviceId.equalsIgnoreCase(((TMClientInventory_SignerStore) object).getServiceID())) {
                signerStore = (TMClientInventory_SignerStore) object;
                break;
            }
        }
        if (idCert == null && signerStore == null) {
            throw new TMServiceException("No service matching " + name);
        }
        return new TMServiceQuery(tmHome, idCert, signerStore);
    }
}
