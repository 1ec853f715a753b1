package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.TernaryValue;

/**
 * Resolves references to configuration objects.
 */
public interface ReferenceResolver
   {
   /**
    * Gets whether a reference with a string identifier can be resolved.
    *
    * @param refId The identifier of the referenced object.
    * @param referenceType The type of the referenced object.
    * @return TRUE if it resolves, FALSE if it does not, UNDEFINED if that cannot be told.
    */
   TernaryValue isResolvable(String refId, ReferenceType referenceType);

   /**
    * Gets whether a reference with a numeric identifier can be resolved.
    *
    * @param referenceId The identifier of the referenced object.
    * @param referenceType The type of the referenced object.
    * @return TRUE if it resolves, FALSE if it does not, UNDEFINED if that cannot be told.
    */
   TernaryValue isResolvable(int referenceId, ReferenceType referenceType);

   /**
    * Resolves a reference with a string identifier.
    *
    * @param refId The identifier of the referenced object.
    * @param referenceType The type of the referenced object.
    * @param clazz The class the result must be an instance of.
    * @param <T> The type of the result.
    * @return The referenced object, or null when not found or not of the class.
    */
   <T> T resolve(String refId, ReferenceType referenceType, Class<? extends T> clazz);

   /**
    * Resolves a reference with a numeric identifier.
    *
    * @param referenceId The identifier of the referenced object.
    * @param referenceType The type of the referenced object.
    * @param clazz The class the result must be an instance of.
    * @param <T> The type of the result.
    * @return The referenced object, or null when not found or not of the class.
    */
   <T> T resolve(int referenceId, ReferenceType referenceType, Class<? extends T> clazz);
   }
