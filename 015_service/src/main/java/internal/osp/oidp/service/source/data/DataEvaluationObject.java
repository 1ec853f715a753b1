/*
 * Adapts a DataObject to the EvaluationObject contract used by select expressions. It reads
 * attribute values by map key and converts them to long or BigInteger on request.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.expressions.select.eval.EvaluationObject;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class DataEvaluationObject implements
        EvaluationObject, 
        HasBuildString
{
    public DataEvaluationObject(
            DataObject obj)
    {
        m_object=obj;
    }
    
    protected DataObject getObject()
    {
        return m_object;
    }
    @Override
    public Collection<? extends String> getStringValue(String name)
    {
        // The lookup follows the object's own map, so it ignores case only when that map does, as
        // in a case-insensitive DataObjectImpl.
        return CollectionUtil.emptyIfNull(getObject().getAttributes().get(name));
    }

    /**
     * Conversion is all or nothing: one value that Long.parseLong rejects, as in ["5", "x"], makes
     * the whole result empty instead of returning just 5.
     */
    public Collection<? extends Long> getNumberValue(String name)
    {
        Collection<? extends String> strVals=getStringValue(name);
        if(CollectionUtil.isEmpty(strVals))
        {
            return Collections.emptyList();
        }
        Collection<Long> vals=new ArrayList(strVals.size());
        for(String str : strVals)
        {
            try
            {
                long val=Long.parseLong(str);
                vals.add(val);
            }
            catch(NumberFormatException nfe)
            {
                return Collections.emptyList();
            }
        }
        return vals;
    }

    /**
     * Same all-or-nothing rule as getNumberValue, but values beyond the long range, such as
     * "99999999999999999999", still parse.
     */
    public Collection<? extends BigInteger> getBigIntegerValue(String name)
    {
        Collection<? extends String> strVals=getStringValue(name);
        if(CollectionUtil.isEmpty(strVals))
        {
            return Collections.emptyList();
        }
        Collection<BigInteger> vals=new ArrayList(strVals.size());
        for(String str : strVals)
        {
            try
            {
                BigInteger val=new BigInteger(str);
                vals.add(val);
            }
            catch(NumberFormatException nfe)
            {
                return Collections.emptyList();
            }
        }
        return vals;
    }
    
    @Override
    public StringBuilder buildString(
            StringBuilder sb, 
            int level)
    {
        // Prints only the wrapped object's identifier, one indent level below the class name, and
        // never its attributes.
        StringUtil.toStringSimpleClass(sb, this, level);
        StringUtil.toString(sb, "Object", getObject().getIdentifier(), level+1);
        return sb;
    }
    
    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(),0).toString();
    }
    
    private final DataObject m_object;
}
