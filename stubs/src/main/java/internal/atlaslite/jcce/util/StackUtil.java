// Replaces outside code: the library's helpers that describe and log throwables, written from its callers.
package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.util.logging.Level;

/**
 * Describes throwables and their causes, and logs them.
 */
public final class StackUtil
{
	private StackUtil() {
	}

	/**
	 * Logs a throwable as a severe record: the message and the throwable at terse detail, the
	 * stack trace at verbose detail.
	 *
	 * @param message What went wrong.
	 * @param t The throwable; may be null.
	 * @param logger Logger written to.
	 */
	public static void logThrowable(String message, Throwable t, CommonLogger logger) {
		try (LogMessageBuilder lmb = new LogMessageBuilder(Level.SEVERE, Level.FINE, logger)) {
			logThrowable(lmb, message, t, 0);
		}
	}

	/**
	 * Adds a message and a throwable to a log message: the throwable's class and message at
	 * terse detail, its stack trace at verbose detail.
	 */
	public static LogMessageBuilder logThrowable(LogMessageBuilder lmb, String message, Throwable t, int indent) {
		StringUtil.messageTerse(lmb, message, indent);
		logThrowableTerse(lmb, t, indent + 1);
		if (t != null && lmb.isLoggableVerbose()) {
			StringUtil.appendWithIndent(lmb.getStringBuilder(), toStringThrowable(t, "\n", Integer.MAX_VALUE), indent + 1);
		}
		return lmb;
	}

	/** Adds the class and message of a throwable and of its causes at terse detail. */
	public static LogMessageBuilder logThrowableTerse(LogMessageBuilder lmb, Throwable t, int indent) {
		for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
			StringUtil.messageTerse(lmb, describe(cause), indent++);
		}
		return lmb;
	}

	/**
	 * @param t A throwable.
	 * @param separator Put between the messages.
	 * @return The messages of the throwable and its causes (class names where there is no message).
	 */
	public static String extractMessages(Throwable t, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
		}
		return sb.toString();
	}

	/**
	 * @param t A throwable.
	 * @param separator Put between the lines.
	 * @param maxFrames Stack frames shown for each throwable.
	 * @return The class, message and stack frames of the throwable and of each cause.
	 */
	public static String toStringThrowable(Throwable t, String separator, int maxFrames) {
		StringBuilder sb = new StringBuilder();
		for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
			if (cause != t) {
				sb.append(separator).append("Caused by: ");
			}
			sb.append(describe(cause));
			StackTraceElement[] frames = cause.getStackTrace();
			int shown = Math.min(frames.length, Math.max(0, maxFrames));
			for (int i = 0; i < shown; i++) {
				sb.append(separator).append("    at ").append(frames[i]);
			}
			if (shown < frames.length) {
				sb.append(separator).append("    ... ").append(frames.length - shown).append(" more");
			}
		}
		return sb.toString();
	}

	private static String describe(Throwable t) {
		return t.getMessage() == null ? t.getClass().getName() : t.getClass().getName() + ": " + t.getMessage();
	}
}
