/*
 * Registers fixed strings with an AtomizedStrings instance in a fixed order: the principal class
 * name, then event names, chain names, common field names, contract parameter names and auth
 * method identifiers. After each list, the method skips the unused remainder of a fixed total for
 * that group, so the group always spans the same number of slots whatever its list length. If a
 * list outgrows its total, the method throws IllegalStateException part way through, after the
 * earlier groups are already registered.
 */
package internal.osp.oidp.aa;

import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;

import java.util.Collection;

public class AdvancedAuthModule
{
    public static void registerStaticStringsForSession(AtomizedStrings atoms)
    {
        // Custom class names.
        atoms.register(NaafPrincipal.class.getName());

        // Built-in AA-NAAF event names.
        for (String eventName : BUILT_IN_EVENTS)
        {
            atoms.register(eventName);
        }
        // !! Must not be smaller than BUILT_IN_EVENTS.size().
        int reservedEventNames = 11 - BUILT_IN_EVENTS.size();
        if (reservedEventNames < 0)
        {
            throw new IllegalStateException("New built-in event names must be registered later");
        }
        atoms.skip(reservedEventNames);

        // Built-in AA-NAAF chain names.
        for (String chainName : BUILT_IN_CHAINS)
        {
            atoms.register(chainName);
        }
        // !! Must not be smaller than BUILT_IN_CHAINS.size().
        int reservedChainNames = 7 - BUILT_IN_CHAINS.size();
        if (reservedChainNames < 0)
        {
            throw new IllegalStateException("New built-in chain names must be registered later");
        }
        atoms.skip(reservedChainNames);

        // Common Naaf field names.
        for (String fieldName : COMMON_FIELD_NAMES)
        {
            atoms.register(fieldName);
        }
        // !! Must not be smaller than COMMON_FIELD_NAMES.size().
        int reservedFieldNames = 11 - COMMON_FIELD_NAMES.size();
        if (reservedFieldNames < 0)
        {
            throw new IllegalStateException("New common field names must be registered later");
        }
        atoms.skip(reservedFieldNames);

        // AA contract parameter names.
        for (String parameterName : CONTRACT_PARAMETERS)
        {
            atoms.register(parameterName);
        }
        // Reserved slots are computed from COMMON_FIELD_NAMES.size(), plus five extra.
        int reservedParameterNames = 12 - COMMON_FIELD_NAMES.size();
        atoms.skip(5);
        if (reservedParameterNames < 0)
        {
            throw new IllegalStateException("New contract parameters must be registered later");
        }
        atoms.skip(reservedParameterNames);

        // Method identifiers.
        for (NaafAuthMethod authMethod : NaafAuthMethod.values())
        {
            atoms.register(authMethod.toXml());
        }
        // !! Must not be smaller than NaafAuthMethod.values().length.
        int reservedMethodIDs = 81 - NaafAuthMethod.values().length;
        if (reservedMethodIDs < 0)
        {
            throw new IllegalStateException("New auth method identifiers must be registered later");
        }
        atoms.skip(reservedMethodIDs);
    }

    /**
     * Names are registered in the listed order, and each one added uses up one of this group's 11
     * slots.
     */
    private static final Collection<? extends String> BUILT_IN_EVENTS = CollectionUtil.finalCollection(
        "Admin UI",
        "Authentication Agent",
        "Authenticators Management",
        "Desktop OTP Tool",
        "Helpdesk",
        "Smartphone Enrollment");
    private static final int INITIAL_BUILT_IN_EVENTS_COUNT = 6;

    private static final Collection<? extends String> BUILT_IN_CHAINS = CollectionUtil.finalCollection(
        "LDAP Password Only",
        "Password Only");
    private static final int INITIAL_BUILT_IN_CHAINS_COUNT = 2;

    private static final Collection<? extends String> COMMON_FIELD_NAMES = CollectionUtil.finalCollection(
        "methods",
        "name",
        "is_trusted",
        "is_enabled",
        "position",
        "short_name",
        "AAEventName");
    private static final int INITIAL_COMMON_FIELD_NAMES_COUNT = 6;

    private static final Collection<? extends String> CONTRACT_PARAMETERS = CollectionUtil.finalCollection(
        "internal.osp.oidp.aa.recaptcha-enable",
        "internal.osp.oidp.aa.recaptcha-site-key",
        "internal.osp.oidp.aa.recaptcha-secret-key",
        "internal.osp.oidp.aa.event-name",
        "internal.osp.oidp.aa.chain-name",
        "internal.osp.oidp.aa.service-event-name",
        "internal.osp.oidp.aa.service-chain-name");
    private static final int INITIAL_CONTRACT_PARAMETERS_COUNT = 7;
}
