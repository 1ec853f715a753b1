/*
 * Subclasses build a service's full health report and its lighter heartbeat through the two
 * abstract methods, while normalizeComponentId rewrites component ids by dropping the two segments
 * that follow "oidp.service". Ids the pattern does not match are returned unchanged.
 */
package internal.osp.oidp.service.health;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.health.check.OSPHealthChecker;
import internal.osp.oidp.configuration.healthcheck.OIDPHealthCheckDefinitions;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HealthCheckBase implements OIDPHealthCheckDefinitions, OSPHealthChecker.HasComponentIdNormalization
{

    /**
     * Regex pattern that matches and collapses all sub-components of an authentication service.
     */
    private static final Pattern AUTH_SERVICE_SYSTEM_EVENTS_PATTERN = Pattern.compile("(oidp\\.service)\\.[^.]+\\.[^.]+(\\..+)?");

    public String normalizeComponentId(final String componentId)
    {
        final String result;

        // matches() needs the whole id to fit, so an id with only one segment after
        // "oidp.service", such as "oidp.service.a", falls to the else branch unchanged.
        final Matcher matcher = AUTH_SERVICE_SYSTEM_EVENTS_PATTERN.matcher(componentId);
        if (matcher.matches())
        {
            final StringBuilder builder = new StringBuilder();
            for (int intC = 1; intC <= matcher.groupCount(); ++intC)
            {
                final String current = matcher.group(intC);
                // Group 2 is null when nothing follows the second segment: "oidp.service.a.b"
                // gives "oidp.service", while "oidp.service.a.b.c" gives "oidp.service" plus ".c".
                if (current != null)
                {
                    builder.append(current);
                }
            }
            result = builder.toString();
        }
        else
        {
            result = componentId;
        }

        return result;
    }


    public abstract OSPHealthComponent getHealth(final Locale locale, final LogMessageBuilder builder, final int indent);

    public abstract OSPHealthComponent getHeartbeat(final Locale locale, final LogMessageBuilder builder, final int indent);
}
