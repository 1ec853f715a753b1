/*
 * Exposes an attribute map whose entries are MapEntry or a subtype.
 */
package internal.osp.oidp.service.attributes;

public interface HasAttributeMapping<E extends MapEntry>
{
   AttributeMap<E> getAttributeMap();
}
