package internal.osp.oidp.service.saml2.authentication.card;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.SPAuthenticationCard;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.profile.SAML2SSOProfile;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.logging.Level;

/**
 * Implementation of SP authentication card for SAML 2 protocol.
 */
public class SAML2SPAuthenticationCard extends SPAuthenticationCard
{
  /**
   * Creates a card and associates it with the given service. The card must be associated with the given provider.
   *
   * @param service The NIDP service to use to handle the transfer processing.
   * @param meProvider The me provider.
   * @param trustedProvider The card's provider.
   * @param anyTarget The value passed to setAnyTarget.
   * @param config The card configuration.
   */
  public SAML2SPAuthenticationCard(NIDPAuthenticationService service, MeProvider meProvider,
      TrustedProvider trustedProvider, boolean anyTarget, CFGAuthCard config)
  {
    // The base constructor runs before the anyTarget flag is applied.
    super(service, meProvider, trustedProvider, config);

    setAnyTarget(anyTarget);
  } // SAML2SPAuthenticationCard

  /**
   * Returns the protocol id.
   *
   * @return The protocol id.
   */
  @Override
  public String getProtocolId()
  {
    return SAML2Protocol.getProtocolId();
  }

  /**
   * Returns the use for this authentication card.
   *
   * @return The use for this authentication card.
   */
  @Override
  public String getUse()
  {
    return "IDPInitiatedLoginToSP";
  }

  /**
   * Returns the active descriptor for this.
   *
   * @return The active descriptor for this.
   */
  @Override
  protected SAML2Protocol getMeDescriptor()
  {
    return (SAML2Protocol) getService().getDescriptor(SAML2Protocol.getProtocolId());
  }

  /**
   * Sends a SAML 2 response to the service provider of this card.
   *
   * @param session The NIDP session.
   * @throws CoreException When an unrecoverable error occurs.
   */
  @Override
  public void intersiteTransfer(NIDPSession session)
      throws CoreException
  {
    // Without a relay state the target stays null, and the null target is passed on to the
    // profile.
    String target = null;
    MeProvider meProvider = getMeProvider();

    // The log builder is closed before the response is sent, so its messages are flushed first.
    try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
    {
      StringUtil.messageTerse(lmb, "Using SAML2SSOProfile to handle intersite transfer service", 0);

      // Use the relay state, if any, as the message target.
      String relayState = OSPRequestContext.getThreadLocal().getParameter("RelayState");
      // An empty RelayState is ignored, the same as a missing one.
      if (StringUtil.isDefined(relayState)) {
        target = relayState;
        StringUtil.labelTerse(lmb, "Have relay state parameter in HTTP request", 1);
        StringUtil.toStringVerbose(lmb, "Using value as message target", target, 2);
      }
    }

    new SAML2SSOProfile(getService(), session, meProvider).sendResponse(this, target, null);
  } // intersiteTransfer
}
