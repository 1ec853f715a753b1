/*
 * Provides an evaluation schema that reports every attribute as holding string values, shared
 * through the DEFAULT_INSTANCE constant.
 */
package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.expressions.select.eval.AbstractEvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;

public class DefaultEvaluationSchema extends AbstractEvaluationSchema {

    public static final EvaluationSchema DEFAULT_INSTANCE = new DefaultEvaluationSchema();

    @Override
    public EvaluationSchema.ValueType getValueType(String attrName) {
        return EvaluationSchema.ValueType.STRING;
    }

}
