/*
 * Loads, expands and saves one playlist on an IntentService worker thread, keeping each step's
 * status in memory and in private shared preferences and reporting results through local
 * broadcasts. A load reads a Playlist.PlaylistStore, rejects it if too old and wraps it in a
 * Playlist that goes into the static loadedPlaylist. An expand rebuilds that playlist with four
 * string-array resources through a PlaylistBuilder and may then save it. Cancel intents are caught
 * in onStartCommand on the main thread, which sets volatile flags and marks the running store or
 * builder cancelled so the worker sees it. Static helpers read the stored status, so other
 * components can query progress without binding.
 */
package com.prirovio.muhammadalarifistories;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303384_PlaylistManager extends IntentService {
    /**
     * Base for every action string and, through BROADCAST_PREFIX, every broadcast action;
     * getActionPrefix exposes it so receivers can match these names.
     */
    private static final String ACTION_PREFIX = "com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.";

    /**
     * Name of the preferences file that holds the status; readStatus and writeStatusPref must both
     * use it for the status to round-trip.
     */
    private static final String STATUS_PREF = "com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.prirovio.muhammadalarifistories.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast finds it set.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because loadPlaylist and savePlaylist write it on the worker thread while
     * onStartCommand and onDestroy read and cancel it on the main thread.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Same sharing as store: built on the worker thread during expansion and cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only ever set to true, by a cancel intent, so once set every later load or expand in this
     * instance is reported as cancelled; a new instance starts false.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which stops itself once its queue
     * empties; load, expand and setLoadedPlaylist write it, expand and save read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * In-memory copy of the last status; setStatus keeps it equal to the stored preference, and
     * the broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio303384_PlaylistManager() {
        // The name passed up is used for the worker thread that runs onHandleIntent.
        super(Audio303384_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context appContext, String filename) {
        Intent ret;

        long maxAgeMillisecs;

        // Zero turns off the age check in loadPlaylist, which applies only when the limit is above
        // 0, so playlists loaded through this intent are never STALE.
        maxAgeMillisecs = 0;
        ret = new Intent(ACTION_LOAD, null, appContext, Audio303384_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return ret;
    }

    /**
     * Returns null when the load is cancelled, stale, failed, missing or throws; every case but
     * cancellation sets a status, and success sets FRESH and hands the playlist to AudioService
     * before onHandleIntent stores it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret;
        PlaylistStatus status;

        ret = null;
        // Stored in the field before loading so a cancel arriving mid-load can reach it.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                long age;
                final long now;

                // Taken before the load so age is measured from the start of the request.
                now = System.currentTimeMillis();
                store.load(this, filename);
                // When the load was cancelled, null is returned without a status change, leaving
                // the caller to report it; a store that failed reports ERROR_LOADING.
                if (!store.isCancelled() &&
                        store.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    age = now - store.timestamp;
                    // Example: with a limit of 86,400,000 and a store timestamp 90,000,000 ms
                    // before now, age is 90,000,000, above the limit, so STALE is set and null
                    // returned; a timestamp later than now gives a negative age and is also stale.
                    if ((maxAgeMillisecs > 0) &&
                            ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return ret;
                    }
                    ret = new Playlist(store, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(ret);
                } else if (store.state == Playlist.PlaylistStore.StoreState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return ret;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, since the try block always returns.
            setStatus(status);
        }
        return ret;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; the stored text comes from status.name(), so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus ret;
        SharedPreferences prefs;

        ret = PlaylistStatus.UNKNOWN;
        prefs = wrapper.getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Replaces the shared playlist that later expand and save requests act on.
     */
    static void setLoadedPlaylist(Playlist loaded) {
        loadedPlaylist = loaded;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean canSave;

        // A null playlist or a null or empty filename skips the store entirely and goes straight
        // to ERROR_SAVING with an error broadcast.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            canSave = false;
        } else {
            canSave = true;
            setStatus(PlaylistStatus.SAVING);
            // The store now wraps the playlist being saved; onDestroy leaves it alone while the
            // status is SAVING.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    // An I/O failure falls through to the same ERROR_SAVING path as invalid input.
                    canSave = false;
                }
            }
        }

        if (!canSave) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Field first, then preference, so the in-memory value and the one read by readStatus agree
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String pref, PlaylistStatus status) {
        SharedPreferences prefs;

        prefs = getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value; it runs on the worker thread for every handled intent.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell, for example, CANCELLED_LOADING from
     * ERROR_LOADING; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These predicates read the stored preference, not the field, so they work statically from any
     * component; a status stays reported until the next setStatus call replaces it.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled on destroy, but not while a save is in progress,
        // so a write under way can complete.
        if ((status != PlaylistStatus.SAVING) &&
                (store != null) &&

                ((store.state == Playlist.PlaylistStore.StoreState.PENDING) ||
                        (store.state == Playlist.PlaylistStore.StoreState.RUNNING))) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // An expansion still pending or running is cancelled so its build stops with the service.
        if ((expander != null) &&
                ((expander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING) ||
                        (expander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        Playlist loaded;
        long maxAgeMillisecs;

        // A null intent is ignored.
        if (intent == null) {
            // do nothing
        } else {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename is checked so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86,400,000 ms (24 hour) default applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loaded = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the null test because a cancelled load also returns null and
                    // would otherwise be reported as NOT_LOADED; a playlist that did load is not
                    // stored when a cancel was seen.
                    if (cancelled || ((store != null) && store.isCancelled()) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded == null) { // not cancelled
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, whichever
                        // loadPlaylist set.
                        Intent broadcastIntent;
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else { // not cancelled
                        if (loaded != null) {
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Set only on success, so a failed or cancelled load leaves the
                            // previous playlist in place.
                            loadedPlaylist = loaded;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Resources resources;

                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                // Expansion works on the shared playlist, so an earlier load in this or a previous
                // instance must have succeeded.
                loaded = loadedPlaylist;
                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = loaded.id;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    String[] files;
                    String[] titles;
                    String[] descriptions, trackTypes;
                    boolean saveAfterExpanding;
                    String outFilename;
                    Playlist expanded;

                    // Each of the four array IDs must name a real string-array resource, since
                    // getStringArray throws Resources.NotFoundException for an ID that does not
                    // exist.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    outFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces saving off; a null filename still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(outFilename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    expanded = null;
                    // A cancel received before this point skips building entirely, so no expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                    } else {
                        resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the build so onStartCommand or onDestroy
                            // can cancel it while tracks are added.
                            expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying the index, position, shuffle and repeat keeps the
                                // listener's place and modes across expansion; the base folder,
                                // tag and mode keep where assets open and what the screen matches.
                                expander.currentIndex = loaded.currentIndex;
                                expander.position = loaded.position;
                                expander.shuffleMode = loaded.shuffleMode;
                                expander.repeatMode = loaded.repeatMode;
                                expander.baseFolder = loaded.baseFolder;
                                expander.tag = loaded.tag;
                                expander.mode = loaded.mode;
                                // A null result from build is treated below as a failed expansion.
                                expanded = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // This check comes first so an expansion cancelled mid-build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING. One cancelled before the
                    // build was reported above and is not reported again as ERROR_EXPANDING.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (cancelled) { // cancelled before the build, reported above
                    } else if (expanded == null) { // not cancelled, but failure
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else { // not cancelled, not failure
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before loadedPlaylist is
                        // replaced with it below.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Later expand and save requests now act on the expanded playlist.
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the expanded broadcast and moves the stored status on
                        // to SAVING, then SAVED or ERROR_SAVING, so EXPANDED does not remain the
                        // final status.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, outFilename);
                        }
                    }
                }
                
            } else if (ACTION_SAVE.equals(action)) {

                // Valid input keeps SAVING through savePlaylist; invalid input is turned into
                // ERROR_SAVING there.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds; if none was ever loaded the save is
                // reported as ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing; cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel right away instead of queueing the request behind the running work
                cancelled = true;
                if (store != null) {
                    // The store is cancelled by setting its state directly, the same way onDestroy
                    // does it.
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy; the cancel intent is still passed to super below
                // and, if handled, does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
