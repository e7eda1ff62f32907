/*
 * Wraps a ConcurrentHashMap with a semaphore so that at most bound distinct keys are held at once:
 * put blocks, or waits up to a timeout, for a permit, and remove gives one back. Replacing an
 * existing key returns the permit just taken, so only new keys use capacity.
 */
package com.talsaria.socket.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 支持并发的有界map
 *
 * @param <K>
 * @param <V>
 */
public class BoundedConcurrentMap<K,V> {
	private Map<K,V> map=null;
	//有界并发计数器
	private final Semaphore sem;

	public BoundedConcurrentMap(int bound) {
		map = new ConcurrentHashMap<K,V>(bound);
		sem = new Semaphore(bound);
	}

	public boolean put(K key, V value) throws InterruptedException {
		sem.acquire();
		V oldValue=null;
        try {
        	oldValue = map.put(key, value);
            return true;
        } finally {
            // 覆盖已有的key不占用新的名额
            if(oldValue!=null)
            	sem.release();
        }
    }
	 /**
     * 添加限制等待时间
     * @param key
     * @param value
     * @param waitTime  单位 毫秒
     * @return
     * @throws InterruptedException
     */
	public boolean put(K key,V value,long waitTime) throws InterruptedException {
		boolean acquire = sem.tryAcquire(waitTime,TimeUnit.MILLISECONDS);
		if(acquire){
			 V oldValue=null;
			try {
				oldValue = map.put(key, value);					
			} finally {
				if(oldValue!=null)
					sem.release();
			}
		}
		// False means no permit came within waitTime and nothing was stored.
		return acquire;
	}
	
	public V get(K key){
		return map.get(key);
	}

	public V remove(K key) {
		V value = map.remove(key);
		// Removing an absent key returns null and leaves the permit count unchanged.
		if(value!=null)
			sem.release();
		return value;
	}

	public Map<K,V> getMap(){
		return this.map;
	}
	
}
