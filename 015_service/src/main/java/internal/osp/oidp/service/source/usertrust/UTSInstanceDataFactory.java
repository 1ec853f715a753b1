package internal.osp.oidp.service.source.usertrust;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.oidp.service.principal.store.InstanceData;
import internal.osp.oidp.service.principal.store.InstanceDataFactory;

/**
 * <p>
 * The <code>UTSInstanceDataFactory</code> abstract class provides a way to create 
 * new instances of instance data.
 * </p>
 *
 */
abstract public class UTSInstanceDataFactory<T extends XMLBase & InstanceData<T>>
    extends UTSBaseFactory<T> implements InstanceDataFactory<T>
{
    /* The instance class handled by this factory */
    private final Class<? extends T> m_instanceClass;

    /* The DataName to use. */
    private final String m_dataName;

    /**
     * Protected constructor.
     * 
     * @param name the XMLName of the class to create via this factory
     * @param instanceClass the class of which this factory creates instances
     */
    protected UTSInstanceDataFactory(
            final String name,
            final Class<? extends T> instanceClass )
    {
        this( name, null, instanceClass );
    }

    /**
     * Protected constructor.
     * 
     * @param name the XMLName of the element to create via this factory
     * @param dataName the DataName for use in the storage layer
     * @param instanceClass the class of which this factory creates instances
     */
    protected UTSInstanceDataFactory(
            final String name,
            final String dataName,
            final Class<? extends T> instanceClass )
    {
        super( name );
        m_instanceClass = instanceClass;
        // A null or undefined dataName falls back to the XML tag name, so the storage name and the
        // element name match unless a caller overrides it.
        m_dataName = StringUtil.isDefined( dataName ) ? dataName : name;
    }

    /**
     * Returns the instance class handled by this factory
     * 
     * @return the instance class handled by this factory
     */
    protected Class<? extends T> getInstanceClass()
    {
        return m_instanceClass;
    }

    @Override
    public String getDataName()
    {
        return m_dataName;
    }

    @Override
    public boolean matches( final String name )
    {
        // Storage names match without regard to case, so "oauthtokenrevocationentries" matches the
        // default data name.
        return getDataName().equalsIgnoreCase( name );
    }

    @Override
    public boolean isAssignableFrom( Class<?> cls )
    {
        // A null class never matches. Otherwise subclasses of the instance class also match.
        return cls != null && getInstanceClass().isAssignableFrom( cls );
    }
}
