/*
 * Turns text or byte arrays into lowercase hexadecimal, two characters per byte. For text, it
 * first hashes the UTF-8 bytes with a named MessageDigest algorithm. md5, hexDigest and bytesToHex
 * all format through the same byteToHex helper.
 */
package com.evrarel.crypto;

import java.security.MessageDigest;

public class HashUtils {
    private static final String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    private static String byteToHex(byte b) {
        // Java bytes are signed, so adding 256 maps -128..-1 to 128..255; e.g. byte -1 becomes
        // 255, giving hexDigits[15] + hexDigits[15] = "ff".
        int n = b;
        if (n < 0) {
            n += 256;
        }
        return hexDigits[n / 16] + hexDigits[n % 16];
    }

    public static final String md5(String src) {
        // An MD5 digest is 16 bytes, so the result is 32 hex characters.
        return hexDigest(src, "MD5");
    }

    public static final String hexDigest(String src, String digestType) {
        // A null input or algorithm name gives null rather than an exception.
        if (src == null || digestType == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(digestType);
            byte[] bytes = src.getBytes("UTF-8");
            digest.update(bytes);
            byte[] digestBytes = digest.digest();
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < digestBytes.length; i++) {
                hexValue.append(byteToHex(digestBytes[i]));
            }
            return hexValue.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        // An empty array gives an empty string.
        StringBuffer md5str = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            byte digest = bytes[i];
            md5str.append(byteToHex(digest));
        }
        return md5str.toString();
    }
}
