package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.factor.AuthFactorBase;

import java.io.IOException;

/**
 * A base class for any OIDP authentication method that includes a continue screen.
 */
abstract class WaitForAuthBase<T extends LogonSession> extends MethodBase<T>
{
	/**
	 * The thread-local key under which execute stores the method configuration for subclasses to
	 * read, such as NaafVoice's sub-header choice.
	 */
	protected final static String METHOD_CONFIG = WaitForAuthBase.class.getName() + ".method-config"; //$NON-NLS-1$
	
	private static final String JSP_NAME = "naaf_accept"; //$NON-NLS-1$

	/**
	 * Both objects are created during construction and call getId on the subclass. Subclasses that
	 * return a fixed instance from getId are safe; one that depends on its own fields would see
	 * them still unset.
	 */
	private final AuthFactorDescription m_factorDescription = new FactorDescription();
	/**
	 * A single factor with no data is shared by every call to constructFactor.
	 */
	private final AuthFactor m_factor = new Factor();

	/**
	 * @param logonClass The logon session class.
	 */
	protected WaitForAuthBase(Class<? extends T> logonClass)
	{
		super(logonClass);
	}
	
	@Override
	protected String getJspName()
	{
		return JSP_NAME;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#getHintResourceKey()
	 */
	@Override
	public String getHintResourceKey()
	{
		return null;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#getFactorLabelKey()
	 */
	@Override
	public String getFactorLabelKey()
	{
		return null;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#getOfflineOTPLabelKey()
	 */
	@Override
	public String getOfflineOTPLabelKey()
	{
		return null;
	}
	
	/**
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getAuthFactorDescription()
	 */
	@Override
	public AuthFactorDescription getAuthFactorDescription()
	{
		return m_factorDescription;
	}
	
	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#constructFactor(
	 * 		java.lang.String)
	 */
	@Override
	protected AuthFactor constructFactor(String logonData) throws IOException
	{
		return m_factor;
	}

	@Override
	protected boolean validateFactor(String logonData)
	{
		// The factor data is not used by these methods,
		// so it is always treated as valid.
		return true;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#execute(
	 * 		internal.osp.oidp.aa.configuration.CFGNaafMethod, 
	 * 		internal.osp.oidp.aa.auth.NaafMethodParameters, 
	 * 		internal.osp.oidp.aa.NaafPrincipal, 
	 * 		AuthClassContext, 
	 * 		IAuthenticationSourceHasAuthenticate)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public NaafAuthResult<T> execute(CFGNaafMethod method,
			NaafMethodParameters methodParameters, NaafPrincipal principal,
			AuthClassContext context, IAuthenticationSourceHasAuthenticate source)
				throws CoreException, Exception
	{
		NaafAuthResult<T> result = super.execute(
			method, methodParameters, principal, context, source);
		
		if(AuthState.CONTRACT_CONTINUE == result.getStatus())
		{
			if(null != context.getPageToShow())
			{
				// Exposes the polling interval to the page as "nfpf", using the same value
				// NaafVoice checks.
				context.getPageToShow().addAttribute("nfpf", Integer.valueOf(getPollingInterval(method))); //$NON-NLS-1$
				
				// Store the method configuration for later retrieval by the
				// subclasses, namely for determining page header resources.
				OSPRequestContext.getThreadLocal().putServiceObject(
					METHOD_CONFIG, method);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the polling interval to use on the authentication page.
	 * 
	 * @param method The method configuration.
	 * 
	 * @return The polling interval
	 */
	protected int getPollingInterval(CFGNaafMethod method)
	{
		// By default, the polling interval is 2. This may be configured
		// via the named value "pollingInterval".
		return PropertiesUtil.getIntegerProperty(
			method.getNamedValues().getAsProperties(), "pollingInterval", 2); //$NON-NLS-1$
	}

	/**
	 * Describes the factor of the waiting method.
	 */
	private class FactorDescription extends AuthFactorDescription
	{
		FactorDescription()
		{
			super(AuthFactor.Type.Other, WaitForAuthBase.this.getId().getMethodIdentifier());
		}
	}
	
	/**
	 * Represents the factor of the waiting method, which carries no data.
	 */
	private class Factor extends AuthFactorBase
	{
		Factor()
		{
			// Carries an empty value, because these methods wait for out-of-band approval instead
			// of reading entered data.
			super(AuthFactor.Type.Other, new byte [0]);
		}

		/* (non-Javadoc)
		 * @see internal.osp.oidp.service.source.factor.AuthFactorBase#getIdentifier()
		 */
		@Override
		public String getIdentifier()
		{
			return WaitForAuthBase.this.getId().getMethodIdentifier();
		}
	}
}
