/*
 * Hashes a string with MD5 and returns lowercase hex, or null if MD5 is unavailable.
 */
package com.lanlazo.paprika.transfer.storage;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
    public static String md5Hex(String str) {
        MessageDigest md = null;
        try {
            // getBytes uses the platform default charset.
            byte[] digestBuffer = str.getBytes();
            md = MessageDigest.getInstance("MD5");
            md.update(digestBuffer, 0, digestBuffer.length);
            // Signum 1 reads the digest as unsigned, and %032x pads to 32 digits so leading zero
            // bytes are kept.
            return String.format("%032x", new BigInteger(1, md.digest()));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
