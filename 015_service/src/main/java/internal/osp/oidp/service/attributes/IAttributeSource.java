/*
 * Defines the read side of an attribute store: a batch lookup of values by requested local names,
 * plus default methods built on that lookup and on the attribute map. By default an attribute is
 * obtainable exactly when its local name is in the map. The single-name getAttribute and the
 * logging overload both route to the batch getAttributes. Of this interface's own methods, only
 * that batch lookup, the store identifier and the attribute map lack defaults.
 */
package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.identity.HasIdentitySchema;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.framework.health.HasHealthCheck;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.Collection;
import java.util.Collections;

public interface IAttributeSource extends HasId, HasBuildString, HasLoggableName, HasIdentitySchema, HasHealthCheck
{
   /**
    * Implementations should implement this method <b>only</b> if they have a different attribute read schema
    * than what the attribute map defines.
    *
    * @param localAttrName local name of the attribute
    * @return true if the attribute is obtainable
    */
   default boolean isObtainableAttribute(String localAttrName)
   {
      return getAttributeMap().isLocalNameInMap(localAttrName);
   }

   default Collection<? extends String> getObtainableAttributes()
   {
      return getAttributeMap().getLocalNames();
   }

   /**
    * Wraps the name in a one-element set and returns the first result whose name matches while
    * ignoring case, even when the source treats names case-sensitively.
    */
   default AttributeSourceValue getAttribute(NIDPSession sess, NIDPPrincipal principal, String requestedAttrName) throws CoreExceptionWithOutcome
   {
      Collection<? extends AttributeSourceValue> attrs = getAttributes(sess, principal, Collections.singleton(requestedAttrName));

      for (AttributeSourceValue attr : attrs)
      {
         if (attr.getName().equalsIgnoreCase(requestedAttrName))
            return attr;
      }

      // Also reached when the lookup returns values, but none carry the requested name.
      return null;
   }

   Collection<? extends AttributeSourceValue> getAttributes(NIDPSession sess, NIDPPrincipal principal, Collection<? extends String> reqattrToGetNames) throws CoreExceptionWithOutcome;

   /**
    * The default ignores the log builder and indent, so logging happens only where an
    * implementation overrides this.
    */
   default Collection<? extends AttributeSourceValue> getAttributes(NIDPSession sess, NIDPPrincipal principal, Collection<? extends String> reqattrToGetNames,
         LogMessageBuilder sysLog, int indentToUse) throws CoreExceptionWithOutcome
   {
      return getAttributes(sess, principal, reqattrToGetNames);
   }

   /**
    * Obtains the immutable identifier of the store.
    *
    * @return See above.
    */
   String getStoreIdentifier() throws CoreExceptionWithOutcome;

   AttributeMap<? extends MapEntry> getAttributeMap();
}
