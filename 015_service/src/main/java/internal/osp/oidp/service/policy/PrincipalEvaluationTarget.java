/*
 * Presents a single principal object as the target set for expression matching: getObjects always
 * returns a one-element set holding the wrapped object.
 */
package internal.osp.oidp.service.policy;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationTarget;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.principal.NIDPPrincipal;

import java.util.Collection;
import java.util.Collections;

public class PrincipalEvaluationTarget implements EvaluationTarget<PrincipalEvaluationObject>
{
    private final PrincipalEvaluationObject m_principal;

    /**
     * Builds the target object with the attribute manager turned off, so attribute values are read
     * straight from the principal.
     */
    public PrincipalEvaluationTarget(AuthClassContext context,
                                     NIDPPrincipal principal)
            throws CoreExceptionWithOutcome
    {
        this(new PrincipalEvaluationObject(principal, context.getSession()));
    }

    public PrincipalEvaluationTarget(PrincipalEvaluationObject principal)
    {
        super();
        m_principal = principal;
    }

    @Override
    public Collection<? extends PrincipalEvaluationObject> getObjects()
    {
        return Collections.singleton(m_principal);
    }
}
