/*
 * Checks that choosing a playlist row as the notification sound either copies the file and makes
 * it the default notification sound, or refuses without setting anything. open() saves a two-track
 * playlist (an asset at row 0, a live stream at row 1), opens the screen and registers a local
 * receiver whose broadcast actions collect in results. The tests drive the context menu, the
 * latest dialog and the write-settings app-op, then check results and the default notification
 * URI.
 */
package com.prirovio.muhammadalarifistories;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 13: a row set as the notification sound, and the refusals on the way. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  /**
   * Action sent locally when a sound has been set.
   */
  private static final String SET =
      "com.prirovio.muhammadalarifistories.SetRingtoneService.RINGTONE_SET";
  /**
   * Broadcast actions in arrival order, empty at the start of each test since JUnit makes a new
   * instance per test.
   */
  private final List<String> results = new ArrayList<>();
  private Audio303384 screen;

  /** Opens the screen on a saved playlist of an asset and a live stream, storage mounted. */
  @Before
  public void open() throws Exception {
    Host.reset();
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
    builder.tag = Audio303384.class.getName();
    builder.baseFolder = "Audio303384/playlist_0";
    // Row order follows this array: 0 is the asset and 1 is the live stream, the indexes the tests
    // pass to setAsNotificationSound.
    builder.addTracks(new String[]{"story_1.wav", "http://127.0.0.1:8000/live"},
        new String[]{"Story 1", "Live"}, null, new String[]{"ASSET", "LIVE_STREAM"});
    new Playlist.PlaylistStore(builder.build()).save(Host.app(), "Audio303384_playlist.json");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Host.bindAudioService();
    screen = Robolectric.buildActivity(Audio303384.class).setup().get();
    Host.run();
    IntentFilter filter = new IntentFilter(SET);
    filter.addAction("com.prirovio.muhammadalarifistories.SetRingtoneService.ERROR");
    // A filter must list every category an intent carries, so DEFAULT is added to still catch
    // broadcasts that carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // ERROR actions are recorded too, so comparing the whole list also proves that no error
        // was sent.
        results.add(intent.getAction());
      }
    }, filter);
  }

  /** Picks "Set as notification sound" in a row's context menu. */
  private void setAsNotificationSound(int row) {
    // The row index travels as the item id, and group 2 selects the action among the screen's
    // context-menu entries.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(2);
    screen.onContextItemSelected(item);
  }

  /**
   * Presses the positive button of the most recent dialog, and fails with a ClassCastException if
   * that dialog is not an AlertDialog.
   */
  private static void clickOk() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
        .performClick();
    Host.idle();
  }

  private void setWriteSettings(int mode) {
    shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
        mode);
  }

  @Test
  public void assetBecomesTheNotificationSound() {
    // Write-settings access starts refused, so the flow has to pass through the system settings
    // page before anything is set.
    setWriteSettings(AppOpsManager.MODE_ERRORED);
    shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    setAsNotificationSound(0);
    clickOk();
    // Confirming the dialog must start the system page for granting write-settings access, for a
    // result.
    ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // Access is allowed before the result is delivered, as the user's choice on that page would
    // be.
    setWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    Host.run();

    assertEquals(List.of(SET), results);
    Cursor row = screen.getContentResolver().query(
        RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION),
        new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_NOTIFICATION},
        null, null, null);
    assertTrue(row.moveToFirst());
    assertEquals(1, row.getInt(1));
    File copy = new File(row.getString(0));
    // In the public Notifications folder, as the MediaStore places it (Robolectric's
    // getExternalStoragePublicDirectory is not under getExternalStorageDirectory).
    assertEquals(new File(Environment.getExternalStorageDirectory(),
        Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
    assertEquals(8044, copy.length()); // the size of story_1.wav
  }

  @Test
  public void deniedStorageOrLiveStreamLeavesItUnset() {
    shadowOf(Host.app()).denyPermissions(WRITE_EXTERNAL_STORAGE);
    shadowOf(screen.getPackageManager())
        .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    setAsNotificationSound(0);
    assertEquals(screen.getString(R.string.file_save_permission_request),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    clickOk();
    screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
        new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

    // Storage is now granted, so the refusal for row 1 can only come from its being a live stream.
    shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    setAsNotificationSound(1);
    assertEquals("A live stream can't be set as the notification sound",
        ShadowToast.getTextOfLatestToast());
    Host.run();
    // Neither refusal may have sent a broadcast or set a default notification sound.
    assertEquals(List.of(), results);
    assertNull(
        RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
  }
}
