/*
 * A HashMap guarded by a read-write lock: get, contains, size, values and entries take the read
 * lock, and put and remove take the write lock. Null keys are never stored: get and remove return
 * null for them, and put ignores them and returns null. The values and entries methods copy the
 * map's contents into a new list while holding the read lock, so callers can walk the result after
 * the lock is released without blocking writers.
 */
package internal.osp.oidp.service.cache;

import internal.atlaslite.jcce.util.ReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MemoryCacheMap<K, V>
{
	/**
	 * Above this many entries, values and entries copy into a LinkedList instead of an ArrayList.
	 * For example, 40,000 entries give a LinkedList and 1,000 give an ArrayList.
	 */
	private static final int ARRAY_LIST_MAX_SIZE = 32 * 1024;

	private final ReadWriteLock m_lock;
	private final Map<K, V> m_Map;

	public MemoryCacheMap()
	{
		this(16);
	}

	public MemoryCacheMap(int initialCapacity)
	{
		this.m_lock = new ReadWriteLock();
		this.m_Map = new HashMap<K, V>(initialCapacity);
	}

	/**
	 * Subclasses must take this same lock to stay atomic with the methods here.
	 */
	protected ReadWriteLock getLock() { return this.m_lock; }

	public V get(K key)
	{
		V result = null;
		if (key != null)
		{
			try (ReadWriteLock.LockState lock = getLock().lockForRead())
			{
				result = m_Map.get(key);
			}
		}
		return result;
	}

	public V put(K key, V value)
	{
		if (key != null)
		{
			try (ReadWriteLock.LockState lock = getLock().lockForWrite())
			{
				// Returns the value that was replaced, or null if the key was new.
				return m_Map.put(key, value);
			}
		}
		return null;
	}

	public V remove(K key)
	{
		V result = null;

		if (key != null)
		{
			try (ReadWriteLock.LockState lock = getLock().lockForWrite())
			{
				result = m_Map.remove(key);
			}
		}
		return result;
	}

	public boolean contains(String key)
	{
		try (ReadWriteLock.LockState lock = getLock().lockForRead())
		{
			return m_Map.containsKey(key);
		}
	}

	public Collection<?extends V> values()
	{
		final Collection<?extends V> result;
		try (ReadWriteLock.LockState lock = getLock().lockForRead())
		{
			// An empty map returns Collections.emptyList(), which cannot be modified, unlike the
			// copied lists.
			if (m_Map.isEmpty())
				result = Collections.emptyList();
			else if (m_Map.size() > ARRAY_LIST_MAX_SIZE)
				result = new LinkedList<V>(m_Map.values());
			else
				result = new ArrayList<V>(m_Map.values());
		}
		return result;
	}

	public Collection<? extends Map.Entry<? extends K, ? extends V>> entries()
	{
		final Collection<? extends Map.Entry<? extends K, ? extends V>> result;
		try (ReadWriteLock.LockState lock = getLock().lockForRead())
		{
			if (m_Map.isEmpty())
				result = Collections.emptyList();
			else if (m_Map.size() > ARRAY_LIST_MAX_SIZE)
				result = new LinkedList<Map.Entry<K,V>>(m_Map.entrySet());
			else
				result = new ArrayList<Map.Entry<K,V>>(m_Map.entrySet());
		}
		return result;
	}

	public int size()
	{
		try (ReadWriteLock.LockState lock = getLock().lockForRead())
		{
			return m_Map.size();
		}
	}
}
