package men.couinati.muslim;

// Shows a track's info once its task has read it
class FileInfoCallback {
    final Audio30998 activity;
    final AudioItem item;

    FileInfoCallback(Audio30998 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // Called on the main thread with title, artist, album, year and Shoutcast text, or null if unreadable
    final void onInfo(String[] info) {
        if (info == null) {
            new TrackInfoErrorRunnable(activity, item).run();
            return;
        }
        activity.trackInfoTitle = info[0] != null  &&  info[0].length() > 0 ? info[0] : item.getTitle();
        activity.trackInfoArtist = info[1];
        activity.trackInfoAlbum = info[2];
        activity.trackInfoYear = info[3];
        activity.trackInfoShoutcast = info[4];
        activity.trackInfoDescription = item.getDescription();
        activity.infoTask = null;
        activity.pendingTrack = null;
        activity.removeDialog(Audio30998.UTILITY_DIALOG);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio30998.TRACK_INFO_DIALOG);
    }
}
