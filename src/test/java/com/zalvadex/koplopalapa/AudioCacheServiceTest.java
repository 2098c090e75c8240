package com.zalvadex.koplopalapa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.zalvadex.koplopalapa.extra.";
    private static final String ACTION = "com.zalvadex.koplopalapa.AudioCache.action.";
    private static final int PORT = 18765;
    private static final String SONG = "http://127.0.0.1:" + PORT + "/media/palapa_song.wav";

    private final List<String> events = new ArrayList<String>();
    private final Device device = new Device();
    private LocalServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        Device.newProcess();
        server = new LocalServer(PORT, new File("stubs/www"));
        server.start();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Each of these actions is filtered under the AudioCache broadcast prefix; the loader's
        // FILE_NOT_FOUND has its own prefix.
        for (String name : new String[] { "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED" }) {
            filter.addAction("com.zalvadex.koplopalapa.AudioCache.broadcast." + name);
        }
        filter.addAction("com.zalvadex.koplopalapa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // Without this category the filter would match no broadcast that carries CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                events.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : name);
            }
        }, filter);
        // Removes the temp file the cache map names for SONG, so each test starts without it.
        new File(new AudioCacheMap(1, null).getTempPath(SONG)).delete();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void download(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, context, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        // The flag mirrors whether a PendingIntent was given, so null means no autoplay.
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay != null);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        context.startService(intent);
        device.settle();
    }

    @Test
    public void downloadFetchesTheServedFileOnceAndRefusesHtml() throws Exception {
        download(SONG, null);

        // DOWNLOADED shows twice because the receiver logs both the status change to DOWNLOADED
        // and the DOWNLOADED broadcast itself; ERROR below doubles in the same way.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), events);
        AudioCacheService service = device.service(AudioCacheService.class);
        File file = new File(service.getItemPath(SONG));
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/media/palapa_song.wav").toPath()),
                Files.readAllBytes(file.toPath()));

        events.clear();
        download(SONG, null);
        // The second request for the same uri is answered from the cache, and the service leaves
        // the foreground.
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        events.clear();
        // This path serves an HTML page, which must end in ERROR rather than in a cached file.
        download("http://127.0.0.1:" + PORT + "/media/not_a_song.html", null);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR", "ERROR"), events);
    }

    /** The user goes to another screen's cache file while a download runs. */
    @Test
    public void downloadFinishedUnderAnotherCacheFileIsRecordedThereByTheUpdater() {
        AudioCacheService service = device.service(AudioCacheService.class);
        service.selectFile("audio_cache.dat");
        device.settle();
        service.downloadItem(SONG);
        // Switching files before settling leaves the download running while another cache file is
        // current.
        service.selectFile("Audio377238_cache.dat");
        device.settle();

        assertNotNull(shadowOf(device.service(AudioCacheUpdater.class)).getLastForegroundNotification());
        // The DOWNLOADED state is looked up in the first file's cache, not in the current one.
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCache("audio_cache.dat").getItem(SONG).state);
    }

    @Test
    public void autoplayIntentIsSentWhenTheFileIsIn() {
        Intent play = new Intent("com.zalvadex.koplopalapa.audio.action.PLAY", null, context, AudioService.class);
        // A fresh request code keeps this PendingIntent from matching, and so reusing, one made
        // earlier.
        download(SONG, PendingIntent.getService(context, IdGenerator.next(), play, PendingIntent.FLAG_IMMUTABLE));

        // Only the last started intent is checked, and it must be the PLAY intent sent once the
        // file is in.
        assertEquals("com.zalvadex.koplopalapa.audio.action.PLAY", device.started.get(device.started.size() - 1).getAction());
    }

    @Test
    public void deleteRemovesTheFileAndMakesTheItemReady() {
        download(SONG, null);
        File file = new File(device.service(AudioCacheService.class).getItemPath(SONG));
        assertTrue(file.exists());
        events.clear();

        context.startService(new Intent(ACTION + "DELETE", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", SONG));
        device.settle();

        assertFalse(file.exists());
        // The status change to READY is logged before the DELETED broadcast.
        assertEquals(List.of("READY", "DELETED"), events);
        assertEquals(CacheItem.CacheState.READY, device.service(AudioCacheService.class).getItem(SONG).state);
    }

    @Test
    public void savedStatusesComeBackFromTheCacheFile() {
        AudioCacheService first = device.service(AudioCacheService.class);
        first.selectFile("Audio377222_cache.dat");
        device.settle();
        first.setItemStatus(SONG, CacheItem.CacheState.STOPPED);
        first.setItemValue(SONG, 42);
        context.startService(new Intent(ACTION + "SAVE_CACHE", null, context, AudioCacheService.class));
        device.settle();
        assertTrue(events.contains("SAVED"));
        // Saving is expected to have run AudioCacheSaver as a foreground service.
        assertNotNull(shadowOf(device.service(AudioCacheSaver.class)).getLastForegroundNotification());

        // Registering null under the file's name and using a new Device leaves only the saved file
        // to supply the state and value read next.
        AudioCacheService.registerCache("Audio377222_cache.dat", null);
        Device restarted = new Device();
        AudioCacheService second = restarted.service(AudioCacheService.class);
        second.selectFile("Audio377222_cache.dat");
        restarted.settle();
        assertEquals(CacheItem.CacheState.STOPPED, second.getItem(SONG).state);
        assertEquals(42, second.getItem(SONG).value);

        events.clear();
        context.startService(new Intent(ACTION + "LOAD_CACHE", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "Audio377222_cache.dat"));
        restarted.settle();
        assertTrue(events.contains("LOADED"));

        events.clear();
        second.selectFile("missing_cache.dat");
        restarted.settle();
        // A missing file gives the loader's FILE_NOT_FOUND and the service's ERROR, and their
        // order is not checked.
        assertTrue(events.containsAll(List.of("FILE_NOT_FOUND", "ERROR")));

        // A file that isn't current is read each time it is asked for.
        restarted.started.clear();
        for (int i = 0; i < 2; ++i) {
            context.startService(new Intent(ACTION + "LOAD_CACHE", null, context, AudioCacheService.class)
                    .putExtra(EXTRA + "FILENAME", "Audio377222_cache.dat"));
            restarted.settle();
        }
        // Counting started intents by class name shows that each of the two requests started its
        // own AudioCacheLoader.
        assertEquals(2, restarted.started.stream()
                .filter(started -> started.getComponent().getClassName().endsWith("AudioCacheLoader")).count());
    }
}
