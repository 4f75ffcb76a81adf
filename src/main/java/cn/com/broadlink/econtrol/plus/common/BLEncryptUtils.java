package cn.com.broadlink.econtrol.plus.common;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and AES as the app and its cloud use them. The cloud's request bodies are AES-128-CBC
 * with a zero IV and no padding: zero bytes fill the last block.
 */
public class BLEncryptUtils {

    private static final Charset UTF8   = Charset.forName("UTF-8");

    private static final byte[]  ZERO_IV = new byte[16];

    public static String MD5String(String text) {
        return BLCommonUtils.bytesToHexString(digest("MD5", text.getBytes(UTF8)));
    }

    public static String SHA1(String text) {
        return BLCommonUtils.bytesToHexString(digest("SHA-1", text.getBytes(UTF8)));
    }

    /**
     * The token of the music box's radio service for the request time.
     */
    public static String broadlinkSPKSHA1(long time) {
        return SHA1(String.valueOf(time));
    }

    /**
     * SHA-1 of the file's bytes in hex; null when it cannot be read.
     */
    public static String getSHA1ByFile(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            return BLCommonUtils.bytesToHexString(md.digest());
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    public static String Base64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Encrypts the text with the key given in hex.
     */
    public static byte[] aesNoPadding(String hexKey, String content) {
        return aesNoPadding(BLCommonUtils.hexStringToByte(hexKey), content);
    }

    public static byte[] aesNoPadding(byte[] key, String content) {
        byte[] data = content.getBytes(UTF8);
        byte[] filled = new byte[(data.length + 15) / 16 * 16];
        System.arraycopy(data, 0, filled, 0, data.length);
        return aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", key, ZERO_IV, filled);
    }

    /**
     * The AES key behind a key text: the MD5 of the text.
     */
    public static byte[] aeskeyDecrypt(String keyText) {
        return digest("MD5", keyText.getBytes(UTF8));
    }

    public static byte[] aesPKCS7PaddingDecryptToByte(byte[] key, byte[] iv, byte[] data) {
        return aes(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", key, iv, data);
    }

    public static String aesPKCS7PaddingDecrypt(byte[] key, byte[] iv, byte[] data) {
        byte[] plain = aesPKCS7PaddingDecryptToByte(key, iv, data);
        return plain == null ? null : new String(plain, UTF8);
    }

    /**
     * Decrypts an answer of the music box's radio service; its key is the MD5 of the request time.
     */
    public static String ms1NetRadioAesCBCDecrypt(byte[] data, long time) {
        return aesPKCS7PaddingDecrypt(aeskeyDecrypt(String.valueOf(time)), ZERO_IV, data);
    }

    private static byte[] aes(int mode, String transformation, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
