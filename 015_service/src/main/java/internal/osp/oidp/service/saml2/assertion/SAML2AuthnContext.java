/*
 * Holds the SAML2 AuthnContext of an assertion: a class reference, an optional declaration
 * reference, and a collection of AuthenticatingAuthority values inherited from
 * ConfigObjectCollection. set builds these from a session context, the SP's AuthnRequest and the
 * SP access policy, choosing the class reference by matching requested references or by a fixed
 * priority table. Class references are mapped to and from native AuthClassType values through the
 * SAML2Protocol descriptor of the stored service. Besides full SAML XML, the class and declaration
 * references can be written to and read back from a short element with two attributes.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.uri.urn.GenericURN;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.ConfigObjectCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.protocol.saml2.AuthnContextComparisonType;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnRequest;
import internal.osp.oidp.service.saml2.provider.policy.SAML2SPAccessPolicy;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the SAML2 AuthnContext object.
 */

public final class SAML2AuthnContext extends ConfigObjectCollection<String> implements AuthnContext
{
	/**
	 * The factory is built without service or properties; the service reaches each instance
	 * through this closure instead.
	 */
	public static XMLBaseFactory<SAML2AuthnContext> getFactory( final NIDPAuthenticationService service )
	{
		return new SAML2BaseFactory<SAML2AuthnContext>( "AuthnContext" )
		{
			@Override
			public SAML2AuthnContext newInstance( final Element elem )
			{
				return new SAML2AuthnContext( elem, service );
			}
		};
	}

	public SAML2AuthnContext( final NIDPAuthenticationService service )
	{
		super( "AuthnContext", SAML2AssertionConstants.SAML_NS );

		m_Service = service;
		// When no service is given, the one from the current thread's request context is used, if
		// there is one.
		if ( null == m_Service && null != OSPRequestContext.getThreadLocal() )
		{
			m_Service = (NIDPAuthenticationService) OSPRequestContext.getThreadLocal().getService();
		}
	}

	private SAML2AuthnContext( final Element elem, final NIDPAuthenticationService service )
	{
		super( elem );

		m_Service = service;
		if ( null == m_Service && null != OSPRequestContext.getThreadLocal() )
		{
			m_Service = (NIDPAuthenticationService) OSPRequestContext.getThreadLocal().getService();
		}
		// Only the class and declaration references are read here; authenticating authorities are
		// handled by the collection base class.
		setProtocolAuthClassType( XMLUtil.getNS( elem, getNamespace(), "AuthnContextClassRef" ) );
		setDeclRef( XMLUtil.getNS( elem, getNamespace(), "AuthnContextDeclRef" ) );
	}

	/**
	 * Tells the collection base class that its values are AuthenticatingAuthority string elements
	 * in this namespace.
	 */
	protected ObjectFactory<String> getObjectFactory()
	{
		return getStringFactory( getNamespace(), "AuthenticatingAuthority" );
	}

	public NIDPAuthenticationService getService()
	{
		return m_Service;
	}

	@Override
	public Collection<? extends String> getAuthenticatingProviders()
	{
		return getValues();
	}

	/**
	 * Builds the class references this session can claim: the protocol classes of every auth
	 * method it used, narrowed to those the request asked for. For example, session classes
	 * {Password, Kerberos} with requested {Kerberos} give {Kerberos}; with requested {X509} the
	 * intersection is empty, so the full session set is returned again.
	 */
	private Collection<? extends String> getResultingClassRefs( final NIDPAuthnContext context )
	{
		final SAML2Protocol descr = (SAML2Protocol) m_Service.getDescriptor( SAML2Protocol.getProtocolId() );
		final Set<String> classRefs = new HashSet<>();
		for ( final AuthContextMethod method : context.getAuthMethods() )
		{
			classRefs.addAll( descr.getProtocolClasses( method.getType() ) );
		}

		// With no requested types there is nothing to narrow by, so the full session set is
		// returned.
		if ( context.getRequestedAuthenticationTypes().isEmpty() )
		{
			return classRefs;
		}

		final Set<String> reqClassRefs = new HashSet<>();
		for ( final AuthClassType act : context.getRequestedAuthenticationTypes() )
		{
			reqClassRefs.addAll( descr.getProtocolClasses( act ) );
		}

		classRefs.retainAll( reqClassRefs );

		// No matching class refs, include the session's regardless of the request.
		if ( classRefs.isEmpty() )
		{
			for ( final AuthContextMethod method : context.getAuthMethods() )
			{
				classRefs.addAll( descr.getProtocolClasses( method.getType() ) );
			}
		}

		return classRefs;
	}

	/**
	 * Fills this context from a session. The class reference comes from the request when it asks
	 * by class reference with exact or unspecified comparison, and otherwise from the priority
	 * table. The declaration reference comes from the session's statement URI unless the policy
	 * omits it. Proxied sessions add authorities, and contract parameters may replace the class
	 * reference.
	 */
	public void set( final NIDPAuthnContext nidpContext, final SAML2AuthnRequest request, final SAML2SPAccessPolicy policy )
	{
		final Collection<? extends String> cls = getResultingClassRefs( nidpContext );
		// Fallback used when no requested reference matches, when the session set is empty, or
		// when no session reference is in the priority table.
		String sel = "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified";
		if ( null != request && request.getAuthnContext() != null && request.getAuthnContext().isClassReferences() && !CollectionUtil.isEmpty( request.getAuthnContext().getReferences() ) && ( request.getAuthnContext().getComparison() == AuthnContextComparisonType.EXACT || request.getAuthnContext().getComparison() == AuthnContextComparisonType.UNSPECIFIED ) )
		{
			// Requested references are tried in the request's order and the first match wins.
			for ( final String ref : request.getAuthnContext().getReferences() )
			{
				if ( cls.contains( ref ) )
				{
					sel = ref;
					break;
				}
				// A requested reference also matches through its equivalent: a request for
				// Password, when the session only has PasswordProtectedTransport, selects
				// Password, the requested value and not the equivalent.
				final String eq = CLASS_REF_EQUIVALENTS.get( ref );
				if ( eq != null && cls.contains( eq ) )
				{
					sel = ref;
					break;
				}
			}
		}
		else
		{
			// Lowest priority number wins: session refs {Password (6), Kerberos (0)} select
			// Kerberos. References missing from the table get MAX_VALUE, and because the test is a
			// strict less-than they can never replace the fallback.
			int sp = Integer.MAX_VALUE;
			for ( final String ref : cls )
			{
				Integer prio = CLASS_REF_PRIORITY.get( ref );
				if ( null == prio )
				{
					prio = Integer.MAX_VALUE;
				}
				if ( prio < sp )
				{
					sp = prio;
					sel = ref;
				}
			}
		}

		setProtocolAuthClassType( sel );

		String ref = null;
		// The declaration reference is kept when there is no policy or the policy does not omit
		// it, and also when the request asks by declaration reference rather than class reference.
		if ( null == policy || !policy.isOmitDeclRef() || null != request && null != request.getAuthnContext() && !request.getAuthnContext().isEmpty() && !request.getAuthnContext().isClassReferences() )
		{
			ref = nidpContext.getAuthStatementURI();
		}
		setStatementURI( ref );

		// For a proxied session the underlying context's authorities are copied and the proxied
		// provider is added after them.
		if ( null != nidpContext.getProxiedProvider() )
		{
			addValues( nidpContext.getContext().getAuthenticatingProviders() );
			addAuthAuthority( nidpContext.getProxiedProvider() );
		}

		// Proxied contracts: reuse the requested contract reference if all of its
		// parameters were fulfilled, otherwise build one from the fulfilled parameters.
		if ( !CollectionUtil.isEmpty( nidpContext.getFulfilledContractParameters() ) )
		{
			String origRef = null;
			// The first requested class reference starting with the fixed uuid URN prefix is taken
			// as the contract reference.
			if ( null != request && null != request.getAuthnContext() && request.getAuthnContext().isClassReferences() )
			{
				for ( final String curRef : request.getAuthnContext().getReferences() )
				{
					if ( curRef.startsWith( "urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79" ) )
					{
						origRef = curRef;
						break;
					}
				}
			}

			if ( null != origRef )
			{
				// Targeted stays true only if every query item of the requested URN has a first
				// value equal to the fulfilled parameter with the same key; a URN with no query
				// items counts as targeted.
				boolean targeted = true;
				final GenericURN origRefUrn = new GenericURN( origRef );
				for ( final Entry<String, List<String>> curReq : origRefUrn.getFormQComponent().getItems().entrySet() )
				{
					final String option = CollectionUtil.getFirst( curReq.getValue() );
					if ( option == null || !option.equals( nidpContext.getFulfilledContractParameters().get( curReq.getKey() ) ) )
					{
						targeted = false;
						break;
					}
				}

				if ( targeted )
				{
					ref = origRef;
				}
				else
				{
					// A new reference is built with the same prefix and one query item per
					// fulfilled parameter.
					final GenericURN newRef = new GenericURN( "urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79" );
					for ( final Entry<? extends String, ? extends String> fulfReq : nidpContext.getFulfilledContractParameters().entrySet() )
					{
						newRef.getFormQComponent().addItem( fulfReq.getKey(), new String[] { fulfReq.getValue() } );
					}
					ref = newRef.toString();
				}

				// The declaration reference was already stored above, so reusing the ref variable
				// here only changes the class reference.
				setProtocolAuthClassType( ref );
			}
		}
	}

	public String getDeclRef()
	{
		return getStatementURI();
	}

	@Override
	public String getStatementURI()
	{
		return m_DeclRef;
	}

	@Override
	public void setStatementURI( final String declRef )
	{
		m_DeclRef = StringUtil.notEmpty( declRef );
	}

	public void setDeclRef( final String declRef )
	{
		setStatementURI( declRef );
	}

	@Override
	public AuthClassType getAuthClassType()
	{
		// The stored class reference is mapped to native classes through the protocol descriptor,
		// and the first one is returned.
		return CollectionUtil.getFirst( ( (SAML2Protocol) m_Service.getDescriptor( SAML2Protocol.getProtocolId() ) ).getNativeClasses( getProtocolAuthClassType() ) );
	}

	@Override
	public boolean isAuthClassType( final AuthClassType act )
	{
		// With no class reference there are no native classes to check against, so the answer is
		// false.
		if ( getProtocolAuthClassType() == null )
		{
			return false;
		}

		return CollectionUtil.isObjectIn( act, ( (SAML2Protocol) getService().getDescriptor( SAML2Protocol.getProtocolId() ) ).getNativeClasses( getProtocolAuthClassType() ) );
	}

	@Override
	public String getProtocolAuthClassType()
	{
		return m_ClassRef;
	}

	public void setProtocolAuthClassType( final String ref )
	{
		m_ClassRef = StringUtil.notEmpty( ref );
	}

	@Override
	public boolean isProtocolAuthClassType( final String ref )
	{
		return getProtocolAuthClassType() != null && getProtocolAuthClassType().equals( ref );
	}

	public void addAuthAuthority( final String authority )
	{
		addValue( authority );
	}

	public Collection<? extends String> getAuthAuthorities()
	{
		return getValues();
	}

	@Override
	public Element createElement( final Document doc )
	{
		final Element ele = super.createElement( doc );

		// Each reference is written as a child element only when defined, so an unset value adds
		// no element.
		if ( StringUtil.isDefined( getProtocolAuthClassType() ) )
		{
			XMLUtil.setNS( ele, getNamespace(), "AuthnContextClassRef", getProtocolAuthClassType() );
		}

		if ( StringUtil.isDefined( getDeclRef() ) )
		{
			XMLUtil.setNS( ele, getNamespace(), "AuthnContextDeclRef", getDeclRef() );
		}

		return ele;
	}

	@Override
	public void toXML( final Element parent )
	{
		try
		{
			final Element ele = createElement( parent.getOwnerDocument() );
			XMLUtil.declareNamespace( ele, SAML2AssertionConstants.SAML_NS );
			parent.appendChild( ele );
		}
		catch ( final Exception ex )
		{
		}
	}

	@Override
	public Element toXmlConcise( final Element parent ) throws CoreException, XmlTransformException
	{
		try
		{
			// The short form writes only the class and declaration references, as attributes on an
			// element under the parent; authorities are not kept.
			final Element ele = XmlConciseUtil.createElementNS( parent.getOwnerDocument(), Namespace.NULL, SHORT_TAG_NAME );
			parent.appendChild( ele );
			XmlConciseUtil.setAttributeNS( ele, Namespace.NULL, ATTR_CLASS_REF, getProtocolAuthClassType() );
			XmlConciseUtil.setAttributeNS( ele, Namespace.NULL, ATTR_DECL_REF, getDeclRef() );
			return ele;
		}
		catch ( final Throwable t )
		{
			// Any failure is logged through the service's logging and reported to the caller as
			// null.
			StackUtil.logThrowable( "Unexpected error serializing SAML2 authn context for session", t, getService().getLogging() );
			return null;
		}
	}

	/**
	 * Reverses toXmlConcise. It returns null when the parent has no short element, and otherwise a
	 * new context that has only the two references and the given service.
	 */
	public static SAML2AuthnContext fromXmlConcise( final NIDPAuthenticationService service, final Element parent )
	{
		final Element ele = XmlConciseUtil.getChildElementNS( parent, Namespace.NULL, SHORT_TAG_NAME );
		if ( ele == null )
		{
			return null;
		}

		final String cls = XmlConciseUtil.getAttributeNS( ele, Namespace.NULL, ATTR_CLASS_REF );
		final String decl = XmlConciseUtil.getAttributeNS( ele, Namespace.NULL, ATTR_DECL_REF );

		final SAML2AuthnContext ctx = new SAML2AuthnContext( service );
		ctx.setProtocolAuthClassType( cls );
		ctx.setDeclRef( decl );

		return ctx;
	}

	protected String getValueLabel()
	{
		return "Authentication authorities";
	}

	@Override
	public StringBuilder buildString( final StringBuilder buf, final int indent )
	{
		final StringBuilder bld = super.buildString( buf, indent );
		StringUtil.toString( bld, "Class reference", getProtocolAuthClassType(), indent + 1 );
		StringUtil.toString( bld, "Context declaration reference", getDeclRef(), indent + 1 );
		return bld;
	}

	// our data
	private NIDPAuthenticationService m_Service;
	private String m_ClassRef;
	private String m_DeclRef;

	// our class data
	private static final String SHORT_TAG_NAME = "ac";
	private static final String ATTR_CLASS_REF = "cr";
	private static final String ATTR_DECL_REF = "dr";

	/**
	 * Lower numbers are preferred when set picks a class reference without a usable request.
	 */
	private static final Map<? extends String, ? extends Integer> CLASS_REF_PRIORITY = CollectionUtil.finalHashMap( new Entry[] {
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", 0 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI", 1 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport", 2 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:TimeSyncToken", 3 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:MobileTwoFactorContract", 4 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:MobileOneFactorContract", 5 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:Password", 6 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:X509", 7 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession", 8 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:Smartcard", 9 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:MobileOneFactorUnregistered", 10 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:MobileTwoFactorUnregistered", 11 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:InternetProtocol", 12 ),
			CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified", 13 ) } );

	/**
	 * Maps a requested class reference to a session class reference that also satisfies it.
	 */
	private static final Map<? extends String, ? extends String> CLASS_REF_EQUIVALENTS = CollectionUtil.finalHashMap( new Entry[] { CollectionUtil.newEntry( "urn:oasis:names:tc:SAML:2.0:ac:classes:Password", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport" ) } );

	public static final long serialVersionUID = 11122008001L;
}
