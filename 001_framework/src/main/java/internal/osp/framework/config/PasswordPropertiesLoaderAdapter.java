/*
 * Adapts any object with public getProperties() and getPassword(String) methods to
 * PasswordPropertiesLoader by reflection. Both methods are bound once during construction, so a
 * loader lacking either fails there with NoSuchMethodException.
 */
package internal.osp.framework.config;

import internal.osp.framework.configuration.PasswordPropertiesLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PasswordPropertiesLoaderAdapter extends PropertiesLoaderAdapter implements PasswordPropertiesLoader {

	private static final Class<?>[] GET_PASSWORD_SIGNATURE = { String.class };

	private final Method m_getPassword;

	public PasswordPropertiesLoaderAdapter(Object passwordPropertiesLoader)  throws NoSuchMethodException, SecurityException {
		super(passwordPropertiesLoader);
		m_getPassword = getLoader().getClass().getMethod("getPassword", GET_PASSWORD_SIGNATURE);
	}

	@Override
	public char[] getPassword(String passwordAlias) {
		try {
			// The loader must return a char[] or null. Reflection errors and exceptions thrown by
			// the loader become IllegalStateException, with the original as cause.
			return (char[]) m_getPassword.invoke(getLoader(), new Object[] { passwordAlias });
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new IllegalStateException("Error invoking getPassword", e);
		}
	}

}
