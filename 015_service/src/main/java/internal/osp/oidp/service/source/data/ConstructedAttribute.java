/*
 * Builds a synthetic attribute's values from a configured sequence of literal text and source
 * attribute elements. The constructor turns each configuration element into a ValueComponent and
 * records the normalized source names returned by getComponentNames. When no source attribute is
 * present, it also precomputes the one constant value. getValue either returns that constant or
 * evaluates every component against a DataObject and joins them row by row. Row i takes each
 * source component's value at position i and each text component's first value. A source component
 * normalizes its name, can keep one indexed value, can split values by a regex splitter and can
 * extract parts with a select pattern.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.datasource.synattr.CFGAttrValueConstruction;
import internal.osp.oidp.configuration.datasource.synattr.CFGSyntheticAttribute;
import internal.osp.oidp.service.source.HasNormalizeAttributeName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConstructedAttribute implements
        CompositePseudoAttribute
{
    public ConstructedAttribute(
            CFGSyntheticAttribute attr,
            HasNormalizeAttributeName normTarget)
    {
        m_name=attr.getName();
        // Fails at construction when there is no construction definition. normTarget is used both
        // by each AttrValue and for the name set, so both see the same normalized names.
        if(attr.getConstruction()==null)
        {
            throw new IllegalArgumentException("Synthetic attribute must have a value construction definition.");    
        }
        Collection<ValueComponent> components=new ArrayList(attr.getConstruction().getElements().size());
        // Case-insensitive sorted set: after normalization, source names that differ only in case,
        // such as "Mail" and "mail", are reported once by getComponentNames.
        Collection<String> names=new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
        // Stays true unless a source-attribute element is seen. A construction with no elements at
        // all also counts as all-constant and ends with an empty constant value.
        boolean allConstant=true;
        for (CFGAttrValueConstruction.ConstructionElement con : attr.getConstruction().getElements())
        {
            if(con instanceof CFGAttrValueConstruction.CFGText)
            {
                components.add(new ConstantValue((CFGAttrValueConstruction.CFGText) con));
            }
            else
                if(con instanceof CFGAttrValueConstruction.CFGSourceAttribute)
                {
                    components.add(new AttrValue((CFGAttrValueConstruction.CFGSourceAttribute) con, normTarget));
                    names.add(normTarget.normalizeAttributeName(
                            ((CFGAttrValueConstruction.CFGSourceAttribute) con).getName()));
                    allConstant=false;
                }
                else
                {
                    // Any element type other than text or source attribute aborts construction, so
                    // a new element kind needs its own ValueComponent branch here.
                    throw new IllegalArgumentException("Unimplemented attribute value component: "+con.getClass().getName());
                }
        }
        m_components=components;
        m_componentNames=names;
        Collection<String> constList=null;
        // With only text, the value never depends on the object, so it is joined once here.
        // Passing null context and object works because ConstantValue ignores both. Undefined text
        // pieces are skipped, so texts "ab" and "cd" give the single value "abcd".
        if(allConstant)
        {    
            StringBuilder con=new StringBuilder();
            for (ValueComponent comp : getComponents())
            {
                String val=CollectionUtil.getFirst(comp.getValue(null,null));
                if(StringUtil.isDefined(val))
                {
                    con.append(val);
                }
                
            }
            if(con.length()>0)
            {    
                constList=Collections.singleton(con.toString());
            }
            else
            {
                // All-text constructions whose pieces are all undefined get an empty list, not
                // null, so getValue still takes the constant branch.
                constList=Collections.emptyList();  
            }
        }
        // null here means at least one source attribute exists and getValue must evaluate each
        // object.
        m_constantValue=constList;
    }
    
    protected Collection<? extends ValueComponent> getComponents()
    {
        return m_components;
    }

    protected Collection<? extends String> getConstantValue()
    {
        return m_constantValue;
    }

    /**
     * @return the name
     */
    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public Collection<? extends String> getValue(
            DataSourceContext ctx, 
            DataObject obj)
    {
        // Non-null only for all-text constructions; the same collection instance is returned on
        // every call.
        if(getConstantValue()!=null)
        {
            return getConstantValue();
        }
        Collection<ComponentValue> values=new ArrayList();
        // maxSize is the largest value count of any component, with text components counting 1; it
        // sets how many joined rows are built.
        int maxSize=0;
        for(ValueComponent comp : getComponents())
        {
            Collection<? extends String> oneCompValue=comp.getValue(ctx, obj);
            values.add(new ComponentValue(oneCompValue,comp.isConstant()));
            if(maxSize < oneCompValue.size())
            {
                maxSize=oneCompValue.size();
            }
        }

        // LinkedHashSet keeps row order and drops duplicate joined strings.
        Collection<String> rc =new LinkedHashSet(CollectionUtil.getHashInitialCapacity(maxSize));

        String str=null;
        StringBuilder val=new StringBuilder();
        // For example, source A = [a, b], text "-" and source B = [x, y] give maxSize 2. Row 0
        // joins the values getNth picks at position 0, giving "a-x", and row 1 gives "b-y".
        for(int i=0;i<maxSize; i++)
        {
            val.setLength(0);
            for(ComponentValue value : values)
            {
                // Text components add the same first value to every row, while source components
                // add their value at position i.
                if(value.isConstant())
                {    
                    str=CollectionUtil.getFirst(value.getValues());
                }
                else
                {    
                    str = CollectionUtil.getNth(i,value.getValues());
                }    
                // Undefined pieces are skipped instead of breaking the row, and a row that ends up
                // empty is not added.
                if(StringUtil.isDefined(str))
                {
                    val.append(str); 
                }    
            }
            if(val.length()>0)
            {
                rc.add(val.toString());
            }        
        }
        return rc;
    }

    @Override
    public Collection<? extends String> getComponentNames()
    {
        return m_componentNames;
    }

    private final String m_name;
    private final Collection<? extends ValueComponent> m_components;
    private final Collection<? extends String> m_componentNames;
    /**
     * Precomputed result for all-text constructions, otherwise null; getValue branches on this.
     */
    private final Collection<? extends String> m_constantValue;
    
    /**
     * Wraps one text element as a one-element value that ignores the context and the object.
     */
    private static class ConstantValue implements ValueComponent
    {
        ConstantValue(
                CFGAttrValueConstruction.CFGText c)
        {
            m_value=Collections.singleton(c.getText());
        }
        
        @Override
        public Collection<? extends String> getValue(
                DataSourceContext ctx, 
                DataObject source)
        {
            return m_value;
        }
        
        @Override
        public boolean isConstant()
        {
            return true;
        }
        
        private final Collection<? extends String> m_value;
    }
    
    /**
     * Reads one source attribute from a DataObject. Its name is normalized once, so lookups match
     * keys produced by the same normalizeAttributeName.
     */
    private static class AttrValue implements ValueComponent
    {
        AttrValue(
                CFGAttrValueConstruction.CFGSourceAttribute attr,
                HasNormalizeAttributeName normTarget)
        {
            m_name=normTarget.normalizeAttributeName(attr.getName());
            // Any negative index is stored as -1, which means all values are used.
            m_index=(attr.getIndex()>=0) ? attr.getIndex() : -1;
            Pattern pat=null;
            if(StringUtil.isDefined(attr.getSelect()))
            {
                // Compiled once here, so an invalid select regex throws PatternSyntaxException
                // from the constructor rather than during evaluation.
                pat=Pattern.compile(attr.getSelect());        
            }    
            m_select=pat;
            m_splitter=attr.getSplitter();
        }
        
        protected String getName()
        {
            return m_name;
        }

        protected int getIndex()
        {
            return m_index;
        }
        
        public Pattern getSelect()
        {
            return m_select;
        }
        
        public String getSplitter()
        {
            return m_splitter;
        }
        
        /**
         * Because matches() is used, the value must match the whole pattern. A value that does not
         * match yields null, and getValue then drops it.
         */
        protected String processValue(String val)
        {
            if(getSelect()==null)
                return val;

            //protect against null
            if(!StringUtil.isDefined(val))
                return val;

            Matcher  m= getSelect().matcher(val);
            String rc=null;
            if(m.matches())
            {
                // With one group, that group is the result: select "uid=([^,]+),.*" on
                // "uid=jo,ou=x" gives "jo". Group 1 may itself be null if it took no part in the
                // match.
                if(m.groupCount()==1)
                {
                    rc=m.group(1);
                }
                else 
                    if(m.groupCount()>1)
                    {
                        //In the case of multiple groups, try to tolerate undefined values by skipping them.
                        StringBuilder sb=new StringBuilder();
                        for(int i=1; i<=m.groupCount(); i++)
                        {
                            String tmp=m.group(i);
                            if(StringUtil.isDefined(tmp))
                            {
                                sb.append(tmp);
                            }
                        }
                        if(sb.length()>0)
                        {    
                            rc=sb.toString();
                        }
                    }
                    else
                    {
                        // A pattern without groups acts as a filter: matching values pass through
                        // unchanged.
                        rc=val;
                    }
            }
            return rc;
        }
        
        @Override
        public Collection<? extends String> getValue(
                DataSourceContext ctx, 
                DataObject obj)
        {
            // Looks up by the normalized name, so the object's attribute map must use keys
            // normalized the same way.
            Collection<? extends String> values = obj.getAttributes().get(getName());
        
            // With an index, only that one value is kept. An undefined value at that index yields
            // an empty result.
            if(getIndex()>=0)
            {
                String oneValue=CollectionUtil.getNth(getIndex(),values);
                if(!StringUtil.isDefined(oneValue))
                {
                    return Collections.emptyList();
                }    
                values=Collections.singleton(oneValue);
            }  
            if(!CollectionUtil.isEmpty(values))
            {
                if(StringUtil.isDefined(getSplitter()))
                {
                    Collection<String> splitVals = new ArrayList();
                    for(String v : values)
                    {
                        if(StringUtil.isDefined(v))
                        {    
                            // String.split treats the splitter as a regex and drops trailing empty
                            // strings, so splitter "," on "a,b" gives "a" and "b". Undefined
                            // pieces are discarded after processing.
                            splitVals.addAll(Arrays.asList(v.split(getSplitter())));
                        }
                    }
                    values=splitVals;
                }
        
                // Processing comes after splitting, so select applies to each piece. The set keeps
                // first-seen order and drops duplicates.
                Collection<String> rc = new LinkedHashSet<String>(CollectionUtil.getHashInitialCapacity(values.size()));
        
                for(String val : values)
                {
                    val=processValue(val);
                    if(StringUtil.isDefined(val))
                    {
                        rc.add(val);
                    }    
                }
        
                return rc; 
            }
            else
            {
                return Collections.emptyList();    
            }
        }

        @Override
        public boolean isConstant()
        {
            return false;
        }
        
        private final String m_name;
        private final int m_index;
        private final Pattern m_select;
        private final String m_splitter;
    }

    /**
     * Pairs one component's evaluated values with its constant flag for the row-joining loop in
     * getValue.
     */
    private static class ComponentValue
    {
        ComponentValue(
                Collection<? extends String>v,
                boolean cons)
        {
            m_values=v;
            m_constant=cons;
        }
        
        public Collection<? extends String>getValues()
        {
            return m_values;
        }
        
        public boolean isConstant()
        {
            return m_constant;
        }
        
        private final Collection<? extends String>m_values;
        private final boolean m_constant;
    }
    
    /**
     * isConstant tells getValue whether to reuse a component's first value for every row or to
     * step through its values by position.
     */
    private interface ValueComponent
    {
        boolean isConstant();
        public Collection<? extends String> getValue(
               DataSourceContext dsContext,
               DataObject obj);
    }
    
}
