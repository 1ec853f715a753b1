/*
 * Supplies a fixed authentication context for OAuth2 logins. The class and declaration references
 * are constants, the auth class type is always OTHER, and the authenticating providers hold at
 * most the single authority given at construction. The setters do nothing and XML output adds
 * nothing, so only the authority varies between instances.
 */
package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

public class OAuth2AuthnContext implements AuthnContext
{
	private static final String OAUTH2_CLASS_REFERENCE = "OAuth2ClassRef";
	private static final String OAUTH2_DECL_REFERENCE = "OAuth2DeclRef";
	
	private final Collection<? extends String> m_authAuthority;

	/**
	 * A null or undefined authority yields an empty provider list instead of a list holding null.
	 */
	public OAuth2AuthnContext(String authority)
	{
		if(StringUtil.isDefined(authority))
		{
			m_authAuthority = Collections.singleton(authority);
		}
		else
		{
			m_authAuthority = Collections.<String>emptyList();
		}
	}
	
	@Override
	public Collection<? extends String> getAuthenticatingProviders()
	{
		return m_authAuthority;
	}


	public void set(NIDPAuthnContext ctx)
	{
		//no op
	}

	public String getDeclRef()
	{
		return OAUTH2_DECL_REFERENCE;
	}

	@Override
	public String getStatementURI()
	{
		// The statement URI is the same constant as the declaration reference and cannot be
		// changed.
		return OAUTH2_DECL_REFERENCE;
	}
	
	@Override
	public void setStatementURI(String uri)
	{
		// do nothing
	}

	public void setDeclRef(String declRef)
	{
		//no op
	}

	public boolean isStatementURI(String uri)
	{
		// Null never matches, and any other value matches the declaration reference ignoring case,
		// so "oauth2declref" is accepted.
		if (uri == null)
		{
			return false;
		}
		return (OAUTH2_DECL_REFERENCE).equalsIgnoreCase(uri);
	}

	@Override
	public AuthClassType getAuthClassType()
	{
		return AuthClassType.OTHER;
	}

	@Override
	public boolean isAuthClassType(AuthClassType type)
	{
		// True only for OTHER.
		return type == getAuthClassType();
	}

	@Override
	public String getProtocolAuthClassType()
	{
		return OAUTH2_CLASS_REFERENCE;
	}

	@Override
	public boolean isProtocolAuthClassType(String classType)
	{
		// Unlike isStatementURI, this match is case-sensitive, and null gives false.
		return getProtocolAuthClassType().equals(classType);
	}
	
	@Deprecated
	@Override
	public void toXML(Element parent)
	{
		//no op
	}

	@Override
	public Element toXmlConcise(Element parent) throws CoreException, XmlTransformException
	{
		// The parent element is returned unchanged, with no child added.
		return parent;
	}
	
	@Override
	public StringBuilder buildString(final StringBuilder builder, final int indentCount)
	{
		// Writes the simple class name, then the two references and the authority one indent level
		// deeper.
		StringUtil.toStringSimpleClass(builder, this, indentCount);
		StringUtil.toString(builder, "Class reference", OAUTH2_CLASS_REFERENCE, indentCount + 1);
		StringUtil.toString(builder, "Decl reference", OAUTH2_DECL_REFERENCE, indentCount + 1);
		StringUtil.toString(builder, "Authority (client identifier)", StringUtil.toSingleString(getAuthenticatingProviders()), indentCount + 1);
		return builder;
	}
	
	@Override
	public final String toString()
	{
		final StringBuilder strbuffer = new StringBuilder(128);
		return buildString(strbuffer, 0).toString();
	}
}
