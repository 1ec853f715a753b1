/*
 * Exposes facts about an NIDPSession, such as its id, type, authenticated flag, tracking id, roles
 * and authentication time, as attribute values. Each requested name is resolved to a native name
 * in three steps: the configured local-to-native map, then a lookup by native name in that map,
 * then the built-in NATIVE_ENTRIES. The native name selects a ValueHandler, which reads the value
 * from the session. Names that do not resolve, or that have no handler, are left out of the
 * result. This source has no schema, and its health check returns null.
 */
package internal.osp.oidp.service.session;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.identity.NullIdentitySchema;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.attr.source.session.CFGSessionAttributeSource;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapEntry;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeMap;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.attributes.MapEntry;
import internal.osp.oidp.service.principal.NIDPPrincipal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class SessionAttributeSource extends CoreIdentifiers implements IAttributeSource
  {
  /**
   * Keys are compared ignoring case, so a native name of "ROLES" selects the same handler as
   * "roles".
   */
  protected static final Map<? extends String,? extends ValueHandler>
    VALUE_HANDLERS=CollectionUtil.finalTreeMap(StringUtil.CASE_IGNORE_COMPARATOR,
      CollectionUtil.newEntry("id",new IdHandler()),
      CollectionUtil.newEntry("type",new TypeHandler()),
      CollectionUtil.newEntry("authenticated",new AuthenticatedHandler()),
      CollectionUtil.newEntry("authTrackingId",new AuthTrackingIdHandler()),
      CollectionUtil.newEntry("roles",new RolesHandler()),
      CollectionUtil.newEntry("authTime",new AuthTimeHandler())
    );

  /**
   * authTime has a handler but no entry here, so it resolves only when the configured attribute
   * map names it as a native attribute.
   */
  protected static final Map<? extends String,? extends MapEntry>
    NATIVE_ENTRIES=CollectionUtil.finalTreeMap(StringUtil.CASE_IGNORE_COMPARATOR,
      CollectionUtil.newEntry("id",new MapEntry("id",false)),
      CollectionUtil.newEntry("type",new MapEntry("type",false)),
      CollectionUtil.newEntry("authenticated",new MapEntry("authenticated",false)),
      CollectionUtil.newEntry("authTrackingId",new MapEntry("authTrackingId",false)),
      CollectionUtil.newEntry("roles",new MapEntry("roles",false))
    );

  /**
   * Each handler turns one session property into string values; most return a single value.
   */
  protected static interface ValueHandler
    {
    public Collection<? extends String> getValue(NIDPSession session);
    }

  protected static class IdHandler implements ValueHandler
    {
    @Override
    public Collection<? extends String> getValue(NIDPSession session)
      {
      return Collections.singleton(session.getImmutableId());
      }
    }

  protected static class TypeHandler implements ValueHandler
    {
    @Override
    public Collection<? extends String> getValue(NIDPSession session)
      {
      return Collections.singleton(session.getType().toXml());
      }
    }

  protected static class AuthenticatedHandler implements ValueHandler
    {
    @Override
    public Collection<? extends String> getValue(NIDPSession session)
      {
      return Collections.singleton(Boolean.toString(session.isAuthenticated()));
      }
    }

  protected static class AuthTrackingIdHandler implements ValueHandler
    {
    @Override
    public Collection<? extends String> getValue(NIDPSession session)
      {
      return Collections.singleton(session.getAuthTrackingId());
      }
    }

  protected static class RolesHandler implements ValueHandler
    {
    @Override
    public Collection<? extends String> getValue(NIDPSession session)
      {
      // Roles are returned as the session's own collection, which makes this the one multi-valued
      // attribute.
      return session.getRoles();
      }
    }

  protected static class AuthTimeHandler implements ValueHandler
    {
    @Override
    public Collection<? extends String> getValue(NIDPSession session)
      {
      // The authentication time is rendered as the decimal string of the long the session returns.
      return Collections.singleton(Long.toString(session.getAuthenticatedTime()));
      }
    }

  private final NIDPAuthenticationService m_service;
  private final CFGSessionAttributeSource m_config;
  private final AttributeMap<MapEntry> m_attrMap;
  
  public SessionAttributeSource(NIDPAuthenticationService service,CFGSessionAttributeSource config) throws CoreInitializationException
    {
    super(config.getId(),config.getDisplayName());
    m_service=service;    
    m_config=config;
    
    m_attrMap=new AttributeMap<MapEntry>(getId(),getDisplayName());
    // Each configured entry maps a local name to its native name; the resulting map is what
    // getAttributeMap returns.
    for (CFGAttributeMapEntry entry : getConfig().getAttributeMapping().getMapEntries())
      m_attrMap.putEntry(entry.getLocalAttrName(),new MapEntry(entry.getNativeAttrName(),false));
    
    return;
    }
  
  protected NIDPAuthenticationService getService()
    {
    return m_service;
    }
  
  protected CFGSessionAttributeSource getConfig()
    {
    return m_config;
    }
  
  /**
   * Returns null when no step matches. For example, "roles" with no configured mapping falls
   * through to NATIVE_ENTRIES and resolves to the native name "roles".
   */
  protected MapEntry mapAttrName(String name)
    {
    MapEntry nativeEntry=getAttributeMap().getEntry(name);
    if (nativeEntry==null)
      {
      nativeEntry=getAttributeMap().getEntryByNativeName(name);
      if (nativeEntry==null)
        nativeEntry=NATIVE_ENTRIES.get(name);
      }
    
    return nativeEntry;
    }

  @Override
  public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session,NIDPPrincipal principal,Collection<? extends String> requestedAttributeNames) throws CoreExceptionWithOutcome
    {
    Collection<AttributeSourceValue> rc=null;
    
    if (!CollectionUtil.isEmpty(requestedAttributeNames))
      {
      // A single requested name is answered with an immutable singleton, avoiding a list
      // allocation.
      if (requestedAttributeNames.size()==1)
        {
        String name=CollectionUtil.getFirst(requestedAttributeNames);
        MapEntry nativeEntry=mapAttrName(name);
        if (nativeEntry!=null)
          {
          ValueHandler vh=VALUE_HANDLERS.get(nativeEntry.getNativeName());
          if (vh!=null)
            rc=Collections.singleton(new AttributeSourceValue(name,vh.getValue(session)));
          }
        }
      else
        {
        rc=new ArrayList<AttributeSourceValue>(requestedAttributeNames.size());
        for (String name : requestedAttributeNames)
          {
          MapEntry nativeEntry=mapAttrName(name);
          if (nativeEntry!=null)
            {
            ValueHandler vh=VALUE_HANDLERS.get(nativeEntry.getNativeName());
            if (vh!=null)
              rc.add(new AttributeSourceValue(name,vh.getValue(session)));
            }
          }
        }
      }
    
    // A null or empty result becomes an immutable empty list, so callers never receive null.
    return CollectionUtil.isEmpty(rc)?Collections.<AttributeSourceValue>emptyList():rc;
    }

  @Override
  public String getStoreIdentifier() throws CoreExceptionWithOutcome
    {
    // The store identifier is the class's simple name, "SessionAttributeSource", whatever the
    // configured id is.
    return SessionAttributeSource.class.getSimpleName();
    }

  @Override
  public AttributeMap<? extends MapEntry> getAttributeMap()
    {
    return m_attrMap;
    }

  @Override
  public IdentitySchema getSchema() throws CoreExceptionWithOutcome
    {
    return NullIdentitySchema.INSTANCE;
    }

  @Override
  public OSPHealthComponent healthCheckEx(Locale locale,boolean showInternalComponents,LogMessageBuilder builder,int level)
    {
    // No health component is reported for this source.
    return null;
    }
  }
