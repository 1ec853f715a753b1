/*
 * Collects user attributes, request details and session authentication data for a principal and
 * writes them as the JSON evaluation request for the authorization service. Callers fill three
 * ObjectValue maps through setUser, addUserAttribute, setAudience, setRequest and setAuth, then
 * call toJson. Each map appends values under repeated keys and writes a key with one value as a
 * plain value and a key with several as an array. The shape of an entry therefore depends on how
 * many values it received. setUser also sets the tenant id from a mapped tenantname attribute.
 * toJson omits the whole input section when all three maps are empty.
 */
package internal.osp.oidp.service.policy.authzsvc;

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
 * The JSON document to evaluate by the Authorization Service.
 *
 */
public class AuthzSvcInput implements HasToJson
{
    private static final String KEY_INPUT = "input";
    private static final String KEY_REQUEST = "request";

    private static final String KEY_AUTH = "auth";
    private static final String KEY_USERNAME = "username";

    private static final String KEY_TOKEN = "token";

    private static final String KEY_TENANTID = "tenantId";
    private static final String KEY_CLIENTOBJECTIDS = "clientObjectIds";
    private static final String KEY_USER = "user";
    private static final String KEY_ATTRIBUTES = "attributes";
    private static final String KEY_VERSION = "version";
    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_METHOD = "method";
    private static final String KEY_SERVER = "server";
    private static final String KEY_CLIENT = "client";
    private static final String KEY_HOSTNAME = "hostname";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PORT = "port";
    private static final String KEY_PATH = "path";
    private static final String KEY_HEADERS = "headers";

    /**
     * Compact ID token; toJson writes it only when it is defined.
     */
    private String m_compactSerializationIdToken;
    /**
     * Set only by setUser, from a mapped attribute named tenantname in any letter case, and only
     * while still undefined.
     */
    private String m_tenantName;
    private String m_clientObjectId;
    private final ObjectValue m_userAttributes = new ObjectValue();
    private final ObjectValue m_request = new ObjectValue();
    private final ObjectValue m_auth = new ObjectValue();

    /**
     * Versions written at the document root and inside the user attributes section.
     */
    private static final int USER_ATTR_INPUT_DOC_VERSION = 1;
    private static final int EVALUATION_REQUEST_DOC_VERSION = 1;

    private static final String LOCAL_ATTRNAME_TENANT_NAME = "tenantname";

    public AuthzSvcInput(String compactSerializationIdToken,
                         String clientObjectId)
    {
        m_compactSerializationIdToken = compactSerializationIdToken;
        m_clientObjectId = clientObjectId;
    }

    public String getClientObjectId()
    {
        return m_clientObjectId;
    }

    public String getTenantName()
    {
        return m_tenantName;
    }

    /**
     * Set the user data to evaluate
     *
     * @param principal principal to be included into the input
     * @param service the service
     * @param session the session
     * @param map the attribute mappings
     * @param trace the log message builder
     * @param indentLevel the indentation level
     */
    public void setUser(NIDPPrincipal principal,
                        NIDPAuthenticationService service,
                        NIDPSession session,
                        CFGOAuth2AttributeMapping map,
                        LogMessageBuilder trace,
                        int indentLevel)
    {
        // The user name is always added first, so a mapping whose client name is also username
        // appends further values and turns that entry into an array.
        addUserAttribute(KEY_USERNAME, principal.getUserName());
        if (map != null && !map.isEmpty())
        {
            // Attributes are resolved only when a non-empty mapping exists; otherwise the user
            // section holds just the user name.
            AttributeManager attrMgr = new AttributeManager(service);
            Map<String,AttributeSourceValue> resolvedAttrs = attrMgr.getAttributes(
                    session, principal, map.getAllLocalNames(), trace, indentLevel);
            StringUtil.toStringDebug(trace, "Setting Authz Policy User: Resolved " +
                                     "Attribute Count: " + resolvedAttrs.size(), indentLevel + 2);
            for (Map.Entry<String,AttributeSourceValue> entry : resolvedAttrs.entrySet())
            {
                String attrName = entry.getKey();
                // An attribute with no mapping entry keeps its local name; a mapped one is renamed
                // to its client attribute name.
                CFGOAuth2AttributeMapEntry mapEntry = map.getByLocalName(entry.getKey());
                if (mapEntry != null)
                {
                    // The tenant name is taken before the rename, from the attribute's single data
                    // value, and only if no tenant name has been set yet.
                    if (LOCAL_ATTRNAME_TENANT_NAME.equalsIgnoreCase(attrName) && !StringUtil.isDefined(m_tenantName))
                    {
                        m_tenantName = entry.getValue().getDataItemValue();
                    }
                    attrName = mapEntry.getClientAttrName();
                }
                // Every value of a multi-valued attribute is appended under the same name, which
                // yields an array in the JSON.
                for (String value : entry.getValue().getDataItemValues())
                {
                    addUserAttribute(attrName, value);
                }
            }
        }
    }

    public void addUserAttribute(String name, String value)
    {
        m_userAttributes.putValue(name, value);
    }

    public void setAudience(Collection<? extends String> audiences)
    {
        if (!CollectionUtil.isEmpty(audiences))
        {
            // The audience goes among the user attributes under the JWT audience claim name; an
            // empty or null collection adds nothing.
            m_userAttributes.putValue(JWTClaimDefinition.AUDIENCE.getClaimName(),
                    JWTClaimDefinition.AUDIENCE.newValue(audiences));
        }
    }

    /**
     * Sets the request parameter
     *
     * @param request the servlet request
     */
    public void setRequest(HttpServletRequest request)
    {
        m_request.putValue(KEY_METHOD, request.getMethod());

        // Server and client details are nested objects inside request, each with its own hostname
        // and port keys.
        ObjectValue server = new ObjectValue();
        server.putValue(KEY_HOSTNAME, request.getServerName());
        server.putValue(KEY_PORT, request.getServerPort());
        m_request.putValue(KEY_SERVER, server);

        ObjectValue client = new ObjectValue();
        client.putValue(KEY_HOSTNAME, request.getRemoteHost());
        client.putValue(KEY_ADDRESS, request.getRemoteAddr());
        client.putValue(KEY_PORT, request.getRemotePort());
        m_request.putValue(KEY_CLIENT, client);

        m_request.putValue(KEY_PATH, request.getRequestURI());

        ObjectValue headers = new ObjectValue();
        // A header sent more than once is appended once per value, so two values of one header
        // become a two-element array and a single value stays a plain string.
        for (String headerName : Collections.list(request.getHeaderNames()))
        {
            for (String headerValue : Collections.list(request.getHeaders(headerName)))
            {
                headers.putValue(headerName, headerValue);
            }
        }
        m_request.putValue(KEY_HEADERS, headers);
    }

    public void setAuth(NIDPAuthenticationService service,
                        NIDPSession session)
    {
        // Session times pass through JWT claim objects so the issued-at, authentication time and
        // expiration entries are written in each claim's own value form.
        JWTClaim iatClaim = new JWTClaim(JWTClaimDefinition.ISSUED_AT,
                                          session.getCreatedTime());
        m_auth.putValue(JWTClaimDefinition.ISSUED_AT.getClaimName(),
                        iatClaim.getJWValue());

        JWTClaim authenticatedAtClaim = new JWTClaim(OpenIdConnectClaimDefinition.AUTH_TIME,
                                                     session.getAuthenticatedTime());
        m_auth.putValue(OpenIdConnectClaimDefinition.AUTH_TIME.getClaimName(),
                        authenticatedAtClaim.getJWValue());

        // Expiry is the idle limit capped by the absolute limit: last use 1000 plus timeout 600
        // gives 1600, which is cut to 1200 when authentication was at 0 and max age is 1200.
        long expiresAt = session.getLastUsedTime() + service.getDefaultSessionTimeout();
        if (expiresAt > session.getAuthenticatedTime() + service.getDefaultSessionMaxAge())
        {
            expiresAt = session.getAuthenticatedTime() + service.getDefaultSessionMaxAge();
        }
        JWTClaim expClaim = new JWTClaim(JWTClaimDefinition.EXPIRATION_TIME,
                                         expiresAt);
        m_auth.putValue(OpenIdConnectClaimDefinition.EXPIRATION_TIME.getClaimName(),
                        expClaim.getJWValue());

        // The authentication methods entry is left out when no method types are found.
        Collection<? extends String> authTypes = getAuthTypes(session);
        if (!CollectionUtil.isEmpty(authTypes))
        {
            m_auth.putValue(OpenIdConnectClaimDefinition.AMR.getClaimName(),
                    OpenIdConnectClaimDefinition.AMR.newValue(authTypes));
        }
    }

    protected Collection<? extends String> getAuthTypes(NIDPSession session)
    {
        Collection<String> authTypes;
        // A session without consumed authentications yields an empty list.
        if (session.getConsumedAuthentications() == null)
        {
            authTypes = Collections.emptyList();
        }
        else
        {
            // The linked set keeps each method type once, in first-seen order, across all consumed
            // authentications and their contexts.
            Collection<AuthClassType> authClassTypes = new LinkedHashSet<>();
            for(NIDPAuthentication consumedAuth : session.getConsumedAuthentications().getAll(true))
            {
                for (NIDPAuthnContext context : consumedAuth.getAuthnContexts())
                {
                    for (AuthContextMethod method : context.getAuthMethods())
                    {
                        authClassTypes.add(method.getType());
                    }
                }
            }
            if (CollectionUtil.isEmpty(authClassTypes))
            {
                authTypes = Collections.emptyList();
            }
            else
            {
                authTypes = new ArrayList<>(authClassTypes.size());
                for (AuthClassType authClassType : authClassTypes)
                {
                    AmrValue amrValue = AmrValue.UNKNOWN.fromAuthClassType(authClassType);
                    // Types with no known AMR value are skipped here but still count toward the
                    // multi-factor check below.
                    if (amrValue != AmrValue.UNKNOWN)
                    {
                        authTypes.add(amrValue.toXml());
                    }
                }
                // Two or more distinct types append the multi-factor value last, so two types that
                // both map give three entries.
                if (authClassTypes.size() > 1)
                {
                    authTypes.add(AmrValue.MULTI_FACTOR.toXml());
                }
            }
        }
        return authTypes;
    }

    @Override
    public void toJson(JSONHandler json) throws IOException
    {
        json.startObject();

        // Root fields come first: version, tenant id and the client object id wrapped in a
        // one-element array.
        json.name(KEY_VERSION).numberValue(Integer.toString(EVALUATION_REQUEST_DOC_VERSION));
        json.name(KEY_TENANTID).stringValue(m_tenantName);
        json.name(KEY_CLIENTOBJECTIDS).startArray();
        json.stringValue(m_clientObjectId);
        json.endArray();

        if (StringUtil.isDefined(m_compactSerializationIdToken))
        {
            json.name(KEY_TOKEN).stringValue(m_compactSerializationIdToken);
        }

        // The input object is written only when at least one of the three sections has content,
        // and each section inside it is skipped when empty.
        if (!m_userAttributes.isEmpty() || !m_request.isEmpty() || !m_auth.isEmpty())
        {
            json.name(KEY_INPUT);
            json.startObject();
            if (!m_userAttributes.isEmpty())
            {
                // User attributes are nested as user, then attributes, holding their own version
                // and the entries object.
                json.name(KEY_USER).startObject();
                json.name(KEY_ATTRIBUTES).startObject();
                json.name(KEY_VERSION).numberValue(Integer.toString(USER_ATTR_INPUT_DOC_VERSION));
                json.name(KEY_ENTRIES);
                m_userAttributes.toJson(json);
                json.endObject();
                json.endObject();
            }
            if (!m_request.isEmpty())
            {
                json.name(KEY_REQUEST);
                m_request.toJson(json);
            }
            if (!m_auth.isEmpty())
            {
                json.name(KEY_AUTH);
                m_auth.toJson(json);
            }
            json.endObject();
        }

        json.endObject();
    }

    private static class ObjectValue implements HasToJson
    {
        /**
         * Insertion-ordered, so keys appear in the JSON in the order they were first put.
         */
        private final Map<String,Collection<HasToJson>> m_keysToValues =
                new LinkedHashMap<String,Collection<HasToJson>>();

        public boolean isEmpty()
        {
            return m_keysToValues.isEmpty();
        }

        public void putValue(String key,
                             String value)
        {
            putValue(key, new StringValue(value));
        }

        public void putValue(String key,
                             int value)
        {
            putValue(key, new NumberValue(value));
        }

        public void putValue(String key,
                             long value)
        {
            putValue(key, new NumberValue(value));
        }

        public void putValue(String key,
                             boolean value)
        {
            putValue(key, new BooleanValue(value));
        }

        /**
         * Appends rather than replaces: a second value for a key is kept alongside the first.
         */
        public void putValue(String key,
                             HasToJson value)
        {
            Collection<HasToJson> existing = m_keysToValues.get(key);
            if (existing == null)
            {
                existing = new ArrayList<HasToJson>();
                m_keysToValues.put(key, existing);
            }
            existing.add(value);
        }

        @Override
        public void toJson(JSONHandler json) throws IOException
        {
            json.startObject();

            for (Map.Entry<String,Collection<HasToJson>> current : m_keysToValues.entrySet())
            {
                // putValue always adds a value when it creates a list, so in practice every stored
                // key is written.
                if (!CollectionUtil.isEmpty(current.getValue()))
                {
                    json.name(current.getKey());

                    // One value is written bare and several are written as an array in insertion
                    // order.
                    if (current.getValue().size() == 1)
                    {
                        CollectionUtil.getFirst(current.getValue()).toJson(json);
                    }
                    else
                    {
                        json.startArray();
                        for (HasToJson value : current.getValue())
                        {
                            value.toJson(json);
                        }
                        json.endArray();
                    }
                }
            }

            json.endObject();
        }
    }

    /**
     * Holds the wrapped value for the string, number and boolean subclasses, each of which writes
     * it with the matching JSON handler call.
     */
    private abstract static class Value<T> implements HasToJson
    {
        private final T m_value;

        protected Value(T value)
        {
            m_value = value;
        }

        public T getValue()
        {
            return m_value;
        }
    }

    private static class StringValue extends Value<String>
    {
        StringValue(String value)
        {
            super(value);
        }

        @Override
        public void toJson(JSONHandler json) throws IOException
        {
            // Empty strings are written as empty values and null strings as null, so the name
            // written before always has a value.
            if (getValue() != null)
            {
                json.stringValue(getValue());
            }
            else
            {
                json.nullValue();
            }
        }
    }

    private static class NumberValue extends Value<Number>
    {
        /**
         * The int and long constructors box into Number, and the value is later written through
         * its toString.
         */
        NumberValue(int value)
        {
            this(Integer.valueOf(value));
        }

        NumberValue(long value)
        {
            this(Long.valueOf(value));
        }

        NumberValue(Number value)
        {
            super(value);
        }

        @Override
        public void toJson(JSONHandler json) throws IOException
        {
            if (getValue() != null)
            {
                json.numberValue(getValue().toString());
            }
        }
    }

    private static class BooleanValue extends Value<Boolean>
    {
        BooleanValue(Boolean value)
        {
            super(value);
        }

        @Override
        public void toJson(JSONHandler json) throws IOException
        {
            if (getValue() != null)
            {
                json.booleanValue(getValue());
            }
        }
    }
}
