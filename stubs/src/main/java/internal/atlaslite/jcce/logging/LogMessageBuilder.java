// Replaces outside code: internal.atlaslite.jcce.logging.LogMessageBuilder, written from its callers.
package internal.atlaslite.jcce.logging;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;

/**
 * Collects a multi-line log message and logs it as one entry when closed. It has a terse level
 * (the level it logs at, and the level for the main lines) and a verbose level (for detail
 * lines); callers check {@link #isLoggableTerse()} / {@link #isLoggableVerbose()} before adding
 * lines with {@link #appendLine(int, String)}. A builder made from another one writes into the
 * other's text and logs nothing itself.
 */
public class LogMessageBuilder implements AutoCloseable, Appendable
{
	/** A builder that discards everything and logs nothing. */
	public static final LogMessageBuilder NULL_INSTANCE = new LogMessageBuilder(Level.OFF, Level.OFF, NullCommonLogger.INSTANCE, null, 0, true);

	private static final ThreadLocal<Deque<LoggerState>> PUSHED = new ThreadLocal<Deque<LoggerState>>()
	{
		@Override
		protected Deque<LoggerState> initialValue()
		{
			return new ArrayDeque<LoggerState>();
		}
	};

	private final StringBuilder m_buffer;
	private final CommonLogger m_logger;
	private final LogMessageBuilder m_parent;
	private final int m_baseIndent;
	private final boolean m_discard;
	private Level m_terse;
	private Level m_verbose;

	public LogMessageBuilder(Level level, CommonLogger logger)
	{
		this(level, level, logger);
	}

	/**
	 * @param terse the level the message is logged at and main lines are written for.
	 * @param verbose the level detail lines are written for.
	 * @param logger where the message goes.
	 */
	public LogMessageBuilder(Level terse, Level verbose, CommonLogger logger)
	{
		this(terse, verbose, logger, null, 0, false);
	}

	/** Makes a builder that writes into the parent's message. */
	public LogMessageBuilder(LogMessageBuilder parent)
	{
		this(parent.m_terse, parent.m_verbose, parent.m_logger, parent, parent.m_baseIndent, parent.m_discard);
	}

	private LogMessageBuilder(Level terse, Level verbose, CommonLogger logger, LogMessageBuilder parent, int baseIndent, boolean discard)
	{
		m_terse = (terse == null) ? Level.FINER : terse;
		m_verbose = (verbose == null) ? m_terse : verbose;
		m_logger = (logger == null) ? NullCommonLogger.INSTANCE : logger;
		m_parent = parent;
		m_buffer = (parent == null) ? new StringBuilder() : parent.m_buffer;
		m_baseIndent = baseIndent;
		m_discard = discard;
	}

	/**
	 * @return a builder at FINER/FINEST for the logger, or, inside a {@link #pushLogger} scope of
	 *         this thread, one writing into the pushed builder at its indent.
	 */
	public static LogMessageBuilder newInstance(CommonLogger logger)
	{
		LoggerState state = PUSHED.get().peek();
		if (state != null)
			return new LogMessageBuilder(state.m_builder.m_terse, state.m_builder.m_verbose, state.m_builder.m_logger, state.m_builder,
					state.m_indent, state.m_builder.m_discard);
		return new LogMessageBuilder(Level.FINER, Level.FINEST, logger);
	}

	/**
	 * Until the returned state is closed, builders made by {@link #newInstance(CommonLogger)} on
	 * this thread write into the given builder, indented by the given amount.
	 */
	public static LoggerState pushLogger(LogMessageBuilder builder, int indent)
	{
		LoggerState state = new LoggerState(builder, indent);
		PUSHED.get().push(state);
		return state;
	}

	public boolean isLoggable()
	{
		return isLoggableTerse();
	}

	public boolean isLoggable(Level level)
	{
		return !m_discard && m_logger.isLoggable(level);
	}

	public boolean isLoggableTerse()
	{
		return isLoggable(m_terse);
	}

	public boolean isLoggableVerbose()
	{
		return isLoggable(m_verbose);
	}

	/** @return true when detail lines are wanted and the logger is in debug mode. */
	public boolean isLoggableDebug()
	{
		return isLoggableVerbose() && isDebugMode();
	}

	public boolean isDebugMode()
	{
		return !m_discard && m_logger.isDebugMode();
	}

	/**
	 * Raises both levels to the given one until the returned state is closed, so what is written
	 * meanwhile is logged at that level.
	 */
	public LevelState pushLevel(Level level)
	{
		LevelState state = new LevelState(this, m_terse, m_verbose);
		m_terse = level;
		m_verbose = level;
		return state;
	}

	/** Starts a new line indented by the given amount (tabs) and writes the text. */
	public LogMessageBuilder appendLine(int indent, String text)
	{
		if (m_discard)
			return this;
		if (m_buffer.length() > 0)
			m_buffer.append('\n');
		for (int i = m_baseIndent + indent; i > 0; i--)
			m_buffer.append('\t');
		m_buffer.append(text);
		return this;
	}

	public LogMessageBuilder append(String s)
	{
		if (!m_discard)
			m_buffer.append(s);
		return this;
	}

	@Override
	public LogMessageBuilder append(CharSequence s)
	{
		if (!m_discard)
			m_buffer.append(s);
		return this;
	}

	@Override
	public LogMessageBuilder append(CharSequence s, int start, int end)
	{
		if (!m_discard)
			m_buffer.append(s, start, end);
		return this;
	}

	@Override
	public LogMessageBuilder append(char c)
	{
		if (!m_discard)
			m_buffer.append(c);
		return this;
	}

	public LogMessageBuilder append(int i)
	{
		if (!m_discard)
			m_buffer.append(i);
		return this;
	}

	public LogMessageBuilder append(Object o)
	{
		if (!m_discard)
			m_buffer.append(o);
		return this;
	}

	/** @return the text collected so far (writable). */
	public StringBuilder getStringBuilder()
	{
		return m_discard ? new StringBuilder() : m_buffer;
	}

	/** Drops the text collected so far. */
	public void clear()
	{
		if (!m_discard && m_parent == null)
			m_buffer.setLength(0);
	}

	/**
	 * @return a logger whose messages are written into this builder as lines at the indent, when
	 *         the builder's logger would log them.
	 */
	public CommonLogger asCommonLogger(final int indent)
	{
		return new CommonLogger()
		{
			@Override
			public boolean isLoggable(Level level)
			{
				return LogMessageBuilder.this.isLoggable(level);
			}

			@Override
			public boolean isDebugMode()
			{
				return LogMessageBuilder.this.isDebugMode();
			}

			@Override
			public void log(Level level, String message)
			{
				if (isLoggable(level))
					appendLine(indent, message);
			}
		};
	}

	/** Logs the collected text at the terse level, unless this builder writes into another. */
	@Override
	public void close()
	{
		if (m_discard || m_parent != null)
			return;
		if (m_buffer.length() > 0 && isLoggableTerse())
			m_logger.log(m_terse, m_buffer.toString());
		m_buffer.setLength(0);
	}

	@Override
	public String toString()
	{
		return m_buffer.toString();
	}

	/** Restores the levels changed by {@link LogMessageBuilder#pushLevel(Level)}. */
	public static final class LevelState implements AutoCloseable
	{
		private final LogMessageBuilder m_builder;
		private final Level m_terse;
		private final Level m_verbose;

		LevelState(LogMessageBuilder builder, Level terse, Level verbose)
		{
			m_builder = builder;
			m_terse = terse;
			m_verbose = verbose;
		}

		@Override
		public void close()
		{
			m_builder.m_terse = m_terse;
			m_builder.m_verbose = m_verbose;
		}
	}

	/** Ends a {@link LogMessageBuilder#pushLogger(LogMessageBuilder, int)} scope. */
	public static final class LoggerState implements AutoCloseable
	{
		private final LogMessageBuilder m_builder;
		private final int m_indent;

		LoggerState(LogMessageBuilder builder, int indent)
		{
			m_builder = builder;
			m_indent = indent;
		}

		@Override
		public void close()
		{
			PUSHED.get().remove(this);
		}
	}
}
