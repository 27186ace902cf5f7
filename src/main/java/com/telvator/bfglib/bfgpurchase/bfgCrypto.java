package com.telvator.bfglib.bfgpurchase;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key derivations and the decryption of data the server encrypted with a password.
 * The derivations give the lowercase hex SHA-256 digest (as bytes) of a mode tag and their inputs,
 * so each input and each mode gives another key. Each needs the SDK's hidden key as its last
 * input: without one (empty) it gives an empty key, which decrypts nothing. Encrypted data is an 8-byte salt, a 12-byte nonce
 * and AES/GCM cipher text with its 128-bit tag, under a 128-bit key made from the password with
 * PBKDF2WithHmacSHA1 (1000 rounds, that salt); the tag makes any other password fail.
 */
public class bfgCrypto {
    /**
     * The salt and nonce lengths fix where the cipher text starts: 8 + 12 = 20 bytes into the
     * data.
     */
    private static final int SALT_LENGTH = 8;
    private static final int IV_LENGTH = 12;
    private static final int ROUNDS = 1000;

    public byte[] genVmodeOne(byte[] appId, byte[] keyA, byte[] keyB) {
        return derive("vmode1", appId, keyA, keyB);
    }

    public byte[] genVmodeTwo(byte[] appId, byte[] keyA, byte[] keyB) {
        return derive("vmode2", appId, keyA, keyB);
    }

    public byte[] genVmodeThree(byte[] appId, byte[] keyA, byte[] keyB) {
        return derive("vmode3", appId, keyA, keyB);
    }

    /**
     * The password of data encrypted for this app on this device.
     */
    public byte[] genPublicKey(byte[] appId, byte[] deviceId, byte[] key) {
        return derive("public", appId, deviceId, key);
    }

    /**
     * Callers always pass at least three parts, and the last one is the hidden key. A null last
     * part throws NullPointerException before the try. A null earlier part becomes an
     * IllegalStateException.
     */
    private static byte[] derive(String tag, byte[]... parts) {
        if (parts[parts.length - 1].length == 0)
            return new byte[0];
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(tag.getBytes("UTF-8"));
            // The length prefix is big-endian, so a 300-byte part is preceded by 00 00 01 2C.
            for (byte[] part : parts) {
                // Each part is prefixed with its length so that moving bytes between parts
                // changes the result.
                digest.update(new byte[]{(byte) (part.length >> 24), (byte) (part.length >> 16), (byte) (part.length >> 8), (byte) part.length});
                digest.update(part);
            }
            // The key is the 64 hex characters as 64 bytes, not the 32 raw digest bytes.
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString().getBytes("UTF-8");
        } catch (Exception e) {
            // SHA-256 and UTF-8 are always present.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain data, or null if the data is malformed or does not decrypt with the password
     */
    public static byte[] decryptData(byte[] data, char[] password) {
        try {
            // Data must be longer than salt, nonce and the 16-byte tag together (8 + 12 + 16 =
            // 36), so 37 bytes is the shortest accepted.
            if (data == null || password == null || password.length == 0 || data.length <= SALT_LENGTH + IV_LENGTH + 16)
                return null;
            byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password, salt, ROUNDS, 128)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, data, SALT_LENGTH, IV_LENGTH));
            // doFinal checks the tag over bytes 20 to the end, so a wrong password or changed data
            // throws here.
            return cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
        } catch (Exception e) {
            // Any failure, from key making to the tag check, gives the same null.
            return null;
        }
    }
}
