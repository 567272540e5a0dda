/*
 * Checks how the screen, the playlist manager service and AudioService share one loaded playlist:
 * first start, reloads of the saved JSON file, cursor moves, shuffle, refresh, recreation, and the
 * manager's own jobs and errors. A receiver on the app's LocalBroadcastManager collects every
 * manager broadcast into heard in order. That lets tests assert the sequence of broadcasts and,
 * through last, that the status sent matches the status the manager stored. Screens are built by
 * open and kept in screens so closeScreens can destroy all of them. Manager intents are built by
 * manager and delivered through Host.start, or by hand on one instance for cancellation.
 */
package com.prirovio.muhammadalarifistories;

import static com.prirovio.muhammadalarifistories.Audio303384_PlaylistManager.getLoadedPlaylist;
import static com.prirovio.muhammadalarifistories.Audio303384_PlaylistManager.readStatus;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Issue 4: the playlist, its adapter and the playlist manager, as the screen joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Prefix of the manager's action, broadcast and preference names; without its trailing dot it is
   * the manager's preferences file name.
   */
  private static final String M = "com.prirovio.muhammadalarifistories.Audio303384.PlaylistManager.";
  /**
   * Prefix of the manager's intent extras.
   */
  private static final String X = "com.prirovio.muhammadalarifistories.PlaylistManager.extra.";
  private static final long HOUR = 60 * 60 * 1000L;
  /**
   * Every screen opened in the current test, so closeScreens can destroy all of them, including
   * those from earlier phases.
   */
  private final List<ActivityController<Audio303384>> screens = new ArrayList<>();
  /**
   * Broadcasts in arrival order; tests clear it to look at one phase on its own.
   */
  private final List<Intent> heard = new ArrayList<>();
  private final BroadcastReceiver listener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      heard.add(intent);
    }
  };

  @Before
  public void reset() {
    Host.reset();
    // Collects ERROR and the four PLAYLIST_ broadcasts under the manager's prefix.
    IntentFilter filter = new IntentFilter(M + "broadcast.ERROR");
    for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
      filter.addAction(M + "broadcast.PLAYLIST_" + name);
    }
    // The manager's broadcasts may carry CATEGORY_DEFAULT, and a filter missing any category of an
    // intent rejects that intent.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered only after Host.reset, which drops the broadcast manager instance; registering
    // earlier would listen on an instance nobody sends to.
    LocalBroadcastManager.getInstance(Host.app()).registerReceiver(listener, filter);
  }

  @After
  public void close() {
    closeScreens();
    LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(listener);
  }

  /** Job 1: expand and save on the first start, load a fresh file, expand a stale one again. */
  @Test
  public void firstStartExpandsAndSavesLaterOneLoadsFreshFileOrExpandsStale() throws Exception {
    // With no saved file the manager reports NOT_LOADED, builds the list from resources, then
    // saves it.
    Host.bindAudioService();
    Audio303384 screen = open(true);
    assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
    assertEquals(asList("Story 1", "Story 2", "Story 3"), rows(screen));
    closeScreens();
    // Later starts (a new process, so a new service) with the file saved 0 h, 25 h and -1 h ago.
    for (long age : new long[] {0, 25 * HOUR, -HOUR}) {
      JSONObject json = new JSONObject(read("Audio303384_playlist.json"));
      json.put("timestamp", json.getLong("timestamp") - age).put("currentIndex", 2)
          .put("shuffleOrder", new JSONArray("[2,0,1]"));
      json.getJSONArray("items").getJSONObject(0).put("title", "Saved story");
      write("Audio303384_playlist.json", json.toString());
      Host.services.clear();
      Host.bindAudioService();
      heard.clear();
      screen = open(true);
      boolean fresh = 0 == age;
      assertEquals(fresh ? "PLAYLIST_LOADED" : "PLAYLIST_NOT_LOADED", heard().get(0));
      assertEquals(fresh ? null : "STALE", heard.get(0).getStringExtra(X + "STATUS"));
      assertEquals(fresh ? "Saved story" : "Story 1", rows(screen).get(0));
      assertEquals(fresh ? 2 : 0, getLoadedPlaylist().getCurrentIndex());
      assertEquals(fresh ? asList(2, 0, 1) : asList(0, 1, 2), getLoadedPlaylist().shuffleOrder);
      closeScreens();
    }
  }

  /** Job 4: with the service on another playlist, prev and next move the screen's own cursor. */
  @Test
  public void prevAndNextMoveLocalCursorWhileServiceHoldsAnotherPlaylist() {
    // The service holds a one-track playlist with another id, so the screen must keep its prev and
    // next to itself.
    Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("other", "Other");
    other.addTracks(new String[] {"a.mp3"}, null, null, null);
    AudioService service = Host.bindAudioService();
    service.setPlaylist(other.build());
    Audio303384 screen = open(false);
    // Before Host.run nothing is loaded yet, so next only toasts.
    screen.findViewById(R.id.next).performClick();
    assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    Host.run();
    // Counts adapter redraws: one next and two prevs should give three.
    final int[] redraws = {0};
    ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(
        new RecyclerView.AdapterDataObserver() {
          @Override
          public void onChanged() {
            redraws[0]++;
          }
        });
    // From 0, next gives 1; the two prevs then give 0 and wrap to 2.
    assertEquals(1, next(screen));
    screen.findViewById(R.id.prev).performClick();
    screen.findViewById(R.id.prev).performClick();
    assertEquals(2, getLoadedPlaylist().getCurrentIndex());
    assertEquals(3, redraws[0]);
    // No intent was started for any service, and the service keeps its own playlist.
    assertNull(shadowOf(Host.app()).getNextStartedService());
    assertEquals("other", service.getPlaylist().id);
  }

  /** Job 6: the shuffle button toggles, tells and saves the mode; next follows the shuffle order. */
  @Test
  public void shuffleButtonTogglesAndSavesAndNextFollowsShuffleOrder() {
    AudioService service = Host.bindAudioService();
    Audio303384 screen = open(true);
    Playlist playlist = service.getPlaylist();
    // On a normal start the manager's loaded playlist and the service's playlist are the same
    // object.
    assertSame(getLoadedPlaylist(), playlist);
    screen.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", shuffleSetting());
    // Shuffle makes some order of 0, 1 and 2; it is replaced next with a known one.
    assertEquals(new HashSet<>(asList(0, 1, 2)), new HashSet<>(playlist.shuffleOrder));
    playlist.shuffleOrder = new ArrayList<>(asList(0, 2, 1));
    // From index 0 with order 0,2,1, next goes to 2 and then to 1; with shuffle off, next from 1
    // is 2.
    assertEquals(2, next(screen));
    assertEquals(1, next(screen));
    screen.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    assertEquals("SEQUENTIAL", shuffleSetting());
    assertEquals(2, next(screen));
  }

  /** Job 10: Refresh expands again with the spinner in the action bar until EXPANDED or an error. */
  @Test
  public void refreshExpandsAgainWithSpinnerUntilExpandedOrError() {
    Host.bindAudioService();
    Audio303384 screen = open(true);
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    // The refresh item carries a spinner as its action view only while an expansion runs.
    assertNull(refresh.getActionView());
    assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
    assertNotNull(refresh.getActionView());
    heard.clear();
    Host.run();
    assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
    assertNull(refresh.getActionView());
    shadowOf(screen).clickMenuItem(R.id.refresh);
    // Removing the loaded playlist before the queued expand runs makes it fail, and that failure
    // must clear the spinner too.
    Audio303384_PlaylistManager.setLoadedPlaylist(null);
    Host.run();
    assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(Host.app()));
    assertNull(refresh.getActionView());
  }

  /** Job 15: after recreation the title, the refresh flags and the track-info dialog come back. */
  @Test
  public void recreateBringsBackTitleFlagsAndTrackInfoDialog() {
    // AsyncTasks run at once on the calling thread, so the track-info dialog has its data after
    // one idle.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Host.bindAudioService();
    Audio303384 screen = open(true);
    // A hand-built context item goes to the screen's handler; the dialog it opens must show Story
    // 2.
    RoboMenuItem trackInfo = new RoboMenuItem(1);
    trackInfo.setGroupId(6);
    screen.onContextItemSelected(trackInfo);
    Host.idle();
    assertEquals("Story 2", shownTrackTitle());
    shadowOf(screen).clickMenuItem(R.id.refresh);
    // The manager starts expanding on its own thread at once: recreate while it is at work.
    Host.app().getSharedPreferences(M.substring(0, M.length() - 1), 0).edit()
        .putString("STATUS", "EXPANDING").commit();
    // recreate keeps the same controller, so the one in screens still gets destroyed later.
    screen = screens.get(0).recreate().get();
    assertEquals("Stories", screen.getActionBar().getTitle());
    // Robolectric's showDialog keeps no managed dialogs to restore: reopen it as Android would.
    assertTrue(screen.showingTrackInfo);
    // Reopening must build the dialog from the restored state, so it should still show Story 2.
    screen.showDialog(2);
    assertEquals("Story 2", shownTrackTitle());
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    // The spinner is back after recreation and clears once the queued expansion finishes.
    assertNotNull(refresh.getActionView());
    Host.run();
    assertNull(refresh.getActionView());
  }

  /** Job 16: LOAD (NOT_FOUND, FRESH, STALE, ERROR_LOADING), EXPAND and save, SAVE, CANCEL. */
  @Test
  public void managerLoadsExpandsSavesAndCancels() throws Exception {
    // The maximum age is 24 hours, so moving the file back 25 hours makes it stale.
    Intent load = manager("LOAD", "list.json").putExtra(X + "MAX_AGE_MILLISECS", 24 * HOUR);
    Host.start(load);
    last("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
    // The seed carries SHUFFLE and ALL_TRACKS; expanding must keep these modes and its id and give
    // the result to the service.
    builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    Playlist seed = builder.build();
    Audio303384_PlaylistManager.setLoadedPlaylist(seed);
    AudioService service = Host.bindAudioService();
    service.setPlaylist(seed);
    Intent expand = manager("EXPAND", "list.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
        .putExtra(X + "FILES_RES_ID", R.array.Audio303384_track_files)
        .putExtra(X + "TITLES_RES_ID", R.array.Audio303384_track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio303384_track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio303384_track_types);
    Host.start(expand);
    // EXPAND with SAVE_AFTER_EXPANDING sends EXPANDED and then SAVED, so EXPANDED is second to
    // last.
    assertEquals("PLAYLIST_EXPANDED", heard().get(heard.size() - 2));
    assertEquals(seed.id, heard.get(heard.size() - 2).getStringExtra(X + "PLAYLIST_ID"));
    last("PLAYLIST_SAVED", PlaylistStatus.SAVED);
    Playlist expanded = getLoadedPlaylist();
    assertEquals(3, expanded.getCount());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
    assertSame(expanded, service.getPlaylist());
    Host.start(load);
    assertEquals(seed.id, last("PLAYLIST_LOADED", PlaylistStatus.FRESH)
        .getStringExtra(X + "PLAYLIST_ID"));
    assertEquals(expanded.items, getLoadedPlaylist().items);
    JSONObject json = new JSONObject(read("list.json"));
    write("list.json", json.put("timestamp", json.getLong("timestamp") - 25 * HOUR).toString());
    Host.start(load);
    last("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    // A lone brace is not valid JSON, so loading reports ERROR_LOADING.
    write("list.json", "{");
    Host.start(load);
    last("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    Host.start(manager("SAVE", "list.json"));
    assertEquals("list.json", last("PLAYLIST_SAVED", PlaylistStatus.SAVED)
        .getStringExtra(X + "FILENAME"));
    // Host.start makes a new instance for each intent, which would never see a cancel. Here CANCEL
    // goes through onStartCommand on one instance, and the jobs handled next on that instance
    // report as cancelled.
    Audio303384_PlaylistManager cancelled = Robolectric
        .buildIntentService(Audio303384_PlaylistManager.class).create().get();
    cancelled.onStartCommand(manager("CANCEL", null), 0, 1);
    cancelled.onHandleIntent(load);
    // Local broadcasts reach receivers through the main looper, so idling is needed before last
    // reads heard.
    Host.idle();
    last("ERROR", PlaylistStatus.CANCELLED_LOADING);
    cancelled.onHandleIntent(expand);
    Host.idle();
    last("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
  }

  /** Job 16's error paths: no file name to load or save, no playlist to expand or save. */
  @Test
  public void managerReportsErrorsForNoFileNameAndNoPlaylist() {
    // Each failure is an ERROR broadcast with the matching stored status.
    Host.start(manager("LOAD", null));
    last("ERROR", PlaylistStatus.ERROR_LOADING);
    Host.start(manager("EXPAND", "list.json"));
    last("ERROR", PlaylistStatus.ERROR_EXPANDING);
    Host.start(manager("SAVE", "list.json"));
    last("ERROR", PlaylistStatus.ERROR_SAVING);
    Audio303384_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("id", "n").build());
    // An empty file name fails to save just as a missing one fails to load.
    Host.start(manager("SAVE", ""));
    last("ERROR", PlaylistStatus.ERROR_SAVING);
  }

  /**
   * With run false, the intents the screen started stay undelivered, so a test can act before the
   * manager's jobs run.
   */
  private Audio303384 open(boolean run) {
    screens.add(Robolectric.buildActivity(Audio303384.class).setup());
    if (run) {
      Host.run();
    }
    return screens.get(screens.size() - 1).get();
  }

  private void closeScreens() {
    for (ActivityController<Audio303384> screen : screens) {
      screen.pause().stop().destroy();
    }
    screens.clear();
    // Delivers what the destroyed screens sent on their way out, so it cannot spill into the next
    // phase.
    Host.run();
  }

  private static List<String> rows(Audio303384 screen) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    // The explicit size makes all three rows exist as children to read.
    list.layout(0, 0, 1080, 1920);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
    return titles;
  }

  /** Taps next, lets the service act on it, and gives the playlist's current index. */
  private static int next(Audio303384 screen) {
    screen.findViewById(R.id.next).performClick();
    Host.run();
    return getLoadedPlaylist().getCurrentIndex();
  }

  private static String shownTrackTitle() {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText()
        .toString();
  }

  /**
   * The shuffle setting the screen saves, stored as the enum's name.
   */
  private static String shuffleSetting() {
    return Host.app().getSharedPreferences("com.prirovio.muhammadalarifistories.AudioActivity", 0)
        .getString("PLAYLIST_MODE", null);
  }

  /**
   * Files live in the app's files directory, where the manager keeps its JSON.
   */
  private static String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(Host.app().getFilesDir(), name).toPath()), UTF_8);
  }

  private static void write(String name, String text) throws Exception {
    Files.write(new File(Host.app().getFilesDir(), name).toPath(), text.getBytes(UTF_8));
  }

  private static Intent manager(String action, String filename) {
    Intent intent = new Intent(M + "action." + action, null, Host.app(),
        Audio303384_PlaylistManager.class);
    // With no file name the extra is left out entirely, which is how tests reach the manager's
    // no-file-name path.
    return null == filename ? intent : intent.putExtra(X + "FILENAME", filename);
  }

  private List<String> heard() {
    List<String> names = new ArrayList<>();
    for (Intent intent : heard) {
      // Removes the broadcast prefix, leaving names such as PLAYLIST_SAVED or ERROR.
      names.add(intent.getAction().substring((M + "broadcast.").length()));
    }
    return names;
  }

  /** The last broadcast is the one named, and the status it may carry is the one kept. */
  private Intent last(String broadcast, PlaylistStatus status) {
    Intent intent = heard.get(heard.size() - 1);
    assertEquals(M + "broadcast." + broadcast, intent.getAction());
    assertEquals(status, readStatus(Host.app()));
    // The status extra may be absent; when present it must equal the stored status.
    String sent = intent.getStringExtra(X + "STATUS");
    assertTrue(null == sent || status.name().equals(sent));
    return intent;
  }
}
