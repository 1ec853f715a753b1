package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * An exception thrown when the request method is not supported by the
 * requested resource (HTTP 405).
 */
public class OSPMethodNotAllowedException extends CoreRequestException {
    /**
     * Methods the resource does allow.
     */
    private final Collection<HttpUtil.HttpMethod> m_AllowedMethods;

    /**
     * Constructor.
     *
     * @param allowedMethods methods the resource allows; may not be
     *                       <code>null</code>
     */
    public OSPMethodNotAllowedException(Collection<HttpUtil.HttpMethod> allowedMethods) {
        // The allowed methods appear in the message through the collection's toString.
        super("Method not allowed; allowed: " + allowedMethods, XdasOutcome.XDAS_OUT_INVALID_INPUT, 405);
        // An unmodifiable copy, so later changes to the caller's collection do not alter it. A 405
        // response must list these methods in its Allow header.
        m_AllowedMethods = Collections.unmodifiableCollection(new ArrayList<>(allowedMethods));
    }

    /**
     * Returns the methods the resource allows (for the Allow header).
     *
     * @return methods the resource allows
     */
    public Collection<HttpUtil.HttpMethod> getAllowedMethods() {
        return m_AllowedMethods;
    }
}
