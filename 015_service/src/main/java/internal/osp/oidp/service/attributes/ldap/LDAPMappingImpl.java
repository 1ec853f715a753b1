/*
 * Extends the generic mapping with LDAP search contexts. The constructor turns each configured
 * context and scope pair into a deduplicated, immutable list of JNDIStoreSearchContext, and builds
 * a SearchContextHealthCheck over the set of distinct context names. During a lookup,
 * getDataSourceContext returns an LdapContext wrapper whose getSearchContexts reads that list
 * back. Health checks run the context check only when the node still passes and the list is
 * non-empty.
 */
package internal.osp.oidp.service.attributes.ldap;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.ldap.jndi.JNDIStoreSearchContext;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.attr.mapping.ldap.CFGLDAPMappingAttrDataBase;
import internal.osp.oidp.configuration.xml.schema.CFGContext;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.HasAttributeMapping;
import internal.osp.oidp.service.attributes.mapping.MappingImpl;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.DataSourceContextWrapper;
import internal.osp.oidp.service.source.data.IDataSourceHasSearch;
import internal.osp.oidp.service.source.data.ldap.LdapDataSourceContext;
import internal.osp.oidp.service.source.ldap.SearchContextHealthCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;

public class LDAPMappingImpl
	extends MappingImpl
	{
	/**
	 * Fixed at construction. It is empty when nothing is configured; otherwise it holds one entry
	 * per distinct context and scope pair, in the order the TreeSet gives them.
	 */
	private final Collection<? extends JNDIStoreSearchContext> m_searchContexts;
	private final SearchContextHealthCheck m_searchContextHealthCheck;

	public <T extends HasAttributeMapping<?>&HasId> LDAPMappingImpl(NIDPAuthenticationService service,T mapper,CFGLDAPMappingAttrDataBase config,IDataSourceHasSearch actualSource,boolean fReadOnly)
		throws CoreInitializationException
		{
		super(service, mapper,config,actualSource,fReadOnly);

		Collection<? extends CFGContext> cfgContexts=config.getSearchContexts();
		// With no contexts configured, the health check receives null instead of a set of context
		// names.
		if (cfgContexts.isEmpty())
			{
			m_searchContexts=Collections.emptyList();
			m_searchContextHealthCheck=new SearchContextHealthCheck(getService(),getSource(),null,this);
			}
		else
			{
			Collection<String> keys=new HashSet<String>(CollectionUtil.getHashInitialCapacity(cfgContexts.size()));
			Collection<JNDIStoreSearchContext> tempSearchContexts=new TreeSet<JNDIStoreSearchContext>();
			Collection<String> contexts=new HashSet<String>();
			int index=0;
			for (CFGContext cfgContext : cfgContexts)
				{
				// The key joins the context with the scope's XML form. The same context under two
				// scopes therefore stays as two entries, while a repeated pair is dropped. For
				// example, context X with scope A, then X with A again, then X with scope B, gives
				// two search contexts indexed 0 and 1.
				String keyStr=(cfgContext.getContext() + ':' + cfgContext.getScope().toXml());
				if (!keys.contains(keyStr))
					{
					// The index only advances for kept pairs, so the indexes run densely from 0.
					tempSearchContexts.add(new JNDIStoreSearchContext(index++,cfgContext.getScope(),cfgContext.getContext()));
					keys.add(keyStr);
					}
				// This set is filled for every entry, including duplicates, and ignores scope. A
				// null context is stored as the empty string so the health check still sees it.
				contexts.add(cfgContext.getContext()==null ? "" : cfgContext.getContext());
				}
			// Copying into a list freezes the TreeSet order, and the unmodifiable wrapper keeps
			// the list fixed after construction.
			m_searchContexts=Collections.unmodifiableCollection(new ArrayList<JNDIStoreSearchContext>(tempSearchContexts));
			m_searchContextHealthCheck=new SearchContextHealthCheck(getService(),getSource(),contexts,this);
			}
		}
	
	@Override
	public DataSourceContext getDataSourceContext(NIDPSession session, NIDPPrincipal principal, IDataSource source)
		{
		// Each call wraps the session in a new LdapContext; the principal and source arguments are
		// not used. This means the session itself supplies every other context behaviour.
		return new LdapContext(session);
		}
	
	protected Collection<? extends JNDIStoreSearchContext> getSearchContexts()
		{
		// The field is already unmodifiable; wrapping it again still stops callers from changing
		// the list.
		return Collections.unmodifiableCollection(m_searchContexts);
		}
	
	protected SearchContextHealthCheck getSearchContextHealthCheck()
		{
		return m_searchContextHealthCheck;
		}
	
	protected void performHealthCheck(OSPHealthComponent compNode, Locale locale, boolean fMinimalCheck, LogMessageBuilder logMsgBuilder, int depth)
		{
		if (compNode.getStatus() == OSPHealthComponent.Status.PASSED) 
			{
			if (!m_searchContexts.isEmpty()) 
				getSearchContextHealthCheck().performCheck(compNode, locale, fMinimalCheck, logMsgBuilder, depth);
			}
		}
	
	protected class LdapContext
		extends DataSourceContextWrapper
		implements LdapDataSourceContext 
		{
	
		public LdapContext(DataSourceContext context)
			{
			super(context);
			}
	
		@Override
		public Collection<? extends JNDIStoreSearchContext> getSearchContexts()
			{
			// Reads through the enclosing impl, so every wrapper it hands out sees the same search
			// contexts.
			return LDAPMappingImpl.this.getSearchContexts();
			}
		}
	}
