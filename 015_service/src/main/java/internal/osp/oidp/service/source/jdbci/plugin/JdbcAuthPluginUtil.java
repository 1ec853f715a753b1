package internal.osp.oidp.service.source.jdbci.plugin;

import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.AuthPlugin;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.jdbci.JDBCIPrincipal;
import internal.osp.oidp.service.source.jdbci.JDBCISource;

import java.util.Collection;

/**
 * Common utilities for JDBC authentication plugins.
 */
public abstract class JdbcAuthPluginUtil
{

  /**
   * Finds an unhandled password auth factor.
   * 
   * @param f_factors the auth factors to search.
   * @return the password auth factor, if found. Otherwise, null.
   */
  public static AuthFactor getPassword(Collection<? extends AuthFactor> f_factors)
  {
    // Returns the first match in iteration order; a null collection throws NullPointerException,
    // and an empty one yields null.
    for(AuthFactor factor : f_factors)
    {
      if(!factor.isHandled() && factor.getType() == AuthFactor.Type.Password)
      {
        return factor;
      }
    }

    return null;
  }

  /**
   * Every JDBC plugin shares this signature, so each one accepts only JDBCIPrincipal principals
   * from a JDBCISource data source.
   */
  public static AuthPlugin.Signature getSignature()
  {
    return new AuthPlugin.Signature()
    {
      @Override
      public Class<? extends NIDPPrincipal> getPrincipalClass()
      {
        return JDBCIPrincipal.class;
      }

      @Override
      public Class<? extends IDataSource> getDataSourceClass()
      {
        return JDBCISource.class;
      }
    };
  }

}
