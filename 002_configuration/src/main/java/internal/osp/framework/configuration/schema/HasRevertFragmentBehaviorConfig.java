package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefItem;

/**
 * Implemented by configurations that can revert the handling of fragments in HTTP redirects to
 * the earlier behavior.
 */
public interface HasRevertFragmentBehaviorConfig
   {
   /**
    * The XML name of the revert attribute.
    */
   String ATTR_REVERT_HTTP_FRAGMENT_BEHAVIOR = "revertHttpFragmentBehavior";

   /**
    * The validation definition of the revert attribute; it defaults to false.
    */
   AttrDefItem ATTR_DEF_REVERT_HTTP_FRAGMENT_BEHAVIOR = new AttrDefBoolean(ATTR_REVERT_HTTP_FRAGMENT_BEHAVIOR).defaultValue(false);

   /**
    * Gets whether the revert setting was given explicitly.
    *
    * @return True if the setting was given.
    */
   boolean isRevertFragmentBehaviorSet();

   /**
    * Gets whether the HTTP redirect fragment behavior is reverted.
    *
    * @return True to revert.
    */
   boolean isRevertFragmentBehavior();
   }
