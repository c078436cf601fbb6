package men.couinati.muslim;

// Listens to a cache the loader has read
final class LoaderCacheListener extends ServiceCacheListener {
	LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		// The listener is built on the receiver's service, not on the receiver itself.
		super(receiver.service);
	}
}
