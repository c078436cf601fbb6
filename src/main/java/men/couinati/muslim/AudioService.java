/*
 * A started and bound service that plays a Playlist's tracks with one MediaPlayer, created on
 * first play and released in onDestroy. Commands arrive as intent actions in onStartCommand and do
 * nothing until a playlist is set. Each state change is copied into the playlist and broadcast as
 * STATE_CHANGED, and a new track also sends TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED. Screens
 * read details back through the getters. Preparation is asynchronous: onPrepared starts playback,
 * onCompletion moves on through the playlist, and onError stops and broadcasts ERROR.
 */
package men.couinati.muslim;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

// Plays a playlist's tracks: bundled ones from the playlist's asset folder, others by URI
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    // What the player is doing
    public enum State {
        IDLE,
        PREPARING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Starts as IDLE; setState is never called with IDLE, so after the first track or stop it
     * never returns there.
     */
    private State state = State.IDLE;
    /**
     * Set by PAUSE and cleared by play; together with PAUSED it lets PLAY resume instead of
     * restarting.
     */
    private boolean resumePending;
    /**
     * Null until the first track is chosen, when getNowPlayingText falls back to the no-track
     * text.
     */
    private String nowPlayingText;

    public String getPlayAction() {
        return "men.couinati.muslim.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "men.couinati.muslim.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "men.couinati.muslim.audio.action.STOP";
    }

    public String getPrevAction() {
        return "men.couinati.muslim.audio.action.PREV";
    }

    public String getNextAction() {
        return "men.couinati.muslim.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // Tells the screens the player's state again
    public void refresh() {
        broadcast("STATE_CHANGED");
    }

    public boolean isIdle() {
        return state == State.IDLE;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean hasTrack() {
        return state == State.PLAYING  ||  state == State.PAUSED;
    }

    public State getPlaybackState() {
        return state;
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported and setRepeatMode does nothing, because the mode is
        // kept only in the playlist.
        return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    // Whether the next play action resumes the paused track rather than starting it again
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public String getNowPlayingText() {
        return (nowPlayingText != null) ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        // The player is queried only while PLAYING or PAUSED; during PREPARING, IDLE or STOPPED,
        // -1 is returned, so callers must treat negative values as no track.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            // Seeks outside PLAYING or PAUSED are ignored; otherwise POSITION_CHANGED makes
            // screens redraw at once.
            player.seekTo(millis);
            broadcast("POSITION_CHANGED");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        // Commands are dropped until setPlaylist has been called, and a null intent is ignored;
        // START_NOT_STICKY asks the system not to recreate the service with a null intent after
        // killing it.
        if (playlist == null  ||  action == null) {
            return START_NOT_STICKY;
        }
        if (action.equals(getPlayAction())) {
            // Without a TRACK_INDEX extra, PLAY means the current track.
            int index = intent.getIntExtra("men.couinati.muslim.extra.TRACK_INDEX", playlist.getCurrentIndex());
            // Resumes only when paused by PAUSE with no new track since, and the same index is
            // asked for. For example, after pausing track 3, PLAY with 3 resumes, while PLAY with
            // 4 prepares track 4 from the start.
            if (state == State.PAUSED  &&  resumePending  &&  index == playlist.getCurrentIndex()) {
                player.start();
                setState(State.PLAYING);
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            // A PAUSE while PREPARING is ignored, so the track still starts once it is prepared.
            if (state == State.PLAYING) {
                player.pause();
                resumePending = true;
                setState(State.PAUSED);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction())) {
            // If the playlist has no item at the returned index, play returns at once and nothing
            // changes.
            play(playlist.previous());
        } else if (action.equals(getNextAction())) {
            play(playlist.next(AdvanceMode.MANUAL));
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The playlist and text change before preparation, so screens show the new track while it
        // is PREPARING or if opening it fails.
        playlist.setCurrentTrack(index);
        currentItem = item;
        nowPlayingText = item.getTitle();
        // A newly chosen track is always started from the beginning, never resumed.
        resumePending = false;
        // Listeners are set once, when the player is created; later tracks reuse it after reset.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // A MediaPlayer accepts a data source only in its idle state, so reset comes before
        // setDataSource.
        player.reset();
        try {
            if (item.isAsset()) {
                // The player does not need the descriptor after setDataSource returns, so it is
                // closed right away.
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.getFolder()));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(this, Uri.parse(item.getUri()));
            }
            player.prepareAsync();
            setState(State.PREPARING);
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source goes through onError, which stops and broadcasts
            // ERROR; the track broadcasts below are still sent.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        broadcast("TRACK_CHANGED");
        broadcast("NOW_PLAYING_TEXT_CHANGED");
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        setState(State.STOPPED);
    }

    private void setState(State newState) {
        // The state is stored here and in the playlist before the broadcast goes out, so a
        // receiver that queries the service sees the new value.
        state = newState;
        if (playlist != null) {
            playlist.setPlaybackState(newState);
        }
        broadcast("STATE_CHANGED");
    }

    private void broadcast(String name) {
        Intent intent = new Intent("men.couinati.muslim.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries the state as its enum name, though
        // Audio30998$AudioServiceReceiver asks the service instead.
        intent.putExtra("men.couinati.muslim.extra.STATE", state.name());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.PLAYING);
    }

    // At a track's end, play on by the repeat mode, or stop after the last track
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A result of -1 means no track follows, and a missing playlist counts the same; both stop
        // playback.
        int next = (playlist != null) ? playlist.next(AdvanceMode.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stopping first resets the player, so STATE_CHANGED with STOPPED goes out before ERROR.
        stop();
        Intent intent = new Intent("men.couinati.muslim.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.muslim.extra.TRACK_TITLE", nowPlayingText);
        sendBroadcast(intent);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // Cleared so a later play builds a fresh player.
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
