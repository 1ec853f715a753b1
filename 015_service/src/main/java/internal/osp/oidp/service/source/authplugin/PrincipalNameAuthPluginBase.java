package internal.osp.oidp.service.source.authplugin;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.authsource.plugin.CFGPrincipalNameAuthPluginBase;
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
 * Common functionality for all AuthPlugins that support principal naming.
 */
public abstract class PrincipalNameAuthPluginBase<T extends NIDPPrincipal, C extends CFGPrincipalNameAuthPluginBase, D extends DataSourceWithPluginSupport>
        implements AuthPlugin<T>
{
    /**
     * Internal name for local proxy name attribute.
     */
    private final static String LOCAL_NAMING_ATTR_NAME = PrincipalNameAuthPluginBase.class.getName() + '.' + "naming-attr";

    /**
     * Data source against which we function.
     */
    private final D m_dataSource;

    /**
     * Name of local user name attribute.
     */
    private final String m_localUserNameAttr;

    /**
     * Metadata from the data source for the naming attribute.
     */
    private final UserStoreMapEntry m_nativeAttrMD;

    /**
     * Constructor
     *
     * @param cfg Plugin configuration record.
     * @param dataSource Data source.
     *
     * @throws CoreException on failure to construct properly.
     */
    protected PrincipalNameAuthPluginBase( final NIDPLogging logging, final C cfg,
                final UserStoreAttributeMap attrMap, final D dataSource )
                    throws CoreException
    {
        m_dataSource = dataSource;
        UserStoreMapEntry nativeMD = null;

        // Determine the local attribute we use to get the user name.
        String userNameLocalAttr = cfg.getUserNameLocalAttribute();

        // With no configured local attribute, the data source must offer a single usable
        // principal-naming attribute; otherwise construction fails.
        if ( !StringUtil.isDefined(userNameLocalAttr) )
        {
            final String userNameNativeAttr = getUserNamingAttr(attrMap,dataSource);
            if ( userNameNativeAttr == null )
                throw new CoreException(new LoggableMessage("No user name attribute specified.", Level.SEVERE));

            // The naming attribute may exist natively but be absent from the attribute map; in
            // that case a private alias is used and its own map entry is built here.
            userNameLocalAttr = attrMap.getLocalNameFromNativeName(userNameNativeAttr);
            if ( !StringUtil.isDefined(userNameLocalAttr) )
            {
                // Need to add this to the attr map. Just generate an alias.
                userNameLocalAttr = LOCAL_NAMING_ATTR_NAME;
                nativeMD = new UserStoreMapEntry(userNameNativeAttr, false);
            }
        }

        // Only reached with nativeMD still null when the local name came from configuration or
        // from the map, so the map must hold an entry for it.
        if ( nativeMD == null )
            nativeMD = attrMap.getEntry(userNameLocalAttr);

        if ( nativeMD == null )
            throw new CoreException(new LoggableMessage("No user name attribute available.", Level.SEVERE));

        m_localUserNameAttr = userNameLocalAttr;
        m_nativeAttrMD = nativeMD;
    }

    @Override
    public Collection<? extends Map.Entry<String, UserStoreMapEntry>> getNeededAttributes()
    {
        // Only the generated alias needs to be requested from the data source; a mapped attribute
        // is already fetched through the attribute map.
        if ( LOCAL_NAMING_ATTR_NAME.equals(getLocalUserNameAttr()) )
            return Collections.singletonList(CollectionUtil.newEntry(getLocalUserNameAttr(), m_nativeAttrMD));
        else
            return Collections.emptyList();
    }

    /**
     * Get the data source.
     */
    protected D getDataSource()
    {
        return m_dataSource;
    }

    /**
     * Get the name of the local user name attribute.
     */
    protected String getLocalUserNameAttr()
    {
        return m_localUserNameAttr;
    }

    protected String getUserId( final NIDPSession session, final T principal )
    {
        // Returns null when the principal has no value for the naming attribute.
        final AttributeSourceValue val = principal.getAttribute(session, getLocalUserNameAttr());
        return val != null ? val.getDataItemValue() : null;
    }

    /**
     * Get the user naming attribute, or null if not well-defined.
     */
    protected static String getUserNamingAttr( final UserStoreAttributeMap attrMap,
                final DataSourceWithPluginSupport dataSource )
    {
        String userName = null;

        Collection<AuthAttrInfo> candidates = new ArrayList<AuthAttrInfo>();
        for ( AuthAttrInfo attr : dataSource.getAvailableAuthAttrs() )
        {
            if ( attr.getUse() == AuthAttrUse.PrincipalNaming )
                candidates.add(attr);
        }

        // One principal-naming candidate is taken as is. With several, exactly one must appear in
        // the attribute map; zero or two or more mapped candidates give null.
        switch ( candidates.size() )
        {
            case 0:
                // Nothing to do.
                break;
            case 1:
                // Unique naming attribute.
                userName = candidates.iterator().next().getName();
                break;
            default:
                // Multiple naming attribute candidates. Check if any are referenced by the attr map.
                userName = null;
                for ( AuthAttrInfo cand : candidates )
                {
                    if ( StringUtil.isDefined(attrMap.getLocalNameFromNativeName(cand.getName())) )
                    {
                        // A second mapped candidate makes the choice ambiguous, so the result is
                        // reset and the search stops.
                        if ( userName != null )
                        {
                            // More than one naming attribute in the attr map; treat this as undefined.
                            userName = null;
                            break;
                        }
                        userName = cand.getName();
                    }
                }
                break;
        }

        return userName;
    }
}
