/*
 * Holds the per-session authentication state and writes it to and reads it from XML in two forms.
 * That state is a stack of target URLs, the outgoing and proxied authentication requests, the IDP
 * response, name/value data, the running contract and its parameter maps, the auth methods, the
 * failure reason, the requesting entity and custom audit fields. The legacy form uses the public
 * Element constructor and toXML; the concise form uses fromXmlConciseMultiple, the private
 * constructor and toXmlConcise. Both readers decode the auth requests before the contract
 * execution, because the last decoded request is passed to the contract reader. Transient data
 * lives only in memory and is written by neither form.
 */
package internal.osp.oidp.service.session;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.collections.JsonConciseStringMap;
import internal.atlaslite.jcce.collections.JsonStringMap;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.HasIsEmpty;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.HasAuditCustomField;
import internal.osp.framework.util.NameValuePair;
import internal.osp.framework.util.NameValuePairs;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.HasL10NName;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthFailureReason;
import internal.osp.oidp.service.profile.authentication.ContractExecutionProfile;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.ProtocolEntityAtom;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.protocol.AuthnRequestEnvelope;
import internal.osp.oidp.service.protocol.protocol.AuthnResponse;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * The id inherited from CoreIdentifiers is written as the "id" attribute, read back by both XML
 * constructors, and appended to URLs as the "sid" query item.
 */
public class NIDPSessionData extends CoreIdentifiers
	implements HasBuildString, HasToXmlConcise, HasIsEmpty
{
	public static final String DEFAULT_ID = "default";


	/**
	 * Source of configuration (lifetime, legacy-cookie flag, atomized strings), logging, security
	 * properties and protocol descriptors; it must be assigned before getLifetime or
	 * newJsonStringMap is called.
	 */
	private final NIDPAuthenticationService m_service;
	/**
	 * Fixed at construction: either the current clock or the stored "tm" attribute, falling back
	 * to the clock when the attribute is absent.
	 */
	private final long m_createTime;
	/** Stack of targets, most recent first */
	private final Deque<String> m_targetStack  = new ArrayDeque<>();
	/**
	 * Absolute expiry in the same millisecond scale as m_createTime; recomputed by
	 * extendExpiration and by the readers when the stored value is unusable.
	 */
	private long m_expiration;

	// AUTHENTICATION DATA
	/** Request sent to IDP */
	private AuthnRequest m_requestToIDP;
	/** Proxied authentication request */
	private AuthnRequest m_proxiedRequest;
	/** Response returned from IDP */
	private AuthnResponse m_responseFromIDP;

	/** Name/value data captured during authentication */
	private NameValuePairs m_generalData;

	/** Transient key/value data not persisted to cookie */
	private Map<String, Object> m_transientData;

	/** Currently executing contract authenticator */
	private ContractExecutionProfile m_contractAuthenticator;
	/** Contract type to perform (specified as a URI) */
	private String m_contractUri;
	/** Associated parameters for contract template */
	private JsonStringMap m_contractParameters;
	/** Supplied parameters, applied as request override parameters */
	private JsonStringMap m_suppliedParameters;
	/** Parameters from fulfilled contract */
	private JsonStringMap m_fulfilledContractParameters;

	/** Values for custom audit fields */
	private Collection<CustomAuditFieldValue> m_customAuditFields;

	/** Entity responsible for requesting authentication */
	private ProtocolEntityAtom m_authEntityId;

	/** Classes/contexts of authentication performed on session */
	private final Collection<AuthContextMethod> m_authMethods = new LinkedHashSet<>();
	/** Reason for authentication failure */
	private AuthFailureReason m_authFailureReason;



	/**
	 * Element name used by both writers for the session element; fromXmlConciseMultiple finds
	 * sessions by this tag.
	 */
	public static final String SESSIONDATA_ELEMENT = "SD";
	private static final String TAG_NAME = SESSIONDATA_ELEMENT;
	private static final String ATTR_ID = "id";
	private static final String ATTR_CREATE_TIME = "tm";
	private static final String ATTR_EXPIRATION  = "ex";
	private static final String ATTR_TARGET      = "tgt";
	/**
	 * Contract id attribute name written and read by the legacy form only; the concise form uses
	 * "ci" instead.
	 */
	private static final String LEGACY_ATTR_CONTRACT_ID = "ctcId";
	private static final String ATTR_CONTRACT_ID = "ci";

	private static final String TAG_TARGET = "tg";
	private static final String TAG_CONTRACT_PARAMETERS = "cp";
	private static final String TAG_FULFILLED_CONTRACT_PARAMETERS = "fcp";
	private static final String TAG_SUPPLIED_PARAMETERS = "sp";
	private static final String TAG_NAME_AUTHN_RESPONSE = "AR";
	/**
	 * The legacy form stores the response class name under "javaClass", while the concise form
	 * uses "jc"; each reader only looks at its own attribute.
	 */
	private static final String LEGACY_JAVACLASS_ATTRIBUTE = "javaClass";
	private static final String ATTR_JAVA_CLASS = "jc";
	/**
	 * Read only by the legacy constructor to convert older data; neither writer emits it.
	 */
	private static final String ATTR_AUTHENTICATION_TYPES = "at";
	private static final String ATTR_AUTH_METHODS = "am";
	private static final String ATTR_AUTH_FAILURE_REASON = "fr";
	private static final String ATTR_AUTH_ENTITY_ATOM = "ea";

	private static final String TAG_CUSTOM_AUDIT_FIELDS = "cf";



	/**
	 * Creates a fresh session. m_service is assigned before the expiration is computed because
	 * getLifetime reads the TTL through getService; for example, a clock of 10000 and a TTL of
	 * 300000 give an expiration of 310000.
	 */
	public NIDPSessionData(NIDPAuthenticationService service, String id)
	{
		super(id, null);
		m_service = service;
		m_createTime = System.currentTimeMillis();
		m_expiration = getCreateTime() + getLifetime();
		m_requestToIDP = null;
		m_proxiedRequest = null;
		m_responseFromIDP = null;
		m_generalData = null;
		m_transientData = null;
	}


	/**
	 * Rebuilds a session from the legacy XML form written by toXML. Request-envelope and
	 * entity-atom errors are logged and skipped, whereas malformed JSON parameters or a failed
	 * reflective response build throw CoreReflectionException.
	 */
	public NIDPSessionData(NIDPAuthenticationService service, Element elemSession)
		throws CoreException
	{
		super(XMLUtil.getAttributeNS(elemSession, Namespace.NULL, ATTR_ID), null);
		m_service = service;
		m_createTime = XMLUtil.getLongAttributeNS(elemSession, Namespace.NULL,
			ATTR_CREATE_TIME, System.currentTimeMillis());
		// A missing "ex" attribute yields -1, which is always below the creation time, so the
		// check below recomputes it. Example: tm=1000 with no ex gives 1000 + TTL; an ex older
		// than tm is also replaced.
		m_expiration = XMLUtil.getLongAttributeNS(elemSession, Namespace.NULL,
			ATTR_EXPIRATION, -1L);
		if (getExpiration() < getCreateTime())
			m_expiration = getCreateTime() + getLifetime();

		// When the legacy "at" attribute is present, "am" is ignored entirely. Each legacy class
		// type becomes an AuthContextMethod whose other two constructor arguments are null.
		Collection<? extends AuthContextMethod> authMethods = null;
		// Handle legacy authentication types collection
		if (XMLUtil.hasAttributeNS(elemSession, Namespace.NULL, ATTR_AUTHENTICATION_TYPES))
		{
			// Legacy authentication types are converted to auth methods
			Collection<? extends AuthClassType> authTypes = AuthClassType.fromXml(elemSession,
				Namespace.NULL, ATTR_AUTHENTICATION_TYPES);
			if (!CollectionUtil.isEmpty(authTypes))
			{
				Collection<AuthContextMethod> oldMethods = new ArrayList<>(authTypes.size());
				for (AuthClassType authClass: authTypes)
				{
					oldMethods.add(new AuthContextMethod(authClass, null, null));
				}
				authMethods = Collections.unmodifiableCollection(oldMethods);
			}
		}
		else
			authMethods = AuthContextMethod.fromXml(elemSession, Namespace.NULL, ATTR_AUTH_METHODS);
		setAuthMethods(authMethods);

		// Target stack
		String target = XMLUtil.getAttributeNS(elemSession, Namespace.NULL, ATTR_TARGET);
		// The "tgt" attribute holds the top of the stack and each "tg" element is appended below
		// it in document order, mirroring how toXML writes the stack. The "tg" elements are
		// ignored if "tgt" is absent.
		if (StringUtil.isDefined(target))
		{
			getTargetStack().addFirst(target);
			// Support multiple <tg/> elements to maintain target stack history
			for (String histTarget: XMLUtil.getAllNS(elemSession, Namespace.NULL, TAG_TARGET))
			{
				if (StringUtil.isDefined(histTarget))
					getTargetStack().addLast(histTarget);
			}
		}

		// Auth failure reason
		AuthFailureReason authFailureReason = XMLUtil.getEnumAttributeNS(elemSession, Namespace.NULL,
			ATTR_AUTH_FAILURE_REASON, AuthFailureReason.INVALID);
		if (authFailureReason != AuthFailureReason.INVALID)
			setAuthFailureReason(authFailureReason);

		// authentication requests
		AuthnRequest authnReq = null;
		// The envelope factory is offered every child element of the session. A request is set
		// only when its envelope has a payload; otherwise the validation messages are logged and
		// decoding continues.
		Collection<? extends AuthnRequestEnvelope> reqEnvelopes =
			AuthnRequestEnvelope.getFactory(m_service, m_service.getSecurityProperties())
				.newCollection(XMLUtil.getChildElements(elemSession));
		for (AuthnRequestEnvelope reqEnvelope: reqEnvelopes)
		{
			if (reqEnvelope.getPayload() == null)
			{
				// Error constructing instance; log and continue
				try (ValidationMessages messages = new ValidationMessages())
				{
					reqEnvelope.validate(messages);
					m_service.getLogging().logSevere("Error constructing authentication request from session data: " +
						messages.toString());
				}
			}
			else
			{
				// authnReq tracks the last successfully decoded request whether proxied or not,
				// and that request is the one handed to the contract execution reader below.
				authnReq = reqEnvelope.getPayload();
				// Last one processed wins
				if (!reqEnvelope.isProxied())
					setAuthnRequestToIDP(authnReq);
				else
					setProxiedRequest(authnReq);
			}
		}

		// Contract execution
		setContractExecution(ContractExecutionProfile.fromXml(elemSession, service,
			XMLUtil.getAttributeNS(elemSession, Namespace.NULL, LEGACY_ATTR_CONTRACT_ID),  // Legacy attribute name
			authnReq, m_service.getSecurityProperties()));

		// General data comes from a child named "NameValuePairs"; when it is absent m_generalData
		// stays null, which the getters treat as no data.
		Element elem = null;
		// General data captured with authentication
		if (null != (elem = XMLUtil.getChildElementNS(
			elemSession, Namespace.NULL, "NameValuePairs")))
		{
			m_generalData = new NameValuePairs(elem);
		}

		// Contract parameters
		elem = XMLUtil.getChildElementNS(elemSession, Namespace.NULL, TAG_CONTRACT_PARAMETERS);
		// The three parameter maps are parsed with newJsonStringMap, so the configured
		// legacy-cookie flag, not the stored form, decides the map type; a parse failure aborts
		// the whole constructor.
		if (elem != null)
		{
			try
			{
				m_contractParameters = newJsonStringMap(XMLUtil.getText(elem));
			} catch (JSONParseException e)
			{
				throw new CoreReflectionException("Error constructing contract parameters.", e);
			}
		}

		// Supplied parameters
		elem = XMLUtil.getChildElementNS(elemSession, Namespace.NULL, TAG_SUPPLIED_PARAMETERS);
		if (elem != null)
		{
			try
			{
				m_suppliedParameters = newJsonStringMap(XMLUtil.getText(elem));
			} catch (JSONParseException e)
			{
				throw new CoreReflectionException("Error constructing supplied parameters.", e);
			}
		}

		// Fulfilled contract parameters
		elem = XMLUtil.getChildElementNS(elemSession, Namespace.NULL, TAG_FULFILLED_CONTRACT_PARAMETERS);
		if (elem != null)
		{
			try
			{
				m_fulfilledContractParameters = newJsonStringMap(XMLUtil.getText(elem));
			} catch (JSONParseException e)
			{
				throw new CoreReflectionException("Error constructing fulfilled contract parameters.", e);
			}
		}

		// Authentication response
		if (null != (elem = XMLUtil.getChildElementNS(
			elemSession, Namespace.NULL, TAG_NAME_AUTHN_RESPONSE)))
		{
			final String xml = XMLUtil.getText(elem);
			final String className = XMLUtil.getAttributeNS(
				elem, Namespace.NULL, LEGACY_JAVACLASS_ATTRIBUTE);
			// Both the serialized text and the class name must be defined; otherwise the response
			// is silently left null.
			if (StringUtil.isDefined(xml) && StringUtil.isDefined(className))
			{
				// The response class is rebuilt by reflection through three static or instance
				// hooks: getConstructorSignature gives the constructor parameter types, and
				// getConstructorParameters(service, xml, properties) produces the arguments.
				// setPostConstructorParameters is then invoked on the new instance with the same
				// three inputs. A class lacking any hook ends in CoreReflectionException.
				final Class<?> clazz = ClassUtil.getClassFromName(
					this, className, AuthnResponse.class);

				try
				{
					Method method = clazz.getMethod("getConstructorSignature");
					Class<?>[] types = (Class<?>[]) method.invoke(null);
					Constructor<?> constructor = clazz.getConstructor(types);

					method = clazz.getMethod("getConstructorParameters",
						NIDPAuthenticationService.class, String.class, Properties.class);
					Object[] params = (Object[]) method.invoke(null, m_service,
						xml, m_service.getSecurityProperties());

					m_responseFromIDP = (AuthnResponse)constructor.newInstance(params);

					method = clazz.getMethod("setPostConstructorParameters",
						NIDPAuthenticationService.class, String.class, Properties.class);
					method.invoke(m_responseFromIDP, m_service, xml, m_service.getSecurityProperties());
				}
				catch (InvocationTargetException | NoSuchMethodException |
					IllegalAccessException | IllegalArgumentException |
					InstantiationException e)
				{
					throw new CoreReflectionException("Error constructing AuthnResponse instance.", e);
				}
			}
		}

		// Entity identifier atom
		if (XMLUtil.hasAttributeNS(elemSession, Namespace.NULL, ATTR_AUTH_ENTITY_ATOM))
		{
			try
			{
				m_authEntityId = ProtocolEntityAtom.fromXML(m_service,
					XMLUtil.getAttributeNS(elemSession, Namespace.NULL, ATTR_AUTH_ENTITY_ATOM));
			}
			catch (Throwable e)
			{
				StackUtil.logThrowable("Error constructing authentication entity identifier from XML.", e, m_service.getLogging());
			}
		}

		// Custom audit fields
		elem = XmlConciseUtil.getChildElementByTagNameNS(elemSession, Namespace.NULL, TAG_CUSTOM_AUDIT_FIELDS);
		// Each value is added through putCustomAuditField, so entries sharing a field collapse to
		// the first one read.
		if (elem != null)
			for (CustomAuditFieldValue customField: CustomAuditFieldValue.fromXmlConciseMultiple(elem))
			{
			putCustomAuditField(customField);
			}
	}


	/**
	 * Rebuilds a session from the concise form written by toXmlConcise. The boolean only separates
	 * this signature from the legacy constructor; its value is not read.
	 */
	private NIDPSessionData(NIDPAuthenticationService service, Element elemSession, boolean concise)
		throws CoreException
	{
		super(XMLUtil.getAttributeNS(elemSession, Namespace.NULL, ATTR_ID), null);
		m_service = service;
		m_createTime = XmlConciseUtil.getTimeAttributeNS(elemSession, Namespace.NULL,
			ATTR_CREATE_TIME, System.currentTimeMillis());
		// Read with the creation time and createTime + lifetime as extra arguments, the same two
		// values toXmlConcise passes when writing the attribute.
		m_expiration = XmlConciseUtil.getTimeAttributeNS(elemSession, Namespace.NULL,
			ATTR_EXPIRATION, getCreateTime(), getCreateTime() + getLifetime());
		// Concise form has no legacy authentication types
		setAuthMethods(AuthContextMethod.fromXml(elemSession, Namespace.NULL, ATTR_AUTH_METHODS));

		// Target stack
		String target = XmlConciseUtil.getUriAttributeNS(elemSession, Namespace.NULL, ATTR_TARGET);
		if (StringUtil.isDefined(target))
		{
			getTargetStack().addFirst(target);
			// Support multiple <tg/> elements to maintain target stack history
			for (String histTarget: XmlConciseUtil.getAllUriNS(elemSession, Namespace.NULL, TAG_TARGET))
			{
				if (StringUtil.isDefined(histTarget))
					getTargetStack().addLast(histTarget);
			}
		}

		// Auth failure reason
		AuthFailureReason authFailureReason = XmlConciseUtil.getEnumAttributeNS(elemSession, Namespace.NULL,
			ATTR_AUTH_FAILURE_REASON, AuthFailureReason.INVALID);
		if (authFailureReason != AuthFailureReason.INVALID)
			setAuthFailureReason(authFailureReason);

		// authentication requests
		AuthnRequest authnReq = null;
		// Envelopes are found by the envelope class itself rather than by scanning every child;
		// the handling of failed and proxied requests matches the legacy constructor.
		Collection<? extends AuthnRequestEnvelope> reqEnvelopes =
				AuthnRequestEnvelope.fromXmlConciseMultiple(m_service, elemSession);
		for (AuthnRequestEnvelope reqEnvelope: reqEnvelopes)
		{
			if (reqEnvelope.getPayload() == null)
			{
				// Error constructing instance; log and continue
				try (ValidationMessages messages = new ValidationMessages())
				{
					reqEnvelope.validate(messages);
					m_service.getLogging().logSevere("Error constructing authentication request from session data: " +
						messages.toString());
				}
			}
			else
			{
				authnReq = reqEnvelope.getPayload();
				// Last one processed wins
				if (!reqEnvelope.isProxied())
					setAuthnRequestToIDP(authnReq);
				else
					setProxiedRequest(authnReq);
			}
		}

		// Contract execution
		setContractExecution(ContractExecutionProfile.fromXmlConcise(m_service, elemSession,
			XmlConciseUtil.getAttributeNS(elemSession, Namespace.NULL, ATTR_CONTRACT_ID),
			authnReq));

		// General data is read from the session element itself by NameValuePairs, so m_generalData
		// may be non-null even when nothing was stored.
		m_generalData = NameValuePairs.fromXmlConcise(elemSession);

		Element child = null;
		// Contract parameters
		child = XmlConciseUtil.getChildElementNS(elemSession, Namespace.NULL, TAG_CONTRACT_PARAMETERS);
		if (child != null)
		{
			try
			{
				m_contractParameters = newJsonStringMap(XmlConciseUtil.getText(child));
			} catch (JSONParseException e)
			{
				throw new CoreReflectionException("Error constructing contract parameters.", e);
			}
		}

		// Supplied parameters
		child = XmlConciseUtil.getChildElementNS(elemSession, Namespace.NULL, TAG_SUPPLIED_PARAMETERS);
		if (child != null)
		{
			try
			{
				m_suppliedParameters = newJsonStringMap(XmlConciseUtil.getText(child));
			} catch (JSONParseException e)
			{
				throw new CoreReflectionException("Error constructing supplied parameters.", e);
			}
		}

		// Fulfilled contract parameters
		child = XmlConciseUtil.getChildElementNS(elemSession, Namespace.NULL, TAG_FULFILLED_CONTRACT_PARAMETERS);
		if (child != null)
		{
			try
			{
				m_fulfilledContractParameters = newJsonStringMap(XmlConciseUtil.getText(child));
			} catch (JSONParseException e)
			{
				throw new CoreReflectionException("Error constructing fulfilled contract parameters.", e);
			}
		}

		// Authentication response
		if (null != (child = XmlConciseUtil.getChildElementNS(
			elemSession, Namespace.NULL, TAG_NAME_AUTHN_RESPONSE)))
		{
			final String xml = XmlConciseUtil.getText(child);
			final String className = XmlConciseUtil.getAttributeNS(
				child, Namespace.NULL, ATTR_JAVA_CLASS);
			if (StringUtil.isDefined(xml) && StringUtil.isDefined(className))
			{
				// Same reflective rebuild as the legacy constructor, with the class name taken
				// from the concise "jc" attribute.
				final Class<?> clazz = ClassUtil.getClassFromName(
					this, className, AuthnResponse.class);

				try
				{
					Method method = clazz.getMethod("getConstructorSignature");
					Class<?>[] types = (Class<?>[]) method.invoke(null);
					Constructor<?> constructor = clazz.getConstructor(types);

					method = clazz.getMethod("getConstructorParameters",
						NIDPAuthenticationService.class, String.class, Properties.class);
					Object[] params = (Object[]) method.invoke(null, m_service,
						xml, m_service.getSecurityProperties());

					m_responseFromIDP = (AuthnResponse)constructor.newInstance(params);

					method = clazz.getMethod("setPostConstructorParameters",
						NIDPAuthenticationService.class, String.class, Properties.class);
					method.invoke(m_responseFromIDP, m_service, xml, m_service.getSecurityProperties());
				}
				catch (InvocationTargetException | NoSuchMethodException |
					IllegalAccessException | IllegalArgumentException |
					InstantiationException e)
				{
					throw new CoreReflectionException("Error constructing AuthnResponse instance.", e);
				}
			}
		}

		// Entity identifier atom
		if (XmlConciseUtil.hasAttributeNS(elemSession, Namespace.NULL, ATTR_AUTH_ENTITY_ATOM))
		{
			try
			{
				m_authEntityId = ProtocolEntityAtom.fromXML(m_service,
						XMLUtil.getAttributeNS(elemSession, Namespace.NULL, ATTR_AUTH_ENTITY_ATOM));
			}
			catch (Throwable e)
			{
				StackUtil.logThrowable("Error constructing authentication entity identifier from XML.", e, m_service.getLogging());
			}
		}

		// Custom audit fields
		child = XmlConciseUtil.getChildElementByTagNameNS(elemSession, Namespace.NULL, TAG_CUSTOM_AUDIT_FIELDS);
		// Custom audit fields share the same "cf" container and "f" entries in both forms.
		if (child != null)
		{
			for (CustomAuditFieldValue customField: CustomAuditFieldValue.fromXmlConciseMultiple(child))
				putCustomAuditField(customField);
		}
	}


	protected NIDPAuthenticationService getService()
	{
		return m_service;
	}


	/**
	 * Picks the map type for lazily created parameter maps. With the legacy-cookie flag it returns
	 * a plain JsonStringMap; otherwise it returns a concise map that shares the service's atomized
	 * strings.
	 */
	protected JsonStringMap newJsonStringMap()
	{
		if (getService().getConfigurationManager().isUseLegacyCookie())
			return new JsonStringMap();
		else
			return new JsonConciseStringMap(getService().getAtomizedStrings());
	}


	/**
	 * Parsing counterpart used by both readers; a JSONParseException is passed to the caller,
	 * which wraps it.
	 */
	protected JsonStringMap newJsonStringMap(String json)
		throws JSONParseException
	{
		if (getService().getConfigurationManager().isUseLegacyCookie())
			return JsonStringMap.fromJson(json);
		else
			return JsonConciseStringMap.fromJson(json, getService().getAtomizedStrings());
	}


	/**
	 * The configured TTL is added directly to millisecond timestamps by the constructors, the
	 * writers and extendExpiration.
	 */
	protected long getLifetime()
	{
		return getService().getConfigurationManager().getSessionDataInstanceTTL();
	}


	public long getCreateTime()
	{
		return m_createTime;
	}


	public long getExpiration()
	{
		return m_expiration;
	}


	/**
	 * Slides the window from now rather than from the previous expiration. Example: TTL 300000 at
	 * clock 50000 gives 350000, even if the old value was later.
	 */
	public void extendExpiration()
	{
		m_expiration = System.currentTimeMillis() + getLifetime();
	}


	/**
	 * Read-only live view of the insertion-ordered set, so later setAuthMethods or
	 * clearAuthMethods calls show through it.
	 */
	public Collection<? extends AuthContextMethod> getAuthMethods()
	{
		return Collections.unmodifiableCollection(m_authMethods);
	}


	/**
	 * Copies into the LinkedHashSet through CollectionUtil.copy; the set keeps first-insertion
	 * order and holds each equal method only once.
	 */
	public void setAuthMethods(Collection<? extends AuthContextMethod> authMethods)
	{
		CollectionUtil.copy(m_authMethods, authMethods);
	}


	public void clearAuthMethods()
	{
		m_authMethods.clear();
	}


	/**
	 * Clears targets, general and transient data, failure reason, contract and fulfilled
	 * parameters, audit fields, auth methods and the current contract with its URI. It leaves the
	 * id, times, both requests, the IDP response, supplied parameters and the entity atom in
	 * place.
	 */
	public void reset()
	{
		m_targetStack.clear();
		// Reset all general data
		m_generalData = null;
		m_transientData = null;
		setAuthFailureReason(null);
		m_contractParameters = null;
		m_fulfilledContractParameters = null;
		m_customAuditFields = null;
		clearAuthMethods();
		removeCurrentContract();
	}


	public AuthFailureReason getAuthFailureReason()
	{
		return m_authFailureReason;
	}


	public void setAuthFailureReason(AuthFailureReason authFailureReason)
	{
		m_authFailureReason = authFailureReason;
	}


	/**
	 * Mutates the given URL by setting the "sid" query item to this session's id, and returns the
	 * same instance so calls can be chained.
	 */
	public UriConstructor appendIDToUrl(UriConstructor url)
	{
		url.setQueryItem("sid", new String[]{getId()});
		return url;
	}


	/**
	 * Detaches and returns the running contract; routing through setContractExecution(null) also
	 * clears the contract URI.
	 */
	public ContractExecutionProfile removeCurrentContract()
	{
		ContractExecutionProfile contractExecution = m_contractAuthenticator;
		setContractExecution(null);
		return contractExecution;
	}


	/**
	 * Keeps m_contractUri in step with the profile. The URI is taken from the profile's contract
	 * when both exist, and cleared when either is null.
	 */
	public void setContractExecution(ContractExecutionProfile contractExecution)
	{
		m_contractAuthenticator = contractExecution;
		// Copy out contract URI
		if (getContractExecution() != null &&
			getContractExecution().getContract() != null)
		{
			setContractUri(StringUtil.notEmpty(
				getContractExecution().getContract().getUri()));
		}
		else
		{
			setContractUri(null);
		}
	}


	public ContractExecutionProfile getContractExecution()
	{
		return m_contractAuthenticator;
	}


	public String getContractUri()
	{
		return m_contractUri;
	}


	/**
	 * Can later set a URI that differs from the running contract's; only setContractExecution
	 * re-synchronizes the two.
	 */
	public void setContractUri(String uri)
	{
		m_contractUri = StringUtil.notEmpty(uri);
	}


	/**
	 * Live deque with the most recent target first; subclasses can change it directly, bypassing
	 * pushTarget's checks.
	 */
	protected Deque<String> getTargetStack()
	{
		return m_targetStack;
	}


	/**
	 * Read-only view in most-recent-first order, the same order the writers use for the history
	 * elements.
	 */
	public Collection<? extends String> peekTargets()
	{
		return Collections.unmodifiableCollection(getTargetStack());
	}


	/**
	 * Returns null on an empty stack; popTarget below likewise returns null rather than throwing,
	 * because it uses pollFirst.
	 */
	public String peekTarget()
	{
		return getTargetStack().peekFirst();
	}


	public String popTarget()
	{
		return getTargetStack().pollFirst();
	}


	/**
	 * Rejects undefined targets and skips only an immediate repeat of the top. Example: pushing A,
	 * A, B, A leaves A, B, A from the top, because the first repeat of A was dropped and the later
	 * A is not adjacent to it.
	 */
	public void pushTarget(String target)
	{
		if (!StringUtil.isDefined(target))
			throw new IllegalArgumentException("Target URL may not be null or empty.");
		// Avoid pushing the same target twice in a row
		if (getTargetStack().isEmpty() ||
			!getTargetStack().peek().equals(target) )
			getTargetStack().addFirst(target);
	}


	public AuthnRequest getProxiedRequest()
	{
		return m_proxiedRequest;
	}


	/**
	 * Returns the proxied request and clears it, so a second call returns null.
	 */
	public AuthnRequest removeProxiedRequest()
	{
		AuthnRequest request = m_proxiedRequest;
		m_proxiedRequest = null;
		return request;
	}


	public void setProxiedRequest(AuthnRequest request)
	{
		m_proxiedRequest = request;
	}


	/**
	 * Returns the request sent to the IDP and clears it through the setter.
	 */
	public AuthnRequest removeAuthnRequestToIDP()
	{
		AuthnRequest request = m_requestToIDP;
		setAuthnRequestToIDP(null);
		return request;
	}


	public AuthnRequest getAuthnRequestToIDP()
	{
		return m_requestToIDP;
	}


	public void setAuthnRequestToIDP(AuthnRequest request)
	{
		m_requestToIDP = request;
	}


	public boolean hasAuthnRequestToIDP()
	{
		return m_requestToIDP != null;
	}


	/**
	 * Returns the IDP response and clears it through the setter.
	 */
	public AuthnResponse removeAuthnResponse()
	{
		AuthnResponse response = m_responseFromIDP;
		setAuthnResponse(null);
		return response;
	}


	public void setAuthnResponse(AuthnResponse response)
	{
		m_responseFromIDP = response;
	}


	public AuthnResponse getAuthnResponse()
	{
		return m_responseFromIDP;
	}


	protected NameValuePairs getGeneralData()
	{
		return m_generalData;
	}


	/**
	 * A null value deletes every entry for the key, looping until remove finds none. A non-null
	 * value lazily creates the pair collection, while deleting from a session with no data does
	 * not create one.
	 */
	public void putGeneralData(String key, String value)
	{
		if (null == getGeneralData())
		{
			if (value == null)
				return;
			m_generalData = new NameValuePairs();
		}

		if( value == null )
			while (getGeneralData().remove(key) != null);
		else
			getGeneralData().add(new NameValuePair(key, value), true);
	}


	/**
	 * Returns null for an undefined key, when no data exists, or when the key has no entry.
	 */
	public String getGeneralData(String key)
	{
		if (!StringUtil.isDefined(key) || null == getGeneralData())
			return null;

		NameValuePair data = getGeneralData().get(key);
		if (null != data)
			return data.getValue();
		else
			return null;
	}


	/**
	 * Returns the value of the first entry removed, then drains any further entries with the same
	 * key so none remain.
	 */
	public String removeGeneralData(String key)
	{
		if (StringUtil.isDefined(key) && null != getGeneralData())
		{
			NameValuePair data = getGeneralData().remove(key);
			while (getGeneralData().remove(key) != null);
			if (null != data)
			{
				return data.getValue();
			}
		}
		return null;
	}

	protected JsonStringMap getContractParameters()
	{
		return m_contractParameters;
	}


	/**
	 * The map is created lazily with the configured type; flag entries from setClientSuppliedData
	 * and setContractParameterNotCritical share this map.
	 */
	public void putContractParameter(String paramName, String paramValue)
	{
		if (getContractParameters() == null)
			m_contractParameters = newJsonStringMap();
		getContractParameters().put(paramName, paramValue);
	}


	public String getContractParameter(String paramName)
	{
		return getContractParameters() != null ?
				getContractParameters().get(paramName) : null;
	}


	public String removeContractParameter(String paramName)
	{
		return getContractParameters() != null ?
				getContractParameters().remove(paramName) : null;
	}


	/**
	 * Also drops every ".nu" and ".nc" flag, since those live in the same map.
	 */
	public void clearContractParameters()
	{
		m_contractParameters = null;
	}


	// Suffixes of contract parameters that flag a parameter
	private static final String CLIENT_NONUNIQUE= ".nu";
	/**
	 * Flags are stored as companion contract parameters with the value "true". Example:
	 * setClientSuppliedData("email") stores "email.nu"="true", which is serialized and cleared
	 * with the other contract parameters.
	 */
	private static final String CONTRACT_NONCRIT= ".nc";

	public void setClientSuppliedData(String paramName)
	{
		putContractParameter(paramName + CLIENT_NONUNIQUE, Boolean.TRUE.toString());
	}

	public boolean isClientSuppliedData(String paramName)
	{
		// A missing flag parses as false, so a parameter counts as client supplied only after
		// setClientSuppliedData.
		return Boolean.parseBoolean(getContractParameter(paramName+CLIENT_NONUNIQUE));
	}

	/**
	 * True as soon as any name is flagged; a null or empty collection gives false.
	 */
	public boolean isClientSuppliedData(Collection<? extends String> paramNames)
	{
		if (!CollectionUtil.isEmpty(paramNames))
		{
			for (String clientSuppliedData: paramNames)
			{
				if (isClientSuppliedData(clientSuppliedData))
					return true;
			}
		}
		return false;
	}

	public void setContractParameterNotCritical(String paramName)
	{
		putContractParameter(paramName + CONTRACT_NONCRIT, Boolean.TRUE.toString());
	}

	public boolean isContractParameterCritical(String paramName)
	{
		// Critical by default: a missing ".nc" entry parses as false and is negated to true, so
		// only setContractParameterNotCritical makes a parameter non-critical.
		return !Boolean.parseBoolean(getContractParameter(paramName+CONTRACT_NONCRIT));
	}

	/**
	 * True if any listed parameter is critical; a null or empty collection gives false even though
	 * single names default to critical.
	 */
	public boolean isContractParameterCritical(Collection<? extends String> paramNames)
	{
		if (!CollectionUtil.isEmpty(paramNames))
		{
			for (String paramName: paramNames)
			{
				if (isContractParameterCritical(paramName))
					return true;
			}
		}
		return false;
	}


	protected JsonStringMap getSuppliedParameters()
	{
		return m_suppliedParameters;
	}


	/**
	 * Lazily creates the supplied map with the configured type, like putContractParameter.
	 */
	public void putSuppliedParameter(String paramName, String paramValue)
	{
		if (getSuppliedParameters() == null)
			m_suppliedParameters = newJsonStringMap();
		getSuppliedParameters().put(paramName, paramValue);
	}


	public String getSuppliedParameter(String paramName)
	{
		return getSuppliedParameters() != null ?
				getSuppliedParameters().get(paramName) : null;
	}


	public String removeSuppliedParameter(String paramName)
	{
		return getSuppliedParameters() != null ?
				getSuppliedParameters().remove(paramName) : null;
	}


	public void clearSuppliedParameters()
	{
		m_suppliedParameters = null;
	}


	/**
	 * Copies every supplied parameter onto the current thread's request context as an override. It
	 * does nothing without a context or parameters, and the parameters stay stored for later
	 * calls.
	 */
	public void applySuppliedParameters()
	{
		if (!CollectionUtil.isEmpty(getSuppliedParameters()))
		{
			OSPRequestContext httpInfo = OSPRequestContext.getThreadLocal();
			// Apply supplied parameters as override parameters of the current request, if any
			if (httpInfo != null)
			{
				for (Map.Entry<String, String> suppliedParam: getSuppliedParameters().entrySet())
				{
					httpInfo.setOverrideParameter(suppliedParam.getKey(), suppliedParam.getValue());
				}
			}
		}
	}


	/**
	 * Returns the live key set of the supplied map, or an empty list when no map exists.
	 */
	public Collection<? extends String> getSuppliedParameterNames()
	{
		return getSuppliedParameters() != null ?
			getSuppliedParameters().keySet() : Collections.<String>emptyList();
	}


	protected JsonStringMap getFulfilledContractParametersImpl()
	{
		return m_fulfilledContractParameters;
	}


	/**
	 * Read-only view of the stored map, or an empty map when none is stored.
	 */
	public Map<? extends String, ? extends String> getFulfilledContractParameters()
	{
		return getFulfilledContractParametersImpl() == null ?
			Collections.emptyMap() :
			Collections.unmodifiableMap(getFulfilledContractParametersImpl());
	}


	/**
	 * Null or empty input clears the field. Any other input is copied into a fresh map of the
	 * configured type, so later caller changes do not reach it.
	 */
	public void setFulfilledContractParameters(Map<? extends String, ? extends String> parameters)
	{
		if (CollectionUtil.isEmpty(parameters))
			m_fulfilledContractParameters = null;
		else
		{
			m_fulfilledContractParameters = newJsonStringMap();
			m_fulfilledContractParameters.putAll(parameters);
		}
	}


	/**
	 * Silently ignores a null field or an undefined value or label.
	 */
	public void putCustomAuditField(HasAuditCustomField.CustomAuditField field, String value, String label)
	{
		if (field != null && StringUtil.isDefined(value) && StringUtil.isDefined(label))
			putCustomAuditField(new CustomAuditFieldValue(field, value, label));
	}


	/**
	 * The TreeSet orders and compares entries by field ordinal only, so a second value for an
	 * already present field is rejected and the first is kept.
	 */
	public void putCustomAuditField(CustomAuditFieldValue customField)
	{
		if (customField != null)
		{
			if (m_customAuditFields == null)
				m_customAuditFields = new TreeSet<>();
			m_customAuditFields.add(customField);
		}
	}


	/**
	 * Returns a read-only view of the sorted set, or an empty list before any field is added.
	 */
	public Collection<? extends CustomAuditFieldValue> getCustomAuditFields()
	{
		if (m_customAuditFields != null)
			return Collections.unmodifiableCollection(m_customAuditFields);
		else
			return Collections.emptyList();
	}


	/**
	 * Kept only in this HashMap; neither XML writer emits it, so it does not survive
	 * serialization.
	 */
	public void putTransientData(String key, Object value)
	{
		if (null == m_transientData)
			m_transientData = new HashMap<>();
		m_transientData.put(key, value);
	}


	/**
	 * Returns null when the key is absent or its value is not assignable to clazz. T is not tied
	 * to clazz, so the caller must request a compatible type or get a ClassCastException at the
	 * use site.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getTransientData(String key, Class<?> clazz)
	{
		Object obj = null;
		if (m_transientData != null)
		{
			obj = m_transientData.get(key);
			if (obj != null && !clazz.isAssignableFrom(obj.getClass()))
				obj = null;
		}
		return (T) obj;
	}


	/**
	 * Removes the entry whatever its type; a value of the wrong type is still removed, and null is
	 * returned.
	 */
	public <T> T removeTransientData(String key, Class<?> clazz)
	{
		Object value = null;
		if (m_transientData != null)
		{
			value = m_transientData.remove(key);
			if (value != null && !clazz.isAssignableFrom(value.getClass()))
				value = null;
		}

		@SuppressWarnings("unchecked")
		final T typedValue = (T)value;
		return typedValue;
	}


	protected ProtocolEntityAtom getAuthEntityAtom()
	{
		return m_authEntityId;
	}


	public String getAuthEntityProtocolId()
	{
		return getAuthEntityAtom() != null ?
			getAuthEntityAtom().getProtocolId() : null;
	}


	public String getAuthEntityId()
	{
		return getAuthEntityAtom() != null ?
			getAuthEntityAtom().getEntityId() : null;
	}


	/**
	 * Returns null without an atom and throws IllegalStateException when the protocol descriptor
	 * is unknown. Otherwise it tries the localized resource, then the resource's display name,
	 * then "descriptorId:entityId", e.g. "p1:e9".
	 */
	public String getAuthEntityName(NIDPAuthenticationService service, Locale locale)
	{
		String name = null;
		if (getAuthEntityAtom() != null)
		{
			final ProtocolDescriptor descriptor = service.getDescriptor(
				getAuthEntityProtocolId());
			if (descriptor == null)
				throw new IllegalStateException("Protocol \"" + getAuthEntityProtocolId() + "\" not found.");
			final HasL10NName resource = descriptor.getEntityL10NNameSupplier(getAuthEntityId());
			if (resource != null && StringUtil.isDefined(resource.getNameResourceId()))
			{
				name = ResourceManager.getInstance().getString(service, resource.getNameResourceId(), locale);
				if (name == null)
					name = resource.getDisplayName();
			}
			if (name == null)
				name = descriptor.getId() + ":" + getAuthEntityId();
		}
		return name;
	}


	/**
	 * Clears the atom first, so undefined ids or a failed lookup leave it null; lookup failures
	 * are logged, not thrown.
	 */
	public void setAuthEntityId(NIDPAuthenticationService service, String protocolId, String entityId)
	{
		m_authEntityId = null;
		if (StringUtil.isDefined(protocolId) && StringUtil.isDefined(entityId))
		{
			try
			{
				m_authEntityId = ProtocolEntityAtom.getAtom(service,
					protocolId, entityId);
			}
			catch (Throwable e)
			{
				StackUtil.logThrowable("Error setting entity identifier in session data.", e, service.getLogging());
			}
		}
	}


	/**
	 * Both writers skip output when this is true. Custom audit fields, transient data, the
	 * contract URI and the times are not consulted, so a session holding only audit fields writes
	 * nothing.
	 */
	@Override
	public boolean isEmpty()
	{
		return CollectionUtil.isEmpty(m_authMethods) &&
			m_requestToIDP == null &&
			m_proxiedRequest == null &&
			m_responseFromIDP == null &&
			CollectionUtil.isEmpty(m_targetStack) &&
			(getGeneralData() == null || getGeneralData().isEmpty()) &&
			m_authFailureReason == null &&
			CollectionUtil.isEmpty(getContractParameters()) &&
			CollectionUtil.isEmpty(getSuppliedParameters()) &&
			CollectionUtil.isEmpty(getFulfilledContractParametersImpl()) &&
			getContractExecution() == null &&
			getAuthEntityAtom() == null;
	}


	/**
	 * Writes nothing when empty; any exception is logged and the partly written SD element is
	 * removed.
	 */
	public void toXML(Element root, Properties securityProperties)
	{
		// parent remembers the caller's element so the catch block can detach the new session
		// element after root has been reassigned to it.
		final Element parent = root;
		try
		{
			// Only create root element if we have data
			if (isEmpty())
				return;

			// Basic information
			root = XMLUtil.appendChildNS(root, Namespace.NULL, TAG_NAME);
			XMLUtil.setAttributeNS(root, Namespace.NULL, ATTR_ID, getId());
			XMLUtil.setAttributeNS(root, Namespace.NULL, ATTR_CREATE_TIME, getCreateTime());
			// Passes createTime + lifetime alongside the expiration, the same value the legacy
			// reader computes when "ex" is missing or too early.
			XMLUtil.setAttributeNS(root, Namespace.NULL, ATTR_EXPIRATION, getExpiration(),
				getCreateTime() + getLifetime());
			// Auth methods
			AuthContextMethod.toXml(root, Namespace.NULL, ATTR_AUTH_METHODS, getAuthMethods());

			// Target stack
			if (StringUtil.isDefined(peekTarget()))
			{
				XMLUtil.setAttributeNS(root, Namespace.NULL, ATTR_TARGET, peekTarget());
				// History o' crumbs
				if (getTargetStack().size() > 1)
				{
					Iterator<String> iter = getTargetStack().iterator();
					// Skip first, it was rolled into attribute above
					iter.next();
					while (iter.hasNext())
						XMLUtil.setNS(root, Namespace.NULL, TAG_TARGET, iter.next());
				}
			}

			// Record authentication request
			if (getAuthnRequestToIDP() != null)
				new AuthnRequestEnvelope(getAuthnRequestToIDP(), false).append(root);
			if (getProxiedRequest() != null)
				new AuthnRequestEnvelope(getProxiedRequest(), true).append(root);
			// Record authN response
			if (null != m_responseFromIDP)
			{
				// Stores the response's serialization bundle as text plus its class name, the two
				// inputs the reflective rebuild requires.
				Element responseElem = XMLUtil.appendChildNS(root, Namespace.NULL, TAG_NAME_AUTHN_RESPONSE);
				XMLUtil.setText(responseElem, m_responseFromIDP.getSerializationBundle());
				XMLUtil.setAttributeNS(responseElem, Namespace.NULL,
						LEGACY_JAVACLASS_ATTRIBUTE, m_responseFromIDP.getClass().getName());
			}
			// Write general data
			if(null != getGeneralData())
				getGeneralData().toXML(root);
			// Write contract parameters (if any)
			if (!CollectionUtil.isEmpty(getContractParameters()))
				XMLUtil.setNS(root, Namespace.NULL, TAG_CONTRACT_PARAMETERS, JSONUtils.toString(getContractParameters(), false));
			// Write supplied parameters (if any)
			if (!CollectionUtil.isEmpty(getSuppliedParameters()))
				XMLUtil.setNS(root, Namespace.NULL, TAG_SUPPLIED_PARAMETERS, JSONUtils.toString(getSuppliedParameters(), false));
			// Write fulfilled contract parameters (if any)
			if (!CollectionUtil.isEmpty(getFulfilledContractParametersImpl()))
				XMLUtil.setNS(root, Namespace.NULL, TAG_FULFILLED_CONTRACT_PARAMETERS, JSONUtils.toString(getFulfilledContractParametersImpl(), false));
			// Save current contract executor
			if (null != getContractExecution())
			{
				// Writes the legacy contract id attribute, then lets the contract serialize itself
				// under the same session element.
				String contractId = getContractExecution().getContractID();
				if (null != contractId)
					XMLUtil.setAttributeNS(root, Namespace.NULL, LEGACY_ATTR_CONTRACT_ID, contractId);
				getContractExecution().toXML(root, securityProperties);
			}
			// Auth failure reason
			if (getAuthFailureReason() != null)
				XMLUtil.setAttributeNS(root, Namespace.NULL, ATTR_AUTH_FAILURE_REASON, getAuthFailureReason());
			// Auth entity atom
			if (getAuthEntityAtom() != null)
				XMLUtil.setAttributeNS(root, Namespace.NULL, ATTR_AUTH_ENTITY_ATOM, getAuthEntityAtom().toXML());
			// Custom audit fields
			if (!CollectionUtil.isEmpty(getCustomAuditFields()))
			{
				final Element customFieldsElem = XmlConciseUtil.appendChildNS(root, Namespace.NULL, TAG_CUSTOM_AUDIT_FIELDS);
				for (CustomAuditFieldValue customField: getCustomAuditFields())
					customField.toXmlConcise(customFieldsElem);
			}
		}
		catch(Exception e)
		{
			// Every exception is logged rather than thrown, and the session element is removed
			// only if it had been created, leaving the caller's tree unchanged.
			if (root != parent)
				parent.removeChild(root);
			StackUtil.logThrowable("Error writing session data to XML.", e, m_service.getLogging());
		}
	}


	/**
	 * Returns null when empty; a serialization failure removes the partial child from root and
	 * is thrown to the caller.
	 */
	@Override
	public Element toXmlConcise(Element root) throws CoreException, XmlTransformException
	{
		// Same layout as toXML, but through the concise helpers, the "jc" and "ci" attribute names
		// and concise serialization of nested objects.
		final Element parent = root;
		try
		{
			// Only create root element if we have data
			if (isEmpty())
				return null;

			// Basic information
			root = XmlConciseUtil.appendChildNS(root, Namespace.NULL, TAG_NAME);
			XMLUtil.setAttributeNS(root, Namespace.NULL, ATTR_ID, getId());
			// Creation time is written with 0L as the extra argument, whereas the expiration is
			// given the creation time and the default expiry that the concise reader also uses.
			XmlConciseUtil.setTimeAttributeNS(root, Namespace.NULL, ATTR_CREATE_TIME, getCreateTime(), 0L);
			XmlConciseUtil.setTimeAttributeNS(root, Namespace.NULL, ATTR_EXPIRATION, getExpiration(),
					getCreateTime(),
					getCreateTime() + getLifetime());
			// Auth methods
			AuthContextMethod.toXml(root, Namespace.NULL, ATTR_AUTH_METHODS, getAuthMethods());

			// Target stack
			if (StringUtil.isDefined(peekTarget()))
			{
				XmlConciseUtil.setUriAttributeNS(root, Namespace.NULL, ATTR_TARGET, peekTarget());
				// History o' crumbs
				if (getTargetStack().size() > 1)
				{
					Iterator<String> iter = getTargetStack().iterator();
					// Skip first, it was rolled into attribute above
					iter.next();
					while (iter.hasNext())
						XmlConciseUtil.setUriNS(root, Namespace.NULL, TAG_TARGET, iter.next());
				}
			}

			// Record authentication request
			if (getAuthnRequestToIDP() != null)
				new AuthnRequestEnvelope(getAuthnRequestToIDP(), false).toXmlConcise(root);
			if (getProxiedRequest() != null)
				new AuthnRequestEnvelope(getProxiedRequest(), true).toXmlConcise(root);
			// Record authN response
			if (null != m_responseFromIDP)
			{
				Element responseElem = XmlConciseUtil.appendChildNS(root, Namespace.NULL, TAG_NAME_AUTHN_RESPONSE);
				XmlConciseUtil.setText(responseElem, m_responseFromIDP.getSerializationBundle());
				XmlConciseUtil.setAttributeNS(responseElem, Namespace.NULL,
						ATTR_JAVA_CLASS, m_responseFromIDP.getClass().getName());
			}
			// Write general data
			if(null != getGeneralData())
				getGeneralData().toXmlConcise(root);
			// Write contract parameters (if any)
			if (!CollectionUtil.isEmpty(getContractParameters()))
				XmlConciseUtil.setNS(root, Namespace.NULL, TAG_CONTRACT_PARAMETERS, JSONUtils.toString(getContractParameters(), false));
			// Write supplied parameters (if any)
			if (!CollectionUtil.isEmpty(getSuppliedParameters()))
				XmlConciseUtil.setNS(root, Namespace.NULL, TAG_SUPPLIED_PARAMETERS, JSONUtils.toString(getSuppliedParameters(), false));
			// Write fulfilled contract parameters (if any)
			if (!CollectionUtil.isEmpty(getFulfilledContractParametersImpl()))
				XmlConciseUtil.setNS(root, Namespace.NULL, TAG_FULFILLED_CONTRACT_PARAMETERS, JSONUtils.toString(getFulfilledContractParametersImpl(), false));
			// Save current contract executor
			if (null != getContractExecution())
			{
				String contractId = getContractExecution().getContractID();
				if (null != contractId)
					XmlConciseUtil.setAttributeNS(root, Namespace.NULL, ATTR_CONTRACT_ID, contractId);
				getContractExecution().toXmlConcise(root);
			}
			// Auth failure reason
			if (getAuthFailureReason() != null)
				XmlConciseUtil.setAttributeNS(root, Namespace.NULL, ATTR_AUTH_FAILURE_REASON, (XMLEnum) getAuthFailureReason());
			// Auth entity atom
			if (getAuthEntityAtom() != null)
				XmlConciseUtil.setAttributeNS(root, Namespace.NULL, ATTR_AUTH_ENTITY_ATOM, getAuthEntityAtom().toXML());
			// Custom audit fields
			if (!CollectionUtil.isEmpty(getCustomAuditFields()))
			{
				final Element customFieldsElem = XmlConciseUtil.appendChildNS(root, Namespace.NULL, TAG_CUSTOM_AUDIT_FIELDS);
				for (CustomAuditFieldValue customField: getCustomAuditFields())
					customField.toXmlConcise(customFieldsElem);
			}
			return root;
		}
		catch(Exception e)
		{
			// Unlike toXML, failures reach the caller. Declared CoreException,
			// XmlTransformException and runtime exceptions are rethrown unchanged, and anything
			// else is wrapped in IllegalStateException.
			if (root != parent)
				parent.removeChild(root);
			if (e instanceof CoreException)
				throw (CoreException) e;
			if (e instanceof XmlTransformException)
				throw (XmlTransformException) e;
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new IllegalStateException("Error writing session data to concise XML.", e);
		}
	}


	/**
	 * Builds one session per "SD" child of root using the concise constructor. No children gives
	 * an empty list, and a failure in any session stops the whole call with the exception.
	 */
	public static Collection<? extends NIDPSessionData> fromXmlConciseMultiple(NIDPAuthenticationService service, Element root)
		throws CoreException
	{
		Collection<Element> elems = XmlConciseUtil.getChildElementsNS(
				root, Namespace.NULL, TAG_NAME);
		if (CollectionUtil.isEmpty(elems))
			return Collections.emptyList();

		Collection<NIDPSessionData> sessiondata = new ArrayList<>(elems.size());
		for (Element elem: elems)
		{
			sessiondata.add(new NIDPSessionData(service, elem, true));
		}
		return sessiondata;
	}


	@Override
	public StringBuilder buildString(StringBuilder sb, int fmtLevel)
	{
		super.buildString(sb, fmtLevel);
		final long now = System.currentTimeMillis();
		StringUtil.toStringInstantWithElapsed(sb, "Create time", m_createTime, now - m_createTime, fmtLevel+1);
		if (!getTargetStack().isEmpty())
		{
			StringUtil.label(sb, "Target stack", fmtLevel+1);
			int idx = 0;
			for (String target: getTargetStack())
				StringUtil.toString(sb, Integer.toString(idx++), target, fmtLevel+2);
		}
		// General data is cast to HasBuildString before formatting, and a null value is passed
		// straight to StringUtil.toString.
		StringUtil.toString(sb, (HasBuildString) getGeneralData(), fmtLevel+1);
		if (!CollectionUtil.isEmpty(getContractParameters()))
		{
			StringUtil.label(sb, "Contract parameters", fmtLevel+1);
			StringUtil.toString(sb, getContractParameters(), fmtLevel+2);
		}
		if (!CollectionUtil.isEmpty(getFulfilledContractParametersImpl()))
		{
			StringUtil.label(sb, "Fulfilled contract parameters", fmtLevel+1);
			StringUtil.toString(sb, getFulfilledContractParametersImpl(), fmtLevel+2);
		}
		StringUtil.toString(sb, getProxiedRequest(), fmtLevel+1);
		StringUtil.toString(sb, getAuthnRequestToIDP(), fmtLevel+1);
		StringUtil.toStringAbbreviated(sb, "Response from IDP", getAuthnResponse(), fmtLevel+1);
		StringUtil.toString(sb, getContractExecution(), fmtLevel+1);
		StringUtil.toString(sb, "Authentication methods", AuthContextMethod.toSingleString(getAuthMethods()), fmtLevel+1);
		StringUtil.toString(sb, "Failure reason", getAuthFailureReason(), fmtLevel+1);
		StringUtil.toString(sb, getAuthEntityAtom(), fmtLevel+1);
		if (!CollectionUtil.isEmpty(getCustomAuditFields()))
		{
			StringUtil.label(sb, "Custom audit fields", fmtLevel + 1);
			for (CustomAuditFieldValue customField: getCustomAuditFields())
				StringUtil.toString(sb, customField.getField().toXml(),
					customField.getLoggableName(), fmtLevel + 2);
		}
		return sb;
	}


	/**
	 * Value of one custom audit field plus its display label; instances are ordered and compared
	 * by field alone.
	 */
	public static class CustomAuditFieldValue
		implements HasBuildString, Comparable<CustomAuditFieldValue>, HasToXmlConcise,
			HasLoggableName
	{
		private final HasAuditCustomField.CustomAuditField m_field;
		private final String m_value;
		private final String m_label;
		private static final String TAG_NAME = "f";
		private static final String ATTR_FIELD = "f";
		private static final String ATTR_VALUE = "v";
		private static final String ATTR_LABEL = "l";

		public CustomAuditFieldValue(HasAuditCustomField.CustomAuditField field, String value, String label)
		{
			m_field = field;
			m_value = value;
			m_label = label;
		}

		@Override
		public int compareTo(CustomAuditFieldValue obj)
		{
			// Difference of ordinals, so two values with the same field compare as equal whatever
			// their value or label.
			return getField().ordinal() - obj.getField().ordinal();
		}

		public HasAuditCustomField.CustomAuditField getField()
		{
			return m_field;
		}

		public String getValue()
		{
			return m_value;
		}

		public String getLabel()
		{
			return m_label;
		}

		@Override
		public String getLoggableName()
		{
			// Produces "label=value"; for example, label "Dept" and value "42" give "Dept=42".
			final StringBuilder sb = new StringBuilder();
			sb.append(getLabel()).append('=').append(getValue());
			return sb.toString();
		}

		@Override
		public StringBuilder buildString(StringBuilder sb, int fmtLevel)
		{
			StringUtil.toStringSimpleClass(sb, this, fmtLevel);
			StringUtil.toString(sb, "Field", getField().toXml(), fmtLevel+1);
			StringUtil.toString(sb, "Value", getValue(), fmtLevel+1);
			StringUtil.toString(sb, "Label", getLabel(), fmtLevel+1);
			return sb;
		}

		@Override
		public final String toString()
		{
			return buildString(new StringBuilder(), 0).toString();
		}

		@Override
		public Element toXmlConcise(Element root) throws CoreException, XmlTransformException
		{
			final Element elem = XMLUtil.appendChildNS(root, Namespace.NULL, TAG_NAME);
			// CUSTOM_1 is passed as the extra argument, the same default the reader below uses
			// when the "f" attribute is missing.
			XmlConciseUtil.setAttributeNS(elem, Namespace.NULL, ATTR_FIELD, getField(),
				HasAuditCustomField.CustomAuditField.CUSTOM_1);
			XmlConciseUtil.setAttributeNS(elem, Namespace.NULL, ATTR_VALUE, getValue());
			XmlConciseUtil.setAttributeNS(elem, Namespace.NULL, ATTR_LABEL, getLabel());
			return elem;
		}

		/**
		 * Reads every "f" child of the container; a missing field attribute falls back to
		 * CUSTOM_1, and value or label may come back null.
		 */
		public static Collection<? extends CustomAuditFieldValue> fromXmlConciseMultiple(Element root)
		{
			final Collection<Element> children = XMLUtil.getChildElementsNS(root, Namespace.NULL, TAG_NAME);
			if (!CollectionUtil.isEmpty(children))
			{
				final Collection<CustomAuditFieldValue> customFields = new ArrayList<>(children.size());
				for (Element child: children)
				{
					final HasAuditCustomField.CustomAuditField field =
						XmlConciseUtil.getAttributeNS(child, Namespace.NULL,
							ATTR_FIELD, HasAuditCustomField.CustomAuditField.CUSTOM_1);
					final String value = XmlConciseUtil.getAttributeNS(child, Namespace.NULL, ATTR_VALUE);
					final String label = XmlConciseUtil.getAttributeNS(child, Namespace.NULL, ATTR_LABEL);
					customFields.add(new CustomAuditFieldValue(field, value, label));
				}
				return customFields;
			}
			else
				return Collections.emptyList();
		}
	}
}
