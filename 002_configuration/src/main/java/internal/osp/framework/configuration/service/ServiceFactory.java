package internal.osp.framework.configuration.service;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;

/**
 * The factories of {@link CFGOService service configurations}; the implementations are found
 * through the {@link java.util.ServiceLoader}, so each service part adds its own.
 */
public interface ServiceFactory extends ExecutableFactory<CFGOService>
	{
	/**
	 * Allows any number of service elements, of any element that a service factory creates.
	 */
	ValidationItem ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(ServiceFactory.class, Cardinality.ZEROORMORE);
	}
