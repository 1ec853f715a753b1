/*
 * Represents one compiled test of the {$dn} pseudo attribute against either a constant string or a
 * source attribute. A single field holds whichever of the two it is, and a flag tells which. The
 * accessors split that field by the flag, so at most one of getConstantValue and getSrcAttrName is
 * non-null per instance. Equality, hashing and rendering are all built from those accessors.
 */
package internal.osp.oidp.service.source.ldap.dnexp;

import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Collections;

public class DnEqual implements CompiledMatchingExpression, HasBuildString {
	DnEqual(String value, boolean constant) {
		m_value = value;
		m_constant = constant;
	}
	
	DnEqual(DnEqual other) {
		m_value = other.m_value;
		m_constant = other.isConstant();
	}
	
	public boolean isConstant() {
		return m_constant;
	}
	
	public String getConstantValue() {
		return isConstant() ? m_value : null;
	}
	
	public String getSrcAttrName() {
		return isConstant() ? null : m_value;
	}

	@Override
	public Collection<? extends Collection<String>> getSourceAttributeNames() {
		// A constant test needs no source attribute, so it reports no groups. Otherwise it reports
		// one group holding the attribute name.
		return isConstant() ? Collections.<Collection<String>>emptyList() : Collections.singleton(Collections.singleton(m_value));
	}

	@Override
	public Collection<? extends Collection<String>> getTargetAttributeNames() {
		// Always the single {$dn} name, whatever the operand.
		return Collections.singleton(Collections.singleton("{$dn}"));
	}

	@Override
	public int hashCode() {
		// Hashes the same accessor values that equals compares.
		int h = 0;
		
		h = HashCodeUtil.hashIgnoreOrder(h, getSourceAttributeNames());
		h = HashCodeUtil.hashIgnoreOrder(h, getTargetAttributeNames());
		h = HashCodeUtil.hash(h, isConstant());
		h = HashCodeUtil.hash(h, getConstantValue());
		h = HashCodeUtil.hash(h, getSrcAttrName());
		
		return h;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other instanceof DnEqual) {
			return
				CollectionUtil.equalsIgnoreOrder(getSourceAttributeNames(), ((DnEqual)other).getSourceAttributeNames()) &&
				CollectionUtil.equalsIgnoreOrder(getTargetAttributeNames(), ((DnEqual)other).getTargetAttributeNames()) &&
				isConstant() == ((DnEqual)other).isConstant() &&
				StringUtil.areReferencesEqual(getConstantValue(), ((DnEqual)other).getConstantValue()) &&
				StringUtil.areReferencesEqual(getSrcAttrName(), ((DnEqual)other).getSrcAttrName());
		} else {
			return false;
		}
	}

	@Override
	public SelectExpression copyOf() {
		return new DnEqual(this);
	}
	
	@Override
	public StringBuilder buildString(StringBuilder builder, int indent) {
		// E.g. the constant cn=x renders as {$dn} == "cn=x", and the source attribute manager
		// renders as {$dn} == src.manager, each ending in a newline. The indent argument is not
		// used.
		builder.append("{$dn}").append(" == ");
		if (isConstant()) {
			builder.append('"').append(getConstantValue()).append('"');
		} else {
			builder.append("src.").append(getSrcAttrName());
		}
		builder.append('\n');
		
		return builder;
	}
	
	@Override
	public final String toString() {
		return buildString(new StringBuilder(), 0).toString();
	}
	
	private final String m_value;
	private final boolean m_constant;
}
