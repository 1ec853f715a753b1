package internal.osp.oidp.service.session;

import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.HasLogoutRedirect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

/**
 * Abstract base class used to produce adapters for use with the HasLogoutRedirect Interface.
 * <ul>
 *   <li>
 *     All subclasses of this class must have constructors that take a single argument of type
 *     HasLogoutRedirect.
 *   </li>
 * </ul>
 */

public abstract class LogoutRedirectAdapter
{
	/**
	 * Subclasses are built by reflection, so each must have a public constructor taking a single
	 * HasLogoutRedirect.
	 */
	private final HasLogoutRedirect m_logoutRedirect;

	/**
	 * Creates an adapter for the given HasLogoutRedirect instance
	 *
	 */
	protected LogoutRedirectAdapter( final HasLogoutRedirect logoutRedirect )
	{
		m_logoutRedirect = logoutRedirect;
	}

	/**
	 * Accessor method for the HasLogoutRedirect instance.
	 *
	 * @return the adapted HasLogoutRedirect instance
	 */
	protected HasLogoutRedirect getLogoutRedirect()
	{
		return m_logoutRedirect;
	}

	/**
	 * Serialize the content of the logout redirect in a concise manner.
	 *
	 * @param parentElement XML element to which to add the serialized data of this instance
	 * @return the element holding the serialized data
	 */
	public Element toXmlConcise( final Element parentElement )
	{
		final String strUrl = getLogoutRedirect().getUrl();

		Element e = null;

		// With no URL, an empty element is written instead, so the class name and flags still get
		// stored.
		if ( StringUtil.isDefined(strUrl) )
		{
			e = XmlConciseUtil.setUriNS(parentElement, HasLogoutRedirect.QNAME_ABBR, strUrl);
		}
		else
		{
			e = XmlConciseUtil.appendChildNS(parentElement, HasLogoutRedirect.QNAME_ABBR);
		}

		// The adapter class name is stored so fromXmlConcise can rebuild the same adapter type.
		XmlConciseUtil.setAttributeNS( e, Namespace.NULL, "cn", this.getClass().getName() );
		XmlConciseUtil.setAttributeNS(e, Namespace.NULL, "r", getLogoutRedirect().getReturnParamName());

		// Flags equal to false are presumably left out; on reading, missing flags default to
		// false.
		XmlConciseUtil.setAttributeNS(e, Namespace.NULL, "f", getLogoutRedirect().isFinal(), false);
		XmlConciseUtil.setAttributeNS(e, Namespace.NULL, "c", getLogoutRedirect().isCaseSensitive(), false);
		XmlConciseUtil.setAttributeNS(e, Namespace.NULL, "a", getLogoutRedirect().isCompareAppOnly(), false);

		return e;
	}

	/**
	 * Static method to insure that the correct adapter instance is used for given HasLogoutRedirect implementation
	 *
	 * @param parent XML element to which to add the serialized data
	 * @param logoutRedirect the logout redirect to serialize
	 * @return the element holding the serialized data
	 * @throws CoreReflectionException
	 */
	public static Element toXmlConcise( final Element parent, final HasLogoutRedirect logoutRedirect )
			throws CoreReflectionException
	{
		// The adapter named by the redirect itself does the writing, so subclass overrides of
		// toXmlConcise are applied.
		final Class<? extends LogoutRedirectAdapter> adapterClass =
				ClassUtil.getClassFromName(logoutRedirect, logoutRedirect.getAdapterClassName(), LogoutRedirectAdapter.class);

		final Constructor<? extends LogoutRedirectAdapter> adapterConstructor;

		try
		{
			adapterConstructor = adapterClass.getConstructor(HasLogoutRedirect.class);
		}
		catch (NoSuchMethodException | SecurityException e)
		{
			throw new CoreReflectionException("No required constructor for class " + logoutRedirect.getAdapterClassName(), e);
		}

		final LogoutRedirectAdapter instance;

		try
		{
			instance = adapterConstructor.newInstance(logoutRedirect);
		}
		catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new CoreReflectionException("Error instantiating redirect adapter", e);
		}

		return instance.toXmlConcise(parent);
	}

	/**
	 * Restores the serialized data into the adapted logout redirect.
	 *
	 * @param e
	 */
	public void setFromXmlConcise(final Element e)
	{
		getLogoutRedirect().setUrl(XmlConciseUtil.getUriText(e));
		getLogoutRedirect().setReturnParamName(XmlConciseUtil.getAttributeNS(e, Namespace.NULL, "r"));
		getLogoutRedirect().setFinal(XmlConciseUtil.getBooleanAttributeNS(e, Namespace.NULL, "f", false));
		getLogoutRedirect().setCaseSensitive(XmlConciseUtil.getBooleanAttributeNS(e, Namespace.NULL, "c", false));
		getLogoutRedirect().setCompareAppOnly(XmlConciseUtil.getBooleanAttributeNS(e, Namespace.NULL, "a", false));
	}

	/**
	 * Static method to insure that the correct adapter instance is used for given HasLogoutRedirect implementation
	 *
	 * @param e the serialized logout redirect element
	 * @param classLoader the class loader used to load the adapter class
	 * @return the restored HasLogoutRedirect, or null if the element is not a logout redirect
	 * @throws CoreReflectionException
	 */
	public static HasLogoutRedirect fromXmlConcise( final Element e, final ClassLoader classLoader )
		throws CoreReflectionException
	{
		LogoutRedirectAdapter logoutRedirectAdapter = null;

		// A null element or one with another name gives null rather than an error.
		if ( null == e || XmlConciseUtil.getQName(e).matches(HasLogoutRedirect.QNAME_ABBR) == false )
		{
			return null;
		}

		String strClassName = XmlConciseUtil.getAttributeNS(e, Namespace.NULL, "cn");

		// Without a class name there is no way to pick the adapter, so this is an error instead of
		// a null.
		if ( !StringUtil.isDefined(strClassName) )
		{
			throw new CoreReflectionException("Missing classname for LogoutRedirectAdapter instance", null);
		}

		final Class<? extends LogoutRedirectAdapter> adapterClass = ClassUtil.getClassFromName(classLoader, null, strClassName, LogoutRedirectAdapter.class);

		// Built through ClassUtil, not the HasLogoutRedirect constructor used when writing.
		logoutRedirectAdapter = ClassUtil.getInstanceFromClass(adapterClass);

		logoutRedirectAdapter.setFromXmlConcise(e);

		return logoutRedirectAdapter.getLogoutRedirect();
	}

	public static Collection<? extends HasLogoutRedirect> fromXmlConciseMultiple( final Element e, final ClassLoader classLoader )
			throws CoreReflectionException
	{
		// Elements that do not restore to a redirect are skipped; no matches gives an immutable
		// empty list.
		final Collection<Element> elems = XmlConciseUtil.getChildElementsNS(e, HasLogoutRedirect.QNAME_ABBR);

		if ( CollectionUtil.isEmpty(elems) )
		{
			return Collections.emptyList();
		}

		final Collection<HasLogoutRedirect> ctxList = new ArrayList<>( elems.size() );

		for ( Element elem : elems )
		{
			HasLogoutRedirect hasLogoutRedirect = LogoutRedirectAdapter.fromXmlConcise( elem, classLoader );

			if ( null != hasLogoutRedirect )
			{
				ctxList.add(hasLogoutRedirect);
			}
		}

		return ctxList;
	}
}
