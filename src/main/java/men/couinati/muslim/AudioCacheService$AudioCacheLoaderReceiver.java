package men.couinati.muslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;
   
   public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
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
