package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.util.RandomUtil;

/**A context wrapper that wraps another context and adds a context-specific random number.
 */
class PrincipalMappingContext
extends AuthClassContextWrapper
{
  /**
   * Drawn once per wrapper, so the value stays the same for the context's lifetime.
   */
  private final int m_random = RandomUtil.generateRandomInt();

  PrincipalMappingContext(AuthClassContext parent)
  { super(parent);
  }
  
  /**@return See {@link PrincipalMappingContext}.
   */
  public int getRandom()
  { return m_random;
  }
}
