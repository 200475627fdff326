// Stand-in for the device's key store provider ("AndroidKeyStore"), which a device installs before
// any app runs and Robolectric does not have. It holds its entries in memory, one store for the
// process as the device has one; it generates no keys (there is no "AndroidKeyStore"
// KeyPairGenerator), so KeyStoreHelper.createKey answers false as it does where generation fails.
// The test host installs it (com.pelnenix.bearing.robolectric.DeviceKeyStore); the app never names it.
package android.security.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
    }

    /** The store: KeyStoreHelper loads it, asks for, reads and deletes entries by alias. */
    public static final class Store extends KeyStoreSpi {

        private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

        /**
         * A stream or password is ignored here, while the device store throws for either.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The device's store is always there: nothing to read.
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.get(alias) instanceof KeyStore.PrivateKeyEntry;
        }

        /**
         * Always false here, while the device store reports trusted certificate entries.
         */
        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        // Not called by the app.

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // This throws, while the device store returns the key stored under the alias.
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
