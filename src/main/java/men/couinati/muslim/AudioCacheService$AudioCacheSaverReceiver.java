package men.couinati.muslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    
	public AudioCacheService$AudioCacheSaverReceiver (AudioCacheService service) {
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
