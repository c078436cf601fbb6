package men.couinati.muslim;

// One entry of the audio cache
final class CacheItem {
	String path = "";
	int size;
	CacheStatus status = CacheStatus.NONE;
	// Kept while the file is downloaded
	boolean pinned;
	// Playback position
	int position;

	static CacheItem empty() {
		return new CacheItem();
	}
}
