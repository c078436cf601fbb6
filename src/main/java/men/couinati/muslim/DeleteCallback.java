/*
 * Gets the outcome of deleting a cached file. On success it unpins the URI, sets its status back
 * to READY and broadcasts the deletion. On failure it reports the path as an error.
 */
package men.couinati.muslim;

// Updates the cache once a cached file is deleted
final class DeleteCallback {
	final AudioCacheService service;
	final String fromUri;
	final String path;

	DeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	final void onDeleted(boolean deleted) {
		if (deleted) {
			service.setPinned(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, path);
		} else service.broadcastErrorFile(path);
	}
}
