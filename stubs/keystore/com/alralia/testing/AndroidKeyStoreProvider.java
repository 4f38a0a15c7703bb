/*
 * AndroidKeyStoreProvider: a stand-in for the device's Android keystore, for tests. Robolectric has
 * no "AndroidKeyStore" provider; this plain java.security.Provider keeps AES keys in memory and
 * offers only what AppUtils.createFingerprintKey and AppUtils.initCipher call: KeyStore
 * "AndroidKeyStore" (load, getKey, containsAlias) and KeyGenerator "AES" (init with a
 * KeyGenParameterSpec, generateKey, which stores the key under the spec's alias).
 * It protects nothing. A test installs it: Security.addProvider(new AndroidKeyStoreProvider()).
 */
package com.alralia.testing;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
	/** The keys by alias, shared by every KeyStore of this provider, as on a device. */
	static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore (tests)");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}

	public static final class Store extends KeyStoreSpi {
		@Override public void engineLoad(InputStream in, char[] password) { }
		/**
		 * Keys come back as plain SecretKeySpec objects whose getEncoded gives the raw AES bytes,
		 * whereas the Android keystore hands out key handles whose material stays inside the
		 * keystore and whose getEncoded gives null.
		 */
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public int engineSize() { return KEYS.size(); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		@Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
	}

	public static final class AesGenerator extends KeyGeneratorSpi {
		private String alias;
		private int size = 128;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			// Only the alias and key size are read from the spec; purposes, block modes, paddings
			// and user-authentication requirements are ignored, whereas the Android keystore
			// records them and refuses uses they do not allow.
			KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
			alias = spec.getKeystoreAlias();
			if (spec.getKeySize() > 0) size = spec.getKeySize();
		}

		@Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
		@Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] raw = new byte[size / 8];
			new SecureRandom().nextBytes(raw);
			SecretKey key = new SecretKeySpec(raw, "AES");
			KEYS.put(alias, key);
			return key;
		}
	}
}
