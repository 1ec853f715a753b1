package internal.osp.oidp.service.listeners;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * Container object to keep a listener's ID, order, and object implementation.
 */
public class OIDPListener implements Comparable<OIDPListener>, HasBuildString
{
    /**
     * Constructor to initialize all of the listener container parameters.
     * 
     * @param listener the listener implementation to call to process the event
     * @param id the listener id from the configuration
     * @param order the ranking of listener for simultaneous processing of listeners
     */
    public OIDPListener(IOIDPListener listener, String id, int order)
    {
        m_listener = listener;
        m_strId = id;
        m_iOrder = order;
    }
    
    /**
     * Get the listener implementation.
     * 
     * @return the listener implementation 
     */
    public IOIDPListener getListener()
    {
        return m_listener;
    }
    
    /**
     * Get the order/rank of the listener trigger.
     * 
     * @return the order
     */
    public int getOrder()
    {
        return m_iOrder;
    }
    
    /**
     * Get the ID of the listener.
     * 
     * @return the ID of the listener or null if no ID
     */
    public String getId()
    {
        return m_strId;
    }

    /* 
     * Sort listeners by order
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(OIDPListener o)
    {
        // Ascending order: lower values sort first. The subtraction can overflow for far-apart
        // values; for example, Integer.MIN_VALUE compared with 1 wraps around to a positive result
        // and reverses the order.
        return getOrder() - o.getOrder();
    }

    /*
     * (non-Javadoc)
     * 
     * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(java.lang.StringBuilder, int)
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int level)
    {
        StringUtil.toStringSimpleClass(sb, this, level);
        // getListener() must not be null here, or building the string throws.
        StringUtil.toString(sb, "Class", getListener().getClass().getName(), level +1);
        StringUtil.toString(sb, "Id", getId(), level +1);
        StringUtil.toString(sb, "Order", Integer.valueOf(getOrder()), level +1);
        return sb;
    }

    /**
     * Convenience method to create string representation begininning at a given nesting tree depth.
     * 
     * @see #buildString(StringBuilder, int)
     * @param level
     *        nesting tree level the nesting this object is being rendered in string format
     * @return string representation of entity
     */
    public final String toString(int level)
    {
        return (buildString(new StringBuilder(), level /* begin */).toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        return toString(0 /* begin */);
    }


    
    /**
     * The listener implementation to call
     */
    private IOIDPListener m_listener;
    /**
     * The id of the listener from the configuration
     */
    private String m_strId;
    /**
     * The order of the listener in relation to other simultaneous listeners
     */
    private int m_iOrder;
}
