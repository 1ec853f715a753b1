package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.IAttributeSink;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.Collection;

public interface IAuthenticationSourceHasProvisioning extends IAuthenticationSource, IAttributeSink {

    /**
     * Provision a new user to the source.
     * @param session the session of the user calling this method or
     * null if one cannot be determined (e.g. not known, hasn't logged on yet, etc.)
     * @param newUser the name of the new user to create
     * @param authFactors the authentication factors (e.g. password) for the new user
     * @param context a provisioning context name,
     * @param newAttrs mutable attribute/value pairs to add
     * to the user or to their naming attribute.
     * @return a non-null NIDPPrincipal to the provisioned user.
     * @throws CoreException if the user cannot be created
     */
    public NIDPPrincipal provisionPrincipal(NIDPSession session, String newUser, Collection<? extends AuthFactor> authFactors, String context, Collection<? extends AttributeSourceValue> newAttrs) throws CoreException;

    /**
     * Deprovision (delete) a user from the source.
     * @param session the session of the user calling this method or
     * null if one cannot be determined (e.g. not known, hasn't logged on yet, etc.)
     * @param p the object name of a user to delete
     * @throws CoreException if the user cannot be deleted
     */
    public void deprovisionPrincipal(NIDPSession session, String p) throws CoreException;

    /**
     * Names that may be passed as the context argument of provisionPrincipal.
     */
    public Collection<? extends String> getProvisioningContexts();

}
