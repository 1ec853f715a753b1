/*
 * Runs a compiled filter expression over every entry of a file source and returns the ids of the
 * entries that pass, along with the source and target attribute names of the matching expression
 * it was built from. The constructor passes each requested target name through the mapper, keeps
 * the defined mapped names group by group, and records mapped names that are numbers as field
 * indexes. execute starts from the source's full entry list and passes its size as numEntries,
 * which tells the first indexed comparison it need not intersect. Copies get their own expression
 * copy but share the name collections and index array.
 */
package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.source.file.FileSource;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CompiledFileSourceFilter
    implements CompiledMatchingExpression, HasBuildString, HasLoggableName
{
    /**
     * The root of the filter tree that decides which entries match.
     */
    private final FilterExpression m_expression;
    private final Collection<? extends Collection<String>> m_srcAttrNames;
    private final Collection<? extends Collection<String>> m_targetAttrNames;
    /**
     * Distinct numeric mapped names from all groups, ordered by HashSet iteration rather than by
     * request order.
     */
    private final int[] m_targetAttrIndexes;

    CompiledFileSourceFilter(MatchingExpression select,
                             FilterExpression filter,
                             AttrNameMapper mapper)
    {
        m_expression = filter;
        m_srcAttrNames = select.getSourceAttributeNames();
        final Collection<? extends Collection<String>> targetAttrNames = select.getTargetAttributeNames();
        // No requested groups gives an empty name list and an empty index array.
        if (targetAttrNames.isEmpty()) {
            // No target attributes requested.
            m_targetAttrNames = Collections.emptyList();
            m_targetAttrIndexes = new int[0];
        }
        else {
            Set<Integer> indexes = new HashSet<Integer>();
            Collection<Collection<String>> targetAttrs = new ArrayList<Collection<String>>();
        
            // One filter list is kept per requested group, in group order. An empty group stays as
            // an empty list, so positions still line up with the request.
            for (Collection<String> selectAttrNames : targetAttrNames) {
                Collection<String> filterList;
                if (selectAttrNames.isEmpty()) {
                    // Nothing requested for this entry.
                    filterList = Collections.emptyList();
                }
                else {
                    // Only return what was requested.
                    filterList = new ArrayList<String>();
                    for (String attrName : selectAttrNames) {
                        String mappedName = mapper.map(attrName);
                        // Names the mapper turns into an undefined value are dropped from the
                        // group.
                        if (StringUtil.isDefined(mappedName)) {
                            // The mapped name is what gets stored.
                            filterList.add(mappedName);

                            // Mapped names that are numeric are field indexes.
                            try { 
                                // A mapped name of "3" adds field index 3, while a non-numeric
                                // name only stays in the name list. Duplicates across groups
                                // collapse in the set.
                                indexes.add(Integer.parseInt(mappedName));
                            }
                            catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
                targetAttrs.add(filterList);
            }
            // Wrapped as unmodifiable because the collection is shared with copies.
            m_targetAttrNames = Collections.unmodifiableCollection(targetAttrs);
            m_targetAttrIndexes = new int[indexes.size()];
            int position = 0;
            for (int index : indexes) {
                m_targetAttrIndexes[position++] = index;
            }
                        
        }
    }

    /**
     * Only the expression is copied. The names and the index array are shared by reference, and
     * none of them changes after construction.
     */
    CompiledFileSourceFilter(CompiledFileSourceFilter src)
    {
        m_expression = src.getFilterExpression().copyOf();
        m_srcAttrNames = src.getSourceAttributeNames();
        m_targetAttrNames = src.getTargetAttributeNames();
        m_targetAttrIndexes = src.m_targetAttrIndexes;
    }

    public Collection<? extends Collection<String>> getSourceAttributeNames()
    {
        return m_srcAttrNames;
    }

    public Collection<? extends Collection<String>> getTargetAttributeNames()
    {
        return m_targetAttrNames;
    }

    protected FilterExpression getFilterExpression()
    {
        return m_expression;
    }
    
    public Collection<String> execute(SourceAttrValues attrValues,
                                      FileSource source)
    {
        Collection<? extends FileSourceEntry> entries = source.getEntries();
        // Passing the full list and its own size marks the candidates as not yet narrowed for the
        // first comparison.
        entries = getFilterExpression().execute(attrValues,
                                                entries,
                                                entries.size());
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }
        else if (entries.size() == 1) {
            return Collections.singletonList(entries.iterator().next().getId());
        }
        else {
            Collection<String> result = new ArrayList<String>(entries.size());
            for (FileSourceEntry entry : entries) {
                result.add(entry.getId());
            }
            
            return result;
        }
    }
    
    public String getLoggableName()
    {
          return getFilterExpression().toString();
    }

    public int hashCode()
    {
        int result = 0;

        // Combines the same three parts that equals compares.
        result = HashCodeUtil.hash(result, getSourceAttributeNames());
        result = HashCodeUtil.hash(result, getTargetAttributeNames());
        result = HashCodeUtil.hash(result, getFilterExpression());

        return result;
    }

    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o instanceof CompiledFileSourceFilter) {
            // Name collections are compared ignoring order, so the same groups requested in a
            // different order still count as equal.
            return (CollectionUtil.equalsIgnoreOrder(getSourceAttributeNames(),
                                                     ((CompiledFileSourceFilter)o).getSourceAttributeNames())) &&
                (CollectionUtil.equalsIgnoreOrder(getTargetAttributeNames(),
                                                  ((CompiledFileSourceFilter)o).getTargetAttributeNames())) &&
                (ObjectUtil.areReferencesEqual(getFilterExpression(),
                                               ((CompiledFileSourceFilter)o).getFilterExpression()));
        }
        else {
            return false;
        }
    }

    public SelectExpression copyOf()
    {
        return new CompiledFileSourceFilter(this);
    }
    
    /**
     * Writes the class name and then the expression one indent level deeper.
     */
    public StringBuilder buildString(StringBuilder builder,
                                     int indentLevel)
    {
        StringUtil.toStringSimpleClass(builder, this, indentLevel);
        StringUtil.toString(builder, "Expression", getFilterExpression(), indentLevel+1);

        return builder;
    }

    public final String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }
}
