/*
 * Base class for this service's cluster messages. Each constructor passes the fixed type 1, which
 * type() also returns, together with a subtype such as the constants below. The parent message
 * gets either producer parameters or an explicit version and object version.
 */
package internal.osp.oidp.service.cluster;

import internal.osp.framework.cluster.ClusterMessage;
import internal.osp.framework.cluster.ProducerMessageParams;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.HasCryptoParams;

public abstract class ServiceClusterMessage extends ClusterMessage
{
	public static final int SUBTYPE_ANTI_REPLAY = 1;
	public static final int SUBTYPE_RESOURCE = 2;
	public static final int SUBTYPE_OAUTH_DYN_CLIENT = 3;


	public static int type()
	{
		return 1;
	}


	protected ServiceClusterMessage(int subtype, ProducerMessageParams pmp,
	HasCryptoParams hcp, CryptoProvider cp)
	{
		super(1, subtype, pmp, hcp, cp);
	}


	protected ServiceClusterMessage(int subtype, String version, long objectVer,
	HasCryptoParams hcp, CryptoProvider cp)
	{
		super(1, subtype, version, objectVer, hcp, cp);
	}
}
