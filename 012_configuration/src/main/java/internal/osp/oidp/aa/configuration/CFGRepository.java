/*
 * Models one Repository configuration element as a mutable object. It can be built from a name,
 * copied from another instance, or read from a DOM element through the factory. Each instance
 * holds a name attribute, an enabled flag, references limited to the authentication source type,
 * and nested LookupAttribute children. Validation runs in two passes: validate(messages) checks
 * the element's own structure and children, and validate(resolver, messages) checks references
 * against a resolver; both skip disabled instances. createElement and firstContent write the same
 * state back out as XML.
 */
package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdAggregator;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;
import internal.osp.framework.configuration.schema.base.ReferenceManager;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.base.ReferenceUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A repository configuration<br>
 *
 */
public class CFGRepository extends XMLBase implements HasReferenceValidation, HasId, HasIsEnabled
{
	private static final String TAG_NAME = "Repository";

	private static final String ATTR_NAME = "name";

	/**
	 * Authentication source is the only reference type allowed. The name and element constructors
	 * hand this set to the ReferenceManager, while the copy constructor builds its manager from
	 * the source's manager instead.
	 */
	private static final Collection<? extends ReferenceType> ALLOWABLE_REFERENCE_TYPES = CollectionUtil.finalCollection(
	  new ReferenceType[]
		{ReferenceType.AUTHENTICATION_SOURCE});

	/**
	 * Schema entry a parent uses to allow any number of Repository children in the CFGO namespace,
	 * including none.
	 */
	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME,
	  CFGOConstants.CFGO_NS,
	  Cardinality.ZEROORMORE);

	/**
	 * Builds instances from parsed Repository elements through the private element constructor,
	 * which nothing outside this class can call.
	 */
	private static final XMLBaseFactory<CFGRepository> FACTORY = new XMLBaseFactoryImpl<CFGRepository>(CFGOConstants.CFGO_NS,
	  TAG_NAME)
	{
		@Override
		public CFGRepository newInstance(final Element element)
		{
			return new CFGRepository(element);
		}
	};

	public static XMLBaseFactory<CFGRepository> getFactory()
	{
		return FACTORY;
	}

	private final ReferenceManager m_referenceManager;

	private final XmlHasIsEnabledImpl m_isEnabledImpl;
	/**
	 * Holds the LookupAttribute children. Lookup and removal take the string id passed to
	 * getLookupAttr and removeLookupAttr, and a child's getId returns its name.
	 */
	private final ConfigIdAggregator<CFGLookupAttribute> m_lookupAttrAggregator;
	/**
	 * Final, so a repository cannot be renamed after construction. The name is also the id and the
	 * validation qualifier, and it is compared ignoring case in equals and hashCode.
	 */
	private final String m_name;

	/**
	 * The true argument makes a new repository enabled by default. A null or empty name is not
	 * checked here; validate(messages) reports it as an error.
	 */
	public CFGRepository(final String name)
	{
		super(TAG_NAME,
		  CFGOConstants.CFGO_NS);

		m_referenceManager = new ReferenceManager(this,
		  ALLOWABLE_REFERENCE_TYPES);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,
		  true);
		m_lookupAttrAggregator = new ConfigIdAggregator<CFGLookupAttribute>(this);
		m_name = name;
	}

	/**
	 * Copies another repository. The reference manager and enabled state are built from the
	 * source's, and each lookup attribute is copied through its own copy constructor, so the two
	 * repositories do not hold the same child objects.
	 */
	public CFGRepository(final CFGRepository src)
	{
		super(src);

		m_referenceManager = new ReferenceManager(this,
		  src.getReferenceManager());
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,
		  src.getIsEnabledImpl());
		m_lookupAttrAggregator = new ConfigIdAggregator<CFGLookupAttribute>(this);
		// Added one at a time through addLookupAttr, so the aggregator owned by this new instance
		// receives them in the source's iteration order.
		for (final CFGLookupAttribute lookupAttr : src.getLookupAttrs())
		{
			addLookupAttr(new CFGLookupAttribute(lookupAttr));
		}
		m_name = src.getName();
	}

	/**
	 * Reads four things from the element: the enabled state (defaulting to true), the references,
	 * the LookupAttribute children through their factory, and the name attribute in no namespace.
	 */
	private CFGRepository(final Element element)
	{
		super(element);

		m_referenceManager = new ReferenceManager(this,
		  ALLOWABLE_REFERENCE_TYPES,
		  element);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,
		  true,
		  element);
		m_lookupAttrAggregator = new ConfigIdAggregator<CFGLookupAttribute>(this,
		  newCollection(element,
		    CFGLookupAttribute.getFactory()));
		m_name = XMLUtil.getAttributeNS(element,
		  Namespace.NULL,
		  ATTR_NAME);
	}

	protected ReferenceManager getReferenceManager()
	{
		return m_referenceManager;
	}

	protected XmlHasIsEnabledImpl getIsEnabledImpl()
	{
		return m_isEnabledImpl;
	}

	protected ConfigIdAggregator<CFGLookupAttribute> getAttrAggregator()
	{
		return m_lookupAttrAggregator;
	}

	@Override
	public boolean isEnabled()
	{
		return getIsEnabledImpl().isEnabled();
	}

	public void setEnabled(final boolean enabled)
	{
		getIsEnabledImpl().setEnabled(enabled);
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * The name doubles as the id, so two repositories with the same name report the same id.
	 */
	public String getId()
	{
		return getName();
	}

	public Collection<? extends CFGLookupAttribute> getLookupAttrs()
	{
		return getAttrAggregator().getValues();
	}

	public Collection<? extends CFGLookupAttribute> getEnabledLookupAttrs()
	{
		return ConfigUtil.getEnabledInstances(getLookupAttrs());
	}

	public void setLookupAttrs(final Collection<? extends CFGLookupAttribute> lookupAttrs)
	{
		getAttrAggregator().setValues(lookupAttrs);
	}

	/**
	 * Unlike getLookupAttrs, this returns null both when no attribute has this id and when the
	 * matching attribute is disabled. For example, after setEnabled(false) on attribute "mail",
	 * getLookupAttr("mail") returns null while getLookupAttrs still lists it.
	 */
	public CFGLookupAttribute getLookupAttr(final String id)
	{
		final CFGLookupAttribute value = getAttrAggregator().getValue(id);
		return value != null && value.isEnabled() ? value : null;
	}

	public void addLookupAttr(final CFGLookupAttribute value)
	{
		getAttrAggregator().addValue(value);
	}

	public CFGLookupAttribute removeLookupAttr(final String id)
	{
		return getAttrAggregator().removeValue(id);
	}

	public CFGLookupAttribute replaceLookupAttr(final CFGLookupAttribute value)
	{
		return getAttrAggregator().replaceValue(value);
	}

	/**
	 * Authentication source is the only reference type allowed here. It is read and written as a
	 * single id through the reference manager.
	 */
	public String getAuthSourceReferenceId()
	{
		return getReferenceManager().getSingletonRefId(ReferenceType.AUTHENTICATION_SOURCE);
	}

	public void setAuthSourceReferenceId(final String id)
	{
		getReferenceManager().setSingletonRefId(id,
		  ReferenceType.AUTHENTICATION_SOURCE);
	}

	/**
	 * The enabled attribute defaults to true and the name attribute is required, matching the
	 * constructors' default and the name check in validate. Reference children and LookupAttribute
	 * children may each appear any number of times.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
	  new ValidationItem[]
		{ //
		  ATTR_DEF_ENABLED_DEFAULT_TRUE, //
		  new AttrDefString(ATTR_NAME, //
		    Required.REQUIRED),
		  CFGOReference.ELEMENT_DEF_ZERO_OR_MORE, //
		  CFGLookupAttribute.ELEMENT_DEF_ZERO_OR_MORE //
		});

	/**
	 * Extends the superclass's items rather than replacing them. When the superclass returns null,
	 * that null is passed through and nothing is added.
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> parentValidation)
	{
		final Collection<ValidationItem> validationItems = super.getValidationItems(parentValidation);
		if (null != validationItems)
		{
			validationItems.addAll(VALIDATION_DEFINITIONS);
		}
		return validationItems;
	}

	protected String getValidationNameQualifier()
	{
		return getName();
	}

	/**
	 * First validation pass, with no resolver involved. A disabled repository adds no messages at
	 * all. The pushed entity context is closed by try-with-resources even if a check throws.
	 * Checks run in this order: superclass, references, lookup attributes, then the name.
	 * ConfigUtil.disableIfError is called last so it sees every message added above it.
	 */
	@Override
	public void validate(final ValidationMessages validationMessages)
	{
		if (isEnabled())
		{
			try (final ValidationMessages messages = validationMessages.pushEntityContext(this))
			{
				super.validate(messages);
				validate(messages,
				  getReferenceManager());
				validate(messages,
				  getAttrAggregator());
				if (!StringUtil.isDefined(getName()))
				{
					messages.addError("Missing repository name.");
				}
				ConfigUtil.disableIfError(this,
				  messages);
			}
		}
	}

	/**
	 * Second pass, which needs a ReferenceResolver. It checks the held references through
	 * ReferenceUtil, then the optional authentication source reference. Like the first pass, it
	 * does nothing for a disabled repository and ends with ConfigUtil.disableIfError.
	 */
	public void validate(final ReferenceResolver resolver,
	  final ValidationMessages validationMessages)
	{
		if (isEnabled())
		{
			try (final ValidationMessages messages = validationMessages.pushEntityContext(this))
			{
				ReferenceUtil.validate(resolver,
				  messages,
				  getReferenceManager());
				getReferenceManager().validateOptionalSingleton(resolver,
				  messages,
				  ReferenceType.AUTHENTICATION_SOURCE);
				ConfigUtil.disableIfError(this,
				  messages);
			}
		}
	}

	/**
	 * Adds the enabled flag, the name attribute and the lookup attribute child elements to the
	 * element the superclass builds. References are not written here but in firstContent.
	 */
	@Override
	public Element createElement(final Document doc)
	{
		final Element result = super.createElement(doc);

		getIsEnabledImpl().append(result);
		XMLUtil.setAttributeNS(result,
		  Namespace.NULL,
		  ATTR_NAME,
		  getName());
		append(result,
		  getAttrAggregator());

		return result;
	}

	/**
	 * Hook override that places the reference elements ahead of whatever the superclass writes as
	 * its first content.
	 */
	@Override
	protected void firstContent(final Element result)
	{
		append(result,
		  getReferenceManager());
		super.firstContent(result);
	}

	/**
	 * Appends the enabled state, references, lookup attributes and name one indent level deeper
	 * than the superclass output.
	 */
	@Override
	public StringBuilder buildString(final StringBuilder builder,
	  final int indentLevel)
	{
		final StringBuilder result = super.buildString(builder,
		  indentLevel);

		StringUtil.toString(result,
		  getIsEnabledImpl(),
		  indentLevel + 1);
		StringUtil.toString(result,
		  getReferenceManager(),
		  indentLevel + 1);
		StringUtil.toString(result,
		  getAttrAggregator(),
		  indentLevel + 1);
		StringUtil.toString(result,
		  "Name",
		  getName(),
		  indentLevel + 1);

		return result;
	}

	/**
	 * The name is hashed ignoring case to stay consistent with equals, which also compares names
	 * ignoring case. For example, repositories named "Main" and "MAIN" with equal references and
	 * attributes hash alike.
	 */
	@Override
	public int hashCode()
	{
		int result = super.hashCode();

		result = HashCodeUtil.hashIgnoreCase(result,
		  getName());
		result = HashCodeUtil.hash(result,
		  getReferenceManager().hashCode());
		result = HashCodeUtil.hash(result,
		  getAttrAggregator().hashCode());

		return result;
	}

	/**
	 * Requires superclass equality first, then a case-insensitive name match, equal reference
	 * managers and equal lookup attribute aggregators.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (!super.equals(obj))
		{
			return false;
		}
		else if (obj instanceof CFGRepository)
		{
			final CFGRepository other = (CFGRepository) obj;
			return StringUtil.areReferencesEqualIgnoreCase(getName(),
			  other.getName())
			  && getReferenceManager().equals(other.getReferenceManager())
			  && getAttrAggregator().equals(other.getAttrAggregator());
		}
		else
		{
			return false;
		}
	}

	/**
	 * Describes one LookupAttribute child: a required name that is also its id, and an enabled
	 * flag defaulting to true. It holds no references, and its validation items allow no child
	 * elements.
	 */
	public static class CFGLookupAttribute extends XMLBase implements HasId, HasIsEnabled
	{
		private static final String TAG_NAME = "LookupAttribute";
		private static final String ATTR_NAME = "name";

		public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME,
		  CFGOConstants.CFGO_NS,
		  Cardinality.ZEROORMORE);

		private static final XMLBaseFactory<CFGLookupAttribute> FACTORY = new XMLBaseFactoryImpl<CFGLookupAttribute>(
		  CFGOConstants.CFGO_NS,
		  TAG_NAME)
		{
			@Override
			public CFGLookupAttribute newInstance(final Element element)
			{
				return new CFGLookupAttribute(element);
			}
		};

		public static XMLBaseFactory<CFGLookupAttribute> getFactory()
		{
			return FACTORY;
		}

		private final XmlHasIsEnabledImpl m_isEnabledImpl;
		private final String m_name;

		public CFGLookupAttribute(final String name)
		{
			super(TAG_NAME,
			  CFGOConstants.CFGO_NS);

			m_isEnabledImpl = new XmlHasIsEnabledImpl(this,
			  true);
			m_name = name;
		}

		/**
		 * Copies only the enabled state and the name into a separate object, so the copy can be
		 * enabled or disabled independently of the source.
		 */
		public CFGLookupAttribute(final CFGLookupAttribute src)
		{
			super(src);

			m_isEnabledImpl = new XmlHasIsEnabledImpl(this,
			  src.getIsEnabledImpl());
			m_name = src.getName();
		}

		private CFGLookupAttribute(final Element element)
		{
			super(element);

			m_isEnabledImpl = new XmlHasIsEnabledImpl(this,
			  true,
			  element);
			m_name = XMLUtil.getAttributeNS(element,
			  Namespace.NULL,
			  ATTR_NAME);
		}

		protected XmlHasIsEnabledImpl getIsEnabledImpl()
		{
			return m_isEnabledImpl;
		}

		@Override
		public boolean isEnabled()
		{
			return getIsEnabledImpl().isEnabled();
		}

		public void setEnabled(final boolean enabled)
		{
			getIsEnabledImpl().setEnabled(enabled);
		}

		public String getName()
		{
			return m_name;
		}

		public String getId()
		{
			return getName();
		}

		protected String getValidationNameQualifier()
		{
			return getName();
		}

		private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
		  new AttrDefItem[]
			{ //
			  ATTR_DEF_ENABLED_DEFAULT_TRUE, //
			  new AttrDefString(ATTR_NAME, //
			    Required.REQUIRED) //
			});

		@Override
		public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> parentValidation)
		{
			final Collection<ValidationItem> validationItems = super.getValidationItems(parentValidation);
			if (null != validationItems)
			{
				validationItems.addAll(VALIDATION_DEFINITIONS);
			}
			return validationItems;
		}

		@Override
		public void validate(final ValidationMessages validationMessages)
		{
			if (isEnabled())
			{
				// Pushes a nested entity context rather than the top-level one the repository
				// uses. The empty-name check and disableIfError follow the same order as in the
				// parent.
				try (final ValidationMessages messages = validationMessages.pushNestedEntityContext(this))
				{
					super.validate(messages);
					if (!StringUtil.isDefined(getName()))
					{
						messages.addError("Missing attribute name.");
					}
					ConfigUtil.disableIfError(this,
					  messages);
				}
			}
		}

		/**
		 * Writes only the enabled flag and the name attribute, and adds no child elements.
		 */
		@Override
		public Element createElement(final Document doc)
		{
			final Element result = super.createElement(doc);

			getIsEnabledImpl().append(result);
			XMLUtil.setAttributeNS(result,
			  Namespace.NULL,
			  ATTR_NAME,
			  getName());

			return result;
		}

		@Override
		public StringBuilder buildString(final StringBuilder builder,
		  final int indentLevel)
		{
			final StringBuilder result = super.buildString(builder,
			  indentLevel);

			StringUtil.toString(result,
			  getIsEnabledImpl(),
			  indentLevel + 1);
			StringUtil.toString(result,
			  "Name",
			  getName(),
			  indentLevel + 1);

			return result;
		}
	}
}
