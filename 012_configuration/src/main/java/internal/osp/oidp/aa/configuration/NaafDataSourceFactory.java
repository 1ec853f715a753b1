/*
 * Supplies the data source factory for this package. The superclass receives a fixed collection
 * whose only element is the factory for CFGNaafDataSource, and further data source types would be
 * listed in ITEM_FACTORIES.
 */
package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.datasource.CFGDataSource;
import internal.osp.oidp.configuration.datasource.DataSourceFactory;

import java.util.Collection;

/**
 * A factory for supported naaf data source configuration types<br>
 *
 */
public class NaafDataSourceFactory extends ExecutableFactoryImpl<CFGDataSource> implements DataSourceFactory
{
	private static final Collection<? extends XMLBaseFactory<? extends CFGDataSource>> ITEM_FACTORIES = CollectionUtil.finalCollection(
	  new XMLBaseFactory[]
		{ //
		  CFGNaafDataSource.getFactory() //
		});

	public NaafDataSourceFactory()
	{
		super(ITEM_FACTORIES);
	}
}
