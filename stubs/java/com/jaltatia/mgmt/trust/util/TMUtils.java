/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.util;

import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;

import java.io.File;
import java.io.IOException;

public class TMUtils {

    /**
     * Gives MaxServiceCertCount = count to each IDCert whose StoreType equals storeType.
     */
    public static void updateTMClientInventoryWithMaxServiceCertCount(String inventoryFile,
            int count, String storeType) throws IOException {
        TMClientInventory inventory = new TMClientInventory(new File(inventoryFile));
        inventory.Load(false);
        for (Object object : inventory.getObjectArrayList(new TMClientInventory_IDCert())) {
            TMClientInventory_IDCert idCert = (TMClientInventory_IDCert) object;
            if (storeType.equals(idCert.getStoreType())) {
                idCert.setMaxServiceCertCount(String.valueOf(count));
            }
        }
        inventory.Save();
    }

    /**
     * Removes the MaxServiceCertCount elements of the service's IDCerts.
     */
    public static void removeTMClientInventoryChildElements(String inventoryFile, String serviceId)
            throws IOException {
        TMClientInventory inventory = new TMClientInventory(new File(inventoryFile));
        inventory.Load(false);
        for (Object object : inventory.getObjectArrayList(new TMClientInventory_IDCert())) {
            TMClientInventory_IDCert idCert = (TMClientInventory_IDCert) object;
            if (serviceId.equals(idCert.getServiceID())) {
                idCert.setMaxServiceCertCount(null);
            }
        }
        inventory.Save();
    }
}
