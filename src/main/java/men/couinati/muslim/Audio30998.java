/*
 * Shows an audio playlist as a scrolling list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through an AudioService instance. onCreate builds the controls and
 * either reuses the playlist manager's ready playlist, builds one directly, or asks
 * Audio30998_PlaylistManager to load a saved one. onStart binds the service and registers three
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so those two calls must
 * stay paired. The playlist and audioService fields are the shared state: most actions first
 * null-check them and compare the two playlists before choosing between sending an intent to the
 * service and changing the local playlist. Shuffle and repeat modes are stored in a named
 * preferences file and read back whenever a menu or indicator needs them. A long-press menu and
 * two managed dialogs handle ringtones, sharing, caching and track info.
 */
package men.couinati.muslim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so that one onClick method serves every playback button and both
 * mode indicator boxes registered in onCreate.
 */
public class Audio30998 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so one helper serves every instance of this activity; onCreate uses it to resolve
     * the "classic" theme passed to UiUtils.setupActionBar.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    // Services
    int themeStyle = -1;
    /**
     * Every playback path null-checks this before use. onDestroy sets it to null, so nothing may
     * call the service after the activity is destroyed.
     */
    AudioService audioService;
    /**
     * When this is null, the download and delete actions (context groups 11, 12 and 19) fall back
     * to sending intents to AudioCacheService. Group 13 then does nothing, and isCached returns
     * false.
     */
    AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart only while the field is null, and
     * are unregistered and nulled in onStop, so each start and stop pair registers each receiver
     * exactly once.
     */
    private Audio30998$AudioServiceReceiver audioServiceReceiver;
    private Audio30998$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio30998$SetRingtoneReceiver setRingtoneReceiver;
    boolean serviceActive;

    // Current player mode
    private PlayerMode playerMode = PlayerMode.STREAM;

    // Saved list view state
    private Parcelable savedListState;

    // Info about current playlist
    Playlist playlist;
    private static boolean autoPlaylistEnabled = true;
    /**
     * Set in onCreate from Playlist.isExpandable or restored from the saved bundle. onRestart only
     * reloads or re-expands when it is true, and onStop only saves when it is true.
     */
    private boolean playlistIsExpandable;
    /**
     * A one-shot request for refreshList to start track 0. onCreate clears it, and refreshList
     * clears it after checking it.
     */
    boolean pendingScrollToTrack;
    /**
     * Added to list positions to turn them into playlist indices in onListItemClick and both
     * context menu methods. For example, with an offset of 2, tapping row 3 plays playlist index
     * 5.
     */
    private int listOffset;
    PendingOperation pendingOperation;

    // Views
    private TextView trackTitleView;
    /**
     * Cached lazily by setCurrentTime. The time blinker toggles this view, and stopTimeBlink only
     * acts when it is cached.
     */
    TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTime on first use.
     */
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared in onStop and found again by updatePlaybackUi or resetProgress, so the activity
     * never holds a view reference from a stopped instance.
     */
    SeekBar seekBar;
    private ImageView backgroundImage;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved under "StatusText" and reapplied in onCreate after a configuration change.
     */
    String statusText;

    /**
     * Set to true in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * serviceBound records a completed binding, and bindRequested records a bindService call that
     * may not have connected yet. Together they stop onStart and playTrack from binding twice.
     * onStop clears both only when serviceBound is true.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    // Dialog state
    InfoTask infoTask;
    private View trackInfoView;
    /**
     * The item whose details the UTILITY_DIALOG is fetching. It is saved as "GettingTrackInfo" so
     * that a recreated activity can reopen the fetch, and onDestroy drops it.
     */
    AudioItem pendingTrack;
    /**
     * Cancelled and cleared in onStop.
     */
    private CancelableTask trackInfoTask;
    /**
     * Dialog ids for showDialog. Id 0 is handled separately in onCreateDialog by DialogHelper.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int UTILITY_DIALOG = 3;
    /**
     * onPrepareDialog fills the TRACK_INFO_DIALOG fields only while this is true. It is saved and
     * restored with the activity state.
     */
    boolean showingTrackInfo = false;
    /**
     * These strings feed the track info dialog. They are written to the saved bundle on every
     * save, including null values, and read back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The vertical scroll offset of the track info text. It is captured in onSaveInstanceState
     * only while the dialog is showing.
     */
    int trackInfoScrollY;

    // Toast
    private Toast toast = null;

    // Context menu items
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates both adding its context menu item in onCreateContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    /**
     * Controls the per-track Share action in the context menu. shareMenuEnabled below controls the
     * options menu share item separately.
     */
    private boolean shareEnabled = true;

    // Whether to include the Share item in the options menu
    private boolean shareMenuEnabled = true;

    boolean skipCacheUpdates = false;

    // Refresh menu item
    private MenuItem refreshMenuItem;
    /**
     * Records that showProgressIndicator ran before the refresh menu item existed.
     * onCreateOptionsMenu replays the call once the item is available. The flag is also saved
     * across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true when the
     * playlist has to be loaded or is expandable.
     */
    private boolean needRefreshAction;

    // Handler for posting to the UI thread
    private final Handler handler = new Handler();

    // Display rotation at creation
    private int displayRotation = -1;

    // Service connection for audio play service
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

    // Service connection for audio cache service
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

    // Repeating task that toggles the current time view
    RepeatingTask timeBlinker = new RepeatingTask(new CurrentTimeBlinker(this));

    // Runnable posted on the seek bar while playing
    Runnable progressRunnable = new ProgressUpdater(this);

    /**
     * Builds the "listening to" text for one item. If the item has a title, the title is followed
     * by whichever of album, artist and year are present, in parentheses and separated by commas.
     * Without a title, the URI is used on its own. The result is always passed through the
     * R.string.listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            trackLabel = item.getTitle();
            if (trackLabel != null  &&  trackLabel.length() > 0) {
                // Have track title; create track label
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean haveAlbum = (album != null  &&  album.length() > 0);
                boolean haveArtist = (artist != null  &&  artist.length() > 0);
                boolean haveYear = (year != null  &&  year.length() > 0);
                // For example, title "T" with artist "R" and year "Y" but no album gives "T (R,
                // Y)". If all three fields are present, the result is "T (A, R, Y)". If none are
                // present, the parentheses are omitted and the label is just "T".
                if (haveAlbum  ||  haveArtist  ||  haveYear) {
                    trackLabel += " (";
                    if (haveAlbum) {
                        trackLabel += album;
                        if (haveArtist) {
                            trackLabel += ", " + artist;
                        }
                        if (haveYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackLabel += artist;
                        if (haveYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (haveYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                // The URI is appended after a space only on the titled branch. On the untitled
                // branch the URI already is the whole label.
                if (item.showUriInLabel()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.getUri();
                }
            } else {
                // No track title - use the item's URI if there is one; otherwise, leave blank
                String uri = item.getUri();
                // A null or empty URI leaves the label empty, so the formatted string gets an
                // empty argument.
                if (uri != null  &&  uri.length() > 0) {
                    trackLabel = uri;
                } else {
                    trackLabel = "";
                }
            }
        }
        // A null item also reaches this point with an empty label.
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Checks each precondition in turn and shows a specific toast when one fails: external storage
     * mounted, a playlist, a valid index, an item that is not a live stream, and, for the ringtone
     * type only, isPhoneIdle. When all checks pass, it hands the item, the playlist folder and the
     * type to SetRingtoneService. onStart registers setRingtoneReceiver for that service's
     * RINGTONE_SET and ERROR actions.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, so it gets the "could not get selected
                // item" toast rather than an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(Audio30998.this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // The isPhoneIdle check only blocks TYPE_RINGTONE. Notification and alarm
                        // sounds go ahead regardless of the phone type.
                        if (!isPhoneIdle()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(Audio30998.this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("men.couinati.muslim.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("men.couinati.muslim.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("men.couinati.muslim.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio30998.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio30998.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio30998.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loading is asynchronous. The manager service reads the named JSON file and reports back
     * through the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcasts registered in onStart.
     * Callers pass 0 when restoring track info and 86,400,000 ms otherwise.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent("men.couinati.muslim.Audio30998.PlaylistManager.action.LOAD", null, this,
                Audio30998_PlaylistManager.class);
        intent.putExtra("men.couinati.muslim.PlaylistManager.extra.FILENAME", "Audio30998_playlist.json");
        intent.putExtra("men.couinati.muslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Creates the TrackListAdapter on the first call and afterwards only swaps its playlist, which
     * keeps the adapter and list position stable. Nothing happens when lv is null.
     */
    void refreshList(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new TrackListAdapter(this, playlist));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore scroll position, if there is one
            SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Start the first track if requested
            if (pendingScrollToTrack  &&  playlist != null  &&  audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle()  ||  (audioService.isStopped()  &&  !playlistMatches)) {
                    playTrack(0);
                }
                pendingScrollToTrack = false;
            }
        }
    }

    /**
     * Null or empty text is ignored. One Toast object is created lazily and reused, with its text
     * replaced before each show.
     */
    void showToast(String text) {
        if (text != null  &&  text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Any mode other than SHUFFLE, including values added later, shows the "shuffle off" icon.
     */
    private void updateShuffleIcon(PlaylistMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's active playlist, because
     * the two may be separate objects. It then updates the indicator, stores the mode, and shows
     * an optional toast.
     */
    private void setShuffleMode(PlaylistMode mode, String toastText) {
        // Set/update playlist mode
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.setPlaylistMode(mode);
            // The service playlist is only reshuffled when there is no local playlist, or when
            // hasSameOrder reports that its order differs from the local one. If the two share an
            // order, for example because they are the same object shuffled just above, shuffling
            // again is skipped.
            if (mode == PlaylistMode.SHUFFLE  &&  ((playlist != null) ? !activePlaylist.hasSameOrder(playlist) : true)) {
                activePlaylist.shuffle();
            }
        }

        // Update shuffle indicator
        updateShuffleIcon(mode);

        // Remember current shuffle mode
        SharedPreferences settings = getSharedPreferences("men.couinati.muslim.AudioActivity", Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show Toast if there's a message
        if (toastText != null  &&  toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Any unexpected mode falls back to the "repeat off" icon, which matches the fallback in
     * onPrepareOptionsMenu.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * The mode goes to both the service and the local playlist, so it takes effect whether or not
     * the service is playing this playlist. It is then stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        // Set/update player and playlist mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Update repeat indicator
        updateRepeatIcon(mode);

        // Remember current repeat mode
        SharedPreferences settings = getSharedPreferences("men.couinati.muslim.AudioActivity", Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show Toast if there's a message
        if (toastText != null  &&  toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time. The pause button only shows
     * when the service is playing and its playlist is this activity's playlist, so playback of
     * another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing  &&  isPlayingCurrentPlaylist();

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the track as current in the local playlist before anything else, so the list highlight
     * moves even when the service is unavailable. The item is read through the list adapter, so
     * the adapter must already exist. The service then receives the playlist and a play intent
     * carrying TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentTrack(trackIndex);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null  &&  audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("men.couinati.muslim.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clear cached TextView reference
            trackTitleView = null;

            // If no binding exists yet, the same play intent is used to bind. Setting
            // bindRequested keeps onStart from issuing a second bind before the connection
            // arrives.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Refresh playback controls
                updatePlaybackUi();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Returns the localised name used in the ringtone toasts. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException, and setRingtone only ever passes
     * those three.
     */
    String getRingtoneTypeName(int type) {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The title is stored in statusText before the view lookup, so it is kept for the saved bundle
     * even when the view is absent.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Installs a fresh automatic playlist, carrying the current shuffle and repeat modes, as the
     * manager's current playlist. It then asks the manager service to fill it from four resource
     * arrays and save it to the JSON file, and shows the refresh spinner. The result arrives
     * through the PLAYLIST_EXPANDED or ERROR broadcasts registered in onStart.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("men.couinati.muslim.Audio30998.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio30998_PlaylistManager.class);

        Playlist newPlaylist = new PlaylistBuilder(this).setName("Audio30998/playlist_281159_62321_30998")
                .setType(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName()).build();
        // If the builder returns null, no expand request is sent. The list is still refreshed with
        // whatever playlist the activity already holds.
        if (newPlaylist != null) {
            Audio30998_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("men.couinati.muslim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30998_track_files);
            intent.putExtra("men.couinati.muslim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30998_track_titles);
            intent.putExtra("men.couinati.muslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio30998_track_descriptions);
            intent.putExtra("men.couinati.muslim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio30998_track_types);
            intent.putExtra("men.couinati.muslim.PlaylistManager.extra.FILENAME", "Audio30998_playlist.json");
            intent.putExtra("men.couinati.muslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgressIndicator();
        } else {
            Toast.makeText(Audio30998.this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            // Still need to refresh UI even if playlist wasn't expanded
            refreshList(getListView());
        }
    }

    /**
     * Gives priority to the stored preference, whose default is OFF when the key is missing. Only
     * when no preference store is available does it fall back to the local playlist, then the
     * service, then OFF. valueOf throws IllegalArgumentException for a stored name that is not a
     * RepeatMode constant.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        // Try to get mode from preferences
        SharedPreferences settings = getSharedPreferences("men.couinati.muslim.AudioActivity", Activity.MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }

        // Restore from playlist if possible
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Uses the same priority as getRepeatMode: preference (default SEQUENTIAL), then local
     * playlist, then service, then SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;

        // Try to get mode from preferences
        SharedPreferences settings = getSharedPreferences("men.couinati.muslim.AudioActivity", Activity.MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(name);
        }

        // Restore from playlist if possible
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the first visible row and its pixel offset from the top. For example, if row 12 is
     * scrolled 40 pixels out of view, it stores index 12 and top -40, and refreshList later
     * restores exactly that with setSelectionFromTop. An empty list stores a top of 0.
     */
    private void saveListState() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service exists, a local playlist exists, and isSamePlaylist says the
     * service is working on it. Most control paths choose between sending service intents and
     * editing the playlist directly based on this check.
     */
    final boolean isPlayingCurrentPlaylist() {
        return (audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns false only when a TelephonyManager is available and reports PHONE_TYPE_NONE. A
     * missing manager, or any other phone type, gives true. onCreateContextMenu and setRingtone
     * use the result to withhold the ringtone option.
     */
    private boolean isPhoneIdle() {
        boolean isIdle = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null  &&  telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isIdle = false;
        }
        return isIdle;
    }

    /**
     * Chooses the share text in this order: the service's now-playing text, unless it equals the
     * no_track string, with the current item's URI appended when showUriInLabel is set; otherwise,
     * the local playlist's current item built by buildTrackLabel; otherwise, the app title. The
     * result is wrapped in a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent() {
        String listeningTo = "";
        if (audioService != null  &&  audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null  &&  title.length() > 0  &&  !title.equals(getString(R.string.no_track))) {
                listeningTo = getString(R.string.listening_to, title);
            }

            // Append the item's URI if it should be shown
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                if (currentItem.showUriInLabel()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += currentItem.getUri();
                }
            }
        } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
            listeningTo = buildTrackLabel(playlist.getCurrentItem());
        }
        // This fallback also covers a service that has a track but an empty title and no URI to
        // show.
        if (listeningTo.length() == 0) {
            listeningTo = getString(R.string.listening_to, UiUtils.getTitle(this, themeStyle));
        }

        // Create share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        return shareIntent;
    }

    /**
     * If the refresh menu item does not exist yet, for example before onCreateOptionsMenu runs,
     * only progressPending is set, and the spinner is applied once the menu is created.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when there is no menu item, so a stale request is not replayed
     * in the next onCreateOptionsMenu.
     */
    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Finds the seek bar again on every call. Controls are enabled only when the service is
     * playing this activity's playlist; otherwise the seek bar is simply disabled.
     */
    final void updatePlaybackUi() {
        // Initialize view cache
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null  &&  isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title only if the cached title view was cleared
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playPos = audioService.getPosition();
                    // A value of -1 from the service means the position or duration is unknown,
                    // and "0:00" is shown instead of formatting it.
                    if (playPos != -1) {
                        seekBar.setProgress(playPos);
                        setCurrentTime(TimeFormatter.format(playPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Update progress in a second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // No track
                    seekBar.setProgress(0);
                }
                // A new SeekBarListener is installed on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

                // Update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable playback controls
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static current-playlist slot rather than
     * as an intent extra. It must be set before startService so that the service sees this
     * playlist when it handles SAVE.
     */
    final void savePlaylist() {
        Intent intent = new Intent("men.couinati.muslim.Audio30998.PlaylistManager.action.SAVE", null, this,
                Audio30998_PlaylistManager.class);

        intent.putExtra("men.couinati.muslim.PlaylistManager.extra.FILENAME", "Audio30998_playlist.json");
        Audio30998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when a cache service is bound, the URI is non-empty, and a file exists at the path
     * the cache service gives for that URI.
     */
    final boolean isCached(String uri) {
        return audioCacheService != null  &&  uri != null  &&  uri.length() > 0
                &&  new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Gives the service a replacement playlist while keeping its place. If the service's active
     * playlist does not match the local one, the update is dropped unless isSamePlaylist says the
     * new playlist is the same one. In that case the current track is carried over: it keeps the
     * active index when that index still holds the service's current item, and otherwise looks the
     * item up in the new playlist, first with indexOf and then by URI.
     */
    final void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null  &&  newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new playlist
                    int index = activePlaylist.getCurrentIndex();
                    // For example, if the active index is 3 but the service's current item now
                    // sits at position 5 of the new playlist, indexOf returns 5 and track 5
                    // becomes current. If neither lookup finds the item, the index is -1,
                    // isValidIndex rejects it, and the new playlist's current track is left
                    // unchanged.
                    if (index == -1  ||  !AudioItem.isSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentTrack(index);
                    }
                }
                // The playback state is copied whenever an active playlist exists, including when
                // it matches the local one and no track is carried over. A service with no active
                // playlist simply receives the new one.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Cancels the pending blink and clears the running flag, then forces the time view visible so
     * it cannot be left hidden partway through a blink. It only acts when currentTimeView is
     * cached.
     */
    final void stopTimeBlink() {
        if (timeBlinker != null  &&  currentTimeView != null) {
            RepeatingTask task = timeBlinker;
            task.handler.removeCallbacks(task.runnable);
            task.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if it is not cached, and writes "0:00" through setCurrentTime, which
     * caches the time view as a side effect.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The running flag stops a second call from posting another callback while one is already
     * pending. The first toggle happens after the task's delayMillis.
     */
    final void startTimeBlink() {
        if (timeBlinker != null) {
            RepeatingTask task = timeBlinker;
            if (!task.running) {
                task.handler.postDelayed(task.runnable, task.delayMillis);
                task.running = true;
            }
        }
    }

    /**
     * Both indicators are set from the stored modes through the getters, not from the service.
     */
    final void updateModeIndicators() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * LifecycleHooks runs before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * The play button hands the local playlist to the service and starts it at the playlist's
     * current index, or at 0 when there is no playlist, with player type 0. Pause and stop only
     * send service intents. Previous and next go to the service only when it is playing this
     * playlist; otherwise they move the local playlist's cursor and redraw the list so the
     * highlight follows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Start playback
                if (audioService != null) {
                    // Set playlist
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    // Start play service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("men.couinati.muslim.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("men.couinati.muslim.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Track prev
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    // Access current playlist directly and update list UI
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio30998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Track next
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Access current playlist directly and update list UI
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio30998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so a click always switches
                // between exactly these two modes.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the list position that onCreateContextMenu used, and the group id
     * selects the action. An id of -1 goes straight to the superclass. Groups not listed return
     * the superclass result; every listed group reports the event as handled, even when a disabled
     * flag or a missing object meant nothing was done.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();
        if (itemId != -1) {
            // The item ID holds the list position; add the list offset
            int trackIndex = listOffset + itemId;
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationSoundEnabled) {
                        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmSoundEnabled) {
                        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // Share track
                    if (shareEnabled) {
                        // This shares a label built for the long-pressed track, not the
                        // now-playing text that createShareIntent uses.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackLabel = buildTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, UiUtils.getTitle(this, themeStyle));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(Audio30998.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio30998.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Only the pending item is stored here. onPrepareDialog for
                            // UTILITY_DIALOG starts the actual information fetch, and
                            // onSaveInstanceState keeps the pending item.
                            pendingTrack = audioItem;
                            showDialog(UTILITY_DIALOG);
                        }
                    }
                    break;
                case 11:
                    // Download to cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Cases 11 and 12 differ only in the autoplay argument (true here, false
                        // in 12). Items that are not cacheable, and live streams, are skipped
                        // without a message.
                        if (audioItem != null  &&  audioItem.isCacheable()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    // Use service intent
                                    Intent intent = new Intent("men.couinati.muslim.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("men.couinati.muslim.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("men.couinati.muslim.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null  &&  audioItem.isCacheable()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    // Use service intent
                                    Intent intent = new Intent("men.couinati.muslim.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("men.couinati.muslim.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("men.couinati.muslim.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Remove from cache
                    if (playlist != null  &&  audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.deleteItem(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                case 18:
                    // Reset playback position
                    if (audioService != null  &&  playlist != null) {
                        // If the service's playlist is this one and the long-pressed track is its
                        // current track, the service also seeks to 0. Otherwise only the stored
                        // cache position is reset. The list is redrawn only when something
                        // actually changed.
                        boolean cacheUpdated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentTrack(trackIndex)) {
                            audioService.refresh();
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getCacheKey(trackIndex), 0);
                            }
                            cacheUpdated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getCacheKey(trackIndex), 0);
                                cacheUpdated = true;
                            }
                        }
                        if (cacheUpdated) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                // Use service intent
                                Intent intent = new Intent("men.couinati.muslim.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("men.couinati.muslim.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 16:
                    // Pause current track
                    if (audioService != null  &&  playlist != null  &&
                            playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentTrack(trackIndex)) {
                        audioService.refresh();
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop current track
                    if (audioService != null  &&  playlist != null  &&
                            playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentTrack(trackIndex)) {
                        audioService.refresh();
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    return handled;
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the view in this order: layout, inflated playback controls, click listeners, theme
     * and action bar, list context menu, background, restored dialog state, playlist source,
     * volume stream, lifecycle hooks, startup checks, and display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.audio_list);

        // Initialize controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated controls keep the ids from their own
            // layout, so lookups such as R.id.play still find them.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                // Set playback control text color
                TextView trackTitleView = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        // An unparsable colour string makes parseColor throw
                        // IllegalArgumentException. The exception is ignored so the title keeps
                        // its default colour.
                        trackTitleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View indicator = findViewById(R.id.indicator_shuffle_box);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.indicator_repeat_box);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // Resolve theme style
        if (themeStyle == -1) {
            themeStyle = UiUtils.getThemeStyle(this);
        }

        // Initialize action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiUtils.setupActionBar(actionBar, false, themeHelper.resolveTheme(this, "classic"));
            UiUtils.applyActionBarStyle(this, actionBar, themeStyle);
        }

        // Initialize list view
        ListView lv = getListView();
        registerForContextMenu(lv);

        // Set background image if there is one
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageUtils.loadImage(backgroundImage, getResources(), R.drawable.audio30998_background_image);
        }

        // Initialize playlist
        boolean fetchCurrentPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending item means a track info fetch was in progress when the previous
            // instance was saved. That makes the playlist load below accept any age.
            if (pendingTrack != null) {
                fetchCurrentPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingScrollToTrack = false;
        // Chooses one of three playlist sources. If the manager has no ready playlist and the
        // playlist is expandable, it loads asynchronously and keeps the refresh action. If it has
        // no ready playlist and the playlist is not expandable, it builds an automatic playlist
        // synchronously and shows it immediately. If the manager's playlist is ready, it reuses it
        // and shows the spinner while the manager is still loading or expanding.
        if (!Audio30998_PlaylistManager.isPlaylistReady(this)) {
            // Need to load or expand playlist
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, or of any age when restoring track info
                loadPlaylist(
                        (showingTrackInfo  ||  fetchCurrentPlaylist) ? 0 : 1000 * 60 * 60 * 24       // 24h
                );
            } else {
                playlist = new PlaylistBuilder(this).setName("Audio30998/playlist_281159_62321_30998")
                        .setContext(this).setType(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                refreshList(lv);
            }
        } else {
            // Only a fresh start recomputes expandability. After recreation, the values restored
            // from the bundle above are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistIsExpandable;
            }
            playlist = Audio30998_PlaylistManager.getCurrentPlaylist();
            refreshList(lv);
            // Start progress indicator while the playlist manager is busy
            if (Audio30998_PlaylistManager.isLoadingOrExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHooks.onCreate(this);

        StartupChecks.run(this);

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Adds up to five items: track info (group 6, only for a non-null item), ringtone (group 1,
     * also requiring isPhoneIdle), notification sound, alarm sound and share (groups 2 to 4), each
     * gated by its flag. The item id is the raw list position, and onContextItemSelected adds
     * listOffset back. An invalid index returns before any item is added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Add list offset
        int index = info.position + listOffset;
        if (playlist == null  ||  !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());

            // Track info
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Set ringtone
        if (ringtoneEnabled  &&  isPhoneIdle()) {
            menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        }

        // Set notification sound
        if (notificationSoundEnabled) {
            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
        }

        // Set alarm sound
        if (alarmSoundEnabled) {
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Share track
        if (shareEnabled) {
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Under the managed dialog API, this runs once per id, and the dialog is reused afterwards.
     * Per-show content is therefore filled in onPrepareDialog. The track info view is kept in
     * trackInfoView for that purpose, while the utility dialog is an indeterminate spinner shown
     * during the information fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case TRACK_INFO_DIALOG:
                // Inflate the track info view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the dialog
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).
                        setOnCancelListener(new TrackInfoCancelListener(this)).
                        create();
                break;
            case UTILITY_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
                dialog = progressDialog;
                break;
            case 0:
                dialog = DialogHelper.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider receives the intent built at menu creation time, so its text reflects the
     * state at that moment. The two menu resources are inflated into the same menu one after the
     * other.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share menu item
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                Intent shareIntent = createShareIntent();
                provider.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Default options menu
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept, and its reference captured, only when a refresh action is
        // needed. A spinner requested earlier is applied now. Otherwise the item is removed and
        // the reference cleared, so showProgressIndicator falls back to setting progressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs the lifecycle hook before the superclass, cancels any running info task with
     * interruption allowed, and drops the pending item and the service reference. It then detaches
     * both drawables from the background image so the view no longer holds them.
     */
    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        this.audioService = null;

        // Release background image
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Converts the row position to a playlist index with listOffset. A negative result is ignored
     * instead of being passed to playTrack.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Add list offset
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            // Start playback when track tapped
            playTrack(trackIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * A case sets handled to true when it fully consumes the item. The shuffle cases apply the
     * mode but leave handled false, so UiUtils.handleOptionsItem and the superclass still see the
     * selection. The repeat cases are handled only when a playlist exists. The final expression
     * stops at the first handler that returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save list position before refreshing
                saveListState();
                expandPlaylist();
                break;
            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Check default options menu items
        return handled  ||  UiUtils.handleOptionsItem(this, item)  ||  super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so it survives whether the activity is later
     * resumed, restarted or recreated.
     */
    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * For the track info dialog, every section is shown or hidden again on each preparation,
     * because the dialog object is reused between tracks. A section with an empty value is hidden
     * together with its heading and divider. For the utility dialog, it starts the information
     * fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Title
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title still shows a placeholder string, unlike the
                        // other fields, which are hidden.
                        if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                        // Show the field, since the dialog is reused
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide if no artist info
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
                        // Show the field, since the dialog is reused
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide if no album info
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                        // Show the field, since the dialog is reused
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide if no year info
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast data
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide if no shoutcast data
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                        // Show the field, since the dialog is reused
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore scroll position if there is one
                            final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (trackInfoScrollView != null) {
                                // The scroll restore is posted to the scroll view, so it runs
                                // later on the UI thread after the description text has been set,
                                // rather than during preparation.
                                trackInfoScrollView.post(new ScrollPositionRestorer(this, trackInfoScrollView));
                            }
                        }
                    } else {
                        // Hide if no description
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == UTILITY_DIALOG) {
            // Picks a fetcher by item kind: a stream info task for live streams, an asset task for
            // bundled assets, and a file info task for anything else. The running task is kept in
            // infoTask so that onDestroy can cancel it.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    pendingTrack = item;
                    StreamInfoCallback callback = new StreamInfoCallback(this, item);
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    infoTask = streamTask;
                    streamTask.execute(item.getUri());
                } else {
                    pendingTrack = item;
                    FileInfoCallback callback = new FileInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            // Get item URI
                            String filename = item.getUri();
                            // The playlist folder is joined to the item URI to form the asset
                            // path. For example, folder "audio" and URI "a.mp3" give
                            // "audio/a.mp3", while a null or empty folder leaves just "a.mp3".
                            String path = playlist.getFolder();
                            if (path != null  &&  !"".equals(path)) {
                                filename = path + "/" + filename;
                            }

                            // Open the asset
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(item.getUri());
                    }
                }
            } else {
                // Reset dialog
                if (handler != null) {
                    handler.post(new TrackInfoResetRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored modes. It reads them through
     * getPlaylistMode and getRepeatMode, so the menu always agrees with the preferences and the
     * indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem((getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int rid;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        rid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        rid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        rid = R.id.repeat_mode_all;
                        break;
                    default:
                        rid = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(rid);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status runs a fresh
     * expansion, SAVED reloads the file with a 24-hour (86,400,000 ms) limit, and any other status
     * leaves the current playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            LifecycleHooks.onRestart();

            PlaylistStatus status = Audio30998_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Saved; load it
                loadPlaylist(
                        1000 * 60 * 60 * 24     // 24h
                );
            }
        }
    }

    /**
     * The list state is only stored here. onResume applies it once and clears it, so later resumes
     * do not undo the user's scrolling.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        savedListState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore list state
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleHooks.onResume(this);
    }

    /**
     * Only raises the retainingConfig flag; the retained object is whatever the superclass
     * returns.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate and onRestoreInstanceState read back. The track
     * info scroll offset is refreshed only while the info dialog is visible; otherwise the last
     * stored value is saved again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null) {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player mode, binds the service unless a bind is done or pending, registers each
     * receiver that is not already registered, and refreshes the playback controls last so that
     * they reflect the current service state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHooks.onStart(this);
        UiUtils.updateActionBar(getSupportActionBar(), themeStyle);
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to and start service if we haven't already
        if (!serviceBound  &&  !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("men.couinati.muslim.audio.action.START", null, this, AudioService.class);
            intent.putExtra("men.couinati.muslim.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // We need an Intent filter to process our broadcasts
        IntentFilter serviceFilter;
        if (audioServiceReceiver == null) {
            serviceFilter = new IntentFilter("men.couinati.muslim.broadcast.STATE_CHANGED");
            serviceFilter.addAction("men.couinati.muslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("men.couinati.muslim.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("men.couinati.muslim.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("men.couinati.muslim.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio30998$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            serviceFilter = new IntentFilter("men.couinati.muslim.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("men.couinati.muslim.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio30998$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, serviceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            serviceFilter = new IntentFilter("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio30998$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, serviceFilter);
            }
        }

        // Update UI
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist that the manager reports as unsaved, cancels the track info
     * task, unbinds, and unregisters all three receivers. It then drops the cached views and the
     * spinner, so the next onStart begins from a clean state. The lifecycle hook runs last.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable  &&  !Audio30998_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear cached view references
        trackTitleView = null;
        seekBar = null;

        // Clear progress indicator
        hideProgressIndicator();

        LifecycleHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
