/*
 * Connects the generic mapping sink base to an LDAPMappingImpl that is built in writable mode, so
 * attributes written through this sink are looked up using LDAP search contexts. Health checks are
 * passed straight to that impl. The base constructor calls newMappingImpl, so the impl already
 * exists before any lookup or health check runs.
 */
package internal.osp.oidp.service.attributes.ldap;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.attr.mapping.ldap.CFGLDAPMappingAttrDataBase;
import internal.osp.oidp.configuration.attr.sink.ldap.CFGLDAPMappingAttributeSink;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.mapping.MappingAttrSinkBase;

import java.util.Locale;

public class LDAPMappingAttributeSink
	extends MappingAttrSinkBase<CFGLDAPMappingAttributeSink,LDAPMappingImpl>
	{

	public LDAPMappingAttributeSink(NIDPAuthenticationService svc,CFGLDAPMappingAttributeSink config)
		throws CoreInitializationException
		{
		super(svc, config);
		}

	@Override
	protected LDAPMappingImpl newMappingImpl() throws CoreInitializationException
		{
		// The final argument false means the impl is not read-only, which is the one difference
		// from the source variant. The cast assumes the sink config is a
		// CFGLDAPMappingAttrDataBase. This runs inside the base constructor, so it must not read
		// fields declared in this class.
		return new LDAPMappingImpl(getService(), this,(CFGLDAPMappingAttrDataBase)getConfig(),getSource(),false);
		}

	@Override
	protected void performHealthCheck(OSPHealthComponent compNode, Locale locale, boolean fMinimalCheck, LogMessageBuilder logMsgBuilder, int depth)
		{
		// Any context checks come from the impl, which skips them when compNode has already failed
		// or when no search contexts are configured.
		getMappingImpl().performHealthCheck(compNode, locale, fMinimalCheck, logMsgBuilder, depth);
		}
	}
