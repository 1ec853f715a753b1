/*
 * Helpers shared by the auth plug-ins: a common plug-in signature, and a generated id for
 * auto-configured plug-in entries.
 */
package internal.osp.oidp.service.source.authplugin;

import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.AuthPlugin;
import internal.osp.oidp.service.source.DataSourceWithPluginSupport;
import internal.osp.oidp.service.source.IDataSource;

public abstract class AuthPluginUtil
{
	/**
	 * Each call returns a new signature naming NIDPPrincipal as the principal class and
	 * DataSourceWithPluginSupport as the data source class.
	 */
	public static AuthPlugin.Signature getSignature()
	{
		return new AuthPlugin.Signature()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Class<? extends NIDPPrincipal> getPrincipalClass()
			{
				return NIDPPrincipal.class;
			}

			@SuppressWarnings("unchecked")
			@Override
			public Class<? extends IDataSource> getDataSourceClass()
			{
				return DataSourceWithPluginSupport.class;
			}
		};
	}

	/**
	 * Joins the id and the simple class name, so an id "ds1" and PasswordAuthPlugin give
	 * "ds1-auto-PasswordAuthPlugin".
	 */
	public static String getAutoId(final HasId ds, final Class<? extends AuthPlugin<?>> clazz)
	{
		return ds.getId() + "-auto-" + clazz.getSimpleName();
	}
}
