/*
 * Robolectric tests that drive AudioCacheService through its start intents and check its local
 * broadcasts, download notification, cache files and cache maps. Before each test a loopback
 * HttpServer answers every path with 40000 bytes, Host is reset, AsyncTask work runs inline, the
 * service is created, and one receiver records the listed broadcasts. Services that the cache
 * service starts are not run by themselves: the helpers next and handle take each started intent
 * in order, check its class, run it on a fresh IntentService and then idle the main looper so
 * posted results and broadcasts arrive. tearDown releases a held /slow request before stopping the
 * server and clears the named cache maps so tests do not share them.
 */
package com.prirovio.muhammadalarifistories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 17-19: AudioCacheService started by its intents; the services it starts are run as Android
 * would, and the downloads come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * Prefix of every action and extra name the tests build, e.g. P + "extra.FROM_URI".
   */
  private static final String P = "com.prirovio.muhammadalarifistories.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every matching broadcast in arrival order; last scans it from the end so the newest of an
   * action wins, and tests clear it to ignore earlier ones.
   */
  private final List<Intent> got = new ArrayList<>();
  /**
   * A snapshot of the download notification taken at each PROGRESS broadcast, so its max and
   * progress can be checked after the notification itself is gone.
   */
  private final List<Notification> progress = new ArrayList<>();
  /**
   * Counted down by the server when a /slow request arrives, so a test can wait until the download
   * is really under way.
   */
  private final CountDownLatch asked = new CountDownLatch(1);
  /**
   * Holds the /slow answer back; tearDown counts it down so the server thread is not left waiting.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private HttpServer server;
  /**
   * Written on the server's thread and read on the test thread, hence volatile.
   */
  private volatile String accept;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system choose a free port; url reads it back from getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      accept = exchange.getRequestHeaders().getFirst("Accept");
      // Paths starting with /page are answered as HTML so the download's content-type refusal can
      // be exercised; every other path is audio/mpeg.
      exchange.getResponseHeaders().set("Content-Type",
          path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
      try (OutputStream out = exchange.getResponseBody()) {
        if (path.startsWith("/slow")) {
          asked.countDown();
          // The wait gives up after 10 seconds even if the test never releases it.
          release.await(10, TimeUnit.SECONDS);
        }
        // The length of 40000 is announced first and the body is written in two halves with a
        // flush between, so the client can see progress before the end; the caught exception
        // covers a client that hung up after a cancel.
        exchange.sendResponseHeaders(200, 40000);
        out.write(new byte[20000]);
        out.flush();
        out.write(new byte[20000]);
      } catch (Exception closed) {
        // the client went away (cancel)
      }
    });
    server.start();
    // A fresh process (Host.reset); file deletes run at once.
    Host.reset();
    // AsyncTask work runs on the calling thread, so background steps finish within onStartCommand
    // or idle.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    // PROGRESS plus ten cache, loader and updater actions; an intent matches only if all its
    // categories are in the filter, so CATEGORY_DEFAULT is added for broadcasts that carry it.
    IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED",
        "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR",
        "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
        "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
        "AudioCacheLoader.broadcast.ERROR", "AudioCacheUpdater.broadcast.SAVED"}) {
      filter.addAction(P + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        got.add(intent);
        if (intent.getAction().endsWith("PROGRESS")) {
          // Read at broadcast time, while the download notification is still shown.
          progress.add(notification());
        }
      }
    }, filter);
  }

  @After
  public void tearDown() {
    release.countDown();
    server.stop(0);
    controller.destroy();
    // Storing null under these names clears the static maps they hold, so a map saved or loaded in
    // one test is not found by the next.
    for (String name : new String[] {"first.dat", "audio_cache.dat", "saved.dat"}) {
      AudioCacheService.putCache(name, null);
    }
  }

  @Test
  public void downloadRefuseAlreadyOffline() {
    // The autoplay intent: after the download the test expects the next started service to match
    // the intent saved in this PendingIntent.
    PendingIntent play = PendingIntent.getService(app, 7,
        new Intent(P + "audio.action.PLAY", null, app, AudioService.class), 0);
    // The request path /story%201.mp3 is expected below to land in the cache directory as
    // story_1.mp3.
    String uri = download("/story%201.mp3", play);
    assertEquals("audio/*", accept);
    Notification shown = progress.get(0);
    // The notification's maximum equals the 40000-byte Content-Length the server announced.
    assertEquals(40000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
    String path = service.getPath(uri);
    assertEquals(new File(service.getCacheDirectory(), "story_1.mp3").getPath(), path);
    assertEquals(40000, new File(path).length());
    CacheItem item = service.getItem(uri);
    assertTrue(item.cached);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    assertTrue(shadowOf(play).getSavedIntent().filterEquals(next(AudioService.class)));
    // Once the download is done no download notification is left.
    assertNull(notification());

    // Already in cache: nothing is fetched and no notification is left behind.
    send("DOWNLOAD", uri);
    assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE")
        .getStringExtra(P + "extra.TO_PATH"));
    assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    // Nothing started means no downloader was queued for the cached URI.
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(notification());

    // An HTML page is refused.
    String page = download("/page.mp3", null);
    Intent error = last("AudioCache.broadcast.ERROR");
    assertEquals(page, error.getStringExtra(P + "extra.FILE"));
    assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
    // The refused download leaves no file at its cache path.
    assertFalse(new File(service.getPath(page)).exists());
    assertNull(notification());

    // With no active network a DOWNLOAD starts nothing and adds no item for the URI.
    offline();
    send("DOWNLOAD", url("/other.mp3"));
    assertNull(shadowOf(app).getNextStartedService());
    assertFalse(service.hasItem(url("/other.mp3")));
    assertNull(notification());
  }

  @Test
  public void cancelStopsTheRunningDownload() throws Exception {
    String uri = url("/slow.mp3");
    send("DOWNLOAD", uri);
    IntentServiceController<FileDownloader> downloader =
        Robolectric.buildIntentService(FileDownloader.class).create();
    // Started directly, so the downloader's own worker thread handles the request while the test
    // waits on asked.
    downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);
    // The server holds its answer until the test ends: cancel while the downloader waits for it.
    assertTrue(asked.await(5, TimeUnit.SECONDS));
    // As the screen's "Cancel download" sends it.
    Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
    cancel.putExtra(P + "extra.FROM_URI", uri);
    cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
    cancel.putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFilename);
    // Sent as startId 2 while the first request is still blocked on the server.
    downloader.get().onStartCommand(cancel, 0, 2);
    // At once: within a second, while the server still holds its answer.
    for (int i = 0; i < 100 && CacheItem.CacheState.CANCELLED != service.getItem(uri).state; i++) {
      Thread.sleep(10);
      idle();
    }
    assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
    assertNull(notification());
    downloader.destroy();
  }

  @Test
  public void deleteEvenOffline() {
    String a = download("/a.mp3", null);
    String b = download("/b.mp3", null);
    // b's file cannot go: a folder with a file in it stands at its path.
    String pathB = service.getPath(b);
    // A folder holding a file cannot be removed by delete, so the service's delete of b has to
    // fail.
    assertTrue(new File(pathB).delete() && new File(pathB, "x").mkdirs());
    send("DELETE", b);
    Intent error = last("AudioCache.broadcast.ERROR");
    assertEquals(b, error.getStringExtra(P + "extra.FILE"));
    assertEquals(app.getString(R.string.unable_to_delete_file, pathB),
        error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    // A failed delete leaves the item marked as cached.
    assertTrue(service.getItem(b).cached);

    offline();
    String pathA = service.getPath(a);
    send("DELETE", a);
    assertFalse(new File(pathA).exists());
    CacheItem item = service.getItem(a);
    assertFalse(item.cached);
    // After a delete the item is kept, no longer cached and back in READY.
    assertEquals(CacheItem.CacheState.READY, item.state);
    Intent deleted = last("AudioCache.broadcast.DELETED");
    assertEquals(a, deleted.getStringExtra(P + "extra.FROM_URI"));
    assertEquals(pathA, deleted.getStringExtra(P + "extra.TO_PATH"));
  }

  @Test
  public void saveLoadAndMerge() throws Exception {
    String uri = download("/a.mp3", null);
    Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
    service.onStartCommand(save.putExtra(P + "extra.FILENAME", "saved.dat"), 0, 1);
    // While the save runs: a change, and a load of the same file, which waits for the save.
    Thread.sleep(2);
    service.setStatus("http://old/y.mp3", CacheItem.CacheState.QUEUED);
    Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
    service.onStartCommand(load.putExtra(P + "extra.FILENAME", "saved.dat"), 0, 1);
    // Only the saver has been started: the load of the same file is still waiting for that save.
    Intent saving = next(AudioCacheSaver.class);
    assertNull(shadowOf(app).getNextStartedService());
    // Running the saver and idling lets the waiting load start its loader, which handle runs next.
    Robolectric.buildIntentService(AudioCacheSaver.class, saving).create().handleIntent().destroy();
    idle();
    assertEquals("saved.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
    handle(AudioCacheLoader.class);
    assertNotNull(last("AudioCacheLoader.broadcast.LOADED"));
    AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
    // The loaded map is a separate object from the service's current map.
    assertTrue(loaded != service.cache && loaded.isSaved(uri));
    assertEquals(service.getPath(uri), loaded.getPath(uri));
    assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState(uri));
    // The change made during that save still counts as unsaved; the file, loaded once, loads again.
    service.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
    handle(AudioCacheSaver.class);
    got.clear();
    load("saved.dat");
    assertNotNull(last("AudioCacheLoader.broadcast.LOADED"));

    got.clear();
    // A missing file is reported twice: FILE_NOT_FOUND from the loader and ERROR from the cache
    // service.
    load("missing.dat");
    assertNotNull(last("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    assertNotNull(last("AudioCache.broadcast.ERROR"));
    // A JSON document cut short, which the loader reports as an ERROR.
    write("bad.dat", "{\"items\": [");
    got.clear();
    load("bad.dat");
    assertNotNull(last("AudioCacheLoader.broadcast.ERROR"));
    assertNotNull(last("AudioCache.broadcast.ERROR"));

    // The screen's per-screen cache file, merged into the current map and deleted.
    String name = "Audio303384_cache.dat";
    write(name, "{\"items\": [{\"uri\": \"http://old/x.mp3\", \"state\": \"READY\"}]}");
    Intent merge = new Intent(service, AudioCacheLoader.class);
    merge.putExtra(P + "extra.FILENAME", name);
    merge.putExtra(P + "extra.MERGE_AND_DELETE", true);
    // Started through startService so it is recorded and handle picks it up.
    service.startService(merge);
    handle(AudioCacheLoader.class);
    assertEquals(name, last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    assertTrue(service.hasItem("http://old/x.mp3") && service.isSaved(uri));
    assertFalse(app.getFileStreamPath(name).exists());
    // After the merge the file is gone, the name is marked not found, and no map is kept under it.
    assertTrue(AudioCacheService.isNotFound(app, name));
    assertNull(AudioCacheService.getCache(name));
  }

  @Test
  public void downloadFinishedUnderAnotherCacheFile() throws Exception {
    // The cache files are selected as the screen's cacheServiceConnection selects them.
    service.selectCache("first.dat", false);
    handle(AudioCacheLoader.class);
    PendingIntent play = PendingIntent.getService(app, 8,
        new Intent(P + "audio.action.PLAY", null, app, AudioService.class), 0);
    String uri = url("/a.mp3");
    send("DOWNLOAD", uri, play);
    Intent request = next(FileDownloader.class);
    // The download finishes while another map is current; the result is checked below by reading
    // first.dat back from storage.
    service.selectCache("audio_cache.dat", false);
    handle(AudioCacheLoader.class);
    Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent().destroy();
    idle();
    handle(AudioCacheUpdater.class);
    assertEquals(uri, last("AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.KEY"));
    assertEquals(uri, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    assertTrue(shadowOf(play).getSavedIntent().filterEquals(next(AudioService.class)));
    AudioCacheMap first = AudioCacheMap.readFile(app, "first.dat", 16);
    assertTrue(first.isSaved(uri));
    assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(uri));
    assertTrue(new File(first.getPath(uri)).exists());
    assertNull(notification());

    // Again, with the map now current holding the URI too: announced and autoplayed once.
    handle(AudioCacheSaver.class);
    got.clear();
    service.selectCache("first.dat", false);
    uri = url("/b.mp3");
    send("DOWNLOAD", uri, play);
    request = next(FileDownloader.class);
    service.selectCache("audio_cache.dat", true);
    Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent().destroy();
    idle();
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
    handle(AudioCacheSaver.class);
    handle(AudioCacheUpdater.class);
    // Exactly one AudioService start and one DOWNLOADED broadcast: after removing one, none is
    // left.
    next(AudioService.class);
    assertNull(shadowOf(app).getNextStartedService());
    got.remove(last("AudioCache.broadcast.DOWNLOADED"));
    assertNull(last("AudioCache.broadcast.DOWNLOADED"));
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Sends DOWNLOAD (with autoplay when play is given) and runs the downloader it starts. */
  private String download(String path, PendingIntent play) {
    send("DOWNLOAD", url(path), play);
    handle(FileDownloader.class);
    return url(path);
  }

  /**
   * play is optional; a null first element means no autoplay extras.
   */
  private void send(String action, String uri, PendingIntent... play) {
    Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    intent.putExtra(P + "extra.FROM_URI", uri);
    if (play.length > 0 && null != play[0]) {
      intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play[0]);
    }
    // Called directly rather than through startService, so the cache service is never among the
    // recorded started services.
    service.onStartCommand(intent, 0, 1);
    idle();
  }

  private void load(String filename) {
    Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
    service.onStartCommand(load.putExtra(P + "extra.FILENAME", filename), 0, 1);
    handle(AudioCacheLoader.class);
  }

  private void write(String filename, String text) throws Exception {
    try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
      out.write(text.getBytes("UTF-8"));
    }
  }

  private void offline() {
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
  }

  /** The next started intent, which must be for cls. */
  private Intent next(Class<?> cls) {
    // Started intents come out in start order; the class check fails a test whose services start
    // in an unexpected order.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(cls.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** Runs the next started intent on a new instance of its IntentService, as Android would. */
  private void handle(Class<? extends IntentService> cls) {
    // handleIntent runs the intent on the test thread, so the service has finished before idle
    // delivers its broadcasts.
    Robolectric.buildIntentService(cls, next(cls)).create().handleIntent().destroy();
    idle();
  }

  private Intent last(String action) {
    for (int i = got.size() - 1; i >= 0; i--) {
      if ((P + action).equals(got.get(i).getAction())) {
        return got.get(i);
      }
    }
    return null;
  }

  private Notification notification() {
    // Null once the notification with that id has been cancelled.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification);
  }

  private static void idle() {
    // Runs every task posted to the main looper, including broadcasts and results posted from
    // services.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
