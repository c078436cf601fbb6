/*
 * States of a cache entry, saved by name; new entries start at NONE.
 */
package men.couinati.muslim;

enum CacheStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
