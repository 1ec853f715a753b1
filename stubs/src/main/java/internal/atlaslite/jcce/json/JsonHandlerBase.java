// Replaces outside code: the state-keeping base handler of a streaming JSON library, written from its callers.
package internal.atlaslite.jcce.json;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A handler that keeps track of where in the document the current event is (open objects and
 * arrays, their names, the current member name) and hands every event on to the delegate on top of
 * its delegate stack, if any. Subclasses override the events they need and call the super method.
 * <p>
 * {@link #getDepth()} counts all open containers; {@link #getObjectDepth()} and
 * {@link #getArrayDepth()} count the open objects or arrays below the root container.
 */
public abstract class JsonHandlerBase implements JSONHandler
{
    /** One open object or array. */
    private static final class Frame
    {
        final boolean m_object;
        final String  m_name;
        String        m_memberName;

        Frame(boolean object, String name)
        {
            m_object = object;
            m_name = name;
        }
    }

    private final List<Frame>        m_frames    = new ArrayList<>();
    private final Deque<JSONHandler> m_delegates = new ArrayDeque<>();

    /** The number of open objects and arrays. */
    public int getDepth()
    {
        return m_frames.size();
    }

    /** The number of open objects below the root container. */
    public int getObjectDepth()
    {
        return count(true);
    }

    /** The number of open arrays below the root container. */
    public int getArrayDepth()
    {
        return count(false);
    }

    private int count(boolean object)
    {
        int count = 0;
        for (int i = 1; i < m_frames.size(); i++)
        {
            if (m_frames.get(i).m_object == object)
            {
                count++;
            }
        }
        return count;
    }

    /** True when the innermost open container is an object. */
    public boolean isInObject()
    {
        Frame top = top();
        return (top != null) && top.m_object;
    }

    /** True when the innermost open container is an array. */
    public boolean isInArray()
    {
        Frame top = top();
        return (top != null) && !top.m_object;
    }

    /** The name of the current member of the innermost open object, or null. */
    public String getMemberName()
    {
        for (int i = m_frames.size() - 1; i >= 0; i--)
        {
            if (m_frames.get(i).m_object)
            {
                return m_frames.get(i).m_memberName;
            }
        }
        return null;
    }

    /** The member name under which the innermost open object sits, or null. */
    public String getObjectName()
    {
        return getContainerName(true);
    }

    /** The member name under which the innermost open array sits, or null. */
    public String getArrayName()
    {
        return getContainerName(false);
    }

    private String getContainerName(boolean object)
    {
        for (int i = m_frames.size() - 1; i >= 0; i--)
        {
            if (m_frames.get(i).m_object == object)
            {
                return m_frames.get(i).m_name;
            }
        }
        return null;
    }

    private Frame top()
    {
        return m_frames.isEmpty() ? null : m_frames.get(m_frames.size() - 1);
    }

    /** Names the containers opened while in an array after that array's own name. */
    private String nextContainerName()
    {
        Frame top = top();
        if (top == null)
        {
            return null;
        }
        return top.m_object ? top.m_memberName : top.m_name;
    }

    /** Sends all following events to the given handler as well, until it is popped. */
    public void pushDelegate(JSONHandler delegate)
    {
        m_delegates.push(delegate);
    }

    /** Stops sending events to the most recently pushed delegate and returns it. */
    public JSONHandler popDelegate()
    {
        return m_delegates.isEmpty() ? null : m_delegates.pop();
    }

    /** The handler that currently receives the events as well, or null. */
    public JSONHandler getDelegate()
    {
        return m_delegates.peek();
    }

    @Override
    public JSONHandler startObject() throws IOException
    {
        m_frames.add(new Frame(true, nextContainerName()));
        if (getDelegate() != null)
        {
            getDelegate().startObject();
        }
        return this;
    }

    @Override
    public JSONHandler endObject() throws IOException
    {
        if (!isInObject())
        {
            throw new IOException("Unexpected end of object");
        }
        m_frames.remove(m_frames.size() - 1);
        if (getDelegate() != null)
        {
            getDelegate().endObject();
        }
        return this;
    }

    @Override
    public JSONHandler startArray() throws IOException
    {
        m_frames.add(new Frame(false, nextContainerName()));
        if (getDelegate() != null)
        {
            getDelegate().startArray();
        }
        return this;
    }

    @Override
    public JSONHandler endArray() throws IOException
    {
        if (!isInArray())
        {
            throw new IOException("Unexpected end of array");
        }
        m_frames.remove(m_frames.size() - 1);
        if (getDelegate() != null)
        {
            getDelegate().endArray();
        }
        return this;
    }

    @Override
    public JSONHandler name(String name) throws IOException
    {
        if (!isInObject())
        {
            throw new IOException("Unexpected member name \"" + name + "\" outside an object");
        }
        top().m_memberName = name;
        if (getDelegate() != null)
        {
            getDelegate().name(name);
        }
        return this;
    }

    @Override
    public JSONHandler stringValue(String value) throws IOException
    {
        if (getDelegate() != null)
        {
            getDelegate().stringValue(value);
        }
        return this;
    }

    @Override
    public JSONHandler numberValue(String value) throws IOException
    {
        if (getDelegate() != null)
        {
            getDelegate().numberValue(value);
        }
        return this;
    }

    @Override
    public JSONHandler booleanValue(boolean value) throws IOException
    {
        if (getDelegate() != null)
        {
            getDelegate().booleanValue(value);
        }
        return this;
    }

    @Override
    public JSONHandler nullValue() throws IOException
    {
        if (getDelegate() != null)
        {
            getDelegate().nullValue();
        }
        return this;
    }
}
