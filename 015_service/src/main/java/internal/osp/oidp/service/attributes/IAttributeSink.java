package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.health.HasHealthCheck;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.Collection;
import java.util.Collections;

/**
 * Write side of an attribute store.
 */
public interface IAttributeSink extends HasId, HasBuildString, HasLoggableName, HasHealthCheck
{
   default AttributeSinkResult setAttribute(NIDPSession session, NIDPPrincipal principal, AttributeSourceValue attrSrcValue)
   {
      // Single-value write built on the batch call; the first result of the set is returned.
      return CollectionUtil.getFirst(setAttributes(session, principal, Collections.singleton(attrSrcValue)).getResults());
   }

   AttributeSinkResultSet setAttributes(NIDPSession sess, NIDPPrincipal principal, Collection<? extends AttributeSourceValue> attrToSet);

   /**
    * Implementations should implement this method <b>only</b> if they have a different attribute write schema
    * than what the attribute map defines.
    *
    * @param localAttrName local name of the attribute
    * @return true if the attribute is writable
    */
   default boolean isWritableAttribute(String localAttrName)
   {
      // By default an attribute is writable only if its local name is in the attribute map.
      return getAttributeMap().isLocalNameInMap(localAttrName);
   }

   default Collection<? extends String> getWritableAttributes()
   {
      return getAttributeMap().getLocalNames();
   }

   /**
    * Obtains the immutable identifier of the store.
    *
    * @return See above.
    */
   String getStoreIdentifier() throws CoreExceptionWithOutcome;

   AttributeMap<? extends MapEntry> getAttributeMap();
}
