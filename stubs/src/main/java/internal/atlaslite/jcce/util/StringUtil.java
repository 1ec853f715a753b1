// Replaces outside code: the library's string helpers (tests, parsing, joining, and the
// indented "label: value" lines that objects describe themselves with), written from its callers.
package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * String helpers.
 * <p>
 * The describing methods write one line per item: the indent ({@link #getSpaces(int)}, two
 * spaces a level), the text and a line feed. Each takes a {@link StringBuilder}, or a
 * {@link LogMessageBuilder} whose own builder receives the text; the <code>Terse</code>,
 * <code>Verbose</code> and <code>Debug</code> forms write only when the log message builder is
 * loggable at that detail.
 */
public final class StringUtil
{
	/** UTF-8. */
	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	/** Orders strings by their characters. */
	public static final Comparator<String> CASE_COMPARATOR = Comparator.naturalOrder();

	/** Orders strings ignoring case, null first (maps keyed by it may be asked for null). */
	public static final Comparator<String> CASE_IGNORE_COMPARATOR = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

	/** Orders character sequences ignoring case. */
	public static final Comparator<CharSequence> CS_CASE_IGNORE_COMPARATOR = new Comparator<CharSequence>() {
		@Override
		public int compare(CharSequence a, CharSequence b) {
			return String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
		}
	};

	private static final String LOG_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String SENSITIVE_MASK = "********";
	private static final int ELLIPSIS_LENGTH = 32;

	private StringUtil() {
	}

	/** Appends a heading line. */
	public static StringBuilder label(StringBuilder sb, String label, int indent) {
		line(sb, indent).append(label).append(":\n");
		return sb;
	}

	/** Appends a heading line. */
	public static LogMessageBuilder label(LogMessageBuilder lmb, String label, int indent) {
		label(lmb.getStringBuilder(), label, indent);
		return lmb;
	}

	/** Appends a heading line when the builder logs at terse detail. */
	public static LogMessageBuilder labelTerse(LogMessageBuilder lmb, String label, int indent) {
		return lmb.isLoggableTerse() ? label(lmb, label, indent) : lmb;
	}

	/** Appends a heading line when the builder logs at verbose detail. */
	public static LogMessageBuilder labelVerbose(LogMessageBuilder lmb, String label, int indent) {
		return lmb.isLoggableVerbose() ? label(lmb, label, indent) : lmb;
	}

	/** Appends a heading line when the builder logs at debug detail. */
	public static LogMessageBuilder labelDebug(LogMessageBuilder lmb, String label, int indent) {
		return lmb.isLoggableDebug() ? label(lmb, label, indent) : lmb;
	}

	/** Appends a line of text. */
	public static StringBuilder message(StringBuilder sb, String text, int indent) {
		line(sb, indent).append(text).append('\n');
		return sb;
	}

	/** Appends a line of text. */
	public static LogMessageBuilder message(LogMessageBuilder lmb, String text, int indent) {
		message(lmb.getStringBuilder(), text, indent);
		return lmb;
	}

	/** Appends a line of text when the builder logs at terse detail. */
	public static LogMessageBuilder messageTerse(LogMessageBuilder lmb, String text, int indent) {
		return lmb.isLoggableTerse() ? message(lmb, text, indent) : lmb;
	}

	/** Appends a line of text when the builder logs at verbose detail. */
	public static LogMessageBuilder messageVerbose(LogMessageBuilder lmb, String text, int indent) {
		return lmb.isLoggableVerbose() ? message(lmb, text, indent) : lmb;
	}

	/** Appends a line of text when the builder logs at debug detail. */
	public static LogMessageBuilder messageDebug(LogMessageBuilder lmb, String text, int indent) {
		return lmb.isLoggableDebug() ? message(lmb, text, indent) : lmb;
	}

	/** Appends a "label: value" line; objects that build strings, collections and maps are written below the label one level deeper. */
	public static StringBuilder toString(StringBuilder sb, String label, Object value, int indent) {
		if (value instanceof HasBuildString || value instanceof Collection || value instanceof Map || value instanceof Object[]) {
			label(sb, label, indent);
			return toString(sb, value, indent + 1);
		}
		return line(sb, label, value, indent);
	}

	/** Appends a "label: value" line; objects that build strings, collections and maps are written below the label one level deeper. */
	public static LogMessageBuilder toString(LogMessageBuilder lmb, String label, Object value, int indent) {
		toString(lmb.getStringBuilder(), label, value, indent);
		return lmb;
	}

	/** Appends a "label: value" line; objects that build strings, collections and maps are written below the label one level deeper when the builder logs at terse detail. */
	public static LogMessageBuilder toStringTerse(LogMessageBuilder lmb, String label, Object value, int indent) {
		return lmb.isLoggableTerse() ? toString(lmb, label, value, indent) : lmb;
	}

	/** Appends a "label: value" line; objects that build strings, collections and maps are written below the label one level deeper when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringVerbose(LogMessageBuilder lmb, String label, Object value, int indent) {
		return lmb.isLoggableVerbose() ? toString(lmb, label, value, indent) : lmb;
	}

	/** Appends a "label: value" line; objects that build strings, collections and maps are written below the label one level deeper when the builder logs at debug detail. */
	public static LogMessageBuilder toStringDebug(LogMessageBuilder lmb, String label, Object value, int indent) {
		return lmb.isLoggableDebug() ? toString(lmb, label, value, indent) : lmb;
	}

	/** Appends the items one after another, each as {@link #toString(StringBuilder, Object, int)} does. */
	public static StringBuilder toString(StringBuilder sb, Iterable<?> items, int indent) {
		if (items != null) {
			for (Object item : items) {
				toString(sb, item, indent);
			}
		}
		return sb;
	}

	/** Appends an object: one that builds strings describes itself, a collection or map is written item by item, anything else as a line. */
	public static StringBuilder toString(StringBuilder sb, Object value, int indent) {
		if (value instanceof HasBuildString) {
			return ((HasBuildString) value).buildString(sb, indent);
		}
		if (value instanceof Object[]) {
			value = java.util.Arrays.asList((Object[]) value);
		}
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				toString(sb, item, indent);
			}
			return sb;
		}
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				toString(sb, String.valueOf(entry.getKey()), entry.getValue(), indent);
			}
			return sb;
		}
		if (value instanceof Map.Entry) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
			return toString(sb, String.valueOf(entry.getKey()), entry.getValue(), indent);
		}
		return message(sb, String.valueOf(value), indent);
	}

	/** Appends an object: one that builds strings describes itself, a collection or map is written item by item, anything else as a line. */
	public static LogMessageBuilder toString(LogMessageBuilder lmb, Object value, int indent) {
		toString(lmb.getStringBuilder(), value, indent);
		return lmb;
	}

	/** Appends an object: one that builds strings describes itself, a collection or map is written item by item, anything else as a line when the builder logs at terse detail. */
	public static LogMessageBuilder toStringTerse(LogMessageBuilder lmb, Object value, int indent) {
		return lmb.isLoggableTerse() ? toString(lmb, value, indent) : lmb;
	}

	/** Appends an object: one that builds strings describes itself, a collection or map is written item by item, anything else as a line when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringVerbose(LogMessageBuilder lmb, Object value, int indent) {
		return lmb.isLoggableVerbose() ? toString(lmb, value, indent) : lmb;
	}

	/** Appends an object: one that builds strings describes itself, a collection or map is written item by item, anything else as a line when the builder logs at debug detail. */
	public static LogMessageBuilder toStringDebug(LogMessageBuilder lmb, Object value, int indent) {
		return lmb.isLoggableDebug() ? toString(lmb, value, indent) : lmb;
	}

	/** Appends a "label: value" line unless the value equals the default. */
	public static StringBuilder toString(StringBuilder sb, String label, Object value, Object defaultValue, int indent) {
		return ObjectUtil.areReferencesEqual(value, defaultValue) ? sb : toString(sb, label, value, indent);
	}

	/** Appends a "label: value" line unless the value equals the default. */
	public static LogMessageBuilder toString(LogMessageBuilder lmb, String label, Object value, Object defaultValue, int indent) {
		toString(lmb.getStringBuilder(), label, value, defaultValue, indent);
		return lmb;
	}

	/** Appends a "label: value" line unless the value equals the default when the builder logs at terse detail. */
	public static LogMessageBuilder toStringTerse(LogMessageBuilder lmb, String label, Object value, Object defaultValue, int indent) {
		return lmb.isLoggableTerse() ? toString(lmb, label, value, defaultValue, indent) : lmb;
	}

	/** Appends a "label: value" line unless the value equals the default when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringVerbose(LogMessageBuilder lmb, String label, Object value, Object defaultValue, int indent) {
		return lmb.isLoggableVerbose() ? toString(lmb, label, value, defaultValue, indent) : lmb;
	}

	/** Appends a "label: value units" line. */
	public static StringBuilder toString(StringBuilder sb, String label, Number value, String units, int indent) {
		return line(sb, label, value + " " + units, indent);
	}

	/** Appends a "label: value units" line. */
	public static LogMessageBuilder toString(LogMessageBuilder lmb, String label, Number value, String units, int indent) {
		toString(lmb.getStringBuilder(), label, value, units, indent);
		return lmb;
	}

	/** Appends a "label: value units" line unless the value equals the default. */
	public static StringBuilder toString(StringBuilder sb, String label, Number value, Number defaultValue, String units, int indent) {
		return ObjectUtil.areReferencesEqual(value, defaultValue) ? sb : toString(sb, label, value, units, indent);
	}

	/** Appends a "label: value units" line unless the value equals the default. */
	public static LogMessageBuilder toString(LogMessageBuilder lmb, String label, Number value, Number defaultValue, String units, int indent) {
		toString(lmb.getStringBuilder(), label, value, defaultValue, units, indent);
		return lmb;
	}

	/** Appends a "key label: key, value label: value" line for each entry of a map. */
	public static StringBuilder toString(StringBuilder sb, String keyLabel, String valueLabel, Map<?, ?> map, int indent) {
		return map == null ? sb : toString(sb, keyLabel, valueLabel, map.entrySet(), indent);
	}

	/** Appends a "key label: key, value label: value" line for each entry of a map. */
	public static LogMessageBuilder toString(LogMessageBuilder lmb, String keyLabel, String valueLabel, Map<?, ?> map, int indent) {
		toString(lmb.getStringBuilder(), keyLabel, valueLabel, map, indent);
		return lmb;
	}

	/** Appends a "key label: key, value label: value" line for each entry. */
	public static StringBuilder toString(StringBuilder sb, String keyLabel, String valueLabel, Iterable<? extends Map.Entry<?, ?>> entries, int indent) {
		if (entries != null) {
			for (Map.Entry<?, ?> entry : entries) {
				line(sb, indent).append(keyLabel).append(": ").append(entry.getKey()).append(", ")
					.append(valueLabel).append(": ").append(entry.getValue()).append('\n');
			}
		}
		return sb;
	}

	/** Appends a "key label: key, value label: value" line for each entry. */
	public static LogMessageBuilder toString(LogMessageBuilder lmb, String keyLabel, String valueLabel, Iterable<? extends Map.Entry<?, ?>> entries, int indent) {
		toString(lmb.getStringBuilder(), keyLabel, valueLabel, entries, indent);
		return lmb;
	}

	/** Appends a line with the simple class name of the object. */
	public static StringBuilder toStringSimpleClass(StringBuilder sb, Object value, int indent) {
		return message(sb, value == null ? "null" : value.getClass().getSimpleName(), indent);
	}

	/** Appends a line with the simple class name of the object. */
	public static LogMessageBuilder toStringSimpleClass(LogMessageBuilder lmb, Object value, int indent) {
		toStringSimpleClass(lmb.getStringBuilder(), value, indent);
		return lmb;
	}

	/** Appends a "label: class name" line, with the message of a throwable. */
	public static StringBuilder toStringSimpleClass(StringBuilder sb, String label, Object value, int indent) {
		String text = value == null ? "null" : value.getClass().getSimpleName();
		if (value instanceof Throwable && ((Throwable) value).getMessage() != null) {
			text += ": " + ((Throwable) value).getMessage();
		}
		return line(sb, label, text, indent);
	}

	/** Appends a "label: class name" line, with the message of a throwable. */
	public static LogMessageBuilder toStringSimpleClass(LogMessageBuilder lmb, String label, Object value, int indent) {
		toStringSimpleClass(lmb.getStringBuilder(), label, value, indent);
		return lmb;
	}

	/** Appends a "label: name" line with the loggable name of the object instead of its full description. */
	public static StringBuilder toStringAbbreviated(StringBuilder sb, String label, Object value, int indent) {
		if (value instanceof Collection) {
			label(sb, label, indent);
			for (Object item : (Collection<?>) value) {
				message(sb, abbreviate(item), indent + 1);
			}
			return sb;
		}
		return line(sb, label, abbreviate(value), indent);
	}

	/** Appends a "label: name" line with the loggable name of the object instead of its full description. */
	public static LogMessageBuilder toStringAbbreviated(LogMessageBuilder lmb, String label, Object value, int indent) {
		toStringAbbreviated(lmb.getStringBuilder(), label, value, indent);
		return lmb;
	}

	/** Appends a "label: name" line with the loggable name of the object instead of its full description when the builder logs at terse detail. */
	public static LogMessageBuilder toStringAbbreviatedTerse(LogMessageBuilder lmb, String label, Object value, int indent) {
		return lmb.isLoggableTerse() ? toStringAbbreviated(lmb, label, value, indent) : lmb;
	}

	/** Appends a "label: name" line with the loggable name of the object instead of its full description when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringAbbreviatedVerbose(LogMessageBuilder lmb, String label, Object value, int indent) {
		return lmb.isLoggableVerbose() ? toStringAbbreviated(lmb, label, value, indent) : lmb;
	}

	/** Appends the loggable name of the object, or of each item of a collection, one per line when the builder logs at terse detail. */
	public static LogMessageBuilder toStringAbbreviatedTerse(LogMessageBuilder lmb, Object value, int indent) {
		if (lmb.isLoggableTerse()) {
			toStringAbbreviated(lmb.getStringBuilder(), value, indent);
		}
		return lmb;
	}

	/** Appends the loggable name of the object, or of each item of a collection, one per line when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringAbbreviatedVerbose(LogMessageBuilder lmb, Object value, int indent) {
		if (lmb.isLoggableVerbose()) {
			toStringAbbreviated(lmb.getStringBuilder(), value, indent);
		}
		return lmb;
	}

	/** Appends a label line with the items below it, one level deeper. */
	public static StringBuilder toStringLabeled(StringBuilder sb, String label, Object value, int indent) {
		label(sb, label, indent);
		if (value != null) {
			toString(sb, value, indent + 1);
		}
		return sb;
	}

	/** Appends a label line with the items below it, one level deeper. */
	public static LogMessageBuilder toStringLabeled(LogMessageBuilder lmb, String label, Object value, int indent) {
		toStringLabeled(lmb.getStringBuilder(), label, value, indent);
		return lmb;
	}

	/** Appends a label line with the items below it, one level deeper when the builder logs at terse detail. */
	public static LogMessageBuilder toStringLabeledTerse(LogMessageBuilder lmb, String label, Object value, int indent) {
		return lmb.isLoggableTerse() ? toStringLabeled(lmb, label, value, indent) : lmb;
	}

	/** Appends a label line with the items below it, one level deeper when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringLabeledVerbose(LogMessageBuilder lmb, String label, Object value, int indent) {
		return lmb.isLoggableVerbose() ? toStringLabeled(lmb, label, value, indent) : lmb;
	}

	/** Appends a "label: value" line with a long value cut to its start. */
	public static StringBuilder toStringEllipsis(StringBuilder sb, String label, String value, int indent) {
		return line(sb, label, toStringEllipsis(value, ELLIPSIS_LENGTH), indent);
	}

	/** Appends a "label: value" line with a long value cut to its start. */
	public static LogMessageBuilder toStringEllipsis(LogMessageBuilder lmb, String label, String value, int indent) {
		toStringEllipsis(lmb.getStringBuilder(), label, value, indent);
		return lmb;
	}

	/** Appends a "label: value" line with a long value cut to its start when the builder logs at terse detail. */
	public static LogMessageBuilder toStringEllipsisTerse(LogMessageBuilder lmb, String label, String value, int indent) {
		return lmb.isLoggableTerse() ? toStringEllipsis(lmb, label, value, indent) : lmb;
	}

	/** Appends a "label: value" line with a long value cut to its start when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringEllipsisVerbose(LogMessageBuilder lmb, String label, String value, int indent) {
		return lmb.isLoggableVerbose() ? toStringEllipsis(lmb, label, value, indent) : lmb;
	}

	/** Appends a "label: period" line for a length of time in milliseconds. */
	public static StringBuilder toStringPeriod(StringBuilder sb, String label, long millis, int indent) {
		return line(sb, label, DateTimeUtil.toTersePeriod(millis), indent);
	}

	/** Appends a "label: period" line for a length of time in milliseconds. */
	public static LogMessageBuilder toStringPeriod(LogMessageBuilder lmb, String label, long millis, int indent) {
		toStringPeriod(lmb.getStringBuilder(), label, millis, indent);
		return lmb;
	}

	/** Appends a "label: period" line for a length of time in milliseconds when the builder logs at terse detail. */
	public static LogMessageBuilder toStringPeriodTerse(LogMessageBuilder lmb, String label, long millis, int indent) {
		return lmb.isLoggableTerse() ? toStringPeriod(lmb, label, millis, indent) : lmb;
	}

	/** Appends a "label: period" line for a length of time in milliseconds when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringPeriodVerbose(LogMessageBuilder lmb, String label, long millis, int indent) {
		return lmb.isLoggableVerbose() ? toStringPeriod(lmb, label, millis, indent) : lmb;
	}

	/** Appends a "label: period" line for the time between two instants. */
	public static StringBuilder toStringPeriod(StringBuilder sb, String label, long start, long end, int indent) {
		return toStringPeriod(sb, label, end - start, indent);
	}

	/** Appends a "label: period" line for the time between two instants. */
	public static LogMessageBuilder toStringPeriod(LogMessageBuilder lmb, String label, long start, long end, int indent) {
		toStringPeriod(lmb.getStringBuilder(), label, start, end, indent);
		return lmb;
	}

	/** Appends a "label: period" line for the time between two instants when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringPeriodVerbose(LogMessageBuilder lmb, String label, long start, long end, int indent) {
		return lmb.isLoggableVerbose() ? toStringPeriod(lmb, label, start, end, indent) : lmb;
	}

	/** Appends a "label: date" line in local time. */
	public static StringBuilder toStringDate(StringBuilder sb, String label, long instant, int indent) {
		return line(sb, label, new Date(instant), indent);
	}

	/** Appends a "label: date" line in local time. */
	public static LogMessageBuilder toStringDate(LogMessageBuilder lmb, String label, long instant, int indent) {
		toStringDate(lmb.getStringBuilder(), label, instant, indent);
		return lmb;
	}

	/** Appends a "label: date" line in local time when the builder logs at terse detail. */
	public static LogMessageBuilder toStringDateTerse(LogMessageBuilder lmb, String label, long instant, int indent) {
		return lmb.isLoggableTerse() ? toStringDate(lmb, label, instant, indent) : lmb;
	}

	/** Appends a "label: date" line in local time when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringDateVerbose(LogMessageBuilder lmb, String label, long instant, int indent) {
		return lmb.isLoggableVerbose() ? toStringDate(lmb, label, instant, indent) : lmb;
	}

	/** Appends a "label: date" line in the UTC log format. */
	public static StringBuilder toStringLogDate(StringBuilder sb, String label, long instant, int indent) {
		return line(sb, label, formatLogDate(instant), indent);
	}

	/** Appends a "label: date" line in the UTC log format. */
	public static LogMessageBuilder toStringLogDate(LogMessageBuilder lmb, String label, long instant, int indent) {
		toStringLogDate(lmb.getStringBuilder(), label, instant, indent);
		return lmb;
	}

	/** Appends a "label: date" line in the UTC log format when the builder logs at terse detail. */
	public static LogMessageBuilder toStringLogDateTerse(LogMessageBuilder lmb, String label, long instant, int indent) {
		return lmb.isLoggableTerse() ? toStringLogDate(lmb, label, instant, indent) : lmb;
	}

	/** Appends a "label: date" line in the UTC log format when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringLogDateVerbose(LogMessageBuilder lmb, String label, long instant, int indent) {
		return lmb.isLoggableVerbose() ? toStringLogDate(lmb, label, instant, indent) : lmb;
	}

	/** Appends a "label: date (period ago)" line. */
	public static StringBuilder toStringInstantWithElapsed(StringBuilder sb, String label, long instant, int indent) {
		return toStringInstantWithElapsed(sb, label, instant, System.currentTimeMillis(), indent);
	}

	/** Appends a "label: date (period ago)" line. */
	public static LogMessageBuilder toStringInstantWithElapsed(LogMessageBuilder lmb, String label, long instant, int indent) {
		toStringInstantWithElapsed(lmb.getStringBuilder(), label, instant, indent);
		return lmb;
	}

	/** Appends a "label: date (period ago)" line measured from <code>now</code>. */
	public static StringBuilder toStringInstantWithElapsed(StringBuilder sb, String label, long instant, long now, int indent) {
		line(sb, indent).append(label).append(": ").append(formatLogDate(instant))
			.append(" (").append(DateTimeUtil.toTersePeriod(now - instant)).append(" ago)\n");
		return sb;
	}

	/** Appends a "label: date (period ago)" line measured from <code>now</code>. */
	public static LogMessageBuilder toStringInstantWithElapsed(LogMessageBuilder lmb, String label, long instant, long now, int indent) {
		toStringInstantWithElapsed(lmb.getStringBuilder(), label, instant, now, indent);
		return lmb;
	}

	/** Appends a "label: value" line with the value masked. */
	public static StringBuilder toStringSensitive(StringBuilder sb, String label, Object value, int indent) {
		return line(sb, label, value == null ? "null" : SENSITIVE_MASK, indent);
	}

	/** Appends a "label: value" line with the value masked. */
	public static LogMessageBuilder toStringSensitive(LogMessageBuilder lmb, String label, Object value, int indent) {
		toStringSensitive(lmb.getStringBuilder(), label, value, indent);
		return lmb;
	}

	/** Appends a "label: value" line with the value masked when the builder logs at terse detail. */
	public static LogMessageBuilder toStringSensitiveTerse(LogMessageBuilder lmb, String label, Object value, int indent) {
		return lmb.isLoggableTerse() ? toStringSensitive(lmb, label, value, indent) : lmb;
	}

	/** Appends a "label: value" line with the value masked when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringSensitiveVerbose(LogMessageBuilder lmb, String label, Object value, int indent) {
		return lmb.isLoggableVerbose() ? toStringSensitive(lmb, label, value, indent) : lmb;
	}

	/** Appends a "label: size" line for a number of bytes. */
	public static StringBuilder toStringSize(StringBuilder sb, String label, long bytes, int indent) {
		String text;
		if (bytes < 1024) {
			text = bytes + " bytes";
		} else if (bytes < 1024L * 1024) {
			text = String.format("%.1f KB (%d bytes)", bytes / 1024.0, bytes);
		} else if (bytes < 1024L * 1024 * 1024) {
			text = String.format("%.1f MB (%d bytes)", bytes / (1024.0 * 1024), bytes);
		} else {
			text = String.format("%.1f GB (%d bytes)", bytes / (1024.0 * 1024 * 1024), bytes);
		}
		return line(sb, label, text, indent);
	}

	/** Appends a "label: size" line for a number of bytes. */
	public static LogMessageBuilder toStringSize(LogMessageBuilder lmb, String label, long bytes, int indent) {
		toStringSize(lmb.getStringBuilder(), label, bytes, indent);
		return lmb;
	}

	/** Appends a "label: size" line for a number of bytes when the builder logs at verbose detail. */
	public static LogMessageBuilder toStringSizeVerbose(LogMessageBuilder lmb, String label, long bytes, int indent) {
		return lmb.isLoggableVerbose() ? toStringSize(lmb, label, bytes, indent) : lmb;
	}

	/** Appends a "label: count" line for a number of units. */
	public static StringBuilder toStringUnits(StringBuilder sb, String label, long units, int indent) {
		return line(sb, label, units + (units == 1 ? " unit" : " units"), indent);
	}

	/** Appends a "label: count" line for a number of units. */
	public static LogMessageBuilder toStringUnits(LogMessageBuilder lmb, String label, long units, int indent) {
		toStringUnits(lmb.getStringBuilder(), label, units, indent);
		return lmb;
	}

	/** Appends a "label: length" line, "unlimited" when the length equals <code>unlimited</code>. */
	public static StringBuilder toStringMaxLength(StringBuilder sb, String label, int length, int unlimited, int indent) {
		return line(sb, label, length == unlimited ? "unlimited" : Integer.toString(length), indent);
	}

	/** Appends a "label: length" line, "unlimited" when the length equals <code>unlimited</code>. */
	public static LogMessageBuilder toStringMaxLength(LogMessageBuilder lmb, String label, int length, int unlimited, int indent) {
		toStringMaxLength(lmb.getStringBuilder(), label, length, unlimited, indent);
		return lmb;
	}

	/** Appends an object as {@link #toString(StringBuilder, Object, int)} does, unless it is null or empty. */
	public static StringBuilder toStringNotEmpty(StringBuilder sb, Object value, int indent) {
		return isEmptyValue(value) ? sb : toString(sb, value, indent);
	}

	/** Appends an object as {@link #toString(StringBuilder, Object, int)} does, unless it is null or empty. */
	public static LogMessageBuilder toStringNotEmpty(LogMessageBuilder lmb, Object value, int indent) {
		toStringNotEmpty(lmb.getStringBuilder(), value, indent);
		return lmb;
	}

	/** Appends a "label: value" line unless the value is null or empty. */
	public static StringBuilder toStringNotEmpty(StringBuilder sb, String label, Object value, int indent) {
		return isEmptyValue(value) ? sb : toString(sb, label, value, indent);
	}

	/** Appends a "label: value" line unless the value is null or empty. */
	public static LogMessageBuilder toStringNotEmpty(LogMessageBuilder lmb, String label, Object value, int indent) {
		toStringNotEmpty(lmb.getStringBuilder(), label, value, indent);
		return lmb;
	}

	/** Appends a multi-line text, each line indented. */
	public static StringBuilder appendWithIndent(StringBuilder sb, String text, int indent) {
		if (text != null) {
			String[] lines = text.split("\r?\n", -1);
			for (int i = 0; i < lines.length; i++) {
				if (i > 0) {
					line(sb, indent);
				}
				sb.append(lines[i]).append('\n');
			}
		}
		return sb;
	}

	/** Appends a multi-line text, each line indented. */
	public static LogMessageBuilder appendWithIndent(LogMessageBuilder lmb, String text, int indent) {
		appendWithIndent(lmb.getStringBuilder(), text, indent);
		return lmb;
	}

	/** Appends a multi-line text, each line indented when the builder logs at verbose detail. */
	public static LogMessageBuilder appendWithIndentVerbose(LogMessageBuilder lmb, String text, int indent) {
		return lmb.isLoggableVerbose() ? appendWithIndent(lmb, text, indent) : lmb;
	}
	/** Appends a text after a separator, the separator only when the builder is not empty; a null or empty text is skipped. */
	public static StringBuilder appendWithSeparator(StringBuilder sb, String separator, String text) {
		if (isDefined(text)) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(text);
		}
		return sb;
	}

	// ---- the line writers

	private static StringBuilder line(StringBuilder sb, int indent) {
		return sb.append(getSpaces(indent));
	}

	private static StringBuilder line(StringBuilder sb, String label, Object value, int indent) {
		line(sb, indent).append(label).append(": ").append(value).append('\n');
		return sb;
	}

	private static StringBuilder toStringAbbreviated(StringBuilder sb, Object value, int indent) {
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				message(sb, abbreviate(item), indent);
			}
			return sb;
		}
		return message(sb, abbreviate(value), indent);
	}

	private static String abbreviate(Object value) {
		if (value instanceof HasLoggableName) {
			return ((HasLoggableName) value).getLoggableName();
		}
		if (value instanceof HasId) {
			return value.getClass().getSimpleName() + " " + ((HasId) value).getId();
		}
		return String.valueOf(value);
	}

	/**
	 * Cuts a text to its start.
	 *
	 * @param value Text; null gives "null".
	 * @param maxLength Characters kept.
	 * @return The text, or its first <code>maxLength</code> characters followed by "...".
	 */
	public static String toStringEllipsis(String value, int maxLength) {
		if (value == null) {
			return "null";
		}
		return value.length() <= maxLength ? value : value.substring(0, Math.max(0, maxLength)) + "...";
	}

	/** Appends a text cut to its start. */
	public static StringBuilder toStringEllipsis(StringBuilder sb, String value) {
		return sb.append(toStringEllipsis(value, ELLIPSIS_LENGTH));
	}

	/** Appends a text cut to its first <code>maxLength</code> characters. */
	public static StringBuilder toStringEllipsis(StringBuilder sb, String value, int maxLength) {
		return sb.append(toStringEllipsis(value, maxLength));
	}

	/**
	 * @param value A secret.
	 * @return A mask that shows only whether the secret is there.
	 */
	public static String displaySensitive(String value) {
		return value == null ? "null" : SENSITIVE_MASK;
	}

	private static boolean isEmptyValue(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		try {
			java.lang.reflect.Method isEmpty = value.getClass().getMethod("isEmpty");
			if (isEmpty.getReturnType() == boolean.class) {
				return (Boolean) isEmpty.invoke(value);
			}
		} catch (ReflectiveOperationException e) {
			// no isEmpty method: not empty
		}
		return false;
	}

	// ---- indents and names

	/**
	 * @param level Indent level.
	 * @return Two spaces for each level.
	 */
	public static String getSpaces(int level) {
		return level <= 0 ? "" : "  ".repeat(level);
	}

	/**
	 * @param level Indent level.
	 * @return The indent of that level, as {@link #getSpaces(int)}.
	 */
	public static String getIndent(int level) {
		return getSpaces(level);
	}

	/**
	 * Builds a name for log records: "display name (id)", or whichever of both the object has,
	 * else its loggable name or its class name.
	 *
	 * @param object The object.
	 * @return The name.
	 */
	public static String buildLoggableName(Object object) {
		String id = object instanceof HasId ? ((HasId) object).getId() : null;
		String name = object instanceof HasDisplayName ? ((HasDisplayName) object).getDisplayName() : null;
		if (isDefined(name) && isDefined(id)) {
			return name + " (" + id + ")";
		}
		if (isDefined(name)) {
			return name;
		}
		if (isDefined(id)) {
			return id;
		}
		if (object instanceof HasLoggableName) {
			return ((HasLoggableName) object).getLoggableName();
		}
		return object == null ? "null" : object.getClass().getSimpleName();
	}

	/**
	 * @param instant Milliseconds since 1970.
	 * @return The instant in UTC, as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
	 */
	public static String formatLogDate(long instant) {
		SimpleDateFormat format = new SimpleDateFormat(LOG_DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(instant));
	}

	// ---- tests and comparisons

	/**
	 * @param value A text.
	 * @return Whether it is not null and not empty.
	 */
	public static boolean isDefined(CharSequence value) {
		return value != null && value.length() > 0;
	}

	/**
	 * @param value A text.
	 * @return Whether it is not null and not empty.
	 */
	public static boolean isDefined(String value) {
		return value != null && !value.isEmpty();
	}

	/**
	 * @param value A text.
	 * @return The text, or null when it is null or empty.
	 */
	public static String notEmpty(String value) {
		return isDefined(value) ? value : null;
	}

	/** @return Whether both are null or equal. */
	public static boolean areReferencesEqual(CharSequence a, CharSequence b) {
		return a == null ? b == null : b != null && a.toString().contentEquals(b);
	}

	/** @return Whether both are null or equal. */
	public static boolean areReferencesEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** @return Whether both are null or equal ignoring case. */
	public static boolean areReferencesEqualIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** @return The order of two strings, null first. */
	public static int compareReferences(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}

	/** @return The order of two strings ignoring case, null first. */
	public static int compareReferencesIgnoreCase(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareToIgnoreCase(b);
	}

	/** @return Whether the text is in the collection (by equals). */
	public static boolean isStringIn(String value, Collection<? extends String> values) {
		return isStringIn(value, values, false);
	}

	/** @return Whether the text is in the collection, ignoring case when asked. */
	public static boolean isStringIn(String value, Collection<? extends String> values, boolean ignoreCase) {
		if (values == null) {
			return false;
		}
		for (String candidate : values) {
			if (ignoreCase ? areReferencesEqualIgnoreCase(value, candidate) : areReferencesEqual(value, candidate)) {
				return true;
			}
		}
		return false;
	}

	/** @return Whether the text is in the array, ignoring case when asked. */
	public static boolean isStringIn(String value, String[] values, boolean ignoreCase) {
		return values != null && isStringIn(value, java.util.Arrays.asList(values), ignoreCase);
	}

	/** @return Whether any of the texts is in the collection. */
	public static boolean isStringIn(Collection<? extends String> values, Collection<? extends String> in) {
		return isStringIn(values, in, false);
	}

	/** @return Whether any of the texts is in the collection, ignoring case when asked. */
	public static boolean isStringIn(Collection<? extends String> values, Collection<? extends String> in, boolean ignoreCase) {
		if (values != null) {
			for (String value : values) {
				if (isStringIn(value, in, ignoreCase)) {
					return true;
				}
			}
		}
		return false;
	}

	/** @return Whether the text holds any of the characters. */
	public static boolean containsAnyOf(String value, char[] chars) {
		if (value != null && chars != null) {
			for (char c : chars) {
				if (value.indexOf(c) >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param value A text.
	 * @param extra Other characters allowed; may be null.
	 * @return Whether the text is not empty and holds only digits and the extra characters.
	 */
	public static boolean isNumericPlus(String value, char[] extra) {
		return isMadeOf(value, extra, false);
	}

	/**
	 * @param value A text.
	 * @param extra Other characters allowed; may be null.
	 * @return Whether the text is not empty and holds only letters, digits and the extra characters.
	 */
	public static boolean isAlphaNumericPlus(String value, char[] extra) {
		return isMadeOf(value, extra, true);
	}

	private static boolean isMadeOf(String value, char[] extra, boolean letters) {
		if (!isDefined(value)) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isDigit(c) || letters && Character.isLetter(c)) {
				continue;
			}
			boolean found = false;
			if (extra != null) {
				for (char e : extra) {
					found |= e == c;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	// ---- parsing

	/** @return The boolean value of "true" (any case); false otherwise. */
	public static boolean parseBoolean(String value) {
		return parseBoolean(value, false);
	}

	/** @return The boolean value of "true" or "false" (any case, trimmed), else the default. */
	public static boolean parseBoolean(String value, boolean defaultValue) {
		TernaryValue result = validBoolean(value);
		return result == TernaryValue.UNDEFINED ? defaultValue : result == TernaryValue.TRUE;
	}

	/** @return TRUE or FALSE for "true" or "false" (any case, trimmed), else the default. */
	public static TernaryValue validBoolean(String value, TernaryValue defaultValue) {
		TernaryValue result = validBoolean(value);
		return result == TernaryValue.UNDEFINED ? defaultValue : result;
	}

	/** @return TRUE or FALSE for "true" or "false" (any case, trimmed), UNDEFINED otherwise. */
	public static TernaryValue validBoolean(String value) {
		if (value != null) {
			String v = value.trim();
			if ("true".equalsIgnoreCase(v)) {
				return TernaryValue.TRUE;
			}
			if ("false".equalsIgnoreCase(v)) {
				return TernaryValue.FALSE;
			}
		}
		return TernaryValue.UNDEFINED;
	}

	/** @return The number in the (trimmed) text, or the default. */
	public static int parseInt(String value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** @return The number in the (trimmed) text, or the default. */
	public static long parseLong(String value, long defaultValue) {
		try {
			return value == null ? defaultValue : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	// ---- joining and splitting

	/** @return The items joined by ", ". */
	public static String toSingleString(Collection<?> values) {
		return toSingleString(values, ", ");
	}

	/** @return The items joined by the separator; "" for null. */
	public static String toSingleString(Collection<?> values, String separator) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (Object value : values) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(value);
			}
		}
		return sb.toString();
	}

	/**
	 * Joins texts with a separator, putting the escape character before each character that
	 * must be escaped (code points).
	 */
	public static String toSingleString(Collection<? extends String> values, int separator, int escape, int[] toBeEscaped) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String value : values) {
			if (!first) {
				sb.appendCodePoint(separator);
			}
			first = false;
			value.codePoints().forEach(cp -> {
				for (int e : toBeEscaped) {
					if (e == cp) {
						sb.appendCodePoint(escape);
						break;
					}
				}
				sb.appendCodePoint(cp);
			});
		}
		return sb.toString();
	}

	/** As {@link #toSingleString(Collection, int, int, int[])} with characters. */
	public static String toSingleString(Collection<? extends String> values, char separator, char escape, char[] toBeEscaped) {
		int[] escaped = new int[toBeEscaped.length];
		for (int i = 0; i < escaped.length; i++) {
			escaped[i] = toBeEscaped[i];
		}
		return toSingleString(values, (int) separator, (int) escape, escaped);
	}

	/**
	 * Splits a text at a separator; items are trimmed and empty items dropped.
	 *
	 * @return The items; empty for null.
	 */
	public static List<String> fromSingleString(String value, String separator) {
		return fromSingleString(value, separator, true);
	}

	/**
	 * Splits a text at a separator.
	 *
	 * @param trim Whether items are trimmed and empty items dropped.
	 * @return The items; empty for null.
	 */
	public static List<String> fromSingleString(String value, String separator, boolean trim) {
		List<String> result = new ArrayList<>();
		if (value == null) {
			return result;
		}
		int start = 0;
		while (true) {
			int at = value.indexOf(separator, start);
			String item = at < 0 ? value.substring(start) : value.substring(start, at);
			if (trim) {
				item = item.trim();
			}
			if (!trim || !item.isEmpty()) {
				result.add(item);
			}
			if (at < 0 || separator.isEmpty()) {
				break;
			}
			start = at + separator.length();
		}
		return result;
	}

	/** Splits a text joined by {@link #toSingleString(Collection, int, int, int[])}. */
	public static List<String> fromSingleString(String value, int separator, int escape) {
		List<String> result = new ArrayList<>();
		if (value == null) {
			return result;
		}
		StringBuilder item = new StringBuilder();
		boolean escaped = false;
		for (int cp : value.codePoints().toArray()) {
			if (escaped) {
				item.appendCodePoint(cp);
				escaped = false;
			} else if (cp == escape) {
				escaped = true;
			} else if (cp == separator) {
				result.add(item.toString());
				item.setLength(0);
			} else {
				item.appendCodePoint(cp);
			}
		}
		result.add(item.toString());
		return result;
	}

	/** @return The numbers of a separated list; null for a null text. */
	public static List<Integer> fromIntegerList(String value, String separator) {
		if (value == null) {
			return null;
		}
		List<Integer> result = new ArrayList<>();
		for (String item : fromSingleString(value, separator)) {
			result.add(Integer.valueOf(item));
		}
		return result;
	}

	/**
	 * Splits a text at a separator.
	 *
	 * @param trim Whether items are trimmed.
	 * @return All items, empty ones included.
	 */
	public static List<String> divideString(String value, String separator, boolean trim) {
		List<String> result = new ArrayList<>();
		if (value == null) {
			return result;
		}
		int start = 0;
		int at;
		while ((at = value.indexOf(separator, start)) >= 0 && !separator.isEmpty()) {
			String item = value.substring(start, at);
			result.add(trim ? item.trim() : item);
			start = at + separator.length();
		}
		String item = value.substring(start);
		result.add(trim ? item.trim() : item);
		return result;
	}

	/** @return The text with the escape character put before each escape or delimiter character. */
	public static String escapeCharacter(String value, char escape, char delimiter) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == escape || c == delimiter) {
				sb.append(escape);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** @return The text with each escape character removed and the character after it kept. */
	public static String unescape(String value, char escape) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == escape && i + 1 < value.length()) {
				c = value.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** Splits a text made with {@link #escapeCharacter} at the unescaped delimiters and unescapes the items. */
	public static List<String> splitEscaped(String value, char delimiter, char escape) {
		List<String> result = new ArrayList<>();
		if (value == null) {
			return result;
		}
		StringBuilder item = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == escape && i + 1 < value.length()) {
				item.append(value.charAt(++i));
			} else if (c == delimiter) {
				result.add(item.toString());
				item.setLength(0);
			} else {
				item.append(c);
			}
		}
		result.add(item.toString());
		return result;
	}

	/** @return The code points of a text. */
	public static List<Integer> codePoints(String value) {
		List<Integer> result = new ArrayList<>();
		if (value != null) {
			value.codePoints().forEach(result::add);
		}
		return result;
	}

	/**
	 * Moves the entries of <code>from</code> that are in <code>which</code> to <code>to</code>.
	 */
	public static void moveListEntries(Collection<String> from, Collection<String> to, Collection<String> which) {
		if (from == null || which == null) {
			return;
		}
		for (Iterator<String> it = from.iterator(); it.hasNext();) {
			String entry = it.next();
			if (which.contains(entry)) {
				it.remove();
				to.add(entry);
			}
		}
	}

	// ---- replacing

	/** @return The text with each occurrence of <code>find</code> replaced. */
	public static String replaceSubString(String value, CharSequence find, CharSequence replacement) {
		if (value == null || find == null || find.length() == 0) {
			return value;
		}
		return value.replace(find, replacement == null ? "" : replacement);
	}

	/**
	 * Replaces each of the strings <code>find[i]</code> by <code>replacement[i]</code>, left to
	 * right in one pass.
	 */
	public static String replaceSubStrings(String value, String[] find, String[] replacement) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		int i = 0;
		outer:
		while (i < value.length()) {
			for (int k = 0; k < find.length; k++) {
				if (!find[k].isEmpty() && value.startsWith(find[k], i)) {
					sb.append(replacement[k]);
					i += find[k].length();
					continue outer;
				}
			}
			sb.append(value.charAt(i++));
		}
		return sb.toString();
	}

	/** Replaces each character <code>chars[i]</code> by <code>replacement[i]</code>. */
	public static String replaceAll(String value, char[] chars, String[] replacement) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			int k = 0;
			while (k < chars.length && chars[k] != c) {
				k++;
			}
			if (k < chars.length) {
				sb.append(replacement[k]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// ---- bytes

	/** @return The UTF-8 octets of the text; null for null. */
	public static byte[] toUTF8Bytes(CharSequence value) {
		return value == null ? null : value.toString().getBytes(UTF_8);
	}

	/** @return The UTF-8 octets of the characters, without an intermediate string; null for null. */
	public static byte[] toUTF8Bytes(char[] value) {
		if (value == null) {
			return null;
		}
		java.nio.ByteBuffer bytes = UTF_8.encode(java.nio.CharBuffer.wrap(value));
		byte[] result = java.util.Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());
		java.util.Arrays.fill(bytes.array(), (byte) 0);
		return result;
	}

	/** @return The text of UTF-8 octets; null for null. */
	public static String toUTF8String(byte[] value) {
		return value == null ? null : new String(value, UTF_8);
	}

	/** @return The text of a part of UTF-8 octets. */
	public static String toUTF8String(byte[] value, int offset, int length) {
		return new String(value, offset, length, UTF_8);
	}

	/** @return The octets of the text in the character set; null for null. */
	public static byte[] toBytes(String value, Charset charset) {
		return value == null ? null : value.getBytes(charset);
	}

	/** @return The text of the octets in the character set; null for null. */
	public static String toString(byte[] value, Charset charset) {
		return value == null ? null : new String(value, charset);
	}
}
