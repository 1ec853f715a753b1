// Replaces outside code: internal.atlaslite.jcce.logging.driver.console.impl.ConsoleLoggingDriver, written from its callers.
package internal.atlaslite.jcce.logging.driver.console.impl;

import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigLoggingDriver;
import internal.atlaslite.jcce.logging.driver.shared.impl.AbstractLoggingDriver;

import java.io.PrintStream;
import java.util.logging.Level;

/**
 * Writes log entries to the console: standard error for WARNING and above, standard output for
 * the rest.
 */
public class ConsoleLoggingDriver extends AbstractLoggingDriver<ConfigLoggingDriver>
{
	public ConsoleLoggingDriver(ConfigLoggingDriver config, DriverContext context)
	{
		super(config, context);
	}

	@Override
	protected void write(Level level, String text)
	{
		PrintStream out = (level.intValue() >= Level.WARNING.intValue()) ? System.err : System.out;
		synchronized (out)
		{
			out.println(text);
		}
	}
}
