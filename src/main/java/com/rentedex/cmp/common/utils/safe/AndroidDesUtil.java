/*
 * Encrypts text into Base64 and back with DES in ECB mode with PKCS5 padding under a fixed key,
 * and encode and decode undo each other. Each call builds a new Cipher, so calls on different
 * threads share no cipher state.
 */
package com.rentedex.cmp.common.utils.safe;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** 账号、密码等本地保存与登录提交时的 DES 加解密（Base64 文本）。 */
public class AndroidDesUtil {
    private static final String KEY = "rentedex";

    public static String encode(String text) throws Exception {
        if (text == null) {
            return null;
        }
        byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decode(String text) throws Exception {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Text that is not Base64, or not encrypted with this key, makes Base64.decode or doFinal
        // throw, and the exception reaches the caller.
        byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }
}
