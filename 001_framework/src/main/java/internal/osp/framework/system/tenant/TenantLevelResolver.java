package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.base.ReferenceUtil;

/**
 * Simple {@link ReferenceResolver} that can only resolve top-level references.
 */
public class TenantLevelResolver implements ReferenceResolver
{
  private final CFGOTenant m_cfgTenant;

  /**
   * Create a new resolver for the given tenant config element.
   *
   * @param cfgTenant The tenant config element to use for resolving references
   */
  public TenantLevelResolver(CFGOTenant cfgTenant)
  {
    m_cfgTenant = cfgTenant;
  }

  /*
   * (non-Javadoc)
   *
   * @see internal.osp.framework.configuration.schema.base.ReferenceResolver#isResolvable(java.lang.String,
   * internal.osp.framework.configuration.schema.base.ReferenceType)
   */
  @Override
  public TernaryValue isResolvable(String id, ReferenceType refType)
  {
    // Resolving as Object asks only whether something exists, so the answer is never UNKNOWN, only
    // TRUE or FALSE.
    Object values = resolve(id, refType, Object.class);
    return values != null ? TernaryValue.TRUE : TernaryValue.FALSE;
  }

  /*
   * (non-Javadoc)
   *
   * @see internal.osp.framework.configuration.schema.base.ReferenceResolver#isResolvable(int,
   * internal.osp.framework.configuration.schema.base.ReferenceType)
   */
  @Override
  public TernaryValue isResolvable(int index, ReferenceType refType)
  {
    Object values = resolve(index, refType, Object.class);
    return values != null ? TernaryValue.TRUE : TernaryValue.FALSE;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * internal.osp.framework.configuration.schema.base.ReferenceResolver#resolve(java.lang.String,
   * internal.osp.framework.configuration.schema.base.ReferenceType, java.lang.Class)
   */
  @Override
  public <T> T resolve(String id, ReferenceType refType, Class<? extends T> cls)
  {
    // String ids resolve only for non-integer reference types, and a null or undefined id yields
    // null rather than a lookup.
    return (refType == null || refType.isInteger() || !StringUtil.isDefined(id)) ? null : ReferenceUtil.returnOrDelegate(id, refType, cls, null, m_cfgTenant);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * internal.osp.framework.configuration.schema.base.ReferenceResolver#resolve(int,
   * internal.osp.framework.configuration.schema.base.ReferenceType, java.lang.Class)
   */
  @Override
  public <T> T resolve(int index, ReferenceType refType, Class<? extends T> cls)
  {
    // Index lookups are accepted only for integer reference types; any other type yields null.
    return (refType == null || !refType.isInteger()) ? null : ReferenceUtil.returnOrDelegate(index, refType, cls, null, m_cfgTenant);
  }

}
