/*
 * Configures a console logging driver stored as a ConsoleLogger element in the CFGO namespace.
 * FACTORY turns DOM elements into instances through the element constructor, and cloneLogger
 * duplicates one through the copy constructor. getJavaClass names ConsoleLoggingDriver as the
 * driver class, and the equality checks in CFGOBaseLogger compare that name.
 */
package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.logging.ConfigLogging;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigLoggingDriver;
import internal.atlaslite.jcce.logging.driver.console.impl.ConsoleLoggingDriver;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import org.w3c.dom.Element;

public class CFGOConsoleLogger extends CFGOLoggingDriver implements ConfigLoggingDriver
{
	private static final String TAG_NAME = "ConsoleLogger";
	private static final XMLBaseFactory<CFGOConsoleLogger> FACTORY = //
			new XMLBaseFactoryImpl<CFGOConsoleLogger>(CFGOConstants.CFGO_NS, TAG_NAME)
			{
				@Override
				public CFGOConsoleLogger newInstance(Element element)
				{
					return new CFGOConsoleLogger(element);
				}
			};

	public static XMLBaseFactory<CFGOConsoleLogger> getFactory()
	{
		return FACTORY;
	}

	public CFGOConsoleLogger(String id, String displayName)
	{
		// Passes LoggingType.FILE as the driver type, as the element constructor also does.
		super(id, displayName, ConfigLogging.LoggingType.FILE, TAG_NAME, CFGOConstants.CFGO_NS);
	}

	public CFGOConsoleLogger(CFGOConsoleLogger srcDriver)
	{
		super(srcDriver);
	}

	protected CFGOConsoleLogger(Element element)
	{
		super(element, ConfigLogging.LoggingType.FILE);
	}

	@Override
	public CFGOLogger cloneLogger()
	{
		return new CFGOConsoleLogger(this);
	}

	@Override
	public String getJavaClass()
	{
		// Every console logger returns this same name. As a result, the Java-class comparison in
		// equals and configEquals always matches between two of them.
		return ConsoleLoggingDriver.class.getName();
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		// If the content is enabled we perform the validation. Otherwise, we simply ignore and move on.
		if (isEnabled())
		{

			// Sets the initial content context for the validation messages (ie. the name of the content being
			// validated)
			try (ValidationMessages msgs = messages.pushEntityContext(this))
			{

				// Validation runs under this logger's context. ConfigUtil.disableIfError is then
				// applied again at this level to the collected messages.
				super.validate(msgs);

				ConfigUtil.disableIfError(this, msgs);

			}
		}
	}
}
