/*
 * Lets any object with a public no-argument getProperties() method serve as PropertiesLoader. That
 * method is bound once by reflection and called on each request.
 */
package internal.osp.framework.config;

import internal.osp.framework.configuration.PropertiesLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class PropertiesLoaderAdapter implements PropertiesLoader {

	private final Object m_loader;
	private final Method m_getProperties;

	public PropertiesLoaderAdapter(Object propertiesLoader) throws NoSuchMethodException, SecurityException {
		super();
		m_loader = propertiesLoader;
		// A null parameter-type array selects the no-argument overload. A null loader throws
		// NullPointerException here.
		m_getProperties = m_loader.getClass().getMethod("getProperties", (Class<?>[]) null);
	}

	protected Object getLoader() {
		return m_loader;
	}

	@Override
	public Properties getProperties() {
		try {
			// Failures inside the loader arrive as InvocationTargetException and are rethrown
			// wrapped, keeping the cause.
			return (Properties) m_getProperties.invoke(getLoader(), (Object[]) null);
		} catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
			throw new IllegalStateException("Error invoking getProperties", e);
		}
	}

}
