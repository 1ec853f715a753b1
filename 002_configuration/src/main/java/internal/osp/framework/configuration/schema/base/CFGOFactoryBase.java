package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;

/**
 * A factory for elements of the framework's configuration namespace; subclasses create the
 * object from the element.
 *
 * @param <T> The type created.
 */
public abstract class CFGOFactoryBase<T>
   extends
      XMLBaseFactoryImpl<T>
   {
   /**
    * @param tagName The local name of the element, in the {@link CFGOConstants#CFGO_NS CFGO
    *     namespace}.
    */
   protected CFGOFactoryBase(String tagName)
      {
      // Fixes the namespace to CFGO so that subclasses name only the element.
      super(CFGOConstants.CFGO_NS, tagName);
      }
   }
