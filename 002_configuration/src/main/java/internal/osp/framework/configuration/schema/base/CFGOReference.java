package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasNamedValues;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used to represent named references to configuration objects.
 */
public final class CFGOReference extends XmlHasNamedValues implements
		HasReferenceValidation
{
	/**
	 * Changing this value breaks reading back serialized instances that were written earlier.
	 */
	private static final long serialVersionUID = -5330043105799071443L;
	/**
	 * Marks "no numeric ID"; it is returned for string-based types and for a missing or unparsable
	 * refId in XML.
	 */
	public static final int INVALID_NID = -1;
	
	public static final String DECORATOR_ENCRYPTION = "encryption";
	public static final String DECORATOR_HMAC = "hmac";
	
	/** Name for the named value indicating whether or not the reference 
	 * represents the default reference.
	 */
	public static final String NAME_DEFAULT = "default";
	private static final String MSG_UNRESOLVABLE =
			"Reference ID ''{0}'' of type ''{1}'' cannot be resolved.";
	private static final String MSG_UNDETERMINABLE =
			"Reference ID ''{0}'' of type ''{1}'' could not be validated.";

	/**
	 * Tag name used for configuration reference.
	 */
	private static final String TAG_NAME = "Reference";

	/** The XML attribute name for reference identifier. */ 
	private static final String ATTR_REFID = "refId";
	/** The XML attribute name for reference type. */
	private static final String ATTR_TYPE = "type";
	/** The XML attribute name for reference default indicator. */
	private static final String ATTR_DEFAULT = "default";
	/** The XML attribute name for reference decorator. */
	private static final String ATTR_DECORATOR = "decorator";
	
	/** Factory for creating configuration references from XML elements. */
	private static final XMLBaseFactory<CFGOReference> FACTORY = new
		XMLBaseFactoryImpl<CFGOReference>(CFGOConstants.CFGO_NS, TAG_NAME)
	{
		@Override
		public CFGOReference newInstance(Element elementContext)
		{
			return new CFGOReference(elementContext);
		}
	};
	
	/**
	 * Gets the factory used to create instances of {@link CFGOReference}.
	 * @return the factory used to create instances of 
	 * {@link CFGOReference}.
	 */
	public static XMLBaseFactory<CFGOReference> getFactory()
	{
		return FACTORY;
	}
    
    /**
     * The reference string identifying the object that is being referenced.
     */
    private final String m_strRefId;

    /**
     * The reference numeric identifier identifying the object that is being referenced.
     */
    private final int m_nRefId;
    
    /**
     * The type of the object that is being referenced.
     */
    private final ReferenceType m_type;
    
    /**
     * The decorator of the reference.
     */
    private final String m_decorator;
    
    /**
     * The child references.
     */
    private final Collection<CFGOReference> m_childReferences = new ArrayList<CFGOReference>();
    
    /**
     * Constructs a reference for a particular <code>type</code> with a 
     * string reference identifier.
     * 
     * @param strRefId the reference representing the identity of the
     * object that is being referenced.
     * @param type the reference type.
     */
    public CFGOReference(final String strRefId, final ReferenceType type)
    {
        this(strRefId, type, null, CFGOConstants.CFGO_NS);
    }
    
    /**
     * Constructs a reference for a particular <code>type</code> with a 
     * string reference identifier.
     * 
     * @param strRefId the reference representing the identity of the
     * object that is being referenced.
     * @param type the reference type; must not be <code>null</code>, integer-based
     * or INVALID.
     * @param decorator the decorator to the reference; can be <code>null</code>.
     * @param namespace the namespace.
     */
    public CFGOReference(
    		final String strRefId,
    		final ReferenceType type,
    		final String decorator,
    		final Namespace namespace)
    {
    	super(TAG_NAME, namespace);
       
        if (type == null)
        {
            throw new IllegalArgumentException("Type must not be null.");
        }
        
        if (type.isInteger())
        {
        	throw new IllegalArgumentException("Type must require String ID values.");
        }
        
        if (type == ReferenceType.INVALID)
        {
            throw new IllegalArgumentException("Type must not be INVALID");
        }
        
        m_type = type;
        m_strRefId = strRefId;
        // String-based references hold no numeric ID; getRefNId returns INVALID_NID for them
        // anyway.
        m_nRefId = -1;
        m_decorator = decorator;
    }
    
    /**
     * Constructs a reference for a particular <code>type</code> with a 
     * numeric reference identifier.
     * 
     * @param refNId the reference representing the identity of the
     * object that is being referenced.
     * @param type the reference type.
     * @param namespace the namespace.
     */
    public CFGOReference(
    		final int refNId,
    		final ReferenceType type,
    		final Namespace namespace)
    {
    	this(refNId, type, null, namespace);
    }
    
    /**
     * Constructs a reference for a particular <code>type</code> with a 
     * numeric reference identifier.
     * 
     * @param refNId the reference representing the identity of the
     * object that is being referenced.
     * @param type the reference type; must not be <code>null</code> or INVALID and
     * must be integer-based.
     * @param decorator the decorator to the reference; can be <code>null</code>.
     * @param namespace the namespace.
     */
    public CFGOReference(
    		final int refNId,
    		final ReferenceType type,
    		final String decorator,
    		final Namespace namespace)
    {
    	super(TAG_NAME, namespace);
       
        if (type == null)
        {
            throw new IllegalArgumentException("Type must not be null.");
        }
        
        if (!type.isInteger())
        {
        	throw new IllegalArgumentException("Type must require integer ID values.");
        }
        
        if (type == ReferenceType.INVALID)
        {
            throw new IllegalArgumentException("Type must not be INVALID");
        }
        
        m_type = type;
        // Integer-based references hold no string ID, so getRefId returns null for them.
        m_strRefId = null;
        m_nRefId = refNId;
        m_decorator = decorator;
    }

	/** 
	 * Constructs a duplicate instance of a CFGOReference object.
	 * @param that the value to be duplicated.
	 */
	public CFGOReference(final CFGOReference that)
	{
		this(that, that.getNamespace());
	}

	/** 
	 * Constructs a duplicate instance of a CFGOReference object.
	 * @param that the value to be duplicated.
	 * @param namespace the namespace of the duplicate.
	 */
	public CFGOReference(final CFGOReference that, final Namespace namespace)
	{
		// The local name is copied, so a duplicate keeps the source's tag even when the namespace
		// changes.
		super(that, that.getLocalName(), namespace);
		
		m_type = that.getType();
		m_strRefId = that.getRefId();
		m_nRefId = that.getRefNId();
		m_decorator = that.getDecorator();
		// Child references are deep-copied, so changing the copy's children leaves the source
		// untouched.
		setChildReferences(ReferenceManager.deepCopy(that.getChildReferences()));
	}

	/** 
	 * Constructs an instance of a CFGOReference object from an XML document.
	 * @param elementContext the source data for the value.
	 */
	private CFGOReference(final Element elementContext)
	{
		super(elementContext);
		
		// A missing or unknown type attribute becomes INVALID, not null; such a reference loads
		// fine and validate then reports the missing type.
		m_type = XMLUtil.getEnumAttributeNS(elementContext, Namespace.NULL, ATTR_TYPE, ReferenceType.INVALID);
		m_decorator = XMLUtil.getAttributeNS(elementContext, Namespace.NULL, ATTR_DECORATOR);
		// The type decides how refId is parsed: integer types read it as a number and use
		// INVALID_NID if it is absent or not a number, and every other type keeps it as text.
		if ((getType() != null) && getType().isInteger())
		{
			m_strRefId = null;
			m_nRefId = XMLUtil.getIntegerAttributeNS(elementContext, Namespace.NULL,
					ATTR_REFID, INVALID_NID);
		}
		else
		{
			m_strRefId = XMLUtil.getAttributeNS(elementContext, Namespace.NULL, ATTR_REFID);
			m_nRefId = INVALID_NID;
		}
		// The default flag is stored as a named value, not in a field; isDefault reads it from
		// there.
		setDefault(XMLUtil.getBooleanAttributeNS(elementContext, Namespace.NULL, ATTR_DEFAULT, false));
		// Nested Reference elements become child references.
		setChildReferences(newCollection(elementContext, getFactory()));
	}
	
	/** 
	 * Searches the references for the particular reference.
	 * @param refId a name represented by a String
	 * @param itReferences the references to search; cannot be <code>null</code>.
	 * @return the reference of the specified configuration matching the specified 
	 * reference, or <code>null</code> if not found .
	 */
	public static CFGOReference findByRefId(
			final String refId,
			final Iterable<? extends CFGOReference> itReferences)
	{
		for (CFGOReference cfgoRef : itReferences)
		{
			// Integer-based references are skipped because their getRefId is null. A string
			// reference with a null ID would throw here.
			if (!cfgoRef.getType().isInteger() && cfgoRef.getRefId().equals(refId))
			{
				return cfgoRef;
			}
		}
		
		return null;
	}

	/** 
	 * Searches the references for the particular reference.
	 * @param refNId a name represented by a numeric reference ID
	 * @param itReferences the references to search; cannot be <code>null</code>.
	 * @return the reference of the specified configuration matching the specified 
	 * reference, or <code>null</code> if not found .
	 */
	public static CFGOReference findByRefNId(
			final int refNId,
			final Iterable<? extends CFGOReference> itReferences)
	{
		for (CFGOReference cfgoRef : itReferences)
		{
			// The type check keeps string references out, since their getRefNId also returns
			// INVALID_NID; searching for -1 would otherwise match them.
			if (cfgoRef.getType().isInteger() && cfgoRef.getRefNId() == refNId)
			{
				return cfgoRef;
			}
		}
		
		return null;
	}

	/** 
	 * Searches the references for the default reference.
	 * @param itReferences the references to search; cannot be <code>null</code>.
	 * @return the first reference marked as default, or <code>null</code> if not found .
	 */
	public static CFGOReference getDefault(final Iterable<? extends CFGOReference> itReferences)
	{
		for (CFGOReference cfgoRef : itReferences)
		{
			if (cfgoRef.isDefault())
			{
				return cfgoRef;
			}
		}
		
		return null;
	}

	/** 
	 * Searches the references for a reference with the given decorator.
	 * @param cfgoRefDecorator The decorator string. Can be <code>null</code>.
	 * @param itReferences the references to search; cannot be <code>null</code>.
	 * @return the first reference whose decorator matches (ignoring case), 
	 * or <code>null</code> if not found .
	 */
	public static CFGOReference findByDecorator(final String cfgoRefDecorator,
			final Iterable<? extends CFGOReference> itReferences)
	{
		// A null decorator never matches, not even a reference with no decorator.
		if(cfgoRefDecorator == null)
		{
			return null; 
		}
		
		for (CFGOReference cfgoRef : itReferences)
		{
			if(StringUtil.areReferencesEqualIgnoreCase(cfgoRefDecorator, cfgoRef.getDecorator()))
			{
				return cfgoRef;
			}
		}
		
		return null;
	}

	/**
     * The reference string identifying the object that is being referenced.
     * @return the reference, or <code>null</code> if the reference type is
     * integer-based.
     */
    public String getRefId()
    {
    	return getType().isInteger() ? null : m_strRefId;
    }

    /**
     * The reference numeric identifier identifying the object that is being referenced.
     * @return the reference, or {@link #INVALID_NID} if the reference type is not integer-based.
     */
    public int getRefNId()
    {
    	return getType().isInteger() ? m_nRefId : INVALID_NID;
    }

    /**
     * The reference numeric or string identifier identifying the object that is being referenced.
     * @return the reference text representation.
     */
    public String getRefIdString()
    {
    	// Gives one text form for both kinds of ID, for example 42 gives "42"; equals, hashCode
    	// and removeChildReference compare on this.
    	return getType().isInteger() ? Integer.toString(getRefNId()) : getRefId();
    }

    /**
     * Indicates the type of the object being referenced.
     *
     * @return the reference type.
     */
    public ReferenceType getType()
    {
        return m_type;
    }
    
    /**
     * Indicates the decorator of the reference.
     *
     * @return the reference decorator
     * @see #DECORATOR_ENCRYPTION
     * @see #DECORATOR_HMAC
     */
    public String getDecorator()
    {
    	return m_decorator;
    }
    
    /**
     * Indicates whether or not the reference represents the default reference.
     * 
     * @return <code>true</code> if the reference is the default reference;
     * <code>false</code> otherwise.
     */
    public boolean isDefault()
	{
		return getNamedValues().getBoolean(NAME_DEFAULT);
	}

	/**
	 * Changes the default indicator value for the reference.
	 * 
	 * @param isDefault the new default indicator value.
	 */
	public void setDefault(boolean isDefault)
	{
		if (isDefault)
		{
			// Only true is stored; false removes the entry, so isDefault relies on getBoolean
			// treating a missing name as false.
			this.addNamedValue(NAME_DEFAULT, Boolean.TRUE.toString());
		}
		else
		{
			this.removeNamedValue(NAME_DEFAULT);
		}
	}

	/**
	 * Retrieve the list of child references.
	 * 
	 * @return the list of references; cannot be <code>null</code> but can be empty. 
	 * The returned collection is immutable.
	 */
	public Collection<CFGOReference> getChildReferences()
	{
		return Collections.unmodifiableCollection(m_childReferences);
	}

	/**
	 * Provides the child configuration references for the particular reference.
	 * @param childReferences The collection of child references; cannot be <code>null</code>.
	 */
	public void setChildReferences(final Collection<? extends CFGOReference> childReferences)
	{
		// The argument's contents are copied into the owned list, so later changes to the caller's
		// collection have no effect here.
		CollectionUtil.copy(m_childReferences, childReferences);
	}

    /**
     * Gets a list of child references of the specified type.
     * @param type The reference type; can be <code>null</code>, which yields an empty list.
     * @return The list of child references.
     */
    public Collection<? extends CFGOReference> getChildReferences(final ReferenceType type)
    {
    	// The shared empty list is returned when nothing matches; the caller must not add to it.
    	Collection<CFGOReference> referenceList = Collections.emptyList();

		if ((type == null) || CollectionUtil.isEmpty(getChildReferences()))
		{
			return referenceList;
		}

    	for(final CFGOReference childRef : getChildReferences())
    	{
    		if (childRef.getType() == type)
    		{
    			// A mutable list is created only when the first match is found.
    			if (referenceList == Collections.EMPTY_LIST)
    			{
    				referenceList = new ArrayList<CFGOReference>();
    			}
    			
    			referenceList.add(childRef);
    		}
    	}

    	return referenceList;
    }
    
	/**
	 * Appends a reference to the end of the current list.
	 * 
	 * @param reference the reference to be added.
	 */
	public void addChildReference(final CFGOReference reference)
	{
		if (reference != null)
		{
			m_childReferences.add(reference);
		}
	}
	
	/**
	 * Removes a reference from the list. 
	 * @param reference the reference to be removed.
	 * @return <code>true</code> if the reference was found and removed;
	 * <code>false</code> otherwise.
	 */
	public boolean removeChildReference(final CFGOReference reference)
	{
		if (reference == null)
		{
			return false;
		}

		for (final Iterator<CFGOReference> itrRefs = m_childReferences.iterator();
				itrRefs.hasNext();)
		{
			final CFGOReference referenceMatch = itrRefs.next();
			
			// Matches either the same instance or an equal type, ID text and decorator. The
			// decorator is case-sensitive here, unlike equals. Only the first match is removed.
			if ((reference == referenceMatch) ||
				((reference.getType() == referenceMatch.getType()) &&
						reference.getRefIdString().equals(referenceMatch.getRefIdString()) &&
						StringUtil.areReferencesEqual(reference.getDecorator(), referenceMatch.getDecorator())))
			{
				itrRefs.remove();
				return true;
			}
		}
		
		return false;
	}

	/**
     * Gets the properties for all the named values in the reference, plus the
     * identifiers of decorated child references keyed by their decorators.
     * @return the properties for all the named values.
     */
    public Properties getProperties()
    {
    	// Decorated child IDs are stored under the decorator as the key; if two children share a
    	// decorator, the later one wins, and it also overwrites a named value with that name.
    	final Properties properties = getNamedValues().getAsProperties();
    	
    	for (final CFGOReference childRef : getChildReferences())
    	{
    		if (StringUtil.isDefined(childRef.getDecorator()))
    		{
    			properties.setProperty(childRef.getDecorator(), childRef.getRefIdString());
    		}
    	}
    	
    	return properties;
    }

	/**
	 * Creates an XML element to represent the configuration reference.
	 * @param document the base document for the element.
	 * @return the associated element.
	 */
	@Override
	public Element createElement(Document document)
	{
		final boolean boolIsDefault = this.isDefault();
		// The default entry is taken out of the named values while the base element is written, so
		// it appears only as the default attribute. It is then restored, so the object is
		// unchanged afterwards.
		this.getNamedValues().remove(NAME_DEFAULT);
		Element e = super.createElement(document);
		this.setDefault(boolIsDefault);

		// <Reference>
		if (getType().isInteger())
		{
			XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_REFID, getRefNId());
		}
		else
		{
			XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_REFID, getRefId());
		}
		XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_TYPE, getType());
		XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_DECORATOR, getDecorator());
		// The default attribute is written only when it differs from false.
		XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_DEFAULT, this.isDefault(), false);
		append(e, getChildReferences());
		return e;
	}

	/**
	 * Builds a string (to be used in a log, for instance) for this.
	 *	@param	stringBuilder	the string builder used to build the string.
	 *	@param	tabOffset	the tab offset to indicate the nested level of the 
	 *		object being viewed.
	 *	@return	the string builder that was passed in to add the content to.
	 *	@see java.lang.Object#toString()
	 */
	@Override
	public StringBuilder buildString(StringBuilder stringBuilder, int tabOffset)
	{
		super.buildString(stringBuilder, tabOffset);

		StringUtil.toString(stringBuilder, "Reference identifier", getRefIdString(), tabOffset + 1);
		StringUtil.toString(stringBuilder, "Type", getType(), tabOffset + 1);
		StringUtil.toString(stringBuilder, "Decorator", getDecorator(), tabOffset + 1);
		StringUtil.toString(stringBuilder, getChildReferences(), tabOffset + 2);
		return stringBuilder;
	}

	/**
	 * Equality is defined as having equal named values, the same reference,
	 * the same type, the same decorator (ignoring case) and equal child references.
	 * 
	 * @param obj the object to be compared with this.
	 * @return <code>true</code> if the <code>obj</code> parameter is an equivalent
	 * reference; <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		// The base comparison covers the named values, including the default flag.
		if (!super.equals(obj))
		{
			return false;
		}
		else if (obj instanceof CFGOReference)
		{
			CFGOReference that = (CFGOReference)obj;

			return (StringUtil.areReferencesEqual(this.getRefIdString(), that.getRefIdString()) &&
			        (this.getType() == that.getType()) &&
			        StringUtil.areReferencesEqualIgnoreCase(this.getDecorator(), that.getDecorator()) &&
					CollectionUtil.equals(this.getChildReferences(), that.getChildReferences()));
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the hash code value for the object.
	 *
	 * @return the hash code value for this object.
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		int nResult = super.hashCode();

		nResult = HashCodeUtil.hash(nResult, getRefIdString());
		nResult = HashCodeUtil.hash(nResult, getType());
		nResult = HashCodeUtil.hashIgnoreCase(nResult, getDecorator());
		nResult = HashCodeUtil.hash(nResult, getChildReferences());
				
		return nResult;
	}

	/**
	 * Gets the qualifier to be added to the logical name for validation.
	 * 
	 * @return	the qualification name for the entity.  May be an empty string 
	 *		but not <code>null</code>.  
	 */
	protected String getValidationNameQualifier()
	{
		final StringBuilder sbName = new StringBuilder();
		// Set once an ID has been appended, so a comma goes between the ID and the decorator.
		boolean boolAppendSepartor = false;

		if (getType() != null)
		{
			// For example, an integer type with ID 7 and the decorator hmac gives the XML type
			// name, then =7, then ,"hmac". A missing ID leaves just the type name.
			sbName.append(getType().toXml());
			if (getType().isInteger())
			{
				if (getRefNId() != INVALID_NID)
				{
					sbName.append('=').append(getRefNId());
					boolAppendSepartor = true;
				}
			}
			else if (StringUtil.isDefined(getRefId()))
			{
				sbName.append('=').append(getRefId());
				boolAppendSepartor = true;
			}
		}
		else if (StringUtil.isDefined(getRefId()))
		{
			sbName.append(getRefId());
			boolAppendSepartor = true;
		}
		else if (getRefNId() != INVALID_NID)
		{
			sbName.append(getRefNId());
			boolAppendSepartor = true;
		}
		
		if (StringUtil.isDefined(getDecorator()))
		{
			if (boolAppendSepartor)
			{
				sbName.append(',');
			}
			
			sbName.append('"').append(getDecorator()).append('"');
		}
		
		return sbName.toString();
	}

	/** Handler for reference child element. */
	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE =
			new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);
	
	/**
	 * The type defaults to INVALID so that a missing type reaches validate and is reported there
	 * rather than failing the read. refId is required for both string and integer types.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = 
			CollectionUtil.finalCollection(new ValidationItem[]{
			new AttrDefEnum(ATTR_TYPE, Required.REQUIRED, ReferenceType.INVALID).defaultValue(ReferenceType.INVALID),
			new AttrDefString(ATTR_REFID, Required.REQUIRED),
			new AttrDefString(ATTR_DECORATOR),
			  new AttrDefBoolean(ATTR_DEFAULT).defaultValue(false),
			CFGOReference.ELEMENT_DEF_ZERO_OR_MORE});
	/**
	 * Gets the items used to validate this instance.
	 * @param	validationItems - the collection to manage the validation items.  If
	 *  the current validation items is not <code>null</code>, the validation items
	 *  are added.  If the current validation items is <code>null</code>, nothing
	 *  is added.
	 *	@return	if <code>validationItems</code> parameter is <code>null</code>, then 
	 *  <code>null</code>.  If <code>validationItems</code> parameter is not
	 *  <code>null</code>, then the same collection as <code>validationItems</code> 
	 *  with the validation items for this type added.
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems)
	{
		// The base items come first, then this class's items are added.
		validationItems = super.getValidationItems(validationItems);
		
		if (null != validationItems)
		{
			validationItems.addAll(VALIDATION_DEFINITIONS);
		}
		
		return validationItems;
	}

	/**
	 * Validates that the control contains valid data.
	 *	@param	validationMessages	the collection to manage the validation results.
	 */
	@Override
	public void validate(final ValidationMessages validationMessages)
	{
		try(ValidationMessages vmsgsLocal = validationMessages.pushContext(this))
		{
			super.validate(vmsgsLocal);
			
			// Each reference gets at most one ID error; the child references are checked whatever
			// the result.
			if ((getType() == null) || (getType() == ReferenceType.INVALID))
			{
				vmsgsLocal.addError("Missing type specification.");
			}
			else if (getType().isInteger())
			{
				if (getRefNId() == INVALID_NID)
				{
					vmsgsLocal.addError("Missing or invalid numeric reference ID");
				}
			}
			else if (!StringUtil.isDefined(getRefId()))
			{
					vmsgsLocal.addError("Missing reference ID");
			}
			validate(vmsgsLocal, getChildReferences());
		}
	}


	/**
	 * Validates that a configuration reference can be resolved.  The configuration
	 * reference is validated against configuration objects supplied by a 
	 * {@linkplain ReferenceResolver reference resolver}.  An unresolvable 
	 * reference produces an error; a reference whose resolution cannot be 
	 * determined produces a warning.  Child references are validated as well.
	 * 
	 * @param referenceResolver Service which attempts to resolve the configuration
	 * reference.  Cannot be <code>null</code>.
	 * @param validationMessages Contains messages regarding potential errors. Cannot be 
	 * <code>null</code>, but can be empty.  When errors are detected, messages are 
	 * added to this collection.  This method does not remove existing messages.
	 */
	@Override
	public void validate(final ReferenceResolver referenceResolver,
			final ValidationMessages validationMessages)
	{
		try(ValidationMessages vmsgsLocal = validationMessages.pushContext(this))
		{
			// Only a reference with a usable type and ID is sent to the resolver; a reference
			// missing either has already been reported by the other validate method.
			if ((getType() != null) && (getType() != ReferenceType.INVALID))
			{
				if (getType().isInteger())
				{
					if (getRefNId() != INVALID_NID)
					{
						TernaryValue tvIsResolvable = referenceResolver.isResolvable(getRefNId(), getType());
						
						// FALSE means the target does not exist and is an error; UNDEFINED means
						// the resolver could not tell and is only a warning; TRUE adds nothing.
						if (TernaryValue.FALSE == tvIsResolvable)
						{
							vmsgsLocal.addError(MessageFormat.format(MSG_UNRESOLVABLE, 
									Integer.toString(getRefNId()), getType().toXml()));
						}
						else if(TernaryValue.UNDEFINED == tvIsResolvable)
						{
							vmsgsLocal.addWarning(MessageFormat.format(MSG_UNDETERMINABLE,
								Integer.toString(getRefNId()), getType().toXml()));
						}
					}
				}
				else if (StringUtil.isDefined(getRefId()))
				{
					TernaryValue tvIsResolvable = referenceResolver.isResolvable(getRefId(), getType());
						
					if (TernaryValue.FALSE == tvIsResolvable)
					{
						vmsgsLocal.addError(MessageFormat.format(MSG_UNRESOLVABLE, 
							getRefId(), getType().toXml()));
					}
					else if(TernaryValue.UNDEFINED == tvIsResolvable)
					{
						vmsgsLocal.addWarning(MessageFormat.format(MSG_UNDETERMINABLE,
							getRefId(), getType().toXml()));
					}
				}
			}
			
			//Validate the child references
			for(final CFGOReference childRef : getChildReferences())
			{
				childRef.validate(referenceResolver, vmsgsLocal);
			}
		}
	}
}
