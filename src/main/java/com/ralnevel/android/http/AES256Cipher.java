package com.ralnevel.android.http;

import com.ralnevel.android.eventedge.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 for encrypted server replies. initKey makes a random session key and keeps it, wrapped
 * with the server's RSA key, in mySecrectKey. Encrypted bodies are Base64 text of a 16-byte IV
 * followed by AES/CBC/PKCS5Padding cipher text.
 */
public class AES256Cipher {

    /** The session key encrypted for the server (Base64), sent as the semm-key header. */
    public static String mySecrectKey;

    public static void initKey() throws IOException {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        mySecrectKey = RSAEncryption.encryptData(key);
    }

    public static String decrypt(byte[] cipherText, byte[] key) throws Exception {
        byte[] data = Base64.decode(new String(cipherText, StandardCharsets.UTF_8).trim());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        byte[] plain = cipher.doFinal(data, 16, data.length - 16);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
