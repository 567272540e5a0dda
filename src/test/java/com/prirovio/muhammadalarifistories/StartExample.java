package com.prirovio.muhammadalarifistories;

import static org.junit.Assert.assertNotEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: opens the screen as Android launches it, prints what it shows, then taps the
 * first row and prints the now-playing title. Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() {
    Host.reset();
    Host.bindAudioService();
    Audio303384 screen = Robolectric.buildActivity(Audio303384.class).setup().get();
    Host.run();
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.layout(0, 0, 1080, 1920);
    System.out.println("Title: " + screen.getActionBar().getTitle());
    for (int i = 0; i < list.getChildCount(); i++) {
      System.out.println("Row " + (i + 1) + ": "
          + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
    }
    TextView trackTitle = screen.findViewById(R.id.track_title);
    System.out.println("Track: " + trackTitle.getText());
    list.getChildAt(0).performClick();
    Host.run();
    System.out.println("Now playing: " + trackTitle.getText());
    assertNotEquals(screen.getString(R.string.no_track), trackTitle.getText().toString());
  }
}
