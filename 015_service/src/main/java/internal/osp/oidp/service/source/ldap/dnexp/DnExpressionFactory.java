/*
 * Compiles a matching expression that may test the {$dn} pseudo attribute. The nested Impl factory
 * receives the Emitter's callbacks and builds a private tree of ComponentBase nodes, rejecting
 * {$dn} anywhere except in an equality against a constant or a source attribute. compile accepts
 * only two tree shapes: a lone DN equality, which becomes a DnEqual, or an OR tree. In an OR tree
 * the DN equalities become DnEqual clauses, while the rest is rebuilt through a
 * SelectExpressionBuilder and compiled by the data source search into the OR'd clause of a
 * DnCompound. Each rejection throws BadExpressionException with one fixed message.
 */
package internal.osp.oidp.service.source.ldap.dnexp;

import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.Emitter;
import internal.atlaslite.jcce.expressions.select.Expression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionFactory;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.Operator;
import internal.atlaslite.jcce.expressions.select.ParsedPartialMatchOperand;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.osp.oidp.service.source.data.IDataSourceHasSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Factory for building JCCE {@link CompiledMatchingExpression}s for DN expressions.
 * <p>
 * DN expressions are matching expressions that combine conditions that must test against the {$dn} "virtual" attribute name with other normal source
 * attribute name conditions. Because normal conditions perform on object attributes those are split out and compiled as a separate "OR'd" condition.
 */
public abstract class DnExpressionFactory {
	/**
	 * @return	new factory instance
	 */
	public static DnExpressionFactory getInstance() {
		// Each call returns a separate Impl, and compile stores the name mapper in that instance's
		// field.
		return new Impl();
	}

	/**
	 * Compile the expression.
	 * @param expression	the DN expression
	 * @param nameMapper	mapper for intrinsic attribute names in expression
	 * @param search	the activation data source search interface (for compiling non-DN filter(s))
	 * @return compiled expression
	 * @throws ExpressionException	on bad expression
	 */
	public abstract CompiledMatchingExpression compile(MatchingExpression expression, AttrNameMapper nameMapper, IDataSourceHasSearch search) throws ExpressionException;

	// implementation details ...
	
	private static class Impl extends DnExpressionFactory implements ExpressionFactory {
		Impl() {
			// nothing to do
		}

		@Override
		public CompiledMatchingExpression compile(MatchingExpression expression, AttrNameMapper nameMapper, IDataSourceHasSearch search) throws ExpressionException {
			// Must be set before emitting, because newEqualExpr and checkForDn run from the
			// Emitter's callbacks and map target names through it.
			m_mapper = nameMapper;  // This is a little hacky but use a member variable for name mapping
			// Emit the expression through this factory into components that implement JCCE Expression
			final ComponentBase expr = (ComponentBase)new Emitter(new NullSourceAttrValues(), this).emit(expression);

			final CompiledMatchingExpression compiled;
			// Only the root node's kind is checked here. DN equalities nested under AND or NOT
			// below an OR are rejected later, when buildOrClause calls their addToBuilder.
			if (expr instanceof DnEqualExpr) {
				final DnEqualExpr dnExpr = (DnEqualExpr)expr;
				compiled = new DnEqual(dnExpr.getValue(), dnExpr.isConstant());
			} else if (expr instanceof LogicalOr) {
				final ArrayList<DnEqual> dnClauses = new ArrayList<>();
				gatherDnClauses(dnClauses, (LogicalOr)expr);
				final SelectExpressionBuilder<MatchingExpression> orClause = buildOrClause(null, (LogicalOr)expr);
				CompiledMatchingExpression otherThanDnClauses = null;
				// A null builder means every OR operand was a DN equality. In that case no search
				// expression is compiled and the compound's OR'd clause stays null.
				if (orClause != null) {
					otherThanDnClauses = search.compile(orClause.toExpression(), nameMapper, Collections.<String>emptyList());
				}
				compiled = new DnCompound(dnClauses, otherThanDnClauses);
			} else {
				// Any other root, such as an AND or a single comparison, is rejected even when it
				// contains no {$dn}.
				throw new BadExpressionException();
			}

			return compiled;
		}

		/**
		 * Walks the OR tree depth first, left before right, collecting DN equalities in source
		 * order. Non-DN operands are skipped here and handled by buildOrClause. E.g. A OR ({$dn}
		 * == src.m OR {$dn} == "x") yields [source m, constant x].
		 */
		private void gatherDnClauses(Collection<DnEqual> clauses, LogicalOr expr) throws BadExpressionException {
			if (expr.getLhs() instanceof LogicalOr) {
				gatherDnClauses(clauses, (LogicalOr)expr.getLhs());
			} else if (expr.getLhs() instanceof DnEqualExpr) {
				final DnEqualExpr clause = (DnEqualExpr)expr.getLhs();
				clauses.add(new DnEqual(clause.getValue(), clause.isConstant()));
			}
			if (expr.getRhs() instanceof LogicalOr) {
				gatherDnClauses(clauses, (LogicalOr)expr.getRhs());
			} else if (expr.getRhs() instanceof DnEqualExpr) {
				final DnEqualExpr clause = (DnEqualExpr)expr.getRhs();
				clauses.add(new DnEqual(clause.getValue(), clause.isConstant()));
			}
		}
		
		/**
		 * Mirrors gatherDnClauses but keeps only the non-DN operands, passing the builder through
		 * the recursion. The builder is created at the first such operand, and each later one is
		 * preceded by or(). So A OR {$dn} == "c" OR B builds A or B, while an all-DN tree returns
		 * null.
		 */
		private SelectExpressionBuilder<MatchingExpression> buildOrClause(SelectExpressionBuilder<MatchingExpression> builder, LogicalOr expr) throws ExpressionException {
			if (expr.getLhs() instanceof LogicalOr) {
				builder = buildOrClause(builder, (LogicalOr)expr.getLhs());
			} else if (!(expr.getLhs() instanceof DnEqualExpr)) {
				if (builder == null) {
					builder = SelectExpressionBuilder.newMatchingInstance();
				} else {
					builder.or();
				}
				expr.getLhs().addToBuilder(builder);
			}
			if (expr.getRhs() instanceof LogicalOr) {
				builder = buildOrClause(builder, (LogicalOr)expr.getRhs());
			} else if (!(expr.getRhs() instanceof DnEqualExpr)) {
				if (builder == null) {
					builder = SelectExpressionBuilder.newMatchingInstance();
				} else {
					builder.or();
				}
				expr.getRhs().addToBuilder(builder);
			}
			
			return builder;
		}

		@Override
		public Expression newLiteralOperand(String literal) throws ExpressionException {
			return new Constant(literal);
		}

		@Override
		public Expression newSrcAttrOperand(String name, Collection<? extends String> values) throws ExpressionException {
			return new SrcAttr(name);
		}

		@Override
		public Expression newDestAttrOperand(String attrName) throws ExpressionException {
			return new TargetAttr(attrName);
		}

		@Override
		public Expression newPartialMatchOperand(ParsedPartialMatchOperand operand) throws ExpressionException {
			return new PartialMatchOperand(operand);
		}

		@Override
		public Expression newUnaryExpression(Operator optr, Expression operand) throws ExpressionException {
			// Only NOT and NOT_NULL are supported, and any other unary operator is rejected.
			switch (optr) {
				case NOT:
					return new LogicalNot(operand);
				case NOT_NULL:
					return new NotNullExpr(operand);
				default:
					throw new BadExpressionException();
			}
		}

		@Override
		public Expression newBinaryExpression(Expression lhs, Operator optr, Expression rhs) throws ExpressionException {
			// Equality is routed through newEqualExpr so {$dn} can be detected. Each other listed
			// operator maps to its own node, and unlisted operators are rejected.
			switch (optr) {
				case EQUAL:
					return newEqualExpr(lhs, rhs);
				case LESS_THAN:
					return new LessThanExpr(lhs, rhs);
				case LESS_THAN_OR_EQUAL:
					return new LessThanOrEqualExpr(lhs, rhs);
				case GREATER_THAN:
					return new GreaterThanExpr(lhs, rhs);
				case GREATER_THAN_OR_EQUAL:
					return new GreaterThanOrEqualExpr(lhs, rhs);
				case PARTIAL_MATCH:
					return new PartialMatchExpr(lhs, rhs);
				case OR:
					return new LogicalOr(lhs, rhs);
				case AND:
					return new LogicalAnd(lhs, rhs);
				default:
					throw new BadExpressionException();
			}
		}

		/**
		 * Equality requires at least one target attribute operand. When both sides are target
		 * attributes, lhs is taken as the candidate DN side.
		 */
		private Expression newEqualExpr(Expression lhs, Expression rhs) throws ExpressionException {
			final TargetAttr dn;
			final Expression other;
			if (lhs instanceof TargetAttr) {
				dn = (TargetAttr)lhs;
				other = rhs;
			} else if (rhs instanceof TargetAttr) {
				dn = (TargetAttr)rhs;
				other = lhs;
			} else {
				throw new BadExpressionException();
			}
		
			// The name is compared after mapping, so an intrinsic name the mapper turns into {$dn}
			// counts as a DN test. The node keeps the original operand order, and
			// DnEqualExpr.getValue finds the non-DN side itself.
			if ("{$dn}".equals(m_mapper.map(dn.getAttr()))) {
				if ((other instanceof SrcAttr) || (other instanceof Constant)) {
					return new DnEqualExpr(lhs, rhs);
				} else {
					// {$dn} compared with another target attribute or with a partial-match operand
					// is rejected.
					throw new BadExpressionException();
				}
			} else {
				return new EqualExpr(lhs, rhs);
			}
		}



		/**
		 * These are inner, non-static classes, so each node can read the enclosing Impl's
		 * m_mapper. addToBuilder replays a node into a SelectExpressionBuilder.
		 */
		private abstract class ComponentBase implements Expression {
			public abstract void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException;
			
			protected void checkForDn(ComponentBase component) throws ExpressionException {
				// Rejects a node that is the {$dn} target attribute itself. It is used by the
				// ordering, partial-match and not-null nodes, whose operands may not be DN tests.
				if ((component instanceof TargetAttr) && ("{$dn}".equals(m_mapper.map(((TargetAttr)component).getAttr())))) {
					throw new BadExpressionException();
				}
			}
		}

		private class Constant extends ComponentBase {
			Constant(String value) {
				m_value = value;
			}
			public String getValue() {
				return m_value;
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) {
				builder.value(getValue());
			}

			private final String m_value;
		}

		private class PartialMatchOperand extends ComponentBase {
			PartialMatchOperand(ParsedPartialMatchOperand operand) {
				m_operand = operand;
			}
			public ParsedPartialMatchOperand getOperand() {
				return m_operand;
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) {
				// The parsed operand is passed on in its string form.
				builder.value(getOperand().toString());
			}

			private final ParsedPartialMatchOperand m_operand;
		}

		private abstract class Attr extends ComponentBase {
			protected Attr(String attr) {
				m_attr = attr;
			}
			public String getAttr() {
				return m_attr;
			}

			private final String m_attr;
		}

		private class SrcAttr extends Attr {
			SrcAttr(String attr) {
				super(attr);
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) {
				builder.source(getAttr());
			}
		}

		private class TargetAttr extends Attr {
			TargetAttr(String attr) {
				super(attr);
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) {
				builder.target(getAttr());
			}
		}

		private abstract class AttrBinary extends ComponentBase {
			protected AttrBinary(Expression lhs, Expression rhs) {
				m_lhs = (ComponentBase)lhs;
				m_rhs = (ComponentBase)rhs;
			}

			protected ComponentBase getLhs() {
				return m_lhs;
			}
			protected ComponentBase getRhs() {
				return m_rhs;
			}
			private final ComponentBase m_lhs;
			private final ComponentBase m_rhs;
		}

		private class EqualExpr extends AttrBinary {
			EqualExpr(Expression lhs, Expression rhs) {
				super(lhs, rhs);
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException {
				getLhs().addToBuilder(builder);
				builder.equal();
				getRhs().addToBuilder(builder);
			}
		}

		private class DnEqualExpr extends EqualExpr {
			// assumption is that 1 operand is '{$dn}' and the other is a constant or source attribute
			DnEqualExpr(Expression lhs, Expression rhs) {
				super(lhs, rhs);
			}

			public boolean isConstant() {
				// The {$dn} side is a TargetAttr, so a Constant on either side marks a constant
				// test.
				return (getLhs() instanceof Constant) || (getRhs() instanceof Constant);
			}

			public String getValue() throws BadExpressionException {
				// Checks lhs before rhs, and Constant before SrcAttr on each side. The TargetAttr
				// side matches neither, so the other operand's string is returned.
				if (getLhs() instanceof Constant) {
					return ((Constant)getLhs()).getValue();
				} else if (getLhs() instanceof SrcAttr) {
					return ((SrcAttr)getLhs()).getAttr();
				} else if (getRhs() instanceof Constant) {
					return ((Constant)getRhs()).getValue();
				} else if (getRhs() instanceof SrcAttr) {
					return ((SrcAttr)getRhs()).getAttr();
				} else {
					throw new BadExpressionException();
				}
			}

			/**
			 * Reached only when a DN equality sits under an AND or NOT inside the OR'd part, so
			 * that nesting becomes a rejection.
			 */
			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException {
				// DN clauses are gathered separately and never go into the OR'd clause builder
				throw new BadExpressionException();
			}
		}

		private abstract class AttrNoDnExpr extends AttrBinary {
			protected AttrNoDnExpr(Expression lhs, Expression rhs) throws ExpressionException {
				super(lhs, rhs);
				// Runs after super so getLhs and getRhs are already set. A {$dn} operand therefore
				// fails while the Emitter is building the tree, not later while the builder is
				// being filled.
				checkForDn(getLhs());
				checkForDn(getRhs());
			}
		}

		private class LessThanExpr extends AttrNoDnExpr {
			LessThanExpr(Expression lhs, Expression rhs) throws ExpressionException {
				super(lhs, rhs);
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException {
				getLhs().addToBuilder(builder);
				builder.lessThan();
				getRhs().addToBuilder(builder);
			}
		}

		private class LessThanOrEqualExpr extends AttrNoDnExpr {
			LessThanOrEqualExpr(Expression lhs, Expression rhs) throws ExpressionException {
				super(lhs, rhs);
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException {
				getLhs().addToBuilder(builder);
				builder.lessThanOrEqual();
				getRhs().addToBuilder(builder);
			}
		}

		private class GreaterThanExpr extends AttrNoDnExpr {
			GreaterThanExpr(Expression lhs, Expression rhs) throws ExpressionException {
				super(lhs, rhs);
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException {
				getLhs().addToBuilder(builder);
				builder.greaterThan();
				getRhs().addToBuilder(builder);
			}
		}

		private class GreaterThanOrEqualExpr extends AttrNoDnExpr {
			GreaterThanOrEqualExpr(Expression lhs, Expression rhs) throws ExpressionException {
				super(lhs, rhs);
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException {
				getLhs().addToBuilder(builder);
				builder.greaterThanOrEqual();
				getRhs().addToBuilder(builder);
			}
		}

		private class PartialMatchExpr extends AttrNoDnExpr {
			PartialMatchExpr(Expression lhs, Expression rhs) throws ExpressionException {
				super(lhs, rhs);
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException {
				getLhs().addToBuilder(builder);
				builder.like();
				getRhs().addToBuilder(builder);
			}
		}

		private abstract class UnaryExpr extends ComponentBase {
			protected UnaryExpr(Expression operand) {
				m_operand = (ComponentBase)operand;
			}

			protected ComponentBase getOperand() {
				return m_operand;
			}
			private final ComponentBase m_operand;
		}

		private class NotNullExpr extends UnaryExpr {
			private NotNullExpr(Expression operand) throws ExpressionException {
				super(operand);
				checkForDn(getOperand());
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException {
				// Not-null, like NOT below, is emitted as a prefix: the operator comes before its
				// operand.
				builder.notNull();
				getOperand().addToBuilder(builder);
			}
		}

		private abstract class LogicalBinary extends ComponentBase {
			protected LogicalBinary(Expression lhs, Expression rhs) {
				m_lhs = (ComponentBase)lhs;
				m_rhs = (ComponentBase)rhs;
			}

			protected ComponentBase getLhs() {
				return m_lhs;
			}
			protected ComponentBase getRhs() {
				return m_rhs;
			}
			private final ComponentBase m_lhs;
			private final ComponentBase m_rhs;
		}

		private class LogicalAnd extends LogicalBinary {
			protected LogicalAnd(Expression lhs, Expression rhs) {
				super(lhs, rhs);
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException {
				getLhs().addToBuilder(builder);
				builder.and();
				getRhs().addToBuilder(builder);
			}
		}

		private class LogicalOr extends LogicalBinary {
			protected LogicalOr(Expression lhs, Expression rhs) {
				super(lhs, rhs);
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException {
				// Reached only for an OR nested under AND or NOT, since buildOrClause walks the
				// top OR chain itself. Operands are emitted infix around or().
				getLhs().addToBuilder(builder);
				builder.or();
				getRhs().addToBuilder(builder);
			}
		}

		private class LogicalNot extends UnaryExpr {
			LogicalNot(Expression operand) {
				super(operand);
			}

			@Override
			public void addToBuilder(SelectExpressionBuilder<MatchingExpression> builder) throws ExpressionException {
				builder.not();
				getOperand().addToBuilder(builder);
			}
		}

		/**
		 * Set by compile on each call and read during emission by every node of this Impl.
		 */
		private AttrNameMapper m_mapper;
	}

	private static class BadExpressionException extends ExpressionException {
		BadExpressionException() {
			super(MSG);
		}

		/**
		 * One message covers every rejection, including unsupported operators that do not involve
		 * {$dn}.
		 */
		private final static String MSG = "Invalid expression using " + "{$dn}" +
				" pseudo attribute. " + "{$dn}" + " may only be used with the equals operator and any other expression(s) may only be logically OR'd with any DN equality expression(s)";
	}
}
