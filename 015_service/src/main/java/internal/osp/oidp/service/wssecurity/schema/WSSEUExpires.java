/*
 * Holds the single value of a WS-Security utility Expires element. It is a thin wrapper over
 * ConfigSingleValue that fixes the tag and the wsu namespace and exposes the stored value through
 * expires-named accessors.
 */
package internal.osp.oidp.service.wssecurity.schema;

import internal.atlaslite.jcce.xml.w3c.ConfigSingleValue;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.service.wsse.WSSEConstants;

import org.w3c.dom.Element;

public class WSSEUExpires extends ConfigSingleValue
{
    private static final String ELEMENT_EXPIRES = "Expires";

    public static XMLBaseFactory<WSSEUExpires> getFactory()
    {
        // Builds a new factory object on every call rather than sharing one. WSSEUTimeStampType
        // calls this to find and parse its Expires child.
        return new XMLBaseFactoryImpl<WSSEUExpires>(WSSEConstants.WS_SECURITY_UTIL_NS, ELEMENT_EXPIRES)
        {
            @Override
            public WSSEUExpires newInstance(Element element)
            {
                return new WSSEUExpires(element);
            }
        };
    }

    public WSSEUExpires(String expires)
    {
        super(expires, ELEMENT_EXPIRES, WSSEConstants.WS_SECURITY_UTIL_NS);
    }

    protected WSSEUExpires(Element element)
    {
        super(element);
    }

    public String getExpires()
    {
        // Reads the value held by ConfigSingleValue, so getExpires and setExpires share storage
        // with getValue and setValue.
        return getValue();
    }

    public void setExpires(String expires)
    {
        setValue(expires);
    }

    protected String getValueLabel()
    {
        return "Expires";
    }
}
