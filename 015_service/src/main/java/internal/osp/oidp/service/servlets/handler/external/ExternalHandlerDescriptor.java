/*
 * Holds the configuration of one external request handler and creates instances of it. The
 * configuration is an id, a display name, the implementing class name, security properties and
 * named value maps. The constructor looks up the implementing class once, through the given class
 * loader with IExternalRequestHandler as the expected type. newInstance builds a new handler on
 * every call and initializes it with the service, this descriptor's own named value map and the
 * security properties. getPath builds the handler's URL from the request context bound to the
 * current thread, so it must be called while such a context is set.
 */
package internal.osp.oidp.service.servlets.handler.external;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ExternalHandlerDescriptor
{
	private Properties m_SecurityProperties;
	private String m_strDisplayName;
	private String m_strId;
	private String m_strJavaClass;
	private NIDPAuthenticationService m_service;

	/**
	 * Outer key is a name and each value is a map of string settings; the same map object is
	 * handed to every handler that newInstance initializes.
	 */
	private Map<String, Map<String, String>> m_hmNamedValues;

	private Class<? extends IExternalRequestHandler> m_cJavaClass;

	public ExternalHandlerDescriptor(NIDPAuthenticationService service, ClassLoader classLoader, String strId, String strDisplayName, String strJavaClass, Properties securityProperties) throws Exception
	{
		super();

		m_strJavaClass = strJavaClass;
		m_service = service;

		m_strId = strId;
		m_strDisplayName = strDisplayName;

		m_SecurityProperties = securityProperties;

		m_hmNamedValues = new HashMap<>();

		// The resolved class is kept and reused by every later newInstance call, so the class name
		// is not looked up again.
		m_cJavaClass = ClassUtil.getClassFromName(classLoader, this, m_strJavaClass, IExternalRequestHandler.class);
	}

	public String getDisplayName()
	{
		return m_strDisplayName;
	}

	public String getId()
	{
		return m_strId;
	}

	/**
	 * Changing the id also changes the URL that getPath returns afterwards, since getPath appends
	 * the current id.
	 */
	public void setId(String strId)
	{
		m_strId = strId;
	}

	public void addNamedValues(String strName, Map<String, String> hmValues)
	{
		// A second call with the same name replaces the earlier map for that name.
		m_hmNamedValues.put(strName, hmValues);
	}

	public Map<String, Map<String, String>> getNamedValues()
	{
		// Returns the live map rather than a copy, so changes made through it reach handlers
		// created later.
		return m_hmNamedValues;
	}

	public Map<String, String> getNamedValues(String strName)
	{
		return m_hmNamedValues.get(strName);
	}

	public String getPath()
	{
		OSPRequestContext context = OSPRequestContext.getThreadLocal();
		// The base URL comes from the OSPRequestContext bound to the current thread.
		UriConstructor uri = context.getRequestInterfaceBaseUrl(context.getRequestInterface(),1595);

		// Example: with id "h1" the result is that base URL with one more path component, "h1".
		uri.appendPathComponent(m_strId);

		return uri.toString();
	}

	public IExternalRequestHandler newInstance()
			throws CoreException
	{
		Object objInstance = null;

		try
		{
			// The handler class needs a public no-argument constructor.
			objInstance = m_cJavaClass.getConstructor().newInstance();

			((IExternalRequestHandler)objInstance).initialize(m_service, m_hmNamedValues, m_SecurityProperties);

			return ((IExternalRequestHandler)objInstance);
		}
		catch (Exception e)
		{
			// report stack trace to log file.
			StackUtil.logThrowable("Failed to load/execute handler class.", e, m_service.getLogging());

			// Any failure, in construction or in initialize, is logged first and then wrapped
			// here, so callers see only CoreException with the original cause.
			throw new CoreException("Unexpected error: failed to load handler class.", e);
		}
	}

	/**
	 * Returns a string representation of this object.
	 * @param indent The indent in string for use when building a string.
	 * @return String containing the representation
	 */
	public String toString(final int indent)
	{
		final StringBuilder out = new StringBuilder(128);

		// Every line, the class name included, is indented by indent + 1 spaces, and the property
		// count line is added only when properties were given.
		out.append(StringUtil.getSpaces(indent + 1));
		out.append(this.getClass().getSimpleName());
		out.append("\n");

		out.append(StringUtil.getSpaces(indent + 1));
		out.append("Id: ");
		out.append(this.m_strId);
		out.append("\n");

		out.append(StringUtil.getSpaces(indent + 1));
		out.append("Display Name: ");
		out.append(this.m_strDisplayName);
		out.append("\n");

		out.append(StringUtil.getSpaces(indent + 1));
		out.append("Implementing Class: ");
		out.append(this.m_strJavaClass);
		out.append("\n");

		if (null != m_SecurityProperties)
		{
			out.append(StringUtil.getSpaces(indent + 1));
			out.append("Security Properties Count: ");
			out.append(this.m_SecurityProperties.size());
			out.append("\n");
		}

		return out.toString();
	}
}
