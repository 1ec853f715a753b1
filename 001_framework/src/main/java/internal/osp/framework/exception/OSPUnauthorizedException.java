package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * An exception thrown when a request lacks valid credentials (HTTP 401);
 * it carries the challenges to send in WWW-Authenticate headers.
 */
public class OSPUnauthorizedException extends CoreRequestException {
    /**
     * Challenges for the WWW-Authenticate headers.
     */
    private final Collection<String> m_Challenges;

    /**
     * Constructor.
     *
     * @param message   exception message; may not be <code>null</code>
     * @param challenge challenge for the WWW-Authenticate header
     */
    public OSPUnauthorizedException(String message, String challenge) {
        this(message, challenge, XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS);
    }

    /**
     * Constructor.
     *
     * @param message   exception message; may not be <code>null</code>
     * @param challenge challenge for the WWW-Authenticate header
     * @param outcome   outcome; may not be <code>null</code>
     */
    public OSPUnauthorizedException(String message, String challenge, XdasOutcome outcome) {
        // A null challenge becomes an empty list, so no WWW-Authenticate header will be added.
        this(message, challenge == null ? Collections.<String>emptyList() : Collections.singleton(challenge),
                outcome);
    }

    /**
     * Constructor.
     *
     * @param message    exception message; may not be <code>null</code>
     * @param challenges challenges for the WWW-Authenticate headers
     */
    public OSPUnauthorizedException(String message, Collection<String> challenges) {
        this(message, challenges, XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS);
    }

    /**
     * Constructor.
     *
     * @param message    exception message; may not be <code>null</code>
     * @param challenges challenges for the WWW-Authenticate headers
     * @param outcome    outcome; may not be <code>null</code>
     */
    public OSPUnauthorizedException(String message, Collection<String> challenges, XdasOutcome outcome) {
        super(message, outcome, 401);
        // Null becomes an empty list, and any other collection is copied unmodifiable. Either way
        // getChallenges never returns null and callers cannot change it.
        m_Challenges = challenges == null ? Collections.<String>emptyList()
                : Collections.unmodifiableCollection(new ArrayList<>(challenges));
    }

    /**
     * Returns the challenges for the WWW-Authenticate headers.
     *
     * @return challenges; never <code>null</code>
     */
    public Collection<String> getChallenges() {
        return m_Challenges;
    }

    /**
     * Adds one WWW-Authenticate header for each challenge to a response.
     *
     * @param response response to which to add the headers
     */
    public void setChallenges(HttpServletResponse response) {
        // addHeader, not setHeader, so each challenge gets its own WWW-Authenticate header and
        // existing headers are kept. With no challenges nothing is added, even though a 401
        // response is expected to carry at least one.
        for (String challenge : m_Challenges) {
            response.addHeader("WWW-Authenticate", challenge);
        }
    }
}
