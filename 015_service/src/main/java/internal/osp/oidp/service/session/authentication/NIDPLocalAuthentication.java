package internal.osp.oidp.service.session.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.internal.AuthMethodType;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.authentication.ContractExecutable;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * A Local authentication provides a context for gathering local authentications.
 */
public class NIDPLocalAuthentication extends NIDPAuthentication {
  public static final String LEGACY_TAG_NAME = "LocalAuthentication";
  private static final String TAG_NAME = "la";

  /**
   * Creates an instance given an authentication ID and friendly name.
   *
   * @param service Authentication service of which this will be part.
   * @param id Authentication ID that identifies the new authentication
   * @param friendlyName
   */
  public NIDPLocalAuthentication(NIDPAuthenticationService service, String id, String friendlyName) {
    // The true flag is passed for every local authentication. The XML constructors pass it as
    // well, so local instances are always built the same way.
    super(service, true, id, friendlyName);
  }

  /**
   * Creates an instance given an authentication ID and friendly name, logging to the given builder.
   *
   * @param service Authentication service of which this will be part.
   * @param id Authentication ID that identifies the new authentication
   * @param friendlyName
   * @param logb
   * @param depth
   */
  public NIDPLocalAuthentication(NIDPAuthenticationService service, String id, String friendlyName, LogMessageBuilder logb, int depth) {
    super(service, true, id, friendlyName, logb, depth);
  }

  /** Builds an instance from xml. */
  public NIDPLocalAuthentication(NIDPAuthenticationService service, Element xml, LogMessageBuilder logb, int depth) {
    super(service, xml, true, logb, depth);
  }

  /** Builds an instance from xml. */
  private NIDPLocalAuthentication(NIDPAuthenticationService service, Element xml, boolean concise, LogMessageBuilder logb, int depth) {
    // The concise flag is ignored here; the concise super constructor is always chosen by the
    // fixed arguments.
    super(service, xml, true, true, logb, depth);
  }

  @Override
  public String getTypeName() {
    return "Local";
  }

  /** Returns TRUE if the authenticated method matches with the given parameter. */
  public boolean isAuthenticatedMethod(ContractExecutable authMethod) {
    return isAuthenticatedMethod(authMethod.getId());
  }

  /** Returns TRUE if the authenticated method matches with the given parameter. */
  public boolean isAuthenticatedMethod(String authMethodID) {
    // Only contexts holding an AuthenticationContract are searched. A match compares executable
    // IDs exactly, and a null ID argument simply never matches.
    for (NIDPAuthnContext authCtx : this.getAuthnContexts()) {
      AuthnContext ctx = authCtx.getContext();
      if (ctx instanceof AuthenticationContract) {
        for (ContractExecutable exec : ((AuthenticationContract) ctx).getExecutables()) {
          if (exec.getId().equals(authMethodID)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns TRUE if there has already been an authentication contract that can fulfill the contract type passed in the parameter
   * list.
   */
  public boolean isAuthMethodFulfilled(AuthClassType authMethodClass, boolean tryHigherLevel) {
    for (NIDPAuthnContext authCtx : this.getAuthnContexts()) {
      if (authCtx.getContext() instanceof AuthenticationContract) {
        for (ContractExecutable exec : ((AuthenticationContract) authCtx.getContext()).getExecutables()) {
          // Only user-authenticate executables count. With tryHigherLevel set, any type of equal
          // or higher trust level also fulfils the request; for example, a trust level 3
          // executable satisfies a level 2 request.
          if ((exec.getAuthMethodType() == AuthMethodType.USER_AUTHENTICATE) && ((exec.getAuthClassType() == authMethodClass) || (tryHigherLevel && (exec.getAuthClassType().getTrustLevel() >= authMethodClass.getTrustLevel())))) {
            return true;
          }

        }
      }
    }
    return false;
  }

  /** Returns a collection of strings that are the names of the executed methods. */
  public Collection<? extends String> getAuthenticatedMethods() {
    Collection<String> tmpAMs = new ArrayList<>();
    for (NIDPAuthnContext authCtx : this.getAuthnContexts()) {
      // Unlike the checks above, this cast is not guarded. A context that is not an
      // AuthenticationContract, or a null one, throws here.
      for (ContractExecutable exec : ((AuthenticationContract) authCtx.getContext()).getExecutables()) {
        tmpAMs.add(exec.getName());
      }

    }
    // Names are collected in context order and may repeat when several contexts share an
    // executable.
    return tmpAMs;
  }

  /**
   * Get the stateless builder used for the Authentication context.
   */
  @Override
  protected NIDPAuthnContext.AuthnContextBuilder getAuthnContextBuilder() {
    // The builder is shared and stateless, so one instance serves every context read from XML.
    return AuthenticationContract.getAuthnContextBuilder();
  }

  @Override
  @Deprecated
  public Element toXML(Element xml) {
    // The legacy element wraps the output of the parent class, so readers must first look for this
    // child element.
    Element elem = XMLUtil.appendChildNS(xml, Namespace.NULL, LEGACY_TAG_NAME);
    super.toXML(elem);
    return elem;
  }

  @Override
  public Element toXmlConcise(Element xml) throws CoreException, XmlTransformException {
    Element elem = XMLUtil.appendChildNS(xml, Namespace.NULL, TAG_NAME);
    super.toXmlConcise(elem);
    return elem;
  }

  /** Builds an instance from xml interpreted with the concise format. */
  public static NIDPLocalAuthentication fromXmlConcise(NIDPAuthenticationService service, Element xml, LogMessageBuilder logb, int depth) {
    // Returns null when the "la" child is absent, so callers must handle the case where no local
    // authentication was stored.
    Element elem = XMLUtil.getChildElementNS(xml, Namespace.NULL, TAG_NAME);
    if (elem==null) {
      return null;
    }
    return new NIDPLocalAuthentication(service, elem, true, logb, depth);
  }
}
