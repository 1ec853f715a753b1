package internal.osp.oidp.service.principal.store;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;

/**
 * Convenience class for use with the various implementation of {@link InstanceData} which use {@link XMLBase}.
 * @param <T> the interface X type conveyed by this instance. It must be a sub-type of {@link InstanceData}.
 */
public abstract class InstanceDataXmlBaseFactory<T extends XMLBase & InstanceData<T>> extends XMLBaseFactoryImpl<T> implements InstanceDataFactory<T> {
	
	private final Class<? extends T> m_instanceClass;
	private final String m_dataName;
	
	/**
	 * Initialize the factory using the element name as the data name.
	 * @param ns the namespace of the element name
	 * @param name the element name
	 * @param instanceClass the class this factory creates
	 */
	protected InstanceDataXmlBaseFactory(final Namespace ns, final String name, final Class<? extends T> instanceClass) {
		// A null data name makes the other constructor fall back to the element name.
		this(ns, name, null, instanceClass);
	}
	
	/**
	 * Initialize the factory with the give data name. If null or not defined, the element name will be used.
	 * @param ns the namespace of the element name
	 * @param name the element name
	 * @param dataName the name of the data, which should be the same used to write the data to the {@link InstanceDataStore }
	 * @param instanceClass the class this factory creates
	 */
	protected InstanceDataXmlBaseFactory(final Namespace ns, final String name, final String dataName, final Class<? extends T> instanceClass) {
		super(ns, name);
		m_instanceClass = instanceClass;
		// An undefined data name falls back to the element name, so getDataName is never empty as
		// long as name is not.
		m_dataName = StringUtil.isDefined(dataName) ? dataName : name;		
	}
	
	/**
	 * Returns the instance class of objects produced by this factory.
	 * @return the instance class of objects produced by this factory
	 */
	protected Class<? extends T> getInstanceClass() {
		return m_instanceClass;
	}
	
	@Override
	public String getDataName() {
		return m_dataName;
	}

	@Override
	public boolean matches(final String instanceDataName) {
		// Matching ignores case, so "Foo" and "foo" select the same factory.
		return getDataName().equalsIgnoreCase(instanceDataName);
	}
	
	@Override
	public boolean isAssignableFrom(Class<?> targetType) {
		// A null type returns false instead of being passed to Class.isAssignableFrom.
		return null != targetType && getInstanceClass().isAssignableFrom(targetType);
	}
	
}
