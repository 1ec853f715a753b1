package internal.osp.oidp.service.protocol.provider.metadata;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSigParameters;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The {@link Descriptor} class contains the components that are
 * common to all metadata subclasses.
 */

public abstract class Descriptor
extends XMLSignable
{
    /**
     * Required by both constructors, which throw IllegalArgumentException on null, so getService()
     * never returns null once construction succeeds.
     */
    private final NIDPAuthenticationService m_service;
    private       String                    m_providerID;
    private       String                    m_succinctID;
    /**
     * Assigned at construction, so every new descriptor has a self-reference ID before it is
     * signed or serialized; setSigningReferenceId may replace it, including with null.
     */
    private       String                    m_signingReferenceId         = RandomUtil.generateId(false);
    private       String                    m_cacheDuration;
    /**
     * Milliseconds since the epoch; zero means no expiry, and isValid treats it as never expiring.
     */
    private       long                      m_validUntil;
    private       byte[]                    m_sourceMetadata;
    private       byte[]                    m_succinctIdOctets;

    /**
     * Constructor.
     *
     * @param name Element name.
     * @param ns XML namespace. May be null.
     * @param service The service.
     * @param properties Properties passed to the base class.
     */

    protected Descriptor(final String name, final Namespace ns, final NIDPAuthenticationService service, final Properties properties)
    {
        super(name, ns, properties);
        if (service == null) {
            throw new IllegalArgumentException("Service may not be null");
        }
        m_service = service;
    }

    /**
     * De-serializing constructor.
     *
     * @param element The DOM element that contains the descriptor.
     * @param service The service.
     * @param properties Properties passed to the base class.
     */

    protected Descriptor(final Element element, final NIDPAuthenticationService service, final Properties properties)
    {
        super(element, properties);
        if (service == null) {
            throw new IllegalArgumentException("Service may not be null");
        }
        m_service = service;
        // Reads validUntil before the ID check so the expiry is known even for elements without an
        // ID attribute.
        setValidUntil(getDateAttributeNS(element, Namespace.NULL, MetadataConstants.ATTR_VALID_UNTIL));

        // Registers the element as a reference target only when it carries a non-empty ID, so a
        // signature reference such as "#abc" can resolve to it during verification.
        if (StringUtil.isDefined(element.getAttribute(getIDAttributeName()))) {
            registerResolverElement(element, getIDAttributeName());
        }
    }

    /**
     * Returns the authentication service associated with this element.
     *
     * @return The service.
     */

    protected NIDPAuthenticationService getService()
    {
        return m_service;
    }

    /**
     * Returns the name of the ID attribute of this element.
     *
     * @return The ID attribute name.
     */

    protected String getIDAttributeName()
    {
        return "ID";
    }

    /**
     * Checks the validity of this descriptor.
     *
     * @return True if this descriptor is currently valid;
     * false otherwise.
     */

    public boolean isValid()
    {
        // Zero is the "no expiry set" sentinel, not the epoch, so it must be checked before
        // comparing with the clock.
        if (m_validUntil == 0) {
            return true;
        }
        final long current = System.currentTimeMillis();
        // Strictly greater: a descriptor is still valid at the exact millisecond of validUntil.
        if (current > m_validUntil) {
            return false;
        }
        return true;
    }

    /**
     * Returns the name of the provider that exposed this metadata.
     *
     * @return The self-reported name of the provider that exposed this
     * metadata.
     */

    public String getProviderID()
    {
        return m_providerID;
    }

    /**
     * Returns the succinct ID, which is a string representation of the
     * SHA-1 digest of the provider ID.
     *
     * @return The succinct ID for the provider.
     * @see #getSuccinctIdOctets()
     */

    public String getSuccinctID()
    {
        return m_succinctID;
    }

    /**
     * Returns the succinct ID, which is a byte sequence representing the
     * SHA-1 digest of the provider ID.
     *
     * @return The succinct ID for the provider.
     * @see #getSuccinctID()
     */

    public byte[] getSuccinctIdOctets()
    {
        return m_succinctIdOctets;
    }

    /**
     * Stores a provider ID (the provider's entity ID).
     *
     * @param providerId Provider ID
     */

    protected void setPID(final String providerId)
    {
        setProviderID(providerId);
    }

    /**
     * Sets the provider ID.
     *
     * @param providerID The provider ID
     */

    protected void setProviderID(final String providerID)
    {
        // A null or empty ID is ignored, leaving any earlier provider ID and succinct ID in place
        // rather than clearing them.
        if (!StringUtil.isDefined(providerID)) {
            return;
        }
        m_providerID = providerID;
        try {
            // The succinct ID is the SHA digest of the UTF-8 bytes of the provider ID, so equal
            // IDs always give equal succinct IDs; SHA-1 yields 20 bytes, shown as 40 hex
            // characters.
            m_succinctIdOctets = HashDigests.digest(StringUtil.toUTF8Bytes(getProviderID()), HashAlgorithm.SHA);
            m_succinctID = HexUtil.bytesToHex(getSuccinctIdOctets());
        } catch (final NoSuchAlgorithmException e) {
            // On failure the provider ID is already stored but the succinct fields keep their
            // earlier values, possibly null; the error is recorded, not thrown.
            getConstructionMessages().addConstructionMessage(e);
        }
    }

    /**
     * Stores the date after which the metadata expires.
     *
     * @param date Valid until this date/time.
     */

    public void setValidUntil(final long date)
    {
        m_validUntil = date;
    }

    /**
     * Returns the date after which the metadata expires.
     *
     * @return The date/time after which the metadata is no longer valid.
     */

    public long getValidUntil()
    {
        return m_validUntil;
    }

    /**
     * Returns the source metadata from which this descriptor was
     * generated.  The metadata may be provided in any format appropriate to
     * the descriptor subclass.
     *
     * @return The source metadata from which this descriptor was
     * generated.
     */

    public byte[] getSourceMetadata()
    {
        return m_sourceMetadata;
    }

    /**
     * Saves the source metadata from which this descriptor was
     * generated.  The metadata may be provided in any format appropriate to
     * the descriptor subclass.
     *
     * @param sourceMetadata The source metadata from which this
     * descriptor was generated.
     */

    public void setSourceMetadata(final byte[] sourceMetadata)
    {
        m_sourceMetadata = sourceMetadata;
    }

    /**
     * Returns a URI suitable for self-reference from signable metadata.
     *
     * @return A URI for self-reference (to facilitate signatures).
     */

    protected String getSigningReferenceURI()
    {
        // Gives "#" plus the ID for a same-document reference, or an empty URI when the ID was set
        // to null.
        if (m_signingReferenceId != null) {
            return "#" + m_signingReferenceId;
        }
        return "";
    }

    /**
     * Returns an identifier compatible with self-referencing requirements.
     *
     * @return The identifier.
     */

    protected String getSigningReferenceId()
    {
        return m_signingReferenceId;
    }

    /**
     * Sets a new signing reference ID.
     *
     * @param referenceId A new signing reference ID.
     */

    public void setSigningReferenceId(final String referenceId)
    {
        m_signingReferenceId = referenceId;
    }

    /**
     * Returns the cache duration designation for this element.
     *
     * @return The cache duration designation. May be null.
     */

    protected String getCacheDuration()
    {
        return m_cacheDuration;
    }

    /**
     * Sets the cache duration designation for this element.
     *
     * @param cacheDuration The cache duration designation. May be null.
     */

    protected void setCacheDuration(final String cacheDuration)
    {
        m_cacheDuration = cacheDuration;
    }

    /**
     * Appends a signature element to this element's root. The caller is
     * responsible for positioning the signature element if other elements
     * require it.
     *
     * @param signature Signature element.
     */

    protected void appendSignatureElement(final Element signature)
    {
        getRoot().appendChild(signature);
    }

    /**
     * Creates an element representing this object.
     *
     * @return The element.
     */

    @Override
    public Element createElement(final Document document)
    {
        final Element e = super.createElement(document);
        // The written ID equals the signing reference ID, which is what the "#id" reference URI
        // from getSigningReferenceURI points at.
        XMLUtil.setAttributeNS(e, Namespace.NULL, getIDAttributeName(), getSigningReferenceId());
        XMLUtil.setAttributeNS(e, Namespace.NULL, MetadataConstants.ATTR_VALID_UNTIL, XMLUtil.xmlEncodeDate(getValidUntil(), 0L));
        XMLUtil.setAttributeNS(e, Namespace.NULL, MetadataConstants.ATTR_CACHE_DURATION, getCacheDuration());
        return e;
    }

    /**
     * Signs the entity metadata with the tenant's signing key. Errors are
     * logged and not thrown.
     *
     * @param params Signature parameters.
     */

    public void sign(final XmlDSigParameters params)
    {
        try {
            // Registered again here because an element built by createElement was not registered
            // in the constructor; without it the signature reference could not be resolved.
            registerResolverElement(getRoot(), getIDAttributeName());
            final KeyLibrary lib = getService().getTenant().getKeyLibrary();
            // Only the key is null-checked; a missing certificate is passed to super.sign as null.
            final X509Certificate cert = (X509Certificate) lib.getCertificate("internal.osp.framework.signing-cert");
            final Key signingKey = lib.getKey("internal.osp.framework.signing-pk");
            if (signingKey == null) {
                throw new IllegalStateException("Signing key not available");
            }
            super.sign(signingKey, cert, params);
        } catch (final Throwable t) {
            StackUtil.logThrowable("Unexpected error signing metadata", t, getService().getLogging());
        }
    }

    /**
     * Creates a string representation of this object.
     *
     * @param output Output buffer.
     * @param indent Indent level.
     *
     * @return The output buffer.
     */

    @Override
    public StringBuilder buildString(final StringBuilder output, final int indent)
    {
        final StringBuilder result = super.buildString(output, indent);
        StringUtil.toString(result, "Provider identifier", getProviderID(), indent + 1);
        StringUtil.toString(result, "Succinct identifier", getSuccinctID(), indent + 1);
        StringUtil.toString(result, "Identifier", getSigningReferenceId(), indent + 1);
        StringUtil.toString(result, "Cache duration", getCacheDuration(), indent + 1);
        StringUtil.toStringLogDate(result, "Valid until", getValidUntil(), indent + 1);
        return result;
    }
}
