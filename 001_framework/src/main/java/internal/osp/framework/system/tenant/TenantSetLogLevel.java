/*
 * Changes the logging level of the request's tenant over PUT. handle() parses the new Level with
 * the inherited getLevelFromRequest and logs the change at info. It keeps the previous level,
 * applies the new one and sends an empty response. It then records an audit success with both
 * levels.
 */
package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.system.LogLevelBase;

import java.util.logging.Level;

/**
 * <p>
 * Set the logging level for a tenant.
 * </p>
 */
public class TenantSetLogLevel extends LogLevelBase
{
  public static final String TENANT_SETLOGLEVELHANDLER_DESCRIPTION = "Set log level for tenant ''{0}''";

  /**
   * The endpoint is named loglevel, accepts only PUT and is flagged as modifying system
   * configuration.
   */
  private static final EndpointData ENDPOINT = new TenantEndpointData(new TenantEndpointDataSpecifier().setName("loglevel").setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG).setEventName("SetLogLevel").setEventDescription(TENANT_SETLOGLEVELHANDLER_DESCRIPTION).setAllowedMethods(HttpUtil.HttpMethod.PUT).setModifiesSysConfig(true));

  @Override
  public EndpointData getEndpointData()
  {
    return ENDPOINT;
  }

  @Override
  public void handle() throws CoreRequestException
  {
    Level newLevel = getLevelFromRequest();

    OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
    requestContext.getTenant().getLogging().logInfo("Setting tenant logging level to " + newLevel.toString());
    // The old level is read before setLogLevel so the audit can report the change, for example
    // from INFO to FINE.
    Level oldLevel = requestContext.getTenant().getLevel();
    requestContext.getTenant().setLogLevel(newLevel);
    UIResponder.noContentResponse();
    auditSuccess(getEndpointData(), newLevel, oldLevel);
  }
}
