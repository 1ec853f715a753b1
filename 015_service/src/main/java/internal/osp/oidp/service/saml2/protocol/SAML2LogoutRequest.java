/*
 * Models a SAML 2 LogoutRequest in both directions. One constructor builds an outgoing request
 * from an identity, a session index and a timeout. The other parses an incoming XML element: it
 * keeps a plain NameID as the identity, or, when there is none, keeps the EncryptedID for later
 * decryption. createElement writes the request back to XML and asks the remote provider's access
 * policy whether the identifier must be encrypted. getSerializationBundle flattens the request
 * into an &-separated name=value string. To rebuild the request, the element constructor is called
 * with the result of getConstructorParameters, and setPostConstructorParameters is then applied to
 * the same bundle to restore the flags and the relay state.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.xml.w3c.LibraryKeyResolver;
import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.HasXmlEncryptionParameters;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.protocol.LogoutRequest;
import internal.osp.oidp.service.protocol.provider.MeIdentityProvider;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.SAML2Identity;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.assertion.SAML2EncryptedID;
import internal.osp.oidp.service.saml2.assertion.SAML2NameID;
import internal.osp.oidp.service.saml2.profile.SAML2LogoutProfile;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2KeyDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2IDPAccessPolicy;
import internal.osp.oidp.service.saml2.provider.policy.SAML2SPAccessPolicy;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML Logout request
 */
public final class SAML2LogoutRequest extends SAML2Request implements LogoutRequest
{
    public static final long INVALID_TIME = 0;

    /**
     * Returns a factory keyed on the LogoutRequest element name. The binding given here is
     * captured and handed to every request the factory creates, while the provider, service and
     * security properties come from the factory base.
     */
    public static XMLBaseFactory<SAML2LogoutRequest> getFactory(
            final MeProvider me,
            final String binding,
            final NIDPAuthenticationService service,
            final Properties security)
    {
        return new SAML2PFactoryBase<SAML2LogoutRequest>("LogoutRequest", me, service, security)
        {
            @Override
            public SAML2LogoutRequest newInstance(Element source)
            {
                return new SAML2LogoutRequest(source, getMeProvider(), binding, getService(), getSecurityProperties());
            }
        };
    }

    /**
     * Constructor
     *
     * @param identity          identity this logout applies to
     * @param meProviderEntity  本地实体 (IDP/SP)
     * @param remoteParticipant  远程实体 (IDP/SP).
     * @param providerId      ID of the remote entity.
     * @param endpoint        <code>Endpoint</code> where request has to be send to.
     * @param sessionIndex    SessionId this "logout" should be applied to.
     * @param msTimeout       NotOnOrAfter value of this request.
     * @param flgValidate     validate flag of this request.
     * @param binding         SAML2_POST/SAML2_ARTIFACT/SAML2_REDIRECT.
     */
    public SAML2LogoutRequest(
            SAML2Identity identity,
            MeProvider meProviderEntity,
            SAML2TrustedProvider remoteParticipant,
            String providerId,
            Endpoint endpoint,
            String sessionIndex,
            long msTimeout,
            boolean flgValidate,
            String binding,
            NIDPAuthenticationService service,
            Properties security)
    {
        super("LogoutRequest", meProviderEntity, remoteParticipant, providerId, binding, service, security);
        setNotOnOrAfter(msTimeout);
        // The single sessionIndex is wrapped as a one-element list, even when it is null.
        setSessionIndexes(Collections.singletonList(sessionIndex));
        setIdentity(identity);
        setValidate(flgValidate);
        setEndpoint(endpoint);
    }

    /**
     * @param source            XML root SAML2 element for this request
     * @param meProviderEntity  父节点请参考这个实体，这可能是一个IDP或者SP的实体，这取决于客户端确认代理
     */
    public SAML2LogoutRequest(Element source, MeProvider meProviderEntity, String binding, NIDPAuthenticationService service, Properties security)
    {
        super(source, meProviderEntity, binding, service, security);
        // parse attributes
        setSessionIndexes(XMLUtil.getAllNS(source, getNamespace(), "SessionIndex"));
        setNotOnOrAfter(getDateAttributeNS(source, getNamespace(), "NotOnOrAfter"));
        // A plain NameID wins. The EncryptedID is read only when no NameID was found, using the
        // library key resolver stored in the security properties. Decryption is left to
        // ensureIdentity, which is where XmlDecryptionException can surface.
        setIdentityFromId(newInstance(source, SAML2NameID.getFactory(getMeProvider())));
        if (getIdentity() == null)
            setEncryptedId(newInstance(source, SAML2EncryptedID.getFactory(
                    (LibraryKeyResolver)getSecurityProperties().get("internal.osp.framework.library-key-resolver"),
                    getMeProvider(), getService(), getSecurityProperties())));
    }

    protected long getNotOnOrAfter()
    {
        return m_NotOnOrAfter;
    }
    protected void setNotOnOrAfter(long value)
    {
        m_NotOnOrAfter = value;
    }
    protected SAML2Identity getIdentity()
    {
        return m_Identity;
    }
    protected void setIdentity(SAML2Identity value)
    {
        m_Identity = value;
    }
    /**
     * Wraps a parsed NameID in an identity tied to the issuer's name, the local provider ID and
     * whether the local side is the IDP. A null NameID clears the identity, which lets the parsing
     * constructor fall through to the EncryptedID branch.
     */
    protected void setIdentityFromId(SAML2NameID value)
    {
        if (value != null)
        {
            setIdentity(new SAML2Identity(
                    getService(),
                    value,
                    getIssuer().getName(),
                    getMeProvider().getProviderID(),
                    getMeIsIDP()));
        }
        else
            setIdentity(null);
    }
    protected SAML2EncryptedID getEncryptedId()
    {
        return m_EID;
    }
    protected void setEncryptedId(SAML2EncryptedID value)
    {
        m_EID = value;
    }
    protected void setValidate(boolean flgValidate)
    {
        m_Validate = flgValidate;
    }
    protected void setSessionIndexes(Collection<? extends String> columnVector)
    {
        // Copies the given indexes into the final m_SessionIndexes list rather than keeping the
        // caller's collection.
        CollectionUtil.copy(m_SessionIndexes, columnVector);
    }

    @Override
    public void reprocess(NIDPSession session) throws Exception
    {
        // Builds the logout profile for the local provider's HTTP interface. It uses the local IDP
        // descriptor when the request arrived at the IDP and the local SP descriptor otherwise,
        // then sends this request's response through the given session.
        new SAML2LogoutProfile(getService(), session,
                getReceivedByIDP() ? getMeDescriptor().getMeIDP(getMeProvider().getProviderInterface())
                        : getMeDescriptor().getMeSP(getMeProvider().getProviderInterface()))
                .sendResponse(this);
    }

    @Override
    public String getLocation(MeProvider me, String binding)
    {
        // The cast requires the provider's metadata to be an SSODescriptor, and the result is null
        // when no single logout endpoint is registered for the binding. A request goes to the
        // endpoint's Location, whereas SAML2LogoutResponse uses its ResponseLocation.
        Endpoint ep = ((SSODescriptor)me.getMetadata()).getSingleLogoutServiceEndpoint(binding);
        return (ep != null ? ep.getLocation() : null);
    }

    public boolean getValidate()
    {
        return m_Validate;
    }

    public static String getRequestName()
    {
        return "LogoutRequest";
    }

    public static QName getRequestQName()
    {
        return SAML2PConstants.QNAME_LOGOUT_REQUEST;
    }

    @Override
    public ProtocolDescriptor<?> getMeDescriptor()
    {
        return getService().getDescriptor(SAML2Protocol.getProtocolId());
    }

    @Override
    public MeProvider getMe()
    {
        return getMeProvider();
    }

    @Override
    public void setPartial()
    {
        m_Partial = true;
    }

    @Override
    public boolean isPartial()
    {
        return m_Partial;
    }

    @Override
    public void setReceivedByIDP(boolean cameToIDP)
    {
        m_CametoIDP = cameToIDP;
    }

    @Override
    public boolean getReceivedByIDP()
    {
        return m_CametoIDP;
    }

    /**
     * Turns a stored EncryptedID into the identity when it is first needed; a NameID parsed
     * earlier takes precedence, and nothing happens when neither exists. The result is cached in
     * m_Identity, so later calls skip decryption. A failed decryption throws
     * XmlDecryptionException and leaves the identity unset.
     */
    private void ensureIdentity() throws XmlDecryptionException
    {
        if (getIdentity() == null && getEncryptedId() != null)
            setIdentity(new SAML2Identity(
                    getService(),
                    getEncryptedId().getIdentifier(),
                    getIssuer().getName(),
                    getMeProvider().getProviderID(),
                    getMeIsIDP()));
    }

    @Override
    public String getIdentityID() throws XmlDecryptionException
    {
        ensureIdentity();
        return getIdentity() != null ? getIdentity().getIdentityID() : null;
    }

    public String getIdentifierName() throws XmlDecryptionException
    {
        ensureIdentity();
        return getIdentity() != null ? getIdentity().getName() : null;
    }

    public Collection<String> getSessionIndexes()
    {
        // Read-only view: callers can't change the list, but the view reflects later calls to
        // setSessionIndexes.
        return Collections.unmodifiableCollection(m_SessionIndexes);
    }

    /**
     * 请求中对应的SP的展示名称
     * @param cserv     locale of the name.
     * @return          display name
     */
    public String getProviderDisplayName(Locale cserv)
    {
        // Uses the provider's configured display name and falls back to the locale-specific
        // descriptive name when that is null. A request with no provider yields the fixed text
        // Unknown Provider here, while getProviderDescriptiveName yields null in the same case.
        if(getProvider() == null)
            return "Unknown Provider";
        String ret = getProvider().getDisplayName();
        if(null == ret)
            ret = getProviderDescriptiveName(cserv);
        return ret;
    }

    /**
     * 请求中对应的SP的展示名称
     * @param cserv     locale of the name.
     * @return          display name
     */
    public String getProviderDescriptiveName(Locale cserv)
    {
        if(getProvider() == null)
            return null;
        return getProvider().getDisplayName(getService(), cserv);
    }

    @Override
    public void validate(ValidationMessages validation)
    {
        // pushContext scopes the messages to this request, and try-with-resources closes that
        // context afterwards, even when a nested check throws.
        try (ValidationMessages lg = validation.pushContext(this))
        {
            // validate base
            super.validate(lg);

            // A request lacking both NameID and EncryptedID is flagged here, and both children are
            // still passed on to their own validation.
            if (getIdentity() == null && getEncryptedId() == null)
                lg.addError("No Identifer");
            validate(lg, getIdentity());
            validate(lg, getEncryptedId());
        }
    }

    @Override
    public Element createElement(Document doc)
    {
        // create implementation
        Element e = super.createElement(doc);
        // add attributes
        XMLUtil.setAttributeNS(e, Namespace.NULL, "NotOnOrAfter",
                XMLUtil.xmlEncodeDate(getNotOnOrAfter(), 0L));
        // append identity
        boolean encryptIdentifier = false;
        try
        {
            // The encryption choice comes from the remote provider's access policy. When the local
            // side is the IDP, the remote is an SP, so an SP policy is looked up by the identity
            // ID.
            if(getMeIsIDP())
            {
                SAML2SPAccessPolicy ap = (SAML2SPAccessPolicy)getProvider().getAccessPointPolicy(getIdentityID());
                encryptIdentifier = ap.getEncryptIdentifier();
            }
            else
            {
                // As SP, the identity ID is normally the lookup key, but when it equals the local
                // provider's own ID it is replaced by the remote provider's ID. For example, with
                // local ID sp-a and identity ID sp-a, the IDP policy stored under the remote IDP's
                // ID is read.
                String spId = getIdentityID();
                if(spId.equals(getMeProvider().getProviderID()))
                    spId = getProvider().getProviderID();
                SAML2IDPAccessPolicy ap = (SAML2IDPAccessPolicy)getProvider().getAccessPointPolicy(spId);
                encryptIdentifier = ap.getEncryptIdentifier();
            }
        }
        catch(XmlDecryptionException e1)
        {
            // getIdentityID can throw the checked XmlDecryptionException while decrypting, and
            // createElement declares no checked exceptions, so the exception is rethrown
            // unchecked.
            throw new IllegalStateException("Unexpected error serializing SAML2 logout request", e1);
        }
        if(encryptIdentifier)
        {
            // Both branches write from getIdentity(), which getIdentityID above has already filled
            // by decryption if needed. The encrypted form is rebuilt with the remote provider's
            // encryption key descriptor and its encryption parameters for this request.
            SAML2KeyDescriptor encKey = getTrustProviderData().getEncryptionDescriptor();
            HasXmlEncryptionParameters cfg = getProvider().getEncryptionParameters(this);
            append(e, new SAML2EncryptedID(getIdentity(), cfg, encKey, null,getService(),getSecurityProperties()));
        }
        else
            append(e, getIdentity());
        // append session indexes
        XMLUtil.setAllNS(e, getNamespace(), "SessionIndex", getSessionIndexes());
        // done
        return e;
    }

    /**
     * Validates this request as per SAML2 specification.
     *
     * @param localProvider     回环验证中本地实体（自己）
     * @param useReplayFilter   replay check flag passed to the base validation.
     * @return                  <code>true</code> if this request is valid
     */
    @Override
    public boolean validate(MeProvider localProvider, boolean useReplayFilter)
    {
        // check super stuff first
        boolean isValid = super.validate(localProvider, useReplayFilter);
        // check NameID attribute
        if(isValid)
        {
            try
            {
                // This check runs only after the base checks pass, and the identifier name must be
                // non-empty. Reading the name may decrypt the EncryptedID, so a decryption failure
                // makes the request invalid instead of throwing.
                if(!StringUtil.isDefined(getIdentifierName()))
                {
                    getService().getLogging().logFinest("SAML Logout failed because the no principal was specified.");
                    isValid = false;
                }
            }
            catch(XmlDecryptionException e)
            {
                getService().getLogging().logFinest("SAML logout failed because requested NameID could not be decrypted.");
                isValid = false;
            }
        }
        else
            getService().getLogging().logTrace("SAML Logout failed because the request failed validation.");
        return isValid;
    }

    @Override
    public String getSerializationBundle() throws Exception
    {
        StringBuilder bundle = new StringBuilder(1024);
        // The request is rendered through append(null) and serialized from its owner document. The
        // text is then turned into UTF-8 bytes and Base64-encoded before going in as the xml
        // parameter.
        byte byXml[] = StringUtil.toUTF8Bytes(XMLUtil.documentToString(this.append(null).getOwnerDocument()));
        String xml = Base64Util.encode(byXml,Base64Util.EncoderType.Basic, '=', '~');
        bundle.append(SERIALIZATION_BUNDLE_PARAM_XML).append('=').append(xml);
        // meIdp is written only when the local provider is an identity provider; a bundle without
        // it is read back as false.
        if(getMe() instanceof MeIdentityProvider)
            bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_MEIDP).append('=').append(Boolean.TRUE.toString());
        // meKey names the configuration of the SAML2 protocol descriptor and meInt the local HTTP
        // interface. getConstructorParameters uses both to find the local provider again.
        String meKey = getService().getConfigurationManager().getKeyForProtocolDescriptor(getMeDescriptor());
        bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_MEKEY).append('=').append(meKey);
        bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_ME_INTERFACE).append('=').append(getMeProvider().getProviderInterface().getId());
        bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_BINDING).append('=').append(getBinding());
        // The pt and cti values are not needed to construct the object;
        // setPostConstructorParameters restores them afterwards.
        bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_PARTIAL).append('=').append(m_Partial);
        bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_CAMETOIDP).append('=').append(m_CametoIDP);
        String rstate = getRelayState();
        // Relay state is added only when defined, and is encoded the same way as the XML.
        if(StringUtil.isDefined(rstate))
        {
            String rs = Base64Util.encode(StringUtil.toUTF8Bytes(rstate),Base64Util.EncoderType.Basic,'=', '~');
            bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_RELAYSTATE).append('=').append(rs);
        }

        return bundle.toString();
    }

    /**
     * Lists the parameter types of the element constructor in the order getConstructorParameters
     * fills its array, for callers that pick the constructor by signature.
     */
    public static Class<?>[] getConstructorSignature()
    {
        Class<?> types[] = new Class<?>[]
        { Element.class, MeProvider.class, String.class, NIDPAuthenticationService.class, Properties.class };
        return types;
    }

    public static Object[] getConstructorParameters(
    		final NIDPAuthenticationService service, String serializationBundle, Properties security)
            throws Exception
    {
        // Slots 0 to 2 (element, local provider, binding) are filled from the bundle; service and
        // security pass straight through.
        Object[] rv = new Object[] { null, null, null, service, security };
        Document xml = null;
        String key = null;
        String meInterface = null;
        String binding = null;
        boolean meIsIdp = false;

        StringTokenizer amps = new StringTokenizer(serializationBundle, "&", false);
        while(amps.hasMoreTokens())
        {
            String token = amps.nextToken();
            StringTokenizer equ = new StringTokenizer(token, "=", false);
            // Only pairs that split into exactly two non-empty tokens are read, so a name with an
            // empty value, or a value containing another =, is skipped. Unknown names are ignored,
            // so pt, cti and rs pass over this loop.
            if(2 == equ.countTokens())
            {
                String n = equ.nextToken();
                String v = equ.nextToken();

                // Reverses the encoding done in getSerializationBundle and parses the bytes with
                // the shared parser pool into a DOM document.
                if(n.equals(SERIALIZATION_BUNDLE_PARAM_XML))
                {
                    // decode document and resolve XML.
                    byte bxml[] = Base64Util.decode(v, Base64Util.EncoderType.Basic, '~','=');
                    MemoryInputStream sxml = new MemoryInputStream(bxml);
                    xml = XMLParserPoolInstance.getPool().parse(sxml, false);
                }
                else if(n.equals(SERIALIZATION_BUNDLE_PARAM_MEIDP))
                    meIsIdp = Boolean.parseBoolean(v);
                else if(n.equals(SERIALIZATION_BUNDLE_PARAM_MEKEY))
                    key = v;
                else if(SERIALIZATION_BUNDLE_PARAM_ME_INTERFACE.equals(n))
                    meInterface = v;
                else if(n.equals(SERIALIZATION_BUNDLE_PARAM_BINDING))
                    binding = v;
            }
        }
        // xml, meKey and bng are mandatory, and a missing one ends in an exception; meInt and
        // meIdp are optional.
        if(null != xml && StringUtil.isDefined(key) && StringUtil.isDefined(binding))
        {
            // resolve local provider interface to use if specified.
            CFGOHTTPInterface interf = null;
            // A given meInt is looked up among the tenant's HTTP interfaces. If it is absent or
            // not found, the SAML2 descriptor's primary interface is used, and a CoreException
            // follows when that is missing too.
            if(StringUtil.isDefined(meInterface))
                interf = (CFGOHTTPInterface)CollectionUtil.findById(meInterface, service.getTenant().getHttpInterfaces());
            if(interf == null)
            {
                ProtocolDescriptor<?> desc = service.getDescriptor(SAML2Protocol.getProtocolId());
                if (desc != null)
                    interf = desc.getPrimaryHTTPInterface();
                if (interf == null)
                    throw new CoreException(new LoggableMessage("Unable to resolve local provider interface", Level.SEVERE));
            }
            // Resolves the provider from the key, the IDP flag and the interface; a null result
            // raises an error naming the key and the flag.
            MeProvider cprov = service.getConfigurationManager().getMeProvider(key, meIsIdp, interf);
            if(null == cprov)
                throw new Exception("Unresolvable Me Provider in SAML2LogoutRequest serialization bundle: key: "+key+", isIdp: "+meIsIdp);
            // The parsed document's root element becomes the source for the element constructor.
            rv[0] = xml.getDocumentElement();
            rv[1] = cprov;
            rv[2] = binding;
        }
        else
            throw new Exception("Missing data in SAML2LogoutRequest serialization bundle.");
        return rv;
    }

    /**
     * Restores what the element constructor can't take: the partial and came-to-IDP flags and the
     * decoded relay state. It applies the same exactly-two-token rule as getConstructorParameters
     * and skips every other name.
     */
    public void setPostConstructorParameters(final NIDPAuthenticationService service, String serializationBundle,
            Properties security) throws Exception
    {
        StringTokenizer tokens = new StringTokenizer(serializationBundle, "&", false);
        while(tokens.hasMoreTokens())
        {
            String token = tokens.nextToken();
            StringTokenizer equ = new StringTokenizer(token, "=", false);
            if(2 == equ.countTokens())
            {
                String n = equ.nextToken();
                String v = equ.nextToken();
                if(n.equals(SERIALIZATION_BUNDLE_PARAM_PARTIAL))
                    m_Partial = StringUtil.parseBoolean(v);
                else if(n.equals(SERIALIZATION_BUNDLE_PARAM_CAMETOIDP))
                    m_CametoIDP = StringUtil.parseBoolean(v);
                else if(n.equals(SERIALIZATION_BUNDLE_PARAM_RELAYSTATE))
                    setRelayState(StringUtil.toUTF8String(Base64Util.decode(v, Base64Util.EncoderType.Basic,'~', '=')));
            }
        }
    }

    /**
     * Set by setPartial or from the bundle, and read back only through isPartial and the bundle.
     */
    private boolean m_Partial;
    /**
     * True when the request was received by the IDP; reprocess uses it to choose between the local
     * IDP and SP descriptors.
     */
    private boolean m_CametoIDP;
    private final Collection<String> m_SessionIndexes = new ArrayList<String>();
    /**
     * Set only by the outgoing constructor and read through getValidate; the parsing constructor
     * leaves it false.
     */
    private boolean m_Validate;
    /**
     * Written as the NotOnOrAfter attribute by createElement. The value comes from the timeout
     * argument or from the parsed attribute.
     */
    private long m_NotOnOrAfter;
    /**
     * The element constructor sets at most one of m_Identity and m_EID; ensureIdentity may later
     * fill m_Identity from m_EID, after which both are set.
     */
    private SAML2Identity m_Identity;
    private SAML2EncryptedID m_EID;

    // serialization bundle parameter names
    private static final String SERIALIZATION_BUNDLE_PARAM_XML = "xml";
    /**
     * getSerializationBundle writes these bundle names, and the two reading methods match on the
     * exact strings, so the writer and the readers must agree.
     */
    private static final String SERIALIZATION_BUNDLE_PARAM_MEIDP = "meIdp";
    private static final String SERIALIZATION_BUNDLE_PARAM_MEKEY = "meKey";
    private static final String SERIALIZATION_BUNDLE_PARAM_ME_INTERFACE = "meInt";
    private static final String SERIALIZATION_BUNDLE_PARAM_BINDING = "bng";
    private static final String SERIALIZATION_BUNDLE_PARAM_PARTIAL = "pt";
    private static final String SERIALIZATION_BUNDLE_PARAM_CAMETOIDP = "cti";
    private static final String SERIALIZATION_BUNDLE_PARAM_RELAYSTATE = "rs";
}
