package internal.osp.oidp.service.source.authplugin;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.exception.OSPAuthenticationException;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;
import internal.osp.oidp.configuration.authsource.plugin.CFGStatusAuthPlugin;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthPlugin;
import internal.osp.oidp.service.source.DataSourceWithPluginSupport;
import internal.osp.oidp.service.source.DataSourceWithPluginSupport.AuthAttrInfo;
import internal.osp.oidp.service.source.DataSourceWithPluginSupport.AuthAttrUse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

/**
 * AuthPlugin to identify the account's enablement status and lock the user out of accounts that are disabled.
 *
 * If no status attribute is configured, the plugin uses the account status attribute returned by
 * {@link DataSourceWithPluginSupport#getAvailableAuthAttrs() getAvailableAuthAttrs}, if there is exactly one.
 */
public class StatusAuthPlugin implements AuthPlugin<NIDPPrincipal>
{
    /**
     * Internal name for local account status search attribute.
     */
    private final static String LOCAL_STATUS_ATTR_NAME = StatusAuthPlugin.class.getName() + '.' + "account-status-attr";

    /**
     * Name of local status attribute.
     */
    private final String m_localStatusAttrName;

    /**
     * Metadata from the data source for the status attribute.
     */
    private final UserStoreMapEntry m_nativeStatusAttrMD;

    /**
     * Nature of attribute.
     */
    private final AuthAttrUse m_attrUse;


    /**
     * Constructor
     *
     * @param cfg Plugin configuration record.
     * @param attrMap Attribute map for data source.
     * @param dataSource Data source.
     *
     * @throws CoreException on failure to construct properly.
     */
    public StatusAuthPlugin( final NIDPLogging logging, final CFGStatusAuthPlugin cfg,
                final UserStoreAttributeMap attrMap, final DataSourceWithPluginSupport dataSource )
                    throws CoreException
    {
        // Candidates are collected before the configuration is read because both branches below
        // need them: to validate a configured attribute or to pick the only one.
        final Collection<? extends AuthAttrInfo> candidates = getStatusAttr(dataSource);
        UserStoreMapEntry nativeMD = null;
        AuthAttrUse attrUse = null;

        // Determine the status attribute.
        String statusLocalAttr = cfg.getStatusLocalAttr();
        if ( StringUtil.isDefined(statusLocalAttr) )
        {
            final UserStoreMapEntry attrMapEntry = attrMap.getEntry(statusLocalAttr);

            if ( attrMapEntry == null )
                throw new CoreException(new LoggableMessage("The specified local account status attribute is not available " +
                                    "in the authentication source attribute map.", Level.SEVERE));

            // A configured attribute is accepted only if its native name is one the data source
            // reports as an enabled or disabled status attribute; its use decides how the value is
            // read.
            for ( AuthAttrInfo cand : candidates )
            {
                if ( cand.getName().equals(attrMapEntry.getNativeName()) )
                {
                    attrUse = cand.getUse();
                    break;
                }
            }
            if ( attrUse == null )
                throw new CoreException(new LoggableMessage("The specified local account status attribute is not supported as " +
                                    "an account status attribute by the data source.", Level.SEVERE));

            // A copy of the map entry is kept, so the plugin holds its own entry rather than the
            // map's instance.
            nativeMD = new UserStoreMapEntry(attrMapEntry);
        }
        else
        {
            // Without configuration, zero or several candidates leave nativeMD null and
            // construction fails below; only a single candidate can be picked automatically.
            if ( candidates.size() == 1 )
            {
                final AuthAttrInfo statusAttr = candidates.iterator().next();
                attrUse = statusAttr.getUse();
                final String nativeStatusAttr = statusAttr.getName();
                statusLocalAttr = attrMap.getLocalNameFromNativeName(nativeStatusAttr);
                if ( !StringUtil.isDefined(statusLocalAttr) )
                {
                    // Need to add this to the attr map. Just generate an alias.
                    statusLocalAttr = LOCAL_STATUS_ATTR_NAME;
                    // The status attribute is not in the attribute map, so the private alias is
                    // used and reported by getNeededAttributes.
                    nativeMD = new UserStoreMapEntry(nativeStatusAttr, false);
                }
                else
                {
                    final UserStoreMapEntry attrMapEntry = attrMap.getEntry(statusLocalAttr);
                    nativeMD = new UserStoreMapEntry(attrMapEntry);
                }
            }
        }

        if ( nativeMD == null )
            throw new CoreException(new LoggableMessage("No suitable account status native attribute found in data source.", Level.SEVERE));

        m_localStatusAttrName = statusLocalAttr;
        m_nativeStatusAttrMD = nativeMD;
        m_attrUse = attrUse;
    }

    /**
     * Auto-configure the provided instance, if this plug-in can provide auto-configuration.
     *
     * @return the auto-configuration instance, or null if auto-configuration is not possible.
     */
    public static CFGStatusAuthPlugin autoConfigure( final NIDPLogging logging,
                final UserStoreAttributeMap attrMap, final DataSourceWithPluginSupport dataSource )
    {
        CFGStatusAuthPlugin cfg = null;
        // Auto-configuration mirrors the constructor's unconfigured path: it is offered only when
        // exactly one status attribute exists, so the constructor will then succeed.
        if ( getStatusAttr(dataSource).size() == 1 )
        {
            final String id = AuthPluginUtil.getAutoId(dataSource, StatusAuthPlugin.class);
            cfg = new CFGStatusAuthPlugin(id, id);
        }
        return cfg;
    }

    /**
     * Get available account status attributes.
     */
    private static Collection<? extends AuthAttrInfo> getStatusAttr( final DataSourceWithPluginSupport dataSource )
    {
        // Put together a list of the attributes we can usefully take in as candidates.
        final Collection<AuthAttrInfo> attrs = new ArrayList<>();
        for ( AuthAttrInfo attr : dataSource.getAvailableAuthAttrs() )
        {
            // Only AccountDisabled and AccountEnabled uses are status candidates; any other use is
            // skipped.
            switch ( attr.getUse() )
            {
                case AccountDisabled:
                case AccountEnabled:
                    attrs.add(attr);
                    break;
                default:
            }
        }

        return attrs;
    }

    @Override
    public boolean authenticate( final NIDPAuthenticationService authSvc, final NIDPSession session,
                final NIDPPrincipal principal, final Collection<? extends AuthFactor> factors )
                    throws OSPAuthenticationException
    {
        final AttributeSourceValue val = principal.getAttribute(session, getLocalStatusAttrName());
        final String statusStr = val != null ? val.getDataItemValue() : null;
        final boolean result;

        // A missing or empty value is treated as false: an AccountDisabled attribute then allows
        // the user, an AccountEnabled attribute denies them.
        if ( !StringUtil.isDefined(statusStr) )
        {
            result = getAttrUse() == AuthAttrUse.AccountDisabled;
        }
        else
        {
            // Boolean.parseBoolean yields true only for "true" in any case; any other text counts
            // as false, e.g. "yes" on an AccountEnabled attribute denies access.
            boolean flag = Boolean.parseBoolean(statusStr);
            switch ( getAttrUse() )
            {
                case AccountDisabled:
                    // Intentional fall-through: a disabled flag is inverted so that true always
                    // means the account may authenticate.
                    flag = !flag;
                default:
            }
            result = flag;
        }

        return result;
    }

    @Override
    public Collection<? extends Map.Entry<String, ? extends UserStoreMapEntry>> getNeededAttributes()
    {
        // Only the generated alias must be requested; a mapped status attribute is already fetched
        // through the map.
        if ( LOCAL_STATUS_ATTR_NAME.equals(getLocalStatusAttrName()) )
            return Collections.singletonList(CollectionUtil.newEntry(getLocalStatusAttrName(), m_nativeStatusAttrMD));
        else
            return Collections.emptyList();
    }

    @Override
    public Collection<? extends CFGAuthPlugin.Operation> getOperations()
    {
        return Collections.singleton(CFGAuthPlugin.Operation.CheckAccountEnabled);
    }

    @Override
    public Collection<? extends AuthFactorDescription> getHandledFactors()
    {
        return Collections.emptyList();
    }

    /**
     * Get the name of the local status attribute.
     */
    protected String getLocalStatusAttrName()
    {
        return m_localStatusAttrName;
    }

    /**
     * Get the name of the native status attribute.
     */
    protected String getNativeStatusAttrName()
    {
        return m_nativeStatusAttrMD.getNativeName();
    }

    /**
     * Get the type of attribute.
     */
    protected AuthAttrUse getAttrUse()
    {
        return m_attrUse;
    }

    /**
     * Get the plugin's signature.
     */
    public static Signature getSignature()
    {
        return AuthPluginUtil.getSignature();
    }
}
