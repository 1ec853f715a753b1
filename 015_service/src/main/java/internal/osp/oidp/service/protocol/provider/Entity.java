/*
 * Base for entities that pair a metadata descriptor with a policy, both fixed at construction. The
 * identifier getters forward to the descriptor. Text output runs through buildString: this class
 * writes its simple class name and then the descriptor and policy one level deeper, and subclasses
 * extend it by calling super first. Both toString forms are final and route through buildString.
 */
package internal.osp.oidp.service.protocol.provider;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.protocol.provider.policy.EntityPolicy;

/**
 * An identity provider or service provider.
 */
public abstract class Entity implements HasBuildString
{

    protected Entity(Descriptor metadata, EntityPolicy policy)
    {
        m_metadata = metadata;
        m_policy = policy;
    }

    private final Descriptor m_metadata;
    private final EntityPolicy m_policy;

    public Descriptor getMetadata()
    {
        return m_metadata;
    }
    
    public EntityPolicy getPolicy()
    {
        return m_policy;
    }

    /**
     * The three identifier getters read the descriptor on each call, so a null descriptor fails
     * here with a NullPointerException.
     */
    public String getProviderID()
    {
        return m_metadata.getProviderID();
    }

    public String getSuccinctID()
    {
        return m_metadata.getSuccinctID();
    }

    public byte[] getSuccinctIdOctets()
    {
        return m_metadata.getSuccinctIdOctets();
    }

    @Override
    public StringBuilder buildString(StringBuilder out, int nestingLevel)
    {
        StringUtil.toStringSimpleClass(out, this, nestingLevel);
        nestingLevel++;

        StringUtil.toString(out, getMetadata(), nestingLevel);
        
        StringUtil.toString(out, getPolicy(), nestingLevel);

        return out;
    }
    
    /**
     * 1024 is only the starting capacity of the builder; longer output grows it.
     */
    public final String toString(int nestingLevel)
    {
        return buildString(new StringBuilder(1024), nestingLevel).toString();
    }
    
    @Override
    public final String toString()
    {
        return toString(0);
    }
 
}
