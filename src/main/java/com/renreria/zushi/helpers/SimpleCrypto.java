/*
 * Encrypts and decrypts UTF-8 text. encrypt draws a fresh 16-byte IV, encrypts, and Base64-encodes
 * the IV followed by the cipher text; decrypt decodes and splits the bytes at the same 16-byte
 * offset. Both build their key through secretKey, so the same passphrase must be given to each.
 */
package com.renreria.zushi.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5) with a key derived from a passphrase by SHA-256. The random IV is kept in front
 * of the cipher text; the whole is Base64.
 */
public class SimpleCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    public static String encrypt(String key, String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // copyOf keeps the IV in the first 16 bytes and zero-fills the rest, which arraycopy then
        // overwrites: a 20-byte plain text pads to 32 cipher bytes, giving 16 + 32 = 48 bytes.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String encrypted) throws Exception {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // Only the first 16 of the 32 digest bytes are kept, which makes it an AES-128 key.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
