package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreInvalidObjectException;
import internal.atlaslite.jcce.exception.CoreSigningException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.exception.XmlElementMissingException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.Signable;
import internal.atlaslite.jcce.xml.w3c.XMLDateTime;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.atlaslite.jcce.xml.w3c.XmlDSigParameters;
import internal.osp.common.xml.w3c.HasSignaturePublicKey;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.common.xml.w3c.XmlSecException;
import internal.osp.common.xml.w3c.XmlSignatureMissingException;
import internal.osp.common.xml.w3c.XmlSignatureValidationException;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.persistence.PersistentStorage;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.provider.MeIdentityProvider;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.metadata.PersistedMetadata;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionConstants;
import internal.osp.oidp.service.saml2.assertion.SAML2Issuer;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.metadata.EntityDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2KeyDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract base class for SAML 2 protocol objects.
 */
public abstract class SAML2Type extends XMLSignable {
	/** 
	 * Key used to determine if the parsed wrapper is signed.
	 * 
	 * Used during signature verification of embedded assertions: signed
	 * wrappers don't have to have a Signature element on every component.
	 */
	public static final String KEY_WRAPPER_SIGNED = "SAML2Type.wrapperSigned";
	
	/** 
	 * Signature order for parameters present in a SAML request URL query
	 * string.
	 */
	private static final Collection<? extends String> REQUEST_PARAM_ORDER =
	CollectionUtil.finalCollection(new String[]{"SAMLRequest", "RelayState"});

	/** 
	 * Signature order for parameters present in a SAML response URL query
	 * string.
	 */
	private static final Collection<? extends String> RESPONSE_PARAM_ORDER =
	CollectionUtil.finalCollection(new String[]{"SAMLResponse", "RelayState"});

	/** Invalid version number. */
	private static final int INVALID_VERSION = -1;

	/** Lock serializing metadata updates. */
	@SuppressWarnings("null")
	private final ReadWriteLock m_updateMetadataLock = new ReadWriteLock();
	
	/** Major SAML version number. (e.g., 2.0 is 2) */
	private int m_MajorVersion = 2;
	
	/** Minor SAML version number. (e.g., 2.0 is 0) */
	private int m_MinorVersion = 0;
	
	/** Issue instant, in milliseconds since the epoch. */
	private long m_IssueInstant; 

	/** A unique ID for this message. */
	@SuppressWarnings("null")
	private String m_ID;

	/** Issuer of the message. May be null. */
	@SuppressWarnings("null")
	private SAML2Issuer m_Issuer;

	/** 
	 * Identifier of the trusted provider for this message, or null if
	 * none was set.
	 */
	private String m_trustedProviderId;

	/** The trusted provider that issued this message (may be null). */
	private SAML2TrustedProvider m_Provider;

	/** The query string for this object, if obtained via URL binding. */
	private String m_URLQuery;
	
	/** The NIDP authentication service. */
	@SuppressWarnings("null")
	private final NIDPAuthenticationService m_service;

	/**
	 * The MeProvider instance for this type. This is either the service
	 * provider's provider ID or the identity provider's provider ID,
	 * depending on that type's implementation of the concrete class.
	 */
	@SuppressWarnings("null")
	private final MeProvider m_MeProvider;
	
	/** The signature parameters, if set; otherwise {@code null}. */
	private XmlDSigParameters m_sigParams;

	/**
	 * Initialization for a new object.
	 * 
	 * @param localProvider
	 *   The {@code MeProvider} instance to use for issuer information.
	 * 
	 * @param trustedProvider
	 *   The trusted provider for this message. This parameter may be
	 *   {@code null}.
	 * 
	 * @param providerId
	 *   Identifier of the trusted provider.
	 * 
	 * @param element
	 *   Local name of the XML element.
	 * 
	 * @param ns
	 *   Namespace of the XML element.
	 */
	protected SAML2Type(
		MeProvider localProvider,
		SAML2TrustedProvider trustedProvider,
		String providerId,
		String element,
		Namespace ns,
		NIDPAuthenticationService service,
		Properties securityProperties) {
		
		super(element, ns, securityProperties);

		// Save service reference. MeProvider instance.
		m_service = service;
		m_MeProvider = localProvider;

		// Default Issuer to this entity.
		setIssuer(localProvider);
		
		// The provider ID is stored even when the trusted provider is null, so that validation can
		// name the identifier that could not be resolved.
		setProvider(trustedProvider, providerId);

		// Generate ID and issue instance.
		setId(RandomUtil.generateId(true));
		// The new ID and issue instant are generated last, after the issuer and provider are set.
		// A parsed message overwrites both with its own attributes.
		setIssueInstant(XMLDateTime.getUTCNow().getTime());
	}

	/**
	 * Initialize from an XML representation.
	 *
	 * @param root
	 *   The root XML element to parse.
	 * 
	 * @param localProvider
	 *   The local provider.
	 * 
	 * @param service
	 *   The NIDP service. This is used, for example, to get information on
	 *   the OSP trusted providers we know about in order to verify
	 *   signatures, etc.
	 */
	protected SAML2Type(
		Element root,
		MeProvider localProvider,
		NIDPAuthenticationService service,
		Properties securityProperties) {

		super(root, securityProperties);

		// Assign service and MeProvider fields.
		m_service = service;
		m_MeProvider = localProvider;

		// Parse the Issuer element.
		setIssuer(newInstance(root, SAML2Issuer.getFactory(
getMeProvider())));

		// Resolve the trusted provider from the issuer name.
		setProvider(getMeProvider(), getProviderID());
		setId(XMLUtil.getAttributeNS(root, Namespace.NULL, "ID"));
		setIssueInstant(getDateAttributeNS(root, Namespace.NULL, "IssueInstant"));
		setVersion(XMLUtil.getAttributeNS(root, Namespace.NULL, "Version"));

		// Register the ID.
		registerResolverElement(root, "ID");
	}
	
	/**
	 * Returns a reference to the NIDP authentication service.
	 * 
	 * @return
	 *   Reference to the NIDP Authentication Service.
	 */
	protected NIDPAuthenticationService getService() {
		return m_service;
	}
	
	/**
	 * Returns the SAML 2 protocol descriptor.
	 *
	 * @return
	 *   A reference to the Protocol object.
	 */
	protected SAML2Protocol getProtocol() {
		return (SAML2Protocol)getService().getDescriptor(SAML2Protocol.getProtocolId());
	}
	
	/**
	 * Returns the read/write lock used to ensure only one thread at a time
	 * tries to update the identity provider's metadata.
	 * 
	 * @return
	 *   A reference to the lock object.
	 */
	protected ReadWriteLock getUpdateMetadataLock() {
		return m_updateMetadataLock;
	}
	
	/**
	 * Returns an indication of whether this is a request or response.
	 *
	 * @return
	 * {@code true} for requests; {@code false} for responses
	 */
	protected abstract boolean isRequest();

	/**
	 * Returns the {@code MeProvider} instance for this type. This is the
	 * service provider for a SAML request and the identity provider for
	 * a SAML response.
	 * 
	 * @return
	 *   The {@code MeProvider} instance for this type.
	 */
	public MeProvider getMeProvider() {
		return m_MeProvider;
	}

	/**
	 * Sets a new issuer component.
	 *
	 * @param provider
	 *   The {@code MeProvider} instance for this type. This parameter may
	 *   be {@code null}, in which case no Issuer component is set.
	 */
	protected void setIssuer(MeProvider provider) {

		SAML2Issuer issuer = null;
		if (provider != null) {
			issuer = new SAML2Issuer(provider.getProviderID(),
			                         provider instanceof MeIdentityProvider);
		}
		setIssuer(issuer);
	}

	/**
	 * Returns the identifier of the trusted provider if set.
	 * 
	 * @return
	 *   Trusted provider identifier, or {@code null} if none set.
	 */
	protected String getTrustedProviderId() {
		return m_trustedProviderId;
	}

	/**
	 * Sets the ID of a new trusted provider instance. If the value is
	 * empty or {@code null}, the field is set to {@code null}.
	 * 
	 * @param trustedProviderId
	 *   Trusted provider identifier, or {@code null} or empty if none
	 *   set.
	 */
	@SuppressWarnings("null")
	protected void setTrustedProviderId(String trustedProviderId) {
		m_trustedProviderId = StringUtil.notEmpty(trustedProviderId);
	}

	/**
	 * Assigns a new provider and provider ID. If the {@code provider}
	 * parameter is {@code null}, then so is the value of the
	 * {@code m_Provider} field.
	 *
	 * @param provider
	 *   A reference to the trusted provider for this message. This may be
	 *   {@code null} to indicate that no trusted provider is available or
	 *   that the trusted provider could not be determined.
	 * 
	 * @param providerId
	 *   ID of provider. This may be {@code null} or empty.
	 */
	@SuppressWarnings("null")
	protected void setProvider(SAML2TrustedProvider provider,
	                           String providerId) {
		m_Provider = provider;
		setTrustedProviderId(providerId);
	}

	/**
	 * Returns an indication of whether the class requires a signature.
	 * 
	 * @return
	 *   {@code true} if a signature is required. If it's {@code false},
	 *   {@code validate()} will not do a signature check.
	 *   
	 * @throws XmlSecException
	 *   This method may throw an XML security exception if it needs to get
	 *   information on the sender to decide whether a signature is required
	 *   (e.g., this is a SAML response message and it needs to get the
	 *   intended recipient's metadata to determine if a signature is
	 *   required).
	 */
	protected boolean mustBeSigned()
	throws XmlSecException {
		return false;
	}

	/**
	 * Returns an indication of whether or not we require and attempt to
	 * locate the sending trusted provider for this object.
	 * 
	 * @return
	 *   The default implementation returns {@code true} (all types require
	 *   a provider instance unless overridden by their concrete class).
	 */
	protected boolean requiresTrustedProvider() {
		return true;
	}
	
	/**
	 * Sets the URL query string for this object.
	 * 
	 * @param query
	 *    The URL query string.
	 */
	public void setURLQuery(String query) {
		m_URLQuery = query;
	}
	
	/**
	 * Returns the URL query string, if any, for this object.
	 * 
	 * @return
	 *   The URL query string, or {@code null} if none.
	 */
	public String getURLQuery() {
		return m_URLQuery;
	}

	/**
	 * Returns an indication of whether the class requires issuer data.
	 * The default implementation returns {@code false}.
	 *
	 * Classes marked as requiring issuer data must have a non-null
	 * Issuer instance.
	 * 
	 * @return
	 *   {@code true} if validate() should fail if there is a
	 *   null Issuer value.
	 */
	protected boolean requiresIssuer() {
		return false;
	}

	/**
	 * Returns the signature key provider to use for verifying the
	 * object's signature. The metadata of the trusted provider is used;
	 * if there is none, an empty object is returned.
	 * 
	 * @return
	 *   The key provider to use for this object. This will never
	 *   be {@code null}.
	 */
	public HasSignaturePublicKey getProviderSignatureKey() {
		SSODescriptor desc = getTrustProviderData();
		// When there is no descriptor, a null-object key source is returned, so callers never have
		// to check for null.
		return desc != null ? desc : HasSignaturePublicKey.NULL_INSTANCE;
	}

	/**
	 * Returns the trust descriptor for the message's other provider
	 * (service or assertion) provider. This may be {@code null}. We
	 * don't try to obtain the metadata from here; this method simply
	 * returns the cached copy, if available.
	 * 
	 * @return
	 *   SAML 2 SSO descriptor for the service provider or assertion,
	 *   or {@code null} if the trusted provider object is {@code null}.
	 */
	protected SSODescriptor getTrustProviderData() {
		if (getProvider() == null) {
			return null;
		}
        // This returns only the cached metadata and never fetches it. A metadata object that is
        // not an SSODescriptor would fail this cast.
        return (SSODescriptor)getProvider().getMetadata();
	}

	/**
	 * Sets the trusted provider instance for this object by looking up
	 * the trusted provider ID in the given provider.
	 *
	 * @param destinationProvider
	 *   The provider for the sender (for outbound messages) or receiver (for
	 *   inbound messages).
	 * 
	 * @param trustedProviderId
	 *   The ID of the trusted provider. If null or empty, nothing is
	 *   changed.
	 */
	public void setProvider(MeProvider destinationProvider,
									String trustedProviderId) {

		// Assign the trusted provider; all other fields are already set.
		if (!StringUtil.isDefined(trustedProviderId)) {
			return;
		}
	
		// If no trusted provider matches the identifier, the provider becomes null while the
		// identifier is still kept.
		setProvider((SAML2TrustedProvider)destinationProvider.getTrustedProvider(trustedProviderId),
			trustedProviderId);
	}

	/**
	 * Returns the trusted provider instance for this object.
	 *
	 * @return
	 *   The "trusted provider" instance. This is the provider that takes
	 *   action on the message for request objects. For responses, this is
	 *   the provider to which the response is directed. This value may be
	 *   null.
	 */
	public SAML2TrustedProvider getProvider() {
		return m_Provider;
	}
	
	/**
	 * Returns the ID of the provider that is the target of the trust
	 * relationship, whether or not an actual Provider instance was
	 * obtained. This is the same as the issuer name for SAML 2 objects.
	 * 
	 * @return
	 *   ID or {@code null} if it could not be determined.
	 */
	public String getProviderID() {
		SAML2Issuer issuer = getIssuer();
		return issuer != null ? issuer.getName() : null;
	}
	
	/**
	 * Returns the issuer component of this object.
	 *
	 * @return
	 *   The issuer component of this object, or {@code null} if none.
	 */
	public SAML2Issuer getIssuer() {
		return m_Issuer;
	}

	/**
	 * Sets the issuer component of this object.
	 * 
	 * @param issuer
	 *   New issuer.
	 */
	public void setIssuer(SAML2Issuer issuer) {
		m_Issuer = issuer;
	}

	/**
	 * Sets the unique SAML message identifier.
	 *
	 * @param id
	 *   New identifier. This can be null to reset the identifier.
	 */
	public void setId(@SuppressWarnings("hiding") String id) {
		m_ID = id;
	}

	/**
	 * Returns the unique SAML message identifier.
	 *
	 * @return
	 *   The SAML message identifier. If null, it means no identifier
	 *   has been set.
	 */
	@Override
	@SuppressWarnings("null")
	public String getId() {
		return m_ID;
	}

	/**
	 * Sets the issue instant.
	 *
	 * @param issueInstant
	 *   New issue instant, in milliseconds since the epoch.
	 */
	public void setIssueInstant(long issueInstant) {
		m_IssueInstant = issueInstant;
	}

	/**
	 * Returns the issue instant on this assertion, in milliseconds since
	 * the epoch (epoch is 1/1/1970 0:0:0 UTC).
	 *
	 * @return
	 *   Issue instant in milliseconds since the epoch.
	 */
	public long getIssueInstant() {
		return m_IssueInstant;
	}

	/**
	 * Sets the major version number for this assertion.
	 *
	 * @param majorVersion
	 *   New major version number.
	 */
	public void setMajorVersion(int majorVersion) {
		m_MajorVersion = majorVersion;
	}

	/**
	 * Returns the major SAML standard version number.
	 *
	 * @return
	 *   Major version number.
	 */
	public int getMajorVersion() {
		return m_MajorVersion;
	}

	/**
	 * Sets the minor version number for this message.
	 *
	 * @param minorVersion
	 *   New minor version number.
	 */
	public void setMinorVersion(int minorVersion) {
		m_MinorVersion = minorVersion;
	}

	/**
	 * Returns the minor SAML standard version number.
	 *
	 * @return
	 *   Minor version number.
	 */
	public int getMinorVersion() {
		return m_MinorVersion;
	}

	/**
	 * Sets the new version information string. This must be in the format
	 * $major.$minor. The string is split at the first ".", and each part
	 * is parsed as an integer; if the string is {@code null}, empty or
	 * not parseable, the invalid symbolic version value is used.
	 *
	 * @param version
	 *    The new version string.
	 */
	private void setVersion(String version) {

		// Check for null.
		if (!StringUtil.isDefined(version)) {

			// Set to "unspecified" symbolic version numbers.
			setMajorVersion(INVALID_VERSION);
			setMinorVersion(INVALID_VERSION);
		} else {
			String major = null;
			String minor = null;
			// This check is always true here because isDefined has already ruled out null.
			if (version != null) {
				// Only the first "." splits the string. For example, "2.0" gives 2 and 0, "2"
				// gives -1 for both parts, and "2.0.1" gives 2 and -1 because "0.1" does not parse
				// as an integer.
				int index = version.indexOf(".");
				if (index != -1) {
					major = version.substring(0, index);
					minor = version.substring(index + 1);
				}
			}

			// Assign the values.
			setMajorVersion(getInt(major, INVALID_VERSION));
			setMinorVersion(getInt(minor, INVALID_VERSION));
		}
	}

	/**
	 * Returns an integer value as represented by the string passed in.
	 *
	 * @param intString
	 *   Integer value as a string; must be a valid, convertible
	 *   representation of a decimal number. If this is null, the
	 *   default value is always returned.
	 *
	 * @param defaultValue
	 *   Default return value if {@code intString} is not a valid
	 *   numeric string.
	 *
	 * @return
	 *   The string value as an integer, or the default value if not a
	 *   valid numeric string.
	 */
	protected int getInt(String intString, int defaultValue) {

		int rtn = defaultValue;
		if (intString != null) {
			try {
				// The string is parsed as a decimal with an optional sign. Values outside the int
				// range fall back to the default.
				rtn = Integer.parseInt(intString);
			} catch (NumberFormatException ex) {
				// Ignore. Return default value.
			}
		}

		return rtn;
	}

	/**
	 * Returns the XML string for the document.
	 *
	 * @return
	 *   XML string.
	 *
	 * @throws XmlTransformException
	 *   There was a problem creating the XML document from the object.
	 * 
	 * @throws XmlElementMissingException
	 *   An expected XML element was missing.
	 * 
	 * @throws CoreSigningException
	 *   This object's toDocument requires signing and an error occurred
	 *   prohibiting the signing operation.
	 * 
	 * @throws CoreInvalidObjectException
	 *   {@code validate()} method failed.
	 */
	public String toDocumentString()
	throws XmlTransformException, XmlElementMissingException, CoreSigningException, CoreInvalidObjectException {
		return XMLUtil.documentToString(toDocument());
	}

	/**
	 * Returns this assertion in the form of an XML document.
	 *
	 * The {@code validate()} method is invoked to ensure that the
	 * object is valid.
	 *
	 * The {@code append()} method is invoked to create the document
	 * object. Any namespace declarations on the generated document
	 * element are removed, and {@code sign()} is called to add
	 * a signature, if the object must be signed.
	 *
	 * @return
	 *   A DOM document containing an XML representation of the object.
	 * 
	 * @throws XmlElementMissingException
	 *   Some required element was missing. 
	 * 
	 * @throws CoreSigningException
	 *   Signing failed.
	 * 
	 * @throws CoreInvalidObjectException
	 *   {@code validate()} method failed.
	 */
	@SuppressWarnings("null")
	public final Document toDocument()
	throws XmlElementMissingException, CoreSigningException, CoreInvalidObjectException {
		return toDocument(null);
	}				

	/**
	 * Validates the object. This just performs some basic validation
	 * checks (required elements present, etc.).
	 *
	 * @param messages
	 *   Output for the errors.
	 */
	@Override
	public void validate(ValidationMessages messages) {

		try (ValidationMessages valMsgs = messages.pushContext(this)) {
			// Super's validation.
			super.validate(valMsgs);

			// We need an ID for this message.
			if (!StringUtil.isDefined(getId())) {
				valMsgs.addError("Missing ID.");
			}

			// Validate the issue instant.
			if (getIssueInstant() < 1) {
				valMsgs.addError("Missing or invalid issue instant.");
			}

			// Check major version.
			if (getMajorVersion() == INVALID_VERSION) {
				valMsgs.addError("Missing or invalid major version value.");
			}

			// Check minor version.
			if (getMinorVersion() == INVALID_VERSION) {
				valMsgs.addError("Missing or invalid minor version value.");
			}

			try {
				// Check signing configuration
				if (mustBeSigned()) {
					OSPTenant tenant = getService().getTenant();
					if (tenant.getKeys().doSigning()) {
						KeyLibrary keyLibrary = tenant.getKeyLibrary();
						if (keyLibrary.getCertificate("internal.osp.framework.signing-cert") == null) {
							valMsgs.addError("Signing certificate unavailable");
						}
						if (keyLibrary.getKey("internal.osp.framework.signing-pk") == null) {
							valMsgs.addError("Signing key unavailable");
						}
					}
				}
			} catch(XmlSecException ex) {
				valMsgs.addError("An assertion could not be decrypted: " + ex.getMessage());
			}

			// Check the provider, if that's required.
			if (requiresTrustedProvider() && getProvider() == null) {
				StringBuilder msg = new StringBuilder(256);
				if (isRequest()) {
					msg.append("The request came from");
				} else {
					msg.append("The response is directed to");
				}
				// When no provider identifier was found, the message shows 'null' as the
				// identifier.
				msg.append(" an untrusted provider. The provider identifier '").append(getTrustedProviderId()).append("' could not be resolved.");

				valMsgs.addError(msg.toString());
			}

			// Check for a required issuer.
			if (getIssuer() == null && requiresIssuer()) {
				valMsgs.addError("Missing Issuer instance.");
			}

			// Validate the issuer.
			validate(valMsgs, getIssuer());

		}
	}
	
	/**
	 * Returns this assertion in the form of an XML document.
	 *
	 * The {@code validate()} method is invoked to ensure that the
	 * object is valid.
	 * 
	 * A signature is added if required.
	 *
	 * @param rootElement
	 *   Optional document root element. If this parameter is
	 *   {@code null}, a new document is created.
	 *
	 * @return
	 *   The DOM document containing an XML representation of the
	 *   object.
	 * 
	 * @throws XmlElementMissingException
	 *   Some required element was missing. 
	 * 
	 * @throws CoreSigningException
	 *   Failed signing fragment.
	 * 
	 * @throws CoreInvalidObjectException
	 *   {@code validate()} method failed.
	 */
	@SuppressWarnings("null")
	public final Document toDocument(Node rootElement)
	throws XmlElementMissingException, CoreSigningException, CoreInvalidObjectException {

		// Validation runs before serialization, so an invalid object never reaches the signing
		// step.
		validate();

		// Get the XML representation of this object.
		Element tree = append(rootElement);
		// setRoot must come before sign() and appendSignatureElement, because both work from
		// getRoot().
		setRoot(tree);;

		// Remove namespace decls on the root element.
		XMLUtil.cleanupNamespaceDecls(tree);

		// Sign the document.
		try {
			// An object that is already signed, for example one parsed with its signature, is not
			// signed a second time.
			return sign(!isSigned() && mustBeSigned());
		} catch (XmlSecException ex) {
			try (ValidationMessages messages = new ValidationMessages()) {
				messages.addError("Unexpected error checking if signature is required: " + ex.getMessage());
				throw new CoreInvalidObjectException(this, messages);
			}
		}
	}

	/**
	 * Returns a human-readable display name.
	 * 
	 * The default implementation simply returns the value of
	 * {@code getLocalName()}.
	 * 
	 * @return
	 *   Display name.
	 */
	public String getDisplayName() {
		return getLocalName();
	}
	
	/**
	 * Appends an XML tree for this object.
	 *
	 * The default implementation creates the element, sets the
	 * "Version", "ID", and "IssueInstant" attributes on the returned
	 * element, and appends an Issuer element.
	 *
	 * The implementation also declares the SAML 2 namespace as the
	 * "sticky" namespace for the returned element, and the DSIG
	 * namespace if the object will be signed.
	 *
	 * @param doc
	 *   Document to use to create the element.
	 *
	 * @return
	 *   An XML element for the object, in the owner document.
	 */
	@SuppressWarnings("null")
	@Override
	public Element createElement(Document doc) {

		// Create the element, create an element in the owner document.
		Element tree = super.createElement(doc);
		setRoot(tree);

		// Add the SAML 2 assertion namespace declaration as sticky.
		XMLUtil.declareStickyNamespace(tree, SAML2AssertionConstants.SAML_NS);

		// Make sure the DSIG namespace is declared if signing will be performed.
		try {
			if (!isSigned() && mustBeSigned()) {
				XMLUtil.declareStickyNamespace(tree, XmlDSig.DS_NS);
			}
		} catch (XmlSecException ex) {
			// mustBeSigned can throw a checked exception, but createElement cannot declare it, so
			// the exception is wrapped as an unchecked one.
			throw new IllegalStateException("Unexpected error serializing message", ex);
		}

		// Add the ID.
		XMLUtil.setAttributeNS(tree, Namespace.NULL, "ID", getId());

		// Add the version.
		String version = Integer.toString(getMajorVersion()) + "." +
			Integer.toString(getMinorVersion());
		XMLUtil.setAttributeNS(tree, Namespace.NULL, "Version", version);

		// Add the issue instant.
		XMLUtil.setAttributeNS(tree,
									  Namespace.NULL, "IssueInstant",
									  XMLDateTime.xmlEncodeTimeDateString(new Date(getIssueInstant())));

		// Append the issuer.
		append(tree, getIssuer());

		// Register the ID as an ID attribute.
		registerResolverElement(tree, "ID");

		return tree;
	}

	/**
	 * Appends the signature element to the document, right after the
	 * Issuer element if that is the first child.
	 * 
	 * @param signature
	 *   Signature to append.
	 */
	protected void appendSignatureElement(Element signature) {
		Element root = getRoot();
		Node child = root.getFirstChild();
		if (child != null) {
			// The Signature element has to follow Issuer when Issuer comes first, and otherwise
			// becomes the first child. Passing null to insertBefore appends at the end.
			if (child.getLocalName().equals("Issuer")) {
				child = child.getNextSibling();
			}
			root.insertBefore(signature, child);
		} else {
			root.appendChild(signature);
		}
	}
	
	/**
	 * Returns the URI to use for the <Reference> element that references
	 * the object we're signing.
	 * 
	 * The default value is the "#" character followed by the `m_ID` field.
	 * 
	 * @return
	 *   A URI, including the leading "#", for example.
	 */
	@SuppressWarnings("null")
	protected String getSigningReferenceURI() {
		// If the ID is null, the reference becomes "#null".
		return "#" + m_ID;
	}

	/**
	 * Returns the signature parameters to use for this object. If these
	 * parameters have not been assigned, default parameters derived from
	 * the signing key are returned.
	 * 
	 * @return
	 *   Parameter object. This will never be {@code null}.
	 */
	@SuppressWarnings("null")
	public XmlDSigParameters getSignatureParameters() {
		XmlDSigParameters rtn = m_sigParams;
		
		if (rtn == null) {
			// Default parameters are recomputed on every call until setSignatureParameters is
			// given a non-null value. The hash is always SHA-256 and canonicalization is exclusive
			// C14N.
			PrivateKey pk = (PrivateKey) getService().getTenant().getKeyLibrary().getKey("internal.osp.framework.signing-pk");
			String algorithm = XmlDSig.getSignatureAlgorithm(pk, HashAlgorithm.SHA_256);
			if (!StringUtil.isDefined(algorithm)) {
				throw new IllegalStateException("Unable to determine appropriate signature algorithm based on signing key algorithm " + (pk != null ? pk.getAlgorithm() : "RSA"));
			}
			rtn = new XmlDSigParameters(algorithm, "http://www.w3.org/2001/10/xml-exc-c14n#");
		}
		return rtn;
	}
	
	/**
	 * Sets the signature parameters.
	 * 
	 * @param params
	 *   Signature parameter object to set. This parameter may be
	 *   {@code null}, in which case the parameters are cleared and
	 *   {@link #getSignatureParameters()} will return default values
	 *   until they are explicitly set.
	 */
	public void setSignatureParameters(XmlDSigParameters params) {
		m_sigParams = params;
	}

	/**
	 * Signs the document for this object if it is set up to be signed.
	 * 
	 * @param mustBeSigned
	 *   {@code true} if the message must be signed (requested either by
	 *   calling code or by virtual method call); {@code false} if the
	 *   message does not need to be signed.
	 *   
	 * @return
	 *   The DOM document.
	 *   
	 * @throws XmlElementMissingException
	 *   Some required element was missing. 
	 *   
	 * @throws CoreSigningException
	 *   Failed signing fragment.
	 */
	@SuppressWarnings("null")
	protected Document sign(boolean mustBeSigned)
	throws XmlElementMissingException, CoreSigningException {
		OSPTenant tenant = getService().getTenant();
		OSPKeys keys = tenant.getKeys();
		// Signing happens only when the caller requires it and the tenant's signing is turned on.
		// Otherwise the unsigned owner document is returned.
		if (mustBeSigned && keys.doSigning()) {
			KeyLibrary keyLibrary = tenant.getKeyLibrary();
			X509Certificate cert =
				(X509Certificate)keyLibrary.getCertificate("internal.osp.framework.signing-cert");
			@SuppressWarnings("deprecation")
			Key signingKey = keyLibrary.getKey("internal.osp.framework.signing-pk");
			// A missing signing key is an error, but a null certificate is passed on to sign()
			// unchanged.
			if (signingKey == null) {
				throw new CoreSigningException(this, "Signing Key not available");
			}
			sign(signingKey, cert, getSignatureParameters());
		}
		return getRoot().getOwnerDocument();
	}

	/**
	 * Validates this object.
	 * 
	 *
	 * @param provider
	 *   The trusted identity or service provider that should match the
	 *   provider ID returned by {@code getTrustedProviderId} and that is
	 *   used to sign the message.
	 * 
	 * @param validateSignature
	 *   {@code true} to validate the signature on this object. If this
	 *   is {@code false}, then signature validation is skipped. If this
	 *   parameter is {@code true} and signature validation fails, then
	 *   validation of the rest of the object is not performed.
	 *
	 * @return
	 *   {@code true} if the message is okay and acceptable; {@code false}
	 *   if the message failed validation.
	 */
	public boolean validate(MeProvider provider, boolean validateSignature) {

		// Set the provider instance. This may or may not have been
		// previously done.
		setProvider(provider, getProviderID());

		// Verify the signature if so indicated.
		if (validateSignature) {
			
			// Verify the signature. If we catch an exception, we'll try to load from
			// metadata and retry. Save the current keys epoch for later.
			int keysEpoch = getProviderSignatureKey().getKeysEpoch();
			Exception exception = null;
			try {
				validate(getProviderSignatureKey());
			} catch (XmlSignatureValidationException ex) {
				// Signature check failed. Try updating metadata.
				exception = ex;  // Kept in case the retry fails.
				// A failed check triggers one metadata refresh and a single retry. The epoch
				// captured before the first attempt lets the refresh tell whether another thread
				// has already replaced the keys.
				if (autoUpdateMetadata(keysEpoch)) {
					try {
						validate(getProviderSignatureKey());
						// Clearing the saved exception marks the retry as successful. If the retry
						// throws, the first failure is kept and is the one logged.
						exception = null;
					} catch (Throwable ex2) {
						// Fall through...
					}
				}
			} catch (XmlSecException ex) {
				exception = ex;
			}
			if (exception != null) {
				if (getService().getLogging().isLoggableInfo()) {
					getService().getLogging().logInfo("Signature validation failed: " + exception.toString());
				}
				return false;
			}
		}

		// Validate the content.
		try (ValidationMessages messages = new ValidationMessages()) {
			// Validation.
			validate(messages);

			// Check for errors.
			if (messages.anyErrors()) {
				if (getService().getLogging().isLoggableInfo()) {
					StringBuilder msg = new StringBuilder();
					msg.append(getLocalName()).append(" failed to validate: ");
					msg.append(messages.toString());
					getService().getLogging().log(Level.INFO, msg.toString());
				}
				return false;
			}
		}

		return true;
	}
	
	/**
	 * This method attempts to reload the provider's metadata from its
	 * metadata URL if the keys epoch has not changed and the metadata
	 * data is configured to auto-update. If the actions are taken, the
	 * destination instance is updated with the new metadata.
	 * 
	 * This operation is controlled by a lock to avoid having multiple
	 * threads all trying to obtain metadata at the same time. So while
	 * the method may be called by multiple threads, only one obtains
	 * the metadata at a time.
	 * 
	 * The method assumes that the caller is calling once it's learned
	 * any new data is necessary, so it doesn't check before it obtains
	 * the lock. Instead, once it obtains the lock (if lock is necessary)
	 * it then checks the keys epoch of the current provider object. If
	 * it's changed, it assumes another thread has updated the metadata
	 * while it waited for the lock.
	 * 
	 * @param currentKeysEpoch
	 *   The current keys epoch value for this provider.
	 * 
	 * @return
	 *   {@code true} if another thread already updated the keys or we
	 *   were able to successfully obtain new metadata for the provider;
	 *   {@code false} if there is no provider, it's not configured to
	 *   auto-update, or obtaining the metadata failed. This function
	 *   logs any errors that occurred.
	 */
	@SuppressWarnings("resource")
	private boolean autoUpdateMetadata(final int currentKeysEpoch) {
		// Ignore if we can't auto-update metadata or there is no provider.
		if (getProvider() == null ||
		    !getProvider().isAutoUpdateMetadata() || !StringUtil.isDefined(getProvider().getMetadataUrl())) {
			return false;
		}
		
		boolean success;
		
		// Acquire the lock. Once acquired, check to see if the other threads
		// were able to update the metadata while we poised for the lock!
		try (ReadWriteLock.LockState state = getUpdateMetadataLock().lockForWrite()) {
			// The epoch is re-read only after the write lock is held, so a thread that waited
			// while another thread refreshed the keys skips a second download and reports success,
			// and the caller then retries with the new keys.
			if (currentKeysEpoch < getProvider().getSSOMetadata().getKeysEpoch()) {
				// Success!
				success = true;
			} else {
				// Log what we're doing.
				boolean isIdp = getProvider() instanceof SAML2TrustedIdentityProvider;
				try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.INFO, Level.FINER, getService().getLogging())) {
					StringUtil.labelTerse(logMsg, "Attempting to obtain updated metadata", 0);
					StringUtil.toStringTerse(logMsg, "Provider", getProvider().getProviderID(), 1);
					StringUtil.toStringVerbose(logMsg, "Location", getProvider().getMetadataUrl(), 1);
		
					// Read the metadata from the provider's metadata URL.
					byte[] metadata;
					try {
						metadata = TrustedProviderProtocol.readMetadata(
							getProvider().getMetadataUrl(), 
							OSP_SSLSocketFactory.getInstance(),
							getService(),
							isIdp, logMsg, 1
						);
					} catch (IOException | HttpException ex) {
						// A download failure returns false and the keys stay as they were. The
						// lock is still released by try-with-resources.
						StackUtil.logThrowable(logMsg, "Error obtaining metadata", ex, 1);
						success = false;
						return success;
					}
					
					// Validate the metadata.
					EntityDescriptor.DescriptorFilter descriptorFilter = isIdp ? SAML2Protocol.IDP_FILTER : SAML2Protocol.SP_FILTER;
					EntityDescriptor desc;
					try {
						desc = EntityDescriptor.getDescriptorFromMetadata(
							getService(),
							metadata,
							false,
							getSecurityProperties(),
							descriptorFilter
						);
						// The fetched metadata must pass descriptor validation before any of its
						// keys replace the trusted ones.
						SAML2Protocol.validateDescriptor(desc, logMsg, 1);
					} catch (CoreInitializationException ex) {
						StackUtil.logThrowable(logMsg, "Error validating newly-loaded metadata", ex, 1);
						success = false;
						return success;
					}
					
					// Looks okay. Copy the keys and metadata.
					SSODescriptor oldDescriptor = getProvider().getSSOMetadata();
					SSODescriptor newDescriptor = isIdp ? desc.getIDPDescriptor() : desc.getSPDescriptor();
					if (logMsg.isLoggableTerse()) {
						StringUtil.labelTerse(logMsg, "Updating provider data with new keys", 1);
						int keyIndex = 1;
						for (SAML2KeyDescriptor key : newDescriptor.getKeyDescriptors()) {
							StringUtil.toStringTerse(logMsg, "Key", keyIndex++, 2);
							key.log(logMsg, 3);
						}
					}
					// Only the key descriptors are copied onto the existing descriptor, so other
					// cached metadata for the provider is left as it was.
					oldDescriptor.setKeyDescriptors(newDescriptor.getKeyDescriptors());
					
					// If we have persistent storage, save the metadata.
					PersistentStorage storage = getProtocol().getStorageProvider();
					// Metadata is persisted only when the old descriptor carries source metadata.
					// A failure to save is logged and does not undo the key update.
					if (storage != null && oldDescriptor.getSourceMetadata() != null) {
						try {
							storage.setValue(
								getProtocol().buildMetadataKey(getProviderID()),
								new PersistedMetadata(
									metadata,
									oldDescriptor.getSourceMetadata()
								).getSerializedForm()
							);
						} catch (IOException | CoreInitializationException ex) {
							StackUtil.logThrowable(logMsg, "Error saving metadata to persistent storage", ex, 1);
						}
					}
					
					success = true;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * This method sees if the query string is signed with one of the
	 * signature keys specified in the provider instance.
	 * 
	 * @param signatureKey
	 *   The signature keys to check.
	 *   
	 * @return
	 *   {@code true} if the query string signature validates with one
	 *   of the keys; {@code false} if it does not.
	 *   
	 * @throws XmlSignatureValidationException
	 *   Signature validation failed for other reasons (crypto error,
	 *   etc.).
	 */
	private boolean validateQuerySignature(HasSignaturePublicKey signatureKey)
	throws XmlSignatureValidationException {
		boolean validated;
		try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
			StringUtil.labelTerse(logMsg, "Attempting to verify query string signature", 0);
			
			Collection<? extends String> paramOrder =
				this instanceof SAML2Request
				? REQUEST_PARAM_ORDER
				: RESPONSE_PARAM_ORDER;
			
			validated = false;
			int keyIndex = 1;
			// The loop stops at the first key that verifies. A crypto exception from any key
			// aborts the whole check instead of moving on to the next key.
			for (final Iterator<? extends PublicKey> iter = signatureKey.getSignatureKeys().iterator(); !validated && iter.hasNext(); ) {
				StringUtil.toStringVerbose(logMsg, "Key index", keyIndex++, 1);
				
				// Get the key and attempt to validate.
				final PublicKey key = iter.next();
				try {
					validated = Signable.verifyQueryString(m_URLQuery, paramOrder, key);
				} catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
					throw new XmlSignatureValidationException("Signature validation failed.", ex);
				}
			}
			
			StringUtil.toStringTerse(logMsg, "Verified", validated, 1);
		}
		return validated;
	}
	
	/**
	 * Validates the signature, either on the URL query string (if one is
	 * present) or on the XML object itself. If verification fails, an
	 * attempt is made to update the provider's metadata and verification
	 * is retried. A missing signature is accepted if the wrapper was
	 * signed or no signature is required.
	 *
	 * @param key
	 *   The public key provider to use for validation (must not be null!).
	 * 
	 * @throws XmlSignatureMissingException
	 *   If {@code mustBeSigned()} returns {@code true} and there is
	 *   no signature to verify.
	 *   
	 * @throws XmlSignatureValidationException
	 *   If signature verification failed.
	 * 
	 * @throws XmlSecException
	 *   If the method fails for other reasons.
	 */
	@SuppressWarnings("null")
	protected void validate(HasSignaturePublicKey key)
	throws XmlSecException {
		OSPRequestContext context = OSPRequestContext.getThreadLocal();
		
		// If a query string is present with the message, we verify
		// the signature based on the query string. Otherwise, we
		// can either use the signature on the supplied object or
		// on the wrapper.
		if (m_URLQuery != null) {

			// If we don't find the key name "Signature", then
			// we won't try to verify the query string.
			if (m_URLQuery.indexOf("Signature") == -1) {
				if (mustBeSigned()) {
					throw new XmlSignatureMissingException("Digital signature is required.");
				}
			} else {
				// Save the keys epoch from the key in case we have to do an auto update.
				int keysEpoch = key.getKeysEpoch();

				// Try to validate the signature.
				boolean validated = validateQuerySignature(key);

				// Auto update metadata if failure and if there is a provider.
				if (!validated) {
					if (autoUpdateMetadata(keysEpoch)) {
						// The same key provider object is checked again. This relies on the
						// refresh replacing the key descriptors in place on the provider's
						// existing SSODescriptor rather than swapping in a new object.
						validated = validateQuerySignature(key);
					}

					// Fail if necessary.
					if (!validated)
						throw new XmlSignatureValidationException("Signature validation failed.");
				}
			
				if (this instanceof SAML2Message) {
					if (context != null) {
						// Recording that the outer message was signed lets embedded components
						// parsed later in the same request pass validation without their own
						// Signature element.
						context.putServiceObject(KEY_WRAPPER_SIGNED, Boolean.TRUE);
					}
				}
			}
		} else if (!isSigned()) {
			boolean signedWrapper = false;
			if (context != null) {
				// The wrapper flag is read from the thread-local request context, so it applies
				// only to objects validated on the same thread after a signed SAML2Message. With
				// no context, the flag is treated as false.
				Boolean value = context.getServiceObject(KEY_WRAPPER_SIGNED, Boolean.class);
				signedWrapper = value != null && value.booleanValue();
			}
			// An unsigned object is accepted when the wrapper was signed or when no signature is
			// required.
			if (!signedWrapper && mustBeSigned()) {
				throw new XmlSignatureMissingException(new LocalizableMessage(getService(), OIDPEndUserResDesc.ERR_SAML_GENERAL_PROTOCOL_FORMAT_ERROR, LocalizableMessage.NO_LOCALE), "Digital signature is required.");
			}
		} else {
			// Save the keys epoch from the key in case we have to do an auto update.
			int keysEpoch = key.getKeysEpoch();

			// Try to validate the signature.
			boolean validated = verify(key);

			// Auto update metadata if failure and if there is a provider.
			if (!validated) {
				if (autoUpdateMetadata(keysEpoch)) {
					validated = verify(key);
				}

				// Fail if necessary.
				if (!validated) {
					throw new XmlSignatureValidationException(new LocalizableMessage(getService(), OIDPEndUserResDesc.ERR_SAML_GENERAL_PROTOCOL_FORMAT_ERROR, LocalizableMessage.NO_LOCALE), "Signature validation failed.");
				}
			}
		 
			if (this instanceof SAML2Message) {
				if (context != null) {
					context.putServiceObject(KEY_WRAPPER_SIGNED, Boolean.TRUE);
				}
			}
		}
	}

	/**
	 * Returns a friendly string representation of this object. Values are
	 * stored in separate lines, indented with the 'indent' tag.
	 *
	 * @param sb
	 *   StringBuilder to fill in.
	 *
	 * @param indent
	 *   Indentation level.
	 *
	 * @return
	 *   The user-friendly string build from combining fields.
	 */
	@SuppressWarnings("null")
	@Override
	public StringBuilder buildString(StringBuilder sb, int indent) {

		// Invoke the inherited method.
		sb = super.buildString(sb, indent);

		// Insert the relevant fields.
		StringUtil.toString(sb, "Major version", getMajorVersion(), indent + 1);
		StringUtil.toString(sb, "Minor version", getMinorVersion(), indent + 1);
		StringUtil.toStringInstantWithElapsed(sb, "Issue instant", getIssueInstant(), indent + 1);
		StringUtil.toString(sb, "Identifier", getId(), indent + 1);
		StringUtil.toString(sb, "URL query", getURLQuery(), indent + 1);
		StringUtil.toString(sb, getIssuer(), indent + 1);
		if (getProvider() != null) {
			StringUtil.toString(sb, "Provider (descriptive name)", getProvider().getDisplayName(
getService()), indent + 1);
		}

		return sb;
	}
}
