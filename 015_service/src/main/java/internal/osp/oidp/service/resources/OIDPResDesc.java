/*
 * Abstract ResDesc base for OIDP resources that defines the component and subcomponent code
 * strings and passes its constructor arguments straight to ResDesc. Subclasses choose the key
 * prefix, for example OIDPInternalResDesc passes OIDPINTERNAL.
 */
package internal.osp.oidp.service.resources;

import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;

import java.util.Collection;

/**
 * The base class for managing resources that are OIDP-related (in one way, shape, or form).
 */
public abstract class OIDPResDesc extends ResDesc
{
   /**
    * Component codes; a subcomponent code below only identifies something when read together with
    * its group prefix.
    */
   public static final String COMPONENT_OIDP = "501";
   public static final String COMPONENT_OIDPP = "502";
   
   public static final String SUBCOMPONENT_IDP_LOAD = "00";
   public static final String SUBCOMPONENT_IDP_USERMSG = "01";
   public static final String SUBCOMPONENT_IDP_WSF = "02";
   public static final String SUBCOMPONENT_IDP_WSC = "03";
   public static final String SUBCOMPONENT_IDP_USERAUTH = "04";
   public static final String SUBCOMPONENT_IDP_APP = "05";
   public static final String SUBCOMPONENT_IDP_IDFF = "06";
   public static final String SUBCOMPONENT_IDP_CERT = "07";
   public static final String SUBCOMPONENT_IDP_LDAP = "08";
   public static final String SUBCOMPONENT_IDP_OPENID = "09";
   public static final String SUBCOMPONENT_IDP_OAUTH2CLIENT = "10";
   public static final String SUBCOMPONENT_IDP_SSPR_CHECKS = "12";
   /**
    * The policy subcomponents reuse the strings 01 to 06, the same values as several IDP
    * subcomponents, so these codes are unique only within their own prefix group.
    */
   public static final String SUBCOMPONENT_POLICY_ENGINE = "01";
   public static final String SUBCOMPONENT_POLICY_CONDITIONHDLR = "02";
   public static final String SUBCOMPONENT_POLICY_ACTIONHDLR = "03";
   public static final String SUBCOMPONENT_POLICY_CFGINFOCTX = "04";
   public static final String SUBCOMPONENT_POLICY_INFOCTX = "05";
   public static final String SUBCOMPONENT_POLICY_RESPONSECTX = "06";
   
   /**
    * The OIDPP user-authentication codes again start at 00 and overlap both groups above.
    */
   public static final String SUBCOMPONENT_OIDPP_USERAUTH_CROSSPROTOS = "00";
   public static final String SUBCOMPONENT_OIDPP_USERAUTH_SPNEGO = "01";
   public static final String SUBCOMPONENT_OIDPP_USERAUTH_RADIUS = "02";
   public static final String SUBCOMPONENT_OIDPP_USERAUTH_SAML = "03";
   public static final String SUBCOMPONENT_OIDPP_USERAUTH_SAML2 = "04";
   public static final String SUBCOMPONENT_OIDPP_USERAUTH_WSFED = "05";
   public static final String SUBCOMPONENT_OIDPP_USERAUTH_OAUTH2 = "06";
   
   
   public OIDPResDesc(String resourceGroupId, String keysPrefix, Collection<? extends ResBundleDesc> baseBundleDescs, Collection<? extends ResLocaleType> locales)
   {
      // The raw Collection casts drop the wildcard element types so the collections can be handed
      // to the ResDesc constructor; nothing is copied or checked here.
      super(resourceGroupId, keysPrefix, (Collection) baseBundleDescs, (Collection) locales);
   }
}
