package internal.osp.common.net;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * HTTP helpers working on servlet requests and responses.
 */
public final class ServletHttpUtil {
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";

    private ServletHttpUtil() {
    }

    /**
     * Returns the media types a request accepts, best first.
     *
     * @param request request
     * @return accepted types
     */
    public static Collection<MediaType> getAcceptTypes(HttpServletRequest request) {
        return HttpUtil.getAcceptTypes(Collections.list(request.getHeaders("Accept")));
    }

    /**
     * Returns the first Authorization header of a request.
     *
     * @param request request
     * @return authorization, without credentials when there is none
     */
    public static HttpUtil.HttpAuthorization getAuthorization(HttpServletRequest request) {
        return HttpUtil.newAuthorization(request.getHeader(HEADER_AUTHORIZATION));
    }

    /**
     * Returns all Authorization headers of a request.
     *
     * @param request request
     * @return authorizations, in order
     */
    public static Collection<HttpUtil.HttpAuthorization> getAuthorizations(HttpServletRequest request) {
        Collection<HttpUtil.HttpAuthorization> result = new ArrayList<>();
        for (String value : Collections.list(request.getHeaders(HEADER_AUTHORIZATION))) {
            result.add(HttpUtil.newAuthorization(value));
        }
        return result;
    }

    /**
     * Returns the character set of a request's content: the charset
     * parameter of its content type, or UTF-8.
     *
     * @param request request
     * @return character set
     */
    public static Charset getContentCharset(HttpServletRequest request) {
        String charset = MediaType.getCharsetParameter(request.getContentType());
        try {
            return charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * Sets the Allow header of a response.
     *
     * @param response response
     * @param methods  allowed methods
     */
    public static void addAllow(HttpServletResponse response, Collection<HttpUtil.HttpMethod> methods) {
        StringBuilder value = new StringBuilder();
        for (HttpUtil.HttpMethod method : methods) {
            if (value.length() > 0) {
                value.append(", ");
            }
            value.append(method.name());
        }
        response.setHeader("Allow", value.toString());
    }

    /**
     * Adds a WWW-Authenticate header to a response.
     *
     * @param response  response
     * @param challenge challenge
     */
    public static void addAuthenticate(HttpServletResponse response, String challenge) {
        response.addHeader(HEADER_WWW_AUTHENTICATE, challenge);
    }

    /**
     * Adds a Basic WWW-Authenticate challenge to a response.
     *
     * @param response response
     * @param realm    realm
     */
    public static void addBasicAuthenticate(HttpServletResponse response, String realm) {
        addAuthenticate(response, HttpUtil.getBasicChallenge(realm));
    }

    /**
     * Adds a Bearer WWW-Authenticate challenge to a response.
     *
     * @param response response
     * @param realm    realm
     */
    public static void addBearerAuthenticate(HttpServletResponse response, String realm) {
        addAuthenticate(response, HttpUtil.getBearerChallenge(realm));
    }
}
