package internal.osp.oidp.service.source;

public interface HasNormalizeAttributeName {
    /**
     * Normalize the attribute name.  In other words, return the "real"
     * attribute name for the provided attribute name by resolving any
     * aliases or anything else.  For most sources this will have no
     * effect and just return the attrName passed in.
     * @param attrName the attribute name to normalize
     * @return the "real" attribute name
     */
    public String normalizeAttributeName(String attrName);
}
