/*
 * Entity policy with no state of its own. Its string form comes only from StringUtil's
 * simple-class rendering.
 */
package internal.osp.oidp.service.wsfed.provider.policy;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.protocol.provider.policy.EntityPolicy;

public class WSFedMeIDPPolicy implements EntityPolicy
{

    public WSFedMeIDPPolicy()
    {
    }

    public StringBuilder buildString(StringBuilder builder, int depth)
    {
        StringUtil.toStringSimpleClass(builder, this, depth);
        return builder;
    }

    public final String toString()
    {
        // Starts at depth 0 with a 128-character initial capacity. Subclasses cannot change
        // toString, only buildString.
        return buildString(new StringBuilder(128), 0).toString();
    }
}
