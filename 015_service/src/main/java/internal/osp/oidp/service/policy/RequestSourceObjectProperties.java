/*
 * Properties view over a request source object: a lookup checks entries stored in this table
 * first, then the source's string values, then the tenant configuration's properties.
 */
package internal.osp.oidp.service.policy;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Properties;

public class RequestSourceObjectProperties extends Properties
{
    private final RequestSourceObject m_source;

    public RequestSourceObjectProperties(RequestSourceObject source)
    {
        super();
        m_source = source;
    }

    protected RequestSourceObject getSource()
    {
        return m_source;
    }

    @Override
    public String getProperty(String key)
    {
        String value = super.getProperty(key);
        if (value == null)
        {
            Collection<? extends String> vals = getSource().getStringValue(key);
            if (!vals.isEmpty())
            {
                // Several values are joined with commas, so source values a and b come back as the
                // single string a,b.
                if (vals.size() > 1)
                {
                    value = StringUtil.toSingleString(vals, ",");
                }
                else
                {
                    value = CollectionUtil.getFirst(vals);
                }
            }
            // Else, check if there is a tenant object and if it has properties and, if so, check there
            else
            {
                // Reached only when the source has no value; if there is no tenant or it has no
                // properties, the result stays null.
                if (getSource().getSession().getService().getTenant() != null &&
                    getSource().getSession().getService().getTenant().getTenantConfiguration().getProperties() != null)
                {
                    value = getSource().getSession().getService().getTenant().getTenantConfiguration().getProperties().getProperty(key);
                }
            }
        }
        return value;
    }
}
