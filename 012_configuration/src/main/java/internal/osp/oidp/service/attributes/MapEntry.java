/*
 * Holds one attribute-map entry: a native attribute name, cachable and private flags, and an
 * optional identity data classifier, all fixed at construction. Equality and hash code depend only
 * on the native name, so two entries that share a native name but differ in flags or classifier
 * count as equal. The composite name defaults to the native name and can be overridden. Both
 * toString forms produce their text through buildString.
 */
package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * The {@link MapEntry} wraps a store's native attribute name.
 * <p>
 * Subclasses may utilize 'composite names'; by default the composite name is the native name.
 */
public class MapEntry implements HasBuildString
{
   private final String m_nativeName;
   private final boolean m_cachable;
   private final boolean m_private;
   private final IdentityDataClassifier m_identityData;

   /**
    * The shorter constructors chain into the four-argument one, with private defaulting to false
    * and the classifier to null.
    */
   public MapEntry(String nativeName, boolean cachable)
   {
      this(nativeName, cachable, false);
   }

   public MapEntry(String nativeName, boolean cachable, boolean isPrivate)
   {
      this(nativeName, cachable, isPrivate, null);
   }

   public MapEntry(String nativeName, boolean cachable, boolean isPrivate, IdentityDataClassifier identityData)
   {
      m_nativeName = nativeName;
      m_cachable = cachable;
      m_private = isPrivate;
      m_identityData = identityData;
   }

   /**
    * Fields are read through the getters, so a subclass argument yields a plain MapEntry. The
    * classifier reference is passed on as is.
    */
   public MapEntry(MapEntry mapEntry)
   {
      this(mapEntry.getNativeName(), mapEntry.isCachable(), mapEntry.isPrivate(), mapEntry.getIdentityData());
   }

   public String getNativeName()
   {
      return m_nativeName;
   }

   /**
    * Returns the native name unchanged; a subclass may override this to build a different
    * composite form.
    */
   public String getCompositeName()
   {
      return getNativeName();
   }

   public boolean isCachable()
   {
      return m_cachable;
   }

   public boolean isPrivate()
   {
      return m_private;
   }

   public IdentityDataClassifier getIdentityData()
   {
      return m_identityData;
   }

   @Override
   public boolean equals(java.lang.Object obj)
   {
      if (this == obj)
         return true;

      // Only the native name is compared; flags and classifier play no part, which keeps equals
      // consistent with hashCode.
      if (obj instanceof MapEntry)
         return StringUtil.areReferencesEqual(m_nativeName, ((MapEntry)obj).getNativeName());
      else
         return false;
   }

   @Override
   public int hashCode()
   {
      return HashCodeUtil.hash(0, m_nativeName);
   }

   @Override
   public StringBuilder buildString(StringBuilder sb, int indent)
   {
      StringUtil.toStringSimpleClass(sb, this, indent);
      StringUtil.toString(sb, "Native name", getNativeName(), indent + 1);
      StringUtil.toString(sb, "Cachable", Boolean.valueOf(isCachable()), indent + 1);
      StringUtil.toString(sb, "Private", Boolean.valueOf(isPrivate()), Boolean.valueOf(false), indent + 1);
      StringUtil.toStringAbbreviated(sb, "Identity data classifier", getIdentityData(), indent + 1);
      return sb;
   }

   public final String toString(int indent)
   {
      // Final, so subclasses change the output only by overriding buildString; 128 is just the
      // builder's starting capacity.
      return buildString(new StringBuilder(128), indent).toString();
   }

   @Override
   public final String toString()
   {
      return toString(0);
   }
}
