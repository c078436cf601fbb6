package men.couinati.muslim;

// Broadcasts the cache's status changes from the service
class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override// CacheListener
	public void onStatusChanged(String fromUri, CacheStatus status) {
		service.broadcastStatusChange(fromUri, status);
	}
}
