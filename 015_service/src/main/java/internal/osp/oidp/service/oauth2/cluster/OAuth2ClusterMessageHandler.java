/*
 * Keeps OAuth2 dynamic client definitions and runtime caches consistent across the servers of a
 * tenant's cluster by sending and consuming DynamicClientClusterMessage notifications. The
 * constructor registers this object as producer and consumer only when the tenant has a cluster
 * channel; otherwise every notify method does nothing and close has nothing to unregister.
 * Outgoing changes go through the notify methods. Incoming bytes are decoded by produce, and the
 * decoded message is handed to consumeMessage. That method always evicts the client's runtime
 * application, then, for create, modify and delete, reconciles the stored definition by comparing
 * update timestamps.
 */
package internal.osp.oidp.service.oauth2.cluster;

import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.cluster.ClusterMessageException;
import internal.osp.framework.cluster.ClusterMessagingManager;
import internal.osp.framework.cluster.ClusterMessagingManager.RegistrationHandle;
import internal.osp.framework.cluster.HasClusterMessageConsumer;
import internal.osp.framework.cluster.HasClusterMessageProducer;
import internal.osp.framework.cluster.InvalidClusterMessageException;
import internal.osp.framework.cluster.ProducerMessageParams;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.handler.dynreg.DynamicClientDefinition;

import java.io.IOException;
import java.util.logging.Level;

import org.w3c.dom.Document;

public class OAuth2ClusterMessageHandler
  implements HasClusterMessageProducer<DynamicClientClusterMessage>, HasClusterMessageConsumer<DynamicClientClusterMessage>
{
  private final NIDPAuthenticationService m_service;
  private final OAuth2Protocol m_protocol;
  private final RegistrationHandle m_channelHandle;
  private final RegistrationHandle m_producerHandle;
  private final RegistrationHandle m_consumerHandle;
  
  public OAuth2ClusterMessageHandler(NIDPAuthenticationService service, OAuth2Protocol protocol)
  {
    m_service = service;
    m_protocol = protocol;
    RegistrationHandle producerHandle = null;
    RegistrationHandle consumerHandle = null;
    // A null channel handle means the tenant is not clustered; both registrations are skipped and
    // their handles stay null.
    RegistrationHandle channelHandle = getService().getTenant().getClusterChannelHandle();
    if (channelHandle != null)
    {
      producerHandle = ClusterMessagingManager.getInstance().registerProducer(this,getService().getTenant().getId());
      // Registering by type and subtype means only dynamic client messages are delivered to
      // consumeMessage.
      consumerHandle = ClusterMessagingManager.getInstance().registerConsumer(this,DynamicClientClusterMessage.type(),
        DynamicClientClusterMessage.subtype(),getService().getTenant().getId());
    }
    m_channelHandle = channelHandle;
    m_producerHandle = producerHandle;
    m_consumerHandle = consumerHandle;
  }
  
  protected NIDPAuthenticationService getService()
  {
    return m_service;
  }
  
  protected OAuth2Protocol getProtocol()
  {
    return m_protocol;
  }

  protected RegistrationHandle getChannelHandle()
  {
    return m_channelHandle;
  }
  
  protected RegistrationHandle getProducerHandle()
  {
    return m_producerHandle;
  }

  protected RegistrationHandle getConsumerHandle()
  {
    return m_consumerHandle;
  }
  
  /**
   * Null checks are needed because nothing was registered when the tenant had no cluster channel.
   */
  public void close()
  {
    if (getConsumerHandle() != null)
      getConsumerHandle().unregister();
    if (getProducerHandle() != null)
      getProducerHandle().unregister();
  }
  
  /**
   * CREATE and MODIFY carry the serialized client; UPDATE_NOTIFY and DELETE below send only the
   * identifier.
   */
  public void notifyCreate(String clientId, byte[] serializedClient)
  {
    if (getChannelHandle() != null)
    {
      ClusterMessagingManager.getInstance().sendMessage(getChannelHandle(),new DynamicClientClusterMessage(getService(),
            DynamicClientClusterMessage.Operation.CREATE,clientId,serializedClient));
    }
  }
  
  public void notifyModify(String clientId, byte[] serializedClient)
  {
    if (getChannelHandle() != null)
    {
      ClusterMessagingManager.getInstance().sendMessage(getChannelHandle(),new DynamicClientClusterMessage(getService(),
          DynamicClientClusterMessage.Operation.MODIFY,clientId,serializedClient));
    }
  }
  
  public void notifyUpdate(String clientId)
  {
    if (getChannelHandle() != null)
    {
      ClusterMessagingManager.getInstance().sendMessage(getChannelHandle(),new DynamicClientClusterMessage(getService(),
          DynamicClientClusterMessage.Operation.UPDATE_NOTIFY,clientId,null));
    }
  }

  public void notifyDelete(String clientId)
  {
    if (getChannelHandle() != null)
    {
      ClusterMessagingManager.getInstance().sendMessage(getChannelHandle(),new DynamicClientClusterMessage(getService(),
          DynamicClientClusterMessage.Operation.DELETE,clientId,null));
    }
  }
  
  public void consumeMessage(DynamicClientClusterMessage message)
  {
    // try-with-resources closes the log builder on every exit, including the early returns after a
    // bad payload.
    try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER,Level.FINEST,getService().getLogging()))
    {
      StringUtil.labelTerse(msg,"Handling cluster notification message for OAuth2 dynamic client",0);
      StringUtil.toStringTerse(msg,"Client identifier",message.getClientId(),1);
      DynamicClientDefinition remoteCD = null;
      // With no payload, remoteCD stays null, which the reconciliation condition below treats as a
      // reason to apply the operation.
      if (!ArrayUtil.isEmpty(message.getSerializedClient()))
      {
        Document xmlDoc;
        try
        {
          try (MemoryInputStream mis = new MemoryInputStream(message.getSerializedClient()))
          {
            xmlDoc = XMLUtil.documentFromInputStream(mis);
            // A document with no root element, or a root the factory does not recognise, drops the
            // whole message, so even the runtime cache eviction below is skipped.
            if (xmlDoc.getDocumentElement() == null || !DynamicClientDefinition.getFactory().matches(xmlDoc.getDocumentElement()))
            {
              StringUtil.messageTerse(msg,"Invalid XML for cluster message dynamic client definition",1);
              return;
            }
          }
        }
        catch (Throwable thrown)
        {
          StackUtil.logThrowable(msg,"Error parsing XML from cluster notification serialized dynamic client definition",thrown,1);
          return;
        }
        remoteCD = DynamicClientDefinition.getFactory().newInstance(xmlDoc.getDocumentElement());
        // Flags the definition as received from the cluster before it is stored.
        remoteCD.setFromClusterMessage();
      }
      // The operation label is only built when terse logging is enabled.
      if (msg.isLoggableTerse())
      {
        switch (message.getOperation())
        {
          case CREATE:
            StringUtil.toStringTerse(msg,"Operation","create",1);
            break;
          case MODIFY:
            StringUtil.toStringTerse(msg,"Operation","modify",1);
            break;
          case DELETE:
            StringUtil.toStringTerse(msg,"Operation","delete",1);
            break;
          case UPDATE_NOTIFY:
            StringUtil.toStringTerse(msg,"Operation","update notification",1);
            break;
        }
      }
      // Remove the application from the runtime cache before anything else happens.
      getProtocol().removeRuntimeApplication(message.getClientId());
      // UPDATE_NOTIFY needs nothing beyond the eviction above. DELETE also stops here when the
      // storage provider reports itself cluster capable, leaving stored definitions untouched.
      if (message.getOperation() == DynamicClientClusterMessage.Operation.UPDATE_NOTIFY ||
          (getProtocol().getStorageProvider().isClusterCapable() && message.getOperation() == DynamicClientClusterMessage.Operation.DELETE))
      {
        // Only the runtime instance needs updating here, which was done above.
        return;
      }
      try
      {
        // Loads this server's own stored copy, to compare against the remote one.
        DynamicClientDefinition localCD = getProtocol().loadClientDefinition(
          message.getClientId(),msg,1);
        // The remote change is applied when either copy is missing, when this server's copy is
        // older, or always for DELETE. For example, if compareLocalToRemoteTime returns -1 because
        // the local update time is earlier, the remote definition is stored; a result of 0 or more
        // means the local copy is as new or newer, and the message is ignored.
        if (localCD == null || remoteCD == null || (getService().
                compareLocalToRemoteTime(localCD.getLastUpdateTime(),remoteCD.getLastUpdateTime()) < 0 ||
                message.getOperation() == DynamicClientClusterMessage.Operation.DELETE))
        {
          switch (message.getOperation())
          {
            case CREATE:
            case MODIFY:
              getProtocol().storeClientDefinition(remoteCD,msg,1);
              break;
            case DELETE:
              getProtocol().removeClientDefinition(message.getClientId(), true, msg,1);
              break;
            default:
              // UPDATE_NOTIFY has already returned above, so this is reached only by an operation
              // value the cases do not list.
              throw new IllegalStateException("Unhandled dynamic client cluster message enum value");
          }
        }
        else
          StringUtil.messageTerse(msg,"Ignoring remote notification because this server has an existing definition that has either the same timestamp or an earlier timestamp",1);
      }
      catch (Throwable thrown)
      {
        // Any failure while loading, storing or removing is logged and not rethrown.
        StackUtil.logThrowable(msg,"Error handling dynamic client operation",thrown,1);
      }
    }
  }

  public int produces()
  {
    // Folds type and subtype into the single number the messaging manager uses to route raw data
    // to this producer.
    return HasClusterMessageProducer.getMonolithicType(DynamicClientClusterMessage.type(),DynamicClientClusterMessage.subtype());
  }

  public DynamicClientClusterMessage produce(ProducerMessageParams params, BinaryInputStream data)
    throws ClusterMessageException
  {
    try
    {
      return DynamicClientClusterMessage.produce(getService(),data,params);
    }
    catch (IOException ex)
    {
      // Any read failure, including an unknown operation byte, is reported as an invalid cluster
      // message.
      throw new InvalidClusterMessageException("Unexpected error reading dynamic-client-message-specific data",ex);
    }
  }

  public CryptoProvider getProvider()
  {
    // Same tenant crypto provider that the message constructors pass to the base message.
    return getService().getTenant().getCryptoProvider();
  }

  public Class<? extends DynamicClientClusterMessage> getMessageClass()
  {
    return DynamicClientClusterMessage.class;
  }

  public String getMessageDescription()
  {
    return "OAuth2/OpenID dynamic client notification";
  }
  
}
