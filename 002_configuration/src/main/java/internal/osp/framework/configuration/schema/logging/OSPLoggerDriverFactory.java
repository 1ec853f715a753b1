/*
 * Builds a factory whose item factories are the console logger and java.util logger factories;
 * they are gathered once into a static collection and handed to the base factory by the
 * constructor.
 */
package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import java.util.Collection;

public class OSPLoggerDriverFactory extends ExecutableFactoryImpl<CFGOLogger> implements LoggerDriverFactory
	{
	private static final Collection<? extends XMLBaseFactory<? extends CFGOLogger>> ITEM_FACTORIES = CollectionUtil
			.finalCollection(CFGOConsoleLogger.getFactory(), CFGOJavaUtilLogger.getFactory());

	public OSPLoggerDriverFactory()
		{
		super(ITEM_FACTORIES);
		}
	}
