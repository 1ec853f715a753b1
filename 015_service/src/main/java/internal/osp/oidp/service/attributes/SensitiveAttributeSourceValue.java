/*
 * An attribute value whose data items are masked whenever they are prepared for logging;
 * construction and all other behavior come from AttributeSourceValue. The CharSequence constructor
 * converts its value to a String, passing null through, so it reaches the single-string super
 * constructor.
 */
package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.encoding.EncodingType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

public class SensitiveAttributeSourceValue extends AttributeSourceValue
{
   public static final long serialVersionUID = 180883458L;

   public SensitiveAttributeSourceValue(String name, String dataItemValue)
   {
      super(name, dataItemValue);
   }

   public SensitiveAttributeSourceValue(String name, CharSequence dataItemValue)
   {
      super(name, dataItemValue != null ? dataItemValue.toString() : null);
   }

   public SensitiveAttributeSourceValue(String name, Collection<? extends String> dataItemValues)
   {
      super(name, dataItemValues);
   }

   public SensitiveAttributeSourceValue(String name, String dataItemValue, EncodingType encodingType)
   {
      super(name, dataItemValue, encodingType);
   }

   public SensitiveAttributeSourceValue(String name, Collection<? extends String> dataItemValues, EncodingType encodingType)
   {
      super(name, dataItemValues, encodingType);
   }

   public SensitiveAttributeSourceValue(Element elemData)
   {
      super(elemData);
   }

   /**
    * As it should.  We do not print sensitive data values to logs.
    */
   @Override
   protected Collection<? extends String> getDataItemValuesForLogging()
   {
      // With no values, an empty list is returned at once and nothing is built.
      if (getDataItemValues().isEmpty())
         return Collections.emptyList();

      Collection<String> dataItemValuesForLogging = new ArrayList<>(getDataItemValues().size());

      // One fixed mask per value, so logs show how many values exist but not their length or
      // content; for example, three values log as three identical masks.
      for (int i = 0; i < getDataItemValues().size(); ++i)
         dataItemValuesForLogging.add("********");

      // Returned as a read-only view, so callers cannot change the masked list.
      return Collections.unmodifiableCollection(dataItemValuesForLogging);
   }
}
