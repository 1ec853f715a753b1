package internal.osp.oidp.service.protocol.provider;

/**
 * The metadata for a specific identity provider that this OIDP hub is a service
 * provider to.
 */
public interface TrustedIdentityProvider {
	/**
	 * The identity provider's unique identifier.
	 */
	public String getProviderID();

	/**
	 * Gets the id of the authentication contract where the login needs to occur
	 * against.
	 *
	 * @return String
	 */
	public String getContractId();

	/**
	 * Sets the id of the authentication contract where the login needs to occur
	 * against.
	 *
	 * @param contractId the contract id
	 */
	public void setContractId(String contractId);
}
