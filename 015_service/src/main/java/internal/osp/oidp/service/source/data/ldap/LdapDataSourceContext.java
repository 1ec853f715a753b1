/*
 * Data source context for LDAP sources that also exposes the JNDI search contexts a search should
 * run through.
 */
package internal.osp.oidp.service.source.data.ldap;

import internal.atlaslite.jcce.ldap.jndi.JNDIStoreSearchContext;
import internal.osp.oidp.service.source.data.DataSourceContext;

import java.util.Collection;

public interface LdapDataSourceContext extends DataSourceContext {
  public Collection<? extends JNDIStoreSearchContext> getSearchContexts();
}
