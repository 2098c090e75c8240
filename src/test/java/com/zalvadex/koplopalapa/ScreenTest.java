/*
 * Runs each of four player screens, with its title, three track titles and missing-asset error
 * text, through AppHost. AppHost starts the screen before every test and stops it after. Every
 * user step is followed by host.device.settle(), which hands started intents to their services and
 * waits until nothing more is pending, so checks see finished work. Tests read views by id, pick
 * context items by group and row, and reach AudioService and AudioCacheService as the same
 * instances the Device created.
 */
package com.zalvadex.koplopalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Each player screen's jobs, from its start as the app runs in its host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The second row's file, as the download and unreadable-tag tests pair it with row 1.
     */
    private static final String SONG = "http://127.0.0.1:8765/media/palapa_song.wav";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { "Audio377222", "Koplo Palapa Hits", new String[] { "Koplo Intro", "Palapa Song", "Palapa Radio" },
                        "Could not get the selected item." },
                { "Audio377238", "Dangdut Koplo Live", new String[] { "Koplo Opening", "Palapa Dangdut", "Radio Palapa" },
                        "Unable to get the track info." },
                { "Audio377248", "Koplo Remix Corner", new String[] { "Kendang Intro", "Palapa Remix", "Palapa FM" },
                        "Unable to get the track info." },
                { "Audio377260", "Palapa Classics", new String[] { "Gendang Pembuka", "Palapa Jaipong", "Palapa Stream" },
                        "Unable to get the track info." } });
    }

    private final String name;
    private final String title;
    private final String[] tracks;
    private final String missingAssetError;
    /**
     * JUnit makes a new test instance for each test, so each test gets its own host and device.
     */
    private final AppHost host = new AppHost();
    /**
     * Reassigned when the screen is recreated, so the helpers always act on the live activity.
     */
    private AndromoActivity screen;

    public ScreenTest(String name, String title, String[] tracks, String missingAssetError) {
        this.name = name;
        this.title = title;
        this.tracks = tracks;
        this.missingAssetError = missingAssetError;
    }

    @Before
    public void start() throws Exception {
        screen = host.start(name);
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

    /**
     * settle() after the click lets the service work and broadcasts triggered by it finish before
     * anything is read.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.device.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.device.settle();
    }

    /**
     * The RoboMenuItem's id is the row and its group id picks the action. The tests use groups 2,
     * 6, 12, 16 and 19.
     */
    private void rowContextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.device.settle();
    }

    /** The current time's visibilities over the next millis, read every 100 ms. */
    private Set<Integer> timeVisibilities(long millis) {
        // One reading per 100 ms step: 1000 ms gives 10 readings and 600 ms gives 6.
        Set<Integer> seen = new HashSet<Integer>();
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @Test
    public void opensWithTheListAndIdleControls() {
        assertEquals(title, screen.getSupportActionBar().getTitle());
        assertEquals(3, list().getAdapter().getItemCount());
        // Before anything plays, the title reads "No track", both times read 0:00 and the play
        // button shows.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void tappedRowPlaysSeeksAndTheControlsFollow() {
        list().getChildAt(0).performClick();
        host.device.settle();
        assertEquals(tracks[0], text(R.id.track_title));
        // Once playback starts, the first track's total reads 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));

        // Context item 16 on row 1 leaves playback running, with pause still shown.
        rowContextItem(16, 1);
        assertTrue(shown(R.id.pause));
        click(R.id.pause);
        assertTrue(shown(R.id.play));
        // While paused, the current time shows both VISIBLE and INVISIBLE over a second, so it
        // blinks. While playing, it stays VISIBLE, as checked after prev.
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeVisibilities(1000));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true with progress 500, so both the service position and the bar end at 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.device.settle();
        assertEquals(500, host.device.service(AudioService.class).getCurrentPosition());
        assertEquals(500, seekBar.getProgress());

        click(R.id.next);
        assertEquals(tracks[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(tracks[0], text(R.id.track_title));
        assertEquals(Set.of(View.VISIBLE), timeVisibilities(600));

        // Stop, from the menu, resets the current time to 0:00 and puts the play button back.
        menu(R.id.stop);
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(host.device.service(AudioService.class).isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndKeepTheChoice() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // From the starting mode, three clicks step through ONE_TRACK and ALL_TRACKS and back to
        // OFF. Each step is stored under REPEAT_MODE in the AudioActivity preferences.
        String[] repeatToasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        String[] repeatModes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        for (int i = 0; i < 3; ++i) {
            click(R.id.indicator_repeat);
            assertEquals(repeatToasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(repeatModes[i], screen.getSharedPreferences("com.zalvadex.koplopalapa.AudioActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }
        // The shuffle click stored SHUFFLE under PLAYLIST_MODE, and it survived the three repeat
        // changes.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.zalvadex.koplopalapa.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With nothing playing, the shared text names the first track.
        assertEquals("Listening to " + tracks[0], sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private String shownTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Joins the title and shoutcast texts with "|", so an empty shoutcast text gives "title|".
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
    }

    @Test
    public void trackInfoOfTheAsset() {
        rowContextItem(6, 0);
        assertEquals(tracks[0] + "|", shownTrackInfo());
    }

    /**
     * The screen turns while the asset's tags are read: the system restores the progress dialog
     * and prepares it again before the playlist is loaded back.
     */
    @Test
    public void trackInfoOfTheAssetGoesOnWhenTheScreenTurns() {
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // The id of the progress dialog shown while tags are read is kept, so the same dialog can
        // be shown on the recreated activity.
        int progressDialog = shadowOf(screen).getLastShownDialogId();
        screen = (AndromoActivity) host.controller.recreate().get();
        screen.showDialog(progressDialog);
        host.device.settle();
        assertEquals(tracks[0] + "|", shownTrackInfo());
    }

    @Test
    public void trackInfoOfAFileWhoseTagsCantBeReadHasBlankTags() {
        // Registered under SONG with empty headers, so reading that file's tags throws. The dialog
        // still shows the title, with a blank shoutcast text and artist.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        rowContextItem(6, 1);
        assertEquals(tracks[1] + "|", shownTrackInfo());
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    /** Robolectric prepares a managed dialog only when it creates it, so this starts afresh. */
    @Test
    public void trackInfoOfTheStream() {
        rowContextItem(6, 2);
        String info = shownTrackInfo();
        assertTrue(info, info.startsWith(tracks[2]));
        assertTrue(info, info.contains("Palapa Live, Koplo Mix, Vol. 2"));
        assertTrue(info, info.contains("The stream is on the air."));
        assertTrue(info, info.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsAnError() throws Exception {
        // The private playlist field is read by reflection, and its folder is pointed at "missing"
        // so the asset cannot be found. Each screen then shows its own error toast.
        Field playlistField = screen.getClass().getDeclaredField("playlist");
        playlistField.setAccessible(true);
        ((Playlist) playlistField.get(screen)).folder = "missing";

        rowContextItem(6, 0);

        assertEquals(missingAssetError, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationSoundThroughThePermissionFlow() {
        // External storage is mounted and WRITE_SETTINGS is granted before group 2 is chosen on
        // row 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        rowContextItem(2, 0);
        // A confirmation dialog may or may not appear here. When it does, its positive button is
        // pressed and the activity it opened returns RESULT_OK.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        }
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        // Request code 2 is answered as granted for storage. The first track is then copied as
        // koplo_intro.wav and becomes the default notification sound.
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.device.settle();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "koplo_intro.wav").exists());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistWithTheSpinnerOnTheToolbar() {
        click(R.id.indicator_shuffle);
        // Deleting the saved file makes the refresh expand and save again instead of loading.
        screen.deleteFile(name + "_playlist.json");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The toolbar item's action view shows while the work runs and is gone (null) once
        // settle() returns.
        assertTrue(refresh.getActionView().isShown());
        host.device.settle();
        assertNull(refresh.getActionView());
        assertEquals("SAVED", screen.getSharedPreferences("com.zalvadex.koplopalapa." + name + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null));
        assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());
        assertEquals(3, list().getAdapter().getItemCount());

        // Shuffled, each new playlist plays in its own order: row 0 is followed by row 1 or 2.
        Set<Integer> afterFirst = new HashSet<Integer>();
        // Twenty refreshes, so both possible followers of row 0 should turn up. next() is called
        // on the service's own playlist.
        for (int i = 0; i < 20; ++i) {
            menu(R.id.refresh);
            Playlist playing = host.device.service(AudioService.class).getPlaylist();
            playing.next(Playlist.AdvanceReason.MANUAL);
            afterFirst.add(playing.getCurrentIndex());
        }
        assertEquals(Set.of(1, 2), afterFirst);
    }

    @Test
    public void goToCurrentTrackTellsWhenNoneIsPlaying() {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    /** The user leaves the screen and comes back to it. */
    private void leaveAndReturn() {
        // settle() after each half lets the work done on leaving and on returning finish before
        // the cache is checked.
        host.controller.pause().stop();
        host.device.settle();
        host.controller.restart().start().resume();
        host.device.settle();
    }

    @Test
    public void downloadContextItemReachesTheCacheAndEachReturnSyncsIt() {
        // Group 12 on row 1 downloads SONG into the cache.
        rowContextItem(12, 1);
        AudioCacheService cache = host.device.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        File file = new File(cache.getItemPath(SONG));
        assertTrue(file.exists());

        // The screen's cache sync, on each return: a gone file loses its flag, then its entry.
        assertTrue(file.delete());
        // After the file is deleted, the first return clears the downloaded flag but keeps the
        // DOWNLOADED state. The second return resets the entry to NONE.
        leaveAndReturn();
        assertFalse(cache.isItemDownloaded(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        leaveAndReturn();
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(SONG).state);

        rowContextItem(12, 1);
        leaveAndReturn();
        leaveAndReturn();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertTrue(cache.isItemDownloaded(SONG));

        // A PLAYING entry reads STOPPED after a return.
        cache.setItemStatus(SONG, CacheItem.CacheState.PLAYING);
        leaveAndReturn();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(SONG).state);

        // Group 19 on row 1 moves the downloaded entry to READY.
        rowContextItem(19, 1);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(SONG).state);
    }
}
