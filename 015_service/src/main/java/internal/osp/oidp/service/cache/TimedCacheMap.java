/*
 * Keeps each cached value with an absolute expiration time in milliseconds, using the parent map's
 * storage and lock. Two indexes track expiry: a map from each expiration time to the keys due
 * then, sorted ascending, and a map from each key to its expiration time. Writes and removals take
 * the write lock and first purge everything that is due. Reads take only the read lock and hide
 * expired values without purging them.
 */
package internal.osp.oidp.service.cache;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class TimedCacheMap<K, V> extends MemoryCacheMap<K, V>
{
	private static final int DEFAULT_SAME_EXP_CAPACITY = 2;


	/**
	 * A TreeMap orders buckets by expiration time, so the purge can stop at the first time that is
	 * still in the future.
	 */
	private Map<Long, Collection<K>> m_expToId;
	private Map<K, Long> m_idToExp;


	public TimedCacheMap()
	{
		this(16);
	}


	public TimedCacheMap(int initialCapacity)
	{
		super(initialCapacity);

		m_expToId = new TreeMap<>();
		m_idToExp = new HashMap<>(initialCapacity);
	}


	/**
	 * Public entry to the purge, holding the write lock that _cleanup needs.
	 */
	public void cleanup()
	{
		long now = System.currentTimeMillis();

		try (ReadWriteLock.LockState ls = getLock().lockForWrite()) {
			_cleanup(now);
		}
	}


	/**
	 * Walks the buckets from the earliest time and drops each one due at or before now, along with
	 * its keys from both the index and the parent map. Example: with now=1000 and buckets 900,
	 * 1000 and 1100, it removes the first two and stops at 1100. The caller must hold the write
	 * lock.
	 */
	private void _cleanup(long now)
	{
		Iterator<Map.Entry<Long, Collection<K>>>
		iter = m_expToId.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<Long, Collection<K>> e = iter.next();

			if (e != null) {
				if (e.getKey() <= now) {
					for (K k : e.getValue()) {
						m_idToExp.remove(k);
						super.remove(k);
					}

					iter.remove();
				} else {
					break;
				}
			} else {
				break;
			}
		}
	}


	@Override
	public V put(K key, V value)
	{
		throw new UnsupportedOperationException(
		"put without expiration not supported");
	}


	public void put(K key, V value, long expiration)
	{
		long now = System.currentTimeMillis();

		try (ReadWriteLock.LockState ls = getLock().lockForWrite()) {
			_cleanup(now);

			// A null key, or an expiration at or before now, stores nothing and raises no error.
			if (expiration > now) {
				if (key != null) {
					Collection<K> s = m_expToId.get(expiration);

					if (s == null) {
						s = new HashSet<>(
						CollectionUtil.getHashInitialCapacity(
						DEFAULT_SAME_EXP_CAPACITY));

						m_expToId.put(expiration, s);
					}

					s.add(key);
					m_idToExp.put(key, expiration);
					super.put(key, value);
				}
			}
		}
	}


	@Override
	public V get(K key)
	{
		long now = System.currentTimeMillis();
		V value = null;

		try (ReadWriteLock.LockState ls = getLock().lockForRead()) {
			if ((value = super.get(key)) != null) {
				Long exp = m_idToExp.get(key);

				if (exp != null && exp <= now) {
					//--- Expired entries are left in place for the next
					//--- write-locked cleanup

					value = null;
				}
			}
		}

		return value;
	}


	@Override
	public V remove(K key)
	{
		long now = System.currentTimeMillis();
		V value = null;

		try (ReadWriteLock.LockState ls = getLock().lockForWrite()) {
			_cleanup(now);

			value = super.remove(key);

			Long exp = m_idToExp.remove(key);

			// Removing the key from its bucket, and dropping the bucket once it is empty, keeps
			// the purge from visiting times that have no keys.
			if (exp != null) {
				Collection<K> s = m_expToId.get(exp);

				if (s != null) {
					s.remove(key);

					if (s.isEmpty()) {
						m_expToId.remove(exp);
					}
				}
			}
		}

		return value;
	}
}
