package men.couinati.muslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;
    
   public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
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
               if (errorMessage != null && errorMessage.length() > 0)
            	   this.service.broadcastErrorFile(errorMessage);
               else this.service.broadcastError();
           }
       }
   }    
}
