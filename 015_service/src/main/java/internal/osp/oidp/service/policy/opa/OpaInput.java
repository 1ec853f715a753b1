package internal.osp.oidp.service.policy.opa;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.oauth2.oic.claims.OpenIdConnectClaimDefinition;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapping;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.oauth2.oic.AmrValue;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthentication;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Open Policy Agent input.
 */
public class OpaInput implements HasToJson
{
	private static final String KEY_INPUT = "input";
	private static final String KEY_USER = "user";
	private static final String KEY_REQUEST = "request";
	private static final String KEY_AUTH = "auth";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_METHOD = "method";
	private static final String KEY_SERVER = "server";
	private static final String KEY_CLIENT = "client";
	private static final String KEY_HOSTNAME = "hostname";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_PORT = "port";
	private static final String KEY_PATH = "path";
	private static final String KEY_HEADERS = "headers";

	/**
	 * Each section is sent only if something was put into it; see toJson.
	 */
	private final ObjectValue m_user = new ObjectValue();

	private final ObjectValue m_request = new ObjectValue();
	
	private final ObjectValue m_auth = new ObjectValue();

	/**
	 * Sets the user data.
	 *
	 * @param principal The principal representing the user.
	 * @param service The authentication service managing the user's login session.
	 * @param session The authentication session of the user.
	 * @param attributeMapping User attribute name mapping configuration.
	 * @param builder A logger.
	 * @param indentLevel Indent level of the log messages.
	 */
	public void setUser(
		NIDPPrincipal principal,
		NIDPAuthenticationService service,
		NIDPSession session,
		CFGOAuth2AttributeMapping attributeMapping,
		LogMessageBuilder builder,
		int indentLevel
	)
	{
		// The username is always added, even when no attribute mapping is configured.
		m_user.putValue(KEY_USERNAME, principal.getUserName());
		if (attributeMapping != null && !attributeMapping.isEmpty())
		{
			// Attributes are requested by their local names and then renamed to the client
			// attribute name from the mapping. A name with no mapping entry is sent under its
			// local name.
			Map<String,AttributeSourceValue> localNameAttrSourceMap = new AttributeManager(service).getAttributes(session,
				principal, attributeMapping.getAllLocalNames(), builder, indentLevel);
			for (Map.Entry<String,AttributeSourceValue> localNameMap : localNameAttrSourceMap.entrySet())
			{
				String outputName = localNameMap.getKey();
				CFGOAuth2AttributeMapEntry mapping = attributeMapping.getByLocalName(localNameMap.getKey());
				if (mapping != null)
					outputName = mapping.getClientAttrName();
				AttributeSourceValue value = localNameMap.getValue();
				// A multi-valued attribute adds one entry per item under the same key, which
				// serializes as a JSON array.
				for (String anItem : value.getDataItemValues())
					m_user.putValue(outputName, anItem);
			}
		}
	}
	
	/**
	 * Sets the audience value.
	 * 
	 * @param audience The target audience of the request.
	 */
	public void setAudience(
		Collection<? extends String> audience
	)
	{
		// A null or empty audience leaves the user section without an audience claim.
		if (!CollectionUtil.isEmpty(audience))
			m_user.putValue(JWTClaimDefinition.AUDIENCE.getClaimName(), JWTClaimDefinition.AUDIENCE.newValue(audience));
	}
	
	/**
	 * Sets the user's token.
	 * 
	 * @param token The encoded token string
	 */
	public void setUserToken(String token)
	{
		m_user.putValue(KEY_TOKEN, token);
	}

	/**
	 * Sets the request data.
	 *
	 * @param request The request data.
	 */
	public void setRequest(
		HttpServletRequest request
	)
	{
		m_request.putValue(KEY_METHOD, request.getMethod());

		ObjectValue server = new ObjectValue();
		server.putValue(KEY_HOSTNAME, request.getServerName());
		// Ports are stored as numbers, not strings, so they serialize as JSON numbers.
		server.putValue(KEY_PORT, request.getServerPort());
		m_request.putValue(KEY_SERVER, server);

		ObjectValue client = new ObjectValue();
		client.putValue(KEY_HOSTNAME, request.getRemoteHost());
		client.putValue(KEY_ADDRESS, request.getRemoteAddr());
		client.putValue(KEY_PORT, request.getRemotePort());
		m_request.putValue(KEY_CLIENT, client);

		m_request.putValue(KEY_PATH, request.getRequestURI());

		ObjectValue headers = new ObjectValue();
		// Repeated headers with the same name collect under one key and serialize as an array. A
		// single value serializes as a plain string.
		for (String name : Collections.list(request.getHeaderNames()))
			for (String value : Collections.list(request.getHeaders(name)))
				headers.putValue(name, value);
		m_request.putValue(KEY_HEADERS, headers);
	}

	/**
	 * Sets the auth data.
	 *
	 * @param service The authentication service managing the user's login session.
	 * @param session The authentication session of the user.
	 */
	public void setAuth(
		NIDPAuthenticationService service,
		NIDPSession session
	)
	{
		// Add the session issue time as the 'iat' claim.  This is the standard JWT claim.
		JWTClaim<Long> issueTime = new JWTClaim<>(JWTClaimDefinition.ISSUED_AT, session.getCreatedTime());
		// Times are converted through JWTClaim so they use the JWT claim value form rather than
		// the session's raw values.
		m_auth.putValue(JWTClaimDefinition.ISSUED_AT.getClaimName(), issueTime.getJWValue());

		// Add authentication time as the 'auth_time' claim.
		JWTClaim<Long> authTime = new JWTClaim<>(OpenIdConnectClaimDefinition.AUTH_TIME, session.getAuthenticatedTime());
		m_auth.putValue(OpenIdConnectClaimDefinition.AUTH_TIME.getClaimName(), authTime.getJWValue());

		// Add expire time as the 'exp' claim.  This is the standard JWT claim.
		// It is the last use of the session plus the session timeout, capped at the authentication time plus the
		// maximum session age.
		long expirationTime = session.getLastUsedTime() + service.getDefaultSessionTimeout();
		if (expirationTime > (session.getAuthenticatedTime() + service.getDefaultSessionMaxAge()))
			expirationTime = session.getAuthenticatedTime() + service.getDefaultSessionMaxAge();
		
		JWTClaim<Long> expTime = new JWTClaim<>(JWTClaimDefinition.EXPIRATION_TIME, expirationTime);
		m_auth.putValue(OpenIdConnectClaimDefinition.EXPIRATION_TIME.getClaimName(), expTime.getJWValue());

		// Add the amr claims
		Collection<? extends String> amrTypes = getAuthTypes(session);
		if (!CollectionUtil.isEmpty(amrTypes))
			m_auth.putValue(OpenIdConnectClaimDefinition.AMR.getClaimName(), OpenIdConnectClaimDefinition.AMR.newValue(amrTypes));
	}

	/**
	 * Returns the authentication types used in the session.
	 * 
	 * @param session The authentication session of the user.
	 * @return The authentication types.
	 */
	protected Collection<? extends String> getAuthTypes(
		NIDPSession session
	)
	{
		// With no consumed authentications, the amr claim is left out entirely.
		if (session.getConsumedAuthentications() == null)
			return Collections.emptyList();
		
		// Get the auth class types for all consumed authentications
		Collection<AuthClassType> types = new LinkedHashSet<>();
		
		for (NIDPAuthentication auth : session.getConsumedAuthentications().getAll(true))
			for (NIDPAuthnContext context :  auth.getAuthnContexts())
				for (AuthContextMethod method : context.getAuthMethods())
					types.add(method.getType());
		
		if (CollectionUtil.isEmpty(types))
			return Collections.emptyList();
		
		// Map auth class types to AMR types.
		Collection<String> amrTypes = new ArrayList<>(types.size());
		for (AuthClassType type : types)
		{
			AmrValue translatedType = AmrValue.UNKNOWN.fromAuthClassType(type);
			// Types with no AMR mapping are dropped from the list but still count toward the
			// multi-factor test below.
			if (translatedType != AmrValue.UNKNOWN)
				amrTypes.add(translatedType.toXml());
		}
		
		// More than one authentication type counts as multi-factor.
		if (types.size() > 1)
			amrTypes.add(AmrValue.MULTI_FACTOR.toXml());
		
		return amrTypes;
	}
	
	/** {@inheritDoc} */
	@Override
	public void toJson(
		JSONHandler handler
	)
		throws IOException
	{
		// The output shape is {"input":{"user":...,"request":...,"auth":...}}, with empty sections
		// left out.
		handler.startObject();

		handler.name(KEY_INPUT);
		handler.startObject();
		if (!m_user.isEmpty())
		{
			handler.name(KEY_USER);
			m_user.toJson(handler);
		}
		if (!m_request.isEmpty())
		{
			handler.name(KEY_REQUEST);
			m_request.toJson(handler);
		}
		if (!m_auth.isEmpty())
		{
			handler.name(KEY_AUTH);
			m_auth.toJson(handler);
		}
		handler.endObject();

		handler.endObject();
	}

	/**
	 * Interface for JSON elements with a value.
	 *
	 * @param <T> The type of value.
	 */
	private static abstract class Value<T> implements HasToJson
	{
		private final T m_value;

		/**
		 * Creates a new {@code Value}.
		 *
		 * @param value The value.
		 */
		protected Value(
			T value
		)
		{
			m_value = value;
		}

		/**
		 * Gets the value.
		 *
		 * @return The value.
		 */
		public T getValue()
		{
			return m_value;
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * String {@code Value}.
	 */
	private static class StringValue extends Value<String>
	{
		/**
		 * Creates a new {@code StringValue}.
		 *
		 * @param value The value.
		 */
		StringValue(
			String value
		)
		{
			super(value);
		}

		/** {@inheritDoc} */
		@Override
		public void toJson(
			JSONHandler handler
		)
			throws IOException
		{
			// A null or empty string writes an empty string. Since the name is written before the
			// value, a value always follows.
			handler.stringValue(StringUtil.isDefined(getValue()) ? getValue() : "");
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Boolean {@code Value}.
	 */
	private static class BooleanValue extends Value<Boolean>
	{
		/**
		 * Creates a new {@code BooleanValue}.
		 *
		 * @param value The value.
		 */
		BooleanValue(
			Boolean value
		)
		{
			super(value);
		}

		/** {@inheritDoc} */
		@Override
		public void toJson(
			JSONHandler handler
		)
			throws IOException
		{
			if (getValue() != null)
				handler.booleanValue(getValue());
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Number {@code Value}.
	 */
	private static class NumberValue extends Value<Number>
	{
		/**
		 * Creates a new {@code NumberValue}.
		 *
		 * @param value The value.
		 */
		NumberValue(
			int value
		)
		{
			this(Integer.valueOf(value));
		}

		/**
		 * Creates a new {@code NumberValue}.
		 *
		 * @param value The value.
		 */
		NumberValue(
			long value
		)
		{
			this(Long.valueOf(value));
		}

		/**
		 * Creates a new {@code NumberValue}.
		 *
		 * @param value The value.
		 */
		NumberValue(
			Number value
		)
		{
			super(value);
		}

		/** {@inheritDoc} */
		@Override
		public void toJson(
			JSONHandler handler
		)
			throws IOException
		{
			if (getValue() != null)
				handler.numberValue(getValue().toString());
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Object {@code Value}.
	 */
	private static class ObjectValue implements HasToJson
	{
		/**
		 * Insertion order is kept, so keys serialize in the order they were first put.
		 */
		private final Map<String, Collection<HasToJson>> m_keysToValues = new LinkedHashMap<>();

		/**
		 * Indicates if a value has not been added.
		 *
		 * @return True if empty, false if not.
		 */
		public boolean isEmpty()
		{
			return m_keysToValues.isEmpty();
		}

		/**
		 * Stores an individual value.
		 *
		 * @param key The key.
		 * @param value The value.
		 */
		public void putValue(
			String key,
			String value
		)
		{
			putValue(key, new StringValue(value));
		}

		/**
		 * Stores an individual value.
		 *
		 * @param key The key.
		 * @param value The value.
		 */
		public void putValue(
			String key,
			int value
		)
		{
			putValue(key, new NumberValue(value));
		}

		/**
		 * Stores an individual value.
		 *
		 * @param key The key.
		 * @param value The value.
		 */
		public void putValue(
			String key,
			long value
		)
		{
			putValue(key, new NumberValue(value));
		}

		/**
		 * Stores an individual value.
		 *
		 * @param key The key.
		 * @param value The value.
		 */
		public void putValue(
			String key,
			boolean value
		)
		{
			putValue(key, new BooleanValue(Boolean.valueOf(value)));
		}

		/**
		 * Stores a value.
		 *
		 * @param key The key.
		 * @param value The value.
		 */
		public void putValue(
			String key,
			HasToJson value
		)
		{
			// Putting an existing key appends rather than replaces, so a key put twice becomes an
			// array.
			Collection<HasToJson> values = m_keysToValues.get(key);
			if (values == null)
			{
				values = new ArrayList<>();
				m_keysToValues.put(key, values);
			}
			values.add(value);
		}

		/** {@inheritDoc} */
		@Override
		public void toJson(
			JSONHandler handler
		)
			throws IOException
		{
			handler.startObject();

			for (Map.Entry<String, Collection<HasToJson>> kvp : m_keysToValues.entrySet())
			{
				if (!CollectionUtil.isEmpty(kvp.getValue()))
				{
					handler.name(kvp.getKey());
					// A key with one value is written as a scalar and a key with several as an
					// array, so consumers must accept either form.
					if (kvp.getValue().size() == 1)
						CollectionUtil.getFirst(kvp.getValue()).toJson(handler);
					else
					{
						handler.startArray();
						for (HasToJson aValue : kvp.getValue())
							aValue.toJson(handler);
						handler.endArray();
					}
				}
			}

			handler.endObject();
		}
	}
}
