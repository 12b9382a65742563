// Stand-in for the maker's native key-migration cipher, which is not available; written from this
// app's callers (EntryActivity, PinVerificationActivity). Plain JDK only.
package com.alnolia.remote.migration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the messages exchanged with another app during key migration.
 *
 * <p>Layout: AES-256/CBC/PKCS5Padding with key = SHA-256(key bytes || UTF-8 of
 * the time string) and IV = the first 16 bytes of the verify message. The verify message is
 * SHA-256 of the plain message; decryption answers null unless the decrypted text hashes to it.
 */
public class MigrationCipher {

    public static byte[] nativeEncryptMessage(byte[] message, byte[] key, byte[] verify, String time) {
        try {
            return cipher(Cipher.ENCRYPT_MODE, key, verify, time).doFinal(message);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] nativeDecryptMessage(byte[] encrypted, byte[] key, byte[] verify, String time) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, verify, time).doFinal(encrypted);
            if (!Arrays.equals(MessageDigest.getInstance("SHA-256").digest(plain), verify)) {
                return null;
            }
            return plain;
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int opMode, byte[] key, byte[] verify, String time) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(key);
        md.update(time.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(opMode, new SecretKeySpec(md.digest(), "AES"),
                new IvParameterSpec(Arrays.copyOf(verify, 16)));
        return cipher;
    }
}
