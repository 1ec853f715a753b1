/*
 * Configuration object for an event contract that adds a chain-choice mode, an offline switch, a
 * step-up flag and a list of display links to the event settings inherited from CFGNaafEventBase.
 * Instances come from the public constructor with defaults, from the copy constructor, or from the
 * private Element constructor reached through the static factory. The Element constructor reads
 * each attribute with the same default constant that createElement later passes when writing it
 * back, so reading and writing stay paired. buildString and getValidationItems each call the base
 * class first and then add this class's three settings and its links.
 */
package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLink;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLinkBase;
import internal.osp.oidp.configuration.xml.schema.CFGSignInHelp;
import internal.osp.oidp.configuration.xml.schema.HasDisplayLinks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGNaafEvent extends CFGNaafEventBase implements HasDisplayLinks
{
   /**
    * Starts with the field defaults (chain choice FALSE, offline and step-up false) and an empty
    * link list, under the fixed NaafEvent tag.
    */
   public CFGNaafEvent(String name, String displayName, String eventName, Collection<? extends CFGRepository> repositories)
   {
      super(name, displayName, eventName, repositories, TAG_NAME);
   }


   /**
    * Copies the three settings and adds the result of duplicate() for each link instead of the
    * original instance.
    */
   public CFGNaafEvent(CFGNaafEvent oldObject)
   {
      super(oldObject);

      setAllowChainChoice(oldObject.getAllowChainChoice());
      setDisableOffline(oldObject.isDisableOffline());
      setAskServerAboutStepUp(oldObject.isAskServerAboutStepUp());
      for (CFGDisplayLinkBase displayLink : oldObject.getDisplayLinks())
      {
         addDisplayLink(displayLink.duplicate());
      }
   }


   /** Java class used to execute contracts of this type at runtime */
   public String getJavaClass()
   {
      return IMPLEMENTATION_CLASS;
   }


   /** Name of header or property that contains event name at runtime */
   @Override
   public String getEventParameterName()
   {
      return PARAMETER_EVENT_NAME;
   }


   /** Name of header or property that contains chain name at runtime */
   @Override
   public String getChainParameterName()
   {
      return PARAMETER_CHAIN_NAME;
   }


   /** Name of property that specifies whether chain name may be client-specified at runtime. */
   public String getAllowChainChoiceParameter()
   {
      return PARAMETER_ALLOW_CHAIN_CHOICE;
   }


   public boolean isDisableOffline()
   {
      return m_disableOffline;
   }


   public AllowChainChoice getAllowChainChoice()
   {
      return m_allowChainChoice;
   }


   public void setAllowChainChoice(AllowChainChoice allowChainChoice)
   {
      m_allowChainChoice = allowChainChoice;
   }


   public void setDisableOffline(boolean disableOffline)
   {
      m_disableOffline = disableOffline;
   }


   public boolean isAskServerAboutStepUp()
   {
      return m_askServerAboutStepUp;
   }


   public void setAskServerAboutStepUp(boolean askServerAboutStepUp)
   {
      m_askServerAboutStepUp = askServerAboutStepUp;
   }


   /**
    * Get the links.
    */
   public Collection<? extends CFGDisplayLinkBase> getDisplayLinks()
   {
      // Read-only view of the owned list, so callers must change links through the add, remove and
      // replace methods.
      return Collections.unmodifiableCollection(m_displayLinks);
   }


   /**
    * Set the links.
    */
   public void setDisplayLinks(Collection<? extends CFGDisplayLinkBase> displayLinks)
   {
      // The list field is final, so this fills the existing list through CollectionUtil.copy and
      // never swaps the instance.
      CollectionUtil.copy(m_displayLinks, displayLinks);
   }


   /**
    * Add a link.
    */
   public void addDisplayLink(CFGDisplayLinkBase displayLink)
   {
      m_displayLinks.add(displayLink);
   }


   /**
    * Remove a link.
    */
   public CFGDisplayLinkBase removeDisplayLink(String link)
   {
      // Scans the whole list, removing every link whose URL matches, not just the first; returns
      // the last one removed, or null when none matched.
      CFGDisplayLinkBase removed = null;
      Iterator<CFGDisplayLinkBase> iter = m_displayLinks.iterator();
      while (iter.hasNext())
      {
         CFGDisplayLinkBase item = iter.next();
         if (StringUtil.areReferencesEqual(item.getUrl(), link))
         {
            removed = item;
            iter.remove();
         }
      }
      return removed;
   }


   /**
    * Remove a link.
    */
   public CFGDisplayLinkBase removeDisplayLink(CFGDisplayLinkBase link)
   {
      // Same full scan as the URL overload but matches with equals, so several equal entries are
      // all removed and the last is returned.
      CFGDisplayLinkBase removed = null;
      Iterator<CFGDisplayLinkBase> iter = m_displayLinks.iterator();
      while (iter.hasNext())
      {
         CFGDisplayLinkBase item = iter.next();
         if (item.equals(link))
         {
            removed = item;
            iter.remove();
         }
      }
      return removed;
   }


   /* See HasDisplayLinks */
   public CFGDisplayLinkBase replaceDisplayLink(CFGDisplayLinkBase displayLink)
   {
      // Removal by URL happens before the add, so the new link ends up last; e.g. [A(u1), B(u2)]
      // replaced with C(u1) gives [B, C] and returns A.
      CFGDisplayLinkBase removed = removeDisplayLink(displayLink.getUrl());
      addDisplayLink(displayLink);
      return removed;
   }


   /**
    * Replace link
    */
   public CFGDisplayLinkBase replaceDisplayLink(CFGDisplayLinkBase previousLink, CFGDisplayLinkBase newLink)
   {
      // The new link is appended even when previousLink was not found, in which case null is
      // returned.
      CFGDisplayLinkBase removed = removeDisplayLink(previousLink);
      addDisplayLink(newLink);
      return removed;
   }


   /* Override Base Class */
   @Override
   public Element createElement(Document doc)
   {
      // The base class builds the element and writes its own attributes before this class adds its
      // settings.
      Element e = super.createElement(doc);

      // Each default passed here is the same constant the Element constructor uses when the
      // attribute is missing.
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_ALLOW_CHAIN_CHOICE, getAllowChainChoice(), ALLOW_CHAIN_CHOICE_DEFAULT);
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_DISABLE_OFFLINE, isDisableOffline(), DISABLE_OFFLINE_DEFAULT);
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_ASK_SERVER_ABOUT_STEP_UP, isAskServerAboutStepUp(), false);

      // Links are handed to the inherited append only after all attributes are set.
      append(e, getDisplayLinks());

      return e;
   }


   /* Override Base Class */
   @Override
   public StringBuilder buildString(StringBuilder builder, int indentCount)
   {
      StringBuilder buffer = super.buildString(builder, indentCount);

      StringUtil.toString(buffer, "Allow chain choice", getAllowChainChoice(), indentCount + 1);
      StringUtil.toString(buffer, "Disable offline", isDisableOffline(), indentCount + 1);
      StringUtil.toString(buffer, "Ask server about step up", isAskServerAboutStepUp(), indentCount + 1);

      StringUtil.toString(buffer, getDisplayLinks(), indentCount + 1);

      return buffer;
   }


   /* Override Base Class */
   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> collection)
   {
      // A null collection is passed through unchanged; otherwise this class's definitions are
      // added after those collected by the base class.
      collection = super.getValidationItems(collection);
      if (collection != null)
      {
         collection.addAll(VALIDATION_DEFINITIONS);
      }
      return collection;
   }


   /**
    * Values accepted for the allowChainChoice attribute, each mapped to its lower-case XML text.
    */
   public enum AllowChainChoice implements XMLEnum<AllowChainChoice>
   {
      TRUE("true"),
      FALSE("false"),
      DELAYED("delayed");

      private AllowChainChoice(String value)
      {
         m_xmlValue = value;
      }

      @Override
      public AllowChainChoice fromXml(String value)
      {
         // The receiver is the fallback: matching ignores case, and unknown or null text returns
         // this constant, e.g. FALSE.fromXml("maybe") gives FALSE while TRUE.fromXml("Delayed")
         // gives DELAYED.
         AllowChainChoice rv = this;
         for (AllowChainChoice v : AllowChainChoice.values())
         {
            if (v.toXml().equalsIgnoreCase(value))
            {
               rv = v;
               break;
            }
         }
         return rv;
      }


      public String toXml()
      {
         return m_xmlValue;
      }


      @Override
      public AllowChainChoice[] enumValues()
      {
         return AllowChainChoice.values();
      }


      private final String m_xmlValue;
   }


   /** Name of header or property that contains event name at runtime */
   public static final String PARAMETER_EVENT_NAME = "internal.osp.oidp.aa.event-name";


   /** Name of header or property that contains chain name at runtime */
   public static final String PARAMETER_CHAIN_NAME = "internal.osp.oidp.aa.chain-name";


   /** Name of property that specifies whether chain name may be client-specified at runtime. */
   public static final String PARAMETER_ALLOW_CHAIN_CHOICE = "internal.osp.oidp.aa.allow-chain-choice";


   /**
    * Field defaults use the same constants as XML reading, writing and the schema, so a new object
    * matches an element with no attributes.
    */
   private AllowChainChoice m_allowChainChoice = CFGNaafEvent.ALLOW_CHAIN_CHOICE_DEFAULT;
   private boolean m_disableOffline = DISABLE_OFFLINE_DEFAULT;
   private boolean m_askServerAboutStepUp = false;
   /**
    * Owned, mutable link list that every link method edits in place.
    */
   private final List<CFGDisplayLinkBase> m_displayLinks = new ArrayList<>();

   private static final String TAG_NAME = "NaafEvent";
   private static final String ATTR_ALLOW_CHAIN_CHOICE = "allowChainChoice";
   private static final String ATTR_DISABLE_OFFLINE = "disableOffline";
   private static final String ATTR_ASK_SERVER_ABOUT_STEP_UP = "askServerAboutStepUp";

   /**
    * Used as the fallback in the Element constructor, createElement and the schema definition.
    */
   private static final AllowChainChoice ALLOW_CHAIN_CHOICE_DEFAULT = AllowChainChoice.FALSE;
   private static final boolean DISABLE_OFFLINE_DEFAULT = false;
   private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.aa.auth.NaafEventAuth";


   public static XMLBaseFactory<CFGNaafEvent> getFactory()
   {
      return FACTORY;
   }


   /**
    * Only reached through FACTORY; any attribute missing from the element takes its default
    * constant.
    */
   private CFGNaafEvent(Element e)
   {
      super(e);

      setAllowChainChoice(XMLUtil.getEnumAttributeNS(e, Namespace.NULL, ATTR_ALLOW_CHAIN_CHOICE, ALLOW_CHAIN_CHOICE_DEFAULT));
      setDisableOffline(XMLUtil.getBooleanAttributeNS(e, Namespace.NULL, ATTR_DISABLE_OFFLINE, DISABLE_OFFLINE_DEFAULT));
      setAskServerAboutStepUp(XMLUtil.getBooleanAttributeNS(e, Namespace.NULL, ATTR_ASK_SERVER_ABOUT_STEP_UP, false));

      // Child elements are recognised only through the sign-in help and display link factories
      // passed here.
      setDisplayLinks(newCollection(e, new XMLBaseFactory<?>[]
         { CFGSignInHelp.getFactory(), CFGDisplayLink.getFactory() }));
   }

   /* Schema for CFGNaafEvent */
   private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection
      (
         new AttrDefEnum(ATTR_ALLOW_CHAIN_CHOICE, AllowChainChoice.TRUE).defaultValue(ALLOW_CHAIN_CHOICE_DEFAULT),
         new AttrDefBoolean(ATTR_DISABLE_OFFLINE).defaultValue(DISABLE_OFFLINE_DEFAULT),
         new AttrDefBoolean(ATTR_ASK_SERVER_ABOUT_STEP_UP).defaultValue(false),
         CFGDisplayLink.ELEMENT_DEF_ZERO_OR_MORE,
         CFGSignInHelp.ELEMENT_DEF_ZERO_OR_MORE
      );

   /**
    * Binds the NaafEvent tag in the CFGO namespace to the private Element constructor.
    */
   private static final XMLBaseFactory<CFGNaafEvent> FACTORY = new XMLBaseFactoryImpl<CFGNaafEvent>(CFGOConstants.CFGO_NS, TAG_NAME)
   {
      @Override
      public CFGNaafEvent newInstance(Element element)
      {
         return new CFGNaafEvent(element);
      }
   };
}
