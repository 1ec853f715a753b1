/*
 * Represents a SAML 1.0 Attribute element: a name and namespace from SAMLAttributeBase plus an
 * insertion-ordered list of attribute values. An instance is built empty, copied from an attribute
 * designator, or parsed from a DOM element through the factory, which also builds the value
 * objects. Values leave as strings through getAttributeValues and go back into XML through
 * createElement, which appends each value element after the base class writes the name attributes.
 * validate and buildString extend the base versions to cover the values.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.saml.WSSAttribute;
import internal.osp.oidp.service.saml.WSSAttributeDesignator;
import internal.osp.oidp.service.saml.WSSAttributeValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAMLAttribute
extends SAMLAttributeBase
implements WSSAttribute
{
   /**
    * Returns a factory tied to the Attribute element name; it parses elements through the private
    * element constructor and passes on the given service and security properties.
    */
   public static XMLBaseFactory<SAMLAttribute> getFactory(
      final NIDPAuthenticationService service,
      final Properties securityProperties)
   {
      return new SAMLBaseFactory<SAMLAttribute>(
                                 SAMLAssertionConstants.ELM_SAML_ATTRIBUTE,
                                 service,
                                 securityProperties)
      {
         @Override
         public SAMLAttribute newInstance(Element rootElement)
         {
            return new SAMLAttribute(rootElement, getService(), getSecurityProperties());
         }
      };
   }


   /**
    * Only the setters below change this list; getValues exposes it read-only.
    */
   private final Collection<WSSAttributeValue> m_AttributeValues = new LinkedList<>();


   public SAMLAttribute(NIDPAuthenticationService service, Properties securityProperties)
   {
      this(SAMLAssertionConstants.SAML_NS, service, securityProperties);
   }


   public SAMLAttribute(
      Namespace namespace,
      NIDPAuthenticationService service,
      Properties securityProperties)
   {
      super(SAMLAssertionConstants.ELM_SAML_ATTRIBUTE, namespace, service, securityProperties);
   }


   /**
    * Used only by the factory: once the base constructor has read the name and namespace,
    * newCollection builds value objects from elm with the value factory, and they are copied into
    * the list.
    */
   private SAMLAttribute(
      Element elm,
      NIDPAuthenticationService service,
      Properties securityProperties)
   {
      super(elm, service, securityProperties);
      setValues(newCollection(elm, getAttributeValueFactory()));
   }


   /**
    * Copies the name, namespace and value name from the designator; the value list starts empty.
    */
   public SAMLAttribute(
      WSSAttributeDesignator attributeDesignator,
      NIDPAuthenticationService service,
      Properties securityProperties)
   {
      this(service, securityProperties);
      setName(attributeDesignator.getName());
      setAttrNamespace(attributeDesignator.getAttrNamespace());
      setValueName(attributeDesignator.getValueName());
   }


   public boolean hasValues()
   {
      return !m_AttributeValues.isEmpty();
   }


   @Override
   public Collection<? extends String> getAttributeValues()
   {
      // Builds a new list on each call, so changing the result does not change this attribute.
      final Collection<String> vals = new ArrayList<String>();
      for (final WSSAttributeValue v : getValues()) {
         vals.add(v.getValue());
      }
      return vals;
   }


   /**
    * @return Collection of zero or more SAMLAttributeValue component(s)
    */
   @Override
   public Collection<? extends WSSAttributeValue> getValues()
   {
      return Collections.unmodifiableCollection(m_AttributeValues);
   }


   /**
    * @return the first WSSAttributeValue in a collection of WSSAttributeValue components, or null if empty
    */
   @Override
   public WSSAttributeValue getValue()
   {
      // Returns the first value in insertion order.
      return getValues().isEmpty() ? null : getValues().iterator().next();
   }


   /**
    * @return the first SAMLAttributeValue value in a collection of SAMLAttributeValue components, or null if empty
    */
   public String getStringValue()
   {
      return getValues().isEmpty() ? null : getValues().iterator().next().getValue();
   }


   public void setValue(String value)
   {
      // A value that StringUtil.isDefined rejects is ignored, so nothing is added for it.
      if (!StringUtil.isDefined(value)) {
         return;
      }
      final SAMLAttributeValue avalue = new SAMLAttributeValue();
      avalue.setValue(value);
      setValue(avalue);
   }


   @Override
   public void setValue(WSSAttributeValue value)
   {
      // Appends rather than replaces, so repeated calls build a multi-valued attribute while
      // getValue keeps returning the first value.
      m_AttributeValues.add(value);
   }


   @Override
   public void setValues(Collection<? extends WSSAttributeValue> values)
   {
      CollectionUtil.copy(m_AttributeValues, values);
   }


   @Override
   public void validate(ValidationMessages errors)
   {
      // The base check of the name runs in this attribute's context, followed by validation of
      // each value.
      try (final ValidationMessages context = errors.pushContext(SAMLAttribute.this)) {
         super.validate(context);
         validate(context, getValues());
      }
   }


   @Override
   public Element createElement(Document root)
   {
      final Element elm = super.createElement(root);
      // Each value is cast to SAMLAttributeValue, so any other WSSAttributeValue implementation
      // fails here with ClassCastException.
      for (final WSSAttributeValue value : getValues()) {
         ((SAMLAttributeValue)value).append(elm);
      }
      return elm;
   }


   /**
    * Subclasses can override this to parse a different value type when reading from XML.
    */
   protected XMLBaseFactory<? extends SAMLAttributeValue> getAttributeValueFactory()
   {
      return SAMLAttributeValue.getFactory();
   }


   @Override
   public StringBuilder buildString(StringBuilder sb, int level)
   {
      sb = super.buildString(sb, level);
      for (final WSSAttributeValue value : getValues()) {
         // Values are printed at level+1, the same depth as the name fields the base class prints.
         StringUtil.toString(sb, (SAMLAttributeValue)value, level+1);
      }
      return sb;
   }
}
