// Stand-in for the maker's native OTP/crypto engine, which is not available; written from this app's
// callers (OtpDataManager, MiraeOtpClient, PinVerificationActivity, EntryActivity). Plain JDK only, no
// android.* imports, so a server stand-in on the JVM can reuse it for the socket protocol below.
package com.alnolia.otp;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * OTP and crypto engine. All methods fill the caller's byte arrays in place and return a length
 * (or 0), and a negative value on failure.
 *
 * <p>Block cipher: AES/CBC/PKCS5Padding with the 16-byte key and 16-byte IV the caller hands in, so
 * n plain bytes give (n / 16) * 16 + 16 cipher bytes.
 *
 * <p>Key derivation: {@link #deriveKey} is PBKDF2-HMAC-SHA1 over the PIN (UTF-8) with a fixed salt
 * and 4096 iterations, 32 bytes out: key = bytes 0..15, IV = bytes 16..31. {@link #deriveLegacyKey}
 * (before PBKDF2) is SHA-256 of the PIN (UTF-8): key = bytes 0..15, IV = bytes 16..31.
 * {@link #getFileKey} is SHA-256 of a fixed app constant, split the same way.
 *
 * <p>OTP: {@link #getOtp} is HOTP (RFC 4226): HMAC-SHA1(key, counter as 8 bytes big-endian),
 * dynamic truncation, modulo 10^digits, zero-padded ASCII digits. The caller passes the time step
 * (seconds since its epoch divided by the window) as the counter, which makes it TOTP (RFC 6238).
 *
 * <p>Session channel (the socket protocol of MiraeOtpClient; every packet is a 4-byte big-endian
 * length followed by that many bytes):
 * <ol>
 * <li>server to client: the server's public value g^a mod p, unsigned big-endian (any length up to
 *     256; this class writes 256, left-padded with zeros).</li>
 * <li>client to server: the client's public value g^b mod p, 256 bytes unsigned big-endian,
 *     left-padded with zeros ({@link #dhGen} output).</li>
 * <li>client to server: the request (94-byte header + data) encrypted by {@link #sChEnc}.</li>
 * <li>server to client: the answer (94-byte header + data) encrypted by {@link #sChEnc}; the client
 *     decrypts it with {@link #sChDec}.</li>
 * </ol>
 * Group: RFC 3526 group 14 (2048-bit MODP prime p, generator g = 2). Each Otp instance draws one
 * random 512-bit private exponent the first time {@link #dhGen} runs and keeps it. The shared
 * secret Z = peer^x mod p as 256 bytes big-endian (left-padded); SHA-256(Z) gives the session key
 * (bytes 0..15, AES-128) and the session IV (bytes 16..31), used for every packet in both directions
 * with AES/CBC/PKCS5Padding.
 *
 * <p>Server side with this class: {@code Otp s = new Otp(); byte[] pub = new byte[256];
 * int n = s.dhGen(null, pub);} (a null or empty peer value only writes the own public value), send
 * n bytes of pub; on the client's value call {@code s.dhGen(clientPub, pub)} (same private exponent,
 * now derives the session key); then {@code s.sChDec(...)} the request and {@code s.sChEnc(...)}
 * the answer.
 */
public class Otp {

    /** RFC 3526 group 14, 2048-bit MODP prime. */
    private static final BigInteger DH_P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
            + "C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D"
            + "670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9"
            + "DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger DH_G = BigInteger.valueOf(2);
    private static final int DH_SIZE = 256;

    private static final byte[] PBKDF2_SALT = "com.alnolia.otp/pin-key".getBytes(StandardCharsets.UTF_8);
    private static final int PBKDF2_ROUNDS = 4096;
    private static final String FILE_KEY_SEED = "com.alnolia.otp/file-key";

    private static final SecureRandom RANDOM = new SecureRandom();

    private BigInteger dhPrivate;
    private byte[] sessionKey;
    private byte[] sessionIv;

    /** SHA-1 of in[0..inLen) into out[0..20). Returns 20. */
    public int mrSha1Csum(byte[] in, int inLen, byte[] out) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(in, 0, inLen);
            byte[] digest = md.digest();
            System.arraycopy(digest, 0, out, 0, digest.length);
            return digest.length;
        } catch (Exception e) {
            return -1;
        }
    }

    /** PBKDF2-HMAC-SHA1 key and IV from the PIN. Returns 0. */
    public int deriveKey(char[] pin, byte[] key, byte[] iv) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec(pin, PBKDF2_SALT, PBKDF2_ROUNDS, (key.length + iv.length) * 8);
            byte[] derived = factory.generateSecret(spec).getEncoded();
            spec.clearPassword();
            split(derived, key, iv);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int deriveKey(String pin, byte[] key, byte[] iv) {
        return deriveKey(pin.toCharArray(), key, iv);
    }

    /** The key and IV of stored data written before PBKDF2: SHA-256 of the PIN. Returns 0. */
    public int deriveLegacyKey(String pin, byte[] key, byte[] iv) {
        try {
            split(sha256(pin.getBytes(StandardCharsets.UTF_8)), key, iv);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The key and IV of the app's own files. Returns 0. */
    public int getFileKey(byte[] key, byte[] iv) {
        try {
            split(sha256(FILE_KEY_SEED.getBytes(StandardCharsets.UTF_8)), key, iv);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** AES-CBC encrypts in[0..inLen) into out. Returns the cipher length, -1 on failure. */
    public int aesEnc(byte[] key, byte[] iv, byte[] in, int inLen, byte[] out) {
        return aes(Cipher.ENCRYPT_MODE, key, iv, in, inLen, out);
    }

    /** AES-CBC decrypts in[0..inLen) into out. Returns the plain length, -1 on failure (bad key). */
    public int aesDec(byte[] key, byte[] iv, byte[] in, int inLen, byte[] out) {
        return aes(Cipher.DECRYPT_MODE, key, iv, in, inLen, out);
    }

    /**
     * HOTP of the counter step under key: digits ASCII digits into out, followed by a 0 byte when out
     * has room. Returns the number of digits, -1 on failure.
     */
    public int getOtp(byte[] out, int digits, int step, byte[] key) {
        try {
            if (out.length < digits) {
                return -1;
            }
            byte[] counter = new byte[8];
            long value = step;
            for (int i = 7; i >= 0; i--) {
                counter[i] = (byte) value;
                value >>= 8;
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(counter);
            int offset = hash[hash.length - 1] & 0x0f;
            long binary = ((hash[offset] & 0x7f) << 24)
                    | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8)
                    | (hash[offset + 3] & 0xff);
            long code = binary % BigInteger.TEN.pow(digits).longValue();
            for (int i = digits - 1; i >= 0; i--) {
                out[i] = (byte) ('0' + (int) (code % 10));
                code /= 10;
            }
            if (out.length > digits) {
                out[digits] = 0;
            }
            return digits;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Writes this instance's DH public value (256 bytes) into out and, when peer holds the other
     * side's public value, derives the session key from it. Returns 256, -1 on failure.
     */
    public int dhGen(byte[] peer, byte[] out) {
        try {
            synchronized (this) {
                if (dhPrivate == null) {
                    dhPrivate = new BigInteger(512, RANDOM).setBit(511);
                }
                unsigned(DH_G.modPow(dhPrivate, DH_P), out);
                if (peer != null && peer.length > 0) {
                    byte[] shared = new byte[DH_SIZE];
                    unsigned(new BigInteger(1, peer).modPow(dhPrivate, DH_P), shared);
                    byte[] material = sha256(shared);
                    byte[] key = new byte[16];
                    byte[] iv = new byte[16];
                    split(material, key, iv);
                    sessionKey = key;
                    sessionIv = iv;
                }
            }
            return DH_SIZE;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Encrypts in[0..inLen) with the session key into out. Returns the cipher length, -1 on failure. */
    public int sChEnc(byte[] in, int inLen, byte[] out) {
        if (sessionKey == null) {
            return -1;
        }
        return aes(Cipher.ENCRYPT_MODE, sessionKey, sessionIv, in, inLen, out);
    }

    /** Decrypts in[0..inLen) with the session key into out. Returns the plain length, -1 on failure. */
    public int sChDec(byte[] in, int inLen, byte[] out) {
        if (sessionKey == null) {
            return -1;
        }
        return aes(Cipher.DECRYPT_MODE, sessionKey, sessionIv, in, inLen, out);
    }

    private static int aes(int mode, byte[] key, byte[] iv, byte[] in, int inLen, byte[] out) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] result = cipher.doFinal(in, 0, inLen);
            if (result.length > out.length) {
                return -1;
            }
            System.arraycopy(result, 0, out, 0, result.length);
            return result.length;
        } catch (Exception e) {
            return -1;
        }
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static void split(byte[] material, byte[] key, byte[] iv) {
        System.arraycopy(material, 0, key, 0, key.length);
        System.arraycopy(material, key.length, iv, 0, iv.length);
    }

    // value as DH_SIZE bytes unsigned big-endian, left-padded with zeros
    private static void unsigned(BigInteger value, byte[] out) {
        byte[] raw = value.toByteArray();
        int skip = raw.length > DH_SIZE ? raw.length - DH_SIZE : 0;
        int pad = DH_SIZE - (raw.length - skip);
        for (int i = 0; i < pad; i++) {
            out[i] = 0;
        }
        System.arraycopy(raw, skip, out, pad, raw.length - skip);
    }
}
