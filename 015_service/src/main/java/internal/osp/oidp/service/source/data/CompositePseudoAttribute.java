package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;

/**
 * Shim to differentiate composite pseudo-attributes from others, and to flesh
 * output lines for them.
 */
public interface CompositePseudoAttribute extends PseudoAttribute
{
    /**
     * Get the names of the component attributes of this composite.
     */
    Collection<? extends String> getComponentNames();

    @Override
    default StringBuilder buildString( StringBuilder sb, int indentLevel )
    {
        // The base output comes first, then component names one indent level deeper.
        sb = PseudoAttribute.super.buildString(sb, indentLevel);
        StringUtil.toStringLabeled(sb, "Component attributes", getComponentNames(), indentLevel + 1);
        return sb;
    }
}
