/*
 * Opens the stories screen through an activity controller after the host is reset and the audio
 * service is bound, then checks what it shows. One test reads the first view: the title, the rows,
 * the empty track and the colours of the controls. The other plays row 0, pauses, and steps the
 * main looper in 500 ms steps to watch the current time blink, then resumes. After each test the
 * controller takes the screen through pause, stop and destroy.
 */
package com.prirovio.muhammadalarifistories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Issue 3: the screen's base class and helpers, seen through the screen they build. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  /**
   * Kept so close() can take this same screen through the rest of its lifecycle.
   */
  private ActivityController<Audio303384> controller;
  private Audio303384 screen;

  @Before
  public void open() {
    Host.reset();
    Host.bindAudioService();
    controller = Robolectric.buildActivity(Audio303384.class).setup();
    screen = controller.get();
    Host.run();
  }

  @After
  public void close() {
    controller.pause().stop().destroy();
  }

  /** Job 1: title, rows, "No track", play not pause, the controls in the toolbar theme's colours. */
  @Test
  public void opensWithTitleRowsAndThemedControls() {
    assertEquals("Stories", screen.getActionBar().getTitle());
    // No parent screen to go up to: no up arrow.
    assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    RecyclerView list = screen.findViewById(R.id.recycler);
    // A RecyclerView creates its row views only in a layout pass; without this the list has no
    // children.
    list.layout(0, 0, 1080, 1920);
    assertEquals(3, list.getChildCount());
    assertEquals("Story 3", text(list.getChildAt(2), R.id.row_title));
    assertEquals("No track", text(screen.findViewById(R.id.music_controls), R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    // ToolbarTheme: white on the primary colour; shuffle and repeat off are muted.
    PorterDuffColorFilter on = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    assertEquals(on, filter(R.id.play));
    assertEquals(on, filter(R.id.next));
    assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
    assertEquals(0xFF3F51B5,
        ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    assertNotEquals(on, filter(R.id.indicator_shuffle));
    // Shuffle and repeat share one filter that differs from the white one, without fixing its
    // colour.
    assertEquals(filter(R.id.indicator_shuffle), filter(R.id.indicator_repeat));
  }

  /** Job 3: while paused the current time blinks; playing again stops it, visible. */
  @Test
  public void pausedTimeBlinksUntilPlayingAgain() {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.layout(0, 0, 1080, 1920);
    // Something must be playing before pause can be pressed.
    list.getChildAt(0).performClick();
    Host.run();
    screen.findViewById(R.id.pause).performClick();
    Host.run();
    View time = screen.findViewById(R.id.time_current);
    int[] seen = new int[3];
    // Samples at 500, 1000 and 1500 ms expect invisible, visible, invisible: one flip every 500
    // ms.
    for (int i = 0; i < seen.length; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      seen[i] = time.getVisibility();
    }
    assertEquals(View.INVISIBLE, seen[0]);
    assertEquals(View.VISIBLE, seen[1]);
    assertEquals(View.INVISIBLE, seen[2]);
    screen.findViewById(R.id.play).performClick();
    Host.run();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // 2000 ms covers four 500 ms blink steps, after which the time must still be shown.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /**
   * Returned as Object since the tests only compare filters for equality.
   */
  private Object filter(int id) {
    return ((ImageButton) screen.findViewById(id)).getColorFilter();
  }
}
