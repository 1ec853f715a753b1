/*
 * Models a Url configuration element. Its text content is the URL, and it has optional id,
 * displayName, type and caseSensitive attributes plus an enabled flag. Instances are built from
 * parsed elements through the factory, from an id, display name and URL, or as copies. The id and
 * display name are fixed at construction, while the URL, type and case sensitivity can change.
 * createElement, createJson and buildString output this state, and validate checks that the URL
 * parses as a java.net.URI. Equality rests on URL, type and case sensitivity alone.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsCaseSensitive;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ContentDefUrl;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOUrl extends XMLBase implements HasIsCaseSensitive, HasId, HasDisplayName, HasIsEnabled
{
   private static final String TAG_NAME = "Url";

   private static final String ATTR_TYPE = "type";

   /**
    * Parsed elements are turned into instances through the private element constructor.
    */
   private static final XMLBaseFactory<CFGOUrl> FACTORY =
      new XMLBaseFactoryImpl<CFGOUrl>(CFGOConstants.CFGO_NS, TAG_NAME)
      {
         @Override
         public CFGOUrl newInstance(Element element)
         {
            return new CFGOUrl(element);
         }
      };

   public static XMLBaseFactory<CFGOUrl> getFactory()
   {
      return FACTORY;
   }

   /**
    * Lets a parent schema accept any number of Url children.
    */
   public static final ValidationItem ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

   private final XmlHasIsEnabledImpl m_isEnabledImpl;
   private final String m_id;
   private final String m_displayName;

   private String m_url;
   private String m_type;
   /**
    * True unless set otherwise: both new-object constructors set true, and parsing defaults a
    * missing attribute to true.
    */
   private boolean m_caseSensitive;

   public CFGOUrl()
   {
      // The cast selects the String constructor; a bare null would be ambiguous among the String,
      // copy and Element constructors.
      this((String) null);
   }

   public CFGOUrl(String url)
   {
      this(null, null, url);
   }

   public CFGOUrl(String id, String displayName, String url)
   {
      super(TAG_NAME, CFGOConstants.CFGO_NS);
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
      m_caseSensitive = true;
      // The id and display name are passed through StringUtil.notEmpty, as setType does.
      m_id = StringUtil.notEmpty(id);
      m_displayName = StringUtil.notEmpty(displayName);
      setUrl(url);
   }

   public CFGOUrl(CFGOUrl other)
   {
      super(other);
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl) other.getIsEnabledImpl());
      // Copies the explicit id, not getId(), so a copy without an id still falls back to its own
      // URL.
      m_id = other.getExplicitId();
      m_displayName = other.getDisplayName();
      setUrl(other.getUrl());
      setType(other.getType());
      setCaseSensitive(other.isCaseSensitive());
   }

   private CFGOUrl(Element element)
   {
      super(element);
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
      m_id = XMLUtil.getAttributeNS(element, Namespace.NULL, "id");
      m_displayName = XMLUtil.getAttributeNS(element, Namespace.NULL, "displayName");
      // The URL comes from the element text, which setUrl trims.
      setUrl(XMLUtil.getText(element));
      setType(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TYPE));
      // caseSensitive defaults to true when the attribute is absent.
      setCaseSensitive(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "caseSensitive", true));
   }

   protected XmlHasIsEnabledImpl getIsEnabledImpl()
   {
      return m_isEnabledImpl;
   }

   /**
    * This method exists for use in serialization and other places where you need to work with the identifier directly.
    * Consumers of this class work more commonly with the {@link #getId()} method, which falls back to the URL if
    * no identifier is explicitly specified.
    *
    * @return The ID as specified in the "id" attribute.
    */
   protected String getExplicitId()
   {
      return m_id;
   }

   @Override
   public boolean isEnabled()
   {
      return getIsEnabledImpl().isEnabled();
   }

   public void setEnabled(boolean enabled)
   {
      getIsEnabledImpl().setEnabled(enabled);
   }

   /**
    * @see #getExplicitId()
    */
   @Override
   public String getId()
   {
      String id = getExplicitId();
      if (!StringUtil.isDefined(id))
      {
         id = getUrl();
      }
      return id;
   }

   public String getDisplayName()
   {
      return m_displayName;
   }

   public String getUrl()
   {
      return m_url;
   }

   public CFGOUrl setUrl(String url)
   {
      m_url = StringUtil.notEmpty((url != null) ? url.trim() : null);
      return this;
   }

   public String getType()
   {
      return m_type;
   }

   public CFGOUrl setType(String type)
   {
      m_type = StringUtil.notEmpty(type);
      return this;
   }

   public boolean isType(String type)
   {
      // Compared with StringUtil.areReferencesEqual against the stored type.
      return StringUtil.areReferencesEqual(type, getType());
   }

   public boolean isCaseSensitive()
   {
      return m_caseSensitive;
   }

   public void setCaseSensitive(boolean caseSensitive)
   {
      m_caseSensitive = caseSensitive;
   }

   @Override
   public Element createElement(Document document)
   {
      Element element = super.createElement(document);
      getIsEnabledImpl().append(element);
      // Writes the explicit id, so a URL-derived id is never written out.
      XMLUtil.setAttributeNS(element, Namespace.NULL, "id", getExplicitId());
      XMLUtil.setAttributeNS(element, Namespace.NULL, "displayName", getDisplayName());
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, getType());
      // Written with true passed as its default.
      XMLUtil.setAttributeNS(element, Namespace.NULL, "caseSensitive", isCaseSensitive(), true);
      // The URL becomes text content, matching how the element constructor reads it.
      XMLUtil.setText(element, getUrl());
      return element;
   }

   @Override
   public void createJson(JSONHandler handler) throws IOException
   {
      // The JSON object holds only the URL, under key "Url", and the type. Id, display name, case
      // sensitivity and the enabled flag are not included.
      super.createJson(handler);
      handler.startObject();
      JSONUtils.value(handler, TAG_NAME, getUrl());
      JSONUtils.value(handler, ATTR_TYPE, getType());
      handler.endObject();
   }

   @Override
   public StringBuilder buildString(StringBuilder builder, int tabs)
   {
      StringBuilder result = super.buildString(builder, tabs);
      StringUtil.toString(result, getIsEnabledImpl(), tabs+1);
      StringUtil.toString(result, "Identifier", getExplicitId(), tabs+1);
      StringUtil.toString(result, "Display name", getDisplayName(), tabs+1);
      StringUtil.toString(result, "URL", getUrl(), tabs+1);
      StringUtil.toString(result, "Type", getType(), tabs+1);
      StringUtil.toString(result, "Case-sensitive", Boolean.valueOf(isCaseSensitive()), tabs+1);
      return result;
   }

   /**
    * ContentDefUrl with Required.REQUIRED covers the element's text content.
    */
   private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
      ATTR_DEF_ENABLED_DEFAULT_TRUE,
      new AttrDefString(ATTR_TYPE),
      HasId.ATTR_DEF_OVERRIDE_ID_AS_OPTIONAL,
      HasDisplayName.ATTR_DEF_OVERRIDE_DISPLAY_NAME_AS_OPTIONAL,
      HasIsCaseSensitive.ATTR_DEF_CASE_SENSITIVE_DEFAULT_TRUE,
      new ContentDefUrl(Required.REQUIRED));

   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems)
   {
      validationItems = super.getValidationItems(validationItems);
      // A null from the superclass means nothing is added.
      if (null != validationItems)
      {
         validationItems.addAll(VALIDATION_DEFINITIONS);
      }
      return validationItems;
   }

   @Override
   public void validate(final ValidationMessages validationMessages)
   {
      if (isEnabled())
      {
         try (ValidationMessages vm = validationMessages.pushNestedEntityContext(this))
         {
            super.validate(vm);

            // An undefined URL skips the parse check.
            if (StringUtil.isDefined(getUrl()))
            {
               try
               {
                  new URI(getUrl());
               }
               catch (Throwable t)
               {
                  vm.add(ValidationMessage.Level.ERROR, getUrl() + " is invalid.", t);
               }
            }

            // Any error recorded in this nested context disables the element.
            ConfigUtil.disableIfError(this, vm);
         }
      }
   }

   @Override
   public boolean equals(Object object)
   {
      // Id, display name and enabled flag take no part. Two Urls with different ids but the same
      // URL, type and case sensitivity compare equal.
      boolean result = false;

      if (object == this)
      {
         result = true;
      }
      else if (object instanceof CFGOUrl)
      {
         CFGOUrl ce = (CFGOUrl) object;
         result =
            StringUtil.areReferencesEqual(this.getUrl(), ce.getUrl()) &&
            StringUtil.areReferencesEqual(this.getType(), ce.getType()) &&
            this.isCaseSensitive() == ce.isCaseSensitive();
      }

      return result;
   }

   @Override
   public int hashCode()
   {
      // Chains the superclass hash with URL, type and case sensitivity, the same fields equals
      // compares.
      return HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(), getUrl())
         , getType()), isCaseSensitive());
   }
}
