package internal.osp.oidp.service.attributes.assertion;

import java.util.Collection;

public interface AssertionAttribute 
{
	public abstract String getName();

	public abstract String getAttrNameSpace();

	public abstract Collection<? extends String> getAttributeValues();

	public abstract AssertionMapEntry getMappingAttributeName();

	public abstract boolean isMatch(AssertionMapEntry attrName);

	/**
	 * Serializes this attribute.
	 * @return The serialization bundle of this attribute.
	 * @throws Exception When the attribute cannot be serialized.
	 */
	public abstract String getSerializationBundle() throws Exception;
}
