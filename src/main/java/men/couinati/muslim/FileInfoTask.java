package men.couinati.muslim;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the info of a track file by its URI (a path or a web address)
class FileInfoTask extends InfoTask {
    FileInfoTask(FileInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }
}
