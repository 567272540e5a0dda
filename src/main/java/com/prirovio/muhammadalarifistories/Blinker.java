package com.prirovio.muhammadalarifistories;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every {@link #intervalMillis} while {@link #running}.
 * The caller starts it by posting {@link #task} and setting running; {@link #stop()} ends it.
 */
public class Blinker {
  public boolean running;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public long intervalMillis = 500;
  public final Runnable task;

  public Blinker(final Runnable tick) {
    task = new Runnable() {
      @Override
      public void run() {
        if (running) {
          tick.run();
          // The tick may have stopped the blinker.
          if (running) {
            handler.postDelayed(this, intervalMillis);
          }
        }
      }
    };
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(task);
  }
}
