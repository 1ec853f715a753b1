package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.aa.rest.authdata.WinHelloAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;

import java.io.IOException;

/**
 * Defines the NAAF method of a Windows Hello passkey.
 */
public class NaafWinHello<T extends LogonSession> extends LocalServiceBase<T>
{
	/**
	 * @param logonClass The logon session class.
	 */
	public NaafWinHello(Class<? extends T> logonClass)
	{
		super(logonClass);
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#constructFactor(
	 * 		java.lang.String)
	 */
	@Override
	protected AuthFactor constructFactor(String logonData) throws IOException
	{
		// Null or undefined logon data becomes an empty string before the factor is built.
		return new WinHelloFactor(StringUtil.isDefined(logonData) ? logonData : "", getId()); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getId()
	 */
	@Override
	public NaafMethodInstance getId()
	{
		return NaafMethodInstance.getInstance(NaafAuthMethod.WINDOWSHELLO);
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getPageHeaderResourceKey()
	 */
	@Override
	public String getPageHeaderResourceKey()
	{
		return NaafEndUserResDesc.WINHELLO_PAGE_HEADER;
	}

	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.NaafAuthMethodModel#getPageSubHeaderResourceKey()
	 */
	@Override
	public String getPageSubHeaderResourceKey()
	{
		return NaafEndUserResDesc.WINHELLO_PAGE_SUBHEADER;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getLocalServiceErrorResourceKey()
	 */
	@Override
	public String getLocalServiceErrorResourceKey()
	{
		return NaafEndUserResDesc.WINHELLO_SERVICE_ERROR;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getLocalServiceResponseErrorResourceKey()
	 */
	@Override
	public String getLocalServiceResponseErrorResourceKey()
	{
		return NaafEndUserResDesc.WINHELLO_SERVICE_RESPONSE_ERROR;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getDeviceNotConnectedResourceKey()
	 */
	@Override
	public String getDeviceNotConnectedResourceKey()
	{
		return NaafEndUserResDesc.WINHELLO_DEVICE_NOT_CONNECTED;
	}

	/**
	 * Internal {@link AuthFactor} implementation.
	 * A JSON representation of {@link WinHelloAuthData} is provided in the authentication data.
	 */
	protected static class WinHelloFactor extends NaafAuthFactor
	{
		/**
		 * @param logonData The logon data
		 * @param method The method instance
		 * @throws IOException If unable to read the logon data
		 */
		public WinHelloFactor(String logonData, NaafMethodInstance method) throws IOException
		{
			// Like other NAAF methods not covered by a specific factor type, Windows Hello is
			// typed as Other.
			super(AuthFactor.Type.Other, logonData, method);
		}

		/* (non-Javadoc)
		 * @see internal.osp.oidp.aa.auth.NaafAuthFactor#getAuthData(
		 * 		java.lang.String)
		 */
		@Override
		protected IAuthData getAuthData(String logonDataValue) throws IOException
		{
			// The logon data must be JSON that Jackson can read as WinHelloAuthData. Jackson
			// reports malformed input as an IOException subtype, which propagates to the caller.
			return ObjectMapperFactory.getMapperInstance().readValue(
				logonDataValue, WinHelloAuthData.class);
		}
	}
}
