package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;

/**
 * Constants of the framework's configuration schema.
 */
public abstract class CFGOConstants
   {
   /**
    * The URI of the framework's configuration namespace.
    */
   public static final NamespaceURI CFGO_NS_URI = NamespaceURI.get("urn:internal:osp:framework:configuration");

   /**
    * The prefix of the framework's configuration namespace.
    */
   public static final NamespacePrefix CFGO_NS_PFX = NamespacePrefix.get("cfgo");

   /**
    * The framework's configuration namespace, in which all CFGO elements are defined.
    */
   public static final Namespace CFGO_NS = Namespace.get(CFGO_NS_URI, CFGO_NS_PFX);
   }
