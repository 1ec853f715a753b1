/*
 * Plugs the PKI method into the local-service flow of LocalServiceBase. It supplies the PKI method
 * id, the header, subheader, hint and label keys, and three error keys: service error, service
 * response error and device not connected. constructFactor wraps the submitted string in a
 * PkiFactor, whose getAuthData override reads that string as JSON into PkiAuthData.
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
import internal.osp.oidp.aa.rest.authdata.PkiAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;

import java.io.IOException;

/**
 * NaafPki class.
 *
 * @param <T> the user session type.
 */
public class NaafPki< T extends LogonSession> extends LocalServiceBase<T> {
	/**
	 * Constructor
	 * @param c the logon session class.
	 */
	public NaafPki( Class<? extends T> c ) {
		super(c);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public  NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance( NaafAuthMethod.PKI );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.PKI_PAGE_SUBHEADER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AuthFactor constructFactor( String factorValueString ) throws IOException {
		// An undefined value, such as null, is replaced by an empty string, so PkiFactor never
		// receives null. An empty submission still reaches the factor as "".
		return new PkiFactor( StringUtil.isDefined(factorValueString) ? factorValueString : "" , getId() );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.PKI_PAGE_HEADER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocalServiceErrorResourceKey() {
		return NaafEndUserResDesc.PKI_SERVICE_ERROR;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHintResourceKey() {
		return NaafEndUserResDesc.PKI_INPUT_HINT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFactorLabelKey() {
		return NaafEndUserResDesc.PKI_INPUT_LABEL;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocalServiceResponseErrorResourceKey() {
		return NaafEndUserResDesc.PKI_SERVICE_RESPONSE_ERROR;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDeviceNotConnectedResourceKey() {
		return NaafEndUserResDesc.PKI_DEVICE_NOT_CONNECTED;
	}

	/**
	 * PkiFactor class represents PKI factor
	 */
	protected static class PkiFactor extends NaafAuthFactor {
		/**
		 * Constructor
		 * 
		 * @param factorValue PKI auth data as JSON
		 * @param pki			methodInstance
		 * @throws IOException  On JSON errors
		 */
		public PkiFactor(String factorValue, NaafMethodInstance pki)
				throws IOException {
			// Passes the JSON string and the method instance unchanged to NaafAuthFactor, with
			// type Other; any IOException from the JSON step propagates to the caller.
			super( AuthFactor.Type.Other, factorValue, pki);
		}

		@Override
		protected IAuthData getAuthData(String factorValue) throws IOException {
			// Deserializes with the shared Jackson mapper into PkiAuthData; malformed JSON
			// surfaces as an IOException.
			return ObjectMapperFactory.getMapperInstance().readValue(factorValue, PkiAuthData.class);
		}
	}
}
