/*
 * Holds the name, namespace and optional value name shared by SAML attribute elements and
 * attribute designators, and maps them to and from the AttributeName and AttributeNamespace XML
 * attributes. When parsing, a missing AttributeNamespace is recorded as a construction message
 * instead of stopping construction. isMatch and getMappingAttributeName compare or convert the
 * name and namespace to the AssertionMapEntry form. Subclasses add their own element content and
 * build on validate, createElement and buildString.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.exception.XmlAttributeMissingException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.saml1.SAMLConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.assertion.AssertionAttribute;
import internal.osp.oidp.service.attributes.assertion.AssertionMapEntry;
import internal.osp.oidp.service.saml.WSSAttributeDesignator;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class SAMLAttributeBase
extends XMLBase
implements WSSAttributeDesignator,
           AssertionAttribute
{
   private final NIDPAuthenticationService m_service;
   private String m_Name;
   /**
    * Defaults to the SAML assertion namespace URI; the element constructor overwrites it with the
    * parsed AttributeNamespace, and the default remains when that attribute is missing.
    */
   private String m_Namespace = SAMLAssertionConstants.SAML_NS.getURI().getValue();
   /**
    * Optional; getValueName returns the name while this is null.
    */
   private String m_Valuename;


   protected SAMLAttributeBase(
         final String localName,
         final Namespace namespace,
         final NIDPAuthenticationService service,
         final Properties securityProperties)
   {
      super(localName, namespace, securityProperties);
      m_service = service;
   }


   protected SAMLAttributeBase(
         final Element elm,
         final NIDPAuthenticationService service,
         final Properties securityProperties)
   {
      super(elm, securityProperties);
      m_service = service;
      // The name is read without the try/catch used for the namespace; a missing name is reported
      // later by validate.
      setName(XMLUtil.getAttributeNS(elm, Namespace.NULL, SAMLAssertionConstants.ATTR_SAML_ATTRNAME));

      try {
         setAttrNamespace(XMLUtil.t_getAttributeNS(elm, Namespace.NULL, SAMLAssertionConstants.ATTR_SAML_ATTRNS));
      }
      catch (final XmlAttributeMissingException e) {
         // The missing namespace is recorded rather than thrown, so the object is still built with
         // the default namespace.
         getConstructionMessages().addConstructionMessage(e);
      }
   }


   protected NIDPAuthenticationService getService()
   {
      return m_service;
   }


   @Override
   public AssertionMapEntry getMappingAttributeName()
   {
      // A name that starts with the namespace string is taken as already qualified and converted
      // by getAssertionAttributeName; otherwise name and namespace stay separate. Example: with
      // namespace "urn:x:", the name "urn:x:mail" takes the first path and "mail" the second.
      if (m_Namespace != null && m_Name.indexOf(m_Namespace) == 0) {
         return AssertionMapEntry.getAssertionAttributeName(m_Name);
      }

      return new AssertionMapEntry(m_Name, m_Namespace);
   }


   @Override
   public boolean isMatch(final AssertionMapEntry entry)
   {
      // A null name on either side never matches, and names must be exactly equal.
      if ((getName() == null) || (entry.getNativeName() == null)) {
         return false;
      }
      else if (!getName().equals(entry.getNativeName())) {
         return false;
      }

      // If both namespaces are null they match; if only this one is null they do not; if only the
      // entry's is null, this namespace must equal the namespace from SAMLConstants; otherwise the
      // two strings must be equal.
      if (getAttrNamespace() == null) {
         if (entry.getAttrNamespace() == null) {
            return true;
         }

         return false;
      }

      if (entry.getAttrNamespace() == null) {
         return getAttrNamespace().equals(SAMLConstants.SAML_NS.getURI().getValue());
      }

      return getAttrNamespace().equals(entry.getAttrNamespace());
   }


   /**
    * The base type carries no values; SAMLAttribute overrides this.
    */
   @Override
   public Collection<? extends String> getAttributeValues() {
      return Collections.emptyList();
   }


   @Override
   public void setName(final String name)
   {
      m_Name = name;
   }


   @Override
   public void setAttrNamespace(String namespace)
   {
      m_Namespace = namespace;
   }


   @Override
   public void setValueName(String name)
   {
      m_Valuename = name;
   }


   @Override
   public String getName()
   {
      return m_Name;
   }


   @Override
   public String getAttrNamespace()
   {
      return m_Namespace;
   }


   /**
    * Returns the same field as getAttrNamespace, under the other spelling.
    */
   @Override
   public String getAttrNameSpace()
   {
      return m_Namespace;
   }


   @Override
   public String getValueName()
   {
      if (m_Valuename == null) {
         return m_Name;
      }

      return m_Valuename;
   }


   @Override
   public void validate(ValidationMessages errors)
   {
      try (final ValidationMessages context = errors.pushContext(this)) {
         super.validate(context);
         // Only the name is required; the namespace is not checked here.
         if (!StringUtil.isDefined(getName())) {
            context.addError("Missing attribute name");
         }
      }
   }


   @Override
   public Element createElement(Document root)
   {
      final Element elm = super.createElement(root);
      // An undefined namespace is replaced with the SAML assertion namespace before writing, and
      // the replacement is also stored in the field, so this call changes the object.
      if (!StringUtil.isDefined(getAttrNamespace())) {
         setAttrNamespace(SAMLAssertionConstants.SAML_NS.getURI().getValue());
      }
      XMLUtil.setAttributeNS(elm, Namespace.NULL, SAMLAssertionConstants.ATTR_SAML_ATTRNAME, getName());
      XMLUtil.setAttributeNS(elm, Namespace.NULL, SAMLAssertionConstants.ATTR_SAML_ATTRNS, getAttrNamespace());
      return elm;
   }


   @Override
   public String getSerializationBundle()
   throws Exception
   {
      // Always throws, for every subclass that does not override it.
      throw new Exception("No implementation of SAMLAttributeDesignator.getSerializationBundle()");
   }


   @Override
   public StringBuilder buildString(StringBuilder sb, int level)
   {
      sb = super.buildString(sb, level);
      StringUtil.toString(sb, "Name", getName(), level+1);
      StringUtil.toString(sb, "Namespace", getAttrNamespace(), level+1);
      StringUtil.toString(sb, "Value name", getValueName(), level+1);
      return sb;
   }
}
