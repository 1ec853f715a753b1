/*
 * Carries one OAuth2 dynamic client change across the cluster: an operation, a client identifier
 * and an optional serialized client definition. The public constructor builds an outgoing message.
 * The private one, reached through produce, rebuilds a message from a received stream. It must
 * read fields in exactly the order serializeSpecificData writes them: operation byte, one byte
 * copied from the base data, client id string, octet string, then one more copied byte.
 */
package internal.osp.oidp.service.oauth2.cluster;

import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.osp.framework.cluster.ProducerMessageParams;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.cluster.ServiceClusterMessage;

import java.io.IOException;
import java.io.InputStream;

class DynamicClientClusterMessage extends ServiceClusterMessage
{
  /**
   * Each constant's number is the byte written on the wire, and fromValue maps it back, so these
   * numbers must not change while servers of mixed builds share a cluster.
   */
  public enum Operation
  {
    CREATE(1),
    MODIFY(2),
    DELETE(3),
    UPDATE_NOTIFY(4)
    ;
    private final int m_value;
    private Operation(int value)
    {
      m_value = value;
    }
    public int getValue()
    {
      return m_value;
    }
    public static Operation fromValue(int value)
      throws IllegalArgumentException
    {
      for (Operation val : values())
      {
        if (value == val.getValue())
          return val;
      }
      // For example a received byte of 5 matches no constant, and the stream constructor turns
      // this into an IOException.
      throw new IllegalArgumentException("Invalid value for enum");
    }
  }
  
  public static int subtype()
  {
    // Used with the base type both to build messages and to register the consumer, so only dynamic
    // client messages reach the handler.
    return 3;
  }
  
  static DynamicClientClusterMessage produce(NIDPAuthenticationService service, BinaryInputStream stream, ProducerMessageParams params)
    throws IOException
  {
    return new DynamicClientClusterMessage(service,stream,params);
  }
  
  private final Operation m_operation;
  private final String m_clientId;
  private final byte[] m_serializedClient;
  
  private DynamicClientClusterMessage(NIDPAuthenticationService service, BinaryInputStream stream, ProducerMessageParams params)
    throws IOException
  {
    super(subtype(),params,service.getTenant().getClusterCryptoParams(),service.getTenant().getCryptoProvider());
    try
    {
      m_operation = Operation.fromValue(stream.readByte());
    }
    catch (IllegalArgumentException ex)
    {
      throw new IOException(ex);
    }
    // Skips the byte that serializeSpecificData copies from the base data stream at this position;
    // it is not interpreted here.
    stream.skip(1);
    m_clientId = stream.readString();
    byte[] ba = stream.readOctetString();
    // A zero-length payload, as sent with DELETE or UPDATE_NOTIFY, is held as null.
    m_serializedClient = ArrayUtil.isEmpty(ba) ? null : ba;
    stream.skip(1);
  }
  
  DynamicClientClusterMessage(NIDPAuthenticationService service, Operation operation, String clientId, byte[] serializedClient)
  {
    super(subtype(),service.getTenant().getId(),-1,service.getTenant().getClusterCryptoParams(),service.getTenant().getCryptoProvider());
    // A null operation is sent as CREATE.
    m_operation = operation != null ? operation : Operation.CREATE;
    m_clientId = clientId;
    m_serializedClient = serializedClient;
  }
  
  public Operation getOperation()
  {
    return m_operation;
  }
  
  public String getClientId()
  {
    return m_clientId;
  }
  
  public byte[] getSerializedClient()
  {
    return m_serializedClient;
  }
  
  @Override
  protected void serializeSpecificData(BinaryOutputStream stream, InputStream data)
    throws IOException
  {
    // Write order must stay in step with the reading constructor, or every field after the change
    // is misread.
    stream.writeByte(getOperation().getValue());
    // Copies one byte from the base data into the slot the reader skips; the same happens again
    // after the payload.
    stream.writeByte(data.read());
    stream.writeString(getClientId());
    stream.writeOctetString(getSerializedClient());
    stream.writeByte(data.read());
  }
}
