/*
 * Turns text into Base64 DES ciphertext and back, using ECB with PKCS5 padding and a key fixed in
 * the class. Each call builds a new Cipher through cipher(), and any exception, including null
 * input, makes the public methods return null.
 */
package com.lanlenor.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 域名、OSS 地址与客服链接的 DES 加解密工具（Base64 文本）
 */
public class DES {
    /**
     * DESKeySpec takes the first 8 UTF-8 bytes of this string as the key, so changing it stops
     * earlier ciphertext from decrypting to the same text.
     */
    private static final String KEY = "lanlenor";

    public static String encrypt(String text) {
        try {
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解密失败（null、非 Base64、密文不对）返回 null
     */
    public static String decrypt(String text) {
        try {
            byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }
}
