/*
 * Lets any object with a public getProperties(File) method serve as FilePropertiesLoader. The
 * method is looked up once by reflection and invoked on each call.
 */
package internal.osp.framework.config;

import internal.osp.framework.configuration.FilePropertiesLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class FilePropertiesLoaderAdapter implements FilePropertiesLoader {

	private final Object m_loader;
	private final Method m_getProperties;

	public FilePropertiesLoaderAdapter(Object propertiesLoader) throws NoSuchMethodException, SecurityException {
		super();
		m_loader = propertiesLoader;
		// getMethod finds public methods only, inherited ones included. A null loader throws
		// NullPointerException here.
		m_getProperties = m_loader.getClass().getMethod("getProperties", File.class);
	}

	protected Object getLoader() {
		return m_loader;
	}

	@Override
	public Properties getProperties(File propertiesFile) {
		try {
			// Reflection failures and exceptions thrown by the loader become
			// IllegalStateException, with the original as cause.
			return (Properties) m_getProperties.invoke(getLoader(), new Object[] {propertiesFile});
		} catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
			throw new IllegalStateException("Error invoking getProperties", e);
		}
	}

}
