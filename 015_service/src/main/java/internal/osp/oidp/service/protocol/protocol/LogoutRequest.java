package internal.osp.oidp.service.protocol.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * OSP's interface to a protocol-specific LogoutRequest.
 */
public interface LogoutRequest
{
	/**
	 * Gets the identifier of the IDP.
	 *
	 * @return The local identifier of the IDP that received this logout request.
	 * Null if no IDP is named.
	 */
	public String getIdentityID()
		throws CoreException;

	/**
	 * Gets the identifier of the provider that sent this logout request.
	 */
	public String getProviderID();

	/**
	 * Call to indicate this logout request was received from an IDP (versus
	 * received from an SP) or to indicate it was received from an SP (versus
	 * received from an IDP).
	 *
	 * @param receivedByIdp TRUE if received from an IDP (versus received from
	 * an SP).
	 */
	public void setReceivedByIDP(boolean receivedByIdp);

	/**
	 * Determines if this request was received from an IDP.
	 *
	 * @return TRUE if and only if this request was received from an IDP.
	 */
	public boolean getReceivedByIDP();

	/**
	 * Call to indicate that this logout is for the purpose of logging out a
	 * single session, not a user's entire set of sessions.
	 */
	public void setPartial();

	/**
	 * Gets whether this logout is for the purpose of logging out a
	 * single session, not a user's entire set of sessions.
	 *
	 * @return TRUE if and only if this logout is for the purpose of logging out a
	 * single session, not a user's entire set of sessions.
	 */
	public boolean isPartial();

	/**
	 * Return the descriptor for this logout request.
	 */
	public ProtocolDescriptor<?> getMeDescriptor();

	/**
	 * Return the me-descriptor for this logout request.
	 */
	public MeProvider getMe();

	/**
	 * Reprocess the deserialized logout request (this is only needed when
	 * deserializing).  Subclasses must implement this function by parsing any
	 * un-parsed data contained within them.
	 */
	void reprocess(
		NIDPSession session)
		throws Exception;

	/**
	 * Return the serialization bundle.
	 */
	public String getSerializationBundle()
		throws Exception;
}
