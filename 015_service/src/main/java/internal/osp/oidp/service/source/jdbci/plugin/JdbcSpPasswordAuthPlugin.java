/*
 * Checks a password by calling a configured stored procedure over the data source's admin
 * connection. The parameters are laid out according to the data source's CALLS_RETURN_BOOLEAN rule
 * and the parameter count that the driver reports. The result is read from OUT parameter 1, from
 * the first column of the first result row, or, when the procedure does not have three parameters,
 * from the call simply finishing without a result set. The SQL is built once from a MessageFormat
 * template and the procedure name. A null connection, a missing user id or an SQLException gives
 * false, and a request with no password factor gives true.
 */
package internal.osp.oidp.service.source.jdbci.plugin;

import internal.atlaslite.jcce.db.JdbcType;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;
import internal.osp.oidp.configuration.authsource.plugin.jdbci.CFGJDBCProcAuthPlugin;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource;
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
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.logging.Level;

/**
 * Executes a stored procedure in the user store to authenticate a principal
 * with a password.
 */
public class JdbcSpPasswordAuthPlugin extends
PrincipalNameAuthPluginBase<JDBCIPrincipal, CFGJDBCProcAuthPlugin, JDBCISource>
{
  private static final int PARAM_RESULT_INDEX = 1;
  private static final int PARAM_RET_USER_PWD = 3;

  private final String m_sql;

  public JdbcSpPasswordAuthPlugin(NIDPLogging f_logging,
    CFGJDBCProcAuthPlugin f_config,
    UserStoreAttributeMap f_attributeMap,
    JDBCISource f_dataSource)
    throws CoreException
  {
    super(f_logging, f_config, f_attributeMap, f_dataSource);

    String procName = f_config.getProcedureName();
    // The procedure name is put into the template's {0} placeholder once, so each call reuses the
    // same SQL text.
    m_sql = MessageFormat.format(f_config.getSQLTemplate(), procName);
  }

  protected String getSql()
  {
    return m_sql;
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
      // With no unhandled password factor this plugin has nothing to check and does not block
      // authentication.
      return true;
    }

    String userId = getUserId(f_session, f_principal);

    if(StringUtil.isDefined(userId))
    {
      // Set before the database call, so the factor stays handled even if the procedure rejects it
      // or fails.
      factor.setHandled();

      try(Connection conn = getDataSource().getAdminConnection())
      {
        if(conn != null)
        {
          boolean returnBooleanResult = getDataSource()
            .isBuildRuleEnabled(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.CALLS_RETURN_BOOLEAN);

          try(CallableStatement stmt = conn.prepareCall(getSql());)
          {
            int paramIndex = PARAM_RESULT_INDEX;

            if(returnBooleanResult)
            {
              // When the rule is on, index 1 becomes the boolean OUT result and the user id moves
              // to index 2.
              stmt.registerOutParameter(paramIndex++, JdbcType.BOOLEAN.getTypeCode());
            }

            ParameterMetaData meta = stmt.getParameterMetaData();
            // Defaults to 3 when the driver gives no parameter metadata, which is the layout of
            // result, user id and password.
            int nbParams = 3;
            if(meta != null)
            {
              nbParams = meta.getParameterCount();
            }

            // Without a result parameter, the user id is the first parameter
            if(returnBooleanResult && nbParams != 3)
            {
              // Example: the rule is on but the driver reports 2 parameters. paramIndex drops from
              // 2 back to 1, so the user id goes to 1 and the password to 2.
              --paramIndex;
            }

            // With the rule off, the user id is 1 and the password 2, whatever nbParams is.
            stmt.setString(paramIndex++, userId);

            stmt.setString(paramIndex++, StringUtil.toUTF8String(factor.getData()));

            boolean authed = false;
            if(!stmt.execute())
            {
              if(nbParams != 3)
              {
                // A procedure without three parameters has no result to read, so finishing without
                // a result set counts as success.
                authed = true;
              }
              else if(returnBooleanResult)
              {
                // Index 1 is read only when the rule registered it as the OUT boolean; with three
                // parameters and the rule off, authed stays false.
                authed = stmt.getBoolean(PARAM_RESULT_INDEX);
              }
            }
            else
            {
              ResultSet set = stmt.getResultSet();
              // A result set is read only in the three-parameter layout; for any other count it is
              // ignored and authed stays false.
              if(set != null && nbParams == 3)
              {
                if(returnBooleanResult)
                {
                  if(set.next())
                  {
                    authed = set.getBoolean(PARAM_RESULT_INDEX);
                  }
                }
                else if(set.next())
                {
                  // Without the boolean rule the first column is read as text, so only "true" in
                  // any letter case passes; any other value, or null, fails.
                  authed = Boolean.parseBoolean(set.getString(PARAM_RESULT_INDEX));
                }
              }
            }
            return authed;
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
        // The SQLException is logged at WARNING and the method falls through to return false.
        f_service.getLogging().log(entry);
      }

      return false;
    }
    else
    {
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
