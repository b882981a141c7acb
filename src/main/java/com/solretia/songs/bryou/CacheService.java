/*
 * Only declares the listener that AudioCacheMap.setStatus calls with a key and its new status.
 */
package com.solretia.songs.bryou;

// A service that keeps a cache of items and tells of their status changes
public interface CacheService {

	interface Listener {
		void onStatusChanged(String item, CacheItem.Status status);
	}

}
