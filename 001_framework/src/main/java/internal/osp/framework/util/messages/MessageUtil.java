/*
 * Turns configured message objects into log and user-facing messages built by the i18n library.
 * Log messages always exclude this class's name plus any caller-supplied names. User messages
 * resolve their parameter ids through a HasMessageParameters lookup. All methods are static and
 * share only one constant.
 */
package internal.osp.framework.util.messages;

import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.configuration.schema.base.CFGOLogMessage;
import internal.osp.framework.configuration.schema.base.CFGOResourceMessage;
import internal.osp.framework.configuration.schema.base.CFGOUserMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.logging.Level;

public abstract class MessageUtil {
    /**
     * Single-element immutable collection shared by every call; the merge branch below copies into
     * a new list rather than adding to it.
     */
    private static final Collection<String> THIS_EXCLUSION = Collections.singleton(MessageUtil.class.getName());

    public static boolean isResolvable(CFGOResourceMessage message, IResourceKeyResolver resourceKeyResolver) {
        // Asks the shared ResourceManager whether the message's resource id exists for the
        // resolver, passing a null third argument and no parameters.
        return ResourceManager.getInstance().existsString(resourceKeyResolver, message.getResourceId(), null, new String[0]);
    }

    public static LoggableMessage getLoggableMessage(CFGOLogMessage logMessage, Level level) {
        return getLoggableMessage(logMessage, level, null);
    }

    public static LoggableMessage getLoggableMessage(CFGOLogMessage logMessage, Level level, Collection<? extends String> excludedClasses) {
        final Collection<String> toExclude;

        // A null or empty caller list reuses the constant and skips the allocation; otherwise both
        // sources are merged, so this class's name is included either way.
        if (CollectionUtil.isEmpty(excludedClasses)) {
            toExclude = THIS_EXCLUSION;
        } else {
            // Capacity is one more than the caller's list, to hold the single entry from
            // THIS_EXCLUSION; for example, 2 caller names give capacity 3.
            toExclude = new ArrayList<String>(excludedClasses.size() + 1);
            toExclude.addAll(excludedClasses);
            toExclude.addAll(THIS_EXCLUSION);
        }

        final LoggableMessageBuilder builder = new LoggableMessageBuilder(logMessage.getMessage());
        builder.excludeClasses(toExclude).level(level);
        return builder.build();
    }

    public static LocalizableMessage getLocalizableMessage(CFGOUserMessage message, IResourceKeyResolver resourceKeyResolver, Locale locale, HasMessageParameters parameters) {
        // See if we need to deal with parameter substitution, or return a simple LocalizableMessage for resource and locale resolution
        if (CollectionUtil.isEmpty(message.getParameters())) {
            return new LocalizableMessage(resourceKeyResolver, message.getResourceId(), locale);
        } else {
            return new LocalizableMessage(resourceKeyResolver, message.getResourceId(), locale, getParameters(message, parameters));
        }
    }

    private static String[] getParameters(CFGOResourceMessage resourceMessage, HasMessageParameters parameters) {
        final Collection<String> params = new ArrayList<String>(resourceMessage.getParameters().size());

        for (String parameterId : resourceMessage.getParameters()) {
            final String p = parameters.getValue(parameterId);
            // A missing value falls back to the id itself, so a parameter "user" with no value is
            // substituted as the literal text "user".
            params.add(p != null ? p : parameterId);
        }

        return params.toArray(new String[params.size()]);
    }
}
