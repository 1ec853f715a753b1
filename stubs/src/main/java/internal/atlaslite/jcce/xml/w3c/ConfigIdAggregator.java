// Replaces outside code: the library's id-keyed list of configuration objects owned by an XML object, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The child objects of one kind of an XML object, kept in order and looked up by id. It writes,
 * validates and describes its members; validation reports duplicate ids and, when errors are
 * mitigated, disables members with errors.
 *
 * @param <T> The member type.
 */
public class ConfigIdAggregator<T extends CanAppend & HasId & HasBuildString & HasValidation & HasLoggableName & Markupable>
	implements CanAppend, HasValidation, HasBuildString
{
	private final XMLBase m_owner;

	private final boolean m_zeroOk;

	private final List<T> m_values = new ArrayList<>();

	public ConfigIdAggregator(XMLBase owner)
	{
		this(owner, true, null);
	}

	/**
	 * @param owner The owning object.
	 * @param isZeroOk Whether having no members is valid.
	 */
	public ConfigIdAggregator(XMLBase owner, boolean isZeroOk)
	{
		this(owner, isZeroOk, null);
	}

	public ConfigIdAggregator(XMLBase owner, Collection<? extends T> values)
	{
		this(owner, true, values);
	}

	public ConfigIdAggregator(XMLBase owner, boolean isZeroOk, Collection<? extends T> values)
	{
		m_owner = owner;
		m_zeroOk = isZeroOk;
		setValues(values);
	}

	protected XMLBase getOwner()
	{
		return m_owner;
	}

	/** @return The members in order (a snapshot). */
	public synchronized Collection<T> getValues()
	{
		return Collections.unmodifiableList(new ArrayList<>(m_values));
	}

	/** Replaces all members; null clears. */
	public synchronized void setValues(Collection<? extends T> values)
	{
		m_values.clear();
		if (values != null)
		{
			for (T value : values)
			{
				if (value != null)
				{
					m_values.add(value);
				}
			}
		}
	}

	/** Adds a member at the end. */
	public synchronized void addValue(T value)
	{
		if (value != null)
		{
			m_values.add(value);
		}
	}

	/** @return The first member with the id, or null. */
	public synchronized T getValue(String id)
	{
		for (T value : m_values)
		{
			if (Objects.equals(id, value.getId()))
			{
				return value;
			}
		}
		return null;
	}

	/** @return The removed member with the id, or null. */
	public synchronized T removeValue(String id)
	{
		for (Iterator<T> it = m_values.iterator(); it.hasNext();)
		{
			T value = it.next();
			if (Objects.equals(id, value.getId()))
			{
				it.remove();
				return value;
			}
		}
		return null;
	}

	/**
	 * Puts a member in place of the one with the same id (or at the end).
	 *
	 * @return The replaced member, or null.
	 */
	public synchronized T replaceValue(T value)
	{
		for (int i = 0; i < m_values.size(); i++)
		{
			if (Objects.equals(value.getId(), m_values.get(i).getId()))
			{
				return m_values.set(i, value);
			}
		}
		m_values.add(value);
		return null;
	}

	public synchronized int size()
	{
		return m_values.size();
	}

	/** Appends all members to the parent; returns the last element appended (or null). */
	@Override
	public Element append(Node parent)
	{
		Element last = null;
		for (T value : getValues())
		{
			last = value.append(parent);
		}
		return last;
	}

	@Override
	public String getValidationName()
	{
		return m_owner == null ? "" : m_owner.getValidationName();
	}

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		return items;
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		Collection<T> values = getValues();
		if (values.isEmpty() && !m_zeroOk)
		{
			messages.addError("At least one entry is required.");
		}
		Set<String> ids = new HashSet<>();
		for (T value : values)
		{
			if (value.getId() != null && !ids.add(value.getId()))
			{
				messages.addError("Duplicate id '" + value.getId() + "' (" + value.getLoggableName() + ").");
			}
			if (messages.isMitigateErrors() && value instanceof HasIsEnabled)
			{
				try (ValidationMessages entity = messages.pushEntityContext(value))
				{
					value.validate(entity);
					ConfigUtil.disableIfError(value, entity);
				}
			}
			else
			{
				value.validate(messages);
			}
		}
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		for (T value : getValues())
		{
			value.buildString(sb, indent);
		}
		return sb;
	}
}
