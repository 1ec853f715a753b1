/*
 * Supplies the authentication source factory for this package. The superclass receives a fixed
 * collection containing only the factory for CFGNaafAuthenticationSource, so that is the one
 * configuration type registered here.
 */
package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.AuthSourceFactory;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;

import java.util.Collection;

/**
 * A factory for supported naaf authentication source configuration types
 *
 */
public class NaafAuthSourceFactory extends ExecutableFactoryImpl<CFGAuthSource> implements AuthSourceFactory
{
	private static final Collection<? extends XMLBaseFactory<? extends CFGAuthSource>> FACTORIES = CollectionUtil.finalCollection(
	  new XMLBaseFactory[]
		{ //
		  CFGNaafAuthenticationSource.getFactory() //
		});

	public NaafAuthSourceFactory()
	{
		super(FACTORIES);
	}
}
