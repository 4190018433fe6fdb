// Stand-in for Android's "AndroidKeyStore" JCA provider: an in-memory KeyStore of SecretKeys and an
// AES KeyGenerator driven by KeyGenParameterSpec. Keys are plain SecretKeySpecs, usable by the JDK's Cipher.
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /** All keys, shared by every KeyStore instance (like the device-wide keystore). */
    static final Map<String, SecretKey> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for AndroidKeyStore");
        put("KeyStore." + NAME, KeyStoreImpl.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    /**
     * Adds the provider once. A provider of the same name loaded by another class loader (e.g. an
     * earlier Robolectric sandbox) is replaced, since it cannot see this loader's KeyGenParameterSpec.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present instanceof AndroidKeyStoreProvider) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new UnsupportedOperationException("only load(null) is supported");
        }
        /**
         * The key returned here gives up its raw bytes through getEncoded, whereas keys from
         * Android's keystore return null there and cannot be exported.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() {
            synchronized (KEYS) { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("only SecretKey entries are supported");
            KEYS.put(alias, (SecretKey) key);
        }
        /** Like the real provider, secret keys need no password (the default KeyStoreSpi demands one). */
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) throw new KeyStoreException("only SecretKeyEntry is supported");
            KEYS.put(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        /**
         * These certificate lookups throw in this stub, whereas Android's keystore answers null
         * for an alias that holds no certificate, such as a secret key entry.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }
        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("init with a KeyGenParameterSpec");
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("init with a KeyGenParameterSpec");
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialized");
            // When the spec leaves the key size unset (-1), this stub makes a 256-bit key, whereas
            // Android's keystore makes a 128-bit AES key; the spec's purposes, block modes and
            // paddings are not enforced here either.
            int bits = spec.getKeySize() == -1 ? 256 : spec.getKeySize();
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
