package com.prirovio.muhammadalarifistories;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of Android that Robolectric leaves out: it hands each started intent to its service, and
 * the bound AudioService's binder to the screen. The media player is Robolectric's: every source
 * plays for ten seconds unless a test says otherwise.
 */
final class Host {
  static final Map<Class<?>, Service> services = new HashMap<>();

  private Host() {
  }

  /**
   * A fresh process for each test: no LocalBroadcastManager (with the receivers of earlier screens),
   * services or manager's playlist left from another test.
   */
  static void reset() {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    services.clear();
    Audio303384_PlaylistManager.setLoadedPlaylist(null);
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Creates AudioService and registers its binder for the screen's bindService. */
  static AudioService bindAudioService() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    AudioService service = (AudioService) service(AudioService.class);
    shadowOf(app()).setComponentNameAndServiceForBindService(
        new ComponentName(app(), AudioService.class), service.onBind(null));
    return service;
  }

  /** The one instance of a plain service, created on first use. */
  static Service service(Class<? extends Service> type) {
    Service service = services.get(type);
    if (null == service) {
      service = Robolectric.buildService(type).create().get();
      services.put(type, service);
    }
    return service;
  }

  /** Delivers what is pending, then each started intent, until none is left. */
  @SuppressWarnings("unchecked")
  static void run() {
    idle();
    Intent intent;
    while (null != (intent = shadowOf(app()).getNextStartedService())) {
      start(intent);
    }
  }

  /** Hands one intent to its service as Android would: IntentServices handle it on a new instance. */
  @SuppressWarnings("unchecked")
  static void start(Intent intent) {
    try {
      Class<? extends Service> type =
          (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(type)) {
        Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create()
            .handleIntent().destroy();
      } else {
        service(type).onStartCommand(intent, 0, 1);
      }
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
