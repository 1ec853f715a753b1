package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.aa.rest.authdata.PasswordAuthData;
import internal.osp.oidp.aa.rest.authdata.PasswordResetAuthData;
import internal.osp.oidp.configuration.auth.AuthFactorVisibility;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.io.IOException;
import java.util.Collection;

/**
 * The base class for the 'Password' method logic
 */
abstract class PasswordBase<T extends LogonSession> extends MethodBase<T>
{
	protected PasswordBase(Class<? extends T> logonClass)
	{
		super(logonClass);
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#getPageHeaderResourceKey()
	 */
	@Override
	public String getPageHeaderResourceKey()
	{
		return NaafEndUserResDesc.PASSWORD_PAGE_HEADER;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#getHintResourceKey()
	 */
	@Override
	public String getHintResourceKey()
	{
		return OIDPEndUserResDesc.PASSWORD_HINT;
	}

	@Override
	public String getOfflineOTPLabelKey()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#getAuthFactorDescription()
	 */
	@Override
	public AuthFactorDescription getAuthFactorDescription()
	{
		return AuthFactorDescription.PASSWORD_DESCRIPTION;
	}

	/**
	 * Constructs a password reset factor when the factor data starts with the
	 * password change indicator, otherwise a normal password factor.
	 */
	@Override
	protected AuthFactor constructFactor(String logonData) throws IOException
	{
		// Data starting with this fixed marker is a password change request. The marker is removed
		// and the rest is parsed as reset data.
		if(StringUtil.isDefined(logonData) && 
			logonData.startsWith("b3b44264-07b4-489f-8b61-614264c246b6")) //$NON-NLS-1$
		{
			// Only the text after the marker is kept. For example, "<marker>a,b,c" yields "a,b,c".
			String passwordData = logonData.substring(
				"b3b44264-07b4-489f-8b61-614264c246b6".length()); //$NON-NLS-1$
			
			return new ResetPasswordFactor(passwordData, getId());
		}
		else
		{
			// Any other input, including null or empty, becomes an ordinary password factor.
			return new PasswordFactor(logonData, getId());
		}
	}
	
	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getShowHideDefault()
	 */
	@Override
	public AuthFactorVisibility getShowHideDefault()
	{
		// Passwords are hidden by default.
		return AuthFactorVisibility.HIDE;
	}

	/**
	 * Represents the static Password Authentication Factor.
	 */
	protected static class PasswordFactor extends NaafAuthFactor
	{
		PasswordFactor(String logonData, NaafMethodInstance method) throws IOException
		{
			super(AuthFactor.Type.Password, logonData, method);
		}

		/**
		 * @see internal.osp.oidp.aa.auth.NaafAuthFactorModel#getAuthData(java.lang.String)
		 */
		@Override
		protected IAuthData getAuthData(String logonDataValue)
		{
			// We assume the logon data is the password.
			return new PasswordAuthData(new PasswordHolder(
				logonDataValue != null ? logonDataValue.toCharArray() : null));
		}
	}
	
	/**
	 * Represents the password reset Authentication Factor.
	 */
	protected static class ResetPasswordFactor extends NaafAuthFactor
	{
		ResetPasswordFactor(String logonData, NaafMethodInstance method) throws IOException
		{
			super(AuthFactor.Type.Password, logonData, method);
		}
		
		/**
		 * @see internal.osp.oidp.aa.auth.NaafAuthFactorModel#getAuthData(java.lang.String)
		 */
		@Override
		protected IAuthData getAuthData(String logonDataValue) throws IOException
		{
			// We assume the logon data is an escaped password change string.
			Collection<String> headerParameters = 
					StringUtil.splitEscaped(logonDataValue, ',', '\\');
	
			// The first three fields, in order, build the reset data; any further fields are
			// ignored.
			return new PasswordResetAuthData(
				CollectionUtil.getNth(0, headerParameters),
				CollectionUtil.getNth(1, headerParameters),
				CollectionUtil.getNth(2, headerParameters));
		}
	}
}
