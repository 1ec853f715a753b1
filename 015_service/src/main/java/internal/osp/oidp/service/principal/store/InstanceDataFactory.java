package internal.osp.oidp.service.principal.store;

import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.xml.exception.XmlException;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.zip.DataFormatException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class Factory for deserialization of instances of data items. 
 * @param <T> The interface type which is returned.
 */
public interface InstanceDataFactory<T extends InstanceData<T>> {
	
	/**
	 * The name of the data element.
	 * <pre>It <b>must</b> match the name in {@link internal.osp.oidp.service.principal.store.InstanceData#getDataName()}</pre> 
	 * @return a matching string to {@link internal.osp.oidp.service.principal.store.InstanceData#getDataName()}.
	 * @see internal.osp.oidp.service.principal.store.InstanceData#getDataName()
	 */
	public String getDataName();

	/**
	 * Returns the XML element QName for this factory
	 * @return the QName for this factory
	 */
	public QName getQName();

	/**
	 * Build an instance object from the XML representation.
	 * @param elem XML representation
	 * @return an instance of the data element
	 */
	public T newInstance(Element elem);
	
	/**
	 * Build an instance object from the XML representation within the given node.
	 * @param node node containing the XML representation
	 * @return an instance of the data element
	 */
	public default T fromXml(Node node) {
		// Looks for the first descendant element with this factory's QName; returns null when none
		// is found.
		return InstanceDataUtil.fromXml(node, this);
	}
	
	/**
	 * Evaluate if the given data name matches the data name of this factory.
	 * @param instanceDataName the candidate name to match
	 * @return true if the factory will produce instances matching this reference, otherwise false
	 */
	public boolean matches(String instanceDataName);
		
	/**
	 * Evaluate if the given element matches this factory.
	 * @param elem the candidate element to match
	 * @return true if the factory will produce instances matching this reference, otherwise false
	 */
	public boolean matches(Element elem);
	
	/**
	 *  Return true if objects produced by this factory can result in a successful cast to targetType.
	 * @param targetType the type to check
	 * @return true if objects produced by this factory can result in a successful cast to targetType, otherwise false.
	 */
	public boolean isAssignableFrom(Class<?> targetType);
	
	/**
	 * Build an instance object from the binary representation.
	 * @param data binary representation
	 * @return an instance of the data element
	 */
	public default T newInstance(byte[] data) throws DataFormatException {
		try {
			Document doc = XMLUtil.documentFromInputStream(new MemoryInputStream(data));
			// A missing root or a root this factory does not match is rejected before any instance
			// is built.
			if (null == doc.getDocumentElement() || !matches(doc.getDocumentElement()))
				throw new DataFormatException("Invalid XML representation parsed from binary data.");
			return newInstance(doc.getDocumentElement());
		} catch (XmlException e) {
			// DataFormatException has no cause constructor, so the cause is attached with
			// initCause.
			DataFormatException de = new DataFormatException("Error parsing XML");
			de.initCause(e);
			throw de;
		}
	}

	
}
