/*
 * Holds the namespace prefix and the element and attribute names that the metadata classes share
 * when they read and write their XML.
 */
package internal.osp.oidp.service.protocol.provider.metadata;

import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;

/**
 * Constants shared among metadata classes.
 */

public class MetadataConstants
{
    public static final NamespacePrefix PFX_MD = NamespacePrefix.get("md");

    public static final String TAG_ENTITY_DESCRIPTOR = "EntityDescriptor";
    public static final String TAG_ROLE_DESCRIPTOR = "RoleDescriptor";
    public static final String TAG_KEYDESCRIPTOR = "KeyDescriptor";
    /**
     * Descriptor reads this attribute into a long and writes it back out; a stored value of zero
     * makes Descriptor.isValid return true.
     */
    public static final String ATTR_VALID_UNTIL = "validUntil";
    public static final String ATTR_CACHE_DURATION = "cacheDuration";
}
