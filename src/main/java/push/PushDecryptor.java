package push;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the "reqOtp" text of an OTP request from another app: Base64 of AES/CBC/PKCS5Padding
 * with the key shared between the two apps as key and IV (the same layout the OTP reply uses with
 * the request's mobileToken). The shared key is the setting (system property) "otp.anyotp.key",
 * 16, 24 or 32 characters.
 */
public final class PushDecryptor {
    private static final PushDecryptor INSTANCE = new PushDecryptor();

    public static PushDecryptor getInstance() {
        return INSTANCE;
    }

    /** The plain text, or null when no key is set or the text does not decrypt. */
    public String decrypt(String encrypted) {
        String key = System.getProperty("otp.anyotp.key");
        if (key == null) {
            return null;
        }
        try {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes, 0, 16));
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
