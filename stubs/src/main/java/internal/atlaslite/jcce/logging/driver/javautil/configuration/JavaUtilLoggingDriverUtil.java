// Replaces outside code: internal.atlaslite.jcce.logging.driver.javautil.configuration.JavaUtilLoggingDriverUtil, written from its callers.
package internal.atlaslite.jcce.logging.driver.javautil.configuration;

/**
 * Conversions of the file logging driver's settings.
 */
public final class JavaUtilLoggingDriverUtil implements JavaUtilLoggingDriverConstants
{
	private static final String[] XML_NAMES = { "none", "hour", "day", "week", "month" };
	private static final String[] LABELS = { "Never", "Hourly", "Daily", "Weekly", "Monthly" };

	private JavaUtilLoggingDriverUtil()
	{
	}

	/** @return the WRAP_TIME constant of the name ("none", "hour", "day", "week", "month"); daily when unknown. */
	public static int wrapTimeFromXml(String name)
	{
		for (int i = 0; i < XML_NAMES.length; i++)
		{
			if (XML_NAMES[i].equalsIgnoreCase((name == null) ? null : name.trim()))
				return i;
		}
		return WRAP_TIME_DAY;
	}

	/** @return the name of the WRAP_TIME constant as written in configuration. */
	public static String wrapTimeToXml(int wrapTime)
	{
		return XML_NAMES[valid(wrapTime)];
	}

	/** @return a label for the WRAP_TIME constant, e.g. "Daily". */
	public static String getLabeledWrapTime(int wrapTime)
	{
		return LABELS[valid(wrapTime)];
	}

	/** @return the number, or "unlimited" for a value below 1. */
	public static String getLabeledMaxArchiveFiles(int maxArchiveFiles)
	{
		return (maxArchiveFiles < 1) ? "unlimited" : Integer.toString(maxArchiveFiles);
	}

	private static int valid(int wrapTime)
	{
		return (wrapTime >= 0 && wrapTime < XML_NAMES.length) ? wrapTime : WRAP_TIME_DAY;
	}
}
