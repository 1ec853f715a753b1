// Replaces outside code: the library's class loading and instantiation by name, written from its callers.
package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.exception.CoreClassAssignmentException;
import internal.atlaslite.jcce.exception.CoreClassLoadException;
import internal.atlaslite.jcce.exception.CoreObjectInstantiationException;
import internal.atlaslite.jcce.exception.CoreReflectionException;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

/**
 * Loads classes by name and makes instances of them.
 * <p>
 * A class is looked up in the given class loader, else in the class loader of the requesting
 * object, then in the thread's context class loader and last in the loader of this class.
 */
public final class ClassUtil
{
	private ClassUtil() {
	}

	/**
	 * Loads a class that must be a <code>base</code>.
	 *
	 * @param name Fully qualified class name.
	 * @param base Class or interface the loaded class must extend or implement.
	 * @return The class.
	 * @throws CoreClassLoadException If the class cannot be found or loaded.
	 * @throws CoreClassAssignmentException If the class is not a <code>base</code>.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getClassFromName(String name, Class<? super T> base) throws CoreReflectionException {
		return (Class<T>) load(null, null, name, base);
	}

	/**
	 * Loads a class for a requesting object, first through that object's class loader.
	 *
	 * @param requester The object that needs the class; may be null.
	 * @param name Fully qualified class name.
	 * @param base Class or interface the loaded class must extend or implement.
	 * @return The class.
	 * @throws CoreClassLoadException If the class cannot be found or loaded.
	 * @throws CoreClassAssignmentException If the class is not a <code>base</code>.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getClassFromName(Object requester, String name, Class<? super T> base) throws CoreReflectionException {
		return (Class<T>) load(null, requester, name, base);
	}

	/**
	 * Loads a class through a class loader.
	 *
	 * @param loader Class loader tried first; may be null.
	 * @param requester The object that needs the class; may be null.
	 * @param name Fully qualified class name.
	 * @param base Class or interface the loaded class must extend or implement.
	 * @return The class.
	 * @throws CoreClassLoadException If the class cannot be found or loaded.
	 * @throws CoreClassAssignmentException If the class is not a <code>base</code>.
	 */
	public static <T> Class<? extends T> getClassFromName(ClassLoader loader, Object requester, String name, Class<T> base) throws CoreReflectionException {
		return load(loader, requester, name, base).asSubclass(base);
	}

	private static Class<?> load(ClassLoader loader, Object requester, String name, Class<?> base) throws CoreReflectionException {
		if (name == null || name.trim().isEmpty()) {
			throw new CoreClassLoadException(String.valueOf(name), null);
		}
		String className = name.trim();
		ClassLoader[] loaders = {
			loader,
			requester == null ? null : requester.getClass().getClassLoader(),
			Thread.currentThread().getContextClassLoader(),
			ClassUtil.class.getClassLoader()
		};
		Class<?> cls = null;
		Throwable failure = null;
		for (ClassLoader candidate : loaders) {
			if (candidate == null) {
				continue;
			}
			try {
				cls = Class.forName(className, true, candidate);
				break;
			} catch (ClassNotFoundException e) {
				if (failure == null) {
					failure = e;
				}
			} catch (LinkageError e) {
				failure = e;
			}
		}
		if (cls == null) {
			throw new CoreClassLoadException(className, failure);
		}
		if (base != null && !base.isAssignableFrom(cls)) {
			throw new CoreClassAssignmentException(Level.SEVERE, cls.getName(), base.getName(), null);
		}
		return cls;
	}

	/**
	 * Makes an instance through the class's constructor without parameters.
	 *
	 * @param cls The class.
	 * @return The new instance.
	 * @throws CoreObjectInstantiationException If the class has no such constructor or the constructor fails.
	 */
	public static <T> T getInstanceFromClass(Class<T> cls) throws CoreObjectInstantiationException {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (InvocationTargetException e) {
			throw new CoreObjectInstantiationException(cls, e.getCause());
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			throw new CoreObjectInstantiationException(cls, e);
		}
	}

	/**
	 * @param object An object; may be null.
	 * @param cls The wanted class.
	 * @return The object as a <code>cls</code>, or null when it is not one.
	 */
	public static <T> T safeCast(Object object, Class<T> cls) {
		return cls != null && cls.isInstance(object) ? cls.cast(object) : null;
	}
}
