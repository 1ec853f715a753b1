/*
 * Holds an immutable tenant ID and service ID pair and converts it to and from an "ita" XML
 * element, with attribute t for the tenant and s for the service. The public constructor rejects
 * an undefined tenant and uses "auth" for an undefined service. The XML constructor reads s with
 * the same default and throws IllegalStateException when t is missing or empty. toXML and
 * toXmlConcise write the same element, and fromXML and fromXmlConcise read each child "ita"
 * element the same way, so either pair can read what the other writes.
 */
package internal.osp.oidp.service.session;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

/**
 * Represents a tenant and service pair to which authentication is directed.  The string
 * representation is "tenantId/serviceId".
 */
public class InterTenantAuthentication implements HasBuildString, HasLoggableName, HasToXmlConcise
{
	/**
	 * These short names are used by both the readers and the writers here, so changing one changes
	 * the stored XML format.
	 */
	private static final String TAG_NAME = "ita";
	private static final String ATTR_TENANT_ID = "t";
	private static final String ATTR_SERVICE_ID = "s";

	/**
	 * Used as the constructor fallback and as the default passed to the XML attribute read and
	 * write calls.
	 */
	public static final String DEFAULT_SERVICE_ID = "auth";

	private final String m_tenantId;
	private final String m_serviceId;

	/**
	 * Constructs a new inter tenant authentication directive.  The service ID default to see <code>DEFAULT_SERVICE_ID</code>
	 *
	 * @param tenantId the tenant ID, identifying the tenant to redirect authentication to
	 * @param serviceId the service ID, or null or empty for the default
	 */
	public InterTenantAuthentication(String tenantId, String serviceId)
	{
		if (!StringUtil.isDefined(tenantId))
		{
			throw new IllegalArgumentException("Tenant identifier must not be null or empty.");
		}

		m_tenantId = tenantId;
		// Example: new InterTenantAuthentication("t1", "") gives service ID "auth" and toString
		// "t1/auth".
		m_serviceId = StringUtil.isDefined(serviceId) ? serviceId : DEFAULT_SERVICE_ID;
	}

	private InterTenantAuthentication(Element e)
	{
		m_tenantId = XMLUtil.getAttributeNS(e, Namespace.NULL, ATTR_TENANT_ID);
		// DEFAULT_SERVICE_ID is passed as the fallback for a missing s attribute, matching the
		// public constructor's default.
		m_serviceId = XMLUtil.getAttributeNS(e, Namespace.NULL, ATTR_SERVICE_ID, DEFAULT_SERVICE_ID);

		// The check runs after both fields are set, so it reports an element whose t attribute is
		// missing or empty.
		if (!StringUtil.isDefined(this.getTenantId()))
		{
			throw new IllegalStateException("XML representation of InterTenantAuthentication missing tenant identifier.");
		}
	}

	public String getTenantId()
	{
		return m_tenantId;
	}

	public String getServiceId()
	{
		return m_serviceId;
	}

	@Override
	public String getLoggableName()
	{
		return toString();
	}

	public Element toXML(Element parent)
	{
		Element ctxElement = XMLUtil.appendChildNS(parent, Namespace.NULL, TAG_NAME);

		XMLUtil.setAttributeNS(ctxElement, Namespace.NULL, ATTR_TENANT_ID, this.getTenantId());
		// The default is passed alongside the value, the same default the XML constructor uses
		// when it reads s back.
		XMLUtil.setAttributeNS(ctxElement, Namespace.NULL, ATTR_SERVICE_ID, this.getServiceId(), DEFAULT_SERVICE_ID);

		return ctxElement;
	}

	public static Collection<? extends InterTenantAuthentication> fromXML(Element parent)
	{
		Collection<Element> elems = XMLUtil.getChildElementsNS(parent, Namespace.NULL, TAG_NAME);

		if (CollectionUtil.isEmpty(elems))
		{
			// When there are no matching children, the result is an immutable empty list rather
			// than null.
			return Collections.emptyList();
		}

		Collection<InterTenantAuthentication> ctxList = new ArrayList<>(elems.size());

		for (Element elem : elems)
		{
			// A child without a tenant ID throws, which ends the whole read, so no partial list is
			// returned.
			ctxList.add(new InterTenantAuthentication(elem));
		}

		return ctxList;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.service.xml.HasToXmlConcise#toXmlConcise(org.w3c.dom.Element)
	 */
	@Override
	public Element toXmlConcise(Element parent) throws CoreException, XmlTransformException
	{
		Element ctxElement = XMLUtil.appendChildNS(parent, Namespace.NULL, TAG_NAME);

		XMLUtil.setAttributeNS(ctxElement, Namespace.NULL, ATTR_TENANT_ID, this.getTenantId());
		XMLUtil.setAttributeNS(ctxElement, Namespace.NULL, ATTR_SERVICE_ID, this.getServiceId(), DEFAULT_SERVICE_ID);

		return ctxElement;
	}

	public static Collection<? extends InterTenantAuthentication> fromXmlConcise(NIDPAuthenticationService service, Element parent)
	{
		// Reads the same way as fromXML, one object per child "ita" element.
		Collection<Element> elems = XMLUtil.getChildElementsNS(parent, Namespace.NULL, TAG_NAME);

		if (CollectionUtil.isEmpty(elems))
		{
			return Collections.emptyList();
		}

		Collection<InterTenantAuthentication> ctxList = new ArrayList<>(elems.size());

		for (Element elem : elems)
		{
			ctxList.add(new InterTenantAuthentication(elem));
		}

		return ctxList;
	}

	/* (non-Javadoc)
	 * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(java.lang.StringBuilder, int)
	 */
	@Override
	public StringBuilder buildString(StringBuilder sb, int indentLevel)
	{
		// Indentation goes only before the tenant ID and no newline is added, so toString, which
		// uses level 0, gives exactly "tenant/service".
		String spaces = StringUtil.getSpaces(indentLevel);

		sb.append(spaces);
		sb.append(this.getTenantId());
		sb.append('/');
		sb.append(this.getServiceId());

		return sb;
	}

	@Override
	public final String toString()
	{
		// This method is final, so getLoggableName and toString always return the same
		// "tenant/service" text.
		return this.buildString(new StringBuilder(), 0).toString();
	}

	@Override
	public int hashCode()
	{
		int hash = HashCodeUtil.hash(0, this.getTenantId());
		hash = HashCodeUtil.hash(hash, this.getTenantId());

		return hash;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (o instanceof InterTenantAuthentication)
		{
			return (StringUtil.areReferencesEqual(this.getTenantId(), ((InterTenantAuthentication) o).getTenantId()) &&
					StringUtil.areReferencesEqual(this.getServiceId(), ((InterTenantAuthentication) o).getServiceId()));
		}

		return false;
	}
}
