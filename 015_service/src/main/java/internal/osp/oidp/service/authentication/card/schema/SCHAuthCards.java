package internal.osp.oidp.service.authentication.card.schema;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlIdCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Element;

/**
 * Schema XML object for a collection of {@link SCHAuthCard} objects,
 * modeled as a {@link ConfigXmlIdCollection}. Uses {@link #getAuthCards()}
 * as the "accessor" to the collection.
 */
public class SCHAuthCards extends ConfigXmlIdCollection<SCHAuthCard>
{
   public static final long serialVersionUID = 5252009001L;

   private static final String AUTHENTICATIONCARDS_ELEMENT = "AuthenticationCards";
   private static final String VERSION_ATTRIBUTE = "version";

   
   /**
    * @return An XML object factory for this class
    */
   public static XMLBaseFactory<SCHAuthCards> getFactory()
   {
      // Elements are matched by the CFGO namespace and the AuthenticationCards element name, the
      // same pair the programmatic constructors use when writing.
      return new XMLBaseFactoryImpl<SCHAuthCards>(CFGOConstants.CFGO_NS, AUTHENTICATIONCARDS_ELEMENT)
      {
         public SCHAuthCards newInstance(Element source)
         {
            return new SCHAuthCards(source);
         }
      };
   }

   /**
    * @return The attribute name used for version
    */
   public static String getVersionAttrName()
   {
      return VERSION_ATTRIBUTE;
   }

   /** The version number of this auth cards collection */
   private final int m_version;


   /**
    * Default empty constructor for a collection of Authentication Card objects.
    */
   public SCHAuthCards()
   {
      // The cast picks the Collection constructor over the Element one, which a bare null would
      // make ambiguous; a null collection starts the set empty at version 1.
      this((Collection<? extends SCHAuthCard>) null);
   }

   /**
    * Constructor that takes in a Collection of Authentication Card objects
    *
    * @param authCards A Collection of {@link SCHAuthCard} to add to this auth cards collection object
    */
   public SCHAuthCards(Collection<? extends SCHAuthCard> authCards)
   {
      super(authCards, AUTHENTICATIONCARDS_ELEMENT, CFGOConstants.CFGO_NS);
      m_version = 1;
   }


   public SCHAuthCards(SCHAuthCards original, int targetVersion)
   {
      // The new collection is filled from the original's cards, so later changes to either
      // collection's membership do not show in the other; only the version differs from the
      // original.
      super(original.getAuthCards(), AUTHENTICATIONCARDS_ELEMENT, CFGOConstants.CFGO_NS);
      m_version = targetVersion;
   }

   /**
    * Construct schema object from XML element
    * @param source  XML element
    */
   @SuppressWarnings("unchecked")
   protected SCHAuthCards(Element source)
   {
      super(source);
      // A missing version attribute reads as 1, the same version the programmatic constructors
      // give, so older XML without the attribute loads as version 1.
      m_version = XMLUtil.getIntegerAttributeNS(source, Namespace.NULL, VERSION_ATTRIBUTE, 1);
   }


   @Override
   protected XMLBaseFactory<SCHAuthCard> getItemFactory()
   {
      return SCHAuthCard.getFactory();
   }


   /**
    * @return the version of this auth cards collection
    */
   public int getVersion()
   {
      return m_version;
   }


   /**
    * @return The Collection of {@link SCHAuthCard} for this instance of auth cards
    */
   public Collection<? extends SCHAuthCard> getAuthCards()
   {
      return getValues();
   }

   /**
    * Adds or replaces the collection of {@link SCHAuthCard} to this instance of auth cards
    *
    * @param authCards The collection of {@link SCHAuthCard} to set for this instance of auth cards
    */
   public void setAuthCards(Collection<? extends SCHAuthCard> authCards)
   {
      setValues(authCards);
   }

   /**
    * Adds the authentication card to this container of authentication cards
    *
    * @param authCard the authentication card to add
    */
   public void addAuthCard(SCHAuthCard authCard)
   {
      addValue(authCard);
   }


   /**
    * Trims every authentication card in this collection to the given qualified locale.
    *
    * @param qualifiedLocale The qualified locale to trim all the card collections to.
    */
   public void trimToLocale(String qualifiedLocale)
   {
      // Each card is changed in place; the set of cards itself is not altered.
      for (SCHAuthCard schAuthCard : getAuthCards())
      {
         schAuthCard.trimToLocale(qualifiedLocale);
      }
   }


   /**
    * Create new empty collection for content.  This collection is used to hold
    * the collection of Authentication Cards.
    *
    * @return new empty collection for content
    */
   @Override
   protected Collection<SCHAuthCard> newCollection()
   {
      // A HashSet drops cards that compare equal and keeps no order, so insertion order is not
      // preserved when the cards are written back out.
      return new HashSet<SCHAuthCard>();
   }

   @Override
   protected void createJson(JSONHandler json) throws IOException
   {
      super.createJson(json);
      // The version is written after the inherited content so the JSON carries it alongside the
      // cards under the same name as the XML attribute.
      JSONUtils.value(json, VERSION_ATTRIBUTE, getVersion());
   }
}
