package internal.osp.framework.configuration.schema.base;

/**
 * Implemented by configurations that define the content security policy of their responses.
 */
public interface HasContentSecurityPolicy
   {
   /**
    * Gets the content security policy.
    *
    * @return The content security policy; never null.
    */
   CFGOContentSecurityPolicy getContentSecurityPolicy();
   }
