/*
 * Runs one set of checks against each of four IntentService playlist managers, one per screen,
 * picked by the parameter list. Tests call onHandleIntent by reflection on the test thread, so
 * each call finishes before it returns, and then idle the main looper so local broadcasts reach
 * `received`. The managers keep the current playlist in a static field, read and set by reflection
 * through their static methods. Action and broadcast names are built from the screen's prefix,
 * while every manager shares one extra prefix. Files land in the app's private files directory,
 * where getFileStreamPath finds them.
 */
package com.zalvadex.koplopalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each of the four playlist managers, driven through its intents as the screens send them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike the action and broadcast names, these extra names do not depend on the screen.
     */
    private static final String EXTRA = "com.zalvadex.koplopalapa.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds in a day.
     */
    private static final long DAY = 86400000L;

    /**
     * The "{0}" pattern names each run after its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                { "Audio377222", Audio377222_PlaylistManager.class },
                { "Audio377238", Audio377238_PlaylistManager.class },
                { "Audio377248", Audio377248_PlaylistManager.class },
                { "Audio377260", Audio377260_PlaylistManager.class } });
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final List<Intent> received = new ArrayList<Intent>();
    private Context context;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass) {
        this.screen = screen;
        this.managerClass = managerClass;
    }

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // receivedNames() strips the prefix from these five names, so the assertions compare bare
        // names in arrival order.
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private String prefix() {
        return "com.zalvadex.koplopalapa." + screen + ".PlaylistManager.";
    }

    private Intent action(String name) {
        // An explicit intent: both the screen-prefixed action and the manager class are set.
        return new Intent(prefix() + "action." + name, null, context, managerClass);
    }

    /**
     * onHandleIntent is protected, hence the reflection. Calling it directly skips the
     * IntentService worker thread, and idling the main looper then delivers the broadcasts that
     * LocalBroadcastManager posts there.
     */
    private IntentService handle(IntentService manager, Intent intent) throws Exception {
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        ShadowLooper.idleMainLooper();
        return manager;
    }

    private IntentService handle(Intent intent) throws Exception {
        // Builds a fresh manager for every intent, so anything a test expects to carry over
        // between calls must live in static state or in files.
        return handle(Robolectric.buildService(managerClass).create().get(), intent);
    }

    /** Audio377260's manager names its playlist the loaded playlist. */
    private Method staticMethod(String name, Class<?>... parameters) throws Exception {
        Method method;
        try {
            method = managerClass.getDeclaredMethod(name, parameters);
        }
        catch (NoSuchMethodException e) {
            // If neither name exists, the NoSuchMethodException from this second lookup propagates
            // and fails the test.
            method = managerClass.getDeclaredMethod(name.replace("Current", "Loaded"), parameters);
        }
        method.setAccessible(true);
        return method;
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // The null receiver works only because the method is static.
        staticMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) staticMethod("getCurrentPlaylist").invoke(null);
    }

    private List<String> receivedNames() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : received) {
            // substring relies on every received action carrying this screen's prefix, which the
            // filter ensures.
            names.add(intent.getAction().substring((prefix() + "broadcast.").length()));
        }
        return names;
    }

    private Intent expandIntent(String fileName) {
        Intent expand = action("EXPAND");
        // All four managers are expanded from Audio377222's resource arrays.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio377222_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio377222_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio377222_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio377222_track_types);
        expand.putExtra(EXTRA + "FILENAME", fileName);
        // With SAVE_AFTER_EXPANDING set, one EXPAND gives PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, as the first test asserts.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    /**
     * As loadRefusesStaleAndMissingFiles shows, a max age of 0 loads a file regardless of its
     * timestamp.
     */
    private Intent loadIntent(String fileName, long maxAge) {
        Intent load = action("LOAD");
        load.putExtra(EXTRA + "FILENAME", fileName);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return load;
    }

    private void expandAndSave(String fileName) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The expanded playlist's id is later asserted to equal this url.
        builder.url = screen + "/playlist_1";
        setCurrentPlaylist(builder.build());
        handle(expandIntent(fileName));
    }

    @Test
    public void expandBuildsFromArraysThenSavesAndTheFileLoadsBackEqual() throws Exception {
        // A play of the playlist's second track waits in the service for the expanded playlist.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // A PLAY for track 1 of the playlist that is about to be expanded is left waiting in the
        // service. After expansion, the service must hold the very same object at index 1.
        audio.get().onStartCommand(new Intent("com.zalvadex.koplopalapa.audio.action.PLAY")
                .putExtra("com.zalvadex.koplopalapa.extra.PLAYLIST_ID", screen + "/playlist_1")
                .putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", 1), 0, 1);
        expandAndSave("list.json");
        // get() still returns the destroyed service's instance, so its playlist can be checked
        // afterwards.
        audio.destroy();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), receivedNames());
        Playlist expanded = currentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals(screen + "/playlist_1", expanded.id);
        assertTrue(expanded.getItem(2).type.isLive());
        assertSame(expanded, audio.get().getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());

        received.clear();
        // Clearing the static playlist makes the LOAD read the saved file instead of reusing
        // memory.
        setCurrentPlaylist(null);
        handle(loadIntent("list.json", DAY));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), receivedNames());
        Playlist loaded = currentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        for (int i = 0; i < expanded.size(); ++i) {
            // Titles are compared as well as areSame, which asserts both checks separately.
            assertTrue(AudioItem.areSame(expanded.getItem(i), loaded.getItem(i)));
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
        }
    }

    @Test
    public void loadRefusesStaleAndMissingFiles() throws Exception {
        expandAndSave("list.json");
        File saved = context.getFileStreamPath("list.json");
        String text = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        long twoDaysAgo = System.currentTimeMillis() - 2 * DAY;
        // The regex needs the saved JSON to write "timestamp": followed by digits with no spaces.
        // The timestamp is moved two days back, past the one-day limit.
        java.nio.file.Files.write(saved.toPath(),
                text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes("UTF-8"));
        received.clear();

        // Three loads in order: stale, missing, and the stale file again with max age 0. The
        // statuses are read by those positions.
        handle(loadIntent("list.json", DAY));
        handle(loadIntent("missing.json", DAY));
        handle(loadIntent("list.json", 0L));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED"), receivedNames());
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() throws Exception {
        setCurrentPlaylist(null);
        Intent save = action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json");
        handle(save);
        // With no current playlist, the SAVE gives status ERROR_SAVING and writes no file.
        assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(context.getFileStreamPath("saved.json").exists());

        received.clear();
        setCurrentPlaylist(new Playlist.PlaylistBuilder("id-1", "name").fromResources(context,
                R.array.Audio377222_track_files, R.array.Audio377222_track_titles,
                R.array.Audio377222_track_descriptions, R.array.Audio377222_track_types).build());
        handle(save);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), receivedNames());
        assertTrue(context.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() throws Exception {
        expandAndSave("list.json");
        received.clear();
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        // CANCEL goes through onStartCommand, not onHandleIntent, on the same instance that then
        // handles the two intents. Both report ERROR with their own cancel status, and the
        // existing static playlist is left in place.
        manager.onStartCommand(action("CANCEL"), 0, 1);

        handle(manager, loadIntent("list.json", 0L));
        handle(manager, expandIntent("list.json"));

        // Only the first two broadcasts are checked.
        assertEquals(Arrays.asList("ERROR", "ERROR"), receivedNames().subList(0, 2));
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertNotNull(currentPlaylist());
    }
}
