package men.couinati.muslim;

// Shows a live stream's info: the same work as for a file
class StreamInfoCallback extends FileInfoCallback {
    StreamInfoCallback(Audio30998 activity, AudioItem item) {
        super(activity, item);
    }
}
