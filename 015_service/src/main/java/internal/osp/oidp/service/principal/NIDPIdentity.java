/*
 * Holds one identity of a principal (identifier, SP-provided identifier, format, name qualifiers,
 * provider, protocol, GUID and state flags) and turns it into XML and back in two forms. The
 * legacy form uses long attribute names; it is written by createElement and read by the
 * single-Element constructor through the factories. The concise form uses short names plus a
 * bitmask attribute, so values that can be rebuilt from the owning principal or from other fields
 * are left out. toXmlConcise and the Element-plus-principal constructor must agree on that mask.
 * The service-based constructor fills in missing qualifiers and the affiliation flag through
 * getProviderInfo. The copy constructors let copyThis and toXML duplicate an identity, optionally
 * under another tag name.
 */
package internal.osp.oidp.service.principal;

import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * NIDPIdentity instances represent one of the identities bestowed upon
 * a user principal.
 */
public final class NIDPIdentity extends XMLBase implements HasId {
	/**
	 * LEGACY_TAG_NAME names the element of the legacy form and of the default factory; TAG_NAME is
	 * the element name of the concise form only.
	 */
	private static final String LEGACY_TAG_NAME = "NIDPIdentity";
	private static final String TAG_NAME = "id";

	/**
	 * The sppid name is shared by both forms.
	 */
	private static final String ATTR_SP_PROVIDED_IDENTITY = "sppid";
	/**
	 * Names prefixed LEGACY_ are written by createElement and read by the single-Element
	 * constructor; the short names are used by the concise form. nq and spnq are used by both
	 * forms.
	 */
	private static final String LEGACY_ATTR_FORMAT = "format";
	
	// attribute shorthand
	private static final String ATTR_FORMAT = "f";
	private static final String ATTR_NAME_QUALIFIER = "nq";
	private static final String ATTR_SP_NAME_QUALIFER = "spnq";
	private static final String LEGACY_ATTR_PROVIDER = "provider";
	private static final String ATTR_PROVIDER = "pid";
	private static final String LEGACY_ATTR_CLUSTER_DN = "clusterDN";
	private static final String LEGACY_ATTR_GUID = "guid";
	private static final String ATTR_GUID = "gu";
	private static final String LEGACY_ATTR_PROTOCOL = "protocol";
	private static final String ATTR_PROTOCOL = "pt";
	private static final String LEGACY_ATTR_IS_PROVIDED_IDENTITY = "isPID";
	private static final String ATTR_PROVIDED = "pd";
	private static final String LEGACY_ATTR_IS_AFFILIATION = "isAff";
	private static final String ATTR_AFFILIATION = "af";
	private static final String LEGACY_ATTR_IS_TEMP = "isTemp";
	private static final String ATTR_TEMP = "t";
	private static final String LEGACY_ATTR_PROVISIONED = "provisioned";
	private static final String ATTR_PROVISIONED = "pv";
	private static final String LEGACY_ATTR_CACHABLE = "cachable";
	private static final String ATTR_CACHABLE = "c";

	// flag bits, shorthand for the following:
	// 1: id <- owner guid
	// 2: sppid <- id
	// 4: pid <- owner provider id in principal
	// 8: nq <- pid
	private static final String ATTR_FLAGS = "fg";
	/**
	 * A set bit in the fg attribute means the matching attribute was not written and the reader
	 * must rebuild it; for example fg=5 means the id comes from the owner GUID and the provider
	 * from the owner.
	 */
	private static final int FLAG_ID_IS_OWNER_GUID = (1 << 0);
	private static final int FLAG_SPPID_IS_ID = (1 << 1);
	private static final int FLAG_PROVIDER_ID_FROM_OWNER = (1 << 2);
	private static final int FLAG_NAME_QUALIFIER_IS_PROVIDER_ID = (1 << 3);

	/**
	 * Reads elements named LEGACY_TAG_NAME in no namespace through the legacy single-Element
	 * constructor.
	 */
	private static final XMLBaseFactory<NIDPIdentity> FACTORY = new XMLBaseFactoryImpl<NIDPIdentity>(Namespace.NULL, NIDPIdentity.LEGACY_TAG_NAME) {
		@Override
		public NIDPIdentity newInstance(final Element element) {
			return new NIDPIdentity(element);
		}
	};

	/**
	 * getFactory
	 * 
	 * @return XMLBaseFactory<NIDPIdentity>
	 */
	public static XMLBaseFactory<NIDPIdentity> getFactory() {
		return FACTORY;
	}
	
	/**
	 * getFactory
	 * 
	 * @param qname String
	 * @return XMLBaseFactory<NIDPIdentity>
	 */
	public static XMLBaseFactory<NIDPIdentity> getFactory(final String qname) {
		// Builds a new factory on each call, bound to the given element name, but still using the
		// legacy reader; this reads back elements that toXML wrote under another tag.
		return new XMLBaseFactoryImpl<NIDPIdentity>(Namespace.NULL, qname) {
			@Override
			public NIDPIdentity newInstance(final Element element) {
				return new NIDPIdentity(element);
			}
		};
	}

	/**
	 * These fields are set once in a constructor; the fields below them can also change later
	 * through setters.
	 */
	private final String m_Format;
	private final String m_NameQualifier;
	private final String m_SPNameQualifier;
	private final String m_Provider;
	private final String m_Protocol;
	private final boolean m_ProvidedIdentity;
	private final boolean m_IsAffiliation;
	private final boolean m_Cachable;

	/**
	 * The identifier, SP-provided identifier, temporary and provisioned flags, GUID and cluster DN
	 * can change after construction.
	 */
	private String m_Identifier;
	private String m_SPProvidedIdentifier;
	private boolean m_IsTemporary;
	private boolean m_Provisioned;
	private Object m_Guid;
	private String m_ClusterDN;

	/**
	 * NIDPIdentity
	 * 
	 * @param id String
	 */
	public NIDPIdentity(final String id) {
		// Builds a local identity: format "federated", both qualifiers "local", not affiliated,
		// provider and protocol "local", no SP-provided id, a consumed (not provided) identity,
		// and cachable.
		this(id, null, "federated", new ProviderInfo("local", "local", false), "local", null, false, true);
	}

	/**
	 * NIDPIdentity
	 * 
	 * @param service NIDPAuthenticationService
	 * @param id String
	 * @param spProvidedId String
	 * @param format String
	 * @param nameQualifier String
	 * @param spNameQualifier String
	 * @param providerId String
	 * @param protocol String
	 * @param providedIdentity boolean
	 */
	public NIDPIdentity(final NIDPAuthenticationService service, final String id, final String spProvidedId, final String format, final String nameQualifier, final String spNameQualifier, final String providerId, final String protocol, final boolean providedIdentity) {
		// getProviderInfo runs before delegation, so service must be non-null; an identity built
		// here is always cachable.
		this(id, spProvidedId, format, getProviderInfo(service, nameQualifier, spNameQualifier, providerId, protocol, providedIdentity), providerId, protocol, providedIdentity, true);
	}

	/**
	 * NIDPIdentity
	 * 
	 * @param identity NIDPIdentity
	 */
	protected NIDPIdentity(final NIDPIdentity identity) {
		// Keeps this identity's element name and namespace, so the copy serializes under the same
		// tag.
		this(new QName(identity.getLocalName(), identity.getNamespace()), identity);
	}

	/**
	 * NIDPIdentity
	 * 
	 * @param qname QName
	 * @param identity NIDPIdentity
	 */
	protected NIDPIdentity(final QName qname, final NIDPIdentity identity) {
		// Copies every field through the getters; the GUID is assigned by reference, so both
		// identities share the same GUID object.
		super(qname.getLocalName(), qname.getNamespace());

		m_Format = identity.getFormat();
		m_NameQualifier = identity.getNameQualifier();
		m_SPNameQualifier = identity.getSPNameQualifier();
		m_Provider = identity.getProvider();
		m_ProvidedIdentity = identity.isProvidedIdentity();
		m_Protocol = identity.getProtocol();
		m_IsAffiliation = identity.isAffiliation();
		m_Cachable = identity.isCachable();

		setId(identity.getId());
		setSPProvidedIdentifier(identity.getSPProvidedIdentifier());
		setTemporary(identity.isTemporary());
		setProvisioned(identity.isProvisioned());
		setGuid(identity.getGuid());
		setClusterDN(identity.getClusterDN());
	}

	/**
	 * NIDPIdentity
	 * 
	 * @param identifier String
	 * @param spProvidedIdentifier String
	 * @param format String
	 * @param providerInfo ProviderInfo
	 * @param provider String
	 * @param protocol String
	 * @param providedIdentity boolean
	 * @param cachable boolean
	 */
	private NIDPIdentity(final String identifier, final String spProvidedIdentifier, final String format, final ProviderInfo providerInfo, final String provider, final String protocol, final boolean providedIdentity, final boolean cachable) {
		// Every identity built from values starts with the legacy element name.
		super(NIDPIdentity.LEGACY_TAG_NAME, Namespace.NULL);

		m_Identifier = identifier;
		m_SPProvidedIdentifier = spProvidedIdentifier;

		m_Format = format;
		// The qualifiers and the affiliation come from the ProviderInfo, not from separate
		// arguments.
		m_NameQualifier = providerInfo.getQualifier();
		m_SPNameQualifier = providerInfo.getSpQualifier();
		m_Provider = provider;
		m_ProvidedIdentity = providedIdentity;
		m_Protocol = protocol;
		m_IsAffiliation = providerInfo.isAffiliated();
		m_Cachable = cachable;
	}

	/**
	 * getProviderInfo
	 * 
	 * @param service NIDPAuthenticationService
	 * @param nameQualifier String
	 * @param spNameQualifier String
	 * @param providerId String
	 * @param protocol String
	 * @param providedId boolean
	 * @return ProviderInfo
	 */
	private static ProviderInfo getProviderInfo(final NIDPAuthenticationService service, String nameQualifier, String spNameQualifier, final String providerId, final String protocol, final boolean providedId) {
		// Fills in any null qualifier and works out affiliation. The branch depends on whether the
		// identity is provided or consumed, and the peer id comes from the protocol descriptor
		// when one exists.
		final String peerProviderId;
		final boolean isAffiliated;

		// The descriptor is looked up by protocol name; when one is found it must be a
		// TrustedProviderProtocol, because both branches cast it.
		final ProtocolDescriptor protocolDescriptor = service.getDescriptor(protocol);

		// isRequesterSide?
		if (providedId) {
			if (protocolDescriptor != null) {
				// For a provided identity, the peer is the descriptor's primary IDP.
				peerProviderId = ((TrustedProviderProtocol) protocolDescriptor).getPrimaryMeIDP().getProviderID();
			} else {
				peerProviderId = null;
			}

			if (nameQualifier == null) {
				nameQualifier = peerProviderId;
			}

			if (spNameQualifier == null) {
				spNameQualifier = providerId;
			}

			// Example: providerId "A" with spNameQualifier "G" gives affiliated=true; with
			// spNameQualifier null it becomes "A", so affiliated=false.
			isAffiliated = !spNameQualifier.equals(providerId);
		} else {
			// is provider side
			if (protocolDescriptor != null) {
				// For a consumed identity, the peer is the descriptor's primary SP.
				peerProviderId = ((TrustedProviderProtocol) protocolDescriptor).getPrimaryMeSP().getProviderID();
			} else {
				peerProviderId = null;
			}

			if (nameQualifier == null) {
				nameQualifier = providerId;
			}

			if (spNameQualifier == null) {
				spNameQualifier = peerProviderId;
			}

			// Affiliated only when a peer is known and differs from the SP name qualifier. With no
			// descriptor the peer is null, so the result is false. Example: peer "S" with
			// qualifier "G" gives true; with qualifier null the qualifier becomes "S", giving
			// false.
			isAffiliated = peerProviderId != null && !peerProviderId.equals(spNameQualifier);
		}

		return new ProviderInfo(nameQualifier, spNameQualifier, isAffiliated);
	}

	/**
	 * NIDPIdentity
	 * 
	 * @param node Node
	 */
	private NIDPIdentity(final Element node) {
		// Legacy reader. Boolean attributes that are missing default to false, including cachable,
		// whereas the concise reader defaults cachable to true. The cluster DN is kept only in
		// this form.
		super(node, NIDPIdentity.LEGACY_TAG_NAME, Namespace.NULL);

		// id
		m_Identifier = XMLUtil.getAttributeNS(node, Namespace.NULL, "id");

		// support IDs created from prior versions, and retain original values
		m_SPProvidedIdentifier = XMLUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_SP_PROVIDED_IDENTITY);
		m_Format = XMLUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_FORMAT);
		m_NameQualifier = XMLUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_NAME_QUALIFIER);
		m_SPNameQualifier = XMLUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_SP_NAME_QUALIFER);
		m_Provider = XMLUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_PROVIDER);
		m_ClusterDN = XMLUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_CLUSTER_DN);
		// m_Identifier is assigned above, so getId() already returns the id read from this element
		// and serves as the GUID fallback.
		m_Guid = XMLUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_GUID, getId());

		m_Protocol = XMLUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_PROTOCOL);
		// Each missing boolean attribute reads as false.
		m_ProvidedIdentity = XMLUtil.getBooleanAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_IS_PROVIDED_IDENTITY, false);
		m_IsAffiliation = XMLUtil.getBooleanAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_IS_AFFILIATION, false);
		m_IsTemporary = XMLUtil.getBooleanAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_IS_TEMP, false);
		m_Provisioned = XMLUtil.getBooleanAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_PROVISIONED, false);
		m_Cachable = XMLUtil.getBooleanAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_CACHABLE, false);
	}

	/**
	 * NIDPIdentity
	 * alternate xml concise where principal is passed in
	 * 
	 * @param node Node
	 * @param principal NIDPPrincipal
	 */
	private NIDPIdentity(final Element node, final NIDPPrincipal principal) {
		// Concise reader. Field order matters: the id is read before the SP-provided id and the
		// GUID, which both fall back to getId(). The provider is read before the name qualifier,
		// which copies getProvider() when flag 8 is set.
		super(node, NIDPIdentity.TAG_NAME, Namespace.NULL);

		// A missing fg gives 0, so every value is then read from its own attribute. Flag 1 is
		// honoured only when principal is non-null, and flag 4 only when it is an IdpPrincipal.
		// Otherwise the reader falls back to the attribute, which toXmlConcise did not write when
		// it set that flag.
		final int flags = XmlConciseUtil.getIntegerAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_FLAGS, 0);

		// id -- if flag, get id from principal guid, else from attribute
		m_Identifier = (flags & NIDPIdentity.FLAG_ID_IS_OWNER_GUID) != 0 && principal != null ? principal.getGuid() : XmlConciseUtil.getAttributeNS(node, Namespace.NULL, "id");

		// protocol
		m_Protocol = XmlConciseUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_PROTOCOL);

		// format
		m_Format = XmlConciseUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_FORMAT);

		// provider -- if flag, get provider id from principal, else from attribute
		m_Provider = (flags & NIDPIdentity.FLAG_PROVIDER_ID_FROM_OWNER) != 0 && principal instanceof IdpPrincipal ? ((IdpPrincipal) principal).getProviderId() : XmlConciseUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_PROVIDER);

		// sp provided id -- if flag, get from id, else from attribute
		m_SPProvidedIdentifier = (flags & NIDPIdentity.FLAG_SPPID_IS_ID) != 0 ? getId() : XmlConciseUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_SP_PROVIDED_IDENTITY);

		// name qualifier -- if flag, get from provider, else from attribute
		m_NameQualifier = (flags & NIDPIdentity.FLAG_NAME_QUALIFIER_IS_PROVIDER_ID) != 0 ? getProvider() : XmlConciseUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_NAME_QUALIFIER);

		// sp name qualifier
		m_SPNameQualifier = XmlConciseUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_SP_NAME_QUALIFER);

		// guid; cluster dn is not kept in the concise form
		m_Guid = XmlConciseUtil.getAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_GUID, getId());

		// booleans
		m_ProvidedIdentity = XmlConciseUtil.getBooleanAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_PROVIDED, false);
		// Missing booleans read as false, except cachable below.
		m_IsAffiliation = XmlConciseUtil.getBooleanAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_AFFILIATION, false);
		m_IsTemporary = XmlConciseUtil.getBooleanAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_TEMP, false);
		m_Provisioned = XmlConciseUtil.getBooleanAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_PROVISIONED, false);
		// Cachable defaults to true, which matches the default true that toXmlConcise passes when
		// writing it.
		m_Cachable = XmlConciseUtil.getBooleanAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_CACHABLE, true);
	}

	/**
	 * copyThis
	 * 
	 * @return NIDPIdentity
	 */
	public NIDPIdentity copyThis() {
		// The copy keeps the same tag name and values, but it is a separate object, so later
		// setter calls on one do not change the other.
		return new NIDPIdentity(this);
	}

	/**
	 * getIdentityID
	 * 
	 * @return String
	 */
	public String getIdentityID() {
		// Returns the provider only for a consumed, non-affiliated identity. Any provided or
		// affiliated identity returns the SP name qualifier; for example provided=false and
		// affiliated=true gives the SP name qualifier.
		if (!m_ProvidedIdentity && !m_IsAffiliation) {
			return m_Provider;
		}
		return getSPNameQualifier();
	}

	/**
	 * isCachable
	 * 
	 * @return boolean
	 */
	public boolean isCachable() {
		return m_Cachable;
	}

	/**
	 * isProvisioned
	 * 
	 * @return boolean
	 */
	public boolean isProvisioned() {
		return m_Provisioned;
	}

	/**
	 * isTemporary
	 * 
	 * @return boolean
	 */
	public boolean isTemporary() {
		return m_IsTemporary;
	}

	/**
	 * setIsProvisioned
	 */
	public void setIsProvisioned() {
		// Public callers can only switch provisioned on; clearing it needs the protected
		// setProvisioned.
		setProvisioned(true);
	}

	/**
	 * setProvisioned
	 * 
	 * @param provisioned boolean
	 */
	protected void setProvisioned(final boolean provisioned) {
		m_Provisioned = provisioned;
	}

	/**
	 * setTemporary
	 * 
	 * @param temporary boolean
	 */
	public void setTemporary(final boolean temporary) {
		m_IsTemporary = temporary;
	}

	/**
	 * getProtocol
	 * 
	 * @return String
	 */
	public String getProtocol() {
		return m_Protocol;
	}

	/**
	 * getFormat
	 * 
	 * @return String
	 */
	public String getFormat() {
		return m_Format;
	}

	/**
	 * getProvider
	 * 
	 * @return String
	 */
	public String getProvider() {
		return m_Provider;
	}

	/**
	 * getId 
	 * 
	 * @return String
	 */
	@Override
	public String getId() {
		return m_Identifier;
	}
	
	/**
	 * getNameQualifier
	 * 
	 * @return String
	 */
	public String getNameQualifier() {
		return m_NameQualifier;
	}

	/**
	 * getSPNameQualifier
	 * 
	 * @return String
	 */
	public String getSPNameQualifier() {
		return m_SPNameQualifier;
	}

	/**
	 * getClusterDN
	 * 
	 * @return String
	 */
	public String getClusterDN() {
		return m_ClusterDN;
	}
	
	/**
	 * getGuid
	 * 
	 * @return Object
	 */
	public Object getGuid() {
		return m_Guid;
	}
	
	/**
	 * setId
	 * 
	 * @param id String
	 */
	public void setId(final String id) {
		m_Identifier = id;
	}

	/**
	 * setGuid
	 * 
	 * @param guid Object
	 */
	public void setGuid(final Object guid) {
		m_Guid = guid;
	}

	/**
	 * setClusterDN
	 * 
	 * @param dn String
	 */
	public void setClusterDN(final String dn) {
		m_ClusterDN = dn;
	}

	/**
	 * isAffiliation
	 * 
	 * @return boolean
	 */
	public boolean isAffiliation() {
		return m_IsAffiliation;
	}

	/**
	 * isProvidedIdentity
	 * 
	 * @return boolean
	 */
	public boolean isProvidedIdentity() {
		return m_ProvidedIdentity;
	}

	/**
	 * isConsumedIdentity
	 * 
	 * @return boolean
	 */
	public boolean isConsumedIdentity() {
		// Always the inverse of isProvidedIdentity.
		return !m_ProvidedIdentity;
	}

	/**
	 * hasSPProvidedIdentifier
	 * 
	 * @return boolean
	 */
	public boolean hasSPProvidedIdentifier() {
		// An empty string counts as having no SP-provided identifier.
		return m_SPProvidedIdentifier != null && m_SPProvidedIdentifier.length() > 0;
	}

	/**
	 * getSPProvidedIdentifier 
	 * 
	 * @return String
	 */
	public String getSPProvidedIdentifier() {
		return m_SPProvidedIdentifier;
	}

	/**
	 * setSPProvidedIdentifier
	 * 
	 * @param spProvidedIdentifier String
	 */
	public void setSPProvidedIdentifier(final String spProvidedIdentifier) {
		m_SPProvidedIdentifier = spProvidedIdentifier;
	}

	/**
	 * createElement
	 * 
	 * @param document Document
	 * @return Element
	 */
	@Override
	public Element createElement(final Document document) {
		// Writes the attribute names that the single-Element constructor reads, so an element
		// written here reads back through getFactory with the same values, except that the GUID
		// comes back as attribute text.
		final Element node = super.createElement(document);

		XMLUtil.setAttributeNS(node, Namespace.NULL, "id", getId());
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_FORMAT, getFormat());
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_NAME_QUALIFIER, getNameQualifier());
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_SP_NAME_QUALIFER, getSPNameQualifier());
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_SP_PROVIDED_IDENTITY, getSPProvidedIdentifier());
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_PROVIDER, getProvider());
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_PROTOCOL, getProtocol());
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_CLUSTER_DN, getClusterDN());
		// The GUID is written only when non-null, as its toString text. The getId() argument
		// matches the reader's fallback to the id.
		if (getGuid() != null) {
			XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_GUID, getGuid().toString(), getId());
		}

		// Each boolean is written with false as its default, which matches the legacy reader's
		// false defaults.
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_IS_TEMP, isTemporary(), false);
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_IS_PROVIDED_IDENTITY, isProvidedIdentity(), false);
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_IS_AFFILIATION, isAffiliation(), false);
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_CACHABLE, isCachable(), false);
		XMLUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.LEGACY_ATTR_PROVISIONED, isProvisioned(), false);

		return node;
	}

	/**
	 * toDocument
	 * 
	 * @return Document
	 */
	public Document toDocument() {
		// Returns the owner document of the element that append builds when no parent is given.
		return append(null).getOwnerDocument();
	}

	/**
	 * toXML
	 * 
	 * @param parent Node
	 * @param tagName String
	 * @return Element
	 */
	public Element toXML(final Node parent, final String tagName) {
		NIDPIdentity nidpIdentity;

		// When the tag name differs, a renamed copy is serialized so that this object keeps its
		// own element name; the copy holds the same values.
		if (getLocalName().equals(tagName)) {
			nidpIdentity = this;
		} else {
			nidpIdentity = new NIDPIdentity(new QName(tagName, getNamespace()), this);
		}

		return nidpIdentity.append(parent);
	}

	/**
	 * toXmlConcise
	 * 
	 * @param principal NIDPPrincipal
	 * @param parent Element
	 * @return Element
	 */
	public Element toXmlConcise(final NIDPPrincipal principal, final Element parent) {
		// Bits are ORed in as each check below succeeds and are written last as fg.
		int flags = 0;

		// The child element is appended to parent before any attribute is set.
		final Element node = XmlConciseUtil.appendChildNS(parent, Namespace.NULL, NIDPIdentity.TAG_NAME);
		// Requires a non-null id. When the id equals the owner's GUID, the id attribute is dropped
		// and flag 1 is set instead.
		if (principal != null && getId().equals(principal.getGuid())) {
			flags |= NIDPIdentity.FLAG_ID_IS_OWNER_GUID;
		} else {
			XmlConciseUtil.setAttributeNS(node, Namespace.NULL, "id", getId());
		}

		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_FORMAT, getFormat());

		// message optimizations to reduce size
		String providerId = getProvider();
		// These locals are nulled when a value can be rebuilt on read; the fields themselves are
		// never changed.
		String nameQualifier = getNameQualifier();
		String spProvidedIdentifier = getSPProvidedIdentifier();

		// remote provider id == name qualifier?
		if (nameQualifier != null && nameQualifier.equals(providerId)) {
			// remember for optimization
			flags |= NIDPIdentity.FLAG_NAME_QUALIFIER_IS_PROVIDER_ID;

			// don't send name qualifier 
			nameQualifier = null;
		}
		
		// local provider id == principal local provider id?
		if (principal instanceof IdpPrincipal && ((IdpPrincipal)principal).getProviderId().equals(providerId)) {
			// remember for optimization
			flags |= NIDPIdentity.FLAG_PROVIDER_ID_FROM_OWNER;

			// don't send provider ID
			providerId = null;
		}

		// remote id == sp provided id?
		if (getId().equals(spProvidedIdentifier)) {
			// remember for optimization
			flags |= NIDPIdentity.FLAG_SPPID_IS_ID;

			// don't send sp provided id
			spProvidedIdentifier = null;
		}

		// Written from the locals, so any value replaced by a flag is passed as null. Example: nq
		// equals provider and sppid equals id, with the id not equal to the owner GUID, gives fg =
		// 8|2 = 10.
		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_PROVIDER, providerId);
		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_NAME_QUALIFIER, nameQualifier);
		// The SP name qualifier has no flag and is always passed from the field.
		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_SP_NAME_QUALIFER, getSPNameQualifier());
		
		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_SP_PROVIDED_IDENTITY, spProvidedIdentifier);
		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_PROTOCOL, getProtocol());
		// As in the legacy form, the GUID is written only when non-null, with the id as its
		// default.
		if (getGuid() != null) {
			XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_GUID, getGuid().toString(), getId());
		}

		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_TEMP, isTemporary(), false);
		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_PROVIDED, isProvidedIdentity(), false);
		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_AFFILIATION, isAffiliation(), false);
		// Cachable uses true as its default, unlike the other booleans; the concise reader makes
		// the same assumption.
		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_CACHABLE, isCachable(), true);
		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_PROVISIONED, isProvisioned(), false);

		// Written after all three checks so it carries every bit; 0 is the default, which the
		// reader also assumes when fg is missing.
		XmlConciseUtil.setAttributeNS(node, Namespace.NULL, NIDPIdentity.ATTR_FLAGS, flags, 0);
		return node;
	}

	/**
	 * fromXmlConcise
	 * 
	 * @param principal NIDPPrincipal
	 * @param content Node
	 * @return NIDPIdentity
	 */
	public static NIDPIdentity fromXmlConcise(final NIDPPrincipal principal, final Node content) {
		// Reads one child element named TAG_NAME with the concise reader; returns null when no
		// such child is found.
		final Element node = XmlConciseUtil.getChildElementNS(content, Namespace.NULL, NIDPIdentity.TAG_NAME);
		return node != null ? new NIDPIdentity(node, principal) : null;
	}

	/**
	 * fromXmlConciseMultiple
	 * 
	 * @param principal NIDPPrincipal
	 * @param content Element
	 * @return Collection<? extends NIDPIdentity>
	 */
	public static Collection<? extends NIDPIdentity> fromXmlConciseMultiple(final NIDPPrincipal principal, final Element content) {
		// With no matching children an empty list is returned. Otherwise each element becomes one
		// identity, in the order the collection yields them, all tied to the same principal.
		final Collection<Element> nodes = XmlConciseUtil.getChildElementsNS(content, Namespace.NULL, NIDPIdentity.TAG_NAME);
		if (CollectionUtil.isEmpty(nodes)) {
			return Collections.<NIDPIdentity>emptyList();
		}
		final Collection<NIDPIdentity> identities = new ArrayList<>(nodes.size());
		for (final Element node : nodes) {
			final NIDPIdentity identity = new NIDPIdentity(node, principal);
			identities.add(identity);
		}
		return identities;
	}

	/**
	 * getLoggableName
	 * 
	 * @return String
	 */
	@Override
	public String getLoggableName() {
		// Only the id and, when defined, the provider go into the loggable name.
		final StringBuilder buffer = new StringBuilder(256);
		buffer.append("ID=").append(getId());

		if (StringUtil.isDefined(getProvider())) {
			buffer.append(";provider=").append(getProvider());
		}

		return buffer.toString();
	}

	/**
	 * buildString
	 * 
	 * @param buffer StringBuilder
	 * @param indent int
	 * @return StringBuilder
	 */
	@Override
	public StringBuilder buildString(final StringBuilder buffer, final int indent) {
		// Appends one line per field at indent+1 after the base class output. A null GUID is
		// printed as the text "null" directly rather than through StringUtil.
		final StringBuilder retval = super.buildString(buffer, indent);

		StringUtil.toString(retval, "Identifier", getId(), indent + 1);
		StringUtil.toString(retval, "Format", getFormat(), indent + 1);
		StringUtil.toString(retval, "Name qualifier", getNameQualifier(), indent + 1);
		StringUtil.toString(retval, "SP name qualifier", getSPNameQualifier(), indent + 1);
		StringUtil.toString(retval, "SP provided identifier", getSPProvidedIdentifier(), indent + 1);
		StringUtil.toString(retval, "Provider", getProvider(), indent + 1);
		StringUtil.toString(retval, "Protocol", getProtocol(), indent + 1);
		StringUtil.toString(retval, "Cluster DN", getClusterDN(), indent + 1);

		if (getGuid() != null) {
			StringUtil.toString(retval, "GUID", getGuid(), indent + 1);
		} else {
			retval.append(StringUtil.getSpaces(indent + 1)).append("GUID: ").append("null").append("\n");
		}

		StringUtil.toString(retval, "IsTemporary?", Boolean.valueOf(isTemporary()), indent + 1);
		StringUtil.toString(retval, "ProvidedIdentity", Boolean.valueOf(isProvidedIdentity()), indent + 1);
		StringUtil.toString(retval, "IsAffiliation", Boolean.valueOf(isAffiliation()), indent + 1);
		StringUtil.toString(retval, "Provisioned", Boolean.valueOf(isProvisioned()), indent + 1);
		StringUtil.toString(retval, "Cachable", Boolean.valueOf(isCachable()), indent + 1);
		// Also prints the derived value of getIdentityID, so the provider-versus-qualifier choice
		// is visible in dumps.
		StringUtil.toString(retval, "Result of getIdentityID()", getIdentityID(), indent + 1);

		return retval;
	}

	/**
	 * ProviderInfo
	 */
	private static class ProviderInfo {

		/**
		 * An immutable carrier for getProviderInfo's result: the name qualifier, the SP name
		 * qualifier and the affiliation flag.
		 */
		private final String m_qualifier;
		private final String m_spQualifier;
		private final boolean m_affiliated;

		/**
		 * ProviderInfo
		 * 
		 * @param qualifier String
		 * @param spQualifier String
		 * @param affiliated boolean
		 */
		ProviderInfo(final String qualifier, final String spQualifier, final boolean affiliated) {
			m_qualifier = qualifier;
			m_spQualifier = spQualifier;
			m_affiliated = affiliated;
		}

		/**
		 * getQualifier
		 * 
		 * @return String
		 */
		public String getQualifier() {
			return m_qualifier;
		}

		/**
		 * getSpQualifier
		 * 
		 * @return String
		 */
		public String getSpQualifier() {
			return m_spQualifier;
		}

		/**
		 * isAffiliated
		 * 
		 * @return boolean
		 */
		public boolean isAffiliated() {
			return m_affiliated;
		}
	}
}
