package internal.osp.oidp.service.security.x509;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGSecurity;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public class X509Util {
    // static fields ///////////////////////////////////////////////////////////

    /**
     * Map of reason codes to short name
     */
    private static final Map<? extends Integer, ? extends String> CRL_CODE_TO_REASON = CollectionUtil.finalHashMap(
        new Map.Entry[] {
            CollectionUtil.newEntry(0, "unspecified"),
            CollectionUtil.newEntry(1, "keyCompromise"),
            CollectionUtil.newEntry(2, "cACompromise"),
            CollectionUtil.newEntry(3, "affiliationChanged"),
            CollectionUtil.newEntry(4, "superseded"),
            CollectionUtil.newEntry(5, "cessationOfOperation"),
            CollectionUtil.newEntry(6, "certificateHold"),
            /* 7 is not a valid reason for a reason code */
            CollectionUtil.newEntry(8, "removeFromCRL"),
            CollectionUtil.newEntry(9, "privilegeWithdrawn"),
            CollectionUtil.newEntry(10, "aACompromise"),
        });

    /**
     * Map of CRLReason codes
     */
    private static final Map<? extends CRLReason, ? extends Integer> CRL_REASON_TO_CODE = CollectionUtil.finalHashMap(
        new Map.Entry[] {
            CollectionUtil.newEntry(CRLReason.UNSPECIFIED, 0),
            CollectionUtil.newEntry(CRLReason.KEY_COMPROMISE, 1),
            CollectionUtil.newEntry(CRLReason.CA_COMPROMISE, 2),
            CollectionUtil.newEntry(CRLReason.AFFILIATION_CHANGED, 3),
            CollectionUtil.newEntry(CRLReason.SUPERSEDED, 4),
            CollectionUtil.newEntry(CRLReason.CESSATION_OF_OPERATION, 5),
            CollectionUtil.newEntry(CRLReason.CERTIFICATE_HOLD, 6),
            CollectionUtil.newEntry(CRLReason.UNUSED, 7),
            CollectionUtil.newEntry(CRLReason.REMOVE_FROM_CRL, 8),
            CollectionUtil.newEntry(CRLReason.PRIVILEGE_WITHDRAWN, 9),
            CollectionUtil.newEntry(CRLReason.AA_COMPROMISE, 10),
        });

    // fields //////////////////////////////////////////////////////////////////

    /**
     * Lock guarding the map of CRL caches.
     */
    private static final ReadWriteLock CACHE_LOCK = new ReadWriteLock();

    /**
     * CRL caches keyed by CRL cache id.
     */
    private static final Map<String, CRLCache> g_tenantToCRLCache = new HashMap<>();

    // methods /////////////////////////////////////////////////////////////////

    /**
     * Return a dynamic loggable reference matching this certificate.
     *
     * @param cert Certificate to describe.
     *
     * @return Loggable name.
     */
    public static HasLoggableName toLoggableName(final X509Certificate cert) {
        // The name is worked out each time it is read, not when this is created, so logging that
        // never asks for it costs nothing. A null certificate gives an empty string. The serial is
        // written in hex, so 255 shows as "ff".
        return new HasLoggableName() {
            @Override
            public String getLoggableName() {
                if (cert != null) {
                    StringBuilder logName = new StringBuilder();
                    logName.append("subject:").append(cert.getSubjectX500Principal().getName());
                    logName.append("#issuer:").append(cert.getIssuerX500Principal().getName());
                    logName.append("#serial:").append(cert.getSerialNumber().toString(16));
                    return logName.toString();
                }
                else {
                    return "";
                }
            }
        };
    }

    /**
     * Return a set of the certificate's distribution point(s) CRL(s) urls.
     *
     * @param cert Certificate whose distribution point(s) CRL(s) are requested.
     *
     * @return CRL distribution point URLs.
     *
     * @throws CertificateParsingException Error occurred extracting URLs
     */
    public static Collection<String> getCrlDistributionPoint(final X509Certificate cert) throws CertificateParsingException {
        try {
            // Track all the crl urls we find here!
            Collection<String> crlUrls = null;

            // Get the extension value for rld/crl dist points
            ASN1Primitive asn1CDPObj = getExtensionValue(cert, Extension.cRLDistributionPoints.getId());
            if (asn1CDPObj == null) {
                crlUrls = Collections.EMPTY_LIST;
            }
            else {
                // Decode the distribution points
                CRLDistPoint cdpExt = CRLDistPoint.getInstance(asn1CDPObj);
                DistributionPoint[] cdpList = cdpExt.getDistributionPoints();
                crlUrls = new ArrayList<String>(cdpList.length);

                for (DistributionPoint cdpItr : cdpList) {
                    // Only care about distribution points that have names
                    if (cdpItr.getDistributionPoint().getType() != DistributionPointName.FULL_NAME) {
                        continue;
                    }

                    // Read in the general name
                    ASN1Encodable gnObj = cdpItr.getDistributionPoint().getName();

                    for (GeneralName gnItr : GeneralNames.getInstance(gnObj).getNames()) {
                        // Decode the object (should be an asn1 string)
                        ASN1Primitive obj = gnItr.getName().toASN1Primitive();

                        // If the object is an ia5 string, then we should try
                        // to parse out the URL version of a value
                        if (gnItr.getTagNo() == GeneralName.uniformResourceIdentifier) {

                            // A URI general name is read as IA5 bytes. Only the first value is
                            // used, it is decoded as UTF-8, and it is then normalised through
                            // GenericURI before it is stored.
                            Vector<?> vectorOfStrings = getOctetValues(obj);
                            if (vectorOfStrings != null) {
                                // Grab the first value
                                byte[] bytes = (byte[]) CollectionUtil.getFirst(vectorOfStrings);
                                String url = StringUtil.toUTF8String(bytes);
                                crlUrls.add(new GenericURI(url).toString());
                            }
                        }

                        // If we have a directory name, create a new application
                        // specific
                        // extension string with all the values
                        else if (gnItr.getTagNo() == GeneralName.directoryName) {


                            Vector<?> vectorOfStrings = getOctetValues(obj);
                            StringBuilder directoryName = new StringBuilder();
                            for (int i = 0; vectorOfStrings != null && i < vectorOfStrings.size(); i += 2) {
                                if (i > 0) {
                                    directoryName.append(",");
                                }
                                // All items are conveniently added in pairs.
                                // Oid
                                // Value
                                directoryName.append(vectorOfStrings.get(i) + "=\"" + vectorOfStrings.get(i + 1) + "\"");
                            }

                            // The directory name is added URL encoded.
                            crlUrls.add(URLUtil.urlEncode(directoryName.toString()));
                        }
                    }
                }
            }

            return crlUrls;
        }

        catch (Exception e) {
            throw new CertificateParsingException(e.toString());
        }
    }

    /**
     * Get access information about ocsp
     *
     * @param certificate Certificate whose access information is read for ocsp.
     *
     * @return ocsp URLs.
     *
     * @throws CertificateParsingException Error determining ods info
     */
    public static Collection<String> getOCSPAccessInfo(final X509Certificate certificate) throws CertificateParsingException {
        try {
            // Get the extension value for authority information access
            ASN1Primitive asn1CDPObj = getExtensionValue(certificate, Extension.authorityInfoAccess.getId());
            // No AIA extension gives an empty list, not null. The same empty list is returned when
            // the decoded extension is null.
            if (asn1CDPObj == null) {
                return Collections.EMPTY_LIST;
            }

            Collection<String> ocspUrls = new ArrayList<String>(5);

            // Decode the access descriptions
            AuthorityInformationAccess aiaExt = AuthorityInformationAccess.getInstance(asn1CDPObj);
            if (aiaExt == null) {
                return Collections.EMPTY_LIST;
            }

            AccessDescription[] adList = aiaExt.getAccessDescriptions();
            for (AccessDescription adItr : adList) {
                // What type of access is this
                if (adItr.getAccessMethod().equals(X509ObjectIdentifiers.ocspAccessMethod)) {
                    // Isolate ocspLocation
                    DERIA5String ia5StringObj = (DERIA5String) adItr.getAccessLocation().getName();

                    if (ia5StringObj != null) {
                        ocspUrls.add(ia5StringObj.getString());
                    }
                }
            }

            return ocspUrls;
        }
        catch (Exception e) {
            throw new CertificateParsingException(e.toString());
        }
    }

    /**
     * Build extension value.
     *
     * @param certificate cert.
     * @param oid         oid.
     *
     * @return list of octet values.
     *
     * @throws IOException IOException.
     */
    private static ASN1Primitive getExtensionValue(final X509Certificate certificate, final String oid) throws IOException {

        // Grab the octet string for the extension
        byte[] bDerObj = certificate.getExtensionValue(oid);
        if (bDerObj == null) {
            return null;
        }

        // Decode the object into a reader
        ASN1OctetString obj = null;
        try (ASN1InputStream stream = new ASN1InputStream(new MemoryInputStream(bDerObj))) {

            // The cast assumes the outer object is an octet string. Any other encoding throws
            // ClassCastException, which public callers turn into CertificateParsingException.
            obj = (ASN1OctetString) stream.readObject();
        }

        // Create ASN1 object
        try (ASN1InputStream stream = new ASN1InputStream(new MemoryInputStream(obj.getOctets()))) {

            return stream.readObject();
        }
    }

    /**
     * Read in the octet values.
     *
     * @param value object.
     *
     * @return octet values.
     */
    private static Vector<?> getOctetValues(final ASN1Primitive value) {

        if (value == null) {
            return null;
        }

        // Is this a set?  They should be ...
        if ((value instanceof DERSequence) || (value instanceof DERSet)) {
            Vector<Object> vectorOfStrings = new Vector<Object>();
            Enumeration<?> iter = (value instanceof DERSequence) ? ((DERSequence) value).getObjects() : ((DERSet) value).getObjects();

            for (Object obj : Collections.list(iter)) {
                if (obj instanceof ASN1Encodable) {
                    // A child of an unsupported type returns null here, and addAll(null) throws
                    // NullPointerException. That exception ends the whole parse and is wrapped by
                    // the public callers.
                    vectorOfStrings.addAll(getOctetValues(((ASN1Encodable) obj).toASN1Primitive()));
                }
            }
            return vectorOfStrings;
        }

        // Object identifier
        if (value instanceof ASN1ObjectIdentifier) {
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) value;
            Vector<Object> vectorOfStrings = new Vector<Object>();
            vectorOfStrings.add(oid.getId());
            return vectorOfStrings;
        }

        // GET STRING DATA
        else if (value instanceof DERIA5String) {
            Vector<Object> vectorOfStrings = new Vector<Object>();
            vectorOfStrings.add(((DERIA5String) value).getOctets());
            return vectorOfStrings;
        }

        else if (value instanceof DERPrintableString) {
            Vector<Object> vectorOfStrings = new Vector<Object>();
            vectorOfStrings.add(((DERPrintableString) value).getString());
            return vectorOfStrings;
        }

        else if (value instanceof DERTaggedObject) {
            // Call again with the base object AFTER decoding it
            DERTaggedObject ato = (DERTaggedObject) value;
            // An implicit or empty tagged object is read as a raw octet string and decoded as
            // UTF-8, since its inner type cannot be known without the tag's meaning. An explicit
            // tag holds a full ASN.1 object and is decoded recursively.
            if ((ato.isExplicit() == false) || (ato.isEmpty() != false)) {
                byte[] bytes = ((DEROctetString) ato.getObject()).getOctets();
                Vector<Object> vectorOfStrings = new Vector<Object>();
                vectorOfStrings.add(StringUtil.toUTF8String(bytes));
                return vectorOfStrings;
            }
            return getOctetValues(ato.getObject());
        }

        else if (value instanceof DERT61String) {
            Vector<Object> vectorOfStrings = new Vector<Object>();
            vectorOfStrings.add(((DERT61String) value).getOctets());
            return vectorOfStrings;
        }

        // Unsupported type
        else {
            return null;
        }
    }

    /**
     * Return a description of the specified reason code.
     *
     * @param reasonCode Reason code.
     *
     * @return Description.
     *
     * @see CRLReason
     */
    public static String getReasonFromCRLCode(int reasonCode) {
        // Code 7 is absent from the table on purpose, so it and any out-of-range code such as 11
        // or -1 give "Unknown".
        String reason = CRL_CODE_TO_REASON.get(reasonCode);
        if (reason == null) {
            reason = "Unknown";
        }
        return reason;
    }

    /**
     * Return a description of the specified reason code.
     *
     * @param reasonType reason code.
     *
     * @return Description.
     *
     * @see CRLReason
     */
    public static String getReasonFromCRL(CRLReason reasonType) {
        // A reason missing from the map becomes -1, which has no name and so yields "Unknown".
        // UNUSED maps to 7, which the code table also leaves out, so it gives "Unknown" too.
        Integer reason = CRL_REASON_TO_CODE.get(reasonType);
        if (reason == null) {
            reason = -1;
        }

        return getReasonFromCRLCode(reason);
    }

    /**
     * Load a {@link X509CRL} from a specific file.
     *
     * @param crlFile CRL file location.
     *
     * @return Loaded {@link X509CRL}.
     *
     * @throws IOException              Error occurred.
     * @throws CertificateException     Error occurred.
     * @throws CRLException             Error occurred.
     * @throws NoSuchProviderException  Error occurred.
     */
    public static X509CRL loadCRL(File crlFile) throws IOException, CertificateException, CRLException, NoSuchProviderException {
        try (InputStream crlStream = new BufferedInputStream(new FileInputStream(crlFile))) {
            return loadCRL(crlStream);
        }
    }

    /**
     * Return a {@link X509CRL}
     *
     * @param inStream Stream to be used.
     *
     * @return {@link X509CRL}.
     *
     * @throws NoSuchProviderException Error occurred.
     * @throws CRLException            Error occurred.
     * @throws CertificateException    Error occurred.
     */
    public static X509CRL loadCRL(InputStream inStream) throws NoSuchProviderException, CRLException, CertificateException {
        // Create the certificate factory
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509CRL) cf.generateCRL(inStream);
    }

    /**
     * Create a new distribution point with the string.
     *
     * @param distributionPoint Distribution point.
     *
     * @return {@link DistributionPoint}.
     */
    public static DistributionPoint createDistributionPoint(final String distributionPoint) {
        GeneralName generalName = new GeneralName(GeneralName.uniformResourceIdentifier, distributionPoint);
        GeneralNames generalNames = new GeneralNames(generalName);
        DistributionPointName dpn = new DistributionPointName(DistributionPointName.FULL_NAME, generalNames);
        return new DistributionPoint(dpn, null, null);
    }

    /**
     * Returns an array of Certificate objects representing the certificate chain for the given alias
     *
     * @param alias    alias.
     * @param keyStore KeyStore
     *
     * @return An ordered array of the certificate chain for this entry (from the user's certificate to the top-level CA certificate), or null if the given alias does not exist or does not contain a
     * certificate chain.
     *
     * @throws KeyStoreException KeyStoreException.
     */
    public static X509Certificate[] getCertificates(final String alias, final KeyStore keyStore) throws KeyStoreException {

        if (keyStore == null) {
            return null;
        }

        X509Certificate[] certs;

        // Generate a certificate chain
        Certificate[] chain = keyStore.getCertificateChain(alias);
        // A trusted-certificate entry has no chain, so the single certificate is wrapped as a
        // one-element chain. The result is null when the store is null or the alias has neither a
        // chain nor a certificate.
        if (ArrayUtil.isEmpty(chain)) {
            // If the chain is empty, load the single certificate
            // For keystores with only one certificate  
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                return null;
            }
            chain = new Certificate[] {certificate};
        }

        certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; ++i) {
            // Every entry is cast to X509Certificate. A keystore holding other certificate types
            // throws ClassCastException here.
            certs[i] = (X509Certificate) chain[i];
        }
        return certs;
    }

    /**
     * Fetches entry for the specified X.500 Distinguished Name from the specified key store.
     *
     * @param dn       DN
     * @param keyStore Key Store
     *
     * @return Certificate
     *
     * @throws KeyStoreException On failure to load certificates from key store.
     */
    public static X509Certificate getCertForDN(String dn, final KeyStore keyStore) throws KeyStoreException {
        X500NameKey dnToFind = null;
        X509Certificate certificateForDN = null;

        if (keyStore == null) {
            return null;
        }

        // DNs are compared as parsed X500Name values rather than as strings. An unparsable DN
        // throws from the X500Name constructor before any alias is read.
        dnToFind = new X500NameKey(dn);

        for (String name : Collections.list(keyStore.aliases())) {
            // Generate a certificate chain
            Certificate[] certificateChain = keyStore.getCertificateChain(name);
            // If the chain is empty, load the single certificate
            // For keystores with the one certificate  
            Certificate certificate = null;
            if (ArrayUtil.isEmpty(certificateChain)) {
                certificate = keyStore.getCertificate(name);
                if (certificate == null) {
                    continue;
                }
                certificateChain = new Certificate[] {certificate};
            }
            else {
                // Only the first certificate of a chain, the entry's own certificate, is matched
                // against the subject DN. The first alias in enumeration order that matches wins.
                certificate = certificateChain[0];
            }

            if (certificate instanceof X509Certificate) {
                certificateForDN = (X509Certificate) certificate;
                if (dnToFind.equals(new X500NameKey(certificateForDN.getSubjectDN().getName()))) {
                    return certificateForDN;
                }
            }
        }

        return null;
    }

    /**
     * Return tenant CRL cache matching current X509 environment.
     *
     * @param x509Env X509 environment.
     *
     * @return CRL cache of specific type of entries.
     */
    private static CRLCache getTenantCRLCache(final X509Env x509Env) {
        // Uses double-checked locking. The common path takes only the read lock. A miss takes the
        // write lock and looks again, because another thread may have added the cache while this
        // one waited. This keeps one CRLCache per cache id, and the cache is built from the first
        // X509Env seen for that id.
        CRLCache crlCache;

        // Read lock to try directly.
        try (ReadWriteLock.LockState cacheLock = CACHE_LOCK.lockForRead()) {

            crlCache = g_tenantToCRLCache.get(x509Env.getCRLCacheId());
        }

        // Not found.  Write lock to create.
        if (crlCache == null) {
            try (ReadWriteLock.LockState cacheLock = CACHE_LOCK.lockForWrite()) {
                // Attempt to find a second time after waiting for lock.
                crlCache = g_tenantToCRLCache.get(x509Env.getCRLCacheId());
                // Still not found.  Add to map.
                if (crlCache == null) {
                    crlCache = new CRLCache(x509Env);
                    g_tenantToCRLCache.put(x509Env.getCRLCacheId(), crlCache);
                }
            }
        }

        return crlCache;
    }

    /**
     * Gathers the CRLs named by each certificate's distribution points through the CRL cache of
     * this environment. A certificate with no distribution points adds nothing and is not an
     * error, and an empty certificate list gives an empty collection.
     */
    private static Collection<? extends X509CRL> getCRLs(X509Env x509Env, X509Certificate[] certificateList, LogMessageBuilder responseMessages, int indentLevel)
            throws CertificateParsingException, CoreException {

        responseMessages.append(StringUtil.getSpaces(indentLevel)).append("Read CRLs for certificates:\n");
        Collection<X509CRL> x509CRLCol = new ArrayList<>();

        Collection<String> crlDistributionPointCol = null;
        Collection<String> ocspUrlsCol = null;

        for (final X509Certificate certItem : certificateList) {
            // Log the certificate subject.
            StringUtil.toStringTerse(responseMessages, "Certificate subject", certItem.getSubjectDN().getName(), indentLevel + 1);

            // A basic constraints value of -1 means the certificate is not a CA. Such a
            // certificate is looked up under the end-entity CRL attribute, and a CA under the
            // authority revocation list attribute.
            String crlAttributeName = certItem.getBasicConstraints() == -1
                ? "certificateRevocationList"
                : "authorityRevocationList";
            crlDistributionPointCol = getCrlDistributionPoint(certItem);
            if (CollectionUtil.isEmpty(crlDistributionPointCol) == false) {
                int total = 0;
                // The collection's size is taken before this certificate's points are read, so the
                // later comparison shows whether any of them added a CRL. For example, with 3 CRLs
                // already held and 2 defined points that both miss, the size stays 3, so the check
                // fails.
                int failed = x509CRLCol.size();
                for (String crlDPItem : crlDistributionPointCol) {
                    if (StringUtil.isDefined(crlDPItem)) {
                        // The cache is looked up again for each point rather than held outside the
                        // loop. The lookup is cheap after the first call because it then only
                        // takes the read lock.
                        X509CRL x509CRL = getTenantCRLCache(x509Env).get(crlDPItem, crlAttributeName, responseMessages, indentLevel + 2);
                        if (x509CRL != null) {
                            x509CRLCol.add(x509CRL);
                        }

                        ++total;
                    }
                }
                // Fail if none of the defined distribution points yielded a CRL.
                if ((total != 0) && (failed == x509CRLCol.size())) {
                    throw new CoreException(new LoggableMessage("Unable to load CRLs identified by certificate for " + certItem.getSubjectDN().getName(), Level.SEVERE));
                }
            }
        }

        return x509CRLCol;
    }

    /**
     * Builds and validates the certificate chain for the given certificate.
     * <p>
     * Note: the certificate store must contain the required certificates to construct the chain upto the Root Certificate
     * </p>
     *
     * @param x509Env           x509Env instance.
     * @param certificateList   certificate list.
     * @param trustedCertKeyStore trusted store.
     * @param certPathChecker   certPathChecker.
     * @param responseMessages  responseMessages to append messages onto.
     * @param indentLevel       indentLevel.
     *
     * @return true if certificate is valid.
     */
    public static boolean buildAndValidateCertPath(final X509Env x509Env,
                                                   final X509Certificate[] certificateList,
                                                   final KeyStore trustedCertKeyStore,
                                                   final PKIXCertPathChecker certPathChecker,
                                                   final LogMessageBuilder responseMessages,
                                                   final int indentLevel) {
        return buildAndValidateCertPath(x509Env, certificateList, trustedCertKeyStore, certPathChecker,
                                        null, responseMessages, indentLevel);
    }

    /**
     * Builds and validates the certificate chain for the given certificate.
     * <p>
     * Note: the certificate store must contain the required certificates to construct the chain upto the Root Certificate
     * </p>
     *
     * @param x509Env           x509Env instance.
     * @param certificateList   certificate list.
     * @param trustedCertKeyStore trusted store.
     * @param certPathChecker   certPathChecker.
     * @param responseMessages  responseMessages to append messages onto.
     * @param indentLevel       indentLevel.
     * @param provider          name of the provider to be used, if null default is used
     *
     * @return true if certificate is valid.
     */
    public static boolean buildAndValidateCertPath(final X509Env x509Env,
                                                   final X509Certificate[] certificateList,
                                                   final KeyStore trustedCertKeyStore,
                                                   final PKIXCertPathChecker certPathChecker,
                                                   final String provider,
                                                   final LogMessageBuilder responseMessages,
                                                   final int indentLevel) {
        boolean isCertificateValid = false;
        CertStore intermediateCertStore = null;
        CertPath certPath = null;

        // First, try building the chain.
        try {
            // Collect the CRLs of the certificates
            Collection<? extends X509CRL> crlColl = getCRLs(x509Env, certificateList, responseMessages, indentLevel);

            // Create CollectionStore containing all CRLs and certificates
            List<Object> certList = new ArrayList<>();
            certList.addAll(crlColl);
            // The CRLs and the certificates share one Collection store. The builder can find
            // intermediates here, and a checker can find CRLs through the same store.
            certList.addAll(Arrays.asList(certificateList));

            intermediateCertStore = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(certList));

            // X509CertSelector helps find certificates based on subject name, serial number,
            // validity period, key usage
            X509CertSelector target = new X509CertSelector();
            // Set Selector parameter on the subject certificate for which we are building the
            // path
            target.setCertificate(certificateList[0]);

            // Set PKIXBuilder parameters
            PKIXBuilderParameters params = new PKIXBuilderParameters(trustedCertKeyStore, target);

            // Add certStore to the parameters
            params.addCertStore(intermediateCertStore);

            // Uses the current date and time to build the default PKIXParameters,
            // by default, {@code RevocationEnabled} is set to {@code true}
            params.setDate(new Date());

            // To override default settings, CRL revocation checking is disabled
            params.setRevocationEnabled(false);

            // Build CertPath
            // Instantiate a CertPathBuilder object with the PKIX algorithm
            CertPathBuilder cpb;
            if (provider == null) {
                cpb = CertPathBuilder.getInstance("PKIX");
            }
            else {
                cpb = CertPathBuilder.getInstance("PKIX", provider);
            }
            PKIXCertPathBuilderResult pkixResult = (PKIXCertPathBuilderResult) cpb.build(params);
            certPath = pkixResult.getCertPath();
        }
        // Unable to build the chain
        catch (Throwable t) {
            if (x509Env.getLogger().isLoggableInfo()) {

                StackUtil.logThrowable("Error building certificate chain", t, x509Env.getLogger());
            }
        }

        // Secondly, process certificate validations
        try {
            // The certPath could not be build from the certificate chain, create it based on
            // generated certList
            if (certPath == null) {
                // Instantiate a CertificateFactory for X.509
                CertificateFactory certFactory;
                if (provider == null) {
                    certFactory = CertificateFactory.getInstance("X509");
                }
                else {
                    certFactory = CertificateFactory.getInstance("X509", provider);
                }
                // The given order is kept as it is. PKIX expects the target certificate first and
                // each following certificate to be the issuer of the one before it.
                certPath = certFactory.generateCertPath(Arrays.asList(certificateList));
            }

            // Set the PKIXParameters
            PKIXParameters validationParams = new PKIXParameters(trustedCertKeyStore);
            // Add certStore to the parameters
            validationParams.addCertStore(intermediateCertStore);

            // Set date to the the current one
            validationParams.setDate(new Date());

            // To override default settings, CRL revocation checking is disabled
            validationParams.setRevocationEnabled(false);

            // Add the custom checker
            validationParams.addCertPathChecker(certPathChecker);
            // Validate certificate

            // Instantiate a CertPathValidator object with the PKIX algorithm
            CertPathValidator cpv;
            if (provider == null) {
                cpv = CertPathValidator.getInstance("PKIX");
            }
            else {
                cpv = CertPathValidator.getInstance("PKIX", provider);
            }
            PKIXCertPathValidatorResult pkixResult = (PKIXCertPathValidatorResult) cpv.validate(certPath,
                    validationParams);
            TrustAnchor trustAnchor = pkixResult.getTrustAnchor();

            if (x509Env.getLogger().isLoggableInfo()) {
                x509Env.getLogger().logInfo("Certificate validated successfully with trust anchor " + trustAnchor);
            }

            isCertificateValid = true;
        }
        catch (Throwable t) {
            if (x509Env.getLogger().isLoggableInfo()) {
                StackUtil.logThrowable("Error processing certificate validations", t, x509Env.getLogger());
            }

            // Validation failed, return false in the response
            isCertificateValid = false;
        }

        return isCertificateValid;
    }

    /**
     * Find the alias of the certificate issued by the given DN, optionally matching the serial number.
     *
     * @param dn            DN
     * @param serialNumber  serialNumber
     * @param useSerial     useSerial
     * @param trustedCertKeyStore Key Store
     *
     * @return Certificate alias
     *
     * @throws KeyStoreException On failure to load certificates from key store.
     */
    public static String getAliasForX509Cert(String dn, BigInteger serialNumber, boolean useSerial, KeyStore trustedCertKeyStore) throws KeyStoreException {
        // Matches on the issuer DN, not the subject. When useSerial is set, the serial number must
        // also match. The result is null if no alias qualifies.
        String certificateAlias = null;
        X500NameKey dnToFind = null;
        X509Certificate certificateForDN = null;
        BigInteger certSerialNumber = null;

        dnToFind = new X500NameKey(dn);

        for (String name : Collections.list(trustedCertKeyStore.aliases())) {
            // Generate a certificate chain
            Certificate[] certificateChain = trustedCertKeyStore.getCertificateChain(name);
            // If the chain is empty, load the single certificate
            // For keystores with the one certificate  
            Certificate certificate = null;
            if (ArrayUtil.isEmpty(certificateChain)) {
                certificate = trustedCertKeyStore.getCertificate(name);
                if (certificate == null) {
                    continue;
                }
            }
            else {
                certificate = certificateChain[0];
            }

            if (certificate instanceof X509Certificate) {
                certificateForDN = (X509Certificate) certificate;
                certSerialNumber = certificateForDN.getSerialNumber();
                // The serial is checked before the DN, so entries with a different serial are
                // skipped without parsing their issuer.
                if (useSerial && (certSerialNumber.equals(serialNumber) == false)) {
                    continue;
                }
                if (dnToFind.equals(new X500NameKey(certificateForDN.getIssuerDN().getName()))) {
                    return name;
                }
            }
        }

        return certificateAlias;
    }

    /**
     * Reverse the format of the DN. Reads the DN as a set of comma separated name and values and formats the same set in reverse order. Returns the input DN if there is an error during this process.
     *
     * @param dn distinguished name
     *
     * @return reversed dn, the original if there is any error
     */
    public static String reverseDN(String dn) {
        LdapName ldapName;
        try {
            ldapName = new LdapName(dn);
        }
        catch (InvalidNameException ne) {
            return dn;
        }
        List<Rdn> rdns = new ArrayList<>(ldapName.size());
        // LdapName keeps its RDNs rightmost first. Copying them backwards and rendering the copy
        // therefore reverses the written order, so cn=a,o=b becomes o=b,cn=a. A DN that cannot be
        // parsed is returned unchanged.
        ListIterator<Rdn> i = ldapName.getRdns().listIterator(ldapName.getRdns().size());
        while (i.hasPrevious()) {
            rdns.add(i.previous());
        }
        return new LdapName(rdns).toString();
    }

    /**
     * Format the DN by writing its RDNs in reverse order, separated by commas. If {@code format} is true, a space follows each comma.
     *
     * <pre>
     * input: cn=user,ou=users,o=example
     * output: o=example,ou=users,cn=user
     * and format = true
     * output: o=example, ou=users, cn=user
     * </pre>
     *
     * @param dn     distinguished name
     * @param format format output
     *
     * @return formatted dn, the original if there is any error
     */
    public static String formatDN(String dn, boolean format) {
        LdapName ldapName;
        try {
            ldapName = new LdapName(dn);
        }
        catch (InvalidNameException ne) {
            return dn;
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        // Walks the RDN list from its last index down to the first. A comma goes between RDNs,
        // followed by a space when format is true. An empty DN gives an empty string.
        ListIterator<Rdn> i = ldapName.getRdns().listIterator(ldapName.getRdns().size());
        while (i.hasPrevious()) {
            if (!first) {
                builder.append(',');
                if (format) {
                    builder.append(' ');
                }
            }
            builder.append(i.previous().toString());
            first = false;
        }
        return builder.toString();
    }

    /**
     * Get NAAF client TLS parameters.
     *
     * @param authService    Authentication service.
     * @param servletRequest Servlet request.
     *
     * @return Client TLS parameters or null if no extra TLS parameters present in HTTP request..
     *
     * @throws CoreRequestException Invalid TLS parameters.
     */
    public static NaafClientTlsCertParams getNaafTlsClientCertParams(NIDPAuthenticationService authService, HttpServletRequest servletRequest) throws CoreRequestException {
        CFGSecurity cfgSecurity = authService.getConfigurationManager().getConfiguration().getSecurity();

        String subjectUsername = null;

        // Each client TLS header is accepted only when its name is enabled in the security
        // configuration. A header that is present but not enabled rejects the whole request rather
        // than being ignored.
        String headerName = "x-client-ssl-cert-subject_name";
        String headerValue = servletRequest.getHeader(headerName);
        if (StringUtil.isDefined(headerValue)) {
            if (cfgSecurity.isHttpCustomHeaderEnabled(headerName) == false) {
                throw new CoreRequestException("Header not allowed: " + headerName);
            } else {
                try {
                    LdapName ldapName = new LdapName(headerValue);
                    List<Rdn> rdnList = ldapName.getRdns();
                    // The last element of the RDN list is the leftmost RDN as written, so
                    // "CN=jdoe,O=Example" gives "jdoe".
                    Rdn lastRdn = rdnList.get(rdnList.size() - 1);
                    subjectUsername = lastRdn.getValue().toString();
                }
                catch (InvalidNameException ne) {
                    throw new CoreRequestException("Invalid '" + headerName + "' header value: " + headerValue);
                }
            }
        }

        headerName = "x-client-ssl-cert";
        String certificate = servletRequest.getHeader(headerName);
        if (StringUtil.isDefined(certificate)) {
            if (cfgSecurity.isHttpCustomHeaderEnabled(headerName) == false) {
                throw new CoreRequestException("Header not allowed: " + headerName);
            }
        }

        headerName = "x-client-ssl-cert-serialno";
        String serialNumber = servletRequest.getHeader(headerName);
        if (StringUtil.isDefined(serialNumber)) {
            if (cfgSecurity.isHttpCustomHeaderEnabled(headerName) == false) {
                throw new CoreRequestException("Header not allowed: " + headerName);
            }
        }

        // Null means none of the three values is present. Any single value is enough to build the
        // parameters.
        return ((StringUtil.isDefined(subjectUsername) == false) && StringUtil.isDefined(certificate) == false) && (StringUtil.isDefined(serialNumber) == false)
            ? null
            : new NaafClientTlsCertParams(subjectUsername, certificate, serialNumber);
    }

    /**
     * Definition of NAAF client TLS certificate parameters.
     */
    public static class NaafClientTlsCertParams implements HasBuildString {
        // Public methods ----------------------------------------------------------------------------------------------

        /**
         * Get subject username if configured in incoming NAAF Client TLS parameters.
         *
         * @return Subject username.
         */
        public String getUsername() {
            return m_username;
        }

        /**
         * Get certificate value if configured in incoming NAAF Client TLS parameters.
         *
         * @return Certificate.
         */
        public String getCertificate() {
            return m_certificate;
        }

        /**
         * Get certificate serial number if configured in incoming NAAF Client TLS parameters.
         *
         * @return Certificate serial number.
         */
        public String getSerialNumber() {
            return m_serialNumber;
        }

        // Object methods ----------------------------------------------------------------------------------------------

        @Override
        public StringBuilder buildString(StringBuilder stringBuilder, int indentLevel) {
            StringUtil.toStringSimpleClass(stringBuilder, this, indentLevel);
            StringUtil.toString(stringBuilder, "Username", getUsername(), indentLevel + 1);
            if (StringUtil.isDefined(getCertificate())) {
                stringBuilder.append(StringUtil.getSpaces(indentLevel + 1)).append("Certificate: ");
                // Only the first 32 characters of the certificate text go into the string form.
                // This keeps log output short, and the certificate itself is not dumped in full.
                StringUtil.toStringEllipsis(stringBuilder, getCertificate(), 32);
                stringBuilder.append('\n');
            }

            StringUtil.toString(stringBuilder, "Serial number", getSerialNumber(), indentLevel + 1);
            return stringBuilder;
        }

        @Override
        public final String toString() {
            return buildString(new StringBuilder(512), 0).toString();
        }

        // Private methods ---------------------------------------------------------------------------------------------

        /**
         * Construct.
         *
         * @param username       Username.
         * @param certificate    Certificate.
         * @param serialNumber   Serial number.
         */
        private NaafClientTlsCertParams(String username, String certificate, String serialNumber) {
            // Each value is passed through StringUtil.notEmpty before it is stored.
            m_username = StringUtil.notEmpty(username);
            m_certificate = StringUtil.notEmpty(certificate);
            m_serialNumber = StringUtil.notEmpty(serialNumber);
        }

        // Private fields ----------------------------------------------------------------------------------------------

        private final String m_username;
        private final String m_certificate;
        private final String m_serialNumber;
    }

    /**
     * Key for optimizing comparing X500Name objects.
     */
    private static class X500NameKey implements HasBuildString {

        /**
         * @param dn distinguished name
         */
        X500NameKey(String dn) {
            // The DN is parsed once when the key is built, so repeated comparisons in the alias
            // loops reuse the parsed form.
            m_name = new X500Name(dn);
        }

        @Override
        public int hashCode() {
            return m_name.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            // Only another X500NameKey can be equal. Comparing with a plain X500Name or a String
            // always gives false.
            if (other instanceof X500NameKey) {
                return m_name.equals(((X500NameKey) other).m_name);
            }
            else {
                return false;
            }
        }

        @Override
        public StringBuilder buildString(StringBuilder buffer, int indentLevel) {

            buffer.append(m_name.toString());
            return buffer;
        }

        @Override
        public final String toString() {
            return buildString(new StringBuilder(), 0).toString();
        }

        // member variables /////////////////////////////////////////////////////

        private X500Name m_name;
    }
}
