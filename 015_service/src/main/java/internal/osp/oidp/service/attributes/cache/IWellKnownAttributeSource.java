/*
 * Declares a lookup for well-known attributes: whether a name can be obtained, fetching one by
 * name and name format, and filtering a collection of names.
 */
package internal.osp.oidp.service.attributes.cache;

import internal.osp.oidp.service.attributes.AttributeSourceValue;

import java.util.Collection;

/**
 * Sources of well-known attributes.
 */
public interface IWellKnownAttributeSource {
	public boolean isObtainableWellKnownAttribute(String name);

	public AttributeSourceValue getWellKnownAttribute(String name, String nameFormat);

	public Collection<String> getObtainableWellKnownAttributes(final Collection<? extends String> names);
}
