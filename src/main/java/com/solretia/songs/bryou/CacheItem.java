/*
 * A mutable record of one cached file's name, size, pin and status; new items start nameless, size
 * 0, unpinned and READY.
 */
package com.solretia.songs.bryou;

// One cached audio file
public final class CacheItem {

	public enum Status {
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR
	}

	/**
	 * Empty until the item is given a file name.
	 */
	public String fileName = "";
	public int size;
	public boolean pinned;
	public Status status = Status.READY;

	CacheItem() {
	}

	CacheItem(String fileName, int size, boolean pinned, Status status) {
		this.fileName = fileName;
		this.size = size;
		this.pinned = pinned;
		this.status = status;
	}

	// The item for a key that is not held
	public static CacheItem empty() {
		// Returns a new object on each call, so callers never share one instance.
		return new CacheItem();
	}

}
