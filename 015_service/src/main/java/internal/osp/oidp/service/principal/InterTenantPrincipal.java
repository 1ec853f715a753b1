/*
 * Represents a user who was authenticated by another tenant's authentication service. Identity
 * queries such as user names, identifiers, authority and attribute source are handed to the
 * wrapped principal from that other tenant. An instance comes from a live principal and session,
 * from identifiers resolved through the OSP context, or from the full or concise XML written by
 * toXMLInternal or toXmlConciseInternal. Each XML path resolves tenant, service and auth source
 * again by id and rebuilds the principal from a Base64Url encoding. Attribute lookups ask the
 * cached attribute source first and fetch any missing names over HTTP from the other tenant.
 */
package internal.osp.oidp.service.principal;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.TcpUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.authentication.TenantClaims;
import internal.osp.framework.authentication.TenantToken;
import internal.osp.framework.authentication.TenantTokenFactory;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.cache.CacheAttributeSource;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.servlets.handler.CommonHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 *	Principal from another tenant.
 *
 */
public class InterTenantPrincipal extends NIDPPrincipal
{
	/**
	 * XML attribute names shared by both readers and both writers; a name changed on one side
	 * leaves stored principals unreadable on the other.
	 */
	private static final String ATTR_TENANT_ID = "tid";
	private static final String ATTR_SERVICE_ID = "sid";
	private static final String ATTR_AUTH_SRC_ID = "aid";
	private static final String ATTR_OTHER_TENANT_PRINCIPAL = "otp";
	private static final String ATTR_OTHER_TENANT_AUTH_TIME = "otat";
	
	/**
	 * Element name returned by getDefaultElementName for the full XML form.
	 */
	private static final QName QNAME = new QName("itpr", Namespace.NULL);
	
	/**
	 *	Authentication service for the other tenant.
	 */
	private final NIDPAuthenticationService m_otherTenantService;
	/**
	 *	Principal for this user from the other tenant.
	 */
	private final NIDPPrincipal m_otherTenantPrincipal;
	/**
	 *	When the user was authenticated by the other tenant.
	 */
	private final long m_otherTenantAuthTime;

	/**
	 * Builds from a principal already in hand: the base class takes that principal's auth id and
	 * guid, and the auth time is read from the other session once, here, not tracked later.
	 */
	public InterTenantPrincipal(NIDPAuthenticationService service, NIDPAuthenticationService otherService, 
			NIDPPrincipal principal, NIDPSession otherSession)
	{
		super(service, principal.getAuthId(), principal.getGuid());
		m_otherTenantService = otherService;
		m_otherTenantPrincipal = principal;
		m_otherTenantAuthTime = otherSession.getAuthenticatedTime();
	}

	/**
	 * Resolves tenant, then service, then auth source, then principal; each missing step raises
	 * CoreInitializationException. The base class gets authSrcId and a null guid, unlike the
	 * principal-based constructor.
	 */
	public InterTenantPrincipal(NIDPAuthenticationService service, String otherTenantId, String otherServiceId, 
			String authSrcId, String otherTenantPrincipalId, long otherTenantAuthTime) 
		throws CoreInitializationException
	{
		super(service, authSrcId, null);
		
		OSPTenant otherTenant = OSPContext.getOSPContext().getTenant(otherTenantId);
		if (otherTenant == null)
		{
			throw new CoreInitializationException("Unable to resolve tenant '" + otherTenantId + "'.");
		}
		try
		{
			// A service that is not an NIDPAuthenticationService fails the cast, and the catch
			// below turns that into the same initialization error as a missing service.
			m_otherTenantService = (NIDPAuthenticationService)otherTenant.getService(otherServiceId);
			if (this.getOtherTenantService() == null)
			{
				throw new CoreInitializationException("Unable to resolve other tenant's auth " 
						+ "service '" + otherServiceId + "'.");
			}
		}
		catch (ClassCastException e)
		{
			throw new CoreInitializationException("Unable to resolve other tenant's auth " 
					+ "service '" + otherServiceId + "'.", e);
		}
		
		IAuthenticationSource source = this.getOtherTenantService().getConfigurationManager()
				.getAuthSource(authSrcId);
		if (source == null)
		{
			throw new CoreInitializationException("Unable to resolve other tenant's auth " 
				+ "source '" + authSrcId + "'.");
		}
		// A temporary session of the other service is what the other tenant's source needs for the
		// lookup; it is not kept.
		NIDPSession session = new NIDPSession(this.getOtherTenantService(), NIDPSession.SessionType.TEMPORARY);
		try
		{
			// The plain principal id is first turned into the source's object identifier, and that
			// identifier is what the source resolves.
			m_otherTenantPrincipal = source.getPrincipal(session, 
					source.getObjectIdentifier(otherTenantPrincipalId));
			if (this.getOtherTenantPrincipal() == null)
			{
				throw new CoreInitializationException("Unable to resolve other tenant principal '" 
					+ otherTenantPrincipalId + "'.");
			}
		}
		catch (CoreExceptionWithOutcome e)
		{
			throw new CoreInitializationException("Error resolving other tenant principal '" 
					+ otherTenantPrincipalId + "'.", e);
		}
		m_otherTenantAuthTime = otherTenantAuthTime;
	}

	/**
	 * Reads the full XML form: tenant id, service id and auth source id are each resolved in turn
	 * before the encoded principal can be decoded.
	 */
	public InterTenantPrincipal(NIDPAuthenticationService service, Element xml) 
		throws CoreInitializationException
	{
		super(service, xml);
		
		String otherTenantId = XMLUtil.getAttributeNS(xml, Namespace.NULL, ATTR_TENANT_ID);
		OSPTenant otherTenant = OSPContext.getOSPContext().getTenant(otherTenantId);
		if (otherTenant == null)
		{
			throw new CoreInitializationException("Unable to resolve tenant '" + otherTenantId 
					+ "' for inter-tenant principal");
		}
		String otherServiceId = XMLUtil.getAttributeNS(xml, Namespace.NULL, ATTR_SERVICE_ID);
		NIDPAuthenticationService otherService = 
			(NIDPAuthenticationService)otherTenant.getService(otherServiceId);
		if (otherService == null)
		{
			throw new CoreInitializationException("Unable to resolve service '" + otherServiceId 
					+ "' in tenant '" + otherTenantId + "' for inter-tenant principal");
		}
		m_otherTenantService = otherService;
		
		String authSrcId = XMLUtil.getAttributeNS(xml, Namespace.NULL, ATTR_AUTH_SRC_ID);
		IAuthenticationSource source = this.getOtherTenantService().getConfigurationManager()
				.getAuthSource(authSrcId);
		if (source == null)
		{
			throw new CoreInitializationException("Unable to resolve authentication source " 
				+ "identifier '" + authSrcId + "' for service '" + otherServiceId 
				+ "' in tenant '" + otherTenantId + "'.");
		}
		
		// The principal attribute holds the bytes from the source's toPrincipalEncoding,
		// Base64Url-encoded by toXMLInternal.
		String encodedPrincipal = XMLUtil.getAttributeNS(xml, Namespace.NULL, 
			ATTR_OTHER_TENANT_PRINCIPAL);
		byte [] principal;
		try
		{
			principal = Base64Url.decode(encodedPrincipal);
		}
		catch (IllegalArgumentException e)
		{
			throw new CoreInitializationException("Other tenant's principal encoding not " 
					+ "valid base64.", e);
		}
		
		NIDPSession session = new NIDPSession(this.getOtherTenantService(), 
				NIDPSession.SessionType.TEMPORARY);
		try
		{
			// Only the auth source that wrote the encoding can decode it, which is why the source
			// is resolved from its id before this step.
			m_otherTenantPrincipal = source.fromPrincipalEncoding(session, principal);
		}
		catch (CoreExceptionWithOutcome e)
		{
			throw new CoreInitializationException("Failed to decode other tenant's encoded principal.", 
				e);
		}
		
		try
		{
			// Parsed with NumberUtil's compact long form, the counterpart of longToCompactString
			// in toXMLInternal; a bad value raises IllegalArgumentException, which is mapped
			// below.
			m_otherTenantAuthTime = NumberUtil.longFromCompactString(
					XMLUtil.getAttributeNS(xml, Namespace.NULL, ATTR_OTHER_TENANT_AUTH_TIME));
		}
		catch (IllegalArgumentException e)
		{
			throw new CoreInitializationException("Other tenant's session authenticated time " 
					+ "not valid base64.", e);
		}
	}

	/**
	 * Reads the concise XML form with the same steps as the full form, but through XmlConciseUtil
	 * throughout.
	 */
	public InterTenantPrincipal(NIDPAuthenticationService service, Element xml, boolean concise)
		throws CoreInitializationException
	{
		super(service, xml, concise);
		
		String otherTenantId = XmlConciseUtil.getAttributeNS(xml, Namespace.NULL, ATTR_TENANT_ID);
		OSPTenant otherTenant = OSPContext.getOSPContext().getTenant(otherTenantId);
		if (otherTenant == null)
		{
			throw new CoreInitializationException("Unable to resolve tenant '" + otherTenantId 
					+ "' for inter-tenant principal");
		}
		String otherServiceId = XmlConciseUtil.getAttributeNS(xml, Namespace.NULL, ATTR_SERVICE_ID);
		NIDPAuthenticationService otherService = 
			(NIDPAuthenticationService)otherTenant.getService(otherServiceId);
		if (otherService == null)
		{
			throw new CoreInitializationException("Unable to resolve service '" + otherServiceId 
					+ "' in tenant '" + otherTenantId + "' for inter-tenant principal");
		}
		m_otherTenantService = otherService;
		
		String authSrcId = XmlConciseUtil.getAttributeNS(xml, Namespace.NULL, ATTR_AUTH_SRC_ID);
		IAuthenticationSource source = this.getOtherTenantService().getConfigurationManager()
				.getAuthSource(authSrcId);
		if (source == null)
		{
			throw new CoreInitializationException("Unable to resolve authentication source " 
				+ "identifier '" + authSrcId + "' for service '" + otherServiceId 
				+ "' in tenant '" + otherTenantId + "'.");
		}
		
		String encodedPrincipal = XmlConciseUtil.getAttributeNS(xml, Namespace.NULL, 
			ATTR_OTHER_TENANT_PRINCIPAL);
		byte [] principal;
		try
		{
			principal = Base64Url.decode(encodedPrincipal);
		}
		catch (IllegalArgumentException e)
		{
			throw new CoreInitializationException("Other tenant's principal encoding not " 
					+ "valid base64.", e);
		}
		
		NIDPSession session = new NIDPSession(this.getOtherTenantService(), 
				NIDPSession.SessionType.TEMPORARY);
		try
		{
			m_otherTenantPrincipal = source.fromPrincipalEncoding(session, principal);
		}
		catch (CoreExceptionWithOutcome e)
		{
			throw new CoreInitializationException("Failed to decode other tenant's encoded principal.", 
				e);
		}
		
		try
		{
			// Uses 0L as the default, matching the 0L default passed to setTimeAttributeNS in
			// toXmlConciseInternal.
			m_otherTenantAuthTime = XmlConciseUtil.getTimeAttributeNS(xml, Namespace.NULL, 
				ATTR_OTHER_TENANT_AUTH_TIME, 0L);
		}
		catch (IllegalArgumentException e)
		{
			throw new CoreInitializationException("Other tenant's session authenticated time " 
					+ "not valid base64.", e);
		}
	}

	protected NIDPAuthenticationService getOtherTenantService()
	{
		return m_otherTenantService;
	}

	protected NIDPPrincipal getOtherTenantPrincipal()
	{
		return m_otherTenantPrincipal;
	}

	/**
	 * Resolved through the other service on each call rather than stored, so it always matches the
	 * service held.
	 */
	public String getOtherTenantId()
	{
		return this.getOtherTenantService().getTenant().getId();
	}
	
	public String getOtherTenantServiceId()
	{
		return this.getOtherTenantService().getId();
	}
	
	public long getOtherTenantAuthTime()
	{
		return m_otherTenantAuthTime;
	}
	
	/**
	 * Appends ";" and the other tenant id to the base name, so a base name "jdoe" with tenant "t2"
	 * logs as "jdoe;t2"; an undefined tenant id adds nothing.
	 */
	@Override
	public String getLoggableName()
	{
		StringBuilder sb = new StringBuilder(256);
		this.appendLoggableName(sb);
		if (StringUtil.isDefined(this.getOtherTenantId()))
		{
			sb.append(';').append(this.getOtherTenantId());
		}
		return sb.toString();
	}

	/**
	 * Always reports no change, so callers never merge another principal's data into this one.
	 */
	@Override
	public boolean update(NIDPPrincipal principal)
	{
		return false;
	}

	/**
	 * Identity values come from the other tenant's principal, not from the base class state.
	 */
	@Override
	public String getUserIdentifier()
	{
		return this.getOtherTenantPrincipal().getUserIdentifier();
	}

	@Override
	public String getUserName()
	{
		return this.getOtherTenantPrincipal().getUserName();
	}

	@Override
	public Collection<? extends String> getUserNames()
	{
		return this.getOtherTenantPrincipal().getUserNames();
	}

	@Override
	public String getUniqueIdentifier()
	{
		return this.getOtherTenantPrincipal().getUniqueIdentifier();
	}
	
	@Override
	@Deprecated
	protected QName getDefaultElementName()
	{
		return QNAME;
	}
	
	/**
	 * Writes the base element, then the five inter-tenant attributes read back by the XML
	 * constructor. Checked failures become IllegalStateException because this override declares no
	 * checked exceptions.
	 */
	@Override
	protected Element toXMLInternal(Element parent, boolean checkAccess, Properties options, boolean cachableOnly)
	{
		Element xml = super.toXMLInternal(parent, checkAccess, options, cachableOnly);
		XMLUtil.setAttributeNS(xml, Namespace.NULL, ATTR_TENANT_ID, this.getOtherTenantId());
		XMLUtil.setAttributeNS(xml, Namespace.NULL, ATTR_SERVICE_ID, this.getOtherTenantServiceId());
		XMLUtil.setAttributeNS(xml, Namespace.NULL, ATTR_AUTH_SRC_ID, 
			this.getOtherTenantPrincipal().getAuthId());
		// The other principal's authority must exist, since only it can produce the byte encoding
		// that the reading constructor decodes.
		IAuthenticationSource source = this.getOtherTenantPrincipal().getAuthority();
		if (source == null)
		{
			throw new IllegalStateException("Principal from other tenant has no authentication " 
					+ "source.");
		}
		NIDPSession session = new NIDPSession(this.getOtherTenantService(), NIDPSession.SessionType.TEMPORARY);
		byte [] principal;
		try
		{
			principal = source.toPrincipalEncoding(session,  this.getOtherTenantPrincipal());
		}
		catch (CoreExceptionWithOutcome e)
		{
			throw new IllegalStateException("Unable to serialize principal from other tenant.", e);
		}
		XMLUtil.setAttributeNS(xml, Namespace.NULL, ATTR_OTHER_TENANT_PRINCIPAL, 
				Base64Url.encode(principal));
		XMLUtil.setAttributeNS(xml, Namespace.NULL, ATTR_OTHER_TENANT_AUTH_TIME, 
				NumberUtil.longToCompactString(this.getOtherTenantAuthTime()));
		return xml;
	}
	
	/**
	 * Concise counterpart of toXMLInternal; the auth time goes out as a time attribute with
	 * default 0L, matching the concise constructor.
	 */
	@Override
	protected Element toXmlConciseInternal(Element parent, boolean cachableOnly)
		throws XmlTransformException, CoreException
	{
		Element xml = super.toXmlConciseInternal(parent, cachableOnly);
		XmlConciseUtil.setAttributeNS(xml, Namespace.NULL, ATTR_TENANT_ID, this.getOtherTenantId());
		XmlConciseUtil.setAttributeNS(xml, Namespace.NULL, ATTR_SERVICE_ID, 
			this.getOtherTenantServiceId());
		XmlConciseUtil.setAttributeNS(xml, Namespace.NULL, ATTR_AUTH_SRC_ID, 
			this.getOtherTenantPrincipal().getAuthId());
		IAuthenticationSource source = this.getOtherTenantPrincipal().getAuthority();
		if (source == null)
		{
			throw new IllegalStateException("Principal from other tenant has no authentication " 
					+ "source.");
		}
		NIDPSession session = new NIDPSession(this.getOtherTenantService(), NIDPSession.SessionType.TEMPORARY);
		byte [] principal;
		try
		{
			principal = source.toPrincipalEncoding(session,  this.getOtherTenantPrincipal());
		}
		catch (CoreExceptionWithOutcome e)
		{
			throw new IllegalStateException("Unable to serialize principal from other tenant.", e);
		}
		XmlConciseUtil.setAttributeNS(xml, Namespace.NULL, ATTR_OTHER_TENANT_PRINCIPAL, 
				Base64Url.encode(principal));
		XmlConciseUtil.setTimeAttributeNS(xml, Namespace.NULL, ATTR_OTHER_TENANT_AUTH_TIME, 
				this.getOtherTenantAuthTime(), 0L);
		return xml;
	}

	@Override
	public IAuthenticationSource getAuthority()
	{
		return this.getOtherTenantPrincipal().getAuthority();
	}
	
	@Override
	public CacheAttributeSource getAttributeSource()
	{
		return this.getOtherTenantPrincipal().getAttributeSource();
	}
	
	@Override
	public AttributeSourceValue getAttribute(NIDPSession session, String name) 
	{
		// A single name is wrapped in a one-element collection, so it follows the same
		// local-then-remote path as getAttributes.
		return CollectionUtil.getFirst(this.getAttributes(session, Collections.singleton(name)));
	}
	
	@Override
	public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session, 
			Collection<? extends String> names)
	{
		// Empty or absent names return an empty list without touching the attribute source or the
		// network.
		if (CollectionUtil.isEmpty(names))
		{
			return Collections.emptyList();
		}

		Collection<? extends AttributeSourceValue> results = 
			this.getAttributeSource().getAttributes(session, this, names);
		// Matching counts mean every name was answered locally. Without a request context on this
		// thread, getOtherServiceBaseUrl cannot run, because it reads that context.
		if (names.size() == results.size() 
				|| (OSPRequestContext.getThreadLocal() == null))
		{
			//	We know all the attribute requests immediately or can't make them.  So, we need
			//	to bail.
			return results;
		}
		
		// Case-insensitive set: names {"mail","Phone"} with a local result named "MAIL" leave only
		// {"Phone"} to fetch, and names differing only in case collapse to one.
		Collection<String> missingAttributes = new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
		missingAttributes.addAll(names);
		for (AttributeSourceValue value : results)
		{
			missingAttributes.remove(value.getName());
		}

		// Produces a URL ending in a/{tenant}/{service}/app/getattributes?attributes=phone,title,
		// with the missing names joined by commas.
		UriConstructor url = this.getOtherServiceBaseUrl();
		url.appendPathComponent("app");
		url.appendPathComponent("getattributes");
		url.setQueryItem("attributes", StringUtil.toSingleString(missingAttributes, ","));
		
		HttpUtil.HttpAuthorization auth = null;
		try
		{
			// Token issued from this tenant to the other. The service id claim is set only when
			// the other service is not "auth", and the subject carries the other principal's auth
			// id and object identifier string.
			TenantToken token = 
				TenantTokenFactory.getInstance().newInstance(this.getService().getTenant().getId(), 
					this.getOtherTenantId());
			if (!"auth".equals(this.getOtherTenantServiceId()))
			{
				token.getClaims().setServiceId(this.getOtherTenantServiceId());
			}
			token.getClaims().setClaim(new JWTSubject(this.getOtherTenantPrincipal().getAuthId(), 
					this.getOtherTenantPrincipal().getObjectIdentifier().getStringIdentifier()));
			auth = HttpUtil.newAuthorization("Bearer", token.getCompactSerialization());
		}
		catch (Throwable t)
		{
			StackUtil.logThrowable("Unexpected error creating token for inter-tenant request", t,
				this.getService().getLogging());
			return results;
		}
		
		JsonRequest<Map<String, Collection<String>>, HttpException> request = null;
		try
		{
			// The request uses this tenant's socket factory and CommonHandler's reader to parse
			// the JSON reply into a map from name to values.
			request = new JsonRequest<Map<String, Collection<String>>, HttpException>(HttpUtil.HttpMethod.GET, url.toString(),
				new CommonHandler.GetAttributesReader(), JsonRequest.DEFAULT_EXCEPTION_FACTORY, 
				this.getService().getTenant().getKeys().getSocketFactory());
		}
		catch (MalformedURLException | IllegalArgumentException e)
		{
			this.getService().getLogging().logInfo("Unexpected error builder getattributes request", e);
			return results;
		}
		request.setAuthorization(auth);
		request.setRequestHeader("Accept", MediaType.APPLICATION_JSON.toContentType());
		request.setRequestHeader("Accept-Charset", StringUtil.UTF_8.name());
		
		Map<String, Collection<String>> moreAttributes = null;
		try
		{
			// On IO or HTTP errors the failure is logged and moreAttributes stays null, so the
			// empty check below returns the local results.
			moreAttributes = request.issue();
		}
		catch (IOException | HttpException e)
		{
			this.getService().getLogging().logInfo("Error getting attribute values from tenant '" 
					+ this.getOtherTenantId() + "' for principal '" + this.getUniqueIdentifier(), e);
		}
		if (CollectionUtil.isEmpty(moreAttributes))
		{
			return results;
		}
		// Local results come first, then one new value per remote entry; remote entries are not
		// checked against local names.
		Collection<AttributeSourceValue> moreResults = 
			new ArrayList<AttributeSourceValue>(results.size() + moreAttributes.size());
		moreResults.addAll(results);
		for (Map.Entry<String, Collection<String>> entry : moreAttributes.entrySet())
		{
			moreResults.add(new AttributeSourceValue(entry.getKey(), entry.getValue()));
		}
		return moreResults;
	}
	
	/**
	 * Picks the other tenant's HTTP interface. The first choice is its first non-reverse-proxy
	 * interface, then its first reverse-proxy interface not bound to any local address. Failing
	 * both, it uses this request's interface or this tenant's primary one.
	 */
	private UriConstructor getOtherServiceBaseUrl()
	{
		// Assumes a request context on the thread; getAttributes checks for one before calling.
		OSPRequestContext context = OSPRequestContext.getThreadLocal();
		CFGOHTTPInterface localInterface = context.getRequestInterface();
		if (localInterface == null)
		{
			localInterface = this.getService().getTenant().getPrimaryInterface();
			if (localInterface == null)
			{
				throw new IllegalStateException("No HTTP interface for tenant");
			}
		}
		CFGOHTTPInterface otherInterface = null;
		OSPTenant otherTenant = OSPContext.getOSPContext().getTenant(this.getOtherTenantId());
		if (otherTenant == null)
		{
			throw new IllegalStateException("Cannot resolve tenant '" + this.getOtherTenantId() + "'");
		}
		
		for (Iterator<? extends CFGOHTTPInterface> itf = otherTenant.getHttpInterfaces().iterator(); 
				otherInterface == null && itf.hasNext();)
		{
			CFGOHTTPInterface test = itf.next();
			if (!test.isReverseProxy())
			{
				otherInterface = test;
			}
		}
		if (otherInterface == null)
		{
			for (Iterator<? extends CFGOHTTPInterface> itf = otherTenant.getHttpInterfaces().iterator(); 
				otherInterface == null && itf.hasNext();)
			{
				CFGOHTTPInterface test = itf.next();
				if (test.isReverseProxy())
				{
					if (!test.isAnyLocalInterface())
					{
						// The reverse-proxy entry is copied with its domain name as address when
						// defined, otherwise its IP address, keeping id, display name, port and
						// TLS flag.
						otherInterface = new CFGOHTTPInterface(test.getId(), test.getDisplayName(), 
							StringUtil.isDefined(test.getDomainName()) ? test.getDomainName() : test.getIpAddress(), 
							test.getPort(), test.isTLS());
					}
				}
			}
		}
		if (otherInterface == null)
		{
			otherInterface = localInterface;
		}
		
		GenericURI url = new GenericURI();
		url.setScheme(otherInterface.getScheme());
		url.setHost(otherInterface.getDomainName());
		// Host falls back from domain name to IP address to "localhost".
		if (!StringUtil.isDefined(url.getHost()))
		{
			url.setHost(otherInterface.getIpAddress());
			if (!StringUtil.isDefined(url.getHost()))
			{
				url.setHost("localhost");
			}
		}
		// TcpUtil derives the port from the scheme and the configured port.
		url.setPort(TcpUtil.getPort(url.getScheme(), otherInterface.getPort()));
		// The path is built as context path, "a", other tenant id, other service id; getAttributes
		// appends "app/getattributes" after it.
		url.appendPath(OSPContext.getOSPContext().getWebAppContextPath());
		url.appendPath("a");
		url.appendPath(this.getOtherTenantId());
		url.appendPath(this.getOtherTenantServiceId());
		
		return url;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int lvl)
	{
		// Adds the other tenant and service ids one level deeper than the base fields.
		sb = super.buildString(sb, lvl);
		StringUtil.toString(sb, "Other tenant identifier", this.getOtherTenantId(), lvl + 1);
		StringUtil.toString(sb, "Other tenant service identifier", this.getOtherTenantServiceId(), 
				lvl + 1);
		return sb;
	}
}
