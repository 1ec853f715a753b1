/*
 * Binds the TCPInterface element name in the CFGO namespace to CFGOTCPInterfaceBase. The value
 * constructor passes id, name, address, port, secure and TAG_NAME to that base. Reading from XML
 * goes through the factory's newInstance and the XML constructor, and copying delegates wholly to
 * the base. validate adds an entity context around the base validation.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;

import org.w3c.dom.Element;

/**
 * Declares no fields of its own; each constructor only forwards to the base class.
 */
public class CFGOTCPInterface
	extends CFGOTCPInterfaceBase
	{
	/*************************************************************************/
	// Constants
	/*************************************************************************/

	private static final String TAG_NAME = "TCPInterface";

	/**
	 * Public zero-or-more definition of the TCPInterface element in the CFGO namespace.
	 */
	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE =
			new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

	/*************************************************************************/
	// Factory
	/*************************************************************************/

	/**
	 * Create a factory instance for TCP interfaces.
	 */
	public static XMLBaseFactory<CFGOTCPInterface> getFactory()
		{
		// Each call creates a new factory bound to the TCPInterface tag, whose newInstance calls
		// the protected XML constructor.
		return new XMLBaseFactoryImpl<CFGOTCPInterface>(CFGOConstants.CFGO_NS, TAG_NAME)
			{
			@Override
			public CFGOTCPInterface newInstance(Element xmlElement)
				{
				return new CFGOTCPInterface(xmlElement);
				}
			};
		}

	/*************************************************************************/
	// Constructors
	/*************************************************************************/

	/**
	 * Construct
	 */
	public CFGOTCPInterface(String id, String name, String address, int port, boolean secure)
		{
		super(id,name, address, port, secure,TAG_NAME);
		}

	/**
	 * Construct from an XML element
	 */
	protected CFGOTCPInterface(Element xmlElement)
		{
		super(xmlElement);
		}

	/**
	 * Copy constructor
	 */
	public CFGOTCPInterface(CFGOTCPInterface tcpInterface)
		{
		super(tcpInterface);
		}

	/*************************************************************************/
	// Validation
	/*************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(ValidationMessages validationMessages)
		{
		// Only an enabled interface is validated; try-with-resources closes the entity context
		// when the block ends, even if validation throws.
		if(isEnabled())
			{
			try(ValidationMessages vmLocal = validationMessages.pushEntityContext(this))
				{
				super.validate(vmLocal);
				// Runs after the base validation so that it sees every message already in vmLocal.
				ConfigUtil.disableIfError(this, vmLocal);
				}
			}
		}

	}
