// Replaces outside code: the library's base class of objects bound to an XML element, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInvalidObjectException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.markup.MarkupContainer;
import internal.atlaslite.jcce.markup.MarkupGroup;
import internal.atlaslite.jcce.markup.MarkupItem;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationEngine;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.HasIsEmpty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An object read from and written to one XML element. Subclasses read their attributes and
 * children in the element constructor, write them in {@link #createElement(Document)} after
 * calling the super method, list their schema in {@link #getValidationItems(Collection)} and
 * check themselves in {@link #validate(ValidationMessages)}. The source element is kept, so
 * validation checks the XML as it was written and reports what no definition covers.
 */
public abstract class XMLBase
	implements CanAppend, HasValidation, HasBuildString, HasToJson, HasLoggableName, HasIsEmpty, Markupable, HasSecurityProperties
{
	/** The XML schema namespace (xs:). */
	public static final Namespace XSD_NS = Namespace.get("http://www.w3.org/2001/XMLSchema", "xs");

	/** The XML schema instance namespace (xsi:). */
	public static final Namespace XSI_NS = Namespace.get("http://www.w3.org/2001/XMLSchema-instance", "xsi");

	/** The namespace of the xml: attributes (e.g. xml:lang). */
	public static final Namespace XML_NS = XMLUtil.XML_NS;

	private static final Set<Namespace> SUPPRESSED = new CopyOnWriteArraySet<>();

	private final String m_localName;

	private final Namespace m_namespace;

	private final Element m_element;

	private final ConstructionMessages m_constructionMessages = new ConstructionMessages();

	private final Properties m_securityProperties;

	private MarkupContainer m_markup;

	/**
	 * A new object (not read from XML).
	 *
	 * @param localName The element name.
	 * @param namespace The element namespace.
	 */
	protected XMLBase(String localName, Namespace namespace)
	{
		this(localName, namespace, (Properties) null);
	}

	/**
	 * A new object (not read from XML).
	 *
	 * @param localName The element name.
	 * @param namespace The element namespace.
	 * @param securityProperties Properties for security decisions (keys, trust); may be null.
	 */
	protected XMLBase(String localName, Namespace namespace, Properties securityProperties)
	{
		m_localName = localName;
		m_namespace = namespace == null ? Namespace.NULL : namespace;
		m_element = null;
		m_securityProperties = securityProperties == null ? new Properties() : securityProperties;
	}

	/**
	 * A copy: name, namespace and markup are taken over; subclasses copy their own state.
	 *
	 * @param other The source.
	 */
	protected XMLBase(XMLBase other)
	{
		this(other, null, null);
	}

	/**
	 * A copy written under another name: markup and security properties are taken over;
	 * subclasses copy their own state.
	 *
	 * @param other The source.
	 * @param localName The element name; null keeps that of the source.
	 * @param namespace The element namespace; null keeps that of the source.
	 */
	protected XMLBase(XMLBase other, String localName, Namespace namespace)
	{
		m_localName = localName == null ? other.m_localName : localName;
		m_namespace = namespace == null ? other.m_namespace : namespace;
		m_element = other.m_element;
		m_securityProperties = other.m_securityProperties;
		if (other.m_markup != null)
		{
			m_markup = new MarkupContainer(other.m_markup);
		}
	}

	/**
	 * An object read from XML; subclasses read their content after this.
	 *
	 * @param element The element.
	 */
	protected XMLBase(Element element)
	{
		this(element, (Properties) null);
	}

	/**
	 * An object read from XML; subclasses read their content after this.
	 *
	 * @param element The element.
	 * @param securityProperties Properties for security decisions while reading; may be null.
	 */
	protected XMLBase(Element element, Properties securityProperties)
	{
		m_localName = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
		m_namespace = XMLUtil.getNamespace(element);
		m_element = element;
		m_securityProperties = securityProperties == null ? new Properties() : securityProperties;
	}

	/**
	 * An object read from an element that is written back under a fixed name (e.g. when read
	 * from a differently named element of the same type).
	 *
	 * @param element The element.
	 * @param localName The element name written.
	 * @param namespace The element namespace written.
	 */
	protected XMLBase(Element element, String localName, Namespace namespace)
	{
		m_localName = localName;
		m_namespace = namespace == null ? Namespace.NULL : namespace;
		m_element = element;
		m_securityProperties = new Properties();
	}

	/**
	 * Elements in a suppressed namespace are also recognized when written without namespace.
	 *
	 * @param namespace The namespace.
	 */
	public static void addSuppressedNamespace(Namespace namespace)
	{
		if (namespace != null && !namespace.isNull())
		{
			SUPPRESSED.add(namespace);
		}
	}

	/**
	 * @param namespace A namespace.
	 * @return Whether unqualified elements count as being in it.
	 */
	public static boolean isSuppressedNamespace(Namespace namespace)
	{
		return SUPPRESSED.contains(namespace);
	}

	// ---------------------------------------------------------------- identity

	public String getLocalName()
	{
		return m_localName;
	}

	public Namespace getNamespace()
	{
		return m_namespace;
	}

	public QName getQName()
	{
		return new QName(m_localName, m_namespace);
	}

	/** @return The element this object was read from, or null for a new object. */
	public Element getElement()
	{
		return m_element;
	}

	/** @return Properties for security decisions (keys, trust), as given to the constructor. */
	@Override
	public Properties getSecurityProperties()
	{
		return m_securityProperties;
	}

	/**
	 * @return The identifier of the element this object was read from (its ID, Id or id
	 *     attribute), or null.
	 */
	protected String getId()
	{
		if (m_element != null)
		{
			for (String name : new String[] { "ID", "Id", "id" })
			{
				if (m_element.hasAttributeNS(null, name))
				{
					return m_element.getAttributeNS(null, name);
				}
			}
		}
		return null;
	}

	/** @return Problems found while reading the element; reported by validation. */
	protected ConstructionMessages getConstructionMessages()
	{
		return m_constructionMessages;
	}

	@Override
	public String getLoggableName()
	{
		return getValidationName();
	}

	// ---------------------------------------------------------------- reading helpers

	/**
	 * @return An instance from the first child element the factory accepts, or null.
	 */
	protected <T extends XMLBase> T newInstance(Element parent, XMLBaseFactory<T> factory)
	{
		return parent == null ? null : factory.newInstance(XMLUtil.getChildElements(parent));
	}

	/**
	 * Like {@link #newInstance(Element, XMLBaseFactory)}; a missing child is recorded as a
	 * construction error of this object and gives null.
	 */
	protected <T extends XMLBase> T newRequiredInstance(Element parent, XMLBaseFactory<T> factory)
	{
		T result = newInstance(parent, factory);
		if (result == null)
		{
			getConstructionMessages().addConstructionError("Required element '" + factory.getLocalName() + "' is missing.");
		}
		return result;
	}

	/**
	 * @return Instances from all child elements the factory accepts, in document order.
	 */
	protected static <T> Collection<T> newCollection(Element parent, XMLBaseFactory<T> factory)
	{
		Collection<T> result = new ArrayList<>();
		for (Element child : XMLUtil.getChildElements(parent))
		{
			if (factory.matches(child))
			{
				T value = factory.newInstance(child);
				if (value != null)
				{
					result.add(value);
				}
			}
		}
		return result;
	}

	/**
	 * @return Instances from all child elements one of the factories accepts (the first that
	 *     accepts builds it), in document order.
	 */
	@SuppressWarnings("unchecked")
	protected static <T> Collection<T> newCollection(Element parent, XMLBaseFactory<?>[] factories)
	{
		Collection<T> result = new ArrayList<>();
		for (Element child : XMLUtil.getChildElements(parent))
		{
			for (XMLBaseFactory<?> factory : factories)
			{
				if (factory.matches(child))
				{
					Object value = factory.newInstance(child);
					if (value != null)
					{
						result.add((T) value);
					}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Reads an xs:dateTime attribute.
	 *
	 * @return Milliseconds since the epoch, 0 when absent or unreadable.
	 */
	protected static long getDateAttributeNS(Element element, Namespace ns, String localName)
	{
		return XMLUtil.getDateAttributeNS(element, ns, localName);
	}

	/**
	 * Reads a required integer attribute; when it is absent or not a number, a construction error
	 * is recorded and the default returned.
	 */
	protected int t_getIntegerAttributeNS(Element element, Namespace ns, String localName, int defaultValue)
	{
		Integer value = XMLUtil.getIntegerClassAttributeNS(element, ns, localName);
		if (value == null)
		{
			getConstructionMessages().addConstructionError(XMLUtil.hasAttributeNS(element, ns, localName)
				? "Attribute '" + localName + "' is not a number." : "Required attribute '" + localName + "' is missing.");
			return defaultValue;
		}
		return value.intValue();
	}

	/**
	 * Reads the required text of an element; when it has none, a construction error is recorded
	 * and null returned.
	 */
	protected String t_getText(Element element)
	{
		String text = XMLUtil.getText(element);
		if (text == null)
		{
			getConstructionMessages().addConstructionError("Element '" + (element == null ? null : element.getLocalName()) + "' has no text.");
		}
		return text;
	}

	/**
	 * Compiles an XPath expression whose prefixes are those of the given namespaces.
	 *
	 * @param path The expression.
	 * @param namespaces The namespaces it uses, may be null.
	 * @return The compiled expression.
	 * @throws CoreException When the expression is not valid.
	 */
	protected static XPathExpression getXPathExpression(String path, Collection<? extends Namespace> namespaces) throws CoreException
	{
		XPath xpath = XPathFactory.newDefaultInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContextImpl(namespaces == null ? new Namespace[0] : namespaces.toArray(new Namespace[0])));
		try
		{
			return xpath.compile(path);
		}
		catch (XPathExpressionException e)
		{
			throw new CoreException("Invalid XPath expression '" + path + "'.", e);
		}
	}

	// ---------------------------------------------------------------- writing

	/**
	 * @return Whether {@link #createElement(Document)} declares the namespace on the element.
	 */
	public boolean getAutoAddNamespaceDeclaration()
	{
		return false;
	}

	/**
	 * Creates the element of this object; subclasses add their attributes and children to the
	 * result.
	 *
	 * @param document The document.
	 * @return The new element (not attached).
	 */
	public Element createElement(Document document)
	{
		Element element = XMLUtil.createElementNS(document, getNamespace(), getLocalName());
		if (getAutoAddNamespaceDeclaration())
		{
			XMLUtil.declareNamespace(element, getNamespace());
		}
		firstContent(element);
		return element;
	}

	/**
	 * Writes content that must come before all other children; nothing at this level.
	 *
	 * @param element The element being created.
	 */
	protected void firstContent(Element element)
	{
	}

	/**
	 * Creates the element and appends it. A null parent gives a new document with this element
	 * as document element.
	 */
	@Override
	public Element append(Node parent)
	{
		Document document = parent == null ? XMLUtil.newDocument()
			: parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
		Element element = createElement(document);
		(parent == null ? document : parent).appendChild(element);
		return element;
	}

	/**
	 * Appends a child object; null appends nothing.
	 *
	 * @return The appended element, or null.
	 */
	protected static Element append(Element parent, CanAppend child)
	{
		return child == null ? null : child.append(parent);
	}

	/**
	 * Appends child objects in order; null entries are skipped.
	 */
	protected static void append(Element parent, Iterable<? extends CanAppend> children)
	{
		if (children != null)
		{
			for (CanAppend child : children)
			{
				append(parent, child);
			}
		}
	}

	/**
	 * Appends a child object unless it is null or empty.
	 *
	 * @return The appended element, or null.
	 */
	protected static <T extends CanAppend & HasIsEmpty> Element appendIfNotEmpty(Element parent, T child)
	{
		return child == null || child.isEmpty() ? null : child.append(parent);
	}

	/**
	 * Empty means the element written for this object has neither attributes (namespace
	 * declarations aside) nor content.
	 */
	@Override
	public boolean isEmpty()
	{
		Element element = createElement(XMLUtil.newDocument());
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			if (!XMLUtil.XMLNS_NS.matches(attrs.item(i).getNamespaceURI()))
			{
				return false;
			}
		}
		return !element.hasChildNodes();
	}

	// ---------------------------------------------------------------- JSON

	@Override
	public void toJson(JSONHandler handler) throws IOException
	{
		handler.startObject();
		createJson(handler);
		handler.endObject();
	}

	/**
	 * Writes the members of this object into the open JSON object; nothing at this level.
	 */
	protected void createJson(JSONHandler handler) throws IOException
	{
	}

	// ---------------------------------------------------------------- validation

	/**
	 * @return The qualifier shown after the element name in validation messages, or null.
	 */
	protected String getValidationNameQualifier()
	{
		return null;
	}

	@Override
	public String getValidationName()
	{
		String qualifier = getValidationNameQualifier();
		return qualifier == null || qualifier.isEmpty() ? getLocalName() : getLocalName() + '[' + qualifier + ']';
	}

	/**
	 * Adds the schema items of this object; none at this level.
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		return items;
	}

	/**
	 * Reports the construction problems and checks the source element (if any) against the
	 * schema items. Subclasses push their context before calling this.
	 */
	@Override
	public void validate(ValidationMessages messages)
	{
		getConstructionMessages().replay(messages);
		if (m_element != null)
		{
			Collection<ValidationItem> items = getValidationItems(new ArrayList<ValidationItem>());
			if (items != null)
			{
				ValidationEngine.validate(m_element, items, messages);
			}
		}
	}

	/**
	 * Validates this object on its own.
	 *
	 * @throws CoreInvalidObjectException When the validation reports errors; the message lists
	 *     them.
	 */
	public void validate() throws CoreInvalidObjectException
	{
		ValidationMessages messages = new ValidationMessages();
		validate(messages);
		if (messages.anyErrors())
		{
			throw new CoreInvalidObjectException(this, messages);
		}
	}

	/**
	 * Validates a child object; null and objects that do not validate themselves are skipped.
	 */
	protected static void validate(ValidationMessages messages, Object child)
	{
		if (child instanceof HasValidation)
		{
			((HasValidation) child).validate(messages);
		}
	}

	/**
	 * Validates child objects; null entries and objects that do not validate themselves are
	 * skipped.
	 */
	protected static void validate(ValidationMessages messages, Collection<?> children)
	{
		if (children != null)
		{
			for (Object child : children)
			{
				validate(messages, child);
			}
		}
	}

	/**
	 * Reports an error for every id that more than one of the objects has.
	 */
	protected static void validateNoDuplicateIds(ValidationMessages messages, Collection<? extends HasId> values)
	{
		Set<String> seen = new HashSet<>();
		Set<String> reported = new HashSet<>();
		if (values != null)
		{
			for (HasId value : values)
			{
				String id = value == null ? null : value.getId();
				if (id != null && !seen.add(id) && reported.add(id))
				{
					messages.addError("Duplicate id '" + id + "'.");
				}
			}
		}
	}

	// ---------------------------------------------------------------- markup

	@Override
	public void addMarkupItem(MarkupItem item)
	{
		if (m_markup == null)
		{
			m_markup = new MarkupContainer();
		}
		m_markup.addMarkupItem(item, this);
	}

	@Override
	public Collection<? extends MarkupItem> getMarkupItems(Class<? extends MarkupItem> type)
	{
		return m_markup == null ? null : m_markup.getMarkupItems(type);
	}

	@Override
	public Collection<? extends MarkupItem> getMarkupItems(Class<? extends MarkupItem> type, MarkupGroup group)
	{
		return m_markup == null ? null : m_markup.getMarkupItems(type, group);
	}

	@Override
	public MarkupItem getMarkupItem(Class<? extends MarkupItem> type)
	{
		return m_markup == null ? null : m_markup.getMarkupItem(type);
	}

	@Override
	public MarkupItem getMarkupItem(Class<? extends MarkupItem> type, MarkupGroup group)
	{
		return m_markup == null ? null : m_markup.getMarkupItem(type, group);
	}

	@Override
	public MarkupItem getMarkupItem(String key)
	{
		return m_markup == null ? null : m_markup.getMarkupItem(key);
	}

	@Override
	public void removeMarkupItems(Class<? extends MarkupItem> type)
	{
		if (m_markup != null)
		{
			m_markup.removeMarkupItems(type);
		}
	}

	@Override
	public void removeMarkupItem(String key)
	{
		if (m_markup != null)
		{
			m_markup.removeMarkupItem(key);
		}
	}

	// ---------------------------------------------------------------- object

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		for (int i = 0; i < indent; i++)
		{
			sb.append("  ");
		}
		sb.append(getValidationName()).append('\n');
		return sb;
	}

	@Override
	public String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}

	/** Equal when of the same class with the same element name. */
	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && Objects.equals(m_localName, ((XMLBase) obj).m_localName)
			&& Objects.equals(m_namespace, ((XMLBase) obj).m_namespace);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_localName, m_namespace);
	}

	/**
	 * Problems found while reading an element, kept until the object is validated.
	 */
	public static class ConstructionMessages extends ValidationMessages
	{
		private final List<ValidationMessage> m_pending = new ArrayList<>();

		@Override
		protected void record(ValidationMessage message)
		{
			super.record(message);
			m_pending.add(message);
		}

		public void addConstructionError(String text)
		{
			add(ValidationMessage.Level.ERROR, text, null);
		}

		public void addConstructionError(String text, Throwable throwable)
		{
			add(ValidationMessage.Level.ERROR, text, throwable);
		}

		public void addConstructionWarning(String text)
		{
			add(ValidationMessage.Level.WARNING, text, null);
		}

		public void addConstructionMessage(String text)
		{
			add(ValidationMessage.Level.INFORMATION, text, null);
		}

		/** A value that could not be read is an error of the configuration. */
		public void addConstructionMessage(Throwable error)
		{
			add(ValidationMessage.Level.ERROR, error.getMessage(), error);
		}

		void replay(ValidationMessages messages)
		{
			for (ValidationMessage message : m_pending)
			{
				messages.add(message.getLevel(), message.getText(), message.getThrowable());
			}
		}
	}
}
