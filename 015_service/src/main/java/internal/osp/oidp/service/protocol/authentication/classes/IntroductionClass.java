/*
 * Adds introduction handling to card-based authentication: when an identity provider can be found
 * through a discovery protocol, it either hands the user off to that provider or shows the user
 * the choices. The constructor builds one ProtocolIntroduction per qualifying discovery protocol.
 * Each authenticate call then works through a fixed order: it lets each protocol's discovery
 * profile handle the request, redirects to remove the session id from the URL after an
 * introduction, counts the available introductions, and finally either saves them on the session
 * for the UI or sends an intro request to the first card that accepts one.
 */
package internal.osp.oidp.service.protocol.authentication.classes;

import internal.atlaslite.jcce.uri.GenericURI;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.configuration.auth.idp.CFGIDPIntroduction;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.protocol.DiscoveryProtocol;
import internal.osp.oidp.service.protocol.Introduction;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.profile.ProviderDiscoveryProfile;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

public class IntroductionClass extends CardBasedClass<CFGIDPIntroduction, IntroductionClassContext>
  {
  /**
   * Filled only in the constructor and never changed afterwards, so the same Introduction objects,
   * and whatever they record, are shared by every authenticate call on this instance.
   */
  private final Collection<ProtocolIntroduction> m_protocolIntros;

  public IntroductionClass(CFGIDPIntroduction config, NIDPAuthenticationService service, Properties props, Collection<? extends AuthenticationSourceReference> sourceReferences)
    {
    super(config, service, props, sourceReferences);
    m_protocolIntros = new ArrayList<ProtocolIntroduction>();

    for (final ProtocolDescriptor descriptor : getService().getDescriptors())
      {
      // Discovery descriptors are also cast to TrustedProviderProtocol so that their primary
      // provider can be read.
      if (descriptor instanceof DiscoveryProtocol)
        {
        final MeProvider meProvider = ((TrustedProviderProtocol) descriptor).getPrimaryMeSP();
        // A protocol with no primary provider, or with no trusted entities, gets no entry, so if
        // none qualifies, authenticate always returns NOT_AUTHENTICATED at once.
        if (meProvider != null && meProvider.getTrustedEntityCount() != 0)
          {
          m_protocolIntros.add(new ProtocolIntroduction(new Introduction(), (DiscoveryProtocol) descriptor));
          }
        }
      }
    }

  //*************************************************************************************************

  protected Collection<? extends ProtocolIntroduction> getIntros()
    {
    // Callers get a read-only view and cannot add or remove entries.
    return Collections.unmodifiableCollection(m_protocolIntros);
    }

  //*************************************************************************************************

  @Override
  protected IntroductionClassContext createClassContext(AuthClassContext context)
    {
    // The wrapper carries the clear-URL flag between steps of the authentication.
    return new IntroductionClassContext(context);
    }

  //*************************************************************************************************

  @Override
  public AuthState authenticate(IntroductionClassContext context)
    {
    // Returning early skips the card lookup when no protocol was set up.
    if (getIntros().isEmpty())
      return AuthState.NOT_AUTHENTICATED;
    //build a list of compatible cards
    Collection<? extends internal.osp.oidp.service.authentication.card.AuthenticationCard> compCards = getCards(context, true);
    if (compCards.isEmpty())
      return AuthState.NOT_AUTHENTICATED;

    //see if trusted provider cards exist that have intros
    for (final ProtocolIntroduction intro : getIntros())
      {
      try
        {
        //get the protocol's discovery profile
        ProviderDiscoveryProfile profile = intro.getProtocol().getDiscoveryProfile(context.getSession());
        // A true result means the profile has dealt with the request itself, so the flag is set
        // and the next pass knows to remove the session id from the return URL.
        if (profile != null && profile.getIntroductions(compCards, intro.getIntroduction(), context.getReturnUrl()))
          {
          context.setNeedToClearURL(true);
          return AuthState.HANDLED_REQUEST;
          }
        }
      catch (Exception e)
        { //skip this protocol and try the next one
        }
      }
    // For example, the first call's profile returns true and sets the flag; on the next call no
    // profile handles the request, an introduction has been sent, and so the user is sent with a
    // 303 to the plain return URL.
    if (context.isNeedToClearURL() && introHasBeenSent())
      {
      context.setNeedToClearURL(false);
      //if woken from an intro redirect then remove the sid url before resuming
      UIResponder.redirectResponse(303, context.getReturnUrl());
      return AuthState.HANDLED_REQUEST;
      }

    // Adds up the introductions across all protocols, so counts of 0 and 3 give 3 and processing
    // goes on.
    int usable = 0;
    for (final ProtocolIntroduction intro : getIntros())
      {
      usable += intro.getIntroduction().getCount();
      }
    if (usable == 0)
      {
      return AuthState.NOT_AUTHENTICATED;
      }

    // In this branch the introductions are only saved on the session, and the method still reaches
    // the NOT_AUTHENTICATED return at the end.
    if (getConfig().isShowUser())
      { //setup the UI
      final Collection<Introduction> intros = new ArrayList<Introduction>(m_protocolIntros.size());
      for (final ProtocolIntroduction intro : m_protocolIntros)
        {
        intros.add(intro.getIntroduction());
        }
      context.getSession().setIntroductions(intros);
      }
    else
      {
      for (final ProtocolIntroduction intro : getIntros())
        {
        IDPAuthenticationCard tpCard = null;
        // Cards are taken in the order next() gives them until it returns null.
        while ((tpCard = intro.getIntroduction().next()) != null)
          {
          try
            {
            // The session data id is added to the return URL, so the response comes back to this
            // session.
            GenericURI ldu = new GenericURI(context.getReturnUrl());
            tpCard.sendIntroRequest(context.getSession(), context.getContract(), context.getSessionData().appendIDToUrl(ldu).toString());
            return AuthState.HANDLED_REQUEST;
            }
          catch (Exception e)
            {
            //NO-OP
            }
          }
        }
      }
    return AuthState.NOT_AUTHENTICATED;
    }

  //*************************************************************************************************

  private boolean introHasBeenSent()
    {
    // True as soon as any protocol's introduction reports that it was sent.
    for (final ProtocolIntroduction protoIntro : getIntros())
      {
      if (protoIntro.getIntroduction().hasBeenSent())
        {
        return true;
        }
      }
    return false;
    }

  //*************************************************************************************************
  //*************************************************************************************************
  //*************************************************************************************************

  protected final static class ProtocolIntroduction
    {
    /**
     * Pairs a discovery protocol with the Introduction built for it in the constructor.
     */
    private final DiscoveryProtocol m_protocol;
    private final Introduction m_introduction;

    //***********************************************************************************************

    ProtocolIntroduction(Introduction intro, DiscoveryProtocol protocol)
      {
      m_introduction = intro;
      m_protocol = protocol;
      }

    //***********************************************************************************************

    public Introduction getIntroduction()
      {
      return m_introduction;
      }

    //***********************************************************************************************

    public DiscoveryProtocol getProtocol()
      {
      return m_protocol;
      }
    }
  }
