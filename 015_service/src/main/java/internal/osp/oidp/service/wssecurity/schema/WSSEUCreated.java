/*
 * Holds the single value of a WS-Security utility Created element. It is a thin wrapper over
 * ConfigSingleValue that fixes the tag and the wsu namespace and exposes the stored value through
 * created-named accessors.
 */
package internal.osp.oidp.service.wssecurity.schema;

import internal.atlaslite.jcce.xml.w3c.ConfigSingleValue;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.service.wsse.WSSEConstants;

import org.w3c.dom.Element;

public class WSSEUCreated extends ConfigSingleValue
{
    private static final String ELEMENT_CREATED = "Created";

    public static XMLBaseFactory<WSSEUCreated> getFactory()
    {
        // Builds a new factory object on every call rather than sharing one. WSSEUTimeStampType
        // calls this to find and parse its Created child.
        return new XMLBaseFactoryImpl<WSSEUCreated>(WSSEConstants.WS_SECURITY_UTIL_NS, ELEMENT_CREATED)
        {
            @Override
            public WSSEUCreated newInstance(Element element)
            {
                return new WSSEUCreated(element);
            }
        };
    }

    public WSSEUCreated(String created)
    {
        super(created, ELEMENT_CREATED, WSSEConstants.WS_SECURITY_UTIL_NS);
    }

    protected WSSEUCreated(Element element)
    {
        super(element);
    }

    public String getCreated()
    {
        // Reads the value held by ConfigSingleValue, so getCreated and setCreated share storage
        // with getValue and setValue.
        return getValue();
    }

    public void setCreated(String created)
    {
        setValue(created);
    }

    protected String getValueLabel()
    {
        return "Created";
    }
}
