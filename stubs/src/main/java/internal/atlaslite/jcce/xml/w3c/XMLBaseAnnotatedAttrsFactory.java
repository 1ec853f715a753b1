// Replaces outside code: the library's element factory that can list annotated attribute names of its class, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A factory that also knows the class it builds, and lists the attributes whose name constants
 * in that class (or its superclasses) carry an annotation such as {@link PasswordAttr}.
 *
 * @param <T> The type built.
 */
public abstract class XMLBaseAnnotatedAttrsFactory<T> extends XMLBaseFactoryImpl<T>
{
	private final Class<? extends T> m_type;

	/**
	 * @param type The class built.
	 * @param namespace The element namespace.
	 * @param localName The element name.
	 */
	protected XMLBaseAnnotatedAttrsFactory(Class<? extends T> type, Namespace namespace, String localName)
	{
		super(namespace, localName);
		m_type = type;
	}

	/**
	 * @param annotation The annotation.
	 * @return Pairs of (element name, attribute name) for every static String constant that
	 *     carries the annotation.
	 */
	public Collection<? extends Map.Entry<? extends QName, ? extends QName>> getAnnotatedAttrs(Class<? extends Annotation> annotation)
	{
		Collection<Map.Entry<QName, QName>> result = new ArrayList<>();
		for (Class<?> c = m_type; c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class && field.isAnnotationPresent(annotation))
				{
					try
					{
						field.setAccessible(true);
						String name = (String) field.get(null);
						if (name != null)
						{
							result.add(new AbstractMap.SimpleImmutableEntry<>(getQName(), new QName(name, Namespace.NULL)));
						}
					}
					catch (IllegalAccessException | RuntimeException e)
					{
						// A constant that cannot be read names no attribute.
					}
				}
			}
		}
		return result;
	}
}
