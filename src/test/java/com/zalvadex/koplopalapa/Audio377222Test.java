package com.zalvadex.koplopalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Audio377222's jobs, from its start as the app runs in its host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio377222Test {
    private static final String SONG = "http://127.0.0.1:8765/media/palapa_song.wav";

    private final AppHost host = new AppHost();
    private Audio377222 screen;

    @Before
    public void start() throws Exception {
        screen = host.start("Audio377222");
    }

    @After
    public void stop() {
        host.stop();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.device.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.device.settle();
    }

    private void rowContextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.device.settle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @Test
    public void opensWithTheListAndIdleControls() {
        assertEquals("Koplo Palapa Hits", screen.getSupportActionBar().getTitle());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        list().getChildAt(0).performClick();
        host.device.settle();
        assertEquals("Koplo Intro", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));

        click(R.id.pause);
        assertTrue(shown(R.id.play));

        click(R.id.next);
        assertEquals("Palapa Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Koplo Intro", text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(host.device.service(AudioService.class).isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndKeepTheChoice() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String[] repeatToasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        String[] repeatModes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        for (int i = 0; i < 3; ++i) {
            click(R.id.indicator_repeat);
            assertEquals(repeatToasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(repeatModes[i], screen.getSharedPreferences("com.zalvadex.koplopalapa.AudioActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.zalvadex.koplopalapa.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Koplo Intro", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private String shownTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
    }

    @Test
    public void trackInfoOfTheAsset() {
        rowContextItem(6, 0);
        assertEquals("Koplo Intro|", shownTrackInfo());
    }

    /** Robolectric prepares a managed dialog only when it creates it, so this starts afresh. */
    @Test
    public void trackInfoOfTheStream() {
        rowContextItem(6, 2);
        String info = shownTrackInfo();
        assertTrue(info, info.startsWith("Palapa Radio"));
        assertTrue(info, info.contains("Palapa Live, Koplo Mix, Vol. 2"));
        assertTrue(info, info.contains("The stream is on the air."));
        assertTrue(info, info.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsAnError() throws Exception {
        Field playlistField = Audio377222.class.getDeclaredField("playlist");
        playlistField.setAccessible(true);
        ((Playlist) playlistField.get(screen)).folder = "missing";

        rowContextItem(6, 0);

        assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationSoundThroughThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        rowContextItem(2, 0);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        }
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.device.settle();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "koplo_intro.wav").exists());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() {
        screen.deleteFile("Audio377222_playlist.json");
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio377222_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio377222_playlist.json").exists());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackTellsWhenNoneIsPlaying() {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadContextItemReachesTheCache() {
        rowContextItem(12, 1);
        AudioCacheService cache = host.device.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertTrue(new File(cache.getItemPath(SONG)).exists());

        rowContextItem(19, 1);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(SONG).state);
    }
}
