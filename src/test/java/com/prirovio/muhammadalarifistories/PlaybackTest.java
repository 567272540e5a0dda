/*
 * Drives the audio screen through taps, menu clicks and clock moves, then checks both the bound
 * AudioService and the views the screen updates. Each test resets Host, binds a new service and
 * builds the screen. It then calls open, so the intents the screen started are delivered and the
 * recycler has rows to tap. tap and menu follow each action with Host.run, so every started intent
 * reaches its service before the assertions. Time passes only through advance, so track ends, seek
 * bar updates and scheduled player errors happen when a test moves the clock.
 */
package com.prirovio.muhammadalarifistories;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Playback through the screen, with AudioService bound as Android binds it and Robolectric's
 * media player as the device: every track lasts ten seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * The single AudioService that Host registered for bindService, so the screen and the assertions
   * see the same player and playlist.
   */
  private AudioService service;
  private ActivityController<Audio303384> controller;
  private Audio303384 screen;

  @Before
  public void bind() {
    // Reset has to come first: it empties Host's service map and drops the broadcast manager,
    // which would otherwise discard the service bound just below.
    Host.reset();
    service = Host.bindAudioService();
    // setup drives the screen to resumed, so the binder must already be registered for the
    // screen's bindService to find it.
    controller = Robolectric.buildActivity(Audio303384.class).setup();
    screen = controller.get();
  }

  /** The screen's receivers and the service's player would outlive the test otherwise. */
  @After
  public void close() {
    // The screen is torn down first and the service second, the reverse of the order they were set
    // up in.
    controller.pause().stop().destroy();
    service.onDestroy();
  }

  /** Runs the manager's load and expand, then lays the rows out. */
  private void open() {
    // Host.run delivers the intents the screen started during setup. The explicit layout gives the
    // recycler a 1080 by 1920 size, so its rows exist as children for row() to return.
    Host.run();
    ((RecyclerView) screen.findViewById(R.id.recycler)).layout(0, 0, 1080, 1920);
  }

  /**
   * position is a child index, which matches the adapter position only while the list is
   * unscrolled, as it is in these tests.
   */
  private View row(int position) {
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
  }

  private void tap(View view) {
    // performClick runs the listener at once; the run after it lets any started intent and any
    // broadcast back to the screen take effect before the caller asserts.
    view.performClick();
    Host.run();
  }

  private void menu(int id) {
    // Goes through the activity's options-menu handling as a real menu click would.
    shadowOf(screen).clickMenuItem(id);
    Host.run();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private int visibility(int id) {
    return screen.findViewById(id).getVisibility();
  }

  private static void advance(long millis) {
    // idleFor moves the main looper's clock and runs everything due by then, including the
    // player's completion, scheduled errors and the screen's periodic seek bar refresh.
    shadowOf(Looper.getMainLooper()).idleFor(millis, MILLISECONDS);
  }

  /**
   * Reads the preferences file where the screen keeps its repeat mode, as the enum's name; null
   * means nothing has been saved.
   */
  private String savedRepeatMode() {
    return screen.getSharedPreferences("com.prirovio.muhammadalarifistories.AudioActivity",
        Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
  }

  /** Lets the clock run to the end of the playing track. */
  private void endTrack() {
    // Example: a 10000 ms track at 3400 ms advances 6600 ms, exactly to its end, so completion
    // fires and the repeat rules pick what plays next.
    advance(service.getDuration() - service.getCurrentPosition());
  }

  private String shared() {
    // Sharing is seen as a started activity, so each call consumes one; a test that shares twice
    // reads the intents in order.
    Intent intent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    return intent.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void tappedRowPlays() {
    open();
    // Row 1 is the second track, so Story 2 should play.
    tap(row(1));
    assertTrue(service.isPlaying());
    assertEquals("Story 2", service.getCurrentItem().title);
    assertEquals("Story 2", text(R.id.track_title));
    assertEquals(View.GONE, visibility(R.id.play));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    SeekBar bar = screen.findViewById(R.id.seekbar);
    // The bar's maximum is the track length in milliseconds, 10000, shown as 0:10 in the total
    // label.
    assertEquals(10000, bar.getMax());
    assertEquals("0:10", text(R.id.time_total));
    // Each frame the views draw moves the clock on a little: the bar is read once a second.
    advance(3000);
    // After 3000 ms the bar holds at least 2000, since it is refreshed once a second; the
    // current-time label must show the same value.
    int progress = bar.getProgress();
    assertTrue(progress >= 2000);
    assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
  }

  @Test
  public void playPauseAndStop() {
    open();
    // Play with no track chosen starts the first row, Story 1.
    tap(screen.findViewById(R.id.play));
    assertTrue(service.isPlaying());
    assertEquals("Story 1", text(R.id.track_title));
    advance(2000);
    tap(screen.findViewById(R.id.pause));
    int paused = service.getCurrentPosition();
    assertTrue(paused >= 2000);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    assertEquals(View.GONE, visibility(R.id.pause));
    advance(3000);
    tap(screen.findViewById(R.id.play));
    assertTrue(service.isPlaying());
    // Resuming continues from the paused position within 500 ms; the 3000 ms spent paused must not
    // count.
    assertEquals(paused, service.getCurrentPosition(), 500);
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    menu(R.id.stop);
    assertTrue(service.isStopped());
    // After stop the service reports -1 as its position and the label goes back to 0:00.
    assertEquals(-1, service.getCurrentPosition());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void prevAndNextMoveTheService() {
    open();
    tap(row(0));
    tap(screen.findViewById(R.id.next));
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    assertTrue(service.isPlaying());
    assertEquals("Story 2", text(R.id.track_title));
    // From index 1 the first prev gives 0, and the second wraps round to the last index, 2.
    tap(screen.findViewById(R.id.prev));
    tap(screen.findViewById(R.id.prev));
    assertEquals(2, service.getPlaylist().getCurrentIndex());
    assertEquals("Story 3", service.getCurrentItem().title);
    assertEquals("Story 3", text(R.id.track_title));
  }

  @Test
  public void draggedSeekBarSeeks() {
    open();
    tap(row(0));
    advance(1000);
    SeekBar bar = screen.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a drag would call it, and the service
    // must then seek to exactly 6000.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
    Host.run();
    assertEquals(6000, service.getCurrentPosition());
    assertEquals(6000, bar.getProgress());
    assertEquals("0:06", text(R.id.time_current));
  }

  @Test
  public void repeatCyclesAndIsSaved() {
    open();
    String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
        Playlist.RepeatMode.OFF};
    // Each tap moves one step through ONE_TRACK, ALL_TRACKS and OFF; after every step the toast,
    // the service and the saved preference must agree.
    for (int i = 0; i < 3; i++) {
      tap(screen.findViewById(R.id.indicator_repeat));
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
      assertEquals(modes[i], service.getRepeatMode());
      assertEquals(modes[i].name(), savedRepeatMode());
    }
    // The menu items set a mode directly instead of cycling, and the choice is saved as well.
    menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    menu(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    assertEquals("ONE_TRACK", savedRepeatMode());
  }

  @Test
  public void endedTrackAdvancesAsRepeatAndShuffleSay() {
    open();
    Playlist playlist = service.getPlaylist();
    tap(row(1));
    // With repeat off, the track at index 1 ends and index 2 plays; when the last track ends, the
    // service stops and stays on index 2.
    endTrack();
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
    endTrack();
    assertTrue(service.isStopped());
    assertEquals(2, playlist.getCurrentIndex());
    assertEquals(View.VISIBLE, visibility(R.id.play));

    menu(R.id.repeat_mode_single);
    tap(row(2));
    // With ONE_TRACK the same index starts over, so just after the end the position is under 1000
    // ms.
    endTrack();
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
    assertTrue(service.getCurrentPosition() < 1000);

    menu(R.id.repeat_mode_all);
    // ALL_TRACKS wraps from the last index back to 0.
    endTrack();
    assertEquals(0, playlist.getCurrentIndex());
    assertEquals("Story 1", text(R.id.track_title));

    tap(screen.findViewById(R.id.indicator_shuffle));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    // The order is fixed so the outcome is known: from index 0, second in 1,0,2, the next is 2;
    // from 2, the last entry, it wraps to the first, 1.
    playlist.shuffleOrder = Arrays.asList(1, 0, 2);
    endTrack();
    assertEquals(2, playlist.getCurrentIndex());
    endTrack();
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals("Story 2", text(R.id.track_title));
  }

  @Test
  public void shareMenuSharesWhatPlays() {
    // Before any track is chosen, the share text falls back to the list's title.
    menu(R.id.share);
    assertEquals("Listening to Stories", shared());
    open();
    tap(row(0));
    menu(R.id.share);
    assertEquals("Listening to Story 1", shared());
    menu(R.id.stop);
    // After stop, next still moves the current item, and share names it even though nothing plays.
    tap(screen.findViewById(R.id.next));
    menu(R.id.share);
    assertEquals("Listening to Story 2", shared());
  }

  @Test
  public void gotoCurrentTrackToasts() {
    open();
    // No row has been tapped, so there is no current track to go to.
    menu(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void rowShareSharesThatTrack() {
    open();
    // The context menu is built from row 2, and choosing its share item must share that row's
    // track, Story 3.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(2).createContextMenu(menu);
    MenuItem share = null;
    for (int i = 0; i < menu.size(); i++) {
      if ("Share this track".equals(menu.getItem(i).getTitle().toString())) {
        share = menu.getItem(i);
      }
    }
    assertNotNull(share);
    screen.onContextItemSelected(share);
    assertEquals("Listening to Story 3", shared());
  }

  @Test
  public void unplayableTrackShowsTheError() {
    open();
    final String[] error = new String[1];
    IntentFilter filter = new IntentFilter("com.prirovio.muhammadalarifistories.broadcast.ERROR");
    // The category is added because a filter rejects any intent that carries a category the filter
    // lacks.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        error[0] = intent.getStringExtra("com.prirovio.muhammadalarifistories.extra.ERROR_MESSAGE");
      }
    }, filter);
    // With no media info for any source, the shadow player cannot take the tapped track, and the
    // error text must replace the title.
    ShadowMediaPlayer.setMediaInfoProvider(source -> null);
    tap(row(0));
    assertTrue(service.isStopped());
    assertNotNull(error[0]);
    assertFalse(error[0].isEmpty());
    assertEquals(error[0], text(R.id.track_title));

    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
      // This time the track starts but reports an error 2000 ms in; the service must then stop and
      // the screen show the generic message.
      info.scheduleErrorAtOffset(2000, 1, 0);
      return info;
    });
    tap(row(1));
    assertTrue(service.isPlaying());
    advance(2000);
    assertTrue(service.isStopped());
    assertEquals("Unable to play this track", error[0]);
    assertEquals("Unable to play this track", text(R.id.track_title));
  }
}
