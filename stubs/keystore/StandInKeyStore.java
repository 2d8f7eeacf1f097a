/*
 * The three nested services share the static keys and specs maps, keyed by alias; install clears
 * both maps, so state from earlier runs in the same JVM is dropped.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's AndroidKeyStore (a device part Robolectric lacks): a JCA provider of
 * that name with an in-memory KeyStore, an AES KeyGenerator taking KeyGenParameterSpec and the
 * SecretKeyFactory that gives the KeyInfo of a key. Tests and runs insert it; the app never does.
 */
public final class StandInKeyStore extends Provider {
    static final Map<String, SecretKey> keys = new HashMap<>();
    static final Map<String, KeyGenParameterSpec> specs = new HashMap<>();

    public StandInKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("SecretKeyFactory.AES", Factory.class.getName());
    }

    /** Puts a fresh, empty key store first among the providers. */
    public static void install() {
        keys.clear();
        specs.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new StandInKeyStore(), 1);
    }

    public static void uninstall() {
        Security.removeProvider("AndroidKeyStore");
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * This stub always answers the current time, unlike AndroidKeyStore, which gives the date
         * the entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); specs.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * This stub silently does nothing, unlike AndroidKeyStore, which throws
         * UnsupportedOperationException because it cannot be written to a stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * This stub ignores the stream, unlike AndroidKeyStore, which accepts only a null stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("needs KeyGenParameterSpec"); }
        /**
         * A spec of another type fails here with ClassCastException, unlike AndroidKeyStore, which
         * throws InvalidAlgorithmParameterException.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException("needs KeyGenParameterSpec"); }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(bytes);
            // These keys are plain SecretKeySpec objects, so getEncoded gives the raw bytes,
            // unlike AndroidKeyStore keys, where it gives null; Factory relies on this to get the
            // key size.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            specs.put(spec.getKeystoreAlias(), spec);
            return key;
        }
    }

    public static final class Factory extends SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            for (Map.Entry<String, SecretKey> entry : keys.entrySet()) {
                if (entry.getValue() != key) continue;
                KeyGenParameterSpec s = specs.get(entry.getKey());
                // a key that needs authentication with no validity set needs it for every use: -1
                int validity = s.getUserAuthenticationValidityDurationSeconds() > 0 ? s.getUserAuthenticationValidityDurationSeconds() : -1;
                return new KeyInfo(entry.getKey(), false, 0, key.getEncoded().length * 8, null, null, null, s.getPurposes(),
                        s.getEncryptionPaddings(), s.getSignaturePaddings(), s.isDigestsSpecified() ? s.getDigests() : new String[0], s.getBlockModes(),
                        s.isUserAuthenticationRequired(), validity, s.getUserAuthenticationType(),
                        false, false, false, false, false, false, 0, -1);
            }
            throw new InvalidKeySpecException("not a key of this store");
        }

        @Override protected SecretKey engineGenerateSecret(KeySpec keySpec) { throw new UnsupportedOperationException(); }
        @Override protected SecretKey engineTranslateKey(SecretKey key) { return key; }
    }
}
