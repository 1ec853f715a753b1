/*
 * Provides the deprecated Bluetooth method on top of the local-service flow. It identifies itself
 * as the BLUETOOTH method instance and supplies its page and error resource keys. Its factor wraps
 * the posted value together with that method instance and reads the value's auth data as
 * BluetoothAuthData JSON.
 */
package internal.osp.oidp.aa.auth.methods;

import com.fasterxml.jackson.databind.ObjectMapper;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.BluetoothAuthData;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;

import java.io.IOException;

/**
 * Bluetooth authentication method.
 */
@Deprecated
public class NaafBluetooth<T extends LogonSession> extends LocalServiceBase<T>
{
	public NaafBluetooth(Class<? extends T> resultClass)
	{
		super(resultClass);
		
		return;
	}
	
	@Override
	protected AuthFactor constructFactor(String sFactor) throws IOException
	{
		// A null or undefined factor becomes "", so a factor is always built and appended to the
		// factor list.
		return new BluetoothFactor(StringUtil.isDefined(sFactor) ? sFactor : "", this.getId());
	}

	
	@Override
	public NaafMethodInstance getId()
	{
		// The same instance serves as the factor's method and as the identifier in
		// LocalServiceBase.getAuthFactorDescription.
		return NaafMethodInstance.getInstance(NaafAuthMethod.BLUETOOTH);
	}

	@Override
	public String getPageHeaderResourceKey()
	{
		return NaafEndUserResDesc.BLUETOOTH_PAGE_HEADER;
	}

	@Override
	public String getPageSubHeaderResourceKey()
	{
		return NaafEndUserResDesc.BLUETOOTH_PAGE_SUBHEADER;
	}

	@Override
	public String getLocalServiceErrorResourceKey()
	{
		// These keys replace the null defaults from MethodBase with Bluetooth-specific error
		// texts.
		return NaafEndUserResDesc.BLUETOOTH_SERVICE_ERROR;
	}

	@Override
	public String getLocalServiceResponseErrorResourceKey()
	{
		return NaafEndUserResDesc.BLUETOOTH_SERVICE_RESPONSE_ERROR;
	}

	@Override
	public String getDeviceNotConnectedResourceKey()
	{
		return NaafEndUserResDesc.BLUETOOTH_DEVICE_NOT_CONNECTED;
	}
	
	@Deprecated
	protected static class BluetoothFactor extends NaafAuthFactor
	{
		public BluetoothFactor(String value, NaafMethodInstance methodInstance) throws IOException
		{
			super(AuthFactor.Type.Other, value, methodInstance);
			
			return;
		}

		@Override
		protected IAuthData getAuthData(String authDataString) throws IOException
		{
			// Parses the string with the shared Jackson mapper. Malformed JSON raises a
			// JsonProcessingException, which is an IOException.
			ObjectMapper mapper = ObjectMapperFactory.getMapperInstance();

			return mapper.readValue(authDataString, BluetoothAuthData.class);
		}
	}
}
