/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.util;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

public class PasswordGenerator {

    /**
     * @return A random password of letters and digits
     */
    public String generatePassword(int length) {
        return RandomStringUtils.random(length, 0, 0, true, true, null, new SecureRandom());
    }
}
