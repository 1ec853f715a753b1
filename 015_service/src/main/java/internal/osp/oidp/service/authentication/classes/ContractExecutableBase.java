/*
 * Stores the configuration object for an authentication class and passes the service and
 * authentication source references up to AuthenticationClass; subclasses reach their configuration
 * only through getConfig.
 */
package internal.osp.oidp.service.authentication.classes;

import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Properties;

// Base class for authentication classes driven by a contract-executable configuration.

public abstract class ContractExecutableBase<G extends CFGContractExecutable,C extends AuthClassContext>
  extends AuthenticationClass<C>
{
  /**
   * Set once in the constructor and never replaced, so getConfig always returns the object
   * supplied at construction.
   */
  private final G m_config;

  protected ContractExecutableBase(G p_config, NIDPAuthenticationService p_service, Properties p_classPrefs,
    Collection<? extends AuthenticationSourceReference> p_authSourceRefs)
  {
    super(p_service,p_authSourceRefs);
    m_config = p_config;
  }

  protected G getConfig()
  {
    return m_config;
  }
}
