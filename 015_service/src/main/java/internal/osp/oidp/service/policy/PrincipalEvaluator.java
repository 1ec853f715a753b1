/*
 * Decides whether a principal satisfies one select expression, building and caching an expression
 * evaluator for each principal auth id. evaluate first looks the evaluator up under the read lock.
 * On a miss it takes the write lock and checks again before creating one, so concurrent callers
 * for the same id share one instance. It then builds a request-side source object and a
 * principal-side target object that reads attributes through the attribute manager with the
 * caller's trace settings. It reports a match when the evaluator returns any object.
 */
package internal.osp.oidp.service.policy;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluator;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

public class PrincipalEvaluator
{
    private final ReadWriteLock m_lock = new ReadWriteLock();
    /**
     * Keyed by principal auth id and never cleared here; every read and write goes through m_lock
     * because a HashMap alone does not handle concurrent access.
     */
    private final Map<String,ExpressionEvaluator> m_evaluators =
            new HashMap<String,ExpressionEvaluator>(CollectionUtil.getHashInitialCapacity(2));
    private final NIDPAuthenticationService m_service;
    private final SelectExpression m_expression;

    public PrincipalEvaluator(NIDPAuthenticationService service,
                              SelectExpression expression)
    {
        super();
        m_service = service;
        m_expression = expression;
    }

    protected ReadWriteLock getLock()
    {
        return m_lock;
    }

    protected Map<String,ExpressionEvaluator> getEvaluators()
    {
        return m_evaluators;
    }

    protected NIDPAuthenticationService getService()
    {
        return m_service;
    }

    public SelectExpression getExpression()
    {
        return m_expression;
    }

    public boolean evaluate(final NIDPPrincipal principal,
                            NIDPSession session,
                            NIDPSessionData data,
                            HttpServletRequest request)
            throws CoreExceptionWithOutcome,
                   ExpressionEvaluationException
    {
        return evaluate(principal, session, data, request,
                        LogMessageBuilder.NULL_INSTANCE, 0);
    }

    public boolean evaluate(final NIDPPrincipal principal,
                            NIDPSession session,
                            NIDPSessionData data,
                            HttpServletRequest request,
                            LogMessageBuilder trace,
                            int indentLevel)
            throws CoreExceptionWithOutcome,
                   ExpressionEvaluationException
    {
        String authId = principal.getAuthId();
        ExpressionEvaluator evaluator = null;
        try (ReadWriteLock.LockState lockState = getLock().lockForRead())
        {
            evaluator = getEvaluators().get(authId);
        }
        if (evaluator == null)
        {
            try (ReadWriteLock.LockState lockState = getLock().lockForWrite())
            {
                // Checks again after taking the write lock because another thread may have stored
                // an evaluator between the release of the read lock and this point.
                evaluator = getEvaluators().get(authId);
                if (evaluator == null)
                {
                    EvaluationSchema schema;
                    // The first principal seen for an auth id decides the target schema kept in
                    // the cache; later principals with that id reuse that evaluator.
                    if (principal.getAuthority() != null)
                    {
                        schema = principal.getAuthority().getSchema();
                    }
                    else
                    {
                        schema = RequestSourceObject.getSchema();
                    }
                    // The evaluator gets the request source schema and the principal's schema,
                    // matching the request object and principal target later passed to match.
                    evaluator = new ExpressionEvaluator(getExpression(),
                            RequestSourceObject.getSchema(), schema);
                    getEvaluators().put(authId, evaluator);
                }
            }
        }
        // Session data is fetched from the request only when the caller didn't supply it.
        if (data == null)
        {
            data = session.getData(request);
        }
        RequestSourceObject requestObject = new RequestSourceObject(
                getService(), request, session, data,
                new HasEffectivePrincipal()
                {
                    @Override
                    public NIDPPrincipal getEffectivePrincipal()
                    {
                        return principal;
                    }
                });
        PrincipalEvaluationObject targetObject =
                new PrincipalEvaluationObject(principal, session, true);
        targetObject.setLogging(trace, indentLevel);
        // The target holds exactly one object, so a non-empty result means this principal matched.
        return !evaluator.match(requestObject,
                new PrincipalEvaluationTarget(targetObject)).isEmpty();
    }
}
