/*
 * Provides the shared base for protocols that work with trusted identity and service providers,
 * supplying what subclasses need to load, describe and authenticate against them. The constructor
 * settles the signature digest, canonicalization and key identification once, using configured
 * values first and subclass defaults second. Provider metadata comes either inline from
 * configuration or from an HTTP GET that is always audited when auditing or tracing is enabled,
 * and saved auto-updated metadata can supersede it. Trusted provider certificates get
 * per-certificate CRL/OCSP checks that report failures as monitored functional-loss events, and
 * authentication cards are gathered from the trusted providers of the local IDP or SP for a given
 * interface. Two in-memory two-way maps link protocol-specific authentication class names with
 * native classes, and trusted provider IDs with small atom indexes.
 */
package internal.osp.oidp.service.protocol;

import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.schema.ProtocolFields;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.net.content.OctetStringResponseReader;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.DateTimeUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.persistence.PersistentStorage;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.MonitoredEventParameters;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.oidp.configuration.HasL10NName;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.DefaultX509CertificateCheckConfig;
import internal.osp.oidp.configuration.auth.X509CertificateCheckConfig;
import internal.osp.oidp.configuration.auth.X509RevocationCheckMethod;
import internal.osp.oidp.configuration.protocol.CFGSigningProtocol;
import internal.osp.oidp.configuration.xml.schema.CFGAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedEntity;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedIDP;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSP;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSPTemplate;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.authentication.card.SPAuthenticationCard;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.protocol.provider.metadata.PersistedMetadata;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.security.x509.X509Client;
import internal.osp.oidp.service.security.x509.X509Util;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Element;

/**
 * Type parameter C is the signing protocol configuration; AS and ATS are the access settings and
 * attributes of trusted SP entities (see loadTrustedSP), and AI and ATI those of trusted IDP
 * entities (see loadTrustedIDP).
 */
public abstract class TrustedProviderProtocol<C extends CFGSigningProtocol, AS extends CFGAccessSettings<AS,ATS>, AI extends CFGAccessSettings<AI,ATI>, ATS extends CFGAttributeBase<ATS>, ATI extends CFGAttributeBase<ATI>> extends ProtocolDescriptor<C>
{
    /**
     * Maps a protocol-specific authentication class name to its native classes; only
     * setAuthnClasses writes it, and the values are LinkedHashSets, so order of first addition is
     * kept and duplicates are dropped.
     */
    final private Map<String,Collection<AuthClassType>> m_authnClasses;
    /**
     * Inverse of m_authnClasses, kept in step by setAuthnClasses: native class to the protocol
     * names mapped onto it.
     */
    final private Map<AuthClassType,Collection<String>> m_authnClassesReverse;
    /**
     * Resolved once in the constructor: the configured digest, or the subclass default when the
     * configuration gives none or NONE.
     */
    final private HashAlgorithm m_signatureDigestAlgorithm;
    /**
     * Resolved once in the constructor: the configured canonicalization URI, or the subclass
     * default when the configured string is not defined.
     */
    final private String m_signatureC14nAlgorithm;
    /**
     * Resolved once in the constructor and never null or DEFAULT afterwards, because
     * X509_CERTIFICATE is the final fallback.
     */
    final private XmlKeyIdentification m_signatureKeyIdentification;

    // Two-way mapping between trusted provider entity IDs and atom indexes,
    // assigned in the order the primary IDP lists its trusted providers.
    private final Map<String, Integer> m_entityIdToAtomIndex = new HashMap<String, Integer>();
    private final Map<Integer, String> m_atomIndexToEntityId = new HashMap<Integer, String>();

    /**
     * Returns parameters that always carry the protocol; entity type, entity ID and a
     * loggable-name description are added only for trusted SPs, trusted IDPs and trusted SP
     * templates, so any other base gets just the protocol, the disabled flag and the details. A
     * base counts as disabled when it carries a DisableItem markup item, which adds a
     * type-specific description plus a structured "disabled" item.
     */
    static public MonitoredEventParameters getMonitoredEventParameters(XMLBase base, String protocol, String... details)
    {
        MonitoredEventParameters params = new MonitoredEventParameters();
        params.addStructuredDataItem("protocol", protocol);

        boolean isDisabled = base.getMarkupItem(DisableItem.class) != null;
        if (base instanceof CFGTrustedSP)
        {
            params.addStructuredDataItem("entityType", "TrustedSP");
            params.addStructuredDataItem("entity", ((CFGTrustedSP)base).getId());
            params.addDescription("Configuration information: " + ((CFGTrustedSP) base).getLoggableName());
            if (isDisabled)
                params.addDescription("Trusted SP has been disabled.");
        }
        else if (base instanceof CFGTrustedIDP)
        {
            params.addStructuredDataItem("entityType", "TrustedIDP");
            params.addStructuredDataItem("entity", ((CFGTrustedIDP)base).getId());
            params.addDescription("Configuration information: " + ((CFGTrustedIDP) base).getLoggableName());
            if (isDisabled)
                params.addDescription("Trusted IDP has been disabled.");
        }
        else if ((Object) base instanceof CFGTrustedSPTemplate)
        {
            params.addStructuredDataItem("entityType", "TrustedSPTemplate");
            params.addStructuredDataItem("entity", ((CFGTrustedSPTemplate)(Object)base).getId());
            params.addDescription("Configuration information: " + ((CFGTrustedSPTemplate)(Object) base).getLoggableName());
            if (isDisabled)
                params.addDescription("Trusted SP template has been disabled and any Trusted SP definitions based on the template have also been disabled.");
        }
        if (isDisabled)
            params.addStructuredDataItem("disabled", Boolean.TRUE);

        // The varargs array is null only when a caller passes null explicitly; the check lets that
        // case through with no details.
        if (details != null)
        {
            for (String detail : details)
                params.addDescription(detail);
        }

        return params;
    }

    /**
     * Returns the URL of the first HTTP interface that is referenced as a child of this item's
     * interface reference with the "tls_client_auth" decorator and that the tenant can resolve,
     * followed by this protocol's ID. A decorated reference whose interface the tenant no longer
     * knows is skipped, and the loop goes on to the next one. With no match, or no reference for
     * the item, the result is the ordinary getPath(item) endpoint.
     */
    public UriConstructor getAuthenticatedSoapPath(CFGOHTTPInterface item)
    {
        // Prefer an HTTP interface referenced with the "tls_client_auth" decorator,
        // so that requests can be authenticated by TLS client certificate.
        CFGOReference ref = ((CFGSigningProtocol)getConfig()).getInterfaceReference(item.getId());
        if (ref != null)
        {
            for (CFGOReference decor : (Collection<CFGOReference>)(Collection)ref.getChildReferences(ReferenceType.HTTP_INTERFACE))
            {
                if ("tls_client_auth".equals(decor.getDecorator()))
                {
                    CFGOHTTPInterface iface = getService().getTenant().getHttpInterface(decor.getRefId());
                    if (iface != null)
                    {
                        // The base URL is built from the resolved interface, the web application
                        // context path and the tenant and service IDs, so it points at this same
                        // service reached through the client-certificate interface.
                        UriConstructor path = OSPRequestContext.getRequestInterfaceBaseUrl(iface, 1595, OSPContext.getOSPContext().getWebAppContextPath(), getService().getTenant().getId(), getService().getId());
                        path.appendPathComponent(getProtocolID());
                        return path;
                    }
                }
            }
        }

        // No such interface, so use the default endpoint.
        return getPath(item);
    }

    /**
     * Subclasses build a runtime trusted provider from a configured SP entity for the given
     * interface and log the steps to builder at the given indent level; a configuration problem is
     * raised as CoreInitializationException. The matching unload method releases a provider that
     * was loaded for that interface.
     */
    abstract public TrustedProvider loadTrustedSP(CFGTrustedEntity<? extends AS, ? extends ATS> entity, CFGOHTTPInterface item, LogMessageBuilder builder, int level) throws CoreInitializationException;
    abstract public void unloadTrustedSP(TrustedProvider provider, CFGOHTTPInterface item);
    /**
     * IDP counterparts of the SP load and unload methods, taking entities typed by the IDP
     * access-settings parameters.
     */
    abstract public TrustedProvider loadTrustedIDP(CFGTrustedEntity<? extends AI, ? extends ATI> entity, CFGOHTTPInterface item, LogMessageBuilder builder, int level) throws CoreInitializationException;
    abstract public void unloadTrustedIDP(TrustedProvider provider, CFGOHTTPInterface item);

    /**
     * The constructor calls these three defaults, so they run before any subclass field
     * initializer or constructor body and see none of that subclass state.
     */
    abstract protected HashAlgorithm getDefaultSignatureDigestAlgorithm();
    abstract protected String getDefaultSignatureC14nAlgorithm();
    abstract protected XmlKeyIdentification getDefaultSignatureKeyIdentification();

    /**
     * Stores the configuration through the superclass, then resolves the three signature settings
     * in turn; the authentication-class maps start empty and are filled later by setAuthnClasses.
     */
    protected TrustedProviderProtocol(NIDPAuthenticationService parent, C protocol, Properties sysprops)
    {
        super(parent, protocol, sysprops);
        m_authnClasses = new HashMap<String,Collection<AuthClassType>>();
        m_authnClassesReverse = new HashMap<AuthClassType,Collection<String>>();

        // Determine the digest algorithm to use for all signed messages.
        HashAlgorithm hash = protocol.getSignatureDigestAlgorithm();
        if ((hash == null) || (hash == HashAlgorithm.NONE))
            hash = getDefaultSignatureDigestAlgorithm();
        m_signatureDigestAlgorithm = hash;

        // Determine the canonicalization algorithm to use for all signed messages.
        String c14n = protocol.getSignatureC14nAlgorithm();
        if (!StringUtil.isDefined(c14n))
            c14n = getDefaultSignatureC14nAlgorithm();
        m_signatureC14nAlgorithm = c14n;

        // Determine the key identification to add to generated signatures.
        XmlKeyIdentification keyId = protocol.getSignatureKeyIdentification();
        // Key identification has two fallback steps: a null or DEFAULT setting takes the subclass
        // default, and if that too is null or DEFAULT, X509_CERTIFICATE is used.
        if ((keyId == null) || (keyId == XmlKeyIdentification.DEFAULT))
        {
            keyId = getDefaultSignatureKeyIdentification();
            if ((keyId == null) || (keyId == XmlKeyIdentification.DEFAULT))
                keyId = XmlKeyIdentification.X509_CERTIFICATE;
        }
        m_signatureKeyIdentification = keyId;
    }

    /**
     * Numbers the primary IDP's trusted providers 0, 1, 2, ... in iteration order and records each
     * number in both maps. After index 0xFFF (4095) is stored, nextIndex becomes 4096 and the
     * method returns, so at most 4096 providers are numbered; with 5000 providers, the last 904
     * stay unmapped. Nothing happens without a primary IDP. The maps are never cleared here, so a
     * second call overwrites the same keys, and a repeated provider ID keeps its last index while
     * both indexes map back to it.
     */
    protected void initializeEntityIdAtoms()
    {
        if (getPrimaryMeIDP() != null)
        {
            int nextIndex = 0;
            for (TrustedProvider provider : getPrimaryMeIDP().getTrustedProviders())
            {
                m_entityIdToAtomIndex.put(provider.getProviderID(), nextIndex);
                m_atomIndexToEntityId.put(nextIndex, provider.getProviderID());
                nextIndex++;
                if (nextIndex > 0xFFF)
                    return;
            }
        }
    }

    @Override
    public int getAtomIndexFromEntityId(String entityId)
    {
        // Returns -1 for an ID that was never numbered, including IDs past the 4096 cap.
        final Integer result = m_entityIdToAtomIndex.get(entityId);
        return ((result != null) ? result : -1);
    }

    @Override
    public String getEntityIdFromAtomIndex(int index)
    {
        // Returns null for an index that has no entry.
        return m_atomIndexToEntityId.get(index);
    }

    /**
     * Searches the primary IDP's trusted providers first, then the primary SP's, so an ID trusted
     * on both sides resolves to the IDP-side provider; the result is null when neither has it or
     * neither primary provider exists.
     */
    @Override
    public HasL10NName getEntityL10NNameSupplier(String entityId)
    {
        TrustedProvider provider = null;
        if (getPrimaryMeIDP() != null)
            provider = getPrimaryMeIDP().getTrustedProvider(entityId);
        if ((provider == null) && (getPrimaryMeSP() != null))
            provider = getPrimaryMeSP().getTrustedProvider(entityId);
        return provider;
    }

    public HashAlgorithm getSignatureDigestAlgorithm()
    {
        return m_signatureDigestAlgorithm;
    }

    public String getSignatureC14nAlgorithm()
    {
        return m_signatureC14nAlgorithm;
    }

    public XmlKeyIdentification getSignatureKeyIdentification()
    {
        return m_signatureKeyIdentification;
    }

    /**
     * Entry point for callers without a log builder: creates one at FINER with FINEST detail,
     * closes it through try-with-resources, and logs from indent level 0.
     */
    public byte[] getMetadata(CFGTrustedEntity<?, ?> entity)
        throws IOException, HttpException, CoreInitializationException
    {
        try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
        {
            return getMetadata(entity, builder, 0);
        }
    }

    /**
     * Returns null when the entity has no metadata configuration. When no inline metadata is set
     * but a source is, the metadata is fetched over HTTP with the shared OSP socket factory. In
     * every other case the inline octets are returned, which may be null or empty unless the
     * entity requires metadata and is set to fail on error.
     */
    protected byte[] getMetadata(CFGTrustedEntity<?, ?> entity, LogMessageBuilder builder, int level)
        throws IOException, HttpException, CoreInitializationException
    {
        byte[] octets = null;
        if (entity.getMetadata() != null)
        {
            if ((entity.getMetadata().getMetadata() == null) && (entity.getMetadata().getSource() != null))
            {
                try
                {
                    octets = readMetadata(entity, OSP_SSLSocketFactory.getInstance(), builder, level);
                }
                catch (IOException | HttpException ex)
                {
                    // With fail-on-error set, a fetch failure becomes a
                    // CoreInitializationException naming the source; without it, the original
                    // IOException or HttpException propagates unchanged, so callers must be
                    // prepared to handle both kinds.
                    if (entity.getMetadata().isFailOnError())
                        throw new CoreInitializationException("Unable to obtain metadata data from " + entity.getMetadata().getSource(), ex);
                    throw ex;
                }
            }
            else
            {
                octets = entity.getMetadata().getMetadataOctets();
                if (ArrayUtil.isEmpty(octets) && entity.isMetadataRequired() && entity.getMetadata().isFailOnError())
                    throw new CoreInitializationException("No metadata supplied in configuration.");
            }
        }

        return octets;
    }

    /**
     * Logs which entity and source are being requested, then delegates to the static reader one
     * indent level deeper so that the HTTP trace nests under these lines.
     */
    private byte[] readMetadata(CFGTrustedEntity<?,?> entity, SSLSocketFactory sslFactory, LogMessageBuilder builder, int level)
        throws IOException, HttpException
    {
        StringUtil.labelTerse(builder, "Requesting metadata", level);
        StringUtil.toStringTerse(builder, "Entity", entity.getDisplayName(), level + 1);
        StringUtil.toStringTerse(builder, "Source", entity.getMetadata().getSource(), level + 1);

        return readMetadata(entity.getMetadata().getSource(), sslFactory, getService(), entity.isIDP(), builder, level + 1);
    }

    /**
     * Issues a GET whose OctetStringResponseReader yields the response body as a byte array. The
     * audit record is written in the finally block, so it is attempted both after a successful
     * read and after an IOException or HttpException, which is recorded as the throwable and
     * rethrown. The event and its data are built only when RECEIVE_DATA_VIA_ASSOC is auditable at
     * FINER or trace logging is on.
     */
    public static byte[] readMetadata(String uri, SSLSocketFactory sslFactory, NIDPAuthenticationService service, boolean isIDP, LogMessageBuilder builder, int level)
        throws IOException, HttpException
    {
        Throwable throwable = null;
        HttpRequest request = null;
        try
        {
            request = new HttpRequest(HttpUtil.HttpMethod.GET, uri, (ResponseReader) new OctetStringResponseReader(), sslFactory);
            // Asks for UTF-8 and offers ISO-8859-1 and US-ASCII as alternatives at the lower HTTP
            // quality weights 0.8 and 0.5.
            request.setRequestHeader("Accept-Charset", "utf-8", new String[]{"iso-8859-1;q=0.8", "us-ascii;q=0.5"});
            request.setLogMessageBuilder(builder);
            request.setLogIndentLevel(level);
            return (byte[]) request.issue();
        }
        catch (IOException | HttpException ex)
        {
            throwable = ex;
            throw ex;
        }
        finally
        {
            if (service.getLogging().isAuditable(XdasTaxonomy.XDAS_AE_RECEIVE_DATA_VIA_ASSOC, Level.FINER) || service.getLogging().isLoggableTrace())
            {
                // Build the event parameters
                String logEventText, descriptionText;
                if (isIDP)
                {
                    logEventText = "ReadIDPMetadata";
                    descriptionText = "Read trusted Identity Provider metadata from {0}.";
                }
                else
                {
                    logEventText = "ReadSPMetadata";
                    descriptionText = "Read trusted Service Provider metadata from {0}.";
                }

                boolean needToRemove = false;
                // Audit events are built from the thread's request context; when the calling
                // thread has none, a temporary one is created for this service and tenant and
                // removed in the inner finally, so no context is left on the thread afterwards.
                OSPRequestContext context = OSPRequestContext.getThreadLocal();
                if (context == null)
                {
                    needToRemove = true;
                    context = new OSPRequestContext(service, service.getTenant());
                }
                try
                {
                    GenericURI metaUri = new GenericURI(uri);
                    AuditEvent event = OSPLogging.buildRequestAuditEvent(XdasTaxonomy.XDAS_AE_RECEIVE_DATA_VIA_ASSOC, Level.FINER);
                    // A failed fetch is audited as a failure outcome; the event text and
                    // description tell IDP metadata from SP metadata, and the description embeds
                    // the full source URI.
                    event.xdasOutcome((throwable == null) ? XdasOutcome.XDAS_OUT_SUCCESS : XdasOutcome.XDAS_OUT_FAILURE)
                        .eventLogData(logEventText)
                        .eventDescription(MessageFormat.format(descriptionText, uri))
                        .targetHostOrAddress(metaUri.getHost());
                    event.put(ProtocolFields.FIELD_PROTOCOLNAME, metaUri.getScheme());
                    // The port is recorded only when the URI gives one explicitly, which is when
                    // getPort returns a value greater than zero.
                    if (metaUri.getPort() > 0)
                        event.targetPort(metaUri.getPort());
                    // Only the path of the source URI, without scheme or host, is recorded as the
                    // target data container.
                    final List<String> components = metaUri.getPathComponents();
                    if (!components.isEmpty())
                    {
                        GenericURI dataUri = new GenericURI();
                        dataUri.appendPath(components);
                        event.targetDataContainer(dataUri.toString());
                    }
                    // request is still null if the HttpRequest constructor threw, and then no
                    // local or remote socket addresses are added.
                    if (request != null)
                    {
                        if (request.getLocalAddress() != null)
                            event.setInitiator(request.getLocalAddress(), request.getLocalPort());
                        if (request.getRemoteAddress() != null)
                            event.setTarget(request.getRemoteAddress(), request.getRemotePort());
                    }
                    service.getLogging().audit(event);
                }
                finally
                {
                    if (needToRemove)
                        context.removeThreadLocal();
                }
            }
        }
    }

    /**
     * Returns persisted, automatically updated metadata for the provider only when it has replaced
     * the given source octets, and null otherwise: with no storage provider, with no saved entry,
     * after a load error, or when the configured metadata seems newer. A load error is logged
     * rather than thrown, so the caller goes on with its own metadata.
     */
    protected byte[] checkForUpdatedMetadata(byte[] source, Descriptor provider, LogMessageBuilder builder, int level)
    {
        byte[] result = null;
        final PersistentStorage storage = getStorageProvider();
        if (storage != null)
        {
            PersistedMetadata saved = null;
            final String key = buildMetadataKey(provider.getProviderID());
            try
            {
                final byte[] octets = storage.getOctetStringValue(key);
                if (octets != null)
                    saved = new PersistedMetadata(octets);
            }
            catch (IOException | CoreInitializationException ex)
            {
                StackUtil.logThrowable(builder, "Unexpected error attempting to load persisted metadata for provider \"" + provider.getProviderID() + "\".", ex, level);
            }

            if (saved != null)
            {
                // Saved metadata that has not replaced the current source is removed from storage
                // by writing null under its key, so later calls stop finding it; a failure to
                // remove it is only logged.
                if (saved.replaced(source))
                    result = saved.getMetadata();
                else
                {
                    if (builder.isLoggableTerse())
                        StringUtil.messageTerse(builder, "Removing saved, automatically-updated metadata for provider \"" + provider.getProviderID() + "\" because the configured metadata appears to be newer", level);
                    try
                    {
                        storage.setValue(key, (byte[])null);
                    }
                    catch (IOException ex)
                    {
                        StackUtil.logThrowable(builder, "Unexpected error attempting to remove saved metadata", ex, level);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the storage key as service ID, a dot, protocol ID, then provider ID with no separator
     * between the last two; for example service "s1", protocol "p" and provider "urn:x" give
     * "s1.purn:x".
     */
    public String buildMetadataKey(String providerId)
    {
        StringBuilder builder = new StringBuilder(256);
        builder.append(getService().getId())
            .append('.')
            .append(getId())
            .append(providerId);
        return builder.toString();
    }

    /**
     * Returns the protocol's default path with an "sso" component appended.
     */
    public UriConstructor getSSO()
    {
        return getPath().appendPathComponent("sso");
    }

    /**
     * Returns 1 for every target entity and role in this class.
     */
    public int getTranslatedNameIDPolicy(String targetEntityID, boolean roleIsSP)
    {
        return 1;
    }

    abstract public AuthnRequest getAuthnRequest(Element xml, MeProvider provider, boolean isForAuthnMsg, Properties params)
        throws CoreException;

    abstract public AuthnRequest getAuthnRequestConcise(Element xml, MeProvider provider, boolean isForAuthnMsg, Properties params)
        throws CoreException;

    /**
     * Feeds each entry to the two-argument setAuthnClasses, so repeated pairs are added only once.
     */
    protected void setAuthnClasses(Collection<? extends Map.Entry<? extends String, ? extends AuthClassType>> mapping)
    {
        for (Map.Entry<? extends String, ? extends AuthClassType> item : mapping)
            setAuthnClasses(item.getKey(), item.getValue());
    }

    /**
     * Records the pair in both directions and creates each set on first use. For example, mapping
     * names A and B onto one native class X gives A to [X], B to [X] and X to [A, B], in the order
     * the calls were made.
     */
    protected void setAuthnClasses(String protocolName, AuthClassType nativeClass)
    {
        Collection<AuthClassType> mapped = m_authnClasses.get(protocolName);
        if (mapped == null)
        {
            mapped = new LinkedHashSet<AuthClassType>();
            m_authnClasses.put(protocolName, mapped);
        }
        mapped.add(nativeClass);

        Collection<String> reverse = m_authnClassesReverse.get(nativeClass);
        if (reverse == null)
        {
            reverse = new LinkedHashSet<String>();
            m_authnClassesReverse.put(nativeClass, reverse);
        }
        reverse.add(protocolName);
    }

    /**
     * Returns a read-only view of the native classes for a protocol name, or an empty list when
     * the name was never mapped; the view is backed by the live set, so later mappings show
     * through it.
     */
    public Collection<? extends AuthClassType> getNativeClasses(String protocolName)
    {
        Collection<AuthClassType> result = m_authnClasses.get(protocolName);
        return ((result != null) ? Collections.unmodifiableCollection(result) : Collections.emptyList());
    }

    /**
     * Reverse lookup with the same rules: a read-only live view of the protocol names for a native
     * class, or an empty list.
     */
    public Collection<? extends String> getProtocolClasses(AuthClassType nativeName)
    {
        Collection<String> result = m_authnClassesReverse.get(nativeName);
        return ((result != null) ? Collections.unmodifiableCollection(result) :Collections.emptyList());
    }

    /**
     * Adapts single certificates to the collection form; a null certificate becomes an empty
     * collection rather than a null element.
     */
    public boolean checkCRLandOCSP(String entityTypeL10nKey, String entityName, X509Certificate signingCertificate, X509Certificate encryptionCertificate)
    {
        final Collection<X509Certificate> signingCertificates = signingCertificate != null ? Collections.singleton(signingCertificate) : Collections.<X509Certificate>emptyList();
        final Collection<X509Certificate> encryptionCertificates = encryptionCertificate != null ? Collections.singleton(encryptionCertificate) : Collections.<X509Certificate>emptyList();
        return checkCRLandOCSP(entityTypeL10nKey, entityName, signingCertificates, encryptionCertificates);
    }

    /**
     * Returns true when at least one certificate failed its check, and false when all passed or
     * none were given. All signing certificates are checked first, then all encryption
     * certificates, each through its own X509Client with revocation checking forced to CRL plus
     * OCSP. A failure does not stop the loop, so every certificate is checked and each failure is
     * logged and raised as a separate monitored event.
     */
    public boolean checkCRLandOCSP(String entityTypeL10nKey, String entityName, Iterable<? extends X509Certificate> signingCertificates, Iterable<? extends X509Certificate> encryptionCertificates)
    {
        // The certificate list is logged only at FINER, and the builder is closed before any
        // checks run.
        if (getService().getLogging().isLoggableFiner())
        {
            try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
            {
                StringUtil.toString(builder, "Performing certificate validation checks for", entityName, 0);
                if (!CollectionUtil.isEmpty(signingCertificates))
                {
                    builder.append(StringUtil.getSpaces(1)).append("Signing certificates:\n");
                    for (X509Certificate cert : signingCertificates)
                        builder.append(StringUtil.getSpaces(2)).append(X509Util.toLoggableName(cert)).append("\n");
                }
                if (!CollectionUtil.isEmpty(encryptionCertificates))
                {
                    builder.append(StringUtil.getSpaces(1)).append("Encryption certificates:\n");
                    for (X509Certificate cert : encryptionCertificates)
                        builder.append(StringUtil.getSpaces(2)).append(X509Util.toLoggableName(cert)).append("\n");
                }
            }
        }
        boolean error = false;
        final Collection<X509Certificate> toCheck = new ArrayList<X509Certificate>();
        if (!CollectionUtil.isEmpty(signingCertificates))
            CollectionUtil.addAll(toCheck, signingCertificates);
        if (!CollectionUtil.isEmpty(encryptionCertificates))
            CollectionUtil.addAll(toCheck, encryptionCertificates);
        // An anonymous subclass overrides only the revocation method; every other check setting
        // keeps the defaults of DefaultX509CertificateCheckConfig.
        DefaultX509CertificateCheckConfig config = new DefaultX509CertificateCheckConfig()
        {
            @Override
            public X509RevocationCheckMethod getRevocationCheckMethod()
            {
                return X509RevocationCheckMethod.CRL_OCSP;
            }
        };

        for (X509Certificate cert : toCheck)
        {
            try
            {
                new X509Client(getService(), (X509CertificateCheckConfig) config).processX509Data(new X509Certificate[]{cert}, true);
            }
            catch (Throwable ex)
            {
                error = true;
                StackUtil.logThrowable("Error performing CRL-OCSP validation of trusted provider certificate: " + X509Util.toLoggableName(cert).toString(), ex, getService().getLogging());
                if (getService().getLogging().isLoggableSevere())
                {
                    try (LogMessageBuilder builder = new LogMessageBuilder(Level.SEVERE, Level.WARNING, getService().getLogging()))
                    {
                        StringUtil.labelTerse(builder, "Error verifying metadata certificates while loading trusted provider", 0);
                        StringUtil.toStringTerse(builder, "Provider identifier", entityName, 1);
                        // Shows the cause when the exception wraps one, since that usually names
                        // the actual validation error; otherwise the exception itself.
                        StringUtil.toStringTerse(builder, "Error", (ex.getCause() != null) ? ex.getCause().toString() : ex.toString(), 1);
                    }
                }
                try
                {
                    Collection<String> params = new ArrayList<String>();
                    // The localized entity type name is looked up from the caller's resource key
                    // and then used in both the unable-to-load and provider-type lines.
                    String protocolName = ResourceManager.getInstance().getString(getService(), entityTypeL10nKey);
                    params.add(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_UNABLETOLOAD, new String[]{protocolName}));
                    params.add(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_VALIDATION));
                    params.add(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_TRUSTED_PROVIDER_TYPE, new String[]{protocolName}));
                    params.add(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_TRUSTED_PROVIDER_ID, new String[]{entityName}));
                    String usageMsg = null;
                    // Usage is found by comparing signature bytes: signing certificates are
                    // searched first, so a certificate present in both lists is reported as a
                    // signing certificate, and no usage line is added when neither list matches.
                    if (!CollectionUtil.isEmpty(signingCertificates))
                    {
                        for (X509Certificate signCert : signingCertificates)
                        {
                            if (Arrays.equals(signCert.getSignature(), cert.getSignature()))
                            {
                                usageMsg = OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_SIGNING;
                                break;
                            }
                        }
                    }
                    if ((usageMsg == null) && !CollectionUtil.isEmpty(encryptionCertificates))
                    {
                        for (X509Certificate encrCert : encryptionCertificates)
                        {
                            if (Arrays.equals(encrCert.getSignature(), cert.getSignature()))
                            {
                                usageMsg = OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_ENCRYPTION;
                                break;
                            }
                        }
                    }
                    if (usageMsg != null)
                        params.add(ResourceManager.getInstance().getString(getService(), usageMsg));
                    params.add(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_VERSION, new String[]{Integer.toString(cert.getVersion())}));
                    params.add(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_SUBJECT, new String[]{cert.getSubjectX500Principal().toString().trim()}));
                    params.add(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_ISSUER, new String[]{cert.getIssuerX500Principal().toString()}));
                    // The serial number is written in hexadecimal, and the validity dates use the
                    // year-to-second format.
                    params.add(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_SERIAL, new String[]{cert.getSerialNumber().toString(16)}));
                    params.add(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_STARTDATE, new String[]{DateTimeUtil.getTime(DateTimeUtil.DF_YMDHMS, cert.getNotBefore().getTime())}));
                    params.add(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_EXPIRATIONDATE, new String[]{DateTimeUtil.getTime(DateTimeUtil.DF_YMDHMS, cert.getNotAfter().getTime())}));
                    params.add(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_ROOTEX, new String[]{ex.toString()}));
                    MonitorSystemEvents.getInstance().addFunctionalLoss(getService().getComponentId(), "oidp.certificate.crl.ocsp.failure", params);
                }
                catch (Throwable ignore)
                {
                }
            }
        }

        return error;
    }

    /**
     * Gathers SP authentication cards from the trusted providers of the local IDP bound to the
     * interface, appending to the caller's collection. An empty or null endpoint-type or
     * user-agent filter accepts every card; a non-empty one needs a common value. A card that
     * passes the filters is added only if the provider's authorization policy allows this session
     * and request. Nothing happens when no local IDP is bound to the interface.
     */
    @Override
    public void getSPAuthenticationCards(HttpServletRequest request, NIDPSession session, CFGOHTTPInterface ipBinding, Collection<? extends String> endPointTypes, Collection<? extends String> userAgent, Collection<AuthenticationCard> collection, LogMessageBuilder builder, int level)
    {
        MeProvider me = getMeIDP(ipBinding);
        if (me == null)
            return;
        // The size before the loop lets "None selected" refer only to cards added by this call,
        // even when the collection already held some.
        int count = collection.size();

        StringUtil.labelTerse(builder, "Get SP authentication cards", level);
        for (TrustedProvider remote : me.getTrustedProviders())
        {
            StringUtil.toStringAbbreviatedTerse(builder, "Trusted provider", remote, level + 1);

            final Collection<? extends AuthenticationCard> cards = remote.getAuthenticationCards();
            // Outside verbose logging only the count of a provider's cards is logged, because each
            // card is logged one by one only in verbose mode.
            if (!builder.isLoggableVerbose())
                StringUtil.toStringTerse(builder, "Cards count", cards.size(), level + 2);
            if (cards.isEmpty())
                continue;

            for (AuthenticationCard card : cards)
            {
                StringUtil.toStringAbbreviatedVerbose(builder, "Card", card, level + 2);
                if (!(card instanceof SPAuthenticationCard))
                    continue;

                if (!CollectionUtil.isEmpty(endPointTypes) && !StringUtil.isStringIn(endPointTypes, card.getEndPointTypes()))
                {
                    StringUtil.messageVerbose(builder, "Endpoint type mismatch", level + 3);
                    continue;
                }

                if (!CollectionUtil.isEmpty(userAgent) && !StringUtil.isStringIn(userAgent, card.getUserAgentTypes()))
                {
                    StringUtil.messageVerbose(builder, "User agent type mismatch", level + 3);
                    continue;
                }

                if (remote.processAuthorizationPolicy(getService(), session, null, request, builder, 3))
                {
                    StringUtil.messageVerbose(builder, "Selected", level + 3);
                    collection.add(card);
                }
            }
        }
        if ((collection.size() - count) == 0)
            StringUtil.messageTerse(builder, "None selected", level + 1);
    }

    /**
     * Gathers IDP authentication cards from the trusted providers of the local SP bound to the
     * interface into result. With an AuthnRequest, the provider that sent the request is skipped,
     * and when the request names proxy IDPs only those providers are used. Nothing happens when no
     * local SP is bound to the interface.
     */
    @Override
    public void getIDPAuthenticationCards(NIDPSession session, CFGOHTTPInterface item, Collection<? extends String> endPointTypes, Collection<? extends String> userAgentTypes, AuthnRequest aReq, boolean ignoreSessionDirection, Collection<AuthenticationCard> result, LogMessageBuilder builder, int level)
    {
        MeProvider me = getMeSP(item);
        if (me == null)
            return;

        for (TrustedProvider remote : me.getTrustedProviders())
        {
            if (aReq != null)
            {
                String controllingProviderId = remote.getProviderID();
                if ((aReq.getProviderID() != null) && controllingProviderId.equals(aReq.getProviderID()))
                    continue;
                Collection<? extends String> proxyIds = aReq.getProxyIDPs();
                if (!CollectionUtil.isEmpty(proxyIds))
                {
                    boolean matches = false;
                    for (String id : proxyIds)
                    {
                        if (id.equals(controllingProviderId))
                        {
                            matches = true;
                            break;
                        }
                    }
                    if (!matches)
                        continue;
                }
            }

            for (AuthenticationCard card : remote.getAuthenticationCards())
            {
                // Does the card support turning into an introduced or proxied card?
                if ((ignoreSessionDirection && (card instanceof IDPAuthenticationCard) && !((IDPAuthenticationCard) card).isIntroducable()) ||
                    (!ignoreSessionDirection && !card.showCardByDefault())                                                                   ||
                    ((aReq != null) && (card instanceof IDPAuthenticationCard) && !((IDPAuthenticationCard) card).isProxyable(aReq))
                   )
                    continue;

                // Does the card support the device type and endpoint type?
                if ((!CollectionUtil.isEmpty(endPointTypes) && !StringUtil.isStringIn(endPointTypes, card.getEndPointTypes())) ||
                    (!CollectionUtil.isEmpty(userAgentTypes) && !StringUtil.isStringIn(userAgentTypes, card.getUserAgentTypes()))
                   )
                    continue;

                result.add(card);
            }
        }
    }

    @Override
    public void logoutPreProcessing(NIDPSession session)
    {
        // Do nothing.
    }

    /**
     * Appends a formatted string representation of this protocol.
     * @param builder The string builder to append to.
     * @param level The indentation level.
     * @return The builder with the protocol settings appended.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int level)
    {
        // Appends the digest and canonicalization algorithms after the superclass output, indented
        // one level deeper; the cast to XMLEnum selects that overload of StringUtil.toString.
        StringBuilder str = super.buildString(builder, level);
        StringUtil.toString(str, "Signature digest algorithm", (XMLEnum) getSignatureDigestAlgorithm(), level + 1);
        StringUtil.toString(str, "Signature canonicalization algorithm", getSignatureC14nAlgorithm(), level + 1);
        return str;
    }
}
