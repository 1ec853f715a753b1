package internal.osp.oidp.service.ui;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.uri.UriConstructorFactoryImpl;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthenticationManager;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.LocalAuthenticationCard;
import internal.osp.oidp.service.message.NIDPCreateAcctMessage;
import internal.osp.oidp.service.message.NIDPLogoutMessage;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

/**
 *  Content handler.
 */
public class ContentHandler extends UIHandler
{
   /**
    *  Name of card HTML parameter.
    */
   public static final String CARD_PARM = "acAuthCardId";

   /**
    * Name of option HTML parameter.
    */
   public static final String OPT_PARM = "option";

   /**
    *  Construct a ContentHandler.
    *
    *  @param request     The HTTPServletRequest
    *  @param response    The HTTPServletResponse
    */
   public ContentHandler( HttpServletRequest request, HttpServletResponse response )
   {
      this(request, response, true);
   }


   /**
    *  Construct a ContentHandler.
    *  
    *  @param request     The HTTPServletRequest.
    *  @param response    The HTTPServletResponse.
    *  @param touchSession Whether the session should be touched; passed on to the UIHandler constructor.
    * 
    */
   public ContentHandler( HttpServletRequest request, HttpServletResponse response, boolean touchSession )
   {
      super(request, response, touchSession);
   }


   /**
    * Get the CardData instance, allocating it on first use.
    * 
    * @return A CardData instance.
    */
   protected CardData getCardData()
   {
      return m_cardData.get();
   }
   

   /**
    * Built once per handler on first use, so the card list, current card and content URL stay
    * fixed for the rest of the request even if the message or request parameters change later.
    */
   private final LazyAllocator<CardData> m_cardData = new LazyAllocator<CardData>(
         new LazyAllocator.HasAllocate<CardData>() {

      @Override
      public CardData allocate() {
         boolean hasProviderCard = false;

         // Starts from the interface base URL plus "app/login"; a proxied request replaces this
         // whole base with its SSO URL before any card path or option is added.
         UriConstructor uriConstructor = OSPRequestContext.getThreadLocal()
            .getRequestInterfaceBaseUrl(1595);
         uriConstructor.appendPathComponent("app").appendPathComponent("login");
         
         Collection<? extends AuthenticationCard> cards = Collections.emptyList();
         // Without an authentication response, cards come from the tenant's full card set and
         // hasProviderCard may become true; with one, only local cards are offered and
         // hasProviderCard stays false.
         if (getAuthnResponse() == null)
         {
            if (getProxiedRequest() != null)
            {
               uriConstructor = getProxiedRequest().getMeDescriptor().getSSO();
            }

            // With no tenant the card list stays empty, so no current card is looked up and the
            // URL carries only the option parameter.
            if (OSPRequestContext.getThreadLocal().tenantExists())
            {
               cards = getService().getAuthenticationManager().getCards(null, Collections.emptyList(),
                  Collections.emptyList(), getProxiedRequest(), false, LogMessageBuilder.NULL_INSTANCE, 0);
            }

            for (AuthenticationCard card : cards)
            {
               if (!(card instanceof LocalAuthenticationCard))
               {
                  hasProviderCard = true;
                  break;
               }
            }
         }
         else
         {
            cards = getService().getAuthenticationManager().getLocalCards(true);
         }

         AuthenticationCard currentCard = null;
         // A pending message suppresses card selection, so the content URL then has no card path
         // component.
         if (getMessage() == null && !CollectionUtil.isEmpty(cards))
         {
            currentCard = findCurrentCard(getRequest().getParameter(CARD_PARM), cards);
         }

         if (currentCard != null)
         {
            uriConstructor.appendPathComponent(currentCard.getIdWithGenerate());
         }

         addOptionParm(uriConstructor, "credential");

         // The URL is frozen to a string here; each getContentUrl call gets a fresh constructor
         // from this factory, so appending the session ID never alters the stored base.
         return new CardData(Collections.unmodifiableCollection(cards), hasProviderCard, currentCard,
            new UriConstructorFactoryImpl(uriConstructor.toString()));
      }

   });
   
   
   /**
    * Return a card in a collection with a given ID, or null if no match.
    * 
    * @param id The ID value to search for.
    * @param cards The collection of AuthenticationCard objects.
    * 
    * @return An AuthenticationCard object with an ID matching the input.
    */
   private static AuthenticationCard getCardByID( Collection<? extends AuthenticationCard> cards, String id )
   {
      for (AuthenticationCard card : cards)
      {
         // Compares card.getIdWithGenerate() against id, so a null id never matches and the method
         // returns null.
         if (card.getIdWithGenerate().equals(id))
         {
            return card;
         }
      }
      return null;
   }


   /**
    * Find the current card based on string request parameter or contract defaults.
    * 
    * @param currentCardId The card ID string from the CARD_PARM HTML parameter, if any.
    * @param cards A collection of basic cards.
    * 
    * @return The current AuthenticationCard instance, or null if none found.
    */
   private AuthenticationCard findCurrentCard( String currentCardId, Collection<? extends AuthenticationCard> cards )
   {
      AuthenticationCard currentCard = null;

      AuthenticationManager authenticationManager = getService().getAuthenticationManager();

      // The requested ID is tried first among the given cards, then among all local cards, so a
      // local card can be selected even when it is absent from the displayed list.
      if (StringUtil.isDefined(currentCardId))
      {
         currentCard = getCardByID(cards, currentCardId);
         if (currentCard == null)
         {
            Collection<? extends AuthenticationCard> localCards = authenticationManager.getLocalCards(false);
            currentCard = getCardByID(localCards, currentCardId);
         }
      }

      // No card found; try default contract.
      if (currentCard == null && (!isAuthenticated() || getProxiedRequest() != null))
      {
         AuthenticationContract defaultContract = null;
         if (getProxiedRequest() == null)
         {
            defaultContract = authenticationManager.getDefaultContract(getAuthnResponse() == null);
         }
         else
         {
            // Any failure while reading the contract from a proxied request is swallowed and
            // leaves no default card.
            try
            {
               defaultContract = authenticationManager.getContractFromRequest(getRequest(), getSession(), getProxiedRequest(), null);
            }
            catch (Exception e)
            {
               // Just ignore, defaultContract stays null.
            }
         }

         if (defaultContract != null && defaultContract.getCard() != null)
         {
            currentCard = defaultContract.getCard();
         }
      }

      return currentCard;      
   }
   
   
   /**
    *  Get all cards for the tenant, based on SSO scope.
    *  
    *  @return The cards.
    */
   protected Collection<? extends AuthenticationCard> getCards()
   {
      return getCardData().getCards();
   }

   
   /**
    * Return true if there is a message to display.
    */
   public boolean isDisplayMessage()
   {
      return getMessage() != null;
   }


   /**
    * Return true if the user is logging out of the session.
    */
   public boolean isLogoutMessage()
   {
      return getMessage() instanceof NIDPLogoutMessage;
   }

   
   /**
    * Return true if this operation is meant to create a new account.
    */
   public boolean isCreateAccountMessage()
   {
      return getMessage() instanceof NIDPCreateAcctMessage;
   }

   
   /**
    *  Get the content URL.
    *  
    *  @return The content URL.
    */
   public String getContentUrl()
   {
      // A new constructor each call keeps the session ID from piling up in the shared factory's
      // base URL.
      UriConstructor uriConstructor = getCardData().getUriConstructorFactory().newInstance();
      if (getSessionData() != null)
      {
         getSessionData().appendIDToUrl(uriConstructor);
      }
      return uriConstructor.toString();
   }

   
   /**
    * Append the card ID to a URL.
    * 
    * @param url The URL to modify.
    * @param cardID The card ID to append.
    * 
    * @return A new URL string with "acAuthCardId=cardID" appended.
    */
   public String addCardParm(String url, String cardID)
   {
      if (StringUtil.isDefined(cardID))
      {
         url = URLUtil.appendParmToURL(url, CARD_PARM, cardID);
      }
      return url;
   }
   
   
   /**
    * Append the current card ID and the SID to a URL.
    * 
    * @param url The URL to modify.
    * 
    * @return A new URL string with "acAuthCardId=cardID" (if there is a current card) and "sid" appended.
    */
   public String addCardParm(String url)
   {
      // The sid parameter is always appended; the card parameter goes before it only when there is
      // a current card with an ID.
      AuthenticationCard currentCard = getCardData().getCurrentCard();
      String cardID = (currentCard == null ? null : currentCard.getIdWithGenerate());
      if (cardID == null)
      {
         url = URLUtil.appendParmToURL(url,"sid",getSID());
      }
      else
      {
         url = URLUtil.appendParmToURL(url,CARD_PARM,cardID);
         url = URLUtil.appendParmToURL(url,"sid",getSID());
      }
      return url;
   }
   
   
   /**
    * Append "option=value" to a URL.
    * 
    * @param uriConstructor The URL to modify.
    * @param optionValue The value to use.
    * 
    * @return The UriConstructor instance.
    */
   public UriConstructor addOptionParm( UriConstructor uriConstructor, String optionValue )
   {
      // setQueryItem replaces any existing option value instead of adding a second one.
      return uriConstructor.setQueryItem(OPT_PARM, new String[]{optionValue});
   }

   
   /**
    * Returns true if there is a card of a type other than LocalAuthenticationCard.
    * 
    * @return True if another card type is defined.
    */
   public boolean hasProviderCard()
   {
      return getCardData().hasProviderCard();
   }
   

   /**
    *  Get the count of displayable cards.
    *  
    *  @return The count of displayable cards.
    */
   public int getCardCount()
   {
      return getCards().size();
   }


   /**
    *  Get the indexed card.
    *  
    *  @param index The index of the card to get.
    *  
    *  @return The indexed card.
    */
   public AuthenticationCard getCard( int index )
   {
      // Index order follows the collection's iteration order; the cast relies on every element
      // being an AuthenticationCard.
      return (AuthenticationCard)CollectionUtil.getNth(index, getCards());
   }
   

   /**
    * Return the current AuthenticationCard.
    * 
    * @return An AuthenticationCard instance, or null if none matches.
    */
   public AuthenticationCard getCurrentCard()
   {
      return getCardData().getCurrentCard();
   }
   

   /**
    * Return true if the contract of the current local card has an executable that
    * defines its own main JSP.
    */
   public boolean contractDefinesMainJSP()
   {
      // Only a LocalAuthenticationCard carries a contract here, so any other card type, or no
      // card, yields false.
      LocalAuthenticationCard localCard = null;

      AuthenticationCard currentCard = getCurrentCard();
      if (currentCard instanceof LocalAuthenticationCard)
      {
         localCard = (LocalAuthenticationCard)currentCard;
      }

      AuthenticationContract contract = (localCard == null) ? null : localCard.getContract();

      if (contract == null)
      {
         return false;
      }

      boolean hasMainJSPProperties = false;
      
      int count = contract.getExecutableCount();
      for (int i = 0; i < count; ++i)
      {
         if (hasMainJSPProperties(contract.getExecutable(i).getProperties()))
         {
            hasMainJSPProperties = true;
            break;
         }
      }
      return hasMainJSPProperties;
   }


   /**
    * Return true if the session is authenticated.
    */
   public boolean isAuthenticatedSession()
   {
      return isAuthenticated();
   }
   
   
   /**
    * If the properties contain both JSP and MainJSP, return true.
    * 
    * @param props A Properties object to check, or null.
    * 
    * @return True if both JSP and MainJSP properties are defined.
    */
   private boolean hasMainJSPProperties( Properties props )
   {
      if (props == null)
         return false;
      // Both JSP and MainJSP must be present; either alone does not count.
      return (props.getProperty("JSP") != null && props.getProperty("MainJSP") != null);
   }
   

   /**
    * Helper class bundling the various components needed for operation of the
    * ContentHandler.  This object is constructed on-demand to maintain lazy
    * initialization of these values.
    */
   private static class CardData
   {
      private final Collection<? extends AuthenticationCard> m_cards;
      private final boolean m_hasProviderCard;
      private final AuthenticationCard m_currentCard;
      private final UriConstructorFactory m_uriConstructorFactory;
      
      
      private CardData( Collection<? extends AuthenticationCard> cards, boolean hasProviderCard, 
            AuthenticationCard currentCard, UriConstructorFactory uriConstructorFactory )
      {
         m_cards = cards;
         m_hasProviderCard = hasProviderCard;
         m_currentCard = currentCard;
         m_uriConstructorFactory = uriConstructorFactory;
      }
      
      
      public AuthenticationCard getCurrentCard()
      {
         return m_currentCard;
      }

      public UriConstructorFactory getUriConstructorFactory()
      {
         return m_uriConstructorFactory;
      }

      public Collection<? extends AuthenticationCard> getCards()
      {
         return m_cards;
      }

      public boolean hasProviderCard()
      {
         return m_hasProviderCard;
      }

   }
   
   
}
