package internal.osp.oidp.service.listeners;

import java.util.Map;

/**
 * A listener object with an initialize method.
 * 
 */
public interface IOIDPListener
{
    /**
     * Returns false to tell the manager not to register the listener.
     */
    public boolean initialize(Map<String,String> namedValues);
}
