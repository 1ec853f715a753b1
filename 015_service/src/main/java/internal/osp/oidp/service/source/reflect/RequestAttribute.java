package internal.osp.oidp.service.source.reflect;

import internal.osp.oidp.configuration.datasource.reflect.CFGRequestAttribute;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.PseudoAttribute;

import java.util.Collection;
import java.util.Collections;

/**
 * {@link PseudoAttribute} implementation against {@link HasRequestSourceObject} compliant context
 * implementations.
 */
public class RequestAttribute implements PseudoAttribute {
   /** The name of this attribute. */
   private final String m_name;

   /** The value name of this attribute. */
   private final String m_valueName;

   /**
    * Constructs an object for the passed {@link CFGRequestAttribute} configuration object.
    *
    * @param cfgRequestAttribute {@link CFGRequestAttribute}
    */
   public RequestAttribute(CFGRequestAttribute cfgRequestAttribute){
      this(cfgRequestAttribute.getName(), cfgRequestAttribute.getValueName());
   }

   /**
    * Constructor.
    *
    * @param name String
    * @param valueName String
    */
   public RequestAttribute(String name, String valueName) {
      m_name = name;
      m_valueName = valueName;
   }

   /**
    * Gets the value name of the value associated with this attribute.
    *
    * @return String
    */
   protected String getValueName() {
      return m_valueName;
   }

   @Override
   public String getName() {
      return m_name;
   }

   @Override
   public Collection<? extends String> getValue(DataSourceContext context, DataObject dataObject) {
      Collection<? extends String> result;
      if (context instanceof HasRequestSourceObject) {
         // The value is looked up by the value name, not the attribute name, so the exposed name
         // and the request value read may differ.
         result = ((HasRequestSourceObject)context).getRequestSourceObject().getStringValue(getValueName());
      }
      else {
         // Outside a context that carries a request source object, such as a lookup without the
         // reflection context, the attribute has no values rather than failing.
         result = Collections.emptyList();
      }
      return result;
   }
}
