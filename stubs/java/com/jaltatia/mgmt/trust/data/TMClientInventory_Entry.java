/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element of the inventory: its child elements by name, in document order.
 */
public abstract class TMClientInventory_Entry implements Serializable {

    final Map<String, String> fields = new LinkedHashMap<>();

    String get(String name) {
        return fields.get(name);
    }

    void set(String name, String value) {
        if (value == null) {
            fields.remove(name);
        } else {
            fields.put(name, value);
        }
    }

    public String getServiceID() {
        return get("ServiceID");
    }

    public void setServiceID(String value) {
        set("ServiceID", value);
    }

    public String getRefName() {
        return get("RefName");
    }

    public void setRefName(String value) {
        set("RefName", value);
    }

    public String getStoreLocation() {
        return get("StoreLocation");
    }

    public void setStoreLocation(String value) {
        set("StoreLocation", value);
    }

    public String getStoreName() {
        return get("StoreName");
    }

    public void setStoreName(String value) {
        set("StoreName", value);
    }

    public String getStoreType() {
        return get("StoreType");
    }

    public void setStoreType(String value) {
        set("StoreType", value);
    }

    public String getStorePassword() {
        return get("StorePassword");
    }

    public void setStorePassword(String value) {
        set("StorePassword", value);
    }
}
