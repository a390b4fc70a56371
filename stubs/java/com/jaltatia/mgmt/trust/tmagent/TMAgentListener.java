/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmagent;

import com.jaltatia.mgmt.trust.tmclient.IDCert;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The TM agent, looked up over JNDI.
 */
public interface TMAgentListener extends Remote {

    /**
     * @return true when the agent renewed the certificate
     */
    boolean renewCert(IDCert idCert, String ipAddress) throws RemoteException;
}
