// Replaces outside code: the library's names of unit spaces of durations in milliseconds, written from its callers.
package internal.atlaslite.jcce.statistics.spectrometer.unitspaces;

/**
 * Names a unit space (a range of durations in milliseconds), such as "lt10ms", "lt1s" or "ge10s".
 */
public class UnitSpaceFormatterMilliseconds
{
	/**
	 * @param lower Least value of the space (inclusive); Long.MIN_VALUE when it has none.
	 * @param upper Bound of the space (exclusive); Long.MAX_VALUE when it has none.
	 * @return The name.
	 */
	public String format(long lower, long upper) {
		return upper == Long.MAX_VALUE ? "ge" + duration(lower) : "lt" + duration(upper);
	}

	private static String duration(long millis) {
		if (millis >= 1000 && millis % 1000 == 0) {
			return (millis / 1000) + "s";
		}
		return millis + "ms";
	}
}
