/*
 * Runs the track-info tasks and SetRingtoneService under Robolectric against a LocalServer that
 * serves stubs/www on a fixed loopback port. The listeners append every result to one list, heard,
 * so the asserts read results by position in the order the callbacks fired. Each task is waited on
 * with a timeout, and then the main looper is drained so that queued callbacks run before the
 * asserts. Retriever tags are seeded through ShadowMediaMetadataRetriever, keyed by data source,
 * and the ringtone service reports back through local broadcasts.
 */
package com.zalvadex.koplopalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.LocalServer;

/**
 * The track-info lookups and SetRingtoneService, as the screens call them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * This port differs from LocalServer.DEFAULT_PORT, so a server started by hand on the default
     * does not clash with the tests. setUp throws if the port is already taken.
     */
    private static final int PORT = 18766;
    private static final String STREAM = "http://127.0.0.1:" + PORT + "/radio/live.wav";

    private LocalServer server;
    private Context context;
    /**
     * JUnit makes a new test object for each test method, so every test starts with an empty list.
     */
    private final List<Object> heard = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown, so the port is free again for the next
        // test.
        server = new LocalServer(PORT, new File("stubs/www"));
        server.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * onResponse adds the url and then the code, and the metadata follows, so each task adds three
     * entries: url at index 0, code at 1, metadata at 2. A second task starts at 3.
     */
    private MetadataLoadTask.TrackLoadListener streamListener() {
        return new MetadataLoadTask.TrackLoadListener() {
            @Override
            public void onResponse(String url, int code) {
                heard.add(url);
                heard.add(code);
            }

            @Override
            public void onMetadataLoaded(StreamMetadata metadata) {
                heard.add(metadata);
            }
        };
    }

    private final TrackInfoCallback tagsListener = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            heard.add(trackInfo);
        }
    };

    /**
     * Blocks for the task's result for up to ten seconds and throws TimeoutException after that.
     * It then runs what is queued on the main looper, so callbacks posted there reach heard before
     * the asserts read it.
     */
    private void finish(MetadataTask<?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void streamStatusGivesEachFieldAndTheTitleWithItsCommas() throws Exception {
        MetadataLoadTask task = new MetadataLoadTask(streamListener());
        task.execute(STREAM);
        finish(task);

        assertEquals(STREAM, heard.get(0));
        assertEquals(200, heard.get(1));
        StreamMetadata metadata = (StreamMetadata) heard.get(2);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        // The title keeps both of its commas, so it is not cut at the first comma in the status
        // data.
        assertEquals("Palapa Live, Koplo Mix, Vol. 2", metadata.getNowPlaying());
    }

    @Test
    public void streamWithoutStatusPageReportsItsUrlAndFailure() throws Exception {
        // The two paths give the task's two failure codes: the first expects the unreachable code,
        // the second the unreadable one.
        MetadataLoadTask missing = new MetadataLoadTask(streamListener());
        missing.execute("http://127.0.0.1:" + PORT + "/nothing/live.wav");
        finish(missing);
        MetadataLoadTask unreadable = new MetadataLoadTask(streamListener());
        unreadable.execute("http://127.0.0.1:" + PORT + "/broken/live.wav");
        finish(unreadable);

        assertEquals("http://127.0.0.1:" + PORT + "/nothing/live.wav", heard.get(0));
        assertEquals(MetadataLoadTask.RESPONSE_UNREACHABLE, heard.get(1));
        // assertSame requires the one shared empty instance on failure, not a fresh object.
        assertSame(StreamMetadata.empty(), heard.get(2));
        // The second task's entries start at index 3, so index 4 is its code and index 5 its
        // metadata.
        assertEquals(MetadataLoadTask.RESPONSE_UNREADABLE, heard.get(4));
        assertSame(StreamMetadata.empty(), heard.get(5));
    }

    @Test
    public void fileAndAssetTagsComeFromTheRetrieverAndAbsentOnesAreEmpty() throws Exception {
        String song = "http://127.0.0.1:" + PORT + "/media/palapa_song.wav";
        // The shadow looks up seeded tags by an equal data source, so each key here must match how
        // the task opens that item. The remote song uses its URL with an empty header map.
        DataSource remote = DataSource.toDataSource(song, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Palapa");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The same descriptor is passed to the task below, so its descriptor, offset and length
        // match the seeded key.
        AssetFileDescriptor afd = context.getAssets().openFd("koplo_intro.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Koplo");

        FileMetadataTask fileTask = new FileMetadataTask(tagsListener);
        fileTask.execute(song);
        finish(fileTask);
        AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
        assetTask.execute(afd);
        finish(assetTask);

        TrackInfo file = (TrackInfo) heard.get(0);
        assertEquals("Palapa", file.artist);
        // A tag that was never seeded is expected as an empty string in TrackInfo, not as null.
        assertEquals("", file.album);
        assertEquals("1999", file.year);
        // The asset result is second because each task is finished before the next one starts.
        TrackInfo bundled = (TrackInfo) heard.get(1);
        assertEquals("", bundled.artist);
        assertEquals("Koplo", bundled.album);
    }

    @Test
    public void setRingtoneServiceSetsEachTypeAndReportsAMissingAsset() {
        final List<String> results = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.zalvadex.koplopalapa.SetRingtoneService.ERROR");
        // Adding the default category lets the filter also accept broadcasts that carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the part of the action after its last dot; for example,
                // ...SetRingtoneService.ERROR becomes ERROR.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        Device device = new Device();
        AudioItem tune = new AudioItem("koplo_intro.wav", "Koplo Intro", "", AudioItem.Type.ASSET);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // The same asset is set once for each of the three types, then one more start asks for
        // gone.wav, which is expected to be absent.
        for (int type : types) {
            context.startService(soundIntent(tune, type));
        }
        context.startService(soundIntent(new AudioItem("gone.wav", "Gone", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_ALARM));
        device.settle();

        // Reports come in start order: three successes, then the error for the missing asset.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), results);
        for (int type : types) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            assertNotNull(uri);
        }
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
                .toString().length() > 0);
        android.content.ContentValues alarmRow =
                shadowOf(context.getContentResolver()).getInsertStatements().get(2).getContentValues();
        // The expected path is the public alarms directory joined with the asset's file name.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "koplo_intro.wav").getAbsolutePath(), alarmRow.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/x-wav", alarmRow.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    private Intent soundIntent(AudioItem item, int type) {
        return new Intent(context, SetRingtoneService.class)
                .putExtra("com.zalvadex.koplopalapa.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.zalvadex.koplopalapa.SetRingtoneService.AUDIO_FOLDER", (String) null)
                .putExtra("com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_TYPE", type);
    }
}
