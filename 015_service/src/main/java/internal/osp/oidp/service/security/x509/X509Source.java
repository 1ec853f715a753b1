/*
 * Exposes the fields of a presented X.509 certificate chain as a data source of string attributes.
 * A lookup passes an identifier carrying the certificates to getAttributesImpl. That method has
 * the shared X509Client process them, using the configured revalidation flag. It then derives each
 * distinguished name in four spellings, copies the other raw values, and joins issuer and serial
 * number. The results become single-valued attributes in a case-insensitive map, and a nested
 * schema types every attribute as a string and classifies most of them by identity type and
 * subtype.
 */
package internal.osp.oidp.service.security.x509;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPTenantLogger;
import internal.osp.oidp.configuration.datasource.x509.CFGX509DataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.source.DataSourceImpl;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataObjectImpl;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

public class X509Source extends DataSourceImpl<CFGX509DataSource> {

    /**
     * Sits between the base name and the suffix letters; for example, "subjectName" with the
     * spaces and reverse letters becomes "subjectName_sr".
     */
    private static final char SUFFIX_SEPARATOR = '_';

    /**
     * Suffix letters: 's' marks the form that putDN builds with formatDN(..., true), and 'r' marks
     * the form built from reverseDN; combined, they are always written 's' first, as in "_sr".
     */
    protected static final char SUFFIX_REVERSE = 'r';
    protected static final char SUFFIX_SPACES = 's';

    /**
     * Each name attribute has four derived forms whose names are built at class initialization;
     * these strings are the keys of the map that certToAttrs returns.
     */
    public static final String ATTR_SUBJECT_NAME = "subjectName";
    public static final String ATTR_SUBJECT_NAME_SPACES = makeSuffixedAttrName(ATTR_SUBJECT_NAME, SUFFIX_SPACES);
    public static final String ATTR_SUBJECT_NAME_REVERSED = makeSuffixedAttrName(ATTR_SUBJECT_NAME, SUFFIX_REVERSE);
    public static final String ATTR_SUBJECT_NAME_SPACES_REVERSED =
            makeSuffixedAttrName(ATTR_SUBJECT_NAME, SUFFIX_SPACES, SUFFIX_REVERSE);
    public static final String ATTR_DIRECTORY_NAME = "directoryName";
    public static final String ATTR_DIRECTORY_NAME_SPACES = makeSuffixedAttrName(ATTR_DIRECTORY_NAME, SUFFIX_SPACES);
    public static final String ATTR_DIRECTORY_NAME_REVERSED = makeSuffixedAttrName(ATTR_DIRECTORY_NAME, SUFFIX_REVERSE);
    public static final String ATTR_DIRECTORY_NAME_SPACES_REVERSED =
            makeSuffixedAttrName(ATTR_DIRECTORY_NAME, SUFFIX_SPACES, SUFFIX_REVERSE);
    public static final String ATTR_ISSUER_NAME = "issuerName";
    public static final String ATTR_ISSUER_NAME_SPACES = makeSuffixedAttrName(ATTR_ISSUER_NAME, SUFFIX_SPACES);
    public static final String ATTR_ISSUER_NAME_REVERSED = makeSuffixedAttrName(ATTR_ISSUER_NAME, SUFFIX_REVERSE);
    public static final String ATTR_ISSUER_NAME_SPACES_REVERSED =
            makeSuffixedAttrName(ATTR_ISSUER_NAME, SUFFIX_SPACES, SUFFIX_REVERSE);
    public static final String ATTR_SERIAL_NUMBER = "serialNumber";
    public static final String ATTR_ISSUER_SERIAL = "issuerSerialNumber";
    public static final String ATTR_ISSUER_SERIAL_SPACES = makeSuffixedAttrName(ATTR_ISSUER_SERIAL, SUFFIX_SPACES);
    public static final String ATTR_ISSUER_SERIAL_REVERSED = makeSuffixedAttrName(ATTR_ISSUER_SERIAL, SUFFIX_REVERSE);
    public static final String ATTR_ISSUER_SERIAL_SPACES_REVERSED =
            makeSuffixedAttrName(ATTR_ISSUER_SERIAL, SUFFIX_SPACES, SUFFIX_REVERSE);
    public static final String ATTR_SUBJECT_EMAIL = "subjectEmail";
    public static final String ATTR_RFC822_NAME = "rfc822Name";
    public static final String ATTR_OTHER_NAME = "otherName";
    public static final String ATTR_MS_UPN = "msUPN";
    public static final String ATTR_PIV_FASC_N = "pivFASC-N";


    /**
     * Every attribute name this source can return; certToAttrs also walks this list to copy raw
     * client values, so a raw key not listed here is never copied.
     */
    private static final Collection<? extends String> NATIVE_ATTR_NAMES =
            CollectionUtil.finalCollection(
                    ATTR_SUBJECT_NAME, ATTR_SUBJECT_NAME_SPACES, ATTR_SUBJECT_NAME_REVERSED,
                    ATTR_SUBJECT_NAME_SPACES_REVERSED, ATTR_DIRECTORY_NAME, ATTR_DIRECTORY_NAME_SPACES,
                    ATTR_DIRECTORY_NAME_REVERSED, ATTR_DIRECTORY_NAME_SPACES_REVERSED,
                    ATTR_ISSUER_NAME, ATTR_ISSUER_NAME_SPACES, ATTR_ISSUER_NAME_REVERSED,
                    ATTR_ISSUER_NAME_SPACES_REVERSED, ATTR_SERIAL_NUMBER, ATTR_ISSUER_SERIAL,
                    ATTR_ISSUER_SERIAL_SPACES, ATTR_ISSUER_SERIAL_REVERSED,
                    ATTR_ISSUER_SERIAL_SPACES_REVERSED, ATTR_SUBJECT_EMAIL, ATTR_RFC822_NAME,
                    ATTR_OTHER_NAME, ATTR_MS_UPN, ATTR_PIV_FASC_N);


    /**
     * Classifier per attribute: a type, a subtype and, for most entries, a number running 1 to 6
     * for usernames, 1 to 2 for e-mail and 1 to 4 for locators; names absent here (issuer forms,
     * issuer serial, pivFASC-N) get a null classifier from the schema.
     */
    private static final Map<? extends String, ? extends IdentityDataClassifier> IDENTITY_CLASSIFICATION =
            CollectionUtil.finalHashMap(
                    CollectionUtil.newEntry(ATTR_SUBJECT_NAME, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME, 1)),
                    CollectionUtil.newEntry(ATTR_SUBJECT_NAME_SPACES, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME, 2)),
                    CollectionUtil.newEntry(ATTR_SUBJECT_NAME_REVERSED, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME, 3)),
                    CollectionUtil.newEntry(ATTR_SUBJECT_NAME_SPACES_REVERSED, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME, 4)),
                    CollectionUtil.newEntry(ATTR_MS_UPN, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME, 5)),
                    CollectionUtil.newEntry(ATTR_OTHER_NAME, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME, 6)),
                    CollectionUtil.newEntry(ATTR_SERIAL_NUMBER, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.GUID)),
                    CollectionUtil.newEntry(ATTR_RFC822_NAME, new IdentityDataClassifier(IdentityDataType.CONTACT, IdentityDataSubtype.EMAIL, 1)),
                    CollectionUtil.newEntry(ATTR_SUBJECT_EMAIL, new IdentityDataClassifier(IdentityDataType.CONTACT, IdentityDataSubtype.EMAIL, 2)),
                    CollectionUtil.newEntry(ATTR_DIRECTORY_NAME, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.LOCATOR, 1)),
                    CollectionUtil.newEntry(ATTR_DIRECTORY_NAME_SPACES, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.LOCATOR, 2)),
                    CollectionUtil.newEntry(ATTR_DIRECTORY_NAME_REVERSED, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.LOCATOR, 3)),
                    CollectionUtil.newEntry(ATTR_DIRECTORY_NAME_SPACES_REVERSED, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.LOCATOR, 4)));


    /**
     * The four subject-name spellings, reported as the principal's naming attributes.
     */
    private static final Collection<? extends String> NAMING_ATTRS = CollectionUtil.finalCollection(
            ATTR_SUBJECT_NAME, ATTR_SUBJECT_NAME_SPACES,
            ATTR_SUBJECT_NAME_REVERSED, ATTR_SUBJECT_NAME_SPACES_REVERSED);


    /**
     * Both are created once in the constructor and shared by every lookup on this source.
     */
    private final X509Client        m_client;
    private final IdentitySchema    m_identitySchema;


    public X509Source(final CFGX509DataSource config,
                      final NIDPAuthenticationService service,
                      final Properties cryptoOpts) throws CoreException {
        super(config, service, cryptoOpts);

        // Any failure building the client or schema, including runtime exceptions and errors, is
        // rethrown as CoreException, so callers see one checked type.
        try {
            m_client = new X509Client(getService(), getConfig().getRevocationChecking());
            m_identitySchema = new X509Schema();
        }
        catch (Throwable thr) {
            throw new CoreException(thr);
        }
    }


    /**
     * Appends the separator, then each letter in the order given; with an empty array the bare
     * name is returned, which lets ATTR_NAME_FORMS use an empty array for the plain form. Example:
     * ("issuerSerialNumber", 's') gives "issuerSerialNumber_s".
     */
    protected static String makeSuffixedAttrName(final String attrName, final char... suffix) {
        final StringBuilder sb = new StringBuilder(attrName);
        if (!ArrayUtil.isEmpty(suffix)) {
            sb.append(SUFFIX_SEPARATOR);
            for (final char ch : suffix) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }


    protected OSPTenantLogger getLogger() {
        return getService().getLogging();
    }

    protected X509Client getClient() {
        return m_client;
    }

    public static Collection<? extends String> getNativeAttrNames() {
        return NATIVE_ATTR_NAMES;
    }

    /**
     * The serial number serves as the principal's unique id, in line with its GUID classification.
     */
    @Override
    public String getPrincipalGuidAttrName() {
        return ATTR_SERIAL_NUMBER;
    }

    @Override
    public Collection<? extends String> getPrincipalNamingAttrNames() {
        return NAMING_ATTRS;
    }

    /**
     * The store is identified by this data source's own id.
     */
    @Override
    public String getStoreIdentifier() throws CoreExceptionWithOutcome {
        return getId();
    }


    @Override
    protected IdentitySchema getNativeIdentitySchema() {
        return m_identitySchema;
    }

    /**
     * Builds the data object from the identifier's certificates, returning every derived attribute
     * as a one-value collection.
     */
    @Override
    protected DataObject getAttributesImpl(final DataSourceContext ctx,
                                           final ObjectIdentifier identifier,
                                           final Collection<? extends String> nativeAttrNames) throws CoreException {

        // Only identifiers carrying certificates can be resolved; anything else, including null,
        // fails with a severe message naming the class received.
        if (!(identifier instanceof X509ObjectIdentifier)) {
            throw new CoreException(new LoggableMessage(
                    "Invalid object identifier. Got " +
                    ((identifier == null) ? "null" : identifier.getClass().getName()), Level.SEVERE));
        }

        final Map<? extends String, ? extends String> stringAttrs = certToAttrs(((X509ObjectIdentifier)identifier).getCerts());
        final Map<? extends String, Collection<? extends String>> attrs;

        // An empty result from the client yields a data object with no attributes rather than an
        // error.
        if (stringAttrs.isEmpty()) {
            attrs = Collections.emptyMap();
        }
        else {

            // Keys compare without regard to case, so names differing only in case would share one
            // entry; each value is wrapped as a one-element collection because the data object
            // holds collections per attribute.
            final TreeMap<String, Collection<? extends String>> collectedAttrs =
                    new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);

            for (final Map.Entry<? extends String, ? extends String> attrEntry : stringAttrs.entrySet()) {
                collectedAttrs.put(attrEntry.getKey(), Collections.singleton(attrEntry.getValue()));
            }
            attrs = collectedAttrs;
        }

        // The case-sensitivity flag is passed on separately from the map's own case-insensitive
        // ordering.
        return new DataObjectImpl(identifier, attrs, areAttributeNamesCaseSensitive());
    }


    /**
     * The order of steps matters: putDN writes the formatted DN forms first, and putValue then
     * skips any name already present, so a raw DN never replaces its formatted form.
     * putIssuerSerial runs last because it reads the issuer forms and serial written before it.
     */
    private Map<? extends String, ? extends String> certToAttrs(final X509Certificate[] certs)
            throws CoreException {

        // The client does the certificate processing, plus revalidation when configured; its
        // failures propagate as CoreException.
        final Map<? extends String, ? extends String> rawValues = getClient().processX509Data(certs, getConfig().isRevalidateClientCerts());

        if (rawValues.isEmpty()) {
            return Collections.emptyMap();
        }

        final HashMap<String, String> values = new HashMap<>();

        putDN(values, ATTR_SUBJECT_NAME, rawValues, "subjectName");
        putDN(values, ATTR_ISSUER_NAME, rawValues, "issuerName");
        putDN(values, ATTR_DIRECTORY_NAME, rawValues, "directoryName");

        // Copies each remaining raw value whose key is a native name, such as serialNumber,
        // subjectEmail or msUPN.
        for (final String attrName : getNativeAttrNames()) {
            putValue(values, attrName, rawValues, attrName);
        }

        putIssuerSerial(values);

        // The result is read-only, so callers cannot alter the derived attributes.
        return Collections.unmodifiableMap(values);
    }


    /**
     * When the raw DN is defined, writes four entries (name, name_s, name_r, name_sr); otherwise
     * it writes nothing, so within certToAttrs either all four forms exist or none does. Example:
     * "issuerName" yields issuerName, issuerName_s, issuerName_r and issuerName_sr.
     */
    protected void putDN(final Map<String, String> attrs,
                         final String attrName,
                         final Map<? extends String, ? extends String> rawData,
                         final String dataKey) {

        final String dn = rawData.get(dataKey);

        if (StringUtil.isDefined(dn)) {
            attrs.put(attrName, X509Util.formatDN(dn, false));
            attrs.put(makeSuffixedAttrName(attrName, SUFFIX_SPACES), X509Util.formatDN(dn, true));

            attrs.put(makeSuffixedAttrName(attrName, SUFFIX_REVERSE),
                    X509Util.formatDN(X509Util.reverseDN(dn), false));

            attrs.put(makeSuffixedAttrName(attrName, SUFFIX_SPACES, SUFFIX_REVERSE),
                    X509Util.formatDN(X509Util.reverseDN(dn), true));
        }
    }

    /**
     * The four suffix combinations, using the same letters and order as putDN; the empty array
     * stands for the unsuffixed name.
     */
    private static final char[][] ATTR_NAME_FORMS = { new char[0], { SUFFIX_SPACES }, { SUFFIX_REVERSE },
        { SUFFIX_SPACES, SUFFIX_REVERSE } };


    /**
     * Requires both the issuer DN and the serial, and adds nothing otherwise. For each form it
     * joins the matching issuer spelling and the serial with '$'; for example, serial "123" and
     * issuerName_r value R give issuerSerialNumber_r = "R$123". It relies on putDN having written
     * all four issuer forms whenever issuerName exists.
     */
    protected void putIssuerSerial(final Map<String, String> values) {
        if (values.containsKey(ATTR_ISSUER_NAME) && values.containsKey(ATTR_SERIAL_NUMBER)) {
            final String serial = values.get(ATTR_SERIAL_NUMBER);
            for (final char[] suffix : ATTR_NAME_FORMS) {
                final String issuer = values.get(makeSuffixedAttrName(ATTR_ISSUER_NAME, suffix));
                values.put(makeSuffixedAttrName(ATTR_ISSUER_SERIAL, suffix), (issuer + '$' + serial));
            }
        }
    }


    /**
     * Stores the value under dataKey only when the raw value is defined and attrName is not yet
     * present; certToAttrs passes the same string for both, so the value lands under its own
     * native name.
     */
    protected void putValue(final Map<String, String> attrs,
                            final String attrName,
                            final Map<? extends String, ? extends String> rawData,
                            final String dataKey) {
        final String value = rawData.get(dataKey);
        if (StringUtil.isDefined(value) && !attrs.containsKey(attrName)) {
            attrs.put(dataKey, value);
        }
    }



    /**
     * Fixed schema over the attribute set: every value is typed as a string, and no numeric
     * converters are offered.
     */
    private static class X509Schema implements IdentitySchema {

        private final Map<? extends IdentityDataClassifier, ? extends Collection<? extends String>> m_byClassifier;



        X509Schema() {
            // Inverts the classification map once, so getAttributes can find every name that
            // shares a classifier.
            m_byClassifier = AttributesUtil.createClassifierToNameMap(IDENTITY_CLASSIFICATION);
        }



        @Override
        public EvaluationSchema.ValueType getValueType(final String attrName) {
            return EvaluationSchema.ValueType.STRING;
        }

        @Override
        public ValueConverter<Long> getNumberConverter(final String attrName) {
            // Returns null, since every attribute is a string and none needs numeric conversion.
            return null;
        }

        @Override
        public ValueConverter<BigInteger> getBigIntegerConverter(final String attrName) {
            return null;
        }

        @Override
        public IdentityDataClassifier getClassifier(final String attrName) {
            return IDENTITY_CLASSIFICATION.get(attrName);
        }

        @Override
        public Collection<? extends String> getAttributes(final IdentityDataClassifier classifier) {
            // An unknown classifier yields an empty collection rather than null.
            return CollectionUtil.emptyIfNull(m_byClassifier.get(classifier));
        }
    }
}
