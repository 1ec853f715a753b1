package internal.osp.oidp.aa.auth;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.source.factor.AuthFactorBase;

/**
 * Used to record the category level of an authentication event.
 */
public class CategoryFactor extends AuthFactorBase
{
   /** The type of authentication factor. */
   public static final String IDENTIFIER = "28fb4c25-eacb-46c7-be44-5aa59af9d04a";
   
   /**
    * Construct new factor.
    * @param category the category being recorded
    */
   public CategoryFactor(String category)
   {
      // The category string is stored as its UTF-8 bytes under the generic Other type; the fixed
      // identifier below is what distinguishes this factor from other Other factors.
      super(AuthFactor.Type.Other, StringUtil.toUTF8Bytes(category));
   }

   @Override
   public String getIdentifier()
   {
      return IDENTIFIER;
   }
}
