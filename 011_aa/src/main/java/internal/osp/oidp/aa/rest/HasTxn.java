package internal.osp.oidp.aa.rest;

/**
 * Implemented by request bodies that carry the authorization tracking id ("txn") of the request.
 */
public interface HasTxn
{
	/**
	 * May be null; HasTxnImpl then leaves "txn" out of the written JSON.
	 */
	public String getTxn();

	public void setTxn(String txn);
}
