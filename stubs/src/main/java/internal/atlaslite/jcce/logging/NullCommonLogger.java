// Replaces outside code: internal.atlaslite.jcce.logging.NullCommonLogger, written from its callers.
package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * A logger that logs nothing.
 */
public final class NullCommonLogger implements CommonLogger
{
	public static final NullCommonLogger INSTANCE = new NullCommonLogger();

	private NullCommonLogger()
	{
	}

	@Override
	public boolean isLoggable(Level level)
	{
		return false;
	}

	@Override
	public boolean isDebugMode()
	{
		return false;
	}

	@Override
	public void log(Level level, String message)
	{
	}
}
