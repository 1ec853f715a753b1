package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.net.headers.HttpContentSecurityPolicy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.DoLogonResult;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.aa.rest.authdata.VerificationAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

import java.io.IOException;

/**
 * Supports the NAAF verification method.
 */
public class NaafVerification<T extends LogonSession> extends MethodBase<T>
{
	/**
	 * Context data stored in {@link AuthClassContext#getPageToShow() the authentication page model} that
	 * will contain the HTML required to display the verification form.
	 */
	public final static String KEY_FORM_JSON = NaafAuthMethod.VERIFICATION.getMethodName() + 
		"-form-json"; //$NON-NLS-1$

	/**
	 * Page name handed to the base class by getJspName, so this method renders its own page rather
	 * than a shared one.
	 */
	private final static String JSP_NAME = "naaf_verification"; //$NON-NLS-1$
	
	// Allows images with the "data" scheme in the verification form.
	private final static HttpContentSecurityPolicy.SchemeSource DATA_SCHEME = 
		new HttpContentSecurityPolicy.SchemeSource("data"); //$NON-NLS-1$
	
	/**
	 * Always a VERIFICATION instance, as checked in the constructor; it is the identity returned
	 * by getId and carried by every factor built here.
	 */
	private final NaafMethodInstance m_instance;
	
	/**
	 * Constructs a model for a NAAF verification authentication method.
	 * 
	 * @param instance The method instance; must be a verification method.
	 * @param logonClass The {@link LogonSession} sub-class this method is for.
	 */
	public NaafVerification(NaafMethodInstance instance, Class<? extends T> logonClass)
	{
		super(logonClass);
		
		// Validation runs after super(logonClass), because Java requires the super call first; a
		// bad instance therefore fails only after the base class has been set up.
		if(null == instance)
		{
			throw new IllegalArgumentException("NaafMethodInstance argument may not be null"); //$NON-NLS-1$
		}
		
		// Any other method kind is rejected here, so getId and VerificationFactor never report the
		// wrong method identifier.
		if(NaafAuthMethod.VERIFICATION != instance.getMethod())
		{
			throw new IllegalArgumentException(
					"Invalid NaafMethodInstance for " + //$NON-NLS-1$
					NaafAuthMethod.VERIFICATION.getMethodName() + 
					": " + instance.getMethodIdentifier()); //$NON-NLS-1$
		}
		
		m_instance = instance;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getId()
	 */
	@Override
	public NaafMethodInstance getId()
	{
		return m_instance;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#getJspName()
	 */
	@Override
	protected String getJspName()
	{
		return JSP_NAME;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#execute(
	 * 		internal.osp.oidp.aa.configuration.CFGNaafMethod, 
	 * 		internal.osp.oidp.aa.auth.NaafMethodParameters, 
	 * 		internal.osp.oidp.aa.NaafPrincipal, 
	 * 		internal.osp.oidp.service.authentication.classes.AuthClassContext, 
	 * 		internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public NaafAuthResult<T> execute(CFGNaafMethod method, 
			NaafMethodParameters methodParameters, NaafPrincipal principal, 
			AuthClassContext context, IAuthenticationSourceHasAuthenticate source) throws CoreException, Exception
	{
		// The base class does the logon; this override only decorates the page when the result
		// asks the user to continue.
		NaafAuthResult<T> result = super.execute(method, methodParameters, principal, context, source);
		
		// Nothing is added when no page will be shown or the state is not CONTRACT_CONTINUE, so
		// the CSP is relaxed only for responses that render the form.
		if(AuthState.CONTRACT_CONTINUE == result.getStatus() && 
			null != context.getPageToShow())
		{
			// The result data is cast to DoLogonResult without a type check; on the continue path
			// the base result is expected to carry one or null.
			DoLogonResult logonResult = (DoLogonResult)result.getData();
			
			if(null != logonResult)
			{
				// The form may be null; it is still stored, so the page always finds the attribute
				// set when a logon result exists.
				String verificationForm = logonResult.getVerificationForm();
				
				// Always return the form to the page.
				context.getPageToShow().addAttribute(KEY_FORM_JSON, verificationForm);
				
				{
					// This policy is added to the request, not set as the whole policy. It allows
					// eval in scripts, inline styles, and images from self and data: URIs, which
					// the rendered verification form depends on. Removing a source may stop the
					// form from rendering.
					HttpContentSecurityPolicy csp = new HttpContentSecurityPolicy();
					csp.addScriptSrc(HttpContentSecurityPolicy.KeywordSource.UNSAFE_EVAL);
					csp.addStyleSrc(HttpContentSecurityPolicy.KeywordSource.UNSAFE_INLINE);
					csp.addImgSrc(HttpContentSecurityPolicy.KeywordSource.SELF);
					csp.addImgSrc(DATA_SCHEME);
					OSPRequestContext.getThreadLocal().addCsp(csp);
				}
			}
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getPageHeaderResourceKey()
	 */
	@Override
	public String getPageHeaderResourceKey()
	{
		return NaafEndUserResDesc.VERIFICATION_PAGE_HEADER;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getPageSubHeaderResourceKey()
	 */
	@Override
	public String getPageSubHeaderResourceKey()
	{
		return NaafEndUserResDesc.VERIFICATION_PAGE_SUBHEADER;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getHintResourceKey()
	 */
	@Override
	public String getHintResourceKey()
	{
		// No hint, factor label or offline OTP label applies to verification, so these return
		// null.
		return null;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getFactorLabelKey()
	 */
	@Override
	public String getFactorLabelKey()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getOfflineOTPLabelKey()
	 */
	@Override
	public String getOfflineOTPLabelKey()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getAuthFactorDescription()
	 */
	@Override
	public AuthFactorDescription getAuthFactorDescription()
	{
		// Verification is treated like "others" in the auth factor hierarchy.
		return new AuthFactorDescription(AuthFactor.Type.Other, getId().getMethodIdentifier());
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#constructFactor(
	 * 		java.lang.String)
	 */
	@Override
	protected AuthFactor constructFactor(String value) throws IOException
	{
		// The raw logon data is passed on unchanged; VerificationFactor turns it into
		// VerificationAuthData.
		return new VerificationFactor(value);
	}
	
	/**
	 * Internal {@link AuthFactor} implementation.
	 * A {@link VerificationAuthData} object is provided in the authentication data.
	 */
	private class VerificationFactor extends NaafAuthFactor
	{
		/**
		 * @param logonData The logon data
		 * @throws IOException If unable to read the logon data
		 */
		private VerificationFactor(String logonData) throws IOException
		{
			// An inner class, not static, so the factor takes its method identity from the
			// enclosing instance's getId.
			super(AuthFactor.Type.Other, logonData, NaafVerification.this.getId());
		}

		/* (non-Javadoc)
		 * @see internal.osp.oidp.aa.auth.NaafAuthFactor#getAuthData(
		 * 		java.lang.String)
		 */
		@Override
		protected IAuthData getAuthData(String logonDataValue) throws IOException
		{
			return new VerificationAuthData(logonDataValue);
		}
	}
}
