/*
 * Supplies the contract executable item factory for this package. The superclass receives a fixed
 * collection of four element factories: those of CFGNaafFactor, CFGNaafEvent, CFGNaafEventService
 * and CFGNaafSelectPrincipal. A new item type is added by listing its getFactory() in
 * ITEM_FACTORIES.
 */
package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.ContractExecutableFactoryImpl;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;

import java.util.Collection;

/**
 * A factory for supported naaf contract executable item configuration types.
 *
 *
 */
public class NaafContractExecutableFactory extends ContractExecutableFactoryImpl
{
	private static final Collection<? extends XMLBaseFactory<? extends CFGContractExecutable>> ITEM_FACTORIES = CollectionUtil.finalCollection(
	  new XMLBaseFactory[]
		{
		  CFGNaafFactor.getFactory(),
		  CFGNaafEvent.getFactory(),
		  CFGNaafEventService.getFactory(),
		  CFGNaafSelectPrincipal.getFactory()});

	public NaafContractExecutableFactory()
	{
		super(ITEM_FACTORIES);
	}
}
