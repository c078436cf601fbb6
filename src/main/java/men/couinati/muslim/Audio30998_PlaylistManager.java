/*
 * Runs playlist work on the service's single worker thread: loading a playlist from an app-private
 * file, expanding the current playlist with tracks taken from string-array resources, and saving
 * it back. Each step records a PlaylistStatus both in memory and in SharedPreferences under
 * "STATUS", so the static query methods can read progress from any component. The latest loaded or
 * expanded playlist is kept in a static field shared by every instance and reachable through the
 * static getter and setter. Outcomes are announced by broadcasts. Cancel requests are handled in
 * onStartCommand on the main thread, so they reach work that is already running.
 */
package men.couinati.muslim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio30998_PlaylistManager extends IntentService {
    /**
     * File task of the latest save or load. The main thread sets its state to CANCELLED while the
     * worker thread uses it, hence volatile.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Set by onStartCommand on the main thread and checked by the worker thread after a load and
     * before an expansion.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status written by setStatus. onDestroy reads it, and
     * broadcastError sends it as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced only after a successful load or expansion. Being static, it outlives any single
     * service instance.
     */
    private static Playlist currentPlaylist;

    public Audio30998_PlaylistManager() {
        super("Audio30998_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }


    /**
     * Reads the persisted status and gives UNKNOWN when the key is absent. A stored name that is
     * not an enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(
                        "men.couinati.muslim.Audio30998.PlaylistManager",
                        Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            foundStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return foundStatus;
    }


    static boolean isSaved(final ContextWrapper ctx) {
        return readStatus(ctx).equals(PlaylistStatus.SAVED);
    }


    /**
     * Checks only the static playlist. It ignores both ctx and the persisted status.
     */
    static boolean isPlaylistReady(final ContextWrapper ctx) {
        return currentPlaylist != null;
    }


    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx).equals(PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return (current.equals(PlaylistStatus.LOADING) ||
                current.equals(PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return (current.equals(PlaylistStatus.SAVING) ||
                current.equals(PlaylistStatus.EXPANDING));
    }


    /**
     * commit writes synchronously, so the new status is on disk before the next step or broadcast
     * runs. That is why readStatus in other components sees it right away. It blocks the calling
     * thread, which here is the worker thread.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;

        SharedPreferences prefs = getSharedPreferences(
                "men.couinati.muslim.Audio30998.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Requires a non-null playlist and a non-empty file name; otherwise the status becomes
     * ERROR_SAVING and an error is broadcast. The playlist is written through a buffered
     * DataOutputStream to a private file, which MODE_PRIVATE overwrites. PLAYLIST_SAVED, carrying
     * the file name, is sent only if the write, flush and close all succeed.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {

            setStatus(PlaylistStatus.SAVING);

            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                playlistFile.state = TaskState.RUNNING;
                DataOutputStream out = null;
                IOException ioException = null;
                try {
                    out = new DataOutputStream(new BufferedOutputStream(
                            openFileOutput(fileName, Context.MODE_PRIVATE)));

                    playlistFile.write(out);
                    playlistFile.state = TaskState.DONE;

                } catch (IOException e) {
                    playlistFile.state = TaskState.ERROR;
                    ioException = e;
                } finally {
                    // Flushing pushes buffered bytes to the file. An exception from flush or close
                    // replaces any earlier one, and the save still counts as failed even when
                    // write itself succeeded.
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            ioException = e;
                        }
                    }
                }
                if (ioException == null) {
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("men.couinati.muslim.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);

                } else {
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    /**
     * Returns null when the file is missing, fails to read, is cancelled or is stale; the status
     * records which case applied. Example with the default staleAfter of 86,400,000 ms: a file
     * stamped two hours earlier has an age of 7,200,000, so it is FRESH. A timestamp in the future
     * gives a negative age, which is STALE.
     */
    private Playlist loadPlaylist(final String fileName, final long staleAfter) {
        Playlist loadedPlaylist = null;

        playlistFile = new PlaylistFile();
        if (playlistFile != null) {

            boolean error = false;

            try {
                // Taken before the read, so the time spent reading does not add to the age.
                long currTime = System.currentTimeMillis();

                playlistFile.read(this, fileName);

                // A cancelled read leaves the status unchanged here; onHandleIntent then sets
                // CANCELLED_LOADING.
                error = error || playlistFile.isCancelled();

                // The read can report failure through its state instead of throwing.
                if ((playlistFile.state == TaskState.ERROR)) {
                    error = true;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (! error) {
                    long fileTime = playlistFile.timestamp;
                    long age = currTime - fileTime;
                    // A non-positive staleAfter disables the age check
                    if ((staleAfter <= 0) || ((age >= 0) && (age <= staleAfter))) {

                        loadedPlaylist = new Playlist(playlistFile, this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }


    /**
     * A pending or running file task is marked cancelled unless the status is SAVING, in which
     * case its state is left as it is. A pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {

        if ((!status.equals(PlaylistStatus.SAVING)) &&
                (playlistFile != null) &&
                ((playlistFile.state == TaskState.PENDING) || (playlistFile.state == TaskState.RUNNING))) {

            playlistFile.state = TaskState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread even while onHandleIntent is busy with another intent, so
        // the flags set here are seen by the running work. The CANCEL intent is still passed to
        // super and queued, and its branch in onHandleIntent does nothing.
        if ((intent != null) && ("men.couinati.muslim.Audio30998.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelRequested = true;

            if (playlistFile != null) {
                playlistFile.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Sends the current status, so callers set the error status before calling. The file name and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("men.couinati.muslim.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("men.couinati.muslim.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra("men.couinati.muslim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(errorIntent);
    }


    /**
     * IntentService delivers one intent at a time here, so LOAD, EXPAND and SAVE never overlap
     * each other.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist receivedPlaylist;
            Intent loadedIntent;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String filename;
            String[] fileLinks;
            String[] trackTitles;
            String[] trackDescriptions;
            String[] trackTypes;
            Resources resources;
            boolean saveAfterExpanding;

            if ("men.couinati.muslim.Audio30998.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("men.couinati.muslim.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 86,400,000 ms.
                long staleAfter = intent.getLongExtra(
                        "men.couinati.muslim.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        TimeUnit.DAYS.toMillis(1));
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    receivedPlaylist = loadPlaylist(filename, staleAfter);
                    // Cancellation is checked after the load finishes and takes precedence over a
                    // playlist that was loaded.
                    if (cancelRequested ||
                            ((playlistFile != null) && (playlistFile.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (receivedPlaylist != null) {
                        if (receivedPlaylist != null) {
                            loadedIntent = new Intent();
                            loadedIntent.setAction("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = receivedPlaylist;

                            loadedIntent.putExtra("men.couinati.muslim.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The STATUS extra carries whatever loadPlaylist set, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        loadedIntent = new Intent();
                        loadedIntent.setAction("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("men.couinati.muslim.PlaylistManager.extra.STATUS",
                                status.name());
                        loadedIntent.putExtra("men.couinati.muslim.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                }
            } else if ("men.couinati.muslim.Audio30998.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or expansion. Without
                // one, it fails before any resources are read.
                receivedPlaylist = currentPlaylist;
                if (receivedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String receivedId = receivedPlaylist.getId();

                // Each of the four IDs must name a string-array resource. With the default 0,
                // getStringArray throws Resources.NotFoundException.
                filesResId = intent.getIntExtra(
                        "men.couinati.muslim.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra(
                        "men.couinati.muslim.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra(
                        "men.couinati.muslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra(
                        "men.couinati.muslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("men.couinati.muslim.PlaylistManager.extra.FILENAME");
                // True only when the flag is set and the name is not empty. A missing (null) name
                // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra(
                                "men.couinati.muslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, receivedPlaylist.getId());
                    receivedPlaylist = null;
                } else if ((receivedPlaylist == null) || ((resources = getResources()) == null)) {
                    receivedPlaylist = null;

                } else {
                    // The expander starts from the old playlist's id and name, then copies its
                    // description, author, category and language before appending the tracks built
                    // from the four parallel arrays.
                    expander = new PlaylistExpander(
                            receivedPlaylist.getId(), receivedPlaylist.getName());
                    if (expander == null) {
                        receivedPlaylist = null;
                    } else {
                        fileLinks = resources.getStringArray(filesResId);
                        trackTitles = resources.getStringArray(titlesResId);
                        trackDescriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        receivedPlaylist = expander

                                .setDescription(receivedPlaylist.getDescription())
                                .setAuthor(receivedPlaylist.getAuthor())
                                .setCategory(receivedPlaylist.getCategory())
                                .setLanguage(receivedPlaylist.getLanguage())

                                .addTracks(fileLinks, trackTitles, trackDescriptions, trackTypes)

                                .build();
                    }
                }

                // Cancellation of the expander is checked after the build and takes precedence
                // over a playlist that was built. It reports the id captured before expansion.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, receivedId);
                } else if (receivedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    if (receivedPlaylist != null) {
                        loadedIntent = new Intent();
                        loadedIntent.setAction("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = receivedPlaylist;

                        loadedIntent.putExtra("men.couinati.muslim.PlaylistManager.extra.PLAYLIST_ID", receivedPlaylist.getId());
                        sendBroadcast(loadedIntent);
                    }

                    // Saving follows the EXPANDED broadcast, so the status moves on to SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(receivedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, receivedId);
                }
            } else if ("men.couinati.muslim.Audio30998.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared current playlist; if none has been loaded or expanded,
                // savePlaylist records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                receivedPlaylist = currentPlaylist;
                filename = intent.getStringExtra("men.couinati.muslim.PlaylistManager.extra.FILENAME");

                savePlaylist(receivedPlaylist, filename);

            } else if ("men.couinati.muslim.Audio30998.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
}
