package com.prirovio.muhammadalarifistories;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every transport and indicator button and as the playlist
 * adapter's row-click and context-menu listener, so all user input on this screen arrives through
 * methods of this class.
 */
public class Audio303384 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {

  /**
   * Request codes for the runtime storage-permission request; the same values are kept in
   * pendingPermissionRequest and chosen between again in requestStoragePermissionThenSet and
   * onRequestPermissionsResult, so they must stay distinct.
   */
  private static final int REQUEST_PERMISSION_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;

  /**
   * Ids handed to showDialog, onCreateDialog, onPrepareDialog and removeDialog; the framework
   * caches one dialog per id until removeDialog is called for it.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Name of the private preferences file that holds only the shuffle and repeat modes; the list
   * scroll position is kept separately through getPreferences.
   */
  private static final String PREFS_NAME = "com.prirovio.muhammadalarifistories.AudioActivity";
  /**
   * Both keys store an enum constant's name(), which is read back with valueOf, so renaming an
   * enum constant makes a stored value unreadable.
   */
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed as long because of the L suffix; sent as the
   * maximum-age extra of a playlist load request.
   */
  private static final long DEFAULT_PLAYLIST_REUSE_MILLISECS = 24L * 60 * 60 * 1000;

  private static boolean sEnabled = true;
  /**
   * Shared by every instance and queried by isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The list shown by the adapter; after the service connects it may be replaced by the service's
   * own instance so both sides update one object.
   */
  private Playlist playlist;
  /**
   * When true, track 0 is played as soon as both the playlist and the service are available;
   * onServiceConnected and refreshAdapter clear it after acting on it.
   */
  private boolean playlistLoadPending;
  /**
   * Whether the playlist comes from the playlist manager rather than straight from resources; it
   * gates saving in onStop and reloading in onRestart, and survives recreation through the saved
   * state.
   */
  private boolean playlistExpandable;

  /**
   * refreshSpinning records a spinner request made before the refresh menu item existed, and
   * needRefreshAction decides whether the refresh item is kept in the options menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  private boolean needRefreshAction;

  /**
   * Position of this class in the activity_000_classes array, found in onCreate; -1 when it is not
   * listed, and used to look up the fallback title for shared text.
   */
  int activityIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * serviceBound becomes true only when the connection callback runs, so bindRequested is what
   * prevents a second bindService call in the gap between the request and the connection.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private AudioCacheApi pendingCacheTask;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means nothing should start on
   * its own, and it is reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  /**
   * Switches that decide which entries onCreatePlaylistItemMenu adds and which
   * onContextItemSelected acts on.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Track-info dialog state; every field here is written to the saved state and restored in
   * onCreate, so the dialog can be rebuilt with the same text after recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata lookup came back empty; hasNewHtml compares against
   * it so that stream is not queried again. It is volatile because it is read by code that can run
   * on other threads.
   */
  volatile String lastBadHtml;
  /**
   * Vertical scroll offset of the track-info text, captured in onSaveInstanceState and reapplied
   * when the dialog is prepared.
   */
  int trackInfoScrollY;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private boolean blinkVisible = false;
  /**
   * True only between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainedForConfigChange;
  /**
   * Each run shows or hides the current-time text according to blinkVisible and then inverts the
   * flag, so successive runs alternate; startBlinking schedules it and stopBlinking halts it and
   * forces the text visible.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (null != currentTimeView) {
        currentTimeView.setVisibility(blinkVisible ?
            View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Permission request in progress and the track index it applies to; -1 in both means none, and
   * every path that ends or abandons the request puts both back to -1.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionExtra = -1;
  private LocalBroadcastManager localBroadcastManager;
  private TextView titleView;
  private String statusText;
  private Toast toast = null;
  /**
   * Tint colors used by the control buttons and the shuffle and repeat indicators until
   * applyToolbarTheme replaces them, which happens at the end of onCreate and again when the
   * toolbar swatch is ready.
   */
  private int defaultColor = -536870913;
  private int accentColor = -536870913;
  private int toolbarColor;
  private ImageButton pauseButton;
  private ImageButton playButton;

  /**
   * Created on the thread that builds the activity, so everything posted to it runs on the main
   * thread, where the dialog and view changes of the track-info callbacks have to happen.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Updates the seek bar and current-time text once a second while the service reports playback; a
   * position of -1 shows 0:00. It reposts itself only while isPlaying() is true, so it stops on
   * pause or stop and refreshPlaybackUi starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (null != audioService && null != seekBar) {
        int position = audioService.getCurrentPosition();
        if (-1 != position) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // Retrigger
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * The parent screen counts as reachable when the shared checker accepts this activity with the
   * "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Places the current playlist in the manager's static slot and then starts a SAVE request naming
   * the JSON file; the slot is set first so the playlist is already there when the request is
   * sent. The outcome is reported back as a PLAYLIST_SAVED or ERROR broadcast.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.action.SAVE", null,
        this, Audio303384_PlaylistManager.class);
    intent.putExtra("com.prirovio.muhammadalarifistories.PlaylistManager.extra.FILENAME", "Audio303384_playlist.json");
    Audio303384_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Returns the stored shuffle mode, SEQUENTIAL when the key was never written, and null only when
   * no preferences object is available; a stored name that is not a ShuffleMode constant makes
   * valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences prefs;
    Playlist.ShuffleMode newShuffleMode = null;
    prefs = getPrefs();
    String name;
    if (null != prefs) {
      name = prefs.getString(
          PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      newShuffleMode = Playlist.ShuffleMode.valueOf(name);
    }
    return newShuffleMode;
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * Same pattern for the repeat mode, defaulting to OFF when the key is absent.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode newRepeatMode = null;
    SharedPreferences prefs;
    prefs = getPrefs();
    String name;
    if (null != prefs) {
      name = prefs.getString(
          REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      newRepeatMode = Playlist.RepeatMode.valueOf(name);
    }
    return newRepeatMode;
  }

  /**
   * Yields "audio_event", the lower-cased type name followed by a suffix.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Dispatches on the clicked view's id. Play, pause and stop go to the service only while it is
   * bound; previous and next go to the service when it holds this playlist, otherwise they only
   * move the local cursor and redraw the list, and without a playlist they show an error toast.
   */
  @Override
  public void onClick(View view) {
    if (null == view) return;
    int id = view.getId();
    if (R.id.play == id) {
      if (null != audioService) {
        // The playlist is handed over before the play intent is sent so the service resolves the
        // track index against this list; index 0 is used when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.pendingSeekPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        int index = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.prirovio.muhammadalarifistories.extra.TRACK_INDEX", index);
        intent.putExtra("com.prirovio.muhammadalarifistories.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (R.id.pause == id) {
      if (null != audioService) {
        Intent intent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (R.id.stop == id) {
      if (null != audioService) {
        Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (R.id.prev == id) {
      // When the service is playing a different list, pressing previous only moves this list's
      // selection and redraws it, without any intent to the service.
      if (isCurrentPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass());
        startService(intent);
      } else if (null != playlist) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (R.id.next == id) {
      if (isCurrentPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
        startService(intent);
      } else if (null != playlist) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (R.id.indicator_shuffle == id) {
      // Toggles between the two shuffle modes; the current mode comes from preferences, so the
      // toggle follows the persisted value even if a playlist object disagrees.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (R.id.indicator_repeat == id) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * The pause button is shown only when playback is running and the service holds this playlist;
   * in every other case the play button is shown, so another screen's playback never shows pause
   * here. Button lookups are cached in fields on first use.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isCurrentPlaylistPlaying();
    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True whenever the bound service holds a playlist that isSameAs this one, whatever the player
   * state, and false when either side is null.
   */
  private boolean isCurrentPlaylistPlaying() {
    return null != audioService && null != playlist &&
        playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts; neither branch
   * changes anything on this screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.prirovio.muhammadalarifistories.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.prirovio.muhammadalarifistories.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  } // SetRingtoneReceiver

  /**
   * Receives the playlist manager's broadcasts. LOADED adopts the loaded list and saves it,
   * NOT_LOADED starts an expansion from resources, EXPANDED adopts the expanded list and stops the
   * spinner, and an ERROR carrying ERROR_EXPANDING only stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced because it compares the service's list with the
        // previous local one; it is true when the service has no list or already plays this one.
        boolean shouldStartPlaying = (null != audioService &&
                (null == audioService.getPlaylist() ||
                    audioService.getPlaylist().isSameAs(playlist)));
        // The modes are read from preferences before the swap and written over the loaded list's
        // own values, so the user's last choice wins over whatever the saved file contained.
        Playlist.RepeatMode persistedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode persistedShuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio303384_PlaylistManager.getLoadedPlaylist();
        if (null != newPlaylist) {
          playlist = newPlaylist;
          playlist.repeatMode = persistedRepeatMode;
          playlist.shuffleMode = persistedShuffleMode;
          syncPlaylistWithService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The adopted list, now carrying the current modes and the index synced with the
          // service, is sent straight back for saving.
          savePlaylist();
          if (shouldStartPlaying) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }
          refreshPlaybackUi();
          // After a reload the time text resumes blinking when the service is paused on this same
          // list.
          if ((null != audioService) && isCurrentPlaylistPlaying() &&
              (AudioService.PlayerState.Paused ==
                  audioService.getPlayerState())) {
            startBlinking();
          }
        }
      } else if ("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing could be loaded, so the playlist is built again from the resource arrays.
        expandPlaylist();
      } else if ("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean shouldStartPlaying;
        shouldStartPlaying = (null != audioService &&
                (null == audioService.getPlaylist() ||
                    audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode persistedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode persistedShuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio303384_PlaylistManager.getLoadedPlaylist();
        if (null != newPlaylist) {
          playlist = newPlaylist;
          playlist.repeatMode = persistedRepeatMode;
          playlist.shuffleMode = persistedShuffleMode;
          syncPlaylistWithService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (shouldStartPlaying) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }
        }
        // The spinner stops whether or not the manager actually supplied a playlist.
        stopRefreshSpinner();
      } else if ("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.broadcast.ERROR".equals(action)) {
        String exceptionName = intent.getStringExtra(
            "com.prirovio.muhammadalarifistories.PlaylistManager.extra.STATUS");
        if (null != exceptionName) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant; statuses other than ERROR_EXPANDING change nothing.
          PlaylistStatus status = PlaylistStatus.valueOf(exceptionName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  } // PlaylistManagerReceiver

  // Hands the new playlist to the service, keeping the service's current track selected when possible.
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // Does nothing without a bound service or a new list. When the service has no list yet, the
    // new one is handed over directly without any index matching.
    if (null != audioService && null != newPlaylist) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (null != servicePlaylist) {
        Playlist.validateState();
        // Both callers pass the playlist field itself after assigning it, so this identity check
        // is true exactly when the service already holds that same object.
        boolean same = playlist == servicePlaylist;
        if (!same) {
          // When the instances differ, every persisted field, the current index included, is
          // compared. The lists count as equal only if both the items and the shuffle order match
          // element by element. A null playlist field fails the instanceof test and leaves same
          // false.
          if (playlist instanceof Playlist) {
            same = true;
            same = same && ObjectUtils.areEqual(
                servicePlaylist.mode, playlist.mode);
            same = same && ObjectUtils.areEqual(
                servicePlaylist.id, playlist.id);
            same = same && ObjectUtils.areEqual(
                servicePlaylist.tag, playlist.tag);
            same = same && ObjectUtils.areEqual(
                servicePlaylist.folder, playlist.folder);
            same = same && ObjectUtils.areEqual(
                servicePlaylist.shuffleMode, playlist.shuffleMode);
            same = same && ObjectUtils.areEqual(
                servicePlaylist.expanderState, playlist.expanderState);
            same = same && ObjectUtils.areEqual(
                servicePlaylist.repeatMode, playlist.repeatMode);
            same = same && ObjectUtils.areEqual(
                servicePlaylist.baseFolder, playlist.baseFolder);
            same = same && ObjectUtils.areEqual(
                servicePlaylist.items, playlist.items);
            same = same && ObjectUtils.areEqual(
                servicePlaylist.shuffleOrder, playlist.shuffleOrder);
            same = same && servicePlaylist.getCurrentIndex() == playlist.getCurrentIndex();
          }
        }
        // When the lists differ but isSameAs still links them, the service's playing track is
        // located in the new list so the selection stays on it; when isSameAs fails, the method
        // returns and the service keeps its own list untouched.
        if (!same) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int playingIndex = servicePlaylist.getCurrentIndex();
          // The service's current index is kept only if the item at that index is the one actually
          // playing; otherwise the new list is searched first by equals and then by uri ignoring
          // case. For example, a playing uri "Track.MP3" matches an entry "track.mp3" at index 3,
          // so index 3 is chosen.
          if (-1 == playingIndex ||
              !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
            playingIndex = -1;
            AudioItem playingItem = audioService.getCurrentItem();
            if (null != playingItem) {
              if (null != newPlaylist.items) {
                int playlistCount = newPlaylist.items.size();
                for (int i = 0; i < playlistCount; i++) {
                  if (playingItem.equals(newPlaylist.items.get(i))) {
                    playingIndex = i;
                    break;
                  }
                }
              }
              if (-1 == playingIndex) {
                String playingUri = playingItem.uri;
                if (null != newPlaylist.items && null != playingUri) {
                  int playlistCount = newPlaylist.items.size();
                  for (int i = 0; i < playlistCount; i++) {
                    if (playingUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                      playingIndex = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // Only a valid index is applied, so when no match was found (-1) the new list keeps its
          // own current index.
          if (newPlaylist.isValidIndex(playingIndex)) {
            newPlaylist.setCurrentIndex(playingIndex);
          }
        }
        // The new list takes over the service's player state so rows can show playing or paused
        // markers from it.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.pendingSeekPosition = 0;
    }
  }

  /**
   * Builds an empty AUTOMATIC playlist carrying the base folder, the current modes and this class
   * name as tag, places it in the manager's static slot, and sends EXPAND with the resource ids of
   * the four track arrays plus the file name. SAVE_AFTER_EXPANDING asks the manager to write the
   * result too, and the answer comes back as PLAYLIST_EXPANDED or ERROR, both of which stop the
   * spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio303384_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.baseFolder = "Audio303384/playlist_0";
    builder.mode = Playlist.PlaylistCreationMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.tag = getClass().getName();
    Audio303384_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.prirovio.muhammadalarifistories.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio303384_track_files);
    intent.putExtra("com.prirovio.muhammadalarifistories.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio303384_track_titles);
    intent.putExtra("com.prirovio.muhammadalarifistories.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio303384_track_descriptions);
    intent.putExtra("com.prirovio.muhammadalarifistories.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio303384_track_types);
    intent.putExtra("com.prirovio.muhammadalarifistories.PlaylistManager.extra.FILENAME", "Audio303384_playlist.json");
    intent.putExtra("com.prirovio.muhammadalarifistories.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Reacts to the service's broadcasts only while the service holds this playlist, so playback
   * started from another screen never changes the controls here.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.prirovio.muhammadalarifistories.broadcast.STATE_CHANGED".equals(action)) {
        // An absent state extra makes valueOf receive null and throw NullPointerException, and an
        // unknown name throws IllegalArgumentException.
        String stateName = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.STATE");
        intent.getIntExtra("com.prirovio.muhammadalarifistories.extra.PLAYER_TYPE", 0);
        AudioService.PlayerState state = AudioService.
            PlayerState.valueOf(stateName);
        switch (state) {
          // Preparing already shows the pause button and resets time and progress to zero so the
          // new track starts from a clean display.
          case Preparing:
            if (null != audioService) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (null != seekBar) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // On stop the seek bar is looked up again if it was dropped in onStop. The title is
          // blanked unless it is null or already the no-track text, which is left as is.
          case Stopped:
            if (null == seekBar) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (null != seekBar) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (null != statusText &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing gets a full refresh, which also sets the seek bar maximum from the duration
          // and restarts the one-second progress updater.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Pause keeps the position on screen and starts the time text blinking.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws the list so the row markers follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.prirovio.muhammadalarifistories.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0 when absent, which moves the bar to the start.
        if (null != seekBar) {
          int position = intent.getIntExtra(
              "com.prirovio.muhammadalarifistories.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.prirovio.muhammadalarifistories.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.NOW_PLAYING_TEXT");
        String titleText;
        // An empty or absent text shows the no-track string; otherwise, if the service is stopped
        // and the title currently holds something other than the no-track text, the title is
        // blanked instead of showing the new text.
        if ((null == nowPlaying) || (0 == nowPlaying.length())) {
          titleText = getString(R.string.no_track);
        } else {
          titleText = nowPlaying;
          if ((null != audioService) &&
              (AudioService.PlayerState.Stopped == audioService.getPlayerState()) &&
              !(null == statusText || statusText.equals(getString(R.string.no_track)))) {
            titleText = "";
          }
        }
        setTrackTitle(titleText);
      } else if ("com.prirovio.muhammadalarifistories.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.prirovio.muhammadalarifistories.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; an error without a message leaves the title as it
        // was.
        String message = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.ERROR_MESSAGE");
        if (null != message) {
          setTrackTitle(message);
        }
      }
    }
  } // AudioServiceReceiver

  /**
   * statusText is updated even when the title view cannot be found, because onSaveInstanceState
   * and the stop logic read it back later.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (null == titleView) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (null != titleView) {
      titleView.setText(trackTitle);
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  } // AudioCacheServiceReceiver

  /**
   * Once the binder arrives, the service reference is taken from it, the controls are refreshed,
   * and the local and service playlists are reconciled; any pending auto-play starts only after
   * that, so the play intent resolves against the reconciled list.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      // The binder is assumed to be a ServiceBinder; any other binder type would fail this cast
      // with ClassCastException.
      AudioService service = (AudioService) serviceBinder.serviceReference.get();
      audioService = service;
      serviceBound = true;
      refreshPlaybackUi();
      if ((null != audioService) && isCurrentPlaylistPlaying() &&
          (AudioService.PlayerState.Paused ==
              audioService.getPlayerState())) {
        startBlinking();
      }
      if (null != playlist && null != audioService) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no list, or with an empty one, is given this playlist but told not to
        // resume where it left off.
        if (null == servicePlaylist || 0 == servicePlaylist.getCount()) {
          audioService.setPlaylist(playlist);
          audioService.pendingSeekPosition = 0;
          audioService.setResumePlayback(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.pendingSeekPosition = 0;
          audioService.setResumePlayback(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (null != adapter) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit auto-play index takes priority over the generic pending load, and both flags
        // are cleared so neither runs twice.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          playlistLoadPending = false;
        } else if (playlistLoadPending) {
          playTrackAt(0);
          playlistLoadPending = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  }; // serviceConnection

  /**
   * Selects the row locally and, when the adapter has an item there and a service reference
   * exists, hands the list to the service and sends a play intent for that index. If the item or
   * the service is absent nothing is sent, though the local index has already moved.
   */
  private void playTrackAt(int position) {
    if (null != playlist) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null != adapter ? adapter.getItem(position) : null;
    if ((item != null) && (null != audioService)) {
      audioService.setPlaylist(playlist);
      audioService.pendingSeekPosition = 0;
      audioService.setResumePlayback(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.prirovio.muhammadalarifistories.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the cached title view makes the next title update look the view up again.
      titleView = null;
      // When the connection is not up yet, binding is requested with the same play intent;
      // otherwise the controls are refreshed at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * On connection, switches the cache service to the shared "audio_cache.dat" file and then asks
   * for this screen's own cache file to be merged into it. If another, named cache is loaded it is
   * stored in the static map and saved before the switch; an unnamed one is switched with true,
   * and when no cache is loaded at all the switch uses false.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      AudioCacheService service = (AudioCacheService) serviceBinder.serviceReference.get();
      audioCacheService = service;
      cacheServiceBound = true;
      String desiredFilename = "audio_cache.dat";
      if (desiredFilename.length() > 0) {
        if (null != service.cache) {
          if (!desiredFilename.equals(service.currentFilename)) {
            if ((null != service.currentFilename) &&
                (service.currentFilename.length() > 0)) {
              AudioCacheService.putCache(service.currentFilename,
                  service.cache);
              service.saveCache(service.currentFilename);
              service.selectCache(desiredFilename, false);
            } else {
              service.selectCache(desiredFilename, true);
            }
          }
        } else {
          service.selectCache(desiredFilename, false);
        }
      }
      desiredFilename = "Audio303384_cache.dat";
      // The per-screen file is merged and then deleted only when it exists and is not already the
      // selected file, so after one merge later connections skip this step.
      if ((desiredFilename.length() > 0) && !AudioCacheService.isNotFound(service, desiredFilename) &&
          !desiredFilename.equals(service.currentFilename)) {
        Intent mergeIntent = new Intent(
            service, AudioCacheLoader.class);
        mergeIntent.putExtra("com.prirovio.muhammadalarifistories.extra.FILENAME", desiredFilename);
        mergeIntent.putExtra("com.prirovio.muhammadalarifistories.extra.MERGE_AND_DELETE", true);
        service.startService(mergeIntent);
      }
    }

    // Clears the bound flag and drops any queued cache task, which has no service left to run on.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      pendingCacheTask = null;
    }
  }; // cacheServiceConnection

  /**
   * Brings every playback control in line with the service and is run after connecting, on start,
   * on playing and after a reload. The seek bar is looked up afresh each time. Without a service,
   * or when the service plays another list, everything is reset and disabled; otherwise the bar is
   * enabled and, once the player is prepared, the maximum, title, position and total time are read
   * from the service.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (null != seekBar) {
      if (null == audioService || !isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        String titleText = getString(R.string.no_track);
        setTrackTitle(titleText);
        stopBlinking();
        // Update adapter to erase playing icon from list
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced by the service's text only when nothing meaningful is on screen
          // yet, so an error message shown earlier is not overwritten.
          if (null == titleView || null == statusText ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String text;
          // -1 from the service means the position is not known, shown as 0:00; the duration is
          // handled the same way below.
          if (-1 != position) {
            seekBar.setProgress(position);
            text = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTimeText(text);
          int duration = audioService.getDuration();
          if (-1 != duration) {
            text = TimeFormatter.format(duration);
          } else {
            text = "0:00";
          }
          setTotalTimeText(text);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is set on every refresh. A drag seeks the player only while the service
        // plays this list, but the time text follows the thumb whenever a service reference
        // exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (null != audioService) {
                if (isCurrentPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * The stored preference wins; because loadRepeatMode returns a value whenever preferences exist,
   * the fallbacks to the playlist, then the service, then OFF apply only when no preferences
   * object is available.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode newRepeatMode = loadRepeatMode();
    if (null == newRepeatMode) {
      if (null != playlist) {
        newRepeatMode = playlist.repeatMode;
      } else if (null != audioService) {
        newRepeatMode = audioService.getRepeatMode();
      } else {
        newRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return newRepeatMode;
  }

  /**
   * Same lookup order as getRepeatMode, ending in SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode newShuffleMode = loadShuffleMode();
    if (null == newShuffleMode) {
      if (null != playlist) {
        newShuffleMode = playlist.shuffleMode;
      } else if (null != audioService) {
        newShuffleMode = audioService.getShuffleMode();
      } else {
        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return newShuffleMode;
  }

  /**
   * Writes the mode into the local list and the service's list, persists it with commit, which
   * writes synchronously, and shows the toast when a non-empty message is passed; the options-menu
   * callers pass null and get no toast. Switching to SHUFFLE builds a new order, while switching
   * to SEQUENTIAL keeps the old order stored but unused by the mode.
   */
  private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
    if (null != playlist) {
      playlist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (null != audioService) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (null != servicePlaylist) {
      servicePlaylist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service list copies the local shuffle order when its item count matches that order's
        // size or the service list is empty, so both sides play the same sequence; for example, an
        // order of 10 and 10 service items are copied, while 10 against 12 makes the service
        // reshuffle on its own.
        boolean same = (null != playlist) && (null != playlist.shuffleOrder) &&
            ((null == servicePlaylist.items) || (0 == servicePlaylist.items.size()) ||
                (playlist.shuffleOrder.size() == servicePlaylist.items.size()));
        if (same) {
          servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
        } else {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(newShuffleMode);
    SharedPreferences prefs = getPrefs();
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString(PLAYLIST_MODE, newShuffleMode.name());
        editor.commit();
      }
    }
    if (null != message && 0 < message.length()) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE tints the current drawable with the stronger default color, and every other mode
   * resets the drawable and uses the muted accent color, so the indicator looks lit only while
   * shuffling.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (null != button) {
      switch (newShuffleMode) {
        case SHUFFLE:
          button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service is updated through its setter and the local list by its field, then the icon, the
   * stored preference and the optional toast follow, in the same order as setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
    if (null != audioService) {
      audioService.setRepeatMode(newRepeatMode);
    }
    if (null != playlist) {
      playlist.repeatMode = newRepeatMode;
    }
    updateRepeatIcon(newRepeatMode);
    SharedPreferences prefs = getPrefs();
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString(REPEAT_MODE, newRepeatMode.name());
        editor.commit();
      }
    }
    if (null != message && 0 < message.length()) {
      showToast(message);
    }
  }

  /**
   * Both repeat modes end up tinted with the default color and OFF with the accent color;
   * ONE_TRACK alone switches to the repeat-one drawable, so the other cases must reset the plain
   * drawable.
   */
  private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (null != view) {
      switch (newRepeatMode) {
        case ALL_TRACKS:
          view.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttributeColor(this,
              R.attr.colorPrimary));
          view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          view.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; cancelling with
   * back or an outside tap goes to the cancel listener instead.
   */
  private void showChoiceDialog(String message,
                                DialogInterface.OnClickListener clickListener,
                                DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Records the request and track index, then runs setAsSound at once if storage writing is
   * already granted. Otherwise the system prompt is shown directly, or after a rationale dialog
   * when the system asks for one, and the outcome arrives in onRequestPermissionsResult under
   * requestId as request code. A declined or cancelled rationale clears the pending pair.
   */
  private void requestStoragePermissionThenSet(int requestId, int radioItemId) {
    int permissionCheck;
    boolean explain = false;
    pendingPermissionRequest = requestId;
    pendingPermissionExtra = radioItemId;
    permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      explain = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (!explain) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
      } else {
        String message = getString(R.string.file_save_permission_request);
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The code is read from the field here, because the dialog answer comes after this
                // method has returned.
                ActivityCompat.requestPermissions(Audio303384.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
          }
        });
      }
    } else {
      switch (requestId) {
        case REQUEST_PERMISSION_RINGTONE:
          setAsSound(radioItemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_PERMISSION_NOTIFICATION_SOUND:
          setAsSound(radioItemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_PERMISSION_ALARM_SOUND:
          setAsSound(radioItemId, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The immediate path has already acted, so the pending pair is cleared here instead of in
      // the permission callback.
      pendingPermissionRequest = -1;
      pendingPermissionExtra = -1;
    }
  }

  /**
   * Always explains first; OK opens the system screen that grants write-settings access to this
   * package with request code 50, and onActivityResult continues the chain from there. Declining
   * or cancelling clears the pending pair.
   */
  private void requestWriteSettingsThenSet(int requestId, int radioItemId) {
    String message;
    pendingPermissionRequest = requestId;
    pendingPermissionExtra = radioItemId;
    message = getString(R.string.write_settings_permission_request);
    showChoiceDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent =
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.prirovio.muhammadalarifistories"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
      }
    });
  }

  /**
   * Request code 50 is the write-settings screen. When access is now allowed and a request is
   * still pending, the chain continues with the storage step, giving the order write settings,
   * then storage, then setAsSound; when access is still denied, the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (50 == requestCode) {
      if (canWriteSettings()) {
        if (-1 != pendingPermissionRequest && -1 != pendingPermissionExtra) {
          requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionExtra);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Below API 23 (M) no write-settings grant exists, so the answer is always true there.
   */
  private boolean canWriteSettings() {
    boolean hasWriteSettingsPermission = true;
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      hasWriteSettingsPermission = Settings.System.canWrite(this);
    }
    return hasWriteSettingsPermission;
  }

  /**
   * Assumes telephony when the manager is unavailable and reports false only for PHONE_TYPE_NONE;
   * used to hide the ringtone entry and block ringtone setting on such devices.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager manager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (null != manager) {
      if (TelephonyManager.PHONE_TYPE_NONE == manager.getPhoneType()) {
        hasTelephony = false;
      }
    }
    return hasTelephony;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Checks in order that storage is mounted, a playlist exists, the index is valid and the track
   * is not a live stream; a ringtone also needs telephony. Each failure shows its own toast, and
   * on success SetRingtoneService receives the item, the playlist folder and the sound type, and
   * reports back through SetRingtoneReceiver.
   */
  private void setAsSound(int radioItemId, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (null != playlist) {
        AudioItem item = null;
        if (playlist.isValidIndex(radioItemId)) {
          item = playlist.getItem(radioItemId);
        }
        if (null != item) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == ringtoneType)) {
              Toast.makeText(
                  this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.prirovio.muhammadalarifistories.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.prirovio.muhammadalarifistories.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.prirovio.muhammadalarifistories.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * One Toast is created on first use and reused, so quick repeated toggles change the text of the
   * visible toast instead of queuing new ones.
   */
  private void showToast(String message) {
    if ((null != message) && (0 < message.length())) {
      if (null == toast) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (null != toast) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTimeText(String totalTime) {
    if (null == totalTimeView) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (null != totalTimeView) {
      totalTimeView.setText(totalTime);
    }
  }

  private void setCurrentTimeText(String currentTime) {
    if (null == currentTimeView) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (null != currentTimeView) {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * Maps the three RingtoneManager types to their display strings; any other value throws
   * IllegalArgumentException, and every caller in this class passes one of those three.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resourceId = 0;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resourceId);
  }

  // Starts blinking the current time while playback is paused.
  private void startBlinking() {
    // The running check stops repeated pause broadcasts from scheduling the task more than once;
    // the first toggle happens after one interval.
    if (null != blinker) {
      if (!blinker.running) {
        blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
        blinker.running = true;
      }
    }
  }

  /**
   * Nothing happens until the time view has been looked up; once it exists, the blink is stopped
   * and the text forced visible so it is not left hidden partway through a blink.
   */
  private void stopBlinking() {
    if (null != blinker) {
      if (null != currentTimeView) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * False for a null uri and for the stream already recorded as giving no metadata, and true for
   * any other uri.
   */
  private boolean hasNewHtml(String htmlUri) {
    return (null != htmlUri) && !htmlUri.equals(lastBadHtml);
  }

  /**
   * A darkColor of -1 means the text color is taken from the theme's toolbar_theme foreground; if
   * that attribute is absent, defaultColor keeps its current value. The accent is a muted mix of
   * the theme colors and defaultColor, or defaultColor itself without a theme. Transport buttons
   * and texts get the default color and the shuffle and repeat indicators the accent, which the
   * icon-update methods later adjust per mode.
   */
  private void applyToolbarTheme(int darkColor) {
    if (-1 == darkColor) {
      int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (0 != resId) {
        darkColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainThemeColors(this, resId));
        defaultColor = darkColor;
      }
    } else {
      defaultColor = darkColor;
    }
    accentColor = defaultColor;
    int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (0 != resId) {
      accentColor = ThemeUtils.getMutedColor(ThemeUtils.obtainThemeColors(this, resId), defaultColor);
    }
    ImageView view = (ImageView) findViewById(R.id.play);
    if (null != view) {
      view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (null != view) {
      view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (null != textView) {
      textView.setTextColor(defaultColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (null != textView) {
      textView.setTextColor(defaultColor);
    }
    view = (ImageView) findViewById(R.id.prev);
    if (null != view) {
      view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (null != view) {
      view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (null != view) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (null != view) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (null != textView) {
      textView.setTextColor(defaultColor);
    }
  }

  /**
   * Title and type reported for analytics; the title comes from this screen's title resource.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio303384_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The list of activity class names, the same array onCreate searches for this class.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  } // getParentClassNamesArray

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Inflates the control bar, wires the buttons and list, restores saved state, reads the
   * auto-play extra, then gets the playlist in one of three ways: ask the manager to load it,
   * build it at once from resources, or, while the manager is already busy, wait for its
   * broadcast. Volume keys, the content ad, the display rotation and the theme colors are set up
   * last.
   */
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio303384_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (null != stub) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id declared on the inflated layout's root instead of giving it a new one.
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (null == inflatedView) {
        stub.setVisibility(View.GONE);
      }
    }
    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      playButton.setOnClickListener(this);
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (null != prevButton) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (null != nextButton) {
      nextButton.setOnClickListener(this);
    }
    ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (null != indicatorButton) {
      indicatorButton.setOnClickListener(this);
    }
    indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (null != indicatorButton) {
      indicatorButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The screen's position in the activity list is found by prefixing each entry with the package
    // name. For example, "Audio303384" matches "com.prirovio.muhammadalarifistories.Audio303384".
    // It stays -1 when no entry matches.
    if (-1 == activityIndex) {
      String[] activityClassNames =
          getResources().getStringArray(R.array.activity_000_classes);
      int indexOfThis = -1;
      String classNameFull = getClass().getName();
      String packageName = getPackageName();
      String prefixToStrip = packageName + '.';
      int count = activityClassNames.length;
      for (int i = 0; i < count; i++) {
        String className = activityClassNames[i];
        if (classNameFull.equals(prefixToStrip + className)) {
          indexOfThis = i;
          break;
        }
      }
      activityIndex = indexOfThis;
    }
    if (null != state) {
      showingTrackInfo = state.getBoolean("ShowingTrackInfo");
      // Keys here must match those written in onSaveInstanceState, including the spelling of
      // "LastBad7Html".
      lastBadHtml = state.getString("LastBad7Html");
      pendingTrackItem = state.getParcelable("GettingTrackInfo");
      trackInfoTitle = state.getString("TrackInfoTitle");
      trackInfoAlbum = state.getString("TrackInfoAlbum");
      trackInfoArtist = state.getString("TrackInfoArtist");
      trackInfoYear = state.getString("TrackInfoYear");
      trackInfoShoutcast = state.getString("TrackInfoShoutcast");
      trackInfoDescription = state.getString("TrackInfoDescription");
      trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
      statusText = state.getString("StatusText");
      if (null != statusText) {
        setTrackTitle(statusText);
      }
      refreshSpinning = state.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = state.getBoolean("NeedRefreshAction");
      playlistExpandable = state.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (null != intent) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playlistLoadPending = false;
    // The manager is idle, so this activity starts the work itself; an expandable list is loaded
    // asynchronously and arrives through PlaylistManagerReceiver, which is registered in onStart.
    if (!Audio303384_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAgeMillis = DEFAULT_PLAYLIST_REUSE_MILLISECS;
        // A max age of 0 is requested while track info was showing or pending, instead of the
        // 24-hour value.
        if (showingTrackInfo || (null != pendingTrackItem)) {
          maxAgeMillis = 0;
        }
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.baseFolder = "Audio303384/playlist_0";
        builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.COLLAPSED;
        Resources resources = getResources();
        // The four arrays are parallel, entry i of each describing track i; expandPlaylist sends
        // the ids of these same arrays to the manager.
        builder.setTracks(
            resources.
                getStringArray(R.array.Audio303384_track_files),
            resources.
                getStringArray(R.array.Audio303384_track_titles),
            resources.
                getStringArray(R.array.Audio303384_track_descriptions),
            resources.
                getStringArray(R.array.Audio303384_track_types));
        builder.mode = Playlist.PlaylistCreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.tag = getClass().getName();
        playlist = builder.build();
        refreshAdapter();
      }
    } else {
      // Loading or expanding is still in progress, so the refresh spinner has to be restarted
      if (null == state) {
        playlistExpandable = Playlist.isExpandable(this);
        // Only a fresh start recomputes these flags; after recreation the saved values are kept.
        needRefreshAction = playlistExpandable;
      }
      if (Audio303384_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (null != display) {
      displayRotation = display.getRotation();
    }
    applyToolbarTheme(-1);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A toolbarColor of -1 means no color was found and leaves the control bar background alone; the
   * dark color is passed on, where -1 again means derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int toolbarColor, final int darkColor) {
    if (-1 != toolbarColor) {
      this.toolbarColor = toolbarColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (null != linearLayout) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(darkColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Only for an expandable list: EXPANDED status starts a fresh expansion and returns, while SAVED
   * reloads the saved file with the 24-hour limit. Other statuses change nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestarted();
      PlaylistStatus status = Audio303384_PlaylistManager.readStatus(this);
      if (PlaylistStatus.EXPANDED == status) {
        expandPlaylist();
        return;
      }
      if (PlaylistStatus.SAVED == status) {
        loadPlaylist(DEFAULT_PLAYLIST_REUSE_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * The scroll offset is read from the dialog view only while the track-info dialog is showing;
   * otherwise the previous trackInfoScrollY is not written at all.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (null != pendingTrackItem) {
      state.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && null != trackInfoView) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (null != scrollView) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  /**
   * Binds with a START intent unless already bound or requested, and registers each receiver once,
   * with a null check so repeated starts do not register twice. All receivers are local, so they
   * only hear broadcasts sent inside this app's process. The final refresh shows a reset state
   * until the connection callback arrives.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.prirovio.muhammadalarifistories.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.prirovio.muhammadalarifistories.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (null == audioServiceReceiver) {
      IntentFilter audioServiceReceiverFilter = new IntentFilter("com.prirovio.muhammadalarifistories.broadcast.STATE_CHANGED");
      audioServiceReceiverFilter.addAction("com.prirovio.muhammadalarifistories.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceReceiverFilter.addAction("com.prirovio.muhammadalarifistories.broadcast.POSITION_CHANGED");
      audioServiceReceiverFilter.addAction("com.prirovio.muhammadalarifistories.broadcast.TRACK_CHANGED");
      audioServiceReceiverFilter.addAction("com.prirovio.muhammadalarifistories.broadcast.ERROR");
      audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (null != audioServiceReceiver) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
      }
    }
    if (null == setRingtoneReceiver) {
      IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.prirovio.muhammadalarifistories.SetRingtoneService.RINGTONE_SET");
      setRingtoneReceiverFilter.addAction("com.prirovio.muhammadalarifistories.SetRingtoneService.ERROR");
      setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (null != setRingtoneReceiver) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
      }
    }
    if (null == playlistManagerReceiver) {
      IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerReceiverFilter.addAction("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerReceiverFilter.addAction("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerReceiverFilter.addAction("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerReceiverFilter.addAction("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.broadcast.ERROR");
      playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (null != playlistManagerReceiver) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * sync, unbinds and unregisters everything. Cached views are dropped so the next start looks
   * them up again, and the spinner flag is cleared.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio303384_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (null != audioServiceReceiver) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (null != setRingtoneReceiver) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (null != playlistManagerReceiver) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The first fully visible row is saved on every pause, so restoreScrollPosition returns there
   * later.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainedForConfigChange = false;
  }

  /**
   * The running track-info task is cancelled and the service reference dropped before the
   * superclass tears the activity down.
   */
  @Override
  public void onDestroy() {
    if (null != trackInfoTask) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Track info uses an inflated view kept in trackInfoView so onPrepareDialog and
   * onSaveInstanceState can reach its children, and closing it by OK or cancel clears
   * showingTrackInfo. The progress dialog's cancel stops the lookup and removes the dialog, so the
   * next request builds it anew.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        dialog = builder.setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        dialog = new ProgressDialog(this);
        ProgressDialog progressDialog = (ProgressDialog) dialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (null != trackInfoTask) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Runs on every showDialog. For track info it fills title, artist, album, year, stream status
   * and description, hiding each section's heading, divider and text when the value is empty. For
   * the progress dialog it starts the lookup for pendingTrackItem, and its callback later replaces
   * the progress dialog with the track-info dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo) {
          if (null != trackInfoView) {
            TextView textView;
            View headingView;
            View lineView;
            String titleText = trackInfoTitle;
            textView = (TextView) trackInfoView.
                findViewById(R.id.title_text);
            if (null != textView) {
              // An empty or absent title shows a placeholder string instead of a blank line.
              if ((null == titleText) || (0 == titleText.length())) {
                titleText = getString(R.string.track_has_no_title);
              }
              textView.setText(titleText);
            }
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.
                findViewById(R.id.artist_text);
            if ((null == trackInfoArtist) ||
                (0 == trackInfoArtist.length())) {
              if (null != headingView) {
                headingView.setVisibility(View.GONE);
              }
              if (null != lineView) {
                lineView.setVisibility(View.GONE);
              }
              if (null != textView) {
                textView.setVisibility(View.GONE);
              }
            } else {
              if (null != headingView) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (null != lineView) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (null != textView) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.
                findViewById(R.id.album_text);
            if ((null == trackInfoAlbum) ||
                (0 == trackInfoAlbum.length())) {
              if (null != headingView) {
                headingView.setVisibility(View.GONE);
              }
              if (null != lineView) {
                lineView.setVisibility(View.GONE);
              }
              if (null != textView) {
                textView.setVisibility(View.GONE);
              }
            } else {
              if (null != headingView) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (null != lineView) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (null != textView) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.
                findViewById(R.id.year_text);
            if ((null == trackInfoYear) ||
                (0 == trackInfoYear.length())) {
              if (null != headingView) {
                headingView.setVisibility(View.GONE);
              }
              if (null != lineView) {
                lineView.setVisibility(View.GONE);
              }
              if (null != textView) {
                textView.setVisibility(View.GONE);
              }
            } else {
              if (null != headingView) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (null != lineView) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (null != textView) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.
                findViewById(R.id.shoutcast_text);
            if ((null == trackInfoShoutcast) ||
                (0 == trackInfoShoutcast.length())) {
              if (null != headingView) {
                headingView.setVisibility(View.GONE);
              }
              if (null != lineView) {
                lineView.setVisibility(View.GONE);
              }
              if (null != textView) {
                textView.setVisibility(View.GONE);
              }
            } else {
              if (null != headingView) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (null != lineView) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (null != textView) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.
                findViewById(R.id.description_text);
            if ((null == trackInfoDescription) ||
                (0 == trackInfoDescription.length())) {
              if (null != headingView) {
                headingView.setVisibility(View.GONE);
              }
              if (null != lineView) {
                lineView.setVisibility(View.GONE);
              }
              if (null != textView) {
                textView.setVisibility(View.GONE);
              }
            } else {
              if (null != headingView) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (null != lineView) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (null != textView) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // Restore scroll position
                final ScrollView scrollView = (ScrollView)
                    trackInfoView.
                        findViewById(R.id.scrollview);
                if (null != scrollView) {
                  // Scrolling is posted so it runs after the text has been laid out; it is
                  // restored only when the description section is visible.
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = pendingTrackItem;
        if (null != item) {
          if (item.trackType.isLiveStream()) {
            // A live stream is queried for metadata unless its uri is the one recorded as giving
            // nothing, in which case the dialog shows at once with empty metadata.
            if (hasNewHtml(item.uri)) {
              pendingTrackItem = item;
              IcecastTaskCallback callback = new IcecastTaskCallback() {
                @Override
                public void onPostExecuteIcecastInfo(final IcecastMetadata info,
                                                     MetadataTask ignore) {
                  showTrackInfo(item, info);
                }
              };
              MetadataTask task = new MetadataTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, IcecastMetadata.empty());
            }
          } else {
            pendingTrackItem = item;
            TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
              @Override
              public void onPostExecuteTrackInfo(
                  TrackInfoTask ignore, final TrackInfo info) {
                showTrackInfo(item, info);
              }
            };
            if (item.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
              trackInfoTask = task;
              try {
                AssetFileDescriptor assetFd = null;
                String folderName;
                String assetName;
                assetName = item.uri;
                // Assets live under the playlist folder; for example folder "music" and uri
                // "a.mp3" open "music/a.mp3", while a null or empty folder opens the uri as given.
                folderName = playlist.folder;
                if ((null != folderName) && !"".equals(folderName)) {
                  assetName = folderName + '/' + assetName;
                }
                assetFd = getAssets().openFd(assetName);
                task.execute(new AssetFileDescriptor[]{assetFd});
              } catch (IOException ex) {
                ex.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (null != handler) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      String titleText = item.title;
                      String albumText = "";
                      String yearText = "";
                      String artistText = "";
                      String shoutcastText = "";
                      String descriptionText = "";
                      TrackInfo info = new TrackInfo(titleText,
                          albumText, yearText, artistText,
                          shoutcastText, descriptionText);
                      showTrackInfo(item, info);
                    }
                  });
                }
              }
            } else {
              TrackInfoLoadTask task = new TrackInfoLoadTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no item the progress dialog is removed on a later pass of the main loop rather
          // than during this preparation call.
          if (null != handler) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Clears the task and pending item at once, then on the main thread replaces the progress dialog
   * with the info dialog. With metadata, the title becomes the item title, two line breaks and the
   * stream title, and the status block lists online state, current and unique listeners, peak,
   * maximum and bitrate; without it only the item's title and description are shown.
   */
  private void showTrackInfo(final AudioItem item, final IcecastMetadata info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (null != handler) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String titleText = item.title;
          String albumText = "";
          String yearText = "";
          String artistText = "";
          String shoutcastText = "";
          String descriptionText = item.description;
          // The empty marker is compared by identity, so only the exact instance from
          // IcecastMetadata.empty() counts as no data.
          if ((null != info) && (info != IcecastMetadata.empty())) {
            String eol = System.getProperty("line.separator");
            titleText = info.getStreamTitle().length() > 0 ? item.title + eol + eol +
                info.getStreamTitle() : item.title;
            StringBuilder builder = new StringBuilder();
            // Any non-zero status reads as online and 0 as offline.
            String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            builder.append(status).append(eol).append(
                getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(eol);
            builder.append(getString(R.string.metadata_peak_listeners,
                info.peakListeners)).append(eol);
            builder.append(getString(R.string.metadata_max_listeners,
                info.maxListeners)).append(eol);
            builder.append(getString(R.string.metadata_bitrate,
                info.bitrate));
            shoutcastText = builder.toString();
          } else {
            titleText = item.title;
          }
          trackInfoTitle = titleText;
          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = artistText;
          trackInfoAlbum = albumText;
          trackInfoYear = yearText;
          trackInfoDescription = descriptionText;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // A stream whose lookup gave nothing is recorded, so it is not queried again.
          if (hasNewHtml(item.uri) && ((null == info) || (info == IcecastMetadata.empty()))) {
            lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  /**
   * Builds the dialog text from file metadata, falling back to the item where needed: an empty
   * title takes the item's title, and year, artist and description are trimmed. Only a null
   * description falls back to the item's description, so an empty one from the metadata stays
   * empty.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo info) {
    pendingTrackItem = null;
    trackInfoTask = null;
    if (null != handler) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String titleText = "";
          String albumText = "";
          String yearText = "";
          String artistText = "";
          String shoutcastText = "";
          String descriptionText = "";
          if (null != info) {
            titleText = info.getTitle();
          }
          if ((null == titleText) || (0 == titleText.length())) {
            titleText = item.title;
          }
          if (null != info) {
            albumText = info.getAlbum();
          }
          if ((null == albumText) || (0 == albumText.length())) {
            albumText = "";
          }
          if (null != info) {
            yearText = info.getYear();
          }
          if (null != yearText) {
            yearText = yearText.trim();
          }
          if (null == yearText) {
            yearText = "";
          }
          if (null != info) {
            artistText = info.getArtist();
          }
          if (null != artistText) {
            artistText = artistText.trim();
          }
          if (null == artistText) {
            artistText = "";
          }
          if (null != info) {
            descriptionText = info.getDescription();
          }
          if (null != descriptionText) {
            descriptionText = descriptionText.trim();
          }
          if (null == descriptionText) {
            descriptionText = item.description;
            if ((null == descriptionText) || (0 == descriptionText.length())) {
              descriptionText = "";
            }
          }
          trackInfoTitle = titleText;
          trackInfoShoutcast = shoutcastText;
          trackInfoAlbum = albumText;
          trackInfoArtist = artistText;
          trackInfoYear = yearText;
          trackInfoDescription = descriptionText;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll row. A pending auto-play starts only when the service is stopped, or paused on a
   * different list, so a running playback is never interrupted. For example, index 2 with the
   * service paused on another list plays track 2, while any active playback skips it; the request
   * is cleared either way.
   */
  private void refreshAdapter() {
    if (null != recyclerView) {
      if (null == recyclerView.getAdapter()) {
        PlaylistAdapter adapter =
            new PlaylistAdapter(this, this, this, playlist);
        recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
          adapter.setPlaylist(playlist);
        }
      }
      restoreScrollPosition();
      if ((null != playlist) && (null != audioService)) {
        if (autoPlayTrack >= 0) {
          boolean sameAsAudioService;
          sameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() ||
              (audioService.isPaused() && !sameAsAudioService)) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playlistLoadPending = false;
        } else if (playlistLoadPending) {
          boolean sameAsAudioService;
          sameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() ||
              (audioService.isPaused() && !sameAsAudioService)) {
            playTrackAt(0);
          }
          playlistLoadPending = false;
        }
      }
    }
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public void onPlaylistItemClick(int position) {
    if (position < 0) return;
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The menu group encodes the action and the item id encodes the track position, which
   * onContextItemSelected reads back. Ringtone needs telephony in addition to its switch, and the
   * track-info entry is added only when the row holds an item.
   */
  @Override
  public void onCreatePlaylistItemMenu(
      ContextMenu menu, int position) {
    AudioItem item = null;
    if (null != playlist && playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
      if (null != item) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches on the group, with the item id used as the track index; an id of -1 and any unknown
   * group go to the superclass. The sound entries start with the write-settings check and then the
   * storage permission, as described at requestWriteSettingsThenSet.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    boolean handled = true;
    int id = item.getItemId();
    int groupId = item.getGroupId();
    if (-1 == id) {
      handled = super.onContextItemSelected(item);
      return handled;
    }
    switch (groupId) {
      case 1: // Set as ringtone
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(REQUEST_PERMISSION_RINGTONE, id);
          } else {
            requestWriteSettingsThenSet(REQUEST_PERMISSION_RINGTONE, id);
          }
        }
        break;
      case 2: // Set as notification sound
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(REQUEST_PERMISSION_NOTIFICATION_SOUND, id);
          } else {
            requestWriteSettingsThenSet(REQUEST_PERMISSION_NOTIFICATION_SOUND, id);
          }
        }
        break;
      case 3: // Set as alarm sound
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(REQUEST_PERMISSION_ALARM_SOUND, id);
          } else {
            requestWriteSettingsThenSet(REQUEST_PERMISSION_ALARM_SOUND, id);
          }
        }
        break;
      case 4: // Share this
        if (shareEnabled) {
          intent = null;
          if (null != playlist) {
            AudioItem shareItem = playlist.getItem(id);
            if (null != shareItem) {
              // buildNowPlayingText always wraps the text in the listening-to format; the title
              // fallback is used only if that result is empty.
              String shareText = buildNowPlayingText(shareItem);
              if (0 == shareText.length()) {
                shareText = getString(R.string.listening_to,
                    ActivityTitles.getTitle(this, activityIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (null != intent) {
            startActivity(intent);
          }
        }
        break;
      case 6: // Show track info
        if (null != playlist) {
          AudioItem showInfoItem = playlist.getItem(id);
          if (null != showInfoItem) {
            // Setting the pending item before showDialog matters, because onPrepareDialog reads it
            // to start the lookup.
            pendingTrackItem = showInfoItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case 11: // Play + download
        if (null != playlist) {
          AudioItem playItem = playlist.getItem(id);
          if (null != playItem) {
            // Live streams and items not marked cacheable are never downloaded.
            boolean ok = playItem.isCacheable() && !playItem.trackType.isLiveStream();
            if (ok) {
              // The play intent is wrapped in a PendingIntent with a fresh request code so it does
              // not collide with other pending intents; it carries the playlist id, the manager's
              // action prefix, the optional title and a second pending intent that reloads the
              // playlist file. The cache service fires it once the download allows playback,
              // either directly when bound or through a DOWNLOAD intent with AUTOPLAY when not.
              int requestCode = IdGenerator.nextId();
              String title = playItem.title;
              intent = new Intent(
                  "com.prirovio.muhammadalarifistories.audio.action.PLAY", null,
                  this, AudioService.class);
              intent.putExtra("com.prirovio.muhammadalarifistories.extra.TRACK_INDEX", id);
              intent.putExtra("com.prirovio.muhammadalarifistories.extra.PLAYER_TYPE", 0);
              intent.putExtra("com.prirovio.muhammadalarifistories.extra.PLAYLIST_ID", playlist.id);
              intent.putExtra("com.prirovio.muhammadalarifistories.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio303384_PlaylistManager.getActionPrefix());
              if (null != title && !title.isEmpty()) {
                intent.putExtra("com.prirovio.muhammadalarifistories.extra.TITLE", title);
              }
              Intent loadIntent = Audio303384_PlaylistManager.createLoadIntent(
                  this, "Audio303384_playlist.json");
              intent.putExtra("com.prirovio.muhammadalarifistories.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(
                  this, requestCode, intent, 0);
              if (null != pendingIntent) {
                if (null != audioCacheService) {
                  audioCacheService.startDownload(playItem.uri,
                      false, true, pendingIntent);
                } else {
                  intent = new Intent(
                      "com.prirovio.muhammadalarifistories.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI",
                      playItem.uri);
                  intent.putExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY", true);
                  intent.putExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY_INTENT",
                      pendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      case 12: // Download
        if (null != playlist) {
          AudioItem audioItem = playlist.getItem(id);
          if (null != audioItem) {
            boolean ok = audioItem.isCacheable() && !audioItem.trackType.isLiveStream();
            if (ok) {
              if (null != audioCacheService) {
                audioCacheService.downloadAudio(audioItem.uri);
              } else {
                intent = new Intent(
                    "com.prirovio.muhammadalarifistories.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra("com.prirovio.muhammadalarifistories.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;
      case 13: // Cancel download
        if (null != playlist && null != audioCacheService) {
          AudioItem audioItem = playlist.getItem(id);
          if (null != audioItem) {
            AudioCacheService service = audioCacheService;
            String uri = audioItem.uri;
            if (null != service.cache && null != uri && 0 < uri.length()) {
              CacheItem.CacheState cacheState = service.cache.getState(uri);
              // Cancelling is sent only for queued or downloading items, together with the uri,
              // the current time and the cache file name.
              if (CacheItem.CacheState.QUEUED == cacheState ||
                  CacheItem.CacheState.DOWNLOADING == cacheState) {
                intent = new Intent(
                    "com.prirovio.muhammadalarifistories.FileDownloader.action.CANCEL", null,
                    service.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI", uri);
                intent.putExtra("com.prirovio.muhammadalarifistories.extra.TIMESTAMP",
                    System.currentTimeMillis());
                intent.putExtra("com.prirovio.muhammadalarifistories.extra.AUDIO_CACHE_FILENAME",
                    service.currentFilename);
                service.startService(intent);
              }
            }
          }
        }
        break;
      case 14:
      case 15:
        playTrackAt(id);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        if ((null != audioService) && (null != playlist)) {
          // Pause and stop act only when the row is the current track of the list the service is
          // playing.
          boolean proceed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
          if (proceed) {
            audioService.pendingSeekPosition = 0;
            audioService.setResumePlayback(false);
            intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17: // stop
        if ((null != audioService) && (null != playlist)) {
          boolean proceed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
          if (proceed) {
            audioService.pendingSeekPosition = 0;
            audioService.setResumePlayback(false);
            intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 18:
        if ((null != audioService) && (null != playlist)) {
          // For the current track the player seeks to 0 and the cache's stored position is reset;
          // for any other row only the stored position is reset, and only when the cache service
          // is bound. The list is redrawn whenever something was reset.
          boolean alsoPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
          boolean positionReset = false;
          if (alsoPlaying) {
            audioService.pendingSeekPosition = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);
            if (null != audioCacheService) {
              audioCacheService.setPlaybackPosition(playlist.getItemUri(id), 0);
            }
            positionReset = true;
          } else if (null != audioCacheService) {
            audioCacheService.setPlaybackPosition(playlist.getItemUri(id), 0);
            positionReset = true;
          }
          if (positionReset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: // Delete download
        if (null != playlist) {
          AudioItem audioItem = playlist.getItem(id);
          if (null != audioItem) {
            if (null != audioCacheService) {
              audioCacheService.deleteDownload(audioItem.uri);
            } else {
              intent = new Intent(
                  "com.prirovio.muhammadalarifistories.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.prirovio.muhammadalarifistories.extra.FROM_URI",
                  audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Builds "title (album, artist, year)" with only the parts that are present, appends the uri for
   * remote items, and wraps the result in the listening-to string. For example, title "T", album
   * "A", no artist and year "Y" give "T (A, Y)". An item without a title uses its uri, and a null
   * item yields the format around an empty string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (null != item) {
      if ((null != item.title) && (0 < item.title.length())) {
        boolean hasArtist;
        boolean hasYear;
        boolean hasAlbum;
        String dynamicInfo;
        String year;
        String album;
        String artist;
        dynamicInfo = item.title;
        album = item.album;
        artist = item.artist;
        year = item.year;
        hasAlbum = (null != album) && (0 < album.length());
        hasArtist = (null != artist) && (0 < artist.length());
        hasYear = (null != year) && (0 < year.length());
        if (hasAlbum || hasArtist || hasYear) {
          dynamicInfo += " (";
          if (hasAlbum) {
            dynamicInfo += album;
            if (hasArtist) {
              dynamicInfo += ", " + artist;
              if (hasYear) {
                dynamicInfo += ", " + year;
              }
            } else if (hasYear) {
              dynamicInfo += ", " + year;
            }
          } else if (hasArtist) {
            dynamicInfo += artist;
            if (hasYear) {
              dynamicInfo += ", " + year;
            }
          } else if (hasYear) {
            dynamicInfo += year;
          }
          dynamicInfo += ")";
        }
        if (item.isRemote()) {
          if (0 < dynamicInfo.length()) {
            dynamicInfo += " ";
          }
          dynamicInfo += item.uri;
        }
        text = dynamicInfo;
      } else {
        if ((null != item.uri) && (0 < item.uri.length())) {
          text = item.uri;
        }
      }
    }
    text = getString(R.string.listening_to, text);
    return text;
  }

  /**
   * Share is shown as an always-visible action with its icon, and refresh is kept only while
   * needRefreshAction is set. A spinner requested before the menu existed starts now that the
   * refresh item is available.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (null != item) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the sub-menu entries that match the current shuffle and repeat modes; repeat starts
   * from the off entry and changes only for ONE_TRACK or ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (null != shuffleItem) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (null != subMenu) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (null != checkedItem) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (null != repeatItem) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (null != subMenu) {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (null != checkedItem) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * On a grant the sound is set for the stored track index; in every case, granted or not, the
   * pending pair is cleared afterwards.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSION_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_PERMISSION_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_PERMISSION_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionExtra = -1;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The scroll row is saved before expanding so the list returns to it once the refreshed
      // playlist arrives.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      // Prefers the service's now-playing text and, for a remote item, its uri; without a prepared
      // player it describes the playlist's current item; if the text is still empty it falls back
      // to the listening-to line with this screen's title.
      case R.id.share:
        {
          String shareText = "";
          if ((null != audioService) && audioService.isPrepared()) {
            String nowPlayingText = audioService.getNowPlayingText();
            if ((null != nowPlayingText) && (0 < nowPlayingText.length()) &&
                !nowPlayingText.equals(getString(R.string.no_track))) {
              shareText = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem playingItem;
            playingItem = audioService.getCurrentItem();
            if ((null != playingItem) && playingItem.isRemote()) {
              if (0 < shareText.length()) {
                shareText += " ";
              }
              shareText += playingItem.uri;
            }
          } else if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
            shareText = buildNowPlayingText(playlist.getCurrentItem());
          }
          if (0 == shareText.length()) {
            shareText = getString(R.string.listening_to,
                ActivityTitles.getTitle(this, activityIndex));
          }
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(intent);
          handled = true;
        }
        break;
      // The shuffle entries leave handled false, so the superclass also sees them after the mode
      // is set.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (null != audioService) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Requests an asynchronous load of the playlist file, and the manager answers with
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A max age of 0 is used in onCreate while track info is
   * pending.
   */
  private void loadPlaylist(long initialLoadMaxAgeMillis) {
    Intent intent = new Intent("com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.action.LOAD",
        null, this, Audio303384_PlaylistManager.class);
    intent.putExtra("com.prirovio.muhammadalarifistories.PlaylistManager.extra.FILENAME", "Audio303384_playlist.json");
    intent.putExtra("com.prirovio.muhammadalarifistories.PlaylistManager.extra.MAX_AGE_MILLISECS", initialLoadMaxAgeMillis);
    startService(intent);
  }

  /**
   * Reads the row saved by saveScrollPosition from this activity's own preferences file,
   * defaulting to row 0.
   */
  private void restoreScrollPosition() {
    int listIndex;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (null != prefs) {
      listIndex = prefs.getInt("listIndex", 0);
      if (null != layoutManager) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * NO_POSITION, for example an empty or not yet laid out list, is saved as row 0; the player
   * state name and current track are stored alongside when a playlist exists.
   */
  private void saveScrollPosition() {
    if (null != layoutManager) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
          listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (null != prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
          editor.putInt("listIndex", listIndex);
          if (null != playlist) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records for every track with the files actually on disk and
   * with the live player state, off the main thread. It reads everything through its activity
   * field, which must be assigned before execute, and returns a Boolean that makes onPostExecute
   * redraw the list when any record changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio303384 activity;

    @Override
    protected Object doInBackground(Object[] objects) {
      boolean changed = false;
      boolean storageMounted = true;
      Playlist playlist = activity.playlist;
      if (null != playlist && null != activity.audioCacheService) {
        String externalStorageState = Environment.getExternalStorageState();
        // A read-only mount still counts, since cached files only need to be readable.
        storageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
        boolean networkAvailable = ConnectivityUtils.isNetworkAvailable();
        if (null != activity.audioService) {
          boolean isCurrentPlaylistPlaying =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isCurrentPlaylistPlaying) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // When another list is playing, an empty item stands in so no row matches as the
            // current one.
            currentItem = AudioItem.empty();
          }
          int count = activity.playlist.getCount();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (null != playlistItem) {
              String playlistItemUrl = playlistItem.uri;
              boolean sameItem = false;
              if ((null != currentItem) && (null != playlistItem.uri) &&
                  (null != currentItem.uri)) {
                // Uris are normalized and compared ignoring case, so small spelling differences in
                // the same address still count as the same track.
                sameItem = AudioItem.normalizeUri(playlistItem.uri)
                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
              }
              if (activity.audioCacheService.hasItem(playlistItemUrl)) {
                CacheItem cacheItem =
                    activity.audioCacheService.getItem(playlistItemUrl);
                // A record marked cached whose file name is empty or whose file is gone, or whose
                // storage is unmounted, is marked not cached.
                if (cacheItem.cached) {
                  if (!storageMounted || (null == activity.audioCacheService) ||
                      (null == cacheItem.filename) || (cacheItem.filename.length() <= 0) ||
                      !(new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists())) {
                    activity.audioCacheService.setCached(playlistItemUrl, false);
                    changed = true;
                  }
                } else {
                  // A finished download not yet flagged as cached becomes cached when its file
                  // exists, and is reset to NONE otherwise.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (!storageMounted || (null == activity.audioCacheService) ||
                        (cacheItem.filename == null) || (0 >= cacheItem.filename.length()) ||
                        !(new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists())) {
                      activity.audioCacheService.setStatus(playlistItemUrl,
                          CacheItem.CacheState.NONE);
                    } else {
                      activity.audioCacheService.setCached(playlistItemUrl, true);
                    }
                    changed = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are restarted only when the network is available, and only if
                // cacheable and not live; PLAYING or STREAMING records for tracks that are not
                // really playing are set to STOPPED.
                if (networkAvailable &&
                    (state == CacheItem.CacheState.QUEUED)) {
                  if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                    activity.audioCacheService.downloadAudio(playlistItem.uri);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) ||
                    (state == CacheItem.CacheState.STREAMING)) &&
                    (!isCurrentPlaylistPlaying || !sameItem)) {
                  activity.audioCacheService.setStatus(playlistItemUrl, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record follows the player: streaming, playing from a file, or
              // paused. Any other player state leaves the record unchanged.
              if (isCurrentPlaylistPlaying && sameItem) {
                CacheItem.CacheState state;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  state = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }
                activity.audioCacheService.setStatus(playlistItemUrl, state);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the file checks run, since no track can be current.
          int count = activity.playlist.getCount();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (null != playlistItem) {
              String playlistItemUrl = playlistItem.uri;
              if (activity.audioCacheService.hasItem(playlistItemUrl)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemUrl);
                if (cacheItem.cached) {
                  if (!storageMounted || (null == activity.audioCacheService) ||
                      (null == cacheItem.filename) || (cacheItem.filename.length() <= 0) ||
                      !(new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists())) {
                    activity.audioCacheService.setCached(playlistItemUrl, false);
                    changed = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (!storageMounted || (null == activity.audioCacheService) ||
                        (null == cacheItem.filename) || (cacheItem.filename.length() <= 0) ||
                        !(new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists())) {
                      activity.audioCacheService.setStatus(playlistItemUrl,
                          CacheItem.CacheState.NONE);
                    } else {
                      activity.audioCacheService.setCached(playlistItemUrl, true);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected void onPostExecute(Object result) {
      // Runs on the main thread, so the adapter may be told to redraw here.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed) {
        if (null != activity.recyclerView) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  } // CacheSyncTask

  /**
   * If the menu has not been created yet, the request is remembered in refreshSpinning and
   * onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshSpinner() {
    if (null != refreshMenuItem) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Removing the action view brings back the normal refresh icon, and the remembered request is
   * cleared as well.
   */
  private void stopRefreshSpinner() {
    if (null != refreshMenuItem) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshSpinning = false;
  }
} // Audio303384
