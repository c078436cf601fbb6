/*
 * Receives each cache status change with the URI it applies to.
 */
package men.couinati.muslim;

interface CacheListener {
	void onStatusChanged(String fromUri, CacheStatus status);
}
