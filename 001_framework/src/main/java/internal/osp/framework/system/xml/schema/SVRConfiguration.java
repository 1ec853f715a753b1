package internal.osp.framework.system.xml.schema;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOEncodedText;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encapsulates a {@link CFGOEncodedText} that represents encoded
 * configuration data or a reference to a {@link SVRProperties} element.
 */
public class SVRConfiguration
extends CFGOEncodedText
{
	/** Child element name. */
	private static final String ELEMENT_CONFIGURATION = "Configuration";
	/** Name of the propertiesRefId attribute */
	private static final String ATTRIBUTE_REFID = "propertiesRefId";
	/** Reference id that identifies a {@link SVRProperties} element. */
	private String m_strRefId;

	/**
	 * A static element definition for resolving the wildcard child zero-or-more
	 * mapping of <code>SVRConfiguration</code> items.
	 */
	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(
			ELEMENT_CONFIGURATION, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

	/** Factory instance that can instantiate elements of this type. */
	private static final XMLBaseFactory<SVRConfiguration> FACTORY = new XMLBaseFactoryImpl<SVRConfiguration>(
			CFGOConstants.CFGO_NS, ELEMENT_CONFIGURATION) {
		@Override
		public SVRConfiguration newInstance(Element element) {
			// Parsing goes through the protected element constructor, so the propertiesRefId
			// attribute is read along with the base content.
			return new SVRConfiguration(element);
		}
	};

	/**
	 * Returns the factory instance that can instantiate elements of this type.
	 * 
	 * @return Factory instance that can instantiate elements of this type.
	 */
	public static XMLBaseFactory<SVRConfiguration> getFactory() {
		return FACTORY;
	}

	/**
	 * Constructor.
	 * 
	 * @param strEncoded
	 *            Encoded text.
	 * @param strName
	 *            The name of this encoded text; may be null.
	 * @param strHint
	 *            A hint message describing this encoded text; may be null.
	 * @param enc
	 *            How the text is encoded.
	 */
	public SVRConfiguration(String strEncoded, String strName, String strHint, EncodingType enc) {
		super(strEncoded, strName, strHint, enc, ELEMENT_CONFIGURATION);
	}

	/**
	 * Constructor.
	 * 
	 * @param e
	 *            XML element.
	 */
	protected SVRConfiguration(Element e) {
		super(e);
		// Read without a namespace, the same way createElement writes it, so a parsed element
		// keeps its reference id when written out again.
		setRefId(XMLUtil.getAttributeNS(e, Namespace.NULL, ATTRIBUTE_REFID));
	}

	/**
	 * Assign a reference id.
	 * 
	 * @param strRefId
	 *            Reference id; may be null to indicate that this instance is
	 *            not (or no longer) a reference.
	 */
	public void setRefId(String strRefId) {
		// No lookup happens here; SVRRequest.validate reports a reference id that matches no
		// Properties element in the same request.
		m_strRefId = strRefId;
	}

	/**
	 * Returns the reference id (or null).
	 * 
	 * @return Reference id, or null if this instance is not a reference.
	 */
	public String getRefId() {
		return m_strRefId;
	}

	/** Attribute definition for the reference identifier (OPTIONAL). */
	private static final AttrDefString ATTR_DEF_REFID = new AttrDefString(
			ATTRIBUTE_REFID, Namespace.NULL,
			Required.OPTIONAL);

	/** Validation definitions shared across instances. */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
			new ValidationItem[] {
			ATTR_DEF_REFID,
			HasDisplayName.ATTR_DEF_OVERRIDE_DISPLAY_NAME_AS_OPTIONAL,
			HasId.ATTR_DEF_OVERRIDE_ID_AS_OPTIONAL});

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(
			Collection<ValidationItem> items) {
		// Base items stay first and the reference attribute plus the optional id and display-name
		// overrides are appended; a null result from the base is returned unchanged.
		Collection<ValidationItem> c = super.getValidationItems(items);
		if (null != c) {
			c.addAll(VALIDATION_DEFINITIONS);
		}
		return c;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element createElement(Document doc) {
		Element e = super.createElement(doc);
		// Added after the base element is built, under the same unnamespaced name that parsing
		// reads.
		XMLUtil.setAttributeNS(e, Namespace.NULL, ATTRIBUTE_REFID, getRefId());
		return e;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringBuilder buildString(StringBuilder sb, int nIndent) {
		sb = super.buildString(sb, nIndent);
		// One level deeper than the base output, so the reference appears nested under the encoded
		// text.
		StringUtil.toString(sb, "Properties reference identifier", getRefId(), nIndent + 1);
		return sb;
	}
}
