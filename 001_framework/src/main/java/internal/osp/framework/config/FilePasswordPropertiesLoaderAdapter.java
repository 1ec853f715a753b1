/*
 * Exposes any loader object as FilePasswordPropertiesLoader by reflection. The base class binds
 * getProperties(File), and this class adds a public getPassword(String) found once at
 * construction, so a loader lacking either method fails there with NoSuchMethodException.
 */
package internal.osp.framework.config;

import internal.osp.framework.configuration.FilePasswordPropertiesLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FilePasswordPropertiesLoaderAdapter extends FilePropertiesLoaderAdapter implements FilePasswordPropertiesLoader {

	private static final Class<?>[] GET_PASSWORD_SIGNATURE = { String.class };

	private final Method m_getPassword;

	public FilePasswordPropertiesLoaderAdapter(Object passwordFilePropertiesLoader)  throws NoSuchMethodException, SecurityException {
		super(passwordFilePropertiesLoader);
		m_getPassword = getLoader().getClass().getMethod("getPassword", GET_PASSWORD_SIGNATURE);
	}

	@Override
	public char[] getPassword(String passwordAlias) {
		try {
			// The loader must return a char[] or null. An exception thrown inside the loader
			// arrives wrapped and is kept as the cause of the IllegalStateException.
			return (char[]) m_getPassword.invoke(getLoader(), new Object[] { passwordAlias });
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new IllegalStateException("Error invoking getPassword", e);
		}
	}

}
