package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.validation.ValidationMessages;

/**
 * Helpers shared by the {@link ReferenceResolver} implementations.
 */
public abstract class ReferenceUtil
   {
   /**
    * Returns a value already found for a reference if it is of the wanted class, or else asks a
    * delegate to resolve the reference.
    *
    * @param refId The identifier of the referenced object.
    * @param type The type of the referenced object.
    * @param clazz The class the result must be an instance of.
    * @param value The value found so far, or null.
    * @param delegate The resolver to ask when the value is null, or null for none.
    * @param <T> The type of the result.
    * @return The value, the delegate's result, or null.
    */
   public static <T> T returnOrDelegate(String refId, ReferenceType type, Class<? extends T> clazz, Object value, ReferenceResolver delegate)
      {
      // A value already found always wins over the delegate, even when it is of the wrong class. A
      // null clazz makes any found value come back as null.
      if (value != null)
         {
         // A value of another class counts as not found; the delegate is not asked for another.
         return (clazz != null && clazz.isInstance(value)) ? clazz.cast(value) : null;
         }
      // With no delegate, an unfound reference resolves to null.
      return (delegate != null) ? delegate.<T>resolve(refId, type, clazz) : null;
      }

   /**
    * Returns a value already found for a numeric reference if it is of the wanted class, or else
    * asks a delegate to resolve the reference.
    *
    * @param refId The numeric identifier of the referenced object.
    * @param type The type of the referenced object.
    * @param clazz The class the result must be an instance of.
    * @param value The value found so far, or null.
    * @param delegate The resolver to ask when the value is null, or null for none.
    * @param <T> The type of the result.
    * @return The value, the delegate's result, or null.
    */
   public static <T> T returnOrDelegate(int refId, ReferenceType type, Class<? extends T> clazz, Object value, ReferenceResolver delegate)
      {
      // Same rules as the string overload: a found value of another class, or a null clazz, gives
      // null without asking the delegate.
      if (value != null)
         {
         return (clazz != null && clazz.isInstance(value)) ? clazz.cast(value) : null;
         }
      return (delegate != null) ? delegate.<T>resolve(refId, type, clazz) : null;
      }

   /**
    * Validates the references of an object, if there is one.
    *
    * @param resolver The resolver of the references.
    * @param messages The messages to add errors and warnings to.
    * @param references The object holding references, may be null.
    */
   public static void validate(ReferenceResolver resolver, ValidationMessages messages, HasReferenceValidation references)
      {
      // A null holder adds no messages, so callers need not check optional parts before calling.
      if (references != null)
         {
         references.validate(resolver, messages);
         }
      }
   }
