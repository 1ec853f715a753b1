/*
 * Shared base for WS-Addressing elements built on the endpoint-reference type: EndpointReference,
 * From and FaultTo. It holds three optional children, Address, ReferenceParameters and Metadata.
 * It reads them from a DOM element through each child's factory, validates them, and appends them
 * in the same fixed order when building an element. The subclasses supply only the element name.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.oidp.service.wsaddressing.WSAConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class WSAEndpointReferenceType extends XMLBase
{

	///////////////////////////////////////////////////////////////////////////
	// Data
	///////////////////////////////////////////////////////////////////////////

	private WSAAddress m_address;
	/**
	 * ReferenceParameters and Metadata have protected setters, so only subclasses and parsing can
	 * change them; Address can be set by anyone.
	 */
	private WSAReferenceParameters m_referenceParameters;
	private WSAMetadata m_metadata;

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	protected WSAEndpointReferenceType(String elementName)
	{
		// Every subclass element is created in the WSA namespace.
		super(elementName, WSAConstants.WSA_NS);
	}

	protected WSAEndpointReferenceType(Element element)
	{
		super(element);

		// Each child is looked up in the parsed element by the factory's element name and WSA
		// namespace.
		setAddress(newInstance(element, WSAAddress.getFactory()));
		setReferenceParameters(newInstance(element, WSAReferenceParameters.getFactory()));
		setMetadata(newInstance(element, WSAMetadata.getFactory()));
	}

	///////////////////////////////////////////////////////////////////////////
	// Public Access Methods
	///////////////////////////////////////////////////////////////////////////

	public WSAAddress getAddress()
	{
		return m_address;
	}

	public void setAddress(WSAAddress address)
	{
		m_address = address;
	}

	public WSAReferenceParameters getReferenceParameters()
	{
		return m_referenceParameters;
	}

	public WSAMetadata getMetadata()
	{
		return m_metadata;
	}

	///////////////////////////////////////////////////////////////////////////
	// Protected Access Methods
	///////////////////////////////////////////////////////////////////////////

	protected void setReferenceParameters(WSAReferenceParameters referenceParameters)
	{
		m_referenceParameters = referenceParameters;
	}

	protected void setMetadata(WSAMetadata m_metadata)
	{
		this.m_metadata = m_metadata;
	}

	///////////////////////////////////////////////////////////////////////////
	// HasValidate Implementation
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void validate(ValidationMessages validationMessages)
	{
		// Validation messages are gathered under this element's context, which try-with-resources
		// closes on exit. The base class checks run first, then each child in order.
		try (ValidationMessages messages = validationMessages.pushContext(this))
		{ 
			super.validate(messages);
			validate(messages, getAddress());
			validate(messages, getReferenceParameters());

			validate(messages, getMetadata());
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// XMLBase Implementation
	///////////////////////////////////////////////////////////////////////////

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		// Children are appended in the order Address, ReferenceParameters, Metadata, the order of
		// the WS-Addressing endpoint-reference schema.
		append(element, getAddress());
		append(element, getReferenceParameters());
		append(element, getMetadata());
		return element;
	}

	///////////////////////////////////////////////////////////////////////////
	// HasBuildString Implementation
	///////////////////////////////////////////////////////////////////////////

	@Override
	public StringBuilder buildString(StringBuilder result, int indentDepth)
	{
		// The base class writes this element's header, and each child follows one indent level
		// deeper.
		result = super.buildString(result, indentDepth);
		StringUtil.toString(result, getAddress(), indentDepth + 1);
		StringUtil.toString(result, getReferenceParameters(), indentDepth + 1);
		StringUtil.toString(result, getMetadata(), indentDepth + 1);
		return result;
	}
}
