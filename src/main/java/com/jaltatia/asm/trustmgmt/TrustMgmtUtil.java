package com.jaltatia.asm.trustmgmt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption with a key kept in the TM home (jaltatia.tm.home.dir), made on first use.
 */
public class TrustMgmtUtil {

    private static final String KEY_FILE = "tm.key";
    private static final int IV_LENGTH = 12;
    private static TrustMgmtUtil instance;

    public static synchronized TrustMgmtUtil getInstance() {
        if (instance == null) {
            instance = new TrustMgmtUtil();
        }
        return instance;
    }

    /**
     * Encrypts or decrypts data. The encrypted form is the random IV followed by the AES/GCM
     * cipher text.
     * @param data Clear text to encrypt, or the encrypted form to decrypt
     * @param encrypt true to encrypt, false to decrypt
     * @return The encrypted form, or the clear text
     */
    public byte[] crypto(byte[] data, boolean encrypt) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (!encrypt) {
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
        byte[] cipherText = cipher.doFinal(data);
        byte[] result = new byte[IV_LENGTH + cipherText.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
        return result;
    }

    private SecretKey getKey() throws GeneralSecurityException, IOException {
        File keyFile = new File(System.getProperty("jaltatia.tm.home.dir"), KEY_FILE);
        if (!keyFile.exists()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            Files.write(keyFile.toPath(), generator.generateKey().getEncoded());
        }
        return new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
    }
}
