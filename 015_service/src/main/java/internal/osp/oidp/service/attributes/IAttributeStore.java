/*
 * Combines the attribute source and sink contracts into one readable, writable store type.
 */
package internal.osp.oidp.service.attributes;

public interface IAttributeStore extends IAttributeSource, IAttributeSink
{
}
