// Replaces outside code: internal.atlaslite.jcce.cef.CEFSeverity, written from its callers.
package internal.atlaslite.jcce.cef;

import java.util.logging.Level;

/**
 * CEF severities, each covering a range of the numeric 0-10 scale.
 */
public enum CEFSeverity
{
	LOW(0, 3, "Low"), MEDIUM(4, 6, "Medium"), HIGH(7, 8, "High"), VERY_HIGH(9, 10, "Very-High");

	private final int m_rangeLo;
	private final int m_rangeHi;
	private final String m_xml;

	private CEFSeverity(int rangeLo, int rangeHi, String xml)
	{
		m_rangeLo = rangeLo;
		m_rangeHi = rangeHi;
		m_xml = xml;
	}

	public int getRangeLo()
	{
		return m_rangeLo;
	}

	public int getRangeHi()
	{
		return m_rangeHi;
	}

	/** @return the name written in a CEF header. */
	public String toXml()
	{
		return m_xml;
	}

	/**
	 * @return the numeric severity of the level: SEVERE 8, WARNING 5, INFO 3, CONFIG 2, FINE 1,
	 *         finer 0; the default when there is no level.
	 */
	public static int fromLevel(Level level, int defaultValue)
	{
		if (level == null || level == Level.OFF)
			return defaultValue;
		int v = level.intValue();
		if (v >= Level.SEVERE.intValue())
			return 8;
		if (v >= Level.WARNING.intValue())
			return 5;
		if (v >= Level.INFO.intValue())
			return 3;
		if (v >= Level.CONFIG.intValue())
			return 2;
		if (v >= Level.FINE.intValue())
			return 1;
		return 0;
	}

	/** @return the severity whose range holds the level's numeric severity; the default when there is no level. */
	public static CEFSeverity fromLevel(Level level, CEFSeverity defaultValue)
	{
		if (level == null || level == Level.OFF)
			return defaultValue;
		int n = fromLevel(level, defaultValue.getRangeLo());
		for (CEFSeverity s : values())
		{
			if (n >= s.m_rangeLo && n <= s.m_rangeHi)
				return s;
		}
		return defaultValue;
	}
}
