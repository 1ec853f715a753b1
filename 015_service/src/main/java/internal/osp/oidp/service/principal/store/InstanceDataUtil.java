/*
 * Builds a typed instance data item from an XML node by finding the first element named by the
 * factory's QName. The class can't be instantiated.
 */
package internal.osp.oidp.service.principal.store;

import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utilities for building {@link InstanceData} from XML.
 */
public abstract class InstanceDataUtil {

	public static <T extends InstanceData<T>> T fromXml(final Node node, final InstanceDataFactory<? extends T> factory) {
		final Element element = XMLUtil.getFirstElementByTagNameNS(node, factory.getQName());
		if (null != element)
	    	return factory.newInstance(element);
		// No matching element gives null, which readers treat as data not present.
		return null;
	}
	
	private InstanceDataUtil() {		
	}
	
}
