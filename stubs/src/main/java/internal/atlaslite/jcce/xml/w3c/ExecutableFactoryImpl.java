// Replaces outside code: the library's usual executable factory over a list of element factories, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ServiceLoader;

import org.w3c.dom.Element;

/**
 * An {@link ExecutableFactory} that delegates to element factories, one per configuration type.
 *
 * @param <T> The configuration type.
 */
public abstract class ExecutableFactoryImpl<T> implements ExecutableFactory<T>
{
	private final Collection<? extends XMLBaseFactory<? extends T>> m_factories;

	/**
	 * @param factories The element factories.
	 */
	protected ExecutableFactoryImpl(Collection<? extends XMLBaseFactory<? extends T>> factories)
	{
		m_factories = factories == null ? Collections.<XMLBaseFactory<? extends T>>emptyList()
			: Collections.unmodifiableCollection(new ArrayList<>(factories));
	}

	/** @return The element factories. */
	public Collection<? extends XMLBaseFactory<? extends T>> getFactories()
	{
		return m_factories;
	}

	@Override
	public boolean matches(Element element)
	{
		for (XMLBaseFactory<? extends T> factory : m_factories)
		{
			if (factory.matches(element))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public T newInstance(Element element)
	{
		for (XMLBaseFactory<? extends T> factory : m_factories)
		{
			if (factory.matches(element))
			{
				return factory.newInstance(element);
			}
		}
		return null;
	}

	/**
	 * Builds objects from the children of an element, with the factories of all services of a
	 * type visible to a class loader. Children no service accepts are skipped.
	 *
	 * @param parent The name of the element read (for orientation only).
	 * @param element The element whose children are read.
	 * @param type The service type.
	 * @param loader The class loader, null for the type's own.
	 * @return The objects, in document order.
	 */
	public static <T> Collection<T> newExecutables(QName parent, Element element, Class<? extends ExecutableFactory<T>> type,
		ClassLoader loader)
	{
		Collection<T> result = new ArrayList<>();
		if (element == null)
		{
			return result;
		}
		Collection<ExecutableFactory<T>> services = new ArrayList<>();
		for (ExecutableFactory<T> service : ServiceLoader.load(type, loader != null ? loader : type.getClassLoader()))
		{
			services.add(service);
		}
		for (Element child : XMLUtil.getChildElements(element))
		{
			for (ExecutableFactory<T> service : services)
			{
				if (service.matches(child))
				{
					T value = service.newInstance(child);
					if (value != null)
					{
						result.add(value);
					}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * @param type A service type.
	 * @param element An element.
	 * @param loader The class loader, null for the type's own.
	 * @return Whether a service of the type accepts the element.
	 */
	@SuppressWarnings({ "rawtypes" })
	public static boolean isAccepted(Class<? extends ExecutableFactory> type, Element element, ClassLoader loader)
	{
		for (ExecutableFactory<?> service : ServiceLoader.load(type, loader != null ? loader : type.getClassLoader()))
		{
			if (service.matches(element))
			{
				return true;
			}
		}
		return false;
	}
}
