package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefItem;

/**
 * Implemented by configurations that set the HTTP referrer policy of their responses.
 */
public interface HasReferrerPolicyConfig
   {
   /**
    * The default referrer policy: no header is sent.
    */
   ReferrerPolicy DEFAULT_REFERRER_POLICY = ReferrerPolicy.NO_HEADER;

   /**
    * The XML name of the referrer policy attribute.
    */
   String ATTR_HTTP_REFERRER_POLICY = "httpReferrerPolicy";

   /**
    * The validation definition of the referrer policy attribute.
    */
   AttrDefItem ATTR_DEF_HTTP_REFERRER_POLICY = new AttrDefEnum(ATTR_HTTP_REFERRER_POLICY, DEFAULT_REFERRER_POLICY).defaultValue(DEFAULT_REFERRER_POLICY);

   /**
    * Gets whether the referrer policy was given explicitly.
    *
    * @return True if the policy was given.
    */
   boolean isReferrerPolicySet();

   /**
    * Gets the referrer policy.
    *
    * @return The referrer policy; never null.
    */
   ReferrerPolicy getReferrerPolicy();
   }
