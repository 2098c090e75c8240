/*
 * Drives AudioService directly under Robolectric. Each test hands an action intent to
 * onStartCommand, then advances the main looper's clock so that preparation, completion and
 * broadcasts run. It checks the state and now-playing texts that a local receiver records,
 * together with the service's getters and the index of the Playlist the service was given. Each of
 * the three URIs is registered with the shadow media player as two seconds long, so idling past
 * 2000 ms ends a track. The last test works on Playlist alone, with no service.
 */
package com.zalvadex.koplopalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * One prefix serves the STATE, NOW_PLAYING_TEXT, TRACK_INDEX, PLAYLIST_ID and TITLE extras.
     */
    private static final String EXTRA = "com.zalvadex.koplopalapa.extra.";
    /**
     * The shadow player takes each track's length from the media info registered under these exact
     * strings in startService, so the strings must match.
     */
    private static final String[] URIS = { "http://127.0.0.1:8765/a.wav", "http://127.0.0.1:8765/b.wav", "http://127.0.0.1:8765/c.wav" };

    /**
     * States in the order they were broadcast: index 0 is the first, and lastState() reads the
     * newest.
     */
    private final List<String> states = new ArrayList<String>();
    private final List<String> texts = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void startService() {
        Context context = RuntimeEnvironment.getApplication();
        for (String uri : URIS) {
            // What a device would decode: each track lasts two seconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(2000, 10));
        }
        // The receiver is registered before the service is built, so broadcasts sent during
        // creation and the first play are not lost.
        IntentFilter filter = new IntentFilter("com.zalvadex.koplopalapa.broadcast.STATE_CHANGED");
        filter.addAction("com.zalvadex.koplopalapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
        // Under IntentFilter matching, intents that carry no category still match after
        // CATEGORY_DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without a STATE extra is counted as a text change, whichever of the
                // two actions it carries.
                if (intent.hasExtra(EXTRA + "STATE")) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                }
                else {
                    texts.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // The tests read the current index from this same object, so they depend on the service
        // moving through the playlist it was handed.
        playlist = builder().build();
        service.setPlaylist(playlist);
    }

    /**
     * Three tracks titled A, B and C, with blank descriptions.
     */
    private static Playlist.PlaylistBuilder builder() {
        return new Playlist.PlaylistBuilder("list", "List").addTracks(URIS,
                new String[] { "A", "B", "C" }, new String[] { "", "", "" },
                new String[] { "link", "link", "link" });
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra. Every call passes startId 1, and 100
     * ms of looper time is enough for the posted work to run but short of a two-second track end.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent("com.zalvadex.koplopalapa.audio.action." + action);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Throws IndexOutOfBoundsException if no state has been broadcast yet.
     */
    private String lastState() {
        return states.get(states.size() - 1);
    }

    @Test
    public void playPauseResumeAndStop() {
        send("PLAY", 1);
        // The first state is Preparing and the latest is Playing, so preparation finished within
        // the 100 ms idle.
        assertEquals("Preparing", states.get(0));
        assertEquals("Playing", lastState());
        assertEquals("B", service.getNowPlayingText());
        assertTrue(texts.contains("B"));
        assertEquals(2000, service.getDuration());

        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());

        // PLAY with the paused track's index brings it back to Playing.
        send("PLAY", 1);
        assertEquals("Playing", lastState());

        send("STOP", -1);
        assertEquals("Stopped", lastState());
        // Once stopped, the duration reads -1 instead of the 2000 ms it reported while playing.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousWrapAroundWhenAsked() {
        // Starting at the last index, 2, NEXT lands on 0 and PREVIOUS from 0 lands on 2. A second
        // PREVIOUS is an ordinary step back to 1, which is B.
        send("PLAY", 2);
        send("NEXT", -1);
        assertEquals(0, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals(2, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", service.getCurrentItem().title);
    }

    @Test
    public void endOfTrackPlaysOnOrStopsByRepeatMode() {
        send("PLAY", 1);
        // 2100 ms is past the 2000 ms track length, so exactly one end of track fires. Starting at
        // index 1 with the playlist's default repeat mode, playback moves on to index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of track 2 replays track 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track stops playback instead of wrapping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsManagerToLoadIt() {
        Intent play = new Intent("com.zalvadex.koplopalapa.audio.action.PLAY");
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYLIST_ID", "other");
        play.putExtra(EXTRA + "TITLE", "C");
        // The PLAYLIST_ID "other" differs from the loaded "list", so nothing plays and no state is
        // broadcast. The now-playing text still comes from the TITLE extra.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(states.isEmpty());
        assertEquals("C", service.getNowPlayingText());

        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(URIS,
                new String[] { "A", "B", "C" }, new String[] { "", "", "" },
                new String[] { "link", "link", "link" }).build();
        // The static callback hands over the awaited playlist. The service then adopts that exact
        // object and starts the pending index 2.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(service.getPlaylist() == other);
        assertEquals(2, other.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnceThenEndsOrRepeats() {
        // Built shuffled, the current track stands first in each new order, so none is skipped.
        for (int i = 0; i < 20; ++i) {
            // Twenty rounds, because each built playlist gets its own random order. Every next()
            // must give an index not yet seen, and next() must return false after all 3 tracks.
            Playlist.PlaylistBuilder shuffled = builder();
            shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist = shuffled.build();
            Set<Integer> played = new HashSet<Integer>();
            played.add(playlist.getCurrentIndex());
            while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
                assertTrue(played.add(playlist.getCurrentIndex()));
            }
            assertEquals(3, played.size());
        }

        // After the loop, the playlist sits on its final track. With ALL_TRACKS, next() still
        // succeeds, and previous() returns to that same track.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        int last = playlist.getCurrentIndex();
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentIndex());
        // A playlist with no tracks refuses even a MANUAL advance.
        assertFalse(new Playlist.PlaylistBuilder("e", "e").build().next(Playlist.AdvanceReason.MANUAL));
    }
}
