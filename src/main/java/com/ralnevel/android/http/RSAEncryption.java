/*
 * Handles RSA for two directions: encryptData encrypts bytes to the fixed SERVER_PUBLIC_KEY and
 * returns Base64, while decryptKey decodes a Base64 string and decrypts it with this device's own
 * private key. initKey fills MY_PRIVATE_KEY and MY_PUBLIC_KEY from shared preferences, or
 * generates a 2048-bit pair and stores it there. decryptKey reads MY_PRIVATE_KEY, so initKey
 * should run first. Keys travel as Base64 text and are parsed back by the two read methods.
 */
package com.ralnevel.android.http;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.Base64;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAEncryption {

    /**
     * Base64 of a PKCS#8-encoded private key once initKey has run; decryptKey passes it to
     * decryptData.
     */
    public static String MY_PRIVATE_KEY = "YOUR_PRIVATE_KEY";
    /**
     * Base64 of an X.509-encoded public key, replaced by initKey; encryption in this class uses
     * SERVER_PUBLIC_KEY instead.
     */
    public static String MY_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3haO8olovPpYzGbFDjZq+5sc3hMqEAORO+uLNj5NZLAEFSmAG/mYKs6wDVD07OegTQeZlqAkPACR060N67KXXhcTCbzSMCTG4ljl6LBgOajGPdt82HFk1tFgkq7eS8U56rlzi270KYXlusrScbD9ye+CAAZgVlTxSktzvvybCTg5yh0id7weEph6gp+tEOapmBcm8HCBINtY9VnyF+VLLqhxidZPLwOlAza2zFrrYk80F9sabPagnxU3u+qEITqVptlr853TM+wFkdvM92tQBEMsEQ0VcQk0FxMGdGxP6jMK4xIJFg9B4YSzb+3FhGPR9gzWBhmD8kla4g6qNLfleQIDAQAB";

    public RSAEncryption() {
    }

    public static void initKey() throws NoSuchAlgorithmException {
        // Both entries must exist; if only one is stored, a new pair overwrites both, so the
        // stored halves always belong to the same pair.
        if (SharedPreferenceUtil.contains("private_key") && SharedPreferenceUtil.contains("pub_key")) {
            MY_PRIVATE_KEY = SharedPreferenceUtil.getString("private_key", MY_PRIVATE_KEY);
            MY_PUBLIC_KEY = SharedPreferenceUtil.getString("pub_key", MY_PUBLIC_KEY);
            if (EventEdgeApplication.isInDebug) {
                System.out.println("Public Key - " + MY_PUBLIC_KEY);
            }

        } else {
            // A new pair is made only when nothing usable is stored; later launches then take the
            // branch above.
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            KeyPair pair = keyGen.generateKeyPair();
            PublicKey publicKey = pair.getPublic();
            PrivateKey privateKey = pair.getPrivate();
            if (EventEdgeApplication.isInDebug) {
                System.out.println("New Public Key - " + Base64.encodeBytes(publicKey.getEncoded()));
            }

            // getEncoded yields PKCS#8 for the private key and X.509 for the public key, matching
            // the specs readPrivateKeyFromFile and readPublicKeyFromFile expect.
            MY_PRIVATE_KEY = Base64.encodeBytes(privateKey.getEncoded());
            MY_PUBLIC_KEY = Base64.encodeBytes(publicKey.getEncoded());

            SharedPreferenceUtil.putValue("private_key", MY_PRIVATE_KEY);
            SharedPreferenceUtil.putValue("pub_key", MY_PUBLIC_KEY);
            // Persist both values so later launches reuse this same pair.
            SharedPreferenceUtil.save();
        }
    }

    /**
     * Fixed key that the public encryptData always encrypts to.
     */
    public static final String SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqwcF9SeRC8nW20BWFq875zEP4eMV2xMzvYvhPgnMHnfnkgFlXLFb7RJKzy1vokx1NUp/39htb0pO8+dMBJrDyaWywSGP9a1qiEDJ6sHLbF3s/wrwqoLYEqfX1ox5l180ZhvkUJ4RJOhA6sdM+NJiay2JAdwrTw67lWeIroaTXkFayv7bqGWmQ8U7tUmXxGBcH89xEyQqIfXc6PJDXAuDOGvwb/HaWxHMSYsfnccuZmBPTps3h6dBA+uYLs5JiHf5l19q81Vm0FofEvzt0wmvn9jY9Un8FS8m7DHvnHuV8Db8ZcSwdRRFn36E/1BVlKVSyzFKtTzipRh+rDJmS5qurwIDAQAB";

    /**
     * Method to encrypt byte data using RSA
     *
     * @param publicKey
     * @param clearData
     * @return Base64 encoded encrypted data
     * @throws IOException
     */
    private static String encryptData(String publicKey, byte[] clearData) throws IOException {

        byte[] cipherData = null;
        Cipher cipher;
        try {
            PublicKey key = readPublicKeyFromFile(publicKey);
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // One doFinal call encrypts a single RSA block, so clearData must be at most the
            // modulus size minus 11 bytes; for a 2048-bit key that is 256 - 11 = 245 bytes, and
            // longer input throws.
            cipherData = cipher.doFinal(clearData);
            if (EventEdgeApplication.isInDebug) {
                System.out.println("Encryted Data: " + Base64.encodeBytes(cipherData));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, whether a bad key or oversized data, reaches callers as an
            // IOException.
            throw new IOException(e);
        }

        return Base64.encodeBytes(cipherData);
    }

    /**
     * Public entry point; callers cannot choose the key.
     */
    public static String encryptData(byte[] clearData) throws
            IOException {
        String key = SERVER_PUBLIC_KEY;
        return encryptData(key, clearData);
    }

    /**
     * Method to decrypt byte data using RSA
     *
     * @param privateKey
     * @param cipherData
     * @return decrypted data, or null on failure
     * @throws IOException
     */
    private static byte[] decryptData(String privateKey, byte[] cipherData) throws IOException {

        byte[] clearData = null;
        Cipher cipher;
        try {
            PrivateKey key = readPrivateKeyFromFile(privateKey);
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            // Unlike encryptData, failures here are only printed, so clearData stays null and the
            // caller receives null.
            clearData = cipher.doFinal(cipherData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clearData;
    }

    /**
     * Despite the name, this parses a Base64 string: it decodes it, then reads the bytes as an
     * X.509 SubjectPublicKeyInfo.
     */
    public static PublicKey readPublicKeyFromFile(String publicKey) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {

        byte[] byteKey = Base64.decode(publicKey);
        X509EncodedKeySpec encodedPublicKey = new X509EncodedKeySpec(byteKey);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = factory.generatePublic(encodedPublicKey);
        return pubKey;

    }

    /**
     * Same approach as readPublicKeyFromFile, with the decoded bytes read as PKCS#8.
     */
    public static PrivateKey readPrivateKeyFromFile(String privateKey) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {

        byte[] byteKey = Base64.decode(privateKey);
        PKCS8EncodedKeySpec encodedPrivateKey = new PKCS8EncodedKeySpec(byteKey);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PrivateKey prvKey = factory.generatePrivate(encodedPrivateKey);
        return prvKey;

    }


    public static byte[] decryptKey(String encryptedAESKey) throws IOException {
        // Null or empty input is rejected here before any Base64 decoding.
        if (TextUtils.isEmpty(encryptedAESKey)) throw new IOException();
        // Returns the decrypted bytes, or null when decryption fails, so callers must check for
        // null.
        return RSAEncryption.decryptData(MY_PRIVATE_KEY, Base64.decode(encryptedAESKey));
    }


}
