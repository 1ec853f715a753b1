/*
 * Collects AttributeSinkResult entries for one write operation and lets callers update them by
 * attribute name. It can be seeded empty, with one result, or with one OK result per source value
 * for a given sink. setStatus and setStatusIf rewrite matching entries in place. merge folds
 * another set in, matching on attribute name and sink id. completeSet adds entries for attributes
 * that have no result yet, so every requested attribute ends up reported.
 */
package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;

public class AttributeSinkResultSet implements HasBuildString
{
	private final Collection<AttributeSinkResult> m_alResults = new ArrayList<>();

	public AttributeSinkResultSet()
	{
	}

	public AttributeSinkResultSet(AttributeSinkResult cAttributeSinkResult)
	{
		add(cAttributeSinkResult);
	}

	/**
	 * Creates one OK result per source value, each tagged with strSinkId. If CollectionUtil
	 * reports the collection as empty, the set stays empty.
	 */
	public AttributeSinkResultSet(Collection<? extends AttributeSourceValue> cAttributeSourceValues, String strSinkId)
	{
		if (!CollectionUtil.isEmpty(cAttributeSourceValues))
		{
			for (AttributeSourceValue cAttributeSourceValue : cAttributeSourceValues)
			{
				add(new AttributeSinkResult(cAttributeSourceValue.getName(), strSinkId));
			}
		}
	}

	/**
	 * Returns the internal list itself, so changes made by callers to the returned entries change
	 * this set.
	 */
	public Collection<? extends AttributeSinkResult> getResults()
	{
		return m_alResults;
	}

	/**
	 * Null results are dropped, so size() counts only real entries.
	 */
	public void add(AttributeSinkResult cAttributeSinkResult)
	{
		if (null != cAttributeSinkResult)
		{
			m_alResults.add(cAttributeSinkResult);
		}
	}

	public int size()
	{
		return m_alResults.size();
	}

	public boolean isEmpty()
	{
		return m_alResults.isEmpty();
	}

	/**
	 * Updates every entry with this name, whatever its sink id. Entries are never added here: a
	 * name with no entry changes nothing.
	 */
	public void setStatus(String strAttributeName, String strStatus, String strStatusMessage)
	{
		for (AttributeSinkResult cResult : m_alResults)
		{
			if (cResult.getAttributeName().equals(strAttributeName))
			{
				cResult.setStatus(strStatus);
				cResult.setStatusMessage(strStatusMessage);
			}
		}
	}

	/**
	 * Changes only entries that still hold strCurrentStatus. For example, setStatusIf("mail",
	 * STATUS_OK, STATUS_FAILURE, msg) marks "mail" as failed while leaving a "mail" entry at
	 * STATUS_NO_SINK untouched.
	 */
	public void setStatusIf(String strAttributeName, String strCurrentStatus, String strDesiredStatus, String strStatusMessage)
	{
		for (AttributeSinkResult cResult : m_alResults)
		{
			if (cResult.getAttributeName().equals(strAttributeName)
					&& cResult.getStatus().equals(strCurrentStatus))
			{
				cResult.setStatus(strDesiredStatus);
				cResult.setStatusMessage(strStatusMessage);
			}
		}
	}
	
	/**
	 * An incoming result with no entry of the same name and sink id is added as the same object,
	 * not a copy. A matching entry takes the incoming status, message and sink id.
	 */
	public void merge(AttributeSinkResultSet cAttributeSinkResultSet)
	{
		for (AttributeSinkResult r : cAttributeSinkResultSet.getResults())
		{
			AttributeSinkResult rMine = this.getResult(r.getAttributeName(), r.getSinkId());
			if (null == rMine)
			{
				this.add(r);
			}
			else
			{
				rMine.setStatus(r.getStatus());
				rMine.setStatusMessage(r.getStatusMessage());
				rMine.setSinkId(r.getSinkId());
			}
		}
	}
	
	/**
	 * For each value whose name has no entry under any sink, adds a new entry with the given
	 * status, message and sink. For example, with entries for "cn" and values "cn" and "mail",
	 * only "mail" is added.
	 */
	public void completeSet(Collection<? extends AttributeSourceValue> colValues, String strStatus, String strStatusMessage, String strSinkId)
	{
		boolean b;
		for (AttributeSourceValue asv : colValues)
		{
			b = false;
			for (AttributeSinkResult r : this.m_alResults)
			{
				if (r.getAttributeName().equals(asv.getName()))
				{
					b = true;
				}
			}
			if (!b)
			{
				AttributeSinkResult rset = new AttributeSinkResult(asv.getName(), strSinkId);
				rset.setStatus(strStatus);
				rset.setStatusMessage(strStatusMessage);
				this.add(rset);
			}
		}
	}
	
	/**
	 * Returns the first entry whose name and sink id both match under
	 * StringUtil.areReferencesEqual, or null if no entry matches.
	 */
	private AttributeSinkResult getResult(String strAttributeName, String strSinkId)
	{
		for (AttributeSinkResult r : this.getResults())
		{
			if (StringUtil.areReferencesEqual(r.getAttributeName(), strAttributeName))
			{
				if (StringUtil.areReferencesEqual(r.getSinkId(), strSinkId))
				{
					return r;
				}
			}
		}
		return null;
	}
	
	@Override
	public StringBuilder buildString(StringBuilder sb, int iIndent)
	{
		StringUtil.toStringSimpleClass(sb, this, iIndent);
		StringUtil.toString(sb, this.getResults(), iIndent + 1);
		return sb;
	}

	public final String toString(int iIndent)
	{
		return buildString(new StringBuilder(), iIndent).toString();
	}

	@Override
	public final String toString()
	{
		return toString(0);
	}
}
