/*
 * Holds the compiled form of a top-level OR expression that mixes {$dn} equality tests with other
 * conditions. It keeps a list of DnEqual clauses and one optional, separately compiled expression
 * for the remaining OR'd conditions. The attribute-name queries merge what the DN clauses and that
 * OR'd expression report, computing each result on first call and keeping it in a field. The copy
 * constructor and copyOf make a deep copy, and buildString renders the clause list and then the
 * OR'd clause beneath it.
 */
package internal.osp.oidp.service.source.ldap.dnexp;

import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class DnCompound implements CompiledMatchingExpression, HasBuildString {
	/**
	 * Built by the factory with the gathered DN clauses. orClause is null when every operand of
	 * the OR was a DN equality.
	 */
	DnCompound(Collection<? extends DnEqual> dnClauses, CompiledMatchingExpression orClause) {
		m_dnClauses = dnClauses;
		m_orClause = orClause;
	}
	
	/**
	 * Deep copy: each DnEqual is copied, and the OR'd clause is copied through copyOf. A null OR'd
	 * clause stays null.
	 */
	DnCompound(DnCompound other) {
		final Collection<DnEqual> dnClauses = new ArrayList<DnEqual>(other.getDnClauses().size());
		for (DnEqual c : other.getDnClauses()) {
			dnClauses.add(new DnEqual(c));
		}
		m_dnClauses = dnClauses;
		m_orClause = (other.getOrClause() == null) ? null : (CompiledMatchingExpression)other.getOrClause().copyOf();
	}
	
	public Collection<? extends DnEqual> getDnClauses() {
		return m_dnClauses;
	}
	
	public CompiledMatchingExpression getOrClause() {
		return m_orClause;
	}

	@Override
	public Collection<? extends Collection<String>> getSourceAttributeNames() {
		// Computed on first call and cached. Only non-constant DN clauses add an entry, one
		// singleton per source attribute name, followed by the OR'd clause's own entries. E.g.
		// clauses {$dn} == src.manager and {$dn} == "x" plus an OR'd clause on src.title give
		// [[manager], [title]].
		if (m_srcAttrNames == null) {
			synchronized (this) {
				m_srcAttrNames = new ArrayList<Collection<String>>();
				for (DnEqual dnClause : getDnClauses()) {
					if (!dnClause.isConstant()) {
						m_srcAttrNames.add(Collections.singleton(dnClause.getSrcAttrName()));
					}
				}
				if (getOrClause() != null) {
					for (Collection<String> attrName : getOrClause().getSourceAttributeNames()) {
						m_srcAttrNames.add(attrName);
					}
				}
			}
		}
		return m_srcAttrNames;
	}

	@Override
	public Collection<? extends Collection<String>> getTargetAttributeNames() {
		if (m_targetAttrNames == null) {
			synchronized (this) {
				m_targetAttrNames = new ArrayList<Collection<String>>();
				// One {$dn} entry stands for all DN clauses, even when the clause list is empty.
				// The OR'd clause's target names follow it.
				m_targetAttrNames.add(Collections.singleton("{$dn}"));
				if (getOrClause() != null) {
					for (Collection<String> attrName : getOrClause().getTargetAttributeNames()) {
						m_targetAttrNames.add(attrName);
					}
				}
			}
		}
		return m_targetAttrNames;
	}
	
	@Override
	public int hashCode() {
		int h = 0;
		
		h = HashCodeUtil.hash(h, getDnClauses());
		h = HashCodeUtil.hash(h, getOrClause());
		
		return h;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other instanceof DnCompound) {
			// Compares the clause collections through CollectionUtil and the OR'd clauses through
			// ObjectUtil. The cached name lists take no part.
			return
				CollectionUtil.equals(getDnClauses(), ((DnCompound)other).getDnClauses()) &&
				ObjectUtil.areReferencesEqual(getOrClause(), ((DnCompound)other).getOrClause());
		} else {
			return false;
		}
	}

	@Override
	public SelectExpression copyOf() {
		return new DnCompound(this);
	}
	
	@Override
	public StringBuilder buildString(StringBuilder builder, int indent) {
		StringUtil.toStringSimpleClass(builder, this, indent);
		
		builder.append(StringUtil.getSpaces(indent + 1)).append("DN equals clauses:\n");
		for (DnEqual dnClause : getDnClauses()) {
			StringUtil.toString(builder, dnClause, indent + 2);
		}
		StringUtil.toString(builder, "OR'd clause", getOrClause(), indent + 1);
		
		return builder;
	}
	
	@Override
	public final String toString() {
		return buildString(new StringBuilder(), 0).toString();
	}
	
	private final Collection<? extends DnEqual> m_dnClauses;
	private final CompiledMatchingExpression m_orClause;
	private Collection<Collection<String>> m_srcAttrNames;
	private Collection<Collection<String>> m_targetAttrNames;
}
