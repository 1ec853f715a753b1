package internal.osp.framework.system.xml.schema;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.items.AttrDefOverride;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOEncodedText;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Encapsulates a {@link CFGOEncodedText} that represents encoded
 * properties data.
 */
public class SVRProperties
extends CFGOEncodedText
{
	/** Element name. */
	private static final String ELEMENT_PROPERTIES = "Properties";

	/**
	 * A static element definition for resolving the wildcard child zero-or-more
	 * mapping of <code>SVRProperties</code> items.
	 */
	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(
			ELEMENT_PROPERTIES, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

	/** Factory instance that can instantiate elements of this type. */
	private static final XMLBaseFactory<SVRProperties> FACTORY = new XMLBaseFactoryImpl<SVRProperties>(
			CFGOConstants.CFGO_NS, ELEMENT_PROPERTIES) {
		@Override
		public SVRProperties newInstance(Element element) {
			// Parsing uses the protected element constructor; unlike SVRConfiguration, no extra
			// attribute is read.
			return new SVRProperties(element);
		}
	};

	/**
	 * Returns the factory instance that can instantiate elements of this type.
	 * 
	 * @return Factory instance that can instantiate elements of this type.
	 */
	public static XMLBaseFactory<SVRProperties> getFactory() {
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
	public SVRProperties(String strEncoded, String strName, String strHint, EncodingType enc) {
		super(strEncoded, strName, strHint, enc, ELEMENT_PROPERTIES);
	}

	/**
	 * Constructor.
	 * 
	 * @param e
	 *            XML element.
	 */
	protected SVRProperties(Element e) {
		// The id comes from the base class; it is the value SVRRequest matches Configuration
		// reference ids against.
		super(e);
	}

	/** Validation definitions shared across instances. */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
			new AttrDefOverride[] {HasDisplayName.ATTR_DEF_OVERRIDE_DISPLAY_NAME_AS_OPTIONAL});

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(
			Collection<ValidationItem> items) {
		Collection<ValidationItem> c = super.getValidationItems(items);
		if (null != c) {
			// Only the display name is made optional; there is no id override here, so the id
			// keeps whatever requirement the base class gives it.
			c.addAll(VALIDATION_DEFINITIONS);
		}
		return c;
	}
}
