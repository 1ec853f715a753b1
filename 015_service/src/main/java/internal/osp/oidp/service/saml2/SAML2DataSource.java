package internal.osp.oidp.service.saml2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.configuration.datasource.saml2.CFGSAML2DataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

/**
 * Implementation of a SAML2 idp data source.
 */
public class SAML2DataSource extends SAML2DataSourceBase<CFGSAML2DataSource> {

  /**
   * Constructor of the implementation.
   *
   * @param config  configuration of the data source
   * @param service authentication service
   * @param ctx     context of the authentication service initialization
   * @throws CoreException if error occurs
   */
  public SAML2DataSource(final CFGSAML2DataSource config, final NIDPAuthenticationService service, final Properties ctx)
  throws CoreException {
    // All behaviour comes from the base class; this subclass only fixes the configuration type to
    // CFGSAML2DataSource.
    super(config, service, ctx);
  }
}
