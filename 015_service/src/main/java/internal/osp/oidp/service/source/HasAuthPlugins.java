/*
 * Declares what a host of authentication plugins exposes: it accepts plugin attributes as name to
 * user-store entry pairs, and reports auto-configure package names, configured authentication
 * factors and its user-store attribute map.
 */
package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;

import java.util.Collection;
import java.util.Map;

public interface HasAuthPlugins extends HasLoggableName {
    public void handlePluginAttributes(Collection<? extends Map.Entry<String, ? extends UserStoreMapEntry>> attrs);

    public Collection<? extends String> getAutoConfigurePackageNames();

    public Collection<? extends AuthFactorDescription> getConfiguredAuthFactors();

    public UserStoreAttributeMap getAttributeMap();
}
