/*
 * Implements an authentication method that offers the user a choice of IDP cards. When retry is
 * still allowed and exactly one IDP card is available, it sends the request to that provider
 * directly and skips the selection page.
 */
package internal.osp.oidp.service.protocol.authentication.classes;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.oidp.configuration.auth.idp.CFGIDPSelection;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

public class IDPSelectionClass extends CardBasedClass<CFGIDPSelection,IDPSelectionClassContext>
{
    public IDPSelectionClass(CFGIDPSelection cfgItem, NIDPAuthenticationService service, Properties sourceParams,
            Collection<? extends AuthenticationSourceReference> authentSources) {
        super(cfgItem, service, sourceParams, authentSources);
    }


    @Override
    protected IDPSelectionClassContext createClassContext(AuthClassContext authClassContext)
    {
        return new IDPSelectionClassContext(authClassContext);
    }


    @Override
    public AuthState authenticate(IDPSelectionClassContext authClassContext)
    {
        try
        {
            // A cancel or any execution after the first turns retry off, so later passes always
            // show the page.
            if (authClassContext.getRequest().getParameter("Cancel.ux") != null)
            {
                authClassContext.setRetry(false);
            }

            if (!authClassContext.isFirstExecution())
            {
                authClassContext.setRetry(false);
            }

            Collection<AuthenticationCard>           selectionCards = Collections.emptyList();
            // Filters a copy, so the collection returned by getCards is left untouched; cards that
            // are not IDP cards are removed.
            Collection<? extends AuthenticationCard> cards = getCards(authClassContext, false);
            if (!CollectionUtil.isEmpty(cards))
            {
                selectionCards = new ArrayList<>(cards);
                Iterator<AuthenticationCard>     itCards = selectionCards.iterator();
                while (itCards.hasNext())
                {
                    if (!(itCards.next() instanceof IDPAuthenticationCard))
                    {
                        itCards.remove();
                    }
                }
            }

            // With retry allowed and exactly one IDP card, send the request straight to that IDP
            if(authClassContext.isRetry() && selectionCards.size() ==1 ){
                AuthenticationCard anyCard = selectionCards.iterator().next();
                // If the card reports that no request was sent, the method falls back to showing
                // the page.
                if (anyCard instanceof IDPAuthenticationCard && ((IDPAuthenticationCard)anyCard).sendRequestToIDP(authClassContext.getSession(), authClassContext.getSessionData(), authClassContext.getContract()))
                {
                    authClassContext.setRetry(false);
                    return AuthState.HANDLED_REQUEST;
                }
            }

            // Trigger the presentation of the HTML form.
            return AuthState.SHOW_PAGE;
        }
        catch (Exception e)
        {
            // Any exception ends this method as not authenticated, and nothing is logged.
            return AuthState.NOT_AUTHENTICATED;
        }
    }
}
