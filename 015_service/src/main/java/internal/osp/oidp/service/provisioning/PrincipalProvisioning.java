/*
 * Runs the account-provisioning step of an authentication contract. Given the principal found by
 * an earlier method, it decides whether to provision and copies the configured attributes into the
 * per-request PrincipalProvisioningContext. It then either updates the one existing account a
 * finder matches or creates a new account in the configured authentication source. Creation builds
 * a user name from name-rule segments or a create-account form, takes the password from that form
 * or generates one, and tries the placement contexts in order until the source accepts the
 * account. If the source reports that the name exists, a new name is built with the auto-unique
 * random or counter segments added, and creation is retried. The constructor turns the
 * configuration into helpers (Settings, Segment subclasses, Placement, PasswordGroup) built once,
 * while request state such as collected attributes and the counter lives in the context.
 */
package internal.osp.oidp.service.provisioning;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.AbstractEvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationObject;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationTarget;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluator;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.configuration.attr.transform.CFGAttrTransformation;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthFactorVisibility;
import internal.osp.oidp.configuration.auth.CFGDuplicateResolution;
import internal.osp.oidp.configuration.auth.PrincipalAuthentication;
import internal.osp.oidp.configuration.auth.PrincipalSelection;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeProvisioning;
import internal.osp.oidp.configuration.xml.schema.CFGPrincipalProvisioning;
import internal.osp.oidp.configuration.xml.schema.CFGPrincipalProvisioning.CFGCharacters;
import internal.osp.oidp.configuration.xml.schema.CFGPrincipalProvisioning.CFGPlacement;
import internal.osp.oidp.configuration.xml.schema.CFGPrincipalProvisioning.CFGSegment;
import internal.osp.oidp.configuration.xml.schema.CFGUserLookup;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSinkResult;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.authentication.AuthFailureReason;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.authentication.classes.PrincipalFinder;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.message.NIDPCreateAcctMessage;
import internal.osp.oidp.service.policy.PrincipalEvaluationTarget;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.PrincipalAttrValues;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasProvisioning;
import internal.osp.oidp.service.source.factor.PasswordFactor;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields are assigned once in the constructor and read afterwards through the protected getters,
 * while data for a single request travels in the PrincipalProvisioningContext argument.
 * doAuthenticate is the entry point, with canProvision, updatePrincipal and createPrincipal as its
 * successive stages.
 */
public class PrincipalProvisioning extends ContractExecutableBase<CFGPrincipalProvisioning, PrincipalProvisioningContext>
{
    /**
     * Authentication source that receives new accounts and attribute updates; it also supplies the
     * provisioning contexts that Settings turns into Placement objects.
     */
    private final IAuthenticationSourceHasProvisioning m_authSource;
    /**
     * Parsed name, password, placement and UI configuration; it is built after m_authSource is
     * assigned because the Settings constructor reads the source's provisioning contexts.
     */
    private final Settings                             m_settings;
    /**
     * Locates existing accounts to update; it stays null unless updating existing principals is
     * enabled and either a match expression or a resolvable user lookup is configured, in which
     * case doAuthenticate goes straight to creation.
     */
    private final PrincipalFinder                      m_finder;
    /**
     * Optional gate evaluated against the request and the incoming principal; null means
     * provisioning is not gated.
     */
    private final ExpressionEvaluator                  m_provisionIf;
    /**
     * Transformations keyed by attribute local name, compared without regard to case; an empty map
     * stands in for null so lookups need no null check.
     */
    private final Map<String, AttrTransformation>      m_attrTransformations;

    /**
     * Resolves the provisioning-capable source first, since Settings depends on it, then builds
     * the finder, the gate expression and the transformation map. Configuration problems are
     * thrown from here, so they stop construction instead of appearing per request.
     */
    public PrincipalProvisioning(CFGPrincipalProvisioning config, NIDPAuthenticationService service, Properties props,
            Collection<? extends AuthenticationSourceReference> authSources) throws CoreException
    {
        super(config, service, props, authSources);

        final ConfigurationManager cfgMgr = getService().getConfigurationManager();
        final IAuthenticationSource authSource = cfgMgr.getAuthSource(getConfig().getAuthSourceRefId());
        // Sources that cannot provision are rejected up front, so later code can call
        // provisionPrincipal and setAttributes through the narrower interface.
        if (!(authSource instanceof IAuthenticationSourceHasProvisioning))
        {
            throw new InvalidParameterException("Configured authentication source does not support provisioning.");
        }
        m_authSource = (IAuthenticationSourceHasProvisioning) authSource;
        if (getAuthSource() == null)
        {
            throw new InvalidParameterException("Authentication source with identifier '"
                    + getConfig().getAuthSourceRefId() + "' not found.");
        }
        try
        {
            // Settings reports bad configuration with IllegalArgumentException, for example a
            // placement context number outside the source's list, or a malformed segment pattern
            // through Pattern.compile, because PatternSyntaxException is a subclass. The message
            // is rewrapped as a SEVERE CoreException. An unknown segment type throws
            // IllegalStateException, which this catch does not cover.
            m_settings = new Settings(getConfig());
        }
        catch (IllegalArgumentException x)
        {
            throw new CoreException(new LoggableMessage(x.getMessage(), Level.SEVERE));
        }

        PrincipalFinder finder = null;
        // A finder is built only in update mode. An explicit match expression takes precedence
        // over the user lookup reference, and if the lookup id resolves to nothing the finder
        // stays null.
        if (getConfig().isUpdateExistingPrincipal())
        {
            try
            {
                if (getConfig().getMatchExistingExpression() != null)
                {
                    finder = PrincipalFinder.newInstance(getConfig().getMatchExistingExpression(), getAuthSource());
                }
                else
                {
                    final CFGUserLookup look = cfgMgr.getUserLookup(getConfig().getUserLookupRefId());
                    if (look != null)
                    {
                        finder = PrincipalFinder.newInstance(look, getAuthSource());
                    }
                }
            }
            catch (Exception x)
            {
                // Any failure while building the finder, checked or not, is wrapped so the caller
                // sees one CoreException type with the cause attached.
                throw new CoreException(new LoggableMessage(
                        "Unexpected error creating principal finder", Level.SEVERE), x);
            }
        }
        m_finder = finder;

        ExpressionEvaluator pi = null;
        if (getConfig().getProvisionIfExpression() != null)
        {
            // Compiled against two schemas, the request schema and the source's principal schema,
            // which match the RequestSourceObject and PrincipalEvaluationTarget that
            // doAuthenticate later passes to match.
            pi = new ExpressionEvaluator(getConfig().getProvisionIfExpression(),
                    RequestSourceObject.getSchema(), getAuthSource().getSchema());
        }
        m_provisionIf = pi;

        Map<String, AttrTransformation> trans = null;
        // Only definitions that are themselves enabled and carry an enabled transformation are
        // registered. The map is created lazily, and a later definition with the same local name,
        // ignoring case, replaces the earlier one.
        for (final CFGAttributeProvisioning ap : getConfig().getAttrDefinitions())
        {
            if (ap.isEnabled())
            {
                final CFGAttrTransformation cfg = ap.getAttrTransformation();
                if (cfg != null && cfg.isEnabled())
                {
                    if (trans == null)
                    {
                        trans = new TreeMap<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
                    }
                    trans.put(ap.getAttrLocalName(), AttrTransformation.getTransformation(cfg));
                }
            }
        }
        m_attrTransformations = (trans != null) ? trans : Collections.<String, AttrTransformation>emptyMap();
    }

    public static AuthClassType getType()
    {
        return AuthClassType.PROVISIONING;
    }

    protected IAuthenticationSourceHasProvisioning getAuthSource()
    {
        return m_authSource;
    }

    protected Settings getSettings()
    {
        return m_settings;
    }

    protected PrincipalFinder getFinder()
    {
        return m_finder;
    }

    protected ExpressionEvaluator getProvisionIf()
    {
        return m_provisionIf;
    }

    /**
     * Returns null when the attribute has no enabled transformation; getPrincipalAttributes then
     * passes the values through unchanged.
     */
    protected AttrTransformation getAttrTransformation(String attrName)
    {
        return m_attrTransformations.get(attrName);
    }

    /**
     * Each request gets its own context wrapping the generic one; it holds the collected
     * attributes and the counter read by counter segments.
     */
    @Override
    protected PrincipalProvisioningContext createClassContext(AuthClassContext context)
    {
        return new PrincipalProvisioningContext(context);
    }

    /**
     * Returns NOT_AUTHENTICATED when there is no earlier principal or it lacks an auth id. Returns
     * AUTHENTICATED to let the contract continue when provisioning is skipped, succeeds, or is not
     * wanted, and HANDLED_REQUEST or a SHOW_PAGE state when a page has been queued. Example: a
     * principal from another source, with no gate, all required attributes present and no finder,
     * goes straight to createPrincipal.
     */
    @Override
    protected AuthState doAuthenticate(PrincipalProvisioningContext context)
    {
        AuthState authState = AuthState.AUTHENTICATED;
        final NIDPPrincipal tmpPrn = context.getPrincipalFromPreviousMethod();
        if (tmpPrn != null && tmpPrn.getAuthId() != null)
        {
            // The principal already lives in this source, so only update mode gives a reason to go
            // on.
            if (getAuthSource().getId().equals(tmpPrn.getAuthId())
                    && !getConfig().isUpdateExistingPrincipal())
            {
                return AuthState.AUTHENTICATED;
            }

            if (getProvisionIf() != null)
            {
                try
                {
                    final RequestSourceObject obj = new RequestSourceObject(context.getService(),
                            context.getRequest(), context.getSession(), context.getSessionData(), context);
                    final PrincipalEvaluationTarget target = new PrincipalEvaluationTarget(context, tmpPrn);
                    // An empty match set means the gate did not select this principal, so the step
                    // passes through without provisioning.
                    if (getProvisionIf().match(obj, target).isEmpty())
                    {
                        return AuthState.AUTHENTICATED;
                    }
                }
                catch (CoreExceptionWithOutcome | ExpressionEvaluationException x)
                {
                    // A failed evaluation either shows the error page, when configured, or lets
                    // authentication continue as if the gate had not matched.
                    if (getConfig().isErrorPageOnFail())
                    {
                        return setErrorPage(context);
                    }
                    return AuthState.AUTHENTICATED;
                }
            }

            // canProvision also copies the required and optional attribute values into the
            // context. updatePrincipal, createPrincipal and the attribute segments read them from
            // there, so it has to run before either stage.
            if (canProvision(context, tmpPrn))
            {
                // Either we were unable to find the user (and are creating a new account)
                // or we are updating an existing account.
                authState = AuthState.NOT_AUTHENTICATED;
                // Update comes first. NOT_AUTHENTICATED from the update, or having no finder at
                // all, falls through to creation, while an error page from the update
                // (SHOW_PAGE_TERMINATE) skips creation. Example: zero matches give
                // NOT_AUTHENTICATED without a page, so a new account is created when creation is
                // enabled.
                if (getFinder() != null)
                {
                    authState = updatePrincipal(context, tmpPrn);
                }

                if (authState == AuthState.NOT_AUTHENTICATED)
                {
                    if (getConfig().isCreateNewPrincipal())
                    {
                        authState = createPrincipal(context, tmpPrn);
                    }
                    else if (getConfig().isErrorPageOnFail())
                    {
                        return setErrorPage(context);
                    }
                    else
                    {
                        // With creation off and no error page, the step yields AUTHENTICATED
                        // without having provisioned anything.
                        authState = AuthState.AUTHENTICATED;
                    }
                }
            }
            else
            {
                // Required attributes are absent. If the request asked for provisioning explicitly
                // (option=provision), the create-account page is shown with a lacking-data message
                // and a return URL carrying create.x; otherwise the session's main page is
                // rendered.
                final String option = context.getRequest().getParameter("option");
                context.getService().getLogging().logTrace("Cannot provision: option: " + option);
                if ("provision".equals(option))
                {
                    final String msg = ResourceManager.getInstance().getString(context.getService(),
                            OIDPEndUserResDesc.PROVISIONING_LACKING_DATA);
                    context.getSession().setMessage(new NIDPCreateAcctMessage(
                            getReturnUrl(context), msg, false, false, false));
                    UIResponder.jspResponse("createacct");
                }
                else
                {
                    UIResponder.jspResponse(context.getSession().getMainJSP());
                }
                // HANDLED_REQUEST signals that a response page has already been chosen through
                // UIResponder.
                authState = AuthState.HANDLED_REQUEST;
            }
        }
        else
        {
            authState = AuthState.NOT_AUTHENTICATED;
        }
        return authState;
    }

    /**
     * Collects name-rule segments marked required that name an attribute, plus enabled value
     * definitions whose decorator is not "optional". The set is wrapped as a single alternative,
     * so callers receive exactly one group.
     */
    @Override
    public Collection<? extends Collection<? extends String>> getRequiredPrincipalAttributes()
    {
        final Collection<String> required = new HashSet<>();
        if (getConfig().getNameRule() != null)
        {
            for (final CFGSegment segment : getConfig().getNameRule().getSegments())
            {
                if (segment.isRequired() && StringUtil.isDefined(segment.getAttrName()))
                {
                    required.add(segment.getAttrName());
                }
            }
        }
        for (final CFGAttributeProvisioning cfg : getConfig().getValues())
        {
            if (cfg.isEnabled() && !"optional".equals(cfg.getDecorator()))
            {
                required.add(cfg.getAttrLocalName());
            }
        }
        return Collections.singleton(required);
    }

    /**
     * Mirror of the required list: segments not marked required and enabled values decorated
     * "optional". The two sets are built independently, so a name can appear in both when a
     * required segment and an optional value use the same attribute.
     */
    @Override
    public Collection<? extends String> getOptionalPrincipalAttributes()
    {
        final Collection<String> optional = new HashSet<>();
        if (getConfig().getNameRule() != null)
        {
            for (final CFGSegment segment : getConfig().getNameRule().getSegments())
            {
                if (!segment.isRequired() && StringUtil.isDefined(segment.getAttrName()))
                {
                    optional.add(segment.getAttrName());
                }
            }
        }
        for (final CFGAttributeProvisioning cfg : getConfig().getValues())
        {
            if (cfg.isEnabled() && "optional".equals(cfg.getDecorator()))
            {
                optional.add(cfg.getAttrLocalName());
            }
        }
        return optional;
    }

    /**
     * Succeeds when every name in the configured required list yields at least one value; optional
     * names are fetched afterwards, and a miss there has no effect. Both fetches store values in
     * the context as a side effect, and required values that were found stay stored even when
     * another one is absent.
     */
    protected boolean canProvision(PrincipalProvisioningContext context, NIDPPrincipal principal)
    {
        final Collection<? extends String> req = getConfig().getRequiredAttributes();
        if (!getAttrValues(context, principal, req))
        {
            if (context.getService().getLogging().isLoggableInfo())
            {
                // The builder takes two levels, INFO for the summary and FINER for detail, and is
                // closed by try-with-resources once the session summary has been appended.
                try (final LogMessageBuilder msg = new LogMessageBuilder(Level.INFO, Level.FINER,
                        context.getService().getLogging()))
                {
                    StringUtil.labelTerse(msg,
                            "Account provisioning failed due to failure to obtain all required" +
                            " attributes", 0);
                    StringUtil.toStringAbbreviatedVerbose(msg, "Session", context.getSession(), 1);
                }
            }
            return false;
        }

        final Collection<? extends String> opt = getConfig().getOptionalAttributes();
        getAttrValues(context, principal, opt);

        return true;
    }

    /**
     * Returns false if any name yields no values but keeps looping, so the remaining names are
     * still looked up and stored. An empty name list returns true.
     */
    protected boolean getAttrValues(PrincipalProvisioningContext context, NIDPPrincipal principal,
            Collection<? extends String> attrNames)
    {
        boolean result = true;
        // Create this object even if we might not find any
        // attributes. This means that even if there are expressions,
        // unknown attributes will evaluate to empty.
        PrincipalAttrValues principalAttrValues = new PrincipalAttrValues(context.getService(),
                context.getRequest(), context.getSession(), context.getSessionData(), principal);
        for (final String name : attrNames)
        {
            final Collection<? extends String> vals = principalAttrValues.getValues(name);
            if (!CollectionUtil.isEmpty(vals))
            {
                // Values go into the context under the requested name; getPrincipalAttributes and
                // AttrSegment later read them by that same name.
                context.addAttribute(new AttributeSourceValue(name, vals));
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * The message is resolved for the locale of the current request, taken from the thread-local
     * request context.
     */
    protected LocalizableMessage getDefaultFailMessage(final AuthClassContext context)
    {
        return new LocalizableMessage(context.getService(),
                OIDPEndUserResDesc.PRINCIPAL_PROVISIONING_FAILED,
                OSPRequestContext.getThreadLocal().getLocale());
    }

    /**
     * Queues the generic "err" page with the localized failure text under "usermessage" and
     * returns SHOW_PAGE_TERMINATE, which doAuthenticate, updatePrincipal and createPrincipal hand
     * back unchanged.
     */
    protected AuthState setErrorPage(final AuthClassContext context)
    {
        final LocalizableMessage msg = getDefaultFailMessage(context);
        final PageToShow ptps = new PageToShow("err");
        ptps.addAttribute("usermessage",
                msg.getMessage(context.getService(), OSPRequestContext.getThreadLocal().getLocale()));
        context.setPageToShow(ptps);
        return AuthState.SHOW_PAGE_TERMINATE;
    }

    /**
     * Default character groups used when password generation is on but no groups are configured;
     * Settings gives each one a minimum of 1 and no maximum.
     */
    private static final String PWD1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String PWD2 = "abcdefghijklmnopqrstuvwxyz";
    private static final String PWD3 = "0123456789";

    private static final String[] DEFAULT_PWD_SETS =
    {
        PWD1, PWD2, PWD3
    };

    /**
     * Query parameter added with value 1 to the create-account return URL; its presence on a later
     * request marks that request as a submission of the create-account form.
     */
    private static final String  CREATE_INDICATOR_PARAM = "create.x";

    /**
     * Attribute names recognised in placement selection expressions. "Placement" is the optional
     * prefix stripped by getParsedPlacementAttrName, Placement answers Context and Order, and the
     * schema types Order as a number.
     */
    private static final String  NAME_PLACEMENT         = "Placement";
    private static final String  NAME_CONTEXT           = "Context";
    private static final String  NAME_ORDER             = "Order";

    /**
     * Generates a password from the password groups, as long as the configured maximum when that
     * maximum is 2 or more. One random int serves as a pool of digits: getChar and the index
     * choice divide it by the number of live groups after each use, and a fresh int is drawn once
     * it reaches zero. A group leaves the working list when its use count reaches its maximum,
     * unless it is the last one. A maximum of zero or less gives an empty string.
     */
    private String generatePassword(PrincipalProvisioningContext context)
    {
        int remaining = getSettings().getMaxPasswordLen();
        if (remaining <= 0)
        {
            return "";
        }

        final StringBuilder result = new StringBuilder();
        // Working copies start with zero use counts, so limits are counted separately for each
        // generated password.
        final List<WorkingPasswordGroup> wsets
                = new ArrayList<>(getSettings().getPasswordGroups().size());
        for (final PasswordGroup set : getSettings().getPasswordGroups())
        {
            wsets.add(new WorkingPasswordGroup(set));
        }
        // Single-element arrays let getChar update the shared random pool and the minimum counter
        // in place.
        final int[] rand = { RandomUtil.generateRandomInt() };
        // mins[0] counts picks from groups whose minimum is above zero; the loop compares it with
        // the total of the configured minimums.
        final int[] mins = new int[1];

        // First character is guaranteed to be from the first set.
        result.append(getChar(rand, 0, wsets, mins));
        --remaining;
        // Last character is guaranteed to be from the last set
        final char lastChar = getChar(rand, wsets.size() - 1, wsets, mins);
        --remaining;
        // Other characters are chosen randomly.
        while (remaining > 0 && !wsets.isEmpty())
        {
            // When the picks still owed to minimums equal the slots left, with the reserved last
            // character already subtracted, groups whose use count exceeds their minimum are
            // removed before the next pick.
            if (getSettings().getPasswordMinTotalCount() - mins[0] == remaining)
            {
                // The remaining characters are needed to meet the minimums, so
                // drop the sets that have been used more than their minimum.
                for (final Iterator<WorkingPasswordGroup> it = wsets.iterator(); it.hasNext();)
                {
                    final WorkingPasswordGroup testSet = it.next();
                    if (testSet.getUseCount() > testSet.getMin())
                    {
                        it.remove();
                    }
                }
            }

            // The pool is refreshed only when it has been divided down to zero, so several picks
            // share one random int.
            if (rand[0] == 0)
            {
                rand[0] = RandomUtil.generateRandomInt();
            }
            // Java's % keeps the sign of the dividend, so a negative pool gives a negative
            // remainder that is flipped; for example -7 % 3 is -1, giving index 1.
            int index = rand[0] % wsets.size();
            if (index < 0)
            {
                index = -index;
            }
            // Discards the digit just used for the group index.
            rand[0] /= wsets.size();
            result.append(getChar(rand, index, wsets, mins));
            --remaining;
        }
        // Append the character set aside from the last set.
        result.append(lastChar);

        return result.toString();
    }

    /**
     * Takes one character from the group at index. The pool is divided first, so the character
     * choice uses different digits than the index, then the group's use count rises, and mins[0]
     * rises if the group has a minimum. The group is removed by identity once its count reaches
     * its maximum, unless it is the sole remaining group, which keeps the list non-empty for later
     * picks.
     */
    private char getChar(int[] rand, int index, List<WorkingPasswordGroup> wsets, int[] mins)
    {
        final WorkingPasswordGroup wset = wsets.get(index);
        rand[0] /= wsets.size();
        final char result = wset.getChar(rand[0]);
        if (wset.getMin() > 0)
        {
            ++mins[0];
        }
        if (wset.getUseCount() < wset.getMax() || wsets.size() <= 1)
        {
            // Keep the set while it is below its maximum or is the only one left.
        }
        else
        {
            wsets.remove(wset);
        }
        return result;
    }

    /**
     * Builds the creation log in two tiers: info level adds the name and placement context, and
     * trace level adds the source, the password through toStringSensitive, and the attribute count
     * and list. The text is then written at INFO through the authentication log.
     */
    private void logCreation(PrincipalProvisioningContext context, String name, String password,
                             Placement placement, Collection<? extends AttributeSourceValue> attrs)
    {
        final NIDPLogging log = context.getService().getLogging();
        final StringBuilder msg = new StringBuilder();
        if (log.isLoggableInfo())
        {
            StringUtil.toString(msg, "Provisioned principal", name, 0);
            StringUtil.toString(msg, "Placement", placement.getContext(), 1);
        }
        if (log.isLoggableTrace())
        {
            StringUtil.toStringAbbreviated(msg, "Auth source", getAuthSource(), 1);
            StringUtil.toStringSensitive(msg, "Password", password, 1);
            StringUtil.toString(msg, "Attribute count", attrs.size(), 1);
            StringUtil.toStringAbbreviated(msg, "Attr", attrs, 2);
        }
        log.logAuthentication(msg.toString(), Level.INFO);
    }

    /**
     * Emitted only when create-account auditing is enabled at info level. The outcome is success
     * when error is null and failure otherwise, with the exception attached. The target component
     * becomes the existing component and the source display name joined by a backslash, so an
     * existing "IdP" and a source named "Directory" give IdP\Directory.
     */
    private void auditCreateAccount(final PrincipalProvisioningContext context, final String name,
            final NIDPPrincipal principal, final Throwable error)
    {
        if (context.getService().getLogging().isAuditableInfo(
                XdasTaxonomy.XDAS_AE_CREATE_ACCOUNT))
        {
            final IAuthenticationSourceHasProvisioning as = getAuthSource();
            final AuditEvent event = context.getService().getLogging().buildFederationAudit(
                    XdasTaxonomy.XDAS_AE_CREATE_ACCOUNT, Level.INFO);
            event.xdasOutcome(error == null ? XdasOutcome.XDAS_OUT_SUCCESS : XdasOutcome.XDAS_OUT_FAILURE)
                 .targetName(name).eventDescription("Provision account for " + name)
                 .exceptionInfo(context.getService(), error);
            event.put(SessionFields.OIDP_FIELD_SESSIONID, context.getSession().getImmutableId());
            String asName = as.getDisplayName();
            if (event.getTargetSvcComp() != null)
            {
                asName = event.getTargetSvcComp() + '\\' + asName;
            }
            event.targetSvcComp(asName);
            context.getService().getLogging().audit(event);
        }
    }

    /**
     * Repeats name building and creation until an account is created, getPrincipalNameAndPassword
     * returns a non-AUTHENTICATED state, or a failure other than an existing name occurs. exists
     * tells the name builder that the previous name was taken, which makes it add auto-unique
     * segments or ask the user again.
     */
    private AuthState createPrincipal(PrincipalProvisioningContext context, NIDPPrincipal principal)
    {
        // Get a principal name and use it to create a new principal.
        // If the account already exists, loop.
        final StringBuilder name = new StringBuilder();
        final StringBuilder password = new StringBuilder();
        boolean exists = false;
        for (int attempt = 0; ; ++attempt)
        {
            final AuthState authState = getPrincipalNameAndPassword(context, name, password,
                    attempt, exists);
            // SHOW_PAGE, a cancel state or NOT_AUTHENTICATED from the name builder ends creation
            // and is returned as is.
            if (authState != AuthState.AUTHENTICATED)
            {
                return authState;
            }
            String nameStr = name.toString();
            // Lowercasing uses the request locale, so locale-specific case rules apply to the
            // stored name.
            if (getConfig().isLowercaseUsername())
            {
                nameStr = nameStr.toLowerCase(OSPRequestContext.getThreadLocal().getLocale());
            }
            String passwordStr = password.toString();

            // The session principal is swapped to the incoming principal for the duration of the
            // source calls and restored in finally, including when an exception escapes.
            final NIDPPrincipal save = context.getSession().getPrincipal();
            context.getSession().setPrincipal(principal);
            final Collection<Throwable> errors = new ArrayList<>();
            // PasswordFactor is closed by try-with-resources when this attempt ends, whether or
            // not the account was created.
            try (AuthFactor changeP = new PasswordFactor(passwordStr))
            {
                final Set<AuthFactor> phfs = Collections.singleton(changeP);
                // Attributes are computed once per attempt and shared by the placements tried in
                // it.
                final Collection<? extends AttributeSourceValue> attrs
                        = getPrincipalAttributes(context);
                // Placements are tried in configured order; the first one the source accepts ends
                // the method, while a failure is recorded and the next placement is tried. A
                // placement whose selector does not return it is skipped without recording an
                // error.
                for (final Placement context2 : getSettings().getPlacementContexts())
                {
                    try
                    {
                        if (context2.getSelector() != null)
                        {
                            // The selector evaluates the request with this placement as target,
                            // and the placement is eligible only if the matched set contains it.
                            if (!context2.getSelector().match(context, context2).contains(context2))
                            {
                                continue;
                            }
                        }
                        try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST,
                                context.getService().getLogging())) // Attempting to create user...
                        {
                            StringUtil.labelTerse(msg, "Create principal", 0);
                            StringUtil.toStringTerse(msg, "Name", nameStr, 1);
                            StringUtil.toStringTerse(msg, "Password length",
                                    password.length(), 1);
                            if (msg.isLoggableVerbose() && !CollectionUtil.isEmpty(attrs))
                            {
                                final Collection<String> attrNames = new ArrayList<>(attrs.size());
                                for (final AttributeSourceValue value : attrs)
                                {
                                    attrNames.add(value.getName());
                                }
                                StringUtil.toStringVerbose(msg, "Attributes",
                                        StringUtil.toSingleString(attrNames), 1);
                            }
                        }
                        // Identities of the incoming principal are attached to the new principal;
                        // a failure to attach one only logs a warning and does not undo the
                        // creation.
                        NIDPPrincipal concatPrn = getAuthSource().provisionPrincipal(
                                context.getSession(), nameStr, phfs, context2.getContext(), attrs);
                        for (final NIDPIdentity identity : principal.getIdentities())
                        {
                            try
                            {
                                concatPrn.addIdentity(identity, true);
                            }
                            catch (Exception e)
                            {
                                context.getService().getLogging().logWarning(MessageFormat.format(
                                        "Unable so associated identity ''{0}'' with mapped" +
                                                " principal ''{1}''",
                                        identity.getId(), concatPrn.getUserIdentifier()));
                            }
                        }
                        logCreation(context, nameStr, passwordStr, context2, attrs);
                        // The context principal is replaced only when configured; otherwise the
                        // contract keeps the incoming principal.
                        if (getConfig().isUseProvisionedPrincipal())
                        {
                            context.setPrincipal(concatPrn);
                        }
                        // The audit receives the name as built, before any lowercasing applied to
                        // nameStr.
                        auditCreateAccount(context, name.toString(), concatPrn, null);
                        return AuthState.AUTHENTICATED;
                    }
                    catch (Exception e)
                    {
                        errors.add(e);
                    }
                }
            }
            finally
            {
                context.getSession().setPrincipal(save);
            }

            // If we're here, there was an error. Loop through them and log each one.
            exists = false;
            // The whole cause chain of each collected error is searched for
            // PrincipalExistsException. An error with it anywhere in the chain counts as a name
            // clash and leads to a retry, while other errors are logged as warnings and audited as
            // failures. If both kinds occur in one attempt, the retry still happens.
            for (final Throwable x : errors)
            {
                boolean found = false;
                Throwable scan = x;
                do
                {
                    if (scan instanceof PrincipalExistsException)
                    {
                        found = true;
                    }
                    scan = scan.getCause();
                }
                while (scan != null);
                if (found)
                {
                    found = false;
                    if (context.getService().getLogging().isLoggableInfo())
                    {
                        try (final LogMessageBuilder msg = new LogMessageBuilder(Level.INFO, Level.FINER,
                                context.getService().getLogging())) // Failed: User exists...
                        {
                            StringUtil.labelTerse(msg,
                                    "Provisioning failed because principal already exists", 0);
                            StringUtil.toStringTerse(msg, "Name", nameStr, 1);
                        }
                    }
                    exists = true;
                }
                else
                {
                    // Something else happened. Log and audit it.
                    if (context.getService().getLogging().isLoggableWarning())
                    {
                        context.getService().getLogging().logWarning("Provisioning Error: " + x.toString());
                    }
                    auditCreateAccount(context, name.toString(), null, x);
                }
            }
            // No clash was seen, which includes the case where every placement was skipped by its
            // selector and no error was collected, so creation stops here.
            if (!exists)
            {
                // Something unexpected happened. Give up.
                break;
            }
            // The account exists; build another name and try again.
            name.setLength(0);
        }

        // If we got here, we failed to create a user.
        AuthState authState = AuthState.NOT_AUTHENTICATED;
        // Failure handling: the error page when configured. Otherwise, if this request came from
        // the create-account form (create.x present), the form is shown again with a
        // provisioning-error message and HANDLED_REQUEST is returned. In the remaining case
        // NOT_AUTHENTICATED is returned for doAuthenticate to pass on.
        if (getConfig().isErrorPageOnFail())
        {
            authState = setErrorPage(context);
        }
        else
        {
            final String create = context.getRequest().getParameter(CREATE_INDICATOR_PARAM);
            if (create != null)
            {
                final String msg = ResourceManager.getInstance().getString(context.getService(),
                        OIDPEndUserResDesc.PROVISIONING_ERROR);
                context.getSession().setMessage(new NIDPCreateAcctMessage(
                        getReturnUrl(context), msg, false, false, false));
                UIResponder.jspResponse("createacct");
                authState = AuthState.HANDLED_REQUEST;
            }
        }
        return authState;
    }

    /**
     * Continue URL for the contract with create.x=1 added, so the follow-up request from the form
     * is recognised by getPrincipalNameAndPassword and createPrincipal.
     */
    private String getReturnUrl(PrincipalProvisioningContext context)
    {
        return context.getContractContinueUrl().setQueryItem(
                CREATE_INDICATOR_PARAM, new String[] { Integer.toString(1) }).toString();
    }

    /**
     * Looks up existing accounts in the source from the incoming principal's attributes. No match
     * returns NOT_AUTHENTICATED with no page, letting doAuthenticate create an account, and
     * several matches update nothing. With one match the collected attributes are written, and any
     * result whose status is not "OK" fails the update and goes into one SEVERE log message.
     * Example: two matches with the error page configured return SHOW_PAGE_TERMINATE, so no
     * account is created.
     */
    protected AuthState updatePrincipal(PrincipalProvisioningContext context, NIDPPrincipal princ)
    {
        final PrincipalAttrValues dfs = new PrincipalAttrValues(context, princ);
        final Collection<? extends NIDPPrincipal> matches = getFinder().findPrincipals(context,
                getAuthSource(), dfs, true);
        if (CollectionUtil.isEmpty(matches))
        {
            return AuthState.NOT_AUTHENTICATED;
        }
        // If any of multiple principals match, don't update anything.
        AuthState result = AuthState.NOT_AUTHENTICATED;
        if (matches.size() == 1)
        {
            final NIDPPrincipal match = CollectionUtil.getFirst(matches);
            final Collection<? extends AttributeSourceValue> vals = getPrincipalAttributes(context);

            StringBuilder errors = null;
            // With no attributes to write, setAttributes is not called and the single match counts
            // as updated.
            if (!CollectionUtil.isEmpty(vals))
            {
                for (final AttributeSinkResult p : getAuthSource().setAttributes(
                        context.getSession(), match, vals).getResults())
                {
                    // Look for any that didn't get set OK.
                    if (!"OK".equals(p.getStatus()))
                    {
                        if (errors == null)
                        {
                            errors = new StringBuilder("Error updating one or more attributes:\n");
                        }
                        StringUtil.message(errors, p.toString(), 1);
                    }
                }
            }
            if (errors != null)
            {
                context.getService().getLogging().logSevere(errors.toString());
            }
            else
            {
                if (getConfig().isUseProvisionedPrincipal())
                {
                    context.setPrincipal(match);
                }
                result = AuthState.AUTHENTICATED;
            }
        }
        if (result != AuthState.AUTHENTICATED)
        {
            if (getConfig().isErrorPageOnFail())
            {
                result = setErrorPage(context);
            }
        }
        return result;
    }

    /**
     * Builds the list written to the source from the values canProvision stored in the context, in
     * configured order. An enabled value is renamed to its target attribute when one is set and
     * then transformed. The transformation is looked up by the local name, and an empty
     * transformation result drops the attribute entirely. Values absent from the context are
     * skipped.
     */
    private Collection<? extends AttributeSourceValue> getPrincipalAttributes(
            PrincipalProvisioningContext context)
    {
        final Collection<AttributeSourceValue> attrs = new ArrayList<>();
        for (final CFGAttributeProvisioning cfg : getConfig().getValues())
        {
            if (cfg.isEnabled())
            {
                AttributeSourceValue val = context.getAttribute(cfg.getAttrLocalName());
                if (val != null)
                {
                    if (StringUtil.isDefined(cfg.getTargetAttrName()))
                    {
                        val = new AttributeSourceValue(cfg.getTargetAttrName(), val);
                    }
                    final AttrTransformation trns = getAttrTransformation(cfg.getAttrLocalName());
                    if (trns != null)
                    {
                        final Collection<? extends String> vals = trns.transform(val.getDataItemValues());
                        if (CollectionUtil.isEmpty(vals))
                        {
                            val = null;
                        }
                        else
                        {
                            final AttributeSourceValue a2 = new AttributeSourceValue(val);
                            a2.setDataItemValue(vals);
                            val = a2;
                        }
                    }
                    if (val != null)
                    {
                        attrs.add(val);
                    }
                }
            }
        }
        return attrs;
    }

    /**
     * Fills name and password, or queues the create-account page and returns SHOW_PAGE. A first
     * visit with prompting shows the empty form. On a submitted form (create.x present), a user id
     * within the name limit is accepted. The password pair is read only when the name is no longer
     * needed and is accepted if both entries match and the length lies within the configured
     * bounds. Rejected input puts the reason shown on the redisplayed form into prompt1. When the
     * previous name was taken, the unavailable message is used instead.
     */
    private AuthState getPrincipalNameAndPassword(PrincipalProvisioningContext context,
                                                  StringBuilder name, StringBuilder password, int attempts,
                                                  boolean alreadyExists)
    {
        boolean prompt = false;
        boolean promptUsername = getSettings().isPromptForName();
        boolean promptPassword = getSettings().isPromptForPassword();
        String prompt1 = null;
        if (!alreadyExists && (promptUsername || promptPassword))
        {
            // Determine if this is a first visit or is the result of an entry
            // during an earlier pass. (There will be a username field in the latter
            // case.)
            if (context.getRequest().getParameter(CREATE_INDICATOR_PARAM) != null)
            {
                if (context.getSession().getMessage() instanceof NIDPCreateAcctMessage)
                {
                    // Clear the earlier account-creation message.
                    context.getSession().setMessage(null);
                }
                // A true ccancelid parameter, read from the thread-local request, cancels
                // provisioning with USER_CANCELED as the failure reason.
                if (Boolean.parseBoolean(OSPRequestContext.getThreadLocal().getParameter("ccancelid")))
                {
                    context.getSessionData().setAuthFailureReason(AuthFailureReason.USER_CANCELED);
                    return setCancelState(context);
                }
                final String tryName = context.getRequest().getParameter("Ecom_User_ID");
                if (StringUtil.isDefined(tryName))
                {
                    // Example: with a name limit of 8, a submitted "jonathansmith" of 13
                    // characters is rejected with the length message and is not appended to name.
                    if (tryName.length() > getSettings().getMaxPrincipalNameLen())
                    {
                        prompt1 = ResourceManager.getInstance().getString(context.getService(),
                                OIDPEndUserResDesc.PROVISIONING_USERNAME_LENGTH, new String[]
                                {
                                    Integer.toString(getSettings().getMaxPrincipalNameLen())
                                });
                    }
                    else
                    {
                        name.append(tryName);
                        promptUsername = false;
                    }
                }
                else if (promptUsername)
                {
                    prompt1 = ResourceManager.getInstance().getString(context.getService(),
                            OIDPEndUserResDesc.PROVISIONING_LACKING_DATA);
                }

                // The password pair is examined only once the name is settled; if either field is
                // absent the password stays required with no message.
                if (promptPassword && !promptUsername)
                {
                    final String password1 = context.getRequest().getParameter("Ecom_Password");
                    final String password2 = context.getRequest().getParameter("Ecom_Password2");
                    if (password1 != null && password2 != null)
                    {
                        if (password1.equals(password2))
                        {
                            if (password1.length() >= getSettings().getMinPasswordLen()
                                    && password1.length() <= getSettings().getMaxPasswordLen())
                            {
                                password.append(password1);
                                promptPassword = false;
                            }
                            else
                            {
                                prompt1 = ResourceManager.getInstance().getString(
                                        context.getService(), OIDPEndUserResDesc.PROVISIONING_PASSWORD_LENGTH, new String[]
                                        {
                                            Integer.toString(getSettings().getMinPasswordLen()),
                                            Integer.toString(getSettings().getMaxPasswordLen())
                                        });
                                // After a password error the name is requested again when names
                                // are prompted for, so the redisplayed form asks for both.
                                promptUsername = getSettings().isPromptForName();
                            }
                        }
                        else // Passwords don't match
                        {
                            prompt1 = ResourceManager.getInstance().getString(context.getService(),
                                    OIDPEndUserResDesc.PROVISIONING_PASSWORDS_NOMATCH);
                            promptUsername = getSettings().isPromptForName();
                        }
                    }
                }
            }
            else
            {
                // We've never asked.
                prompt = true;
            }
        }
        else
        {
            // Reached when the previous name was taken or when nothing is prompted for; the
            // unavailable message appears only if the page is displayed below. When names are not
            // prompted, the password is not asked for again.
            prompt1 = ResourceManager.getInstance().getString(context.getService(),
                    OIDPEndUserResDesc.PROVISIONING_USERNAME_UNAVAIL);
            if (!promptUsername)
            {
                promptPassword = false;
            }
        }
        // The form is needed on a first visit, when a field is still outstanding, or when the name
        // was taken and no random or counter segment can vary it. Example: a rule with only
        // attribute segments and a clash gives the page with the unavailable message.
        if (prompt || promptUsername || promptPassword || alreadyExists && !getSettings().isNameAutoUnique())
        {
            // Prompt is needed.
            if (alreadyExists && !promptUsername)
            {
                promptPassword = false;
            }
            context.getSession().setMessage(new NIDPCreateAcctMessage(
                    getReturnUrl(context), prompt1, false, promptUsername, promptPassword));
            final PageToShow ptps = new PageToShow("createacct");
            context.setPageToShow(ptps);
            // Settings is passed as the page's UI configuration, since it implements
            // PrincipalSelection and PrincipalAuthentication.
            sendLoginPageData(context, getSettings());
            return AuthState.SHOW_PAGE;
        }
        // A password is generated when none was entered; on retries the buffer still holds the
        // first attempt's password.
        if (password.length() == 0)
        {
            password.append(generatePassword(context));
        }
        if (name.length() != 0)
        {
            // We got a user name from the request.
            return AuthState.AUTHENTICATED;
        }
        // Create a name for the user using the name scheme from the config.
        if (CollectionUtil.isEmpty(getSettings().getSegments()))
        {
            return AuthState.AUTHENTICATED;
        }
        Segment prior = null;
        for (final Segment segment : getSettings().getSegments())
        {
            // On a first attempt, auto-unique segments are left out unless marked required; after
            // a clash they are included. The junction written before a value belongs to the
            // previously included segment, even if that segment produced no value. Example: an
            // attribute segment giving "smith" with junction "." followed by an optional counter
            // at 7 in radix 10 gives "smith" first and "smith.7" after a clash.
            if (!segment.isAutoUnique() || segment.isRequired() || alreadyExists)
            {
                final String value = segment.getValue(context);
                if (StringUtil.isDefined(value))
                {
                    if (prior != null)
                    {
                        if (StringUtil.isDefined(prior.getJunction()))
                        {
                            name.append(prior.getJunction());
                        }
                    }
                    name.append(value);
                }
                prior = segment;
            }
        }
        context.getService().getLogging().logTrace(
                "Built provisioning user name from segments and junction. Result: " + name.toString());

        // Here the overall length limit is checked only on retries with auto-unique segments;
        // getValue has already cut each segment to its own maximum.
        if (alreadyExists && getSettings().isNameAutoUnique())
        {
            if (name.length() > getSettings().getMaxPrincipalNameLen())
            {
                context.getService().getLogging().logWarning(
                        "Account could not be created because username exceeded maximum allowed length.");
                return AuthState.NOT_AUTHENTICATED;
            }
        }
        return AuthState.AUTHENTICATED;
    }

    /**
     * Schema for placement selection expressions: Order is typed as a number so it can be compared
     * numerically, and every other name is a string.
     */
    private static EvaluationSchema getPlacementSchema()
    {
        return new AbstractEvaluationSchema()
        {
            public ValueType getValueType(String name)
            {
                if (NAME_ORDER.equalsIgnoreCase(getParsedPlacementAttrName(name)))
                {
                    return ValueType.NUMBER;
                }
                return ValueType.STRING;
            }
        };
    }

    /**
     * Accepts a plain name, or a two-part name whose first part is "Placement" with case ignored.
     * With the parts as parsed: [Order] gives Order and [Placement, Order] gives Order, while
     * [Placement, Order, x], [Session, Order] and an empty parse give null.
     */
    protected static String getParsedPlacementAttrName(String attrName)
    {
        final Collection<? extends String> names = RequestSourceObject.parseAttrName(attrName);
        String name = null;
        if (names.size() > 1)
        {
            final Iterator<? extends String> it = names.iterator();
            if (NAME_PLACEMENT.equalsIgnoreCase(it.next()))
            {
                name = it.next();
                if (it.hasNext())
                {
                    name = null;
                }
            }
        }
        else if (!names.isEmpty())
        {
            name = names.iterator().next();
        }
        return name;
    }

    /**
     * One target container for new accounts, with its position number and an optional selection
     * expression. It serves as its own evaluation object and target, answering Context and Order
     * to expressions.
     */
    private class Placement implements HasBuildString, EvaluationObject, EvaluationTarget<Placement>
    {
        private final String             m_context;
        private final int                m_order;
        private final ExpressionEvaluator         m_selector;

        Placement(CFGPlacement config, String name, EvaluationSchema requestSchema, EvaluationSchema pSchema)
        {
            m_context = name;
            // For default placements built from the source's list, this is the position counted
            // from 0.
            m_order = config.getContextNumber();
            if (config.getSelectionExpression() != null)
            {
                m_selector = new ExpressionEvaluator(config.getSelectionExpression(), requestSchema, pSchema);
            }
            else
            {
                m_selector = null;
            }
        }

        public String getContext()
        {
            return m_context;
        }

        protected int getOrder()
        {
            return m_order;
        }

        public ExpressionEvaluator getSelector()
        {
            return m_selector;
        }

        /**
         * A singleton of itself, so a selector's match result tells directly whether this
         * placement was selected.
         */
        public Collection<? extends Placement> getObjects()
        {
            return Collections.singleton(this);
        }

        /**
         * Context and Order are answered, Order as decimal text; unknown names, or an undefined
         * context, give an empty list.
         */
        @Override
        public Collection<? extends String> getStringValue(String attrName)
        {
            final String name = getParsedPlacementAttrName(attrName);
            String value = null;
            if (NAME_CONTEXT.equalsIgnoreCase(name))
            {
                value = getContext();
            }
            else if (NAME_ORDER.equalsIgnoreCase(name))
            {
                value = Integer.toString(getOrder());
            }
            if (StringUtil.isDefined(value))
            {
                return Collections.singleton(value);
            }
            return Collections.emptyList();
        }

        /**
         * The numeric views convert the string answers, so they recognise the same names as
         * getStringValue.
         */
        public Collection<? extends Long> getNumberValue(String attrName)
        {
            return RequestSourceObject.convertToLong(getStringValue(attrName));
        }

        public Collection<? extends BigInteger> getBigIntegerValue(String attrName)
        {
            return RequestSourceObject.convertToBigInteger(getStringValue(attrName));
        }

        @Override
        public final String toString()
        {
            return buildString(new StringBuilder(), 0).toString();
        }

        @Override
        public StringBuilder buildString(StringBuilder sb, int indent)
        {
            sb.append(getContext());
            if (getSelector() != null)
            {
                sb.append(": ").append(getSelector().toString());
            }
            return sb;
        }
    }

    /**
     * Configuration derived once from CFGPrincipalProvisioning. Besides the name, password and
     * placement rules used by the outer class, it is handed to sendLoginPageData as the page's UI
     * settings.
     */
    private class Settings implements HasBuildString, PrincipalSelection, PrincipalAuthentication
    {
        private final boolean                 m_promptForName;
        private final int                     m_nameMaxLength;
        private final boolean                 m_nameAutoUnique;
        private final Collection<Segment>     m_segments;

        private final boolean                 m_promptForPassword;
        private final int                     m_passwordMinLength;
        private final int                     m_passwordMaxLength;
        private final Collection<PasswordGroup> m_passwordGroups;
        private final Collection<PasswordGroup> m_passwordGroupsWithMins;
        private final int                     m_passwordMinTotalCount;
        private final Collection<Placement>   m_contexts;

        private final boolean                 m_useContinueButton;
        private final boolean                 m_useHints;
        private TernaryValue                  m_allowShowHide;
        private AuthFactorVisibility                m_showHideInitialState;

        Settings(CFGPrincipalProvisioning config)
        {
            // UI settings (PrincipalSelection)
            m_useContinueButton = config.isUseContinueButton();
            m_useHints = config.isUseHints();
            m_allowShowHide = config.getAllowShowHide();
            m_showHideInitialState = config.getShowHideInitialState();

            // Name settings
            if (config.getNameRule() != null)
            {
                // An empty segment list means the user must supply the name; a missing name rule
                // does the same with an unlimited name length.
                m_promptForName = config.getNameRule().getSegments().isEmpty();
                m_nameMaxLength = config.getNameRule().getMaxLength();

                m_segments = new ArrayList<>(config.getNameRule().getSegments().size());
                boolean autoUnique = false;
                for (final CFGSegment c : config.getNameRule().getSegments())
                {
                    final Segment p;
                    // RANDOM and COUNTER segments make the name auto-unique, which decides whether
                    // a name clash is retried automatically or sent back to the user. An ATTRIBUTE
                    // segment with a pattern compiles it here, so a malformed pattern fails
                    // construction.
                    switch (c.getType())
                    {
                        case ATTRIBUTE:
                            if (c.getPattern() != null)
                            {
                                p = new AttrPatternSegment(c);
                            }
                            else
                            {
                                p = new AttrSegment(c);
                            }
                            break;
                        case RANDOM:
                            p = new RandomSegment(c);
                            autoUnique = true;
                            break;
                        case COUNTER:
                            p = new CounterSegment(c);
                            autoUnique = true;
                            break;
                        case CONSTANT:
                            p = new ConstantSegment(c);
                            break;
                        default:
                            throw new IllegalStateException("Unimplemented segment type: " + c.getType());
                    }
                    m_segments.add(p);
                }
                m_nameAutoUnique = autoUnique;
            }
            else
            {
                m_promptForName = true;
                m_nameMaxLength = Integer.MAX_VALUE;
                m_nameAutoUnique = false;
                m_segments = Collections.emptyList();
            }

            // Password settings (PrincipalAuthentication)
            boolean promptPassword = false;
            // Defaults when there is no password rule: lengths from 8 to 64, with generated
            // passwords.
            int min = 8;
            int max = 64;
            Collection<? extends CFGCharacters> cfgCharacters = Collections.emptyList();
            Collection<PasswordGroup> cfgPass = Collections.emptyList();
            if (config.getPasswordRule() != null)
            {
                promptPassword = !config.getPasswordRule().isGenerate();
                min = config.getPasswordRule().getMinLength();
                max = config.getPasswordRule().getMaxLength();
                // Character groups are read only when generating; with prompting, the group lists
                // stay empty.
                if (!promptPassword)
                {
                    cfgCharacters = config.getPasswordRule().getCharacterGroups();
                }
            }
            
            if (!promptPassword)
            {
                // With no configured groups the three default groups apply, each with minimum 1
                // and maximum Integer.MAX_VALUE.
                if (cfgCharacters.isEmpty())
                {
                    // set some reasonable defaults
                    final Collection<CFGCharacters> characters = new ArrayList<>(DEFAULT_PWD_SETS.length);
                    for (String content : DEFAULT_PWD_SETS)
                    {
                        characters.add(new CFGCharacters(content, 1, Integer.MAX_VALUE));
                    }
                    cfgCharacters = characters;
                }
                cfgPass = new ArrayList<>(cfgCharacters.size());
                for (final CFGCharacters cfgCharacter : cfgCharacters)
                {
                    cfgPass.add(new PasswordGroup(cfgCharacter));
                }
            }
            m_promptForPassword = promptPassword;
            m_passwordMinLength = min;
            m_passwordMaxLength = max;
            m_passwordGroups = cfgPass;
            // Sum of the positive minimums, compared by generatePassword with its counted picks;
            // the defaults give 1+1+1 = 3.
            int instanceCountTotal = 0;
            final Collection<PasswordGroup> instanced = new ArrayList<>();
            for (final PasswordGroup set : getPasswordGroups())
            {
                if (set.getMin() > 0)
                {
                    instanceCountTotal += set.getMin();
                    instanced.add(set);
                }
            }
            if (instanced.isEmpty())
            {
                m_passwordGroupsWithMins = Collections.emptyList();
            }
            else
            {
                m_passwordGroupsWithMins = instanced;
            }
            m_passwordMinTotalCount = instanceCountTotal;

            // Context placements (from the authentication source's provisioning contexts)
            final Collection<? extends String> auth = getAuthSource().getProvisioningContexts();
            final Collection<CFGPlacement> prov = config.getPlacementContexts();
            Collection<Placement> contexts;
            if (prov.isEmpty())
            {
                if (!auth.isEmpty())
                {
                    contexts = new ArrayList<>(auth.size());
                    int number = 0;
                    for (final String ctx : auth)
                    {
                        contexts.add(new Placement(new CFGPlacement(number++), ctx, null, null));
                    }
                }
                else
                {
                    contexts = Collections.singleton(new Placement(new CFGPlacement(0), null, null, null));
                }
            }
            else
            {
                contexts = new ArrayList<>(prov.size());
                for (final CFGPlacement p : prov)
                {
                    final String ctx = CollectionUtil.getNth(p.getContextNumber(), auth);
                    if (ctx == null)
                    {
                        // The configured context number is not valid.
                        throw new IllegalArgumentException("Context number " + p.getContextNumber()
                                + " does not refer to a valid context in Authentication Source '"
                                + getAuthSource().getLoggableName() + "'.");
                    }
                    contexts.add(new Placement(p, ctx, RequestSourceObject.getSchema(), getPlacementSchema()));
                }
            }
            m_contexts = contexts;
        }

        /**
         * Derived from the identity hash code, since hashCode is not overridden in this class.
         */
        @Override
        public String getId()
        {
            return Integer.toString(hashCode());
        }

        // Ui settings
        @Override
        public boolean isUseContinueButton()
        {
            return m_useContinueButton;
        }

        @Override
        public boolean isUseHints()
        {
            return m_useHints;
        }

        @Override
        public TernaryValue getAllowShowHide()
        {
            return m_allowShowHide;
        }

        @Override
        public AuthFactorVisibility getShowHideInitialState()
        {
            return m_showHideInitialState;
        }

        // PrincipalSelection interface definition
        @Override
        public CFGDuplicateResolution getDuplicateResolution()
        {
            return null;
        }

        @Override
        public String getCaptchaConfigRefId()
        {
            return null;
        }

        // Name settings
        public boolean isPromptForName()
        {
            return m_promptForName;
        }

        @Override
        public int getMaxPrincipalNameLen()
        {
            return m_nameMaxLength;
        }

        public boolean isNameAutoUnique()
        {
            return m_nameAutoUnique;
        }

        /**
         * Read-only views over lists that are fixed after construction.
         */
        public Collection<? extends Segment> getSegments()
        {
            return Collections.unmodifiableCollection(m_segments);
        }

        // Password settings
        public boolean isPromptForPassword()
        {
            return m_promptForPassword;
        }

        public int getMinPasswordLen()
        {
            return m_passwordMinLength;
        }

        public int getMaxPasswordLen()
        {
            return m_passwordMaxLength;
        }

        public Collection<? extends PasswordGroup> getPasswordGroups()
        {
            return Collections.unmodifiableCollection(m_passwordGroups);
        }

        public Collection<? extends PasswordGroup> getPasswordSetsWithMins()
        {
            return Collections.unmodifiableCollection(m_passwordGroupsWithMins);
        }

        public int getPasswordMinTotalCount()
        {
            return m_passwordMinTotalCount;
        }

        // Placement
        public Collection<? extends Placement> getPlacementContexts()
        {
            return Collections.unmodifiableCollection(m_contexts);
        }

        @Override
        public final String toString()
        {
            return buildString(new StringBuilder(), 0).toString();
        }

        @Override
        public StringBuilder buildString(StringBuilder sb, int indent)
        {
            StringUtil.toStringSimpleClass(sb, this, indent);
            StringUtil.toString(sb, "Continue button", isUseContinueButton(), indent + 1);
            StringUtil.toString(sb, "Use hints", isUseHints(), indent + 1);
            StringUtil.toString(sb, "Allow show/hide", (XMLEnum) getAllowShowHide(), indent + 1);
            StringUtil.toString(sb, "Show/hide initial state", (XMLEnum) getShowHideInitialState(), indent + 1);
            StringUtil.toString(sb, "Prompt for name", isPromptForName(), indent + 1);
            // Integer.MAX_VALUE is passed as the marker of an unlimited name length.
            StringUtil.toStringMaxLength(sb, "Name max length", getMaxPrincipalNameLen(), Integer.MAX_VALUE, indent + 1);
            StringUtil.toString(sb, "Name auto-unique", isNameAutoUnique(), indent + 1);
            if (!getSegments().isEmpty())
            {
                sb.append(StringUtil.getSpaces(indent + 1)).append("Segments:\n");
                StringUtil.toString(sb, getSegments(), indent + 2);
            }
            StringUtil.toString(sb, "Prompt for password", isPromptForPassword(), indent + 1);
            StringUtil.toString(sb, "Password min length", getMinPasswordLen(), indent + 1);
            StringUtil.toString(sb, "Password max length", getMaxPasswordLen(), indent + 1);
            StringUtil.toString(sb, "Password sets", getPasswordGroups().size(), indent + 1);
            StringUtil.toString(sb, "Password min total count", getPasswordMinTotalCount(), indent + 1);
            StringUtil.toString(sb, "Password sets with mins", getPasswordSetsWithMins().size(), indent + 1);
            StringUtil.toString(sb, "Context", getPlacementContexts(), indent + 1);
            return sb;
        }
    }

    /**
     * Base of the name-rule parts; getValue cuts the raw value to the configured maximum, so a
     * maximum of 5 turns "johnson" into "johns", and a null raw value passes through unchanged.
     */
    private abstract class Segment implements HasBuildString
    {
        private final boolean m_required;
        private final int     m_maxLength;
        private final String  m_junction;

        protected Segment(CFGSegment cfg)
        {
            m_required = cfg.isRequired();
            m_maxLength = cfg.getMaxLength();
            m_junction = cfg.getJunction();
        }

        // Implemented by subclasses
        protected abstract boolean isAutoUnique();

        protected abstract String getRawValue(PrincipalProvisioningContext context);

        // Common
        public boolean isRequired()
        {
            return m_required;
        }

        public String getJunction()
        {
            return m_junction;
        }

        protected int getMaxLength()
        {
            return m_maxLength;
        }

        public String getValue(PrincipalProvisioningContext context)
        {
            String value = getRawValue(context);
            if (value != null && value.length() > getMaxLength())
            {
                value = value.substring(0, getMaxLength());
            }
            return value;
        }

        @Override
        public final String toString()
        {
            return buildString(new StringBuilder(), 0).toString();
        }

        @Override
        public StringBuilder buildString(StringBuilder sb, int indent)
        {
            StringUtil.toStringSimpleClass(sb, this, indent);
            StringUtil.toString(sb, "Required", isRequired(), indent + 1);
            StringUtil.toString(sb, "Junction", getJunction(), indent + 1);
            StringUtil.toStringMaxLength(sb, "Max length", getMaxLength(), Integer.MAX_VALUE, indent + 1);
            return sb;
        }
    }

    /**
     * Reads the attribute value that canProvision collected into the context under this name.
     */
    private class AttrSegment extends Segment
    {
        private final String m_attrName;

        AttrSegment(CFGSegment segment)
        {
            super(segment);
            m_attrName = segment.getAttrName();
        }

        protected String getAttrName()
        {
            return m_attrName;
        }

        @Override
        protected boolean isAutoUnique()
        {
            return false;
        }

        @Override
        public String getRawValue(PrincipalProvisioningContext context)
        {
            return context.getAttrValue(getAttrName());
        }

        @Override
        public StringBuilder buildString(StringBuilder sb, int indent)
        {
            final StringBuilder result = super.buildString(sb, indent);
            StringUtil.toString(result, "Attribute", getAttrName(), indent + 1);
            return result;
        }
    }

    /**
     * The whole attribute value must match; the non-empty capture groups are then joined in order.
     * Example: pattern (\w)\w*\s(\w+) on "John Smith" gives "J" + "Smith" = "JSmith". A value that
     * does not match becomes an empty string.
     */
    private class AttrPatternSegment extends AttrSegment
    {
        private final Pattern m_pattern;

        AttrPatternSegment(CFGSegment c)
        {
            super(c);
            m_pattern = Pattern.compile(c.getPattern());
        }

        protected Pattern getPattern()
        {
            return m_pattern;
        }

        @Override
        public String getRawValue(PrincipalProvisioningContext context)
        {
            String source = super.getRawValue(context);
            if (StringUtil.isDefined(source))
            {
                final Matcher matcher = getPattern().matcher(source);
                final StringBuilder sb = new StringBuilder();
                if (matcher.matches())
                {
                    for (int i = 1; i <= matcher.groupCount(); ++i)
                    {
                        if (StringUtil.isDefined(matcher.group(i)))
                        {
                            sb.append(matcher.group(i));
                        }
                    }
                }
                source = sb.toString();
            }
            return source;
        }

        @Override
        public StringBuilder buildString(StringBuilder sb, int indent)
        {
            final StringBuilder result = super.buildString(sb, indent);
            StringUtil.toString(result, "Pattern", getPattern(), indent + 1);
            return result;
        }
    }

    /**
     * Contributes the configured value unchanged, apart from the maximum-length cut in getValue.
     */
    private class ConstantSegment extends Segment
    {
        private final String m_value;

        ConstantSegment(final CFGSegment config)
        {
            super(config);
            m_value = config.getValue();
        }

        @Override
        protected boolean isAutoUnique()
        {
            return false;
        }

        @Override
        protected String getRawValue(final PrincipalProvisioningContext ctx)
        {
            return m_value;
        }

        @Override
        public StringBuilder buildString(StringBuilder sb, int indent)
        {
            final StringBuilder result = super.buildString(sb, indent);
            StringUtil.toString(result, "Value", m_value, indent + 1);
            return result;
        }
    }

    /**
     * Segments whose value can change between attempts; the radix sets the digit base of their
     * text.
     */
    private abstract class AutoUniqueSegment extends Segment
    {
        private final int m_radix;

        protected AutoUniqueSegment(final CFGSegment config)
        {
            super(config);
            m_radix = config.getRadix();
        }

        protected int getRadix()
        {
            return m_radix;
        }

        @Override
        protected boolean isAutoUnique()
        {
            return true;
        }

        @Override
        public StringBuilder buildString(final StringBuilder sb, final int indent)
        {
            StringBuilder result = super.buildString(sb, indent);
            StringUtil.toString(result, "Radix", getRadix(), indent + 1);
            return result;
        }
    }

    /**
     * Draws (length + 1) / 2 random bytes, 16 for the default length of 32, and prints them as a
     * signed BigInteger in the segment's radix. The top bit of the first byte decides whether a
     * leading minus appears, and getValue then trims the text to the maximum.
     */
    private class RandomSegment extends AutoUniqueSegment
    {
        RandomSegment(CFGSegment c)
        {
            super(c);
        }

        @Override
        protected String getRawValue(PrincipalProvisioningContext context)
        {
            int length = getMaxLength();
            if (length == 0 || length == Integer.MAX_VALUE)
            {
                length = 32;    // Default length when none is configured.
            }
            final byte[] b = new byte[(length + 1) / 2];
            RandomUtil.fillWithRandom(b);
            return new BigInteger(b).toString(getRadix());
        }
    }

    /**
     * Uses and advances the counter held in the request context, so each call, including repeated
     * retries in one request, yields the next number in the segment's radix.
     */
    private class CounterSegment extends AutoUniqueSegment
    {
        CounterSegment(CFGSegment c)
        {
            super(c);
        }

        @Override
        protected String getRawValue(PrincipalProvisioningContext context)
        {
            final int number = context.getCounter();
            context.setCounter(number + 1);
            return Integer.toString(number, getRadix());
        }
    }

    /**
     * Configured character group with the minimum and maximum number of picks allowed from it in
     * one password.
     */
    private class PasswordGroup implements HasBuildString
    {
        private final char[] m_characters;
        private final int    m_min;
        private final int    m_max;

        PasswordGroup(CFGCharacters config)
        {
            m_characters = config.getCharacters().toCharArray();
            m_min = config.getMinOccurrences();
            m_max = config.getMaxOccurrences();
        }

        public char[] getCharacters()
        {
            return m_characters;
        }

        public int getMin()
        {
            return m_min;
        }

        public int getMax()
        {
            return m_max;
        }

        @Override
        public final String toString()
        {
            return buildString(new StringBuilder(), 0).toString();
        }

        @Override
        public StringBuilder buildString(StringBuilder sb, int indent)
        {
            StringUtil.toStringSimpleClass(sb, this, indent);
            StringUtil.toString(sb, "Min", getMin(), indent + 1);
            StringUtil.toString(sb, "Max", getMax(), indent + 1);
            StringUtil.toString(sb, "Characters", new String(getCharacters()), indent + 1);
            return sb;
        }
    }

    /**
     * Wrapper for one generation that counts picks from a shared PasswordGroup; generatePassword
     * makes fresh wrappers each time, so counts start at zero.
     */
    private static class WorkingPasswordGroup implements HasBuildString
    {
        private final PasswordGroup m_set;
        private int               m_uses = 0;

        WorkingPasswordGroup(PasswordGroup set)
        {
            m_set = set;
        }

        protected PasswordGroup getSet()
        {
            return m_set;
        }

        public char[] getCharacters()
        {
            return getSet().getCharacters();
        }

        public int getMin()
        {
            return getSet().getMin();
        }

        public int getMax()
        {
            return getSet().getMax();
        }

        public int getUseCount()
        {
            return m_uses;
        }

        /**
         * Counts the pick, then maps the random value onto the characters with a sign-corrected
         * remainder. Example: -30 with 26 characters gives -4, so index 4.
         */
        public char getChar(int rand)
        {
            ++m_uses;
            int d = rand % getCharacters().length;
            if (d < 0)
            {
                d = -d;
            }
            return getCharacters()[d];
        }

        @Override
        public final String toString()
        {
            return buildString(new StringBuilder(), 0).toString();
        }

        @Override
        public StringBuilder buildString(StringBuilder sb, int indent)
        {
            sb.append("used=").append(getUseCount());
            if (getMin() > 0)
            {
                sb.append(": min=").append(getMin());
            }
            if (getMax() != Integer.MAX_VALUE)
            {
                sb.append(": max=").append(getMax());
            }
            sb.append(": ");
            // Prints at most the first three characters, followed by "...".
            for (int i = 0; i < 3 && i < getCharacters().length; ++i)
            {
                sb.append(getCharacters()[i]);
            }
            sb.append("...");
            return sb;
        }
    }
}
