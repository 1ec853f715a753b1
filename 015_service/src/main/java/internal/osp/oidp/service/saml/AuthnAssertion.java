package internal.osp.oidp.service.saml;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.service.attributes.assertion.AssertionAttribute;

import java.util.Collection;

/**
 * Starting point for a SAML Authentication Assertion.
 *
 */
public interface AuthnAssertion
{

    /**
     * Get the identity information for the authenticated principal associated
     * with this assertion.
     * 
     * @return principal unique identifier
     */
    String getPrincipalUniqueId()
            throws CoreException;

    /**
     * Returns the assertion's issuer.
     * 
     * @return  assertion's issuer (cannot be {@code null})
     */
    String getIssuerId();

    /**
     * Get the restricted set of audiences for this assertion.
     * 
     * @return  restricted set of audiences for this assertion, or an empty
     *          collection if this assertion has no such restrictions
     */
    Collection<? extends String> getAudience();

    /**
     * Get all attributes available in the current assertion.
     * 
     * @return  a {@code Collection} containing the attributes of the assertion,
     * or an empty list there are no defined attributes; cannot be {@code null}
     */
    Collection<? extends AssertionAttribute> getAttributes();
}
