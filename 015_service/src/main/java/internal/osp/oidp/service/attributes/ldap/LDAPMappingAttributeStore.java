/*
 * Builds an LDAP attribute store as a pair of a derived source and a derived sink. Each factory
 * copies the store's id, display name, data source reference, attribute mapping, lookup criterion
 * and search contexts into a new source or sink config, then wraps that config. Because both sides
 * get the same settings, reading and writing find the same entry. The health check only probes the
 * source, and only when the node has passed so far and contexts are configured.
 */
package internal.osp.oidp.service.attributes.ldap;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.attr.sink.ldap.CFGLDAPMappingAttributeSink;
import internal.osp.oidp.configuration.attr.source.ldap.CFGLDAPMappingAttributeSource;
import internal.osp.oidp.configuration.attr.store.ldap.CFGLDAPMappingAttributeStore;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.IAttributeSink;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.attributes.mapping.MappingAttrStoreBase;

import java.util.Locale;

public class LDAPMappingAttributeStore
	extends MappingAttrStoreBase<CFGLDAPMappingAttributeStore>
	{

	public LDAPMappingAttributeStore(NIDPAuthenticationService svc,CFGLDAPMappingAttributeStore config)
		throws CoreInitializationException
		{
		super(svc, config);
		}

	@Override
	protected IAttributeSource newSourceImpl(NIDPAuthenticationService svc,CFGLDAPMappingAttributeStore config) throws CoreInitializationException
		{
		// The source and sink factories copy the same fields. Any new store setting must be added
		// to both, or the read side and write side will look up different entries.
		CFGLDAPMappingAttributeSource source=new CFGLDAPMappingAttributeSource(config.getId(),config.getDisplayName());
		source.setDataSourceRefId(config.getDataSourceRefId());
		source.setAttributeMapping(config.getAttributeMapping());
		// The expression takes priority, and the search filter is copied only when no expression
		// is set. The derived config therefore carries exactly one of the two.
		if (config.getExpression() != null)
			source.setExpression(config.getExpression());
		else
			source.setSearchFilter(config.getSearchFilter());
		// Only the LDAP store copies search contexts. Without them, the derived impl would start
		// with an empty context list and skip its context health check.
		source.setSearchContexts(config.getSearchContexts());
		return new LDAPMappingAttributeSource(svc,source);
		}
	
	@Override
	protected IAttributeSink newSinkImpl(NIDPAuthenticationService svc,CFGLDAPMappingAttributeStore config) throws CoreInitializationException
		{
		CFGLDAPMappingAttributeSink sink=new CFGLDAPMappingAttributeSink(config.getId(),config.getDisplayName());
		sink.setDataSourceRefId(config.getDataSourceRefId());
		sink.setAttributeMapping(config.getAttributeMapping());
		if (config.getExpression() != null)
			sink.setExpression(config.getExpression());
		else
			sink.setSearchFilter(config.getSearchFilter());
		sink.setSearchContexts(config.getSearchContexts());
		return new LDAPMappingAttributeSink(svc,sink);
		}
	
	@Override
	protected void performHealthCheck(OSPHealthComponent compNode, Locale locale, boolean fMinimalCheck, LogMessageBuilder logMsgBuilder, int depth)
		{
		// A node that has already failed is left alone, so its earlier failure is not overwritten.
		// Only the source is probed, because the sink was built from the same search contexts.
		if (compNode.getStatus() == OSPHealthComponent.Status.PASSED) 
			{
			if (!getConfig().getSearchContexts().isEmpty()) 
				{
				OSPHealthComponent childComp=getSourceImpl().healthCheckEx(locale, fMinimalCheck, logMsgBuilder, depth);
				// A passing child is not attached. Only a non-passing result has its status copied
				// onto this node and its details added as a child.
				if (childComp.getStatus() != OSPHealthComponent.Status.PASSED)
					{
					compNode.setStatus(childComp.getStatus());
					compNode.addHealthComponent(childComp);
					}
				}
			}
		}
	}
