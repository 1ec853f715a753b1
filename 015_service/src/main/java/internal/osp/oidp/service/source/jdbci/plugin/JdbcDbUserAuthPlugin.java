/*
 * Authenticates a password by opening a JDBC connection to the data source's URL as the user being
 * authenticated, with the submitted password as that user's database password. A connection that
 * opens counts as a valid password and an SQLException counts as a rejected one. The URL is read
 * once from the data source's configuration when the plugin is built. The plugin reports the
 * password-validation operation and the password factor, and gets its signature from the shared
 * JDBC helper.
 */
package internal.osp.oidp.service.source.jdbci.plugin;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;
import internal.osp.oidp.configuration.authsource.plugin.jdbci.CFGJDBCUserAuthPlugin;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthPlugin;
import internal.osp.oidp.service.source.authplugin.PrincipalNameAuthPluginBase;
import internal.osp.oidp.service.source.jdbci.JDBCIPrincipal;
import internal.osp.oidp.service.source.jdbci.JDBCISource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Uses JDBC authentication to authenticate to the database server as the user
 * whose principal is being authenticated. If the database connection can be
 * established the credentials are assumed valid.
 */
public class JdbcDbUserAuthPlugin extends
PrincipalNameAuthPluginBase<JDBCIPrincipal, CFGJDBCUserAuthPlugin, JDBCISource>
{
  private final String m_url;

  public JdbcDbUserAuthPlugin(NIDPLogging f_logging,
    CFGJDBCUserAuthPlugin f_config,
    UserStoreAttributeMap f_attributeMap,
    JDBCISource f_dataSource)
    throws CoreException
  {
    super(f_logging, f_config, f_attributeMap, f_dataSource);

    // Read once here, so a later change to the data source's configured URL does not reach this
    // plugin instance.
    m_url = getDataSource().getConfig().getUrl();
  }

  protected String getUrl()
  {
    return m_url;
  }

  @Override
  public boolean authenticate(NIDPAuthenticationService f_service,
    NIDPSession f_session, JDBCIPrincipal f_principal,
    Collection<? extends AuthFactor> f_factors)
  {
    // Look for an unhandled password factor
    AuthFactor factor = JdbcAuthPluginUtil.getPassword(f_factors);

    // Trivially succeed if no password
    if(factor == null)
    {
      // With no unhandled password factor there is nothing for this plugin to check, so it does
      // not block authentication.
      return true;
    }

    String userId = getUserId(f_session, f_principal);

    if(StringUtil.isDefined(userId))
    {
      // Marked handled before connecting, so the factor stays handled even when the connection
      // then fails; with no user id it is left unhandled.
      factor.setHandled();

      // The password bytes are turned into a string as UTF-8. Try-with-resources closes the
      // connection right away, because only the fact that it opened is needed.
      try(Connection conn = DriverManager.getConnection(getUrl(),
        userId,
        StringUtil.toUTF8String(factor.getData())))
      {
        // If the connection succeeds, assume password is correct
        f_service.getLogging().logTrace("Authenticated JDBC user '" +
          f_principal.getGuid() +
          "'.");
        return true;
      }
      catch(SQLException ex)
      {
        // The stack trace is written only when info logging is on; otherwise the failure goes
        // unlogged.
        if(f_service.getLogging().isLoggableInfo())
        {
          StackUtil.logThrowable("Authentication failed for JDBC user '" +
            f_principal.getGuid() +
            "'.",
            ex,
            f_service.getLogging());
        }

        return false;
      }
    }
    else
    {
      f_service.getLogging().logTrace("Unable to authenticate JDBC principal '" +
        f_principal.getGuid() +
        "' because no user name is available.");

      return false;
    }

  }

  @Override
  public Collection<? extends CFGAuthPlugin.Operation> getOperations()
  {
    return CFGAuthPlugin.VALIDATE_FACTOR;
  }

  @Override
  public Collection<? extends AuthFactorDescription> getHandledFactors()
  {
    return CFGAuthPlugin.PASSWORD_DESCRIPTION;
  }

  public static AuthPlugin.Signature getSignature()
  {
    return JdbcAuthPluginUtil.getSignature();
  }
}
