/*
 * Registers a JCA provider named AndroidKeyStore whose KeyStore and AES KeyGenerator read and
 * write one static KEYS map. A key generated with a KeyGenParameterSpec can therefore be read back
 * by its alias through KeyStore.getInstance("AndroidKeyStore"). install() empties the map and
 * swaps in a fresh provider, and uninstall() removes it by name.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.security.keystore.KeyGenParameterSpec;
import java.io.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test-only stand-in for the platform's "AndroidKeyStore" provider, which Robolectric lacks: an
 * in-memory store of AES keys, filled by its KeyGenerator under the KeyGenParameterSpec's alias.
 */
public final class TestAndroidKeyStore extends Provider {
	/**
	 * Static and shared by every Store and Generator instance, so keys outlive any one KeyStore
	 * object. Only install() empties it, so a test that skips install() sees keys left by earlier
	 * tests.
	 */
	static final Map<String, Key> KEYS = new LinkedHashMap<>();

	private TestAndroidKeyStore() {
		super("AndroidKeyStore", "1.0", "test key store");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	static void install() {
		KEYS.clear();
		// Removing first matters because Security.addProvider returns -1 and keeps the old
		// provider when one with the same name is already registered.
		uninstall();
		Security.addProvider(new TestAndroidKeyStore());
	}

	static void uninstall() {
		Security.removeProvider("AndroidKeyStore");
	}

	public static final class Generator extends KeyGeneratorSpi {
		private String alias;

		protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
			// Any other spec type fails here with ClassCastException. The alias set here is where
			// engineGenerateKey files the key, so init with a spec must come before generateKey;
			// without it the key is stored under a null alias.
			alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
		}
		protected void engineInit(SecureRandom random) { }
		protected void engineInit(int keysize, SecureRandom random) { }
		protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(alias, key);
			return key;
		}
	}

	public static final class Store extends KeyStoreSpi {
		public Key engineGetKey(String a, char[] password) { return KEYS.get(a); }
		public Certificate[] engineGetCertificateChain(String a) { return null; }
		public Certificate engineGetCertificate(String a) { return null; }
		public Date engineGetCreationDate(String a) { return null; }
		public void engineSetKeyEntry(String a, Key key, char[] pw, Certificate[] chain) { KEYS.put(a, key); }
		/**
		 * Raw-byte key entries are dropped, so they never show up in KEYS or in the alias list.
		 */
		public void engineSetKeyEntry(String a, byte[] key, Certificate[] chain) { }
		public void engineSetCertificateEntry(String a, Certificate cert) { }
		public void engineDeleteEntry(String a) { KEYS.remove(a); }
		public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
		public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
		public int engineSize() { return KEYS.size(); }
		public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
		public boolean engineIsCertificateEntry(String a) { return false; }
		public String engineGetCertificateAlias(Certificate cert) { return null; }
		public void engineStore(OutputStream stream, char[] password) { }
		public void engineLoad(InputStream stream, char[] password) { }
	}
}
