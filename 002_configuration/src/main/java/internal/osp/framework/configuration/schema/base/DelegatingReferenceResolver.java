package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.TernaryValue;

/**
 * A {@link ReferenceResolver} that passes every operation to another resolver; subclasses
 * override the operations they answer themselves.
 */
public class DelegatingReferenceResolver
   implements
      ReferenceResolver
   {
   /**
    * The resolver operations are passed to.
    */
   private final ReferenceResolver m_delegate;

   /**
    * @param delegate The resolver to which operations are delegated.
    */
   public DelegatingReferenceResolver(ReferenceResolver delegate)
      {
      // No null check here, so a null delegate only fails when an operation is first passed on to
      // it.
      m_delegate = delegate;
      }

   /**
    * Gets the resolver to which operations are delegated.
    *
    * @return The delegate.
    */
   protected ReferenceResolver getDelegate()
      {
      // Every operation reads the delegate through this getter rather than the field, so a
      // subclass that overrides it changes where all four operations go.
      return m_delegate;
      }

   @Override
   public TernaryValue isResolvable(String refId, ReferenceType referenceType)
      {
      return getDelegate().isResolvable(refId, referenceType);
      }

   @Override
   public TernaryValue isResolvable(int referenceId, ReferenceType referenceType)
      {
      return getDelegate().isResolvable(referenceId, referenceType);
      }

   @Override
   public <T> T resolve(String refId, ReferenceType referenceType, Class<? extends T> clazz)
      {
      return getDelegate().resolve(refId, referenceType, clazz);
      }

   @Override
   public <T> T resolve(int referenceId, ReferenceType referenceType, Class<? extends T> clazz)
      {
      return getDelegate().resolve(referenceId, referenceType, clazz);
      }
   }
