/*
 * Base type for SAMLP queries about a single subject; it holds the authentication service and one
 * SAMLSubject. Read from XML, the subject is parsed from the element's children; built by name and
 * namespace, it stays unset until setSubject is called. validate, createElement and buildString
 * each run the superclass step first and then handle the subject, so the subject follows the base
 * content.
 */
package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.saml.core.assertion.SAMLSubject;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a SAMLP SubjectQuery element.
 */
public abstract class SAMLPSubjectQuery extends XMLBase
{
   private final NIDPAuthenticationService m_service;
   /**
    * Null after the name-and-namespace constructor until setSubject is called.
    */
   private SAMLSubject m_Subject; // required

   /**
    * Reads a SubjectQuery from XML.
    *
    * @param element the SubjectQuery element.
    */
   protected SAMLPSubjectQuery(final Element element, final NIDPAuthenticationService service, final Properties securityProps)
   {
      super(element, securityProps);
      m_service = service;
      // The subject is parsed from the element only after the service field is set.
      setSubject(newInstance(element, SAMLSubject.getFactory()));
   }

   protected SAMLPSubjectQuery(final String localName, final Namespace ns, final NIDPAuthenticationService service, final Properties securityProps)
   {
      super(localName, ns, securityProps);
      m_service = service;
   }

   protected NIDPAuthenticationService getService()
   {
      return m_service;
   }

   /**
    * Returns the associated Subject.
    *
    * @return the Subject element.
    */
   public SAMLSubject getSubject()
   {
      return m_Subject;
   }

   public void setSubject(SAMLSubject subject)
   {
      m_Subject = subject;
   }

   @Override
   public void validate(final ValidationMessages messages)
   {
      try (final ValidationMessages nested = messages.pushContext(this))
      {
         super.validate(nested);

         // The subject is checked inside this query's nested context, so its messages are grouped
         // under the query.
         validate(nested, getSubject());
      }
   }

   @Override
   public Element createElement(final Document doc)
   {
      final Element element = super.createElement(doc);

      // The subject is appended after the base content that super.createElement wrote.
      append(element, getSubject());

      return element;
   }

   @Override
   public StringBuilder buildString(final StringBuilder output, final int level)
   {
      final StringBuilder builder = super.buildString(output, level);
      // The subject is rendered one level deeper than the query's own fields.
      final int nextLevel = level + 1;

      // Subject
      StringUtil.toString(builder, getSubject(), nextLevel);

      return builder;
   }
}
