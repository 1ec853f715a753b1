/*
 * Caches the ids of the enabled scopes that release a claim attribute, and uses them to decide
 * whether a token's granted scope ids allow that attribute. Entries are keyed per tenant,
 * attribute name, OpenID Connect flag and application. One shared instance serves all callers.
 * isAccessGranted reads the map under a read lock, builds a missing entry with buildGrantIds
 * outside any lock, and then stores it under the write lock. AccessKey supplies the key's equality
 * and hash.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPTenant;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.service.oauth2.oic.TokenClaimsContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AttrAccessCache
{	// ==============================
	// Static Members
	
	private static final LazyAllocator<AttrAccessCache> SINGLETON = 
	      new LazyAllocator<AttrAccessCache>
	         (
	            new LazyAllocator.HasAllocate<AttrAccessCache>()
	            {	
	               @Override
	               public AttrAccessCache allocate()
	               {	
	                  return new AttrAccessCache();
	               }
	            }
	         );

	public static AttrAccessCache getInstance()
	{	
		return SINGLETON.get();
	}
	
	// ======================================
	// Instance Members
	
	private final ReadWriteLock m_lock = new ReadWriteLock();
	
	/**
	 * Values come from buildGrantIds and are shared by all callers asking for the same key; reads
	 * and writes happen only under m_lock.
	 */
	private final Map<AccessKey, Collection<Integer>> m_accessMap = new HashMap<AccessKey, Collection<Integer>>();
	
	// ==============================
	 // Constructors
	
	private AttrAccessCache()
	{	
	}
	
	protected ReadWriteLock getLock()
	{	return m_lock;
	}
	
	/**
	 * Returns false for an undefined attribute name, and true when the application has no enabled
	 * scope definitions for this protocol. Otherwise it returns true only if some byte in
	 * attrGrantIds equals the id of a scope that releases the attribute.
	 */
	public boolean isAccessGranted(TokenClaimsContext claimsContext, String attrName, byte [] attrGrantIds)
	{	boolean result = false;
		
		if (StringUtil.isDefined(attrName))
		{	CFGOAuth2Application cfgApp = claimsContext.getApplication();
			if (cfgApp.isAnyScopeDefinitionEnabled(claimsContext.isOpenIdConnect()))
			{	// Build the lookup key.
				// Applications built from the same template share a key through their template
				// reference id, so they share one cached entry.
				final AccessKey key = new AccessKey
												  (claimsContext.getService().getTenant(), 
														attrName, 
														claimsContext.isOpenIdConnect(), 
														claimsContext.getApplication());
			
				// On a miss the ids are built without a lock, then stored under the write lock
				// only if no other thread stored them first; otherwise the stored collection is
				// taken, so each key keeps a single collection.
				Collection<Integer> grantIds = null;
			
				// See if it exists first.
				try (ReadWriteLock.LockState closable = getLock().lockForRead())
				{	grantIds = m_accessMap.get(key);
				}
				
				// If it doesn't, build it.
				if (grantIds == null)
				{	grantIds = buildGrantIds(claimsContext, attrName);

					// We need to secure a write lock an check to see 
					// if it exists before adding it.
					try (ReadWriteLock.LockState closable = getLock().lockForWrite())
					{	if (m_accessMap.containsKey(key) == false)
						{	m_accessMap.put(key, grantIds);
						}
						else
						{	grantIds = m_accessMap.get(key);
						}
					}
				}
			
				// Now that we have the grant Ids needed to access the attribute,
				// make sure the given list of grants has one, too.
				for (final int grantId : grantIds)
				{	for (final byte tokenGrantIdByte : attrGrantIds)
					{	final int tokenGrantId = ((int)tokenGrantIdByte) & 0x000000FF;
						// Token bytes are masked to 0..255 before this test, so a byte of -56
						// becomes 200 and matches scope id 200.
						if (grantId == tokenGrantId)
						{	result = true;
							break;
						}
					}
				}
			}
			else
			{	// Application has not defined any scopes.
				// With no scope definitions enabled, every defined attribute is released.
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Collects the id of each enabled scope whose definition contains attrName; an empty result
	 * makes isAccessGranted deny the attribute. Returns an empty list for no ids, a one-element
	 * set for one id, and an exactly sized list copy for two or more.
	 */
	protected Collection<Integer> buildGrantIds(TokenClaimsContext tokenContext, String attrName)
	{	final Collection<Integer> grantIds = new ArrayList<Integer>();
		
		for (final HasScopeDefinition hasScope : tokenContext.getApplication().getEnabledScopes(tokenContext.isOpenIdConnect()))
		{	if (hasScope.contains(attrName))
			{	grantIds.add(hasScope.getNId());
			}
		}
		
		if (grantIds.isEmpty())
		{	return Collections.emptyList();
		}
		else
		{	if (grantIds.size() == 1)
			{	return Collections.singleton(CollectionUtil.getFirst(grantIds));
			}
			else
			{	final Collection<Integer> readOnlyIds = new ArrayList<Integer>(grantIds.size());
				readOnlyIds.addAll(grantIds);
				return readOnlyIds;
			}
		}
	}
	
	/**
	 * Cache key; equals and hashCode use the same four fields, as HashMap needs for lookups to
	 * find stored entries.
	 */
	private static class AccessKey implements HasBuildString
	{	private final String m_tenantId;
		private final String m_attrName;
		private final String m_oauthId;
		private final boolean m_openId;
		
		AccessKey(OSPTenant tenant, String attrName, boolean openId, CFGOAuth2Application application)
		{	m_tenantId = tenant.getId();
			m_attrName = attrName;
			m_openId = openId;
			
			// Template-based applications are keyed by template reference id, all others by client
			// id.
			String refIdOrClientId = null;
			if (application.isFromTemplate())
			{	refIdOrClientId = application.getTemplateRefId();
			}
			else
			{	refIdOrClientId = application.getClientId();
			}
			
			m_oauthId = refIdOrClientId;
		}
		
		protected String getTenantId()
		{	return m_tenantId;
		}
		
		protected String getAttrName()
		{	return m_attrName;
		}
		
		protected String getOAuthId()
		{	return m_oauthId;
		}
		
		protected boolean isOpenId()
		{	return m_openId;
		}
		
		/**
		 * Folds the four fields into the hash in a fixed order; equal keys hash equally because
		 * equals compares exactly these fields.
		 */
		@Override
		public int hashCode()
		{	int hc = 0;
			
			hc = HashCodeUtil.hash(hc, getAttrName());
			hc = HashCodeUtil.hash(hc, getOAuthId());
			hc = HashCodeUtil.hash(hc, isOpenId());
			hc = HashCodeUtil.hash(hc, getTenantId());
			
			return hc;
		}
		
		@Override
		public boolean equals(Object obj)
		{	boolean result = this == obj;
			
			if (result == false)
			{	if (obj instanceof AccessKey)
				{	if (StringUtil.areReferencesEqual(getAttrName(), ((AccessKey) obj).getAttrName()))
					{	if (StringUtil.areReferencesEqual(getOAuthId(), ((AccessKey) obj).getOAuthId()))
						{	if (isOpenId() == ((AccessKey) obj).isOpenId())
							{	if (StringUtil.areReferencesEqual(getTenantId(), ((AccessKey) obj).getTenantId()))
								{	result = true;
								}
							}
						}
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Renders tenant:attribute:oauthId:openId, for example t1:email:app1:true, which toString
		 * also returns.
		 */
		@Override
		public StringBuilder buildString(StringBuilder sb, int nTab)
		{	sb.append(getTenantId()).append(':').append(getAttrName()).append(':');
			sb.append(getOAuthId()).append(':').append(isOpenId());
			return sb;
		}
		
		@Override
		public final String toString()
		{	return buildString(new StringBuilder(), 0).toString();
		}
	}
}
