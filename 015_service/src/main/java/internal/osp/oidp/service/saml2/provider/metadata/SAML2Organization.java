/*
 * Reads an Organization element's three child lists from XML, or fills them through the add
 * methods, and writes them back as child elements, each carrying an xml:lang attribute. The
 * parsing constructor and the add methods both go through the same filter, so the lists hold only
 * defined values, each with a defined language. isEmpty is true only when all three lists are
 * empty. append, however, writes nothing unless every list has an entry, so a partly filled
 * organization is neither empty nor written.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.HasIsEmpty;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds one SAML metadata Organization element: its names, display names and URLs, each with a
 * language.
 */
public final class SAML2Organization extends XMLBase implements HasIsEmpty
{
   /** Language written for values added without one. */
   private static final String DEFAULT_LANG = "en";

   /**
    * Local names of the three child elements. Reading and writing both use them, so parsed and
    * written documents match.
    */
   private static final String NAME = "OrganizationName";
   private static final String DISPLAY_NAME = "OrganizationDisplayName";
   private static final String URL = "OrganizationURL";

   private static final XMLBaseFactory<SAML2Organization> FACTORY = new SAML2MDBaseFactory<SAML2Organization>("Organization")
   {
      @Override
      public SAML2Organization newInstance(Element element)
      {
         return new SAML2Organization(element);
      }
   };

   public static XMLBaseFactory<SAML2Organization> getFactory()
   {
      return (FACTORY);
   }

   /** Value to language, in document order. */
   private final Collection<Map.Entry<String, String>> m_names = new ArrayList<>();
   /**
    * These have the same entry shape as m_names: the key is the value and the entry value is its
    * language. Duplicate values are kept as separate entries.
    */
   private final Collection<Map.Entry<String, String>> m_displayNames = new ArrayList<>();
   private final Collection<Map.Entry<String, String>> m_urls = new ArrayList<>();

   public SAML2Organization()
   {
      super("Organization", SAML2MetadataConstants.SAML2_NS_MD);
   }

   private SAML2Organization(Element element)
   {
      super(element);
      // Each read collects every child with one local name. Children that are interleaved in the
      // source still land in the right list, grouped by kind.
      read(element, NAME, m_names);
      read(element, DISPLAY_NAME, m_displayNames);
      read(element, URL, m_urls);
   }

   private void read(Element element, String localName, Collection<Map.Entry<String, String>> values)
   {
      for (Element child : XMLUtil.getChildElementsNS(element, getNamespace(), localName))
      {
         // A child with undefined text is dropped. A child without xml:lang is stored with "en",
         // so an OrganizationName holding "Example" becomes the entry ("Example", "en").
         add(values, XMLUtil.getText(child), XMLUtil.getAttributeNS(child, XMLUtil.XML_NS, "lang"));
      }
   }

   /**
    * Undefined values are dropped; an undefined language becomes "en".
    */
   private static void add(Collection<Map.Entry<String, String>> values, String value, String lang)
   {
      if (StringUtil.isDefined(value))
      {
         values.add(new AbstractMap.SimpleImmutableEntry<>(value, StringUtil.isDefined(lang) ? lang : DEFAULT_LANG));
      }
   }

   public void addName(String name, String lang)
   {
      add(m_names, name, lang);
   }

   public void addDisplayName(String displayName, String lang)
   {
      add(m_displayNames, displayName, lang);
   }

   public void addUrl(String url, String lang)
   {
      add(m_urls, url, lang);
   }

   @Override
   public boolean isEmpty()
   {
      // With one name and no display names or URLs, this returns false, yet append still writes
      // nothing.
      return m_names.isEmpty() && m_displayNames.isEmpty() && m_urls.isEmpty();
   }

   /**
    * An organization missing any part is not written, since the schema requires each part.
    */
   @Override
   public Element append(Node parent)
   {
      // The check is null rather than an element; when the organization is skipped, nothing is
      // added to the parent.
      return m_names.isEmpty() || m_displayNames.isEmpty() || m_urls.isEmpty() ? null : super.append(parent);
   }

   private void write(Element element, String localName, Collection<Map.Entry<String, String>> values)
   {
      for (Map.Entry<String, String> value : values)
      {
         final Element child = XMLUtil.appendChildNS(element, getNamespace(), localName);
         // Every stored language is defined, because add replaces a missing one, so each written
         // child carries xml:lang.
         XMLUtil.setAttributeNS(child, XMLUtil.XML_NS, "lang", value.getValue());
         XMLUtil.setText(child, value.getKey());
      }
   }

   /**
    * Names come first, then display names, then URLs, as the metadata schema orders them.
    */
   @Override
   public Element createElement(Document doc)
   {
      final Element element = super.createElement(doc);
      write(element, NAME, m_names);
      write(element, DISPLAY_NAME, m_displayNames);
      write(element, URL, m_urls);
      return (element);
   }
}
