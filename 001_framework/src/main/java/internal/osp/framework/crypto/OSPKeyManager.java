package internal.osp.framework.crypto;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.schema.CFGOKeyStore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Manages the keys of a tenant key store: rolls them (the current keys
 * become the aged ones and new ones are generated), creates the tenant's
 * secret keys that are missing (taking them from a source key store when it
 * has them), and deletes aged keys. The caller saves the key store.
 */
public class OSPKeyManager {
    /**
     * What the key manager does.
     */
    public enum Command {
        ROLLKEYS,
        TRANSFERKEYS,
        DELETEROLLEDKEYS
    }

    /**
     * Which kinds of keys are handled.
     */
    public interface KeyManagerOptions {
        /**
         * Returns whether key pairs are left alone.
         *
         * @return <code>true</code> to leave them
         */
        boolean isNoKeyPairs();

        /**
         * Returns whether secret (symmetric) keys are left alone.
         *
         * @return <code>true</code> to leave them
         */
        boolean isNoSymKeys();
    }

    /**
     * A key store keys are taken from.
     */
    public interface SourceKeyStoreData {
        KeyStore getKeyStore();

        String getKeystorePath();

        PasswordHolder getStorePass();

        String getStoreType();

        String getProviderName();

        String getKeyAlias();

        PasswordHolder getKeyPass();
    }

    /**
     * Suffix of the alias of an aged key pair.
     */
    public static final String AGED_SUFFIX = "-aged";

    private static final String ENC_ALG = "AES";
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private final String m_tenantId;
    private final KeyStore m_keyStore;
    private final String m_keyStorePath;
    private final char[] m_keyPass;
    private final Collection<CFGOKeyStore.KeyStoreUse> m_uses;
    private final CommonLogger m_logger;
    private String m_alias;
    private KeyManagerOptions m_options;
    private SourceKeyStoreData m_source;

    /**
     * Constructor.
     *
     * @param tenantId     tenant identifier
     * @param keyStore     key store
     * @param keyStorePath path of the key store
     * @param keyPass      password of the keys (copied)
     * @param uses         uses of the key store
     * @param logger       logger
     * @throws GeneralSecurityException if the key store is not usable
     */
    public OSPKeyManager(String tenantId, KeyStore keyStore, String keyStorePath, PasswordHolder keyPass,
            Collection<CFGOKeyStore.KeyStoreUse> uses, CommonLogger logger) throws GeneralSecurityException {
        if (keyStore == null) {
            throw new KeyStoreException("No key store " + keyStorePath);
        }
        // Throws KeyStoreException if the key store was never loaded, so an unusable store fails
        // here rather than during a command.
        keyStore.size();
        m_tenantId = tenantId;
        m_keyStore = keyStore;
        m_keyStorePath = keyStorePath;
        // A missing holder or password becomes an empty array. The clone keeps this manager's
        // array apart from the one the holder returned.
        m_keyPass = keyPass == null || keyPass.getPassword() == null ? new char[0] : keyPass.getPassword().clone();
        // A copy, so later changes to the caller's collection do not change which secret keys are
        // handled.
        m_uses = new ArrayList<>(uses);
        m_logger = logger;
    }

    public void setAlias(String alias) {
        m_alias = alias;
    }

    public void setOptions(KeyManagerOptions options) {
        m_options = options;
    }

    public void setSourceKeyStoreData(SourceKeyStoreData source) {
        m_source = source;
    }

    private boolean doKeyPairs() {
        // Key pairs are handled only when an alias is set. Without one, every command skips them.
        return m_alias != null && (m_options == null || !m_options.isNoKeyPairs());
    }

    private boolean doSymKeys() {
        return m_options == null || !m_options.isNoSymKeys();
    }

    /**
     * Runs a command on the key store.
     *
     * @param command command
     * @throws GeneralSecurityException if a key cannot be handled
     * @throws IOException              never in this implementation (the
     *                                  caller writes the key store)
     * @throws IllegalArgumentException if a needed parameter is missing
     */
    public void execute(Command command) throws GeneralSecurityException, IOException {
        switch (command) {
            case ROLLKEYS:
                // The key pair is rolled first, so if it fails, the secret keys are not rolled
                // either.
                if (doKeyPairs()) {
                    rollKeyPair();
                }
                if (doSymKeys()) {
                    rollSecretKeys();
                }
                break;
            case TRANSFERKEYS:
                // Checked before the options, so a transfer without a source fails even when
                // secret keys are skipped.
                if (m_source == null) {
                    throw new IllegalArgumentException("No source key store for the key transfer.");
                }
                if (doSymKeys()) {
                    transferSecretKeys();
                }
                break;
            case DELETEROLLEDKEYS:
                // Only aged entries are deleted; the current keys always stay.
                if (doKeyPairs() && m_keyStore.containsAlias(m_alias + AGED_SUFFIX)) {
                    m_keyStore.deleteEntry(m_alias + AGED_SUFFIX);
                }
                if (doSymKeys()) {
                    for (Map.Entry<String, Integer> key : secretKeyAliases(true).entrySet()) {
                        if (m_keyStore.containsAlias(key.getKey())) {
                            m_keyStore.deleteEntry(key.getKey());
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + command);
        }
        // Logged only when the command ends without an exception.
        m_logger.logFine("Key store " + m_keyStorePath + ": " + command + " done.");
    }

    /* Key pairs */

    private void rollKeyPair() throws GeneralSecurityException {
        Key key = m_keyStore.getKey(m_alias, m_keyPass);
        Certificate[] chain = m_keyStore.getCertificateChain(m_alias);
        // The first certificate of the chain is taken as the key pair's own certificate.
        if (!(key instanceof PrivateKey) || chain == null || !(chain[0] instanceof X509Certificate)) {
            throw new IllegalArgumentException("No key pair " + m_alias + " in key store " + m_keyStorePath);
        }
        X509Certificate cert = (X509Certificate) chain[0];
        // The current pair is copied to the aged alias before it is replaced. An aged entry
        // already there is overwritten, so only one generation is kept.
        m_keyStore.setKeyEntry(m_alias + AGED_SUFFIX, key, m_keyPass, chain);
        PublicKey publicKey = cert.getPublicKey();
        // The size feeds the factory. For example, a 3072-bit RSA modulus gives 3072, and a P-256
        // curve gives field size 256, which becomes secp256r1. Other algorithms default to 2048.
        int keySize = publicKey instanceof RSAPublicKey ? ((RSAPublicKey) publicKey).getModulus().bitLength()
                : publicKey instanceof ECPublicKey ? ((ECPublicKey) publicKey).getParams().getCurve().getField().getFieldSize()
                : 2048;
        // Whole days between notBefore and notAfter, truncated and at least 1. For example, 365.5
        // days gives 365, and 12 hours gives 1.
        int validityDays = (int) Math.max(1L,
                (cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / DAY_MILLIS);
        SelfSignedKeyPairFactory factory = SelfSignedKeyPairFactory.getInstance();
        SelfSignedKeyPairFactory.KeyCertData created = factory.generateKeyPair(
                cert.getSubjectX500Principal().getName(), publicKey.getAlgorithm(), keySize, cert.getSigAlgName(),
                validityDays, usageBits(cert.getKeyUsage()), true);
        // The new entry's chain holds only the new self-signed certificate.
        m_keyStore.setKeyEntry(m_alias, created.getPrivateKey(), m_keyPass,
                new Certificate[] {created.getCertificate()});
    }

    /**
     * Null usage gives 0, so the factory adds no key usage extension. Index 8 (decipherOnly) maps
     * to bit 15. For example, usages 0 and 2 give 0x80 | 0x20 = 0xA0.
     */
    private static int usageBits(boolean[] usage) {
        int bits = 0;
        if (usage != null) {
            // X.509 bit i (0 = digitalSignature) maps to bit 7 - i of the first octet
            for (int i = 0; i < usage.length && i < 9; i++) {
                if (usage[i]) {
                    bits |= i < 8 ? 1 << (7 - i) : 1 << 15;
                }
            }
        }
        return bits;
    }

    /* Secret keys */

    /**
     * Returns the aliases of the tenant's secret keys of the key store's
     * uses, with their sizes.
     *
     * @param aged whether the aged keys' aliases are wanted
     * @return alias to key size in bits
     */
    private Map<String, Integer> secretKeyAliases(boolean aged) {
        // Insertion order matters: rollSecretKeys pairs current and aged aliases by position.
        Map<String, Integer> aliases = new java.util.LinkedHashMap<>();
        for (CFGOKeyStore.KeyStoreUse use : m_uses) {
            Object algorithm;
            Collection<? extends Integer> indexes;
            // Uses other than signing and encrypting have no secret keys.
            if (use == CFGOKeyStore.KeyStoreUse.SIGNING) {
                algorithm = HmacAlgorithm.HMAC_SHA_256;
                indexes = SymmetricKeyIdentifiers.SIGNING_INDEXES;
            } else if (use == CFGOKeyStore.KeyStoreUse.ENCRYPTING) {
                algorithm = ENC_ALG;
                indexes = SymmetricKeyIdentifiers.ENCRYPTION_INDEXES;
            } else {
                continue;
            }
            List<Integer> all = new ArrayList<>(indexes);
            // The reserved strongest index is always added after the configured indexes.
            all.add(use == CFGOKeyStore.KeyStoreUse.SIGNING ? SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_STRONGEST
                    : SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
            for (Integer index : all) {
                Integer size = SymmetricKeyIdentifiers.BIT_SIZES.get(index);
                if (size == null) {
                    // An index without a size takes the largest size among the use's configured
                    // indexes. Collections.max fails if that collection is empty or holds a null.
                    size = Collections.max(sizesOf(indexes));
                }
                // Every index must have an aged mapping, or unboxing the missing value throws
                // NullPointerException.
                int id = aged ? SymmetricKeyIdentifiers.RESERVED_TO_AGED.get(index) : index;
                aliases.put(OSPKeys.constructKeyAlias(algorithm, m_tenantId, id), size);
            }
        }
        return aliases;
    }

    private static Collection<Integer> sizesOf(Collection<? extends Integer> indexes) {
        Collection<Integer> sizes = new ArrayList<>();
        for (Integer index : indexes) {
            sizes.add(SymmetricKeyIdentifiers.BIT_SIZES.get(index));
        }
        return sizes;
    }

    private static SecretKey newSecretKey(String alias, int size) throws GeneralSecurityException {
        // The alias prefix picks the algorithm. HMAC is named after the size but never below
        // SHA-256: for example, 512 gives HmacSHA512, and 128 gives HmacSHA256 with a 128-bit key.
        String algorithm = alias.startsWith(ENC_ALG) ? ENC_ALG : "HmacSHA" + Math.max(256, size);
        KeyGenerator generator = KeyGenerator.getInstance(algorithm);
        generator.init(size);
        return generator.generateKey();
    }

    private void rollSecretKeys() throws GeneralSecurityException {
        List<String> current = new ArrayList<>(secretKeyAliases(false).keySet());
        List<String> aged = new ArrayList<>(secretKeyAliases(true).keySet());
        // All three lists come from the same ordered map, so position i refers to the same key in
        // each.
        List<Integer> sizes = new ArrayList<>(secretKeyAliases(false).values());
        for (int i = 0; i < current.size(); i++) {
            Key key = m_keyStore.containsAlias(current.get(i)) ? m_keyStore.getKey(current.get(i), m_keyPass) : null;
            // Only an existing secret key is aged. Otherwise the aged entry is left as it was, but
            // a new current key is still generated.
            if (key instanceof SecretKey) {
                m_keyStore.setEntry(aged.get(i), new KeyStore.SecretKeyEntry((SecretKey) key),
                        new KeyStore.PasswordProtection(m_keyPass));
            }
            m_keyStore.setEntry(current.get(i), new KeyStore.SecretKeyEntry(newSecretKey(current.get(i), sizes.get(i))),
                    new KeyStore.PasswordProtection(m_keyPass));
        }
    }

    private void transferSecretKeys() throws GeneralSecurityException {
        KeyStore source = m_source.getKeyStore();
        char[] sourcePass;
        try (PasswordHolder pass = m_source.getKeyPass()) {
            // The holder is closed when the try block ends, so its password is cloned first.
            // Without a source password, the target's key password is used.
            sourcePass = (pass == null || pass.getPassword() == null ? m_keyPass : pass.getPassword()).clone();
        }
        for (Map.Entry<String, Integer> entry : secretKeyAliases(false).entrySet()) {
            String alias = entry.getKey();
            if (m_keyStore.containsAlias(alias)) {
                // Keys already in the target are never replaced by a transfer.
                continue;
            }
            Key key = source != null && source.containsAlias(alias) ? source.getKey(alias, sourcePass) : null;
            // A missing source store, a missing alias or a non-secret entry all lead to a newly
            // generated key.
            SecretKey secret = key instanceof SecretKey ? (SecretKey) key : newSecretKey(alias, entry.getValue());
            m_keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(secret), new KeyStore.PasswordProtection(m_keyPass));
        }
        Arrays.fill(sourcePass, '\0');
    }
}
