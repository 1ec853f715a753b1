package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Service variant of the event contract: it adds no attributes of its own and differs only in its
 * tag, implementation class and runtime parameter names.
 */
public class CFGNaafEventService extends CFGNaafEventBase
{
   public CFGNaafEventService(String name, String displayName, String eventName, Collection<? extends CFGRepository> repositories)
   {
      super(name, displayName, eventName, repositories, TAG_NAME);
      // The base constructor already sets the event name, so this second call changes nothing.
      setEventName(eventName);
   }


   public CFGNaafEventService(CFGNaafEventService oldObject)
   {
      super(oldObject);
   }


   /** Java class used to execute contracts of this type at runtime */
   public String getJavaClass()
   {
      return IMPLEMENTATION_CLASS;
   }


   /** Name of header or property that contains event name at runtime */
   @Override
   public String getEventParameterName()
   {
      return PARAMETER_EVENT_NAME;
   }


   /** Name of header or property that contains chain name at runtime */
   @Override
   public String getChainParameterName()
   {
      return PARAMETER_CHAIN_NAME;
   }


   /** Name of header or property that contains event name at runtime */
   public static final String PARAMETER_EVENT_NAME = "internal.osp.oidp.aa.service-event-name";


   /** Name of header or property that contains chain name at runtime */
   public static final String PARAMETER_CHAIN_NAME = "internal.osp.oidp.aa.service-chain-name";


   private static final String TAG_NAME = "NaafEventService";
   private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.aa.auth.NaafEventServiceAuth";


   public static XMLBaseFactory<CFGNaafEventService> getFactory()
   {
      return FACTORY;
   }


   /**
    * Builds the object from XML through FACTORY; every attribute is read by the base class.
    */
   private CFGNaafEventService(Element e)
   {
      super(e);
   }

   private static final XMLBaseFactory<CFGNaafEventService> FACTORY = new XMLBaseFactoryImpl<CFGNaafEventService>(CFGOConstants.CFGO_NS,
      TAG_NAME)
   {
      @Override
      public CFGNaafEventService newInstance(Element element)
      {
         return new CFGNaafEventService(element);
      }
   };
}
