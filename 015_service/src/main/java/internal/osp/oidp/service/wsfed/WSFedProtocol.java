/*
 * WS-Federation protocol plugin: it builds one entity descriptor per HTTP interface, loads and
 * unloads trusted identity and service providers, serves metadata, RSTR and WS-MEX XML documents,
 * and parses WS-Fed authentication requests out of session envelopes. The constructor registers
 * handler URL commands and a display filter, and initialize must run before any metadata request,
 * because it fills m_descriptors, which getMetadataDocument reads. Trusted providers come from
 * fetched metadata first, then from configured attributes, and are attached to the local SP or IdP
 * of the given interface. The RSTR and WS-MEX templates are read from disk once, cached as bytes
 * and reparsed on each call.
 */
package internal.osp.oidp.service.wsfed;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterInstances;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterText;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayPath;
import internal.osp.common.crypto.KeyUse;
import internal.osp.framework.OSPContext;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedIDPAccessSettings;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedProtocol;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedSPAccessSettings;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedTrustedIDP;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedTrustedSP;
import internal.osp.oidp.configuration.protocol.wsfed.HasWsFedProviderParams;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedEntity;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.servlets.handler.BaseHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.wsfed.configuration.ConfiguratorWSFed;
import internal.osp.oidp.service.wsfed.metadata.WSFedEntityDescriptor;
import internal.osp.oidp.service.wsfed.protocol.WSFedAuthnRequest;
import internal.osp.oidp.service.wsfed.provider.WSFedDescriptor;
import internal.osp.oidp.service.wsfed.provider.WSFedIDPDescriptor;
import internal.osp.oidp.service.wsfed.provider.WSFedKeyDescriptor;
import internal.osp.oidp.service.wsfed.provider.WSFedSPDescriptor;
import internal.osp.oidp.service.wsfed.provider.WSFedTrustedIdentityProvider;
import internal.osp.oidp.service.wsfed.provider.WSFedTrustedServiceProvider;
import internal.osp.oidp.service.wsse.WSSEConstants;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The type arguments bind the base protocol to WS-Fed protocol settings, SP and IdP access
 * settings, and attribute types for both roles.
 */
public class WSFedProtocol extends TrustedProviderProtocol<CFGWsFedProtocol, CFGWsFedSPAccessSettings, CFGWsFedIDPAccessSettings, CFGAttribute, CFGAttribute>
{
	@Override
	public String getId()
	{
		// Delegates to the static id so code without an instance sees the same value.
		return getProtocolId();
	}

	public static String getProtocolId()
	{
		return "wsfed";
	}

	/**
	 * Raw bytes of the RSTR template, filled by the first getRSTRDocument call and never reloaded;
	 * replacements work on a local decoded string, so these bytes stay as read from the file.
	 */
	private byte[] m_rstr;
	/**
	 * Raw bytes of the WS-MEX template, cached the same way by getWsMexDocument.
	 */
	private byte[] m_wsMex;
	/**
	 * Filled only in initialize; a subsidiary interface maps to the same descriptor object as its
	 * primary interface, so both serve identical metadata.
	 */
	private final Map<CFGOHTTPInterface,WSFedEntityDescriptor> m_descriptors = new HashMap<>(CollectionUtil.getHashInitialCapacity(3));

	// Maps WS-Federation authentication method URIs to authentication class types
	private static final Collection<? extends Map.Entry<String,AuthClassType>> AUTHN_CLASS_REFS = CollectionUtil.finalCollection(
			CollectionUtil.newEntry("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/password", AuthClassType.PASSWORD),
			CollectionUtil.newEntry("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/secureremotepassword", AuthClassType.PROTECTED_PASSWORD),
			CollectionUtil.newEntry("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/x509", AuthClassType.X509),
			CollectionUtil.newEntry("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/kerberos", AuthClassType.KERBEROS),
			CollectionUtil.newEntry("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/kerberos", AuthClassType.SPNEGO_KERBEROS),
			CollectionUtil.newEntry("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/smartcard", AuthClassType.SMARTCARD),
			CollectionUtil.newEntry("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/smartcardpki", AuthClassType.SMARTCARDPKI),
			CollectionUtil.newEntry("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/unspecified", AuthClassType.BIOMETRIC),
			CollectionUtil.newEntry("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/unspecified", AuthClassType.OTHER)
		);

	/**
	 * FILTER_RST is a static field, so it is already built when this constructor registers it,
	 * even though it is declared at the end of the class.
	 */
	public WSFedProtocol(NIDPAuthenticationService service, CFGWsFedProtocol config, Properties props) throws CoreInitializationException
	{
		super(service, config, props);

		try
		{
			WSFedHandler.registerURLCommandMap();
			XMLDisplayFilterInstances.getInstance().register(FILTER_RST);
		}
		catch (CoreException ce)
		{
			// Any CoreException from either registration aborts construction of the protocol.
			throw new CoreInitializationException("Error constructing wsfed protocol.", ce);
		}
	}

	@Override
	public void initialize(ConfigurationManager manager) throws CoreInitializationException
	{
		// Interfaces are fetched in comparator order, and the primary one fixes the provider id as
		// its protocol path with a trailing "metadata" component.
		setHTTPInterfaces(manager.getHttpInterfaces(getConfig().getInterfaceRefIds(), HTTP_INTERFACE_COMPARATOR));
		setProviderId(getPath(getPrimaryHTTPInterface()).appendPathComponent("metadata").toString());

		// The configurator builds one entity descriptor per interface, all using the provider id
		// set just above, so that id must be set first.
		ConfiguratorWSFed configurator = new ConfiguratorWSFed(getService(), getConfig(), this, manager, getSecurityProperties());

		// The log builder is closed once the loop ends, even if configure throws.
		try (LogMessageBuilder info = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
		{
			StringUtil.labelTerse(info, "Creating WS-Federation runtime configuration", 0);

			for (CFGOHTTPInterface intf: getHTTPInterfaces())
			{
				StringUtil.toStringAbbreviatedTerse(info, "Interface", intf, 1);

				WSFedEntityDescriptor descriptor = configurator.configure(getProviderID(), intf, info, 1);
				m_descriptors.put(intf, descriptor);

				for (CFGOHTTPInterface subsidiary: getSubsidiaryInterfaces(intf))
				{
					// Sharing the descriptor means a change to it, such as clearSignature, applies
					// to the primary interface and to all of its subsidiaries.
					m_descriptors.put(subsidiary, descriptor);
				}
			}
		}

		// AUTHN_CLASS_REFS is a collection of entries, not a map, because one URI can pair with
		// several class types: the kerberos URI pairs with KERBEROS and SPNEGO_KERBEROS, and the
		// unspecified URI pairs with BIOMETRIC and OTHER.
		setAuthnClasses(AUTHN_CLASS_REFS);
		// Runs last, after the provider id and descriptors are in place.
		initializeEntityIdAtoms();
	}

	/**
	 * Registers no session strings.
	 */
	@Override
	public void registerSessionStrings(AtomizedStrings atoms)
	{
	}

	@Override
	public void shutdown()
	{
		// Nothing to do
	}

	@Override
	public Collection<? extends String> getWhitelistEndpoints()
	{
		// No endpoints are whitelisted for this protocol.
		return Collections.emptyList();
	}

	@Override
	protected HashAlgorithm getDefaultSignatureDigestAlgorithm()
	{
		// SHA-256 is the digest supplied when signature settings fall back to this protocol's
		// defaults.
		return HashAlgorithm.SHA_256;
	}

	@Override
	protected String getDefaultSignatureC14nAlgorithm()
	{
		// Exclusive canonicalization
		return "http://www.w3.org/2001/10/xml-exc-c14n#";
	}

	@Override
	protected XmlKeyIdentification getDefaultSignatureKeyIdentification()
	{
		// Key info in signatures defaults to the X.509 certificate itself.
		return XmlKeyIdentification.X509_CERTIFICATE;
	}

	@Override
	public int getTranslatedNameIDPolicy(String nameIDPolicy, boolean isIDP)
	{
		// Ignores both arguments and returns 3 for every policy and role.
		return 3;
	}

	@Override
	public UriConstructor getSSO()
	{
		// The SSO endpoint is the protocol path with an "idp" component appended.
		return getPath().appendPathComponent("idp");
	}

	/**
	 * Each call returns a newly parsed Document, so a caller can change it without touching the
	 * cached bytes or other callers' copies.
	 */
	public Document getRSTRDocument(Map<? extends String,? extends String> replacements)
	throws FileNotFoundException, IOException, XmlParseException
	{
		if (null == m_rstr)
		{
			// The template is looked up first in the tenant's current config services directory,
			// then in the WEB-INF conf directory; if neither file exists, the exception names the
			// conf path.
			OSPConfigurationCache cfgcache = new OSPConfigurationCache(OSPContext.getOSPContext().getWebInfDirectory());

			File cfgRstrFile = new FilePathBuilder(cfgcache.getCurrentConfigServicesDirectory(getService().getTenant().getId()))
					.append(WSRSTR_FILENAME).toFile();
			if(!cfgRstrFile.exists())
			{
				// If not found in config, check conf for default.
				cfgRstrFile = new FilePathBuilder(OSPContext.getOSPContext().getWebInfDirectory()).append("conf").append(WSRSTR_FILENAME).toFile();
				if(!cfgRstrFile.exists())
				{
					throw new FileNotFoundException("WS-Fed RSTR File not found: " + cfgRstrFile);
				}
			}
			// The whole file is copied into memory and the input stream is closed before the bytes
			// are cached.
			try (MemoryOutputStream mos = new MemoryOutputStream())
			{
				try (InputStream mis = new BufferedInputStream(new FileInputStream(cfgRstrFile)))
				{
					FileUtil.readAll(mos, mis);
				}
				m_rstr = mos.toByteArray();
			}
		}

		byte[] rstr = m_rstr;

		// With no replacements, the cached bytes are parsed unchanged.
		if (!CollectionUtil.isEmpty(replacements))
		{
			String body = StringUtil.toUTF8String(rstr);

			// Replacements are applied one after another to the running string, so text inserted
			// by one entry can be matched by a later key, and the result depends on the map's
			// iteration order.
			for (Map.Entry<? extends String,? extends String> replacement: replacements.entrySet())
			{
				body = StringUtil.replaceSubString(body, replacement.getKey(), replacement.getValue());
			}

			rstr = StringUtil.toUTF8Bytes(body);
		}

		try (MemoryInputStream mis = new MemoryInputStream(rstr))
		{
			return XMLParserPoolInstance.getPool().parse(mis, false);
		}
	}

	/**
	 * Same lookup, caching and replacement steps as getRSTRDocument, applied to the WS-MEX
	 * template file.
	 */
	public Document getWsMexDocument(Map<? extends String,? extends String> replacements)
	throws FileNotFoundException, IOException, XmlParseException
	{
		if (null == m_wsMex)
		{
			OSPConfigurationCache cfgcache = new OSPConfigurationCache(OSPContext.getOSPContext().getWebInfDirectory());

			File cfgWsMexFile = new FilePathBuilder(cfgcache.getCurrentConfigServicesDirectory(getService().getTenant().getId()))
					.append(WSMEX_METADATA_FILENAME).toFile();

			if(!cfgWsMexFile.exists())
			{
				// If not found in config, check conf for default.
				cfgWsMexFile = new FilePathBuilder(OSPContext.getOSPContext().getWebInfDirectory()).append("conf").append(WSMEX_METADATA_FILENAME).toFile();
				if(!cfgWsMexFile.exists())
				{
					throw new FileNotFoundException("WS-MEX MetadataFile not found: " + cfgWsMexFile);
				}
			}

			try (MemoryOutputStream mos = new MemoryOutputStream())
			{
				try (InputStream mis = new BufferedInputStream(new FileInputStream(cfgWsMexFile)))
				{
					FileUtil.readAll(mos, mis);
				}
				m_wsMex = mos.toByteArray();
			}
		}

		byte[] wsmex = m_wsMex;

		if (!CollectionUtil.isEmpty(replacements))
		{
			String body = StringUtil.toUTF8String(wsmex);

			for (Map.Entry<? extends String,? extends String> replacement : replacements.entrySet())
			{
				body = StringUtil.replaceSubString(body, replacement.getKey(), replacement.getValue());
			}

			wsmex = StringUtil.toUTF8Bytes(body);
		}

		try (MemoryInputStream mis = new MemoryInputStream(wsmex))
		{
			return XMLParserPoolInstance.getPool().parse(mis, false);
		}
	}

	/**
	 * An interface missing from m_descriptors, including any interface when initialize has not
	 * run, is rejected with status 400 as a policy violation.
	 */
	public Document getMetadataDocument(CFGOHTTPInterface intf) throws CoreRequestException
	{
		// The entity descriptor is cached; its signature is pruned prior to conversion.
		WSFedEntityDescriptor descriptor = m_descriptors.get(intf);

		if (descriptor == null)
		{
			throw new CoreRequestException("Unrecognized HTTP interface", XdasOutcome.XDAS_OUT_POLICY_VIOLATION, 400);
		}

		// The signature is cleared on the cached, shared descriptor before conversion, so later
		// reads of that descriptor also see it unsigned.
		descriptor.clearSignature();
		return descriptor.toDocument();
	}

	@Override
	public AuthnRequest getAuthnRequest(Element parent, MeProvider me, boolean verifySignature, Properties httpData)
	throws CoreException
	{
		// Only a direct child element in the WS-Fed namespace with the request's element name is
		// examined; if it is absent, the call fails with a SEVERE loggable message.
		Element request = XMLUtil.getChildElementNS(parent, WSFedConstants.WSFED_NS, WSFedAuthnRequest.getRequestName());

		if (null != request)
		{
			return WSFedAuthnRequest.fromXML(getService(), request, me, verifySignature, httpData);
		}

		throw new CoreException(new LoggableMessage("No WS-Fed authentication request found in session data envelope.", Level.SEVERE));
	}

	@Override
	public AuthnRequest getAuthnRequestConcise(Element parent, MeProvider me, boolean verifySignature, Properties httpData)
	throws CoreException
	{
		// Same lookup as getAuthnRequest, but the request is built through fromXmlConcise.
		Element request = XMLUtil.getChildElementNS(parent, WSFedConstants.WSFED_NS, WSFedAuthnRequest.getRequestName());

		if (null != request)
		{
			return WSFedAuthnRequest.fromXmlConcise(getService(), request, me, verifySignature, httpData);
		}

		throw new CoreException(new LoggableMessage("No WS-Fed authentication request found in session data envelope.", Level.SEVERE));
	}

	@Override
	public TrustedProvider loadTrustedSP(CFGTrustedEntity<? extends CFGWsFedSPAccessSettings,? extends CFGAttribute> trustedEntity,
										 CFGOHTTPInterface httpInterface, LogMessageBuilder info, int level)
	throws CoreInitializationException
	{
		// The entity must be a CFGWsFedTrustedSP; any other subtype fails the cast with a
		// ClassCastException.
		return loadTrustedProvider((CFGWsFedTrustedSP)trustedEntity, httpInterface, info, level);
	}

	@Override
	public void unloadTrustedSP(TrustedProvider provider, CFGOHTTPInterface httpInterface)
	{
		unloadTrustedProvider(provider, httpInterface);
	}

	@Override
	public TrustedProvider loadTrustedIDP(CFGTrustedEntity<? extends CFGWsFedIDPAccessSettings,? extends CFGAttribute> trustedEntity,
										  CFGOHTTPInterface httpInterface, LogMessageBuilder info, int level)
	throws CoreInitializationException
	{
		// The entity must be a CFGWsFedTrustedIDP for the cast to succeed.
		return loadTrustedProvider((CFGWsFedTrustedIDP)trustedEntity, httpInterface, info, level);
	}

	@Override
	public void unloadTrustedIDP(TrustedProvider provider, CFGOHTTPInterface httpInterface)
	{
		unloadTrustedProvider(provider, httpInterface);
	}

	/**
	 * Metadata is tried first, and the configured attributes only when metadata yields no
	 * provider; if both give nothing, loading fails.
	 */
	private <C extends CFGTrustedEntity<?,?> & HasWsFedProviderParams> TrustedProvider loadTrustedProvider(C trustedEntity,
																										   CFGOHTTPInterface httpInterface, LogMessageBuilder info, int level)
	throws CoreInitializationException
	{
		TrustedProvider provider = getFromMetadata(trustedEntity, info, level);

		if (provider == null)
		{
			provider = getFromAttributes(trustedEntity);

			if (provider == null)
			{
				throw new CoreInitializationException("Missing metadata for WS-Fed trusted provider: " + trustedEntity.getLoggableName());
			}
		}

		X509Certificate signingCertificate = ((WSFedDescriptor) provider.getMetadata()).getCertificate();
		// Revocation is checked only when the entity asks for metadata certificate validation, and
		// a failed check aborts loading.
		if (trustedEntity.isValidateMetadataCert() && !checkCRLandOCSP(OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_TYPE_WSFED_TP, provider.getProviderID(), signingCertificate, null))
			throw new CoreInitializationException("Unable to verify provider signing certificate");

		// A trusted IdP is attached to this interface's local SP, since the local SP relies on it;
		// a trusted SP is attached to the local IdP.
		if (trustedEntity.isIDP())
		{
			getMeSP(httpInterface).addTrustedEntity(provider);
		}
		else
		{
			getMeIDP(httpInterface).addTrustedEntity(provider);
		}

		return provider;
	}

	private void unloadTrustedProvider(TrustedProvider provider, CFGOHTTPInterface httpInterface)
	{
		// Dispatch is by runtime type; a provider of any other type is left in place.
		if (provider instanceof WSFedTrustedIdentityProvider)
		{
			getMeSP(httpInterface).removeTrustedEntity(provider);
		}
		else if (provider instanceof WSFedTrustedServiceProvider )
		{
			getMeIDP(httpInterface).removeTrustedEntity(provider);
		}
	}

	private byte[] obtainMetadata(CFGTrustedEntity<?,?> settings, LogMessageBuilder info, int level)
	throws CoreInitializationException
	{
		// Passes CoreInitializationException through unchanged and wraps HTTP and I/O failures, so
		// callers deal with a single exception type.
		try {
			return getMetadata(settings, info, level);
		} catch (CoreInitializationException ce) {
			throw ce;
		} catch (HttpException | IOException ioe) {
			throw new CoreInitializationException("Failed to load metadata", ioe);
		}
	}

	private TrustedProvider getFromMetadata(CFGTrustedEntity<?,?> settings, LogMessageBuilder info, int level)
	throws CoreInitializationException
	{
		byte[] metadata = obtainMetadata(settings, info, level);

		// Empty metadata returns null, which makes loadTrustedProvider fall back to configured
		// attributes instead of failing.
		if (ArrayUtil.isEmpty(metadata))
		{
			return null;
		}

		WSFedEntityDescriptor descriptor;

		try
		{
			descriptor = WSFedEntityDescriptor.getInstance(getService(), metadata, settings.isValidateMetadataSchema(), getSecurityProperties());
		}
		catch (CoreException ce)
		{
			throw new CoreInitializationException("Error creating WS-Fed entity from metadata", ce);
		}

		if (descriptor == null)
		{
			return null;
		}

		// The descriptor must match the configured role: an entity set up as an IdP whose metadata
		// has only an SP descriptor reaches the exception below.
		if (settings.isIDP() && null != descriptor.getIDPDescriptor())
		{
			return new WSFedTrustedIdentityProvider(getService(), settings.getId(), settings.getDisplayName(), descriptor.getIDPDescriptor());
		}

		if (!settings.isIDP() && null != descriptor.getSPDescriptor())
		{
			return new WSFedTrustedServiceProvider(getService(), settings.getId(), settings.getDisplayName(), descriptor.getSPDescriptor());
		}

		throw new CoreInitializationException("No appropriate provider descriptor found for provider " + descriptor.getProviderID());
	}

	private <C extends CFGTrustedEntity<?,?> & HasWsFedProviderParams> TrustedProvider getFromAttributes(C settings)
	throws CoreInitializationException
	{
		String providerId = settings.getProviderId();
		String endpoint = settings.getEndpoint();
		String sigcert = settings.getSigningCertificate();

		// All three values must be defined; if any is missing, the method returns null and loading
		// fails in the caller.
		if (StringUtil.isDefined(providerId) && StringUtil.isDefined(sigcert) && StringUtil.isDefined(endpoint))
		{
			Collection<? extends X509Certificate> certificates;

			try
			{
				// The configured certificate text may be DER or PEM, and only the first
				// certificate parsed is used for the signing key.
				certificates = CertificateUtil.fromDERorPEM(sigcert);
			}
			catch (CertificateException ce)
			{
				throw new CoreInitializationException("Error obtaining WS-Fed provider signing certificate from PEM representation in configuration", ce);
			}

			WSFedKeyDescriptor keyDescriptor = new WSFedKeyDescriptor(CollectionUtil.getFirst(certificates), KeyUse.SIGNING);

			if (settings.isIDP())
			{
				return new WSFedTrustedIdentityProvider(getService(), settings.getId(), settings.getDisplayName(),
						new WSFedIDPDescriptor(keyDescriptor, providerId, endpoint, getService(), getSecurityProperties()));
			}

			return new WSFedTrustedServiceProvider(getService(), settings.getId(), settings.getDisplayName(),
					new WSFedSPDescriptor(keyDescriptor, providerId, endpoint, getService(), getSecurityProperties()));
		}

		return null;
	}

	@Override
	public BaseHandler getHandler(CFGOHTTPInterface httpInterface, boolean forIDP) throws CoreRequestException
	{
		// forIDP selects the local IdP or SP for the interface; if none is configured, the request
		// gets status 404.
		MeProvider me = getMe(httpInterface, forIDP);

		if (me == null)
		{
			throw new CoreRequestException("No local WS-Fed " + (forIDP ? "Identity" : "Service") + " Provider for interface",
										   XdasOutcome.XDAS_OUT_INVALID_INPUT, 404);
		}

		return WSFedHandler.getInstance(getService(), me);
	}

	@Override
	public NIDPSession defaultBearerTokenAuthentication(NIDPSession data, HttpServletRequest httpReq,
			AuthnContext authnContext)
	{
		// Bearer token authentication is not handled here; the session is returned unchanged.
		return data;
	}


	/**
	 * Element path Security, UsernameToken, Password in the WS-Security namespace, registered with
	 * the display-filter registry by the constructor.
	 */
	private static final XMLDisplayFilterText FILTER_RST = new XMLDisplayFilterText(new XMLDisplayPath(CollectionUtil.finalCollection(
			new QName("Security",(WSSEConstants.WS_SECURITY_NS)),
			new QName("UsernameToken",(WSSEConstants.WS_SECURITY_NS)),
			new QName("Password",(WSSEConstants.WS_SECURITY_NS))
	)));

	/**
	 * Template file names, looked up first in the tenant config directory, then in WEB-INF conf.
	 */
	private static final String WSRSTR_FILENAME = "wsrstr.xml";
	private static final String WSMEX_METADATA_FILENAME = "wsmex.xml";
}
