// Replaces outside code: the library's single validation finding, written from its callers.
package internal.atlaslite.jcce.validation;

import java.util.Collections;
import java.util.List;

/**
 * One finding of a validation: its level, text, optional cause and the chain of contexts (the
 * objects being validated, outermost first) it was reported in.
 */
public class ValidationMessage
{
	/** The severity of a finding, most severe first. */
	public enum Level
	{
		ERROR,
		WARNING,
		INFORMATION;
	}

	private final Level m_level;

	private final String m_text;

	private final Throwable m_throwable;

	private final List<HasValidation> m_contexts;

	private final HasValidation m_entity;

	private final long m_sequence;

	ValidationMessage(Level level, String text, Throwable throwable, List<HasValidation> contexts, HasValidation entity, long sequence)
	{
		m_level = level == null ? Level.ERROR : level;
		m_text = text;
		m_throwable = throwable;
		m_contexts = Collections.unmodifiableList(contexts);
		m_entity = entity;
		m_sequence = sequence;
	}

	public Level getLevel()
	{
		return m_level;
	}

	public boolean isError()
	{
		return m_level == Level.ERROR;
	}

	/** @return The text without context. */
	public String getText()
	{
		return m_text;
	}

	/** @return The cause, or null. */
	public Throwable getThrowable()
	{
		return m_throwable;
	}

	/** @return The objects being validated when this was reported, outermost first. */
	public List<HasValidation> getContexts()
	{
		return m_contexts;
	}

	/** @return The innermost entity context (see {@link ValidationMessages#pushEntityContext}), or null. */
	public HasValidation getEntity()
	{
		return m_entity;
	}

	long getSequence()
	{
		return m_sequence;
	}

	/** @return The context path, e.g. "OSP/Tenant[t1]/ThreadPool". */
	public String getContextPath()
	{
		StringBuilder sb = new StringBuilder();
		for (HasValidation context : m_contexts)
		{
			String name = context.getValidationName();
			if (name != null && !name.isEmpty())
			{
				if (sb.length() > 0)
				{
					sb.append('/');
				}
				sb.append(name);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		String path = getContextPath();
		StringBuilder sb = new StringBuilder().append(m_level).append(": ");
		if (!path.isEmpty())
		{
			sb.append(path).append(": ");
		}
		sb.append(m_text);
		if (m_throwable != null)
		{
			sb.append(" (").append(m_throwable).append(')');
		}
		return sb.toString();
	}
}
