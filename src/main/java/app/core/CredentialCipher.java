package app.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts one line of a credential file (OPTION.INI, setting.sss, the cached sign-in):
 * AES/CBC/PKCS5Padding with the app key and IV, carried as Base64 text. A null or bad key throws.
 */
public class CredentialCipher {
    /**
     * With a fixed IV, equal texts encrypt to equal output under the same key.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String text, byte[] key, byte[] iv) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    public static String decrypt(String text, byte[] key, byte[] iv) throws Exception {
        // Trimming first lets a line read with surrounding whitespace or a line break still
        // decode.
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(text.trim()));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        // A new Cipher per call, so calls share no cipher state.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
