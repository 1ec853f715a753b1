package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.validation.ValidationMessages;

/**
 * Implemented by configurations holding references that must resolve to other configurations.
 */
public interface HasReferenceValidation
   {
   /**
    * Validates that the references of this configuration can be resolved.
    *
    * @param resolver The resolver of the references.
    * @param messages The messages to add errors and warnings to.
    */
   void validate(ReferenceResolver resolver, ValidationMessages messages);
   }
