package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of request bodies carrying the authorization tracking id; the "txn" member is only written
 * when an id was set.
 */
public class HasTxnImpl implements HasTxn
{
	private static final String FIELD_TXN = "txn";

	private String m_txn;

	/**
	 * NON_NULL leaves the member out entirely when no id is set, rather than writing "txn": null.
	 * The getter and setter share FIELD_TXN, so reading and writing use one name.
	 */
	@Override
	@JsonProperty(FIELD_TXN)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getTxn()
	{
		return m_txn;
	}

	@Override
	@JsonProperty(FIELD_TXN)
	public void setTxn(String txn)
	{
		m_txn = txn;
	}
}
