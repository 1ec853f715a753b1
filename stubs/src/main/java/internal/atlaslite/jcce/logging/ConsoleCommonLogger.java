// Replaces outside code: internal.atlaslite.jcce.logging.ConsoleCommonLogger, written from its callers.
package internal.atlaslite.jcce.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * A logger that writes to the console: standard error for WARNING and above, standard output
 * for the rest.
 */
public class ConsoleCommonLogger implements CommonLogger
{
	private final Level m_level;
	private final boolean m_debugMode;

	public ConsoleCommonLogger(Level level)
	{
		this(level, false);
	}

	/**
	 * @param level the lowest level written.
	 * @param debugMode whether debug output is wanted.
	 */
	public ConsoleCommonLogger(Level level, boolean debugMode)
	{
		m_level = (level == null) ? Level.INFO : level;
		m_debugMode = debugMode;
	}

	@Override
	public boolean isLoggable(Level level)
	{
		return (level != null) && (m_level != Level.OFF) && (level.intValue() >= m_level.intValue());
	}

	@Override
	public boolean isDebugMode()
	{
		return m_debugMode;
	}

	@Override
	public void log(Level level, String message)
	{
		if (!isLoggable(level))
			return;
		PrintStream out = (level.intValue() >= Level.WARNING.intValue()) ? System.err : System.out;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		synchronized (out)
		{
			out.println(time + ' ' + level.getName() + ' ' + message);
		}
	}
}
