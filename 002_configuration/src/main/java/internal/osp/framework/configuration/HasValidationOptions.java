package internal.osp.framework.configuration;

import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefItem;

/**
 * Implemented by configurations that say how validation errors are handled.
 */
public interface HasValidationOptions
   {
   /**
    * The XML name of the attribute saying whether validation errors are mitigated.
    */
   String ATTR_MITIGATE_VALIDATION_ERRORS = "mitigateValidationErrors";

   /**
    * The validation definition of the mitigateValidationErrors attribute; it defaults to true.
    */
   AttrDefItem ATTR_DEF_MITIGATE_VALIDATION_ERRORS = new AttrDefBoolean(ATTR_MITIGATE_VALIDATION_ERRORS).defaultValue(true);

   /**
    * Gets whether validation errors are mitigated, by disabling the entity in error, rather than
    * failing the whole configuration.
    *
    * @return True if errors should be mitigated.
    */
   boolean isMitigateValidationErrors();

   /**
    * Gets whether the mitigation setting was given explicitly.
    *
    * @return True if the setting was given.
    */
   boolean isMitigateValidationErrorsSet();

   /**
    * Gets whether validation errors are mitigated, taking an unset setting from the enclosing
    * configurations: the first of them that sets it decides; when none does, the default applies.
    *
    * @param ancestors The enclosing configurations, innermost first; null entries are skipped.
    * @return True if errors should be mitigated.
    */
   default boolean isMitigateValidationErrors(HasValidationOptions[] ancestors)
      {
      // A setting given on this configuration always wins; the enclosing configurations are only
      // consulted when it is unset and an array was passed.
      if (!isMitigateValidationErrorsSet() && (ancestors != null))
         {
         for (HasValidationOptions ancestor : ancestors)
            {
            // The walk is innermost first, so the nearest configuration that sets the value
            // decides: for [tenant unset, system false] the result is false.
            if ((ancestor != null) && ancestor.isMitigateValidationErrorsSet())
               {
               return ancestor.isMitigateValidationErrors();
               }
            }
         }
      // Reached when this configuration sets the value, when no ancestor sets it, or when
      // ancestors is null or empty; the own getter then has to supply the default.
      return isMitigateValidationErrors();
      }
   }
