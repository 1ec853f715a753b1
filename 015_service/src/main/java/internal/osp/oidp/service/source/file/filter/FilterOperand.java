package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.Expression;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;

/**
 * Interface implemented by fragments that can be combined into a filter expression.
 */
public interface FilterOperand extends Expression, HasBuildString {
}
