package internal.osp.oidp.configuration.auth;

import internal.osp.framework.configuration.schema.base.CFGOReference;

import java.util.Collection;
import java.util.Collections;

/**
 * Settings of a method that identifies (selects) a principal from a name the user enters.
 */
public interface PrincipalSelection extends AuthenticationInput
{
    /**
     * Retrieves the maximum length of the name the user may enter.
     */
    int getMaxPrincipalNameLen();

    /**
     * Retrieves how a name that matches several principals is resolved; may be <code>null</code>.
     */
    CFGDuplicateResolution getDuplicateResolution();

    /**
     * Retrieves the ID of the CAPTCHA configuration used by the page; may be <code>null</code>.
     */
    String getCaptchaConfigRefId();

    /**
     * Indicates whether the login page shows hints.
     */
    boolean isUseHints();

    /**
     * Retrieves the longest principal name accepted; any length when not configured.
     */
    default int getEffectiveMaxPrincipalNameLen()
    {
        // A zero or negative maximum means no limit. For example, 64 stays 64, while 0 or -1
        // yields Integer.MAX_VALUE.
        return getMaxPrincipalNameLen() > 0 ? getMaxPrincipalNameLen() : Integer.MAX_VALUE;
    }

    /**
     * Retrieves the references to the sources searched; each may hold the user lookups
     * (child references) that apply to its source. None by default.
     */
    default Collection<? extends CFGOReference> getAuthenticationSourceReferences()
    {
        // The default is an immutable empty list, so callers must not add to what is returned.
        return Collections.emptyList();
    }

    /**
     * Retrieves the references to the user lookups used with any source. None by default.
     */
    default Collection<? extends CFGOReference> getUserLookups()
    {
        // The default is also an immutable empty list that callers must not change.
        return Collections.emptyList();
    }
}
