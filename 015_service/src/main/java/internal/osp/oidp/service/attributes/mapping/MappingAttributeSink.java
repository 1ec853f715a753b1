/*
 * Generic mapping sink that builds a plain MappingImpl in writable mode, with no LDAP search
 * contexts.
 */
package internal.osp.oidp.service.attributes.mapping;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.oidp.configuration.attr.sink.mapping.CFGMappingAttributeSink;
import internal.osp.oidp.service.NIDPAuthenticationService;

public class MappingAttributeSink
	extends MappingAttrSinkBase<CFGMappingAttributeSink,MappingImpl>
	{

	public MappingAttributeSink(NIDPAuthenticationService svc,CFGMappingAttributeSink config)
		throws CoreInitializationException
		{
		super(svc, config);
		}

	@Override
	protected MappingImpl newMappingImpl() throws CoreInitializationException
		{
		// The final argument false makes the impl writable. This runs inside the base constructor.
		return new MappingImpl(getService(), this,getConfig(),getSource(),false);
		}
	}
