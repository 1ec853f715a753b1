/*
 * Plugs the Touch ID method into the local-service flow of LocalServiceBase. It supplies the
 * TOUCHID method id, the header and subheader keys, and three error keys: service error, service
 * response error and device not connected. constructFactor wraps the submitted string in a
 * TouchIDFactor, whose getAuthData override reads it as JSON into TouchIDAuthData.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.aa.rest.authdata.TouchIDAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;

import java.io.IOException;

/**
 * NaafTouchID class.
 *
 * @param <T> the user session type.
 */
public class NaafTouchID< T extends LogonSession> extends LocalServiceBase< T> {
	/**
	 * Constructor
	 * @param c the logon session class.
	 */
	public NaafTouchID( Class<? extends T> c ) {
		super(c);
	}
	
	@Override
	protected AuthFactor constructFactor( String factorVlaueString ) throws IOException {
		// An undefined value, such as null, becomes "" so TouchIDFactor is never built from null.
		return new TouchIDFactor( StringUtil.isDefined(factorVlaueString) ? factorVlaueString : "", getId() );
	}

	@Override
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance( NaafAuthMethod.TOUCHID );
	}

	@Override
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.TOUCHID_PAGE_HEADER;
	}

	@Override
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.TOUCHID_PAGE_SUBHEADER;
	}

	@Override
	public String getLocalServiceErrorResourceKey() {
		return NaafEndUserResDesc.TOUCHID_SERVICE_ERROR;
	}

	@Override
	public String getLocalServiceResponseErrorResourceKey() {
		return NaafEndUserResDesc.TOUCHID_SERVICE_RESPONSE_ERROR;
	}

	@Override
	public String getDeviceNotConnectedResourceKey() {
		return NaafEndUserResDesc.TOUCHID_DEVICE_NOT_CONNECTED;
	}

	/**
	 * TouchIDFactor class represents the Touch ID factor
	 */
	protected static class TouchIDFactor extends NaafAuthFactor {
		/**
		 * Constructor
		 * 
		 * @param factorValue Touch ID auth data as JSON
		 * @param touchid			methodInstance
		 * @throws IOException  On JSON errors
		 */
		public TouchIDFactor(String factorValue, NaafMethodInstance touchid)
				throws IOException {
			// Hands the JSON string and the method instance unchanged to NaafAuthFactor, with type
			// Other; IOException from the JSON step propagates.
			super( AuthFactor.Type.Other, factorValue, touchid);
		}

		@Override
		protected IAuthData getAuthData(String factorValue) throws IOException {
			// Deserializes with the shared Jackson mapper into TouchIDAuthData; malformed JSON
			// surfaces as an IOException.
			return ObjectMapperFactory.getMapperInstance().readValue(factorValue, TouchIDAuthData.class);
		}
	}
}
