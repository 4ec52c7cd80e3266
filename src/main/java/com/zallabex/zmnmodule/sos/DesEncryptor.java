/*
 * Encrypts a string with DES and returns the ciphertext as uppercase hex. encrypt turns text and
 * key into bytes with the platform default charset. desEncrypt builds the key and runs a single
 * doFinal, and toHex renders each byte as two digits.
 */
package com.zallabex.zmnmodule.sos;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncryptor {

    public static final String encrypt(String value, String key) throws Exception {
        byte[] encrypted = desEncrypt(value.getBytes(), key.getBytes());
        return toHex(encrypted);
    }

    private static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {
        SecureRandom random = new SecureRandom();
        // DESKeySpec uses the first eight key bytes and throws if fewer than eight are given.
        // Longer keys are cut off without notice.
        DESKeySpec desKey = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKey);
        // The bare algorithm name leaves mode and padding to the provider's defaults.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, random);
        return cipher.doFinal(data);
    }

    private static String toHex(byte[] in) {
        String out = "";
        for (int i = 0; i < in.length; i++) {
            String hex = Integer.toHexString(in[i] & 0xFF);
            // A single hex digit gets a leading zero, so 0x0A becomes 0a, and then 0A after
            // upper-casing.
            if (hex.length() == 1) {
                out += ("0" + hex);
            } else {
                out += hex;
            }
        }
        return out.toUpperCase();
    }

}
