/*
 * Keeps a map of downloaded audio files keyed by source URI and answers the CacheBackend queries
 * by forwarding them to that map. It also starts downloads, deletions and saves or loads of the
 * map by sending intents to other services. Those services report back by broadcast to three
 * nested receivers registered in onCreate, which update the entry's status and pin flag and
 * re-broadcast under the AudioCache actions. Only one save and one load are tracked at a time,
 * through savingFile and loadingFile. play switches files by first saving the current map and then
 * loading pendingLoad once the saver reports back. After onDestroy the map is null, and the
 * forwarding methods return empty defaults.
 */
package men.couinati.muslim;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheBackend {
	private final Handler handler = new Handler();
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Backing map for every CacheBackend call. It is created in the constructor, replaced
	 * wholesale when a load completes, and set to null in onDestroy, which is why each forwarding
	 * method checks it for null first.
	 */
	CacheBackend cache;
	/**
	 * Stored only by setListener. The map's own listener is set separately, in onCreate and again
	 * after each completed load.
	 */
	CacheListener listener;
	
	/**
	 * Name of the file whose contents are in cache now. It stays empty until the first LOADED
	 * result arrives; play compares against it and onDestroy saves back to it.
	 */
	String loadedFile = "";
	/**
	 * Name of the load or save in flight. It blocks a duplicate request for the same name and is
	 * matched against the filename in each result broadcast, so results for other names are
	 * ignored. It is reset to an empty string on success, cancel, error, receiver registration and
	 * onDestroy.
	 */
	String loadingFile;
	String savingFile;
	/**
	 * File that play asked for while another file was loaded. It is loaded once the saver reports
	 * on the save of the current file.
	 */
	String pendingLoad = "";
		
	/**
	 * Set true when a load or save intent is sent, and false when its result arrives or when the
	 * receivers are registered or unregistered.
	 */
	boolean loading;
	boolean saving;
	
	public AudioCacheService() {
		super();
		// Creating the map here lets the forwarding methods work before onCreate; onCreate keeps
		// this map unless it is the EMPTY instance.
		cache = new AudioCacheMap();
	}
			
	/**
	 * Each forwarding method below returns a neutral default when cache is null: an empty string,
	 * CacheItem.empty(), false or CacheStatus.NONE. Setters do nothing in that case.
	 */
	@Override// CacheBackend
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

	@Override// CacheBackend
	public final CacheItem getItem(String fromUri) {
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override// CacheBackend
	public final void setSize(String fromUri, int size) {
		if (cache != null) cache.setSize(fromUri, size);
	}
	
	@Override// CacheBackend
	public final void setEntry(String fromUri, int size, CacheStatus status) {
		if (cache != null) cache.setEntry(fromUri, size, status);
	}
	
	@Override// CacheBackend
	public final void setPath(String fromUri, String toPath) {
		if (cache != null) cache.setPath(fromUri, toPath);
	}
	
	@Override// CacheBackend
	public final void setStatus(String fromUri, CacheStatus status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}
	
	@Override// CacheBackend
	public final void setPinned(String fromUri, boolean pinned) {
		if (cache != null) cache.setPinned(fromUri, pinned);
	}
	
	@Override// CacheBackend
	public final void setListener(CacheListener listener) {
		// Only this field changes; the map keeps the listener given to it in onCreate or by the
		// loader receiver.
		this.listener = listener;
	}
	
	@Override// CacheBackend
	public final boolean hasItem(String fromUri) {
		return cache != null ? cache.hasItem(fromUri) : false;
	}
	
	@Override// CacheBackend
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}
	
	@Override// CacheBackend
	public final CacheStatus getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
	}
	
	@Override// CacheBackend
	public final String getPath(String fromUri) {
		return cache != null ? cache.getPath(fromUri) : "";
	}
	
	@Override// CacheBackend
	public final String getFileName(String fromUri) {
		return cache != null ? cache.getFileName(fromUri) : "";
	}
	
	@Override// CacheBackend
	public final String generatePath(String fromUri) {
		return cache != null ? cache.generatePath(fromUri) : "";
	}
	
	/**
	 * Returns true if the file is already on disk or a download was started, and false for a null
	 * or empty URI, no map, or no network. Example: with overwrite false, isCached true and the
	 * file present, the status becomes READY, ALREADY_IN_CACHE is broadcast and true is returned.
	 * If the file has vanished from disk, the method falls through to a fresh download.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {	
	    if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
	    
		if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            // A cached entry is reused only while its file still exists.
            if (new File(toPath).exists()) {
	            cache.setStatus(fromUri, CacheStatus.READY);
	            
	            // Report it is already in the cache
	            Intent intent = new Intent();
	            intent.setAction("men.couinati.muslim.AudioCache.broadcast.ALREADY_IN_CACHE");
	            intent.addCategory(Intent.CATEGORY_DEFAULT);            
	            intent.putExtra("men.couinati.muslim.extra.FROM_URI", fromUri);
	            intent.putExtra("men.couinati.muslim.extra.TO_PATH", toPath);
	            intent.putExtra("men.couinati.muslim.extra.AUTOPLAY", autoplay);
	            sendBroadcast(intent);
	            return true;
            }         
        }

		// Cached file missing or overwrite requested: download it
		if (NetworkState.isAvailable()) {
		    // The entry starts as QUEUED. FileDownloaderReceiver later moves it to DOWNLOADING,
		    // DOWNLOADED, CANCELLED or ERROR as the downloader reports back.
		    cache.setStatus(fromUri, CacheStatus.QUEUED);		    
		    // Makes sure the cache directory exists before the downloader writes into it; the
		    // result is ignored because mkdirs returns false when the directory already exists.
		    new File(cache.getCacheDirPath()).mkdirs();
			// A new path is generated on every download, and the downloader then receives that
			// same path through getPath.
			cache.setPath(fromUri, cache.generatePath(fromUri));
			
			// Start FileDownloader intent
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("men.couinati.muslim.extra.FROM_URI", fromUri);
			intent.putExtra("men.couinati.muslim.extra.TO_PATH", cache.getPath(fromUri));
			intent.putExtra("men.couinati.muslim.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("men.couinati.muslim.extra.AUTOPLAY", autoplay);
			// The downloader is always sent OVERWRITE false; the overwrite argument only decides
			// whether an existing cached copy is reused above.
			intent.putExtra("men.couinati.muslim.extra.OVERWRITE", false);
			ArrayList<String> mimeTypeList = new ArrayList<String>();
			mimeTypeList.add("text/html");
			intent.putStringArrayListExtra(
					"men.couinati.muslim.extra.UNACCEPTABLE_MIME_TYPES",
					mimeTypeList
					);
			
			// startService returns at once, so true means the download was started, not finished;
			// completion arrives as a DOWNLOADED broadcast.
			startService(intent);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns false unless there is a map, a non-empty URI, an available network and a cached
	 * entry. It returns true even when the stored path is empty and nothing is done.
	 */
	public final boolean deleteItem(String fromUri) {
	    if (cache == null || fromUri == null || fromUri.length() <= 0
            || !NetworkState.isAvailable() || !cache.isCached(fromUri)) return false;

	    String path = cache.getPath(fromUri);
	    if (path != null && path.length() > 0) {
	        if (new File(path).exists()) {
    	        // When the file exists, deletion runs through AsyncFileTask, and DeleteCallback
    	        // receives the URI and path for the follow-up work.
    	        new AsyncFileTask(
    	                new DeleteCallback(this, fromUri, path)
    	            ).execute(path);
	        } else {
	            // The file is already gone, so the entry is only unpinned and marked READY, and no
	            // DELETED broadcast is sent.
	            cache.setPinned(fromUri, false);
	            cache.setStatus(fromUri, CacheStatus.READY);
	        }
	    }
        return true;
	}
	
	/**
	 * Only a DOWNLOADING entry causes a CANCEL intent to FileDownloader. The downloader's
	 * CANCELLED broadcast then sets the status to CANCELLED in FileDownloaderReceiver; every other
	 * status is ignored.
	 */
	public final void cancelDownload(String fromUri) {
	    if (cache == null || fromUri == null || fromUri.length() <= 0) return;
       
	    CacheStatus status = cache.getStatus(fromUri);
	    if (status == CacheStatus.QUEUED) {
	         // Queued downloads are left as they are
	    } else if (status == CacheStatus.DOWNLOADING) {	          
            Intent intent = new Intent("men.couinati.muslim.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
            intent.putExtra("men.couinati.muslim.extra.FROM_URI", fromUri);
            startService(intent);
	    }
	}
	
	public final void setPlaybackPosition(String fromUri, int position) {
		// Writes into the CacheItem object that getItem returns, and is skipped when the URI has
		// no entry.
		if (hasItem(fromUri)) getItem(fromUri).position = position;
	}
	
	/**
	 * Has three cases. With nothing loaded, it loads the file directly. With a different file, it
	 * remembers it in pendingLoad and saves the current one first. With the same file, it only
	 * clears pendingLoad. Example: with loadedFile a.dat, play("b.dat") sets pendingLoad to b.dat
	 * and saves a.dat; when the saver reports on a.dat, AudioCacheSaverReceiver calls
	 * loadCache("b.dat").
	 */
	public final void play(String filename) {
	    if (filename == null || filename.length() <= 0) return;
	    if (loadedFile == null || loadedFile.length() == 0) {
	        loadCache(filename);
	    } else if (!filename.equals(loadedFile)) {
	        pendingLoad = filename;
	        saveCache(loadedFile);
	    } else pendingLoad = "";        
	}
	
    /**
     * Each broadcast helper sends an implicit intent with the DEFAULT category, so a receiver must
     * register that category along with the action. This one, broadcastErrorMessage and
     * broadcastError share the ERROR action and differ only in their extras.
     */
    final void broadcastErrorFile(String filename) {
		Intent intent = new Intent();
		intent.setAction("men.couinati.muslim.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("men.couinati.muslim.extra.FILE", filename);
		sendBroadcast(intent);
	}
    
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("men.couinati.muslim.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.muslim.extra.FROM_URI", fromUri);
        intent.putExtra("men.couinati.muslim.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("men.couinati.muslim.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.muslim.extra.FROM_URI", fromUri);
        intent.putExtra("men.couinati.muslim.extra.TO_PATH", toPath);
        intent.putExtra("men.couinati.muslim.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("men.couinati.muslim.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.muslim.extra.FROM_URI", fromUri);
        intent.putExtra("men.couinati.muslim.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("men.couinati.muslim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.muslim.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("men.couinati.muslim.extra.FILE", fromUri);
		sendBroadcast(intent);
    }
    
    final void broadcastStatusChange(String fromUri, CacheStatus status) {
    	Intent intent = new Intent();
		intent.setAction("men.couinati.muslim.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as the enum name, which CacheStatus.valueOf turns back into the
		// constant.
		intent.putExtra("men.couinati.muslim.extra.STATUS", status.name());
		intent.putExtra("men.couinati.muslim.extra.FILE", fromUri);
    	sendBroadcast(intent);
    }
    
    /**
     * This is the generic error: its FILE extra is an empty string rather than missing.
     */
    final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("men.couinati.muslim.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("men.couinati.muslim.extra.FILE", "");
		sendBroadcast(intent);
	}
	
    final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("men.couinati.muslim.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("men.couinati.muslim.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
    final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("men.couinati.muslim.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("men.couinati.muslim.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
    final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("men.couinati.muslim.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("men.couinati.muslim.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
    /**
     * Sends the loader intent, and the result comes back to AudioCacheLoaderReceiver. The check
     * against loadingFile only covers a load still in flight, so a load of the current loadedFile
     * after completion is sent again.
     */
    final void loadCache(String filename) {
	    
		// Not invalid
		if (filename == null || filename.length() <= 0) return;
		
		// Idempotent
		if (cache == null || filename.equals(loadingFile)) return;

		// Set before startService so the LOADED, CANCELLED or ERROR result can be matched against
		// loadingFile.
		loading = true;		
		loadingFile = filename;
		
		// Load the saved-state bundle from non-volatile memory
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("men.couinati.muslim.extra.FILENAME", filename);
		startService(intent);
		
		// If the load is pending, set it done		
		if (filename.equals(pendingLoad)) pendingLoad = "";
	}
	
    /**
     * The saver's outcome is handled by AudioCacheSaverReceiver, which also starts any
     * pendingLoad.
     */
    private void saveCache(String filename) {	    
		// Not invalid
		if (filename == null || filename.length() <= 0) return;
		
		// Nothing to save
		if (cache == null) return;
		
		// Idempotent
		if (filename.equals(savingFile)) return;

		// Write the state into non-volatile memory
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast requires cache to be an AudioCacheMap; any other CacheBackend here throws
		// ClassCastException.
		intent.putExtra("men.couinati.muslim.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("men.couinati.muslim.extra.FILENAME", filename);

		// Recorded before startService so the saver's result broadcast can be matched against
		// savingFile.
		saving = true;		
		savingFile = filename;
		
		// Start the intent
		startService(intent);
	}
	
	@Override// Service
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override// Service
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again later.
		return true;
	}
	
	@Override// Service
	public void onCreate() {
		// The map is replaced when it is missing or is the EMPTY instance, and it gets a
		// ServiceCacheListener so its changes reach this service.
		if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
		cache.setListener(new ServiceCacheListener(this));
		
		// Each receiver is registered only if its field is null, so a second onCreate does not
		// register it twice. Each filter includes the DEFAULT category that the senders add.
		if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("men.couinati.muslim.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("men.couinati.muslim.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("men.couinati.muslim.FileDownloader.broadcast.CANCELLED");
            filter.addAction("men.couinati.muslim.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("men.couinati.muslim.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("men.couinati.muslim.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("men.couinati.muslim.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save in flight, so no stale
                // savingFile can block or match a result.
                saving = false;
                savingFile = "";
            }
		}
		
		if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("men.couinati.muslim.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("men.couinati.muslim.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("men.couinati.muslim.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
		}
	}
	
	/**
	 * From API 33 (TIRAMISU), a receiver registered at runtime must state whether it is exported.
	 * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older versions use the
	 * overload with no permission and no handler, so onReceive runs on the main thread.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, null, null);
		}
	}
	
	@Override// Service
	public void onDestroy() {       		
		// Receivers are unregistered and their fields nulled so that a later onCreate registers
		// them again.
		if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
		    unregisterReceiver(saverReceiver);
		    saverReceiver = null;
		    saving = false;
		    savingFile = "";
		}

		if (loaderReceiver != null) {
		    unregisterReceiver(loaderReceiver);
		    loaderReceiver = null;
		    loading = false;
		    loadingFile = "";
		}
		
		// Saves the map to loadedFile; saveCache returns early when nothing was loaded, because
		// the name is empty. After that the listener is detached and the map dropped, so the
		// forwarding methods return defaults.
		saveCache(loadedFile);
		if (cache != null) cache.setListener(null);
		cache = null;
	}
	
	/**
	 * Dispatches on the intent action. START and SET_ITEM only make sure the service is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
	    
		String action = intent.getAction();
		
		if (action.equals("men.couinati.muslim.AudioCache.action.START")) {
		    // Nothing to do
		    
		} else if (action.equals("men.couinati.muslim.AudioCache.action.SAVE_CACHE")) {
		    String filename = intent.getStringExtra("men.couinati.muslim.extra.FILENAME");
		    if (filename == null || filename.length() == 0)
		        filename = "men.couinati.muslim_cache.dat";
		    saveCache(filename);
		    		
		} else if (action.equals("men.couinati.muslim.AudioCache.action.LOAD_CACHE")) {
		    String filename = intent.getStringExtra("men.couinati.muslim.extra.FILENAME");
		    if (filename == null || filename.length() == 0)
		        filename = "men.couinati.muslim_cache.dat";
		    loadCache(filename);	
		    		    		    
		} else if (action.equals("men.couinati.muslim.AudioCache.action.SET_ITEM")) {
		    // Nothing to do
	        	
        } else if (action.equals("men.couinati.muslim.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("men.couinati.muslim.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("men.couinati.muslim.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("men.couinati.muslim.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        
        } else if (action.equals("men.couinati.muslim.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("men.couinati.muslim.extra.FROM_URI");
            deleteItem(fromUri);        					
		}

		// START_NOT_STICKY: if Android kills the service, it is not restarted until another intent
		// arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Turns the downloader's broadcasts into status changes and AudioCache broadcasts. Any URI for
	 * which hasItem is false is ignored, so each result affects only entries still in the map.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
	   final AudioCacheService service;
    
	   public FileDownloaderReceiver(AudioCacheService service) {
		   super();
		   this.service = service;
	   }
   
	   @Override
	   public void onReceive(Context context, Intent intent) {
	       String action = intent.getAction();
	       if ("men.couinati.muslim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	            String fromUri = intent.getStringExtra("men.couinati.muslim.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
	                String toPath = intent.getStringExtra("men.couinati.muslim.extra.TO_PATH");
	                this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
	                this.service.broadcastDownloading(fromUri, toPath);
	            }
	       }

	       if ("men.couinati.muslim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	           String fromUri = intent.getStringExtra("men.couinati.muslim.extra.FROM_URI");
	           if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
	               String toPath = intent.getStringExtra("men.couinati.muslim.extra.TO_PATH");
	               // A finished download is pinned and marked DOWNLOADED. The autoplay flag set in
	               // download() travels back through the downloader's intent and is passed on in
	               // the re-broadcast.
	               this.service.cache.setPinned(fromUri, true);
	               this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
	               boolean autoplay = intent.getBooleanExtra("men.couinati.muslim.extra.AUTOPLAY", false);
	               this.service.broadcastDownloaded(fromUri, toPath, autoplay);
	           }

	       } else if ("men.couinati.muslim.FileDownloader.broadcast.CANCELLED".equals(action)) {
	           String fromUri = intent.getStringExtra("men.couinati.muslim.extra.FROM_URI");
	           if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
	               this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
	           }
               
	       } else if ("men.couinati.muslim.FileDownloader.broadcast.ERROR".equals(action)) {
	           String fromUri = intent.getStringExtra("men.couinati.muslim.extra.FROM_URI");
	           if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
	               this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
	               String errorMessage = intent.getStringExtra("men.couinati.muslim.extra.ERROR_MESSAGE");
	               // A non-empty message is re-broadcast through broadcastErrorFile; otherwise the
	               // generic ERROR is sent with an empty FILE extra.
	               if (errorMessage != null && errorMessage.length() > 0)
	            	   this.service.broadcastErrorFile(errorMessage);
	               else this.service.broadcastError();
	           }
	       }
	   }    
	}

	/**
	 * Matches each saver result against savingFile. SAVED, CANCELLED and ERROR all clear the save
	 * state and then start pendingLoad, so a switch requested by play goes ahead whether or not
	 * the save succeeded.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
	    final AudioCacheService service;
    
		public AudioCacheSaverReceiver (AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
            
	        String action = intent.getAction();
            
	        if ("men.couinati.muslim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	            String filename = intent.getStringExtra("men.couinati.muslim.extra.FILENAME");
	            if (filename != null && filename.equals(this.service.savingFile)) {
	                // Success
	                this.service.broadcastSaved(filename);
	                this.service.saving = false;
	                this.service.savingFile = "";

	                // Check for pending load
	                if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
	                	// loadCache itself clears pendingLoad when the names match, and it is
	                	// cleared here again in case loadCache returned early.
	                	this.service.loadCache(this.service.pendingLoad);
	                	this.service.pendingLoad = "";
	                }
	            }
            
	        } else if ("men.couinati.muslim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	            String filename = intent.getStringExtra("men.couinati.muslim.extra.FILENAME");
	            if (filename != null && filename.equals(this.service.savingFile)) {
	                this.service.broadcastCancelled(filename);
	                this.service.saving = false;
	                this.service.savingFile = "";

	                // Check for pending load
	                if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
	                    this.service.loadCache(this.service.pendingLoad);
	                    this.service.pendingLoad = "";
	                }
	            }

	        } else if ("men.couinati.muslim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	            String filename = intent.getStringExtra("men.couinati.muslim.extra.FILENAME");
	            if (filename != null && filename.equals(this.service.savingFile)) {
	                this.service.broadcastError();
	                this.service.saving = false;
	                this.service.savingFile = "";

	                // Check for pending load
	                if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
	                	this.service.loadCache(this.service.pendingLoad);
	                	this.service.pendingLoad = "";
	                }
	            }
	        }          
	    }    
	}

	/**
	 * Matches each loader result against loadingFile. Only LOADED changes the map and loadedFile;
	 * CANCELLED and ERROR leave both as they were and only clear the load state.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
	   final AudioCacheService service;
   
	   public AudioCacheLoaderReceiver(AudioCacheService service) {
		   super();
		   this.service = service;
	   }
   
	   @Override
	   public void onReceive(Context context, Intent intent) {
	       String action = intent.getAction();
	       if ("men.couinati.muslim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	           String filename = intent.getStringExtra("men.couinati.muslim.extra.FILENAME");			
	           if (filename != null && filename.equals(this.service.loadingFile)) {
	               // Replace the state
	               this.service.cache = (AudioCacheMap)intent.getParcelableExtra("men.couinati.muslim.extra.AUDIO_CACHE");
	               this.service.loadedFile = filename;
	               // Check for pending load
	               if (filename.equals(this.service.pendingLoad)) {
	            	   this.service.pendingLoad = "";
	               }
	               // Set the listener for updates
	               this.service.cache.setListener(new LoaderCacheListener(this));
	               // Broadcast that the load has completed
	               this.service.broadcastLoaded(filename);
	               // Loaded
	               this.service.loading = false;
	               // Cleared last, so the check against loadingFile stays in force while the map
	               // is being swapped.
	               this.service.loadingFile = "";
	           }
	       } else if ("men.couinati.muslim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	           String filename = intent.getStringExtra("men.couinati.muslim.extra.FILENAME");			
	           if (filename != null && filename.equals(this.service.loadingFile)) {
	               this.service.broadcastCancelled(filename);
	               this.service.loading = false;
	               this.service.loadingFile = "";
	           }            

	       } else if ("men.couinati.muslim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	           String filename = intent.getStringExtra("men.couinati.muslim.extra.FILENAME");			
	           if (filename != null && filename.equals(this.service.loadingFile)) {
	               this.service.broadcastError();
	               this.service.loading = false;
	               this.service.loadingFile = "";
	           }
	       }	
	   }
	}
}
