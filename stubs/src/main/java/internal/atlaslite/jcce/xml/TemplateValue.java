// Replaces outside code: the library's common part of an optional attribute value with a default, written from its callers.
package internal.atlaslite.jcce.xml;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

import java.util.Objects;

import org.w3c.dom.Element;

/**
 * An attribute value that is either set explicitly or falls back to a default. It reads itself
 * from an element and writes itself to one only when set.
 *
 * @param <T> The value type.
 */
abstract class TemplateValue<T, S extends TemplateValue<T, S>> implements HasBuildString
{
	private final String m_name;

	private final T m_default;

	private T m_value;

	private boolean m_set;

	protected TemplateValue(String name, T defaultValue)
	{
		m_name = name;
		m_default = defaultValue;
	}

	/** @return The attribute name. */
	public String getName()
	{
		return m_name;
	}

	/** @return The default value. */
	public T getDefault()
	{
		return m_default;
	}

	/** @return Whether a value was set explicitly. */
	public boolean isSet()
	{
		return m_set;
	}

	protected T getValue()
	{
		return m_set ? m_value : m_default;
	}

	protected void setValue(T value)
	{
		m_value = value;
		m_set = true;
	}

	/** Forgets the explicit value, so the default applies again. */
	public void reset()
	{
		m_value = null;
		m_set = false;
	}

	/**
	 * Takes the state of another value.
	 *
	 * @param other The source, null resets.
	 */
	public void copy(S other)
	{
		if (other != null && other.isSet())
		{
			setValue(((TemplateValue<T, S>) other).m_value);
		}
		else
		{
			reset();
		}
	}

	/**
	 * Takes the other value only when this one is not set and the other one is.
	 *
	 * @param other The template, may be null.
	 */
	public void applyTemplate(S other)
	{
		if (!isSet() && other != null && other.isSet())
		{
			setValue(((TemplateValue<T, S>) other).m_value);
		}
	}

	/**
	 * Reads the attribute of this value from the element; a missing attribute leaves the value
	 * unset.
	 *
	 * @param element The element, may be null.
	 */
	public void set(Element element)
	{
		if (element != null && element.hasAttributeNS(null, m_name))
		{
			setValue(parse(element.getAttributeNS(null, m_name).trim()));
		}
	}

	/**
	 * Writes the attribute when the value is set.
	 *
	 * @param element The element to write to.
	 */
	public void append(Element element)
	{
		if (isSet() && m_value != null)
		{
			element.setAttributeNS(null, m_name, format(m_value));
		}
	}

	/**
	 * @param text The attribute text.
	 * @return The value; an unparsable text gives the default.
	 */
	protected abstract T parse(String text);

	protected abstract String format(T value);

	@Override
	public StringBuilder buildString(StringBuilder sb, int depth)
	{
		for (int i = 0; i < depth; i++)
		{
			sb.append("  ");
		}
		sb.append(m_name).append(": ").append(isSet() ? format(m_value) : "default (" + m_default + ")").append('\n');
		return sb;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass())
		{
			return false;
		}
		TemplateValue<?, ?> other = (TemplateValue<?, ?>) obj;
		return m_set == other.m_set && Objects.equals(m_name, other.m_name) && Objects.equals(getValue(), other.getValue());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_name, Boolean.valueOf(m_set), getValue());
	}

	@Override
	public String toString()
	{
		return m_name + '=' + getValue() + (m_set ? "" : " (default)");
	}
}
