package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.aa.rest.authdata.PasswordAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;

import java.io.IOException;

/**
 * The base class for OTP method logic
 */
public abstract class OtpBase<T extends LogonSession> extends MethodBase<T>
{
	/**
	 * An empty byte array.
	 */
	protected final static byte [ ] EMPTY_DATA = new byte [0];
	
	/**
	 * @param logonClass The logon session class.
	 */
	protected OtpBase(Class<? extends T> logonClass)
	{
		super(logonClass);
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#getAuthFactorDescription()
	 */
	@Override
	public AuthFactorDescription getAuthFactorDescription()
	{
		// OTP methods report the OneTimePassword type with their own method identifier, so
		// different OTP methods stay distinguishable.
		return new AuthFactorDescription(AuthFactor.Type.OneTimePassword, getId().getMethodIdentifier());
	}

	@Override
	public String getOfflineOTPLabelKey()
	{
		return null;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#getHintResourceKey()
	 */
	@Override
	public String getHintResourceKey()
	{
		return NaafEndUserResDesc.OTP_INPUT_HINT;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#constructFactor(java.lang.String)
	 */
	@Override
	protected AuthFactor constructFactor(String logonData) throws IOException
	{
		// Null or undefined logon data becomes an empty string, so the factor never holds null.
		return new OtpFactor(StringUtil.isDefined(logonData) ? logonData : "", getId());
	}

	/**
	 * Represents a One-Time-Password Authentication Factor.
	 */
	protected static class OtpFactor extends NaafAuthFactor
	{
		protected OtpFactor(String logonData, NaafMethodInstance method) throws IOException
		{
			super(AuthFactor.Type.OneTimePassword, logonData, method);
		}

		/**
		 * Assumes the factor value is a password. It is converted to a
		 *    {@link PasswordAuthData} object.
		 *    
		 * @see internal.osp.oidp.aa.auth.NaafAuthFactorModel#getAuthData(java.lang.String)
		 */
		@Override
		protected IAuthData getAuthData(String logonDataValue)
		{
			// The value is held as a char array in PasswordHolder rather than passed on as the
			// string; null stays null.
			return new PasswordAuthData(new PasswordHolder(
				logonDataValue != null ? logonDataValue.toCharArray() : null));
		}
	}
}
