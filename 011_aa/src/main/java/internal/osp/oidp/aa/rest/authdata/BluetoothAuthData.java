/*
 * Carries one device address string, bound to the JSON member "address" through the annotated
 * getter and setter; the class is marked deprecated and reports no sensitive members.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Bluetooth authentication data
 */
@Deprecated
public class BluetoothAuthData implements IAuthData
{
	private String m_deviceAddress;
	
	public BluetoothAuthData() {
		m_deviceAddress = null;
	}
	
	public BluetoothAuthData(String deviceAddress) {
		m_deviceAddress = deviceAddress;
	}

	
	@JsonProperty("address")
	public String getAddress() {
		return m_deviceAddress;
	}

	
	@JsonProperty("address")
	public void setAddress(String deviceAddress) {
		m_deviceAddress = deviceAddress;
	}
}
