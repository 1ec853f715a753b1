package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.exception.OSPAuthenticationException;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.Collection;
import java.util.Map;

/**
 * A service that supports authentication through a proprietary mechanism.
 *
 * @param <T> The type of principal that will be the product of successful authentications.
 *
 */
public interface AuthPlugin<T extends NIDPPrincipal> {

    /** The name of a method used to build the signature. This must return an instance of Signature. */
    public static final String METHOD_NAME_GET_SIGNATURE = "getSignature";

    /** The name of a method used to perform autoconfiguration. */
    public static final String METHOD_NAME_AUTO_CONFIGURE = "autoConfigure";

    /** Default password-based factor description. */
    public static final Collection<? extends AuthFactorDescription> PASSWORD_FACTOR_DESCRIPTION = CollectionUtil.finalHashSet(new AuthFactorDescription[]{new AuthFactorDescription(AuthFactor.Type.Password)});

    /**
     * Authenticates the provided credentials.
     *
     * @param service Our service.
     * @param session The current session.
     * @param principal Authentication target principal that we're authenticating as.
     * @param authFactors The provided credentials.
     *
     * @return Whether authentication was successful.
     *
     * @throws OSPAuthenticationException If an authentication error occurs that should terminate authentication.
     */
    public boolean authenticate(NIDPAuthenticationService service, NIDPSession session, T principal, Collection<? extends AuthFactor> authFactors) throws OSPAuthenticationException;

    /**
     * Returns the attributes that are needed by this plugin.
     *
     * @return The attributes that are needed by this plugin.
     */
    public Collection<? extends Map.Entry<String, ? extends UserStoreMapEntry>> getNeededAttributes();

    /**
     * Returns the operations that this plugin is capable of performing.
     *
     * @return The operations that this plugin is capable of performing.
     */
    public Collection<? extends CFGAuthPlugin.Operation> getOperations();

    /**
     * Returns the factors that are handled by this plugin.
     *
     * @return The factors that are handled by this plugin.
     */
    public Collection<? extends AuthFactorDescription> getHandledFactors();

    /**
     * Describes the principal and data source types a plugin works with.
     *
     */
    public interface Signature {

        /**
         * Returns the class of the principal that this plugin requires to authenticate.
         *
         * @return The class of the principal that this plugin requires to authenticate.
         */
        public Class<? extends NIDPPrincipal> getPrincipalClass();

        /**
         * Returns the class of the data source that this plugin uses.
         *
         * @return The class of the data source that this plugin uses.
         */
        public Class<? extends IDataSource> getDataSourceClass();
    }

}
