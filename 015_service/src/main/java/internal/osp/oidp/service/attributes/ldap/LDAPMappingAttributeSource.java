/*
 * Connects the generic mapping source base to an LDAPMappingImpl that is built in read-only mode,
 * so attribute reads search the configured LDAP contexts. Health checks are passed straight to
 * that impl. The base constructor calls newMappingImpl, so the impl is ready before getAttributes
 * or a health check is called.
 */
package internal.osp.oidp.service.attributes.ldap;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.attr.mapping.ldap.CFGLDAPMappingAttrDataBase;
import internal.osp.oidp.configuration.attr.source.ldap.CFGLDAPMappingAttributeSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.mapping.MappingAttrSourceBase;

import java.util.Locale;

public class LDAPMappingAttributeSource
	extends MappingAttrSourceBase<CFGLDAPMappingAttributeSource,LDAPMappingImpl>
	{

	public LDAPMappingAttributeSource(NIDPAuthenticationService svc,CFGLDAPMappingAttributeSource config)
		throws CoreInitializationException
		{
		super(svc, config);
		}

	@Override
	protected LDAPMappingImpl newMappingImpl() throws CoreInitializationException
		{
		// The final argument true makes the impl read-only, which separates it from the sink
		// variant built from the same config type. This runs during the base constructor, so it
		// must not rely on fields declared in this subclass.
		return new LDAPMappingImpl(getService(), this,(CFGLDAPMappingAttrDataBase)getConfig(),getSource(),true);
		}

	@Override
	protected void performHealthCheck(OSPHealthComponent compNode, Locale locale, boolean fMinimalCheck, LogMessageBuilder logMsgBuilder, int depth)
		{
		// The impl adds nothing here unless compNode is still PASSED and at least one search
		// context exists.
		getMappingImpl().performHealthCheck(compNode, locale, fMinimalCheck, logMsgBuilder, depth);
		}
	}
