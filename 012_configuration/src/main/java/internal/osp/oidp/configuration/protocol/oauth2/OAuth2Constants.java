package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.logging.LogItemDescriptor;
import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.Collection;

/**
 * Constants of OAuth 2 (RFC 6749): the encodings of values carried in parameters and the request
 * parameters that are logged.
 */
public final class OAuth2Constants
{
    /** Encoding of a set of name-value pairs carried in one parameter. */
    public static final EncodingType ENCODING_OUTER = EncodingType.URL;

    /** Encoding of each value inside such a set. */
    public static final EncodingType ENCODING_INNER = EncodingType.URL;

    /** The request parameters logged with a request; credentials are marked sensitive. */
    public static final Collection<? extends LogItemDescriptor> REQUEST_PARAMETERS = CollectionUtil.finalCollection(new LogItemDescriptor[] {
            new RequestParameter("response_type", false),
            new RequestParameter("client_id", false),
            new RequestParameter("redirect_uri", false),
            new RequestParameter("scope", false),
            new RequestParameter("state", false),
            new RequestParameter("response_mode", false),
            new RequestParameter("nonce", false),
            new RequestParameter("prompt", false),
            new RequestParameter("grant_type", false),
            new RequestParameter("code", true),
            new RequestParameter("code_challenge_method", false),
            new RequestParameter("username", false),
            new RequestParameter("password", true),
            new RequestParameter("client_secret", true),
            new RequestParameter("refresh_token", true),
            new RequestParameter("resource", false),
            new RequestParameter("audience", false) });

    /**
     * One logged parameter: its name as sent in the request, and whether its value is sensitive.
     * Only "code", "password", "client_secret" and "refresh_token" are marked sensitive. Any
     * parameter added to the list that carries a credential needs true here.
     */
    private static final class RequestParameter
            implements LogItemDescriptor
    {
        private final String m_name;
        private final boolean m_sensitive;

        /**
         * Only REQUEST_PARAMETERS creates instances, because the class is private.
         */
        RequestParameter(String name, boolean sensitive)
        {
            m_name = name;
            m_sensitive = sensitive;
        }

        @Override
        public String getName()
        {
            return m_name;
        }

        @Override
        public boolean isSensitive()
        {
            return m_sensitive;
        }
    }

    /**
     * The class only holds constants and is never instantiated.
     */
    private OAuth2Constants()
    {
    }
}
