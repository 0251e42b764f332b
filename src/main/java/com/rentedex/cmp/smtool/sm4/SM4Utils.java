/*
 * Encrypts and decrypts UTF-8 text with SM4 through Bouncy Castle, in ECB mode with PKCS7 padding.
 * Both public methods go through crypt, and the ciphertext travels as a hex string.
 */
package com.rentedex.cmp.smtool.sm4;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * 国密 SM4 加解密（ECB 模式，PKCS7 填充，密文为十六进制字符串）。
 */
public class SM4Utils {

    /** 生成 128 位随机密钥 */
    public static byte[] createSM4Key() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static String encryptECB(String plainText, byte[] key) throws Exception {
        // Padding always adds bytes. For example, 5 bytes of text become one 16-byte block, which
        // is 32 hex characters, and 16 bytes become two blocks.
        byte[] out = crypt(true, plainText.getBytes(StandardCharsets.UTF_8), key);
        return Hex.toHexString(out);
    }

    public static String decryptECB(String cipherText, byte[] key) throws Exception {
        byte[] out = crypt(false, Hex.decode(cipherText), key);
        return new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] crypt(boolean encrypt, byte[] in, byte[] key) throws Exception {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        // The key must be 16 bytes, as createSM4Key gives; the SM4 engine rejects other lengths.
        cipher.init(encrypt, new KeyParameter(key));
        // getOutputSize gives only an upper bound. The exact length is known after doFinal, so the
        // result is trimmed to len.
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int len = cipher.processBytes(in, 0, in.length, out, 0);
        // doFinal adds the padded last block when encrypting. When decrypting it checks and strips
        // the padding, so a wrong key or damaged input makes it throw.
        len += cipher.doFinal(out, len);
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
