// Replaces outside code: the library's date and period helpers, written from its callers.
package internal.atlaslite.jcce.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates and periods.
 */
public final class DateTimeUtil
{
	/** Format year-month-day hours:minutes:seconds.milliseconds. */
	public static final String DF_YMDHMSM = "yyyy-MM-dd HH:mm:ss.SSS";

	/** Format year-month-day hours:minutes:seconds. */
	public static final String DF_YMDHMS = "yyyy-MM-dd HH:mm:ss";

	/** Format month-day hours:minutes:seconds.milliseconds. */
	public static final String DF_MDHMSM = "MM-dd HH:mm:ss.SSS";

	/** Greenwich mean time. */
	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/** Values at least this large are taken as milliseconds by {@link #secondsOrMillisToSeconds(long)}. */
	private static final long MILLIS_THRESHOLD = 1000L;

	private DateTimeUtil() {
	}

	/** @return The instant in local time in the given {@link SimpleDateFormat} pattern. */
	public static String getTime(String format, long instant) {
		return new SimpleDateFormat(format).format(new Date(instant));
	}

	/** @return The current time in local time in the given {@link SimpleDateFormat} pattern. */
	public static String getCurrentTime(String format) {
		return getTime(format, System.currentTimeMillis());
	}

	/** @return A length of time in milliseconds as text, for example "1234 ms" or "2m5.250s". */
	public static String getDuration(long millis) {
		return millis < 1000 ? millis + " ms" : toTersePeriod(millis);
	}

	/**
	 * @param millis A length of time in milliseconds.
	 * @return The shortest form in days, hours, minutes and seconds, for example "1d2h", "90ms" or "4.5s".
	 */
	public static String toTersePeriod(long millis) {
		StringBuilder sb = new StringBuilder();
		long rest = millis;
		if (rest < 0) {
			sb.append('-');
			rest = -rest;
		}
		if (rest == 0) {
			return "0s";
		}
		long days = rest / 86400000L;
		rest %= 86400000L;
		long hours = rest / 3600000L;
		rest %= 3600000L;
		long minutes = rest / 60000L;
		rest %= 60000L;
		long seconds = rest / 1000L;
		long ms = rest % 1000L;
		if (days > 0) {
			sb.append(days).append('d');
		}
		if (hours > 0) {
			sb.append(hours).append('h');
		}
		if (minutes > 0) {
			sb.append(minutes).append('m');
		}
		if (seconds > 0 || ms > 0 && (days > 0 || hours > 0 || minutes > 0)) {
			sb.append(seconds);
			if (ms > 0) {
				sb.append('.').append(String.format("%03d", ms).replaceAll("0+$", ""));
			}
			sb.append('s');
		} else if (ms > 0) {
			sb.append(ms).append("ms");
		}
		return sb.toString();
	}

	/** @return Seconds as milliseconds. */
	public static long secondsToMillis(long seconds) {
		return seconds * 1000L;
	}

	/**
	 * Reads a timeout that older configurations give in milliseconds and newer ones in seconds:
	 * values of 1000 or more are milliseconds and are turned into seconds (rounded up).
	 *
	 * @param value The value.
	 * @return The value in seconds.
	 */
	public static long secondsOrMillisToSeconds(long value) {
		return value >= MILLIS_THRESHOLD ? (value + 999L) / 1000L : value;
	}

	/** @return Whether a period text ends with a unit (a letter), such as "30s" or "5m". */
	public static boolean isPeriodSuffixed(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		return !v.isEmpty() && Character.isLetter(v.charAt(v.length() - 1));
	}
}
