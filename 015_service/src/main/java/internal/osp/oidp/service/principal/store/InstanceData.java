package internal.osp.oidp.service.principal.store;

import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface to implement representation of instance data which can be stored 
 * on behalf of an {@link internal.osp.oidp.service.principal.NIDPPrincipal}. 
 */
public interface InstanceData<T> {

	/**
	 * This method returns the name associated with this data-element instance.
	 * This name should be unique within the collection of instance data items representing the user.
	 * @return the name of instance data element
	 */
	public String getDataName();
	
	/**
	 * This method returns the XML element name for serializing of the instance data 
	 * @return the element name associated with this instance
	 */
	public QName getXmlName();

	/**
	 * Returns an instance of the XMLData factory for parsing the XML representation.
	 * @return the class factory for constructing instances of this data.
	 */
	public InstanceDataFactory<? extends T> getInstanceFactory();

	/**
	 * Serialize this instance to its XML representation.
	 * @param document the document used to create the element
	 * @return the XML representation of this data-element
	 */
	public Element toXml(Document document);
	
	/**
	 * Serialize an instance of this class to its binary XML representation.
	 * @return the serialized XML bytes of this data-element
	 */
	public default byte[] toBytes() throws IOException {
		MemoryOutputStream os = new MemoryOutputStream();
		try {
			// A fresh document is created for each call, so the element built by toXml never
			// shares an owner document with stored data.
			XMLUtil.toStream(toXml(XMLUtil.newDocument()), os);
			return os.toByteArray();
		} catch(XmlTransformException e) {
			// Transform failures are rethrown as IOException so callers handle one checked
			// exception type.
			throw new IOException("Error serializing XML", e);
		}
		
	}

}
