/*
 * Checks whether a user is active by calling a configured stored procedure over the data source's
 * admin connection. The SQL is built once, when the plugin is made, by putting the procedure name
 * into a MessageFormat template. Each call passes the user id as parameter 2 and reads a boolean
 * either from OUT parameter 1 or from the first column of the first result row. A missing user id,
 * a null connection, an empty result or an SQLException all give false. The supplied factors are
 * never read, and the plugin handles none.
 */
package internal.osp.oidp.service.source.jdbci.plugin;

import internal.atlaslite.jcce.db.JdbcType;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;
import internal.osp.oidp.configuration.authsource.plugin.jdbci.CFGJDBCProcAccountStatusPlugin;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthPlugin;
import internal.osp.oidp.service.source.authplugin.PrincipalNameAuthPluginBase;
import internal.osp.oidp.service.source.jdbci.JDBCIPrincipal;
import internal.osp.oidp.service.source.jdbci.JDBCISource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

/**
 * Executes a stored procedure to check if a user is considered active (enabled)
 * in the user store.
 */
public class JdbcSpAccountStatusPlugin extends
PrincipalNameAuthPluginBase<JDBCIPrincipal, CFGJDBCProcAccountStatusPlugin, JDBCISource>
{
  /**
   * Parameter 1 is the boolean OUT result, which is also the column read when the call returns a
   * result set.
   */
  private static final int PARAM_RESULT_INDEX = 1;
  private static final int PARAM_USER_ID_INDEX = 2;

  private final String m_sql;
  private final CFGAuthPlugin.Operation m_operation;

  public JdbcSpAccountStatusPlugin(NIDPLogging f_logging,
    CFGJDBCProcAccountStatusPlugin f_config,
    UserStoreAttributeMap f_attributeMap,
    JDBCISource f_dataSource)
    throws CoreException
  {
    super(f_logging, f_config, f_attributeMap, f_dataSource);

    String procName = f_config.getProcedureName();
    // MessageFormat puts procName where the template has {0}; a single quote in the template is
    // taken as MessageFormat quoting, not as a literal.
    m_sql = MessageFormat.format(f_config.getSQLTemplate(), procName);
    // The operation comes from configuration, not a constant, so getOperations reports whatever
    // operation this instance was set up for.
    m_operation = f_config.getPluginOperation();
  }

  protected String getSql()
  {
    return m_sql;
  }

  protected CFGAuthPlugin.Operation getOperation()
  {
    return m_operation;
  }

  @Override
  public boolean authenticate(NIDPAuthenticationService f_service,
    NIDPSession f_session, JDBCIPrincipal f_principal,
    Collection<? extends AuthFactor> f_factors)
  {
    String userId = getUserId(f_session, f_principal);

    if(StringUtil.isDefined(userId))
    {
      // Try-with-resources closes the admin connection on every path; a null connection skips the
      // call and ends at the final return false.
      try(Connection conn = getDataSource().getAdminConnection())
      {
        if(conn != null)
        {
          try(CallableStatement stmt = conn.prepareCall(getSql());)
          {
            stmt.registerOutParameter(PARAM_RESULT_INDEX, JdbcType.BOOLEAN.getTypeCode());

            stmt.setString(PARAM_USER_ID_INDEX, userId);

            boolean active = false;
            // execute() returns false when the first result is an update count or nothing, so the
            // answer is in the OUT parameter; true means a result set came back.
            if(!stmt.execute())
            {
              active = stmt.getBoolean(PARAM_RESULT_INDEX);
            }
            else
            {
              ResultSet set = stmt.getResultSet();
              if(set != null)
              {
                if(set.next())
                {
                  // Only the first row's first column is read; a result set with no rows leaves
                  // active false.
                  active = set.getBoolean(PARAM_RESULT_INDEX);
                }
                set.close();
              }
            }

            return active;
          }
        }
      }
      catch(SQLException ex)
      {
        LogEntry entry = f_service.getLogging()
          .buildAuthenticationLog("Unable to authenticate principal because "
            + "an error occurred executing the stored procedure.",
            ex,
            Level.WARNING);
        // The error is logged at WARNING and not rethrown, so a database fault is reported as an
        // inactive account.
        f_service.getLogging().log(entry);
      }
    }

    return false;
  }

  @Override
  public Collection<? extends CFGAuthPlugin.Operation> getOperations()
  {
    // A one-element set holding the configured operation.
    return Collections.singleton(getOperation());
  }

  @Override
  public Collection<? extends AuthFactorDescription> getHandledFactors()
  {
    return Collections.emptyList();
  }

  public static AuthPlugin.Signature getSignature()
  {
    return JdbcAuthPluginUtil.getSignature();
  }
}
