package internal.osp.oidp.service.principal;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * Class representing a principal object for a source derived
 * principal as defined in the identity provider
 */
public class ImportedPrincipal extends NIDPPrincipal
{
	/**
	 * Default XML element name
	 */
	private static final QName QNAME = new QName("impr", Namespace.NULL);

	/**
	 * Constructor
	 *
	 * @param service     Authentication service
	 * @param authSourceId  Authentication source ID
	 * @param subjectId     Subject ID
	 */
	public ImportedPrincipal(NIDPAuthenticationService service, String authSourceId,
	  String subjectId)
	{
		super(service, authSourceId, subjectId);
	}

	/**
	 * Constructor
	 *
	 * @param service     Authentication service
	 * @param principalE  Serialized form
	 */
	public ImportedPrincipal(NIDPAuthenticationService service, Element principalE)
	{
		super(service, principalE);
	}

	/**
	 * Lightweight constructor
	 *
	 * @param service    Authentication service
	 * @param principalE Serialized form
	 * @param lightweight Lightweight handling if true
	 */
	public ImportedPrincipal(NIDPAuthenticationService service, Element principalE,
	  boolean lightweight)
	{
		super(service, principalE, lightweight);
	}

	/**
	 * Update principal from a value discovered in a data source.
	 * This principal is never updated.
	 *
	 * @param discoveredValue Value in data source
	 * @return Always false
	 */
	@Override
	public boolean update(NIDPPrincipal discoveredValue)
	{
		return false;
	}

	/**
	 * Derived classes are expected to create the appropriate ObjectIdentifier
	 * for the principal but leave this class without knowledge of the specifics.
	 *
	 * @return ObjectIdentifier for this object type
	 */
	@Override
	protected ObjectIdentifier getObjectIdentifier()
	{
		// The principal's identity in a data source is its GUID alone.
		return new StringObjectIdentifier(getGuid());
	}

	/**
	 * Return a user's unique identifier
	 * @return User's unique identifier
	 */
	@Override
	public String getUniqueIdentifier()
	{
		return getGuid();
	}

	/**
	 * Default XML element name
	 * @return XML element name
	 */
	@Deprecated
	@Override
	protected QName getDefaultElementName()
	{
		return QNAME;
	}

	/**
	 * Return an attribute value
	 *
	 * @param session    User session
	 * @param attribute  Attribute
	 * @return Attribute source value
	 */
	@Override
	public AttributeSourceValue getAttribute(NIDPSession session, String attribute)
	{
		// Goes through getAttributes so the single lookup also gets the classifier fallback; with
		// no value found, the result is whatever CollectionUtil.getFirst yields for an empty
		// collection.
		return CollectionUtil.getFirst(getAttributes(session,
		  Collections.singleton(attribute)));
	}

	/**
	 * Return collection of attributes from a collection.
	 *
	 * @param session       User session
	 * @param attributes    Attributes
	 * @return Attribute source values
	 */
	@Override
	public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session,
	  Collection<? extends String> attributes)
	{
		// Empty or null input returns at once without asking the attribute source.
		if (CollectionUtil.isEmpty(attributes))
		{
			return Collections.emptyList();
		}

		Collection<? extends AttributeSourceValue> values = getAttributeSource().getAttributes(session,
		  this, attributes);
		// A count equal to the number requested is taken as a full result, so the gap search is
		// skipped.
		if (values.size() == attributes.size())
		{
			return values;
		}

		// Names are matched without regard to case, so a value named "Mail" satisfies a request
		// for "mail"; the TreeSet also drops requests that differ only in case.
		Collection<String> unfoundAttributes = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
		unfoundAttributes.addAll(attributes);
		for (AttributeSourceValue value : values)
		{
			unfoundAttributes.remove(value.getName());
 		}
		// Sizes can differ while every name is still found, for instance when the source returns
		// several values under one name.
		if (unfoundAttributes.isEmpty())
		{
			return values;
		}

		// Use classifiers to resolve our attributes
		Collection<String> classifiable = null;
		for (String attribute : unfoundAttributes)
		{
			// An unfound name may stand for a classifier, which the schema maps to this source's
			// own attribute names.
			IdentityDataClassifier idc = AttributeManager.attrNameToClassifier(attribute);
			if (idc != null)
			{
				Collection<String> attributeNames;
				try
				{
					attributeNames = getAttributeSource().getSchema().getAttributes(idc);
				}
				catch (CoreExceptionWithOutcome e)
				{
					// A schema lookup failure only skips that one attribute; the rest of the
					// fallback goes on.
					attributeNames = null;
				}
				if (!CollectionUtil.isEmpty(attributeNames))
				{
					if (classifiable == null)
					{
						classifiable = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
					}
					// Only the first schema name for each classifier is fetched, and the
					// case-insensitive set drops classifiers that map to the same name.
					classifiable.add(CollectionUtil.getFirst(attributeNames));
				}
			}
		}

		if (CollectionUtil.isEmpty(classifiable))
		{
			return values;
		}

		// Values found by the second lookup are returned under the schema's attribute names, not
		// the names the caller asked for.
		Collection<AttributeSourceValue> all = new ArrayList<>(values.size() + classifiable.size());
		all.addAll(values);
		all.addAll(getAttributeSource().getAttributes(session, this, classifiable));
		return all;
	}
}
