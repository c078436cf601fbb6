/*
 * The operations of the audio cache's per-URI store, implemented by AudioCacheMap: each entry's
 * size, path, status and pinned flag, a file path built for a URI, and one listener for status
 * changes.
 */
package men.couinati.muslim;

// What the audio cache keeps for each URI
interface CacheBackend {
	String getCacheDirPath();
	CacheItem getItem(String fromUri);
	void setSize(String fromUri, int size);
	void setEntry(String fromUri, int size, CacheStatus status);
	void setPath(String fromUri, String toPath);
	void setStatus(String fromUri, CacheStatus status);
	void setPinned(String fromUri, boolean pinned);
	void setListener(CacheListener listener);
	boolean hasItem(String fromUri);
	boolean isCached(String fromUri);
	CacheStatus getStatus(String fromUri);
	String getPath(String fromUri);
	String getFileName(String fromUri);
	String generatePath(String fromUri);
}
