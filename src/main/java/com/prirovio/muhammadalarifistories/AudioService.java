package com.prirovio.muhammadalarifistories;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that the screen hands it with a MediaPlayer, and reports its state, the
 * now-playing text, seeks and errors by local broadcast.
 */
public class AudioService extends Service {

  public enum PlayerState {
    Preparing, Stopped, Playing, Paused
  }

  /**
   * The service that is running, if any. Written on the main thread in onCreate and onDestroy,
   * read by the manager's worker thread.
   */
  private static volatile AudioService runningInstance;

  /**
   * Where the next prepared track starts, in milliseconds. Applied once, then reset to 0.
   */
  public int pendingSeekPosition;

  private Playlist playlist;
  private MediaPlayer player;
  private boolean prepared;
  private PlayerState playerState = PlayerState.Stopped;
  /**
   * The item handed to the player; null while stopped.
   */
  private AudioItem playingItem;
  private boolean resumePlayback;
  private LocalBroadcastManager broadcastManager;

  private final MediaPlayer.OnPreparedListener preparedListener =
      new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
          if (mediaPlayer != player) {
            return;
          }
          prepared = true;
          if (pendingSeekPosition > 0) {
            mediaPlayer.seekTo(pendingSeekPosition);
          }
          pendingSeekPosition = 0;
          // A pause that came while preparing is kept: the track stays paused at its start.
          if (PlayerState.Paused != playerState) {
            mediaPlayer.start();
            setPlayerState(PlayerState.Playing);
          }
        }
      };

  private final MediaPlayer.OnCompletionListener completionListener =
      new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          if (mediaPlayer != player) {
            return;
          }
          pendingSeekPosition = 0;
          if (null != playlist && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrentTrack();
          } else {
            stopPlayback();
          }
        }
      };

  private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
      if (mediaPlayer == player) {
        failPlayback(getString(R.string.error_playing_track));
      }
      // Handled, so no completion follows.
      return true;
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    runningInstance = this;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * With the last client gone, a service that has nothing to play or resume stops itself.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    if (isStopped()) {
      stopSelf();
    }
    return false;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = null != intent ? intent.getAction() : null;
    if ("com.prirovio.muhammadalarifistories.audio.action.PLAY".equals(action)) {
      handlePlay(intent);
    } else if ("com.prirovio.muhammadalarifistories.audio.action.PAUSE".equals(action)) {
      pause();
    } else if ("com.prirovio.muhammadalarifistories.audio.action.STOP".equals(action)) {
      stopPlayback();
    } else if ("com.prirovio.muhammadalarifistories.audio.action.PREVIOUS".equals(action)) {
      move(false);
    } else if ("com.prirovio.muhammadalarifistories.audio.action.NEXT".equals(action)) {
      move(true);
    }
    // audio.action.START only binds; started with it, there is nothing to do.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    if (this == runningInstance) {
      runningInstance = null;
    }
    releasePlayer();
    playingItem = null;
    if (PlayerState.Stopped != playerState) {
      setPlayerState(PlayerState.Stopped);
    }
    super.onDestroy();
  }

  public String getPlayAction() {
    return "com.prirovio.muhammadalarifistories.audio.action.PLAY";
  }

  public String getPauseAction() {
    return "com.prirovio.muhammadalarifistories.audio.action.PAUSE";
  }

  public String getStopAction() {
    return "com.prirovio.muhammadalarifistories.audio.action.STOP";
  }

  public String getPreviousAction() {
    return "com.prirovio.muhammadalarifistories.audio.action.PREVIOUS";
  }

  public String getNextAction() {
    return "com.prirovio.muhammadalarifistories.audio.action.NEXT";
  }

  /**
   * A PLAY naming a playlist id is ignored unless this service holds that playlist. With a track
   * index it plays that track, except that the paused track named again is resumed. Without one it
   * resumes a paused track or plays the current one, from pendingSeekPosition only after
   * setResumePlayback(true).
   */
  private void handlePlay(Intent intent) {
    if (intent.hasExtra("com.prirovio.muhammadalarifistories.extra.PLAYLIST_ID")) {
      String playlistId = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.PLAYLIST_ID");
      if (null == playlist || null == playlistId || !playlistId.equals(playlist.id)) {
        return;
      }
    }
    if (intent.hasExtra("com.prirovio.muhammadalarifistories.extra.TRACK_INDEX")) {
      int index = intent.getIntExtra("com.prirovio.muhammadalarifistories.extra.TRACK_INDEX", -1);
      if (null == playlist || !playlist.isValidIndex(index)) {
        return;
      }
      if (isPaused() && index == playlist.getCurrentIndex() &&
          AudioItem.areSame(playingItem, playlist.getItem(index))) {
        resume();
        return;
      }
      playlist.setCurrentIndex(index);
      playCurrentTrack();
    } else if (isPaused()) {
      resume();
    } else if (isStopped()) {
      if (!resumePlayback) {
        pendingSeekPosition = 0;
      }
      resumePlayback = false;
      playCurrentTrack();
    }
  }

  /**
   * Hands the playlist's current item to a new player and prepares it; onPrepared starts it.
   * Without a current item the service stops.
   */
  private void playCurrentTrack() {
    releasePlayer();
    AudioItem item = null != playlist ? playlist.getCurrentItem() : null;
    if (null == item) {
      stopPlayback();
      return;
    }
    boolean trackChanged = !AudioItem.areSame(playingItem, item);
    playingItem = item;
    player = new MediaPlayer();
    player.setOnPreparedListener(preparedListener);
    player.setOnCompletionListener(completionListener);
    player.setOnErrorListener(errorListener);
    setPlayerState(PlayerState.Preparing);
    if (trackChanged) {
      broadcastNowPlayingText();
      broadcastTrackChanged();
    }
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        String path = (null == folder || folder.isEmpty()) ? item.uri : folder + '/' + item.uri;
        AssetFileDescriptor descriptor = getAssets().openFd(path);
        try {
          player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
              descriptor.getLength());
        } finally {
          descriptor.close();
        }
      } else {
        player.setDataSource(item.uri);
      }
      player.prepareAsync();
    } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
      String message = e.getMessage();
      failPlayback((null != message && !message.isEmpty()) ? message :
          getString(R.string.error_playing_track));
    }
  }

  private void pause() {
    if (PlayerState.Playing == playerState) {
      player.pause();
      setPlayerState(PlayerState.Paused);
    } else if (PlayerState.Preparing == playerState) {
      setPlayerState(PlayerState.Paused);
    }
  }

  /**
   * A track paused before it was prepared goes back to Preparing and starts once prepared.
   */
  private void resume() {
    if (prepared) {
      player.start();
      setPlayerState(PlayerState.Playing);
    } else {
      setPlayerState(PlayerState.Preparing);
    }
  }

  /**
   * Moves the playlist a track back or on. A playing or paused service plays the new track; a
   * stopped one only moves, and repeats its state so the screen redraws the list.
   */
  private void move(boolean forward) {
    if (null == playlist) {
      return;
    }
    boolean moved = forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
    if (!moved) {
      return;
    }
    if (isStopped()) {
      broadcastTrackChanged();
      broadcastState();
    } else {
      pendingSeekPosition = 0;
      playCurrentTrack();
    }
  }

  private void stopPlayback() {
    releasePlayer();
    playingItem = null;
    pendingSeekPosition = 0;
    setPlayerState(PlayerState.Stopped);
  }

  /**
   * The state goes to Stopped before the error is sent, so the screen's stop handling does not
   * blank the error message it shows.
   */
  private void failPlayback(String message) {
    stopPlayback();
    Intent intent = new Intent("com.prirovio.muhammadalarifistories.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.ERROR_MESSAGE", message);
    broadcastManager.sendBroadcast(intent);
  }

  private void releasePlayer() {
    if (null != player) {
      player.release();
      player = null;
    }
    prepared = false;
  }

  /**
   * The playlist's playerState follows the service's, since the list draws it.
   */
  private void setPlayerState(PlayerState newState) {
    playerState = newState;
    if (null != playlist) {
      playlist.playerState = newState;
    }
    broadcastState();
  }

  private void broadcastState() {
    Intent intent = new Intent("com.prirovio.muhammadalarifistories.broadcast.STATE_CHANGED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.STATE", playerState.name());
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.PLAYER_TYPE", 0);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastNowPlayingText() {
    Intent intent = new Intent("com.prirovio.muhammadalarifistories.broadcast.NOW_PLAYING_TEXT_CHANGED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prirovio.muhammadalarifistories.extra.NOW_PLAYING_TEXT", getNowPlayingText());
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastTrackChanged() {
    Intent intent = new Intent("com.prirovio.muhammadalarifistories.broadcast.TRACK_CHANGED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Milliseconds into the prepared track, or -1 when nothing is prepared.
   */
  public int getCurrentPosition() {
    return (prepared && null != player) ? player.getCurrentPosition() : -1;
  }

  /**
   * Length of the prepared track in milliseconds, or -1 when nothing is prepared.
   */
  public int getDuration() {
    return (prepared && null != player) ? player.getDuration() : -1;
  }

  public boolean isPlaying() {
    return PlayerState.Playing == playerState;
  }

  public boolean isPaused() {
    return PlayerState.Paused == playerState;
  }

  public boolean isStopped() {
    return PlayerState.Stopped == playerState;
  }

  /**
   * True once the track is prepared and playing or paused.
   */
  public boolean isPrepared() {
    return prepared && (isPlaying() || isPaused());
  }

  public boolean isStreaming() {
    AudioItem item = getCurrentItem();
    return null != item && null != item.trackType && item.trackType.isLiveStream();
  }

  /**
   * The current item's title, "" when there is none.
   */
  public String getNowPlayingText() {
    AudioItem item = getCurrentItem();
    return (null != item && null != item.title) ? item.title : "";
  }

  /**
   * The item handed to the player; while stopped, the playlist's current item.
   */
  public AudioItem getCurrentItem() {
    if (null != playingItem) {
      return playingItem;
    }
    return null != playlist ? playlist.getCurrentItem() : null;
  }

  public void setPlaylist(Playlist newPlaylist) {
    playlist = newPlaylist;
    if (null != playlist) {
      playlist.playerState = playerState;
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public PlayerState getPlayerState() {
    return playerState;
  }

  /**
   * Seeks a prepared player and broadcasts the position; otherwise the position is kept for the
   * next prepared track.
   */
  public void seekTo(int position) {
    if (prepared && null != player) {
      player.seekTo(position);
      Intent intent = new Intent("com.prirovio.muhammadalarifistories.broadcast.POSITION_CHANGED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.prirovio.muhammadalarifistories.extra.SEEK_POSITION", position);
      broadcastManager.sendBroadcast(intent);
    } else {
      pendingSeekPosition = position;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return (null != playlist && null != playlist.repeatMode) ?
        playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return (null != playlist && null != playlist.shuffleMode) ?
        playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (null != playlist) {
      playlist.repeatMode = repeatMode;
    }
  }

  /**
   * When true, the next PLAY without a track index that starts the current track starts it at
   * pendingSeekPosition instead of at 0. Used once.
   */
  public void setResumePlayback(boolean resume) {
    resumePlayback = resume;
  }

  /**
   * Called by the playlist manager's worker thread after loading a playlist.
   */
  public static void onPlaylistLoaded(Playlist loaded) {
    offerPlaylist(loaded);
  }

  /**
   * Called by the playlist manager's worker thread after expanding a playlist.
   */
  public static void onPlaylistExpanded(Playlist expanded) {
    offerPlaylist(expanded);
  }

  /**
   * Hands the playlist to the running service on the main thread, where it is adopted only if it
   * is the service's playlist.
   */
  private static void offerPlaylist(final Playlist newPlaylist) {
    final AudioService service = runningInstance;
    if (null == service || null == newPlaylist) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (service == runningInstance) {
          service.adoptPlaylist(newPlaylist);
        }
      }
    });
  }

  /**
   * Takes a newer copy of the held playlist, keeping the current item: its uri is looked up in
   * the new items and that index made current. A copy with no items is not taken.
   */
  private void adoptPlaylist(Playlist newPlaylist) {
    if (null == playlist || playlist == newPlaylist || !playlist.isSameAs(newPlaylist) ||
        0 == newPlaylist.getCount()) {
      return;
    }
    AudioItem item = getCurrentItem();
    if (null != item && null != item.uri) {
      int count = newPlaylist.getCount();
      for (int i = 0; i < count; i++) {
        AudioItem candidate = newPlaylist.getItem(i);
        if (null != candidate && item.uri.equals(candidate.uri)) {
          newPlaylist.setCurrentIndex(i);
          break;
        }
      }
    }
    setPlaylist(newPlaylist);
  }
}
