package com.evrarel.fancytext.glide;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESCrypt {
    private static final String AES = "AES";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";
    public static boolean logEnabled = true;

    /**
     * Accepts either Base64 of exactly 16 bytes or a string whose UTF-8 encoding is exactly 16
     * bytes; returns null for anything else, including empty input.
     */
    public static byte[] parseIv(String ivString) {
        if (TextUtils.isEmpty(ivString)) {
            return null;
        }
        // try to base64 decode
        try {
            // Base64 is tried first, so a 16-character string that also decodes to 16 bytes is
            // taken as Base64.
            byte[] base64DecryptIv = decodeBase64(ivString);
            if (base64DecryptIv != null && base64DecryptIv.length == 16) {
                return base64DecryptIv;
            }
        } catch (Exception e) {
        }
        // try to UTF8 to byte[]
        try {
            byte[] byteIv = ivString.getBytes("UTF-8");
            if (byteIv != null && byteIv.length == 16) {
                return byteIv;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A null IV from parseIv is rejected in decryptWithKey with GeneralSecurityException.
     */
    public static byte[] decryptWithStringIv(String base64Key, byte[] cipherText, String stringIv)
            throws GeneralSecurityException {
        return decrypt(base64Key, cipherText, parseIv(stringIv));
    }

    /**
     * Decrypts cipher text using AES.
     *
     * @param base64Key the AES key
     * @param cipherText the encrypted bytes
     * @param ivBytes the initial vector
     * @return the decrypted cipherText
     * @throws GeneralSecurityException if there's an issue decrypting the input
     */
    public static byte[] decrypt(String base64Key, byte[] cipherText, byte[] ivBytes) throws GeneralSecurityException {
        try {
            SecretKeySpec key = deriveKey(base64Key);

            return decryptWithKey(key, ivBytes, cipherText);
        } catch (UnsupportedEncodingException e) {
            if (logEnabled) {
                Log.e("AESCrypt", "UnsupportedEncodingException ", e);
            }
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Decrypts cipher text using AES.
     *
     * @param key the AES key
     * @param iv the initial vector
     * @param cipherText the encrypted bytes
     * @return the decrypted cipherText
     * @throws GeneralSecurityException if there's an issue decrypting the input
     */
    public static byte[] decryptWithKey(SecretKeySpec key, byte[] iv, byte[] cipherText) throws GeneralSecurityException {
        // CBC needs exactly one 16-byte block as IV.
        if (iv == null || iv.length != 16) {
            throw new GeneralSecurityException("invalid initial vector length");
        }

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

        // doFinal strips the padding and throws if the input is not a whole number of blocks or
        // the padding is invalid.
        return cipher.doFinal(cipherText);
    }

    /**
     * Base64 decodes a string.
     * @param encoded the Base64 text
     * @return the decoded bytes
     */
    public static byte[] decodeBase64(final String encoded) {
        return Base64.decode(encoded, Base64.NO_WRAP);
    }

    // Uses the key directly when it is Base64 of 32 bytes, otherwise its SHA-256 digest.
    private static SecretKeySpec deriveKey(String base64Key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            byte[] probablyKey = decodeBase64(base64Key);
            if (probablyKey.length == 32) {
                return new SecretKeySpec(probablyKey, AES);
            }
        } catch (Exception ignore) {
        }
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] keyBytes = base64Key.getBytes("UTF-8");

        messageDigest.update(keyBytes, 0, keyBytes.length);
        byte[] key = messageDigest.digest();
        return new SecretKeySpec(key, AES);
    }
}
