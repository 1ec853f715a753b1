package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;

/**
 * The factories of {@link CFGOLogger logger configurations}; the implementations are found through
 * the {@link java.util.ServiceLoader}, so each driver part adds its own.
 */
public interface LoggerDriverFactory extends ExecutableFactory<CFGOLogger>
{
	/**
	 * Allows any number of logger elements, of any element that a logger driver factory creates.
	 */
	ValidationItem ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(LoggerDriverFactory.class, Cardinality.ZEROORMORE);
}
