/*
 * Replacement for the maker's JAAS library, which no registry serves: answers the name and
 * password callbacks of a login module with the user name that the caller set and no password.
 */
package com.jaltatia.security.iam.jaas;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class SimpleCallbackHandler implements CallbackHandler {

    private String username;

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(username);
            } else if (!(callback instanceof PasswordCallback)) {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
