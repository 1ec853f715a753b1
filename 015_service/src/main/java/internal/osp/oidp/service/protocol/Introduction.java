package internal.osp.oidp.service.protocol;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.protocol.provider.Entity;
import internal.osp.oidp.service.protocol.provider.MeServiceProvider;
import internal.osp.oidp.service.protocol.provider.TrustedIdentityProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A collection of identifiers representing the SPs or IdPs 
 * that are shared with the IdP protocol.
 *
 */

public class Introduction
{
	/**
	 * Starts as an immutable empty list, so next() and getCount() work before set() is called.
	 */
	private Collection<IDPAuthenticationCard> m_Cards = Collections.<IDPAuthenticationCard>emptyList();
	private int m_NextIndex = 0;
	private boolean m_Sent = false;

	/**
	 * Gets the number of IdPs in this introduction.
	 * @return the number of IdPs
	 */
	public int getCount()
	{
		return m_Cards.size();
	}

	/**
	 * Records that this introduction has been sent.
	 */
	public void sent()
	{
		m_Sent = true;
	}

	/**
	 * Determines if this introduction
	 * has already been sent.
	 * 
	 * @return true if the introduction has been sent already
	 */
	public boolean hasBeenSent()
	{
		return m_Sent;
	}

	/**
	 * Gets ready to step through the IdPs in this introduction again.
	 */
	public void reset()
	{
		m_NextIndex = 0;
	}

	/**
	 * Sets this introduction 
	 * from the tokens in the cookie,
	 * and/or auto-introductions for a given SP origin.
	 * 
	 * @param cookie the cookie contents 
	 * @param cards 
	 * 	 the authentication cards potentially available to show,
	 * 	 derived from a card manager  
	 * @param master the service provider used for getting introducer IDs from cookie tokens 
	 */
	public void set(
		String cookie, //
		Collection<? extends AuthenticationCard> cards, //
		MeServiceProvider master)
	{

		Collection<IDPAuthenticationCard> newCards = new ArrayList<IDPAuthenticationCard>();
		
		//
		// Decode the cookie value (if any) to get the IdPs to use, in reverse order,
		// and place them on the card list.
		//
		
		if ( cookie != null )
		{
			// Get entity id's from the (possibly URL-encoded) cookie (in reverse order)

			try
			{
				// Decodes the whole value only when it holds a percent sign; if decoding fails,
				// the original text is kept and tokens are split from it unchanged.
				if (cookie.indexOf("%") != -1)
				{
					cookie = URLUtil.urlDecode( cookie );
				}
			}
			catch (Exception e) { }

			List<String> tokens = new ArrayList<String>();
			// Tokens are separated by single spaces; a failure on one token, including a null
			// lookup result, skips only that token.
			StringTokenizer st = new StringTokenizer(cookie," ");
			while ( st.hasMoreTokens() )
			{
				try
				{
					String tok = st.nextToken();
					if (tok.indexOf("%") != -1)
					{
						tok = URLUtil.urlDecode( tok );
					}

					//
					// Use the entity id from the token if it's on our list of trusted providers
					//
					
					Entity prov = 
						master.getTrustedProviderFromIntroToken(tok);
					// Only identity providers are kept; any other entity found for a token is
					// dropped.
					if (prov != null && 
						prov instanceof TrustedIdentityProvider)
						tokens.add(prov.getProviderID());
				}
				catch (Exception ex) {}
			}

			// Add cards, ordered by the tokens
			
			for (int i = tokens.size()-1; i >= 0; i--)
			{
				String id = tokens.get(i);
				// Every matching IDP card is added, so one provider ID with several cards adds all
				// of them, and a token repeated in the cookie adds its cards again.
				for( AuthenticationCard generic : cards )
				{
					if (!(generic instanceof IDPAuthenticationCard))
						continue;
	
					IDPAuthenticationCard card = (IDPAuthenticationCard)generic;
					if (card.getProviderID().equals(id))
					{
						newCards.add(card);
					}
				}
			}
		}
			
		//
		// Add any remaining card (if set for auto-intro),
		// removing any duplicates of the entity,
		// or an identical (or null) affiliation id.
		//

		for( AuthenticationCard iter : cards )
		{
			if (!(iter instanceof IDPAuthenticationCard))
				continue;

			IDPAuthenticationCard card = (IDPAuthenticationCard)iter;
			boolean add = true;

			// Cards not flagged for auto-introduction are added only when a cookie token named
			// them.
			if (!card.getAutoIntro())
			{
				add = false;
			}
			else
			{
				String affiliationID = null;
				if (card.isAffiliation())
				{
					affiliationID = card.getAffiliationID();
				}

				// A card is skipped when a card already listed has the same provider and both have
				// no affiliation, or both have the same affiliation. A card that is not an
				// affiliation is compared as having no affiliation.
				for( IDPAuthenticationCard card1 : newCards )
				{
					if (card1.getProviderID().equals(card.getProviderID()))
					{
						String affiliationID1 = card1.getAffiliationID();
						if (affiliationID1 == null && affiliationID == null)
						{
							add = false;
							continue;
						}
						if (affiliationID1 != null &&
							affiliationID != null &&
							affiliationID.equals(affiliationID1))
						{
							add = false;
						}
					}
				}
			}

			if (add)
				newCards.add(card);
		}

		// Replaces the list and rewinds the cursor; the sent flag is left unchanged.
		m_Cards = newCards;
		m_NextIndex = 0;
	}

	/**
	 * Gets the next card in an ordered list.
	 * If an introduction is not cached, or the end of the card list was reached,
	 * a null result is returned.
	 * 
	 * @return the card, or null if no more cards left
	 */
	public IDPAuthenticationCard next()
	{
		// Returns null once every card has been handed out; call reset() to start over.
		if ( m_NextIndex >= m_Cards.size() )
			return null;

		int i = ( m_NextIndex ++ );

		// Collections have no index, so each call walks from the start to position i; stepping
		// through n cards costs O(n squared).
		Iterator<IDPAuthenticationCard> iter = m_Cards.iterator();
		while( i -- > 0 && iter.hasNext() )
			iter.next();
		
		return iter.hasNext() ? iter.next() : null;
	}

	/**
	 * Determines if a given IdP, specified by its provider id, can be shown.
	 * 
	 * @param providerID the IdP provider id
	 * @return true if this IdP is included in the results
	 */

	public boolean isIntroducable( String providerID )
	{
		return CollectionUtil.findById( providerID, m_Cards ) != null;
	}

}
