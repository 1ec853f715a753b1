package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluator;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.configuration.schema.base.CFGOLogMessage;
import internal.osp.framework.configuration.schema.base.CFGOUserMessage;
import internal.osp.framework.util.messages.MessageUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.xml.schema.CFGPrincipalValidator;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.policy.PrincipalEvaluationTarget;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * {@link PrincipalValidator} is an authenticator that tests a principal (for instance, one assigned by a principal lookup or selection authentication
 * class) against a set of rules and, if the principal does not match, denies the authentication request.
 */
public class PrincipalValidator extends ContractExecutableBase<CFGPrincipalValidator, AuthClassContext> {

	/**
	 * A lock used to control updates to the internally-managed expression evaluators.
	 */
	private final ReadWriteLock m_lock = new ReadWriteLock();

	/**
	 * An internally-managed set of expression evaluators, keyed by the ids of authentication sources with which they are used.
	 */
	private final Map<String, ExpressionEvaluator> m_evaluators = new HashMap<>();

	/**
	 * The set of authentication source ids associated with principals that this component might validate.
	 */
	private final Collection<? extends String> m_authSourceIds;

	/**
	 * The end-user message emitted when the enabled rule or set of validation rules fails.
	 */
	private final CFGOUserMessage m_userMessage;

	/**
	 * The log message reported when the enabled rule or set of validation rules fails.
	 */
	private final CFGOLogMessage m_logMessage;

	/**
	 * Creates a new {@link PrincipalValidator} with the given parameters.
	 * 
	 * @param pcv The validator's configuration definition.
	 * @param service The authentication service for which this instance is created.
	 * @param properties Additional properties associated with the class, or {@code null}.
	 * @param authSources The contract's authentication sources.
	 */
	public PrincipalValidator(CFGPrincipalValidator pcv, NIDPAuthenticationService service, Properties properties,
			Collection<? extends AuthenticationSourceReference> authSources) {

		super(pcv, service, properties, authSources);

		// An empty set means principals from any authentication source are validated.
		Collection<String> sourceIds;
		// Empty or null sources give an empty set, which doAuthenticate reads as "validate
		// principals from any source".
		if (CollectionUtil.isEmpty(authSources)) {
			sourceIds = Collections.emptySet();
		} else if (authSources.size() == 1) {
			sourceIds = Collections.<String> singleton(CollectionUtil.getFirst(authSources).getId());
		} else if (authSources.size() == 2) {
			Iterator<? extends AuthenticationSourceReference> i = authSources.iterator();
			// DeuceSet is used for exactly two ids; the iterator is read twice in order.
			sourceIds = new DeuceSet<>(i.next().getId(), i.next().getId());
		} else {
			// Sized from the source count so the set is not rehashed while it fills.
			sourceIds = new HashSet<>(CollectionUtil.getHashInitialCapacity(authSources.size()));
			for (AuthenticationSourceReference auths : authSources) {
				sourceIds.add(auths.getId());
			}
		}
		m_authSourceIds = sourceIds;

		CFGOUserMessage userMsg = null;
		CFGOLogMessage logMsg = null;

		// A configured log message is kept even when the user message cannot be resolved; an
		// unresolvable user message is only logged as a warning and then replaced by the default.
		if ((getConfig().getEnabledUserMessage() != null) || (getConfig().getEnabledLogMessage() != null)) {

			if (getConfig().getEnabledUserMessage() != null) {

				if (MessageUtil.isResolvable(getConfig().getEnabledUserMessage(), service)) {
					userMsg = getConfig().getEnabledUserMessage();
				} else {
					service.getLogging().logWarning(
							"User message resource identifier " + getConfig().getEnabledUserMessage().getResourceId() + " cannot be resolved.");
				}
			}

			logMsg = getConfig().getEnabledLogMessage();
		}

		// Both messages always end up non-null, so failure handling never has to check for them.
		if (userMsg == null) {
			userMsg = new CFGOUserMessage(OIDPEndUserResDesc.LOGIN_FAILED);
		}
		if (logMsg == null) {
			logMsg = new CFGOLogMessage("Authentication failed.");
		}
		m_userMessage = userMsg;
		m_logMessage = logMsg;
	}

	/**
	 * @return The lock guarding the expression evaluators.
	 */
	protected ReadWriteLock getLock() {
		return m_lock;
	}

	/**
	 * @return The authentication class type.
	 */
	@SuppressWarnings({
			"unused"
	})
	public static AuthClassType getType() {
		return AuthClassType.MAPPING;
	}

	/**
	 * @return The authentication sources ids with which this principal validator is associated; never {@code null}, empty if principals from any
	 *         source are validated.
	 */
	protected Collection<? extends String> getAuthSourceIds() {
		return m_authSourceIds;
	}

	/**
	 * This override uses the given context as the authentication-class context.
	 * 
	 * @param parent The optional parent of the authentication-class context to create.
	 * @return {@code parent}
	 */
	@Override
	protected AuthClassContext createClassContext(AuthClassContext parent) {
		// Shares the caller's context rather than creating a child, so failures and messages set
		// here land on the parent.
		return parent;
	}

	/**
	 * Returns the user message for this instance.
	 * 
	 * @return The user message for this instance.
	 */
	protected CFGOUserMessage getUserMessage() {
		return m_userMessage;
	}

	/**
	 * Returns the log message for this instance.
	 * 
	 * @return The log message for this instance.
	 */
	protected CFGOLogMessage getLogMessage() {
		return m_logMessage;
	}

	/**
	 * @param acctx The authentication-class context.
	 * @return {@link AuthState#AUTHENTICATED} if the principal is valid or not from a target authentication source; otherwise
	 *         {@link AuthState#NOT_AUTHENTICATED}.
	 */
	@Override
	protected AuthState doAuthenticate(AuthClassContext acctx) {
		try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.FINER, Level.FINEST, acctx.getService().getLogging())) {

			logMsg.append("Validate principal:\n");
			try {
				// The session principal is tried first; the principal from the previous method is
				// used only when the session has none.
				NIDPPrincipal principal = acctx.getSession().getPrincipal();
				if (null == principal) {
					principal = acctx.getPrincipalFromPreviousMethod();
				}

				if (principal == null) {
					logMsg.append(StringUtil.getSpaces(1)).append("No principal available; validation not possible.\n");
					return AuthState.NOT_AUTHENTICATED;
				}

				// A principal from a source outside a non-empty id set is passed through as
				// authenticated without evaluating any rule.
				if (!CollectionUtil.isEmpty(getAuthSourceIds()) && !getAuthSourceIds().contains(principal.getAuthId())) {
					// Ignore
					StringUtil.toStringTerse(logMsg, "Principal not from a target auth source", "considered valid", 2);
					return AuthState.AUTHENTICATED;
				}

				StringUtil.toStringTerse(logMsg, "Principal", principal.getUserName(), 1);

				RequestSourceObject evaluationRoot = new RequestSourceObject(acctx.getService(), acctx.getRequest(), acctx.getSession(),
						acctx.getSessionData(), acctx);
				PrincipalEvaluationTarget target = new PrincipalEvaluationTarget(acctx, principal);

				// An empty match result means the rule rejected the principal; any match counts as
				// valid.
				if (getEvaluator(principal.getAuthority()).match(evaluationRoot, target).isEmpty()) {
					// Principal found to be invalid.
					logMsg.append(StringUtil.getSpaces(2)).append("Validation failed.\n");
					acctx.setFailure(XdasOutcome.XDAS_OUT_DENIAL);
					acctx.addMessages(getUserMessage(acctx, getUserMessage(), evaluationRoot), getLogMessage(acctx, getLogMessage(), Level.WARNING));
					return AuthState.NOT_AUTHENTICATED;
				}
				logMsg.append(StringUtil.getSpaces(2)).append("Validated.\n");

			} catch (ExpressionEvaluationException ex) {
				StackUtil.logThrowable(logMsg, "Error evaluating validation expression", ex, 1);
				// An evaluation error denies the request without setting a failure outcome on the
				// context, unlike the other error paths.
				return AuthState.NOT_AUTHENTICATED;
			} catch (CoreExceptionWithOutcome ex) {
				acctx.setException(ex);
				acctx.setFailure(ex.getReason());
				return AuthState.NOT_AUTHENTICATED;
			} catch (Throwable ex) {
				StackUtil.logThrowable(logMsg, "Unexpected error", ex, 1);
				acctx.setFailure(XdasOutcome.XDAS_OUT_SERVICE_ERROR);
				return AuthState.NOT_AUTHENTICATED;
			}

			return AuthState.AUTHENTICATED;
		}
	}

	/**
	 * Gets or creates an expression evaluator for the specified source.
	 * 
	 * @param source The source for which to retrieve the evaluator.
	 * @return The expression evaluator to use when evaluating principal validation rules for the specified source; never {@code null}.
	 * @throws CoreExceptionWithOutcome If the underlying expression cannot be parsed against the schema for the specified source.
	 */
	protected ExpressionEvaluator getEvaluator(IAuthenticationSource source) throws CoreExceptionWithOutcome {

		ExpressionEvaluator evaluator;
		// With no source there is no source schema, so the default schema is used and the
		// evaluator is never cached.
		if (null == source) {
			// Create a new one each time.
			evaluator = new ExpressionEvaluator(getConfig().getExpression(), RequestSourceObject.getSchema(), ExpressionEvaluator.DEFAULT_SCHEMA);
			return evaluator;
		}

		// Fast path: a read lock suffices when an evaluator is already cached for this source id.
		try (ReadWriteLock.LockState state = getLock().lockForRead()) {
			evaluator = m_evaluators.get(source.getId());
		}

		if (evaluator == null) {
			// Built outside the write lock so parsing does not block readers; it may be thrown
			// away if another thread stored one first.
			ExpressionEvaluator newEvaluator = new ExpressionEvaluator(getConfig().getExpression(), RequestSourceObject.getSchema(),
					source.getSchema());
			try (ReadWriteLock.LockState state = getLock().lockForWrite()) {
				// Checked again under the write lock so that the first stored evaluator wins and
				// every caller gets the same instance.
				evaluator = m_evaluators.get(source.getId());
				if (evaluator == null) {
					evaluator = newEvaluator;
					m_evaluators.put(source.getId(), evaluator);
				}
			}
		}

		return evaluator;
	}
}
