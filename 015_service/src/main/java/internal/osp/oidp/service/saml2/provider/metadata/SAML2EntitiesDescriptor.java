/*
 * Models an EntitiesDescriptor, which groups EntityDescriptor children. Parsing uses a factory
 * bound to a service and security properties and passes both on to the child EntityDescriptor
 * factory. validate reports an error when there are no children and then validates each child.
 * createElement appends the children in their stored order.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SAML2EntitiesDescriptor extends XMLBase
{
   /**
    * Builds a new factory on each call instead of sharing one, because each factory carries the
    * caller's service and security properties into newInstance.
    */
   public static XMLBaseFactory<SAML2EntitiesDescriptor> getFactory(NIDPAuthenticationService service, Properties securityProperties)
   {
      return (new SAML2MDBaseFactory<SAML2EntitiesDescriptor>("EntitiesDescriptor", service, securityProperties)
      {
         @Override
         public SAML2EntitiesDescriptor newInstance(Element element)
         {
            return (new SAML2EntitiesDescriptor(element, getService(), getSecurityProperties()));
         }
      });
   }

   private final NIDPAuthenticationService m_service;
   private final Collection<EntityDescriptor> m_entities = new ArrayList<>();

   /**
    * The built instance holds only the service; no security properties are passed to the base
    * class on this path.
    */
   public SAML2EntitiesDescriptor(NIDPAuthenticationService service)
   {
      super("EntitiesDescriptor", SAML2MetadataConstants.SAML2_NS_MD);
      m_service = service;
   }
   /**
    * m_service must be set before setDescriptors runs, since getService() supplies the service to
    * the child factory.
    */
   private SAML2EntitiesDescriptor(Element element, NIDPAuthenticationService service, Properties securityProperties)
   {
      super(element, securityProperties);
      m_service = service;
      setDescriptors(newCollection(element, EntityDescriptor.getFactory(getService(), securityProperties)));
   }

   protected NIDPAuthenticationService getService()
   {
      return (m_service);
   }
   public Collection<? extends EntityDescriptor> getDescriptors()
   {
      return (Collections.unmodifiableCollection(m_entities));
   }
   public void setDescriptors(Collection<? extends EntityDescriptor> values)
   {
      CollectionUtil.copy(m_entities, values);
   }

   @Override
   public void validate(ValidationMessages messages)
   {
      try (ValidationMessages ctx = messages.pushContext(this))
      {
         super.validate(ctx);
         // The missing-children error does not stop validation; the per-child pass that follows
         // simply finds nothing.
         if (getDescriptors().isEmpty())
         {
            ctx.addError("Must have at least one child EntityDescriptor element.");
         }
         validate(ctx, getDescriptors());
      }
   }

   @Override
   public Element createElement(Document doc)
   {
      final Element element = super.createElement(doc);
      append(element, getDescriptors());
      return (element);
   }
}
