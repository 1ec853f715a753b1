package internal.osp.oidp.service.source.reflect;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

/**
 * {@link ObjectIdentifier} implementation intended for use with {@link ReflectionDataSource}.
 */
public class ReflectionObjectIdentifier implements ObjectIdentifier {
   /** The stored {@link NIDPPrincipal} */
   private final NIDPPrincipal m_principal;

   /**
    * Constructs an {@link ReflectionObjectIdentifier} object for the given {@link NIDPPrincipal}.
    *
    * @param principal {@link NIDPPrincipal}
    */
   public ReflectionObjectIdentifier(NIDPPrincipal principal) {
      m_principal = principal;
   }

   /**
    * Gets the {@link NIDPPrincipal} held by this instance.
    *
    * @return {@link NIDPPrincipal}
    */
   public NIDPPrincipal getPrincipal() {
      return m_principal;
   }

   @Override
   public boolean hasStringIdentifier() {
      // This identifier carries a live principal and has no string form, unlike the OAuth2
      // identifiers that round-trip through strings.
      return false;
   }

   @Override
   public StringBuilder buildString(StringBuilder builder, int level) {
      StringUtil.toStringSimpleClass(builder, this, level);
      // The principal is printed one level deeper so it nests under the class name line.
      StringUtil.toString(builder, getPrincipal(), level + 1);
      return builder;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      buildString(builder, 0);
      return builder.toString();
   }
}
