/*
 * Stand-in for srvSeal.EncUtil, the seal kit's cipher for the signature licence exchange
 * (no registry serves the kit). Called members only. It really encrypts: SM4 (Bouncy Castle) in
 * CBC mode with PKCS7 padding under the kit's transport key, a random IV in front of the cipher
 * text, the whole Base64-encoded. The app and the app-server stand-in both use it.
 */
package srvSeal;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class EncUtil {

    private static final int BLOCK = 16;
    /** The transport key both ends of the exchange share (not a licence). */
    private static final byte[] KEY = "srvSeal-transkey".getBytes(StandardCharsets.US_ASCII);

    /** Encrypts data: Base64 of IV + cipher text. */
    public String encDataBase64(byte[] data) {
        byte[] iv = new byte[BLOCK];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = crypt(true, iv, data, 0, data.length);
        byte[] out = new byte[BLOCK + sealed.length];
        System.arraycopy(iv, 0, out, 0, BLOCK);
        System.arraycopy(sealed, 0, out, BLOCK, sealed.length);
        return Base64.toBase64String(out);
    }

    /** Decrypts what encDataBase64 gives; a text that is no such data throws. */
    public byte[] decData(String data) {
        byte[] in = Base64.decode(data);
        if (in.length < 2 * BLOCK) {
            throw new IllegalArgumentException("not sealed data");
        }
        return crypt(false, Arrays.copyOf(in, BLOCK), in, BLOCK, in.length - BLOCK);
    }

    private static byte[] crypt(boolean encrypt, byte[] iv, byte[] in, int offset, int length) {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(KEY), iv));
        byte[] out = new byte[cipher.getOutputSize(length)];
        try {
            int n = cipher.processBytes(in, offset, length, out, 0);
            n += cipher.doFinal(out, n);
            return Arrays.copyOf(out, n);
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            throw new IllegalArgumentException("not sealed data", e);
        }
    }
}
