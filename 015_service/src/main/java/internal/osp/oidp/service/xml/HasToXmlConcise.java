package internal.osp.oidp.service.xml;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;

import org.w3c.dom.Element;

/**
 * For objects that can write a shorter form of their XML, added as a child of the given parent
 * element.
 */
public interface HasToXmlConcise {

    /**
     * Create a concise variant of the XML for this object.
     * @param parent Parent element  to create the element under.
     * @return Element for this object.
     * @throws CoreException
     * @throws XmlTransformException XML creation error.
     */
    Element toXmlConcise(Element parent) throws CoreException, XmlTransformException;
}
