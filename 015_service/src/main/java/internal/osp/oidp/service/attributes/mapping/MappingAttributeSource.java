/*
 * Generic mapping source that builds a plain MappingImpl in read-only mode, with no LDAP search
 * contexts.
 */
package internal.osp.oidp.service.attributes.mapping;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.oidp.configuration.attr.source.mapping.CFGMappingAttributeSource;
import internal.osp.oidp.service.NIDPAuthenticationService;

public class MappingAttributeSource
	extends MappingAttrSourceBase<CFGMappingAttributeSource,MappingImpl>
	{

	public MappingAttributeSource(NIDPAuthenticationService svc,CFGMappingAttributeSource config)
		throws CoreInitializationException
		{
		super(svc, config);
		}

	@Override
	protected MappingImpl newMappingImpl() throws CoreInitializationException
		{
		// The final argument true makes the impl read-only. This runs inside the base constructor.
		return new MappingImpl(getService(), this,getConfig(),getSource(),true);
		}
	}
