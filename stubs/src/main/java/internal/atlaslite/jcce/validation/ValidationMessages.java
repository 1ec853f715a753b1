// Replaces outside code: the library's collector of validation findings with nested contexts, written from its callers.
package internal.atlaslite.jcce.validation;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Collects validation findings. {@link #pushContext(HasValidation)} and its variants return a
 * view for a nested object: what is added through the view is recorded with the chain of
 * contexts and counts for the view and every enclosing one, so a view answers
 * {@link #anyErrors()} for its own object. Views are closed with try-with-resources.
 */
public class ValidationMessages implements AutoCloseable, HasBuildString, CanAppend
{
	/** State shared by a root and all its views. */
	private static final class Shared
	{
		private final AtomicLong m_sequence = new AtomicLong();

		private volatile boolean m_mitigateErrors;
	}

	private final Shared m_shared;

	private final ValidationMessages m_parent;

	private final HasValidation m_context;

	private final boolean m_entity;

	private final List<ValidationMessage> m_local = new ArrayList<>();

	/** A new, empty root. */
	public ValidationMessages()
	{
		m_shared = new Shared();
		m_parent = null;
		m_context = null;
		m_entity = false;
	}

	/**
	 * A view nested in a parent.
	 *
	 * @param parent The enclosing messages.
	 * @param context The object validated in this view.
	 * @param entity Whether the object is an entity (a unit that can be disabled on its own).
	 */
	protected ValidationMessages(ValidationMessages parent, HasValidation context, boolean entity)
	{
		m_shared = parent.m_shared;
		m_parent = parent;
		m_context = context;
		m_entity = entity;
	}

	/**
	 * Creates a nested view; subclasses override to return their own type.
	 */
	protected ValidationMessages newContext(HasValidation context, boolean entity)
	{
		return new ValidationMessages(this, context, entity);
	}

	// ---------------------------------------------------------------- contexts

	/** @return A view for a nested object. */
	public ValidationMessages pushContext(HasValidation context)
	{
		return newContext(context, false);
	}

	/** @return A view for a nested entity (a unit that can be disabled on its own). */
	public <T extends HasValidation> ValidationMessages pushEntityContext(T entity)
	{
		return newContext(entity, true);
	}

	/**
	 * @param entity The entity.
	 * @param qualifier A name for the part of the entity being checked.
	 * @return A view for an entity, named with the qualifier.
	 */
	public <T extends HasValidation> ValidationMessages pushEntityContext(T entity, String qualifier)
	{
		ValidationMessages outer = newContext(entity, true);
		return qualifier == null ? outer : outer.newContext(new Qualifier(qualifier), false);
	}

	/** @return A view for an entity nested inside another entity. */
	public <T extends HasValidation> ValidationMessages pushNestedEntityContext(T entity)
	{
		return newContext(entity, true);
	}

	/**
	 * @param entity The entity.
	 * @param qualifier A name for the part of the entity being checked.
	 * @return A view for an entity nested inside another entity, named with the qualifier.
	 */
	public <T extends HasValidation> ValidationMessages pushNestedEntityContext(T entity, String qualifier)
	{
		ValidationMessages outer = newContext(entity, true);
		return qualifier == null ? outer : outer.newContext(new Qualifier(qualifier), false);
	}

	/** @return The object of this view, or null for the root. */
	public HasValidation getContext()
	{
		return m_context;
	}

	/** Ends the view; findings stay recorded in the enclosing views. */
	@Override
	public void close()
	{
	}

	// ---------------------------------------------------------------- settings

	/** @return Whether errors are to be mitigated (offending objects disabled) instead of failing. */
	public boolean isMitigateErrors()
	{
		return m_shared.m_mitigateErrors;
	}

	public void setMitigateErrors(boolean mitigate)
	{
		m_shared.m_mitigateErrors = mitigate;
	}

	// ---------------------------------------------------------------- adding

	/**
	 * Adds a finding in this view's context.
	 *
	 * @param level The level.
	 * @param text The text.
	 * @param throwable The cause, may be null.
	 */
	public void add(ValidationMessage.Level level, String text, Throwable throwable)
	{
		List<HasValidation> contexts = new ArrayList<>();
		HasValidation entity = null;
		for (ValidationMessages m = this; m != null; m = m.m_parent)
		{
			if (m.m_context != null)
			{
				contexts.add(0, m.m_context);
				if (entity == null && m.m_entity)
				{
					entity = m.m_context;
				}
			}
		}
		record(new ValidationMessage(level, text, throwable, contexts, entity, m_shared.m_sequence.incrementAndGet()));
	}

	/**
	 * Records a finding in this view and every enclosing view up to the root.
	 */
	protected void record(ValidationMessage message)
	{
		for (ValidationMessages m = this; m != null; m = m.m_parent)
		{
			synchronized (m.m_local)
			{
				m.m_local.add(message);
			}
		}
	}

	public void addError(String text)
	{
		add(ValidationMessage.Level.ERROR, text, null);
	}

	public void addError(String text, Throwable throwable)
	{
		add(ValidationMessage.Level.ERROR, text, throwable);
	}

	public void addWarning(String text)
	{
		add(ValidationMessage.Level.WARNING, text, null);
	}

	public void addInformation(String text)
	{
		add(ValidationMessage.Level.INFORMATION, text, null);
	}

	// ---------------------------------------------------------------- reading

	private List<ValidationMessage> snapshot()
	{
		synchronized (m_local)
		{
			return new ArrayList<>(m_local);
		}
	}

	private List<ValidationMessage> filter(ValidationMessage.Level level)
	{
		List<ValidationMessage> result = new ArrayList<>();
		for (ValidationMessage message : snapshot())
		{
			if (message.getLevel() == level)
			{
				result.add(message);
			}
		}
		return result;
	}

	/** @return The findings, errors first, then warnings, then information, each in order. */
	public Collection<ValidationMessage> getSortedMessages()
	{
		List<ValidationMessage> result = snapshot();
		result.sort(Comparator.comparing(ValidationMessage::getLevel).thenComparingLong(ValidationMessage::getSequence));
		return result;
	}

	public Collection<ValidationMessage> errors()
	{
		return filter(ValidationMessage.Level.ERROR);
	}

	public Collection<ValidationMessage> warnings()
	{
		return filter(ValidationMessage.Level.WARNING);
	}

	public boolean anyErrors()
	{
		return !errors().isEmpty();
	}

	public boolean anyWarnings()
	{
		return !warnings().isEmpty();
	}

	public boolean isEmpty()
	{
		return snapshot().isEmpty();
	}

	// ---------------------------------------------------------------- output

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		for (ValidationMessage message : getSortedMessages())
		{
			for (int i = 0; i < indent; i++)
			{
				sb.append("  ");
			}
			sb.append(message).append('\n');
		}
		return sb;
	}

	/**
	 * Writes the findings as a ValidationMessages element with one Message child each (attributes
	 * level and context, the text as content).
	 */
	@Override
	public Element append(Node parent)
	{
		Node target = parent == null ? XMLUtil.newDocument() : parent;
		Element root = XMLUtil.appendChildNS(target, Namespace.NULL, "ValidationMessages");
		for (ValidationMessage message : getSortedMessages())
		{
			Element element = XMLUtil.setNS(root, Namespace.NULL, "Message", message.getText() == null ? "" : message.getText());
			XMLUtil.setAttributeNS(element, Namespace.NULL, "level", message.getLevel().name());
			String path = message.getContextPath();
			XMLUtil.setAttributeNS(element, Namespace.NULL, "context", path.isEmpty() ? null : path);
		}
		return root;
	}

	@Override
	public String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}

	/** A named part of an entity, used as a context. */
	private static final class Qualifier implements HasValidation
	{
		private final String m_name;

		Qualifier(String name)
		{
			m_name = name;
		}

		@Override
		public String getValidationName()
		{
			return m_name;
		}

		@Override
		public void validate(ValidationMessages messages)
		{
			// A qualifier names a part of its entity; the entity validates that part.
		}

		@Override
		public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
		{
			return items;
		}
	}
}
