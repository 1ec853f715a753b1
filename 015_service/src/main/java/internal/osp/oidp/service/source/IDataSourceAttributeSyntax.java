package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.osp.oidp.service.attributes.AttributeSourceValue;

/**
 * Turns JSON attribute data into source values, one attribute at a time.
 */
public interface IDataSourceAttributeSyntax {
    /**
     * Parse the provided node into an AttributeSourceValue.
     * @param node the node to parse
     * @param attrName the attr name to construct the value for
     * @return the parsed value
     */
    public AttributeSourceValue parse(JSONNode node, String attrName);
}
