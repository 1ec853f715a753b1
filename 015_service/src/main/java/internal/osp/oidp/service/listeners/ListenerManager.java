package internal.osp.oidp.service.listeners;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.oidp.configuration.xml.schema.CFGListener;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Manager class for NIDP Listeners. This class handles maintaining a collection of listeners to be used in an NIDP Service.
 */
public class ListenerManager implements HasBuildString
{
    /**
     * Empty constructor for the Listener Manager.
     */
    public ListenerManager()
    {
        this(null, null);
    }

    /**
     * Constructor for a Listener Manager object with a given collection of Listener configuration objects.
     *
     * @param collection
     *     a collection of listener configuration objects
     * @param classLoader
     *     Class loader to load a listener
     */
    public ListenerManager(Collection<? extends CFGListener> collection, ClassLoader classLoader)
    {
        // A null or empty collection leaves the manager with no listeners; the no-arg constructor
        // depends on this.
        if(!CollectionUtil.isEmpty(collection))
        {
            for(CFGListener listener : collection)
            {
                addListener(listener, classLoader);
            }
        }
    }

    /**
     * Create a new OIDPListener from a Configuration Listener, and store them in the manager.
     *
     * @param listener
     *     the listener configuration
     * @param classLoader
     *     Class loader to load a listener
     */
    public synchronized void addListener(CFGListener listener, ClassLoader classLoader)
    {
        // Order decides where the listener falls in each per-type TreeSet, so it is read before
        // the class is loaded.
        int iOrder = listener.getOrder();
        String javaClass = listener.getJavaClass();
        String id = listener.getId();

        // An entry with no java class is silently skipped; nothing is logged.
        if (null != javaClass)
        {
            try
            {
                Class<?> cls = ClassUtil.getClassFromName(classLoader, this, javaClass, IOIDPListener.class);

                // Checked again after loading, so a class that is not an IOIDPListener fails here
                // with a ClassCastException. That exception is caught below and logged.
                if (!IOIDPListener.class.isAssignableFrom(cls))
                {
                    throw new ClassCastException("Configured listener class does not implement " + IOIDPListener.class);
                }

                IOIDPListener newListener = (IOIDPListener) cls.newInstance();
                // A listener whose initialize returns false is dropped. It is never indexed under
                // any type.
                if (newListener.initialize(listener.getNamedValues().getAsMap()))
                {
                    // A class that implements both listener interfaces is indexed under each one,
                    // wrapped in a separate OIDPListener container every time.
                    for (Class<? extends IOIDPListener> type : LISTENER_TYPES)
                    {
                        if (type.isAssignableFrom(newListener.getClass()))
                        {
                            Collection<OIDPListener> listeners = m_hmIndex.get(type);
                            if (listeners == null)
                            {
                                listeners = new TreeSet<OIDPListener>();
                                m_hmIndex.put(type, listeners);
                            }
                            // Because OIDPListener compares by order alone, a second listener with
                            // the same order as one already in this set is rejected by the TreeSet
                            // and silently lost.
                            listeners.add(new OIDPListener(newListener, id, iOrder));
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                OSPLogging.log(OSPLogging.buildConfigurationLog(
                        "Warning: Exception loading listener. JavaClass: " + javaClass + ", Error: " + t.toString(),
                        Level.WARNING));
            }
        }
    }

    /**
     * Get collection of listeners for a given type of listener.
     *
     * @param type
     *     an interface that represents the type of listener
     * @return the set containing the appropriate listener collection
     */
    public synchronized Collection<? extends OIDPListener> getListeners(Class<? extends IOIDPListener> type)
    {
        // Unknown or unused types give an empty list rather than null, so callers can iterate
        // directly.
        Collection<? extends OIDPListener> listeners = m_hmIndex.get(type);

        if(listeners != null)
        {
            // don't allow direct access to the internal set, make an unmodifiable wrapper
            listeners = Collections.unmodifiableCollection(listeners);
        }
        else
        {
            listeners = Collections.emptyList();
        }

        return listeners;
    }

    /*
     * (non-Javadoc)
     *
     * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(java.lang.StringBuilder, int)
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int level)
    {
        // Not synchronized, unlike addListener and getListeners. A concurrent add while this runs
        // can disturb the iteration.
        StringUtil.toStringSimpleClass(sb, this, level);
        int iListenerCount = 0;
        for (Map.Entry<Class<? extends IOIDPListener>, Collection<OIDPListener>> entry : m_hmIndex.entrySet()) {
            Class<?> type = entry.getKey();
            StringUtil.toString(sb, "Indexed Interface Type", type.getName(), level + 1);
            for (OIDPListener olistener : entry.getValue())
            {
                StringUtil.toString(sb, olistener, level + 2);
                iListenerCount++;
            }
        }
        // The count covers every container across all types, so a listener indexed under both
        // interfaces counts twice.
        StringUtil.toString(sb, "Listener Count", Integer.valueOf(iListenerCount), level + 1);
        return sb;
    }

    /**
     * Convenience method to create string representation begininning at a given nesting tree depth.
     *
     * @see #buildString(StringBuilder, int)
     * @param level
     *     nesting tree level the nesting this object is being rendered in string format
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
     * Static values for the types of listeners that can be initialized & indexed and returned in a
     * collection.
     */
    private static final Collection<? extends Class<? extends IOIDPListener>> LISTENER_TYPES = CollectionUtil.finalCollection(IAuthenticatedSessionListener.class, IProvidedAuthenticationListener.class);

    /**
     * Maps each listener interface to a set kept sorted by order. Entries are only ever added,
     * never removed.
     */
    private final Map<Class<? extends IOIDPListener>, Collection<OIDPListener>> m_hmIndex = new HashMap<Class<? extends IOIDPListener>, Collection<OIDPListener>>();
}
