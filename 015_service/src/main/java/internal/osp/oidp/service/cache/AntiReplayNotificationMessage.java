/*
 * Cluster message carrying one anti-replay key between nodes of a tenant. The package-private
 * constructor builds an outgoing message from the tenant id and an expiration. produce rebuilds an
 * incoming one from the stream with readString, matching the writeString of the key in
 * serializeSpecificData. Both constructors take the cluster crypto parameters and the crypto
 * provider from the service's tenant.
 */
package internal.osp.oidp.service.cache;

import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.osp.framework.cluster.ProducerMessageParams;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.cluster.ServiceClusterMessage;

import java.io.IOException;
import java.io.InputStream;

class AntiReplayNotificationMessage
  extends ServiceClusterMessage
{
  /**
   * Identifies this message kind among service cluster messages; both constructors pass it to the
   * superclass.
   */
  public static int subtype()
  {
    return 1;
  }
  
  // Consumer File//
  
  static AntiReplayNotificationMessage produce( NIDPAuthenticationService service, ProducerMessageParams params, BinaryInputStream in )
  throws IOException
  {
    String key = in.readString();
    
    return new AntiReplayNotificationMessage( service, key, params );
  }
  
  // Instance Data//
  
  private final String m_key;
  
  // Producer File//
  
  private AntiReplayNotificationMessage( NIDPAuthenticationService service, String key, ProducerMessageParams params )
  {
    super( subtype(),
           params,
           service.getTenant().getClusterCryptoParams(),
           service.getTenant().getCryptoProvider() );
    m_key = key;
  }
  
  AntiReplayNotificationMessage( NIDPAuthenticationService service, String key, long expiration )
  {
    super( subtype(),
           service.getTenant().getId(),
           expiration,
           service.getTenant().getClusterCryptoParams(),
           service.getTenant().getCryptoProvider() );
    m_key = key;
  }
  
  // Getters//

  public String getKey()
  {
    return m_key;
  }
    
  // Serialization//
  
  protected void serializeSpecificData( BinaryOutputStream out, InputStream in ) throws IOException
  {
    // The key is written first, which is the order in which produce reads it back.
    out.writeString( getKey() );
    out.writeByte( in.read() );
  }
}
