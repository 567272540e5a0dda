/*
 * Checks the track-info dialog for five playlist rows: two assets, a remote file and two live
 * streams served by loopback HTTP servers. The test stubs the media metadata retriever per data
 * source and opens the screen. For each row it then opens the dialog through info() and reads its
 * sections through text(). Servers started by serve() are stopped after the test.
 */
package com.prirovio.muhammadalarifistories;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Job 12: the track-info dialog of an asset, a remote file and two live streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private final List<HttpServer> servers = new ArrayList<>();

  @After
  public void stopServers() {
    for (HttpServer server : servers) {
      server.stop(0);
    }
  }

  /** A loopback server whose /7.html answers with the status and body; returns its base URL. */
  private String serve(int status, String body) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] bytes = body.getBytes("UTF-8");
      boolean page = "/7.html".equals(exchange.getRequestURI().getPath());
      // Only /7.html gets the chosen status, and any other path gets 404 with the same body:
      // serve(500, "down") answers /7.html with 500 and /stream with 404.
      exchange.sendResponseHeaders(page ? status : 404, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    servers.add(server);
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Long-presses a row, then waits (at most 5 s) for the info dialog after the progress one. */
  private static Dialog info(Audio303384 screen, int row) throws Exception {
    RoboMenuItem item = new RoboMenuItem(row);
    // The row index travels as the item id, and group 6 selects the info action.
    item.setGroupId(6);
    screen.onContextItemSelected(item);
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    // Up to 100 rounds of 50 ms, about 5 s; real sleeping is needed since the loopback servers
    // answer on their own threads.
    for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
      Thread.sleep(50);
      Host.idle();
    }
    // Android's showDialog prepares a managed dialog at each showing, Robolectric's only once.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertFalse(dialog instanceof ProgressDialog);
    screen.onPrepareDialog(shadowOf(screen).getLastShownDialogId(), dialog);
    return dialog;
  }

  /** The asset's data source as the retriever names it: by offset, the descriptor being new. */
  private static DataSource asset(String name) throws IOException {
    // Names any descriptor by its offset, so the key made here matches the one the retriever gets
    // when the screen opens the same asset with a new descriptor.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // The descriptor only serves to read the offset and length; try-with-resources closes it once
    // the key is built.
    try (AssetFileDescriptor fd = Host.app().getAssets().openFd("Audio303384/playlist_0/" + name)) {
      return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
  }

  /** A section's text, or null when the section is hidden. */
  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    return View.VISIBLE == view.getVisibility() ? view.getText().toString() : null;
  }

  @Test
  public void showsTagsOrStreamStatsPerTrackType() throws Exception {
    Host.reset();
    // The page body holds comma-separated stream figures and then the song title, which itself
    // contains a comma and an HTML entity.
    String live = serve(200, "<html><body>5,1,9,100,3,128,Verse 1, Part &amp; 2</body></html>");
    String dead = serve(500, "down");
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
    builder.tag = Audio303384.class.getName();
    builder.baseFolder = "Audio303384/playlist_0";
    // Rows 0 to 4 follow this order; the remote file and the streams have empty descriptions.
    builder.addTracks(new String[]{"story_1.wav", "story_2.wav", live + "/remote.mp3",
            live + "/stream", dead + "/stream"},
        new String[]{"Story 1", "Story 2", "Remote", "Live", "Dead"},
        new String[]{"The first story", "The second story", "", "", ""},
        new String[]{"ASSET", "ASSET", "REMOTE_FILE", "LIVE_STREAM", "LIVE_STREAM"});
    new Playlist.PlaylistStore(builder.build()).save(Host.app(), "Audio303384_playlist.json");
    // Title, artist and year only; with no album tag the album section must be hidden.
    addMetadata(asset("story_1.wav"), METADATA_KEY_TITLE, "Tagged");
    addMetadata(asset("story_1.wav"), METADATA_KEY_ARTIST, "Al-Arifi");
    addMetadata(asset("story_1.wav"), METADATA_KEY_YEAR, "2015");
    // Every read of story_2.wav throws, so the dialog falls back to the item's title.
    ShadowMediaMetadataRetriever.addException(asset("story_2.wav"), new IllegalStateException());
    addMetadata(live + "/remote.mp3", METADATA_KEY_ALBUM, "Stories");
    Host.bindAudioService();
    Audio303384 screen = Robolectric.buildActivity(Audio303384.class).setup().get();
    Host.run();

    Dialog dialog = info(screen, 0);
    assertEquals("Tagged", text(dialog, R.id.title_text));
    assertEquals("Al-Arifi", text(dialog, R.id.artist_text));
    assertEquals("2015", text(dialog, R.id.year_text));
    assertEquals(null, text(dialog, R.id.album_text));
    assertEquals("The first story", text(dialog, R.id.description_text));

    dialog = info(screen, 1); // unreadable: the item's title alone
    assertEquals("Story 2", text(dialog, R.id.title_text));
    assertEquals(null, text(dialog, R.id.artist_text));

    dialog = info(screen, 2);
    assertEquals("Remote", text(dialog, R.id.title_text));
    assertEquals("Stories", text(dialog, R.id.album_text));
    assertEquals(null, text(dialog, R.id.description_text));

    String eol = System.getProperty("line.separator");
    dialog = info(screen, 3);
    // Item title, a blank line, then everything after the sixth comma with &amp; decoded, so the
    // comma in the song title survives.
    assertEquals("Live" + eol + eol + "Verse 1, Part & 2", text(dialog, R.id.title_text));
    // From 5,1,9,100,3,128: 5 listeners, 9 peak, 100 maximum, 3 unique and 128 kbps.
    assertEquals(String.join(eol, "The stream is online", "Listeners: 5 (3 unique)",
        "Peak listeners: 9", "Maximum listeners: 100", "Bitrate: 128 kbps"),
        text(dialog, R.id.shoutcast_text));

    dialog = info(screen, 4);
    // The dead server's 500 leaves only the item title and hides the stream section.
    assertEquals("Dead", text(dialog, R.id.title_text));
    assertEquals(null, text(dialog, R.id.shoutcast_text));
  }
}
