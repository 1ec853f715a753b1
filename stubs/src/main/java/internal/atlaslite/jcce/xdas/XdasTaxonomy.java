// Replaces outside code: internal.atlaslite.jcce.xdas.XdasTaxonomy, written from its callers.
package internal.atlaslite.jcce.xdas;

/**
 * XDAS event taxonomy: the kinds of audited events, each with its dotted XDAS event identifier
 * (class.event).
 */
public enum XdasTaxonomy
{
	XDAS_UNKNOWN("0.0"),
	XDAS_AE_CREATE_ACCOUNT("1.1"),
	XDAS_AE_MODIFY_ACCOUNT("1.3"),
	XDAS_AE_QUERY_ACCOUNT("1.4"),
	XDAS_AE_CREATE_SESSION("2.1"),
	XDAS_AE_TERMINATE_SESSION("2.2"),
	XDAS_AE_MODIFY_SESSION("2.3"),
	XDAS_AE_QUERY_SESSION("2.4"),
	XDAS_AE_AUTHENTICATE_ACCOUNT("2.5"),
	XDAS_AE_CREATE_DATA_ITEM("3.1"),
	XDAS_AE_DELETE_DATA_ITEM("3.2"),
	XDAS_AE_MODIFY_DATA_ITEM_CONTENTS("3.3"),
	XDAS_AE_QUERY_DATA_ITEM_CONTENTS("3.4"),
	XDAS_AE_INSTALL_SERVICE("4.1"),
	XDAS_AE_REMOVE_SERVICE("4.2"),
	XDAS_AE_MODIFY_SERVICE_CONFIG("4.3"),
	XDAS_AE_QUERY_SERVICE_CONFIG("4.4"),
	XDAS_AE_INVOKE_SERVICE("4.5"),
	XDAS_AE_TERMINATE_SERVICE("4.6"),
	XDAS_AE_START_SYS("5.1"),
	XDAS_AE_SHUTDOWN_SYS("5.2"),
	XDAS_AE_CONFUPDATE("5.3"),
	XDAS_AE_MODIFY_PROCESS_CONTEXT("5.4"),
	XDAS_AE_QUERY_PROCESS_CONTEXT("5.5"),
	XDAS_AE_CREATE_PEER_ASSOC("6.1"),
	XDAS_AE_ASSOC_TRUST("6.2"),
	XDAS_AE_DEASSOC_TRUST("6.3"),
	XDAS_AE_SEND_DATA_VIA_ASSOC("6.4"),
	XDAS_AE_RECEIVE_DATA_VIA_ASSOC("6.5");

	private final String m_id;

	private XdasTaxonomy(String id)
	{
		m_id = id;
	}

	/** @return the dotted XDAS event identifier. */
	public String getId()
	{
		return m_id;
	}
}
